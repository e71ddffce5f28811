/*
 * Builds the user's profile screen from a list of MenuItem2 rows, where each item's getType value
 * picks the layout: 0 header, 1 availability, 2 presence choice, 3 profile field, 4 room
 * shortcuts, 5 location label. Any other value, including the -1 that getItemViewType returns for
 * a bad position, gets the shortcuts layout. onCreateViewHolder inflates by type, and
 * onBindViewHolder casts the holder back by the same type. Binding reads live state at that moment
 * from singleton managers for presence, network, rooms, calling and the user profile. Every
 * clickable view shares the one listener given to the constructor, and some of them carry their
 * MenuItem2 as the tag.
 */
package org.belrito.iris.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.ucaas.beta.R;

import app.chat.callback.ScfModuleManager;
import app.call.impl.CallingModuleManager;
import app.contacts.MUCManager;
import app.contacts.ContactsManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.directory.HttpManager;
import app.contacts.UserProfileManager;
import app.text.emoji.EmojiReplacer;

import java.util.ArrayList;

import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

import app.xsi.contact.Contact2;

public class ProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SelectableItemFilter {

    private Context context;
    private ArrayList<MenuItem2> items;
    private View.OnClickListener listener;
    /**
     * Made once per adapter and reused for each header bind to load the user's avatar.
     */
    private AvatarDrawableGenerator avatarLoader;

    public ProfileAdapter(Context context, ArrayList<MenuItem2> objects, View.OnClickListener onClickListener) {
        this.context = context;
        this.items = objects;
        this.listener = onClickListener;
        this.avatarLoader = new AvatarDrawableGenerator(context);
    }

