/*
 * Lists the participants of a chat room in a RecyclerView, optionally preceded by one sticky
 * "participant" header row. With showSticky set, adapter position 0 is the header (view type 0)
 * and adapter position p maps to list index p - 1; getItemCount, getParticipant, removeParticipant
 * and onBindViewHolder all apply that same offset. A participant row combines the participant
 * record, its PresenceBean found by JID, the local contacts database and, when SCF is enabled, the
 * SCF module's contact and avatar data. lastNickname is shared state: onBindViewHolder sets it for
 * the row being bound, and setParticipantName and the avatar fallback then read it.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;
import com.cisco.uc.Contact;

import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.text.emoji.EmojiReplacer;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class ParticipantsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list passed in is used as is; setParticipants swaps it and removeParticipant removes
     * from it directly.
     */
    private List<MUCParticipant> participants;

    private AvatarDrawableGenerator avatarLoader;
    private String lastNickname;
    /**
     * Matched to participants by comparing each entry's JID with the participant nickname.
     */
    private List<PresenceBean> presences;
    private Context context;
    private String roomId;
    /**
     * When true, every adapter position is one higher than its list index to make room for the
     * header row.
     */
    private boolean showSticky;

    public ParticipantsAdapter(Context context, List<MUCParticipant> objects, List<PresenceBean> users, String roomId, boolean isShowSticky) {
        this.context = context;
        this.participants = objects;
        this.presences = users;
        this.avatarLoader = new AvatarDrawableGenerator(context);
        this.roomId = roomId;
        this.showSticky = isShowSticky;
    }

    /**
     * Linear, case-insensitive scan returning the first presence whose JID equals the nickname; a
     * null or empty presence list gives null without scanning.
     */
    private PresenceBean findPresenceByJid(String nickname) {
        if (presences == null || presences.size() <= 0) {
            return null;
        }
        for (PresenceBean presence : presences) {
            if (nickname.equalsIgnoreCase(presence.getJid())) {
                return presence;
            }
        }
        return null;
    }

    /**
     * Reads lastNickname rather than the participant, so it must run after onBindViewHolder has
     * stored this participant's nickname. A known contact who is not a guest gets the database
     * display name; a guest or unknown contact gets a name built from first name, last name and
     * that nickname.
     */
    private void setParticipantName(MUCParticipant participant, TextView fullName) {
        Contact2 contact = ContactsManager.getInstance().getContactByImpId(participant.getNickname());
        if (contact != null && !participant.isGuest()) {
            fullName.setText(Utils.getContactDisplayNameFromDb(contact, false));
        } else {
            fullName.setText( Utils.buildDisplayName(null, participant.getFirstName(),
                    participant.getLastName(),
                    lastNickname,false));
        }
    }

    public MUCParticipant getParticipant(int p) {
        // Example: with the header, p = 3 gives index 2, while p = 0 gives -1 and so returns null.
        int position = showSticky ? p - 1 : p;
        return participants != null && position >= 0 ? participants.get( position) : null;

    }

    /**
     * Matches on phone id and announces the removal at the adapter position, so with the header
     * list index 2 is reported as position 3. Expects a non-null list and id, and returns null
     * when nothing matches.
     */
    public MUCParticipant removeParticipant(String ciID) {
        for (int i = 0; i < participants.size(); i++) {
            MUCParticipant participant = participants.get(i);
            if (ciID.equals(participant.getPhoneId())) {
                participants.remove(participant);
                this.notifyItemRemoved(showSticky ? i + 1 : i);
                return participant;
            }
        }
        return null;
    }

    public void setParticipants(List<MUCParticipant> participants) {
        this.participants = participants;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, even when the header would be shown.
        int count = participants != null ? (showSticky ? participants.size() + 1 : participants.size()) : 0;
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 with the header enabled gets type 0, which onCreateViewHolder maps to
        // the header layout.
        return (position == 0 && showSticky) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
        if (holder instanceof StickyHeaderViewHolder) {
            StickyHeaderViewHolder stickyHeaderViewHolder = (StickyHeaderViewHolder) holder;
            stickyHeaderViewHolder.title.setText(R.string.participant);
        } else if (holder instanceof ParticipantViewHolder) {
            ParticipantViewHolder participantViewHolder = (ParticipantViewHolder) holder;
            int position = showSticky ? p - 1 : p;
            MUCParticipant participant = participants.get(position);
            // Stored first because setParticipantName and the avatar fallback below read this
            // field.
            lastNickname = participant.getNickname();

            boolean isGuest = participant.isGuest();

            // Guests show only name and avatar; role, location, mood and presence are hidden.
            if (isGuest) {
                participantViewHolder.role.setVisibility(View.GONE);
                participantViewHolder.location.setVisibility(View.GONE);
                participantViewHolder.mood.setVisibility(View.GONE);
                participantViewHolder.presence.setVisibility(View.GONE);
            } else {

                // Presence details are shown only when presence is supported, the nickname is
                // non-empty and a matching presence exists.
                if(Utils.isPresenceSupported() &&
                        !TextUtils.isEmpty(lastNickname) && findPresenceByJid(lastNickname) != null) {
                    PresenceBean presence = findPresenceByJid(lastNickname);
                    String location = PresenceManager2.getInstance().getLocationText(presence);

                    boolean isRoomOwner = false;
                    // Only list index 0 is checked for ownership: its nickname is resolved through
                    // RoomManager and compared with roomId ignoring case, so an owner anywhere
                    // else in the list shows as an ordinary member.
                    if(position == 0) {
                        String roomOwner = RoomManager.getInstance().getRoomChatId(null, lastNickname);
                        isRoomOwner = this.roomId.equalsIgnoreCase(roomOwner);
                    }
                    if (isRoomOwner == true) {
                        participantViewHolder.role.setText(context.getString(R.string.room_owner));
                        participantViewHolder.role.setVisibility(View.VISIBLE);
                        participantViewHolder.location.setVisibility(View.GONE);
                        participantViewHolder.mood.setVisibility(View.GONE);
                    } else {
                        participantViewHolder.role.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(location)) {
                            participantViewHolder.location.setVisibility(View.VISIBLE);
                            participantViewHolder.location.setText(location);
                            participantViewHolder.mood.setVisibility(View.GONE);
                        } else {
                            participantViewHolder.location.setVisibility(View.GONE);
                            if (!TextUtils.isEmpty(presence.getStatus())) {
                                participantViewHolder.mood.setVisibility(View.VISIBLE);
                                participantViewHolder.mood.setText(EmojiReplacer.replaceEmoticons(Html.fromHtml(presence.getStatus()).toString()));
                            } else {
                                participantViewHolder.mood.setVisibility(View.GONE);
                            }
                        }
                    }

                    // For non-owners a location-type presence overrides the choice above: presence
                    // and mood are hidden and the location view shows the presence. Other
                    // presences draw their status text and indicator into the presence view.
                    if (PresenceManager2.getInstance().isLocationBean(presence)) {
                        if (!isRoomOwner) {
                            participantViewHolder.presence.setVisibility(View.GONE);
                            participantViewHolder.mood.setVisibility(View.GONE);
                            participantViewHolder.location.setVisibility(View.VISIBLE);
                            PresenceManager2.getInstance().showPresence(participantViewHolder.location, presence, true);
                        }
                    } else {
                        PresenceManager2.getInstance().showStatusText(participantViewHolder.presence, presence);
                        PresenceManager2.getInstance().showPresence(participantViewHolder.presence, presence, false);
                    }
                } else {
                    // Without a matching presence the row shows an offline status when presence is
                    // supported, and hides the presence view when it is not.
                    if (Utils.isPresenceSupported()) {
                        PresenceBean presenceBean = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
                        PresenceManager2.getInstance().showPresence(participantViewHolder.presence, presenceBean, false);
                        PresenceManager2.getInstance().showStatusText(participantViewHolder.presence, presenceBean);
                    } else {
                        participantViewHolder.presence.setVisibility(View.GONE);
                    }

                    participantViewHolder.role.setVisibility(View.GONE);
                    participantViewHolder.location.setVisibility(View.GONE);
                    participantViewHolder.mood.setVisibility(View.GONE);

                }
            }

            // With SCF and a known SCF contact, an external contact gets their first name followed
            // by the email's part from "@" onward in brackets. Only the tail after the first name
            // is coloured, so a 3-character first name is coloured from index 3 to the end. Other
            // SCF contacts show only the first name, and participants unknown to SCF fall back to
            // setParticipantName.
            if (Utils.isScfEnabled()) {
                Contact contact = ScfModuleManager.getInstance().getContact(participant.getPhoneId());
                if (contact != null) {
                    if (contact.getIsExternal()) {
                        String firstName = participant.getFirstName();
                        String userName = firstName + " (" + contact.getEmail().substring(contact.getEmail().indexOf("@")) + ")";
                        Spannable spannableString = new SpannableString(userName);
                        spannableString.setSpan(new ForegroundColorSpan(DynamicBranding.getBrandedColor(context, R.color.SymbolicOrange)),
                                firstName.length(), userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        participantViewHolder.fullName.setText(spannableString);
                    } else {
                        participantViewHolder.fullName.setText(participant.getFirstName());
                    }
                } else {
                    setParticipantName(participant, participantViewHolder.fullName);
                }
            } else {
                setParticipantName(participant, participantViewHolder.fullName);
            }

            // Initials come from first and last name, falling back to the nickname alone when
            // those give nothing.
            String userInitials = Utils.getNameInitials(participant.getFirstName(), participant.getLastName());
            if (TextUtils.isEmpty(userInitials)) {
                userInitials = Utils.getNameInitials(participant.getNickname(), null);
            }

            // An SCF bitmap is used when one loads; otherwise the generator draws a medium avatar
            // keyed by the nickname, using the initials.
            Bitmap avatar = null;
            if (Utils.isScfEnabled())
                avatar = ScfModuleManager.getInstance().loadAvatar(participant.getPhoneId());
            if (avatar != null) {
                Contact contact = ScfModuleManager.getInstance().getContact(participant.getPhoneId());
                String mail = contact != null ? contact.getEmail() : null;
                ScfModuleManager.getInstance().bindAvatar(participantViewHolder.photo, participant.getFirstName(), avatar, participant.getPhoneId(), mail, false);
            } else {
                avatarLoader.loadImageDirect(lastNickname, participantViewHolder.photo, userInitials, AvatarDrawableGenerator.Companion.getTypeMedium(), null);

            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // inflate different layout depending if we're binding the sticky header or not
        RecyclerView.ViewHolder vh;
        if (viewType != 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.participants_list_item, parent, false);
            vh = new ParticipantViewHolder(view);
            return vh;
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contact_list_sticky_header, parent, false);
            vh = new StickyHeaderViewHolder(view);
            return vh;
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal adapter positions, so an item's id changes when rows above it are removed.
        return position;
    }

    public class StickyHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        StickyHeaderViewHolder(View itemView) {
            super(itemView);
            // The header reuses the messages_header view id; each bind sets its text.
            title = itemView.findViewById(R.id.messages_header);
        }

    }
    public class ParticipantViewHolder extends RecyclerView.ViewHolder {

        private ImageView photo;
        private TextView fullName;
        private TextView location;
        private TextView mood;
        private TextView presence;
        private TextView role;

        ParticipantViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.userPhoto);
            fullName = itemView.findViewById(R.id.full_name);
            location = itemView.findViewById(R.id.location);
            mood = itemView.findViewById(R.id.mood);
            presence = itemView.findViewById(R.id.presence);
            role = itemView.findViewById(R.id.role);
        }
    }
}
