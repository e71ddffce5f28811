/*
 * Lets the last child slide horizontally between the left padding (closed) and that position minus
 * the first child's width (open), with the first child pinned against the right edge underneath.
 * Touches go to a ViewDragHelper. Its callback captures only the surface and clamps the surface's
 * left edge to that range. On release it settles the surface open or closed, by fling direction or
 * by which half it stopped in. When the helper goes idle, or after an instant jump, updateState
 * compares the surface's left to the padding and tells the listener only when the state changes.
 */
package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A list row whose surface (the last child) can be swiped towards the start to uncover the
 * actions behind it (the first child, laid out against the end edge). Listeners hear when the
 * row settles open or closed; the adapters keep one row open at a time through {@link #close()}.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * Told when a swipe leaves the row open or closed.
     */
    public interface SwipeListener {

        void onOpened(SwipeLayout swipeLayout);

        void onClosed(SwipeLayout swipeLayout);
    }

    /**
     * Drives both finger drags and programmatic slides; its animations advance only through
     * computeScroll.
     */
    private final ViewDragHelper dragHelper;
    private SwipeListener swipeListener;
    private boolean swipeEnabled = true;
    /**
     * Changed only by updateState, and read by onLayout to put an open surface back where it was.
     */
    private boolean opened;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
        // Closing here keeps a row from being left open once touches no longer reach the drag
        // helper.
        if (!swipeEnabled) {
            close();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Slides the surface away so that the actions show.
     */
    public void open() {
        slideTo(getOpenedLeft());
    }

    /**
     * Slides the surface back over the actions.
     */
    public void close() {
        slideTo(getPaddingLeft());
    }

    private void slideTo(int left) {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        // Animates only after layout, and only when the helper reports there is distance to cover.
        // Otherwise the surface jumps straight to the target, so a row opened before layout still
        // ends up flagged as open. Example: left 0, target -240 gives an offset of -240.
        if (isLaidOut() && dragHelper.smoothSlideViewTo(surface, left, surface.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            surface.offsetLeftAndRight(left - surface.getLeft());
            updateState();
        }
    }

    private View getSurface() {
        // The last child is drawn on top, so it is the part that moves.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getActions() {
        // At least two children are needed; a lone child is only a surface and has nothing to
        // reveal.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getOpenedLeft() {
        View actions = getActions();
        // Example: left padding 0 and actions 240 wide give -240. Without actions the open and
        // closed positions are equal.
        return getPaddingLeft() - (actions == null ? 0 : actions.getWidth());
    }

    private void updateState() {
        View surface = getSurface();
        if (surface == null) {
            return;
        }
        // Any left other than the padding counts as open; after settling or a jump the surface
        // sits at one of the two ends.
        boolean nowOpened = surface.getLeft() != getPaddingLeft();
        if (nowOpened != opened) {
            opened = nowOpened;
            if (swipeListener != null) {
                if (opened) {
                    swipeListener.onOpened(this);
                } else {
                    swipeListener.onClosed(this);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        View actions = getActions();
        if (actions != null) {
            // Right edge inside the padding, in this view's coordinates. Example: width 1080,
            // right padding 0, actions 240 wide places the actions at 840..1080, keeping the top
            // and bottom from the normal layout.
            int end = right - left - getPaddingRight();
            actions.layout(end - actions.getMeasuredWidth(), actions.getTop(), end, actions.getBottom());
        }
        View surface = getSurface();
        // The normal layout returns the surface to its closed place, so an open row is shifted
        // again to stay open across relayouts.
        if (surface != null && opened) {
            surface.offsetLeftAndRight(getOpenedLeft() - surface.getLeft());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With swiping off, the usual FrameLayout handling applies, so clicks on children still
        // work.
        if (!swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!swipeEnabled) {
            return super.onTouchEvent(event);
        }
        dragHelper.processTouchEvent(event);
        super.onTouchEvent(event);
        // Claiming the event keeps the rest of the gesture coming here.
        return true;
    }

    @Override
    public void computeScroll() {
        // Advances a running slide by one frame and asks for the next; without this, animations
        // stop after the first step.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the surface is draggable, and only when there are actions behind it.
            return swipeEnabled && child == getSurface() && getActions() != null;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // Once a drag starts, the parent (such as a scrolling list) must not take the gesture
            // over as a scroll.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // Equals the actions' width; it is 0 when there are no actions.
            return getPaddingLeft() - getOpenedLeft();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Example, range -240..0: a proposed left of -300 becomes -240, and a left of 50
            // becomes 0.
            return Math.max(getOpenedLeft(), Math.min(left, getPaddingLeft()));
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            int openedLeft = getOpenedLeft();
            // Any leftward fling opens and any rightward fling closes. With no velocity, the
            // midpoint decides. Example: open -240, closed 0, midpoint -120; released at -150, the
            // row opens.
            boolean open = xvel < 0 || (xvel == 0 && releasedChild.getLeft() < (getPaddingLeft() + openedLeft) / 2);
            dragHelper.settleCapturedViewAt(open ? openedLeft : getPaddingLeft(), releasedChild.getTop());
            ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Reporting only when idle means listeners hear the settled state, not every frame of
            // motion.
            if (state == ViewDragHelper.STATE_IDLE) {
                updateState();
            }
        }
    }
}
