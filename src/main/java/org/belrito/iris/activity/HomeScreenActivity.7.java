package org.belrito.iris.activity;

import app.log.Logger2;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;

import app.call.impl.CallingModuleManager;
import app.ui.calldialog.CallDialogFragment;
import app.ui2.DataReceiver;
import app.contacts.SystemNotificationManager;
import app.contacts.XsiManager2;
import app.voicemail.VoiceMailFragment;
import java.util.LinkedHashMap;
import java.util.Map;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.datamodel.SystemNotificationBean;
import org.belrito.iris.fragments.AppearanceFragment;
import org.belrito.iris.fragments.CallFromFragment;
import org.belrito.iris.fragments.LocationEditFragment;
import org.belrito.iris.fragments.CommonDialogFragment;
import org.belrito.iris.fragments.WebLinkDialogFragment;
import org.belrito.iris.fragments.MeetingSettingsFragment;
import org.belrito.iris.fragments.ContactListFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.fragments.PresenceInputHelper;
import org.belrito.iris.fragments.RingsFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.ToolbarDialogFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.LandingPageFragment;
import org.belrito.iris.fragments.BroadWorksAnywhereFragment;
import org.belrito.iris.fragments.UserProfileFragment;
import org.belrito.iris.fragments.VoipNetworkFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class HomeScreenActivity extends BaseIrisActivity
      implements View.OnClickListener, GoogleApiClient.ConnectionCallbacks,
      GoogleApiClient.OnConnectionFailedListener,
      SearchView.OnQueryTextListener, DataReceiver, ActivityCallback,
      MenuItem.OnMenuItemClickListener, View.OnLongClickListener, LeftMenuAdapter.OnMenuItemClickListener {

   private DrawerLayout         drawerLayout;
   private Toolbar              toolbar;
   private TextView             titleView;
   private TextView             notificationCountText;
   private ImageView            avatarView;
   private int                  currentPosition      = 0;
   private ViewGroup            callProgressBar;
   private boolean              deferLaunch;
   private Dialog               dialog;
   private Handler              handler              = new Handler();
   private boolean              pendingCallEnd       = false;
   private LinkedHashMap<Fragment, Fragment.SavedState> savedFragmentStates = new LinkedHashMap<>();
   private GoogleApiClient      googleApiClient;

   public void launchUserProfile() {
      if(XsiManager2.getInstance().getUserProfile() != null) {
         Logger2.verbose("HomeScreenActivity", "Launching User Profile Screen");
         UserProfileFragment fragment = new UserProfileFragment();
         Bundle bundle = new Bundle();
         String impId = XsiManager2.getInstance().getUserProfile().getImpId();
         bundle.putString("contactId", TextUtils.isEmpty(impId) ? XsiManager2.getInstance().getUserProfile().getUserId() : impId);
         fragment.setArguments(bundle);
         getDialogManager().showFragment(fragment, UserProfileFragment.TAG);
      }
   }

   public void setToolbarNavigation(boolean showHam, View.OnClickListener listener, int icon) {
      if(showHam) {
         updateHamburgerIcon();
      }
      else {
         if(icon != -1) {
            Drawable drawable = Utils.getTintedDrawable(icon, R.color.PrimaryText);
            toolbar.setNavigationIcon(drawable);
         }
         else {
            toolbar.setNavigationIcon(null);
         }
         toolbar.setNavigationOnClickListener(listener);
      }
      updateToolbarVisibility();
   }

   public int getCurrentPosition() {
      return currentPosition;
   }

   public void showVoiceMail() {
      Logger2.debug("HomeScreenActivity", "Voice mail action");
      drawerLayout.closeDrawers();
      FragmentManager fragmentManager = getResources().getBoolean(R.bool.isTablet)
         ? getTabletFragmentManager() : getSupportFragmentManager();
      // if voice mail fragment is already in foreground, no need to add it again to foreground
      if(fragmentManager != null && fragmentManager.findFragmentById(R.id.content_frame) instanceof VoiceMailFragment) {
         Logger2.debug("HomeScreenActivity", "Voice mail fragment is already in foreground");
         return;
      }
      Fragment frag = getSupportFragmentManager().findFragmentByTag("ContactDetailDialogFragment");
      if(frag instanceof ToolbarDialogFragment) {
         ((ToolbarDialogFragment)frag).dismissAllowingStateLoss();
      }
      frag = getSupportFragmentManager().findFragmentByTag("calldialogfragment");
      if(frag instanceof CallDialogFragment) {
         ((CallDialogFragment)frag).dismissAllowingStateLoss();
      }
      // 1025 is the fragment id of the voice mail screen
      if(getResources().getBoolean(R.bool.isTablet)) {
         Bundle bundle = new Bundle();
         bundle.putInt("fragmentId", 1025);
         bundle.putInt("position", 0);
         showCommonDialog(bundle);
      }
      else {
         launchFragment(0, 1025, null, null);
      }
   }

   public void launchAnyWhere(FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching AnyWhere Screen");
      VoipNetworkFragment fragment1 = new VoipNetworkFragment();
      FragmentTransaction transaction = ((fragmentManager == null) ? getSupportFragmentManager() : fragmentManager)
         .beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
         R.anim.slide_in_left, R.anim.slide_out_right);
      transaction.replace(R.id.content_frame, fragment1, VoipNetworkFragment.TAG);
      transaction.addToBackStack(VoipNetworkFragment.TAG);
      transaction.commitAllowingStateLoss();
   }

   public void launchWebLink(LinkBean.Link link) {
      Logger2.verbose("HomeScreenActivity", "Launching Web Link View Fragment");
      WebLinkDialogFragment linkFrag = new WebLinkDialogFragment();
      linkFrag.setLink(link);
      linkFrag.setDismissListener(null);
      getDialogManager().showFragment(linkFrag, WebLinkDialogFragment.TAG);
   }

   public void updateOnUiThread() {
      runOnUiThread(() -> refreshRecentCalls());
   }

   public GoogleApiClient getGoogleApiClient() {
      return googleApiClient;
   }

   public void restoreFragments(FragmentManager fragmentManager) {
      if(savedFragmentStates.size() > 0) {
         for(Map.Entry<Fragment, Fragment.SavedState> entry : savedFragmentStates.entrySet()) {
            try {
               FragmentTransaction transaction = fragmentManager.beginTransaction();
               Fragment fragment = Fragment.instantiate(this, entry.getKey().getClass().getName(), entry.getKey().getArguments());
               fragment.setInitialSavedState(entry.getValue());
               transaction.replace(R.id.content_frame, fragment, fragment.getClass().getSimpleName());
               transaction.addToBackStack(fragment.getClass().getSimpleName());
               transaction.commitAllowingStateLoss();
            }
            catch(Fragment.InstantiationException e) {
               Logger2.debug("HomeScreenActivity", "InstantiationException");
            }
         }
      }
   }

   public void postRefresh() {
      handler.post(() -> refreshMenuState());
   }

   public DeploymentModel.TargetType getLandingPage() {
      int ordinal = PreferenceUtil.getUserInt("landing_page", -1);
      if(ordinal != -1) {
         try {
            return DeploymentModel.TargetType.values()[ordinal];
         }
         catch(Exception e) {
            Logger2.errorWithCause("HomeScreenActivity", "Error while get landing page", e);
         }
      }
      return DeploymentModel.TargetType.MESSAGING;
   }

   public void refreshHomeFragment() {
      FragmentManager fragmentManager = getResources().getBoolean(R.bool.isTablet)
         ? getTabletFragmentManager() : getSupportFragmentManager();
      if(fragmentManager != null) {
         VoiceMailFragment vmFragment = (VoiceMailFragment)fragmentManager.findFragmentByTag(VoiceMailFragment.TAG);
         if(vmFragment != null) {
            vmFragment.pausePlayer();
         }
      }
   }

   public void updateSystemNotification(SystemNotificationBean systemNotificationBean) {
      titleView.setText(systemNotificationBean.getMessage());
      if(SystemNotificationManager.getInstance().getCount() > 0) {
         notificationCountText.setVisibility(View.VISIBLE);
         notificationCountText.setText(String.format(getString(R.string.notification_count), SystemNotificationManager.getInstance().getCount()));
      }
      else {
         notificationCountText.setVisibility(View.GONE);
      }
      if(systemNotificationBean.getType() == 1012 || systemNotificationBean.getType() == 1018) {
         avatarView.setVisibility(View.VISIBLE);
      }
      else {
         avatarView.setVisibility(View.GONE);
      }
      observeSystemNotifications(systemNotificationBean);
      updateHamburgerIcon();
   }

   public FragmentManager getTabletFragmentManager() {
      CommonDialogFragment frag = (CommonDialogFragment)getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
      if(frag != null) {
         return frag.getChildFragmentManager();
      }
      return null;
   }

   public void launchAddLocation(String telephoneNum, FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching Add Location Screen");
      Fragment fragment = new LocationEditFragment();
      Bundle bundle = new Bundle();
      bundle.putString("telephonenumber", telephoneNum);
      fragment.setArguments(bundle);
      FragmentTransaction transaction = ((fragmentManager == null) ? getSupportFragmentManager() : fragmentManager)
         .beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
         R.anim.slide_in_left, R.anim.slide_out_right);
      transaction.replace(R.id.content_frame, fragment, LocationEditFragment.TAG);
      transaction.addToBackStack(LocationEditFragment.TAG);
      transaction.commitAllowingStateLoss();
   }

   public void updateToolbarForFragment(Fragment fragment) {
      runOnHandler(this::invalidateOptionsMenu);
      if(fragment instanceof CallDialogFragment) {
         toolbar.setVisibility(View.GONE);
      }
      else {
         updateToolbarVisibility();
      }
      TextView cancelView = null;
      if(fragment instanceof LocationEditFragment ||
         fragment instanceof BroadWorksAnywhereFragment ||
         fragment instanceof UserProfileFragment ||
         fragment instanceof CallForwardFragment2 ||
         fragment instanceof MeetingSettingsFragment) {
         cancelView = (TextView)toolbar.findViewById(R.id.toolbar_cancel);
         cancelView.setText(R.string.save);
         cancelView.setVisibility(View.VISIBLE);
         cancelView.measure(0, 0);
         WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
         Point size = new Point();
         wm.getDefaultDisplay().getSize(size);
         int cancelWidth = cancelView.getMeasuredWidth();
         int drawLayoutWidth = size.x - cancelWidth - getResources().getDimensionPixelSize(R.dimen.toolbar_nav_icon_width) - 100;
         View parentView = toolbar.findViewById(R.id.customToolbarRoot);
         if(parentView != null) {
            ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
            layoutParams.width = drawLayoutWidth;
            parentView.setLayoutParams(layoutParams);
         }
      }
      else {
         cancelView = (TextView)toolbar.findViewById(R.id.toolbar_cancel);
         if(cancelView != null) {
            cancelView.setText(R.string.cancel);
            cancelView.setVisibility(View.GONE);
         }
         View parentView = toolbar.findViewById(R.id.customToolbarRoot);
         if(parentView != null) {
            ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            parentView.setLayoutParams(layoutParams);
         }
      }
      if((getLandingPage() == DeploymentModel.TargetType.MESSAGING && fragment instanceof ContactListFragment) ||
         (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW && fragment instanceof LandingPageFragment) ||
         (getLandingPage() == DeploymentModel.TargetType.RECENT_CALLS && fragment instanceof CallsFragment) ||
         (getLandingPage() == DeploymentModel.TargetType.DIAL_PAD && fragment instanceof DialPadFragment)) {
         setToolbarNavigation(true, null, -1);
      }
      if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
         if(getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
            if(fragment instanceof LandingPageFragment) {
               ((LandingPageFragment)fragment).refreshOnMode(101);
            }
         }
      }
      updateCallProgressVisibility();
   }

   public void launchChat(boolean fromFAB, int conversationType, String conversationId) {
      PresenceInputHelper presenceInputHelper = new PresenceInputHelper();
      Bundle data = new Bundle();
      if(fromFAB) {
         data.putBoolean(getString(R.string.from_fab), fromFAB);
      }
      data.putInt("chat_type", conversationType);
      data.putString("conversation_id", conversationId);
      presenceInputHelper.setArguments(data);
      getDialogManager().showFragment(presenceInputHelper, PresenceInputHelper.TAG);
   }

   public void onCallEnded() {
      Logger2.debug("HomeScreenActivity", "ended");
      Logger2.debug("AutomaticUpdateCheck","From - onCallended");
      if(pendingCallEnd) {
         pendingCallEnd = false;
      }
      handler.postDelayed(() -> refreshAll(), 1000);
   }

   public Dialog getDialog() {
      return dialog;
   }

   public void launchAnyWhereSettings(FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching AnyWhere Screen");
      BroadWorksAnywhereFragment fragment1 = new BroadWorksAnywhereFragment();
      FragmentTransaction transaction = ((fragmentManager == null) ? getSupportFragmentManager() : fragmentManager)
         .beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
         R.anim.slide_in_left, R.anim.slide_out_right);
      transaction.replace(R.id.content_frame, fragment1, BroadWorksAnywhereFragment.TAG);
      transaction.addToBackStack(BroadWorksAnywhereFragment.TAG);
      transaction.commitAllowingStateLoss();
   }

   public void popBackStack2(boolean fromPresence) {
      try {
         if(fromPresence) {
            FragmentManager fragmentManager = getTabletFragmentManager();
            if(fragmentManager != null) {
               if(fragmentManager.getBackStackEntryCount() > 0) {
                  if(fragmentManager.getBackStackEntryCount() == 1) {
                     dismissCommonDialog();
                  }
                  else {
                     fragmentManager.popBackStackImmediate();
                  }
               }
            }
         }
         else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(fragmentManager.getBackStackEntryCount() > 1) {
               fragmentManager.popBackStackImmediate();
            }
         }
      }
      catch(Exception ex) {

      }
   }

   public void updateCallProgressVisibility() {
      Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
      if(CallingModuleManager.getInstance().isCallInProgress()
         && (getResources().getBoolean(R.bool.isTablet)
         || isContentFrameEmpty()
         || (!(frag instanceof CallDialogFragment) && !(frag instanceof NewCallFragment) && !(frag instanceof DialPadFragment)))) {
         applyStatusBarColor(R.color.SymbolicRed);
         callProgressBar.setVisibility(View.VISIBLE);
      }
      else {
         ((TextView)callProgressBar.findViewById(R.id.callProgressText)).setText("");
         applyStatusBarColor(R.color.PrimaryBackground);
         callProgressBar.setVisibility(View.GONE);
         new Handler().postDelayed(() -> updateHamburgerIcon(), 200);
      }
   }

   public void launchAppearance(FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching Appearance Fragment");
      AppearanceFragment fragment = new AppearanceFragment();
      getDialogManager().showFragment(fragment, AppearanceFragment.TAG);
   }

   public void updateCallDuration(String duration) {
      if(callProgressBar.getVisibility() == View.VISIBLE) {
         ((TextView)callProgressBar.findViewById(R.id.callProgressText)).setText(duration);
      }
   }

   public void launchCallForwardRing(int callForwardingType, FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching Call Forward Ring Screen");
      Fragment fragment1 = new RingsFragment();
      Bundle bundle = new Bundle();
      bundle.putInt("call_fwd_id", callForwardingType);
      fragment1.setArguments(bundle);
      FragmentTransaction transaction = ((fragmentManager == null) ? getSupportFragmentManager() : fragmentManager)
         .beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
         R.anim.slide_in_left, R.anim.slide_out_right);
      transaction.replace(R.id.content_frame, fragment1, RingsFragment.TAG);
      transaction.addToBackStack(RingsFragment.TAG);
      transaction.commitAllowingStateLoss();
   }

   public void resetToLandingPage() {
      while(getSupportFragmentManager().getBackStackEntryCount() > 0) {
         getSupportFragmentManager().popBackStackImmediate();
      }
      DeploymentModel.TargetType landingPage = getLandingPage();
      if(landingPage == DeploymentModel.TargetType.WEB_VIEW) {
         showPrimaryWebFragment(getConfigDetails() == null);
      }
      else if(landingPage == DeploymentModel.TargetType.RECENT_CALLS) {
         showCallsScreen(null, null);
      }
      else if(landingPage == DeploymentModel.TargetType.DIAL_PAD) {
         showDialpadFragment(null, null);
      }
      else {
         showMessages(null, null);
      }
      updateEmptyStateText();
      getDialogManager().setEnabled(false);
   }

   /**
    * Launch Call Forward Settings Screen
    */
   public void launchCallForwardSettings(int callForwardingType, FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching Call Forward Settings Screen");
      Fragment fragment1 = new CallForwardFragment2();
      Bundle bundle = new Bundle();
      bundle.putInt("call_fwd_id", callForwardingType);
      fragment1.setArguments(bundle);
      FragmentTransaction transaction = ((fragmentManager == null) ? getSupportFragmentManager() : fragmentManager)
         .beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
         R.anim.slide_in_left, R.anim.slide_out_right);
      transaction.replace(R.id.content_frame, fragment1, CallForwardFragment2.TAG);
      transaction.addToBackStack(CallForwardFragment2.TAG);
      transaction.commitAllowingStateLoss();
      hideContentForAccessibility();
   }

   public void refreshMenuFragment() {
      if(isHomeFragmentShown()) {
         Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
         if(fragment instanceof ContactListFragment) {
            ((ContactListFragment)fragment).refreshContacts();
         }
         else if(fragment instanceof CallsFragment) {
            ((CallsFragment)fragment).setupTitle();
         }
         else if(fragment instanceof DialPadFragment) {
            ((DialPadFragment)fragment).clearSearch();
         }
      }
   }

   public void launchCallFrom(FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching CallFrom Screen");
      CallFromFragment fragment1 = new CallFromFragment();
      FragmentTransaction transaction = ((fragmentManager == null) ? getSupportFragmentManager() : fragmentManager)
         .beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
         R.anim.slide_in_left, R.anim.slide_out_right);
      transaction.replace(R.id.content_frame, fragment1, "CallFromFragment");
      transaction.addToBackStack("CallFromFragment");
      transaction.commitAllowingStateLoss();
   }

   public void postRefreshMainScreen() {
      handler.post(() -> handleVoicemailIntent());
   }

   public void onVoiceMailCountUpdated() {
      Logger2.debug("HomeScreenActivity", "update vm count");
      refreshSliderUi();
      updateHamburgerIcon();
   }

   public void launchCallSettings(FragmentManager fragmentManager) {
      Logger2.verbose("HomeScreenActivity", "Launching CallSettings Fragment");
      WebCallSettingsFragment fragment1 = new WebCallSettingsFragment();
      FragmentTransaction transaction = ((fragmentManager == null) ? getSupportFragmentManager() : fragmentManager)
         .beginTransaction();
      transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
         R.anim.slide_in_left, R.anim.slide_out_right);
      transaction.replace(R.id.content_frame, fragment1, WebCallSettingsFragment.TAG);
      transaction.addToBackStack(WebCallSettingsFragment.TAG);
      transaction.commitAllowingStateLoss();
   }

}
