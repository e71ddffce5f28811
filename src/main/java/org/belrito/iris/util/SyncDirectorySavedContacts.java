/*
 * Keeps a local cache of directory contacts that is refreshed at most once per configured
 * interval. startSync checks the sync time stored in user preferences and, when it is stale,
 * clears the pending lists and starts a wildcard search over every directory type. Results arrive
 * through the ContactListListener callbacks: onContactsReceived buffers each page into an
 * enterprise list or an other list, each capped near contactLimit, and asks for more pages. When
 * the enterprise fetch reaches the limit with all pages loaded, or the search completes or fails,
 * saveContactsToDatabase merges, sorts and stores the buffer and records the sync time. The
 * activity's launch state is 1 while a fetch runs and 0 once it ends.
 */
package org.belrito.iris.util;

import app.log.Logger2;
import app.xsi.contact.Contact2;
import rest.error.ApiException;
import app.contacts.ContactsManager;
import app.contacts.UserProfileManager;
import app.ui2.ContactListListener;

import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.ucaas.beta.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.belrito.iris.activity.HomeScreenActivity;

public class SyncDirectorySavedContacts implements ContactListListener {
    private static final String TAG = "SyncDirectorySavedContacts";
    private ArrayList<Contact2> pendingEnterpriseContacts = new ArrayList<>();
    private ArrayList<Contact2> pendingOtherContacts = new ArrayList<>();
    private List<DirectoryType> directoryTypes;
    private ContactsManager.SearchManager2 searchController;
    public long cacheInterval;
    public int contactLimit;
    private HomeScreenActivity activity;


