/*
 * ButterKnife view binding for ConferenceParticipantsFragment. The constructor finds the swipe
 * container, the list and the progress bar by id in the given view and assigns them to the
 * fragment's fields; unbind clears those fields, and it may be called only once.
 */
package org.belrito.iris.fragments;

import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belrito.ucaas.beta.R;

public class ConferenceParticipantsFragment_ViewBinding implements Unbinder {
  private ConferenceParticipantsFragment target;

  @UiThread
  public ConferenceParticipantsFragment_ViewBinding(ConferenceParticipantsFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if a view is missing or has another type, naming the field in
    // its message.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipeContainer, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mConferenceParticipantsRecyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'mConferenceParticipantsRecyclerView'", RecyclerView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ConferenceParticipantsFragment target = this.target;
    // A second unbind throws because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.swipeRefreshLayout = null;
    target.mConferenceParticipantsRecyclerView = null;
    target.progressBar = null;
  }

}
