/*
 * Shows the members of a group as swipeable rows that reveal a delete button. Each row shows a
 * display name and an optional location or status line. It also shows presence: the matching
 * presence entry if there is one, an offline state if the contact has an IMP id but no entry, and
 * nothing otherwise. The avatar comes from the SCF module when it is enabled and returns a bitmap,
 * and from the avatar generator otherwise. The adapter remembers the most recently opened swipe
 * layout, so opening a row closes the one opened before it. The delete button carries its contact
 * as a tag for the shared click listener.
 */
package org.belrito.iris.adapters;


import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;

import app.contacts.ContactsManager;
import app.contacts.PresenceManager2;
import app.chat.callback.ScfModuleManager;

import java.util.List;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.customviews.SwipeLayout;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

public class GroupMembersAdapter extends RecyclerView.Adapter<GroupMembersAdapter.GroupMemberHolder> {

    private List<Contact2> contacts;
    private Context context;
    private List<PresenceBean> presences;
    /**
     * At most one row stays open; it is replaced each time another row opens.
     */
    private SwipeLayout openSwipeLayout;
    private AvatarDrawableGenerator avatarLoader;
    /**
     * One listener is shared by every delete button; it identifies the contact from the button's
     * tag.
     */
    private View.OnClickListener clickListener;
    /**
     * Read only while binding, so changing it affects rows bound afterwards but not rows already
     * on screen.
     */
    private boolean participantMode;

    public GroupMembersAdapter(Context context, List<Contact2> conferences, List<PresenceBean> conferencePresenceList, View.OnClickListener listener) {

        this.context = context;
        this.contacts = conferences;
        this.presences = conferencePresenceList;
        this.clickListener = listener;
        avatarLoader = new AvatarDrawableGenerator(context);
    }

    /**
     * id must be non-null, since it is dereferenced for every entry. Both callers check that it is
     * non-empty first. Returns the first entry whose JID matches ignoring case, or null.
     */
    private PresenceBean findPresence(String id) {
        if ((this.presences != null) && (this.presences.size() > 0)) {
            for (PresenceBean presence : presences) {
                if (id.equalsIgnoreCase(presence.getJid()))
                    return presence;
            }
        }
        return null;
    }

