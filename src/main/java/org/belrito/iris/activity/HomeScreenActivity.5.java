package org.belrito.iris.activity;

import app.call.impl.CallingModuleManager;
import app.call.session.ConversationTracker;
import app.chat.callback.ScfModuleManager;
import app.contacts.NetworkState;
import app.contacts.SystemNotificationManager;
import app.contacts.XsiManager2;
import app.directory.HttpManager;
import app.log.Logger2;
import app.ui2.DataReceiver;
import app.voicemail.VoiceMailFragment;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrito.android.common.activity.ActivityCallback;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.LinkBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.adapters.LeftMenuAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.SquaredLinearLayoutManager;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.NavItem;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.fragments.DetailFragment;
import org.belrito.iris.fragments.CallForwardFragment2;
import org.belrito.iris.fragments.PaFragment;
import org.belrito.iris.fragments.WebCallSettingsFragment;
import org.belrito.iris.fragments.CallsFragment;
import org.belrito.iris.fragments.SettingsFragment;
import org.belrito.iris.fragments.DialPadFragment;
import org.belrito.iris.fragments.LandingPageFragment;
import org.belrito.iris.fragments.DirectoryFragment;
import org.belrito.iris.fragments.FavoritesFragment;
import org.belrito.iris.fragments.GroupsFragment;
import org.belrito.iris.fragments.SupportLinksFragment;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.belrito.iris.widget.CallFeatureWidgetProvider;

