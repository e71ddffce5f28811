package com.belrito.android.common.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose whole image can be tinted with one color (the branded icon color).
 */
public class TintableImageView extends AppCompatImageView {

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSingleColorFilter(int color) {
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