    @Override
    public GroupMembersAdapter.GroupMemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_members_list_item, parent, false);
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= 21)
            drawable = context.getDrawable(R.drawable.list_selector).mutate();
        else
            drawable = context.getResources().getDrawable(R.drawable.list_selector).mutate();
        DynamicBranding.applyColorDrawableColors(context, drawable, R.color.PrimaryButton, R.color.PrimaryButtonReverse);
        return new GroupMembersAdapter.GroupMemberHolder(view);
    }

    @Override
    public void onBindViewHolder(final GroupMembersAdapter.GroupMemberHolder holder, int position) {

        // Set on each bind, replacing the listener a recycled holder had before.
        holder.swipeLayout.setSwipeListener(new SwipeLayout.SwipeListener() {
            @Override
            public void onOpened(SwipeLayout openedLayout) {

                // Compared by identity, so reopening the row that is already open does not close
                // it.
                if (GroupMembersAdapter.this.openSwipeLayout != null && GroupMembersAdapter.this.openSwipeLayout != openedLayout) {
                    openSwipeLayout.close();
                }
                openSwipeLayout = openedLayout;
            }

            @Override
            public void onClosed(SwipeLayout closedLayout) {}
        });

        // Swiping is disabled in participant mode or without a valid message gateway.
        if (participantMode || !Utils.isMessageGatewayValid()) {
            holder.swipeLayout.setSwipeEnabled(false);
        }

        // No header row here, so the position indexes contacts directly.
        Contact2 contact = contacts.get(position);
        if (contact != null) {

            holder.name.setText(Utils.getContactDisplayNameSimple(contact));

            String locationText = null;
            // The location line shows the status text of the contact converted to contact info. It
            // stays hidden when no conversion exists or the text is empty.
            app.xsi.contact.Contact2 contactInfo = ContactsManager.getInstance().toContactInfo(contact);
            if (contactInfo != null) {
                locationText = Utils.getContactStatusText(contactInfo);
                if (!TextUtils.isEmpty(locationText))
                    holder.location.setText(locationText);
            }
            if (TextUtils.isEmpty(locationText)) {
                holder.location.setVisibility(View.GONE);
            } else {
                holder.location.setVisibility(View.VISIBLE);
            }

            // Three cases: a matching presence entry is shown unless it is marked hidden; a
            // contact with an IMP id but no entry is shown as offline; without presence support or
            // an IMP id the presence view is hidden.
            if (Utils.isPresenceSupported() && !TextUtils.isEmpty(contact.getImpId()) && (findPresence(contact.getImpId()) != null)) {
                PresenceBean presenceBean = findPresence(contact.getImpId());
                PresenceManager2.getInstance().getLocationText(presenceBean);

                if (PresenceManager2.getInstance().shouldHidePresence(presenceBean)) {
                    holder.presence.setVisibility(View.GONE);
                } else {
                    PresenceManager2.getInstance().showStatusText(holder.presence, presenceBean);
                    PresenceManager2.getInstance().showPresence(holder.presence, presenceBean, false);
                }
            } else if(Utils.isPresenceSupported() && !TextUtils.isEmpty(contact.getImpId())) {
                PresenceBean presenceBean = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
                PresenceManager2.getInstance().showPresence(holder.presence, presenceBean, false);
                PresenceManager2.getInstance().showStatusText(holder.presence, presenceBean);
            } else {
                holder.presence.setVisibility(View.GONE);
            }

            // Stays false when SCF is off, no contact info or id is found, or no bitmap loads;
            // each of those cases falls back to the generated avatar below.
            boolean isScfAvatarSet = false;
            if (Utils.isScfEnabled()) {
                ContactInfo scfContact = Utils.findContactByImpOrId(contact.getUserId(), contact.getImpId());
                if (scfContact != null && !TextUtils.isEmpty(scfContact.getCiId())) {
                    Bitmap bitmap = ScfModuleManager.getInstance().loadAvatar(scfContact.getCiId());
                    if (bitmap != null) {
                        isScfAvatarSet = true;
                        ScfModuleManager.getInstance().bindAvatar(holder.photo, contact.getFirstname(), bitmap, scfContact.getCiId(), scfContact.getCiEmail(), false);
                    }
                }
            }

            if (!isScfAvatarSet){
                avatarLoader.loadImageForDbRecord(contact.getImpId(), holder.photo, contact, AvatarDrawableGenerator.Companion.getTypeMedium(), null);
            }

            // The shared delete listener reads this tag to know which contact's button was
            // pressed.
            holder.deleteButton.setTag(contact);
        }
    }

    /**
     * Returns null for any out-of-range position, such as -1 or size, and for a null list, rather
     * than throwing.
     */
    public Object getItem(int position)
    {
        if ((this.contacts != null) && (position > -1) && (this.contacts.size() > position)) {
            return this.contacts.get(position);
        }
        return null;
    }

    @Override
    public int getItemCount() {
        // Tolerates a null list, though binding a row would still need a non-null one.
        return contacts != null ? contacts.size() : 0;
    }

    public void setParticipantMode(boolean mode) {
        participantMode = mode;
    }

    /**
     * The mood view is always hidden for group members. The delete button gets the shared listener
     * and a branded red background once, when the holder is created.
     */
    class GroupMemberHolder extends RecyclerView.ViewHolder {

        private ImageView photo;
        private TextView name;
        private TextView location;
        private TextView presence;
        private Button deleteButton;
        private SwipeLayout swipeLayout;

        GroupMemberHolder(View view) {
            super(view);
            this.photo = (ImageView) view.findViewById(R.id.userPhoto);
            this.name = (TextView) view.findViewById(R.id.full_name);
            this.location = (TextView) view.findViewById(R.id.location);
            this.presence = (TextView) view.findViewById(R.id.presence);
            View mood = view.findViewById(R.id.mood);
            mood.setVisibility(View.GONE);
            this.deleteButton = (Button) view.findViewById(R.id.swipeDelete);
            this.swipeLayout = (SwipeLayout) view.findViewById(R.id.swipe);
            deleteButton.setOnClickListener(clickListener);
            deleteButton.setBackgroundColor(DynamicBranding.getBrandedColor(context, R.color.SymbolicRed));
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so a single view type is returned.
        return 1;
    }
}
