package org.belrito.iris.customviews;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives the section headers of a list to {@link StickyHeaderDecoration}: rows with the same
 * header id share one header, which is drawn above the first of them and stays at the top
 * while its rows scroll under it. A negative id means the row has no header.
 */
public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    T createHeaderViewHolder(ViewGroup parent);

    void bindHeader(T headerViewHolder, int position);
}
