/*
 * Collects the three collaborators through setters that each return the same builder, so calls
 * chain in any order and a later call replaces an earlier value.
 */
package org.belrito.iris.customviews;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Collects the list adapter, the RecyclerView and the header adapter for a {@link StickyHeaderDecoration}.
 */
public class StickyHeaderDecorationBuilder {

    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private StickyHeaderAdapter headerAdapter;

    public StickyHeaderDecorationBuilder setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public StickyHeaderDecorationBuilder setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        return this;
    }

    public StickyHeaderDecorationBuilder setHeaderAdapter(StickyHeaderAdapter headerAdapter) {
        this.headerAdapter = headerAdapter;
        return this;
    }

    /**
     * Each call builds a new decoration from the current fields, passed as adapter, header
     * adapter, then view; a field never set is passed as null.
     */
    public StickyHeaderDecoration build() {
        return new StickyHeaderDecoration(adapter, headerAdapter, recyclerView);
    }
}
