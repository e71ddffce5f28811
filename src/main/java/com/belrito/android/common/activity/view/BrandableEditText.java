package com.belrito.android.common.activity.view;

import app.theme.BrandingStyler;
import app.ui.res.ColorRes2;
import app.ui.res.DimenRes;

import android.content.Context;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

/**
 * {@link android.widget.EditText} which looks like brandable button.
 * 
 */
public class BrandableEditText extends AppCompatEditText {
	/**
	 * Padding is set after the background because setBackground can replace the view's padding
	 * with the drawable's own padding.
	 */
	public BrandableEditText(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Set drawable as a background, set text color, padding and layout params
	 * 
	 * @param context
	 */
	private void init(Context context) {
		setBackground(BrandingStyler.createButtonDrawable(context));
		setTextColor(ContextCompat.getColor(context, ColorRes2.textColor));

		// add padding
		int padding = getResources().getDimensionPixelOffset(DimenRes.padding);
		setPadding(padding, padding, padding, padding);

		// add layout params
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// The params assume a LinearLayout parent and use wrap_content size with no margins.
		params.setMargins(0, 0, 0, 0);
		this.setLayoutParams(params);
	}
}
