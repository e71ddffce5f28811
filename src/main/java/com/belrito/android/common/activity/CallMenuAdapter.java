package com.belrito.android.common.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.res.DrawableRes2;

import java.util.List;

/**
 * Rows of a call menu dialog: the label of each {@link CallMenuItem}, with the video icon for video calls.
 */
public class CallMenuAdapter extends ArrayAdapter<CallMenuItem> {

	public CallMenuAdapter(Context context, List<CallMenuItem> items) {
		super(context, android.R.layout.simple_list_item_1, android.R.id.text1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		CallMenuItem item = getItem(position);
		TextView text = view.findViewById(android.R.id.text1);
		text.setText(item.getLabel());
		text.setCompoundDrawablesWithIntrinsicBounds(item.isVideo() ? DrawableRes2.upgradeVideoIcon : 0, 0, 0, 0);
		return view;
	}
}
