/*
 * Describes one configurable view item: labels, status text, a key, an icon resource and a
 * drawable, a numeric tag, type, group and input type, plus editor-action and focus listeners.
 * enabled starts true and selected starts false. setType can force enabled to false, so
 * setEnabled(true) must be called after setType to keep such an item enabled.
 */
package com.belrito.android.umslibrary.model;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

public class ViewConfig {

	private String label;
	private String subLabel;
	private String status;
	private String key;

	private int iconRes;

	private int tag;
	private int type;
	private int groupId;
	private int inputType;

	private Drawable drawable;
	private TextView.OnEditorActionListener editorActionListener;
	private View.OnFocusChangeListener focusChangeListener;
	private boolean enabled = true;

	private boolean selected;


	public void setKey(String key){
		this.key = key;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getInputType() {
		return inputType;
	}

	public String getLabel() {
		return label;
	}

	public TextView.OnEditorActionListener getEditorActionListener() {
		return editorActionListener;
	}

	public View.OnFocusChangeListener getFocusChangeListener() {
		return this.focusChangeListener;
	}

	public String getSubLabel() {
		return subLabel;
	}

	public int getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public String getStatus() {
		return status;
	}
	public String getKey() {
		return key;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setDrawable(Drawable bColor) {
		this.drawable = bColor;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEditorActionListener(TextView.OnEditorActionListener onEditorActionListener) {
		this.editorActionListener = onEditorActionListener;
	}

	public void setFocusChangeListener(View.OnFocusChangeListener focusChangeListener) {
		this.focusChangeListener = focusChangeListener;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSubLabel(String subLabel) {
		this.subLabel = subLabel;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	/**
	 * Only ever clears enabled. Setting another type afterwards leaves it false, so changing from
	 * type 1 to type 2 keeps the item disabled until setEnabled(true) is called.
	 */
	public void setType(int type) {
		this.type = type;
		// types 1 and 128 are always shown disabled
		if (type == 1
				|| type == 128) {
			this.enabled = false;
		}
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
