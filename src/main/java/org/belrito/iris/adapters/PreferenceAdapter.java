/*
 * Renders a mixed list of ViewConfig rows in a RecyclerView. Each row's integer type, taken from
 * ViewConfig.getType, picks both the layout inflated in onCreateViewHolder and the branch that
 * fills it in onBindViewHolder. Edit-text rows write typed text back into their ViewConfig through
 * per-position FieldTextWatcher objects, kept in a table keyed by a tag string. The adapter also
 * remembers which edit field had focus and its selection, so a rebind can restore focus and the
 * soft keyboard. Switch, swipe and delete-button rows pass user actions to listeners set through
 * setSwitchListener and setClickListener, which binding reads at that moment, and one shared field
 * keeps at most one swipe row open.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ViewConfig;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.Hashtable;

import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class PreferenceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	
	/**
	 * Selection range of the edit field that last gained focus, captured in onItemFocusChanged and
	 * reapplied by focusAndShowKeyboard when that field is bound again.
	 */
	private int selectionStart, selectionEnd;
	/**
	 * Tag of the focused edit field in the form "<editText id>_<position>", or null when none;
	 * onBindViewHolder compares it with each edit row's tag to decide between restoring focus and
	 * hiding the keyboard.
	 */
	private String focusedTag;
	private ArrayList<ViewConfig> callTypes;
	private final Context context;
	/**
	 * Created on the first edit-text bind and holds one watcher per tag, reused across rebinds so
	 * that a recycled EditText does not collect several watchers for the same position.
	 */
	private Hashtable<String,FieldTextWatcher> textWatchers;
	/**
	 * Read on each switch bind, so only switches bound after setSwitchListener receive it.
	 */
	private CompoundButton.OnCheckedChangeListener switchListener;
	/**
	 * Attached to each swipe row's delete button, whose tag carries the row's ViewConfig so the
	 * listener can tell which item was tapped.
	 */
	private View.OnClickListener clickListener;
	/**
	 * The swipe row most recently opened, or null; the swipe listener uses it to close the
	 * previous row when another opens.
	 */
	private SwipeLayout openSwipeLayout;

	/**
	 * Stores the given list itself; getItemCount and getItemViewType read it directly, so it has
	 * to be non-null before the RecyclerView asks for rows.
	 */
	public PreferenceAdapter(Context context, ArrayList<ViewConfig> callTypeList) {
		this.context =context;
		this.callTypes = callTypeList;

	}
	

	/**
	 * Focus callback for every edit field. On gaining focus it records the field's tag and
	 * selection so a later rebind of the same position can restore them; on losing focus it clears
	 * focusedTag, so the next edit-row bind hides the keyboard. The row's own listener from
	 * ViewConfig is called afterwards in both cases.
	 */
	private void onItemFocusChanged(final View.OnFocusChangeListener changeListener, View v, boolean hasFocus) {
		if (hasFocus) {
			String tag = (String) v.getTag();
			EditText text = (EditText) v;
			selectionStart = text.getSelectionStart();
			selectionEnd = text.getSelectionEnd();
			focusedTag = tag;
		} else {
			focusedTag = null;
		}
		if (changeListener != null) {
			changeListener.onFocusChange(v, hasFocus);
		}
	}
	
	
	/**
	 * The saved selection is reapplied only when both ends lie strictly inside the current text;
	 * with 5 characters, a saved range of 3 to 5 is skipped because 5 is not below 5. It then
	 * requests focus and asks for the keyboard. It is reached through post, so the view is
	 * attached before focus is requested.
	 */
	private void focusAndShowKeyboard(final EditTextViewHolder finalLabelEdittextViewHolder, final EditText finalEditText) {
		if (selectionStart < finalLabelEdittextViewHolder.editText.length()
				&& selectionEnd < finalLabelEdittextViewHolder.editText.length()) {
			finalLabelEdittextViewHolder.editText.setSelection(selectionStart, selectionEnd);
		}

		finalLabelEdittextViewHolder.editText.requestFocus();

		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context
				.INPUT_METHOD_SERVICE);
		inputMethodManager.showSoftInput(finalEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	
	/**
	 * Hides the keyboard for the window that holds the given field; onBindViewHolder posts this
	 * when no edit field is recorded as focused.
	 */
	private void hideKeyboard(final EditText finalEditText) {
		InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(finalEditText.getApplicationWindowToken(), 0);

	}

	/**
	 * Case-insensitive linear search over the labels. Rows with a null label are skipped, and when
	 * labels repeat the first match wins. Returns null for a null list or when nothing matches.
	 */
	public ViewConfig findCallTypeByLabel(String findLabel) {
		if (callTypes != null) {
			for (ViewConfig bean : callTypes) {
				String label = bean.getLabel();
				if (label != null && label.equalsIgnoreCase(findLabel)) {
					return bean;
				}
			}
		}
		return null;
	}

	/**
	 * With no matching label the lookup yields null, and indexOf(null) then returns -1 unless the
	 * list holds a null element.
	 */
	public int indexOfLabel(String labelText) {
		ViewConfig CallTypeBean = findCallTypeByLabel(labelText);
		return callTypes.indexOf(CallTypeBean);

	}

	/**
	 * Bounds-checked lookup: a null list or any position outside 0 to size-1 yields null instead
	 * of throwing.
	 */
	public Object getItem(int position) {
		if (callTypes != null && callTypes.size() > position && position > -1) {
			return callTypes.get(position);
		}
		return null;
	}

	@Override
	public int getItemCount() {
		return callTypes.size();
	}

	/**
	 * The ViewConfig type is used directly as the RecyclerView view type; a value with no case in
	 * onCreateViewHolder gets the dummy layout.
	 */
	@Override
	public int getItemViewType(int position) {
		return callTypes.get(position).getType();
	}

	/**
	 * Marks an edit field as focused by its tag, for example "<editText id>_3" for position 3, so
	 * the next bind of that row focuses it and shows the keyboard.
	 */
	public void setFocusedTag(String fTag) {
		focusedTag = fTag;
	}
	
	public void setClickListener(View.OnClickListener listener) 
	{
		clickListener = listener;
	}
	
	/**
	 * Replaces the list without notifying the RecyclerView, unlike updateCallTypes, so the caller
	 * has to trigger a refresh.
	 */
	public void setCallTypes(ArrayList<ViewConfig> beanList) 
	{
		this.callTypes = beanList;
	}

	/**
	 * Binds one row according to its view type. The branches from type 1 through 128 form one
	 * else-if chain, while 256, the pair 2 and 1792, 1024 and 2048 are tested by separate ifs; the
	 * types are distinct, so at most one branch runs. Most branches check the holder class before
	 * casting.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		final ViewConfig bean = (ViewConfig) getItem(position);

		int viewType = getItemViewType(position);

		// The view type is stored as the item view's tag, and the item's enabled state follows the
		// ViewConfig.
		holder.itemView.setTag(viewType);
		holder.itemView.setEnabled(bean.isEnabled());

		/*-------------  Start of viewtype 1 --------------*/
		if (viewType == 1) {
			LabelViewHolder labelHolder = null;
			if (holder instanceof LabelViewHolder) {
				labelHolder = (LabelViewHolder) holder;
				labelHolder.labelView.setText(bean.getLabel());
			}

		} /* -------------  End of viewtype 1 -------------- */

		/* -------------  Start of viewtype 2304 -------------- */
		else if (viewType == 2304) {
			// A 2000 px tall display gives a 600 px label, and the int cast truncates any
			// fraction. This type has no case in onCreateViewHolder, so its holder is a
			// LabelViewHolder over the dummy layout.
			if (Utils.isTablet()) {
				// Label height is 30% of the screen height
				int labelHeight = (int) (Utils.getContext().getResources().getDisplayMetrics().heightPixels * 0.3);
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, labelHeight);
				if (holder instanceof LabelViewHolder) {
					((LabelViewHolder) holder).labelView.setLayoutParams(layoutParams);
				}
			}
		} /* -------------  End of viewtype 2304 -------------- */

		/* -------------  Start of viewtype 4 edittext -------------- */
		else if (viewType == 4) {
			EditTextViewHolder labelEdittextViewHolder;
			if (holder instanceof EditTextViewHolder) {
				labelEdittextViewHolder = (EditTextViewHolder) holder;
				labelEdittextViewHolder.labelView.setText(bean.getLabel());
				// Created on the first edit-row bind rather than in the constructor.
				if (this.textWatchers == null) {
					textWatchers = new Hashtable<String, FieldTextWatcher>();
				}
				labelEdittextViewHolder.editText.setContentDescription(bean.getLabel());
				labelEdittextViewHolder.editText.setInputType(bean.getInputType());
				// The tag ties the field to its position, for example "<editText id>_3". The same
				// string becomes the ViewConfig key and is the value compared against focusedTag.
				String tag = R.id.editText + "_" + position;
				Object previousTag = labelEdittextViewHolder.editText.getTag();
				// A recycled EditText may still carry the tag and watcher of another position.
				// That watcher is detached first; otherwise typing here would also overwrite the
				// old position's ViewConfig.
				if (previousTag != null && !previousTag.equals(tag)) {
					labelEdittextViewHolder.editText.removeTextChangedListener(textWatchers.get(previousTag));
				}
				// An existing watcher is removed before it is added again, so it stays attached
				// only once.
				FieldTextWatcher fieldTextWatcher = textWatchers.get(tag);
				if (fieldTextWatcher == null) {
					fieldTextWatcher = new FieldTextWatcher(position);
					textWatchers.put(tag, fieldTextWatcher);
				} else {
					labelEdittextViewHolder.editText.removeTextChangedListener(fieldTextWatcher);
				}
				labelEdittextViewHolder.editText.addTextChangedListener(fieldTextWatcher);
				labelEdittextViewHolder.editText.setTag(tag);
				bean.setKey(tag);

				// Reads back the tag just set, which is the same string built above.
				tag = (String) labelEdittextViewHolder.editText.getTag();
				final View.OnFocusChangeListener changeListener = bean.getFocusChangeListener();
				// Wraps the row's own focus listener so the adapter can track focus before passing
				// the event on.
				labelEdittextViewHolder.editText.setOnFocusChangeListener((view, fc) -> onItemFocusChanged(changeListener, view, fc));
				// The watcher is already attached, so setText fires it and it stores the same text
				// back into this row's ViewConfig.
				labelEdittextViewHolder.editText.setText(bean.getStatus());

				// Focus is restored only when the field is not already focused and its tag matches
				// focusedTag, ignoring case. When no field is recorded as focused, the keyboard is
				// hidden instead.
				if (focusedTag != null) {
					if (!labelEdittextViewHolder.editText.isFocused() && focusedTag.equalsIgnoreCase(tag)) {
						final EditText finalEditText = labelEdittextViewHolder.editText;
						final EditTextViewHolder finalLabelEdittextViewHolder = labelEdittextViewHolder;

						/**
						 * Post to focus to the main UI thread.
						 */
						labelEdittextViewHolder.editText.post(() -> focusAndShowKeyboard(finalLabelEdittextViewHolder, finalEditText));
					}

				} else {
					EditText finalEditText = labelEdittextViewHolder.editText;
					labelEdittextViewHolder.editText.post(() -> hideKeyboard(finalEditText));
				}

				// Adjustments chosen by comparing the label with string resources. The
				// telephone-number row replaces its text with a formatted phone number, which the
				// watcher then writes back into the ViewConfig. The URL pre-text row hides its
				// label, shows it as a hint and drops to half opacity when disabled. The
				// own-number row caps input length.
				if (bean.getLabel().equals(context.getString(R.string.telephone_no))) {
					labelEdittextViewHolder.editText.setText(Utils.formatPhoneNumber(bean.getStatus()));

				}else if(context.getString(R.string.webex_url_pre_text).equalsIgnoreCase(bean.getLabel())){
					labelEdittextViewHolder.labelView.setVisibility(View.GONE);
					labelEdittextViewHolder.editText.setHint(bean.getLabel());
					labelEdittextViewHolder.editText.setGravity(Gravity.START);
					labelEdittextViewHolder.editText.setEnabled(bean.isEnabled());
					labelEdittextViewHolder.editText.setAlpha(bean.isEnabled() ? 1.0f : 0.5f);
				}else if (bean.getLabel().equals(context.getString(R.string.this_phone_number))){
					// The new single-entry filter array replaces any filters the field already
					// had.
					int maxLength = context.getResources().getInteger(R.integer.this_phone_number_max_length);
					InputFilter[] fArray = new InputFilter[1];
					fArray[0] = new InputFilter.LengthFilter(maxLength);
					labelEdittextViewHolder.editText.setFilters(fArray);
				}
				// Set ActionListner
				if(bean.getEditorActionListener() != null){
					labelEdittextViewHolder.editText.setOnEditorActionListener(bean.getEditorActionListener());
				}
			}

		} /* -------------  End of viewtype  4 edittext -------------- */

		/* -------------  Start of viewtype  16 -------------- */
		else if (viewType == 16) {
			PositiveButtonViewHolder labelPosButtonViewHolder;
			if (holder instanceof PositiveButtonViewHolder) {
				labelPosButtonViewHolder = (PositiveButtonViewHolder) holder;
				labelPosButtonViewHolder.labelView.setText(bean.getLabel());
				// A nonzero value from getIconRes is passed to addRule, so here it acts as a
				// RelativeLayout rule verb; the label is stretched to full width first.
				if(bean.getIconRes() != 0 && labelPosButtonViewHolder.labelView.getParent() instanceof RelativeLayout)
				{
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(bean.getIconRes());
					labelPosButtonViewHolder.labelView.setLayoutParams(layoutParams);
				}

			}

		} /* -------------  End of viewtype 16 -------------- */

		/* -------------  Start of viewtype  32-------------- */
		else if (viewType == 32) {
			NegativeButtonViewHolder labelNegButtonViewHolder = null;
			if (holder instanceof NegativeButtonViewHolder) {
				labelNegButtonViewHolder = (NegativeButtonViewHolder) holder;
				labelNegButtonViewHolder.labelView.setText(bean.getLabel());

			}
		} /* -------------  End of viewtype 32 -------------- */
		/* -------------  Start of viewtype  8-------------- */
		else if (viewType == 8) {
			SwitchViewHolder switchViewHolder = null;
			if (holder instanceof SwitchViewHolder) {
				switchViewHolder = (SwitchViewHolder) holder;
				switchViewHolder.labelView.setText(bean.getLabel());
				// The position is stored under a keyed tag so the shared switch listener can tell
				// which row toggled.
				switchViewHolder.slideSwitch.setTag(R.id.preference_slideswitch, position);
				// The listener is removed before setChecked so that restoring the bound state does
				// not reach the shared listener as if the user had toggled it.
				switchViewHolder.slideSwitch.setOnCheckedChangeListener(null);
				switchViewHolder.slideSwitch.setChecked(bean.isSelected());
				if (bean.isEnabled()) {
					switchViewHolder.slideSwitch.setEnabled(true);
				}else {
					switchViewHolder.slideSwitch.setEnabled(false);
				}
				switchViewHolder.slideSwitch.setOnCheckedChangeListener(switchListener);
				// The spoken description combines the label with an on or off word taken from the
				// bound state.
				switchViewHolder.labelRoot.setContentDescription(Utils.getContext().getString(
						R.string.switch_contentdescription,bean.getLabel(),
						bean.isSelected() ? "On Switch":"Off Switch"));
			}
		} /* -------------  End of viewtype 8 -------------- */

		/* -------------  Start of viewtype  64-------------- */
		else if (viewType == 64) {
			CheckedViewHolder ckViewHolder = null;
			if (holder instanceof CheckedViewHolder) {
				ckViewHolder = (CheckedViewHolder) holder;
				ckViewHolder.labelView.setText(bean.getLabel());
				ckViewHolder.labelView.setTextColor(DynamicBranding.getBrandedColor(ckViewHolder.labelView.getContext(), R.color.PrimaryContentText));
				ckViewHolder.labelView.setAlpha(bean.isEnabled() ? 1.0f : 0.5f);
				// The check mark is shown only for selected rows, and the selected-state
				// description is set only in that case.
				if (!bean.isSelected()) {
					ckViewHolder.checkView.setVisibility(View.GONE);
				} else {
					ckViewHolder.checkView.setVisibility(View.VISIBLE);
					ckViewHolder.labelRoot.setContentDescription(Utils.getContext().getString(R.string.checkbox_selected,bean.getLabel()));
				}
				
				// The sub-label is filled in and shown only when the ViewConfig has text for it.
				if (!TextUtils.isEmpty(bean.getSubLabel())) 
				{
					ckViewHolder.subLabelView.setText(bean.getSubLabel());
					ckViewHolder.subLabelView.setVisibility(View.VISIBLE);
				}
			}
		} /* -------------  End of viewtype 64 -------------- */
		
		/* -------------  Start of viewtype  1280-------------- */
		else if (viewType == 1280)
		{
			LabelViewHolder labelViewHolder = null;
			if (holder instanceof LabelViewHolder) {
				labelViewHolder = (LabelViewHolder) holder;
				labelViewHolder.labelView.setText(bean.getLabel());
				// The row background comes from the drawable carried by the ViewConfig.
				holder.itemView.setBackground(bean.getDrawable());
				
			}
		} /* -------------  End of viewtype 1280 -------------- */
		
		/* -------------  Start of viewtype  1536-------------- */
		else if (viewType == 1536) {
			SwipeViewHolder swipeViewHolder = null;
			if (holder instanceof SwipeViewHolder) {
				swipeViewHolder = (SwipeViewHolder) holder;
				swipeViewHolder.labelView.setText(bean.getLabel());
				swipeViewHolder.labelView.setTextColor(DynamicBranding.getBrandedColor(swipeViewHolder.labelView.getContext(), R.color.PrimaryContentText));
				swipeViewHolder.labelView.setAlpha(bean.isEnabled() ? 1.0f : 0.5f);
				// The check mark is shown only for selected rows.
				if (!bean.isSelected()) {
					swipeViewHolder.checkView.setVisibility(View.GONE);
				} else {
					swipeViewHolder.checkView.setVisibility(View.VISIBLE);
				}
				
				if (!TextUtils.isEmpty(bean.getSubLabel())) 
				{
					swipeViewHolder.subLabelView.setText(bean.getSubLabel());
					swipeViewHolder.subLabelView.setVisibility(View.VISIBLE);
				}
				// A new listener is set on each bind. Opening a row closes the previously opened
				// one if it is a different layout; onClosed leaves openSwipeLayout unchanged.
				swipeViewHolder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener()
				{
					@Override
					public void onClosed(SwipeLayout swipeLayout){
						
					}
					
					@Override
					public void onOpened(SwipeLayout swipeLayout)
					{
						// Only one row stays swiped open at a time
						if (openSwipeLayout !=null && openSwipeLayout != swipeLayout)
						{
							openSwipeLayout.close();
						}
						
						openSwipeLayout = swipeLayout;
						
					}
				});
				
				// The delete button carries the ViewConfig as its tag so clickListener can
				// identify the row.
				swipeViewHolder.deleteButton.setTag(bean);
				swipeViewHolder.deleteButton.setOnClickListener(clickListener);
			}
		} /* -------------  End of viewtype 1536 -------------- */

		/* -------------  Start of viewtype  128-------------- */
		else if (viewType == 128) {

			((SeparatorViewHolder) holder).itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);


		} /* -------------  End of viewtype 128 -------------- */
		/* -------------  Start of viewtype  256-------------- */
		if (viewType == 256) {
			SubtitleViewHolder extendedSubtextViewHolder = null;
			if (holder instanceof SubtitleViewHolder) {
				extendedSubtextViewHolder = (SubtitleViewHolder) holder;
				// Subtitle rows only show the label text.
				extendedSubtextViewHolder.label.setText(bean.getLabel());
			}
		} /* -------------  End of viewtype 256 -------------- */

		/* -------------  Start of viewtype  2 and 1792 status -------------- */
		if (viewType == 2 || viewType == 1792) {
			StatusViewHolder statusEllipsizeViewHolder = null;
			if (holder instanceof StatusViewHolder) {
				statusEllipsizeViewHolder = (StatusViewHolder) holder;
				// Rows whose group id is 7 show their label formatted as a phone number.
				if (bean.getGroupId() == 7) {
					statusEllipsizeViewHolder.labelView.setText(Utils.formatPhoneNumber(bean.getLabel()));
				} else {
					statusEllipsizeViewHolder.labelView.setText(bean.getLabel());
				}
				if (!TextUtils.isEmpty(bean.getSubLabel())) {
					statusEllipsizeViewHolder.subLabelView.setText(bean.getSubLabel());
					statusEllipsizeViewHolder.subLabelView.setVisibility(View.VISIBLE);
				}
				// The status text and the enabled state of all three text views follow the
				// ViewConfig.
				statusEllipsizeViewHolder.statusView.setText(bean.getStatus());
				statusEllipsizeViewHolder.labelView.setEnabled(bean.isEnabled());
				statusEllipsizeViewHolder.subLabelView.setEnabled(bean.isEnabled());
				statusEllipsizeViewHolder.statusView.setEnabled(bean.isEnabled());
			}
		}
		/* -------------  End of viewtype  2 and 1792 status -------------- */

		/* -------------  Start of viewtype  1024 -------------- */
		if (viewType == 1024) {
			SubtitleViewHolder subtextViewHolder = null;
			if (holder instanceof SubtitleViewHolder) {
				subtextViewHolder = (SubtitleViewHolder) holder;
				subtextViewHolder.label.setText(bean.getLabel());
			}
		} /* -------------  End of viewtype 1024 -------------- */
		
		/* -------------  Start of viewtype  2048 -------------- */
		if (viewType == 2048) {
			SpannableViewHolder spannableViewHolder = null;
			if (holder instanceof SpannableViewHolder) {
				spannableViewHolder = (SpannableViewHolder) holder;

				// The disclaimer format string receives the privacy-policy link text, and the span
				// is later placed over the first occurrence of that text in the result.
				String text = String.format(context.getString(R.string.email_logs_disclaimer_message), context.getString(R.string.privacy_policy));
				Spannable mySpannable = new SpannableString(text);

				final String url = context.getString(R.string.privacy_policy_url);


				if (TextUtils.isEmpty(url)) {
					spannableViewHolder.label.setText(mySpannable); //Client didn't configure url link
				} else {
					// When the URL is set, the link text becomes clickable and opens the URL with
					// an ACTION_VIEW intent through a Utils helper.
					ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public void onClick(View widget) {
							org.belrito.iris.util.Utils.startIntentSafely(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}

						@Override
						public void updateDrawState(TextPaint ds) {// override updateDrawState
							super.updateDrawState(ds);
							ds.setUnderlineText(false); // set to false to remove underline
						}
					};
					// For link text starting at index 40 with 14 characters, the span covers 40 up
					// to 54, with the end exclusive.
					int start = mySpannable.toString().indexOf(context.getString(R.string.privacy_policy));
					mySpannable.setSpan(clickableSpan, start, start + context.getString(R.string.privacy_policy).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // make clickable

					spannableViewHolder.label.setText(mySpannable);
					spannableViewHolder.label.setMovementMethod(LinkMovementMethod.getInstance()); // clickable text view
					spannableViewHolder.label.setLinkTextColor(DynamicBranding.getBrandedColor(Utils.getContext(), R.color.PrimaryButton)); //link color
				}

			}
		} /* -------------  End of viewtype 2048 -------------- */


	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Types 1 and 1280 share the label layout, 2 and 1792 both use StatusViewHolder with
		// different layouts, and 256 and 1024 both use SubtitleViewHolder. Any other type,
		// including 2304, falls through to the dummy layout in a LabelViewHolder, so binding
		// branches that check for LabelViewHolder still match it.
		switch (viewType) {
		case 8:
			View switchlayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_switch,
					parent, false);

			return new SwitchViewHolder(switchlayoutView);

		case 16:
			View posButtonlayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_positivebtn,
					parent, false);
			return new PositiveButtonViewHolder(posButtonlayoutView);

		case 4:
			View editTextLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_edittext,
					parent, false);

			return new EditTextViewHolder(editTextLayoutView);

		case 32:
			View negButtonLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_negativebtn,
					parent, false);
			return new NegativeButtonViewHolder(negButtonLayoutView);

		case 64:
			View ckLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_checked,
					parent, false);
			return new CheckedViewHolder(ckLayoutView);

		case 1024: {
			View subtextLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_label_multiline,
					parent, false);
			return new SubtitleViewHolder(subtextLayoutView);
		}
		case 256: {
			View subtextLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_subtitle,
					parent, false);
			return new SubtitleViewHolder(subtextLayoutView);
		}

		case 1: {
			View labelLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_label,
					parent, false);
			return new LabelViewHolder(labelLayoutView);
		}
		
		case 2048: {
			View spannableLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_spannable_text,
					parent, false);
			return new SpannableViewHolder(spannableLayoutView);
		}
		
		case 1280: {
			View labelLayoutView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.prefitem_with_label, parent, false);
			return new LabelViewHolder(labelLayoutView);
		}
		
		case 1536: {
			View checkandScroll = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_checked_and_scroll,
					parent, false);
			return new SwipeViewHolder(checkandScroll);
		}


		case 128:
			View separatorLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_separator,
					parent, false);
			return new SeparatorViewHolder(separatorLayoutView);

		case 1792: {
			View labelWithStatusLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_status_ellipsize,
					parent, false);
			return new StatusViewHolder(labelWithStatusLayoutView);
		}
		case 2: {
			View labelWithStatusLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.prefitem_with_status,
					parent, false);
			return new StatusViewHolder(labelWithStatusLayoutView);
		}

		default:
			View defaultLayoutView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.prefitem_dummy, parent, false);
			return new LabelViewHolder(defaultLayoutView);
		}

	}

	/**
	 * Rows already bound keep their old listener until they are bound again.
	 */
	public void setSwitchListener(CompoundButton.OnCheckedChangeListener slideListener) {
		this.switchListener = slideListener;

	}

	/**
	 * Replaces the list and redraws every row through notifyDataSetChanged.
	 */
	public void updateCallTypes(ArrayList<ViewConfig> updatebeanList) {
		callTypes = updatebeanList;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Item ids are the positions, so an id changes whenever rows shift.
		return position;
	}

	/**
	 * Copies edited text into the ViewConfig at the position fixed when the watcher was created.
	 * The item written is whichever one sits at that position when the text changes, and getItem
	 * returns null when the position is out of range.
	 */
	class FieldTextWatcher implements TextWatcher {

		private int position;

		FieldTextWatcher(int position) {
			this.position = position;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			ViewConfig updateBean = (ViewConfig) getItem(position);
			updateBean.setStatus(s.toString());
		}
	}

	public class SeparatorViewHolder extends RecyclerView.ViewHolder {
        SeparatorViewHolder(View itemView) {
            super(itemView);
        }

    }
	
	/**
	 * Used for view types 256 and 1024, which inflate different layouts sharing the label id.
	 */
	public class SubtitleViewHolder extends RecyclerView.ViewHolder {
		private TextView label;

		SubtitleViewHolder(View view) {
			super(view);
			label = view.findViewById(R.id.label);
		}

	}

	/**
	 * Used for types 1, 1280 and every type without a case of its own.
	 */
	public class LabelViewHolder extends RecyclerView.ViewHolder {
		private TextView labelView;

		LabelViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);

		}

	}

	/**
	 * The check mark is tinted and made visible once at creation; each bind then hides it for
	 * unselected rows.
	 */
	public class SwipeViewHolder extends RecyclerView.ViewHolder {

		private ImageView checkView;
		private TextView labelView;
		private TextView subLabelView;
		private Button deleteButton;
		private SwipeLayout swipeLayout;

		SwipeViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);
			subLabelView = view.findViewById(R.id.subLabel);
			checkView = view.findViewById(R.id.check);
			deleteButton = view.findViewById(R.id.swipeDelete);
			swipeLayout = view.findViewById(R.id.swipe);
			Utils.tintImageView(checkView, R.color.PrimaryBackground);
			checkView.setVisibility(View.VISIBLE);

		}

	}
	
	/**
	 * Same creation-time tint and visibility as the swipe holder, with the button colour instead
	 * of the background colour.
	 */
	public class CheckedViewHolder extends RecyclerView.ViewHolder {

		private ImageView checkView;
		private TextView labelView;
		private RelativeLayout labelRoot;
		private TextView subLabelView;

		CheckedViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);
			subLabelView = view.findViewById(R.id.subLabel);
			labelRoot = view.findViewById(R.id.labelRoot);
			checkView = view.findViewById(R.id.check);
			Utils.tintImageView(checkView, R.color.PrimaryButton);
			checkView.setVisibility(View.VISIBLE);

		}

	}


	/**
	 * Branded switch colours are applied once when the holder is created, not on each bind.
	 */
	public class SwitchViewHolder extends RecyclerView.ViewHolder {
		SwitchCompat slideSwitch;
		TextView labelView;
		RelativeLayout labelRoot;

		SwitchViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);
			slideSwitch = view.findViewById(R.id.slideswitch);
			labelRoot = view.findViewById(R.id.labelRoot);
			DynamicBranding.applySwitchColors(slideSwitch, DynamicBranding.getBrandedColor(view.getContext(), R.color.WidgetOn));
		}

	}

	public class NegativeButtonViewHolder extends RecyclerView.ViewHolder {
		private TextView labelView;

		NegativeButtonViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);
		}

	}
	
	public class SpannableViewHolder extends RecyclerView.ViewHolder {
		private TextView label;
		
		SpannableViewHolder(View view) {
			super(view);
			label = view.findViewById(R.id.label);
		}

	}

	/**
	 * The branded button colour for the label is set once at creation.
	 */
	public class PositiveButtonViewHolder extends RecyclerView.ViewHolder {
		private TextView labelView;

		PositiveButtonViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);
			labelView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryButton));
		}

	}

	public class EditTextViewHolder extends RecyclerView.ViewHolder {
		private TextView labelView;
		private EditText editText;

		/**
		 * The branded cursor colour is applied to the edit field once at creation.
		 */
		EditTextViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);
			editText = view.findViewById(R.id.editText);

			DynamicBranding.applyEditTextCursorColor2(editText, R.color.PrimaryContentText);
		}
	}

	public class StatusViewHolder extends RecyclerView.ViewHolder {
		private TextView labelView;
		private TextView subLabelView;
		private TextView statusView;

		/**
		 * The arrow image is tinted at creation and is not kept in a field.
		 */
		StatusViewHolder(View view) {
			super(view);
			labelView = view.findViewById(R.id.label);
			subLabelView = view.findViewById(R.id.subLabel);
			statusView = view.findViewById(R.id.status);
			ImageView imageView = view.findViewById(R.id.arrow);
			Utils.tintImageView(imageView, R.color.TertiaryContentText);
		}

	}
}
