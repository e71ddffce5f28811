/*
 * Routes item clicks from a RecyclerView's child views to one ItemClickListener, reporting the
 * adapter position of the clicked item. One helper instance is stored in the view's tag, and it
 * listens for child attachment so each child gets the shared click listener as it is attached to
 * the window.
 */
package app.recycler;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ViewIds;

public class RecyclerClickHelper {

	public interface ItemClickListener {
		void onItemClick(final RecyclerView recyclerView, int position, View v);
	}

	public interface ItemLongClickListener {
		boolean onItemLongClick(final RecyclerView recyclerView, int position, View v);
	}

	private final RecyclerView recyclerView;
	private ItemClickListener itemClickCallback;
	private ItemLongClickListener itemLongClickCallback;

	private View.OnClickListener viewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The callback is read at click time, so a later setOnItemClickListener applies to
			// views already wired; the position can be RecyclerView.NO_POSITION if adapter data
			// changed before layout ran.
			if (itemClickCallback != null) {
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
				itemClickCallback.onItemClick(recyclerView, holder.getAdapterPosition(), v);
			}
		}
	};

	private View.OnLongClickListener viewLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (itemLongClickCallback != null) {
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
				return itemLongClickCallback.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
			}
			// Returning false leaves the long press unconsumed, so normal handling continues.
			return false;
		}
	};

	private RecyclerView.OnChildAttachStateChangeListener childAttachListener = new RecyclerView.OnChildAttachStateChangeListener() {
		@Override
		public void onChildViewAttachedToWindow(@NonNull View view) {
			// Listeners are set only if a callback exists at attach time; a child attached before
			// setOnItemClickListener gets no click listener until it is attached again.
			if (itemClickCallback != null) {
				view.setOnClickListener(viewClickListener);
			}
			if (itemLongClickCallback != null) {
				view.setOnLongClickListener(viewLongClickListener);
			}
		}
		@Override
		public void onChildViewDetachedFromWindow(@NonNull View view) {
		}
	};

	private RecyclerClickHelper(RecyclerView recyclerView) {
		this.recyclerView = recyclerView;
		this.recyclerView.setTag(ViewIds.recyclerClickHelper, this);
		this.recyclerView.addOnChildAttachStateChangeListener(childAttachListener);
	}

	// Public API
	public static RecyclerClickHelper attachTo(RecyclerView recyclerView) {
		// Reusing the tagged helper keeps a second call from registering another attach listener
		// on the same RecyclerView.
		RecyclerClickHelper recyclerClickHelper = (RecyclerClickHelper) recyclerView.getTag(ViewIds.recyclerClickHelper);
		return recyclerClickHelper != null ? recyclerClickHelper : new RecyclerClickHelper(recyclerView);
	}

	public RecyclerClickHelper setOnItemClickListener(ItemClickListener clickListener) {
		itemClickCallback = clickListener;
		return this;
	}
}
