package org.belrito.iris.customviews;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger2;

/**
 * Vertical LinearLayoutManager for the lists whose adapters are refreshed from several places
 * (presence, sync, push): a layout pass that finds the adapter changed under it is logged and
 * skipped instead of ending the app; the next notify lays the list out again.
 */
public class WrapContentLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "WrapContentLinearLayoutManager";

    public WrapContentLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Logger2.errorWithCause(TAG, "Inconsistent adapter state during layout", e);
        }
    }
}
