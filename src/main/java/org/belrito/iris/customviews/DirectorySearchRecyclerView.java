/*
 * Runs a contact search and shows the results in a RecyclerView. It merges three sources into one
 * display list: a local database search, a directory search (both started through
 * ContactsManager.searchAllTypes), and a device contacts query run by a CursorLoader with id 9003.
 * search() delays each query by posting performSearch on a Handler. Each source answers through
 * the ContactListListener or LoaderCallbacks methods, which store their rows in resultsByType
 * under keys 1, 2 and 4 and call updateDisplayList to rebuild displayList with loading, searching,
 * no-matches and empty marker items. completedSources records which sources have finished and
 * decides which marker shows. attachFragment must run before search, and release tears things
 * down, after which most callbacks stop at their null checks.
 */
package org.belrito.iris.customviews;

import app.log.Logger2;
import app.xsi.contact.Contact2;
import rest.error.ApiException;
import app.permission.PermissionChecker;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import app.ui2.ContactListListener;
import app.ui2.ContactsListener;
import app.contacts.ContactsManager;
import app.contacts.NetworkState;
import app.contacts.PermissionManager;
import app.contacts.PresenceManager2;

import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.util.CollectionUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.adapters.SearchResultsAdapter;
import org.belrito.iris.adapters.DirectoryHeaderAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.Utils;

/**
 * The Class DirectorySearchRecyclerView.
 */
