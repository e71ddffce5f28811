/*
 * Keeps one header ViewHolder per header id, created on demand from the StickyHeaderAdapter, bound
 * on each use and measured to the list's inner width. getItemOffsets reserves the header's height
 * above each row that starts a section, and onDrawOver draws headers over those gaps. For the
 * first visible child, it draws that section's header pinned at the top and pushed up when the
 * next section's header would overlap it. The same section test is exposed through HeaderProvider.
 */
package org.belrito.iris.customviews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws the section headers of a {@link StickyHeaderAdapter} over a RecyclerView: each section's
 * header takes room above its first row, and the header of the section at the top of the list
 * sticks there until the next section's header pushes it out. Built by
 * {@link StickyHeaderDecorationBuilder}.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    /**
     * Tells other decorations which rows start a section (and so have a header above them).
     */
    public interface HeaderProvider {

        /**
         * The decoration's own provider answers true when the row has a header above it, and false
         * for positions outside the adapter.
         */
        boolean isFirstInSection(int position);
    }

    private final RecyclerView.Adapter adapter;
    private final StickyHeaderAdapter headerAdapter;
    private final RecyclerView recyclerView;
    /**
     * Header holders cached by header id and cleared by invalidateHeaders. A holder is rebound
     * every time it is fetched, so its content matches the last position asked for.
     */
    private final Map<Long, RecyclerView.ViewHolder> headers = new HashMap<>();

    private final HeaderProvider headerProvider = new HeaderProvider() {
        @Override
        public boolean isFirstInSection(int position) {
            return hasHeader(position);
        }
    };

    StickyHeaderDecoration(RecyclerView.Adapter adapter, StickyHeaderAdapter headerAdapter, RecyclerView recyclerView) {
        this.adapter = adapter;
        this.headerAdapter = headerAdapter;
        this.recyclerView = recyclerView;
    }

    public HeaderProvider getHeaderProvider() {
        return headerProvider;
    }

    /**
     * Drops the cached header views so that they are bound again (after the search text changed).
     */
    public void invalidateHeaders() {
        // Clearing forces new holders on the next use; invalidating the decorations makes
        // RecyclerView recompute offsets and redraw.
        headers.clear();
        if (recyclerView != null) {
            recyclerView.invalidateItemDecorations();
        }
    }

    private boolean hasHeader(int position) {
        // With no header adapter, or a position out of range, there is no header.
        if (headerAdapter == null || position < 0 || position >= adapter.getItemCount()) {
            return false;
        }
        long headerId = headerAdapter.getHeaderId(position);
        if (headerId < 0) {
            return false;
        }
        // A row starts a section when its id differs from the previous row's. For example, with
        // ids [1,1,2,-1], positions 0 and 2 have headers, 1 does not, and 3 has none because its
        // id is negative.
        return position == 0 || headerAdapter.getHeaderId(position - 1) != headerId;
    }

    @SuppressWarnings("unchecked")
    private View getHeaderView(RecyclerView parent, int position) {
        long headerId = headerAdapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headers.get(headerId);
        if (holder == null) {
            holder = headerAdapter.createHeaderViewHolder(parent);
            headers.put(headerId, holder);
        }
        headerAdapter.bindHeader(holder, position);
        View header = holder.itemView;
        // Width is fixed to the list's inner width. Height comes from a positive layout height,
        // otherwise from the header's own UNSPECIFIED measurement. The header is laid out at the
        // origin because it is drawn with a canvas translate rather than attached to the list.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        ViewGroup.LayoutParams params = header.getLayoutParams();
        int childHeightSpec = params != null && params.height > 0
                ? View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY) : heightSpec;
        header.measure(widthSpec, childHeightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header;
    }

    private int getHeaderHeight(RecyclerView parent, int position) {
        View header = getHeaderView(parent, position);
        // A GONE header takes no room.
        return header.getVisibility() == View.GONE ? 0 : header.getMeasuredHeight();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position != RecyclerView.NO_POSITION && hasHeader(position)) {
            // Only the top is set; the other sides are left as they came in.
            outRect.top = getHeaderHeight(parent, position);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        // -1 never matches a drawn id, because negative ids are skipped below.
        long previousHeaderId = -1;
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || headerAdapter.getHeaderId(position) < 0) {
                continue;
            }
            long headerId = headerAdapter.getHeaderId(position);
            // Beyond the first visible child, headers are drawn only for rows that start a
            // section. The first child's header is drawn even mid-section, and a header id just
            // drawn is not drawn again.
            if (i != 0 && !hasHeader(position) || headerId == previousHeaderId) {
                continue;
            }
            previousHeaderId = headerId;
            View header = getHeaderView(parent, position);
            if (header.getVisibility() == View.GONE) {
                continue;
            }
            int headerHeight = header.getMeasuredHeight();
            // A header normally sits in the gap above its row; clamping at 0 keeps the first
            // child's header at the top while the row scrolls under it.
            int top = Math.max(0, child.getTop() - headerHeight);
            if (i == 0) {
                // the top header sticks until the next section's row pushes it up
                for (int j = 1; j < count; j++) {
                    View next = parent.getChildAt(j);
                    int nextPosition = parent.getChildAdapterPosition(next);
                    if (nextPosition != RecyclerView.NO_POSITION && hasHeader(nextPosition)
                            && headerAdapter.getHeaderId(nextPosition) != headerId) {
                        // When the next section's header starts within this header's height, this
                        // one is pushed up to end where that one begins. For example, height 40
                        // and a next header top of 30 give a top of -10.
                        int nextHeaderTop = next.getTop() - getHeaderHeight(parent, nextPosition);
                        top = Math.min(top, nextHeaderTop - headerHeight);
                        break;
                    }
                }
                // the header view may have been rebound for the next section above
                header = getHeaderView(parent, position);
            }
            canvas.save();
            // Shifted by the left padding to match the inner width used when measuring.
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
