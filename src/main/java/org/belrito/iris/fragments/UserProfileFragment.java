/*
 * Shows the signed-in user's profile as a full-screen dialog, with a list of profile rows, room
 * buttons, and actions to change the avatar, mood text, availability and location publishing. The
 * flow runs from onViewCreated through initViews, which creates the shared items list and adapter,
 * to refreshContact, which resolves contact and contactInfo on a background task and then calls
 * refreshViews. refreshViews rebuilds items through buildProfileItems and updateRoomButtons.
 * Presence callbacks, the content observer and the local broadcast receiver feed back into the
 * same redraw path. Avatar changes run from a gallery or camera pick, through the crop screen and
 * onActivityResult, to onPhotoResult and saveAvatar.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.log.UriFormatter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.ucaas.beta.R;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.google.android.gms.location.LocationSettingsStates;

import app.analytics.AnalyticsTracker;
import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.FeatureFlags;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.contacts.UserProfileManager;
import app.directory.HttpManager;
import app.directory.IndexListener;
import app.ui2.DataReceiver;
import app.ui2.StringCallback;
import app.xsi.contact.Contact2;

import app.res.styleable.AsyncActionTask;
import app.client.core.avatar.AvatarCache;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ProfileAdapter;
import org.belrito.iris.crop.CropDecoder;
import org.belrito.iris.crop.CropImage;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.util.DeviceUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Fragment that displays the profile of the logged in user: avatar, presence, names, numbers, email address,
 * department and room actions.
 */
