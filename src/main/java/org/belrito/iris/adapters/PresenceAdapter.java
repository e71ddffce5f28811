/*
 * Shows a list of PresenceBean entries in which each bean's type picks the row: type 1 is a
 * selectable presence row, and any other type gets a label layout. Selectable rows show the status
 * name and icon. They also show an expiry time when the row matches the user's current presence
 * and that presence has one. The current presence comes from ScfModuleManager when
 * Utils.isPresenceActive() is true and from PresenceManager2 otherwise. Taps go to the listener
 * from setClickListener, which is attached only when a holder is created.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;

import app.contacts.PresenceManager2;
import app.chat.callback.ScfModuleManager;

import java.util.List;

import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;

public class  PresenceAdapter extends RecyclerView.Adapter<PresenceAdapter.PresenceViewHolder>  {

	private List<PresenceBean> presences;
	private Context context;
	private View.OnClickListener clickListener;
	
	class PresenceViewHolder extends RecyclerView.ViewHolder {

		private TextView titleView, labelView;
		private TextView subtitleView;
		private ImageView checkView;
		private ImageView presenceIconView;

		/**
		 * Looks up only the views that the given type's layout provides; the other fields stay
		 * null.
		 */
		PresenceViewHolder(View itemView, int type) {
			super(itemView);
			switch (type) {

			case 1: {

				titleView = itemView.findViewById(R.id.title);
				subtitleView = itemView.findViewById(R.id.subtitle);
				checkView = itemView.findViewById(R.id.check);
				presenceIconView = itemView.findViewById(R.id.presence_icon);

				// The listener is read at creation, so holders made before setClickListener was
				// called keep a null listener.
				itemView.setOnClickListener(clickListener);

				break;
			}

			case 2: {
				labelView = itemView.findViewById(R.id.label);
				labelView.setTextColor(DynamicBranding.getBrandedColor(Utils.getContext(), R.color.SecondaryContentText));
				break;
			}

			}

		}

	}
	
	public PresenceAdapter(Context context, List<PresenceBean> objects) {
		
		this.context = context;
		this.presences = objects;

	}

	@Override
	public void onBindViewHolder(PresenceViewHolder presenceViewHolder, int position) {
		// Binding switches on the bean's type; only types 1 and 2 are filled in, and other types
		// keep the label layout unbound.
		PresenceBean bean = presences.get(position);
		int itemViewType = bean.getType();

		switch (itemViewType) {

		case 1: {
			// The title carries the position as its tag so the click handler can find which
			// presence was chosen.
			presenceViewHolder.titleView.setTag(position);
			presenceViewHolder.titleView.setText(Utils.capitalize(bean.getShow()));
			presenceViewHolder.presenceIconView.setImageDrawable(PresenceManager2.getPresenceIcon(bean));
			Utils.getTintedDrawable(R.drawable.button_selection,
					R.color.SecondaryText);
			Utils.tintImageView(presenceViewHolder.checkView, R.color.PrimaryBackground);
			// The check mark and subtitle are hidden on every bind because recycled holders may
			// still show them from another row.
			presenceViewHolder.checkView.setVisibility(View.GONE);
			presenceViewHolder.subtitleView.setVisibility(View.GONE);
			PresenceBean presenceBean;
			if(Utils.isPresenceActive()) {
				presenceBean = ScfModuleManager.getInstance().getPresenceBean(ScfModuleManager.getInstance().getCurrentUserId());
			}else {
				presenceBean = PresenceManager2.getInstance().getPresence();
			}
			if(presenceBean != null){
				String statusDisplay = PresenceManager2.getStatusDisplay(presenceBean);
				// The expiry subtitle appears only when the current status display equals this
				// row's text, ignoring case, and the current presence has a non-empty expiry time.
				if(!TextUtils.isEmpty(statusDisplay) && statusDisplay.equalsIgnoreCase(bean.getShow()) && !TextUtils.isEmpty(presenceBean.getExpTime())){
					presenceViewHolder.subtitleView.setVisibility(View.VISIBLE);
					presenceViewHolder.subtitleView.setText(TimeFormatter.formatExpiryTime(context,presenceBean.getExpTime()));
				}
			}
			// The presence icon is hidden whenever Utils.isPresenceActive() is true.
			presenceViewHolder.presenceIconView.setVisibility(Utils.isPresenceActive() ? View.GONE:View.VISIBLE);

			//Disable Do not Disturb with time
			if (context.getString(R.string.scf_presence_time_off).equalsIgnoreCase(bean.getShow()) && !ScfModuleManager.getInstance().isDoNotDisturb()) {
				// The time-off row is disabled while do-not-disturb is off, and its title is drawn
				// with alpha 36 out of 255, about 14% opacity; every other row is re-enabled with
				// full colour because holders are recycled.
				presenceViewHolder.itemView.setEnabled(false);
				presenceViewHolder.titleView.setTextColor(ColorUtils.setAlphaComponent(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText), 36));
			} else {
				presenceViewHolder.itemView.setEnabled(true);
				presenceViewHolder.titleView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));
			}

			break;
		}

		case 2: {

			presenceViewHolder.labelView.setText(bean.getShow());
			break;
		}
		}

	}


	@Override
	public PresenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		PresenceViewHolder presenceViewHolder;
		View layoutView;

		switch (viewType) {

		case 1: {
			layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_list_item, parent,
					false);
			// Both layouts get the branded content background once, at creation.
			layoutView.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.ContentBackground));
			presenceViewHolder = new PresenceViewHolder(layoutView, viewType);
			break;
		}

		default: {
			layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.presence_pref_item_with_label,
					parent, false);
			layoutView.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.ContentBackground));
			// Every type other than 1 is built as holder type 2, so only the label view is looked
			// up.
			presenceViewHolder = new PresenceViewHolder(layoutView, 2);
			break;
		}
		}

		return presenceViewHolder;
	}

	public void setClickListener(View.OnClickListener listener) 
	{
		clickListener = listener;
	}
	@Override
	public int getItemCount() {
		return presences.size();
	}
	
	
	@Override
	public int getItemViewType(int position) {
		// The view type comes straight from the bean, so it decides which layout
		// onCreateViewHolder inflates.
		return presences.get(position).getType();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
