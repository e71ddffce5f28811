/*
 * A Builder stores the chosen title, message, view, buttons and cancel settings, and create()
 * applies them to a new CallDialog; nothing is shown until the caller calls show() on the result.
 */
package com.belrito.android.common.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * The alert dialog of the call screens (call options, transfer, emergency location, ...), made by its {@link Builder}.
 */
public class CallDialog extends AlertDialog {

	protected CallDialog(Context context) {
		super(context);
	}

	/**
	 * Setters only store values and return the builder for chaining; the resource-id overloads
	 * resolve their strings at once through the builder's context. Each create() builds a fresh
	 * dialog from the stored values, so one builder can produce several dialogs.
	 */
	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence message;
		private View view;
		private View customTitle;
		/**
		 * Cancelable defaults to true, while canceledOnTouchOutside starts false.
		 */
		private boolean cancelable = true;
		private boolean canceledOnTouchOutside;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;
		private CharSequence negativeText;
		private DialogInterface.OnClickListener negativeListener;
		private CharSequence neutralText;
		private DialogInterface.OnClickListener neutralListener;
		private DialogInterface.OnCancelListener cancelListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int titleId) {
			return setTitle(context.getString(titleId));
		}

		public Builder setTitle(CharSequence title) {
			this.title = title;
			return this;
		}

		public Builder setCustomTitle(View customTitle) {
			this.customTitle = customTitle;
			return this;
		}

		public Builder setMessage(int messageId) {
			return setMessage(context.getString(messageId));
		}

		public Builder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public Builder setView(View view) {
			this.view = view;
			return this;
		}

		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
			this.canceledOnTouchOutside = canceledOnTouchOutside;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			positiveText = context.getString(textId);
			positiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			negativeText = context.getString(textId);
			negativeListener = listener;
			return this;
		}

		public Builder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
			neutralText = context.getString(textId);
			neutralListener = listener;
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
			cancelListener = listener;
			return this;
		}

		public CallDialog create() {
			CallDialog dialog = new CallDialog(context);
			// A custom title view wins; the plain title is used only when no custom title is set.
			if (customTitle != null) {
				dialog.setCustomTitle(customTitle);
			} else if (title != null) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			// Each button is added only when its text was set; a listener set without text is not
			// used.
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (negativeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, negativeText, negativeListener);
			}
			if (neutralText != null) {
				dialog.setButton(BUTTON_NEUTRAL, neutralText, neutralListener);
			}
			// Dialog.setCanceledOnTouchOutside(true) also makes a dialog cancelable, so with that
			// flag set it overrides a false cancelable; with the default false the cancelable
			// value stays as set.
			dialog.setCancelable(cancelable);
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
			if (cancelListener != null) {
				dialog.setOnCancelListener(cancelListener);
			}
			return dialog;
		}
	}
}
