package org.belrito.iris.activity;

import app.log.Logger2;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import c.a.v.b.a_2;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.Call;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.contacts.ContactsSyncManager;
import app.directory.HttpManager;
import app.ui2.DataReceiver;
import app.contacts.XsiManager2;
import app.voicemail.VoiceMailFragment;
import app.xsi.contact.Contact2;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.LandingPageFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.util.SessionUtils;
import org.belrito.iris.util.Utils;
import org.belrito.iris.util.DynamicBranding;

// Home screen activity: drawer menu handling, launching and switching fragments,
// deep links, and refreshing the user avatar and profile.
public class HomeScreenActivity extends BaseIrisActivity implements MenuItem.OnMenuItemClickListener,
        LeftMenuAdapter.OnMenuItemClickListener, DataReceiver, ActivityCallback, View.OnClickListener,
        View.OnLongClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SearchView.OnQueryTextListener {

    private ArrayList<NavItem> menuItems;
    private DrawerLayout drawerLayout;
    private RecyclerView recyclerView;
    private Handler handler = new Handler();
    private RelativeLayout bottomPanel;
    private boolean deferLaunch;
    private Drawable navigationIcon;
    private SlideSwitchListener checkedChangeListener;
    private View rootView;
    private Toolbar secondaryToolbar;
    private Toolbar toolbar;
    private boolean animateMenu;
    private RelativeLayout roomActionsLayout;
    private TextView emptyStateView;
    private TextView joinRoomText;
    private TextView callRoomText;
    private GoogleApiClient googleApiClient;
    MenuItem searchMenuItem;
    private ViewGroup callProgressBar;
    private LeftMenuAdapter menuAdapter;
    private Runnable applySessionTask = () -> SessionUtils.applySession(XsiManager2.getInstance().getSession());
    // Runs a sync unless the app went to the background in the meantime
    private Runnable deferredUpdateTask = new Runnable() {
        @Override
        public void run() {
            if (!HomeScreenActivity.this.isAppBackgrounded) {
                ContactsSyncManager.getInstance().syncNow();
            }
        }
    };

    public void postDelayedUpdate() {
        handler.postDelayed(deferredUpdateTask, 20000L);
    }

    @Override
    public void onCallStateChanged(Call p0, boolean b) {
        if (CallingModuleManager.getInstance().isCallScreenShown()) {
            CallingModuleManager.getInstance().refreshCallScreen();
        }
    }

    @Override
    public void onLeftMenuItemClick(int position) {
        View itemView = recyclerView.getChildAt(position);
        if (position == 0) {
            return;
        }
        if (position == RecyclerView.NO_POSITION || menuItems == null || menuItems.size() <= 0) return;
        final NavItem leftMenuItem = menuItems.get(position);
        NavItem item = menuItems.get(position);

        if (!item.isEnabled()) {
            return;
        }
        if (item.getId() == getResources().getInteger(R.integer.menu_use_voip)) {
            if (checkedChangeListener != null) {
                checkedChangeListener.setOutgoingCallOption(leftMenuItem, !leftMenuItem.isSelected());
                return;
            } else {
                View view = itemView.findViewById(R.id.slideswitch);
                if (view != null) {
                    Rect touchFrame = new Rect();
                    view.getHitRect(touchFrame);
                    return;
                }
            }
        }
        if (item.getId() == getResources().getInteger(R.integer.menu_divider_apps_id))
            return;
        drawerLayout.closeDrawers();
        if (position < 0)
            return;
        final int currentItemId = menuItems.get(position).getId();
        if (getResources().getBoolean(R.bool.isTablet) && isFullScreenFragmentId(currentItemId)) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", currentItemId);
            bundle.putInt("position", position);
            showCommonDialog(bundle); // For Fullscreen dialog in Tablet
        } else {
            launchFragment(position, currentItemId, null, null);
        }
    }

    public void resetActiveSelection() {
        HttpManager.getInstance().setActiveSelection(null);
    }

    public void refreshSettingsFragment() {
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
        if (fragment != null) {
            fragment.refreshSettings();
        }
    }

    @Override
    public void onHomeRequested() {
        runOnHandler(() -> {
            routeToHomeFragment();
        });
    }

    public void launchMessageScreen(Bundle bundle, FragmentManager fragmentManager) {
        if (!deferLaunch) {
            if (getResources().getBoolean(R.bool.isTablet) && getLandingPage() != DeploymentModel.TargetType.MESSAGING) {
                SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
                if (fragment == null || fragment.isTagAvailable(ContactListFragment.TAG)) {
                    Bundle splitViewBundle = new Bundle();
                    splitViewBundle.putBundle("details", bundle);
                    splitViewBundle.putInt("fragmentId", 2008);
                    launchSplitView(splitViewBundle);
                    return;
                } else if (bundle.getInt("fragmentId", -1) == -1) {
                    bundle.putInt("fragmentId", 2009);
                    launchSplitView(bundle);
                    return;
                }
            }
            if (null == fragmentManager)
                fragmentManager = getSupportFragmentManager();
            final ContactListFragment parentContainer = (ContactListFragment) fragmentManager.findFragmentByTag(ContactListFragment.TAG);
            if (parentContainer != null) {
                parentContainer.resetSelection(true);
            }
            try {
                fragmentManager.popBackStack(MessageDetailsFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (IllegalStateException ise) {
                //Do nothing just navigate back
            }
            if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            MessageDetailsFragment messageDetailsFragment = new MessageDetailsFragment();
            messageDetailsFragment.setArguments(bundle);
            if (!getResources().getBoolean(R.bool.isTablet))
                popBackStackExceptCurrent();
            fragmentTransaction.replace(R.id.content_frame, messageDetailsFragment, MessageDetailsFragment.TAG);
            fragmentTransaction.addToBackStack(MessageDetailsFragment.TAG);
            fragmentTransaction.commitAllowingStateLoss();
            if (getResources().getBoolean(R.bool.isTablet) && bundle.getBoolean("remove_view", false)) {
                BaseDialogFragment dialogFragment = (CommonDialogFragment) getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
                if (dialogFragment != null) {
                    dialogFragment.dismiss();
                }
            }
        } else {
            Logger2.debug("HomeScreenActivity", "Can't launch app is in background");
        }
    }

    public void postUpdateOnUiThread() {
        runOnUiThread(this::onResumeRefresh);
    }

    private Timer loginTokenTimer;

    public void awaitLoginToken() {
        Logger2.debug("HomeScreenActivity", "awaitLoginToken...");
        cancelAwaitLoginToken();
        loginTokenTimer = new Timer();
        loginTokenTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.debug("HomeScreenActivity", "LoginToken wait time out");
                loginTokenTimer = null;
            }
        }, 20000L);
    }

    public String getCurrentWindowId() {
        String windowId = null;
        FragmentManager fm = getSplitViewFragmentManager();
        if (null == fm) {
            fm = getSupportFragmentManager();
        }
        MessageDetailsFragment messageDetailsFragment = (MessageDetailsFragment) fm.findFragmentByTag(MessageDetailsFragment.TAG);
        if (messageDetailsFragment != null) {
            Message message = messageDetailsFragment.getMessage();
            if (message != null) {
                windowId = message.getWindowId();
            }
        }
        return windowId;
    }

    public void launchConferenceParticipants(Bundle bundle, FragmentManager fragmentManager) {
        Logger2.verbose("HomeScreenActivity", "Launching Conference Participant Fragment");
        ConferenceParticipantsFragment callParticipantsFragment = new ConferenceParticipantsFragment();
        callParticipantsFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction;
        if (fragmentManager == null) {
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
        } else {
            fragmentTransaction = fragmentManager.beginTransaction();
        }
        fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_right,   // enter
                R.anim.slide_out_left,  // exit
                R.anim.slide_in_left,   // popEnter
                R.anim.slide_out_right); // popExit
        fragmentTransaction.replace(R.id.content_frame, callParticipantsFragment, ConferenceParticipantsFragment.TAG);
        fragmentTransaction.addToBackStack(ConferenceParticipantsFragment.TAG);
        fragmentTransaction.commitAllowingStateLoss();
    }

    public void refreshFragmentsAfterDialog(boolean refreshLandingPage) {
        if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
            Fragment landingPage = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
            if ((landingPage instanceof LandingPageFragment) && (getSupportFragmentManager().getBackStackEntryCount() == 1 ||
                    refreshLandingPage)) {
                ((LandingPageFragment) landingPage).refreshOnFocusIfIdle();
            }
        }

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f instanceof VoiceMailFragment) {
            ((VoiceMailFragment) f).reloadVoiceMails();
        }
    }

    @Override
    public void onShowCallLog() {
        if (Utils.isCallHistoryOrPresence()) {
            Logger2.verbose("HomeScreenActivity", "Show call log Tab");
            CallingModuleManager.getInstance().removeCallFragment();
            showCallsScreen(null, null);
        }
    }

    protected synchronized void buildGoogleApiClient() {
        if (googleApiClient == null) {
            Logger2.verbose("HomeScreenActivity", "Building Google API Client for GCM");
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    public void showParticipantList(Vector<Contact2> remoteContactInfosList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("participantlist", remoteContactInfosList);
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putInt("fragmentId", 2012);
            showCommonDialog(bundle);
        } else {
            CallingModuleManager.getInstance().removeCallFragment();
            launchConferenceParticipants(bundle, null);
        }
    }

    @Override
    public void onShowXsiCall() {
        Logger2.verbose("HomeScreenActivity", "Show Xsi Call");
        new Handler().post(() -> {
            CallingModuleManager.getInstance().showCallDialogForced();
        });
    }

    public boolean hasNonMessagingTarget() {
        return animateMenu || getLandingPage() != DeploymentModel.TargetType.MESSAGING;
    }

    @Override
    public void getUiControls(View rootView) {
        this.drawerLayout = findViewById(R.id.DrawerLayout);
        this.secondaryToolbar = findViewById(R.id.menu_tool_bar);
        this.toolbar = findViewById(R.id.content_tool_bar);
        this.bottomPanel = findViewById(R.id.network_error_bar);
        this.rootView = findViewById(R.id.slider);
        this.recyclerView = findViewById(R.id.RecyclerView);
        this.callProgressBar = findViewById(R.id.call_progress_bar);

        this.navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_menu);
        Utils.tintDrawableWith(navigationIcon, R.color.PrimaryText);

        this.secondaryToolbar.setBackgroundColor(DynamicBranding.getBrandedColor(HomeScreenActivity.this, R.color.PrimaryBackground));
        this.secondaryToolbar.setNavigationIcon(navigationIcon);

        this.toolbar.setBackgroundColor(DynamicBranding.getBrandedColor(HomeScreenActivity.this, R.color.PrimaryBackground));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        this.callRoomText = findViewById(R.id.callRoomId);
        callRoomText.setOnClickListener(this);
        callRoomText.setTextColor(DynamicBranding.getBrandedColor(HomeScreenActivity.this, R.color.TertiaryBackground));
        this.joinRoomText = findViewById(R.id.joinRoomId);
        joinRoomText.setOnClickListener(this);
        joinRoomText.setTextColor(DynamicBranding.getBrandedColor(HomeScreenActivity.this, R.color.TertiaryBackground));
        this.roomActionsLayout = findViewById(R.id.rooms_layout_root);
        this.emptyStateView = findViewById(R.id.no_item_selected);
        this.emptyStateView.setTextColor(DynamicBranding.getBrandedColor(HomeScreenActivity.this, R.color.DimmedText));
        this.emptyStateView.setBackgroundColor(DynamicBranding.getBrandedColor(HomeScreenActivity.this, R.color.ContentBackground));
    }

    public void openContactFromBundle(Bundle bundle) {
        if (bundle != null) {
            String extraContactId = bundle.getString("contactId");
            if (HttpManager.getInstance().getUserJid().equalsIgnoreCase(extraContactId)) {
                launchUserProfile();
            } else {
                bundle.putBoolean("nativeContact", false);
                if (bundle.getBoolean("contentView", false)) {
                    if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS) {
                        bundle.putInt("fragmentId", 2010);
                        showCommonDialog(bundle);
                    } else {
                        launchContactProfile(bundle, null);
                    }
                } else {
                    showContactProfile(bundle);
                }
            }
        }
    }

    public void refreshContentFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (f != null && !(f instanceof DirectoryFragment)) {
            updateToolbarForFragment(f);
        }
        updateSliderMenu();
    }

    public void scheduleLayoutUpdate(final boolean b) {
        rootView.post(() -> HomeScreenActivity.this.updateVoipMenuItem(b));
    }

    public void launchContactProfile(Bundle bundle, FragmentManager fragmentManager) {
        if (bundle != null) {
            if (fragmentManager == null) {
                fragmentManager = getSupportFragmentManager();
            }
            try {
                fragmentManager.popBackStack(ContactProfileFragment2.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.popBackStack(ContactProfileFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (java.lang.IllegalStateException ise) {
                // Do nothing just navigate back
            }
            Logger2.verbose("HomeScreenActivity", "Launching Contact Profile Screen");
            Fragment contactProfileFragment = new ContactProfileFragment2();
            contactProfileFragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(
                    R.anim.slide_in_right,   // enter
                    R.anim.slide_out_left,  // exit
                    R.anim.slide_in_left,   // popEnter
                    R.anim.slide_out_right); // popExit
            fragmentTransaction.replace(R.id.content_frame, contactProfileFragment, ContactProfileFragment2.TAG);
            fragmentTransaction.addToBackStack(ContactProfileFragment2.TAG);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    public void reloadAvatar() {
        final UserProfileData data = XsiManager2.getInstance().getUserProfileData();
        if (data != null) {
            updateUserName(data);
        } else {
            XsiManager2.getInstance().observeUserProfile(true)
                    .w(c.a.c0.a_2.c())
                    .k(a_2.c())
                    .s(this::handleUserProfile,
                            e -> Logger2.errorWithCause("HomeScreenActivity", "Error while reload avatar", e));
        }
    }

    public void observeSystemNotifications(Notification2 systemNotificationBean) {
        if (menuAdapter.getPresenceHolder() != null) {
            menuAdapter.getPresenceHolder().showSystemNotification(this, systemNotificationBean);
        }
    }

    public void cancelAwaitLoginToken() {
        if (loginTokenTimer != null) {
            Logger2.debug("HomeScreenActivity", "cancelAwaitLoginToken...");
            loginTokenTimer.cancel();
            loginTokenTimer = null;
        }
    }

    public void postMainFragmentRefresh() {
        runOnUiThread(this::toggleSlidingLayer);
    }

    public boolean handleDeepLink(Uri a_uri, View v) {
        String scheme = a_uri.getHost();
        String Id_value = a_uri.getQueryParameter("ref");
        int currentItem = -1;
        String status_message = "OK";
        String failure_message = "unrecognized scheme";

        switch (scheme) {
            case "favorites":
                currentItem = 1005;
                break;
            case "groups":
                currentItem = 1006;
                break;
            case "callhistory":
                if (Utils.isCallHistoryOrPresence()) {
                    currentItem = 1010;
                } else {
                    currentItem = -1;
                }
                break;
            case "voicemail":
                currentItem = 1025;
                break;
            case "directory":
                currentItem = 1007;
                break;
            case "messages":
                currentItem = 1001;
                break;
            case "profile":
                currentItem = 1032;
                break;
            case "callroom":
                currentItem = 1002;
                break;
            case "close":
                dismissCurrentDialog();
                return true;
            case "about":
                currentItem = 1019;
                break;
            case "weblink":
                Logger2.verbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                if (configDetailsBean != null) {
                    LinkBean linkBean = configDetailsBean.getLinkBean();
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        for (int i = 0; i < (linkBean.getLinks() != null ? linkBean.getLinks().size() : 0); i++) {
                            String value = linkBean.getLinks().get(i).getRef();
                            if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(Id_value)) {
                                if (value.equalsIgnoreCase(Id_value)) {
                                    LinkBean.Link link = linkBean.getLinks().get(i);
                                    if (link != null && link.getUrl() != null) {
                                        if (link.getTarget() != null && (link.getTarget().equalsIgnoreCase("main"))) {
                                            launchWebLink(link);
                                        } else {
                                            fetchContactDetails(link, true, true);
                                        }
                                        failure_message = "OK";
                                        break;
                                    }
                                }
                            }
                        }
                        currentItem = -1;
                    } else {
                        currentItem = 1018;
                    }
                } else {
                    currentItem = -1;
                }
                break;
            case "settings":
                currentItem = 1015;
                break;
            case "callsettings":
                currentItem = 1034;
                break;
            case "dialpad":
                currentItem = 1009;
                break;
            case "location":
                currentItem = 1033;
                break;
            case "availability":
                currentItem = 1031;
                break;
            default:
                Logger2.debug("DeepLink", "URL not supported");
                return false;
        }

        if (currentItem != -1) {
            if (getResources().getBoolean(R.bool.isTablet) && isFullScreenFragmentId(currentItem)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", currentItem);
                showCommonDialog(bundle); // For Fullscreen dialog in Tablet
            } else {
                launchFragment(-1, currentItem, null, v);
            }
        } else {
            status_message = failure_message;
        }
        AnalyticsTracker.getInstance().getEventLogger().logDeepLink(a_uri.toString(), status_message);
        return true;
    }
}
