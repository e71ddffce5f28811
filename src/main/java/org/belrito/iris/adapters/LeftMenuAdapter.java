package org.belrito.iris.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;

import app.call.impl.CallingModuleManager;
import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.contacts.SystemNotificationManager;
import app.contacts.UserProfileManager;
import app.directory.HttpManager;
import app.text.emoji.EmojiReplacer;


import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;

public class LeftMenuAdapter extends RecyclerView.Adapter<LeftMenuAdapter.BaseViewHolder>
        implements SelectableItemFilter {

    private final WeakReference<HomeScreenActivity> activityRef;
    private ArrayList<NavItem> items;
    private PresenceHeaderViewHolder presenceHolder;
    private OnMenuItemClickListener listener;
    private Context context;
    private View.OnLongClickListener longClickListener;
    private View.OnClickListener clickListener;
    private CompoundButton.OnCheckedChangeListener slideListener;
    private boolean callPullDisabled = false;

    public LeftMenuAdapter(HomeScreenActivity activity,
            ArrayList<NavItem> menuItems, OnMenuItemClickListener onMenuItemClickListener) {
        activityRef = new WeakReference<>(activity);
        context = Utils.getContext();
        items = menuItems;
        listener = onMenuItemClickListener;
    }

    private void applyEnabledState(boolean enabled, MenuItemViewHolder holder) {
        if (enabled) {
            holder.itemView.setEnabled(true);
            holder.itemView.setAlpha(1f);
        } else {
            holder.itemView.setEnabled(false);
            holder.itemView.setAlpha(0.5f);
        }
    }

    private boolean isAppsDivider(int index) {
        return items.get(index).getId() == context.getResources()
                .getInteger(R.integer.menu_divider_apps_id);
    }

    private boolean isMessagingItem(int index) {
        return items.get(index).getId() == context.getResources()
                .getInteger(R.integer.menu_voicemail) || items.get(index).getId() == context
                .getResources().getInteger(R.integer.menu_message_id) || items.get(index).getId()
                == context.getResources().getInteger(R.integer.menu_call_history_id);
    }

    private boolean isCallTypeItem(int index) {
        return items.get(index).getId() == context.getResources()
                .getInteger(R.integer.menu_call_type_id);
    }

    private boolean isDividerItem(int index) {
        return items.get(index).getId() == context.getResources()
                .getInteger(R.integer.menu_divider_id_1) || items.get(index).getId() == context
                .getResources().getInteger(R.integer.menu_divider_id_2) || items.get(index).getId()
                == context.getResources().getInteger(R.integer.menu_divider_id_3) || items.get(index)
                .getId() == context.getResources().getInteger(R.integer.menu_divider_id_4);
    }

    private boolean isVoipItem(int index) {
        return items.get(index).getId() == context.getResources().getInteger(R.integer.menu_use_voip);
    }

    private void onPlainItemClicked(final int position, View view) {
        listener.onMenuItemClick2(position);
    }

    private void onSwitchItemClicked(final int position, View view) {
        listener.onMenuItemClick2(position);
    }

    private void onHeaderItemClicked(int position, View v) {
        listener.onMenuItemClick2(position);
    }

    private void onSubLabelItemClicked(int position, View v) {
        listener.onMenuItemClick2(position);
    }

    private void onIndicatorItemClicked(int position, View v) {
        listener.onMenuItemClick2(position);
    }

    @Override
    public boolean isSelectable(View view, int position) {
        boolean selectable = true;
        if (position > -1 && position < items.size()) {
            NavItem item = items.get(position);
            if (item != null) {
                if (item.getId() == context.getResources().getInteger(R.integer.menu_signout_id)) {
                    selectable = false;
                }
            }
        }
        return selectable;
    }

    public int findPositionById(int menuItem) {
        int pos = 0;
        if (items != null) {
            for (NavItem item : items) {
                if (item.getId() == menuItem) return pos;
                ++pos;
            }
        }
        return -1;
    }

    public PresenceHeaderViewHolder getPresenceHolder() {
        return presenceHolder;
    }

    public NavItem findItemById(int menuItem) {
        if (items != null) {
            for (NavItem item : items) {
                if (item.getId() == menuItem) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (isDividerItem(position)) {
            return 0;
        } else if (isVoipItem(position)) {
            return 2;
        } else if (position == 0) {
            return 3;
        } else if (isAppsDivider(position)) {
            return 4;
        } else if (isMessagingItem(position)) {
            return 6;
        } else if (isCallTypeItem(position)) {
            return 5;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        if (getItemCount() <= 0) return;

        if (holder.viewType == 3) {
            PresenceHeaderViewHolder presenceHolder = (PresenceHeaderViewHolder) holder;

            Utils.tintImageView(presenceHolder.callRoomIcon, R.color.PrimaryButton);

            presenceHolder.divider
                    .setBackgroundColor(DynamicBranding.getBrandedColor(context,
                            R.color.PrimaryBackground));

            activityRef.get().reloadAvatar();

            if (Utils.isPresenceSupported()) {
                presenceHolder.presenceView.setVisibility(View.VISIBLE);
                PresenceBean pres;
                if (Utils.isPresenceActive()) {
                    pres = ScfModuleManager.getInstance()
                            .getPresenceBean(ScfModuleManager.getInstance()
                                    .getCurrentUserId());
                } else {
                    pres = PresenceManager2.getInstance().getPresence();

                    if (!NetworkState.getInstance().isNetworkConnected(context)
                            || !Utils.isMessageGatewayValid()) {
                        pres = Utils.copyPresenceAsOffline(pres);
                    }
                }
                presenceHolder.updatePresence(pres);
            } else {
                presenceHolder.presenceView.setVisibility(View.GONE);
                presenceHolder.locationView.setVisibility(View.GONE);
                presenceHolder.freeTextView.setVisibility(View.GONE);
                if (presenceHolder.presenceExpView != null) {
                    presenceHolder.presenceExpView.setVisibility(View.GONE);
                }

                if (presenceHolder.presenceArrow != null) {
                    presenceHolder.presenceArrow.setVisibility(View.GONE);
                }

                if (presenceHolder.presenceDivider != null) {
                    presenceHolder.presenceDivider.setVisibility(View.GONE);
                }

            }


            final ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();

            int roomStatus = RoomManager.getInstance()
                    .getRoomStatusForImpId(HttpManager.getInstance().getUserJid());
            if (roomStatus == 2) {
                presenceHolder.callRoomRootLayout.setVisibility(View.GONE);
                presenceHolder.joinRoomRootLayout.setVisibility(View.VISIBLE);
                presenceHolder.moreRootLayout.setVisibility(View.GONE);
                presenceHolder.joinRoomLabel.setText(R.string.join_room);
                presenceHolder.joinRoomIcon.setImageResource(2131231157);
                Utils.tintImageView(presenceHolder.joinRoomIcon, R.color.PrimaryButton);
            } else {
                if (roomStatus == 1) {
                    presenceHolder.joinRoomRootLayout.setVisibility(View.VISIBLE);
                    presenceHolder.moreRootLayout.setVisibility(View.GONE);
                } else {
                    presenceHolder.joinRoomRootLayout.setVisibility(View.GONE);
                    presenceHolder.moreRootLayout.setVisibility(View.GONE);

                }

                UserProfileData data = UserProfileManager.getInstance().getUserProfile();
                if (data != null) {

                    String chatId = RoomManager.getInstance()
                            .getRoomChatId(data.getUserId(), data.getImpId());
                    if (MUCManager.getInstance().isRoomListed(chatId)) {
                        presenceHolder.joinRoomLabel.setText(R.string.menu_leave_room);
                        presenceHolder.joinRoomIcon.setImageResource(2131231157);
                    } else {
                        presenceHolder.joinRoomLabel.setText(R.string.join_room);
                        presenceHolder.joinRoomIcon.setImageResource(2131231156);
                    }

                    Utils.tintImageView(presenceHolder.joinRoomIcon, R.color.PrimaryButton);
                }

                app.xsi.contact.Contact2 selfContact = ContactsManager.getInstance().getOwnContactInfo();

                boolean bwMyRoomVisible = RoomManager.getInstance().isMyRoomVisible(selfContact);

                if (bwMyRoomVisible && Utils.isBroadWorksContact(HttpManager.getInstance().getUserJid()))
                    presenceHolder.callRoomRootLayout.setVisibility(View.VISIBLE);
                else
                    presenceHolder.callRoomRootLayout.setVisibility(View.GONE);
            }

            if (presenceHolder.callPullDisabled || callPullDisabled
                    || configDetails != null && !configDetails.isCallPullEnabled()) {
                presenceHolder.pullCallRootLayout.setVisibility(View.GONE);
            } else {
                presenceHolder.pullCallRootLayout.setVisibility(View.VISIBLE);
            }

            presenceHolder.hideCallShortcuts();
        } else if (holder.viewType == 1) {
            MenuItemViewHolder menuViewHolder = (MenuItemViewHolder) holder;

            if (items.get(position).getTitle() == 0 && items.get(position)
                    .getLink() != null) {
                menuViewHolder.titleView.setText(items.get(position).getLink().getTitle());
            } else if (items.get(position).getTitle() != 0) {
                menuViewHolder.titleView.setText(items.get(position).getTitle());
            }

            Utils.tintImageViewWithDrawable(menuViewHolder.iconView,
                    items.get(position).getIconResId(), R.color.MenuIcon);

            applyEnabledState(items.get(position).isEnabled(), menuViewHolder);
            menuViewHolder.itemView.setOnClickListener(v -> onPlainItemClicked(position, v));
        } else if (holder.viewType == 2) {
            MenuItemViewHolder menuViewHolder = (MenuItemViewHolder) holder;

            menuViewHolder.titleView.setText(items.get(position).getTitle());

            if (items.get(position).getActionHint() != 0) {
                menuViewHolder.hintView.setText(items.get(position).getActionHint());
            } else {
                menuViewHolder.hintView.setVisibility(View.GONE);
            }

            Utils.tintImageViewWithDrawable(menuViewHolder.iconView,
                    items.get(position).getIconResId(), R.color.MenuIcon);

            menuViewHolder.slideSwitch
                    .setTag(R.id.preference_slideswitch, Integer.valueOf(position));
            menuViewHolder.slideSwitch.setOnCheckedChangeListener(null);
            menuViewHolder.slideSwitch.setChecked(items.get(position).isSelected());
            menuViewHolder.slideSwitch.setOnCheckedChangeListener(slideListener);
            menuViewHolder.itemView.setOnClickListener(v -> onSwitchItemClicked(position, v));
        } else if (holder.viewType == 4) {
            MenuItemViewHolder menuViewHolder = (MenuItemViewHolder) holder;
            menuViewHolder.labelView.setTextColor(DynamicBranding.getBrandedColor(context, R.color.MenuIcon));
            menuViewHolder.labelView.setText(items.get(position).getTitle());

            menuViewHolder.itemView.setOnClickListener(v -> onHeaderItemClicked(position, v));
        } else if (holder.viewType == 5) {
            MenuItemViewHolder menuViewHolder = (MenuItemViewHolder) holder;

            menuViewHolder.labelView.setText(items.get(position).getTitle());

            int subLabel = items.get(position).getSubTitle();

            if (subLabel != 0) {
                menuViewHolder.subLabelView.setText(subLabel);
                menuViewHolder.subLabelView.setVisibility(View.VISIBLE);
            } else {
                menuViewHolder.subLabelView.setVisibility(View.GONE);
            }

            Utils.tintImageViewWithDrawable(menuViewHolder.iconView,
                    items.get(position).getIconResId(), R.color.MenuIcon);

            menuViewHolder.itemView.setOnClickListener(v -> onSubLabelItemClicked(position, v));
        } else if (holder.viewType == 6) {
            MenuItemViewHolder menuViewHolder = (MenuItemViewHolder) holder;

            menuViewHolder.labelView.setText(items.get(position).getTitle());

            int count = 0;
            if (items.get(position).getId() == context.getResources()
                    .getInteger(R.integer.menu_voicemail)) {
                count = CallingModuleManager.getInstance().getVoiceMailCount();
            } else if (items.get(position).getId() == context.getResources()
                    .getInteger(R.integer.menu_message_id)) {
                count = MessageHistoryManager.getInstance().getTotalMessageCount();
            } else if (items.get(position).getId() == context.getResources()
                    .getInteger(R.integer.menu_call_history_id)) {
                count = CallingModuleManager.getInstance().getNewMissedCallsCount();
            }

            if (count > 0) {
                menuViewHolder.countView.setText(count + "");
                menuViewHolder.countView.setVisibility(View.VISIBLE);
            } else {
                menuViewHolder.countView.setVisibility(View.GONE);
            }

            Utils.tintImageViewWithDrawable(menuViewHolder.iconView,
                    items.get(position).getIconResId(), R.color.MenuIcon);

            applyEnabledState(items.get(position).isEnabled(), menuViewHolder);
            menuViewHolder.itemView.setOnClickListener(v -> onIndicatorItemClicked(position, v));
        }
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.left_menu_list_item, parent, false);
            view.setBackground(DynamicBranding.createMenuBackground(context));
            return new MenuItemViewHolder(view, viewType);
        } else if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.left_menu_list_divider, parent, false);
            return new MenuItemViewHolder(view, viewType);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.left_menu_list_item_with_switch, parent, false);
            view.setBackground(DynamicBranding.createMenuBackground(context));
            return new MenuItemViewHolder(view, viewType);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sliding_list_header_presence_view, parent, false);
            presenceHolder = new PresenceHeaderViewHolder(view, clickListener,
                    longClickListener, viewType);
            return presenceHolder;
        } else if (viewType == 4) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.prefitem_slider_header, parent, false);
            return new MenuItemViewHolder(view, viewType);
        } else if (viewType == 5) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.left_menu_list_item_with_sublabel, parent, false);
            view.setBackground(DynamicBranding.createMenuBackground(context));
            return new MenuItemViewHolder(view, viewType);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.left_menu_list_item_with_indicator, parent, false);
            view.setBackground(DynamicBranding.createMenuBackground(context));
            return new MenuItemViewHolder(view, viewType);
        }
    }

    public void setCallPullDisabled(boolean facCallPullDisabled) {
        callPullDisabled = facCallPullDisabled;
    }

    public void setLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSlideListener(
            CompoundButton.OnCheckedChangeListener slideListener) {
        this.slideListener = slideListener;
    }

    public interface OnMenuItemClickListener {
        void onMenuItemClick2(int position);
    }

    public static class MenuItemViewHolder extends BaseViewHolder {

        TextView titleView;
        ImageView iconView;
        TextView hintView;
        SwitchCompat slideSwitch;
        TextView labelView;
        TextView subLabelView;
        TextView countView;

        public MenuItemViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == 1) {
                itemView.findViewById(R.id.parent)
                        .setBackground(
                                itemView.getContext().getDrawable(R.drawable.background_selector));


                titleView = itemView.findViewById(R.id.title);
                iconView = itemView.findViewById(R.id.menu_image);
            } else if (viewType == 2) {

                itemView.findViewById(R.id.parent)
                        .setBackground(
                                itemView.getContext().getDrawable(R.drawable.background_selector));

                titleView = itemView.findViewById(R.id.title);
                hintView = itemView.findViewById(R.id.hint);
                iconView = itemView.findViewById(R.id.menu_image);
                slideSwitch = itemView.findViewById(R.id.slideswitch);

                DynamicBranding.applySwitchColors(slideSwitch, DynamicBranding.getBrandedColor(itemView.getContext(), R.color.WidgetOn));
            } else if (viewType == 4) {
                labelView = itemView.findViewById(R.id.label);
            } else if (viewType == 5) {

                itemView.findViewById(R.id.parent)
                        .setBackground(
                                itemView.getContext().getDrawable(R.drawable.background_selector));
                labelView = itemView.findViewById(R.id.title);
                iconView = itemView.findViewById(R.id.menu_image);
                subLabelView = itemView.findViewById(R.id.subLabel);
            } else if (viewType == 6) {

                itemView.findViewById(R.id.parent)
                        .setBackground(
                                itemView.getContext().getDrawable(R.drawable.background_selector));


                labelView = itemView.findViewById(R.id.title);

                iconView = itemView.findViewById(R.id.menu_image);

                countView = itemView.findViewById(R.id.countIndicator);
            }

            setViewType(viewType);
        }
    }

    static class BaseViewHolder extends RecyclerView.ViewHolder {

        int viewType;


        BaseViewHolder(View itemView) {
            super(itemView);
        }

        void setViewType(int holderId) {
            this.viewType = holderId;
        }

    }

    public static class PresenceHeaderViewHolder extends BaseViewHolder {

        View.OnClickListener clickListener;
        View.OnLongClickListener longClickListener;
        TextView userNameView;
        TextView locationView;
        TextView freeTextView;
        ImageView userPhotoView;
        TextView presenceView;
        TextView presenceExpView;
        View presenceArrow;
        View presenceDivider;
        View presenceContainer;
        RelativeLayout callShortcuts;
        View callRoomLayout;
        ImageView callRoomIcon;
        TextView callRoomLabel;
        View joinRoomLayout;
        TextView joinRoomLabel;
        ImageView joinRoomIcon;
        View pullCallLayout;
        View moreLayout;
        View callRoomRootLayout;
        View joinRoomRootLayout;
        View pullCallRootLayout;
        View moreRootLayout;
        boolean callPullDisabled;
        TextView notificationView;
        TextView notificationCountView;
        View notificationPanel;
        View sliderHeader;
        View divider;

        PresenceHeaderViewHolder(View itemView, View.OnClickListener clickListener,
                final View.OnLongClickListener longClickListener,
                int viewType) {
            super(itemView);
            this.clickListener = clickListener;
            this.longClickListener = longClickListener;
            userNameView = itemView.findViewById(R.id.userName);
            locationView = itemView.findViewById(R.id.location);
            freeTextView = itemView.findViewById(R.id.freetext);
            userPhotoView = itemView.findViewById(R.id.userPhoto);
            presenceView = itemView.findViewById(R.id.presence);
            presenceExpView = itemView.findViewById(R.id.presence_exp);
            presenceDivider = itemView.findViewById(R.id.presence_divider);
            presenceArrow = itemView.findViewById(R.id.presence_arrow);
            presenceContainer = itemView.findViewById(R.id.presence_container);

            if (presenceContainer != null) {
                presenceContainer.setOnClickListener(this.clickListener);
            }

            callShortcuts = itemView.findViewById(R.id.call_shortcuts);

            callRoomLayout = itemView.findViewById(R.id.shortcut_call_room_layout);
            callRoomIcon = itemView.findViewById(R.id.callRoom);

            callRoomLabel = itemView.findViewById(R.id.callRoomLabel);
            if (Utils.isPresenceScfEnabled()) {
                callRoomLabel.setText(R.string.join_room);
            } else {
                callRoomLabel.setText(R.string.call_room);
            }

            Utils.tintImageView(callRoomIcon, R.color.PrimaryButton);

            callRoomLayout.setOnClickListener(this.clickListener);
            callRoomLayout.setOnLongClickListener(this.longClickListener);

            joinRoomLayout = itemView.findViewById(R.id.shortcut_join_room_layout);

            ImageView joinRoom = itemView.findViewById(R.id.joinRoom);
            Utils.tintImageView(joinRoom, R.color.PrimaryButton);

            joinRoomLayout.setOnClickListener(this.clickListener);

            joinRoomLabel = itemView.findViewById(R.id.joinRoomLabel);
            joinRoomIcon = itemView.findViewById(R.id.joinRoom);

            callPullDisabled = itemView.getContext().getResources()
                    .getBoolean(R.bool.callpulldisabled);

            pullCallLayout = itemView.findViewById(R.id.shortcut_pull_call_layout);

            ImageView pullCall = itemView.findViewById(R.id.pullCall);
            Utils.tintImageView(pullCall, R.color.PrimaryButton);
            pullCallLayout.setOnClickListener(this.clickListener);

            moreLayout = itemView.findViewById(R.id.shortcut_more_layout);
            ImageView more = itemView.findViewById(R.id.more_icon);
            Utils.tintImageView(more, R.color.PrimaryButton);
            moreLayout.setOnClickListener(this.clickListener);

            callRoomRootLayout = itemView.findViewById(R.id.shortcut_call_room_root_layout);
            joinRoomRootLayout = itemView.findViewById(R.id.shortcut_join_room_root_layout);
            pullCallRootLayout = itemView.findViewById(R.id.shortcut_pull_call_root_layout);

            if (callPullDisabled) {
                pullCallRootLayout.setVisibility(View.GONE);
            }

            pullCallRootLayout.setOnClickListener(null);
            callRoomRootLayout.setOnClickListener(null);
            moreRootLayout = itemView.findViewById(R.id.shortcut_more_root_layout);
            moreRootLayout.setOnClickListener(null);
            notificationView = itemView.findViewById(R.id.sliderNotification);
            notificationCountView = itemView.findViewById(R.id.sliderNotificationCount);
            notificationPanel = itemView.findViewById(R.id.sliderNotificationPanel);
            notificationPanel.setOnClickListener(this.clickListener);
            itemView.setOnClickListener(this.clickListener);
            sliderHeader = itemView.findViewById(R.id.slider_header);

            divider = itemView.findViewById(R.id.divider);
            divider.setOnClickListener(null);

            setViewType(viewType);
        }

        void hideCallShortcuts() {
            callShortcuts.setVisibility(View.GONE);
        }

        public void setUserName(String from) {
            userNameView.setText(from);
        }

        public void loadUserPhoto(Context context) {
            String imgUrl = HttpManager.getInstance().getUserJid();

            AvatarDrawableGenerator drawableGenerator = new AvatarDrawableGenerator(context);

            Contact2 c = ContactsManager.getInstance().getContactByImpId(HttpManager.getInstance().getUserJid());
            // Fall back to the profile's IMP id, or its user id when that is empty
            if (c == null) {

                String userId = UserProfileManager.getInstance().getUserProfile().getImpId();
                if (TextUtils.isEmpty(userId))
                    userId = UserProfileManager.getInstance().getUserProfile().getUserId();

                c = ContactsManager.getInstance().getContactByImpId(userId);
            }

            drawableGenerator.loadImageForDbRecord(imgUrl, userPhotoView, c, AvatarDrawableGenerator.Companion.getTypeSmall(), null);
        }

        void updatePresence(PresenceBean pres) {

            String location = null;
            String freeText = null;
            String show = null;

            if (pres != null) {
                location = PresenceManager2.getInstance().getLocationText(pres);
                freeText = pres.getStatus();
                show = pres.getShow();
            }

            // reset
            locationView.setVisibility(View.GONE);

            if (!TextUtils.isEmpty(location)) {
                // update location
                locationView.setVisibility(View.VISIBLE);
                locationView.setText(location);
            } else {
                // remove location if empty
                locationView.setVisibility(View.GONE);
                locationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (!TextUtils.isEmpty(freeText)) {
                // update free text
                freeTextView.setText(EmojiReplacer.replaceEmoticons(freeText));
                freeTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                freeTextView.setVisibility(View.VISIBLE);
            } else {
                // remove free text if empty
                freeTextView.setVisibility(View.GONE);
                freeTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }

            if (!TextUtils.isEmpty(show) && Utils.isMessageGatewayValid()) {

                PresenceManager2.getInstance().showPresence(presenceView, pres, false);
                if (presenceContainer != null) {
                    if (presenceArrow != null)
                        presenceArrow.setVisibility(View.VISIBLE);

                    if (presenceExpView != null) {
                        presenceExpView.setVisibility(View.GONE);
                        if (!TextUtils.isEmpty(pres.getExpTime())) {
                            presenceExpView.setVisibility(View.VISIBLE);
                            presenceExpView
                                    .setText(TimeFormatter.formatExpiryTime(Utils.getContext(), pres.getExpTime()));
                        }
                    }
                }
            } else {
                pres = new PresenceBean(PresenceManager2.getStatusString(
                        PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
                PresenceManager2.getInstance().showPresence(presenceView, pres, false);
                if (presenceArrow != null)
                    presenceArrow
                            .setVisibility(Utils.isMessageGatewayValid() ? View.VISIBLE : View.GONE);
            }

            presenceView.setCompoundDrawablesWithIntrinsicBounds(
                    PresenceManager2.getPresenceIcon(pres), null, null, null);
        }

        public void showSystemNotification(Context context, Notification2 n) {
            this.notificationPanel.setVisibility(View.VISIBLE);
            this.notificationView.setText(n.getMessage());

            if (SystemNotificationManager.getInstance().getCount() > 0) {
                this.notificationCountView.setVisibility(View.VISIBLE);
                this.notificationCountView.setText(String
                        .format(context.getString(R.string.notification_count),
                                SystemNotificationManager.getInstance().getCount()));
            } else {
                this.notificationCountView.setVisibility(View.GONE);
            }
        }

        public void setNotificationVisibility(int v) {
            this.notificationPanel.setVisibility(v);
        }
    }

}