    // Every row except the header is decorated
    @Override
    public boolean isSelectable(View view, int position) {
        // Positions outside the list come back as type -1 and so count as selectable; only type 0
        // returns false.
        int type = getItemViewType(position);
        return type != 0;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                // Each case uses the parent's context for its inflater, and attachToRoot is false
                // because RecyclerView attaches the row.
                View v0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_header_presence_view, parent, false);
                return new HeaderViewHolder(v0);
            case 1:
                View v1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_availability, parent, false);
                return (new AvailabilityViewHolder(v1));
            case 2:
                View v2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_presence_list_item, parent, false);
                return (new PresenceItemViewHolder(v2));
            case 3:
                View v3 = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_list_item, parent, false);
                return (new ProfileItemViewHolder(v3));
            case 4:
                View v4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_shortcuts, parent, false);
                return (new ShortcutsViewHolder(v4));
            case 5:
                View v5 = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_location, parent, false);
                return (new LocationViewHolder(v5));
            default:
                // Reached by unknown types and by -1. A holder made here is cast by
                // onBindViewHolder only when the type is 4, so other values bind nothing.
                View v__ = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_profile_shortcuts, parent, false);
                return (new ShortcutsViewHolder(v__));
        }
    }

    public Object getItem(int position) {
        // Unlike getItemViewType, this has no range check and throws for a position outside the
        // list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Guards null lists and both ends of the range, for example position 3 in a 3-item list,
        // and answers -1 instead of throwing.
        if (this.items == null || position <= -1 || position >= this.items.size()) {
            return -1;
        }
        return this.items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // The cast is valid because the constructor takes a list of MenuItem2.
        MenuItem2 item = (MenuItem2) getItem(position);
        if (viewType == 0) {
            // Read once per bind and used by both the presence branch and its fallback below.
            boolean presenceEnabled = Utils.isPresenceEnabled();
            HeaderViewHolder profileHeaderHolder = (HeaderViewHolder) holder;
            profileHeaderHolder.getName().setText(Utils.getDisplayName(item.getInfo()));
            avatarLoader.loadImageForContact(
                    item.getInfo(),
                    profileHeaderHolder.getPhoto(),
                    AvatarDrawableGenerator.Companion.getDefault(),
                    null
            );
            PresenceBean presenceBean = null;
            // Presence comes either from the account's bean, looked up by the profile's CI id, or
            // from PresenceManager2's own state. The same choice is made again for type 2 rows.
            if (Utils.useAccountPresence()) {
                presenceBean = ScfModuleManager.getInstance().getPresenceBean(UserProfileManager.getInstance().getUserProfile().getCiId());
            } else {
                presenceBean = PresenceManager2.getInstance().getPresence();
            }
            // The full presence header, with a clickable presence area and visible arrow, needs
            // both a bean and presence enabled; otherwise the else branch below runs.
            if (presenceBean != null && presenceEnabled) {
                profileHeaderHolder.getPresenceRoot().setOnClickListener(listener);
                if (!NetworkState.getInstance().isNetworkConnected(context)) {
                    // When the device has no network, the bean is swapped for the offline form
                    // that Utils derives from it, so the header does not show stale presence.
                    presenceBean = Utils.getOfflinePresence(presenceBean);
                }
                profileHeaderHolder.getPresence().setVisibility(View.VISIBLE);
                profileHeaderHolder.getArrow().setVisibility(View.VISIBLE);
                PresenceBean shownPresence;
                // An empty show value is displayed as a pending placeholder. The flag passed to
                // showPresence is false for the placeholder and true for real presence.
                if (!TextUtils.isEmpty(presenceBean.getShow())) {
                    PresenceManager2.getInstance().showPresence(profileHeaderHolder.getPresence(), presenceBean, true);
                    shownPresence = presenceBean;
                } else {
                    PresenceBean pres = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_PENDING));
                    PresenceManager2.getInstance().showPresence(profileHeaderHolder.getPresence(), pres, false);
                    shownPresence = pres;
                }
                // The icon follows the presence actually shown, so a placeholder gets the pending
                // icon rather than one from the empty real value.
                profileHeaderHolder.getPresence().setCompoundDrawablesWithIntrinsicBounds(PresenceManager2.getPresenceIcon(shownPresence), null, null, null);
                // Location text comes from the real bean, not the placeholder, so it can appear
                // even while presence shows as pending.
                String location = PresenceManager2.getInstance().getLocationText(presenceBean);
                if (!TextUtils.isEmpty(location)) {
                    profileHeaderHolder.getLocation().setVisibility(View.VISIBLE);
                    profileHeaderHolder.getLocation().setText(location);
                } else {
                    profileHeaderHolder.getLocation().setVisibility(View.GONE);
                    // The icon is cleared together with hiding, so a recycled header does not keep
                    // an old location drawable.
                    profileHeaderHolder.getLocation().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                // Without a ready HttpManager the mood line is hidden. The bottom padding is then
                // set to the current left padding value, while left, top and right stay the same.
                if (HttpManager.getInstance() == null || !HttpManager.getInstance().isServiceReady()) {
                    profileHeaderHolder.getMood().setVisibility(View.GONE);
                    profileHeaderHolder.getHeaderPart().setPadding(profileHeaderHolder.getHeaderPart().getPaddingLeft(),
                            profileHeaderHolder.getHeaderPart().getPaddingTop(), profileHeaderHolder.getHeaderPart().getPaddingRight(),
                            profileHeaderHolder.getHeaderPart().getPaddingLeft());
                } else {
                    profileHeaderHolder.getMood().setVisibility(View.VISIBLE);
                    String mood = presenceBean.getStatus();
                    if (!TextUtils.isEmpty(mood)) {
                        // Emoticon text in the mood is replaced before it is shown; an empty mood
                        // hides the line even though it was made visible just above.
                        profileHeaderHolder.getMood().setText(EmojiReplacer.replaceEmoticons(mood));
                        profileHeaderHolder.getMood().setVisibility(View.VISIBLE);
                    } else {
                        profileHeaderHolder.getMood().setVisibility(View.GONE);
                    }
                    profileHeaderHolder.getMood().setOnClickListener(listener);
                }
                profileHeaderHolder.getPhoto().setOnClickListener(listener);
            } else {
                if (!presenceEnabled) {
                    profileHeaderHolder.getPresence().setVisibility(View.GONE);
                    profileHeaderHolder.getArrow().setVisibility(View.GONE);
                } else {
                    // With presence enabled but no bean, the text shows offline, or pending while
                    // Utils reports a connection in progress. No click listener is set on the
                    // presence area in this path.
                    PresenceBean.PresenceStatus status = PresenceBean.PresenceStatus.PRESENCE_OFFLINE;
                    if (Utils.isConnecting())
                        status = PresenceBean.PresenceStatus.PRESENCE_PENDING;
                    PresenceBean tempInfo = new PresenceBean(PresenceManager2.getStatusString(status));
                    profileHeaderHolder.getPresence().setText(tempInfo.getShowValue());
                }

                // The photo listener is cleared instead of set when photo clicks are disabled,
                // which also removes one left from an earlier bind.
                profileHeaderHolder.getPhoto().setOnClickListener(Utils.isPhotoClickDisabled() ? null : listener);
                profileHeaderHolder.getLocation().setVisibility(View.GONE);
                profileHeaderHolder.getLocation().setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        } else if (viewType == 1) {
            AvailabilityViewHolder presenceAvailHolder = (AvailabilityViewHolder) holder;
            // Dimmed to 60 percent opacity while offline; the caption itself is always shown.
            if (NetworkState.getInstance().isNetworkConnected(Utils.getAppContext())) {
                presenceAvailHolder.getAvailability().setAlpha(1.0f);
            } else {
                presenceAvailHolder.getAvailability().setAlpha(0.6f);
            }
            presenceAvailHolder.getAvailability().setText(item.getCaption());
        } else if (viewType == 2) {
            PresenceItemViewHolder presenceItemHolder = (PresenceItemViewHolder) holder;
            // The tinted selector is rebuilt on each bind. The title always shows the current
            // presence, whatever this item is, while the check state comes from the item's
            // selected flag.
            Drawable drawable = Utils.tintDrawableCompat(R.drawable.checkbox_selector, R.color.PrimaryButton);
            presenceItemHolder.getCheckBox().setButtonDrawable(drawable);
            PresenceBean infoPresence = null;
            if (Utils.useAccountPresence()) {
                infoPresence = ScfModuleManager.getInstance().getPresenceBean(UserProfileManager.getInstance().getUserProfile().getCiId());
            } else {
                infoPresence = PresenceManager2.getInstance().getPresence();
            }
            PresenceManager2.getInstance().showPresence(presenceItemHolder.getTitle(), infoPresence, true);
            if (item.isSelected()) {
                presenceItemHolder.getCheckBox().setChecked(true);
            } else {
                presenceItemHolder.getCheckBox().setChecked(false);
            }
        } else if (viewType == 3) {
            ProfileItemViewHolder profileHolder = (ProfileItemViewHolder) holder;
            Utils.tintImageView(profileHolder.getCallIcon(), R.color.PrimaryButton);
            Utils.tintImageView(profileHolder.getVideoCallIcon(), R.color.PrimaryButton);
            Utils.tintImageView(profileHolder.getCommonImage(), R.color.PrimaryButton);
            // Video is hidden by default and shown again only for the dial-in row when video calls
            // are allowed.
            profileHolder.getVideoCallIcon().setVisibility(View.GONE);

            profileHolder.getTitle().setText(item.getTitle());
            profileHolder.getTitle().setTextColor(DynamicBranding.getBrandedColor(context, R.color.AccentText));
            profileHolder.getValue().setText(item.getValue());
            if (item.getTitle() == R.string.profile_dial_in) {
                // A dial-in value equal to the unavailable string, ignoring case, dims both call
                // icons and the value and removes their listeners. item.getValue() must not be
                // null here.
                if (item.getValue().equalsIgnoreCase(context.getString(R.string.unavailable))) {
                    Drawable iconDrawable = profileHolder.getCallIcon().getDrawable();
                    if (iconDrawable != null) {
                        // mutate gives this drawable its own state, so the dimmed tint does not
                        // spread to other views sharing the same resource.
                        iconDrawable.mutate();
                        Utils.tintDrawableWith(iconDrawable, R.color.DimmedText);
                    }
                    Drawable videoDrawable = profileHolder.getVideoCallIcon().getDrawable();
                    if (videoDrawable != null) {
                        videoDrawable.mutate();
                        Utils.tintDrawableWith(videoDrawable, R.color.DimmedText);
                    }
                    profileHolder.getValue().setTextColor(DynamicBranding.getBrandedColor(context, R.color.DimmedText));
                    profileHolder.getCallIcon().setOnClickListener(null);
                    profileHolder.getVideoCallIcon().setOnClickListener(null);
                } else {
                    // Restores the normal tint and text colour that an earlier unavailable bind of
                    // this holder may have left dimmed.
                    Utils.tintImageView(profileHolder.getCallIcon(), R.color.PrimaryButton);
                    profileHolder.getValue().setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText));
                    profileHolder.getCallIcon().setOnClickListener(listener);
                    profileHolder.getVideoCallIcon().setOnClickListener(listener);
                }
                profileHolder.getCallIcon().setVisibility(View.VISIBLE);
                if (CallingModuleManager.getInstance().canUseVideoCall()) {
                    profileHolder.getVideoCallIcon().setVisibility(View.VISIBLE);
                    // The MenuItem2 is tagged on the video icon only when it is shown, and on the
                    // call icon always, so the listener can read the row from the clicked view.
                    profileHolder.getVideoCallIcon().setTag(item);
                } else {
                    profileHolder.getVideoCallIcon().setVisibility(View.GONE);
                }
                profileHolder.getCallIcon().setTag(item);
            } else if (item.getTitle() == R.string.profile_address) {
                profileHolder.getCallIcon().setVisibility(View.GONE);
                if (profileHolder.getCommonImage() != null) {
                    // The tinted drawable is mutated before use so the tint stays on this row's
                    // copy.
                    Drawable tintedLoc = Utils.getTintedDrawable(2131231006, R.color.PrimaryButton);
                    tintedLoc.mutate();
                    profileHolder.getCommonImage().setImageDrawable(tintedLoc);
                    // The view's id is replaced with 11, and that is the id the shared listener
                    // sees for this view; the holder keeps its own reference, so later binds still
                    // reach it.
                    profileHolder.getCommonImage().setId(11);
                    profileHolder.getCommonImage().setVisibility(View.VISIBLE);
                    profileHolder.getCommonImage().setTag(item);
                    profileHolder.getCommonImage().setOnClickListener(listener);
                }
            } else {
                profileHolder.getCallIcon().setVisibility(View.GONE);
            }
            // Titles that Utils lists are taken out of accessibility; nothing here sets the row
            // back to important, so the flag stays on a recycled holder.
            if (Utils.isTitleInList(item.getTitle())) {
                profileHolder.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        } else if (viewType == 4) {
            ShortcutsViewHolder shortcutHolder = (ShortcutsViewHolder) holder;
            // Room status for the user's own id decides the layout. At 2 only the join shortcut
            // shows, with fixed join text. At 1 join is shown next to the optional call shortcut.
            // Any other value hides join.
            int stateState = RoomManager.getInstance().getRoomStatusForImpId(UserProfileManager.getInstance().getUserId());
            if (stateState == 2) {
                shortcutHolder.joinRoomRoot.setVisibility(View.VISIBLE);
                shortcutHolder.callRoomRoot.setVisibility(View.GONE);

                shortcutHolder.getJoinRoom().setOnClickListener(listener);
                shortcutHolder.joinMyRoom.setText(R.string.join_room);
                shortcutHolder.joinRoomIcon.setImageResource(2131231156);
                Utils.tintImageView(shortcutHolder.getJoinRoom().findViewById(R.id.join_room), R.color.PrimaryButton);

            } else {
                if (stateState == 1) {
                    shortcutHolder.joinRoomRoot.setVisibility(View.VISIBLE);
                } else {
                    shortcutHolder.joinRoomRoot.setVisibility(View.GONE);
                }
                Contact2 contact = ContactsManager.getInstance().getOwnContactInfo();
                // The call shortcut needs both a visible own room for the user's own contact and
                // permission from Utils to call that user's room.
                if (RoomManager.getInstance().isMyRoomVisible(contact) && Utils.canCallRoom(UserProfileManager.getInstance().getUserId())) {
                    shortcutHolder.callRoomRoot.setVisibility(View.VISIBLE);
                } else {
                    shortcutHolder.callRoomRoot.setVisibility(View.GONE);
                }
                if (shortcutHolder.getCallRoom() != null) {
                    ImageView callImage = shortcutHolder.getCallRoom().findViewById(R.id.call_room);
                    Utils.tintImageView(callImage, R.color.PrimaryButton);
                    shortcutHolder.getCallRoom().setOnClickListener(listener);
                }

                shortcutHolder.getJoinRoom().setOnClickListener(listener);
                if (shortcutHolder.getJoinRoom() != null) {
                    // The room chat id is built from the user and IMP ids in the item's info. The
                    // join shortcut reads leave while MUCManager lists that room and join
                    // otherwise, with a matching icon.
                    String uri = RoomManager.getInstance().getRoomChatId(item.getInfo().getUserId(), item.getInfo().getImpId());
                    ImageView joinImage = shortcutHolder.getJoinRoom().findViewById(R.id.join_room);
                    Utils.tintImageView(joinImage, R.color.PrimaryButton);
                    if (MUCManager.getInstance().isRoomListed(uri)) {
                        shortcutHolder.joinMyRoom.setText(R.string.menu_leave_room);
                        shortcutHolder.joinRoomIcon.setImageResource(2131231157);
                    } else {
                        shortcutHolder.joinMyRoom.setText(R.string.join_room);
                        shortcutHolder.joinRoomIcon.setImageResource(2131231156);
                    }
                    joinImage = shortcutHolder.getJoinRoom().findViewById(R.id.join_room);
                    Utils.tintImageView(joinImage, R.color.PrimaryButton);
                }

            }
        } else if (viewType == 5) {
            LocationViewHolder holder2 = (LocationViewHolder) holder;
            // The label is made visible on each bind; its colour is set once in the holder's
            // constructor.
            holder2.getLabel().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (this.items != null) ? this.items.size() : 0;
    }

    public class ShortcutsViewHolder extends RecyclerView.ViewHolder {

        private TextView callMyRoom;
        private View joinRoomId;
        private View callRoomId;
        private TextView joinMyRoom;
        private ImageView joinRoomIcon;
        private View callRoomRoot;
        private View joinRoomRoot;

        ShortcutsViewHolder(View itemView) {
            super(itemView);
            callRoomRoot = itemView.findViewById(R.id.callRoomRootId);
            callMyRoom = itemView.findViewById(R.id.call_my_room);
            // The label is fixed when the holder is created from the join-room mode at that time;
            // binding does not change it.
            callMyRoom.setText(Utils.isJoinRoomMode() ? R.string.join_room : R.string.call_room);
            joinRoomRoot = itemView.findViewById(R.id.joinRoomRootId);
            callRoomId = itemView.findViewById(R.id.callRoomId);
            joinRoomId = itemView.findViewById(R.id.joinRoomId);
            joinMyRoom = itemView.findViewById(R.id.join_my_room);
            joinRoomIcon = itemView.findViewById(R.id.join_room);

        }

        public View getCallRoom() {
            return callRoomId;
        }

        public View getJoinRoom() {
            return joinRoomId;
        }
    }

    public class LocationViewHolder extends RecyclerView.ViewHolder {

        private TextView label;

        LocationViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.label);
            // The branded colour is applied once per holder, so rebinding does not repeat the
            // lookup.
            label.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryButton));
        }

        public TextView getLabel() {
            return label;
        }
    }

    public class AvailabilityViewHolder extends RecyclerView.ViewHolder {

        private TextView availability;

        AvailabilityViewHolder(View itemView) {
            super(itemView);
            availability = itemView.findViewById(R.id.availability);
            // Coloured once at creation; binding changes only the text and alpha.
            availability.setTextColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryButton));
        }

        public TextView getAvailability() {
            return availability;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout headerPart;
        private ImageView photo;
        private TextView name;
        private TextView presence;
        private TextView location;
        private TextView mood;
        private RelativeLayout presenceRoot;
        private ImageView arrow;

        HeaderViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.userPhoto);
            // The photo's spoken description is set once per holder, before any contact data is
            // bound.
            photo.setContentDescription(context.getString(R.string.ctd_userPhoto));
            name = itemView.findViewById(R.id.userName);
            presence = itemView.findViewById(R.id.presence);
            location = itemView.findViewById(R.id.location);
            mood = itemView.findViewById(R.id.mood);
            headerPart = itemView.findViewById(R.id.list_header_part1);
            presenceRoot = itemView.findViewById(R.id.presence_root);
            arrow = itemView.findViewById(R.id.presence_arrow);
        }

        View getHeaderPart() {
            return headerPart;
        }

        public TextView getPresence() {
            return presence;
        }

        ImageView getArrow() {
            return arrow;
        }

        RelativeLayout getPresenceRoot() {
            return presenceRoot;
        }

        ImageView getPhoto() {
            return photo;
        }

        TextView getLocation() {
            return location;
        }

        TextView getMood() {
            return mood;
        }

        public TextView getName() {
            return name;
        }

    }

    public class PresenceItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private CheckBox checkBox;

        PresenceItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            checkBox = itemView.findViewById(R.id.checkBox);
        }

        CheckBox getCheckBox() {
            return checkBox;
        }

        TextView getTitle() {
            return title;
        }
    }

    public class ProfileItemViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView value;
        private ImageView callIcon;
        private ImageView commonImage;
        private ImageView videoCallIcon;

        ProfileItemViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            value = itemView.findViewById(R.id.value);
            callIcon = itemView.findViewById(R.id.profile_call);
            commonImage = itemView.findViewById(R.id.commonImage);
            videoCallIcon = itemView.findViewById(R.id.profile_video_call);
        }

        public ImageView getCallIcon() {
            return callIcon;
        }

        ImageView getCommonImage() {
            return commonImage;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getValue() {
            return value;
        }

        ImageView getVideoCallIcon() {
            return videoCallIcon;
        }
    }

}
