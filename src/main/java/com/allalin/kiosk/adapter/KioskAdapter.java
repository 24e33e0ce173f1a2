/*
 * Fills a grid with products, one recycled cell per list entry, each holding a ViewHolder in its
 * tag. A cell shows title, tagline and cover, plus either a download icon or a progress bar
 * depending on DownloadHandler's state. Taps go to the IProductSelectedListener given at
 * construction. Covers come from a local file through ImageLoader, or are first fetched by a
 * CoverTask and then shown.
 */
package com.allalin.kiosk.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.PlistProperties;
import com.allalin.kiosk.IAP.model.Product;
import com.allalin.kiosk.IAP.tasks.CoverTask;
import com.allalin.kiosk.IAP.tasks.DownloadHandler;
import com.allalin.kiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KioskAdapter extends ArrayAdapter<Product> implements View.OnClickListener {

    private ArrayList<Product> mProducts = new ArrayList<Product>();
    private Context mContext;

    Activity mActivity;

    public final static String DOWNLOADICON_TAG = "downloadicon";
    public final static String PROGRESS_TAG = "progress";

    IProductSelectedListener productSelectedListener;

    public KioskAdapter(Activity activity,
                        int textViewResourceId,
                        List<Product> objects,
                        IProductSelectedListener productSelectedListener) {
        super(activity.getApplicationContext(), textViewResourceId, objects);
        // The cast requires the caller to pass an ArrayList, and the adapter keeps that same list
        // instance, so removeProduct also changes the caller's list.
        mProducts = (ArrayList<Product>) objects;
        mContext = activity.getApplicationContext();
        mActivity = activity;
        this.productSelectedListener = productSelectedListener;
    }

    @Override
    public int getCount() {
        return mProducts.size();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridcell, null);
            holder = new ViewHolder();
            holder.bindWithView(mContext, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Figure out whether the publication is downloaded and set the
        // visibility of the download/progress arrow
        final Product product = mProducts.get(position);
        boolean isBusyDownloading = DownloadHandler.isBusyDownloading(product.getIdentifier());
        // A product counts as fully downloaded only when its files are present and no download for
        // it is running, so a product being re-downloaded is treated as not yet downloaded.
        boolean isFullyDownloaded = product.downloaded() && (!isBusyDownloading);

        // Set items
        int textColor = Util.getColorFromStringWithOpacity(PlistProperties.getStoreTextColor(), 1.0);
        holder.pubName.setText(product.getTitle());
        holder.pubName.setTextColor(textColor);
        holder.downloadIcon.setColorFilter(textColor);

        // Progress bar
        holder.pbProgress.setTag(PROGRESS_TAG + product.getIdentifier());
        // Download icon
        holder.downloadIcon.setTag(DOWNLOADICON_TAG + product.getIdentifier());

        // Set the downloading and progress indicators. If we are downloading, show progress
        holder.pbProgress.setVisibility(isBusyDownloading ? View.VISIBLE : View.GONE);
        // The icon visibility set here is overridden further down. The icon ends up visible only
        // when the product is neither downloaded nor downloading, so a downloaded, idle product
        // shows neither icon nor progress bar.
        holder.downloadIcon.setVisibility(isBusyDownloading ? View.GONE : View.VISIBLE);

        // Set date/status
        holder.pubPublishDateAndStatus.setText(product.getTagline());
        holder.pubPublishDateAndStatus.setTextColor(textColor);

        // Clearing the drawable first means the empty-drawable test in setImageToPoster always
        // passes. A recycled cell therefore never keeps the previous product's cover.
        holder.poster.setImageDrawable(null);
        setImageToPoster(holder, product);

        // Hide download icon
        holder.downloadIcon.setVisibility(isFullyDownloaded || isBusyDownloading ? View.GONE : View.VISIBLE);

        // Set click listener.
        View.OnClickListener productClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bind creates a listener that captures this position's product, so a
                // recycled cell reports the product it currently shows.
                productSelectedListener.itemSelected(product);
            }
        };

        holder.poster.setOnClickListener(productClickListener);
        convertView.setOnClickListener(productClickListener);

        return convertView;
    }

    /**
     * A cover is fetched when there is no cover file, when the version metadata is null, or when
     * the metadata differs from a non-empty downloaded thumbnails version. For example, metadata
     * "3" with downloaded "2" fetches, while "3" with "3" or with "" loads the local file.
     */
    private void setImageToPoster(ViewHolder holder, Product p) {
        // Without a drawable and without a cover file, fetch the cover
        if (holder.poster.getDrawable() == null && (p.getCoverImageFile() == null)) {
            getCover(holder, p);
        } else {
            String meta_data = p.getVersion_metadata();
            String downloaded_thumbnail_version = p.getDownloadedThumbnailsVersion();
            if (meta_data == null || !(meta_data.equals(downloaded_thumbnail_version) || downloaded_thumbnail_version.equals("")))
                getCover(holder, p);
            else
                loadCover(holder.poster, p);
        }
    }

    /**
     * Forwards a click only when a listener exists and the view's tag is a Product. Views tagged
     * with anything else, such as the ViewHolder on cells, are ignored.
     */
    @Override
    public void onClick(View v) {
        if (productSelectedListener != null) {
            Object tag = v.getTag();
            if (tag instanceof Product) {
                productSelectedListener.itemSelected((Product) tag);
            }
        }
    }

    /**
     * Removes the first entry equal to the product and returns true when the list is then empty or
     * absent. The adapter is not notified, so the grid changes on the next refresh.
     */
    public boolean removeProduct(Product product) {

        // remove product from list
        if (mProducts != null) {
            mProducts.remove(product);
            return mProducts.isEmpty();
        }

        return true;
    }

    /**
     * Matches identifiers ignoring case and returns the first match, or null when none matches.
     */
    public Product getProductByIdentifier(String identifier) {
        if (mProducts != null)
            for (Product product : mProducts) {
                if (product.getIdentifier().equalsIgnoreCase(identifier)) {
                    return product;
                }
            }

        return null;
    }

    private void loadCover(final ImageView iv_image, Product p) {
        File imageUrl = p.getImageUrl();

        // The path is turned into a file URI for ImageLoader; with no image file the view is left
        // unchanged.
        if (imageUrl != null) {
            ImageLoader.getInstance().displayImage("file:///" + imageUrl.toString(), iv_image);
        }
    }

    private void getCover(final ViewHolder holder, final Product p) {
        CoverTask covertask = new CoverTask() {
            @Override
            protected void onPreExecute() {
                // These task fields are assigned in onPreExecute, on the UI thread, so they are in
                // place before the task's background work runs.
                mContext = KioskAdapter.this.mContext;
                mProduct = p;
                pb = holder.pbProgress;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Loads the cover once the fetch ends, unless the holder has since been recycled
                // for another product.
                if ((PROGRESS_TAG + p.getIdentifier()).equals(holder.pbProgress.getTag()))
                    KioskAdapter.this.loadCover(holder.poster, p);
            }
        };
        // The thread pool executor lets covers for several cells be fetched at once, instead of
        // one after another on AsyncTask's default serial executor.
        covertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static class ViewHolder {
        public RelativeLayout rootContainer;
        TextView pubName;
        ProgressBar pbProgress;
        ImageView poster;
        TextView pubPublishDateAndStatus;
        ImageView downloadIcon;

        public void bindWithView(Context mContext, View convertView) {
            rootContainer = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutProductGridRoot);
            pubName = (TextView) convertView.findViewById(R.id.tvPubName);
            pbProgress = (ProgressBar) convertView.findViewById(R.id.pbDownloadProgressKiosk);
            poster = (ImageView) convertView.findViewById(R.id.ivGridCell);
            pubPublishDateAndStatus = (TextView) convertView.findViewById(R.id.tvPubDateAndStatus);
            downloadIcon = (ImageView) convertView.findViewById(R.id.gridCellDownloadIcon);
        }
    }
}