public class DirectorySearchRecyclerView implements ContactListListener,
		LoaderManager.LoaderCallbacks<Cursor>, Callback<PresenceInfoResponse> {

	/** The context. */
	private Context context;

	/** The recycler view. */
	private RecyclerView recyclerView;

	/** The adapter. */
	private SearchResultsAdapter adapter;

	/** The remoteresults. */
	private ArrayList<Contact2> remoteResults = new ArrayList<Contact2>();

	/** The db results. */
	private ArrayList<Contact2> dbResults = new ArrayList<Contact2>();

	/** The contact results. */
	private ArrayList<Contact2> contactResults = new ArrayList<Contact2>();

	/** The display list. */
	private ArrayList<Contact2> displayList = new ArrayList<Contact2>();

	/** The results by source: 1 local, 2 device contacts, 4 directory. */
	private Hashtable<Integer, List<Contact2>> resultsByType = new Hashtable<Integer, List<Contact2>>();

	/** The completed sources; 3 marks a finished directory search. */
	private ArrayList<Integer> completedSources = new ArrayList<Integer>();

	/** The no matches item. */
	private Contact2 noMatchesItem = new Contact2();

	/** The empty item. */
	private Contact2 emptyItem = new Contact2();

	/** The loading item. */
	private Contact2 loadingItem = new Contact2();

	/** The searching item. */
	private Contact2 searchingItem = new Contact2();

	/** The divider decoration. */
	private ListDividerDecoration dividerDecoration;

	/** The item click listener. */
	private View.OnClickListener itemClickListener;

	/** The offset. */
	private int offset = 0;

	/** The item decoration. */
	private StickyHeaderDecoration itemDecoration;

	/** The paging state. */
	private ContactsManager.SearchPaging pagingState;

	/** The item adapter. */
	private DirectoryHeaderAdapter itemAdapter;

	/** The Constant TAG. */
	private static final String TAG = "DirectorySearchRecyclerView";

	/** The fragment. */
	private Fragment fragment;

	/** The activity. */
	private Activity activity;

	/** The search listener. */
	private ContactsListener searchListener;

	/** The no matches view. */
	private View noMatchesView;

	/** The hidden view. */
	private View hiddenView;

	/** The current query loading. */
	private String currentQuery;

	/** The requested presence ids. */
	private List<String> requestedPresenceIds = new ArrayList<String>();

	/** The view type. */
	private int viewType;

	/** The contact uri string. */
	private String contactUriString;

	/** The selection. */
	private String selection = null;

	/** The search args. */
	private String[] searchArgs;

	/** The like query. */
	private String likeQuery;

	/** The pending search. */
	private Runnable pendingSearch;

	/** The handler. */
	private Handler handler = new Handler();

	/** The projection. */
	private final String[] projection = {
			ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
			ContactsContract.CommonDataKinds.Phone._ID,
			ContactsContract.CommonDataKinds.Phone.NUMBER,
			ContactsContract.CommonDataKinds.Phone.TYPE,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI };

	/** The disposables. */
	private CompositeDisposable disposables = new CompositeDisposable();

	/**
	 * Instantiates a new directory search view.
	 *
	 * @param context
	 *            the context
	 * @param recyclerView
	 *            the recycler view
	 * @param type
	 *            the type
	 */
	public DirectorySearchRecyclerView(Context context,
			RecyclerView recyclerView, int type) {
		// The four marker items are plain Contact2 objects told apart by distinct negative ids;
		// attachFragment turns on stable ids for the adapter that shows them.
		this.context = context;
		this.recyclerView = recyclerView;
		this.viewType = type;
		noMatchesItem.setId("-100");
		emptyItem.setId("-200");
		loadingItem.setId("-300");
		searchingItem.setId("-400");
	}

	/**
	 * Show no results.
	 */
	private void showNoResults() {
		// Shows the empty marker only when the directory search task has fetched nothing.
		// emptyItem is put into displayList before the redraw, because updateDisplayList keeps
		// that marker only if displayList already holds it.
		if (remoteResults != null && ContactsManager.getInstance().getSearchTask(1)
				.getTotalFetched() == 0) {
			remoteResults.clear();
			displayList.add(emptyItem);
			updateDisplayList(remoteResults, 4);
		}
	}

	/**
	 * Apply search results.
	 *
	 * @param searchString
	 *            the search string
	 * @param searchResult
	 *            the searchResult
	 */
	@SuppressWarnings("unchecked")
	private void applySearchResults(final String searchString,
			final ArrayList searchResult) {
		// Drops the page if the fragment is gone or the answer belongs to an older query, so a
		// slow response cannot fill the list for a newer one.
		if (fragment != null && fragment.getActivity() != null
				&& searchString.equalsIgnoreCase(currentQuery) && null != recyclerView) {

			// Unless Utils.debugMode is set, the user's own contact is removed before the results
			// are shown.
			if (searchResult != null && !Utils.debugMode && null != activity) {
				Contact2 contactInfo = ContactsManager.getInstance()
						.getOwnContactInfo();
				if (contactInfo != null) {
					searchResult.remove(contactInfo);
				}
			}

			// A query containing a space, such as "ann lee", in view type 3 keeps only contacts
			// with a non-empty IMP id; every other case appends the whole page.
			if (currentQuery != null && currentQuery.indexOf(' ') != -1) {
				if (viewType == 3) {
					for (Contact2 contact : (ArrayList<Contact2>) searchResult) {
						if (!TextUtils.isEmpty(contact.getImpId())) {
							remoteResults.add(contact);
						}
					}
				} else {
					remoteResults.addAll(searchResult);
				}
			} else {
				remoteResults.addAll(searchResult);
			}
			// Pages are appended to remoteResults, so loadMore pages add up until performSearch or
			// search clears the list.
			updateDisplayList(remoteResults, 4);
		} else {
			Logger2.debug(TAG, "Fragment Removed");
		}
	}

	/**
	 * Performs the search on the selected sources.
	 *
	 * @param searchString
	 *            the search string
	 * @param manager
	 *            the search manager
	 * @param type
	 *            the type
	 */
	private void performSearch(final String searchString, final ContactsManager.SearchManager2 manager, int type) {
		// A query that is empty, or shorter than Utils.getMinLength() and not "*", resets all
		// search state and shows nothing; this branch does nothing further if attachFragment has
		// not run.
		if (TextUtils.isEmpty(searchString) || (searchString.length() < Utils.getMinLength() && !searchString.equalsIgnoreCase("*")) ) {
			currentQuery = "";
			if (null != adapter) {
				adapter.setSearchQuery(searchString);
				dbResults.clear();
				remoteResults.clear();
				displayList.clear();
				completedSources.clear();
				offset = 0;
				if(manager != null){
					manager.reset();
				}
				// displayList was just cleared, so onContactsLoaded fires whenever a listener is
				// set.
				if (null != searchListener
						&& (displayList == null || displayList.size() == 0)){
					searchListener.onContactsLoaded();
				}
				// Clearing the recycled view pool makes the list build fresh views instead of
				// reusing views bound to the old rows.
				recyclerView.getRecycledViewPool().clear();
				adapter.notifyDataSetChanged();
			}
		} else {
			// The trimmed query becomes currentQuery, which applySearchResults, onContactsReceived
			// and onContactsSelected compare with their own search string to drop stale answers.
			currentQuery = searchString.trim();
			adapter.setSearchQuery(searchString);
			completedSources.clear();
			contactResults.clear();
			dbResults.clear();
			remoteResults.clear();
			offset = 0;
			if(manager != null){
				manager.reset();
			}
			// Passing null stores nothing and redraws from whatever resultsByType holds; with
			// completedSources empty, an empty local section shows the loading marker.
			updateDisplayList(null, -1);
			// type is a bit mask: bit 1 or bit 4 starts the combined local and directory search,
			// and bit 2 starts the device query. For example, 7 starts both, 4 only
			// searchAllTypes, and 2 only the device query.
			if ((type & 1) == 1 || (type & 4) == 4) {
				ContactsManager.getInstance().searchAllTypes(
						1, currentQuery, this);
			}
			if ((type & 2) == 2) {
				// The device query is not started directly; it is handed to
				// PermissionManager.requestContactsPermission as a Runnable.
				PermissionManager.requestContactsPermission(activity,
						(ViewGroup) fragment.getView(), new Runnable() {
							@Override
							public void run() {
								startCursorSearch(searchString);
							}
						});
			}
			Logger2.debug(TAG, "search COMPLETED");
		}
	}

	/**
	 * Post load more.
	 */
	private void postLoadMore() {
		// Posting moves loadMoreResults out of the scroll callback that calls this and onto the
		// next pass of the main message queue.
		recyclerView.post(new Runnable() {
			@Override
			public void run() {
				loadMoreResults();
			}
		});
	}

	/**
	 * Rebuild decorations.
	 */
	private void rebuildDecorations() {
		// The old sticky header decoration is removed before the new one is added, so headers are
		// not drawn twice. The new decoration reads displayList through itemAdapter.
		if (itemDecoration != null) {
			recyclerView.removeItemDecoration(itemDecoration);
		}
		StickyHeaderDecorationBuilder builder = new StickyHeaderDecorationBuilder();
		builder.setAdapter(adapter);
		builder.setRecyclerView(recyclerView);
		builder.setHeaderAdapter(itemAdapter);
		itemDecoration = builder.build();
		recyclerView.addItemDecoration(itemDecoration);

	}

	/**
	 * Builds the contact uri.
	 *
	 * @param contact_id
	 *            the contact id
	 * @return the string
	 */
	private String buildContactUri(String contact_id) {
		// Returns null when contact_id is not a number: Long.parseLong throws and the error is
		// only logged. For example, id "42" gives the Contacts content URI with 42 appended.
		String uriString = null;
		try {
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					Long.parseLong(contact_id));
			if (uri != null) {
				uriString = uri.toString();
			}
		} catch (Exception e) {
			Logger2.errorWithCause(TAG, e.getMessage(), e);
		}
		return uriString;
	}

	/**
	 * Update display list.
	 *
	 * @param remoteruzlts
	 *            the remoteruzlts
	 * @param pageSize
	 *            the result source
	 */
	private void updateDisplayList(ArrayList<Contact2> remoteruzlts,
			int pageSize) {
		// Does nothing until attachFragment has set the fragment.
		if (fragment == null) {
			return;
		}
		// A non-null list is copied into resultsByType under its source key, so later clears of
		// the source list leave the stored copy intact; a null list only redraws.
		if (remoteruzlts != null) {
			resultsByType.put(pageSize,
					new ArrayList<Contact2>(remoteruzlts));
		}
		List<Contact2> ded = new ArrayList<Contact2>();
		List<Contact2> favourites = resultsByType.get(1);
		List<Contact2> devices = resultsByType.get(2);
		List<Contact2> remoteResults = resultsByType.get(4);

		// Presence is requested only for the list just passed in, not for the lists already
		// stored.
		requestPresence(remoteruzlts, pageSize);
		// The order is fixed: local results (key 1), then device contacts (key 2), then directory
		// results (key 4).
		if (favourites != null && !favourites.isEmpty()) {
			ded.addAll(favourites);
		}
		if (devices != null && devices.isEmpty() == false) {
			ded.addAll(devices);
		}
		// Once the local search has finished (and, in view type 2, the device query too), an empty
		// local section shows the no-matches marker; before that it shows the loading marker. For
		// example, view type 2 with only 1 in completedSources shows loadingItem.
		if (completedSources.contains(1)
				&& (completedSources.contains(2) || viewType != 2)) {
			if (ded.size() == 0) {
				ded.add(noMatchesItem);
			}
		} else if (ded.size() == 0) {
			ded.add(loadingItem);
		}

		// Directory results are sorted in place inside resultsByType and then appended. With none,
		// the empty marker stays only if displayList already held it; otherwise the searching
		// marker stands in.
		if (remoteResults != null && !remoteResults.isEmpty()) {
			ContactsManager.getInstance().sortContacts(remoteResults);
			ded.addAll(remoteResults);
		} else {
			if (displayList.contains(emptyItem)) {
				ded.add(emptyItem);
			} else {
				ded.add(searchingItem);
			}
		}
		// displayList is cleared and refilled rather than replaced, because the adapter and
		// itemAdapter were built over this same list object.
		displayList.clear();
		displayList.addAll(ded);
		rebuildDecorations();
		adapter.notifyDataSetChanged();
		// onContactsEmpty is called after every redraw, whatever the list now holds.
		if (searchListener != null) {
			searchListener.onContactsEmpty();
		}

	}

	/**
	 * Request presence.
	 *
	 * @param remoteruzlts
	 *            the remoteruzlts
	 * @param pageSize
	 *            the result source
	 */
	private void requestPresence(final ArrayList<Contact2> remoteruzlts,
			int pageSize) {
		// Runs only when presence is supported, the network is connected, the list is non-empty
		// and the source key is 1 or 4.
		if (Utils.isPresenceSupported()
				&& NetworkState.getInstance().isNetworkConnected(context)
				&& !CollectionUtils.isEmpty(remoteruzlts)
				&& (pageSize == 1 || pageSize == 4)) {
			Logger2.debug(
							TAG, "Check and do the presence request");
			// Collects the non-empty IMP ids and keeps those loadPresenceList finds in the
			// database, then observes on the main thread. No subscribeOn is set, so the database
			// lookup runs on the calling thread. If loadPresenceList returns null, RxJava's map
			// rejects it and the chain ends in onError.
			disposables.add(Observable
					.fromIterable(remoteruzlts)
					.filter(contactInfo -> contactInfo != null && !TextUtils.isEmpty(contactInfo.getImpId()))
					.map(contactInfo -> contactInfo.getImpId()).toList()
					.map(impList -> (List<String>) loadPresenceList(impList)).observeOn(AndroidSchedulers.mainThread())
					.subscribeWith(new DisposableSingleObserver<List<String>>() {
						@Override
						public void onError(Throwable e) {
							Logger2.errorWithCause(TAG, "onError", e);
						}

						@Override
						public void onSuccess(List<String> impIdsOfAvilableImps) {
							// Ids already requested are removed first. requestedPresenceIds only
							// grows, so each IMP id goes to fetchPresence at most once per
							// instance.
							if (!CollectionUtils.isEmpty(impIdsOfAvilableImps)) {
								impIdsOfAvilableImps.removeAll(requestedPresenceIds);
								if (!CollectionUtils.isEmpty(impIdsOfAvilableImps)) {
									requestedPresenceIds .addAll(impIdsOfAvilableImps);
									Logger2.debug(TAG, "Request for the presence");
									// The answer comes back through onResponse or onFailure on
									// this object.
									PresenceManager2.getInstance().fetchPresence(
													impIdsOfAvilableImps,DirectorySearchRecyclerView.this);
								}
							}
						}
					}));
		}
	}

	/**
	 * Creates the no matches view.
	 *
	 * @return the view
	 */
	private View createNoMatchesView() {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View myView = layoutInflater.inflate(R.layout.directory_results_nomatches, null);
		return myView;
	}

	/**
	 * Load presence list.
	 *
	 * @param impIds
	 *            the imp ids
	 * @return the list
	 * @throws Exception
	 *             the exception
	 */
	private List loadPresenceList(List impIds) throws Exception {
		// Returns null for an empty id list or when the application has no database; otherwise
		// returns what getExistingImpIds gives for these ids.
		List contactsList = null;
		if (!CollectionUtils.isEmpty(impIds)) {
			DatabaseManager databaseManager = ((IrisApp) context
					.getApplicationContext()).getDatabase();
			if (databaseManager != null) {
				contactsList = databaseManager.getExistingImpIds(impIds);
			}
		}
		return contactsList;
	}

	/**
	 * Load more results.
	 */
	private void loadMoreResults() {
		// An empty currentQuery means the synced contact list is showing, so paging goes through
		// getSyncedContacts; a non-empty query pages the directory search task instead.
		if (currentQuery == null || recyclerView == null || adapter == null) {
			return;
		}
		if (currentQuery.length() == 0) {
			if (pagingState == null || !pagingState.canLoadMore()) {
				return;
			}
			// The fetched count grows by the full page size before the own contact is removed, so
			// paging follows the store's offsets. For example, a page of 50 that includes the own
			// contact adds 50 to the count and shows 49.
			int startRecord = pagingState.getNextStart();
			ArrayList<Contact2> contactslist = ContactsManager
					.getInstance().getSyncedContacts(startRecord);
			requestPresence(contactslist, 4);
			Contact2 ownContact = ContactsManager.getInstance()
					.getOwnContactInfo();
			pagingState.setFetchedCount(pagingState.getFetchedCount()
					+ contactslist.size());
			contactslist.remove(ownContact);
			displayList.addAll(contactslist);
			adapter.notifyDataSetChanged();
		} else {
			ContactsManager.SearchManager2 task = ContactsManager.getInstance()
					.getSearchTask(1);
			if (task == null || adapter == null || !task.hasMoreResults()) {
				return;
			}

			// The searching marker is appended once at the end while the task loads its next page;
			// the page itself arrives later.
			if (!displayList.contains(searchingItem)) {
				displayList.add(searchingItem);
				adapter.notifyItemInserted(adapter.getItemCount() - 1);
			}
			task.loadMore();
		}
	}

	/**
	 * Start cursor search.
	 *
	 * @param searchString
	 *            the search string
	 */
	private void startCursorSearch(String searchString) {
		// Any running load of loader 9003 is cancelled first; restartLoader then builds a new load
		// through onCreateLoader from the query in the bundle.
		Bundle bundle = new Bundle();
		bundle.putString("searchQuery", searchString);
		Loader loader = fragment.getLoaderManager().getLoader(9003);
		if (loader != null) {
			loader.cancelLoad();
		}
		fragment.getLoaderManager().restartLoader(9003, bundle, this);
	}

	/**
	 * On db results ready.
	 *
	 * @param searchResult
	 *            the searchResult
	 */
	@SuppressWarnings("unchecked")
	private void onDbResultsReady(final ArrayList searchResult) {
		// Returns once release has nulled dbResults. The local source is marked complete once per
		// search, and a second answer is ignored until completedSources is cleared.
		if (dbResults == null) {
			return;
		}
		if (null != completedSources) {
			if (completedSources.contains(1))
				return;
			completedSources.add(1);
		}
		dbResults.clear();
		if (searchResult != null) {
			ContactsManager.getInstance().sortContacts(searchResult);
			dbResults.addAll(searchResult);
		}
		updateDisplayList(dbResults, 1);
	}

	/**
	 * Refresh remote results.
	 */
	private void refreshRemoteResults() {
		// Redraws with the current remote list under key 4; the caller sets up the empty marker
		// before this.
		updateDisplayList(remoteResults, 4);
	}

	/**
	 * Notify adapter changed.
	 */
	private void notifyAdapterChanged() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResponse(Call<PresenceInfoResponse> call,
						   Response<PresenceInfoResponse> response) {
		Logger2.debug(TAG, "onResponse");
		// Skipped once the activity is finishing or release has run; otherwise the adapter is only
		// redrawn.
		if (activity == null || activity.isFinishing() || recyclerView == null) {
			return;
		}
		recyclerView.post(this::notifyAdapterChanged); // the answer comes on the network's thread
	}

	@Override
	public synchronized void onContactsReceived(
			final ArrayList<Contact2> searchResult, final String searchString,
			final DirectoryType directoryTypes, int totalContacts) {

		// Synchronized with the other listener callbacks and release. It acts only when the answer
		// matches the current query and the view is still attached, and it marks the directory
		// search finished with 3.
		if (fragment != null && fragment.getActivity() != null
				&& searchString.equalsIgnoreCase(currentQuery) && null != recyclerView) {
			Logger2.debug(TAG, "onSearchUpdated ");
			offset = 0;
			ContactsManager.SearchManager2 task = ContactsManager.getInstance().getSearchTask(1);
			if (task != null) {
				Logger2.debug(TAG, "Total records fetched " + task.getTotalFetched());
				Logger2.debug(TAG, "Remaining records to fetch is "+ (task.getTotalAvailable() - task.getTotalFetched()));
			}
			if (!completedSources.contains(3)) {
				completedSources.add(3);
			}
			// When Utils.isUcaasMode() is on and the task reports zero available and zero fetched,
			// the search counts as finished with nothing: remoteResults is cleared and
			// onDirectoriesReceived adds the empty marker. Otherwise the page goes to
			// applySearchResults on the UI thread.
			if (Utils.isUcaasMode() && task != null
					&& (task.getTotalAvailable() == 0 && task.getTotalFetched() == 0)) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (remoteResults != null) {
							remoteResults.clear();
						}
						onDirectoriesReceived(searchResult,
								Arrays.asList(directoryTypes), searchString);
					}
				});
				return;
			} else {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						applySearchResults(searchString, searchResult);
					}
				});
			}
		}
	}

	public void notifyDataChanged() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
		}
	}

	/** Releases resources permanently */
	public synchronized void release() {
		// Cancels the device loader, the pending delayed search and the presence subscriptions,
		// then drops references. fragment is used without a null check, so this must follow
		// attachFragment.
		ContactsManager.getInstance().refreshEnterpriseSources();
		if (fragment.getLoaderManager() != null) {
			Loader loader = fragment.getLoaderManager().getLoader(9003);
			if (loader != null) {
				loader.cancelLoad();
			}
		}
		if(pendingSearch != null){
			handler.removeCallbacks(pendingSearch);
		}
		if(disposables != null && !disposables.isDisposed()){
			disposables.dispose();
		}
		// Nulling these makes late callbacks fall through their null checks instead of touching a
		// dead view.
		recyclerView = null;
		adapter = null;
		remoteResults = null;
		dbResults = null;
		completedSources = null;
		noMatchesView = null;
		hiddenView = null;
		context = null;
		activity = null;
		currentQuery = null;
		fragment = null;
	}

	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		// Matches the text anywhere in the display name, DATA1 or DATA4 columns of the phone data
		// table; the query "ann" gives "%ann%" for all three selection arguments, passed as
		// arguments rather than built into the selection string.
		String searchString = null;
		if (args != null) {
			searchString = (String) args.getString("searchQuery");
		}
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// contactUriString is compared with the loader's URI in onLoadFinished, which ignores
		// loads for any other URI.
		if (null != searchString) {
			contactUriString = uri.toString();
		}
		selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				+ " LIKE ? " + "OR "
				+ ContactsContract.CommonDataKinds.Phone.DATA1 + " LIKE ? "
				+ "OR " + ContactsContract.CommonDataKinds.Phone.DATA4
				+ " LIKE ?";
		likeQuery = "%" + searchString + "%";
		searchArgs = new String[] { likeQuery, likeQuery, likeQuery };

		return new CursorLoader(context, uri, projection, selection,
				searchArgs, null);
	}

	@Override
	public void onLoadFinished(Loader loader, Cursor cursor) {
		// Returns once release has run, or when the device source has already finished this
		// search, so a repeated delivery does not add rows twice.
		if (completedSources == null) {
			return;
		}
		if (completedSources.contains(2)) {
			return;
		}
		if (contactUriString != null) {
			if (loader instanceof CursorLoader) {
				CursorLoader cloader = (CursorLoader) loader;
				Uri uri = cloader.getUri();
				if (!contactUriString.equalsIgnoreCase(uri.toString())) {
					return;
				}
			}
		}

		// The source is marked complete before the cursor is checked, so a null or closed cursor
		// still counts as finished but adds nothing and triggers no redraw.
		completedSources.add(2);

		ArrayList<Contact2> deviceContacts = new ArrayList<Contact2>();
		Hashtable<String, Contact2> deviceContacts2 = new Hashtable<String, Contact2>();
		if (cursor == null || cursor.isClosed()) {
			return;
		}

		try {
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				String name = cursor
						.getString(cursor
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				String number = PhoneNumberUtils
						.stripSeparators(cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

				// Rows come one per phone number, so a contact can appear several times; the table
				// keyed by CONTACT_ID keeps the first row only. For example, a contact with a
				// mobile and a work number becomes one ContactNumbers entry holding whichever
				// number came first.
				Contact2 contactInfo = deviceContacts2.get(id);
				if (contactInfo == null) {
					contactInfo = new ContactNumbers();
					contactInfo.setId(id);
					contactInfo.setName(name);
					contactInfo.setNumber(number);
					// Type 2 is the same value as the device source key in resultsByType.
					contactInfo.setType(2);
					contactInfo.setPhotoUri(buildContactUri(id));
					deviceContacts.add(contactInfo);
					deviceContacts2.put(id, contactInfo);
				}
			}
			contactResults.clear();
			contactResults.addAll(deviceContacts);
			updateDisplayList(contactResults, 2);
		} finally {
			// Closed in finally, so the cursor is released even if reading a row throws.
			cursor.close();
		}

	}

	@Override
	public void onLoaderReset(Loader loader) {

	}

	/**
	 * Attach fragment.
	 *
	 * @param fragment
	 *            the fragment
	 */
	public void attachFragment(Fragment fragment) {
		// Must run before search: it creates the adapter and the header adapter over displayList,
		// plus both decorations, and it seeds the three source slots in resultsByType with empty
		// lists.
		this.fragment = fragment;
		activity = fragment.getActivity();
		if (dividerDecoration == null) {
			dividerDecoration = new ListDividerDecoration(context,
					R.drawable.list_divider);
		}

		resultsByType.put(1,
				new ArrayList<Contact2>());
		resultsByType.put(2, new ArrayList<Contact2>());
		resultsByType.put(4,
				new ArrayList<Contact2>());

		// setItemClickListener must be called before this point, because the listener is passed
		// into the adapter here.
		adapter = new SearchResultsAdapter(context, displayList,
				itemClickListener);
		adapter.setAdapterType(viewType);
		adapter.setHasStableIds(true);
		adapter.setListType(1);
		recyclerView.setAdapter(adapter);
		final LinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(
				context);
		recyclerView.setLayoutManager(layoutManager);
		StickyHeaderDecorationBuilder builder = new StickyHeaderDecorationBuilder();
		builder.setAdapter(adapter);
		builder.setRecyclerView(recyclerView);
		itemAdapter = new DirectoryHeaderAdapter(displayList);
		builder.setHeaderAdapter(itemAdapter);
		itemDecoration = builder.build();
		recyclerView.addItemDecoration(itemDecoration);
		recyclerView.addItemDecoration(new ListDividerDecoration(
				context, R.color.transparent, R.dimen.left_right_margin,
				itemDecoration.getHeaderProvider()));
		hiddenView = createNoMatchesView();
		noMatchesView = createNoMatchesView();
		noMatchesView.setVisibility(View.GONE);
		hiddenView.setVisibility(View.GONE);
		// Requests another page when the last visible position plus the visible child count
		// reaches the item count. For example, 20 items, last visible 12 and 8 children gives 20
		// <= 20, so postLoadMore runs; loadMoreResults filters out calls with nothing to load.
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				if ((layoutManager.getItemCount() <= layoutManager
						.findLastVisibleItemPosition()
						+ layoutManager.getChildCount())
						&& currentQuery != null && DirectorySearchRecyclerView.this.recyclerView != null) {
					postLoadMore();
				}
			}
		});
	}

	/**
	 * Search.
	 *
	 * @param searchString
	 *            the search string
	 */
	public void search(String searchString, int pageSize) {
		// Without contacts permission, bit 2 is cleared so the device query is skipped; for
		// example, 7 becomes 5.
		if(!PermissionChecker.hasContactPermissions()){
			pageSize &= ~2;
		}
		// currentQuery is set at once, before the delayed performSearch runs, so answers for an
		// older query are dropped from now on. "*" is allowed even below the minimum length.
		if (TextUtils.isEmpty(searchString) || (searchString.length() < Utils.getMinLength() && !searchString.equalsIgnoreCase("*"))) {
			currentQuery = "";
		} else if (searchString.equalsIgnoreCase("*")) {
			currentQuery = "*".trim();
		} else {
			currentQuery = searchString.trim();
		}
		ContactsManager.getInstance().refreshEnterpriseSources();
		if(pendingSearch != null){
			handler.removeCallbacks(pendingSearch);
		}
		itemAdapter.setSearchString(searchString);
		itemDecoration.invalidateHeaders();
		final ContactsManager.SearchManager2 task = ContactsManager.getInstance()
				.getSearchTask(1);
		// An empty string shows the first page of synced contacts instead of searching.
		if (searchString.length() == 0) {
			if (remoteResults == null) {
				return;
			}
			remoteResults.clear();
			offset = 0;
			int maxContacts = ContactsManager.getInstance().getContactCount();
			if (maxContacts > 0) {
				pagingState = new ContactsManager.SearchPaging(maxContacts);
				remoteResults= ContactsManager.getInstance().getSyncedContacts(offset);
				requestPresence(remoteResults, 4);
			}
			Utils.dismissDialog();
			
			// The synced list is shown only when it holds more than one entry. The own contact is
			// removed, the rest is sorted, and 3 marks the directory source as done.
			if (null != remoteResults && remoteResults.size() > 1) {

				displayList.clear();
				completedSources.clear();
				Contact2 contactInfo = ContactsManager.getInstance()
						.getOwnContactInfo();
				pagingState.setFetchedCount(remoteResults.size());
				remoteResults.remove(contactInfo);
				displayList.addAll(remoteResults);
				completedSources.add(3);
				ContactsManager.getInstance().sortContacts(
						displayList);
				if (searchListener != null) {
					searchListener.onContactsEmpty();
				}
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}

			} else {
				if (null != searchListener
						&& (displayList == null || displayList.size() == 0)) {
					searchListener.onContactsLoaded();
				}
				Utils.dismissDialog();
			}
		} else {
			// Delay before searching: 2 characters wait 2000 ms, 3 wait 1000 ms, longer ones 500
			// ms, and 1 character waits 0 ms. With nothing on screen the wait is 100 ms whatever
			// the length. A new call cancels the pending search first, so only the last input in
			// the wait runs.
			int msToSearch = 0;
			if (searchString.length() == 2) {
				msToSearch = 2000;
			} else if (searchString.length() == 3) {
				msToSearch = 1000;
			} else if (searchString.length() > 3) {
				msToSearch = 500;
			}
			if (displayList.size() == 0) {
				msToSearch = 100;
			}
			
			if (remoteResults == null) {
				return;
			}
			remoteResults.clear();
			completedSources.clear();
			offset = 0;
			if (task != null) {
				task.reset();
			}

			final int type = pageSize;
			pendingSearch = new Runnable() {
				@Override
				public void run() {
					performSearch(searchString, task, type);
				}
			};
			handler.postDelayed(pendingSearch, msToSearch);
		}
	}

	/**
	 * Group.
	 * 
	 * @param id
	 *                the id
	 * @param hashMap
	 *                the hash map
	 */
	public void setSelectedGroup(String id, HashMap<String, org.belrito.iris.datamodel.db.Contact2> hashMap) {
		if (adapter != null) {
			adapter.setGroup(id, hashMap);
		}
	}

	/**
	 * Sets the item click listener.
	 * 
	 * @param listener
	 *                the new item click listener
	 */
	public void setItemClickListener(View.OnClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Sets the search listener.
	 * 
	 * @param listener
	 *                the new search listener
	 */
	public void setSearchListener(ContactsListener listener) {
		this.searchListener = listener;
	}

	/**
	 * Gets the result at.
	 *
	 * @param index
	 *            the index
	 * @return the result at
	 */
	public Contact2 getResultAt(int index) {
		// Returns null before attachFragment or after release; positions can land on marker items.
		if (adapter != null) {
			return (Contact2) adapter.getItem(index);
		} else {
			return null;
		}
	}

	/**
	 * Checks if is empty.
	 *
	 * @return true, if is empty
	 */
	public boolean isEmpty() {
		// Marker items count, so a list showing only the loading or searching marker is not empty.
		return !(displayList != null && displayList.size() > 0);
	}

	/**
	 * Contains result.
	 *
	 * @param option
	 *            the option
	 * @return true, if successful
	 */
	public boolean containsResult(Contact2 option) {
		// Returns false before attachFragment or after release; otherwise asks the adapter.
		if (adapter != null) {
			return adapter.isFavorite(option);
		}
		return false;
	}

	@Override
	public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
		// A failed presence request is only logged; its ids stay in requestedPresenceIds, so they
		// are not requested again.
		Logger2.errorWithCause(TAG, "onFailure ", t);
	}

	@Override
	public synchronized void onDirectoriesReceived(
			final ArrayList<Contact2> searchResult,
			List<DirectoryType> directoryTypes,
			final String searchString) {
		Logger2.debug(TAG, "onSearchCompleted ");
		if(activity != null){
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// Removes the searching marker and adds the empty marker when no remote
					// results were kept, then redraws under key 4. The searchResult passed in is
					// not read here.
					if(displayList != null && displayList.size() > 0){
						displayList.remove(searchingItem);
					}
					if (remoteResults == null || remoteResults.size() == 0) {
						if(displayList != null){
							displayList.add(emptyItem);
						}
					}
					refreshRemoteResults();
				}
			});
		}
	}
	
	@Override
	public synchronized void onSearchResult(ApiException result) {
		// Handles a failed directory search. If the directory source had already finished, only a
		// redraw is needed; otherwise it is marked finished, and showNoResults adds the empty
		// marker when nothing was fetched.
		if (fragment != null && fragment.getActivity() != null
				&& activity != null && !TextUtils.isEmpty(currentQuery)
				&& null != recyclerView) {
			displayList.remove(searchingItem);
			Logger2.debug(TAG, "onSearchFailed");
			if (completedSources.contains(3)) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyAdapterChanged();
					}
				});
			} else {
				completedSources.add(3);
				if (remoteResults != null) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showNoResults();
						}
					});
				}
			}
		}

	}

	/**
	 * Handles the completed local database search.
	 *
	 * @param searchResult the search result
	 * @param searchString the search string
	 */
	@Override
	public void onContactsSelected(final ArrayList<Contact2> searchResult,
			final String searchString) {
		// Local database results for the current query go to onDbResultsReady on the UI thread.
		if (activity != null && searchString.equalsIgnoreCase(currentQuery)
				&& null != recyclerView) {
			Logger2.debug(TAG, "onDBSearchCompleted ");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onDbResultsReady(searchResult);
				}
			});
		}
	}

}
