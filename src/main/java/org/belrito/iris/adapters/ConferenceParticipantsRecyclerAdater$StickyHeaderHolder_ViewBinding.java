/*
 * Binds the header TextView of a participant list's header row to the holder's field by id, and
 * clears it on unbind.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belrito.ucaas.beta.R;

public class ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding
		implements Unbinder
{
	private ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target;

	@UiThread
	public ConferenceParticipantsRecyclerAdater$StickyHeaderHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target, View source)
	{
		this.target = target;
		target.header = Utils.findRequiredViewAsType(source, R.id.messages_header, "field 'header'", TextView.class);
	}

	@Override
	public void unbind()
	{
		ConferenceParticipantsRecyclerAdater.StickyHeaderHolder target = this.target;
		// A second unbind throws because target is already null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.header = null;
	}
}
