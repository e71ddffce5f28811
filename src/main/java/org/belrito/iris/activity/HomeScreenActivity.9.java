package org.belrito.iris.activity;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.ui2.DataReceiver;
import app.ui2.ToggleListener;
import app.contacts.CallHistoryManager;
import app.contacts.CallSettingsManager;
import app.contacts.PermissionManager;
import app.log.Logger2;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.fragments.ConferenceParticipantsFragment;
import org.belrito.iris.fragments.WebLinkDialogFragment;
import org.belrito.iris.fragments.MessageDetailsFragment;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.ContactProfileFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.ContactProfileFragment2;
import org.belrito.iris.fragments.DialingServiceFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.LandingPageFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.GroupMembersFragment;
import org.belrito.iris.fragments.SplitViewFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, SearchView.OnQueryTextListener, DataReceiver, ActivityCallback,
        MenuItem.OnMenuItemClickListener, View.OnLongClickListener, LeftMenuAdapter.OnMenuItemClickListener {

    private String actionBarTitle = null;
    private LeftMenuAdapter menuAdapter;
    MenuItem searchMenuItem;
    private TextView notificationCountText;
    private ToggleListener locationListener;
    private Drawable navigationIcon;
    private DrawerLayout drawerLayout;
    private String title;
    private Handler handler2 = new Handler();
    private Toolbar toolbar;
    private Toolbar secondaryToolbar;
    private boolean flag = false;

    public void popBackStackExceptCurrent() {
        DeploymentModel.TargetType type = getLandingPage();
        String currentTag = null;
        switch (type) {
            case DIAL_PAD:
                currentTag = DialPadFragment.TAG;
                break;
            case RECENT_CALLS:
                currentTag = CallsFragment.TAG;
                break;
            case MESSAGING:
                currentTag = DetailFragment.TAG;
                break;
            case WEB_VIEW:
                currentTag = LandingPageFragment.TAG;
                break;
            default:
                currentTag = null;
                break;
        }

        for (int i = 0; i < getSupportFragmentManager().getBackStackEntryCount(); i++) {
            FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(i);
            if (!entry.getName().equalsIgnoreCase(currentTag)
                    && !entry.getName().equalsIgnoreCase(DetailFragment.TAG)) {
                getSupportFragmentManager().popBackStack(entry.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    public void updateOutgoingCallOption() {
        if (menuAdapter != null) {
            NavItem navItem = menuAdapter.findItemById(getResources().getInteger(R.integer.menu_use_voip));
            if (navItem != null) {
                boolean show =
                        CallingModuleManager.getInstance().isVoipModeEnabled() &&
                                CallSettings.getInstance().getOutgoingCallOption() == 3;
                Logger2.debug("HomeScreenActivity", "Outgoing Call Option :" + show);
                navItem.setSelected(show);
                refreshSliderUi();
            }
        }
    }

    public void hideSoftKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            Logger2.errorWithCause("HomeScreenActivity", e.getMessage(), e);
        }
    }

    /**
     * Replaces the content frame with the dialing service screen
     *
     * @param fragmentManager - Pass if needed to use the target fragment manager or null to default to activity manager
     */
    public void launchDialingService(FragmentManager fragmentManager) {
        Logger2.verbose("HomeScreenActivity", "Launching Dialing Service Screen");
        DialingServiceFragment dialingServiceFragment = new DialingServiceFragment();
        FragmentTransaction ft;
        if (fragmentManager == null)
            ft = getSupportFragmentManager().beginTransaction();
        else
            ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, dialingServiceFragment, DialingServiceFragment.TAG);
        ft.addToBackStack(DialingServiceFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void updateVoicemailCount() {
        Logger2.debug("HomeScreenActivity", "update vm count");
        refreshSliderUi();
        updateHamburgerIcon();
    }

    /**
     * Requests the call logs when the recent calls list is the fragment being shown.
     *
     * @param forceUpdate
     */
    public void refreshRecentCalls(boolean forceUpdate) {
        Fragment fragment;
        if (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS) {
            fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
        } else {
            if (getResources().getBoolean(R.bool.isTablet)) {
                FragmentManager fm = getTabletFragmentManager();
                fragment = fm != null ? fm.findFragmentByTag(CallsFragment.TAG) : null;
            } else {
                fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        if (fragment instanceof CallsFragment) {
            CallHistoryManager.getInstance().requestCallLogs(forceUpdate);
        }
    }

    /**
     * Replaces the content frame with a new dialpad fragment.
     *
     * @param lastCallType - passed to the dialpad as its SIP type
     * @param redialType - passed to the dialpad as its type
     * @param fragmentManager - Pass if needed to use the target fragment manager or null to default to activity manager
     */
    public void launchDialpad(int lastCallType, int redialType, FragmentManager fragmentManager) {
        Logger2.verbose("HomeScreenActivity", "Launching Dialpad Fragment");

        Fragment dialPadFragment = new DialPadFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("sip_type", lastCallType);
        bundle.putInt("type", redialType);
        dialPadFragment.setArguments(bundle);

        FragmentTransaction ft;
        if(fragmentManager==null)
            ft = getSupportFragmentManager().beginTransaction();
        else
            ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, dialPadFragment, DialPadFragment.TAG);
        ft.addToBackStack(DialPadFragment.TAG);
        ft.commitAllowingStateLoss();

        hideContentForAccessibility();
    }

    public void dismissCurrentDialog() {
        WebLinkDialogFragment webLinkDialogFragment = (WebLinkDialogFragment) getSupportFragmentManager().findFragmentByTag(WebLinkDialogFragment.TAG);
        if (webLinkDialogFragment != null) {
            webLinkDialogFragment.dismiss();
            refreshFragmentsAfterDialog(false);
        } else {
            popBackStack2(false);
        }
    }

    /**
     * Shows the Dialpad fragment. On tablets, when the dialpad is not the landing page,
     * it is shown as a dialog instead.
     *
     * @param bundle
     * @param fragmentManager
     */
    public void showDialpadFragment(Bundle bundle, FragmentManager fragmentManager) {
        String tag = DialPadFragment.TAG;
        clearBackStackForTag(tag);
        dismissLoading();
        if (bundle == null)
            bundle = new Bundle();

        //If dialpad is not landing page then show it as a dialog on tablets
        if (getLandingPage() != DeploymentModel.TargetType.DIAL_PAD
                && getResources().getBoolean(R.bool.isTablet) &&
                bundle.getInt("fragmentId", -1) == -1) {
            bundle.putInt("fragmentId", 2002);
            showCommonDialog(bundle);
            return;
        }

        FragmentManager fm;
        if(fragmentManager==null)
            fm = getSupportFragmentManager();
        else
            fm = fragmentManager;
        FragmentTransaction ft = fm.beginTransaction();

        actionBarTitle = "DialPad";
        AnalyticsTracker.getInstance().trackScreen(actionBarTitle);

        int frame;
        if (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD) {
            dismissLoading();
            ft.setTransition(FragmentTransaction.TRANSIT_NONE);
            frame = R.id.menu_frame;
        } else {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            frame = R.id.content_frame;
        }

        Fragment fragment = fm.findFragmentByTag(tag);

        if (fragment == null) {
            Logger2.debug("HomeScreenActivity", "DialpadFragment not found");
            fragment = new DialPadFragment();
            fragment.setArguments(bundle);

            ft.addToBackStack(tag);
        } else {
            Logger2.debug("HomeScreenActivity", "DialpadFragment found");
        }
        ft.replace(frame, fragment, tag);
        ft.commitAllowingStateLoss();

        invalidateOptionsMenu();
    }

    public void notifyHomeScreenEvent() {
        CallSettingsManager.FeatureData featureData = CallSettingsManager.getInstance().getFeatureInfo(200);
        if(featureData != null) {
            featureData.setSource("HomeScreenActivity");
            CallSettingsManager.getInstance().executeFeatureUpdate(featureData);
        }
    }

    public void scheduleRefresh2() {
        handler2.post(() -> onConfigDownloaded());
    }

    public void setupSearchMenu(Menu menu) {
        SearchManager Manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        Utils.tintDrawable(searchMenuItem.getIcon(), R.color.PrimaryText);
        Utils.tintDrawableRes(R.drawable.ic_mic_white_top_bar_34dp, R.color.PrimaryText);

        MenuItemCompat.setContentDescription(searchMenuItem, getString(R.string.ctd_searchButton));
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                Logger2.verbose("HomeScreenActivity", "Setting visibility of FAB button to visible based on search option expansion");
                FragmentManager fragmentManager = getTabletFragmentManager();
                if (fragmentManager == null) {
                    fragmentManager = getSplitViewFragmentManager();
                }
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment instanceof DirectoryFragment) {
                    popBackStack2(getResources().getBoolean(R.bool.isTablet));
                } else {
                    if (fragment instanceof DetailFragment) {
                        ((DetailFragment) fragment).setSearchActive(true);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                collapsePrimarySearch();
                            }
                        });
                    }
                }

                fragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (fragment instanceof DetailFragment) {
                    ((DetailFragment) fragment).setSearchActive(true);
                    setHomeButton(false, null, -1);
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            collapseSecondarySearch();
                        }
                    });

                }
                return true;
            }

            private void collapsePrimarySearch() {
                toolbar.collapseActionView();
            }

            private void collapseSecondarySearch() {
                secondaryToolbar.collapseActionView();
                secondaryToolbar.findViewById(R.id.toolbar_cancel).setVisibility(View.GONE);
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                Logger2.verbose("HomeScreenActivity", "Setting visibility of FAB button to invisible based on search option expansion");
                ((SearchView) item.getActionView()).setOnQueryTextListener(HomeScreenActivity.this);

                FragmentManager fragmentManager = getTabletFragmentManager();
                if (fragmentManager == null) {
                    fragmentManager = getSplitViewFragmentManager();
                }
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.menu_frame);
                if (fragment instanceof DetailFragment) {
                    ((DetailFragment) fragment).setSearchActive(false);
                }
                return true;
            }
        });
        final SearchView searchViewAndroidActionBar = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchViewAndroidActionBar.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                FragmentManager fragmentManager = getTabletFragmentManager();
                if (fragmentManager == null) {
                    fragmentManager = getSupportFragmentManager();
                }
                Fragment fragment = fragmentManager.findFragmentById(R.id.content_frame);
                if (fragment != null && fragment instanceof DirectoryFragment) {
                    ((DirectoryFragment) fragment).updateEmptyViews(hasFocus);
                }
            }
        });

        if (Manager != null && getComponentName() != null) {
            searchViewAndroidActionBar.setSearchableInfo(Manager.getSearchableInfo(getComponentName()));
        }

        searchViewAndroidActionBar.setIconifiedByDefault(false);
        this.searchMenuItem = menu.findItem(R.id.action_search);
    }

    /**
     * Replaces the content frame with the DirectoryFragment.
     *
     * @param fragmentManager - Pass if needed to use the target fragment manager or null to default to activity manager
     */
    public void launchMainFragment(FragmentManager fragmentManager) {
        DirectoryFragment removableFragment = new DirectoryFragment();
        FragmentTransaction ft;
        if(fragmentManager == null)
            ft = getSupportFragmentManager().beginTransaction();
        else
            ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.content_frame, removableFragment, DirectoryFragment.TAG);
        ft.addToBackStack(DirectoryFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void setupToolbar() {
        boolean saveSortOrder = PreferenceUtil.getUserBoolean("contactDisplaySortSettings", false);
        if (saveSortOrder) {
            Utils.displayFirstNameFirst = PreferenceUtil.getUserBoolean("displayFirstNameFirst", true);
            Utils.sortByFirstName = PreferenceUtil.getUserBoolean("sortByFirstName", true);
        } else {
            Utils.loadContactSortSettings();
        }

    }

    public void requestLocation(final ToggleListener locationListener) {
        PermissionManager.requestLocationPermission(this, () -> requestLocationUpdates(locationListener));
    }

    public void runDeferredRefresh() {
        handler2.post(() -> refreshPresence());
    }

    public void launchGroupMember(FragmentManager fragmentManager, Group data) {
        Logger2.verbose("HomeScreenActivity", "Launching Group Member from group data");
        GroupMembersFragment groupMembersGragment = new GroupMembersFragment();
        groupMembersGragment.setGroup(data);
        FragmentTransaction ft;
        if(fragmentManager == null) {
            ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        } else
            ft = fragmentManager.beginTransaction();
        ft.replace(R.id.content_frame, groupMembersGragment, GroupMembersFragment.TAG);
        ft.addToBackStack(GroupMembersFragment.TAG);
        ft.commitAllowingStateLoss();
    }

    public void requestNewSipCall() {
        Logger2.verbose("HomeScreenActivity", "Request New Sip Call");
        openFragmentByType(1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.verbose("HomeScreenActivity", new StringBuilder("[onActivityResult] requestCode:").append(requestCode).append(",resultCode:").
                append(resultCode).append(",data:").append(data != null ? data.toString() : "").toString());
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1020) {
            SettingsFragment preferenceFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
            if (preferenceFragment != null)
                preferenceFragment.updateChatHeadsPreference();
        } else if(requestCode == 10010) {
            if(resultCode == RESULT_OK) {
                if(locationListener != null) {
                    Logger2.debug("HomeScreenActivity", "Location::log Device Location service is accepted");
                    locationListener.onToggled(true);
                }
            } else if(resultCode == RESULT_CANCELED) {
                Logger2.debug("HomeScreenActivity", "Location::log Device Location service is rejected");
                if(locationListener != null)
                    locationListener.onStart();
            }
        } else if(requestCode == 10020) {
            if(data != null && data.getIntExtra("id", -1) == 1012) {
                showAnywhere();
            }
        } else if(requestCode == 10112) {
            Utils.updateCallOptionComponent(this, false);
            return;
        }
        DialogFragment frag = (DialogFragment) getSupportFragmentManager().findFragmentByTag(UserProfileFragment.TAG);
        if (frag != null && (frag.isVisible() || (frag.getDialog() != null && frag.getDialog().isShowing()))) {
            if (frag instanceof UserProfileFragment) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onBackPressed() {
        SplitViewFragment fragment = (SplitViewFragment) getSupportFragmentManager().findFragmentByTag("SplitViewFragment");
        if (fragment != null && fragment.isAdded()) {
            if (!Utils.isLandscapeTablet()) {
                fragment.navigateBack();
            }
            fragment.dismiss();
            return;
        }

        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            Logger2.verbose("HomeScreenActivity", "Closing the Navigation Drawer");
            drawerLayout.closeDrawer(Gravity.START);
        } else if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            Logger2.verbose("HomeScreenActivity", "Closing the Expanded SearchView");
            searchMenuItem.collapseActionView();
        } else {
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.menu_frame);

            if (isContentFrameEmpty()) {
                if (current instanceof DetailFragment
                        || current instanceof LandingPageFragment
                        || current instanceof CallsFragment
                        || current instanceof DialPadFragment) {
                    if (current instanceof LandingPageFragment) {
                        if (((LandingPageFragment) current).handleBack()) {
                            Logger2.debug("HomeScreenActivity", "handel landing web page back navigation");
                            return;
                        }
                    }
                    Logger2.verbose("HomeScreenActivity", " Move the task containing this activity to the back of the activity stack");
                    moveTaskToBack(true);
                    return;
                }
            } else {
                Fragment content = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (content != null) {
                    if (content instanceof MessageDetailsFragment) {
                        if (current instanceof DetailFragment) {
                            ((DetailFragment) current).resetSearch(true);
                        }
                    } else if ((content instanceof ContactProfileFragment2) || (content instanceof ContactProfileFragment)) {
                        if (current instanceof CallsFragment) {
                            ((CallsFragment) current).clearSelection();
                            ((CallsFragment) current).clearSelectedPosition(true);
                        }
                    } else if (content instanceof NewCallFragment) {
                        ((NewCallFragment) content).goBack();
                        return;
                    } else if (content instanceof ConferenceParticipantsFragment) {
                        ((ConferenceParticipantsFragment) content).leaveConference();
                        return;
                    }
                }
            }
            try {
                getSupportFragmentManager().executePendingTransactions();
                super.onBackPressed();
            } catch (Exception e) {
            }
        }
    }
}