public class UserProfileFragment extends BaseDialogFragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, ItemClickSupport.ItemClickListener,
		ItemClickSupport.ItemLongClickListener, StringCallback, DialogInterface.OnDismissListener, IndexListener,
		MenuItem.OnMenuItemClickListener, View.OnLongClickListener, DataReceiver {
	public static final String TAG = UserProfileFragment.class.getSimpleName();

	/**
	 * Created in initViews and registered with contactsManager between onStart and onStop under
	 * the class's simple name, so only one observer per key is held.
	 */
	private VCardContentObserver contentObserver;
	/**
	 * Null until initViews runs, which is why onStart and onStop check it before registering or
	 * unregistering the observer.
	 */
	private MessageHistoryManager contactsManager;

	private RecyclerView profileList;
	/**
	 * A single list instance created in initViews and handed to every ProfileAdapter;
	 * buildProfileItems clears and refills it in place, so the adapter shows the new rows after
	 * notifyDataSetChanged.
	 */
	private ArrayList<MenuItem2> items;
	private ProfileAdapter adapter;

	private SwipeRefreshLayout swipeRefresh;
	private ListDividerDecoration dividerDecoration;
	private TextView callRoomButton;
	private TextView joinRoomButton;
	private RelativeLayout roomsLayout;

	/**
	 * Created without a looper argument, so it binds to the thread that builds the fragment;
	 * VCardContentObserver callbacks are delivered there.
	 */
	private Handler handler = new Handler();

	/**
	 * Holds the last mood dialog so saveAvatar can refresh its list while it is still attached.
	 */
	private LocationFragment moodFragment;

	/**
	 * Set in onPause and cleared in onResume; it is read only in onResume.
	 */
	private boolean paused;

	private AsyncActionTask<String, Void, org.belrito.iris.datamodel.db.Contact2> profileLoadTask;
	/**
	 * Read from the "contactId" argument in onViewCreated; it is the lookup key for the load task
	 * and also the placeholder display name and IM id when no contact is found.
	 */
	private String contactId;
	/**
	 * Stored entity form of the profile, paired with contact below; the load task writes both on a
	 * background thread and refreshViews reads them on the UI thread.
	 */
	private org.belrito.iris.datamodel.db.Contact2 contactInfo;
	private Contact2 contact;
	private View rootView;
	/**
	 * Built once by getPresenceCallback and reused for every presence request.
	 */
	private Callback<PresenceInfoResponse> presenceCallback;

	/**
	 * Registered with ScfModuleManager in onResume when presence is active; each change is routed
	 * to onPresenceChanged.
	 */
	private PresenceManager.PresenceNotification presenceListener = presence -> onPresenceChanged(presence);

	/**
	 * Registered in onCreate and unregistered in onDestroy; expects a "message" bundle extra, and
	 * only a "type" of "SelfPresence" triggers a redraw while other types are ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle remoteBundle = intent.getBundleExtra("message");
			String key = remoteBundle.getString("type");

			if ("SelfPresence".equals(key)) {
				Logger2.verbose(TAG, "Updating the presence once app receives the GCM presence update message");
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Invokes the crop image utility for selected/captured profile image.
	 * 
	 * @param selectedPath
	 *            The uri of the selected/captured image.
	 */
	private void cropImage(Uri selectedPath) {
		// Always the same file name in the cache directory, so each crop overwrites the previous
		// output.
		File output = new File(getAppContext().getCacheDir(), "cropped");
		Uri imageUri = Uri.fromFile(output);

		// Create crop intent builder
		CropImage configureBuilder = new CropImage(selectedPath);
		// The crop screen is started from the host activity, and its result comes back as request
		// code 6709 in onActivityResult.
		configureBuilder.output(imageUri).configure().start(getActivity());
	}

	/**
	 * Code for Mood dialog
	 */
	private void showMoodDialog() {
		// A new dialog is made on each call; its dismissal reaches onDismiss for a redraw, and the
		// text the user enters arrives in onResult.
		moodFragment = new LocationFragment();
		moodFragment.setDismissListener(this);
		moodFragment.setTextChangedListener(this);
		PresenceBean serverPresence = PresenceManager2.getInstance().getPresence();

		// Prefills the dialog with the current server status under the "mood" key only when one
		// exists; otherwise no arguments are set.
		if (serverPresence != null && !TextUtils.isEmpty(((serverPresence.getStatus())))) {
			Bundle bundle = new Bundle();
			bundle.putString("mood", serverPresence.getStatus());
			moodFragment.setArguments(bundle);
		}
		BaseIrisActivity activity = getBaseActivity();
		if (activity != null) {
			activity.getDialogManager().showDialog(moodFragment, getChildFragmentManager(), LocationFragment.TAG);
		}

	}

	/**
	 * Creates a list of profile info to be displayed
	 * 
	 * @return ArrayList
	 */
	private ArrayList<MenuItem2> buildProfileItems() {
		// Until a contact is resolved nothing is rebuilt and items keeps its old rows, so
		// refreshViews sees an unchanged count.
		if (contact == null) {
			return null;
		}
		// When only contact is known, a placeholder entity is built from contactId with empty
		// address, detail and numbers, so the lookups below never see a null entity.
		if (contactInfo == null) {
			contactInfo = new org.belrito.iris.datamodel.db.Contact2();
			contactInfo.setContactId(contactId);
			contactInfo.setDisplayName(contactId);
			contactInfo.setImpId(contactId);
			ContactAddress contactAddress = new ContactAddress();
			contactAddress.setContactId(contactId);
			contactInfo.setContactAddress(contactAddress);
			ContactDetail contactMatchDetail = new ContactDetail();
			contactMatchDetail.setContactId(contactId);
			contactInfo.setContactDetail(contactMatchDetail);
			ArrayList<ContactNumber> emptyList = new ArrayList<>();
			contactInfo.setNumbers(emptyList);
			contact = ContactsManager.getInstance().toContactInfo(contactInfo);
		}

		// items is created in initViews, so this method needs initViews to have run; the adds
		// below assume a non-null list.
		if (items != null) {
			items.clear();
		}
		PresenceBean presence = null;

		// Falls back to a pending status when the server presence is not yet known, so the header
		// row always has a presence to draw.
		PresenceBean sPresence = PresenceManager2.getInstance().getPresence();
		if (sPresence != null) {
			presence = sPresence;
		} else {
			presence = new PresenceBean(
					PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_PENDING));
		}
		// Item types: 0 is the profile header, 3 a labelled value
		items.add(new MenuItem2(0, contact, presence));

		if (!TextUtils.isEmpty(contactInfo.getFirstname())) {
			items.add(new MenuItem2(3, R.string.profile_first_name, contactInfo.getFirstname()));
		}

		if (!TextUtils.isEmpty(contactInfo.getLastname())) {
			items.add(new MenuItem2(3, R.string.profile_last_name, contactInfo.getLastname()));
		}

		ContactDetail details = contactInfo.getContactDetail();
		if (details != null) {
			if (!TextUtils.isEmpty(details.getTitle())) {
				items.add(new MenuItem2(3, R.string.profile_title, details.getTitle()));
			}

			if (!TextUtils.isEmpty(details.getDepartment())) {
				items.add(new MenuItem2(3, R.string.profile_department, details.getDepartment()));
			}

			if (!TextUtils.isEmpty(details.getLocation())) {
				items.add(new MenuItem2(3, R.string.profile_location, details.getLocation()));
			}
		}

		ContactsManager manager = ContactsManager.getInstance();
		// findCommunication selects a number by type code; the codes 2, 4, 0 and 9 are paired here
		// with the work, extension, personal and pager labels.
		ContactNumber number = manager.findCommunication(contactInfo, 2);
		if (number != null && !TextUtils.isEmpty(number.getAddress())) {
			// Work numbers are passed through formatSipUri for display; the other numbers are
			// shown as stored.
			items.add(new MenuItem2(3, R.string.profile_work_phone, UriFormatter.formatSipUri(number
					.getAddress())));
		}

		ContactNumber extensionNumber = manager.findCommunication(contactInfo, 4);
		if (extensionNumber != null && !TextUtils.isEmpty(extensionNumber.getAddress())) {
			items.add(new MenuItem2(3, R.string.profile_extension, extensionNumber.getAddress()));
		}

		// Add webex room to the contact info list
		if (!Utils.isUcaasMode() && RoomManager.getInstance().isMyRoomVisible(contact)
				&& RoomManager.getInstance().hasRoomForContact(contact)) {
			String dialAverageInNumber = RoomManager.getInstance().getRoomCallInfo(contact);
			if (!TextUtils.isEmpty(dialAverageInNumber)) {
				items.add(new MenuItem2(3, R.string.profile_dial_in, dialAverageInNumber));
			} else {
				items.add(new MenuItem2(3, R.string.profile_dial_in, getString(R.string.unavailable)));
			}
		}

		if (!TextUtils.isEmpty(contact.getMobile())) {
			items.add(new MenuItem2(3, R.string.profile_mobile, contact.getMobile()));
		}

		ContactNumber personalNumber = manager.findCommunication(contactInfo, 0);
		if (personalNumber != null && !TextUtils.isEmpty(personalNumber.getAddress())) {
			items.add(new MenuItem2(3, R.string.profile_personal_phone, personalNumber.getAddress()));
		}

		ContactNumber pagerNumber = manager.findCommunication(contactInfo, 9);
		if (pagerNumber != null && !TextUtils.isEmpty(pagerNumber.getAddress())) {
			items.add(new MenuItem2(3, R.string.pager_number, pagerNumber.getAddress()));
		}

		if (!TextUtils.isEmpty(contactInfo.getEmailId())) {
			items.add(new MenuItem2(3, R.string.profile_email, contactInfo.getEmailId()));
		}

		// Add the scf url to the contact info list
		ContactInfo contact = Utils.findContactByIds(this.contact.getId(), null);
		if (contact == null || TextUtils.isEmpty(contact.getUserId())) {
			contact = Utils.findContactByIds(null, this.contact.getImpId());
		}
		String scfMailId = "";
		if (contact != null) {
			scfMailId = contact.getCiEmail();
		}
		// Falls back to the user profile's email when the matched contact has none.
		if (TextUtils.isEmpty(scfMailId) && UserProfileManager.getInstance().getUserProfile() != null) {
			scfMailId = UserProfileManager.getInstance().getUserProfile().getCiEmail();
		}
		if (Utils.isScfEnabled() && !TextUtils.isEmpty(scfMailId)) {
			items.add(new MenuItem2(3, R.string.profile_scf, scfMailId));
		}

		String info = manager.formatInfoSummary(this.contact);
		if (!TextUtils.isEmpty(info)) {
			items.add(new MenuItem2(3, R.string.profile_address, info));
		}

		// The IM row appears only in full mode, with an attached activity and a non-empty IM id.
		if (getActivity() != null && Utils.isFullMode() && !TextUtils.isEmpty(this.contact.getImpId())) {
			items.add(new MenuItem2(3, R.string.profile_im, this.contact.getImpId()));
		}
		return items;
	}

	/**
	 * Reached from onActivityResult only when resultCode is RESULT_OK. It decodes the cropped
	 * image, scales it to the avatar size, encodes it as PNG and hands both forms to saveAvatar.
	 */
	private void onPhotoResult(int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				// URI of the cropped image
				Uri croppedImageUri = CropImage.getCroppedUri(data);
				Bitmap bitmapFile = CropDecoder.decodeBitmap(getActivity(), croppedImageUri);
				// Scale the given image to the required size
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapFile, DeviceUtils.getAvatarSize(),
						DeviceUtils.getAvatarSize(), false);

				// createScaledBitmap can return the same bitmap when no scaling is needed, so the
				// source is recycled only when a new bitmap was made.
				if (scaledBitmap != bitmapFile) bitmapFile.recycle();
				BitmapDrawable drawable = new BitmapDrawable(getResources(), scaledBitmap);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 90 has no effect on the bytes written.
				scaledBitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
				// IOExceptions from saving are caught below and logged, and no toast is shown.
				saveAvatar(stream.toByteArray(), drawable);
			} catch (IOException e) {
				Logger2.errorWithCause(TAG, e.getMessage(), e);
			}
		} else if (resultCode == 404) {
			// Cropping failed
			Throwable inError = CropImage.getError(data);
			// Shows the crop error's message briefly; this assumes CropImage.getError returns a
			// throwable for this result.
			Toast.makeText(getActivity(), inError.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the list's window token, so this is only meaningful while the view is attached.
		imm.hideSoftInputFromWindow(profileList.getApplicationWindowToken(), 0);
	}

	/**
	 * Called on arrival of new {@link Presence}
	 * 
	 * @param presence
	 *            New {@link Presence} object
	 */
	private void onPresenceChanged(Presence presence) {
		// Skips updates once the fragment is detached or the activity is finishing, because
		// refreshViews touches views and the adapter.
		if ((!isDetached()) && getActivity() != null && (!getActivity().isFinishing())) {
			runOnUiThreadIfActive(new Runnable() {
				@Override
				public void run() {
					onPresenceRefresh();
				}
			});
		}
	}

	private void onPresenceRefresh() {
		refreshViews();
	}

	/**
	 * Initialize the RecyclerView adapter.
	 */
	private void setupAdapter() {
		// Replaces the adapter and its divider decoration; the old decoration is removed first
		// because it was built around the previous adapter, and leaving it would draw dividers
		// twice.
		adapter = new ProfileAdapter(getActivity(), items, this);
		adapter.setHasStableIds(true);
		if (dividerDecoration != null) {
			profileList.removeItemDecoration(dividerDecoration);
			dividerDecoration = null;
		}
		if (dividerDecoration == null) {
			dividerDecoration = new ListDividerDecoration(this.getContext(), R.drawable.list_divider, adapter);
		}
		profileList.addItemDecoration(dividerDecoration);
		profileList.setAdapter(adapter);
	}

	/**
	 * Refresh all data views on screen.
	 */
	private void refreshViews() {
		// Ends any swipe spinner before rebuilding, whether or not the rebuild changes anything.
		if (swipeRefresh != null) {
			swipeRefresh.setRefreshing(false);
		}

		// Example: with 3 rows before and 5 after buildProfileItems, the counts differ, so a new
		// adapter and decoration are installed; with equal counts the existing adapter is only
		// notified.
		int currentItemCount = items.size();
		buildProfileItems();
		if (currentItemCount != items.size()) {
			setupAdapter();
		}

		// Runs after the rows are rebuilt, because the placeholder contact set up by
		// buildProfileItems is what the room lookups use.
		updateRoomButtons();

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

	}

	/**
	 * Save the avatar in the local device storage.
	 * 
	 * @param imageData
	 *            The profile image data as byte array
	 * @param drawable
	 *            The profile image as drawable object
	 */
	private void saveAvatar(byte[] imageData, BitmapDrawable drawable) throws IOException {
		// Writes the PNG bytes to the vCard folder, pushes them as the own photo, triggers a room
		// vCard update and stores the drawable in AvatarCache. If any step throws, the SCF update
		// at the end is skipped and the exception reaches onPhotoResult.
		FileOutputStream fos = null;
		try {
			Logger2.verbose(TAG, "Saving the Avatar image in the device memory");
			String filePath = PreferenceUtil.getUserString("VCARD_LOC", null);
			File file = new File(filePath, contactInfo.getImpId().toLowerCase() + ".png");
			// createNewFile does nothing if the file exists; the FileOutputStream then truncates
			// it, so an old avatar is replaced.
			file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(imageData);

			// Done after the file write, so the own photo and room vCard update follow a
			// successful local save.
			ContactsManager.getInstance().setOwnPhoto(imageData);
			HttpManager.getInstance().updateMyRoomVCard();

			// Store in avatar cache
			AvatarCache.getInstance(Utils.getContext()).storeAvatar(contactInfo.getImpId(), drawable,
					file.getAbsolutePath(), "png", file.length());
			// Redraws the header row and any open mood dialog so the new avatar appears at once.
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (moodFragment != null && !moodFragment.isDetached()) {
				moodFragment.refreshList();
			}
		} finally {
			// A failure to close is logged and not rethrown, so it does not undo the save already
			// reported to the managers.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					Logger2.errorWithCause(TAG, e.getLocalizedMessage(), e);
				}
			}
		}
		// The SCF service gets its avatar as a bitmap decoded back from the same PNG bytes.
		if (Utils.isScfEnabled()) {
			// Update the profile avatar using SCF service
			Bitmap avatar = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			ScfModuleManager.getInstance().updateAvatar(avatar);
		}
	}

	/**
	 * Code for Set Availability Dialog
	 */
	private void showAvailabilityDialog() {

		// Dismissal reaches onDismiss, which redraws the list with the new availability.
		SetAvailabilityFragment availabilityFragment = new SetAvailabilityFragment();
		availabilityFragment.setDismissListener(this);
		BaseIrisActivity activity = getBaseActivity();
		if (activity != null) {
			activity.getDialogManager().showDialog(availabilityFragment, getChildFragmentManager(),
					SetAvailabilityFragment.TAG);
		}

	}

	private void showLocationDialog() {
		// Unlike showMoodDialog, no text listener or mood argument is set, so this dialog does not
		// reach onResult.
		LocationFragment locationFragment = new LocationFragment();
		locationFragment.setDismissListener(this);
		BaseIrisActivity activity = getBaseActivity();
		if (activity != null) {
			activity.getDialogManager().showDialog(locationFragment, getChildFragmentManager(), LocationFragment.TAG);
		}
	}

	/**
	 * Setup the visibiliy of the room buttons
	 */
	private void updateRoomButtons() {
		// Decides the visibility and labels of the two room buttons and their container from the
		// room status of contact, or of contactInfo's IM id when contact is null.
		if (contact == null && contactInfo == null) {
			return;
		}

		int roomStatus;
		if (contact != null) {
			// contact is preferred when both are present, because it is what the load task
			// resolves from the enterprise directory.
			roomStatus = RoomManager.getInstance().getRoomStatusForContact(contact);
		} else {
			roomStatus = RoomManager.getInstance().getRoomStatusForImpId(contactInfo.getImpId());
		}

		// Room status 2: Webex room, 1: own room
		if (roomStatus == 2) {
			// Status 2 shows only the join button.
			joinRoomButton.setVisibility(View.VISIBLE);
			joinRoomButton.setText(R.string.join_room);
			callRoomButton.setVisibility(View.GONE);
			if (roomsLayout.getVisibility() == View.GONE) {
				roomsLayout.setVisibility(View.VISIBLE);
			}
		} else if (roomStatus == 1) {
			// Status 1 shows the join button only when the own room is enabled; its label is
			// chosen below from whether the room is already listed.
			joinRoomButton.setVisibility(RoomManager.getInstance().isMyRoomEnabled() ? View.VISIBLE : View.GONE);
			boolean showMyRoom = false;

			if (contact != null) {
				showMyRoom = RoomManager.getInstance().isMyRoomVisible(contact);
			} else {
				// Without a contact, room visibility falls back to isRoomUnavailable on
				// contactInfo's IM id.
				showMyRoom = RoomManager.getInstance().isRoomUnavailable(contactInfo.getImpId());
			}

			callRoomButton.setVisibility(showMyRoom ? View.VISIBLE : View.GONE);
			callRoomButton.setText(Utils.isPresenceScfEnabled() ? R.string.join_room : R.string.call_room);

			// If the room is already active then change the button to "Leave Room" instead of "Join Room"
			if (contact != null) {
				// A listed room means the user is already in it, so the same button becomes Leave
				// Room; onClick makes the same isRoomListed check to decide between leave and
				// join.
				String roomId = RoomManager.getInstance().getRoomChatId(contact.getId(), contact.getImpId());
				if (MUCManager.getInstance().isRoomListed(roomId)) {
					joinRoomButton.setText(R.string.menu_leave_room);
				} else {
					joinRoomButton.setText(R.string.join_room);
				}
			}

			// When the room is neither enabled nor visible, the container is hidden early; the
			// last block below decides its final state anyway.
			if (!RoomManager.getInstance().isMyRoomEnabled() && !RoomManager.getInstance().isMyRoomVisible(contact)) {
				roomsLayout.setVisibility(View.GONE);
			}
		} else {
			// In any other case, hide the join room button
			joinRoomButton.setVisibility(View.GONE);
		}

		// Hide the call room button if the join webex button is visible
		if (roomStatus != 2) {
			// For every status other than 2, this overwrites the call button visibility set above,
			// and outside UCaaS mode it also requires a room for the contact.
			callRoomButton.setVisibility(RoomManager.getInstance().isMyRoomVisible(contact) ? View.VISIBLE : View.GONE);

			if (contact != null) {
				if (!Utils.isUcaasMode()) {
					if (!RoomManager.getInstance().hasRoomForContact(contact)) {
						callRoomButton.setVisibility(View.GONE);
					}
				}
			}
		}

		if (!Utils.isUcaasMode()) {
			// Long-pressing the call button dials through onLongClick; this listener is only
			// attached outside UCaaS mode.
			callRoomButton.setOnLongClickListener(this);
		}

		// The container's final visibility always follows the two buttons: hidden only when both
		// are gone.
		if (callRoomButton.getVisibility() == View.GONE && joinRoomButton.getVisibility() == View.GONE) {
			// No room
			roomsLayout.setVisibility(View.GONE);
		} else {
			roomsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns one cached callback for every presence request. A response with users stores the
	 * first user's presence and redraws on the UI thread. An empty user list with status code
	 * "1000005" asks PresenceManager2 to ensure presence instead.
	 */
	public Callback<PresenceInfoResponse> getPresenceCallback() {

		if (presenceCallback == null) {
			presenceCallback = new Callback<PresenceInfoResponse>() {
				@Override
				public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
					PresenceInfoResponse presenceInfoResponse = response.body();
					if (presenceInfoResponse != null && presenceInfoResponse.getUsers() != null
							&& presenceInfoResponse.getUsers().size() > 0) {
						// Only the first user is used, because the request is for a single IM id.
						PresenceBean presence = presenceInfoResponse.getUsers().get(0);
						if (presence != null) {
							PresenceManager2.getInstance().setUserPresence(presence);
							runOnUiThreadIfActive(new Runnable() {
								@Override
								public void run() {
									refreshViews();
								}
							});
						}
					} else if (presenceInfoResponse != null
							&& "1000005".equalsIgnoreCase(presenceInfoResponse.getStatus()
									.getCode())) {
						PresenceManager2.getInstance().ensurePresence();
					}
				}

				// Failures are ignored, so the list keeps whatever presence it last showed.
				@Override
				public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {

				}
			};
		}
		return presenceCallback;
	}

	/**
	 * Must run before any refresh, because it creates items, the adapter and the observer that
	 * later methods use without null checks.
	 */
	public void initViews(View rootView) {
		rootView.findViewById(R.id.r1).setBackgroundColor(
				DynamicBranding.getBrandedColor(getContext(), R.color.ContentBackground));
		contactsManager = MessageHistoryManager.getInstance();
		contentObserver = new VCardContentObserver(handler);
		setTitleResource(R.string.my_profile);
		setNavigationIconResource(2131230821);
		// The Edit action, which opens the mood dialog through onClick, is shown only when
		// presence is not limited, the message gateway is valid and integrated IM is on.
		if (Utils.isPresenceLimitedMode() || !Utils.isMessageGatewayValid()
				|| !FeatureManager.getInstance().hasIntegratedIm()) {

		} else {
			setActionText(R.string.edit);
			setActionVisibility(View.VISIBLE);
			setActionClickListener(2, this);
		}
		PublishLocationSwitchListener mListener = new PublishLocationSwitchListener();
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
		profileList = (RecyclerView) rootView.findViewById(R.id.profile_list);

		roomsLayout = (RelativeLayout) rootView.findViewById(R.id.rooms_layout_root);
		callRoomButton = (TextView) roomsLayout.findViewById(R.id.callRoomId);
		callRoomButton.setOnClickListener(this);
		callRoomButton.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.TertiaryBackground));
		joinRoomButton = (TextView) roomsLayout.findViewById(R.id.joinRoomId);
		joinRoomButton.setOnClickListener(this);
		joinRoomButton.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.TertiaryBackground));

		WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(getAppContext());
		profileList.setLayoutManager(layoutManager);

		swipeRefresh.setOnRefreshListener(this);
		swipeRefresh.setRefreshing(false);
		// The starting list is empty, so the screen has no rows until buildProfileItems fills this
		// same list.
		items = new ArrayList<MenuItem2>();
		// The returned presence is not used here
		PresenceBean pBean = PresenceManager2.getInstance().getPresence();

		// The divider decoration is created only if absent; setupAdapter later swaps both when the
		// row count changes.
		adapter = new ProfileAdapter(getActivity(), items, this);
		adapter.setHasStableIds(true);
		if (dividerDecoration == null) {
			dividerDecoration = new ListDividerDecoration(this.getContext(), R.drawable.list_divider, adapter);
		}
		profileList.addItemDecoration(dividerDecoration);
		profileList.setAdapter(adapter);
		// Row taps and long-presses go to onItemClick and onItemLongClick through ItemClickSupport
		// rather than per-row listeners.
		ItemClickSupport itemClickSupport = ItemClickSupport.get(profileList);
		itemClickSupport.setItemClickListener(this);
		itemClickSupport.setItemLongClickListener(this);
	}

	/**
	 * Subscribe To Updates.
	 */
	public void subscribeToUpdates() {
		// Paired with removeNetworkListener in onDestroyView; network changes arrive in
		// setNetworkErrorVisible.
		registerNetworkListener(this);
	}

	/**
	 * Makes a request to get the data associated to the current contact id
	 */
	public void refreshContact() {
		// Reloads the profile: it sets an SCF avatar listener, then, when contactId is set,
		// refreshes from the local store at once and starts a background task to resolve the
		// contact and request presence. The own vCard fetch runs in every case.
		if (Utils.isScfEnabled()) {
			new Thread() {

				@Override
				public void run() {
					// The thread only installs the listener; each avatar update then posts an
					// adapter redraw to the UI thread while the fragment is attached.
					ScfModuleManager.getInstance().setAvatarForceUpdateListener(() -> postAdapterRefresh());
				}

				private void notifyAdapterChanged() {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

				private void postAdapterRefresh() {
					if ((!UserProfileFragment.this.isDetached()) && getActivity() != null) {
						runOnUiThreadIfActive(new Runnable() {
							@Override
							public void run() {
								notifyAdapterChanged();
							}
						});

					}
				}
			}.start();
		}

		if (!TextUtils.isEmpty(contactId)) {
			// Shows locally stored data right away; the background task below may replace
			// contactInfo and contact later.
			if ((contactInfo = ContactsManager.getInstance().getContactByImpId(contactId)) != null) {
				refreshViews();
			}

			profileLoadTask = new AsyncActionTask<String, Void, org.belrito.iris.datamodel.db.Contact2>() {
				@Override
				protected org.belrito.iris.datamodel.db.Contact2 doInBackground(String... params) {
					// The presence request is sent first when the local entity was already found,
					// otherwise after the contact is resolved; the flag makes sure it is sent once
					// either way.
					boolean presenecRequestSent = false;
					if (contactInfo != null) {
						presenecRequestSent = true;
						PresenceManager2.getInstance().getPresenceForJid(params[0], getPresenceCallback());
					}

					// Resolution order: enterprise contact converted to an entity, then the first
					// stored contact for the IM id, then a placeholder built from the id.
					contact = ContactsManager.getInstance().getEnterpriseContact(params[0]);
					if (contact != null) {
						contactInfo = ContactsManager.getInstance().toContactEntity(contact);
					}
					if (contactInfo == null) {
						contactInfo = ContactsManager.getInstance().getFirstContactByJid(contactId);
					}

					// The placeholder uses the id as name and IM id with an empty number list, so
					// buildProfileItems shows at least the header.
					if (contactInfo == null && contact == null) {
						contactInfo = new org.belrito.iris.datamodel.db.Contact2();
						contactInfo.setContactId(params[0]);
						contactInfo.setDisplayName(params[0]);
						contactInfo.setImpId(params[0]);
						ContactAddress contactAddress = new ContactAddress();
						contactAddress.setContactId(params[0]);
						contactInfo.setContactAddress(contactAddress);
						ContactDetail contactMatchDetail = new ContactDetail();
						contactMatchDetail.setContactId(params[0]);
						contactInfo.setContactDetail(contactMatchDetail);
						ArrayList<ContactNumber> emptyList = new ArrayList<>();
						contactInfo.setNumbers(emptyList);
					}

					// Ensures contact is set whenever contactInfo is, since buildProfileItems
					// returns early without a contact.
					if (contact == null) {
						contact = ContactsManager.getInstance().toContactInfo(contactInfo);
					}

					if (!presenecRequestSent) {
						PresenceManager2.getInstance().getPresenceForJid(params[0], getPresenceCallback());
					}

					return contactInfo;
				}

				@Override
				protected void onPostExecute(org.belrito.iris.datamodel.db.Contact2 result) {
					// Dismisses the progress shown in onViewCreated; a null result only stops the
					// spinner without rebuilding rows.
					Utils.dismissDialog();
					if (getActivity() != null) {
						if (result != null) {
							refreshViews();
						} else {
							swipeRefresh.setRefreshing(false);
						}
					}
				}
			};
			Logger2.verbose(TAG, "Get Updated Profile Information from the server");
			profileLoadTask.execute(contactId);
		}
		HttpManager.getInstance().fetchOwnVCard();
	}

	/**
	 * Reacts to change URIs delivered through contactsManager; only the vCard update URI and the
	 * room list update URI refresh the room buttons and the list, and any exception is logged
	 * rather than thrown.
	 */
	class VCardContentObserver extends ContentObserver {

		public VCardContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			try {
				super.onChange(selfChange, uri);
				if (getActivity() == null) {
					return;
				}

				// The vCard URI must match exactly, while the room list URI is compared ignoring
				// case.
				if (uri.toString().equals(getString(R.string.vcardupdate))
						|| uri.toString().equalsIgnoreCase(getString(R.string.mucroomlistupdate))) {
					Utils.dismissDialog();
					updateRoomButtons();
					adapter.notifyDataSetChanged();
				}

			} catch (Exception e) {
				Logger2.errorWithCause(TAG, e.getMessage(), e);
			}
		}

	}

	/**
	 * Dispatches a row tap by item type and caption: presence choices, location publishing,
	 * address rows forwarded to the map button, and the availability and publish location
	 * captions. Any exception is logged.
	 */
	@Override
	public void onItemClick(RecyclerView parent, int position, View v) {
		try {
			MenuItem2 menuItem = (MenuItem2) adapter.getItem(position);
			// Item types: 2 is a presence choice, 5 the publish location switch
			if (menuItem.getType() == 2 && menuItem.getPresence() != null && !menuItem.isSelected()) {
				// Clears the selection of every other presence choice whose show value differs;
				// items with the same show value keep their state.
				for (MenuItem2 mItem : items) {
					if (mItem.getPresence() != null && mItem.getType() == 2) {

						if (!mItem.getPresence().getShow().equalsIgnoreCase(menuItem.getPresence().getShow())) {
							mItem.setSelected(false);
						}
					}
				}

				adapter.notifyDataSetChanged();
			} else if (menuItem.getType() == 5) {
				showLocationDialog();
			} else if (menuItem.getType() == 3 && menuItem.getTitle() == R.string.profile_address) {
				// The address row reuses onClick's map handling by passing the first view with the
				// location button id found in the list.
				onClick(parent.findViewById(R.id.profile_location_button));
			} else if (menuItem.getCaption().equals(getString(R.string.availability))) {
				// Availability can only be changed while the network is connected; otherwise the
				// tap is ignored.
				if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
					showAvailabilityDialog();
				}
			} else if (menuItem.getCaption().equals(getString(R.string.publish_location))
					&& NetworkState.getInstance().isNetworkConnected(getActivity())) {
				showLocationDialog();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Applies a location publishing switch change: it reads the row index from the switch's tag,
	 * and only a type 5 row updates the "publish_location" preference and its selected state.
	 */
	public class PublishLocationSwitchListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton v, boolean enabled) {
			if (enabled) {
				enableLocationPublishing(v);
			} else {
				disableLocationPublishing(v);
			}
		}

		public void disableLocationPublishing(View v) {
			Integer index = (Integer) v.getTag(R.id.publish_location_slideswitch);
			MenuItem2 bean = (MenuItem2) adapter.getItem(index);
			if (bean != null && bean.getType() == 5) {
				PreferenceUtil.putUserBoolean("publish_location", false);
				bean.setSelected(false);
			}
		}

		public void enableLocationPublishing(View v) {
			Integer index = (Integer) v.getTag(R.id.publish_location_slideswitch);
			MenuItem2 bean = (MenuItem2) adapter.getItem(index);
			if (bean != null && bean.getType() == 5) {
				PreferenceUtil.putUserBoolean("publish_location", true);
				bean.setSelected(true);
			}

			// The automatic location update runs when presence aggregation is on, even if the
			// tagged row was not a type 5 item.
			if (FeatureFlags.getInstance().isPresenceAggregation()) {
				PresenceManager2.getInstance().updateAutomaticLocation(null);// updates auto-location
			}
		}
	}

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent and without attaching, so the base dialog class decides where
		// the view goes.
		rootView = inflater.inflate(R.layout.fragment_user_profile, null, false);
		return rootView;
	}

	@Override
	public boolean onItemLongClick(RecyclerView parent, int position, View v) {
		// Only the dial-in row handles a long-press: its value is copied as plain text and true is
		// returned to consume the event; other rows return false.
		MenuItem2 bean = (MenuItem2) adapter.getItem(position);
		if (bean != null && bean.getType() == 3 && bean.getTitle() == R.string.profile_dial_in) {
			Context context = parent.getContext();
			if (context != null) {
				ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = new ClipData("UserProfileData", new String[] { ClipDescription.MIMETYPE_TEXT_PLAIN },
						new ClipData.Item(bean.getValue()));
				clipboard.setPrimaryClip(clip);
			}
			return true;
		}
		return false;
	}

	@Override
	public void setNetworkErrorVisible(boolean visibility) {
		if (getActivity() != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResult(final String mood) {
		// Receives the mood text from the mood dialog and sends it only when presence aggregation
		// is on.
		if (FeatureFlags.getInstance() != null && FeatureFlags.getInstance().isPresenceAggregation()) {
			PresenceBean bean = PresenceManager2.getInstance().getPresence();
			// Example: if the current status is "Busy" and the mood is "Busy", nothing is sent; an
			// empty mood is always sent as a clear, and any other value is sent as a set.
			if (bean == null || TextUtils.isEmpty(mood) || (!mood.equals(bean.getStatus()))) {

				Callback<UMSResponse> callback = new Callback<UMSResponse>() {
					@Override
					public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
						UMSResponse umsResponse = response.body();
						if (umsResponse != null && !umsResponse.isErrorResponse()
								&& PresenceManager2.getInstance().getPresence() != null) {
							// The local status is updated only on a successful response, so a
							// failed request leaves the old mood shown.
							PresenceManager2.getInstance().getPresence().setStatus(mood);
						}
						runOnUiThreadIfActive(new Runnable() {
							@Override
							public void run() {
								Utils.dismissDialog();
							}
						});
						adapter.notifyDataSetChanged();
					}

					@Override
					public void onFailure(Call<UMSResponse> call, Throwable t) {
						runOnUiThreadIfActive(new Runnable() {

							@Override
							public void run() {
								Utils.dismissDialog();
							}
						});
					}
				};

				if (TextUtils.isEmpty(mood)) {
					AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Message", "clear");
					PresenceManager2.getInstance().deleteFreeText(callback);
				} else {
					AnalyticsTracker.getInstance().trackLabeledEvent("Presence", "Message", "set");
					PresenceManager2.getInstance().setFreeText(mood, callback);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Keeps only the low 16 bits of large request codes; for example, 0x20000 + 6709 becomes
		// 6709. A value of exactly 0x10000 is left unchanged.
		if (requestCode > 0x10000) {
			requestCode = requestCode % 0x10000;
		}
		// Results other than RESULT_OK are ignored, so onPhotoResult is only ever reached with
		// RESULT_OK from here.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 1200:
				// Photo captured by the camera
				cropImage(Uri.fromFile(new File(CropImage.getTempFilePath())));
				break;

			case 9162:
			case 9163:
				// Photo picked from the gallery
				cropImage(data.getData());
				break;

			case 6709:
				// Result of the crop screen
				onPhotoResult(resultCode, data);
				break;

			case 10010:
				// Result of the location settings check
				LocationSettingsStates states = LocationSettingsStates.fromIntent(data);
				if (states != null) {
					if (states.isLocationUsable()) {
						adapter.notifyDataSetChanged();
					}
				}
				break;

			default:
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callRoomId:
			// A contact that canCallContact accepts gets the voice or video context menu; any
			// other contact is dialed at once as audio.
			if (DialManager.getInstance().canCallContact(contact)) {
				Utils.openContextMenu2(this, v);
			} else {
				DialManager.getInstance().placeCallResolved(getActivity(), contact, 1);
			}
			break;
		case R.id.joinRoomId:
			if (contact == null) {
				return;
			}

			// The room status is looked up for the signed-in user's own IM id, not for contact.
			int roomStatus = RoomManager.getInstance().getRoomStatusForImpId(
					HttpManager.getInstance().getUserJid());
			if (roomStatus == 2) {
				String url = RoomManager.getInstance()
						.getWebexMeetingsUrl(null, HttpManager.getInstance().getUserJid());
				if (!TextUtils.isEmpty(url)) {
					Utils.openUrl(url);
				} else {
					Logger2.debug(TAG, "Webex url is empty");
					Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
				}
			} else {
				// Leaving shows a progress dialog, which VCardContentObserver dismisses when the
				// room list update arrives.
				String chatId = RoomManager.getInstance().getRoomChatId(null, contact.getImpId());
				if (chatId != null) {
					// Leave the room if it is already active, otherwise join it
					if (MUCManager.getInstance().isRoomListed(chatId)) {
						Logger2.debug(TAG, "Room is active called leaveRoom");
						MUCManager.getInstance().leaveRoomAndNotify(chatId, false);
						Utils.showProgress(getActivity(), "");
					} else {
						Logger2.debug(TAG, "Room is not active called joinRoom");
						((HomeScreenActivity) getActivity()).joinRoom2(chatId, contact.getImpId());
						// Joining hands off to the host activity, which must be a
						// HomeScreenActivity for the cast to succeed, and then closes this dialog.
						dismiss();
					}
				} else {
					Logger2.debug(TAG, "RoomId is null failed to Join Room");
					Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
				}
			}

			break;
		case R.id.presence_root:
			if (NetworkState.getInstance().isNetworkConnected(getContext())) {
				showAvailabilityDialog();
			}
			break;
		case R.id.profile_call:
		case R.id.profile_video_call: {
			// The tapped button's tag holds its MenuItem2; dial-in rows call the contact's room
			// through placeCallResolved, and other rows dial the shown value directly.
			MenuItem2 item = (MenuItem2) v.getTag();
			int select = item.getTitle();
			boolean audio = true;
			String value = item.getValue();
			if (v.getId() == R.id.profile_video_call) {
				audio = false;
			}
			// Media type 1 is audio, 2 is video
			if (!TextUtils.isEmpty(value) && !value.equalsIgnoreCase(getString(R.string.unavailable))) {
				if (select == R.string.profile_dial_in) {
					DialManager.getInstance().placeCallResolved(getActivity(), contact, audio ? 1 : 2);
				} else {
					DialManager.getInstance().placeCallToNumber(getActivity(),value, audio ? 1 : 2);
				}
			}
		}
			break;
		case R.id.profile_location_button: {
			String label = ((MenuItem2) v.getTag()).getValue();

			if (!TextUtils.isEmpty(label)) {
				// The label is URL-encoded into a geo query; for example, "1 Main St" becomes
				// "geo:0,0?q=1%20Main%20St". The intent is limited to the maps package named
				// below.
				Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(label));
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
				mapIntent.setPackage("com.google.android.apps.maps");
				Utils.startIntentSafely(mapIntent);
			}
			break;
		}
		case R.id.toolbar_action_btn:
			if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
				// The toolbar action is the Edit button set up in initViews, and it opens the mood
				// dialog only while the network is connected.
				showMoodDialog();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AnalyticsTracker.getInstance().trackScreen("My Profile");
		this.setStyle(STYLE_NO_FRAME, R.style.AppDialogTheme);
		// Listens for the local broadcast named by the gcm event string until onDestroy
		// unregisters it.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
				new IntentFilter(getString(R.string.gcm_broadcast_event_name)));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater inflater = getActivity().getMenuInflater();
		// The photo menu and the dialing menu are chosen by the view that was pressed; each
		// inflated item then routes to onMenuItemClick.
		if (v.getId() == R.id.userPhoto) {
			menu.setHeaderTitle(getString(R.string.change_photo));
			inflater.inflate(R.menu.user_profile_menu, menu);
		}
		if (v.getId() == R.id.callRoomId) {
			inflater.inflate(R.menu.dialing_service_menu, menu);
		}
		for (int i = 0, n = menu.size(); i < n; i++)
			menu.getItem(i).setOnMenuItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroy();

	}

	@Override
	public void onDestroyView() {

		// Removes the network listener added in subscribeToUpdates before the view goes away.
		removeNetworkListener(this);
		// Hide keyboard if open
		hideKeyboard();
		super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Every child dialog dismissed here, whether mood, availability or location, leads to a
		// redraw of the list.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onLongClick(View v) {
		if (v == null) {
			return false;
		}
		switch (v.getId()) {
		case R.id.callRoomId:
			// Copies the stored user id onto contact before dialing, when one exists, so the call
			// resolves against that id.
			if (!TextUtils.isEmpty(contactInfo.getUserId())) {
				contact.setId(contactInfo.getUserId());
			}
			// Audio (1) combined with flag 0x1000
			DialManager.getInstance().placeCallResolved(getActivity(), contact, 4097);
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.gallery:
			CropImage.pickFromGallery(getActivity());
			break;
		case R.id.camera:
			CropImage.pickFromCamera(getActivity());
			break;
		case R.id.clear: {
			// The clear path builds the file name from the user's IM id as given by HttpManager,
			// in the same "VCARD_LOC" folder that saveAvatar writes to.
			String filePath = PreferenceUtil.getUserString("VCARD_LOC", null);
			String impId = HttpManager.getInstance().getUserJid();
			File file = new File(filePath, impId + ".png");
			if (file.exists()) {
				file.delete();
				AnalyticsTracker.getInstance().trackEditProfileAvatar();
				ContactsManager.getInstance().setOwnPhoto(null);
				HttpManager.getInstance().updateMyRoomVCard();
			}
			// The cache entry is deleted and the list redrawn even when no file existed.
			AvatarCache.getInstance(getAppContext()).deleteAvatar(impId, true);
			adapter.notifyDataSetChanged();

			if (Utils.isScfEnabled()) {
				ScfModuleManager.getInstance().updateAvatar(null);
			}

			break;
		}
		case R.id.voice_call:
			Logger2.debug(TAG, "Establishing voice call");
			DialManager.getInstance().placeCallResolved(getActivity(), contact, 1);
			break;
		case R.id.video_call:
			Logger2.debug(TAG, "Establishing video call");
			DialManager.getInstance().placeCallResolved(getActivity(), contact, 2);
			break;
		}
		// Every case falls through to the base options handler, and its result is returned as the
		// click result.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onIndexChanged(int status) {

	}

	@Override
	public void onPause() {
		super.onPause();
		// When presence is active, the same listener registered in onResume is handed to
		// setPresenceListener as the fragment pauses.
		if (Utils.isPresenceActive()) {
			ScfModuleManager.getInstance().setPresenceListener(presenceListener);
		}
		paused = true;
	}

	@Override
	public void onRefresh() {
		swipeRefresh.setRefreshing(true);
		refreshContact();
	}

	@Override
	public void onResume() {
		super.onResume();

		if (Utils.isPresenceActive()) {
			// On resume the screen redraws only when presence is active; otherwise the rows are
			// refreshed by the load task and the content observer.
			ScfModuleManager.getInstance().registerPresenceListener(presenceListener);
			refreshViews();
		}

		if (paused) {
			paused = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (contactsManager != null) {
			// The observer is keyed by the class's simple name, and onStop unregisters it by the
			// same key.
			contactsManager.registerObserver(UserProfileFragment.class.getSimpleName(), contentObserver);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (contactsManager != null) {
			contactsManager.unregisterObserver(UserProfileFragment.class.getSimpleName());
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Views must exist before contactId is read and the load starts, because the load ends in
		// refreshViews.
		initViews(view);
		Bundle args = getArguments();
		// The arguments bundle must be present; a missing "contactId" leaves it null, so no load
		// task runs.
		contactId = args.getString("contactId");
		subscribeToUpdates();
		onProfileLoaded();
		// The progress shown here is dismissed by Utils.dismissDialog in the load task's
		// onPostExecute or in VCardContentObserver.
		Utils.showProgress(getActivity(), "");
		refreshContact();
	}

	public void onProfileLoaded() {
	}

	@Override
	public void onDataReceived(Notification2 bean) {
		// Incoming notifications are passed straight to showNotification, with no filtering here.
		showNotification(bean);
	}
}