    public SyncDirectorySavedContacts(HomeScreenActivity activity) {
        this.activity = activity;
        // Resource values are the defaults, and non-empty config strings override them. If the
        // limit string does not parse, the exception also skips the interval, so the resource
        // interval stays in use.
        contactLimit = activity.getResources().getInteger(R.integer.savedContactCachelimit);
        cacheInterval = activity.getResources().getInteger(R.integer.savedContactCacheInterval);
        ConfigDetailsBean bean = Utils.getConfigBean();
        if (bean != null) {
            try {
                if (!TextUtils.isEmpty(bean.getSavedContactCachedLimit())) {
                    contactLimit = Integer.parseInt(bean.getSavedContactCachedLimit());
                }

                if (!TextUtils.isEmpty(bean.getSavedContactCacheInterval())) {
                    cacheInterval = Long.parseLong(bean.getSavedContactCacheInterval());
                }
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, "Error while parse", e);
            }
        }
        Logger2.debug(TAG, "Cache contact limit " + contactLimit);
        Logger2.debug(TAG, "Cache contact interval " + cacheInterval);
    }

    private List<Contact2> limitResults(ArrayList<Contact2> searchResult, int savedListSize) {
        List<Contact2> list = new ArrayList<>();
        if ((savedListSize + searchResult.size()) > contactLimit) {
            // Keeps only as many results as still fit under the cap. For example, with
            // contactLimit 100, 90 already pending and 25 results, max = 25 - (115 - 100) = 10.
            int max = searchResult.size() - ((savedListSize + searchResult.size()) - contactLimit);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The stream branch keeps the first max results in order; the loop below does the
                // same on API levels before N, where streams are not available.
                list = searchResult.stream().limit(max).collect(Collectors.toList());
            } else {
                for (Contact2 contact2 : searchResult) {
                    list.add(contact2);
                    if (list.size() >= max) {
                        break;
                    }
                }
            }
        } else {
            list.addAll(searchResult);
        }
        return list;
    }

    private void saveContactsToDatabase() {
        activity.setLaunchState(0);
        Logger2.debug(TAG, "Set Contact sync state to none");
        Logger2.debug(TAG, "Other enterprise contact " + pendingOtherContacts.size());
        if (pendingOtherContacts.size() > 0) {
            // Other-directory contacts are appended after the enterprise ones, and the merged list
            // is then sorted as a whole.
            pendingEnterpriseContacts.addAll(pendingOtherContacts);
        }
        if (pendingEnterpriseContacts.size() > 0) {
            Logger2.debug(TAG, "Search completed add to database " + pendingEnterpriseContacts.size());
            ArrayList<Contact2> finalList = new ArrayList<>(pendingEnterpriseContacts);
            ContactsManager.getInstance().sortContacts(finalList);
            ContactsManager.getInstance().setDirectoryList(finalList);
            pendingEnterpriseContacts.clear();
            pendingOtherContacts.clear();
            finalList.clear();
        }
        // The sync time is written even when nothing was stored, so an empty result still
        // postpones the next sync by cacheInterval.
        PreferenceUtil.putUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
    }

    @Override
    public void onContactsReceived(ArrayList<Contact2> searchResult, String searchString, DirectoryType dirType, int loadCount) {
        Logger2.debug(TAG, "onSearchUpdated " + searchString);
        Logger2.debug(TAG, "total available records in current type : " + searchController.getAvailableForType(DirectoryType.ENTERPRISE) + " Fetched :" + searchController.getTotalFetched());
        if (activity == null || activity.isFinishing() || activity.isUpdatesPending() || searchResult == null) {
            Logger2.debug(TAG, "Returning");
            return;
        }

        Logger2.debug(TAG, "Search result size :  " + searchResult.size());
        // A list is only added to while its size is at most contactLimit. Pages from
        // non-enterprise directories go to the other list.
        if (DirectoryType.ENTERPRISE.equals(dirType) && pendingEnterpriseContacts.size() <= contactLimit) {
            List<Contact2> contact2List = limitResults(searchResult, pendingEnterpriseContacts.size());
            if (contact2List != null && contact2List.size() > 0) {
                pendingEnterpriseContacts.addAll(contact2List);
            }
        } else {
            if (pendingOtherContacts.size() <= contactLimit) {
                List<Contact2> contact2List = limitResults(searchResult, pendingOtherContacts.size());
                if (contact2List != null && contact2List.size() > 0) {
                    pendingOtherContacts.addAll(contact2List);
                }
            }
        }

        // Stops paging and saves once the enterprise fetch count reaches the limit and all pages
        // are loaded. A loadCount of -1 means this callback never requests another page.
        if (searchController.getFetchedForType(DirectoryType.ENTERPRISE) >= contactLimit &&
                searchController.isAllPagesLoaded()) {
            saveContactsToDatabase();
        } else if (loadCount != -1 && searchController.hasMoreResults()) {
            searchController.loadMore();
        }
    }

    public void startSync() {
        // Position 1 is treated as a sync already in progress, so no second fetch is started.
        if (activity.getCurrentPosition() == 1) {
            Logger2.debug(TAG, "Contact sync in progress");
            return;
        }
        long lastSyncTime = PreferenceUtil.getEnterpriseContactSyncTime();
        // cacheInterval is in seconds and sync times are in milliseconds. For example, an interval
        // of 3600 requires more than 3,600,000 ms since the last sync, and a stored time of 0
        // means no sync has been recorded yet.
        if (((System.currentTimeMillis() - lastSyncTime) > (cacheInterval * 1000)) || lastSyncTime == 0) {
            Logger2.debug(TAG, "Delete and re-fetch cache contacts");
            pendingEnterpriseContacts.clear();
            pendingOtherContacts.clear();
            directoryTypes = ContactsManager.getInstance().getSearchTypes();
            Logger2.debug(TAG, "subdirectory types :: " + directoryTypes.size());
            fetchDirectoryContacts();
            ContactsManager.getInstance().flushDatabase();
        }
    }

    @Override
    public void onContactsSelected(ArrayList<Contact2> searchResult, String searchText) {
    }

    public void fetchDirectoryContacts() {
        // Without login credentials no search starts and the launch state is left unchanged.
        if (UserProfileManager.getInstance().getLoginCredentials() == null) {
            return;
        }

        // directoryTypes must already be set, which startSync does before calling this method.
        if (directoryTypes.size() > 0) {
            activity.setLaunchState(1);
            Logger2.debug(TAG, "Set Contact sync state to progress");
            Logger2.debug(TAG, "Get directory contacts for all directory type ");
            // Search type 3 covers all directory types
            ContactsManager.getInstance().startSearch(3, "*", directoryTypes, this, false, 0);
            // The search task is kept so that the callbacks can read its fetch counts and request
            // more pages.
            searchController = ContactsManager.getInstance().getSearchTask(3);
            searchController.clearPages();
        } else {
            // With no directory types there is nothing to fetch, so the sync ends at once.
            directoryTypes = null;
            activity.setLaunchState(0);
            Logger2.debug(TAG, "Set Contact sync state to none");
        }
    }

    @Override
    public synchronized void onDirectoriesReceived(ArrayList<Contact2> searchResults, List<DirectoryType> selectedCategories, String searchString) {
        Logger2.debug(TAG, "onSearchCompleted " + searchString);
        if (activity == null || activity.isFinishing() || activity.isUpdatesPending()) {
            return;
        }
        // Saves only when no pages remain; while more exist, paging continues from
        // onContactsReceived.
        if (!searchController.hasMoreResults()) {
            saveContactsToDatabase();
        }
    }

    @Override
    public void onSearchResult(ApiException exception) {
        Logger2.debug(TAG, "onSearchFailed");
        if (activity == null || activity.isFinishing() || activity.isUpdatesPending()) {
            return;
        }
        activity.setLaunchState(0);
        Logger2.debug(TAG, "Set Contact sync state to none");
        // On failure the partial buffer is still stored and the sync time is stamped, so no retry
        // happens until the interval has passed.
        PreferenceUtil.putUserLong("savedEnterpriseConatctSyncTime", System.currentTimeMillis());
        saveContactsToDatabase();
        directoryTypes = null;
    }
}
