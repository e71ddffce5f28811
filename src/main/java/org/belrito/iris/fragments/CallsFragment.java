/*
 * Shows the user's call history in a pull-to-refresh list, deletes one entry or the whole history,
 * and opens the contact behind a tapped entry. Call logs are requested from CallHistoryManager,
 * and CallLogObserver reacts to CallSettingsManager notifications: an update triggers an
 * asynchronous save, and the write notice calls the view model's getCallLogs. The view model's
 * live data feeds onCallLogsLoaded, which refills the list the adapter was built with. A tap
 * resolves the entry's number in turn through local contacts, the bridge cache, the device lookup
 * cache and finally a directory search on a worker thread, whose results return through the
 * ContactListener callbacks. selectedLog and selectedPosition carry the current selection across
 * reloads and those asynchronous callbacks.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import rest.error.ApiException;
import rest.error.UnauthorizedException;
import rest.error.ServerException;
import rest.error.XsiErrorException;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import io.reactivex.Observable;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.DeploymentModel.TargetType;
import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.ucaas.beta.R;

import app.analytics.AnalyticsTracker;
import app.call.impl.CallingModuleManager;
import app.directory.HttpManager;
import app.contacts.CallHistoryManager;
import app.contacts.CallSettingsManager;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.contacts.NetworkState;
import app.contacts.SystemNotificationManager;
import app.contacts.UserProfileManager;
import app.viewmodel.CallLogViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.adapters.CallHistoryAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.WrapContentLinearLayoutManager;
import org.belrito.iris.customviews.ListDividerDecoration;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.ItemClickSupport;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Implements four listener interfaces so the fragment itself receives pull-to-refresh, row clicks,
 * directory search callbacks, and clicks on the floating button and the swipe-delete icon.
 */
