/*
 * Adds a bottom offset under rows and paints it, either with a divider drawable or with a solid
 * color rectangle. The constructor chosen decides the mode, since each constructor sets only one
 * of divider and gapPaint. isSeparated makes the per-row decision for both getItemOffsets and
 * onDraw, so the reserved space and the painted area match.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.belrito.iris.adapters.SelectableItemFilter;

/**
 * Separates the rows of a list: either with a divider drawable drawn under each row, or with a
 * gap of the given dimension filled with the given color. A {@link SelectableItemFilter} leaves
 * out the rows it does not select (headers); a sticky header provider leaves out the row just
 * above a new section, whose header already separates it.
 */
public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Set only by the drawable constructors; when it is null, the color gap mode is used.
     */
    private Drawable divider;
    private Paint gapPaint;
    private int gapSize;
    private SelectableItemFilter itemFilter;
    private StickyHeaderDecoration.HeaderProvider headerProvider;

    public ListDividerDecoration(Context context, int dividerResId) {
        divider = ContextCompat.getDrawable(context, dividerResId);
    }

    public ListDividerDecoration(Context context, int dividerResId, SelectableItemFilter itemFilter) {
        this(context, dividerResId);
        this.itemFilter = itemFilter;
    }

    public ListDividerDecoration(Context context, int colorResId, int sizeResId) {
        gapPaint = new Paint();
        gapPaint.setColor(ContextCompat.getColor(context, colorResId));
        gapSize = context.getResources().getDimensionPixelSize(sizeResId);
    }

    public ListDividerDecoration(Context context, int colorResId, int sizeResId,
                                 StickyHeaderDecoration.HeaderProvider headerProvider) {
        this(context, colorResId, sizeResId);
        this.headerProvider = headerProvider;
    }

    /**
     * Returns the drawable's height, or 0 when it has no intrinsic height (-1); in gap mode,
     * returns the dimension in pixels.
     */
    private int getSize() {
        if (divider != null) {
            return Math.max(divider.getIntrinsicHeight(), 0);
        }
        return gapSize;
    }

    private boolean isSeparated(View view, RecyclerView parent) {
        // Rows without an adapter position get no separator.
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return false;
        }
        if (itemFilter != null && !itemFilter.isSelectable(view, position)) {
            return false;
        }
        // A row gets no separator when the next position starts a section. For example, row 4 gets
        // none if row 5 has a header above it.
        return headerProvider == null || !headerProvider.isFirstInSection(position + 1);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (isSeparated(view, parent)) {
            outRect.set(0, 0, 0, getSize());
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Separators span the list's width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int size = getSize();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isSeparated(child, parent)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Painted from below the row's bottom margin, one size tall.
            int top = child.getBottom() + params.bottomMargin;
            if (divider != null) {
                divider.setBounds(left, top, right, top + size);
                divider.draw(canvas);
            } else {
                canvas.drawRect(left, top, right, top + size, gapPaint);
            }
        }
    }
}
