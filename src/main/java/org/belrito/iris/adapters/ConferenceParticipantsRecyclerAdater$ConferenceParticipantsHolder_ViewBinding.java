/*
 * Looks up the six views of a conference participant row by id and stores them on the holder's
 * fields, then clears those fields in unbind. Each lookup fails with an exception naming the field
 * if the layout lacks that id or the view has another type.
 */
package org.belrito.iris.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.belrito.ucaas.beta.R;

public class ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding
		implements Unbinder
{
	/**
	 * Null after unbind, which marks the binding as released.
	 */
	private ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target;

	@UiThread
	public ConferenceParticipantsRecyclerAdater$ConferenceParticipantsHolder_ViewBinding(ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target, View source)
	{
		this.target = target;
		// The quoted field name is used only in the error raised when the view is missing or of
		// the wrong type.
		target.profileImage = Utils.findRequiredViewAsType(source, R.id.userPhoto, "field 'profileImage'", ImageView.class);
		target.fullName = Utils.findRequiredViewAsType(source, R.id.full_name, "field 'fullName'", TextView.class);
		target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", TextView.class);
		target.mood = Utils.findRequiredViewAsType(source, R.id.mood, "field 'mood'", TextView.class);
		target.presence = Utils.findRequiredViewAsType(source, R.id.presence, "field 'presence'", TextView.class);
		target.role = Utils.findRequiredViewAsType(source, R.id.role, "field 'role'", TextView.class);
	}

	@Override
	public void unbind()
	{
		ConferenceParticipantsRecyclerAdater.ConferenceParticipantsHolder target = this.target;
		// Unbinding twice throws rather than silently doing nothing.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.profileImage = null;
		target.fullName = null;
		target.location = null;
		target.mood = null;
		target.presence = null;
		target.role = null;
	}
}
