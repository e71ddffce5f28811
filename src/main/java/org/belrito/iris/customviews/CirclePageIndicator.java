/*
 * Draws one dot per page of the attached ViewPager's adapter, filling the current page's dot with
 * the fill paint and the others with the page paint. The current page is tracked by a page change
 * listener, which moves with the pager when it is replaced, and each change redraws the view.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A row of circles under a ViewPager, one per page; the current page's circle is filled.
 */
public class CirclePageIndicator extends View {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private int currentPage;

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            currentPage = position;
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        pagePaint.setStyle(Paint.Style.FILL);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            // Detaches from the old pager so it stops updating this view.
            viewPager.removeOnPageChangeListener(pageChangeListener);
        }
        viewPager = pager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(pageChangeListener);
            // Seeds the current page, since the listener only reports later changes.
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is set, or when the adapter has no pages.
        if (viewPager == null || viewPager.getAdapter() == null) {
            return;
        }
        int count = viewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Dot size comes from the content height: the radius is a quarter of it, and centers are
        // four radii apart. For example, height 40 gives radius 10 and step 40; with 3 pages in a
        // width of 200, the first center is (200-80)/2 = 60, then 100 and 140.
        float radius = height / 4f;
        float step = radius * 4f;
        float startX = (getWidth() - step * (count - 1)) / 2f;
        float centerY = getPaddingTop() + height / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * step, centerY, radius, i == currentPage ? fillPaint : pagePaint);
        }
    }
}
