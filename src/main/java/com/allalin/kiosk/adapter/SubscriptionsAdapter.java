/*
 * Lists subscriptions with a title, description and buy button per row. The adapter is both the
 * buy buttons' click listener and the purchase listener. A click reads the Subscription stored in
 * the button's tag and starts a purchase through IAPManager on the static kiosk activity. The
 * purchase callbacks only write debug log lines.
 */
package com.allalin.kiosk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.allalin.androidreader.extra.TMLog;
import com.allalin.kiosk.IAP.IAPManager;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.model.Purchase;
import com.allalin.kiosk.IAP.model.Subscription;
import com.allalin.kiosk.IAP.util.IabResult;
import com.allalin.kiosk.KioskActivity;
import com.allalin.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsAdapter extends ArrayAdapter<Subscription> implements View.OnClickListener, IAPManager.PurchaseListener {

    ArrayList<Subscription> mSubscriptions = new ArrayList<Subscription>();
    Context mContext;
    private String TAG = SubscriptionsAdapter.class.getName();

    public SubscriptionsAdapter(Context context,
                                int resource,
                                int textViewResourceId,
                                List<Subscription> objects) {
        super(context, resource, textViewResourceId, objects);
        // The cast requires an ArrayList, and the adapter keeps the caller's list instance rather
        // than a copy.
        this.mSubscriptions = (ArrayList<Subscription>) objects;
        this.mContext = context;

    }

    @Override
    public int getCount() {
        return mSubscriptions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.subscription_cell, null);
            holder.bBuy = (Button) convertView.findViewById(R.id.bBuySubscription);
            // The listener is attached once, when the cell is inflated, while the button's tag is
            // reset on every bind. A recycled button therefore buys the subscription of the row it
            // now shows.
            holder.bBuy.setOnClickListener(this);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tvSubscriptionTitle);
            holder.tvDuration = (TextView) convertView.findViewById(R.id.tvSubscriptionDuration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Subscription s = mSubscriptions.get(position);
        holder.tvTitle.setText(s.getName());
        holder.tvDuration.setText(s.getDescription());
        holder.bBuy.setTag(s);

        return convertView;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bBuySubscription) {
            Subscription s = (Subscription) v.getTag();
            // Only the subscription is passed, with no product. The purchase depends on
            // KioskActivity.mKioskActivityActivity having been set.
            IAPManager.launchPurchase(KioskActivity.mKioskActivityActivity, null, s, this);
        }
    }



    /**
     * These callbacks only log; nothing in the list changes after a purchase succeeds, fails or
     * was already made.
     */
    @Override
    public void onPurchasedFinished(Purchase purchase, Product p) {
        TMLog.d(getClass(), "onPurchasedFinished product");
    }

    @Override
    public void onPurchasedFinished(Purchase purchase, Subscription s) {
        TMLog.d(getClass(), "onPurchasedFinished subscription");
    }

    @Override
    public void onPurchasedFailed(IabResult result) {
        TMLog.d(getClass(), "onPurchasedFailed");
    }

    @Override
    public void onAlreadyPurchased(Product p) {
        TMLog.d(getClass(), "onAlreadyPurchased");

    }

    /**
     * Holds the row's views so recycled rows skip the lookups.
     */
    static class ViewHolder {

        TextView tvTitle;
        TextView tvDuration;
        Button bBuy;

    }

}
