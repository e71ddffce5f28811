package app.util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.ui.res.ColorRes2;

/**
 * Colors of the call screen; the app may give its branded colors by a subclass
 * ({@code CallController.setColorProvider}).
 */
public class ColorProvider {

    public int getTextColor(Context context) {
        return ContextCompat.getColor(context, ColorRes2.textColor);
    }

    public int getStrokeColor(Context context) {
        return ContextCompat.getColor(context, ColorRes2.tintColor);
    }
}
