/*
 * A dialog whose content is built in code by the nested Builder: an optional bold title, an
 * optional message and an optional button bar. create() makes the dialog first and then builds the
 * content, so the button bar can register the dialog itself as each button's click listener. Each
 * configured button has its id replaced by the matching DialogInterface.BUTTON_* constant. onClick
 * switches on that id to call the stored listener, or dismisses when none is set. Button text is
 * colored with the login provider's primary color.
 */
package app.ui.dialog;

import app.call.session.LoginManager;
import app.theme.LoginUtils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import lib.ui.DialogDimens;
import lib.ui.DialogIds;
import lib.ui.DialogLayouts;
import lib.ui.ThemeIds;

public class ButtonDialog extends Dialog implements View.OnClickListener {

	public static class Builder {

		private CharSequence title;
		private String message;
		private int theme = ThemeIds.dialog;

		private boolean multiLine;
		/**
		 * -1 means no text; a button is shown only when its text id is above -1.
		 */
		private int positiveTextRes = -1;
		private DialogInterface.OnClickListener positiveListener;

		private int buttonTextColorRes = -1;
		private int neutralTextRes = -1;
		private DialogInterface.OnClickListener neutralListener;

		private int negativeTextRes = -1;
		private DialogInterface.OnClickListener negativeListener;
		private DialogInterface.OnCancelListener cancelListener;
		private boolean cancelable = false;
		private boolean canceledOnTouchOutside = false;

		/**
		 * create() assigns this before the layout is built; createButtonLayout hands it to each
		 * button as the click listener, so building the layout before this assignment would give
		 * the buttons a null listener.
		 */
		ButtonDialog dialog = null;

		private Context context;

		private LinearLayout contentLayout;

		private LinearLayout titleLayout;

		private TextView messageView;

		private RelativeLayout buttonLayout;

		public Builder(Context context2) {
			this.context = context2;
		}

		private LinearLayout createContentLayout() {
			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// The title row is added only for non-null, non-empty text; otherwise the message sits
			// at the top.
			if (!TextUtils.isEmpty(title)) {
				titleLayout = new LinearLayout(context);
				titleLayout.setOrientation(LinearLayout.VERTICAL);
				TextView tv = new TextView(context);
				tv.setText(title);
				tv.setTextAppearance(context, ThemeIds.titleText);

				// Horizontal padding uses the medium spacing and vertical padding the small
				// spacing.
				int sp10 = LoginUtils.getPixelOffset(context, DialogDimens.spacingMedium);
				int sp8 = LoginUtils.getPixelOffset(context, DialogDimens.spacingSmall);
				tv.setPadding(sp10, sp8, sp10, sp8);
				tv.setTypeface(null, Typeface.BOLD);
				titleLayout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				layout.addView(titleLayout, titleLayoutParams);
			}
			if (!TextUtils.isEmpty(message)) {
				messageView = new TextView(context);
				messageView.setText(message);
				messageView.setTextAppearance(context, ThemeIds.messageText);
				LinearLayout.LayoutParams messageViewLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

				int sp16 = LoginUtils.getPixelOffset(context, DialogDimens.spacingLarge);
				int sp10 = LoginUtils.getPixelOffset(context, DialogDimens.spacingMedium);
				messageViewLayoutParams.topMargin = sp16;
				messageViewLayoutParams.bottomMargin = sp10;
				messageViewLayoutParams.leftMargin = sp10;
				messageViewLayoutParams.rightMargin = sp10;
				messageViewLayoutParams.gravity = Gravity.TOP;
				layout.addView(messageView, messageViewLayoutParams);
			}
			// Added last so the buttons sit below the title and message; it is skipped when no
			// button is configured at all.
			buttonLayout = createButtonLayout();
			if (buttonLayout != null) {
				LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				buttonLayoutParams.gravity = Gravity.BOTTOM;
				layout.addView(buttonLayout, buttonLayoutParams);
			}
			// Keeps the dialog from shrinking below a fixed width when its content is short.
			layout.setMinimumWidth(LoginUtils.getPixelOffset(context, DialogDimens.minWidth));
			return layout;
		}

