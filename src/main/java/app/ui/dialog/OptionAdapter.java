/*
 * An ArrayAdapter that shows the text of each OptionItem in a row of the shared list-item layout.
 * It keeps its own reference to the list it was given and reads items, counts and enabled state
 * from it.
 */
package app.ui.dialog;

import app.theme.BrandingStyler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lib.ui.DialogIds;
import lib.ui.DialogLayouts;

import java.util.List;

public class OptionAdapter extends ArrayAdapter<OptionItem> {

	private static class ViewHolder {
		TextView label;
	}

	private List<OptionItem> items;

	public OptionAdapter(Context context, List<OptionItem> objects) {
		super(context, DialogLayouts.listItem, objects);
		this.items = objects;
	}

	@Override
	public OptionItem getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	@NonNull
	public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
		// A row is inflated and branded only once, then reused through the holder kept in its tag;
		// each bind resets only the text and the enabled state.
		View rowView = convertView;
		ViewHolder holder = null;
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(DialogLayouts.listItem, null);
			BrandingStyler.applyViewBackgroundBranding(getContext(), rowView);
			holder.label = (TextView) rowView.findViewById(DialogIds.itemLabel);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		OptionItem item = this.items.get(position);
		holder.label.setText(item.getText());
		holder.label.setEnabled(item.isEnabled());
		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// A disabled item is drawn disabled by getView and is also reported to the list as not
		// clickable.
		return this.items.get(position).isEnabled();
	}

}
