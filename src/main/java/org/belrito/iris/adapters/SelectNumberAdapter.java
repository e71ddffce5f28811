/*
 * Lists phone numbers under a single header row and reports the number the user taps to a
 * listener. Position 0 is the header, and position n shows numbers[n-1] with its type label in the
 * branded accent color. isSelectable excludes the header, so only number rows count as selectable.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.ucaas.beta.R;

import java.util.List;

import org.belrito.iris.datamodel.SelectNumberListItem;
import org.belrito.iris.util.DynamicBranding;

public class SelectNumberAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SelectableItemFilter {

	private List<SelectNumberListItem> numbers;
	private Context context;
	/**
	 * Must be non-null, because every tap on a row calls it.
	 */
	private final SelectNumberListener listener;

	public SelectNumberAdapter(Context context, List<SelectNumberListItem> numbers, SelectNumberListener listener) {
		this.context = context;
		this.numbers = numbers;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		// One extra row for the header, so two numbers give three rows. An empty list gives zero
		// and no header.
		return numbers.size() > 0 ? numbers.size() + 1 : 0;
	}

	private void onItemClick(final SelectNumberListItem number, View view) {
			listener.onNumberSelected(number);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof StickyHeaderHolder){
			((StickyHeaderHolder) holder).header.setText(R.string.selectnumber);
		}
		else if (holder instanceof SelectNumberHolder){
			// Shifted by one past the header, so position 1 shows numbers[0].
			SelectNumberListItem number = numbers.get(position - 1);
			SelectNumberHolder selectNumberHolder = (SelectNumberHolder) holder;
			selectNumberHolder.type.setTextColor(DynamicBranding.getBrandedColor(context, R.color.AccentText));
			selectNumberHolder.type.setText(number.getType());
			selectNumberHolder.number.setText(number.getNumber());
			// Reset on each bind, so a recycled row reports the item it now shows rather than the
			// one it showed before.
			selectNumberHolder.itemView.setOnClickListener(view -> onItemClick(number, view));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.contact_list_sticky_header,
					parent,
					false
			);
			return new StickyHeaderHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.numbers_list_item,
					parent,
					false
			);
			return new SelectNumberHolder(view);
		}
	}

	@Override
	public boolean isSelectable(View view, int position) {
		// The header at position 0 is the only row that is not selectable.
		return position != 0;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with onCreateViewHolder, which inflates the header layout for type 0.
		return position == 0 ? 0 : 1;
	}

	class SelectNumberHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.type)
		TextView type;
		@BindView(R.id.number)
		TextView number;

		SelectNumberHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	class StickyHeaderHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.messages_header) TextView header;

		StickyHeaderHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

	/**
	 * Receives the chosen item itself, not its position.
	 */
	public interface SelectNumberListener {
		void onNumberSelected(SelectNumberListItem number);
	}

}
