/*
 * Subclasses supply the row count, the item holders and the binding. SectionedAdapter calls
 * hasHeader and getContentItemsTotal to map list positions to rows.
 */
package kr.co.sysavan.sspermission;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One part of a SectionedAdapter list: an optional header row followed by content rows, laid out
 * from the layouts in its SectionConfig.
 */
public abstract class Section {
    private final SectionConfig config;

    public Section(SectionConfig config) {
        this.config = config;
    }

    public final SectionConfig getConfig() {
        return config;
    }

    /**
     * The section has a header row only when its config names a header layout.
     */
    public final boolean hasHeader() {
        // headerResourceId is compared to null, so it is a boxed value. The adapter unboxes it
        // only for header rows, which exist only when it is set.
        return config.headerResourceId != null;
    }

    /**
     * The number of rows after the header.
     */
    public abstract int getContentItemsTotal();

    /**
     * The default holder only wraps the view. Override it and onBindHeaderViewHolder to show
     * anything in the header.
     */
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    /**
     * position counts from 0 within this section's content rows.
     */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
