package org.belrito.iris.activity;

import app.log.Logger2;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import c.a.v.b.a_2;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.Call;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.api.GoogleApiClient;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.ui2.DataReceiver;
import app.contacts.ContactsManager;
import app.contacts.HubManager;
import app.contacts.MessageHistoryManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.XsiManager2;
import app.chat.callback.ScfModuleManager;
import java.util.ArrayList;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.MeetingSettingsFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.DialpadDialogFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.GuestRequestsFragment;
import org.belrito.iris.fragments.HubSettingsFragment;
import org.belrito.iris.util.AppUtils;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.SyncDirectorySavedContacts;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, DataReceiver, ActivityCallback, MenuItem.OnMenuItemClickListener, View.OnLongClickListener, LeftMenuAdapter.OnMenuItemClickListener {
    private static final String TAG = "HomeScreenActivity";

    private ContentChangeObserver contentObserver;
    private View rootView;
    private RelativeLayout bottomPanel;
    private ImageView avatarView;
    private AppInitializer appController;
    private Intent launchIntent;
    private Intent deepLinkIntent;
    private Intent mMissedCallIntent;
    private Toolbar toolbar;
    private LeftMenuAdapter menuAdapter;
    private ArrayList<NavItem> menuItems;
    private TextView titleView;
    private boolean isAppBackgrounded;
    private SlideSwitchListener checkedChangeListener;
    private boolean deferLaunch;
    private Drawable navigationIcon;
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    private String actionBarTitle = null;
    private Handler handler2 = new Handler();
    private boolean hasPendingFlag = false;
    private int currentPosition = 0;
    private PresenceManager.PresenceNotification presenceListener = presence -> onPresenceChanged(presence);
    private Intent guestIntent = null;

    @Override
    public boolean onQueryTextChange(String newText) {
        onSearchQuery(newText);
        FragmentManager fragmentManager = this.getTabletFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            DirectoryFragment mDirectoryFragment = (DirectoryFragment) fragment;
            mDirectoryFragment.onQueryChanged(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        onSearchQuery(query);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Utils.isPresenceEnabled()) {
            ScfModuleManager.getInstance().addPresenceNotification(presenceListener);
            refreshHome();
        }
        boolean actionVoiceCall = "action_voice_call".equalsIgnoreCase(getIntent().getAction());
        if (actionVoiceCall) {
            hasPendingFlag = true;
            Logger2.debug("AutomaticUpdateCheck", "From - onResume()");
        }
        if (deferLaunch) {
            deferLaunch = false;
            if (isContentFrameEmpty()) {
                setToolbarNavigation(true, null, -1);
            }
            CallingModuleManager.getInstance().refreshVoiceMails();
            if (CallingModuleManager.isInitialized()) {
                CallingModuleManager.getInstance().getCallUiHelper(this).refresh();
                CallingModuleManager.getInstance().refreshCallBarOnResume();
            }
            HubManager.getInstance().requestHeartbeat();
            Fragment fragment = getSupportFragmentManager()
                    .findFragmentByTag(NewCallFragment.TAG);
            if (fragment != null && fragment.isVisible() && !CallingModuleManager.getInstance().isCallInProgress()) {
                popBackStack2(false);
            }
            if (getDialogManager().isResetPending()) {
                resetToLandingPage();
            }

            if (Utils.shouldResetActiveSelection())
                resetActiveSelection();

            if (mMissedCallIntent != null) {
                Logger2.debug(TAG, "Process mMissedCallIntent");
                CallingModuleManager.getInstance().getCallUiHelper(this).handleMissedCallIntent(mMissedCallIntent);
                mMissedCallIntent = null;
            }

            /** Initiate Request for Directory**/
            scheduleRefresh3();
            if (appController != null)
                appController.refreshConfigIfStale(this);
        } else {
            handler2.post(() -> refreshCallingState());
        }
        if (bottomPanel != null) {
            boolean isNetworkAvailable = NetworkState.getInstance().isNetworkAvailable(this);
            bottomPanel.setVisibility(isNetworkAvailable ? View.GONE : View.VISIBLE);
        }

        /** Geo location related code*/
        if (Utils.isGeoLocationEnabled()) {
            boolean isDisableFlag = getResources().getBoolean(R.bool.disableGeoLocation);
            boolean autoLocationStatus = PresenceManager2
                    .getInstance().getLocationStatus() == PresenceManager2.LocationStatus.AUTOMATIC_LOCATION;
            PreferenceUtil.putBoolean("disableGeoLocation", isDisableFlag);
            if (isDisableFlag && autoLocationStatus) {
                PresenceManager2.getInstance().setLocationStatus(PresenceManager2.LocationStatus.MANUAL_LOCATION);
            }
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        applyAppearanceMode();

        if (deferLaunch)
            onResumeFromBackground(true);
        else {
            handler2.post(() -> onLoginCompleted());
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
        try {
            unregisterSystemReceiver(connectivityReceiver);
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
        }
        Utils.onAppStopped();
        PreferenceUtil.flush();
        PreferenceUtil.putLong("BACKGROUND_START_TIME", System.currentTimeMillis());
    }

    public boolean isCommonDialogHidden() {
        DialogFragment fragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "CommonDialogFragment");
        return fragment == null || fragment.getDialog() == null
                || !fragment.getDialog().isShowing();
    }

    /* Scheduling request for Directory Refresh */
    public void scheduleRefresh3() {
        SyncDirectorySavedContacts syncDirectorySavedContacts = new SyncDirectorySavedContacts(this);
        syncDirectorySavedContacts.startSync();
        handler2.postDelayed(refreshRunnable, 20000);
    }

    private Runnable refreshRunnable = () -> AppUtils.updateAppName(XsiManager2.getInstance().getAppName());

    public void showGroupMemberList(ArrayList<Contact2> memberList, FragmentManager fragmentManager) {
        Logger2.verbose(TAG, "Launching Group Member from Member List");
        GroupMembersFragment enableRemoteCallFragment = new GroupMembersFragment();
        enableRemoteCallFragment.setParticipants(memberList);
        FragmentTransaction fragmentTransaction;
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame,
                enableRemoteCallFragment, GroupMembersFragment.TAG);
        fragmentTransaction.addToBackStack(GroupMembersFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void requestSipConference() {
        Logger2.verbose(TAG, "Request Sip Conference ");
        openFragmentByType(3);
    }

    public void showAnywhere() {
        guestIntent = null;
        Bundle args = new Bundle();
        if (getResources().getBoolean(R.bool.isTablet)) {
            args.putInt("fragmentId", 2005);
            showCommonDialog(args);
        } else
            showAnywhereScreen(args, null);
    }

    public void requestSipTransfer() {
        Logger2.verbose(TAG, "Request Sip Transfer ");
        openFragmentByType(2);
    }

    public boolean isCurrentThread(String threadId) {
        if (!TextUtils.isEmpty(threadId)) {
            String windowId = getCurrentWindowId();
            return threadId.equalsIgnoreCase(windowId);
        }
        return false;
    }

    public void showAnywhereScreen(Bundle args, FragmentManager fManager) {
        Logger2.verbose(TAG, "Launching AnyWhere Screen");
        FragmentTransaction fragmentTransaction;
        if (fManager == null) {
            fManager = getSupportFragmentManager();
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fManager.beginTransaction();
        }

        Fragment fragment = (GuestRequestsFragment) fManager.findFragmentByTag(GuestRequestsFragment.TAG);
        if (fragment == null) {
            fragment = new GuestRequestsFragment();
            fragment.setArguments(args);
            fragmentTransaction.addToBackStack(GuestRequestsFragment.TAG);
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame,
                fragment, GuestRequestsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public boolean isContentFrameEmpty() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return (fragment == null || !fragment.isAdded());
    }


    /***
     * Method to get the value of parameter, weather to dialpad should be
     * displayed or not.
     */
    public boolean isDialpadEnabled() {
        ConfigDetailsBean configDetails = getConfigDetails();
        if (configDetails != null) {
            return configDetails.isDialpadDisplayEnabled();
        }
        return true;

    }

    public void showHubScreen(FragmentManager fragment) {
        Logger2.verbose(TAG, "Launching Hub Screen");
        HubSettingsFragment hubSettings = new HubSettingsFragment();
        FragmentTransaction fragmentTransaction;
        if (fragment == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragment.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame,
                hubSettings, HubSettingsFragment.TAG);
        fragmentTransaction.addToBackStack(HubSettingsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
        hideContentForAccessibility();
    }

    /**
     * Sets the title text size depending on whether the subtitle is visible.
     */
    public void updateTitleSize(TextView subTitelTv, TextView title) {
        if (subTitelTv != null && title != null) {
            if (subTitelTv.getVisibility() == View.VISIBLE) {
                float size = getResources().getDimension(R.dimen.FixedMediumStyle);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            } else {
                float size = getResources().getDimension(R.dimen.FixedNavigationStyle);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        } else if (title != null) {
            float size = getResources().getDimension(R.dimen.FixedNavigationStyle);
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    @Override
    public void showDialpadTab() {
        Logger2.verbose(TAG, "Show Dialpad Tab");
        DialpadDialogFragment dialpadFragment = (DialpadDialogFragment) getSupportFragmentManager().
                findFragmentByTag("DialPadDialogFragment");
        if (dialpadFragment == null) {
            dialpadFragment = new DialpadDialogFragment();

        }
        if (!dialpadFragment.isAdded()) {
            getDialogManager().showDialog(dialpadFragment, "DialPadDialogFragment");
            try {
                getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
            }
        }

    }

    /***
     * Shows the participants of a room call, or the remote contacts of the
     * call when it is not a room call.
     */
    @Override
    public void showRoomParticipants(final Call call) {
        final String roomName = CallingModuleManager.getInstance().getRoomCallName(call);
        if (!TextUtils.isEmpty(roomName)) {
            c.a.k.A(MessageHistoryManager.getInstance().getMessages())
                    .v(messageBean -> isMessageInRoom(roomName, messageBean))
                    .Q(c.a.c0.a_2.c()).F(a_2.c())
                    .d(new c.a.a0.b_2<MessageBean>() {
                        @Override
                        public void a(Throwable e) {
                            Logger2.debug(TAG, e.getMessage());
                        }

                        @Override
                        public void c(MessageBean messageBean) {
                            String roomTitle = resolveConversationName(messageBean);
                            openParticipantsFragment(roomTitle, roomName);
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        } else {
            showParticipantList(call.getRemoteContactInfosList());
        }
    }

    public void continueFastLogin(boolean storedConfig) {
        Logger2.debug(TAG, "Continue fast login after upgrade action");
        c.a.w.b_2 logoutTask = appController
                .continueWithStoredConfig(this, storedConfig)
                .w(c.a.c0.a_2.a())
                .k(a_2.c())
                .s(this::onLoginSuccess, this::onLoginError);
        appController.trackSubscription(logoutTask);
    }


    public void showCommonDialog(Bundle args) {
        CommonDialogFragment f = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag(
                "CommonDialogFragment");
        if (f == null || f.getDialog() == null
                || !f.getDialog().isShowing()) {
            Logger2.verbose(TAG, "Launching MainDialogFragment");
            Fragment mainFragment = new CommonDialogFragment();
            mainFragment.setArguments(args);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(mainFragment, "CommonDialogFragment");
            transaction.commitAllowingStateLoss();
        } else {
            if (f.getDialog() != null && f.getDialog().isShowing()) {
                // force complete cleanup & reopening
                f.getDialog().dismiss();
                showCommonDialog(args);
            } else {
                f.dispatchFragmentAction(args);
            }
        }
    }

    public void showCallsScreen(Bundle args, FragmentManager fragmentManager) {
        clearBackStackForTag(CallsFragment.TAG);
        dismissLoading();
        if (args == null) {
            args = new Bundle();
        }
        if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS && getResources().getBoolean(R.bool.isTablet)
                && args.getInt("fragmentId", -1) == -1) {
            args.putInt("fragmentId", 2004);
            showCommonDialog(args);
            return;
        }
        Fragment fragment;
        FragmentTransaction ftransaction;
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
            ftransaction = getSupportFragmentManager().beginTransaction();
        } else {
            ftransaction = fragmentManager.beginTransaction();
        }
        actionBarTitle = "Conversation Summary";
        AnalyticsTracker.getInstance().trackScreen(actionBarTitle);
        int frameId;
        if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
            dismissLoading();
            ftransaction.setTransition(0);
            frameId = R.id.menu_frame;
        } else {
            ftransaction.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_left, R.anim.slide_in_left,
                    R.anim.slide_out_right);
            frameId = R.id.content_frame;
        }
        fragment = fragmentManager.findFragmentByTag(CallsFragment.TAG);
        if (fragment == null) {
            Logger2.debug(TAG, "CallsFragment not found");
            fragment = new CallsFragment();
            fragment.setArguments(args);
        } else {
            Logger2.debug(TAG, "CallsFragment found");
        }
        ftransaction.addToBackStack(CallsFragment.TAG);
        ftransaction.replace(frameId, fragment, CallsFragment.TAG);
        ftransaction.commitAllowingStateLoss();
        invalidateOptionsMenu();
    }

    public void updateSliderMenu() {
        Logger2.debug(TAG, "update slider menu");
        if (menuItems == null) {
            menuItems = new ArrayList<>();
        } else {
            menuItems.clear();
        }
        menuItems.addAll(loadSliderItems(this, R.array.leftslidemenu));
        addWebLinkMenuItems();
        updateVoicemailMenu();
        updateCallPullMenu();
        if (menuAdapter == null) {
            menuAdapter = new LeftMenuAdapter(this, menuItems, this);
            menuAdapter.setClickListener(this);
            if (!Utils.isLongClickDisabled()) {
                menuAdapter.setLongClickListener(this);
            }
            checkedChangeListener = new SlideSwitchListener();
            menuAdapter.setCheckedChangeListener(checkedChangeListener);
        } else {
            // display data on UI thread
            rootView.post(() -> onRefreshRequested());
        }
    }

    public boolean isDetailFragmentShowing() {
        if (getResources().getBoolean(R.bool.isTablet)) {
            SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager()
                    .findFragmentByTag("SplitViewFragment");
            return splitViewFragment != null && (!splitViewFragment.isFragmentHidden(DetailFragment.TAG)
                    || !splitViewFragment.isFragmentHidden(MessageDetailsFragment.TAG));
        } else {
            // look for Details fragment in the menu frame, then in the content frame
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (f instanceof DetailFragment)
                return true;
            f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof DetailFragment || f instanceof MessageDetailsFragment;
        }
    }

    public boolean isResumeRefreshPending() {
        return deferLaunch;
    }

    public void showMeetingScreen(FragmentManager fragment) {
        Logger2.verbose(TAG, "Launching Meeting Screen");
        MeetingSettingsFragment meetingSettings = new MeetingSettingsFragment();
        FragmentTransaction fragmentTransaction;
        if (fragment == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragment.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left,
                R.anim.slide_out_right);
        fragmentTransaction.replace(R.id.content_frame,
                meetingSettings, MeetingSettingsFragment.TAG);
        fragmentTransaction.addToBackStack(MeetingSettingsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setLaunchState(int state) {
        currentPosition = state;
    }

    public void fetchContactDetails(final LinkBean.Link link, final boolean showProgress,
                                    final boolean isExternalLink) {
        Logger2.debug(TAG, "Fetch contact details ");
        if (showProgress) {
            Utils.showProgressDialog(this, "");
        }
        Contact2 contactEntity = ContactsManager.getInstance().toContactEntity(ContactsManager.getInstance().getOwnContactInfo());
        if (contactEntity == null) {
            DatabaseManager mDatabase = ((IrisApp) getApplicationContext()).getDatabase();
            if (mDatabase != null) {
                UserProfileData userProfileData = XsiManager2.getInstance().getUserProfileData();
                if (userProfileData != null) {
                    String impId = userProfileData.getImpId();
                    if (!TextUtils.isEmpty(impId))
                        contactEntity = mDatabase.getContactById(impId);
                    String id = userProfileData.getUserId();
                    if (contactEntity == null && !TextUtils.isEmpty(id))
                        contactEntity = mDatabase.getContactById(id);
                }

            }
        }
        openWebLink(contactEntity, link, isExternalLink);
    }

    public boolean isUpdatesPending() {
        return isAppBackgrounded;
    }

    public void openConversation(MessageBean detail) {
        openMessageDetail(detail, false, 0);
    }

}
