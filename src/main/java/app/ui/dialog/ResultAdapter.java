/*
 * An ArrayAdapter that lists ServerConfig entries, each labelled by SsoIdpFilter.getSsoIdpLabel.
 * It inflates each row once and reuses it through a holder, as OptionAdapter does, and reads items
 * from its own reference to the given list.
 */
package app.ui.dialog;

import app.auth.token.ServerConfig;
import app.theme.BrandingStyler;
import app.theme.SsoIdpFilter;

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

public class ResultAdapter extends ArrayAdapter<ServerConfig> {

	private static class ViewHolder {
		TextView label;
	}

	private List<ServerConfig> items;

	public ResultAdapter(Context context, List<ServerConfig> objects) {
		super(context, DialogLayouts.listItem, objects);
		this.items = objects;
	}

	@Override
	@NonNull
	public ServerConfig getItem(int position) {
		return this.items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	@NonNull
	public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		if (rowView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(DialogLayouts.listItem, null);
			// Branding is applied only when a row is first inflated; reused rows keep it.
			BrandingStyler.applyViewBackgroundBranding(getContext(), rowView);
			holder.label = (TextView) rowView.findViewById(DialogIds.itemLabel);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		ServerConfig item = getItem(position);
		// Only the label is reset on each bind, from the entry at this position.
		holder.label.setText(SsoIdpFilter.getSsoIdpLabel(getContext(), item));
		return rowView;
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row can be clicked, whatever its entry.
		return true;
	}
}
