package org.belrito.iris.activity;

import app.call.impl.CallingModuleManager;
import app.config.parser.ServiceSettings2;
import app.contacts.CallSettingsManager;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.MUCManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.XsiManager2;
import app.chat.callback.ScfModuleManager;
import app.log.Logger2;
import app.permission.PermissionChecker;
import app.ui2.DataReceiver;
import app.xsi.contact.Contact2;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.ucaas.beta.R;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.util.LoginHelper;
import org.belrito.iris.util.RefreshUtil;
import org.belrito.iris.util.RootChecker;
import org.belrito.iris.util.Utils;

/**
 * Homescreen activity.
 */
public class HomeScreenActivity extends BaseIrisActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SearchView.OnQueryTextListener, DataReceiver, ActivityCallback, MenuItem.OnMenuItemClickListener,
        View.OnLongClickListener, LeftMenuAdapter.MenuEntryListener {
    private ContentChangeObserver contentObserver;
    private AppInitializer appController;
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
    // Views
    private Toolbar toolbar;
    MenuItem searchMenuItem;
    private DrawerLayout drawerLayout;
    private GoogleApiClient googleApiClient;
    private TextView titleView;
    private TextView notificationCountText;
    private NetworkChangeReceiver connectivityReceiver = new NetworkChangeReceiver();
    // When set, options menu selections are not handled here.
    private boolean fragmentHandlesMenus = false;
    private boolean isAppBackgrounded;
    private Handler handler2 = new Handler();
    private PresenceManager.PresenceNotification presenceListener = presence -> {
        onPresenceChanged(presence);
    };
    private Runnable refreshRunnable = () -> {
        RefreshUtil.refresh(XsiManager2.getInstance().getAppName());
    };
    /**
     * A task that is scheduled to run later and syncs the contacts.
     */
    private Runnable deferredUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Only sync while the app is in the foreground.
            if (!isAppBackgrounded) {
                ContactsManager.getInstance().startSync();
            }
        }
    };
    private boolean deferLaunch;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                postMainFragmentRefresh();
                break;
            case R.id.more:
            case R.id.notificationPanel:
                postMainFragmentRefresh();
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.sliderNotificationPanel:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                startActivityForResult(new Intent(this, SystemNotificationsActivity.class), 10020);
                break;
            case R.id.callRoomId:
                drawerLayout.closeDrawers();
                refreshUmsSession();
                Contact2 ownContact = ContactsManager.getInstance().getOwnContactInfo();
                if (DialManager.getInstance().canCallContact(ownContact)) {
                    registerForContextMenu(v);
                    openContextMenu(v);
                    unregisterForContextMenu(v);
                } else {
                    DialManager.getInstance().placeCallResolved(this, ownContact, 1);
                }
                break;
            case R.id.shortcut_pull_call_layout:
                drawerLayout.closeDrawers();
                checkPullCall(false);
                break;
            case R.id.shortcut_more_layout:
                Logger2.debug("HomeScreenActivity", "Onclick of More");
                drawerLayout.closeDrawers();
                registerForContextMenu(v);
                openContextMenu(v);
                unregisterForContextMenu(v);
                break;
            case R.id.call_progress_bar:
                if (CallingModuleManager.getInstance().isCallInProgress()) {
                    CallingModuleManager.getInstance().showCallScreen();
                }
                break;
            case R.id.presence_container:
                if (NetworkState.getInstance().isNetworkConnected(this) && Utils.isPresenceSupported()) {
                    showTabFragment();
                } else {
                    launchUserProfile();
                }
                break;
            case R.id.joinRoomId:
                drawerLayout.closeDrawers();
                refreshUmsSession();
                joinRoomFromSideMenu();
                break;
            case R.id.slider_header:
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                launchUserProfile();
                break;
            case R.id.toolbar_cancel:
                popBackStack2(false);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(!getDialogManager().isReady()) return;
        Logger2.debug("HomeScreenActivity", "{=} on configuration changed");
        Fragment menuFragment = null, contentFragment = null;
        boolean modeChanged = Utils.toggleDarkModeIfNeeded();
        // Reload the layout if Dark/Light mode was toggled.
        if (modeChanged) {
            applyAppearanceMode();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (menuFragment != null) {
                ft.detach(menuFragment);
            }
            if (contentFragment != null) {
                ft.detach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            // reload the layout from the appropriate folder
            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupLayout(getWindow().getDecorView().getRootView());
            setupToolbar();
            ft = getSupportFragmentManager().beginTransaction();
            if (menuFragment != null) {
                ft.attach(menuFragment);
            }
            if (contentFragment != null) {
                ft.attach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            if (CallingModuleManager.getInstance().isCallInProgress()) {
                CallingModuleManager.getInstance().removeCallFragment();
                updateCallProgressVisibility();
            }
            refreshPhoneNumberFragment(getSupportFragmentManager());
        }
        boolean isTabletOrVXT = (getResources().getBoolean(R.bool.isTablet) || Utils.isArcDevice());
        if (!isTabletOrVXT) {
            runOnHandler(this::refreshContentFragment);
        }
        // Rebuild the landing page and return.
        else if (getDialogManager().isLandingPageOutdated()) {
            Logger2.debug("HomeScreenActivity", "configuration changed & updating landing page");
            // Clear the back stack if necessary.
            while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStackImmediate();
            }
            getDialogManager().setLandingPageOutdated(false);
            // reload the layout from the appropriate folder
            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupLayout(getWindow().getDecorView().getRootView());
            setupToolbar();
            return;
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            menuFragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            contentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            ft.detach(menuFragment);
            if (contentFragment != null) {
                ft.detach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            // reload the layout from the appropriate folder
            setContentView(R.layout.activity_home);
            getUiControls(null);
            setupLayout(getWindow().getDecorView().getRootView());
            setupToolbar();
            ft = getSupportFragmentManager().beginTransaction();
            ft.attach(menuFragment);
            // on landscape tablet, content fragment should be attached
            if (contentFragment != null && (Utils.isLandscapeTablet() || isCommonDialogHidden())) {
                ft.attach(contentFragment);
            }
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
            if (CallingModuleManager.getInstance().isCallInProgress()) {
                updateCallProgressVisibility();
            }
            // hide content frame for landscape webView
            if ((getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) && Utils.isLandscapeTablet()) {
                findViewById(R.id.content_frame).setVisibility(View.GONE);
                findViewById(R.id.content_tool_bar).setVisibility(View.GONE);
            }
            // Re-apply the dial pad styling on tablets.
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager tabletFragmentManager = getTabletFragmentManager();
                Fragment dialPadFragment = null;
                if(tabletFragmentManager != null) {
                    dialPadFragment = tabletFragmentManager.findFragmentByTag(DialPadFragment.TAG);
                }
                if (dialPadFragment != null && dialPadFragment.getView() != null && dialPadFragment.isVisible()) {
                    Utils.styleDialPadButtons(this, dialPadFragment.getView());
                }
            }
            // clear the back stack after toggling orientation
            clearBackStack();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Logger2.verbose("HomeScreenActivity", "Google API Client On Connected");
        PresenceManager2.getInstance().initLocation(googleApiClient);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result) {
        Logger2.verbose("HomeScreenActivity", "Google API Client On Failed");
        if(!isFinishing()){
            Dialog errorDialog = null;
            errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0);
            if (errorDialog != null) {
                errorDialog.show();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger2.verbose("HomeScreenActivity", "Google API Client On Suspended");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean lDoFastLogin = false, lRegisterContentObserver;
        long currentTimeMillis = System.currentTimeMillis();
        Logger2.debug("HomeScreenActivity","=============== Starting Homescreen activity "+System.currentTimeMillis());
        Log.d("======== ","HomeScreenActivity onCreate"+(System.currentTimeMillis()-currentTimeMillis));
        super.initWithLayoutNoControls(R.layout.activity_home,savedInstanceState);
        Logger2.debug("HomeScreenActivity", "onCreate");
        applyStatusBarColor(R.color.PrimaryBackground);
        if (savedInstanceState == null && getResources().getBoolean(R.bool.should_prevent_running_on_rooted_device) && RootChecker.isRooted()) {
            Toast.makeText(this, getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        appController = ((IrisApp) getApplicationContext()).getAppController();
        // Logic to determine if it's a logout request
        if ("action_logout".equals(getIntent().getAction()) || "action_de_register".equals(getIntent().getAction())) {
            logout(false);
            finish();
        } else {
            getUiControls(null);
            if (!getIntent().hasExtra("launch_login")) {
                // Check the login state in the background, then continue on the main thread.
                c.a.k.l(this::checkLoginState)
                        .Q(c.a.c0.a_2.a())
                        .F(c.a.v.b.a_2.c())
                        .M(loggedIn -> onLoggedIn(savedInstanceState, currentTimeMillis, loggedIn));
            }
            else{
                // prevent 2 fast login tasks from running in parallel
                lDoFastLogin = LoginHelper.loggingIn.compareAndSet(false, true);
                lRegisterContentObserver = (savedInstanceState != null) || lDoFastLogin;
                Logger2.debug("HomeScreenActivity", "lDoFastLogin = " + lDoFastLogin + " lRegisterContentObserver = " + lRegisterContentObserver);
                registerListeners();
                setupToolbar();
                setupLayout(null);
                initActivity(savedInstanceState,lRegisterContentObserver, lDoFastLogin);
                scheduleRefresh3();
                handleIntent(getIntent());
                postDelayedUpdate();
                Log.d("======== ","HomeScreenActivity onCreate"+(System.currentTimeMillis()-currentTimeMillis));
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
        if (settings.isRoomsEnabled()) {
            if (v.getId() == R.id.shortcut_more_layout) {
                inflater.inflate(R.menu.send_meeting_invite_menu, menu);
                if (!TextUtils.isEmpty(settings.getGuestClientUri())) {
                    menu.findItem(R.id.copyGuestJoinLink).setVisible(true);
                } else {
                    menu.findItem(R.id.copyGuestJoinLink).setVisible(false);
                }
            }
        }
        if (v.getId() == R.id.callRoomId || (v instanceof WebView) ||
                v.getId() == R.id.slider) {
            inflater.inflate(R.menu.dialing_service_menu, menu);
        }
        String callingNumber = null;
        if (v.getId() == R.id.slider) {
            callingNumber = (String) v.getTag(R.id.data);
        }
        for (int index = 0, count = menu.size(); index < count; index++) {
            menu.getItem(index).setOnMenuItemClickListener(this);
            if (!TextUtils.isEmpty(callingNumber)) {
                Intent intent = new Intent();
                intent.putExtra("callingNumber", callingNumber);
                menu.getItem(index).setIntent(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        setupSearchMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        Logger2.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Started");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (handler2.hasCallbacks(deferredUpdateTask)) {
                    handler2.removeCallbacks(deferredUpdateTask);
                }
            } else {
                handler2.removeCallbacks(deferredUpdateTask);
            }
        } catch (Exception e) {
        }
        if(CallingModuleManager.isInitialized()){
            CallingModuleManager.getInstance().onSignOut(isAppBackgrounded);
        }
        super.onDestroy();
        cancelPending(refreshRunnable);
        Logger2.debug("HomeScreenActivity", "HomeScreenActivity onDestroy Completed");
        try {
            if (contentObserver != null) {
                if (PermissionChecker.hasContactPermissions()) {
                    this.getContentResolver().unregisterContentObserver(contentObserver);
                }
                CallSettingsManager.getInstance().unregisterObserver(contentObserver);
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HomeScreenActivity", "Error while unregister observer", e);
        }
        unregisterLocalReceiver(gcmReceiver);
        unregisterLocalReceiver(doNotDisturbReceiver);
        unregisterLocalReceiver(errorReceiver);
        unregisterLocalReceiver(signOutReceiver);
        unregisterSystemReceiver(dataSaverReceiver);
        unregisterSystemReceiver(connectivityReceiver);
        if (clipboardListener != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Consume the menu key so the default handling does not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toolbar.showOverflowMenu();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.shortcut_call_room_layout || view.getId() == R.id.callRoomId) {
            drawerLayout.closeDrawers();
            Contact2 ownContact = ContactsManager.getInstance().getOwnContactInfo();
            DialManager.getInstance().placeCallResolved(this, ownContact, 4097);
            return true;
        }
        return false;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        String number = null;
        Intent intent = item.getIntent();
        if (intent != null && intent.hasExtra("callingNumber")) {
            number = intent.getStringExtra("callingNumber");
        }
        switch (item.getItemId()) {
            case R.id.copyMyRoomInvitation: {
                Logger2.debug("HomeScreenActivity", "Onclick of Copy My Room Invitation");
                String message = MUCManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(message)) {
                    Utils.copyToClipboard(this, message);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.copyGuestJoinLink: {
                Logger2.debug("HomeScreenActivity", "Onclick of Copy Guest Join Link");
                String message = MUCManager.getInstance().buildGuestLink();
                if (!TextUtils.isEmpty(message)) {
                    Utils.copyToClipboard(this, message);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.emailMyRoomInvitation: {
                Logger2.debug("HomeScreenActivity", "Onclick of Email My Room Invitation");
                String body = MUCManager.getInstance().buildInvitationText();
                if (!TextUtils.isEmpty(body)) {
                    Utils.sendZipByEmail(HomeScreenActivity.this, String.format(getString(R.string.myroom_invitation_subject), getString(R.string.app_full_name)), body, null, null);
                } else {
                    Toast.makeText(this, getString(R.string.unable_to_process), Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.voice_call: {
                Logger2.debug("HomeScreenActivity", "Establishing voice call");
                if (!TextUtils.isEmpty(number)) {
                    DialManager.getInstance().placeCallToNumber(this, number, 1);
                } else {
                    Contact2 ownContact = ContactsManager.getInstance().getOwnContactInfo();
                    DialManager.getInstance().placeCallResolved(this, ownContact, 1);
                }
                break;
            }
            case R.id.video_call: {
                Logger2.debug("HomeScreenActivity", "Establishing video call");
                if (!TextUtils.isEmpty(number)) {
                    DialManager.getInstance().placeCallToNumber(this, number, 2);
                } else {
                    Contact2 ownContact = ContactsManager.getInstance().getOwnContactInfo();
                    DialManager.getInstance().placeCallResolved(this, ownContact, 2);
                }
                break;
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (isFinishing()) {
            Logger2.debug("HomeScreenActivity", "Activity is finishing...");
            return;
        }
        Logger2.debug("HomeScreenActivity", "onNewIntent called " + intent.getAction());
        if (drawerLayout != null) {
            drawerLayout.closeDrawers();
        }
        // Logic to determine if it's a logout request
        if ("action_logout".equals(getIntent().getAction()) || "action_de_register".equals(getIntent().getAction())) {
            logout(false);
            // finish the activity if it's logout intent
            if ("action_logout".equals(getIntent().getAction())) {
                finish();
            }
        } else {
            appController.handleLaunchIntent(this, intent);
            MUCManager.getInstance().handleIntent(this, intent);
            handleCallingIntent(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (fragmentHandlesMenus) {
            return false;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        if (Utils.isPresenceActive()) {
            ScfModuleManager.getInstance().setPresenceListener(presenceListener);
        }
        if(CallingModuleManager.isInitialized()){
            CallingModuleManager.getInstance().getCallUiHelper(this).pause();
        }
        super.onPause();
        DialManager.getInstance().clearProgressDialog();
        deferLaunch = true;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        handler2.post(this::performResumeActions);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        searchMenuItem = menu.findItem(R.id.action_search);
        return super.onPrepareOptionsMenu(menu);
    }

}
