/*
 * Supplies call-screen colours through DynamicBranding.getBrandedColor: the text colour comes from
 * CallPrimaryBackground and the stroke colour from CallPrimaryButton.
 */
package org.belrito.iris.util;

import app.util.ColorProvider;

import android.content.Context;

import com.belrito.ucaas.beta.R;

public class CallThemeColors extends ColorProvider {



    @Override
    public int getTextColor(Context context) {
        return DynamicBranding.getBrandedColor(context,R.color.CallPrimaryBackground);
    }

    @Override
    public int getStrokeColor(Context context) {
        return DynamicBranding.getBrandedColor(context,R.color.CallPrimaryButton);
    }
}