		private RelativeLayout createButtonLayout() {
			// Returns null only when every text id is -1 and every listener is null; a listener
			// set with text -1 still inflates the bar, but that button is not set up here.
			if (positiveTextRes == -1 && positiveListener == null && neutralTextRes == -1 && neutralListener == null && negativeTextRes == -1 && negativeListener == null) {
				return null;
			}
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the caller's addView supplies the layout params.
			RelativeLayout layout = (RelativeLayout) inflater.inflate(DialogLayouts.buttonBar, null);
			if (positiveTextRes > -1) {
				Button btn = (Button) layout.findViewById(DialogIds.positiveButton);
				btn.setTextColor(LoginManager.getInstance().getProvider().getPrimaryColor(context));
				// This id swap lets onClick route the press; after it, findViewById with the
				// layout's own id no longer finds this button.
				btn.setId(DialogInterface.BUTTON_POSITIVE);
				btn.setText(context.getString(positiveTextRes));
				// The color override applies only to the positive button, replacing the provider
				// color set above.
				if (buttonTextColorRes > -1) {
					btn.setTextColor(ContextCompat.getColor(context, buttonTextColorRes));
				}
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(dialog);
				if (multiLine) {
					makeMultiLine(btn);
				}
			}
			if (neutralTextRes > -1) {
				Button btn = (Button) layout.findViewById(DialogIds.neutralButton);
				btn.setTextColor(LoginManager.getInstance().getProvider().getPrimaryColor(context));
				btn.setId(DialogInterface.BUTTON_NEUTRAL);
				btn.setText(context.getString(neutralTextRes));
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(dialog);
				if (multiLine) {
					makeMultiLine(btn);
				}
			}
			if (negativeTextRes > -1) {
				Button btn = (Button) layout.findViewById(DialogIds.negativeButton);
				btn.setTextColor(LoginManager.getInstance().getProvider().getPrimaryColor(context));
				btn.setId(DialogInterface.BUTTON_NEGATIVE);
				btn.setText(context.getString(negativeTextRes));
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(dialog);
				if (multiLine) {
					makeMultiLine(btn);
				}
			}
			return layout;
		}

		private void makeMultiLine(Button btn) {
			// Fixes the button at two lines so that multi-line buttons stay the same height.
			btn.setLines(2);
			btn.setMaxLines(2);
			btn.setSingleLine(false);
		}

		public ButtonDialog create() {
			// The dialog must exist before createContentLayout, because the buttons take it as
			// their listener.
			dialog = new ButtonDialog(context, theme);
			contentLayout = createContentLayout();
			dialog.setContentView(contentLayout);
			dialog.setPositiveListener(positiveListener);
			dialog.setNeutralListener(neutralListener);
			dialog.setNegativeListener(negativeListener);
			dialog.setOnCancelListener(cancelListener);
			// Both flags default to false, so back presses and outside taps leave the dialog open
			// unless they are turned on.
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			return dialog;
		}

		public Builder setCancelable(boolean value) {
			this.cancelable = value;
			return this;
		}

		public Builder setMessage(int resId) {
			// Ids of -1 or below are ignored, and any earlier message is kept.
			if (resId > -1) {
				this.message = context.getString(resId);
			}
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveTextRes = textId;
			this.positiveListener = listener;
			return this;
		}

		public Builder setTitle(int titleId) {
			this.title = context.getString(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}
	}

	private DialogInterface.OnClickListener negativeListener;

	private DialogInterface.OnClickListener neutralListener;

	private DialogInterface.OnClickListener positiveListener;

	protected ButtonDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setNegativeListener(DialogInterface.OnClickListener negativeListener) {
		this.negativeListener = negativeListener;
	}

	public void setNeutralListener(DialogInterface.OnClickListener neutralListener) {
		this.neutralListener = neutralListener;
	}

	public void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
		this.positiveListener = positiveListener;
	}

	@Override
	public void onClick(View v) {
		// These ids were set in createButtonLayout; clicks from any other view match no case and
		// do nothing.
		switch (v.getId()) {

		case DialogInterface.BUTTON_POSITIVE:
			DialogInterface.OnClickListener positive = positiveListener;
			// When a listener is set, the dialog is not dismissed here; closing it is up to the
			// listener.
			if (positive != null) {
				positive.onClick(this, DialogInterface.BUTTON_POSITIVE);
			} else {
				dismiss();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			DialogInterface.OnClickListener negative = negativeListener;
			if (negative != null) {
				negative.onClick(this, DialogInterface.BUTTON_NEGATIVE);
			} else {
				dismiss();
			}
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			DialogInterface.OnClickListener neutral = neutralListener;
			if (neutral != null) {
				neutral.onClick(this, DialogInterface.BUTTON_NEUTRAL);
			} else {
				dismiss();
			}
			break;
		}
	}

}
