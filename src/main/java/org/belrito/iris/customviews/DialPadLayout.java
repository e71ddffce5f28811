/*
 * Lays out a dial pad screen as a bottom-up vertical stack of centered children, shrinking its
 * buttons until the content fits. On measure, buttons start at a dimension resource size and
 * margins are capped if the first pass is too tall. The size then drops by ten percent per pass
 * until the total child height and the widest child width fit. The dial pad is always measured
 * first, and the remaining children take its measured width exactly. On layout the last child sits
 * at the bottom, each earlier one is stacked above it, and the first child is centered in the
 * space that remains. The dial pad and both call buttons are looked up once after inflation and
 * reused by every measure pass.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrito.ucaas.beta.R;

import app.res.styleable.StyleableIds;

public class DialPadLayout extends ViewGroup {

    /**
     * Read only in measureContent, where value 2 makes the reported height sit halfway between the
     * content height and the available height.
     */
    private int dialPadType;
    private ImageButton callButton;
    private ImageButton videoCallButton;
    /**
     * Overwritten with the spec sizes on every measure pass; height may then be reduced for type 2
     * before it is reported.
     */
    private int width;
    private int height;
    /**
     * Cached in onFinishInflate together with the two call buttons; measureContent uses all three
     * without null checks, so the inflated layout must contain each id.
     */
    private Dialpad dialPad;

    public DialPadLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Resizes a button by setting the intrinsic size of each state drawable in a StateListDrawable
     * background; other backgrounds are left alone. Every state drawable must be a
     * GradientDrawable, or the cast throws ClassCastException.
     */
    private void setButtonSize(ImageButton callButton, int size) {
        Drawable drawable = callButton.getBackground();
        if (drawable instanceof StateListDrawable) {
            DrawableContainer.DrawableContainerState state = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
            int numChildren = state.getChildCount();
            final Drawable[] drawables = state.getChildren();
            for (int i = 0; i < numChildren; i++) {
                GradientDrawable gradientDrawable = (GradientDrawable) drawables[i];
                gradientDrawable.setSize(size, size);
            }
        }
    }

    private void measureContent(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        width = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Children may be narrower than the parent but get the full spec height as an exact limit
        // for the first pass.
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        // Each measure restarts from the resource size, so buttons shrunk in an earlier measure
        // grow back before being checked again.
        int size = getResources().getDimensionPixelSize(R.dimen.dialpad_btn_size);
        setButtonSize(callButton, size);
        setButtonSize(videoCallButton, size);
        dialPad.setDialPadButtonDimension(size);
        measureDialPadChildren(widthSpec, heightSpec);
        int measuredWidth = getTotalMeasuredWidth();
        int measureHeight = getTotalMeasuredHeight();
        int tempHeight = this.height;
        int tempWidth = this.width;
        // Margins are capped at 15 px once, before any shrinking, so the buttons only shrink if
        // that alone does not make the content fit.
        if (measureHeight > height) {
            reduceRowMargins(15);
            measureHeight = getTotalMeasuredHeight();
        }
        Log.d("measuredHeight", "measuredHeight" + measuredWidth);
        // Shrink the buttons until the content fits the available space
        while ((measureHeight > tempHeight || measuredWidth > tempWidth) && size != 0) {
            Log.d("measuredHeight", "measuredHeight" + measuredWidth);
            // Shrinks by ten percent with truncation, e.g. 200 → 180 → 162; small sizes reach zero
            // (1 × 0.9 truncates to 0), which ends the loop even if the content still does not
            // fit.
            size = (int) (size * 0.9F);
            dialPad.setDialPadButtonDimension(size);
            setButtonSize(callButton, size);
            setButtonSize(videoCallButton, size);
            // Later passes use the last measured width and height as limits, not the original spec
            // sizes.
            measureDialPadChildren(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.UNSPECIFIED));
            measureHeight = getTotalMeasuredHeight();
            measuredWidth = getTotalMeasuredWidth();
        }
        // Example: with 1000 px available and 800 px of content, the reported height is 800 + 200
        // / 2 = 900.
        if (dialPadType == 2) {
            int diff = tempHeight - measureHeight;
            height = measureHeight + (diff / 2);
        }
        // Width is always the spec size, whatever its mode; the modes read above do not affect the
        // result.
        setMeasuredDimension(width, height);
    }

    /**
     * Caps the margins of the known rows at i pixels and never raises smaller ones. The dial pad
     * and dual persona views carry this class's LayoutParams and have both top and bottom capped;
     * the three rows carry LinearLayout parameters and only their bottom margin is capped. Ids not
     * found are skipped.
     */
    private void reduceRowMargins(int i) {
        android.util.Log.d("DialPadLayout", "Reduce row margin");
        int[] rows = new int[]{R.id.row1, R.id.row2, R.id.row3, R.id.dialPad, R.id.dual_persona};
        for (int row : rows) {
            View view = findViewById(row);
            if (view != null) {
                if (row == R.id.dialPad || row == R.id.dual_persona) {
                    LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
                    if (layoutParams.bottomMargin > i) {
                        layoutParams.bottomMargin = i;
                    }
                    if (layoutParams.topMargin > i) {
                        layoutParams.topMargin = i;
                    }
                    // Setting the parameters back requests a new layout, so the smaller margins
                    // take effect.
                    view.setLayoutParams(layoutParams);
                } else {
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    if (layoutParams.bottomMargin > i) {
                        layoutParams.bottomMargin = i;
                    }
                    view.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Sums each visible child's top margin, measured height and bottom margin, since children
     * stack vertically.
     */
    private int getTotalMeasuredHeight() {
        int childCount = getChildCount();
        int totalHeight = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                totalHeight += lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin;
            }
        }
        return totalHeight;
    }

    /**
     * Returns the widest visible child's measured width without margins, since children are
     * centered horizontally rather than placed side by side.
     */
    private int getTotalMeasuredWidth() {
        int childCount = getChildCount();
        int totalWidth = 0;
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                totalWidth = Math.max(totalWidth, getChildAt(i).getMeasuredWidth());
            }
        }
        return totalWidth;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    /**
     * Only this class's LayoutParams pass, so children added with other types are converted
     * through generateLayoutParams and the casts in measure and layout hold.
     */
    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams lp) {
        return (lp instanceof LayoutParams);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    /**
     * Measures the dial pad first, using only the parent width as a size hint. Every other visible
     * child then gets a width fixed to the dial pad's measured width, so rows and buttons line up
     * with the keypad; all heights are unspecified.
     */
    protected void measureDialPadChildren(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int dialPadWidth = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.UNSPECIFIED);
        int dialPadHeight = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.UNSPECIFIED);
        measureChildWithMargins(dialPad, dialPadWidth, 0, dialPadHeight, 0);
        // Both names hold the same exact-width spec built from the dial pad's measured width.
        int dialPadSelfWidth = dialPadWidth = MeasureSpec.makeMeasureSpec(dialPad.getMeasuredWidth(), MeasureSpec.EXACTLY);
        dialPadHeight = MeasureSpec.makeMeasureSpec(dialPad.getMeasuredWidth(), MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (!(child instanceof Dialpad)) {
                if (child.getVisibility() != GONE) {
                    measureChildWithMargins(child, dialPadSelfWidth, 0, dialPadHeight, 0);
                }
            }
        }
    }

    public int getDialPadType() {
        return dialPadType;
    }

    /**
     * Looks up the platform's status bar dimension by name and returns 0 when that resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves actionBarSize from the current theme and returns -1 when the attribute has no
     * value.
     */
    public int getToolBarHeight() {
        int[] attrs = new int[]{com.karumi.dexter.R.attr.actionBarSize};
        TypedArray values = getContext().obtainStyledAttributes(attrs);
        int toolbarHeightActionbar = values.getDimensionPixelSize(0, -1);
        values.recycle();
        return toolbarHeightActionbar;
    }

    /**
     * Display height in pixels minus the toolbar and status bar heights returned by the two
     * methods above.
     */
    public int getWindowHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int heightWithoutActionBar = displayMetrics.heightPixels;
        int actionBarHeight = getToolBarHeight();
        int statusBarHeight = getStatusBarHeight();
        return heightWithoutActionBar - actionBarHeight - statusBarHeight;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        dialPad = findViewById(R.id.dialPad);
        callButton = findViewById(R.id.callbutton);
        videoCallButton = findViewById(R.id.video_call_button);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Walks children from last to first, centering each one horizontally; b marks the bottom
        // of the space left above the children placed so far.
        final int count = getChildCount();
        int containerWidth = r - l;
        for (int i = count - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() != GONE) {
                // A child's bottom lands its top plus bottom margin above the current b; e.g. b
                // 1000, height 200 and margins 10 and 20 give top 770 and bottom 970.
                int childTop = b - (child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                int childBottom = childTop + child.getMeasuredHeight();
                int childLeft = (containerWidth - child.getMeasuredWidth()) >> 1;
                int childRight = childLeft + child.getMeasuredWidth();
                if (i == 0) {
                    // The first child is instead centered vertically between 0 and its computed
                    // bottom plus bottom margin; with bottom 400, margin 20 and height 100 it
                    // spans 160 to 260.
                    childTop = (childBottom + lp.bottomMargin - child.getMeasuredHeight()) >> 1;
                    childBottom = childTop + child.getMeasuredHeight();
                    child.layout(childLeft, childTop, childRight, childBottom);
                } else {
                    child.layout(childLeft, childTop, childRight, childBottom);
                }
                // Moves b up from this child's bottom by its height plus both margins, so with the
                // earlier numbers the next child's space ends at 970 − 230 = 740.
                b = childBottom - (lp.topMargin + child.getMeasuredHeight() + lp.bottomMargin);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureContent(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setDialPadType(int type) {
        dialPadType = type;
    }

    /**
     * Claims every touch that no child handles, so the touch does not reach the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Margin parameters for children, with an extra resource id read from layout attributes.
     */
    public static class LayoutParams extends MarginLayoutParams {

        /**
         * Stays -1 for parameters built in code; inflated parameters get the attribute's resource
         * id, or 0 when the attribute is absent.
         */
        public int resId = -1;

        public LayoutParams(ViewGroup.LayoutParams p) {
            super(p);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet a) {
            super(context, a);
            TypedArray typedArray = context.obtainStyledAttributes(a, StyleableIds.dialPadLayoutParams);
            resId = typedArray.getResourceId(0, 0);
            typedArray.recycle();
        }
    }
}
