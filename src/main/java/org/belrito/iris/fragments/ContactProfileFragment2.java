/*
 * Shows one contact's profile as rows in a RecyclerView. The contact comes either from a contact
 * id, looked up on a background task, or from serialized contact objects in the fragment
 * arguments. Two forms of the contact are kept side by side: the call-side contactInfo and the
 * database entity contact. buildItems rebuilds the shared items list from both, together with the
 * current presence. Presence arrives through a ScfModuleManager subscription or through this
 * fragment's Retrofit callback, and a ContentObserver registered in onStart reloads the contact on
 * update notifications. Taps on rows, the toolbar and the room buttons lead to calls, chats,
 * email, maps, group selection, favorites and an edit dialog.
 */
package org.belrito.iris.fragments;

import app.call.session.PresenceSubscription;
import app.xsi.contact.Contact2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;

import app.analytics.AnalyticsTracker;
import app.chat.callback.ScfModuleManager;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.HubManager;
import app.contacts.MUCManager;
import app.contacts.MessageHistoryManager;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.directory.HttpManager;
import app.directory.IndexListener;
import app.directory.UcaasManager;
import app.log.Logger2;
import app.log.Toaster;
import app.log.UriFormatter;
import app.res.styleable.AsyncActionTask;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.belrito.android.umslibrary.model.DeploymentModel;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.ucaas.beta.R;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Presence;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.ContactProfileAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.datamodel.MenuItem2;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.dialogs.MessageProgressDialog;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class ContactProfileFragment2 extends BaseFragment implements
        View.OnClickListener, View.OnLongClickListener, Callback<PresenceInfoResponse>,
        SwipeRefreshLayout.OnRefreshListener, ItemClickSupport.ItemClickListener,
        ItemClickSupport.ItemLongClickListener, IndexListener, MenuItem.OnMenuItemClickListener {

    public static final String TAG = ContactProfileFragment2.class.getSimpleName();

    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout roomsLayout;
    private TextView callRoomView, joinRoomView;
    private ListDividerDecoration itemDecoration;
    /**
     * Backing list shared with the adapter. buildItems clears and refills this same instance, so
     * the adapter only shows the new rows after notifyDataSetChanged.
     */
    private ArrayList<MenuItem2> items ;
    private ContactProfileAdapter adapter;
    /**
     * Created in initViews only when Utils.isPresenceActive() is true. Otherwise it stays null,
     * onStart and onStop skip it, and presence comes through PresenceManager2 instead.
     */
    private PresenceSubscription presenceListener;
    private MessageProgressDialog progressDialog;
    /**
     * Background lookup that refresh starts when contactId is set. onDestroy cancels it if it has
     * not already been cancelled.
     */
    private AsyncActionTask<String, Void, org.belrito.iris.datamodel.db.Contact2> contactTask;
    /**
     * Presence shown in the header row. It may be replaced by the subscription, by onResponse, or
     * by offline and pending placeholders. buildItems sets it to null when contactInfo has no
     * impId.
     */
    private PresenceBean presence;

    private CallLogEntry callLog;

    /**
     * Call-side form of the contact. It is passed to DialManager, RoomManager and the adapter's
     * header row, and is derived from contact or converted into it.
     */
    private Contact2 contactInfo;
    /**
     * Database entity that supplies names, numbers, ids and group data to buildItems. The edit
     * dialog changes this object directly.
     */
    private org.belrito.iris.datamodel.db.Contact2 contact;
    private TextView editButton;
    /**
     * No-argument Handler, bound to the looper of the thread that constructs the fragment.
     * ContactObserver delivers its onChange calls through it.
     */
    private Handler handler = new Handler();
    private ContactObserver contentObserver;
    private MessageHistoryManager historyManager;
    /**
     * Guest flag and names from the arguments. The names name the placeholder contact when no
     * lookup succeeds, and the flag keeps first and last name rows visible in mode 3. onDestroy
     * resets all three.
     */
    private boolean isGuestParticipant = false;
    private String guestFirstName;
    private String guestLastName;
    /**
     * Chooses the path refresh takes: a non-empty id starts the background lookup, an empty one
     * uses the contact from the arguments. The edit dialog may fill it from the entity before
     * saving.
     */
    String contactId;

    // Profile mode to show which fields should be displayed
    private int profileMode = 2;

    /**
     * Returns true if the viewing context should be full screen dialog.
     * Otherwise, defaults to embedded content view.
     */
    private boolean isDialogMode() {
        // Missing arguments and a missing contentView flag both count as dialog mode. A fragment
        // created without arguments is therefore treated as a full screen dialog.
        Bundle arguments = getArguments();
        boolean contentView = arguments != null ? arguments.getBoolean("contentView", false) : false;
        return !contentView;
    }

    /**
     * Every item of the dialing menu gets an Intent carrying the id of the view that opened the
     * menu. onMenuItemClick reads that id to tell the shortcut call button from the room call
     * button.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.dialing_service_menu, menu);
        int size = menu.size();
        for (int i = 0; i < size; i++) {
            // A separate Intent per item, so each carries the same source view id independently.
            Intent intent = new Intent();
            intent.putExtra("menuItemView", v.getId());
            menu.getItem(i).setIntent(intent);
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    /**
     * Any source view other than shortcut_call_layout, for example callRoomId, counts as a room
     * call and goes to placeCallResolved. The shortcut goes to placeCallToContact. voice_call maps
     * to call type 1 and any other item id to type 2.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        Intent intent = item.getIntent();
        boolean isRoomCall = false;
        int callType = 1;

        // A null intent leaves isRoomCall false, so the call is placed to the contact.
        if (null != intent && (intent.getIntExtra("menuItemView", -1) != R.id.shortcut_call_layout)) {
            isRoomCall = true;
        }

        if (item.getItemId() == R.id.voice_call) {
            callType = 1;
        } else {
            callType = 2;
        }

        if (isRoomCall) {
            switch (item.getItemId()) {
            case R.id.video_call:
            case R.id.voice_call:
                Logger2.debug(TAG, "Establishing voice or video call for Room");
                DialManager.getInstance().placeCallResolved(getActivity(), contactInfo, callType);
                break;
            default:
                break;
            }
        } else {
            switch (item.getItemId()) {
            case R.id.video_call:
            case R.id.voice_call:
                Logger2.debug(TAG, "Establishing voice/video call");
                DialManager.getInstance().placeCallToContact(getActivity(), contactInfo, callType);
                break;
            default:
                break;
            }
        }
        // The menu result comes from the base options handling, after any call has been placed.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    /**
     * Empty hook. onViewCreated calls it after the arguments are read and before refresh.
     */
    public void onPrepareContent() {

    }

    /**
     * Empty hook. onViewCreated calls it right after onPrepareContent and before refresh.
     */
    public void onLoadExtras() {

    }

    private Toolbar profileToolbar;
    /**
     * Builds the toolbar with the RECENT_CALLS target and the dialog flag, and titles it Profile.
     * The toolbar's cancel view becomes the Edit button, and its clicks go to onClick.
     */
    private void setupToolbar() {
        Bundle args = new Bundle();
        args.putSerializable("target", DeploymentModel.TargetType.RECENT_CALLS);
        args.putBoolean("profileDialog", isDialogMode());
        profileToolbar = initToolbarWithArgs(args);
        setToolbarTexts(getString(R.string.profile), null, null, null, getString(R.string.edit));
        editButton = getCancelView();
        editButton.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run first. The argument handling below calls adapter.setCallLogInfo and
        // editButton.setVisibility, and both objects are created in initViews.
        initViews(view);

        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("callLog")) {
                callLog = (CallLogEntry) args.getSerializable("callLog");
                if (callLog != null) {
                    adapter.setCallLogInfo(callLog);
                }
            }
            contactId = args.getString("contactId");
            isGuestParticipant = args.getBoolean("isGuestParticipant");
            guestFirstName = args.getString("guestFirstName");
            guestLastName = args.getString("guestLastName");
            // With no contactId, the contact comes from a serialized app.xsi Contact2 under
            // contactInfo or a database Contact2 under contactData. The other form is converted
            // from whichever one is present.
            if (TextUtils.isEmpty(contactId)) {
                contactInfo = (Contact2) args.getSerializable("contactInfo");
                if (contactInfo == null){
                    contact = (org.belrito.iris.datamodel.db.Contact2) args.getSerializable("contactData");
                    if (contact != null) {
                        // A random contact id is assigned only when the entity has no contact id,
                        // no impId and no user id, so that it still has some key.
                        if (TextUtils.isEmpty(contact.getContactId())) {
                            if (TextUtils.isEmpty(contact.getImpId()) && TextUtils.isEmpty(contact.getUserId())) {
                                contact.setContactId(String.valueOf(Utils.generateRandomId()));
                            }
                        }
                        contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                    }
                } else {
                    // Same rule for a passed contactInfo: it gets a random id only when both its
                    // id and its impId are empty.
                    if (TextUtils.isEmpty(contactInfo.getId())) {
                        if (TextUtils.isEmpty(contactInfo.getImpId())) {
                            contactInfo.setId(String.valueOf(Utils.generateRandomId()));
                        }
                    }
                    contact = ContactsManager.getInstance().toContactEntity(contactInfo);
                    String contactJid = contact.getContactId();
                    // The stored contact found by this contact id supplies the private id and, if
                    // set, the user id. Edit shows only when that private id exists, the message
                    // gateway is valid and integrated IM is on, and stays hidden in
                    // presence-limited mode.
                    org.belrito.iris.datamodel.db.Contact2 privateContact = ContactsManager.getInstance().getContactByJid(contactJid);
                    if (privateContact != null && !TextUtils.isEmpty(privateContact.getPrivateId()) && Utils.isMessageGatewayValid() && FeatureManager.getInstance().hasIntegratedIm()) {
                        int vis = !Utils.isPresenceLimitedMode() ? View.VISIBLE : View.GONE;
                        editButton.setVisibility(vis);
                        contact.setPrivateId(privateContact.getPrivateId());
                        if (!TextUtils.isEmpty(privateContact.getUserId())) {
                            contact.setUserId(privateContact.getUserId());
                        }
                    } else {
                        editButton.setVisibility(View.GONE);
                    }
                }

                if (contactInfo != null) {
                    Utils.fillVCardCallInfo(contactInfo);
                }
            }
        }

        // Order matters: hooks, then refresh, then doAutoSync, then the room buttons. On the
        // contactId path contactInfo may still be null here, and onPostExecute updates the room
        // buttons later.
        onPrepareContent();
        onLoadExtras();
        refresh();
        doAutoSync();

        if (contactInfo != null) {
            updateRoomButtons();
        }
    }

    /**
     * Requests a forced background fetch when the contact's last update stamp is empty or older
     * than 86400000 ms (24 hours). For example, a stamp 90,000,000 ms old triggers a sync and one
     * 3,600,000 ms old does not. The lookup key is impId, then user id, then contact id, and the
     * contact id is also sent as a USER_ID lookup.
     */
    private void doAutoSync() {
        try {
            if (contact != null) {
                String lastUp = contact.getLastUpdateStamp();
                Logger2.debug(TAG, "doAutoSync " + lastUp);
                // Long.parseLong throws on a stamp that is not numeric. The catch below swallows
                // that and any other exception, and then no sync is requested.
                if (TextUtils.isEmpty(lastUp) || System.currentTimeMillis() - Long.parseLong(lastUp) > 86400000L) {
                    Logger2.debug(TAG, "doAutoSync true");
                    if (!TextUtils.isEmpty(contact.getImpId())) {
                        ContactsManager.getInstance().fetchContactAsync(contact.getImpId(), ContactsManager.ContactLookupType.IMP_ID, true, null);
                    } else if (!TextUtils.isEmpty(contact.getUserId())) {
                        ContactsManager.getInstance().fetchContactAsync(contact.getUserId(), ContactsManager.ContactLookupType.USER_ID, true, null);
                    } else if (!TextUtils.isEmpty(contact.getContactId())) {
                        ContactsManager.getInstance().fetchContactAsync(contact.getContactId(), ContactsManager.ContactLookupType.USER_ID, true, null);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts with a vCard fetch when the contact has an impId. Without contactId it works
     * synchronously on the entity already held. With contactId it first shows any stored match at
     * once, then resolves the contact on an AsyncActionTask.
     */
    public void refresh() {

        if (contact != null && !TextUtils.isEmpty(contact.getImpId())) {
            HttpManager.getInstance().fetchVCard(contact.getImpId());
        }

        if (TextUtils.isEmpty(contactId)) {

            if (contact != null && contact.getContactId() != null) {
                // Replaces the entity with the stored one that getContactByImpId returns for its
                // contact id. The old entity is kept when nothing is found.
                org.belrito.iris.datamodel.db.Contact2 updateContact = ContactsManager.getInstance().getContactByImpId(contact.getContactId());
                if (updateContact != null) {
                    contact = updateContact;
                }
            }

            if (contact != null && contact.getImpId() != null) {
                // With active presence, the ScfModuleManager subscription delivers presence later.
                // Otherwise PresenceManager2 returns what it has now and is given this fragment as
                // its Retrofit Callback.
                if (Utils.isPresenceActive()) {
                    ScfModuleManager.getInstance().requestContactPresence(contact.getImpId(), presenceListener);
                } else {
                    // Request the presence information
                    presence = PresenceManager2.getInstance().getPresenceForJid(contact.getImpId(), this);
                }
                updateRoomVisibility(contact);
            } else {
                // Without an impId no presence can be requested, so offline is stored. buildItems
                // still sets it to null if contactInfo has no impId.
                presence = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
            }

            if (contact != null) {
                updateEditVisibility();
            }
            // Rows are rebuilt from whatever presence is known now. Presence callbacks rebuild
            // them again when updates arrive.
            buildItems();
        } else {
            // Determine if UMS has contact info for this JID
            contact = ContactsManager.getInstance().getContactByJid(contactId);

            if (contact != null) {
                if (contactInfo == null) {
                    contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                }

                // The display name fills in contactInfo's name only when that name is empty.
                if (TextUtils.isEmpty(contactInfo.getName())) {
                    contactInfo.setName(contact.getDisplayName());
                }

                buildItems();

                adapter.notifyDataSetChanged();
            }

            // The task writes contact, contactInfo, presence and profileMode on the background
            // thread, and onPostExecute reads them on the main thread. View changes made inside
            // doInBackground are posted to the activity.
            contactTask = new AsyncActionTask<String, Void, org.belrito.iris.datamodel.db.Contact2>() {

                @Override
                protected void onPreExecute() {
                    // Shows the progress indicator that onPostExecute dismisses.
                    Utils.showProgress(getActivity(), "");
                }

                @Override
                protected org.belrito.iris.datamodel.db.Contact2 doInBackground(String... params) {
                    // A task that was cancelled before it ran returns null without doing any
                    // lookups.
                    if (isCancelled()) {
                        return null;
                    }

                    // Lookup chain, where each step runs only while contact is still null: contact
                    // by id; enterprise contact converted to an entity; first contact by jid;
                    // then, with SCF enabled, the contact found through the stored ContactInfo's
                    // ci id.
                    contact = ContactsManager.getInstance().getContact(params[0]);

                    if (contact == null) {
                        contactInfo = ContactsManager.getInstance().getEnterpriseContact(params[0]);
                    }

                    if (contact == null && contactInfo != null) {
                        contact = ContactsManager.getInstance().toContactEntity(contactInfo);
                    }

                    if (contact == null) {
                        contact = ContactsManager.getInstance().getFirstContactByJid(contactId);
                    }

                    if (Utils.isScfEnabled() && null == contact) {
                        ContactInfo contactInfoModel = Utils.findContactByIds(contactId, contactId);
                        if (contactInfoModel != null) {
                            contact = ContactsManager.getInstance().getContact(contactInfoModel.getCiId());
                        }
                    }

                    // Request the presence information
                    if (contact != null && contact.getImpId() != null) {
                        if (Utils.isPresenceActive()) {
                            ScfModuleManager.getInstance().requestContactPresence(params[0], presenceListener);
                        } else {
                            presence = PresenceManager2.getInstance().getPresenceForJid(params[0], ContactProfileFragment2.this);
                        }
                        // Offline is stored when no presence is known after the request.
                        if (presence == null) {
                            presence = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
                        }
                    }

                    // No match anywhere: mode 3, Edit hidden, and a placeholder built from the id.
                    // It takes the guest first and last names when either one is given.
                    if (contact == null) {
                        profileMode = 3;
                        // Posted, because view changes cannot be made from this background thread.
                        postToActivity(() -> editButton.setVisibility(View.GONE));
                        contact = ContactsManager.getInstance().createPlaceholderContact(params[0]);
                        if (!TextUtils.isEmpty(guestFirstName) || !TextUtils.isEmpty(guestLastName)) {
                            String guestDisplayName = Utils.formatFullName(guestFirstName, guestLastName);
                            contact.setDisplayName(guestDisplayName);
                            contact.setFirstname(guestFirstName);
                            contact.setLastname(guestLastName);
                        }
                    } else {
                        // A found contact gets the usual Edit visibility rule and a vCard fetch by
                        // the id that was looked up.
                        updateEditVisibility();
                        if (!TextUtils.isEmpty(params[0])) {
                            HttpManager.getInstance().fetchVCard(params[0]);
                        }
                    }

                    // A contactInfo set from the arguments or the enterprise lookup is kept. It is
                    // only derived from the entity when still null.
                    if (contactInfo == null) {
                        contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                    }

                    // A non-empty display name on the entity overrides the name in contactInfo.
                    if (!TextUtils.isEmpty(contact.getDisplayName())) {
                        contactInfo.setName(contact.getDisplayName());
                    }
                    updateRoomVisibility(contact);
                    return contact;
                }

                @Override
                protected void onPostExecute(org.belrito.iris.datamodel.db.Contact2 param) {
                    // Dismissed before the activity check, so the indicator goes away even when
                    // the fragment has lost its activity.
                    Utils.dismissDialog();
                    if (getActivity() != null) {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                        if (contactInfo != null) {
                            Utils.fillVCardCallInfo(contactInfo);
                        }

                        // Rows, menu and display mode are refreshed only for a non-null result.
                        // The adapter learns profileMode here, for example 3 for a placeholder.
                        if (param != null) {
                            buildItems();

                            refreshOptionsMenu();
                            adapter.setDisplayMode(profileMode);
                            adapter.notifyDataSetChanged();
                        }

                        if (contactInfo != null) {
                            updateRoomButtons();
                        }
                    }
                }
            };

            // contactId becomes params[0] for every lookup in doInBackground.
            contactTask.execute(contactId);
        }
    }

    /**
     * Hidden unless in full or soft phone mode. In Ucaas mode the button is shown at once and
     * subscriber details are requested, and onDetailsError hides it again on failure. Otherwise it
     * shows when RoomManager has room call info for the contact. The result is posted, because
     * this also runs on the task's background thread.
     */
    private void updateRoomVisibility(org.belrito.iris.datamodel.db.Contact2 contact) {
        int visibility = View.GONE;

        if (Utils.isFullMode() || Utils.isSoftPhoneMode()) {
            if (Utils.isUcaasMode()) {
                Observable observable = UcaasManager.getInstance().getSubscriberDetails(contact.getUserId(), false);
                observable.subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.from(Utils.getBackgroundLooper()));
                observable.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
                // Details go to onDetailsLoaded and errors to onDetailsError. Both post their work
                // to the activity.
                observable.subscribe(
                        (io.reactivex.functions.Consumer<List>) details -> onDetailsLoaded(details),
                        (io.reactivex.functions.Consumer<Throwable>) error -> onDetailsError(error));
                visibility = View.VISIBLE;
            } else {
                String roomId = RoomManager.getInstance().getRoomCallInfoForContact(contact);
                if (!TextUtils.isEmpty(roomId)) {
                    visibility = View.VISIBLE;
                }
            }
        }

        final int finalVisibility = visibility;
        postToActivity(() -> setRoomVisibility(finalVisibility));
    }

    private void onDetailsLoaded(List subscriberDetailsResponse) throws Exception {
        // Defers the rebuild to the activity thread through handleDetails.
        postToActivity(() -> handleDetails(subscriberDetailsResponse));
    }

    private void onDetailsError(Throwable error) throws Exception {
        // A details error hides the room call button.
        postToActivity(() -> hideCallRoom());
    }

    private void setRoomVisibility(int visibility) {
        // The adapter is notified together with the room button change.
        callRoomView.setVisibility(visibility);
        adapter.notifyDataSetChanged();
    }

    /**
     * Creates what the later methods rely on: the toolbar and Edit button, the observer, the list
     * and adapter over the shared items, the room buttons, item click support and, when presence
     * is active, the presence subscription.
     */
    public void initViews(View view) {
        setupToolbar();

        historyManager = MessageHistoryManager.getInstance();
        // The observer is only created here. onStart registers it with MessageHistoryManager and
        // onStop unregisters it.
        contentObserver = new ContactObserver(handler);
        RecyclerView listView = (RecyclerView) view
                .findViewById(R.id.profile_list);
        listView.setLayoutManager(new WrapContentLinearLayoutManager(getAppContext()));
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
        roomsLayout = (RelativeLayout) view.findViewById(R.id.rooms_layout_root);
        callRoomView = (TextView) roomsLayout.findViewById(R.id.callRoomId);
        callRoomView.setOnClickListener(this);
        callRoomView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.TertiaryBackground));
        joinRoomView = (TextView) roomsLayout.findViewById(R.id.joinRoomId);
        joinRoomView.setOnClickListener(this);
        joinRoomView.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.TertiaryBackground));

        items = new ArrayList<MenuItem2>();
        adapter = new ContactProfileAdapter(view.getContext(), items, this, this);
        // On first creation callLog is still null here. onViewCreated sets it on the adapter again
        // after reading the arguments.
        adapter.setCallLogInfo(callLog);
        // RecyclerView requires an adapter with stable ids to return a fixed id for each item.
        adapter.setHasStableIds(true);
        // The decoration is created once per fragment instance and reused when the view is
        // rebuilt.
        if (itemDecoration == null) {
            itemDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider, adapter);
        }
        listView.addItemDecoration(itemDecoration);
        listView.setAdapter(adapter);

        ItemClickSupport itemSupport = ItemClickSupport.get(listView);
        itemSupport.setItemClickListener(this);
        itemSupport.setItemLongClickListener(this);

        // A subscription exists only with active presence. onStart requests the contact's presence
        // through it.
        if (Utils.isPresenceActive()) {
            presenceListener = new PresenceSubscription() {

                @Override
                public void onPresenceChanged(final Presence presence) {
                    // Callbacks that arrive after detachment, with no activity, or while the
                    // activity is finishing are dropped. Accepted ones move to the UI thread.
                    if (isDetached()) {
                        return;
                    }

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> applyPresence(presence));
                    }
                }

                private void applyPresence(Presence presence) {
                    // The bean is re-read from ScfModuleManager by the event's contact id instead
                    // of being built from the event object.
                    ContactProfileFragment2.this.presence = ScfModuleManager.getInstance().getPresenceBean(presence.getContactId());
                    refreshPresence();
                }

                // Intentionally empty: nothing is done when a refresh is due.
                @Override
                public void onRefreshDue() {
                }
            };
        }
    }

    /**
     * Created once and reused. Every navigation button set through setNavigation closes via
     * onCloseClicked, whatever listener is passed in.
     */
    private View.OnClickListener navigationClickListener;
    @Override
    protected void setNavigation(boolean useBackIcon, int iconRes, View.OnClickListener listener) {
        if (null == navigationClickListener) {
            navigationClickListener = view -> onCloseClicked(view);
        }

        // Embedded content on a landscape tablet always gets the home button with icon argument
        // -1. Otherwise the caller's back icon flag and icon are used. Both paths cast the host to
        // HomeScreenActivity.
        if (!isDialogMode() && Utils.isLandscapeTablet()) {
            ((HomeScreenActivity) getActivity())
                .setHomeButton(true, navigationClickListener, -1);
        } else {
            ((HomeScreenActivity) getActivity())
                .setHomeButton(useBackIcon, navigationClickListener, iconRes);
        }
    }

    @Override
    protected void inflateToolbarMenu(Toolbar toolbar, BaseDialogFragment dialogFragment,
        Toolbar.OnMenuItemClickListener listener) {
        dialogFragment.inflateToolbarMenu(toolbar, R.menu.main_menu, listener);
        onPrepareOptionsMenu(toolbar.getMenu());
        if (dialogFragment instanceof ToolbarDialogFragment) {
            ((ToolbarDialogFragment) dialogFragment)
                .setNavigationIcon(Utils.getTintedDrawable(2131230821, R.color.PrimaryText), null);
        } else {
            dialogFragment.setNavigationIcon(toolbar, 2131230821, null);
        }
    }

    /**
     * Clears the selection and selected position in the calls list, when that fragment is present,
     * before popping this fragment off the back stack.
     */
    private void onCloseClicked(View v) {
        CallsFragment callFragment =
                (CallsFragment) getActivity().getSupportFragmentManager().findFragmentByTag(CallsFragment.TAG);
        if (callFragment != null) {
            callFragment.clearSelection();
            callFragment.clearSelectedPosition(true);
        }

        ((HomeScreenActivity) getActivity()).popBackStack2(false);
    }

    /**
     * Rebuilds the profile items once subscriber details have been received.
     *
     * @param subscriberDetailsResponse
     */
    private void handleDetails(final List subscriberDetailsResponse) {
        // A null or empty list leaves the rows unchanged. The visibility already posted by
        // updateRoomVisibility stays as it was.
        if (subscriberDetailsResponse == null || subscriberDetailsResponse.size() <= 0) return;

        buildItems();
        refreshOptionsMenu();

        adapter.setDisplayMode(profileMode);
        adapter.notifyDataSetChanged();
    }

    /**
     * In dialog mode the menu belongs to profileToolbar and is prepared directly. When embedded,
     * the activity menu is invalidated, matching setHasOptionsMenu(!isDialogMode()) in onCreate.
     */
    private void refreshOptionsMenu() {
        Activity activity = getActivity();
        if (isDialogMode()) {
            if (activity != null && profileToolbar != null) {
                onPrepareOptionsMenu(profileToolbar.getMenu());
            }
        } else if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    private void hideCallRoom() {
        callRoomView.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void hideEditButton() {
        editButton.setVisibility(View.GONE);
    }

    private void showEditButton() {
        editButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(RecyclerView parent, int position, View view) {

        MenuItem2 item = (MenuItem2)adapter.getItem(position);
        if (item == null) {
            return;
        }
        if (item.getType() == 3) {
            if (item.getTitle() == R.string.remove_favorite || item.getTitle() == R.string.add_to_favorite) {
                if (profileMode == 2 && Utils.isMessageGatewayValid()) {
                    // The favorite toggle is found by view id 17, which onClick handles in its own
                    // case 17.
                    onClick(view.findViewById(17));
                }
            } else if (item.getTitle() == R.string.profile_work_phone || item.getTitle() == R.string.profile_extension
                    || item.getTitle() == R.string.profile_personal_phone || item.getTitle() == R.string.profile_mobile) {
                // All phone rows and the dial-in row go through profile_call, which picks the
                // dialing method from the row's title.
                onClick(view.findViewById(R.id.profile_call));
            } else if (item.getTitle() == R.string.profile_dial_in) {
                onClick(view.findViewById(R.id.profile_call));
            } else if (item.getTitle() == R.string.profile_email) {
                onClick(view.findViewById(R.id.profile_email));
            } else if (item.getTitle() == R.string.profile_im) {
                onClick(view.findViewById(R.id.profile_chat));
            } else if (item.getTitle() == R.string.groups) {
                if (profileMode == 2 && Utils.isMessageGatewayValid()) {
                    onClick(view.findViewById(R.id.profile_groups));
                }
            } else if (item.getTitle() == R.string.profile_address) {
                onClick(view.findViewById(R.id.profile_address));
            } else if (item.getTitle() == R.string.add_to_phone_contacts) {
                // The phone contact rows only log when tapped.
                Logger2.debug(TAG,"Onclick of Add to Phone Contacts.");
            } else if (item.getTitle() == R.string.add_to_existing_contact) {
                Logger2.debug(TAG,"Onclick of Add to Existing Contact.");
            } else if (item.getTitle() == R.string.view_shared_content) {
                onClick(view.findViewById(R.id.profile_shared));
            }
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        refreshOptionsMenu();
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onItemLongClick(RecyclerView parent, int position, View view) {
        MenuItem2 item = (MenuItem2) adapter.getItem(position);
        if (item != null && item.getType() == 3) {
            Context context = view.getContext();
            if (context != null) {
                // Copy the selected value to the clipboard
                ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(new ClipData("ProfileData", new String[]{"text/plain"},
                                new ClipData.Item(item.getValue())));
            }
            return true;
        }
        return false;
    }

    /**
     * Clears and refills items in display order: header, type 4 row, names, mode 2 details, phone
     * contact actions, numbers, dial-in, email, address, SCF entry, IM, then favorites, groups and
     * shared content. Any exception is logged and the partly filled list is returned. Callers
     * handle adapter notification.
     */
    private ArrayList<MenuItem2> buildItems() {
        try {
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Without contactInfo nothing is built, and the existing rows stay as they were.
            if (contactInfo == null) {
                return null;
            }

            if (this.items != null) {
                this.items.clear();
            }

            // Unknown presence shows as pending.
            if (presence == null) {
                presence = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_PENDING));
            }

            ContactsManager cm = ContactsManager.getInstance();
            // A contactInfo without impId gets a null presence in the header row, overriding the
            // pending placeholder.
            if (contactInfo.getImpId() == null) {
                presence = null;
            }

            items.add(new MenuItem2(0, contactInfo, presence));

            // The type 4 row needs an impId or a formatted number.
            if (contactInfo != null && (!TextUtils.isEmpty(contactInfo.getImpId()) || !TextUtils.isEmpty(contactInfo.getFormattedNumber()))) {
                items.add(new MenuItem2(4, contactInfo));
            }

            // Placeholders in mode 3 show no display name row. First and last names still appear
            // for guest participants.
            if (profileMode != 3
                && !TextUtils.isEmpty(contact.getDisplayName())) {
                items.add(new MenuItem2(3, R.string.profile_display_name, contact.getDisplayName()));
            }

            // The first name is skipped when it equals the display name, so a display name Ann
            // with first name Ann yields only the display name row.
            if ((profileMode != 3
                    || isGuestParticipant)
                    && !TextUtils.isEmpty(contact.getFirstname())
                    && !contact.getFirstname().equals(contact.getDisplayName())) {
                items.add(new MenuItem2(3, R.string.profile_first_name, contact.getFirstname()));
            }

            if ((profileMode != 3
                    || isGuestParticipant)
                    && !TextUtils.isEmpty(contact.getLastname())) {
                items.add(new MenuItem2(3, R.string.profile_last_name, contact.getLastname()));
            }

            // Title, department and location are shown only in mode 2, each when non-empty.
            if (profileMode == 2) {
                ContactDetail detail = contact.getContactDetail();
                if (detail != null) {
                    if (!TextUtils.isEmpty(detail.getTitle())) {
                        items.add(new MenuItem2(3, R.string.profile_title, detail.getTitle()));
                    }

                    if (!TextUtils.isEmpty(detail.getDepartment())) {
                        items.add(new MenuItem2(3, R.string.profile_department, detail.getDepartment()));
                    }

                    if (!TextUtils.isEmpty(detail.getLocation())) {
                        items.add(new MenuItem2(3, R.string.profile_location, detail.getLocation()));
                    }
                }
            }

            // The two phone contact rows appear outside mode 2, with SMS enabled, and only when no
            // guest name was given.
            if (Utils.isSmsEnabled() && profileMode != 2
                    && TextUtils.isEmpty(guestFirstName) && TextUtils.isEmpty(guestLastName)) {
                items.add(new MenuItem2(3, R.string.add_to_phone_contacts,null));
                items.add(new MenuItem2(3, R.string.add_to_existing_contact,null));
            }

            // The findCommunication types pair with the row labels: 2 work, 4 extension, 8 mobile,
            // 0 personal, 9 pager. Each row appears only with a non-empty address.
            ContactNumber workComm = cm.findCommunication(contact, 2);
            if (workComm != null && !TextUtils.isEmpty(workComm.getAddress())) {
                // Only the work number goes through UriFormatter.formatSipUri before display.
                items.add(new MenuItem2(3, R.string.profile_work_phone, UriFormatter.formatSipUri(workComm.getAddress())));
            }

            ContactNumber extComm = cm.findCommunication(contact, 4);
            if (extComm != null && !TextUtils.isEmpty(extComm.getAddress())) {
                items.add(new MenuItem2(3, R.string.profile_extension, extComm.getAddress()));
            }

            // Outside Ucaas mode, a visible room for the contact adds a dial-in row. It shows the
            // unavailable text when there is no call info, and onClick refuses to dial that text.
            if (!Utils.isUcaasMode() && RoomManager.getInstance().hasRoomForContact(contactInfo)
                    && RoomManager.getInstance().isMyRoomVisible(contactInfo)) {
                String roomInfo = RoomManager.getInstance().getRoomCallInfo(contactInfo);
                if (!TextUtils.isEmpty(roomInfo)) {
                    items.add(new MenuItem2(3, R.string.profile_dial_in, roomInfo));
                } else {
                    items.add(new MenuItem2(3, R.string.profile_dial_in, getString(R.string.unavailable)));
                }
            }

            ContactNumber mobileComm = cm.findCommunication(contact, 8);
            if (mobileComm != null && !TextUtils.isEmpty(mobileComm.getAddress())) {
                items.add(new MenuItem2(3, R.string.profile_mobile, mobileComm.getAddress()));
            }

            ContactNumber personalComm = cm.findCommunication(contact, 0);
            if (personalComm != null && !TextUtils.isEmpty(personalComm.getAddress())) {
                items.add(new MenuItem2(3, R.string.profile_personal_phone, personalComm.getAddress()));
            }

            ContactNumber pagerComm = cm.findCommunication(contact, 9);
            if (pagerComm != null && !TextUtils.isEmpty(pagerComm.getAddress())) {
                items.add(new MenuItem2(3, R.string.pager_number, pagerComm.getAddress()));
            }

            if (!TextUtils.isEmpty(contact.getEmailId())) {
                items.add(new MenuItem2(3, R.string.profile_email, contact.getEmailId()));
            }

            String postalAddress = cm.formatPostalAddress(contact);
            if (!TextUtils.isEmpty(postalAddress)) {
                items.add(new MenuItem2(3, R.string.profile_address, postalAddress));
            }

            // SCF email and id start from contactInfo. A stored ContactInfo found by id, or by
            // impId when the id match has no ci id, replaces both.
            String scfEmail = contactInfo.getCiDetailEmail();
            String scfId = contactInfo.getCiDetailId();
            ContactInfo contactInfoModel = Utils.findContactByIds(contactInfo.getId(), null);
            if (null == contactInfoModel || TextUtils.isEmpty(contactInfoModel.getCiId())) {
                contactInfoModel = Utils.findContactByIds(null, contactInfo.getImpId());
            }

            if (null != contactInfoModel) {
                scfEmail = contactInfoModel.getCiEmail();
                scfId = contactInfoModel.getCiId();
            }

            if (Utils.isScfEnabled() && (!TextUtils.isEmpty(scfEmail) || !TextUtils.isEmpty(scfId))) {
                items.add(new MenuItem2(3, R.string.profile_scf, scfEmail, scfId));
            }

            // The IM row needs an activity, full mode, integrated IM, an impId and mode 2.
            if (getActivity() != null && Utils.isFullMode()
                    && FeatureManager.getInstance().hasIntegratedIm()
                    && !TextUtils.isEmpty(contact.getImpId())
                    && profileMode == 2) {
                items.add(new MenuItem2(3, R.string.profile_im, contact.getImpId()));
            }

            // Favorites and groups need integrated IM and are left out in presence-limited mode.
            // Outside mode 2 both rows show the unavailable text.
            if (!Utils.isPresenceLimitedMode() && FeatureManager.getInstance().hasIntegratedIm()) {
                if (profileMode == 2) {
                    // Favorite status is checked by private id, then impId, then contact id,
                    // stopping at the first positive result.
                    boolean isFavorite = false;
                    if (!TextUtils.isEmpty(contact.getPrivateId())) {
                        isFavorite = cm.isPrivateFavorite(contact.getPrivateId());
                    }

                    if (!isFavorite && !TextUtils.isEmpty(contact.getImpId())) {
                        isFavorite = cm.isFavoriteContact(contact.getImpId());
                    }

                    if (!isFavorite && !TextUtils.isEmpty(contact.getContactId())) {
                        isFavorite = cm.isFavoriteById(contact.getContactId());
                    }

                    if (isFavorite) {
                        items.add(new MenuItem2(3, R.string.remove_favorite, true));
                    } else {
                        items.add(new MenuItem2(3, R.string.add_to_favorite, false));
                    }

                    // Group names are joined with a comma and a space, so groups A and B give "A,
                    // B". With no private id or no groups, the row is still added with an empty
                    // value.
                    String groups = "";
                    if (contact != null && !TextUtils.isEmpty(contact.getPrivateId())) {
                        List<Group> groupList = cm.getGroupsByPrivateId(contact.getPrivateId());
                        if (groupList != null && groupList.size() > 0) {
                            for (Group group : groupList) {
                                if (groups.length() != 0) {
                                    groups += ", ";
                                }
                                groups += group.getGroupName();
                            }
                        }
                    }
                    items.add(new MenuItem2(3, R.string.groups, groups));

                    // Shared content needs an impId or user id, full mode, hub settings enabled
                    // and the HUB_ENABLED preference, which defaults to true.
                    if (contact != null && (!TextUtils.isEmpty(contact.getImpId()) || !TextUtils.isEmpty(contact.getUserId())) && Utils.isFullMode() &&
                            HubManager.getInstance().isHubSettingsEnabled() &&
                            PreferenceUtil.getUserBoolean("HUB_ENABLED", true)) {
                        items.add(new MenuItem2(3, R.string.view_shared_content, true));
                    }
                } else {
                    items.add(new MenuItem2(3, R.string.groups, getString(R.string.unavailable)));
                    items.add(new MenuItem2(3, R.string.add_to_favorite, getString(R.string.unavailable)));
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }

        return this.items;
    }

    /**
     * Prepares the message, closes this profile, then opens the conversation. The host must be a
     * HomeScreenActivity for the cast to succeed.
     */
    private void openChat(String value, String content) {
        MessageBean message = Utils.createMessageBean(value, content);
        MessageHistoryManager.getInstance().prepareMessage(message);
        dismissParent();
        ((HomeScreenActivity) getActivity()).openConversation(message);
    }

    /**
     * Same steps as openChat, but opens through openMessage with a mode. The shared content click
     * uses mode 1.
     */
    private void openChatWithMode(String value, String content, int mode) {
        MessageBean message = Utils.createMessageBean(value, content);
        MessageHistoryManager.getInstance().prepareMessage(message);
        dismissParent();
        ((HomeScreenActivity) getActivity()).openMessage(message, mode);
    }

    /**
     * Inside a ToolbarDialogFragment the dialog is dismissed. Otherwise the host pops the back
     * stack, if an activity is attached.
     */
    private void dismissParent() {
        if (getParentFragment() instanceof ToolbarDialogFragment) {
            ((ToolbarDialogFragment) getParentFragment()).dismiss();
        } else if (getActivity() != null) {
            ((HomeScreenActivity) getActivity()).popBackStack2(false);
        }
    }

    /**
     * Shows a blocking progress dialog, records the analytics event and starts the async favorite
     * update with this fragment passed in. onIndexChanged dismisses progressDialog for codes 200,
     * 300 and 400.
     */
    private void setFavorite(boolean isFavorite){
        showProgress();
        if (isFavorite){
            AnalyticsTracker.getInstance().trackAddContactFavorite();
        } else {
            AnalyticsTracker.getInstance().trackRemoveContactFavorite();
        }
        ContactsManager.getInstance().updateFavoriteAsync(contactInfo, isFavorite, this);
    }

    private void onPresenceUnavailable() {
        // Presence becomes offline, and the rows are rebuilt on the activity thread.
        postToActivity(new Runnable() {
            @Override
            public void run() {
                presence = new PresenceBean(PresenceManager2.getStatusString(PresenceBean.PresenceStatus.PRESENCE_OFFLINE));
                buildItems();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onResponse(Call<PresenceInfoResponse> request,
                           Response<PresenceInfoResponse> response) {
        PresenceInfoResponse response1 = response.body();
        if (response1 != null && response1.getUsers() != null && response1.getUsers().size() > 0){
            presence = ((ArrayList<PresenceBean>) response1.getUsers()).get(0);
            refreshPresence();
            if (getContext() != null) {
                Intent presenceIntent = new Intent("directory_presence_updated");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(presenceIntent);
            }
        } else {
            onPresenceUnavailable();
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> request, final Throwable error) {
        // A failed request shows the contact as offline.
        onPresenceUnavailable();
    }

    /**
     * Non-null presence leads to a rebuild on the activity thread. Null presence falls back to
     * offline through onPresenceUnavailable.
     */
    private void refreshPresence() {
        if (presence != null) {
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    buildItems();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        } else {
            onPresenceUnavailable();
        }
    }

    /**
     * Non-cancellable progress dialog with a transparent background, stored so onIndexChanged can
     * dismiss it. requireNonNull throws if the dialog has no window.
     */
    private void showProgress() {
        progressDialog = new MessageProgressDialog(getActivity());
        progressDialog.setTitle(null);
        Window window = progressDialog.getWindow();
        Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        progressDialog.setMessage("");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

    }

    /**
     * Same rule as the one in onViewCreated: a private id, no presence-limited mode, a valid
     * gateway and integrated IM. The change is posted because refresh's background task calls
     * this.
     */
    private void updateEditVisibility() {
        if (!TextUtils.isEmpty(contact.getPrivateId()) &&
                !Utils.isPresenceLimitedMode() &&
                Utils.isMessageGatewayValid() &&
                FeatureManager.getInstance().hasIntegratedIm()) {
            postToActivity(() -> showEditButton());
        } else {
            postToActivity(() -> hideEditButton());
        }
    }

    @Override
    public void onRefresh() {
        swipeRefreshLayout.setRefreshing(true);

        if (contact != null) {
            if (!TextUtils.isEmpty(contact.getImpId())) {
                ContactsManager.getInstance().fetchContactAsync(contact.getImpId(),
                        ContactsManager.ContactLookupType.IMP_ID, true, null);
            } else if (!TextUtils.isEmpty(contact.getUserId())) {
                ContactsManager.getInstance().fetchContactAsync(contact.getUserId(),
                        ContactsManager.ContactLookupType.USER_ID, true, null);
            } else if (!TextUtils.isEmpty(contact.getContactId())) {
                ContactsManager.getInstance().fetchContactAsync(contact.getContactId(),
                        ContactsManager.ContactLookupType.USER_ID, true, null);
            } else if (null != adapter) {
                swipeRefreshLayout.setRefreshing(false);
                adapter.notifyDataSetChanged();
            }
        }

        refresh();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        String impId;
        String number;
        switch (view.getId()) {

            case R.id.toolbar_cancel:
                // The toolbar cancel view serves as the Edit button set up in setupToolbar.
                showEditDialog();

                break;

            case R.id.profile_address:
                MenuItem2 item = (MenuItem2) view.getTag();
                String address = item.getValue();
                if (!TextUtils.isEmpty(address)) {
                    // The address is appended to a geo query URI, and setPackage limits the view
                    // intent to one maps application package.
                    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + address);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                    mapIntent.setPackage("com.google.android.apps.maps");
                    Utils.startIntentSafely(mapIntent);
                }
                break;

            case R.id.profile_chat: {
                String text = ((MenuItem2) view.getTag()).getValue();
                if (!TextUtils.isEmpty(text)) {
                    impId = null;
                    // The content is the sms string when SMS is enabled, otherwise null.
                    impId = Utils.isSmsEnabled() ? getString(R.string.sms) : impId;
                    openChat(text, impId);
                }
                break;
            }

            case R.id.profile_chat_layout: {
                MenuItem2 menuItem = (MenuItem2) view.getTag();
                // These rows carry the SCF id in extra and the email in value, matching
                // createConversation's argument order.
                createConversation(menuItem.getExtra(), menuItem.getValue());
                break;
            }

            case R.id.profile_email:
                impId = ((MenuItem2) view.getTag()).getValue();
                if (!TextUtils.isEmpty(impId)) {
                    Utils.sendEmail(getActivity(), impId);
                }
                break;

            case R.id.profile_shared:

                // With an SCF match and SCF enabled, a conversation is created by ci id or email
                // and the case ends. Otherwise shared content opens in mode 1 by impId, or by
                // display name when there is no impId.
                ContactInfo contactInfoModel = Utils.findContactByIds(contactInfo.getId(), contactInfo.getImpId());
                if (null != contactInfoModel && Utils.isScfEnabled()) {
                    if (!TextUtils.isEmpty(contactInfoModel.getCiId()) || !TextUtils.isEmpty(contactInfoModel.getCiEmail())) {
                        createConversation(contactInfoModel.getCiId(), contactInfoModel.getCiEmail());
                        break;
                    }
                }

                if (TextUtils.isEmpty(contact.getImpId())) {
                    final String contactValue = Utils.getContactDisplayNameSimple(contact);
                    openChatWithMode(contactValue, null, 1);
                } else {
                    openChatWithMode(contact.getImpId(), null, 1);
                }

                break;

            case R.id.profile_groups:
                SelectGroupFragment fragment = new SelectGroupFragment();

                Bundle args = new Bundle();
                args.putSerializable("contact", ContactsManager.getInstance().toContactInfo(contact));
                fragment.setArguments(args);
                // Dismissing the group dialog runs refresh, so new group memberships appear in the
                // groups row.
                fragment.setDismissListener(this::refresh);
                BaseIrisActivity irisActivity = getIrisActivity();
                if (irisActivity != null) {
                    irisActivity.getDialogManager().showDialog(fragment, getFragmentManager(), SelectGroupFragment.TAG);
                }
                break;

            case 17:
                // Flips the favorite row's selected state and saves the new state. The adapter
                // redraw shows the change before the async save completes.
                if (view.getTag() != null && view.getTag() instanceof MenuItem2) {
                    MenuItem2 tagItem = (MenuItem2) view.getTag();
                    if (tagItem.isSelected()) {
                        tagItem.setSelected(false);
                    } else {
                        tagItem.setSelected(true);
                    }
                    setFavorite(tagItem.isSelected());
                    adapter.notifyDataSetChanged();
                }
                break;

            case R.id.shortcut_sms_root_layout:
                // The SMS target is the mobile value (type 8), falling back to the work value
                // (type 2). Nothing opens when both are empty.
                number = Utils.getContactValueByType(contact, 8, true);
                if (TextUtils.isEmpty(number)) {
                    number = Utils.getContactValueByType(contact, 2, false);
                }
                if (!TextUtils.isEmpty(number)) {
                    openChat(number, getString(R.string.sms));
                }
                break;

            case R.id.shortcut_call_layout:
                // When DialManager says a call can be placed now, the context menu offers voice or
                // video. Otherwise a type 1 call goes straight to the contact.
                if (DialManager.getInstance().canCallNow()) {
                    Utils.openContextMenu2(this, view);
                } else {
                    DialManager.getInstance().placeCallToContact(getActivity(), contactInfo, 1);
                }
                break;

            case R.id.shortcut_chat_layout:
                // Same SCF-first rule as profile_shared, but falls back to a normal chat by impId
                // or display name.
                ContactInfo contactInfoModel2 = Utils.findContactByIds(contactInfo.getId(), contactInfo.getImpId());
                    if (contactInfoModel2 != null && Utils.isScfEnabled()) {
                        if (!TextUtils.isEmpty(contactInfoModel2.getCiId()) || !TextUtils.isEmpty(contactInfoModel2.getCiEmail())) {
                            createConversation(contactInfoModel2.getCiId(), contactInfoModel2.getCiEmail());
                            break;
                        }
                    }
                if (TextUtils.isEmpty(contact.getImpId())) {
                    final String contactValue = Utils.getContactDisplayNameSimple(contact);
                    openChat(contactValue, null);
                } else {
                    openChat(contact.getImpId(), null);
                }
                break;

            case R.id.callRoomId:
                // A callable contact gets the voice or video menu. Otherwise the contact's user
                // id, when present, replaces contactInfo's id before a type 1 resolved call, and
                // this change stays on the shared contactInfo.
                if (DialManager.getInstance().canCallContact(contactInfo)) {
                    Utils.openContextMenu2(this, view);
                } else {
                    if (!TextUtils.isEmpty(contact.getUserId())){
                        contactInfo.setId(contact.getUserId());
                    }
                    DialManager.getInstance().placeCallResolved(getActivity(), contactInfo, 1);

                }
                break;

            case R.id.profile_video_call:
            case R.id.profile_call:
                MenuItem2 detailsItem = (MenuItem2) view.getTag();
                int title = detailsItem.getTitle();
                number = detailsItem.getValue();
                // profile_call places type 1 and profile_video_call type 2. The unavailable text
                // and empty values lead to a toast instead of a call.
                int callType = view.getId() == R.id.profile_call ? 1 : 2;
                if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(getString(R.string.unavailable))) {
                    if (title == R.string.profile_dial_in) {
                        DialManager.getInstance().placeCallResolved(getActivity(), contactInfo, callType);
                    } else {
                        // Extension rows dial contactInfo's extension, not the row value, and do
                        // nothing when it is empty.
                        if (title == R.string.profile_extension) {
                            if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                                DialManager.getInstance().placeCallToNumber(getActivity(), contactInfo.getExtension(), callType);
                            }
                        } else {
                            DialManager.getInstance().placeCallToNumber(getActivity(), number, callType);
                        }
                    }
                } else {
                    Utils.showToast(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG);
                }
                break;

            case R.id.joinRoomId:
                Logger2.debug(TAG, "Onclick of Join Contact's Room");
                // The id used is the impId, or the user id when impId is empty. A default platform
                // selection applies when there is no vCard or it has no selection of its own.
                String id = !TextUtils.isEmpty(contact.getImpId()) ? contact.getImpId() : contact.getUserId();

                String platformSelection = "ucone";
                String meetingURL = null;
                VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(id);

                if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getPlatformSelection())) {
                    platformSelection = vCardBean.getPlatformSelection();
                    meetingURL = vCardBean.getWebexMeetingsUrl();
                }

                // For this selection the vCard's meetings URL opens, or a room-unavailable toast
                // appears. The room logic below is skipped either way.
                if ("webex".equalsIgnoreCase(platformSelection)) {
                    if (!TextUtils.isEmpty(meetingURL)) {
                        Utils.openUrl(meetingURL);
                    } else {
                        Logger2.debug(TAG, "Webex url is empty");
                        Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                    break;
                }

                // With an impId, a listed room is left with progress shown, and an unlisted room
                // is joined and the profile closed. A null room id toasts. Nothing happens without
                // an impId.
                if (!TextUtils.isEmpty(contact.getImpId())) {
                    String roomId = RoomManager.getInstance().getRoomChatId(contact.getUserId(), contact.getImpId());
                    if (null != roomId) {
                        if (MUCManager.getInstance().isRoomListed(roomId)) {
                            MUCManager.getInstance().leaveRoomAndNotify(roomId, false);
                            Utils.showProgress(getActivity(),"");
                        } else {
                            ((HomeScreenActivity) getActivity()).joinRoom2(roomId, contact.getImpId());
                            dismissParent();
                        }
                    } else {
                        Logger2.debug(TAG, "RoomId is null failed to Join Room");
                        Utils.showToast(getActivity(), getString(R.string.room_info_not_available), Toast.LENGTH_LONG);
                    }
                }

                break;
            default:
                break;
            }
    }

    /**
     * Creates the conversation by SCF id when one is present, else by email. On success the chat
     * opens on the activity thread and this profile closes. On error a toast appears and the
     * progress is dismissed.
     */
    private void createConversation(String scfId, String scfEmail){
        ConversationManager.ConversationCreate callback = new ConversationManager.ConversationCreate(){

            private void openBean(final MessageBean bean) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((HomeScreenActivity) getActivity()).openConversation(bean);
                }
            }

            @Override
            public void onError(int i) {
                Toaster.show(getAppContext(),getAppContext().getString(R.string.chat_error));
                Utils.dismissDialog();
            }

            @Override
            public void onSuccess(final Conversation conversation) {
                // The conversation is turned into a MessageBean through the chat that
                // ScfModuleManager holds for its id.
                final MessageBean bean = ScfModuleManager.getInstance().toMessageBean(ScfModuleManager.getInstance().getChat(conversation.getConversationId()));
                postToActivity(() -> openBean(bean));
                dismissParent();
                Utils.dismissDialog();
            }
        };

        if (!TextUtils.isEmpty(scfId)){
            ScfModuleManager.getInstance().createConversationWithContact(scfId, null, callback);
        } else {
            ScfModuleManager.getInstance().createConversationWithEmail(scfEmail, null, callback);
        }
    }

    /**
     * The dismiss listener applies the edited display name and personal (type 0) phone to the
     * entity and saves it. The arguments prefill the dialog with the current values.
     */
    private void showEditDialog() {
        final ProfileEditDialog editDialog = new ProfileEditDialog();
        editDialog.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                boolean needSave = false;
                // A cancelled dialog leaves the contact untouched.
                if (editDialog.wasCancelled()) {
                    return;
                }

                String displayName = editDialog.getDisplayName();
                String phone = editDialog.getPhoneNumber();
                // A changed, non-null display name updates both contact forms and marks a save.
                if (displayName != null && !displayName.equals(contact.getDisplayName())) {
                    if (contactInfo != null) {
                        contactInfo.setName(displayName);
                    }
                    contact.setDisplayName(displayName);
                    needSave = true;
                }

                // Takes the first number of type 0. A missing list is replaced with a new empty
                // one so a number can be added.
                ContactNumber number = null;
                List<ContactNumber> numbers = contact.getNumbers();
                if (numbers != null) {
                    for (ContactNumber number2 : numbers) {
                        if (number2.getType().intValue() == 0) {
                            number = number2;
                            break;
                        }
                    }
                    if (number != null && !phone.equalsIgnoreCase(number.getAddress())) {
                        needSave = true;
                        number.setAddress(phone);
                    }
                } else {
                    numbers = new ArrayList<ContactNumber>();
                    contact.setNumbers(numbers);
                }

                // With no personal number yet, one is created from the entered phone and a save is
                // always marked.
                if (number == null) {
                    number = new ContactNumber();
                    number.setType(0);
                    number.setContactId(contact.getContactId());
                    number.setAddress(phone);
                    numbers.add(number);
                    needSave = true;
                }

                if (!needSave) {
                    return;
                }

                AnalyticsTracker.getInstance().trackEditContact();

                Utils.showProgress(getActivity(), "");
                // Fills contactId from the entity so the stored-contact lookup below has a key.
                if (TextUtils.isEmpty(contactId) && contact != null) {
                    contactId = contact.getContactId();
                }

                org.belrito.iris.datamodel.db.Contact2 privContact = ContactsManager.getInstance().getContactByJid(contactId);
                // A stored contact with a private id is saved under that id. Otherwise a random
                // private id is assigned and also used as the contact id if none exists. The
                // contact is then written to the local database and saved with a storage XML built
                // from this one contact.
                if (privContact != null && !TextUtils.isEmpty(privContact.getPrivateId())) {
                    contact.setPrivateId(privContact.getPrivateId());
                    ContactsManager.getInstance().saveContactInBackground(contact, phone, null, ContactProfileFragment2.this);
                } else {
                    ArrayList<org.belrito.iris.datamodel.db.Contact2> contacts = new ArrayList<org.belrito.iris.datamodel.db.Contact2>();
                    if (TextUtils.isEmpty(contact.getPrivateId())) {
                        contact.setPrivateId(String.valueOf(Utils.generateRandomId()));
                    }

                    if (TextUtils.isEmpty(contact.getContactId())) {
                        contact.setContactId(contact.getPrivateId());
                    }

                    DatabaseManager database = ((IrisApp)getAppContext()).getDatabase();
                    if (database != null) {
                        database.saveContact(contact);
                    }
                    contacts.add(contact);
                    String storeXml = ContactsManager.getInstance().buildContactStorageXml(contacts);
                    ContactsManager.getInstance().saveContactInBackground(contact, phone, storeXml, ContactProfileFragment2.this);
                }

                ContactsManager.getInstance().removeContact(contact);
            }
        });

        if (contact != null) {
            Bundle args = new Bundle();
            args.putString("displayName", contact.getDisplayName());
            String phone = "";

            ContactNumber number = ContactsManager.getInstance().findCommunication(contact, 0);
            if (number != null && number.getAddress() != null) {
                phone = number.getAddress();
            }

            args.putString("personalPhoneNumber", phone);
            editDialog.setArguments(args);
        }
        BaseIrisActivity irisActivity = getIrisActivity();
        if (irisActivity != null) {
            irisActivity.getDialogManager().showDialog(editDialog, getChildFragmentManager(), ProfileEditDialog.TAG);
        }
    }

    /**
     * Registered with MessageHistoryManager between onStart and onStop. After URL-decoding the
     * change URI, it reacts to vCard updates, MUC room list updates and contact updates, compared
     * against string resources.
     */
    class ContactObserver extends ContentObserver {
        ContactObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            try {
                super.onChange(selfChange, uri);
                // Without an activity, an empty URI string ends handling early, and any other URI
                // is still processed.
                if (getActivity() == null) {
                    if (TextUtils.isEmpty(uri.toString())) {
                        return;
                    }
                }

                String uriUris = URLDecoder.decode(uri.toString(), "UTF-8");
                if (uriUris.equals(getString(R.string.vcardupdate)) ||
                        uriUris.equalsIgnoreCase(getString(R.string.mucroomlistupdate)) ||
                        uriUris.contains(getString(R.string.contactsupdate))) {

                    // On contact updates the entity is reloaded by impId (or user id when impId is
                    // empty), then by contact id. contactInfo is rebuilt from it and the rows are
                    // rebuilt.
                    if (uriUris.contains(getString(R.string.contactsupdate)) && contact != null) {
                        org.belrito.iris.datamodel.db.Contact2 contact2 = null;
                        String query = TextUtils.isEmpty(contact.getImpId()) ? contact.getUserId() : contact.getImpId();
                        contact2 = ContactsManager.getInstance().getContact(query);
                        if (contact2 == null) {
                            contact2 = ContactsManager.getInstance().getContact(contact.getContactId());
                        }
                        if (contact2 != null) {
                            contact = contact2;
                            contactInfo = ContactsManager.getInstance().toContactInfo(contact);
                            if (contactInfo != null) {
                                Utils.fillVCardCallInfo(contactInfo);
                            }
                            buildItems();
                        }
                    }

                    if (contactInfo != null) {
                        updateRoomButtons();
                    }

                    // Any progress shown elsewhere, for example after leaving a room, is dismissed
                    // when a matching update arrives.
                    Utils.dismissDialog();
                    adapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any exception during handling is logged and the update is dropped.
                Logger2.errorWithCause(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * RoomManager status 2 shows only the join button, and status 1 shows join or leave depending
     * on whether the room is listed. Any other status hides the join button. Later checks may hide
     * the call button, and the container hides when both buttons are gone. Modes 1 and 3 hide it
     * outright.
     */
    private void updateRoomButtons() {
        int status;

        // Room controls are not shown for profile modes 1 and 3
        if (!(profileMode == 1
                || profileMode == 3)) {
            status = RoomManager.getInstance().getRoomStatusForContact(contactInfo);
            if (status == 2) {
                callRoomView.setVisibility(View.GONE);
                joinRoomView.setVisibility(View.VISIBLE);
                joinRoomView.setText(R.string.join_room);
                if (roomsLayout.getVisibility() == View.GONE){
                    roomsLayout.setVisibility(View.VISIBLE);
                }
            } else if (status == 1) {
                joinRoomView.setVisibility(View.VISIBLE);
                String id = RoomManager.getInstance().getRoomChatId(contactInfo.getId(), contactInfo.getImpId());

                if (MUCManager.getInstance().isRoomListed(id)) {
                    joinRoomView.setText(R.string.menu_leave_room);
                } else {
                    joinRoomView.setText(R.string.join_room);
                }
                // With status 1, the container hides when no room exists at all and the contact's
                // room is not visible.
                if (!RoomManager.getInstance().hasAnyRoom() && !RoomManager.getInstance().isMyRoomVisible(contactInfo)) {
                    roomsLayout.setVisibility(View.GONE);
                }
            } else {
                joinRoomView.setVisibility(View.GONE);
            }

            if (Utils.isPresenceLimitedMode()) {
                callRoomView.setVisibility(View.GONE);
            }

            // Outside status 2 the call button follows isMyRoomVisible, and outside Ucaas mode it
            // also needs a room for the contact.
            if (status != 2) {
                boolean enabled1 = RoomManager.getInstance().isMyRoomVisible(contactInfo);
                callRoomView.setVisibility(enabled1 ? View.VISIBLE : View.GONE);
                if (contactInfo != null && (!Utils.isUcaasMode() && !RoomManager.getInstance().hasRoomForContact(contactInfo))) {
                    callRoomView.setVisibility(View.GONE);
                }
            }

            // Guest participants never get a room call button
            if (isGuestParticipant) {
                callRoomView.setVisibility(View.GONE);
            }

            if (!Utils.isUcaasMode()) {
                // Long-press on the call room button is handled in onLongClick.
                callRoomView.setOnLongClickListener(this);
            }

            // A contact without an impId gets no room controls.
            if (contactInfo != null && TextUtils.isEmpty(contactInfo.getImpId())) {
                roomsLayout.setVisibility(View.GONE);
                callRoomView.setVisibility(View.GONE);
            }

            // Final rule: the container is visible exactly when at least one of the two buttons is
            // visible.
            if (callRoomView.getVisibility() == View.GONE && joinRoomView.getVisibility() == View.GONE) {
                roomsLayout.setVisibility(View.GONE);
            } else {
                roomsLayout.setVisibility(View.VISIBLE);
            }
        } else {
            roomsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getInstance().trackScreen("Contact Profile");

        setHasOptionsMenu(!isDialogMode());
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenceListener != null && contact != null) {
            ScfModuleManager.getInstance().requestContactPresence(contact.getImpId(), presenceListener);
        }
        if (historyManager != null) {
            historyManager.registerObserver(ContactProfileFragment2.class.getSimpleName(), contentObserver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (presenceListener != null) {
            presenceListener.unsubscribeContacts();
        }
        if (historyManager != null) {
            historyManager.unregisterObserver(ContactProfileFragment2.class.getSimpleName());
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (null != editButton) {
            editButton.setText(R.string.edit);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (contactTask != null && !contactTask.isCancelled()) {
            Utils.dismissDialog();
            contactTask.cancel(true);
        }

        guestLastName = null;
        guestFirstName = null;
        isGuestParticipant = false;

        super.onDestroy();
    }

    @Override
    public boolean onLongClick(View view) {
        if (view == null) return false;

        int id = view.getId();
        switch (id) {
        case R.id.profile_call:
            MenuItem2 item = (MenuItem2) view.getTag();
            String number = item.getValue();
            if (!TextUtils.isEmpty(number) && !number.equalsIgnoreCase(getString(R.string.unavailable))) {
                DialManager.getInstance().placeCallToNumber(getActivity(), number, 4097);
            } else {
                Utils.showToast(getActivity(), getString(R.string.number_not_available), Toast.LENGTH_LONG);
            }
            return true;
        case R.id.callRoomId:
            if (!TextUtils.isEmpty(contact.getUserId())){
                contactInfo.setId(contact.getUserId());
            }
            DialManager.getInstance().placeCallResolved(getActivity(), contactInfo, 4097);
            return true;
        case R.id.shortcut_call_layout:
            DialManager.getInstance().placeCallToNumber(getActivity(),
                    contactInfo.getFormattedNumber(), 4097);
            return true;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onIndexChanged(final int code) {
        if (code == 200 || code == 300 || code == 400) {
            postToActivity(new Runnable() {
                @Override
                public void run() {
                    if (getResources().getBoolean(R.bool.isTablet) && code == 200) {
                        ContactListFragment listFragment = (ContactListFragment) getActivity()
                                .getSupportFragmentManager().findFragmentByTag(ContactListFragment.TAG);
                        if (listFragment != null) {
                            listFragment.refreshList();
                        }
                        FavoritesFragment tabsFragment = (FavoritesFragment) getActivity()
                                .getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
                        if (tabsFragment != null) {
                            tabsFragment.reloadFavorites();
                        }
                    }
                    buildItems();
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
