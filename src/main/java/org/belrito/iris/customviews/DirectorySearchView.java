/*
 * Runs a type-ahead contact search for a host list or auto-complete view and shows the results as
 * one merged list: a quick-results section (quick-address matches plus local phone contacts) and a
 * directory section (server directory pages), each with its own header, empty view and a trailing
 * loading row. A caller must set the click and item-click listeners, then call attachFragment, and
 * only then call searchDelayed, which debounces keystrokes on a Handler before performSearch
 * resets all state and starts each source. Callbacks from ContactsManager, the contacts
 * CursorLoader and the presence request check the query they answer against currentQuery. They
 * then record their source in loadedSources, so each source is applied once per query. loadMore
 * pages further enterprise results, and release tears everything down, after which the object
 * cannot be reused.
 */
package org.belrito.iris.customviews;

import app.log.Logger2;
import rest.error.ApiException;
import app.xsi.contact.Contact2;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableSingleObserver;

import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.ucaas.beta.R;
import com.google.android.gms.common.util.CollectionUtils;

import app.ui2.ContactListListener;
import app.ui2.ContactsListener;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.PermissionManager;
import app.contacts.ContactsManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.adapters.ContactSearchAdapter;
import org.belrito.iris.adapters.DirectoryAdapter;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.Utils;

/**
 * Acts as the directory/quick-address search callback, the loader callback for the device contacts
 * cursor and the Retrofit callback for presence. The runtime type of T decides the wiring:
 * auto-complete views get the merged adapter and a dropdown, ListViews also get the item click
 * listener, and viewType 3 requires a ContactsCompletionView.
 */
public class DirectorySearchView<T extends View> implements ContactListListener, LoaderManager.LoaderCallbacks<Cursor>, Callback<PresenceInfoResponse> {

    private final static String TAG = "DirectorySearchView";
    /**
     * Bit flags tested with & in performSearch, so they combine; options 3 runs both the directory
     * search and the local contacts search.
     */
    private final static int SEARCH_DIRECTORY = 1;
    private final static int SEARCH_QUICKADDRESS = 2;
    // Sources recorded in loadedSources
    private final static int SOURCE_QUICK_RESULTS = 1;
    /**
     * The SOURCE_ values only need to differ from each other; they are stored in loadedSources,
     * never sent anywhere.
     */
    private final static int SOURCE_LOCAL_CONTACTS = 2;
    private final static int SOURCE_DIRECTORY = 3;
    /**
     * The same id is used to restart the loader for each query and to look it up for cancellation
     * in release.
     */
    private final static int CONTACT_LOADER_ID = 9003;
    private ContactsListener searchListener;
    private int viewType;
    private ContactSearchAdapter concatAdapter;
    private View quickHeader;
    private View directoryHeader;
    private View loadingView;
    private Handler handler;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private Runnable pendingSearch;
    private boolean hasClickListener;
    private boolean hasItemClickListener;
    private Context context;
    private Activity activity;
    private DirectoryAdapter resultAdapter;
    private DirectoryAdapter quickResultAdapter;
    private ArrayList<Contact2> searchResults;
    private ArrayList<Contact2> quickResults;
    private View directoryEmptyView;
    private View quickEmptyView;
    private T view;
    /**
     * Columns read back by name in onLoadFinished and getPhotoUri.
     */
    private final String[] projection = new String[]{
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone._ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
    };
    /**
     * Callbacks compare their search string to this with equalsIgnoreCase, so responses for an
     * older query are dropped.
     */
    private String currentQuery;
    // Keeps track of the sources already loaded for the last query
    private ArrayList<Integer> loadedSources;
    /**
     * Paging state for enterprise results: startIndex is the start index of the page in flight (0
     * when none), fetchedCount sums the enterprise results received, and totalRecords is the total
     * the server reported.
     */
    private int startIndex = 0;
    private int fetchedCount = 0;
    private int totalRecords = 0;
    private Fragment fragment;
    private AdapterView.OnItemClickListener itemClickListener;
    private CompositeDisposable disposables;
    /**
     * Ids already sent for presence; it is only added to, so each id is requested at most once for
     * the life of this object.
     */
    private List<String> requestedPresenceIds = new ArrayList<String>();
    /**
     * Set in onCreateLoader; onLoadFinished ignores cursors whose loader URI differs, so only the
     * newest local query is applied.
     */
    private String lastSearchUri;

