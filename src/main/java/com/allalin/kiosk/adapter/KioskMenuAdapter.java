/*
 * Shows a list of menu strings in a RecyclerView and reports a tapped row by its text. The color
 * and listener are handed to each holder when it is created, so setForegroundColor and setMenuItem
 * must run before rows are first laid out; holders created earlier keep the old values.
 */
package com.allalin.kiosk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allalin.kiosk.R;

import java.util.ArrayList;
import java.util.List;

public class KioskMenuAdapter extends RecyclerView.Adapter<KioskMenuAdapter.MenuViewHolder> {

    /**
     * Starts empty, so no rows show until setMenuItem supplies items.
     */
    private List<String> menuItems = new ArrayList<>();
    private Context context;

    private int backgroundColor;
    private int foregroundColor;

    private MenuItemSelectedListener menuItemSelectedListener;

    public KioskMenuAdapter(Context context) {
        this.context = context;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setMenuItem(List<String> menuItems, MenuItemSelectedListener menuItemSelectedListener) {
        this.menuItems = menuItems;
        this.menuItemSelectedListener = menuItemSelectedListener;
        // The list is kept by reference and every row is rebound, but existing holders keep their
        // earlier listener.
        this.notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflating against the parent without attaching gives the cell the RecyclerView's layout
        // parameters.
        return new MenuViewHolder(foregroundColor, menuItemSelectedListener, LayoutInflater.from(context).inflate(R.layout.menu_item_cell, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(MenuViewHolder menuViewHolder, int position) {
        String menuItemString = menuItems.get(position);
        menuViewHolder.textView.setText(menuItemString);
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public MenuViewHolder(int foregroundColor, final MenuItemSelectedListener menuItemSelectedListener, View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports the displayed text rather than the position, so two rows with the
                    // same text cannot be told apart.
                    menuItemSelectedListener.menuItemSelected(textView.getText().toString());
                }
            });

            // setting TextView
            textView = (TextView) itemView.findViewById(R.id.menuTextview);
            textView.setTextColor(foregroundColor);

            // setting menu divider
            View divider = itemView.findViewById(R.id.menuDivider);
            // If setting the divider color throws, white is set instead.
            try {
                divider.setBackgroundColor(foregroundColor);
            } catch (Throwable e) {
                divider.setBackgroundColor(Color.WHITE);
            }
        }
    }

    public interface MenuItemSelectedListener {
        void menuItemSelected(String menuItem);
    }
}
