/*
 * RecyclerView adapter for the PDF side menu, whose rows are PdfMenuItem objects typed "title",
 * "toc", "viewmode" or "spacer". setMenuItem swaps in the whole list and the listener, then
 * refreshes the view. Each bind stores the row type and position as tags on the text view. The
 * click handler, created once per holder, reads those tags at click time, so recycled holders
 * report the row they show now. Only "toc" and "viewmode" rows send clicks to the listener.
 */
package com.allalin.androidreader.pdf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allalin.androidreader.R;

import java.util.ArrayList;
import java.util.List;

public class PdfMenuAdapter extends RecyclerView.Adapter<PdfMenuAdapter.MenuViewHolder> {

    private Context context;
    private List<PdfMenuItem> menuItems = new ArrayList<>();
    /**
     * Read when a holder is created, so a later change does not reach holders that already exist.
     */
    private int foregroundColor;
    private MenuItemSelectedListener menuItemSelectedListener;

    public PdfMenuAdapter(Context context) {
        this.context = context;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setMenuItem(List<PdfMenuItem> menuItems, MenuItemSelectedListener menuItemSelectedListener) {
        // Keeps the caller's list object as it is; after this, notifyDataSetChanged makes every
        // row bind again.
        this.menuItems = menuItems;
        this.menuItemSelectedListener = menuItemSelectedListener;
        notifyDataSetChanged();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Each holder captures the colour and the listener as they are at the moment it is
        // created.
        return new MenuViewHolder(foregroundColor, menuItemSelectedListener, LayoutInflater.from(context).inflate(R.layout.menu_pdf_toc_item_cell, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(final MenuViewHolder menuViewHolder, int position) {
        PdfMenuItem menuItem = menuItems.get(position);

        menuViewHolder.textView.setText(menuItem.getTitle());
        menuViewHolder.textView.setTag(R.integer.TAG_TYPE_ID, menuItem.getType());
        menuViewHolder.textView.setTag(R.integer.TAG_POSITION_ID, position);

        // INVISIBLE hides the spacer's divider but keeps its space in the layout.
        if(menuItem.getType().equals("spacer")) {
            menuViewHolder.divider.setVisibility(View.INVISIBLE);
        } else {
            menuViewHolder.divider.setVisibility(View.VISIBLE);
        }

        // Each branch resets typeface and visibility, because holders are reused for rows of other
        // types.
        if(menuItem.getType().equals("title")) {
            menuViewHolder.textView.setTypeface(null, Typeface.BOLD);
        } else {
            menuViewHolder.textView.setTypeface(null, Typeface.NORMAL);
        }

        if(menuItem.getType().equals("viewmode")) {
            menuViewHolder.checkBox.setVisibility(View.VISIBLE);
            menuViewHolder.checkBox.setChecked(menuItem.getChecked());
        } else {
            menuViewHolder.checkBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    public static class MenuViewHolder extends RecyclerView.ViewHolder {

        public View divider;
        public RelativeLayout relLayout;
        public TextView textView;
        public CheckBox checkBox;

        public MenuViewHolder(final int foregroundColor, final MenuItemSelectedListener menuItemSelectedListener, View itemView) {
            super(itemView);

            // The listener reads textView when clicked, so it still works even though textView is
            // assigned after the listener is set.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // These tags are set in onBindViewHolder; rows of type "title" and "spacer"
                    // fall through and do nothing.
                    if (textView.getTag(R.integer.TAG_TYPE_ID).equals("toc") || textView.getTag(R.integer.TAG_TYPE_ID).equals("viewmode")) {
                        menuItemSelectedListener.menuItemSelected(textView.getText().toString(), (Integer)textView.getTag(R.integer.TAG_POSITION_ID));
                    }
                }
            });

            textView = (TextView) itemView.findViewById(R.id.menuTextview);
            relLayout = (RelativeLayout) itemView.findViewById(R.id.menuRelativeLayout);
            divider = itemView.findViewById(R.id.menuDivider);
            textView.setTextColor(foregroundColor);
            checkBox = (CheckBox) itemView.findViewById(R.id.menuCheckbox);

            // If setting the divider colour throws, the divider falls back to white.
            try {
                divider.setBackgroundColor(foregroundColor);
            } catch (Throwable t) {
                divider.setBackgroundColor(Color.WHITE);
            }
        }
    }

    public interface MenuItemSelectedListener {

        public void menuItemSelected(String menuItem, int position);
    }
}