    /**
     * new Handler() binds to the looper of the constructing thread, so this must be created on the
     * UI thread for searches to run there. No views or adapters exist until attachFragment.
     */
    public DirectorySearchView(Context context, T view, int viewtype) {
        handler = new Handler();
        searchResults = new ArrayList<Contact2>();
        quickResults = new ArrayList<Contact2>();
        this.loadedSources = new ArrayList<Integer>();
        this.context = context;
        this.view = view;
        this.viewType = viewtype;
        disposables = new CompositeDisposable();
    }

    /**
     * Returns the subset of impIds the local database already knows, or null when the input is
     * empty or no database is available. It runs inside the presence Rx chain, so a thrown
     * exception reaches that chain's onError.
     */
    private List<String> fetchContacts(List<String> impIds) throws Exception {
        List<String> existingIds = null;
        if (!CollectionUtils.isEmpty(impIds)) {
            IrisApp app = ((IrisApp) context.getApplicationContext());
            DatabaseManager db = app.getDatabase();
            if (db != null) {
                existingIds = db.getExistingImpIds(impIds);
            }
        }
        return existingIds;
    }

    /**
     * The query travels in the Bundle under "searchQuery", which onCreateLoader reads.
     * restartLoader discards any earlier load with this id, so only the latest query produces a
     * cursor.
     */
    private void restartContactLoader(final String query) {
        Bundle b = new Bundle();
        b.putString("searchQuery", query);
        fragment.getLoaderManager().restartLoader(CONTACT_LOADER_ID, b, this);
    }

