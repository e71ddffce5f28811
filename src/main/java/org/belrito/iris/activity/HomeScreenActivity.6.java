package org.belrito.iris.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.ucaas.beta.R;
import com.cisco.uc.Presence;
import com.google.android.gms.common.api.GoogleApiClient;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.MUCManager;
import app.contacts.RoomManager;
import app.contacts.XsiManager2;
import app.directory.HttpManager;
import app.log.Logger2;
import app.rx.ResultObserver;
import app.ui2.DataReceiver;
import app.xsi.contact.Contact2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.PhoneNumberConfigFragment;
import org.belrito.iris.fragments.PhoneNumberDialogFragment;
import org.belrito.iris.fragments.PresenceInputHelper;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.ToolbarDialogFragment;
import org.belrito.iris.fragments.LocationFragment;
import org.belrito.iris.fragments.UpdatePasswordFragment;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity
        implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, DataReceiver, ActivityCallback,
        MenuItem.OnMenuItemClickListener, View.OnLongClickListener, LeftMenuAdapter.OnMenuItemClickListener {
    private boolean isRecreated = false;
    private boolean animateMenu;
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private RecyclerView menuRecyclerView;
    private TextView titleView;
    private TextView subtitleView;
    private boolean isSigningOut;
    private ImageView imageView;
    private Intent pendingLaunchIntent;
    private Intent deferredIntent;
    private boolean isPaused;
    private Intent savedIntent;
    private boolean isInitialized;
    private Dialog mucInviteDialog;
    private AccessibilityManager accessibilityManager;
    private boolean isFragmentHandlingMenus = false;
    private String actionBarTitle = null;

    private void joinRoomFromSideMenu() {
        Logger2.debug("HomeScreenActivity", "Joing room from side menu");

        if (RoomManager.getInstance().getRoomType(HttpManager.getInstance().getCurrentUser()) == 2) {
            String url = RoomManager.getInstance().getWebexUrl(null, HttpManager.getInstance()
                    .getCurrentUser());

            if (!TextUtils.isEmpty(url))
                Utils.openUrl(url);
            else {
                Logger2.debug("HomeScreenActivity", "Webex url is empty");
                Toast.makeText(this, getString(
                        R.string.room_info_not_available),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Contact2 ownContactInfo = ContactsManager.getInstance()
                    .getOwnContactInfo();

            if (ownContactInfo == null) {
                Logger2.debug("HomeScreenActivity", "ownContactInfo is null");
                return;
            }

            String roomId = RoomManager.getInstance().getRoomId(
                    ownContactInfo.getUserId(),
                    ownContactInfo.getImpId());

            if (roomId != null) {
                boolean isActive = MUCManager.getInstance().isRoomActive(roomId);

                if (isActive) {
                    Logger2.debug("HomeScreenActivity",
                            "Room is active called leaveRoom");
                    MUCManager.getInstance().leaveRoom(roomId, false);
                } else {
                    Logger2.debug("HomeScreenActivity",
                            "Room is not active called joinRoom");
                    joinRoom2(roomId,
                            ownContactInfo.getImpId());
                }
            } else {
                Logger2.debug("HomeScreenActivity", "joinRoom --- roomId is null");
            }
        }

        refreshSliderUi();
    }

    private void showPhoneNumberIfNeeded() {
        String phoneNum = PreferenceUtil.getPhoneNumber(null);

        if (TextUtils.isEmpty(phoneNum) && !Utils.isTabletWithoutPhone()) {
            ConfigDetailsBean configDetails = Utils.getConfigBean();

            if (configDetails != null)
                if (configDetails
                        .isPhoneNumberEnabled())
                    showPhoneNumberScreen();
        }
    }

    private void showVoiceMailOrDialpad() {
        CallingModuleManager callingModuleManager = CallingModuleManager.getInstance();
        if (callingModuleManager.isVisualVoiceMailEnabled()) {
            if (XsiManager2.getInstance().getLoginCredentials() != null)
                showVoiceMail();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 0);
            showDialpadFragment(bundle, null);
        }
    }

    private void showLocationFragment() {
        LocationFragment locationFragment = new LocationFragment();
        getDialogManager().showFragment(locationFragment, LocationFragment.TAG);
    }

    private void showContentCopiedToast() {
        Toast.makeText(this, getString(R.string.content_copied),
                Toast.LENGTH_SHORT).show();
    }

    private void onPresenceChanged(final Presence presence) {
        refreshHome();
    }


    public void dismissLoading() {
        Utils.dismissDialog();
    }

    public void showNativeContactDetails(Bundle argument, FragmentManager fragmentManager) {

        if (fragmentManager == null)
            fragmentManager = getSupportFragmentManager();

        try {
            fragmentManager.popBackStack(ContactProfileFragment.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.popBackStack(ContactProfileFragment2.TAG,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);

        } catch (IllegalStateException e) {
        }

        Logger2.verbose("HomeScreenActivity",
                "Launching Contact Details Screen for Native contacts");
        Fragment contactDetailsFragment = new ContactProfileFragment();
        contactDetailsFragment.setArguments(argument);

        FragmentTransaction fragmentTransaction = fragmentManager
                .beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        String TAG = ContactProfileFragment.TAG;
        fragmentTransaction.replace(R.id.content_frame, contactDetailsFragment,
                TAG);
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Show conversation summary View
     */
    public void showMessages(Bundle bundle, FragmentManager fragmentManager) {
        if (bundle == null)
            bundle = new Bundle();

        DeploymentModel.TargetType landingPage = getLandingPage();
        if (landingPage == DeploymentModel.TargetType.MESSAGING) {
            clearBackStackForTag(ContactListFragment.TAG);
        }

        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING &&
                getResources().getBoolean(R.bool.isTablet) && bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2008);
            launchSplitView(bundle);
        } else {
            int content_id;
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }

            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();

            if (getLandingPage() != DeploymentModel.TargetType.MESSAGING
                    && bundle.getInt("fragmentId", -1) == -1) {
                content_id = R.id.content_frame;
                fragmentTransaction
                        .setCustomAnimations(R.anim.slide_in_right,
                                R.anim.slide_out_left, R.anim.slide_in_left,
                                R.anim.slide_out_right);

            } else {
                dismissLoading();
                fragmentTransaction
                        .setTransition(FragmentTransaction.TRANSIT_NONE);
                content_id = R.id.menu_frame;
            }

            actionBarTitle = "Conversation Summary";
            String TAG = ContactListFragment.TAG;
            Fragment messagesFragment = fragmentManager
                    .findFragmentByTag(TAG);
            if (messagesFragment == null) {
                Logger2.debug("HomeScreenActivity", "MessagesFragment not found");
                messagesFragment = new ContactListFragment();
                messagesFragment.setArguments(bundle);
                fragmentTransaction.addToBackStack(TAG);
            } else {
                Logger2.debug("HomeScreenActivity", "MessagesFragment found");
                if (messagesFragment.getArguments() != null) {
                    messagesFragment.getArguments().clear();
                    messagesFragment.getArguments().putAll(bundle);
                }
            }
            fragmentTransaction.replace(content_id,
                    messagesFragment, TAG);
            AnalyticsTracker.getInstance().trackScreen(
                    actionBarTitle);
            fragmentTransaction.commitAllowingStateLoss();

            invalidateOptionsMenu();
        }
    }

    public void openFragmentByType(int type) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);

        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2003);
            showCommonDialog(bundle);
        } else {
            CallingModuleManager.getInstance().removeCallFragment();
            launchNewCall(bundle, null);
        }
    }

    public void setMenuVisibility(boolean visibility) {
        FragmentManager fragmentManager = getSplitViewFragmentManager();
        fragmentManager = fragmentManager == null ? getSupportFragmentManager() : fragmentManager;
        Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
        if (menuFragment instanceof ContactListFragment)
            ((ContactListFragment) menuFragment).setContentVisibility(visibility);
    }

    /**
     * Launch New Call fragment
     */
    @Override
    public void launchNewCall(Bundle argument, FragmentManager fragmentManager) {
        BaseDialogFragment contactDetailDialogFragment =
                (ToolbarDialogFragment) getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
        if (contactDetailDialogFragment != null)
            contactDetailDialogFragment.dismiss();


        if (toolbar != null)
            toolbar.collapseActionView();

        Logger2.verbose("HomeScreenActivity", "Launching New Call Fragment");
        Fragment dialpadFragment = new NewCallFragment();
        dialpadFragment.setArguments(argument);
        FragmentTransaction fragmentTransaction = null;

        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        String TAG = NewCallFragment.TAG;
        fragmentTransaction
                .replace(R.id.content_frame, dialpadFragment, TAG);
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void setMucInviteDialog(Dialog mMucInviteDialog) {
        mucInviteDialog = mMucInviteDialog;
    }

    public void launchChatWindow(boolean isFab, List<?> objects, int chatType) {
        Logger2.verbose("HomeScreenActivity",
                "Launching new chat window without share text");
        toolbar.collapseActionView();
        launchChatWindowWithShare(isFab, objects, chatType, null);
    }

    public void launchChatWindowWithShare(boolean isFab, List<?> objects, int chatType, String shareText) {

        PresenceInputHelper presenceInputHelper = new PresenceInputHelper();
        Bundle bundle = new Bundle();
        if (isFab)
            bundle.putBoolean(getString(R.string.from_fab), isFab);
        bundle.putInt("chat_type", chatType);


        if (objects != null && objects.size() > 0)
        {
            // put the serializable data in bundle to transfer it to chat fragment
            bundle.putSerializable("members", (Serializable) objects);
        }

        bundle.putString("shared_text", shareText);

        presenceInputHelper.setArguments(bundle);
        getDialogManager().showFragment(presenceInputHelper,
                PresenceInputHelper.TAG);
    }


    public void applyOverflowMenuColor() {
        // apply static color for overflow actionbar button
        final ViewGroup decorView = (ViewGroup) getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        try {
                            final ArrayList<View> outViews = new ArrayList<View>();
                            decorView.findViewsWithText(
                                    outViews,
                                    HomeScreenActivity.this
                                            .getResources()
                                            .getString(R.string.more),
                                    View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                            if (outViews.isEmpty() || outViews.get(0) == null)
                                return;

                            if (outViews.get(0) instanceof AppCompatImageView) {
                                final ImageView overflow = (AppCompatImageView) outViews
                                        .get(0);
                                overflow.setPadding(
                                        (int) HomeScreenActivity.this
                                                .getResources()
                                                .getDimension(R.dimen.overflow_menu_left_margin),
                                        0,
                                        (int) HomeScreenActivity.this
                                                .getResources()
                                                .getDimension(R.dimen.overflow_menu_right_margin),
                                        0);
                                overflow.setColorFilter(
                                        DynamicBranding.getColor(HomeScreenActivity.this,
                                                R.color.PrimaryText),
                                        PorterDuff.Mode.SRC_ATOP);
                            } else if (outViews.get(0) instanceof AppCompatImageButton) {
                                final ImageButton overflow = (AppCompatImageButton) outViews
                                        .get(0);
                                overflow.setPadding(
                                        (int) HomeScreenActivity.this
                                                .getResources()
                                                .getDimension(R.dimen.overflow_menu_left_margin),
                                        0,
                                        (int) HomeScreenActivity.this
                                                .getResources()
                                                .getDimension(R.dimen.overflow_menu_right_margin),
                                        0);
                                overflow.setColorFilter(
                                        DynamicBranding.getColor(HomeScreenActivity.this,
                                                R.color.PrimaryText),
                                        PorterDuff.Mode.SRC_ATOP);
                            }

                            decorView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } catch (Exception e) {
                            Logger2.errorWithCause("HomeScreenActivity",
                                    "Error while setting OverflowButtonColor",
                                    e);
                        }
                    }
                });
    }

    public void logout(boolean isPasswordUpdated) {
        isSigningOut = true;
        Logger2.debug("HomeScreenActivity", "[logout] Signing out...");
        cleanUpData();
        ((IrisApp) Utils.getContext()).doSignOut(isPasswordUpdated, this);
    }

    public void updateAccessibility() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            ContactListFragment contactListFragment = (ContactListFragment) getSupportFragmentManager().findFragmentByTag(ContactListFragment.TAG);
            if (contactListFragment != null && contactListFragment.getView() != null) {
                contactListFragment.getView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                secondaryToolbar
                        .setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
    }


    @Override
    public void checkPhoneNumber() {
        runOnUiThread(() -> showPhoneNumberIfNeeded());
    }

    @Override
    public void onFastLoginFailed() {
        Logger2.debug("HomeScreenActivity", "Fast login failed");
        runOnUiThread(() -> checkPasswordExpiry());
    }

    @Override
    public void joinRecentRoom() {
        if (getLandingPage() != DeploymentModel.TargetType.MESSAGING && Utils.isFullMode()) {
            if (isCurrentThread(MUCManager.getInstance().getRecentRoomId()))
                MUCManager.getInstance().setRecentRoomId(null);
            FragmentManager fragmentManager = null;
            if (getResources().getBoolean(R.bool.isTablet))
                fragmentManager = getSplitViewFragmentManager();
            else fragmentManager = getSupportFragmentManager();
            if (fragmentManager == null || (fragmentManager.findFragmentByTag(ContactListFragment.TAG) == null && fragmentManager.findFragmentByTag(MessageDetailsFragment.TAG) == null)) {
                Logger2.debug("HomeScreenActivity", "launch recent joined room");
                showRecentRoom();
            }
        }
    }

    @Override
    public void refreshHome() {
        postUpdateOnUiThread();
    }

    @Override
    public void onFastLoginSuccess() {
        Logger2.debug("HomeScreenActivity", "Fast login success");
        runOnUiThread(() -> initAfterLogin());
        CallingModuleManager.getInstance().refreshVoiceMailsIfStale(TimeUnit.HOURS.toMillis(1));
        scheduleRefresh3();
        runOnHandler(() -> checkPasswordExpiry2());
        postDelayedUpdate();
    }

    @Override
    public void launchScfNotifications(FragmentManager fragmentManager) {
        Logger2.verbose("HomeScreenActivity", "Launching SCF Notification Screen");
        ScfModuleManager.getInstance().showConversation("", fragmentManager);
    }

    @Override
    public void launchAutoConfigBwks(boolean onLogin) {
        Logger2.verbose("HomeScreenActivity", "Launching Auto config bwks Screen");
        Fragment phoneNumberFragment = new PhoneNumberConfigFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("onLogin", onLogin);
        phoneNumberFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        String TAG = "AutoConfigBwkSFragment";
        fragmentTransaction
                .add(phoneNumberFragment, TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }


    @Override
    public void launchSettingsFragment(Bundle argument, FragmentManager fragmentManager) {
        Fragment settingsFragment = new SettingsFragment();
        settingsFragment.setArguments(argument);
        FragmentTransaction fragmentTransaction = null;

        if (fragmentManager == null)
            fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
        else
            fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        String TAG = SettingsFragment.TAG;
        fragmentTransaction.replace(R.id.content_frame, settingsFragment,
                TAG);
        fragmentTransaction.addToBackStack(TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void handleIntent(Intent intent) {
        if (intent == null)
            return;
        if (isPaused) {
            // kept to be handled later
            deferredIntent = intent;
        } else {
            deferredIntent = null;
            String msgId = intent.getStringExtra("msgId");

            if (!TextUtils.isEmpty(msgId)) {
                Logger2.verbose("DeepLink",
                        "Launching the ChatWindowFragment by using Message Id");
                clearPendingState();
                loadMessageAsync(msgId);
                return;
            }

            ArrayList<String> recipients = intent
                    .getStringArrayListExtra("recipients");
            String action = intent
                    .getStringExtra("launch-action");
            String destType = intent.getStringExtra("launch-type");

            if ("message".equalsIgnoreCase(action)) {
                if (!Utils.isFullMode())
                    return;
                String threadId = intent
                        .getStringExtra("threadId");

                if (threadId != null) {
                    Logger2.verbose("DeepLink",
                            "Launching the ChatWindowFragment by using Thread Id");
                    clearPendingState();
                    loadThreadAsync(threadId, recipients, destType);
                    return;
                }
            } else
                if (isInitialized || Utils.getConfigBean() != null) {
                    handleDeepLink(intent);
                    pendingLaunchIntent = null;
                } else if (intent.hasExtra("launch-action")) {
                    // no configuration yet: keep the intent until it can be handled
                    pendingLaunchIntent = intent;
                }
        }
    }

    @Override
    public void setHomeButton(boolean isFragmentHandlingMenus,
                              View.OnClickListener newHomeButtonListener, int resId) {
        this.isFragmentHandlingMenus = isFragmentHandlingMenus;
        setToolbarNavigation(!isFragmentHandlingMenus, newHomeButtonListener, resId);
    }

    public void launchSplitView(Bundle bundle) {
        SplitViewFragment splitViewFragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");

        if (splitViewFragment != null && splitViewFragment.getDialog() != null && splitViewFragment.getDialog().isShowing())
            splitViewFragment.openRequestedFragment(bundle);
        else {
            Logger2.verbose("HomeScreenActivity", "Launching SplitViewFragment");
            SplitViewFragment splitview = new SplitViewFragment();
            splitview.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                    .beginTransaction();
            String TAG = "SplitViewFragment";
            fragmentTransaction.add(splitview, TAG);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void showPhoneNumberScreen() {
        Logger2.verbose("HomeScreenActivity", "Launching phone number screen");
        PhoneNumberDialogFragment phoneNumberFragment = new PhoneNumberDialogFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager()
                .beginTransaction();
        String TAG = "PhoneNumberFragment";
        fragmentTransaction
                .add(phoneNumberFragment, TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public ResultObserver createRoomCallback(final boolean allowRetry,
                                             final Contact2 contactInfo) {
        return new ResultObserver() {
            @Override
            public void onError(Throwable throwable) {
                Logger2.errorWithCause("HomeScreenActivity", throwable.getMessage(),
                        throwable);
                runOnUiThread(() -> showRoomUnavailable());
            }

            @Override
            public void onNext(Object object) {
                // retry once after the token has been refreshed
                if (allowRetry
                        && object instanceof String
                        && ((String) object)
                        .equalsIgnoreCase("refresh token")) {
                    HttpManager.getInstance().requestRoomInfo(contactInfo,
                            createRoomCallback(false, contactInfo));
                }
            }

            @Override
            public void onComplete() {
                Utils.dismissDialog();
            }

            private void showRoomUnavailable() {
                Toast.makeText(HomeScreenActivity.this,
                        getString(R.string.room_info_not_available), Toast.LENGTH_LONG)
                        .show();
                Utils.dismissDialog();
            }
        };
    }

    public void showUpdatePasswordFragment() {
        UpdatePasswordFragment updatePasswordFragment = new UpdatePasswordFragment();
        getDialogManager().showFragment(updatePasswordFragment, UpdatePasswordFragment.TAG);
    }

    public void setAnimateMenu(boolean animate) {
        this.animateMenu = animate;
        if (animate) {
            Fragment menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if (menuFragment != null && menuFragment instanceof ContactListFragment)
                ((ContactListFragment) menuFragment).refreshMenuLayout();
        }
    }

    public ConfigDetailsBean getConfigDetails() {
        return Utils.getConfigBean();
    }


}
