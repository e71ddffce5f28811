package org.belrito.iris.activity;

import app.conversation.ui.ConversationFragment;
import app.log.Logger2;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import reactive.Emitter;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import app.call.impl.CallingModuleManager;
import app.directory.HttpManager;
import app.ui2.DataReceiver;
import app.ui2.ToggleListener;
import app.contacts.SystemNotificationManager;
import app.contacts.XsiManager2;
import app.contacts.MessageHistoryManager;
import app.contacts.ContactsManager;
import app.contacts.PermissionManager;
import app.analytics.AnalyticsTracker;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.PhoneNumberDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.LandingPageFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity implements
        View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, DataReceiver, ActivityCallback, MenuItem.OnMenuItemClickListener, View.OnLongClickListener, LeftMenuAdapter.OnMenuItemClickListener {

    private View rootView;
    private AppInitializer appController;
    private Toolbar secondaryToolbar;
    private LeftMenuAdapter menuAdapter;
    private ArrayList<NavItem> menuItems;
    private String currentTitle;
    private TextView notificationCountText;
    private Status locationStatus;
    private boolean isAppBackgrounded;
    private ToggleListener locationListener;
    private Drawable navigationIcon;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates = new LinkedHashMap<>();

    /**
     * Enables or disables the dial pad menu item depending on whether a call is in progress.
     */
    private void refreshMenuState() {
        if (!isDialpadEnabled() || menuAdapter == null) {
            return;
        }

        if (getLandingPage() != DeploymentModel.TargetType.DIAL_PAD) {
            NavItem dialpad = readSliderItem(this,
                    com.belrito.ucaas.beta.R.array.menu_dialpad);
            if (menuItems != null && menuItems.contains(dialpad)) {
                dialpad.setEnabled(
                        !CallingModuleManager.getInstance().isCallInProgress());
                menuItems.set(menuItems.indexOf(dialpad), dialpad);
                refreshSliderUi();
            }
        }

        if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
            CallsFragment fragment = (CallsFragment) getSupportFragmentManager()
                    .findFragmentByTag(
                            CallsFragment.TAG);
            if (fragment != null) {
                fragment.refreshAdapter();
            }
        }

        Fragment fragment = null;
        if (getResources()
                .getBoolean(com.belrito.ucaas.beta.R.bool.isTablet)) {
            FragmentManager fragmentManager = getTabletFragmentManager();
            if (fragmentManager != null) {
                fragment = fragmentManager.findFragmentByTag(DialPadFragment.TAG);
            }
        } else {
            fragment = getSupportFragmentManager().findFragmentById(com.belrito.ucaas.beta.R.id.content_frame);
        }

        if (fragment != null && fragment instanceof DialPadFragment && ((DialPadFragment) fragment).getCallMode()
                == 0) {
            if (getResources()
                    .getBoolean(com.belrito.ucaas.beta.R.bool.isTablet)) {
                dismissCommonDialog();
            } else {
                try {
                    getSupportFragmentManager().popBackStack(
                            DialPadFragment.TAG,
                            FragmentManager.POP_BACK_STACK_INCLUSIVE);
                } catch (IllegalStateException ignored) {
                }
            }
        }
    }

    private void openMessage(final MessageBean messageBean) {
        openConversation(messageBean);
    }

    private void saveBackStackStates(int initialpos, FragmentManager fragmentManager) {
        savedFragmentStates.clear();
        for (int i = initialpos; i < fragmentManager.getBackStackEntryCount(); i++) {
            String tag = fragmentManager.getBackStackEntryAt(i).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (fragment != null) {
                Fragment.SavedState savedState = fragmentManager.saveFragmentInstanceState(fragment);
                savedFragmentStates.put(fragment, savedState);
            }
        }
    }

    private void onLoginSuccess(Boolean status) throws Exception {
        if (status) {
            onFastLoginSuccess();
        }
    }

    private void onRefreshRequested() {
        refreshSliderUi();
    }

    private void openChatWithContacts(final List contactList, final String type) {
        startChat(false, contactList, "chat".equalsIgnoreCase(type) ? 2 : 4);
        Utils.dismissDialog();
    }

    private void onLoginFailure(Throwable error) throws Exception {
        onFastLoginFailed();
    }

    /**
     * Rebuilds the slider menu when the VoIP entry no longer matches the VoIP setting.
     */
    private void updateVoipMenuItem(final boolean forceUpdate) {
        if (rootView != null && !getIntent().getBooleanExtra("launch_login", false)) {
            if (menuAdapter != null) {
                NavItem voipItem = menuAdapter.findItemById(getResources().getInteger(com.belrito.ucaas.beta.R.integer.menu_use_voip));
                boolean voipEnabled = Utils.isVoipEnabled();
                if (voipEnabled && voipItem == null || !voipEnabled && voipItem != null || forceUpdate) {
                    Logger2.debug("HomeScreenActivity", "VOIP option not listed, update slider menu list");
                    updateSliderMenu();
                }
            }
        }
    }

    private void openFirstMessage(final ArrayList msgList) {
        openConversation((MessageBean) msgList.get(0));
    }

    private void onResumeRefresh() {
        refreshSliderUi();
    }

    private void onConfigDownloaded() {
        Logger2.debug("HomeScreenActivity", "On config download complete");
        Fragment fragment = getSupportFragmentManager().findFragmentById(com.belrito.ucaas.beta.R.id.menu_frame);
        if (!isWrongFragmentForTarget(fragment) && fragment instanceof LandingPageFragment && getConfigDetails() != null && getConfigDetails().getDeploymentModel() != null) {
            LinkBean.Link link = getConfigDetails().getDeploymentModel().getLandingPageLink();
            if (link != null && !TextUtils.isEmpty(link.getUrl())) {
                LandingPageFragment landingPageFragment = (LandingPageFragment) fragment;
                final String url = landingPageFragment.getLandingUrl();
                if (link.getUrl().equals(url) && !TextUtils.isEmpty(landingPageFragment.getRedirectUrl())) {
                    landingPageFragment.updateLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                } else {
                    Logger2.debug("HomeScreenActivity", "Refresh landing page");
                    landingPageFragment.setLoading(false);
                    landingPageFragment.setLandingLink(getConfigDetails().getDeploymentModel().getLandingPageLink());
                    landingPageFragment.refresh();
                }
            }
        }
    }

    private void openLink(LinkBean.Link link, String decodedUrl, boolean isExternalLink) {
        try {
            if (isAppBackgrounded) {
                return;
            }
            Utils.dismissDialog();

            Logger2.debug("HomeScreenActivity", "encoded url: " + decodedUrl.replaceAll("(?i)(\\s*BWToken\\s*)(\\s*=\\s*)(.*?)(.&|$)", "******&"));
            LandingPageFragment landingPageFragment = (LandingPageFragment) getSupportFragmentManager().findFragmentByTag(LandingPageFragment.TAG);
            if (!isExternalLink && landingPageFragment != null) {
                if (link.getUrl().equalsIgnoreCase(landingPageFragment.getLandingUrl())) {
                    PreferenceUtil.putUserString("landing_page_url_params", decodedUrl);
                }
                runOnUiThread(() -> landingPageFragment.loadDecodedUrl(decodedUrl));
            } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("main")) {
                runOnUiThread(() -> setFragmentUrl(decodedUrl));
            } else if (link.getTarget() != null && link.getTarget().equalsIgnoreCase("csw")) {
                runOnUiThread(() -> setFragmentRoute(decodedUrl));
            } else {
                AnalyticsTracker.getInstance().trackScreen("Web Link");
                Intent webLink = new Intent(Intent.ACTION_VIEW);
                webLink.setData(Uri.parse(decodedUrl));
                Utils.startIntentSafely(webLink);
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HomeScreenActivity", e.getMessage(), e);
        }
    }

    private String getConversationTitle(MessageBean detail) {
        String jid;
        if (detail.isSender()) {
            jid =  detail.getTo();
        } else {
            jid = detail.getFrom();
        }
        if (!TextUtils.isEmpty(jid) && jid.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
            return getResources().getString(com.belrito.ucaas.beta.R.string.my_room);
        }
        Contact2 contact = null;
        if (!TextUtils.isEmpty(jid)) {
            contact = ContactsManager.getInstance().getContactByImpId(jid);
        }
        String email = null;
        String name = null;
        if (contact != null) {
            name = Utils.getContactDisplayNameSimple(contact);
        }
        if (!TextUtils.isEmpty(name)) {
            email = name;
        } else {
            email = jid;
        }
        return String.format(getString(com.belrito.ucaas.beta.R.string.others_room), email);
    }

    private void handleLocationSettings(LocationSettingsResult locationSettingsResult) {
        locationStatus = locationSettingsResult.getStatus();
        switch (locationStatus.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                Logger2.debug("HomeScreenActivity", "Location::log Device Location service is already enabled.");
                if (locationListener != null) {
                    locationListener.onToggled(locationStatus.getStatusCode() == LocationSettingsStatusCodes.SUCCESS);
                }
                break;

            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                try {
                    Logger2.debug("HomeScreenActivity", "Location::log Requesting for user action to enabled the Device Location service for balanced power accuracy.");
                    locationStatus.startResolutionForResult(this, 10010);
                } catch (IntentSender.SendIntentException ex) {
                    Logger2.errorWithCause("HomeScreenActivity", ex.getMessage(), ex);
                }
                break;

            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
            default:
                break;
        }
    }

    private void unregisterLocalReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                Logger2.debug("HomeScreenActivity", "Removed " + receiver.getClass().getName());
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger2.errorWithCause("HomeScreenActivity", "Error while unregister local receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }

    private String encodeValue(String value, boolean shouldEncode) {
        try {
            if (value == null) {
                return "";
            }
            if (shouldEncode) {
                value = Uri.encode(value, "UTF-8");
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HomeScreenActivity", e.getMessage(), e);
        }
        return value;
    }

    private void onLoginComplete(Boolean status) throws Exception {
        if (status) {
            onFastLoginSuccess();
        }
    }

    private void replaceTokenAndOpen(final String finalUrl,
                                     final String pattern, final LinkBean.Link link,
                                     final boolean isExternalLink, String authenticateToken) throws Exception {
        Logger2.debug("HomeScreenActivity", "After replace LoginToken " + finalUrl.replaceAll(pattern, "******&"));
        String url = finalUrl.replaceAll("%(\\((?i)BWToken\\))", authenticateToken);
        openLink(link, url, isExternalLink);
        cancelAwaitLoginToken();
    }

    private void unregisterSystemReceiver(BroadcastReceiver receiver) {
        if (registeredReceivers.contains(receiver)) {
            try {
                Logger2.debug("HomeScreenActivity", "Removed " + receiver.getClass().getName());
                unregisterReceiver(receiver);
            } catch (Exception e) {
                Logger2.errorWithCause("HomeScreenActivity", "Error while unregister receiver", e);
            }
            registeredReceivers.remove(receiver);
        }
    }

    private int countFragments() {
        int count = 0;

        List fragmentList = getSupportFragmentManager().getFragments();
        for (Object f : fragmentList) {
            if (f != null) {
                count++;
            }
        }
        return count;
    }

    private void updateUserName(final UserProfileData userProfileData) {
        if (userProfileData == null) {
            return;
        }
        try {
            if (!TextUtils.isEmpty(userProfileData.getFirstName()) && !TextUtils.isEmpty(userProfileData.getLastName())) {
                if (Utils.isWesternName(userProfileData.getFirstName(), userProfileData.getLastName())) {
                    menuAdapter.getPresenceHolder()
                            .setUserName(userProfileData.getLastName() +
                                    userProfileData.getFirstName());
                } else {
                    if (Utils.displayFirstNameFirst) {
                        menuAdapter.getPresenceHolder().setUserName(userProfileData.getFirstName()
                                + " " + userProfileData.getLastName());
                    } else {
                        menuAdapter.getPresenceHolder().setUserName(userProfileData.getLastName()
                                + ", " + userProfileData.getFirstName());
                    }
                }
            }
            menuAdapter.getPresenceHolder().refresh(getApplicationContext());
        } catch (Exception e) {
            Logger2.errorWithCause("HomeScreenActivity",
                    e.getMessage(), e);
        }


    }

    private void onLoginError(Throwable error) throws Exception {
        onFastLoginFailed();
    }

    private void onConfigError(Throwable error) throws Exception {
        Utils.dismissDialog();
        Logger2.errorWithCause("HomeScreenActivity", error.getMessage(), error);
        cancelAwaitLoginToken();
    }

    private void refreshAll() {
        refreshPresenceInfo(0L, true);
        refreshRecentCalls(true);
    }

    private void setOnlineStatus(final FragmentManager fragmentManager, boolean online) {
        if (fragmentManager == null) {
            return;
        }
        try {
            for (Fragment f : fragmentManager.getFragments()) {
                if (f == null) {
                    continue;
                }
                if (f.getActivity() != null && f.isAdded()) {
                    if (f instanceof BaseDialogFragment) {
                        ((BaseDialogFragment) f).setNetworkErrorVisible(online);
                    } else if (f instanceof BaseFragment) {
                        ((BaseFragment) f).onConnectionChanged(online);
                    } else if (f instanceof PhoneNumberDialogFragment) {
                        ((PhoneNumberDialogFragment) f).setNetworkErrorVisible(online);
                    } else if (f instanceof ConversationFragment) {
                        ((ConversationFragment) f).setInputEnabled(online);
                    }
                }
                if (f.isAdded()) {
                    setOnlineStatus(f.getChildFragmentManager(), online);
                }
            }
        } catch (Exception ignored) {
        }
    }

    private int getPasswordExpiryWarnDays() {
        ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        if (configDetailsBean != null) {
            return configDetailsBean.getPasswordExpiryWarnBeforeDays(getResources().getInteger(com.belrito.ucaas.beta.R.integer.passwordExpiryWarnBeforeDays));
        }
        return getResources().getInteger(com.belrito.ucaas.beta.R.integer.passwordExpiryWarnBeforeDays);
    }

    private void checkPasswordExpiry() {
        if (Utils.isNetworkConnected() && PreferenceUtil.getUserInt("LOGIN_STATUS", -1) != 101) {
            logout(false);
        }
    }

    private void onLoggedInCheck(Emitter<Boolean> subscriber) throws Exception {
        if (!appController.handleStartup(this, getIntent())) {
            subscriber.onNext(Boolean.FALSE);
        } else {
            ((IrisApp) getApplicationContext()).getDatabase();
            subscriber.onNext(Boolean.TRUE);
        }
        subscriber.onComplete();
    }

    /**
     * Update the Hamburger icon on the basis of incoming data
     */
    private void updateHamburgerIcon() {
        if (isHomeFragmentShown()) {
            Drawable drawable = null;
            if (SystemNotificationManager.getInstance().getCount() > 0) {
                Logger2.verbose("HomeScreenActivity", "Updating the Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this, com.belrito.ucaas.beta.R.drawable.drawer_with_notification);
                if (drawable != null) {
                    Utils.tintDrawableWith(((LayerDrawable) drawable).getDrawable(3), com.belrito.ucaas.beta.R.color.AppNotification);
                    Utils.tintDrawableWith(((LayerDrawable) drawable).getDrawable(1), com.belrito.ucaas.beta.R.color.PrimaryBackground);
                    Utils.tintDrawableWith(((LayerDrawable) drawable).getDrawable(0), com.belrito.ucaas.beta.R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getVoiceMailCount() > 0) {
                Logger2.verbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this, com.belrito.ucaas.beta.R.drawable.drawer_with_vm_count);
                if (drawable != null) {
                    Utils.tintDrawableWith(((LayerDrawable) drawable).getDrawable(0), com.belrito.ucaas.beta.R.color.PrimaryText);
                }
            } else if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && Utils.isFullMode() &&
                    MessageHistoryManager.getInstance().getTotalMessageCount() > 0) {
                Logger2.verbose("HomeScreenActivity", "Updating the Messages Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this, com.belrito.ucaas.beta.R.drawable.drawer_with_vm_count);
                if (drawable != null) {
                    Utils.tintDrawableWith(((LayerDrawable) drawable).getDrawable(0), com.belrito.ucaas.beta.R.color.PrimaryText);
                }
            } else if (CallingModuleManager.getInstance().getNewMissedCallsCount() > 0) {
                Logger2.verbose("HomeScreenActivity", "Updating the VM Hamburger Icon");
                drawable = (LayerDrawable) ContextCompat.getDrawable(this, com.belrito.ucaas.beta.R.drawable.drawer_with_vm_count);
                if (drawable != null) {
                    Utils.tintDrawableWith(((LayerDrawable) drawable).getDrawable(0), com.belrito.ucaas.beta.R.color.PrimaryText);
                }
            } else if (navigationIcon == null) {
                navigationIcon = ContextCompat.getDrawable(this, 2131230817);
                Utils.tintDrawableWith(navigationIcon, com.belrito.ucaas.beta.R.color.PrimaryText);
            }
            secondaryToolbar.setNavigationIcon(drawable == null ? navigationIcon : drawable);
            secondaryToolbar.setNavigationContentDescription(com.belrito.ucaas.beta.R.string.side_menu_icon);
        }
    }

    private void onSearchQuery(String query) {
        currentTitle = query;
        FragmentManager fragmentManager = getTabletFragmentManager();
        if (fragmentManager == null) {
            fragmentManager = getSplitViewFragmentManager();
        }
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        Fragment fragment =  fragmentManager.findFragmentById(com.belrito.ucaas.beta.R.id.content_frame);
        if (fragment instanceof DirectoryFragment) {
            ((DirectoryFragment) fragment).search(query);
        } else if (fragment instanceof DetailFragment) {
            ((DetailFragment) fragment).applySearchQuery(query);
        } else {
            fragment = fragmentManager.findFragmentById(com.belrito.ucaas.beta.R.id.menu_frame);
            if (fragment instanceof DetailFragment) {
                ((DetailFragment) fragment).applySearchQuery(query);
            }
        }
    }

    private void initAfterLogin() {
        XsiManager2.getInstance().setLoginState(5);
        updateOnUiThread();
        scheduleRefresh2();
        if (Utils.isMlMode()) {
            updateSliderMenu();
        }
        PermissionManager.checkUnrestrictedDataAccess(this);
    }

    private void onLoggedIn(final Bundle savedInstanceState, final long launchTime, Object loggedIn) throws Exception {
        if (((Boolean) loggedIn)) {
            boolean lDoFastLogin = LoginHelper.loggingIn.compareAndSet(false, true);
            boolean lRegisterContentObserver = false;
            if (savedInstanceState != null || lDoFastLogin) {
                lRegisterContentObserver = true;
            }
            Logger2.debug("HomeScreenActivity", "lDoFastLogin = "
                    + lDoFastLogin
                    + " lRegisterContentObserver = "
                    + lRegisterContentObserver);

            registerListeners();
            initToolbarState();
            setupLayout(null);
            initActivity(savedInstanceState, lRegisterContentObserver,
                    lDoFastLogin);
            appController.handleLaunchIntent(this,
                    getIntent());
            Log.d("======== ", "HomeScreenActivity onCreate" + (System.currentTimeMillis() - launchTime));
        }

        ((IrisApp) Utils.getContext()).getNotificationManager().cancel(1002);
    }

    private void setupLayout(View root) {
        if (root == null) {
            if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
                showPrimaryWebFragment(false);
            } else if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
                showCallsScreen(null, null);
            } else if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
                showDialpadFragment(null, null);
            } else {
                showMessages();
            }
        }
        updateEmptyStateText();
        if (getResources().getBoolean(com.belrito.ucaas.beta.R.bool.isTablet)) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            int width;
            if (Utils.isLandscapeTablet()) {
                width = displayMetrics.widthPixels / 3;
                params.width = width;
            } else {
                width = displayMetrics.widthPixels;
                if (width < 600) {
                    params.width = (int) (0.6 * width);
                } else if (width > 800) {
                    params.width = (int) (0.43 * width);
                } else {
                    params.width = (int) (0.5 * width);
                }
            }
            rootView.setLayoutParams(params);
        }
        initViews();
    }
}
