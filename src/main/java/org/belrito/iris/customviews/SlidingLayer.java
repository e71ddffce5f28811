package org.belrito.iris.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The notification panel that slides in from the edge it sticks to (the home screen and the
 * dialog frames keep it at the bottom) and slides out again when closed. It starts closed.
 */
public class SlidingLayer extends FrameLayout {

    /** Sticks to the bottom edge: the layer slides up to open and down to close. */
    public static final int STICK_TO_BOTTOM = -5;

    private static final long SLIDE_DURATION = 250L;

    private int stickTo = STICK_TO_BOTTOM;
    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void setStickTo(int stickTo) {
        this.stickTo = stickTo;
    }

    public boolean isOpened() {
        return opened;
    }

    public void openLayer(boolean smoothAnim) {
        opened = true;
        animate().cancel();
        setVisibility(VISIBLE);
        if (smoothAnim) {
            setTranslationY(getClosedOffset());
            animate().translationY(0f).setDuration(SLIDE_DURATION).setListener(null);
        } else {
            setTranslationY(0f);
        }
    }

    public void closeLayer(boolean smoothAnim) {
        opened = false;
        animate().cancel();
        if (smoothAnim && getVisibility() == VISIBLE) {
            animate().translationY(getClosedOffset()).setDuration(SLIDE_DURATION)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (!opened) {
                                setVisibility(GONE);
                            }
                        }
                    });
        } else {
            setTranslationY(getClosedOffset());
            setVisibility(GONE);
        }
    }

    private float getClosedOffset() {
        int height = getHeight() > 0 ? getHeight() : getLayoutParams() != null ? Math.max(getLayoutParams().height, 0) : 0;
        return stickTo == STICK_TO_BOTTOM ? height : -height;
    }
}
