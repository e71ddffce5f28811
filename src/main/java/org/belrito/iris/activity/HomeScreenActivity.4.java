package org.belrito.iris.activity;

import app.log.Logger2;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import c.a.n;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.contacts.CallSettingsManager;
import app.contacts.DialManager;
import app.contacts.PermissionManager;
import app.contacts.SystemNotificationManager;
import app.contacts.XsiManager2;
import app.directory.HttpManager;
import app.permission.PermissionChecker;
import app.ui2.DataReceiver;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.ToolbarDialogFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity implements
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        SearchView.OnQueryTextListener,
        DataReceiver,
        ActivityCallback,
        MenuItem.OnMenuItemClickListener,
        View.OnLongClickListener,
        LeftMenuAdapter.OnMenuItemClickListener {
    private View rootView;
    private DrawerLayout drawerLayout;
    private ImageView avatarView;
    private Toolbar toolbar;
    private ContentChangeObserver contentObserver;
    private RecyclerView recyclerView;
    MenuItem searchMenuItem;
    private Timer loginTokenTimer;
    private LeftMenuAdapter menuAdapter;
    private AppInitializer appController;
    private boolean animateMenu;
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    private ArrayList<NavItem> menuItems;
    private boolean isAppBackgrounded;
    private AccessibilityManager accessibilityManager;
    private Handler handler2 = new Handler();
    private TextView titleView;
    private boolean launchPending = false;
    private Intent launchIntent;
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    private Intent guestIntent = null;

    private void callNumber2(String number) {
        Logger2.debug("DeepLink", "Calling Number " + number);
        ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        if (configDetailsBean != null && configDetailsBean.getPreviewUrlSchemeNumberToDialInDialPad()) {
            Bundle bundle = new Bundle();
            bundle.putString("NUMBER_TO_DIAL", number);
            bundle.putBoolean("AUTO_DIAL", false);
            showDialpadFragment(bundle, null);

        } else if (DialManager.getInstance().canCallNow()) {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    showNumberContextMenu(number);
                }
            });
        } else {
            DialManager.getInstance().placeCallToNumber(HomeScreenActivity.this, number, 1);
        }
    }

    private void onLoginFailure2(Throwable throwable) throws Exception {
        Logger2.verbose("HomeScreenActivity", "Either username or password is empty,so launching the LoginActivity");
        logout(false);
    }

    /**
     * Handle the vm intent
     */
    private void handleVoicemailIntent() {
        Intent intent = getIntent();
        if (intent != null && "action_voicemail".equalsIgnoreCase(intent.getAction()) && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            showVoiceMail();
        }
        intent = launchIntent == null ? getIntent() : launchIntent;
        handleIntent(intent);
    }

    /**
     * This launches the contact profile screen
     */
    private void showContactProfile(Bundle bundle) {
        Logger2.verbose("HomeScreenActivity", "Launching Contact Profile Screen");
        Fragment newFragment = new ToolbarDialogFragment();
        newFragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(newFragment, "ContactDetailDialogFragment");
        transaction.commitAllowingStateLoss();
    }

    private void registerReceiver2(BroadcastReceiver receiver, IntentFilter filter) {
        Logger2.debug("HomeScreenActivity", "Added " + receiver.getClass().getName());
        unregisterLocalReceiver(receiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        registeredReceivers.add(receiver);
    }

    private void updateCallPullMenu() {
        boolean mlIncluded = getResources().getBoolean(R.bool.callpulldisabled);
        ConfigDetailsBean configBean = Utils.getConfigBean();
        boolean callPulldisabled = !mlIncluded && (configBean == null || configBean.isCallPullEnabled());
        if (callPulldisabled && !Utils.isMlMode() && Utils.isDirectCallingAvailable(this)) {
            insertMenuItemBefore(R.array.menu_pullcall, R.array.menu_divider_2);
        } else {
            removeMenuItem(R.array.menu_pullcall, false);
        }
    }

    private boolean hasDeepLinkExtras() {
        boolean result;
        result = !TextUtils.isEmpty(getIntent().getStringExtra("msgId"));
        if (result) {
            return result;
        }
        result = false;
        String launch_type = getIntent().getStringExtra("launch-type");
        String action = getIntent().getStringExtra("launch-action");
        if ((!TextUtils.isEmpty(action) && "message".equalsIgnoreCase(action)) || (!TextUtils.isEmpty(launch_type) && ("number".equalsIgnoreCase(launch_type) || "contact".equalsIgnoreCase(launch_type)))) {
            result = true;
        } else if ("action_voicemail".equalsIgnoreCase(getIntent().getAction()) && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
            result = true;
        }
        return result;
    }

    private void handleDeepLinkIntent(Intent intent) {
        String launch_type = intent.getStringExtra("launch-type");
        List<String> recipients = intent.getStringArrayListExtra("recipients");
        String action = intent.getStringExtra("launch-action");
        if (!TextUtils.isEmpty(action) && !"call".equalsIgnoreCase(action)) {
            Logger2.debug("HomeScreenActivity", "Action not supported " + action);
        } else if (!TextUtils.isEmpty(launch_type)) {
            if (recipients != null && recipients.size() > 0) {
                final String recipient = recipients.get(0);
                if ("number".equalsIgnoreCase(launch_type)) {
                    Logger2.debug("DeepLink", "Calling Number thru deep link : number=" + recipient);
                    String number = recipient.replace(" ", "");
                    callNumber2(Utils.normalizePhoneNumber(number));
                } else {
                    Logger2.debug("DeepLink", "Calling Room thru deep link : type=" + launch_type + ", recipient=" + recipient);
                    Contact2 contact2 = ((IrisApp) getApplicationContext()).getDatabase().findContact(recipient);
                    String bridgeStr = null;
                    if (contact2 != null) {
                        if ("contact".equalsIgnoreCase(launch_type)) {
                            String number = Utils.getContactPrimaryName(contact2);
                            Logger2.debug("DeepLink", "Calling Number thru deep link : number=" + recipient);
                            callNumber2(number);
                            return;
                        } else {
                            List<ContactNumber> numbers = contact2.getNumbers();
                            if (numbers != null) {
                                for (ContactNumber number : numbers) {
                                    if (number.getType().intValue() == 3) {
                                        bridgeStr = XsiManager2.getBridgeIdFor(number.getAddress());
                                        Logger2.debug("DeepLink", "Deep link invocation. Found bridge details in DB for " + recipient + "\tBridge: " + bridgeStr + ", roomId: " + number.getPin1());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (bridgeStr == null) {
                        Utils.showProgress(HomeScreenActivity.this, "");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleDeepLink(recipient, launch_type);
                            }
                        }).start();
                    } else {
                        AnalyticsTracker.getInstance().trackCallContactRoom(null);
                        DialManager.getInstance().placeCallToDbContactWithChat(HomeScreenActivity.this, contact2, 1);
                    }
                }
            }
        } else {
            CallingModuleManager.getInstance().handleDeepLink(action, recipients);
        }
    }

    private boolean isHomeFragmentShown() {
        boolean result = true;
        DeploymentModel.TargetType targetType = getLandingPage();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (getSupportFragmentManager().getBackStackEntryCount() == 1 || countFragments() == 1 || isContentFrameEmpty()) {
            result = true;
        } else if (fragment != null) {
            if (targetType == DeploymentModel.TargetType.MESSAGING && (fragment instanceof MessageDetailsFragment)) {
                result = true;
            } else if (targetType == DeploymentModel.TargetType.RECENT_CALLS &&
                    (fragment instanceof ContactProfileFragment2 || fragment instanceof ContactProfileFragment)) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    private void handleSettingsIntent(Intent intent) {
        Logger2.debug("HomeScreenActivity", "handleSettingIntent");
        if (intent != null && ("notification_settings".equalsIgnoreCase(intent.getAction()) || "widget_settings".equalsIgnoreCase(intent.getAction()))) {
            if (intent.getAction().equalsIgnoreCase("notification_settings")) {
                AnalyticsTracker.getInstance().trackSettingsAction("Settings - Notification", "call control settings - notification");
            } else {
                AnalyticsTracker.getInstance().trackSettingsAction("Settings - Widget", "call control settings - widget");
            }
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2006);
                bundle.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", Utils.isDualPersonaEnabled());
                showCommonDialog(bundle);
            } else {
                FragmentManager fm = getSupportFragmentManager();
                Fragment settingFragment = fm.findFragmentByTag(SettingsFragment.TAG);
                boolean alreadyAddedToBackStack = settingFragment != null;
                if (alreadyAddedToBackStack) {
                    return;
                }
                FragmentTransaction ft = fm.beginTransaction();
                int enterAnimation = R.anim.slide_in_right;
                int exitAnimation = R.anim.slide_out_left;
                int popenterAnimation = R.anim.slide_in_left;
                int exitpopAnimation = R.anim.slide_out_right;

                ft.setCustomAnimations(enterAnimation, exitAnimation, popenterAnimation, exitpopAnimation);
                Fragment currentPage = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (!(currentPage instanceof DirectoryFragment)) {
                    while (fm.getBackStackEntryCount() > 1) {
                        fm.popBackStackImmediate();
                    }
                }
                settingFragment = new SettingsFragment();
                Bundle args = new Bundle();
                args.putBoolean("KEY_BUNDLE_LAUNCH_CALL_FROM", Utils.isDualPersonaEnabled());
                settingFragment.setArguments(args);
                ft.replace(R.id.content_frame, settingFragment, SettingsFragment.TAG);
                ft.addToBackStack(null);
                if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                    searchMenuItem.collapseActionView();
                }
                ft.commitAllowingStateLoss();
            }
        }
    }

    private void handleStartIntent() {
        Intent intent = getIntent();
        handleSettingsIntent(intent);
    }

    /**
     * When the call pull check is set, updates the slider's call pull state and drops the call
     * pull item if no feature access code was found; otherwise passes the code on.
     */
    private n removeMenuAndGetPullCall(final boolean isInListError,
                                      FeatureAccessCode featureAccessCodeList) throws Exception {
        n observable;
        if (isInListError) {
            if (menuAdapter != null) {
                menuAdapter.setCallPullDisabled(featureAccessCodeList == null);
                refreshSliderUi();
            }
            if (featureAccessCodeList == null) {
                NavItem navItem = readSliderItem(getApplicationContext(), R.array.menu_pullcall);
                if (menuItems != null)
                    menuItems.remove(navItem);
            }
            observable = c.a.k.s();
        } else {
            observable = c.a.k.D(featureAccessCodeList);
        }
        return observable;
    }

    private void handleLaunchLogin(Bundle savedInstanceState) {
        boolean launchLogin = getIntent().getBooleanExtra("launch_login", false);
        if (!launchLogin) {
            animateMenu = true;
            checkPhoneNumber();
            return;
        } else {
            animateMenu = true;
            PermissionManager.requestManifestPermissions(HomeScreenActivity.this, () -> onPermissionGranted());
            if (savedInstanceState == null && getIntent().hasExtra("launch_bwks")) {
                String bwksSetup = getIntent().getStringExtra("launch_bwks");
                getIntent().removeExtra("launch_bwks");
                if ("auto_config_bwks_number".equals(bwksSetup)) {
                    animateMenu = false;
                    launchAutoConfigBwks(true);
                } else if ("phone_number".equals(bwksSetup)) {
                    animateMenu = false;
                    showPhoneNumberScreen();
                } else {
                    String normalizedPhoneNumber = PreferenceUtil.getPhoneNumber(null);
                    CallSettings.getInstance().setOwnPhoneNumber(normalizedPhoneNumber);
                    CallSettingsManager.getInstance().notifyDialingChange();
                    PermissionManager.checkUnrestrictedDataAccess(HomeScreenActivity.this);
                    Logger2.debug("AutomaticUpdateCheck", "From - login" +
                            " - number already added to bwks");
                    CallSettingsManager.getInstance().refreshCallOptionsIfNeeded();
                }
            }
        }
        handleIntent(getIntent());
    }

    private void setupHome() {
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            updateRoomButtons();
        }
        refreshRecentCalls(false);
        updateSliderMenu();
        recyclerView.setAdapter(menuAdapter);
        CallingModuleManager.getInstance().refreshVoiceMailsIfStale(TimeUnit.HOURS.toMillis(1));
        setToolbarNavigation(true, this, -1);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            private void refreshFragmentMenu() {
                refreshMenuFragment();
            }

            @Override
            public void onBackStackChanged() {
                if (!isAppBackgrounded) {
                    Fragment newFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (isContentFrameEmpty()) {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        Fragment menuFragment = fragmentManager.findFragmentById(R.id.menu_frame);
                        updateToolbarForFragment(menuFragment);
                    } else {
                        updateToolbarForFragment(newFragment);
                        updateTitleSize((TextView) toolbar.findViewById(R.id.toolbar_subtitle), (TextView) toolbar.findViewById(R.id.toolbar_title));
                    }
                    Logger2.debug("HomeScreenActivity", "onBackStackChange " + newFragment);
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshFragmentMenu();
                        }
                    });
                }
            }
        });
    }

    /**
     * Remove a menu item from the slider menu
     *
     * @param menuId resource id for the menu item as defined in the array xml.
     */
    private void removeMenuItem(int menuId, boolean isActive) {
        NavItem navItem = readSliderItem(this, menuId);
        if (menuItems != null && menuItems.contains(navItem)) {
            menuItems.remove(navItem);
            refreshSliderUi();
        }
    }

    private void hideView(int id) {
        ViewGroup menuView = toolbar;
        if (menuView != null) {
            View view = menuView.findViewById(id);
            if (view != null) {
                view.setVisibility(View.GONE);
            }
        }
    }

    private n dialPullCall(final boolean isInListError, FeatureAccessCode featureAccessCodeList) throws Exception {

        if (!isInListError) {
            if (featureAccessCodeList == null || TextUtils.isEmpty(featureAccessCodeList.getCode())) {
                String error = getString(R.string.pull_call_error);
                showMessageDialog(getString(R.string.error), error);
            } else {
                AnalyticsTracker.getInstance().trackCallPull(null);
                DialManager.getInstance().setPullCallNumber(PhoneNumberUtils.stripSeparators(featureAccessCodeList.getCode()));
                DialManager.getInstance().placeCallToNumber(this, PhoneNumberUtils.stripSeparators(featureAccessCodeList.getCode()), 1);
            }
        }
        return c.a.k.s();
    }

    private void updateVoicemailMenu() {
        if (!Utils.isVoicemailAvailable()) {
            removeMenuItem(R.array.menu_voicemail, false);
        }
    }

    private void checkPasswordExpiry2() {
        if (Utils.isPasswordMenuEnabled()) {
            UserProfileData userProfileData = XsiManager2.getInstance().getUserProfileData();
            if (userProfileData != null) {
                String pwdExpiryDays = userProfileData.getPasswordExpiresDays();
                if (TextUtils.isEmpty(pwdExpiryDays)) {
                    return;
                }
                long expiryDays = Utils.parseTimeMillis(pwdExpiryDays);
                long expiryWarnDays = getPasswordExpiryWarnDays();
                Logger2.debug("HomeScreenActivity", "Checking the Password expiry to show the dialog asking the user to update the password. [ExpiryDays:" + pwdExpiryDays + "]");
                if (expiryDays > 0 && expiryDays <= expiryWarnDays) {
                    long diff = PreferenceUtil.getInstance().getPasswordDialogTime(HttpManager.getInstance().getUserJid());
                    if (System.currentTimeMillis() >= diff + 86400000L) {
                        Logger2.debug("HomeScreenActivity", "Displaying Password Expiry dialog");
                        Utils.showPasswordExpiry(this, expiryDays);
                    }
                } else if (expiryDays <= 0) {
                    Logger2.debug("HomeScreenActivity", "Launching the Update Password page since the password was already expired." + "" + "[ExpiryDays:" + pwdExpiryDays + "]");
                    LoginHelper.showProgress(this);
                }
            } else {
                Logger2.debug("HomeScreenActivity", "User profile Data is null, skipping expiry check");
                if (PreferenceUtil.getUserBoolean("connect.app.SIGN_OUT", false)) {
                    PreferenceUtil.putUserBoolean("connect.app.SIGN_OUT", false);
                    logout(false);
                }
            }
        }
    }

    private void initActivity(Bundle bundle, final boolean isContentObserverUnRegistered, final boolean isAlternateContentFrom) {
        Logger2.debug("HomeScreenActivity", "HomeScreenActivity onCreate()");
        IntentFilter signOutFilter = new IntentFilter();
        signOutFilter.addAction("connect.app.SIGN_OUT");
        signOutFilter.addAction("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED");
        signOutFilter.addAction("connect.message.UPDATE_UNREAD_COUNT");
        registerReceiver2(signOutReceiver, new IntentFilter(signOutFilter));
        registerTrackedReceiver(dataSaverReceiver, new IntentFilter(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
        if (isFinishing()) {
            return;
        }
        contentObserver = new ContentChangeObserver(new Handler());
        // handle the intent
        Intent intent = getIntent();
        if (intent != null) {
            if ("action_voice_call".equalsIgnoreCase(intent.getAction())) {
                handleCallingIntent(intent);
            } else if (intent.hasExtra("mucgcjoin")) {
                guestIntent = intent;
            }
        }

        if (Utils.isAlwaysFinishActivities(this)) {
            Logger2.verbose("HomeScreenActivity", "Developer option with Always finish activity is enabled");
            while(getSupportFragmentManager().getBackStackEntryCount() > 1) {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        appController.getCredentialsObservable().Q(c.a.c0.a_2.c()).F(c.a.v.b.a_2.c()).N(
                credentials -> continueLogin(isContentObserverUnRegistered, isAlternateContentFrom, credentials),
                error -> onLoginFailure2(error));
        handleLaunchLogin(bundle);
        registerReceiver2(doNotDisturbReceiver, new IntentFilter(getString(R.string.call_fwd_donotdisturb)));
        registerReceiver2(gcmReceiver, new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
        buildGoogleApiClient();
        registerReceiver2(errorReceiver, new IntentFilter(getString(R.string.ucaas_error)));
        if (intent != null && (!"action_voice_call".equalsIgnoreCase(intent.getAction()))) {
            handleCallingIntent(intent);
        }
        accessibilityManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);

        if (PermissionChecker.hasContactPermissions()) {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
        }
        handler2.post(new Runnable() {
            @Override
            public void run() {
                handleStartIntent();
            }
        });
    }

    private void attachListener() {
        SystemNotificationManager.getInstance().registerListener(this);
    }

    private boolean isBackStackAt(int initialpos, FragmentManager fm) {
        if (fm.getBackStackEntryCount() > initialpos) {
            Fragment fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(initialpos).getName());
            return isFullScreenFragment(fragment);
        }
        return false;
    }

    private boolean startTimerIfNeeded() {
        if (loginTokenTimer == null) {
            awaitLoginToken();
            return true;
        }
        return false;
    }
}
