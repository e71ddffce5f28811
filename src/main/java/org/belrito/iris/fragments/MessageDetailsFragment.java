/*
 * Shows one conversation in a two-page ViewPager and keeps the toolbar title and subtitle in step
 * with the selected MessageBean. initViews reads the message from the arguments, builds the pager
 * adapter and calls showMessageDetails. That method picks a title by message type and, for "chat",
 * calls requestPresence. requestPresence throttles itself to one request per 60 seconds, keeps one
 * delayed refresh queued on the handler, and gets presence either from a ScfModuleManager
 * subscription or from PresenceManager2's cache. Every presence result, including onResponse and
 * onFailure, goes through updatePresence, which posts the subtitle change and forwards the bean to
 * the adapter's chat fragment.
 */
package org.belrito.iris.fragments;

import app.call.session.ConversationView;
import app.call.session.PresenceSubscription;
import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.HubManager;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.conversation.ui.ConversationFragment;
import app.directory.HttpManager;
import app.log.Logger2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import io.reactivex.Observable;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.Message;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.ucaas.beta.R;
import com.cisco.uc.Presence;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.MessagePagerAdapter;
import org.belrito.iris.customviews.CirclePageIndicator;
import org.belrito.iris.datamodel.ProfileEvent;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

/**
 * Shows a conversation, with the hub on a second pager page.
 */
