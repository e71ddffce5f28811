package org.belrito.iris.activity;

import app.call.impl.CallingModuleManager;
import app.directory.DnsResolver;
import app.contacts.CallSettingsManager;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.NetworkState;
import app.contacts.SystemNotificationManager;
import app.ui2.DataReceiver;
import app.voicemail.VoiceMailFragment;
import app.log.Logger2;
import app.xsi.service.ServerCredentials;
import app.xsi.contact.Contact2;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.AppInitializer;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.fragments.AboutFragment;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.PaFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        SearchView.OnQueryTextListener, DataReceiver, ActivityCallback,
        MenuItem.OnMenuItemClickListener, View.OnLongClickListener,
        LeftMenuAdapter.MenuItemClickListener {

    private ImageView avatarView;
    private Toolbar toolbar;
    private Handler handler2 = new Handler();
    private TextView titleView;
    private ViewGroup callProgressBar;
    private boolean intentHandled = false;
    private RecyclerView recyclerView;
    private LeftMenuAdapter menuAdapter;
    private ClipboardManager.OnPrimaryClipChangedListener clipboardListener;
    private ArrayList<NavItem> menuItems;

    private boolean deferLaunch;
    private AccessibilityManager accessibilityManager;
    private DrawerLayout drawerLayout;
    private boolean hasPendingFlag;
    private Intent guestIntent = null;
    private SlideSwitchListener checkedChangeListener;
    private Intent launchIntent;
    private Drawable navigationIcon;
    private AppInitializer appController;
    private RelativeLayout bottomPanel;
    private Dialog dialog;
    private Toolbar secondaryToolbar;
    private String currentTitle;
    MenuItem searchMenuItem;
    private ContentChangeObserver contentObserver;

    public void launchFragment(int itemId, int defaultItem, FragmentManager fragmentManager,
                               View context) {
        Logger2.verbose("HomeScreenActivity", "Launching Support Links fragment");
        String fragmentTag = null;
        FragmentTransaction transaction;
        if (fragmentManager == null) {
            transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right);
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (!(fragment instanceof DirectoryFragment)) {
                // 1 corresponds to home screen with its root fragment and Landscape tablet mode has
                // 2 root fragments
                int homeFragments = 1;
                if (Utils.isLandscapeTablet()) {
                    homeFragments = 2;
                }
                while (getSupportFragmentManager().getBackStackEntryCount() > homeFragments) {
                    try {
                        getSupportFragmentManager().popBackStackImmediate();
                    } catch (IllegalStateException ex) {
                        // Ignore
                    }
                }
            }
        } else {
            transaction = fragmentManager.beginTransaction();
        }
        switch (defaultItem) {
            case 1017:
                Logger2.verbose("HomeScreenActivity", "Launching Update Password fragment");
                launchUpdatePassword();
                break;
            case 1007:
                Logger2.verbose("HomeScreenActivity", "Launching Directory fragment");
                Fragment directoryFragment = new DirectoryFragment();
                fragmentTag = DirectoryFragment.TAG;
                transaction.replace(R.id.content_frame, directoryFragment, fragmentTag);
                hideContentForAccessibility();
                break;
            case 1001:
                Logger2.verbose("HomeScreenActivity", "Launching Messages fragment");
                showMessages();
                return;
            case 1014:
                Logger2.verbose("HomeScreenActivity", "Launching Personal Assistant fragment");
                Fragment paFragment = new PaFragment();
                fragmentTag = PaFragment.TAG;
                transaction.replace(R.id.content_frame, paFragment, fragmentTag);
                break;
            case 1005:
                Logger2.verbose("HomeScreenActivity", "Launching Favories fragment");
                Fragment favoritesFragment = new FavoritesFragment();
                fragmentTag = FavoritesFragment.TAG;
                transaction.replace(R.id.content_frame, favoritesFragment, fragmentTag);
                hideContentForAccessibility();
                break;
            case 1018:
                Logger2.verbose("HomeScreenActivity", "Launching Support Links fragment");
                ConfigDetailsBean configDetailsBean = getConfigDetails();
                if (configDetailsBean != null) {
                    LinkBean linkBean = configDetailsBean.getLinkBean();
                    if (linkBean != null && linkBean.getType().equals("direct")) {
                        LinkBean.Link link = menuItems.get(itemId).getLink();
                        if (link != null && link.getUrl() != null) {
                            if (link.getTarget() != null && (link.getTarget()
                                    .equalsIgnoreCase("main") || link
                                    .getTarget().equalsIgnoreCase("csw"))) {
                                launchWebLink(link);
                            } else {
                                fetchContactDetails(link, true, true);
                            }
                        }
                        return;
                    }
                    Fragment supportLinksFragment = new SupportLinksFragment();
                    fragmentTag = SupportLinksFragment.TAG;
                    transaction.replace(R.id.content_frame, supportLinksFragment, fragmentTag);
                }
                break;
            case 1010:
                Logger2.verbose("HomeScreenActivity", "Launching Call History fragment");
                showCallsScreen(null, null);
                hideContentForAccessibility();
                return;
            case 1006:
                Logger2.verbose("HomeScreenActivity", "Launching Groups fragment");
                Fragment groupsFragment = new GroupsFragment();
                fragmentTag = GroupsFragment.TAG;
                transaction.replace(R.id.content_frame, groupsFragment, fragmentTag);
                hideContentForAccessibility();
                break;
            case 1034:
                Logger2.verbose("HomeScreenActivity", "Launching Call Settings fragment");
                Fragment webCallSettingsFragment = new WebCallSettingsFragment();
                transaction.replace(R.id.content_frame, webCallSettingsFragment,
                        WebCallSettingsFragment.TAG);
                fragmentTag = DirectoryFragment.TAG;
                break;
            case 1013:
                Logger2.verbose("HomeScreenActivity", "Launching Call Forward fragment");
                Fragment callForwardFragment = new CallForwardFragment2();
                Bundle args = new Bundle();
                args.putInt("call_fwd_id", 201);
                callForwardFragment.setArguments(args);
                fragmentTag = CallForwardFragment2.TAG;
                transaction.replace(R.id.content_frame, callForwardFragment, fragmentTag);
                break;
            case 1009:
                Logger2.verbose("HomeScreenActivity", "Launching DialPad fragment");
                Fragment dialPadFragment = new DialPadFragment();
                fragmentTag = DialPadFragment.TAG;
                transaction.replace(R.id.content_frame, dialPadFragment, fragmentTag);
                hideContentForAccessibility();
                break;
            case 1029:
                Logger2.verbose("HomeScreenActivity", "Clicked on call pull option");
                checkPullCall(false);
                break;
            case 1025:
                Logger2.verbose("HomeScreenActivity", "Clicked on voice mail option");
                if (CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
                    Fragment voiceMailFragment = new VoiceMailFragment();
                    fragmentTag = VoiceMailFragment.TAG;
                    transaction.replace(R.id.content_frame, voiceMailFragment, fragmentTag);
                } else {
                    // if not visual voicemail, dial the voice mail portal number directly
                    if (CallingModuleManager.isInitialized()) {
                        String number = CallingModuleManager.getInstance()
                                .getVoiceMailCenterNumber();
                        DialManager.getInstance().placeCallToNumber(this, number, 1);
                    }
                }
                hideContentForAccessibility();
                break;
            case 1015:
                Logger2.verbose("HomeScreenActivity", "Launching Preferences fragment");
                Fragment settingsFragment = new SettingsFragment();
                fragmentTag = SettingsFragment.TAG;
                transaction.replace(R.id.content_frame, settingsFragment, fragmentTag);
                hideContentForAccessibility();
                break;
            case 1019:
                Logger2.verbose("HomeScreenActivity", "Launching About fragment");
                AboutFragment aboutFragment = new AboutFragment();
                fragmentTag = AboutFragment.TAG;
                getDialogManager().showDialogWithTag(aboutFragment, fragmentTag);
                break;
            case 1020:
                Logger2.verbose("HomeScreenActivity", "Launching Help WebPage");
                Utils.openHelpUrl();
                break;
            case 1021:
                Logger2.verbose("HomeScreenActivity", "Clicked on Signout option");
                CallSettingsManager.getInstance().logout(this);
                break;
            case 1032:
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                launchUserProfile();
                break;
            case 1031:
                showDefaultFragment();
                break;
            case 1002:
                Logger2.verbose("HomeScreenActivity", "Launching Call My Room fragment");
                Contact2 contact = ContactsManager.getInstance().getOwnContactInfo();
                if (DialManager.getInstance().canCallContact(contact)) {
                    registerForContextMenu(context); //adding menu to this view
                    openContextMenu(context);
                    unregisterForContextMenu(context); //unregistering
                } else {
                    DialManager.getInstance()
                            .placeCallResolved(this, contact, 1);
                }
                break;
            case 1033:
                showTabFragment();
                break;
        }
        if (fragmentTag != null) {
            transaction.addToBackStack(fragmentTag);
        }
        if (searchMenuItem != null) {
            if (searchMenuItem.isActionViewExpanded()) {
                searchMenuItem.collapseActionView();
            }
        }
        transaction.commitAllowingStateLoss();
    }

    public void openMessage(MessageBean mBean, int launchMode) {
        openMessageDetail(mBean, false, launchMode);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return true;
    }

    public void hideContentForAccessibility() {
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            DetailFragment fragment = (DetailFragment) getSupportFragmentManager()
                    .findFragmentByTag(DetailFragment.TAG);
            if (fragment != null && fragment.getView() != null) {
                fragment.getView().setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                secondaryToolbar.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            }
        }
    }

    public void setGuestIntent(Intent intent) {
        Logger2.debug("HomeScreenActivity", "setGuestIntent " + intent);
        guestIntent = intent;
    }

    @Override
    public void onDataReceived(final Notification2 bean) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showNotificationSnackbar(bean);
            }
        });
    }

    public void dismissAllDialogs(FragmentManager fragmentManager) {
        Logger2.verbose("HomeScreenActivity", "dismiss all dialogs");
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment != null) {
                if (fragment instanceof BaseDialogFragment) {
                    ((DialogFragment) fragment).dismissAllowingStateLoss();
                }
                dismissAllDialogs(fragment.getChildFragmentManager());
            }
        }
    }

    public void joinRoom2(String roomId, String impId) {
        if (TextUtils.isEmpty(roomId)) {
            Logger2.debug("HomeScreenActivity", "joinRoom() - roomId is null");
            return;
        }
        MessageBean mBean = null;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment instanceof MessageDetailsFragment) {
            MessageDetailsFragment fragment1 = (MessageDetailsFragment) fragment;
            Message message = fragment1.getMessage();
            if (!TextUtils.isEmpty(message.getWindowId()) && (
                    message.getWindowId().startsWith(roomId) || message.getWindowId()
                            .equalsIgnoreCase(roomId))) {
                fragment1.refreshHub();
                return;
            }
        }
        ArrayList<MessageBean> groupBeans = ((IrisApp) getApplicationContext()).getDatabase()
                .findRoomMessages(roomId, impId, 1);
        if (groupBeans != null && groupBeans.size() > 0) {
            mBean = groupBeans.get(0);
            openMessageDetail(mBean, true, 0);
        }
    }

    public void openMessageDetail(MessageBean mBean, boolean isAuto, int launchMode) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", mBean);
        bundle.putString("queryString", currentTitle);
        if (getResources().getBoolean(R.bool.isTablet)) {
            bundle.putBoolean("remove_view", true);
        } else {
            bundle.putBoolean("remove_view", false);
        }
        bundle.putInt("launch_mode", launchMode);
        if (isAuto) {
            bundle.putString("actionString", "join");
        }
        launchMessageScreen(bundle, null);
    }

    public void dismissCommonDialog() {
        BaseDialogFragment frag = (CommonDialogFragment) getSupportFragmentManager()
                .findFragmentByTag("CommonDialogFragment");
        if (frag != null) {
            frag.dismiss();
        }
    }

    public void postSetup(final Bundle bundle) {
        handler2.post(new Runnable() {
            @Override
            public void run() {
                openContactProfile(bundle);
            }
        });
    }

    public void showMessages() {
        showMessagesScreen(null, null);
    }

    @Override
    public void onSetupComplete() {
    }

    class ContentChangeObserver extends ContentObserver {

        ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                String eventPath = uri.toString();
                if (eventPath.equalsIgnoreCase("observer:callsettingsCompleted")) {
                    hasPendingFlag = true;
                    Utils.dismissDialog();
                    handleIntent(launchIntent != null ? launchIntent : getIntent());
                    CallSettingsManager.getInstance().unregisterObserver(contentObserver);
                    NavItem tempItem = new NavItem(
                            getResources().getInteger(R.integer.menu_use_voip), 0, 0);
                    int index = menuItems.indexOf(tempItem);
                    if (index != -1) {
                        tempItem = menuItems.get(index);
                        boolean isSelected = CallingModuleManager.getInstance().isVoipModeEnabled()
                                && CallSettings.getInstance()
                                .getOutgoingCallOption() == 3;
                        if (tempItem.isSelected() != isSelected) {
                            tempItem.setSelected(isSelected);
                            refreshSliderUi();
                        }
                    }
                } else if (eventPath.equalsIgnoreCase("content://com.android.contacts")) {
                    ContactLookup.getInstance().refreshAsync();
                } else if (eventPath.equals(getString(R.string.vcardupdate)) || eventPath
                        .equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
                    if (menuAdapter != null) {
                        updateRoomButtons();
                        refreshSliderUi();
                    }
                }
            } catch (Exception ex) {
                Logger2.errorWithCause("HomeScreenActivity", ex.getMessage(), ex);
            } finally {
                launchIntent = null;
            }
        }
    }

    public class NetworkChangeReceiver extends BroadcastReceiver {

        private ObservableSource<Boolean> performFastLogin(ServerCredentials xsiCredentials)
                throws Exception {
            fastLogin(xsiCredentials);
            return Observable.just(Boolean.TRUE);
        }

        private void onFastLoginError(Throwable error) throws Exception {
            Logger2.verbose("HomeScreenActivity", "Either username or password is empty,"
                    + "so launching the LoginActivity");
            logout(false);
        }

        private void updateNetworkState(final boolean isNetworkConnected) {
            setOnlineStatus(getSupportFragmentManager(), isNetworkConnected);
            refreshVoicemailItems();
            refreshSliderUi();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("HomeScreenActivity", "Received message during network state change");
            boolean isConnectedNetwork;
            NetworkInfo networkInfo = NetworkState.getInstance().getConnectedNetworkInfo(context);
            if (networkInfo != null && networkInfo.isConnected()) {
                Logger2.debug("HomeScreenActivity", "Connected to the network, Connected to " + (
                        NetworkState.getInstance().isOnWifi(context) ? "Wifi" : "Mobile")
                        + " Network");
                isConnectedNetwork = true;
                if (PreferenceUtil.getUserInt("LOGIN_STATUS", -1) == 101) {
                    appController.getCredentialsObservable()
                            .flatMap(new Function<ServerCredentials, ObservableSource<Boolean>>() {
                                @Override
                                public ObservableSource<Boolean> apply(ServerCredentials xsiCredentials)
                                        throws Exception {
                                    return performFastLogin(xsiCredentials);
                                }
                            }).subscribeOn(appController.getExecutorScheduler())
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean aBoolean) throws Exception {
                                    Logger2.debug("HomeScreenActivity", "Trying to do fastlogin.");
                                }
                            }, new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    onFastLoginError(throwable);
                                }
                            });
                }
                bottomPanel.setVisibility(View.GONE);
                SystemNotificationManager.getInstance().removeNetworkError();
                DnsResolver.resetVisits();
            } else {
                isConnectedNetwork = false;
                bottomPanel.setVisibility(View.VISIBLE);
            }

            final boolean isConnected = isConnectedNetwork;
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    updateNetworkState(isConnected);
                }
            });
        }
    }

    public class SlideSwitchListener implements CompoundButton.OnCheckedChangeListener {

        private void refreshMenuItem(Object updated) throws Exception {
            final int item = menuAdapter.findPositionById(
                    getResources().getInteger(R.integer.menu_use_voip));
            menuAdapter.notifyItemChanged(item);
            Utils.dismissDialog();
        }

        public void onSwitchOff(View compoundButton) {
            int position = (Integer) compoundButton.getTag(R.id.preference_slideswitch);
            NavItem navItem = menuItems.get(position);
            setOutgoingCallOption(navItem, false);
        }

        public void onSwitchOn(View compoundButton) {
            int position = (Integer) compoundButton.getTag(R.id.preference_slideswitch);
            NavItem navItem = menuItems.get(position);
            setOutgoingCallOption(navItem, true);
        }

        private void setOutgoingCallOption(final NavItem item, final boolean isEnabled) {
            Utils.showProgress(HomeScreenActivity.this, "");
            Single.create(new SingleOnSubscribe<Boolean>() {
                @Override
                public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                    int newOption;
                    if (isEnabled) {
                        PreferenceUtil.putUserInt("lastOutgoingCallOption",
                                CallSettings.getInstance().getOutgoingCallOption());
                        newOption = 3;
                    } else {
                        int lastOption = CallSettingsManager.getInstance()
                                .getDefaultCallingOption();
                        newOption = PreferenceUtil
                                .getUserInt("lastOutgoingCallOption", lastOption);
                    }
                    Utils.applyOutgoingCallOption(newOption);
                    CallingModuleManager.getInstance().releaseCallUi();

                    CallSettingsManager.FeatureData featureData = CallSettingsManager.getInstance()
                            .getFeatureInfo(207);
                    CallSettingsManager.getInstance().executeFeatureUpdate(featureData);
                    if (!isEnabled) {
                        CallSettingsManager.getInstance()
                                .onOutgoingOptionChanged(3);
                    }
                    boolean enabled = CallingModuleManager.getInstance().isVoipModeEnabled()
                            && CallSettings.getInstance()
                            .getOutgoingCallOption() == 3;
                    Logger2.debug("HomeScreenActivity", "Outgoing Call Option :" + enabled);
                    item.setSelected(enabled);
                    e.onSuccess(true);
                }
            }).subscribeOn(appController.getBackgroundScheduler())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Object>() {
                        @Override
                        public void accept(Object updated) throws Exception {
                            refreshMenuItem(updated);
                        }
                    });
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            if (b) {
                onSwitchOn(compoundButton);
            } else {
                onSwitchOff(compoundButton);
            }
        }
    }

}
