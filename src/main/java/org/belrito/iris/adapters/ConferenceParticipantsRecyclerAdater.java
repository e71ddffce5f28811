/*
 * Adapts a list of conference participants to a RecyclerView with one header row at position 0,
 * followed by one row per contact. Each contact row shows the display name and an avatar. If
 * presence is supported and a presence entry matches the contact's IMP id, the row also shows
 * either an owner label for the signed-in user or one of location and status. Presence entries are
 * matched by JID, ignoring case.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;

import app.directory.HttpManager;
import app.contacts.PresenceManager2;
import app.text.emoji.EmojiReplacer;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.Utils;

public class ConferenceParticipantsRecyclerAdater extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * Must be non-null, because getItemCount calls size on it directly.
	 */
	private List<Contact2> contacts;
	private Context context;
	private AvatarDrawableGenerator imageLoader;
	/**
	 * May be null or empty; in that case findPresence finds nothing and the presence views are
	 * hidden.
	 */
	private List<PresenceBean> presences;

	public ConferenceParticipantsRecyclerAdater(Context context, List<Contact2> contactsList, List<PresenceBean> conferencePresenceList) {
		this.context = context;
		this.contacts = contactsList;
		this.presences = conferencePresenceList;
		imageLoader = new AvatarDrawableGenerator(context);
	}

	/**
	 * Scans the list linearly and returns the first entry whose JID equals id, ignoring case. It
	 * returns null for an empty id or a missing list, so callers can test for null alone.
	 */
	private PresenceBean findPresence(String id) {
		if ((this.presences != null) && (this.presences.size() > 0) && !TextUtils.isEmpty(id)) {
			for (PresenceBean presence : presences) {
				if (id.equalsIgnoreCase(presence.getJid()))
					return presence;
			}
		}
		return null;
	}

	@Override
	public int getItemCount() {
		// Adds one row for the header, so three contacts give four rows. An empty list gives zero,
		// which hides the header too.
		return contacts.size() > 0 ? contacts.size() + 1 : 0;
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof StickyHeaderHolder){
			((StickyHeaderHolder) holder).header.setText(R.string.participant);
		}
		else if (holder instanceof ConferenceParticipantsHolder){
			ConferenceParticipantsHolder conferenceParticipantsHolder = (ConferenceParticipantsHolder) holder;
			// Shifted by one for the header, so position 2 shows contacts[1].
			Contact2 contact = contacts.get(position - 1);
			conferenceParticipantsHolder.fullName.setText(Utils.getContactDisplayNameFromDb(contact, false));
			String nameInitial = Utils.getNameInitials(contact.getFirstname(), contact.getLastname());
			imageLoader.loadImageDirect(contact.getImpId(),conferenceParticipantsHolder.profileImage, nameInitial,  AvatarDrawableGenerator.Companion.getTypeMedium(), null);
			if (Utils.isPresenceSupported() && (findPresence(contact.getImpId()) != null)) {
				PresenceBean presenceBean = findPresence(contact.getImpId());
				String location = PresenceManager2.getInstance().getLocationText(presenceBean);


				// findPresence returned non-null only for a non-empty IMP id, so getImpId is
				// non-empty here. The signed-in user's row shows the owner label in place of
				// location and mood.
				if (contact.getImpId().equalsIgnoreCase(HttpManager.getInstance().getUserJid())){
					conferenceParticipantsHolder.role.setText(context.getString(R.string.room_owner));
					conferenceParticipantsHolder.role.setVisibility(View.VISIBLE);
					conferenceParticipantsHolder.location.setVisibility(View.GONE);
					conferenceParticipantsHolder.mood.setVisibility(View.GONE);
				}else {
					conferenceParticipantsHolder.role.setVisibility(View.GONE);
					// Location takes precedence over mood, so at most one of the two is visible.
					if (!TextUtils.isEmpty(location)) {
						conferenceParticipantsHolder.location.setVisibility(View.VISIBLE);
						conferenceParticipantsHolder.location.setText(location);
						conferenceParticipantsHolder.mood.setVisibility(View.GONE);
					} else {
						conferenceParticipantsHolder.location.setVisibility(View.GONE);

						if (!TextUtils.isEmpty(presenceBean.getStatus())) {
							conferenceParticipantsHolder.mood.setVisibility(View.VISIBLE);
							// The status is parsed as HTML to plain text before emoticons are
							// replaced.
							conferenceParticipantsHolder.mood.setText(EmojiReplacer.replaceEmoticons(Html.fromHtml(presenceBean.getStatus()).toString()));
						} else {
							conferenceParticipantsHolder.mood.setVisibility(View.GONE);
						}

					}
				}
				conferenceParticipantsHolder.presence.setVisibility(View.VISIBLE);
			}
			else {
				// Every optional view is hidden explicitly, because a recycled holder keeps the
				// visibility set for its previous row.
				conferenceParticipantsHolder.presence.setVisibility(View.GONE);
				conferenceParticipantsHolder.role.setVisibility(View.GONE);
				conferenceParticipantsHolder.location.setVisibility(View.GONE);
				conferenceParticipantsHolder.mood.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 0 is produced only for position 0 by getItemViewType, so only the header row
		// inflates the header layout.
		if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.contact_list_sticky_header,
					parent,
					false
			);
			return new StickyHeaderHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.participants_list_item,
					parent,
					false
			);
			return new ConferenceParticipantsHolder(view);
		}
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? 0 : 1;
	}

	/**
	 * Its fields are filled by ButterKnife.bind in the constructor and stay set until the binding
	 * is unbound.
	 */
	class ConferenceParticipantsHolder extends RecyclerView.ViewHolder {

		@BindView(R.id.userPhoto)
		ImageView profileImage;
		@BindView(R.id.full_name)
		TextView fullName;
		@BindView(R.id.location)
		TextView location;
		@BindView(R.id.mood)
		TextView mood;
		@BindView(R.id.presence)
		TextView presence;
		@BindView(R.id.role)
		TextView role;

		public ConferenceParticipantsHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this,itemView);
		}
	}
	public class StickyHeaderHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.messages_header) TextView header = null;

		public StickyHeaderHolder(View itemView) {
			super(itemView);
			ButterKnife.bind(this, itemView);
		}
	}

}
