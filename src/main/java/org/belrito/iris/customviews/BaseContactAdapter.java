/*
 * Concatenates parts, each either a single View or a ListAdapter, into one flat adapter. Every
 * position is resolved by walking the parts in insertion order and subtracting each part's size
 * until the remaining index falls inside one. A view counts as one row, or zero while marked
 * inactive. An observer on each child adapter forwards change and invalidation events, and view
 * types are offset so each child's types stay distinct.
 */
package org.belrito.iris.customviews;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins header views and list adapters into one list (quick results header, quick results,
 * directory header, directory results, loading row). A view can be switched off with
 * {@link #setActive(View, boolean)}; the parts' changes are passed on to the list.
 */
public class BaseContactAdapter extends BaseAdapter {

    /**
     * Parts in display order; each one is a View or a ListAdapter.
     */
    private final List<Object> parts = new ArrayList<>();
    private final List<View> inactiveViews = new ArrayList<>();
    private final DataSetObserver partObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    public void addView(View view) {
        parts.add(view);
        notifyDataSetChanged();
    }

    public void addAdapter(ListAdapter adapter) {
        parts.add(adapter);
        adapter.registerDataSetObserver(partObserver);
        notifyDataSetChanged();
    }

    public void setActive(View view, boolean active) {
        // Activating removes the view from the inactive list. Deactivating adds it only if it is
        // absent, so duplicates never build up, and a call that changes nothing sends no
        // notification.
        boolean changed = active ? inactiveViews.remove(view) : !inactiveViews.contains(view) && inactiveViews.add(view);
        if (changed) {
            notifyDataSetChanged();
        }
    }

    private int sizeOf(Object part) {
        if (part instanceof ListAdapter) {
            return ((ListAdapter) part).getCount();
        }
        // A view part gives one row unless it is switched off.
        return inactiveViews.contains(part) ? 0 : 1;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Object part : parts) {
            count += sizeOf(part);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // For example, with parts [header, adapter of 3, header], position 2 passes the header
        // (size 1) with 1 left and becomes item 1 of the adapter; position 4 leaves 0 after 1 and
        // 3 and lands on the last header.
        for (Object part : parts) {
            int size = sizeOf(part);
            if (position < size) {
                return part instanceof ListAdapter ? ((ListAdapter) part).getItem(position) : part;
            }
            position -= size;
        }
        // Positions past the end return null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        for (Object part : parts) {
            int size = sizeOf(part);
            if (position < size) {
                // Header views have no stable id and report -1.
                return part instanceof ListAdapter ? ((ListAdapter) part).getItemId(position) : -1;
            }
            position -= size;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (Object part : parts) {
            int size = sizeOf(part);
            if (position < size) {
                if (part instanceof ListAdapter) {
                    return ((ListAdapter) part).getView(position, convertView, parent);
                }
                return (View) part;
            }
            position -= size;
        }
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // One type slot is reserved ahead of the adapters' types, and the offsets in
        // getItemViewType start after it.
        int count = 1;
        for (Object part : parts) {
            if (part instanceof ListAdapter) {
                count += ((ListAdapter) part).getViewTypeCount();
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = 1;
        for (Object part : parts) {
            int size = sizeOf(part);
            if (part instanceof ListAdapter) {
                ListAdapter adapter = (ListAdapter) part;
                if (position < size) {
                    // A child type is shifted by one plus the type counts of earlier adapters. For
                    // example, with two adapters of 2 types each, the second adapter's type 1 maps
                    // to 1+2+1=4, within a total count of 5. Negative child types such as
                    // IGNORE_ITEM_VIEW_TYPE pass through unchanged.
                    int type = adapter.getItemViewType(position);
                    return type < 0 ? type : typeOffset + type;
                }
                typeOffset += adapter.getViewTypeCount();
            } else if (position < size) {
                // header views are not recycled
                return IGNORE_ITEM_VIEW_TYPE;
            }
            position -= size;
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returns false because header views are never enabled, so the list must ask isEnabled for
        // each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        for (Object part : parts) {
            int size = sizeOf(part);
            if (position < size) {
                // Only adapter rows can be enabled, and only when their own adapter says so.
                return part instanceof ListAdapter && ((ListAdapter) part).isEnabled(position);
            }
            position -= size;
        }
        return false;
    }
}