public class CallsFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener,
        ItemClickSupport.ItemClickListener, ContactListener, View.OnClickListener {

    /**
     * Every Logger2 call here uses this tag; the database observer key is built from the same
     * simple class name, so the two strings are equal.
     */
    public static final String TAG = CallsFragment.class.getSimpleName();
    private RecyclerView callList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CallHistoryAdapter adapter;
    private View nothingView;
    private View rootView;
    private CallLogViewModel viewModel;
    /**
     * Handed to the adapter when it is built and only ever cleared and refilled in place, never
     * reassigned, so the list object given to the adapter is the one holding current data. After a
     * load it may end with one padding entry whose call id is "-1000".
     */
    private ArrayList<CallLogEntry> callLogs = new ArrayList<CallLogEntry>();
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the fragment; both content observers deliver onChange through it.
     */
    private Handler handler = new Handler();
    private CallLogObserver callLogObserver;
    /**
     * One observer instance for the fragment's life, registered with the view model's live data in
     * onViewCreated.
     */
    private Observer<List<CallLogEntry>> dataObserver = this::onCallLogsLoaded;
    private ListDividerDecoration dividerDecoration;
    private ImageButton fabButton;
    /**
     * Set in onStop and consumed in the next onStart, so logs are requested once when the fragment
     * becomes visible again; it starts false because onViewCreated already loads.
     */
    private boolean refreshPending;
    /**
     * The entry last tapped; the directory search callbacks and showUnavailableContact read it
     * after the asynchronous lookup finishes.
     */
    private CallLogEntry selectedLog;
    private Toolbar mainToolbar;
    /**
     * Index of selectedLog in callLogs, or -1 for none; clearStaleSelection drops it when a reload
     * moves a different number into that slot.
     */
    private int selectedPosition = -1;

    /**
     * Returns the toolbar items to show. Only a true showDirectorySearch value from the config is
     * copied into the preference, so when the config is missing or false the previously stored
     * value (default false) decides. Search takes precedence over delete; with no search and no
     * logs the menu is empty.
     */
    @Override
    public int[] getVisibleMenuIds() {
        final ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
        if (configDetails != null) {
            if (configDetails.showDirectorySearch()) {
                PreferenceUtil.putBooleanPref("showDirectorySearch",
                        configDetails.showDirectorySearch());
            }
        }
        boolean showDirectorySearch = PreferenceUtil.getUserBoolean(
                "showDirectorySearch", false);
        // The cast assumes the host is a HomeScreenActivity, as in every other activity access in
        // this class.
        if (showDirectorySearch && ((HomeScreenActivity)getActivity()).getLandingPage() == TargetType.RECENT_CALLS) {
            return new int[]{R.id.search_menu};
        } else if (callLogs == null || callLogs.size() == 0) {
            return new int[] {};
        } else {
            return new int[]{R.id.action_delete};
        }
    }

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        // Toolbar menu clicks go through the same handler as the options menu, so delete and
        // search behave alike in single- and two-column layouts.
        return this.onOptionsItemSelected(item);
    }

    /**
     * The show flag is not read; the home button is turned on with the given callback and left
     * menu in every case.
     */
    @Override
    protected void setNavigation(boolean show, int leftMenu, View.OnClickListener callback) {
        ((HomeScreenActivity)getActivity()).setHomeButton(true, callback, leftMenu);
    }

    /**
     * Skipped when the fragment is hosted inside a CommonDialogFragment. Otherwise any expanded
     * action view is collapsed before the title is written.
     */
    public void setupTitle() {
        if (!(getParentFragment() instanceof CommonDialogFragment)) {
            mainToolbar.collapseActionView();
            String title = getString(R.string.call_history);
            setToolbarTexts(title, null, null, null, null);
        }
    }

    /**
     * The adapter's highlight is cleared only while the stored index still points at a real item,
     * but selectedPosition is reset to -1 in every case. Passing false lets a caller defer the
     * redraw to its own notify.
     */
    public void clearSelectedPosition(boolean updateUI) {
        if (selectedPosition != -1 && adapter != null
                && adapter.getItemCount() > selectedPosition
                && adapter.getItem(selectedPosition) != null)
        {
            adapter.setSelectedLog(null);
            if (updateUI) {
                adapter.notifyDataSetChanged();
            }
        }
        selectedPosition = -1;
    }

    /**
     * Clears only the tapped entry; selectedPosition is left for clearSelectedPosition or
     * clearStaleSelection.
     */
    public void clearSelection() {
        selectedLog = null;
    }

    @Override
    public void onConnectionChanged(final boolean connected) {
        // Re-evaluates the menu because onPrepareOptionsMenu enables the delete item only while
        // the network is connected.
        refreshOptionsMenu();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calls, container, false);
        AnalyticsTracker.getInstance().trackScreen("Call History");
        // A new ContactsObserver is created for each view; it is registered under the class simple
        // name, and onDestroyView unregisters it under the same key.
        ContactsObserver callObserver = new ContactsObserver(handler);
        final DatabaseManager dbmanager = ((IrisApp) getAppContext()).getDatabase();
        if (dbmanager != null) {
            dbmanager.registerObserverByKey(CallsFragment.class.getSimpleName(), callObserver);
        }
        return rootView;
    }

    public void onViewCreated(View view, Bundle state) {
        super.onViewCreated(view, state);
        // Scoped to this fragment, so the view model outlives view recreation and is disposed in
        // onDestroy.
        viewModel = ViewModelProviders.of(this).get(CallLogViewModel.class);
        // setupViews must run first: it assigns mainToolbar and nothingView, which
        // initRecyclerView and refreshOptionsMenu read.
        setupViews(view);
        initRecyclerView();
        onViewsReady();
        // Observes with the fragment as lifecycle owner before loading, so the result of
        // loadCallLogs reaches onCallLogsLoaded.
        viewModel.getCallLogs().observe(this, dataObserver);
        loadCallLogs();
    }

    @Override
    public void onClick(View v) {
        // Deletes the single entry whose swipe-delete icon was tapped.
        if (v.getId() == R.id.swipeDelete) {
            // The passed in view is the delete icon on the recycle view row item
            Logger2.debug(TAG, "Onclick of swipe delete button for call log entry");
            // The progress dialog is dismissed by onDeleteError on failure; after a successful
            // delete, CallLogObserver dismisses it on the dismissprogress or write notification.
            Utils.showProgress(getActivity(), "");
            final CallLogEntry callLogEntry = (CallLogEntry) v.getTag();
            if (callLogEntry != null) {
                // The server request runs on RxJava's io scheduler and the result is observed on
                // the Android main thread.
                Observable.create(subscriber -> {
                            try {
                                // The record carries only the id, call type and enhanced flag
                                // copied from the row's entry, which is what deleteCallLog
                                // receives.
                                CallLogRecord callLog = new CallLogRecord();
                                callLog.setId(callLogEntry.getCallId());
                                callLog.setType(callLogEntry.getCallType());
                                callLog.setEnhanced(callLogEntry.isEnhanced());
                                UserProfileManager.getInstance()
                                        .getOrCreateRequestManager(HttpManager.getInstance().getCredentials())
                                        .deleteCallLog(callLog);
                                // Emits once and completes; the emitted value is not read by
                                // refreshAfterDelete.
                                subscriber.onNext(true);
                                subscriber.onComplete();
                            } catch (Exception ex) {
                                Logger2.errorWithCause(TAG, ex.getMessage(), ex);
                                // Any exception from the request is logged and routed to
                                // onDeleteError.
                                subscriber.onError(ex) ;
                            }
                        }
                ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(
                                o -> {
                                        refreshAfterDelete(o);
                                    },
                                    e -> {
                                        onDeleteError(e);
                                    }
                        );
            }
        } else if (v.getId() == R.id.fab_image_button) {
            // On tablets the dial pad opens in the common dialog under fragment id 2002; on phones
            // it replaces the content frame and is added to the back stack so Back returns to this
            // list.
            if (getResources().getBoolean(R.bool.isTablet)) {
                Bundle bundle = new Bundle();
                bundle.putInt("fragmentId", 2002);
                ((HomeScreenActivity)getActivity()).showCommonDialog(bundle);
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                DialPadFragment fragment = new DialPadFragment();
                // commitAllowingStateLoss lets the transaction commit even if the activity state
                // was already saved, where commit would throw.
                fragmentTransaction.replace(R.id.content_frame, fragment, DialPadFragment.TAG)
                                 .addToBackStack(DialPadFragment.TAG).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Forces a fresh fetch with true, as the pull-to-refresh does, while loadCallLogs and onStart
     * pass false. The argument is not used.
     */
    private void refreshAfterDelete(final Object arg) throws Exception {
        postToActivity(() -> {
            CallHistoryManager.getInstance().requestCallLogs(true);
        });
    }

    /**
     * Only the progress dialog is dismissed; the error itself was logged in the subscriber.
     */
    private void onDeleteError(final Throwable e) throws Exception {
        postToActivity(() -> {
            Utils.dismissDialog();
        });
    }

    /**
     * Builds the toolbar for the recent-calls target with the left menu enabled, then styles the
     * empty view and the floating button.
     */
    public void setupViews(final View rootView) {

        final Bundle args = new Bundle();
        args.putSerializable("target", TargetType.RECENT_CALLS);
        args.putBoolean("leftMenu", true);
        mainToolbar = initToolbarWithArgs(args);

        String title = getString(R.string.call_history);
        setToolbarTexts(title, null, null, null, null);
        // The title is written again here after the toolbar has been collapsed, unless the
        // fragment sits inside a CommonDialogFragment.
        setupTitle();

        nothingView = rootView.findViewById(R.id.nothingView);
        Utils.tintImageView((ImageView) rootView.findViewById(R.id.calls_big), R.color.SymbolicGray);

        TextView empty_text = (TextView)rootView.findViewById(R.id.emptyText);
        empty_text.setTextColor(DynamicBranding.getBrandedColor(getContext(), R.color.SecondaryText));
        
        // The observer is registered once per fragment instance and cleared in onDestroy, so
        // recreating the view does not register a second one.
        if (callLogObserver == null) {
            callLogObserver = new CallLogObserver(handler);
            CallSettingsManager.getInstance().registerObserver(callLogObserver);
        }

        // The returned config is not kept.
        Utils.getConfigBean();

        fabButton = (ImageButton) rootView.findViewById(R.id.fab_image_button);
        // The icon takes the reverse button colour and the background the primary button colour,
        // so the icon stays readable on the tinted background.
        fabButton.setColorFilter(DynamicBranding.getBrandedColor(getContext(), R.color.PrimaryButtonReverse), PorterDuff.Mode.SRC_ATOP);
        final ColorStateList color = ColorStateList.valueOf(DynamicBranding.getBrandedColor(getAppContext(), R.color.PrimaryButton));
        ViewCompat.setBackgroundTintList(fabButton, color);
        fabButton.setOnClickListener(this);

        updateFabVisibility();
    }

    /**
     * The button is shown only when a config exists, the dial pad is enabled and recent calls is
     * the landing page. During an active call it stays visible but is dimmed to 0.6 opacity and
     * disabled.
     */
    public void updateFabVisibility() {
        final ConfigDetailsBean configDetails = Utils.getConfigBean();
        if (configDetails != null && (((HomeScreenActivity)getActivity()).isDialpadEnabled()) &&
                ((HomeScreenActivity)getActivity()).getLandingPage() == TargetType.RECENT_CALLS) {
            final boolean isCallInProgress = CallingModuleManager.getInstance().isCallInProgress();
            float opacity;
            boolean enabled;
            if (isCallInProgress) {
                opacity = 0.6F;
                enabled = false;
            } else {
                opacity = 1.0f;
                enabled = true;
            }
            fabButton.setAlpha(opacity);
            fabButton.setEnabled(enabled);
            fabButton.setVisibility(View.VISIBLE);
        } else {
            fabButton.setVisibility(View.GONE);
        }
    }

    /**
     * The blocking progress dialog is shown only when no logs are on screen, so a reload over
     * existing rows does not cover them.
     */
    public void loadCallLogs() {
        if (callLogs == null || callLogs.size() <= 0) {
            Utils.showProgress(getActivity(), "");
        }
        CallHistoryManager.getInstance().requestCallLogs(false);
    }

    /**
     * Opens the contact by id and attaches the call log; contentView is true in two-column mode so
     * the activity can show it beside the list.
     */
    private void showContact(final String contactID, final HomeScreenActivity activity) {
        adapter.setSelectedLog(selectedLog);
        Bundle bundle = new Bundle();
        bundle.putString("contactId", contactID);
        bundle.putBoolean("contentView", !isSingleColumn());
        bundle.putSerializable( "callLog", selectedLog);
        activity.openContactFromBundle(bundle);
    }

    /**
     * All three failure paths end in the same unavailable-contact screen built from the call log
     * itself.
     */
    private void onSearchNotFound() {
        showUnavailableContact();
    }

    private void onSearchFailed() {
        showUnavailableContact();
    }

    private void onNumberNotFound() {
        showUnavailableContact();
    }

    public void refreshAdapter() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Dismisses the progress dialog before calling the view model's getCallLogs.
     */
    private void refreshViewModel() {
        Utils.dismissDialog();
        viewModel.getCallLogs();
    }

    /**
     * Called when the directory search fails, and directly with null when a tapped entry has no
     * number. The dialog is dismissed in both branches; the fallback screen is posted only while
     * the activity is alive.
     */
    @Override
    public void onSearchResult(ApiException exception) {
        Logger2.debug(TAG, "Search failed");
        if (getActivity() != null && !getActivity().isFinishing()) {
            Utils.dismissDialog();
            postToActivity(() -> onSearchFailed());
        } else {
            Utils.dismissDialog();
        }
    }

    /**
     * Partial results are only logged; the outcome is handled in onDirectoriesReceived.
     */
    @Override
    public void onContactsReceived(ArrayList<Contact2> arrayList, String key, DirectoryType
            directoryType, int offset) {
        Logger2.debug(TAG, "onSearchUpdated " + key);
    }

    /**
     * Handles the finished directory search for searchTerm. Nothing runs while the activity has a
     * resume refresh pending; otherwise a match opens the contact and every other outcome shows
     * the unavailable screen.
     */
    @Override
    public void onDirectoriesReceived(ArrayList<Contact2> arrayList, List<DirectoryType> unavailableDir,
                                      final String searchTerm) {
        Logger2.debug(TAG, "onSearchCompleted " + searchTerm);
        if (getActivity() != null && !getActivity().isFinishing()) {
            final HomeScreenActivity homeScreen = (HomeScreenActivity)getActivity();
            if (!homeScreen.isResumeRefreshPending()) {
                // A one-element array used as a mutable flag for whether a contact was opened.
                boolean[] isPositiveOutcome= {false};
                if (arrayList != null && arrayList.size() > 0) {
                    // Picks the result whose name matches the tapped entry's display name.
                    Contact2 info = ContactsManager.getInstance().filterCallLogContactInfo
                            (arrayList,
                                    selectedLog.getDisplayName());
                    if (info != null) {
                        String key;
                        // When the match's number equals the searched term, ignoring case, an
                        // alias from the bridge cache replaces it if one exists.
                        if (searchTerm.equalsIgnoreCase(info.getNumber())) {
                            final Contact2 aliasContact =
                                    UserProfileManager.getInstance().getCachedBridgeNumber(searchTerm, false);
                            if (aliasContact != null) {
                                info = aliasContact;
                            }
                        }
                        // The IMP id is preferred and the contact id used only when the IMP id is
                        // empty; for example an empty IMP id and id "42" give key "42".
                        if (TextUtils.isEmpty(info.getImpId())) {
                            key = info.getId();
                        } else {
                            key = info.getImpId();
                        }
                        if (!TextUtils.isEmpty(key)) {
                            // The contact is cached under the search term and, when different,
                            // under the key as well; for term "5551234" and key "42" it is stored
                            // twice, for equal strings once.
                            ContactsManager.getInstance().cacheContactInfo(info, searchTerm);
                            if (!key.equalsIgnoreCase(searchTerm)) {
                                // Also cache under the resolved id so later lookups
                                // are served from the cache.
                                ContactsManager.getInstance().cacheContactInfo(info, key);
                            }
                            isPositiveOutcome[0] = true;
                            final String id = key;
                            postToActivity(() -> showContact(id, homeScreen));
                        }
                    }
                }
                // No results, no name match or an empty key all fall through to the unavailable
                // screen.
                if (!isPositiveOutcome[0]) {
                    postToActivity(() -> onSearchNotFound());
                }
                Utils.dismissDialog();
                // Rows are redrawn so they can pick up the newly cached contact info.
                postToActivity(() -> refreshAdapter());
            }
        } else {
            Logger2.debug(TAG, "HomeScreenActivity.getActivity is Null in CallsFragment" +
                    ".onSearchCompleted ");
            Utils.dismissDialog();
        }
    }

    public void initRecyclerView() {
        if (dividerDecoration == null) {
            dividerDecoration = new ListDividerDecoration(getContext(), R.drawable.list_divider);
        }
        callList = (RecyclerView) rootView.findViewById(R.id.call_list);
        refreshOptionsMenu();
        // The layout manager is recreated on each call because the RecyclerView belongs to the new
        // view.
        WrapContentLinearLayoutManager llm = new WrapContentLinearLayoutManager(getAppContext());
        callList.setLayoutManager(llm);
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);
        // The adapter is built over callLogs, the list onCallLogsLoaded refills in place.
        adapter = new CallHistoryAdapter(callList.getContext(), callLogs, this);
        // Must be set before setAdapter; RecyclerView rejects changing stable ids once the adapter
        // has observers registered.
        adapter.setHasStableIds(true);
        callList.setAdapter(adapter);
        // Row taps go to onItemClick, which resolves the tapped entry's contact.
        ItemClickSupport.get(callList).setItemClickListener(this);
        // Chooses the empty placeholder from data already held, so a recreated view shows rows at
        // once.
        if (callLogs != null && callLogs.size() > 0) {
            nothingView.setVisibility(View.GONE);
        } else {
            nothingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity options menu is used only in single-column mode; in two-column mode the
        // menu lives on mainToolbar and is refreshed by refreshOptionsMenu.
        setHasOptionsMenu(isSingleColumn());
    }

    /**
     * Redraws rows, swaps the empty placeholder and refreshes the menu. Missed-call notifications
     * are cleared when the list is empty, or when it has rows and recent calls is the landing
     * page.
     */
    private void updateViews() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (callLogs != null && callLogs.size() > 0) {
            nothingView.setVisibility(View.GONE);
            final FragmentActivity activity = getActivity();
            // Throws NullPointerException if the fragment has been detached from its activity.
            Objects.requireNonNull(activity);
            if (((HomeScreenActivity)activity).getLandingPage() == TargetType.RECENT_CALLS) {
                clearMissedCallNotifications();
            }
        } else {
            clearMissedCallNotifications();
            nothingView.setVisibility(View.VISIBLE);
        }
        refreshOptionsMenu();
    }

    /**
     * In two-column mode onPrepareOptionsMenu is run directly on the toolbar's menu; in
     * single-column mode the activity is asked to rebuild its menu, which calls
     * onPrepareOptionsMenu itself.
     */
    public void refreshOptionsMenu() {
        if (getActivity() != null) {
            if (!isSingleColumn()) {
                onPrepareOptionsMenu(mainToolbar.getMenu());
            } else {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    public void onViewsReady() {

    }

    /**
     * Opens a contact from the device lookup cache. The key must be a phone number longer than
     * four characters, so "1234" is rejected while "55512" is looked up. Returns false when
     * nothing usable is cached, letting the caller fall back to a directory search.
     */
    private boolean openDirectoryMatch(final String key) {
        if (!TextUtils.isEmpty(key) && key.length() > 4 && Utils.isPhoneNumber(key)) {
            final ContactLookup lookupInstance = ContactLookup.getInstance();
            final ContactLookup.CachedContact cachedContact = lookupInstance.lookupContact(key);
            if (cachedContact != null && cachedContact.getContactId() != null) {
                adapter.setSelectedLog(selectedLog);
                Contact2 info = new Contact2();
                info.setNumber(key);
                // Appending "" turns the cached contact id into the string form Contact2 stores.
                info.setId(cachedContact.getContactId() + "");
                info.setName(cachedContact.getDisplayName());
                info.setType(2);
                info.setPhotoUri(cachedContact.getPhotoUri());
                Bundle bundle = new Bundle();
                bundle.putSerializable("contactInfo", info);
                bundle.putBoolean("contentView", !isSingleColumn());
                ((HomeScreenActivity)getActivity()).postSetup(bundle);
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps selectedPosition only when a log is selected, the index is inside the new list and the
     * entry there has the same formatted number; every other case resets it to -1. For example, a
     * selection at index 3 for one number is dropped when the reloaded item 3 has another number.
     * The match is by number, so another call from the same number landing at that index keeps the
     * selection.
     */
    private void clearStaleSelection( List<CallLogEntry> callLogList) {
        if (selectedLog != null && selectedPosition != -1) {
            if (callLogList != null && callLogList.size() > selectedPosition) {
                if (!TextUtils.isEmpty(selectedLog.getFormattedPhoneNumber())) {
                    final CallLogEntry entry = callLogList.get(selectedPosition);
                    if (!(entry != null && selectedLog.getFormattedPhoneNumber().equals(entry.getFormattedPhoneNumber()))) {
                        selectedPosition = -1;
                    }
                } else {
                    selectedPosition = -1;
                }
            } else {
                selectedPosition = -1;
            }
        } else {
            selectedPosition = -1;
        }
    }

    /**
     * Resolves the tapped entry to a contact screen, trying in order local contacts found by
     * number or id, the bridge alias cache, the device lookup cache and finally a directory
     * search. Nothing happens without login credentials or without loaded logs.
     */
    private void openCallLogAt(final int position) {
        final UserProfileManager credentials = UserProfileManager.getInstance();
        if (credentials.getLoginCredentials() != null) {
            if (position >= 0 && callLogs != null && callLogs.size() > 0) {
                selectedLog = (CallLogEntry)adapter.getItem(position);
                if (selectedLog != null) {
                    String resolvedNumber = selectedLog.getDisplayNumber();
                    // Phone numbers lose their formatting, so "(555) 123-4567" becomes
                    // "5551234567" before lookup.
                    if (Utils.isPhoneNumber(resolvedNumber)) {
                        resolvedNumber = PhoneNumberUtils.stripSeparators(resolvedNumber);
                    }
                    org.belrito.iris.datamodel.db.Contact2 filteredEntry = null;
                    if (!TextUtils.isEmpty(resolvedNumber)) {
                        // The position is recorded only for entries that have a number; empty ones
                        // go to the unavailable screen instead.
                        selectedPosition = position;
                        final List<org.belrito.iris.datamodel.db.Contact2> contactsList;
                        // A display value that is not a phone number is used as a contact id.
                        if (Utils.isPhoneNumber(resolvedNumber)) {
                            contactsList = ContactsManager.getInstance().
                                            getContactsByNumber(resolvedNumber);
                        } else {
                            contactsList = ContactsManager.getInstance().
                                            getContactsById(resolvedNumber);
                        }
                        filteredEntry =
                                ContactsManager.getInstance()
                                        .filterCallLogResults(contactsList,
                                                selectedLog.getDisplayName());

                        // A local number of type 3 that equals the tapped number is swapped for
                        // the bridge alias found in the cache; without an alias the entry is
                        // discarded so the fallbacks below run.
                        if (filteredEntry != null && filteredEntry.getNumbers() != null) {
                            for (ContactNumber number : filteredEntry.getNumbers()) {
                                // If the resolved entry has a mapping for the requested number
                                // that is of a bridge type then re-resolve it from the cache.
                                if (number.getType() == 3 &&
                                        resolvedNumber.equalsIgnoreCase(number.getAddress())) {
                                    // First lookup the bridge cache to find the
                                    // alias contact for the bridge
                                    final Contact2 aliasContact =
                                            UserProfileManager.getInstance()
                                                    .getCachedBridgeNumber(resolvedNumber, true);
                                    if (aliasContact != null) {
                                        filteredEntry = ContactsManager.getInstance()
                                                .toContactEntity(aliasContact);
                                        break;
                                    }
                                    filteredEntry = null;
                                }
                            }
                        }
                        // If still we cannot resolve the number to filtered entry then
                        // pass in the newly constructed contact info from cache
                        if (filteredEntry == null) {
                            // The device lookup cache is tried before going to the network.
                            final boolean directoryMatched = openDirectoryMatch(resolvedNumber);
                            // Numbers already in the pending set are not searched again, so
                            // repeated taps start one search; the result comes back through
                            // onDirectoriesReceived or onSearchResult.
                            if (!directoryMatched &&
                                    !ContactsManager.getInstance().getPendingNumbers()
                                    .contains(resolvedNumber)) {
                                Utils.showProgress(getActivity(), "");
                                // resolvedNumber is reassigned above, so the lambda needs this
                                // effectively final copy.
                                String finalresolvedNumber = resolvedNumber;
                                new Thread(() -> {
                                            searchDirectoryNumber(finalresolvedNumber);
                                }).start();
                            } else if (!directoryMatched) {
                                // The number is already being looked up,
                                // so show the unavailable contact screen.
                                postToActivity(() -> onNumberNotFound());
                            }

                        } else {
                            // The row is marked selected before the contact opens so the highlight
                            // matches the detail shown.
                            adapter.setSelectedLog(selectedLog);
                            final Bundle bundle = new Bundle();
                            // We have got the contact info handy without the need to perform a directory
                            // lookup so open it here in local.
                            bundle.putSerializable("contactData", filteredEntry);
                            bundle.putBoolean("contentView", !isSingleColumn());
                            bundle.putSerializable("callLog", selectedLog);
                            ((HomeScreenActivity)getActivity()).openContactFromBundle(bundle);
                            // Redraws the list so the new selection highlight appears.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // An empty number is handled like a failed search.
                        onSearchResult(null);
                    }
                }
            }
        }
    }

    /**
     * Runs on the worker thread started by openCallLogAt, with this fragment as the listener for
     * the results.
     */
    private void searchDirectoryNumber(final String key) {
        ContactsManager.getInstance().searchDirectory(true, key, null, this,
                -1, true);
    }

    /**
     * Opens the contact screen flagged as unavailable, built from the call log. Placeholder
     * numbers such as "Unavailable", "Anonymous", "Unknown" or "Private" in any case, or an empty
     * number, are blanked, so "anonymous" shows no number.
     */
    private void showUnavailableContact() {
        if (selectedLog != null) {
            adapter.setSelectedLog(selectedLog);
            final ContactNumbers info = new ContactNumbers();
            // Called before the adapter is asked for the caller name; its return value is not
            // used.
            CallHistoryManager.getInstance().findCallerInfo(selectedLog);
            info.setName(adapter.getCallerName(selectedLog));
            String displayNum = selectedLog.getDisplayNumber();
            if (TextUtils.isEmpty(displayNum) || "Unavailable".equalsIgnoreCase(displayNum) ||
                    "Anonymous".equalsIgnoreCase(displayNum) ||
                    "Unknown".equalsIgnoreCase(displayNum) ||
                    "Private".equalsIgnoreCase(displayNum)) {
                displayNum = "";
            }
            info.setWork(displayNum);
            info.setNumber(displayNum);
            final Bundle bundle = new Bundle();
            bundle.putSerializable("contactInfo", info);
            bundle.putBoolean("unavailableContact", true);
            bundle.putBoolean("contentView", !isSingleColumn());
            bundle.putSerializable( "callLog", selectedLog);
            ((HomeScreenActivity)getActivity()).postSetup(bundle);
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, int position, View v) {
        openCallLogAt(position);
    }

    @Override
    public void onRefresh() {
        // The spinner stays on until CallLogObserver sees the dismissprogress or write
        // notification.
        swipeRefreshLayout.setRefreshing(true);
        CallHistoryManager.getInstance().requestCallLogs(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Requests logs when returning from the stopped state; onViewCreated covers the first
        // start.
        if (refreshPending) {
            refreshPending = false;
            CallHistoryManager.getInstance().requestCallLogs(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        refreshPending = true;
    }

    /**
     * Inside a dialog host the menu is inflated through the callback, which also sets the
     * navigation icon. Otherwise the old items are cleared first, because Toolbar.inflateMenu
     * appends to any existing menu.
     */
    @Override
    protected void inflateToolbarMenu(final Toolbar toolbar,
                                   final BaseDialogFragment callback,
                                   final Toolbar.OnMenuItemClickListener callbackFragment) {
        if (callback != null) {
            callback.inflateToolbarMenu(toolbar, R.menu.main_menu, callbackFragment);
            onPrepareOptionsMenu(toolbar.getMenu());
            callback.setNavigationIcon(toolbar, 2131230823, null);
        } else {
            if (toolbar.getMenu() != null) {
                toolbar.getMenu().clear();
            }
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.setOnMenuItemClickListener(callbackFragment);
            onPrepareOptionsMenu(toolbar.getMenu());
            ((HomeScreenActivity)getActivity()).setHomeButton(false, null, -1);
        }
    }

    @Override
    public void onDestroyView() {
        // Cleanup runs only while the activity is alive and has no pending updates; otherwise the
        // database observer stays registered under this class's key.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (!((HomeScreenActivity) getActivity()).isUpdatesPending()) {
                DatabaseManager dbmanager = ((IrisApp) getAppContext()).getDatabase();
                if (dbmanager != null) {
                    dbmanager.unregisterObserverByKey(CallsFragment.class.getSimpleName());
                }
                clearMissedCallNotifications();
            }
        }
        super.onDestroyView();
    }

    /**
     * Disposes the view model, unregisters the call log observer and clears CallHistoryManager's
     * instance after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (viewModel != null) {
            viewModel.dispose();
        }
        ((HomeScreenActivity)getActivity()).setHomeButton(false, null, -1);
        if (callLogObserver != null) {
            CallSettingsManager.getInstance().unregisterObserver(
            callLogObserver);
            callLogObserver = null;
        }
        CallHistoryManager.getInstance().clearInstance();
        ((HomeScreenActivity)getActivity()).updateAccessibility();
    }

    /**
     * Handles delete-all and search from either the options menu or the toolbar.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.action_delete: {
                final android.content.DialogInterface.OnClickListener clickListener = new
                        android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The delete task runs on BUTTON_NEGATIVE; BUTTON_POSITIVE only
                                // closes the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Utils.showProgress(getActivity(), "");
                                        DeleteCallLogTask task = new DeleteCallLogTask();
                                        task.execute();
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        break;
                                }
                            }
                        };
                Utils.showConfirmDialog(getActivity(),
                        getString(R.string.call_history), getString(R.string.delete_call_history_message),
                        getString(R.string.cancel), getString(R.string.delete_history),
                        clickListener);
                handled = true;
                break;
            }
            // Tablets open search in the common dialog under fragment id 2007; phones launch the
            // main fragment instead.
            case R.id.search_menu: {
                if (getResources().getBoolean(R.bool.isTablet)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentId", 2007);
                    ((HomeScreenActivity)getActivity()).showCommonDialog(bundle);
                } else {
                    ((HomeScreenActivity)getActivity()).launchMainFragment(null);
                }
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * The delete item is enabled only while the network is connected; offline its icon alpha drops
     * from 255 to 130 to mark it disabled.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_delete);
        if (item != null) {
            MenuItemCompat.setContentDescription(item, getString(R.string.delete_call_history_message));
            if (NetworkState.getInstance().isNetworkConnected(getActivity())) {
                item.setEnabled(true);
                item.getIcon().setAlpha(255);
            } else {
                item.setEnabled(false);
                item.getIcon().setAlpha(130);
            }
        }
    }


    /**
     * Does nothing when the call controller has no notification manager.
     */
    private void clearMissedCallNotifications() {
        AppNotificationManager notificationManager =
                                    CallController.getInstance().getAppNotificationManager();
        if (notificationManager != null) {
            notificationManager.clearMissedCallNotifications();
        }
    }

    /**
     * Called when the view model delivers updated call logs
     */
    private void onCallLogsLoaded(List<CallLogEntry> callLog) {
        // The progress dialog is dismissed only for non-null data while recent calls is the
        // landing page.
        boolean isLandingIndicator = ((HomeScreenActivity)getActivity()).getLandingPage() ==
                                        TargetType.RECENT_CALLS;
        if (callLog != null && isLandingIndicator) {
            Utils.dismissDialog();
        }
        // Runs against the incoming list before callLogs is cleared, so the old index is checked
        // against the new data.
        clearStaleSelection(callLog);
        callLogs.clear();
        if (callLog != null && callLog.size() > 0 && adapter != null) {
            callLogs.addAll(callLog);
            int height = callList.getHeight();
            final int heightInfo = adapter.getItemHeight();
            // Adds a padding entry once rows fill the list; with height 1000 and item height 100,
            // nine rows give 900 >= 900 and get one, eight rows give 800 and do not.
            if (callLogs.size() * heightInfo >= (height - heightInfo)) {
                CallLogEntry dummyEntry = new CallLogEntry();
                dummyEntry.setCallId("-1000");
                callLogs.add(dummyEntry);
            }
            // The selection is re-read from the refreshed list so selectedLog points at the new
            // object at that index.
            if (selectedPosition != -1 && callLogs.size() > selectedPosition) {
                selectedLog = callLogs.get(selectedPosition);
                adapter.setSelectedLog(selectedLog);
            }
        }
        updateViews();
    }

    /*
     * Helper methods to check if the calls fragment is displayed in single
     * column mode
     */
    private boolean isSingleColumn() {
        // True when the activity is gone or finishing, or on a phone whose landing page is not
        // recent calls; recent-calls landing or any tablet with a live activity gives false.
        boolean status = false;
        if (getActivity() == null || getActivity().isFinishing() ||
                (((HomeScreenActivity)getActivity()).getLandingPage() != TargetType.RECENT_CALLS &&
                !getResources().getBoolean(R.bool.isTablet))) {
            status = true;
        }
        return status;
    }

    /**
     * Deletes the whole history on the server, then locally. Errors are recorded in errorMessage
     * and errorCode for onPostExecute.
     */
    class DeleteCallLogTask extends AsyncTask<Void, Void, Boolean> {
        public String errorMessage = null;
        public int errorCode = 0;

        @Override
        protected Boolean doInBackground(final Void... arg) {

            try {
                final CallSettingsManager.FeatureData data =
                        CallSettingsManager.getInstance().
                                getFeatureInfo(218);

                // Feature 218 is checked first and uses deleteCallLogs(0); feature 217 with
                // deleteAllCallLogs is tried only if 218 is absent or unsupported. With neither
                // supported no request is made and errorCode stays 0.
                if (data != null && data.isSupported()) {
                    UserProfileManager.getInstance()
                            .getOrCreateRequestManager(HttpManager.getInstance().getCredentials())
                            .deleteCallLogs(0);
                } else {
                    final CallSettingsManager.FeatureData deleteAllData =
                                CallSettingsManager.getInstance().
                                        getFeatureInfo(217);
                    if (deleteAllData != null && deleteAllData.isSupported()) {
                        UserProfileManager.getInstance()
                                .getOrCreateRequestManager(HttpManager.getInstance().
                                        getCredentials())
                                .deleteAllCallLogs();
                    }
                }

            } catch (XsiErrorException ex) {
                // Server-reported errors keep their own code; unauthorized and server exceptions
                // map to -2 and any other API exception to -3.
                final XsiError domain = ex.getXsiError();
                errorMessage = domain.getErrorMessage();
                errorCode = domain.getErrorCode();
            } catch (UnauthorizedException ex) {
                errorMessage = ex.getMessage();
                errorCode = -2;
            } catch (ServerException ex) {
                errorMessage = ex.getMessage();
                errorCode = -2;
            } catch (ApiException ex) {
                errorMessage = ex.getMessage();
                errorCode = -3;
            }
            // A code of 0 or 1113 counts as success and clears the local database too; any other
            // code keeps local data and returns false.
            if (errorCode == 0
                || errorCode == 1113) {
                DatabaseManager dbmanager = null;
                // getAppContext is checked because the fragment may have been detached while the
                // task ran.
                if (getAppContext() != null) {
                    dbmanager = ((IrisApp) getAppContext()).getDatabase();
                }
                if (dbmanager != null) {
                    dbmanager.deleteAllCallLogs();
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            Utils.dismissDialog();
            // Failures raise a system notification with the code and message; only -2 stops here,
            // while other failures still clear the saved file and list below.
            if (!result) {
                Logger2.debug(TAG, "Error while delete the call log");
                Notification2 notifObject = new Notification2(errorCode, errorMessage, System
                        .currentTimeMillis());
                SystemNotificationManager.getInstance().raise(notifObject);
                if (errorCode == -2) {
                    return;
                }
            }
            CallHistoryManager.getInstance().deleteCallLogFile();
            callLogs.clear();
            selectedPosition = -1;
            if (getActivity() != null && !getActivity().isFinishing()) {
                boolean isLandingIndicator = ((HomeScreenActivity)getActivity()).getLandingPage() ==
                        TargetType.RECENT_CALLS;
                // On a landscape tablet with recent calls as landing page, an open detail pane is
                // popped since its call log is gone.
                if (Utils.isLandscapeTablet() && isLandingIndicator && !((HomeScreenActivity)
                        getActivity()).isContentFrameEmpty()) {
                    ((HomeScreenActivity)getActivity()).popBackStack2(false);
                }
            }
            updateViews();
        }

        /**
         * Runs on the main thread before doInBackground and resets the error state.
         */
        @Override
        protected void onPreExecute() {
            errorMessage = null;
            errorCode = 0;
        }
    }

    /**
     * Reacts to call log notifications, compared as whole URI strings ignoring case.
     * dismissprogress stops the dialog and spinner, calllogs_update starts an asynchronous save,
     * and calllogs_update/write also calls refreshViewModel. Any exception is logged and
     * swallowed.
     */
    class CallLogObserver extends ContentObserver {
        CallLogObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri arg) {
            try {
                super.onChange(selfChange, arg);
                Activity activity = getActivity();
                // Notifications after the activity is gone or finishing are ignored so no dialog
                // or view is touched.
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                if (arg.toString().equalsIgnoreCase("observer:dismissprogress")) {
                    Utils.dismissDialog();
                    if (swipeRefreshLayout != null){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else if (arg.toString().equalsIgnoreCase("observer:calllogs_update")) {
                    CallHistoryManager.getInstance().saveCallLogsAsync();
                } else if (arg.toString().equalsIgnoreCase("observer:calllogs_update/write")) {
                    Utils.dismissDialog();
                    if (swipeRefreshLayout != null){
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    refreshViewModel();
                }
            } catch (Exception ex) {
                Logger2.errorWithCause(TAG, ex.getMessage(), ex);
            }
        }
    }

    /**
     * Redraws rows when contact data changes: either the URI's first path segment equals the
     * contactsupdate string or the whole URI equals the vcardupdate string.
     */
    class ContactsObserver extends ContentObserver {

        ContactsObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri arg) {
            try {
                super.onChange(selfChange, arg);
                // Notifications arriving while the fragment is detached are ignored.
                if (getActivity() == null) {
                    return;
                }
                if (arg != null) {
                    final List<String> pathSegments = arg.getPathSegments();
                    if (pathSegments != null && pathSegments.size() > 0) {
                        if (pathSegments.get(0).equalsIgnoreCase(getString(R.string.contactsupdate))) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    final String uri = arg.toString();
                    Logger2.verbose(TAG, "Updating the Contacts screen " + uri);
                    if (uri.equals(getString(R.string.vcardupdate))) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (final Exception ex) {
                Logger2.errorWithCause(TAG, ex.getMessage(), ex);
            }
        }
    }

}