public class MessageDetailsFragment extends BaseFragment implements ViewPager.OnPageChangeListener,
		Callback<PresenceInfoResponse>, ConversationView {
	public static final String TAG = MessageDetailsFragment.class.getSimpleName();
	/** The selected message details */
	private MessageBean message;
	/** The selected contact's presence */
	private PresenceBean presence;
	/**
	 * Built lazily by setNavigation and reused for every later home-button setup.
	 */
	private View.OnClickListener menuClickListener;
	/**
	 * The root view
	 */
	private View rootView;

	/**
	 * The toolbar
	 */
	private Toolbar toolbar4;

	/** The view pager */
	private ViewPager pager;
	/** The pager adapter */
	private MessagePagerAdapter pagerAdapter;
	/**
	 * Bound to the looper of the thread that constructs the fragment. It carries the 60-second
	 * presence refresh and the forced launch refresh.
	 */
	private Handler handler = new Handler();
	/**
	 * Timestamp of last presence request
	 */
	private long lastPresenceRequestTime = 0;
	/**
	 * Created on the first chat presence request. Only one copy is ever queued, because
	 * requestPresence removes it before posting it again. onDestroyView sets it to null, so a new
	 * view builds a fresh one.
	 */
	private Runnable presenceRunnable;
	/**
	 * Created once and reused for every later requestContactPresence call. onStop and
	 * onDestroyView unsubscribe it but keep the object.
	 */
	private PresenceSubscription presenceListener;
	/**
	 * True when SCF is enabled and the window already has an SCF chat. While true, updatePresence
	 * does nothing and the hub page indicator is not set up.
	 */
	private boolean hubSuppressed;

	/**
	 * Assigned only for hub-enabled chat messages and null otherwise. onPageSelected checks for
	 * null before changing its margins.
	 */
	private CirclePageIndicator pagerIndicator;

	/**
	 * The title view of the toolbar; showMessageDetails and initViews set its text.
	 */
	private TextView titleView2;
	/**
	 * The toolbar subtitle view. It shows presence for chats and fixed text for broadcasts, SMS
	 * and group senders.
	 */
	private TextView presenceView;
	/**
	 * Taken from the toolbar's cancel view and hidden in initViews; nothing else here changes it.
	 */
	private TextView subtitleView2;


	/**
	 * Error path of the room join in showMessage. It shows the same generic toast for any error
	 * and dismisses the progress dialog opened before subscribing.
	 */
	private void showError(Object error) throws Exception {
		Toast.makeText(getActivity(), getString(R.string.unable_to_process), Toast.LENGTH_LONG).show();
		Utils.dismissDialog();
	}

	/**
	 * Runs directly on the calling thread with no posting, so callers must already be on the UI
	 * thread. It also overwrites the presence field with a bean built from the status. For
	 * example, PRESENCE_PENDING set here is what a later showMessageDetails passes back into
	 * updatePresence.
	 */
	private void showPresenceStatus(PresenceBean.PresenceStatus presenceType) {
		if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
			// If we are showing the hub view, hide the presence
			presenceView.setVisibility(isHubShown() ? View.GONE : View.VISIBLE);
			presence = new PresenceBean(PresenceManager2.getStatusString(presenceType));
			PresenceManager2.getInstance().showPresence(presenceView, presence, false);
		} else {
			presenceView.setVisibility(View.GONE);
		}
	}

	/**
	 * Method to update the presence changes for contact
	 * 
	 * @param newPresence the contact's presence, or null if unknown
	 */
	private void updatePresence(final PresenceBean newPresence) {
		// Returns early when the fragment is not added or the hub is suppressed. In that case the
		// chat fragment below is not told either.
		if (!isAdded() || hubSuppressed) {
			return;
		}
		// Only the subtitle change is posted. The chat fragment is told right away below, whatever
		// the network state.
		postToActivity(new Runnable() {
			@Override
			public void run() {
				try {
					if (!Utils.isPresenceSupported() || !NetworkState.getInstance().isNetworkConnected(getActivity())) {
						presenceView.setVisibility(View.GONE);
					} else {
						// A null bean or an empty show value is shown as offline. For example,
						// onFailure passes null here and the subtitle reads the offline status.
						if (newPresence == null || TextUtils.isEmpty(newPresence.getShowValue())) {
							showPresenceStatus(PresenceBean.PresenceStatus.PRESENCE_OFFLINE);
						} else {
							// If we are showing the hub view, hide the presence
							presenceView.setVisibility(isHubShown() ? View.GONE : View.VISIBLE);
							PresenceManager2.getInstance().showPresence(presenceView, newPresence, true);
						}
					}
				} catch (Exception ex) {
					Logger2.errorWithCause(TAG, ex.getMessage(), ex);
				}
			}

		});
		if (pagerAdapter.getChatFragment() != null) {
			pagerAdapter.getChatFragment().updatePresence(newPresence);
		}
	}

	/**
	 * Unlike updatePresence, this ignores hubSuppressed and the network state. It shows any
	 * non-null bean and hides the subtitle for null.
	 */
	private void showPresenceBean(final PresenceBean bean) {
		if (!isAdded()) {
			return;
		}
		postToActivity(new Runnable() {
			@Override
			public void run() {
				if (bean != null) {
					presenceView.setVisibility(View.VISIBLE);
					PresenceManager2.getInstance().showPresence(presenceView, bean, true);
				} else {
					presenceView.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Add description to page indicator
	 * @param position The pager position
	 */
	private void updatePagerDescription(int position) {
		// Page 0 is the conversation, so its description points at the hub page with an empty
		// direction. Any other page points back at messages with "left".
		if (position == 0) {
			pagerIndicator.setContentDescription(getString(R.string.swipe, "", getString(R.string.UC_One_Hub)));
		} else {
			pagerIndicator.setContentDescription(getString(R.string.swipe, "left", getString(R.string.messages)));
		}
	}

	/**
	 * The hub counts as shown when the chat fragment reports isNewCallShown. With no chat fragment
	 * yet, this is false.
	 */
	private boolean isHubShown() {
		return (pagerAdapter.getChatFragment() != null) ? pagerAdapter.getChatFragment().isNewCallShown() : false;
	}

	@Override
	public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
		// The response can arrive after the activity has gone, so nothing is touched then.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}

		// Only one-to-one chats show presence, so answers for any other type are dropped.
		if (message == null || !"chat".equalsIgnoreCase(message.getType())) {
			return;
		}
		PresenceInfoResponse presenceResponse = response.body();
		// Only the first user in the list is used. A missing body or an empty list is shown as
		// offline.
		if (presenceResponse != null && presenceResponse.getUsers() != null && presenceResponse.getUsers().size() > 0) {
			final PresenceBean presenceBean = presenceResponse.getUsers().get(0);

			presence = presenceBean;
			updatePresence(presence);
		} else {
			updatePresence(null);
		}
		// The chat fragment receives the stored presence field, which keeps its earlier value when
		// the list is empty.
		if (pagerAdapter.getChatFragment() != null) {
			pagerAdapter.getChatFragment().updatePresence(presence);
		}
	}

	/**
	 * Request for VCard for the selected contact
	 */
	public void requestContactDetails() {
		// Returns without fetching unless RoomManager reports that its room feature is enabled.
		if (!RoomManager.getInstance().isMyRoomEnabled()) {
			return;
		}
		if (message == null) {
			return;
		}
		String contactId;
		// In a group chat the other party is the recipient when we sent the message and the sender
		// otherwise. Any other type uses the message's contact id.
		if ("groupchat".equalsIgnoreCase(message.getType())) {
			contactId = (message.isSender()) ? message.getTo() : message.getFrom();
		} else {
			contactId = message.getContactId();
		}
		Contact2 contact = ContactsManager.getInstance().getContactByImpId(contactId);
		if (contact != null) {
			// Prefers the contact's IM id and falls back to its user id. If both are empty, no
			// vCard is fetched.
			String jid = TextUtils.isEmpty(contact.getImpId()) ? contact.getUserId() : contact.getImpId();
			if (!TextUtils.isEmpty(jid)) {
				// Fetching vCard for the selected contact
				HttpManager.getInstance().fetchVCard(jid);
			}
		}
	}

	/**
	 * Refreshes the presence of the other party in a "chat" message. Other types only pass the
	 * checks and do nothing. A zero timestamp means no request has been made yet. For a non-forced
	 * call, a request at 0 s blocks calls up to 60 s later, and one at 61 s goes through. force
	 * skips this check, as refreshPresenceOnLaunch uses it.
	 */
	public void requestPresence(MessageBean detail, boolean force) {
		Logger2.debug(TAG, "PresenceRequest");

		if (detail == null) {
			return;
		}
		final String type = detail.getType();
		if (TextUtils.isEmpty(type)) {
			return;
		}
		if (!Utils.isPresenceSupported() || !NetworkState.getInstance().isNetworkConnected(getActivity())) {
			return;
		}
		if (!force && lastPresenceRequestTime != 0 && System.currentTimeMillis() - lastPresenceRequestTime <= 60 * 1000) {
			return;
		}
		String impId = "";
		// The other party is the recipient of an outgoing message and the sender otherwise.
		if (Utils.isOutgoingMessage(detail)) {
			impId = detail.getTo();
		} else {
			impId = detail.getFrom();
		}

		if ("chat".equalsIgnoreCase(type)) {
			if (presenceRunnable == null) {
				// The runnable calls requestPresence again with the current message field and
				// force false, so it passes through the same 60-second check as any other
				// non-forced call.
				presenceRunnable = new Runnable() {
					@Override
					public void run() {
						Logger2.debug(TAG, "PresenceRequest Runnable");
						// recursive loop to update again the presence of a contact after 60s
						requestPresence(message, false);
					}
				};
			} else {
				handler.removeCallbacks(presenceRunnable);
			}
			Logger2.debug(TAG, "PresenceRequest :: " + impId);
			// presence update task should be scheduled for every 60 seconds
			handler.postDelayed(presenceRunnable, 60 * 1000);
			// The time is recorded before the subscribe or cache path runs, so both count toward
			// the throttle.
			lastPresenceRequestTime = System.currentTimeMillis();

			if (Utils.isPresenceActive()) {
				// if view is not already a MUC instance, request presence
				if (ScfModuleManager.getInstance().getChat(detail.getWindowId()) == null) {
					if (presenceListener == null) {
						// Create the presence handler and subscribe
						presenceListener = new PresenceSubscription() {
							// Looks up the bean for the changed contact in ScfModuleManager,
							// stores it in the outer presence field, and shows it.
							private void updateContactPresence(final Presence presence) {
								MessageDetailsFragment.this.presence = ScfModuleManager.getInstance()
										.getPresenceBean(presence.getContactId());
								updatePresence(MessageDetailsFragment.this.presence);
							}

							@Override
							public void onPresenceChanged(final Presence presence) {
								// Subscription callbacks can come after detach or on another
								// thread. So they are dropped when there is no live activity and
								// otherwise moved to the UI thread.
								if (isDetached() || getActivity() == null || getActivity().isFinishing()) {
									return;
								}
								getActivity().runOnUiThread(() -> updateContactPresence(presence));
							}

							@Override
							public void onRefreshDue() {
							}
						};
					}
					// Returns right after subscribing. The subtitle then changes only when
					// onPresenceChanged fires.
					ScfModuleManager.getInstance().requestContactPresence(impId, presenceListener);
					return;
				}
			} else {
				// If presence is not active, retrieve presence from cache
				presence = PresenceManager2.getInstance().getPresenceForJid(impId, this);
			}
			updatePresence(presence);
		}
	}

	@Override
	public void showMessage(int itemId, String scfContactId, String scfContactEmail) {
		Contact2 contact = ScfModuleManager.getInstance().findContact2(scfContactId, scfContactEmail);
		if (contact == null) {
			return;
		}
		switch (itemId) {
			case R.id.action_call:
				DialManager.getInstance().placeCallToStoredContact(getActivity(), contact, 1);
				return;
			case R.id.action_callroom:
				DialManager.getInstance().placeCallResolvedForStoredContact(getActivity(), contact, 1);
				return;
			case R.id.action_video_call:
				DialManager.getInstance().placeCallToStoredContact(getActivity(), contact, 2);
				return;
			case R.id.action_viewsharedcontent:
				// Shared content lives on pager page 1.
				selectPage(1);
				return;
			case R.id.action_viewprofile:
				Bundle params = new Bundle();
				params.putString("contactId", contact.getContactId());
				((HomeScreenActivity) getIrisActivity()).openContactFromBundle(params);
				return;
			case R.id.action_leaveroom:
				// Leaving needs the room chat id for the contact's IM id. When there is none, a
				// toast explains that the room information is not available.
				final String roomChatId1 = RoomManager.getInstance().getRoomChatId(null, contact.getImpId());
				if (roomChatId1 != null) {
					MUCManager.getInstance().leaveRoomAndNotify(roomChatId1, false);
				} else {
					Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
				}
				return;
			case R.id.action_joinroom:
				final String roomChatId = RoomManager.getInstance().getRoomChatId(null, contact.getImpId());
				if (roomChatId != null) {
					// The progress dialog opens before the subscription. Success dismisses it, and
					// an error goes to showError, which also dismisses it.
					Observable<String> observable = MUCManager.getInstance().joinRoomRx(getActivity(), contact.getImpId(),
							roomChatId, null);
					Utils.showProgress(getActivity(), "");
					observable.subscribe(status -> Utils.dismissDialog(), error -> showError(error));
				} else {
					Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
				}
		}
	}

	/**
	 * Page 0 is the conversation and page 1 is the hub page.
	 */
	public void selectPage(int state) {
		pager.setCurrentItem(state);
	}

	/**
	 * Stores the detail as the current message, then picks the title and subtitle. A message with
	 * an empty type only stores it and updates the chat fragment's group subtitle. The type must
	 * not be null, because later branches call equalsIgnoreCase on it.
	 */
	public void showMessageDetails(MessageBean detail) {
		String title = "";
		String subTitle = null;
		String type = detail.getType();
		message = detail;
		if (!TextUtils.isEmpty(type)) {
			String impId;
			// Same rule for finding the other party as in requestContactDetails.
			if ("groupchat".equalsIgnoreCase(type)) {
				if (detail.isSender()) {
					impId = detail.getTo();
				} else {
					impId = detail.getFrom();
				}
			} else {
				impId = detail.getContactId();
			}

			Contact2 contact = TextUtils.isEmpty(impId) ? null : ContactsManager.getInstance()
					.getContactByImpId(impId);
			if (contact != null) {
				title = Utils.getContactDisplayNameSimple(contact);
				if (contact.getContactDetail() != null) {
					subTitle = contact.getContactDetail().getTitle();
				}
			}
			// Without a named contact, the title falls back to the message's contact id.
			if (TextUtils.isEmpty(title)) {
				title = detail.getContactId();
			}
			// The subtitle is hidden first, so it shows only where a branch below makes it
			// visible.
			presenceView.setVisibility(View.GONE);

			// Types are checked in this order: groupalias, groupchatad, groupbroadcast or
			// groupalert, groupchat, any non-SMS type, and then SMS. For example, type "chat" with
			// custom type "SMS" reaches the last branch.
			if (type.equalsIgnoreCase("groupalias")) {
				titleView2.setText(getString(R.string.group_messaging));
			} else if (detail.getType().equalsIgnoreCase("groupchatad")) {
				titleView2.setText(getString(R.string.group_chat));
			} else if (detail.getType().equalsIgnoreCase("groupbroadcast")
					|| detail.getType().equalsIgnoreCase("groupalert")) {
				// An outgoing broadcast is titled by whether it went to our own number, and its
				// subtitle tells whether replies are allowed. An incoming one shows the sender's
				// name and, if known, their job title.
				if (Utils.isOutgoingMessage(detail)) {
					if (Utils.isOwnNumber(detail.getTo())) {
						titleView2.setText(getString(R.string.company_broadcast));
					} else {
						titleView2.setText(getString(R.string.broadcast));
					}
					presenceView.setVisibility(View.VISIBLE);
					if (detail.getType().equalsIgnoreCase("groupbroadcast")) {
						presenceView.setText(R.string.broadcast_with_reply);
					} else {
						presenceView.setText(R.string.broadcast_one_way_message);
					}
				} else {
					titleView2.setText(title);
					if (!TextUtils.isEmpty(subTitle)) {
						presenceView.setText(subTitle);
						presenceView.setVisibility(View.VISIBLE);
					}
				}
			} else if ("groupchat".equalsIgnoreCase(type)) {
				// A group chat whose other party is our own JID is titled as our room. Any other
				// is titled with the resolved name.
				if (!TextUtils.isEmpty(impId)
						&& impId.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
					titleView2.setText(getString(R.string.my_room));
				} else {
					titleView2.setText(String.format(getString(R.string.others_room), title));
				}
			} else if (!"SMS".equalsIgnoreCase(type) && !"SMS".equalsIgnoreCase(detail.getCustomType())) {
				titleView2.setText(title);
				// show pending until the presence request below updates it
				if (presence == null) {
					showPresenceStatus(PresenceBean.PresenceStatus.PRESENCE_PENDING);
				} else {
					updatePresence(presence);
				}
			} else {
				// SMS threads are titled with the other party's address with the SMS domain suffix
				// removed. The address must not be null.
				String threadId;
				if (Utils.isOutgoingMessage(detail)) {
					threadId = detail.getTo();
				} else {
					threadId = detail.getFrom();
				}
				threadId = threadId.replace(Utils.getSmsDomainWithAt(), "");
				titleView2.setText(threadId);
				presenceView.setVisibility(View.VISIBLE);
				presenceView.setText(getString(R.string.sms_message));
			}
			// Only chats request presence, and without force, so the 60-second throttle applies.
			if ("chat".equalsIgnoreCase(type)) {
				requestPresence(detail, false);
			}
		}
		// Runs for every type, including an empty type.
		if (pagerAdapter.getChatFragment() != null) {
			pagerAdapter.getChatFragment().updateGroupSubtitle(detail);
		}
	}

	/**
	 * Only "chat" messages refresh. The forced request is posted to the handler, so it runs after
	 * the current UI work and ignores the throttle.
	 */
	public void refreshPresenceOnLaunch() {
		if (message == null) {
			return;
		}
		final String type = message.getType();
		if (TextUtils.isEmpty(type) || (!"chat".equalsIgnoreCase(type))) {
			return;
		}
		Logger2.debug(TAG, "Update presence on launch from call fragment");
		handler.post(new Runnable() {
			@Override
			public void run() {
				requestPresence(message, true);
			}
		});
	}

	/**
	 * Redraws the toolbar from the stored message. Nothing happens before a message is set.
	 */
	public void reloadDetails() {
		if (message != null) {
			showMessageDetails(message);
		}
	}

	/**
	 * Set the Navigation drawer/back button depending on which mode
	 * we're in.
	 */
	@Override
	protected void setNavigation(boolean handlingMenu, int icon, View.OnClickListener listener) {
		// On click, it re-enables closing on the ContactListFragment if one is registered under
		// its tag, then pops the back stack.
		if (menuClickListener == null) {
			menuClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ContactListFragment detailFragment = (ContactListFragment) getActivity().getSupportFragmentManager()
							.findFragmentByTag(ContactListFragment.TAG);
					if(detailFragment != null){
						detailFragment.setCloseEnabled(true);
					}
					((HomeScreenActivity) getActivity()).popBackStack2(false);
				}
			};
		}
		// Landscape tablets pass -1 as the icon. Other layouts pass a fixed drawable id.
		if (Utils.isLandscapeTablet()) {
			((HomeScreenActivity) getActivity()).setHomeButton(true, menuClickListener, -1);
		} else {
			((HomeScreenActivity) getActivity()).setHomeButton(true, menuClickListener, 2131230821);
		}
	}

	@Override
	protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment baseDialogFragment,
			Toolbar.OnMenuItemClickListener listener) {
		// The cast below needs baseDialogFragment to be a SplitViewFragment; otherwise it throws a
		// ClassCastException.
		baseDialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
		// Applies the fragment's menu preparation to the freshly inflated toolbar menu.
		onPrepareOptionsMenu(toolbar.getMenu());
		SplitViewFragment splitViewFragment = (SplitViewFragment) baseDialogFragment;
		splitViewFragment.setNavigation(Utils.isLandscapeTablet() ? null
				: Utils.getTintedDrawable(2131230821, R.color.PrimaryText), null, true);
	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		return onOptionsItemSelected(item);
	}

	/**
	 * Opens the SCF space edit screen for the conversation.
	 *
	 * @param conversationId
	 */
	@Override
	public void setTitle(String conversationId) {
		Logger2.debug(TAG, "Launching SCF Space Edit Fragment");
		ScfModuleManager.getInstance().openConversation(conversationId, getFragmentManager());
	}

	/**
	 * Opens the SCF notification screen for the conversation.
	 *
	 * @param conversationId
	 */
	@Override
	public void setSubtitle(String conversationId) {
		Logger2.debug(TAG, "Launching SCF Notification Fragment");
		ScfModuleManager.getInstance().showConversation(conversationId, getFragmentManager());
	}

	@Override
	public int getSelectedTab() {
		return pager.getCurrentItem();
	}

	@Override
	public void onFailure(Call<PresenceInfoResponse> presenceInfoResponse, Throwable error) {
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (message == null || !"chat".equalsIgnoreCase(message.getType())) {
			return;
		}
		updatePresence(null);
	}

	@Override
	public void onAttachFragment(Fragment childFragment) {
		super.onAttachFragment(childFragment);
		if (childFragment instanceof ConversationFragment) {
			((ConversationFragment)childFragment).setContainerListener(this);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// getArguments must be non-null. A fragmentId of 2009 marks split mode, where no options
		// menu is offered.
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		boolean isSplitFragment = (args.getInt("fragmentId", -1) == 2009);
		// Hide the menu in split mode
		setHasOptionsMenu(!isSplitFragment);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false; the view is kept for the fragment's lifetime.
		rootView = inflater.inflate(R.layout.fragment_message_details, container, false);
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Turns the activity's home button back off when the fragment is destroyed.
		super.onDestroy();
		((HomeScreenActivity) getActivity()).setHomeButton(false, null, -1);
	}

	@Override
	public void onDestroyView() {
		// Stops the refresh loop and unsubscribes presence. Because the runnable is set to null, a
		// recreated view starts a new loop.
		super.onDestroyView();
		if (presenceRunnable != null) {
			handler.removeCallbacks(presenceRunnable);
			presenceRunnable = null;
		}
		if (presenceListener != null) {
			presenceListener.unsubscribeContacts();
		}
	}

	@Override
	public void onPageSelected(int position) {
		// On the hub page, the adapter's fragment for position 1 gets the presence JSON, which is
		// null for non-chat messages, and the soft keyboard is hidden.
		if (position == 1) {
			Object object = pagerAdapter.instantiateItem(pager, position);
			if (object instanceof HubFragment) {
				String presenceData = buildPresenceJson();
				((HubFragment) object).loadContextualView(presenceData, false);
			}
			if (getActivity() != null && getActivity().getCurrentFocus() != null) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context
						.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		}
		// Only landscape tablets with a visible indicator move it, using a different bottom margin
		// for each page.
		if (Utils.isLandscapeTablet() && pagerIndicator != null && pagerIndicator.getVisibility() == View.VISIBLE) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pagerIndicator.getLayoutParams();
			lp.setMargins(0, 0, 0,
					(int) getResources().getDimension(
							(position == 0) ? R.dimen.msg_pager_indicator_margin : R.dimen.hub_pager_indicator_margin));
			pagerIndicator.setLayoutParams(lp);
		}

		updatePagerDescription(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Stub
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		// Stub
	}

	@Override
	public void onPause() {
		super.onPause();

		// Tells the page now showing that it is no longer visible to the user.
		Fragment fragment = pagerAdapter.getCurrentFragment();
		if (fragment != null) {
			fragment.setUserVisibleHint(false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unsubscribes presence when the fragment stops. If the conversation has at least one
		// stored message, its window's status is set to 2.
		if (presenceListener != null) {
			presenceListener.unsubscribeContacts();
		}
		if (message != null) {
			int count = MessageHistoryManager.getInstance().getConversationMessageCount(message.getWindowId());
			if ((message != null) && count > 0) {
				MessageHistoryManager.getInstance()
						.updateMessageStatus(message.getWindowId(), 2);
			}
		}
	}

	/**
	 * Setup data
	 */
	public void onSetupData() {
		// Stub method
	}

	/**
	 * Method that setup listeners
	 */
	public void onSetupListeners() {
		// Stub method
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// initViews must run first, because it sets the message that requestContactDetails reads.
		initViews(view);
		onSetupData();
		onSetupListeners();
		requestContactDetails();
	}

	@Override
	public void setItemChecked(String conversationId, boolean isModerator) {
		Logger2.debug(TAG, "Launching Participants Fragment");
		ParticipantsDialogFragment dialog = new ParticipantsDialogFragment();
		Bundle arguments = new Bundle();
		arguments.putString("roomId", conversationId);
		arguments.putBoolean("isScfChat", true);
		arguments.putBoolean("isModerator", isModerator);
		dialog.setArguments(arguments);
		dialog.setOnDismissListener2(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				Utils.dismissDialog();
			}
		});
		BaseIrisActivity irisActivity = getIrisActivity();
		if (irisActivity != null) {
			irisActivity.getDialogManager().showDialog(dialog, getChildFragmentManager(), ParticipantsDialogFragment.TAG);
		}
	}

	/**
	 * Get the JSON string of the presence
	 * @return The presence JSON string
	 */
	public String buildPresenceJson() {
		// Needs message to be set. For chats, it builds a ProfileEvent from our own contact and
		// the other party's contact. A placeholder contact is created for whichever is unknown,
		// and the event is serialized with Gson. Any other type returns null.
		if (message.getType().equalsIgnoreCase("chat")) {
			Contact2 myContact = ContactsManager.getInstance().getContactByImpId(
					HttpManager.getInstance().getUserJid());
			Contact2 contact = ContactsManager.getInstance().getContactByImpId(message.getContactId());
			ProfileEvent event;
			if (myContact == null) {
				myContact = ContactsManager.getInstance().createPlaceholderContact(HttpManager.getInstance().getUserJid());
			}
			if (contact == null) {
				contact = ContactsManager.getInstance().createPlaceholderContact(
						message.getContactId());
			}
			event = ProfileEvent.create(myContact, contact);
			Gson gson = new GsonBuilder().create();
			return gson.toJson(event);
		}
		return null;
	}

	/**
	 * Method which returns MessageBean
	 *
	 * @return MessageBean object
	 */
	public MessageBean getMessage() {
		return message;
	}

	@Override
	public Toolbar getToolbar() {
		return findToolbar();
	}

	public Toolbar findToolbar() {
		// Null until initViews has built the toolbar.
		return toolbar4;
	}

	/**
	 * Method which inits views
	 * @param root rootview container that holds views to initialize
	 */
	public void initViews(View root) {
		// Setup order matters here. The toolbar views come first, then the message and pager
		// adapter, then showMessageDetails, which uses both, then the hub indicator, and last the
		// posted page switch.
		Bundle args = getArguments();
		boolean isSplitFragment = (args.getInt("fragmentId", -1) == 2009);
		// Setup the toolbar title/subtitle
		Bundle initialValues = new Bundle();
		initialValues.putSerializable("target", DeploymentModel.TargetType.MESSAGING);
		initialValues.putBoolean("split", isSplitFragment);
		// checking if it is being launched in some specific index
		int launchMode = args.getInt("launch_mode");
		toolbar4 = initToolbarWithArgs(initialValues);
		toolbar4.setNavigationContentDescription(getString(R.string.ctd_back));
		titleView2 = getTitleView();
		presenceView = getSubtitleView();
		subtitleView2 = getCancelView();

		// Disable elements we're not using
		if (getUnreadCountView() != null) {
			getUnreadCountView().setVisibility(View.GONE);
		}
		if (presenceView != null) {
			presenceView.setVisibility(View.GONE);
		}
		subtitleView2.setVisibility(View.GONE);

		if (titleView2 != null) {
			// No title yet
			titleView2.setText("");
			titleView2.setVisibility(View.VISIBLE);
		}
		pager = (ViewPager) root.findViewById(R.id.pager);

		message = (MessageBean) args.getSerializable("message");
		// The message argument must be present. The hub suppression is worked out before the
		// adapter and title use the message.
		hubSuppressed = Utils.isScfEnabled() && ScfModuleManager.getInstance().getChat(message.getWindowId()) != null;

		pagerAdapter = new MessagePagerAdapter(getChildFragmentManager(), message, args);

		pager.setAdapter(pagerAdapter);
		// A limit of 1 keeps the page next to the current one alive.
		pager.setOffscreenPageLimit(1);
		pager.setCurrentItem(0);
		// Stops the pager from saving and restoring its own state when its parent's state is
		// saved.
		pager.setSaveFromParentEnabled(false);
		pager.addOnPageChangeListener(this);
		pagerAdapter.notifyDataSetChanged();
		showMessageDetails(message);
		// update the font for title and subtitle
		((HomeScreenActivity) getActivity()).updateTitleSize(getSubtitleView(), getTitleView());
		// The indicator appears only when the hub is enabled and available, the hub is not
		// suppressed, and the type is "chat". Of the SMS cases that follow, only a chat with
		// custom type "SMS" has an indicator to hide; it is hidden and the pager is disabled.
		if (HubManager.getInstance().isUcOneHubEnabled() && HubManager.getInstance().isHubAvailable() && !hubSuppressed) {
			String type = message.getType();
			if ("chat".equalsIgnoreCase(type)) {
				pagerIndicator = (CirclePageIndicator) root.findViewById(R.id.pager_indicator);
				pagerIndicator.setVisibility(View.VISIBLE);
				pagerIndicator.setFillColor(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButton));
				pagerIndicator.setPageColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));
				pagerIndicator.setViewPager(pager);
				updatePagerDescription(0);
			}
			// Disable Hub for SMS messages
			if ("SMS".equalsIgnoreCase(type) || "SMS".equalsIgnoreCase(message.getCustomType())) {
				if (pagerIndicator != null) {
					pagerIndicator.setVisibility(View.GONE);
					pager.setEnabled(false);
				}
			}
		} else {
			Logger2.debug(TAG,
					"Disabling hub feature due to config Setting : " + HubManager.getInstance().isUcOneHubEnabled()
							+ " User settings : " + HubManager.getInstance().isHubAvailable());
		}
		if (launchMode == 1) {
			// Posting lets the pager finish its setup before it switches to page 1.
			pager.post(new Runnable() {
				@Override
				public void run() {
					pager.setCurrentItem(launchMode);
				}
			});
		}
	}

	public void reloadHub() {
		// Asks the chat fragment, if there is one, to refresh its chat list.
		if (pagerAdapter.getChatFragment() != null) {
			pagerAdapter.getChatFragment().refreshChatList();
		}
	}

	@Override
	public void startCall(String title, String id, String email, boolean isOneOnOne) {
		getTitleView().setText(title);
		getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen
				.FixedNavigationStyle));
		getTitleView().setOnClickListener(null);
		PresenceBean presenceBean = null;
		if (isOneOnOne) {
			if (Utils.isPresenceActive()) {
				presenceBean = ScfModuleManager.getInstance().getPresenceBean(id);
			} else {
				Contact2 contact = ScfModuleManager.getInstance().findContact2(id, email);
				if (contact != null) {
					presenceBean = PresenceManager2.getInstance().getCachedPresence(contact.getContactId());
					if (presenceBean == null) {
						presenceBean = PresenceManager2.getInstance().getPresenceForContact(contact, null);
					}
				}
			}
		}
		showPresenceBean(presenceBean);
	}
}
