/*
 * Routes clicks and long clicks on RecyclerView item views to listeners that receive the item's
 * adapter position. get keeps one instance in the RecyclerView's tag and reuses it. The instance
 * watches child attach events and installs its shared handlers on each view as it attaches. Those
 * handlers look up the view's holder to report the position.
 */
package org.belrito.iris.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.ucaas.beta.R;

public class ItemClickSupport
{
	private final RecyclerView recyclerView;
	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;

	/**
	 * Because the attach listener is registered here, only views that attach after construction
	 * get handlers.
	 */
	private ItemClickSupport(RecyclerView recyclerView)
	{
		this.recyclerView = recyclerView;
		recyclerView.setTag(R.id.item_click_support, this);
		recyclerView.addOnChildAttachStateChangeListener(attachListener);
	}

	public static ItemClickSupport get(RecyclerView recyclerView)
	{
		// The tag makes repeated get calls return the same instance, so the attach listener is not
		// registered twice.
		ItemClickSupport itemClickSupport = (ItemClickSupport)recyclerView.getTag(R.id.item_click_support);
		if(itemClickSupport == null) {
			itemClickSupport = new ItemClickSupport(recyclerView);
		}
		return itemClickSupport;
	}

	public ItemClickSupport setItemClickListener(ItemClickListener listener)
	{
		itemClickListener = listener;
		return this;
	}

	public ItemClickSupport setItemLongClickListener(ItemLongClickListener listener)
	{
		itemLongClickListener = listener;
		return this;
	}

	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(itemClickListener != null)
			{
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
				itemClickListener.onItemClick(recyclerView, holder.getAdapterPosition(), v);
			}
		}
	};

	private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			if(itemLongClickListener != null)
			{
				RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
				// The listener's return value decides whether the long click is consumed; with no
				// listener it is not.
				return itemLongClickListener.onItemLongClick(recyclerView, holder.getAdapterPosition(), v);
			}
			return false;
		}
	};

	private RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener()
	{
		@Override
		public void onChildViewAttachedToWindow(View view)
		{
			// A handler is installed only if its listener exists at attach time, so a listener set
			// later reaches only views that attach afterwards.
			if(itemClickListener != null)
			{
				view.setOnClickListener(clickListener);
			}
			if(itemLongClickListener != null)
			{
				view.setOnLongClickListener(longClickListener);
			}
		}

		@Override
		public void onChildViewDetachedFromWindow(View view)
		{

		}
	};

	public interface ItemClickListener
	{
		void onItemClick(RecyclerView parent, int position, View v);
	}

	public interface ItemLongClickListener
	{
		boolean onItemLongClick(RecyclerView recyclerView, int position, View v);
	}
}