    /**
     * Throws unless both setClickListener and setItemClickListener were called first. Both
     * DirectoryAdapters wrap the searchResults and quickResults lists themselves, so every later
     * clear or add followed by notifyDataSetChanged updates the shown rows.
     */
    public void attachFragment(Fragment fragment, View listContainer) {
        if (!hasClickListener || !hasItemClickListener)
            throw new IllegalStateException("Set the click listener and onItemClickListener");

        this.fragment = fragment;
        activity = fragment.getActivity();

        resultAdapter = new DirectoryAdapter(context, searchResults, clickListener, touchListener, this);
        resultAdapter.setAdapterType(viewType);
        resultAdapter.setListType(2);

        quickResultAdapter = new DirectoryAdapter(context, quickResults, clickListener, touchListener, this);
        quickResultAdapter.setAdapterType(viewType);
        quickResultAdapter.setListType(1);

        concatAdapter = new ContactSearchAdapter();
        directoryHeader = createHeaderView(R.string.directory); // 搜索结果
        quickHeader = createHeaderView(R.string.quick_results); // 最近联系人
        quickEmptyView = createNoMatchesView();
        directoryEmptyView = createNoMatchesView();
        // The loading row reuses the no-matches layout; setViewState then hides its header part
        // and shows only its progress bar.
        loadingView = createNoMatchesView();

        setViewState(loadingView, false, true);
        directoryEmptyView.setVisibility(View.GONE);
        quickEmptyView.setVisibility(View.GONE);
        directoryHeader.setVisibility(View.GONE);
        quickHeader.setVisibility(View.GONE);

        // 添加到对应容器
        concatAdapter.addView(quickHeader); // 最近联系人
        concatAdapter.addView(quickEmptyView);
        concatAdapter.addAdapter(quickResultAdapter);
        concatAdapter.addView(directoryHeader); // 目录列表
        concatAdapter.addView(directoryEmptyView);
        concatAdapter.addAdapter(resultAdapter);
        concatAdapter.addView(loadingView);

        // With searchResults still empty this always deactivates the loading row, whatever flag is
        // passed.
        setLoadingVisible(false);

        // 列表显示在联系人栏
        if (view instanceof MultiAutoCompleteTextView) {
            ((MultiAutoCompleteTextView) view).setAdapter(concatAdapter);
        } else if (view instanceof ListView) {
            ((ListView) view).setAdapter(concatAdapter); // 绑定条目
            ((ListView) view).addFooterView(new View(activity));
            ((ListView) view).setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Sets currentQuery at once, and to "" when the text is shorter than the minimum length, so
     * results still arriving for the previous text fail the query match. The delay grows shorter
     * as the text grows: 2 characters wait 2000 ms, 3 wait 1000 ms, more wait 500 ms, and 0 or 1
     * wait 0 ms. Whenever no directory results are shown, the delay is forced to 100 ms. For
     * example, "jo" waits 2000 ms while results are listed, but only 100 ms on an empty list.
     */
    public void searchDelayed(String toString, int options) {
        currentQuery = (!TextUtils.isEmpty(toString) && toString.length() >= org.belrito.iris.util.Utils.getMinLength()) ? toString.trim() : "";

        ContactsManager.getInstance().refreshEnterpriseSources();

        int searchDelay = 0;

        // Dropping the earlier runnable means only the last keystroke within the delay window runs
        // a search.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }

        if (toString.length() == 2) {
            searchDelay = 2000; // 2 seconds before first search
        } else if (toString.length() == 3) {
            searchDelay = 1000; // 1 second before first search
        } else if (toString.length() > 3) {
            searchDelay = 500;
        }

        if (searchResults == null || searchResults.size() == 0) {
            searchDelay = 100;
        }

        final int opt = options;
        // The untrimmed text is captured; performSearch trims it only for the directory request.
        final String query = toString;
        pendingSearch = () -> performSearch(query, opt);

        handler.postDelayed(pendingSearch, searchDelay);
    }


    /**
     * If the query is long enough, clears the previous results and starts
     * the requested directory and quick address searches. Otherwise the
     * results are cleared and the lists are refreshed.
     */
    private void performSearch(String query, int options) {

        // 多姿势判断查询是否合法
        if (TextUtils.isEmpty(query) || query.length() < org.belrito.iris.util.Utils.getMinLength()) {

            // Short or empty query: both lists, the source flags and the paging counters are
            // reset, so loadMore stays idle and both sections collapse.
            quickResultAdapter.setSearchQuery(query); //在适配器中记录搜索内容
            resultAdapter.setSearchQuery(query);

            quickResults.clear();
            searchResults.clear();
            loadedSources.clear();
            startIndex = 0;
            totalRecords = 0;
            fetchedCount = 0;

            updateDirectoryVisibility();
            updateQuickVisibility();

            setLoadingVisible(false);

            if (searchListener != null) {
                searchListener.onContactsLoaded();
            }

            quickResultAdapter.notifyDataSetChanged(); // 通知适配器更新列表
            resultAdapter.notifyDataSetChanged();
            concatAdapter.notifyDataSetChanged();


        } else {

            int space = query.indexOf(' ');
            quickResultAdapter.setSearchQuery(query);
            resultAdapter.setSearchQuery(query);

            // Clearing the source flags re-arms the once-per-query guards in onLoadFinished,
            // onContactsSelected and onSearchResult.
            loadedSources.clear();

            quickResults.clear();
            searchResults.clear();

            startIndex = 0;
            totalRecords = 0;
            fetchedCount = 0;

            // Wait for the Search results before hiding the empty view
            setViewState(directoryEmptyView, true, true);
            setViewState(quickEmptyView, true, true);
            setLoadingVisible(false);

            // The directory search runs when bit 1 or bit 4 of options is set. It always starts at
            // index 0; later pages come from loadMore.
            if ((options & SEARCH_DIRECTORY) == SEARCH_DIRECTORY || (options & 4) == 4) {
                // Must take the trim
                currentQuery = query.trim();
                // The trimmed currentQuery is the string the callbacks must echo back to pass the
                // equalsIgnoreCase check.
                ContactsManager.getInstance().startSearch(1,
                        currentQuery, getDirectoryTypes(), this, true, 0);
            }

            // 这段代码检查 AutoCompleteTextView 的下拉列表是否已经显示。如果没有，那么它会显示下拉列表。
            if (view instanceof AutoCompleteTextView && !((AutoCompleteTextView) view).isPopupShowing()) {
                ((AutoCompleteTextView) view).showDropDown();
            }

            // The local contacts are searched once the contacts permission is available
            if ((options & SEARCH_QUICKADDRESS) == SEARCH_QUICKADDRESS) {
                // The loader restarts only in the permission callback. Its cursor then arrives in
                // onLoadFinished.
                PermissionManager.requestContactsPermission(activity, (ViewGroup) fragment.getView(), () -> restartContactLoader(query));
            }
        }
    }

    /**
     * Logs and hands the page to handleDirectoryResults, which switches to the UI thread before
     * touching lists.
     */
    @Override
    public void onContactsReceived(final ArrayList<Contact2> searchResult,
                                   final String searchString, final DirectoryType type, final int totalRecords) {
        Logger2.debug(TAG, "onSearchUpdated");
        handleDirectoryResults(searchResult, searchString, type, totalRecords);
    }

    private void handleDirectoryResults(final ArrayList<Contact2> searchResult,
                                        final String searchString, final DirectoryType type, final int totalRecords) {
        // Results are dropped once the fragment is detached or release has cleared it.
        if (fragment == null || fragment.getActivity() == null) {
            return;
        }
        if (searchString.equalsIgnoreCase(currentQuery)) {
            // Resetting startIndex to 0 re-arms loadMore. With 120 records and a first page of 50,
            // loadMore requests index 51. A second loadMore sees startIndex 51 equal to
            // fetchedCount + 1 and does nothing. When the page of 50 arrives, fetchedCount becomes
            // 100 and startIndex returns to 0, so the next call requests 101.
            startIndex = 0;
            if (!loadedSources.contains(SOURCE_DIRECTORY)) {
                loadedSources.add(SOURCE_DIRECTORY);
            }

            // Only ENTERPRISE pages update the paging counters; other directory types add rows
            // without affecting loadMore.
            if (type != null && type == DirectoryType.ENTERPRISE) {
                this.totalRecords = totalRecords;
                if (searchResult != null) {
                    fetchedCount += searchResult.size();
                }
                Logger2.debug(TAG, "Total records fetched " + fetchedCount);
                Logger2.debug(TAG, "Remaining records to fetch is " + (this.totalRecords - fetchedCount));
            }

            activity.runOnUiThread(()->{
                handleSearchResults(searchResult);
            });

        }
    }

    private void handleSearchResults(ArrayList<Contact2> searchResult) {

        // Results that arrive after the query was cleared are ignored.
        if (TextUtils.isEmpty(currentQuery)) {
            return;
        }

        // Request for the presence
        requestPresence(searchResult);

        // Removes the user's own contact unless the debug flag is set; the match relies on
        // Contact2 equality.
        if(searchResult != null && !org.belrito.iris.util.Utils.debugFlag && activity != null) {
            Contact2 contact = ContactsManager.getInstance().getOwnContactInfo();
            if(contact != null) {
                searchResult.remove(contact);
            }
        }
        // Remove the objects if they are added to the group
        if (viewType == 3 && searchResult != null && view != null && ((ContactsCompletionView) view).getObjects() != null) {
            searchResult.removeAll(((ContactsCompletionView) view).getObjects());
        }


        // Multi-word query: rows are filtered here by whether "first last" contains the query,
        // ignoring case. Query "ann lee" keeps "Ann Lee" but drops "Lee Ann". onContactReceived
        // fires for every item that passes the viewType checks, even if the name test then drops
        // it.
        if (currentQuery.indexOf(' ') != -1) {

            // Keep only the contacts whose full name contains the query
            for (Contact2 item : searchResult) {
                if (viewType == 3) {
                    // Don't add contacts without impid
                    if (TextUtils.isEmpty(item.getImpId())) {
                        continue;
                    }

                    ContactInfo infoo = null;
                    // With SCF enabled, a contact is kept only if a local record exists with a
                    // non-empty ciId or ciEmail.
                    if (Utils.isScfEnabled()) {
                        infoo = Utils.findContactByIds(item.getId(), item.getImpId());
                        // Neither phone nor home are present
                        if (infoo == null || (TextUtils.isEmpty(infoo.getCiId()) && TextUtils.isEmpty(infoo.getCiEmail()))) {
                            continue;
                        }
                    }
                }

                if (searchListener != null) {
                    searchListener.onContactReceived(item);
                }

                StringBuilder name = new StringBuilder();

                if (!TextUtils.isEmpty(item.getFirstName())) {
                    name.append(item.getFirstName())
                            .append(" ");
                }
                if (!TextUtils.isEmpty(item.getLastName())) {
                    name.append(item.getLastName());
                }
                if (name.toString().toLowerCase().contains(currentQuery.toLowerCase())) {
                    searchResults.add(item);
                }
            }
        } else if (viewType == 3) {

            // Directory Search going through the chips,
            // no need to refine the search results

            ArrayList<Contact2> list = new ArrayList<Contact2>();
            if (searchResult != null) {
                for (Contact2 item : searchResult) {
                    // Don't add contacts without impid
                    ContactInfo infoo = null;
                    if (Utils.isScfEnabled()) {
                        infoo = Utils.findContactByIds(item.getId(), item.getImpId());
                        // Neither phone nor home are present
                        if (infoo == null || (TextUtils.isEmpty(infoo.getCiId()) && TextUtils.isEmpty(infoo.getCiEmail()))) {
                            continue;
                        }
                    }
                    if (!TextUtils.isEmpty(item.getImpId())) {
                        list.add(item);
                    }
                }
            }
            searchResults.addAll(list);
        } else {
            // Other view types append the page as is. Pages accumulate because only performSearch
            // clears searchResults.
            searchResults.addAll(searchResult);
        }
        if (activity != null) {
            activity.runOnUiThread(() -> {
                refreshResults();
            });
            // Posting to the view's queue opens the dropdown after the pending list refresh and
            // layout.
            this.view.post(() -> {
                showDropDown2();
            });
        }
    } // End of handle Search results

    /**
     * Hides the loading row once a page has been applied, redraws the directory section, and
     * always calls onContactsEmpty, whatever the counts.
     */
    private void refreshResults() {
        setLoadingVisible(false);
        resultAdapter.notifyDataSetChanged();
        updateDirectoryVisibility();
        if (searchListener != null) {
            searchListener.onContactsEmpty();
        }
    }

    /**
     * Opens the auto-complete dropdown only if it is not already showing; other view types are
     * left alone.
     */
    private void showDropDown2() {
        if (view instanceof AutoCompleteTextView && !((AutoCompleteTextView) view).isPopupShowing()) {
            ((AutoCompleteTextView) view).showDropDown();
        }
    }


    /**
     * Returns null when the cursor has no thumbnail column.
     */
    private String getPhotoUri(Cursor cur) {
        String photoUri = null;
        int columnIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI);
        if (columnIndex != -1) {
            photoUri = cur.getString(columnIndex);
        }
        return photoUri;

    }

    /**
     * Keeps the adapter's active flag and the view's visibility in step, and never shows the row
     * while the directory list is empty.
     */
    private void setLoadingVisible(boolean isVisible) {
        if (searchResults.size() == 0) {
            // Without directory results there is nothing more to load
            isVisible = false;
        }
        concatAdapter.setActive(loadingView, isVisible);
        loadingView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    // 完成联系人加载任务后对列表的最终更新
    @Override
    public void onLoadFinished(Loader loader, Cursor cursor) {
        // After release loadedSources is null, so late cursors are ignored; local contacts are
        // applied once per query.
        if (loadedSources == null) {
            return;
        }
        if (loadedSources.contains(SOURCE_LOCAL_CONTACTS)) {
            return;
        }

        // URI checks are only for the QuickAddress results
        if (lastSearchUri != null && loader != null && loader instanceof CursorLoader) {
            Uri loaderUri = ((CursorLoader) loader).getUri();

            if (loaderUri != null && !lastSearchUri.equalsIgnoreCase(loaderUri.toString())) {
                return;
            }
        }

        // The source is marked before the null/closed check, so a null cursor still counts as
        // loaded for this query.
        loadedSources.add(SOURCE_LOCAL_CONTACTS);

        ArrayList<Contact2> list = new ArrayList<Contact2>();
        // The table is keyed by contact id, so each contact yields one entry from its first row
        // that passes isPhoneNumber. Contact 7 with a landline and a mobile gives one row. A row
        // that fails the check does not claim the id, so a later valid row for that contact is
        // still used.
        Hashtable<String, Contact2> table = new Hashtable<String, Contact2>();

        if (cursor == null || cursor.isClosed()) {
            return;
        }

        try {
            int i;
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                i = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String numberOriginal = cursor.getString(i);
                String number = PhoneNumberUtils.stripSeparators(numberOriginal);

                boolean isPhoneNumber = org.belrito.iris.util.Utils.isPhoneNumber(number);

                // Checking multiple phone numbers for the same ID
                if (isPhoneNumber && table.get(id) == null) {
                    Contact2 contact = new ContactNumbers();
                    contact.setId(id);
                    contact.setName(name);
                    contact.setType(2);
                    contact.setPhotoUri(getPhotoUri(cursor));
                    list.add(contact);
                    table.put(id, contact);
                }
            }

            // If the quick-address results have not arrived yet, the list is cleared first;
            // otherwise local contacts are appended after them. This gives the same order
            // whichever source finishes first.
            if (!loadedSources.contains(SOURCE_QUICK_RESULTS)) {
                quickResults.clear();
            }
            quickResults.addAll(list);

            updateQuickVisibility();
            quickResultAdapter.notifyDataSetChanged();
            if (searchListener != null) {
                searchListener.onContactsEmpty();
            }

        } finally {
            // The cursor is closed here in every case, including when a row read throws.
            cursor.close();
        }

    } //End of onLoadFinished

    /**
     * Nothing is held to release, since onLoadFinished closes each cursor itself.
     */
    @Override
    public void onLoaderReset(Loader loader) {

    }

    /**
     * Three states: no rows and no query hides both header and empty view; no rows with a query
     * shows the header and the no-matches view; rows present show the header and hide the empty
     * view.
     */
    private void updateDirectoryVisibility() {
        if (searchResults.size() == 0) {
            if (TextUtils.isEmpty(currentQuery)) {
                // User deleted the search query completely
                concatAdapter.setActive(directoryHeader, false);
                concatAdapter.setActive(directoryEmptyView, false);

                directoryHeader.setVisibility(View.GONE);
                directoryEmptyView.setVisibility(View.GONE);

            } else {
                concatAdapter.setActive(directoryHeader, true);
                concatAdapter.setActive(directoryEmptyView, true);

                directoryHeader.setVisibility(View.VISIBLE);
                setViewState(directoryEmptyView, true, false);
            }

        } else {
            // We have matches for the Directory Search
            concatAdapter.setActive(directoryHeader, true);
            directoryHeader.setVisibility(View.VISIBLE);
            concatAdapter.setActive(directoryEmptyView, false);
            directoryEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Same three states as updateDirectoryVisibility, applied to the quick-results section.
     */
    private void updateQuickVisibility() {
        if (quickResults.size() == 0) {

            if (TextUtils.isEmpty(currentQuery)) {
                // User deleted the search query completely
                concatAdapter.setActive(quickHeader, false);
                concatAdapter.setActive(quickEmptyView, false);

                quickHeader.setVisibility(View.GONE);
                quickEmptyView.setVisibility(View.GONE);

            } else {
                concatAdapter.setActive(quickHeader, true);
                concatAdapter.setActive(quickEmptyView, true);

                quickHeader.setVisibility(View.VISIBLE);
                setViewState(quickEmptyView, true, false);
            }

        } else {
            // We have matches for the QuickAddress
            concatAdapter.setActive(quickHeader, true);
            quickHeader.setVisibility(View.VISIBLE);
            concatAdapter.setActive(quickEmptyView, false);
            quickEmptyView.setVisibility(View.GONE);
        }
    }

    // 请求联系人在线状态
    private void requestPresence(ArrayList<Contact2> contacts) {

        // 这个方法检查是否支持存活状态、是否有可用的网络连接 + 当前是否有联系人对象需要处理
        if (!org.belrito.iris.util.Utils.isPresenceSupported() || !NetworkState.getInstance().isNetworkConnected(context) || CollectionUtils.isEmpty(contacts)) {
            return;
        }

        Logger2.debug(TAG,"Check and do the presence request");
        // 使用 RxJava 处理存活状态请求
        disposables.add(Observable.fromIterable(contacts)  // 发射联系人对象
                .filter(with -> {
                    return with != null && !TextUtils.isEmpty(with.getImpId());
                })
                .map(with -> {
                    return with.getImpId();
                })
                .toList()
                .map(with -> fetchContacts(with))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<List<String>>() {
                    @Override
                    public void onError(Throwable e) {
                        Logger2.errorWithCause(TAG, "onError", e);
                    }

                    @Override
                    public void onSuccess(List<String> value) {
                        if (!CollectionUtils.isEmpty(value)) {
                            // Removes ids already asked for, so repeated pages or queries do not
                            // resend them.
                            value.removeAll(requestedPresenceIds);
                            if (!CollectionUtils.isEmpty(value)) {
                                requestedPresenceIds.addAll(value);
                                Logger2.debug(TAG, "Request for the presence");
                                PresenceManager2.getInstance().fetchPresence(value, DirectorySearchView.this);
                            }
                        }
                    }
                }));
    }

    /**
     * Inflates without a parent and styles the header text with branded colors; the caller adds it
     * to the merged adapter.
     */
    private View createHeaderView(int resId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.directory_header, null);

        TextView directoryHeader = (TextView) view.findViewById(R.id.directory_header);
        if (directoryHeader != null) {
            directoryHeader.setTextColor(DynamicBranding.getBrandedColor(org.belrito.iris.util.Utils.getContext(), R.color.SecondaryContentText));
            directoryHeader.setBackgroundColor(DynamicBranding.getBrandedColor(org.belrito.iris.util.Utils.getContext(), R.color.ContentBackground));
            directoryHeader.setPadding((int) view.getResources().getDimension(R.dimen.common_left_right_margin), 0, 0, 0);
            directoryHeader.setText(resId);
        }
        return view;
    }

    private View createNoMatchesView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.directory_results_nomatches, null);
        return view;
    }

    /**
     * Always makes the view visible, then shows or hides its header and progress children where
     * they exist; the flags do not affect views lacking those ids.
     */
    public void setViewState(View view, boolean isHeaderVisible,
                             boolean isLoadingVisible) {
        view.setVisibility(View.VISIBLE);

        View header = view.findViewById(R.id.directory_header);
        View progressBar = view.findViewById(R.id.progressBar);

        if (header != null) {
            header.setVisibility(isHeaderVisible ? View.VISIBLE : View.GONE);
        }

        if (progressBar != null) {
            progressBar.setVisibility(isLoadingVisible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Needs attachFragment to have run, since fragment is dereferenced. Cancels the local load,
     * drops any pending debounced search and disposes presence work, then nulls the references.
     * The null checks in the callbacks rely on that.
     */
    public void release() {
        ContactsManager.getInstance().refreshEnterpriseSources();
        if (fragment.getLoaderManager() != null) {
            Loader<Cursor> loader = fragment.getLoaderManager().getLoader(CONTACT_LOADER_ID);

            if (loader != null) {
                loader.cancelLoad();
            }
        }
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
        }

        if (disposables != null && !disposables.isDisposed()) {
            disposables.dispose();
        }

        view = null;
        resultAdapter = null;
        quickResultAdapter = null;
        searchResults = null;
        quickResults = null;
        loadedSources = null;
        concatAdapter = null;
        directoryHeader = null;
        quickHeader = null;
        directoryEmptyView = null;
        quickEmptyView = null;
        context = null;
        activity = null;
        currentQuery = null;
        fragment = null;
    }

    /**
     * This function returns the directory types to be searched based on the
     * viewtype and the directory types obtained from the service provider
     *
     * @return list of directory types to be searched for
     */
    private List<DirectoryType> getDirectoryTypes() {
        // For viewType 3 the common, personal and group-common directories are removed from the
        // list ContactsManager returns, before the search starts.
        List<DirectoryType> searchTypes = ContactsManager.getInstance().getSearchTypes();

        // Contacts selected in the contacts group to be modified
        // should not contain contacts from COMMON and PERSONAL directories
        if (viewType == 3 && searchTypes != null) {
            searchTypes.remove(DirectoryType.ENTERPRISE_COMMON);
            searchTypes.remove(DirectoryType.PERSONAL);
            searchTypes.remove(DirectoryType.GROUP_COMMON);
        }

        return searchTypes;
    }

    /**
     * Sets the flag attachFragment checks; calling it with null still satisfies that check.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.hasClickListener = true;
        this.clickListener = clickListener;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.hasItemClickListener = true;
        this.itemClickListener = listener;
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public void setSearchListener(ContactsListener listener) {
        this.searchListener = listener;
    }

    // 搜索完成后的回调接口
    @Override
    public void onContactsSelected(final ArrayList<Contact2> contacts, final String searchString) {
        // Quick-address results: applied once per query, and only if the search string still
        // matches currentQuery.
        if (activity == null) {
            return;
        }
        if (searchString.equalsIgnoreCase(currentQuery)) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loadedSources.contains(SOURCE_QUICK_RESULTS)) {
                        return;
                    }

                    loadedSources.add(SOURCE_QUICK_RESULTS);

                    // Mirrors onLoadFinished: if local contacts are already present, these results
                    // are appended instead of replacing them.
                    if (!loadedSources.contains(SOURCE_LOCAL_CONTACTS)) {
                        quickResults.clear();
                    }

                    // viewType 1 also forwards the unfiltered contacts to the listener.
                    if (viewType == 1) {
                        if (searchListener != null) {
                            searchListener.onContactsUpdated(contacts);
                        }
                    }

                    // viewType 3 applies the same chosen-contact, SCF and impId filters as the
                    // directory path.
                    if (viewType == 3) {
                        ArrayList<Contact2> list = new ArrayList<Contact2>();
                        if (contacts != null) {
                            // Remove the contacts from the input box as well
                            if (view != null && ((ContactsCompletionView) view).getObjects() != null) {
                                contacts.removeAll(((ContactsCompletionView) view).getObjects());
                            }

                            for (Contact2 item : contacts) {
                                // Don't add contacts without impid
                                ContactInfo infoo = null;
                                if (Utils.isScfEnabled()) {
                                    infoo = Utils.findContactByIds(item.getId(), item.getImpId());
                                    // Neither phone nor home are present
                                    if (infoo == null || (TextUtils.isEmpty(infoo.getCiId()) && TextUtils.isEmpty(infoo.getCiEmail()))) {
                                        continue;
                                    }
                                }
                                if (!TextUtils.isEmpty(item.getImpId())) {
                                    list.add(item);
                                }
                            }
                        }

                        quickResults.addAll(list);

                    } else {
                        if (contacts != null) {
                            quickResults.addAll(contacts);
                        }
                    }
                    // Presence is requested for the whole quick list; ids already requested are
                    // skipped inside requestPresence.
                    requestPresence(quickResults);
                    updateQuickVisibility();
                    quickResultAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onSearchResult(ApiException status) {
       if (fragment == null || fragment.getActivity() == null || activity == null) {
           return;
       }
       if (TextUtils.isEmpty(currentQuery)) {
           return;
       }
       if (loadedSources.contains(SOURCE_DIRECTORY)) {
           return;
       }

       loadedSources.add(SOURCE_DIRECTORY);

       activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               searchResults.clear();
               setLoadingVisible(false);
               resultAdapter.notifyDataSetChanged();
               updateDirectoryVisibility();

               // Only when both sections are empty is the listener told something:
               // onContactsLoaded if the query was cleared before this ran, onContactsEmpty
               // otherwise.
               if (searchResults.size() == 0 && quickResults.size() == 0) {
                   if (TextUtils.isEmpty(currentQuery)) {

                       // Empty versus search failure
                       // Empty search results - 0 search results
                       quickResults.clear();
                       updateQuickVisibility();

                       if (searchListener != null) {
                           searchListener.onContactsLoaded();
                       }
                   } else {
                       if (searchListener != null) {
                           searchListener.onContactsEmpty();
                       }
                   }
               }
           }
       });
    }


    /**
     * Requests the next enterprise page only when some but not all records are fetched and no page
     * is in flight. With 100 of 120 fetched it asks for start index 101 and shows the loading row.
     */
    public void loadMore() {
        if (TextUtils.isEmpty(currentQuery)
                || currentQuery.length() < org.belrito.iris.util.Utils.getMinLength()) {
            return;
        }

        if (startIndex != fetchedCount + 1) {

            if (fetchedCount > 0 && fetchedCount < totalRecords) {
                startIndex = fetchedCount + 1;

                setLoadingVisible(true);
                Logger2.debug(TAG, "Load more contacts, StartIndex = " + startIndex);
                ContactsManager.getInstance().startSearch(1,
                        currentQuery, getDirectoryTypes(), this, false, startIndex);
            }
        }
    }

    @Override
    public void onFailure(Call<PresenceInfoResponse> call, Throwable t) {
        Logger2.errorWithCause(TAG, "onFailure ", t);
    }

    /**
     * Redraws all sections when presence arrives, as long as the activity is alive and release has
     * not run.
     */
    @Override
    public void onResponse(Call<PresenceInfoResponse> call, Response<PresenceInfoResponse> response) {
        Logger2.debug(TAG, "onResponse");
        if (activity != null && !activity.isFinishing() && concatAdapter != null) {
            concatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        String query = null;
        if (args != null) {
            query = args.getString("searchQuery");
        }
        Uri baseUri = Uri.withAppendedPath(
                ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                Uri.encode(query));
        if (query != null) {
            lastSearchUri = baseUri.toString();
        }
        return new CursorLoader(context, baseUri, projection, null, null, null);
    }

    /**
     * Only logs; directory lists reach this view through onContactsReceived instead.
     */
    @Override
    public void onDirectoriesReceived(final ArrayList<Contact2> searchResult,
                                  List<DirectoryType> dirTypes, final String searchString) {
        Logger2.debug(TAG, "onSearchCompleted");
    }

    /**
     * Returns the live list the directory adapter shows, not a copy, and null after release.
     */
    public ArrayList<Contact2> getSearchResults(){
        return searchResults;
    }

}
