package org.belrito.iris.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A dial pad key (its digit and, on key 1, the voicemail mark). Dialpad sets the key's size
 * through {@link #setButtonDimension(int)} while DialPadLayout shrinks the keys until the
 * pad fits; the key then measures to that height.
 */
public class DialPadButtonLayout extends LinearLayout {

    private int buttonDimension;

    public DialPadButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setButtonDimension(int dimension) {
        if (buttonDimension != dimension) {
            buttonDimension = dimension;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (buttonDimension > 0) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(buttonDimension, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
