package org.belrito.iris.activity;

import app.log.Logger2;
import app.xsi.service.ServerCredentials;
import app.xsi.contact.Contact2;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import c.a.k;
import c.a.v.b.a_2;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.connection.Call911Manager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.ui2.DataReceiver;
import app.contacts.CallSettingsManager;
import app.contacts.ContactsManager;
import app.contacts.MUCManager;
import app.contacts.NetworkState;
import app.contacts.RoomManager;
import app.contacts.XsiManager2;
import app.directory.HttpManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.SlidingLayer;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.LandingPageFragment;
import org.belrito.iris.fragments.PhoneNumberDialogFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, DataReceiver, ActivityCallback, MenuItem.OnMenuItemClickListener, View.OnLongClickListener, LeftMenuAdapter.OnMenuItemClickListener {
    private ContentChangeObserver contentObserver;
    private View rootView;
    private TextView callRoomText;
    private TextView joinRoomText;
    private TextView emptyStateView;
    private RelativeLayout roomActionsLayout;
    private AppInitializer appController;
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
    private Intent deepLinkIntent;
    private Intent launchIntent2;
    private ArrayList<NavItem> menuItems;
    private SlidingLayer slidingLayer;
    private TextView titleView;
    private boolean deferLaunch;
    private Drawable navigationIcon;
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private Intent guestIntent = null;

    private String getConversationId(MessageBean detail) {
        String address = Utils.isOutgoingMessage(detail) ? detail.getTo() : detail.getFrom();
        String roomId = RoomManager.getInstance().getRoomId(null, address);
        return roomId == null ? detail.getWindowId() : roomId;
    }

    /**
     * Helper method to clear back stack
     *
     * @param tag tag whose back stack are to be removed
     */
    private void clearBackStackForTag(String tag) {
        if (!deferLaunch) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (fragment != null && !TextUtils.isEmpty(fragment.getTag()) && fragment.getTag().equalsIgnoreCase(tag)) {
                while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            }
        }
    }

    private NavItem readSliderItem(Context context, int arrayId) {
        Resources resources = context.getResources();
        TypedArray array = resources.obtainTypedArray(arrayId);
        NavItem navItem = null;
        try {
            navItem = new NavItem(array.getInt(resources.getInteger(R.integer.actionId), 0), array.getResourceId(resources.getInteger(R.integer.string), 0),
                    array.getResourceId(resources.getInteger(R.integer.drawable), 0));
            if (array.length() > 3) {
                navItem.setActionHint(array.getResourceId(resources.getInteger(R.integer.actionHint), 0));
            }
            if (array.length() > 4) {
                navItem.setGroupId(resources.getInteger(array.getResourceId(resources.getInteger(R.integer.groupId), 0)));
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            array.recycle();
        }
        return navItem;
    }

    private void showNumberContextMenu(final String number) {
        // The root view is registered only while its context menu for the number is opened
        rootView.setTag(R.id.data, number);
        registerForContextMenu(rootView);
        openContextMenu(rootView);
        unregisterForContextMenu(rootView);
    }

    private void showNotificationInSnackbar(final Notification2 bean) {
        Logger2.verbose("HomeScreenActivity", "Opening the Notification in the Snackbar");
        if (bean != null) {
            if (!slidingLayer.isOpened()) {
                toggleNotificationLayer();
            }
            showSystemNotification(bean);
        } else {
            if (slidingLayer.isOpened()) {
                toggleNotificationLayer();
            }
            hideSystemNotification();
        }
    }

    private void processPendingMucIntent() {
        Intent intent = guestIntent;
        if (intent != null) {
            if (intent.hasExtra("mucAcceptGcJoinInviteNotification") || guestIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
                MUCManager.getInstance().handleInviteIntent(this, guestIntent);
                guestIntent = null;
                return;
            }
            processGuestIntent();
        }
        MUCManager.getInstance().processPendingInvites();
    }

    private ArrayList<NavItem> readSliderItems(Context context, int arrayId) {
        Resources resources = context.getResources();
        TypedArray array = resources.obtainTypedArray(arrayId);
        ArrayList<NavItem> items = new ArrayList<>();
        try {
            HashMap<Integer, ArrayList<NavItem>> groups = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                TypedValue value = new TypedValue();
                array.getValue(i, value);
                NavItem navItem = readSliderItem(context, value.resourceId);
                if (Utils.isSimplifiedMenu()) {
                    // Drop items up to the landing page's entry, except directory, dial pad and the second divider
                    int lastHiddenId = getLandingPage() == DeploymentModel.TargetType.WEB_VIEW
                            ? R.integer.menu_divider_id_2
                            : getLandingPage() == DeploymentModel.TargetType.DIAL_PAD
                            ? R.integer.menu_dialpad_id
                            : R.integer.menu_call_history_id;
                    if (navItem.getId() <= resources.getInteger(lastHiddenId)
                            && navItem.getId() != resources.getInteger(R.integer.menu_directory_id)
                            && navItem.getId() != resources.getInteger(R.integer.menu_dialpad_id)
                            && navItem.getId() != resources.getInteger(R.integer.menu_divider_id_2)) {
                        continue;
                    }
                }
                items.add(navItem);
                if (navItem.getId() == getResources().getInteger(R.integer.menu_favorites_id)
                        && !FeatureManager.getInstance().isContactManagementEnabled()) {
                    items.remove(navItem);
                } else if (navItem.getId() == getResources().getInteger(R.integer.menu_groups_id)
                        && !FeatureManager.getInstance().isContactManagementEnabled()) {
                    items.remove(navItem);
                } else {
                    int itemId = navItem.getId();
                    int useVoipId = getResources().getInteger(R.integer.menu_use_voip);
                    boolean state = true;
                    if (itemId == useVoipId) {
                        if (!Utils.isVoipEnabled()) {
                            Logger2.debug("HomeScreenActivity", "VOIP not enabled, removing VOIP option from side menu");
                            items.remove(navItem);
                        } else {
                            ConfigDetailsBean bean = Utils.getConfigDetails();
                            if (!(bean != null && !bean.isOnlyVoIPCallingModeSupported() && bean.isCallVoipEnabled())) {
                                Logger2.debug("HomeScreenActivity",
                                        "VOIP is the only dialing options, So removed the use-voip UI");
                                items.remove(navItem);
                            }
                            if (!CallingModuleManager.getInstance().isVoipSupported() || CallSettings.getInstance().getOutgoingCallOption() != 3) {
                                state = false;
                            }
                            Logger2.debug("HomeScreenActivity", "Outgoing Call Option :" + state);
                            navItem.setChecked(state);
                        }
                    } else if (navItem.getId() == getResources().getInteger(R.integer.menu_dialpad_id)) {
                        if (isDialPadAvailable() && getLandingPage() != DeploymentModel.TargetType.DIAL_PAD) {
                            if (CallingModuleManager.getInstance().isCallInProgress()) {
                                state = false;
                            }
                            navItem.setEnabled(state);
                        } else {
                            items.remove(navItem);
                        }
                    } else if (navItem.getId() == getResources().getInteger(R.integer.menu_voicemail)) {
                        if (!Utils.isVoicemailEnabled()) {
                            items.remove(navItem);
                        } else {
                            navItem.setEnabled(NetworkState.getInstance().isConnected(this));
                        }
                    } else if (navItem.getId() != getResources().getInteger(R.integer.menu_message_id)
                            && navItem.getId() != getResources().getInteger(R.integer.menu_divider_id_1)) {
                        if (navItem.getId() == resources.getInteger(R.integer.menu_call_history_id)) {
                            if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS || !Utils.isCallHistoryEnabled()) {
                                items.remove(navItem);
                            }
                        } else if (navItem.getId() == resources.getInteger(R.integer.menu_help_id)
                                && TextUtils.isEmpty(getString(R.string.helpURL))) {
                            items.remove(navItem);
                        }
                    } else if (!Utils.isMessagingEnabled() || getLandingPage() == DeploymentModel.TargetType.MESSAGING) {
                        items.remove(navItem);
                    }
                }
                if (navItem.getGroupId() != 0) {
                    ArrayList<NavItem> groupItems = groups.get(navItem.getGroupId());
                    if (groupItems == null) {
                        ArrayList<NavItem> newGroup = new ArrayList<>();
                        if (items.contains(navItem)) {
                            newGroup.add(navItem);
                        }
                        groups.put(navItem.getGroupId(), newGroup);
                    } else if (items.contains(navItem)) {
                        groupItems.add(navItem);
                    }
                }
            }
            // Drop the header item of every group left without visible items
            for (Integer groupId : groups.keySet()) {
                ArrayList<NavItem> groupItems = groups.get(groupId);
                if (groupItems != null && groupItems.size() != 0) {
                    continue;
                }
                items.remove(new NavItem(groupId.intValue(), 0, 0));
            }
            items.add(0, new NavItem(0, 0, 0));
        } catch (Exception e) {
            Logger2.errorWithCause("HomeScreenActivity", "Exception while getting slider items", e);
        } finally {
            array.recycle();
        }
        return items;
    }

    private void addMenuItemBefore(int arrayId, int anchorArrayId) {
        NavItem navItem = readSliderItem(this, arrayId);
        if (!menuItems.contains(navItem)) {
            if (arrayId == R.array.menu_usevoip) {
                navItem.setChecked(false);
            }
            NavItem anchorItem = readSliderItem(this, anchorArrayId);
            int index = menuItems.indexOf(anchorItem);
            if (index != -1) {
                menuItems.add(index, navItem);
            }
            refreshSliderUi();
        }
    }

    private FragmentManager getSplitViewChildFragmentManager() {
        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING
                && getResources().getBoolean(R.bool.isTablet)) {
            Fragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
            if (fragment != null) {
                return fragment.getChildFragmentManager();
            }
        }
        return null;
    }

    private void handleDeepLink(final String number, final String type) {
        Logger2.debug("DeepLink", "Deep link Requesting contact details for "+number);
        final Contact2 successContact = XsiManager2.getInstance().findContact(number);
        if (successContact != null) {
            if ("contact".equalsIgnoreCase(type)) {
                final String numberToUse = Utils.normalizeNumber(ContactsManager.getInstance().getPrimaryNumber(successContact));
                runOnUiThread(() -> {
                    callNumber(numberToUse);
                });
            } else {
                AnalyticsTracker.getInstance().trackEvent(null);
                runOnUiThread(() -> {
                    openContactAction(successContact);
                });
            }
        } else {
            Logger2.debug("DeepLink", "Deep link invocation failed for type " + type + " for "+number);
        }
    }

    private void performResumeActions() {
        if (isFinishing()) {
            return;
        }
        if (CallingModuleManager.isInitialized()) {
            CallingModuleManager.getInstance().getController(this).onActivityResumed();
        }
        Call911Manager.checkEmergencyCalling(this);
        checkTokenExpiry();
        if (deepLinkIntent != null && !deferLaunch) {
            handleIntent((Intent) deepLinkIntent.clone());
        }
    }

    private void checkPullCall(final boolean toShow) {
        final boolean pullCallCheck = toShow;
        if (XsiManager2.getInstance().getSession() == null) return;
        XsiManager2.getInstance().getFeatureAccessCodes().Q(c.a.c0.a_2.a())
                .w(featureAccessCodes -> {
                    if (featureAccessCodes != null) {
                        FeatureAccessCode code = featureAccessCodes.getCallRetrieveCode();
                        if (code != null && !TextUtils.isEmpty(code.getCode())) {
                            return k.D(code);
                        }
                        return k.s();
                    } else {
                        return k.s();
                    }
                })
                .F(a_2.c())
                .w(code -> removeMenuAndGetPullCall(pullCallCheck, code))
                .w(code -> dialPullCall(pullCallCheck, code))
                .Q(c.a.c0.a_2.a())
                .F(a_2.c())
                .N(s -> {
                }, throwable -> showPullCallError(pullCallCheck, throwable));
    }

    private void updateEmptyStateText() {
        if (emptyStateView != null) {
            DeploymentModel.TargetType targetType = getLandingPage();
            if (targetType == DeploymentModel.TargetType.MESSAGING) {
                emptyStateView.setText(getString(R.string.no_message_selected));
            } else if (targetType == DeploymentModel.TargetType.RECENT_CALLS) {
                emptyStateView.setText(getString(R.string.no_call_selected));
            } else {
                emptyStateView.setText("");
            }
        }
    }

    private void registerListeners() {
        appController.register();
        CallingModuleManager.getInstance().addListener(this);
        MUCManager.getInstance().setListener(this);
        if(clipboardListener == null){
            clipboardListener = () -> {
                showContentCopiedToast();
            };

            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).addPrimaryClipChangedListener(clipboardListener);
        }

    }

    private int getTokenExpiryWarnDays() {
        int days = 3;
        ConfigDetailsBean configDetailsBean = Utils.getConfigDetails();
        if (configDetailsBean != null) {
            days = configDetailsBean.getTokenExpiryWarnBeforeDays(3);
        }
        return days;
    }

    private void loadMessageAsync(final String windowId) {
        new Thread(() -> {
            showMessageDetail(windowId);
        }).start();
    }

    private void refreshVoicemailItems() {
        if (menuItems != null) {
            for(NavItem item : menuItems) {
                if(item.getId() == getResources().getInteger(R.integer.menu_voicemail) || item.getId() == getResources().getInteger(R.integer.menu_support_link_id)
                        || item.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
                    item.setEnabled(NetworkState.getInstance().isConnected(this));
                }
            }
        }
    }

    private void scheduleRefresh() {
        rootView.post(() -> onUiLoaded());
    }

    private void toggleSlidingLayer() {
        if (slidingLayer.isOpened()) {
            slidingLayer.closeLayer(true);
            return;
        }
        slidingLayer.openLayer(true);
    }

    private void refreshCallingState() {
        if (isFinishing()) {
            return;
        }
        if (CallingModuleManager.isInitialized()) {
            if (CallingModuleManager.getInstance().isVoipSupported()) {
                CallSettings.getInstance().getOutgoingCallOption();
            }
            CallingModuleManager.getInstance().getController(this).onActivityRefreshed();
            CallingModuleManager.getInstance().refreshState();
        }
        CallingModuleManager.getInstance().registerActivity(this);
        scheduleRefresh();
    }

    private void loadThreadAsync(final String threadId, final List<String> participants, String type) {
        new Thread(() -> {
            openConversation(threadId, type, participants);
        }).start();
    }

    private void refreshPhoneNumberFragment(FragmentManager fragMgr) {
        PhoneNumberDialogFragment phoneNumberDialogFragment = (PhoneNumberDialogFragment) fragMgr.findFragmentByTag("PhoneNumberFragment");
        if (phoneNumberDialogFragment != null) {
            if (phoneNumberDialogFragment.getView() != null) {
                phoneNumberDialogFragment.refreshView(phoneNumberDialogFragment.getView());
            }
        }
    }

    private void applyAppearanceMode() {
        Context context = PreferenceUtil.getIntPref("key_appearance_mode", 0) == 0 ?
                HomeScreenActivity.this : Utils.getAppContext();
        Utils.applyAppearanceMode(context, Utils.getAppearanceModeLabel(context));
    }

    private void refreshUmsSession() {
        HttpManager.getInstance().refreshSession();
    }

    private void refreshSliderUi() {
        runOnUiThread(() -> {
            refreshPresence();
        });
    }

    private void continueLogin(final boolean lRegisterContentObserver, final boolean lDoFastLogin, ServerCredentials xsiCredential) throws Exception {

        XsiManager2.getInstance().setCredentials(xsiCredential);
        ((IrisApp) getApplicationContext()).setLoggedIn(true);
        if (lRegisterContentObserver) {
            CallSettingsManager.getInstance().registerObserver(contentObserver);
            Logger2.verbose("HomeScreenActivity", "HomeScreenActivity.onCreate called after kill");
            if (lDoFastLogin) {
                Logger2.debug("HomeScreenActivity", "Trying fast login in HomeScreenActivity");
                if (hasDeepLinkExtras()) {
                    Utils.setLaunchData(this, "");
                }
                if(Utils.isFastLoginAllowed()){
                    fastLogin(xsiCredential);
                }else{
                    PreferenceUtil.setIntPref("LOGIN_STATUS", 101);
                }
            } else {
                Logger2.verbose("HomeScreenActivity", "Started reinitializing the UMS");
                new Thread(() -> HttpManager.getInstance().reinitialize()).start();
            }
        }
    }

    private void onLoginCompleted() {
        onResumeFromBackground(false);
    }

    private boolean isWrongFragmentForTarget(Fragment frag){
        if(frag == null){
            return false;
        }
        boolean goToMainScreen = false;
        DeploymentModel.TargetType targetType = getLandingPage();
        if ((targetType == DeploymentModel.TargetType.MESSAGING && !(frag instanceof DetailFragment))
                || (targetType == DeploymentModel.TargetType.RECENT_CALLS && !(frag instanceof CallsFragment))
                || (targetType == DeploymentModel.TargetType.WEB_VIEW && !(frag instanceof LandingPageFragment))
                || (targetType == DeploymentModel.TargetType.DIAL_PAD && !(frag instanceof DialPadFragment))) {
            goToMainScreen = true;
        }
        if (goToMainScreen) {
            if(getDialogManager().isReady()) {
                resetToLandingPage();
            } else {
                getDialogManager().showOfflineDialog(true);
            }
            return true;
        }
        return false;
    }

    private void handleCallingIntent(Intent intent) {
        Logger2.debug("HomeScreenActivity", "Handel calling module intent");
        if (intent != null) {
            if ("action_voicemail".equalsIgnoreCase(intent.getAction()) && CallingModuleManager.getInstance().isVoicemailSupported()) {
                if (XsiManager2.getInstance().getUserServices() != null) {
                    runOnHandler(this::showVoiceMail);
                }
            } else if (CallingModuleManager.isInitialized()) {
                if ("action_missed_calls".equalsIgnoreCase(intent.getAction()) && deferLaunch) {
                    launchIntent2 = intent;
                    return;
                } else {
                    CallingModuleManager.getInstance().getController(this).handleIntent(intent);
                }
            }
        }
        handleIntentRemainder(intent);
    }

    private void registerTrackedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Logger2.debug("HomeScreenActivity", "Added " + receiver.getClass().getName());
        unregisterSystemReceiver(receiver);
        registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void updateRoomButtons(){
        final Contact2 contactInfo = ContactsManager.getInstance().getSelectedContact();
        final int roomState = RoomManager.getInstance().getRoomState(contactInfo);
        UserProfileData userProfileData =XsiManager2.getInstance().getUserProfile();

        if(roomState == 2){
            joinRoomText.setVisibility(View.VISIBLE);
            joinRoomText.setText(R.string.join_room);
            callRoomText.setVisibility( View.GONE);
            if(roomActionsLayout.getVisibility() == View.GONE){
                roomActionsLayout.setVisibility(View.VISIBLE);
            }
        } else  if(roomState == 1){
            joinRoomText.setVisibility( RoomManager.getInstance().canJoinRoom() ? View.VISIBLE : View.GONE);
            callRoomText.setVisibility( RoomManager.getInstance().canCallRoom(contactInfo) ? View.VISIBLE : View.GONE);
            callRoomText.setText(Utils.isJoinRoomEnabled() ? R.string.join_room : R.string.call_room);
            if(userProfileData != null){
                String contactChatId = RoomManager.getInstance().getRoomId(userProfileData.getUserId(), userProfileData.getImpId());
                if(MUCManager.getInstance().isJoined(contactChatId)){
                    joinRoomText.setText( R.string.menu_leave_room);
                } else {
                    joinRoomText.setText( R.string.join_room);
                }
            }

            if (!RoomManager.getInstance().canJoinRoom() && !RoomManager.getInstance().canCallRoom(contactInfo)){
                roomActionsLayout.setVisibility(View.GONE);
            }
        } else{
            joinRoomText.setVisibility( View.GONE);
        }

        Contact2 contact = ContactsManager.getInstance().getSelectedContact();
        if (roomState != 2) {
            callRoomText.setVisibility(RoomManager.getInstance().canCallRoom(contactInfo) ? View.VISIBLE : View.GONE);
            if(contact != null && !Utils.isRoomSharingEnabled() && !RoomManager.getInstance().isOwnRoom(contact)) {
                callRoomText.setVisibility( View.GONE);
            }
        }

        if(!Utils.isRoomSharingEnabled()){
            callRoomText.setOnLongClickListener(this);
        }

        if(callRoomText.getVisibility() == View.GONE && joinRoomText.getVisibility() == View.GONE){
            roomActionsLayout.setVisibility(View.GONE);
        } else {
            roomActionsLayout.setVisibility(View.VISIBLE);
        }
    }
}