public class HomeScreenActivity extends BaseIrisActivity implements View.OnClickListener,
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		SearchView.OnQueryTextListener,
		DataReceiver,
		ActivityCallback,
		MenuItem.OnMenuItemClickListener,
		View.OnLongClickListener,
		LeftMenuAdapter.OnMenuItemClickListener {

	private ViewGroup callProgressBar;

	private ImageView imageView;

	private TextView textView;

	private RecyclerView recyclerView;

	private Toolbar secondaryToolbar;

	private Toolbar toolbar;

	private DrawerLayout drawerLayout;

	private ArrayList<NavItem> menuItems;

	private LeftMenuAdapter menuAdapter;

	private Handler handler2 = new Handler();

	private Dialog dialog;

	private Intent launchIntent2;

	private long lastBackgroundTime = 0;

	private View.OnClickListener navigationClickListener;

	private boolean deferLaunch;

	private boolean isActive = false;

	private void updateCallWidget(Context context) {
		if (Utils.isXsiSignedIn() && getResources().getBoolean(R.bool.xsiWidgetEnabled)) {
			Logger2.debug("HomeScreenActivity", "update XSI Widget");
			Utils.updateWidgets(1,CallFeatureWidgetProvider.class);
			Utils.updateCallControlNotification(this, Utils.isCallFromNumberEnabled() || Utils.isCallFromLocationEnabled() ? "notification_signin_call_from" : "notification_signin");
		} else {
			PreferenceUtil.putUserBoolean("call_control_notification", false);
			Utils.updateCallControlNotification(context, "notification_signout");
			Utils.updateWidgets(2,CallFeatureWidgetProvider.class);
		}
	}

	private void toggleDrawer(View view) {
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	private void showPullCallError(final boolean pullCallCheck, Throwable error) throws Exception {
		if (!pullCallCheck) {
			showMessageDialog(getString(R.string.error), getString(R.string.pull_call_error));
		}
	}

	private void openWebLink(Contact2 contact2, LinkBean.Link link, boolean isExternalLink) {
		Logger2.debug("HomeScreenActivity", "web link replace tag with value");

		if (!XsiManager2.getInstance().isLoggingIn()
				&& XsiManager2.getInstance().getUserProfile() != null) {
			XsiManager2.getInstance().ensureSessionInitialized();

			if (XsiManager2.getInstance().getLoginCredentials() != null && link != null && !TextUtils.isEmpty(link.getUrl())) {
				Logger2.debug("HomeScreenActivity", "login Details available");
				String url = link.getUrl();
				if (url.contains("OptionalBWToken") && "ext".
						equalsIgnoreCase(link.getTarget())) {
					url = url.replaceAll("OptionalBWToken", "BWToken");
				}
				String sipUserName = null;

				if (getConfigDetails() != null) {
					sipUserName = getConfigDetails().getSipUsername();
				}

				String replaceAll;
				String workPhone = null, mobilePhone = null, extension = null;
				if (contact2 != null) {
					workPhone = Utils.getContactNumber(contact2, 2, false);
					mobilePhone = Utils.getContactNumber(contact2, 8, false);
					extension = Utils.getContactNumber(contact2, 4, false);
				}
				final boolean isEncode = link.isEncode();
				Logger2.debug("HomeScreenActivity", "Before replace url " + url.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));
				String finalUrl = url.replaceAll("%(\\((?i)BWUserID\\))", encodeValue(XsiManager2.getInstance().getUserId(), isEncode))
						.replaceAll("%(\\((?i)FirstName\\))", encodeValue(XsiManager2.getInstance().getUserProfile().getFirstName(), isEncode))
						.replaceAll("%(\\((?i)LastName\\))", encodeValue(XsiManager2.getInstance().getUserProfile().getLastName(), isEncode))
						.replaceAll("%(\\((?i)Username\\))", encodeValue(sipUserName, isEncode))
						.replaceAll("%(\\((?i)JID\\))", encodeValue(XsiManager2.getInstance().getUserProfile().getImpId(), isEncode))
						.replaceAll("%(\\((?i)EMailAddress\\))", encodeValue(XsiManager2.getInstance().getUserProfile().getEmailAddress(), isEncode))
						.replaceAll("%(\\((?i)WorkPhone\\))", encodeValue(workPhone, isEncode))
						.replaceAll("%(\\((?i)MobilePhone\\))", encodeValue(mobilePhone, isEncode))
						.replaceAll("%(\\((?i)Extension\\))", encodeValue(extension, isEncode))
						.replaceAll("%(\\((?i)Language\\))", encodeValue(Locale.getDefault().getLanguage(), isEncode))
						.replaceAll("%(\\((?i)XSP\\))", encodeValue(XsiManager2.getInstance().getLoginCredentials().getDomain(), isEncode))
						.replaceAll("%(\\((?i)OptionalBWToken\\))", "0");
				replaceAll = finalUrl;
				Logger2.debug("HomeScreenActivity", "After replace url " + finalUrl.replaceAll("(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", "******&"));

				if (finalUrl.contains("%(BWToken)")) {
					if (startTimerIfNeeded()) {
						Logger2.debug("HomeScreenActivity", "Fetch LoginToken");
						XsiManager2.getInstance().authenticateUser().subscribe(httpResult -> {
							replaceTokenAndOpen(finalUrl, "(?i)(\\s*BWToken|token\\s*)(\\s*=\\s*)(.*?)(.&)", link, isExternalLink, httpResult);
						}, this::onConfigError);
					} else {
						Logger2.debug("HomeScreenActivity", "Fetching LoginToken in progress");
					}
				} else {
					openLink(link, replaceAll, isExternalLink);
				}
			}
		} else {
			LandingPageFragment landingPageFragment = (LandingPageFragment) getSupportFragmentManager().findFragmentByTag(LandingPageFragment.TAG);
			if (landingPageFragment != null) {
				landingPageFragment.setLoading(false);
				landingPageFragment.setProgressVisibility(View.GONE);
			}
		}
	}

	private void checkTokenExpiry() {
		Long expiry = PreferenceUtil.getTokenExpiration();
		if (expiry != -1L) {
			expiry = expiry * 1000L;
			long hours = TimeUnit.MILLISECONDS.toHours(expiry - System.currentTimeMillis());
			long day = TimeUnit.HOURS.toDays(hours);
			Logger2.debug("HomeScreenActivity", "Checking the token expiration to show the dialog asking the user to relogin. [ExpiryDays:" + expiry + "]");

			if (day <= getTokenExpiryWarnDays()) {
				Utils.showReloginDialog(this, day);
			}
		}
	}

	private void initViews() {
		recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		handler2.postDelayed(() -> attachListener(), 1000L);
		recyclerView.setLayoutManager(new SquaredLinearLayoutManager(this));
		callProgressBar.setOnClickListener(this);
		runDeferredRefresh();

		if (!Utils.isUmsSessionValid()) {
			refreshUmsSession();
		}

		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(@NonNull View drawerView) {
				try {
					if (menuAdapter != null) {
						CallingModuleManager.getInstance().refreshVoiceMailsIfStale(360000L);
						hideSoftKeyboard();

						if (SystemNotificationManager.getInstance().getCount() > 0) {
							menuAdapter.getPresenceHolder().setVisibility(View.VISIBLE);
							Notification2 notification2 = (Notification2) SystemNotificationManager.getInstance().getNotifications().get(SystemNotificationManager.getInstance().getNotifications().size() - 1);
							menuAdapter.getPresenceHolder().bindNotification(getApplicationContext(), notification2);
						} else {
							menuAdapter.getPresenceHolder().setVisibility(View.GONE);
						}
						refreshPresenceInfo(10000L, false);

						if (!Utils.isUmsSessionValid()) {
							refreshUmsSession();
						}
						notifyHomeScreenEvent();
						updateRoomButtons();
						refreshSliderUi();
					}
				} catch (Exception e) {
					Logger2.errorWithCause("HomeScreenActivity", e.getMessage(), e);
				}
			}

			@Override
			public void onDrawerClosed(View view) {
				if (isContentFrameEmpty() && getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
					Fragment landingPageFragment = getSupportFragmentManager().findFragmentByTag(LandingPageFragment.TAG);
					if (landingPageFragment != null) {
						((LandingPageFragment) landingPageFragment).refreshOnPageFocus();
					}
				}
				if (recyclerView.getLayoutManager() != null) {
					recyclerView.getLayoutManager().scrollToPosition(0);
				}
			}

			@Override
			public void onDrawerStateChanged(int newState) {

			}
		});
		setToolbarNavigation(true, null, -1);

		if (navigationClickListener == null) {
			navigationClickListener = (view) -> {
				toggleDrawer(view);
			};
		}
		secondaryToolbar.setNavigationOnClickListener(navigationClickListener);
		applyOverflowMenuColor();

		initSlidingLayer();
	}

	private void loadMessageDetail(final String msgId) {
		IrisApp irisApp = (IrisApp) getApplication();
		MessageBean messageBeanById;
		if (irisApp.getDatabase() != null) {
			messageBeanById = irisApp.getDatabase().getMessageById(msgId);
		} else {
			messageBeanById = null;
		}
		if (messageBeanById == null) {
			return;
		}
		MessageBean message2 = messageBeanById;
		runOnUiThread(() -> showMessageDetail(message2));
	}

	private void refreshPresence() {
		if (menuAdapter != null) {
			Logger2.verbose("HomeScreenActivity", "Updating the presence");
			recyclerView.getRecycledViewPool().clear();
			menuAdapter.notifyDataSetChanged();
		}
	}

	private void cleanUpData() {
		Logger2.debug("HomeScreenActivity", "[logout] HomeScreenActivity cleanUpData Started");
		try {
			if (menuAdapter != null && menuItems != null) {
				menuItems.clear();
				refreshSliderUi();
			}

			DetailFragment detailFragment = (DetailFragment) getSupportFragmentManager().findFragmentByTag(DetailFragment.TAG);
			if (detailFragment != null) {
				detailFragment.refresh();
			}

			runOnUiThread(this::clearWebViewCache);
			clearCookies();

			unregisterLocalReceiver(gcmReceiver);
			unregisterLocalReceiver(doNotDisturbReceiver);
			unregisterLocalReceiver(errorReceiver);
			unregisterLocalReceiver(signOutReceiver);
			unregisterSystemReceiver(dataSaverReceiver);
		} catch (Exception e) {
			Logger2.errorWithCause("HomeScreenActivity", "[logout] " + e.getMessage(), e);
		}
		Logger2.debug("HomeScreenActivity", "[logout] HomeScreenActivity cleanUpData Completed");
	}

	private void refreshPresenceInfo(long threshold, boolean shouldCallback) {
		if (Utils.isPresenceEnabled() && (lastBackgroundTime == 0 || System.currentTimeMillis() - lastBackgroundTime > threshold)) {
			Callback<PresenceInfoResponse> callback = null;
			if (shouldCallback) {
				callback = new Callback<PresenceInfoResponse>() {
					@Override
					public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
						postUpdateOnUiThread();

						if (getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
							Fragment findFragmentById = getSupportFragmentManager().findFragmentById(R.id.menu_frame);
							if (findFragmentById instanceof LandingPageFragment) {
								((LandingPageFragment) findFragmentById).refresh();
							}
						}
					}

					@Override
					public void onFailure(Call<PresenceInfoResponse> call, Throwable error) {

					}
				};
			}
			HttpManager.getInstance().getUserPresence(callback);
			lastBackgroundTime = System.currentTimeMillis();
		}
	}

	private void openConversation(final String threadId, final String type, final List list) {
		IrisApp irisApp = (IrisApp) getApplication();
		if (Utils.isScfChatEnabled()) {
			ConversationTracker chat = ScfModuleManager.getInstance().getChat(threadId);
			if (chat != null) {
				MessageBean conversation = ScfModuleManager.getInstance().toMessageBean(chat);
				runOnUiThread(() -> {
					openMessage(conversation);
				});
				return;
			}
		}

		ArrayList threadMessages = irisApp.getDatabase().getThreadMessages(threadId, 1, type);
		if (threadMessages == null || threadMessages.size() == 0) {
			if (list == null || list.size() == 0) {
				return;
			}
			List arrayList = new ArrayList();
			Iterator it = list.iterator();
			while (it.hasNext()) {
				String recipient = (String) it.next();
				app.xsi.contact.XsiContact contact = new app.xsi.contact.XsiContact();
				contact.setImpId(recipient);
				contact.setId(recipient);
				contact.setMobile("");
				contact.setNumber("");
				contact.setEmailAddress("");
				contact.setName("");
				contact.setExtension("");
				contact.setPersonalNumber("");
				arrayList.add(contact);
			}
			runOnUiThread(() -> {
				openChatFromContacts(arrayList, type);
			});
			return;
		}
		runOnUiThread(() -> {
			openFirstMessage(threadMessages);
		});
	}

	private void updateUserProfile(Utils.Optional optional) throws Exception {
		UserProfileData userProfile = (UserProfileData) optional.get();

		if (userProfile != null) {
			XsiManager2.getInstance().setUserProfile(userProfile);
			updateUserName(userProfile);
		}
	}

	private boolean isFullScreenFragment(Fragment fragment) {
		if (fragment instanceof FavoritesFragment
				|| fragment instanceof GroupsFragment
				|| fragment instanceof DirectoryFragment
				|| fragment instanceof DialPadFragment
				|| fragment instanceof CallForwardFragment2
				|| fragment instanceof PaFragment
				|| fragment instanceof SettingsFragment
				|| fragment instanceof WebCallSettingsFragment
				|| fragment instanceof CallsFragment) {
			return true;
		}

		if (fragment instanceof VoiceMailFragment && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
			return true;
		}
		ConfigDetailsBean configDetails = getConfigDetails();
		if (configDetails == null) {
			return false;
		}
		LinkBean linkBean = configDetails.getLinkBean();
		return fragment instanceof SupportLinksFragment && linkBean != null && !linkBean.getType().equals("direct");
	}

	private void openContactProfile(final Bundle bundle) {
		Logger2.verbose("HomeScreenActivity", "Launching Contact Profile Screen");

		if (bundle != null) {
			bundle.putBoolean("nativeContact", true);
			if (bundle.getBoolean("contentView", false)) {
				if (getLandingPage() != DeploymentModel.TargetType.RECENT_CALLS) {
					bundle.putInt("fragmentId", 2011);
					showCommonDialog(bundle);
				} else {
					showNativeContactDetails(bundle, null);
				}
			} else {
				showContactProfile(bundle);
			}
		}
	}

	private boolean isFullScreenFragmentId(final int fragmentId) {
		if (fragmentId == 1005
				|| fragmentId == 1006
				|| fragmentId == 1007
				|| fragmentId == 1009
				|| fragmentId == 1013
				|| fragmentId == 1014
				|| fragmentId == 1015
				|| fragmentId == 1034
				|| fragmentId == 1025 && CallingModuleManager.getInstance().isVisualVoiceMailEnabled()) {
			return true;
		}
		ConfigDetailsBean configDetails = getConfigDetails();
		if (configDetails == null) {
			return false;
		}
		LinkBean linkBean = configDetails.getLinkBean();
		return fragmentId == 1018 && linkBean != null && !linkBean.getType().equals("direct");
	}

	private void updateToolbarVisibility() {
		if (getResources().getBoolean(R.bool.isTablet)
				&& getLandingPage() == DeploymentModel.TargetType.WEB_VIEW) {
			toolbar.setVisibility(View.GONE);
			return;
		}

		if (isContentFrameEmpty()) {
			toolbar.setNavigationIcon(null);
			if (getResources().getBoolean(R.bool.isTablet) && getResources().getConfiguration().orientation == 2) {
				hideView(R.id.unreadcount);
				hideView(R.id.toolbar_title);
				hideView(R.id.toolbar_subtitle);
				hideView(R.id.toolbar_cancel);
				toolbar.setVisibility(View.VISIBLE);
			} else {
				toolbar.setVisibility(View.GONE);
			}
		} else {
			toolbar.setVisibility(View.VISIBLE);
		}
	}

	private void addWebLinkMenuItems() {
		Logger2.debug("HomeScreenActivity", "create Web link");
		// only the first divider of this kind is kept
		int dividerCount = 0;
		Iterator<NavItem> it = menuItems.iterator();
		while (it.hasNext()) {
			NavItem next = it.next();
			if (next.getId() == getResources().getInteger(R.integer.menu_support_link_id)) {
				it.remove();
			}
			if (next.getId() == getResources().getInteger(R.integer.menu_divider_id_3)) {
				if (dividerCount != 0) {
					it.remove();
				}
				dividerCount++;
			}
		}
		if (getConfigDetails() != null) {
			LinkBean linkBean = getConfigDetails().getLinkBean();

			if (linkBean != null) {

				if (linkBean.isEnabled()) {
					if (linkBean.getLinkSize() > 0) {
						List<NavItem> linkNav = null;
						List<LinkBean.Link> links = linkBean.getLinks();
						Logger2.debug("HomeScreenActivity", "Link type: " + linkBean.getType());
						if (linkBean.getType().equals("direct")) {
							if (links != null && links.size() > 0) {
								linkNav = new ArrayList<>();
								int[] swagIcons = new int[]{
										R.drawable.icon_swag_grey_left,
										R.drawable.icon_swag_grey_middle,
										R.drawable.icon_swag_grey_right
								};
								int i = 0;
								for (LinkBean.Link link : links) {
									if (link.isEnabled()) {
										int resId = swagIcons[i % 3];
										NavItem navItem = new NavItem(getResources().getInteger(R.integer.menu_support_link_id),
												0,
												resId);
										navItem.setLink(link);
										if (NetworkState.getInstance().isNetworkConnected(this)) {
											navItem.setEnabled(true);
										} else {
											navItem.setEnabled(false);
										}
										linkNav.add(navItem);
									}
									i++;
								}
							}
						} else if (links != null && links.size() > 0) {
							linkNav = new ArrayList<>();
							linkNav.add(new NavItem(getResources().getInteger(R.integer.menu_support_link_id),
									R.string.support_links,
									R.drawable.ic_link_24dp));
						}

						if (linkNav != null && linkNav.size() > 0) {
							Logger2.debug("HomeScreenActivity", "web button links size: " + linkNav.size());

							NavItem item2 = new NavItem(getResources().getInteger(R.integer.menu_divider_id_3), 0, 0);
							int indexOf = menuItems.indexOf(item2);
							linkNav.add(0, item2);
							if (indexOf != -1) {
								menuItems.addAll(indexOf, linkNav);
							}
						}
					}
				}
			}
		}
	}

	private boolean isMessageInRoom(final String roomName, MessageBean messageBean) throws Exception {
		return "groupchat".equalsIgnoreCase(messageBean.getType()) && roomName.equalsIgnoreCase(getConversationTitle(messageBean));
	}

	private void dismissDialogFragments() {
		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DialogFragment) {
				((DialogFragment) fragment).dismiss();
			}
		}
	}
}
