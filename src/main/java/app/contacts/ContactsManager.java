/*
 * Keeps the user's contacts from several sources and answers lookups over them. The private
 * contacts, favorites and groups come as one XML contact storage: it is parsed into a
 * ContactListHolder kept in storage, written to disk and the database, and every edit works on a
 * copy (copyStorage) that is uploaded whole and becomes current only when the server accepts it.
 * Directory results sit in two lowercase-keyed caches and the database; lookups walk cache,
 * storage, cached records and database in that order. Background fetches, uploads and loads run
 * one at a time on a single-thread executor, directory searches go through a SearchManager2 per
 * search id, and changes reach observers through two ContentObservables.
 */
package app.contacts;

import app.directory.HttpManager;
import app.directory.IndexListener;
import app.directory.UcaasManager;
import app.log.Logger2;
import app.ui2.ListConsumer;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import app.xsi.service.ServerCredentials;
import app.xsi.service.XsiClient;
import app.call.impl.CallInfoLoader;
import rest.error.ApiException;

import android.content.Context;
import android.database.ContentObservable;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Base64;

import io.reactivex.functions.Predicate;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.Favorite;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.UserProfileData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.ContactNumbers;
import org.belrito.iris.datamodel.db.ContactAddress;
import org.belrito.iris.datamodel.db.ContactDetail;
import org.belrito.iris.datamodel.db.ContactListHolder;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.Group;
import org.belrito.iris.datamodel.db.GroupMember;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The contacts of the user: the private contacts, favorites and groups kept in the UMS contact storage,
 * the directory (XSI / UCaaS) contacts that were looked up or used, the own contact and the vCards.
 */
public class ContactsManager {

    private static final String TAG = "ContactsManager";

    // Contact types of the stored contact records
    public static final int TYPE_PRIVATE = 0;
    /**
     * Record types: TYPE_PRIVATE for contacts read from or added to the contact storage,
     * TYPE_DIRECTORY and TYPE_NATIVE from toContactEntity (native when the source is a
     * ContactNumbers), TYPE_PLACEHOLDER from createPlaceholderContact.
     */
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_NATIVE = 2;
    public static final int TYPE_PLACEHOLDER = 3;

    // Communication types, as ContactNumber.getTypeLabel() names them
    private static final int COMM_HOME = 0;
    /**
     * communicationType maps storage labels to these values when reading, and writeStorageContact
     * writes back the label each ContactNumber reports, so a value here has to stay in step with
     * both.
     */
    private static final int COMM_JID = 1;
    private static final int COMM_WORK = 2;
    private static final int COMM_CONFERENCE = 3;
    private static final int COMM_EXTENSION = 4;
    private static final int COMM_BW_USERID = 5;
    private static final int COMM_MOBILE = 8;
    private static final int COMM_PAGER = 9;

    /**
     * getSyncedContacts returns at most this many contacts per call.
     */
    private static final int SYNC_PAGE_SIZE = 50;

    /**
     * Built lazily by getInstance from Utils.getContext(); clearInstance drops it, so the next
     * getInstance starts with empty caches and reads the stored storage from disk again.
     */
    private static ContactsManager instance;

    final Context context;
    /**
     * Handler on the main looper, for posting work to the UI thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Object storageLock = new Object();

    /**
     * One thread runs every background job of this class in submission order: directory fetches,
     * storage uploads, contact saves, favorite and group loads. An upload can hold it for up to 60
     * seconds while it waits for the server, and later jobs wait behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Stored-contact records by lowercased key (id, number or IMP id); one contact can sit under
     * several keys, which removeContact accounts for.
     */
    private final Map<String, org.belrito.iris.datamodel.db.Contact2> contactCache = new ConcurrentHashMap<>();
    /**
     * Directory results by lowercased id, filled by fetchContact and getEnterpriseContact so a
     * repeated lookup skips the server.
     */
    private final Map<String, Contact2> contactInfoCache = new ConcurrentHashMap<>();
    /**
     * Ids whose background fetch found nothing; getContactOrFetch does not fetch them again.
     * Entries are kept exactly as given, not lowercased, and leave through cacheContactInfo or
     * removeNumber.
     */
    private final Set<String> pendingNumbers = Collections.synchronizedSet(new HashSet<String>());
    /**
     * One SearchManager2 per search id, created on first use by getSearchTask, which is
     * synchronized on this manager.
     */
    private final Map<Integer, SearchManager2> searchTasks = new HashMap<>();
    /**
     * notifyContactsChanged fires this and contactsObservable together, so observers of either
     * hear every change.
     */
    private final ContentObservable favoritesObservable = new ContentObservable();
    private final ContentObservable contactsObservable = new ContentObservable();
    /**
     * The synced directory contacts, replaced whole by setDirectoryList and read page by page by
     * getSyncedContacts; every access goes through synchronized methods.
     */
    private final List<Contact2> directoryList = new ArrayList<>();

    /**
     * The current contact storage. Editing methods never change it in place: they build a changed
     * copy and swap it in through applyContactStorage, so a reader that takes the reference once
     * sees one consistent holder.
     */
    private ContactListHolder storage;
    /**
     * The copy being uploaded, set before the upload is queued; copyStorage builds on it, so a
     * second edit made before the first upload ends still contains the first one.
     */
    private ContactListHolder pendingStorage;
    /**
     * XML of the last parsed or successfully uploaded storage, waiting for applyContactStorage to
     * write it to disk; cleared once written.
     */
    private String receivedStorageXml;
    private Contact2 ownContactInfo;
    /**
     * The enabled directories, built from the configuration on first use and kept until
     * refreshEnterpriseSources clears them.
     */
    private List<DirectoryType> searchTypes;
    /**
     * While syncWaiting is set, startSync only records syncPending; resumeSync clears the wait and
     * runs one deferred sync, however many were asked for meanwhile.
     */
    private boolean syncWaiting;
    private boolean syncPending;

    /**
     * Chooses which directory query fetchContact runs for an id.
     */
    public enum ContactLookupType {
        IMP_ID,
        USER_ID,
        NUMBER,
        COMBINATION_SEARCH
    }

    /**
     * Picks the search result whose name matches the name shown in a call log entry.
     */
    public static class CallLogPredicate implements Predicate<Contact2> {
        private final String name;

        public CallLogPredicate(String name) {
            this.name = name;
        }

        @Override
        public boolean test(Contact2 contact) {
            // An empty name accepts every result; otherwise the contact's name, or its first and
            // last name formatted in either order, must equal it ignoring case.
            return TextUtils.isEmpty(name) || matchesName(contact, name);
        }
    }

    /**
     * Paging through the synced directory contacts (getSyncedContacts).
     */
    public static class SearchPaging {
        /**
         * The number of contacts that can be paged through; fetchedCount is how many the caller
         * has taken so far.
         */
        private final int maxContacts;
        private int fetchedCount;

        public SearchPaging(int maxContacts) {
            this.maxContacts = maxContacts;
        }

        /**
         * With maxContacts 130 and 120 fetched this is true, and getNextStart gives 120, the
         * offset to pass to getSyncedContacts.
         */
        public boolean canLoadMore() {
            return fetchedCount < maxContacts;
        }

        public int getNextStart() {
            return fetchedCount;
        }

        public int getFetchedCount() {
            return fetchedCount;
        }

        public void setFetchedCount(int fetchedCount) {
            this.fetchedCount = fetchedCount;
        }
    }

    /**
     * One directory search (by search id): counts what each directory has and what was fetched, and loads the
     * next page of a directory that has more.
     */
    public static class SearchManager2 implements ContactListener {
        private final int searchId;
        private String query;
        private List<DirectoryType> directoryTypes;
        private ContactListener listener;
        /**
         * What each directory reported as its total (the numberOfManagers argument of
         * onContactsReceived) and how many contacts have arrived from it so far; together they
         * decide whether a directory has more pages.
         */
        private final Map<DirectoryType, Integer> availableByType = new HashMap<>();
        private final Map<DirectoryType, Integer> fetchedByType = new HashMap<>();
        /**
         * searching is true from start until the directories or an error arrive; moreRequested
         * keeps a loadMore that came in meanwhile.
         */
        private boolean searching;
        private boolean moreRequested;

        SearchManager2(int searchId) {
            this.searchId = searchId;
        }

        synchronized void start(String query, List<DirectoryType> types, ContactListener listener, int startIndex) {
            this.query = query;
            this.listener = listener;
            // The directory list is only set when there is none yet or on a start from the
            // beginning, so loadMore, which passes a single directory, does not narrow the list
            // nextTypeWithMore walks.
            if (this.directoryTypes == null || startIndex <= 0) {
                this.directoryTypes = types != null ? new ArrayList<>(types) : new ArrayList<DirectoryType>();
            }
            searching = true;
            Logger2.debug(TAG, "Search " + searchId + " for " + query + " from " + startIndex);
            // This manager is the listener of the search, so it counts each page before passing it
            // on.
            getInstance().runSearch(query, null, types, this, startIndex, false);
        }

        /**
         * Forgets counts, query and flags but keeps the directory list, which the next start from
         * index 0 replaces.
         */
        public synchronized void reset() {
            availableByType.clear();
            fetchedByType.clear();
            query = null;
            searching = false;
            moreRequested = false;
        }

        /**
         * Drops only the fetched counts, so every directory with a reported total counts as having
         * more again.
         */
        public synchronized void clearPages() {
            fetchedByType.clear();
        }

        public synchronized int getTotalFetched() {
            int total = 0;
            for (Integer count : fetchedByType.values()) {
                total += count;
            }
            return total;
        }

        public synchronized int getTotalAvailable() {
            int total = 0;
            for (Integer count : availableByType.values()) {
                total += count;
            }
            return total;
        }

        public synchronized int getAvailableForType(DirectoryType type) {
            Integer count = availableByType.get(type);
            return count != null ? count : 0;
        }

        public synchronized int getFetchedForType(DirectoryType type) {
            Integer count = fetchedByType.get(type);
            return count != null ? count : 0;
        }

        /**
         * True while any directory has fetched fewer contacts than it reported, even during a
         * running search; isAllPagesLoaded also needs the search to be over.
         */
        public synchronized boolean hasMoreResults() {
            return nextTypeWithMore() != null;
        }

        public synchronized boolean isAllPagesLoaded() {
            return !searching && nextTypeWithMore() == null;
        }

        /**
         * Fetches the next page of the first directory that has more. Example: directories
         * ENTERPRISE then GROUP_COMMON, ENTERPRISE reported 120 and 50 arrived: the search runs
         * for ENTERPRISE alone from index 51.
         */
        public synchronized void loadMore() {
            DirectoryType type = nextTypeWithMore();
            moreRequested = searching && type != null; // asked during a search: the next page follows when it ends
            // Nothing is fetched now when a search is running, every directory is complete, or
            // reset has cleared the query.
            if (searching || type == null || query == null) {
                return;
            }
            List<DirectoryType> types = new ArrayList<>();
            types.add(type);
            start(query, types, listener, getFetchedForType(type) + 1);
        }

        /**
         * Walks the directories in the order given at the start; one that has not reported yet
         * counts 0 of 0 and is skipped.
         */
        private DirectoryType nextTypeWithMore() {
            if (directoryTypes == null) {
                return null;
            }
            for (DirectoryType type : directoryTypes) {
                if (getFetchedForType(type) < getAvailableForType(type)) {
                    return type;
                }
            }
            return null;
        }

        @Override
        public void onContactsReceived(ArrayList<Contact2> contacts, String messageId, DirectoryType directoryType, int numberOfManagers) {
            synchronized (this) {
                // The reported total replaces the previous one while the fetched count adds this
                // page; a null page adds 0. Counts change under the lock and the listener is
                // called outside it.
                availableByType.put(directoryType, numberOfManagers);
                fetchedByType.put(directoryType, getFetchedForType(directoryType) + (contacts != null ? contacts.size() : 0));
            }
            if (listener != null) {
                listener.onContactsReceived(contacts, messageId, directoryType, numberOfManagers);
            }
        }

        @Override
        public void onDirectoriesReceived(ArrayList<Contact2> directories, List<DirectoryType> idsAndTypes, String messageId) {
            synchronized (this) {
                // The search is marked over before loadMore runs, so loadMore clears moreRequested
                // and starts the waiting page instead of deferring it again; the listener hears
                // the end afterwards.
                searching = false;
            }
            if (moreRequested) {
                loadMore();
            }
            if (listener != null) {
                listener.onDirectoriesReceived(directories, idsAndTypes, messageId);
            }
        }

        @Override
        public void onSearchResult(ApiException error) {
            synchronized (this) {
                // An error ends the search without running a waiting loadMore.
                searching = false;
            }
            if (listener != null) {
                listener.onSearchResult(error);
            }
        }
    }

    private ContactsManager(Context context) {
        this.context = context;
        // The stored storage is read from disk on the calling thread, so lookups find private
        // contacts before the first sync.
        loadStoredContactStorage();
    }

    public static synchronized ContactsManager getInstance() {
        if (instance == null) {
            instance = new ContactsManager(Utils.getContext());
        }
        return instance;
    }

    public static synchronized void clearInstance() {
        if (instance != null) {
            // shutdownNow interrupts the running job and drops the queued ones, so listeners of
            // queued uploads or loads are not called.
            instance.executor.shutdownNow();
            instance = null;
        }
    }

    private DatabaseManager getDatabase() {
        if (context == null) {
            return null;
        }
        // Needs the application context to be an IrisApp; without a context every database step in
        // this class is skipped.
        return ((IrisApp) context.getApplicationContext()).getDatabase();
    }

    // ------------------------------------------------------------------------------ own contact

    public Contact2 getOwnContactInfo() {
        return ownContactInfo;
    }

    public void setOwnContactInfo(Contact2 contactInfo) {
        this.ownContactInfo = contactInfo;
    }

    /**
     * Builds the own contact from the XSI profile when the directory does not list the user.
     */
    public Contact2 getOwnContactFromProfile() {
        // Returns null while there is no profile; the name is the profile's name, else its first
        // and last name formatted.
        UserProfileData profile = UserProfileManager.getInstance().getUserProfile();
        if (profile == null) {
            return null;
        }
        Contact2 contact = new Contact2();
        contact.setId(profile.getUserId());
        contact.setImpId(profile.getImpId());
        contact.setFirstName(profile.getFirstName());
        contact.setLastName(profile.getLastName());
        contact.setName(!TextUtils.isEmpty(profile.getName()) ? profile.getName()
                : Utils.formatFullName(profile.getFirstName(), profile.getLastName()));
        contact.setNumber(profile.getOwnPhoneNumber());
        contact.setExtension(profile.getExtension());
        contact.setEmailAddress(profile.getEmailAddress());
        contact.setGroupId(profile.getGroupId());
        return contact;
    }

    public boolean isOwnContact(Contact2 contact) {
        if (contact == null) {
            return false;
        }
        Contact2 own = ownContactInfo;
        UserProfileData profile = UserProfileManager.getInstance().getUserProfile();
        // The own ids come from ownContactInfo when it is set, else from the profile; a match on
        // either the user id or the IMP id, ignoring case, makes it the own contact.
        String userId = own != null ? own.getId() : profile != null ? profile.getUserId() : null;
        String impId = own != null ? own.getImpId() : profile != null ? profile.getImpId() : null;
        return (!TextUtils.isEmpty(userId) && userId.equalsIgnoreCase(contact.getId()))
                || (!TextUtils.isEmpty(impId) && impId.equalsIgnoreCase(contact.getImpId()));
    }

    /**
     * Makes sure the contact carries its BroadWorks user id (needed to start its room), looking it up by IMP id.
     */
    public Contact2 resolveContactInfo(Contact2 contact) {
        // A contact that already has a user id is returned unchanged; otherwise the own contact,
        // then the directory by IMP id, and finally the input itself when neither helps.
        if (contact == null || !TextUtils.isEmpty(contact.getId())) {
            return contact;
        }
        if (isOwnContact(contact) && ownContactInfo != null) {
            return ownContactInfo;
        }
        Contact2 found = !TextUtils.isEmpty(contact.getImpId()) ? getEnterpriseContact(contact.getImpId()) : null;
        return found != null ? found : contact;
    }

    public String getPrimaryNumber(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        // Tries number, mobile and extension in that order and returns the first non-empty one;
        // failing those the personal number is returned, even when empty.
        if (!TextUtils.isEmpty(contact.getNumber())) {
            return contact.getNumber();
        }
        if (!TextUtils.isEmpty(contact.getMobile())) {
            return contact.getMobile();
        }
        if (!TextUtils.isEmpty(contact.getExtension())) {
            return contact.getExtension();
        }
        return contact.getPersonalNumber();
    }

    // ------------------------------------------------------------------------------ conversions

    /**
     * The stored contact record of a directory or native contact.
     */
    public org.belrito.iris.datamodel.db.Contact2 toContactEntity(Contact2 info) {
        if (info == null) {
            return null;
        }
        org.belrito.iris.datamodel.db.Contact2 contact = new org.belrito.iris.datamodel.db.Contact2();
        // The contact id is the IMP id, else the user id, else the number; a contact with only
        // user id u1001 gets contact id u1001. The same id goes on every number, the address and
        // the detail.
        String contactId = !TextUtils.isEmpty(info.getImpId()) ? info.getImpId()
                : !TextUtils.isEmpty(info.getId()) ? info.getId() : info.getNumber();
        contact.setContactId(contactId);
        contact.setImpId(info.getImpId());
        contact.setUserId(info.getId());
        contact.setFirstname(info.getFirstName());
        contact.setLastname(info.getLastName());
        contact.setDisplayName(!TextUtils.isEmpty(info.getName()) ? info.getName()
                : Utils.formatFullName(info.getFirstName(), info.getLastName()));
        contact.setEmailId(info.getEmailAddress());
        contact.setPrimaryNumber(info.getNumber());
        // A ContactNumbers source counts as native, any other as directory.
        contact.setType(info instanceof ContactNumbers ? TYPE_NATIVE : TYPE_DIRECTORY);

        // addNumber skips empty values, so only filled fields become numbers. For a native source
        // the work and home numbers come from its own fields and fall back to the number and
        // personal number when those are empty.
        List<ContactNumber> numbers = new ArrayList<>();
        addNumber(numbers, contactId, COMM_JID, info.getImpId());
        addNumber(numbers, contactId, COMM_BW_USERID, info.getId());
        addNumber(numbers, contactId, COMM_WORK, info instanceof ContactNumbers && !TextUtils.isEmpty(((ContactNumbers) info).getWork())
                ? ((ContactNumbers) info).getWork() : info.getNumber());
        addNumber(numbers, contactId, COMM_EXTENSION, info.getExtension());
        addNumber(numbers, contactId, COMM_MOBILE, info.getMobile());
        addNumber(numbers, contactId, COMM_PAGER, info.getPager());
        addNumber(numbers, contactId, COMM_HOME, info instanceof ContactNumbers && !TextUtils.isEmpty(((ContactNumbers) info).getHome())
                ? ((ContactNumbers) info).getHome() : info.getPersonalNumber());
        addNumber(numbers, contactId, COMM_CONFERENCE, info.getBridgeId());
        contact.setNumbers(numbers);

        // Address and detail are attached even when all their fields are empty, so readers get
        // objects instead of null.
        ContactAddress address = new ContactAddress();
        address.setContactId(contactId);
        address.setStreet1(info.getAddressLine1());
        address.setStreet2(info.getAddressLine2());
        address.setCity(info.getCity());
        address.setState(info.getState());
        address.setPostalCode(info.getZip());
        address.setCountry(info.getCountry());
        contact.setContactAddress(address);

        ContactDetail detail = new ContactDetail();
        detail.setContactId(contactId);
        detail.setDepartment(info.getDepartment());
        detail.setTitle(info.getTitle());
        detail.setLocation(info.getLocation());
        detail.setUserId(info.getId());
        detail.setEnterprise(info.isCompanyContact());
        contact.setContactDetail(detail);
        return contact;
    }

    public Contact2 toContactInfo(org.belrito.iris.datamodel.db.Contact2 contact) {
        if (contact == null) {
            return null;
        }
        Contact2 info = new Contact2();
        // A record without a userId takes it from its BW user id number; the work number wins over
        // the stored primary number.
        String userId = contact.getUserId();
        ContactNumber bwUserId = findCommunication(contact, COMM_BW_USERID);
        if (TextUtils.isEmpty(userId) && bwUserId != null) {
            userId = bwUserId.getAddress();
        }
        info.setId(userId);
        info.setImpId(contact.getImpId());
        info.setFirstName(contact.getFirstname());
        info.setLastName(contact.getLastname());
        info.setName(contact.getDisplayName());
        info.setEmailAddress(contact.getEmailId());
        ContactNumber work = findCommunication(contact, COMM_WORK);
        info.setNumber(work != null ? work.getAddress() : contact.getPrimaryNumber());
        ContactNumber extension = findCommunication(contact, COMM_EXTENSION);
        if (extension != null) {
            info.setExtension(extension.getAddress());
        }
        ContactNumber mobile = findCommunication(contact, COMM_MOBILE);
        if (mobile != null) {
            info.setMobile(mobile.getAddress());
        }
        ContactNumber pager = findCommunication(contact, COMM_PAGER);
        if (pager != null) {
            info.setPager(pager.getAddress());
        }
        ContactNumber home = findCommunication(contact, COMM_HOME);
        if (home != null) {
            info.setPersonalNumber(home.getAddress());
        }
        ContactNumber conference = findCommunication(contact, COMM_CONFERENCE);
        if (conference != null) {
            info.setBridgeId(conference.getAddress());
        }
        ContactAddress address = readAddress(contact);
        if (address != null) {
            info.setAddressLine1(address.getStreet1());
            info.setAddressLine2(address.getStreet2());
            info.setCity(address.getCity());
            info.setState(address.getState());
            info.setZip(address.getPostalCode());
            info.setCountry(address.getCountry());
        }
        ContactDetail detail = readDetail(contact);
        if (detail != null) {
            info.setDepartment(detail.getDepartment());
            info.setTitle(detail.getTitle());
            info.setLocation(detail.getLocation());
        }
        return info;
    }

    /**
     * Never returns null; a null or empty input gives an empty list.
     */
    public ArrayList<Contact2> toContactInfoList(List<org.belrito.iris.datamodel.db.Contact2> contacts) {
        ArrayList<Contact2> result = new ArrayList<>();
        if (contacts != null) {
            for (org.belrito.iris.datamodel.db.Contact2 contact : contacts) {
                Contact2 info = toContactInfo(contact);
                if (info != null) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    public org.belrito.iris.datamodel.db.Contact2 createPlaceholderContact(String id) {
        org.belrito.iris.datamodel.db.Contact2 contact = new org.belrito.iris.datamodel.db.Contact2();
        contact.setContactId(id);
        contact.setDisplayName(id);
        contact.setType(TYPE_PLACEHOLDER);
        List<ContactNumber> numbers = new ArrayList<>();
        // An id with '@' is taken as an IM address and stored as impId and as a JID number; any
        // other id becomes the primary and work number. The display name is the id itself.
        if (!TextUtils.isEmpty(id) && id.contains("@")) {
            contact.setImpId(id);
            addNumber(numbers, id, COMM_JID, id);
        } else {
            contact.setPrimaryNumber(id);
            addNumber(numbers, id, COMM_WORK, id);
        }
        contact.setNumbers(numbers);
        ContactAddress address = new ContactAddress();
        address.setContactId(id);
        contact.setContactAddress(address);
        ContactDetail detail = new ContactDetail();
        detail.setContactId(id);
        contact.setContactDetail(detail);
        return contact;
    }

    /**
     * A native contact put into a group keeps no BroadWorks user id.
     */
    public void removeBwUserId(org.belrito.iris.datamodel.db.Contact2 contact) {
        if (contact == null) {
            return;
        }
        // Clears the userId field and drops every number of the BW user id type, then writes the
        // reduced list back, since readNumbers may hand out a new list.
        contact.setUserId(null);
        List<ContactNumber> numbers = readNumbers(contact);
        Iterator<ContactNumber> it = numbers.iterator();
        while (it.hasNext()) {
            ContactNumber number = it.next();
            // getType is an Integer; the null check comes first so unboxing cannot throw.
            if (number.getType() != null && number.getType() == COMM_BW_USERID) {
                it.remove();
            }
        }
        contact.setNumbers(numbers);
    }

    public ContactNumber findCommunication(org.belrito.iris.datamodel.db.Contact2 contact, int type) {
        if (contact == null) {
            return null;
        }
        // Returns the first number of the type with a non-empty address, in stored order.
        for (ContactNumber number : readNumbers(contact)) {
            if (number.getType() != null && number.getType() == type && !TextUtils.isEmpty(number.getAddress())) {
                return number;
            }
        }
        return null;
    }

    public String formatPostalAddress(org.belrito.iris.datamodel.db.Contact2 contact) {
        ContactAddress address = readAddress(contact);
        if (address == null) {
            return null;
        }
        // Both formatters share joinAddress, so a record and a directory contact with the same
        // fields give the same text.
        return joinAddress(address.getStreet1(), address.getStreet2(), address.getCity(),
                address.getState(), address.getPostalCode(), address.getCountry());
    }

    public String formatInfoSummary(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        return joinAddress(contact.getAddressLine1(), contact.getAddressLine2(), contact.getCity(),
                contact.getState(), contact.getZip(), contact.getCountry());
    }

    /**
     * Builds up to four lines: street1, street2, then city, state and zip on one line, then
     * country. Example: street1 A, city C, state S, zip Z, country K gives A\nC, S Z\nK; all
     * fields empty give null, not an empty string.
     */
    private static String joinAddress(String street1, String street2, String city, String state, String zip, String country) {
        StringBuilder text = new StringBuilder();
        appendLine(text, street1, "\n");
        appendLine(text, street2, "\n");
        StringBuilder cityLine = new StringBuilder();
        appendLine(cityLine, city, ", ");
        appendLine(cityLine, state, ", ");
        appendLine(cityLine, zip, " ");
        appendLine(text, cityLine.toString(), "\n");
        appendLine(text, country, "\n");
        return text.length() > 0 ? text.toString() : null;
    }

    /**
     * The separator goes only between non-empty values, so missing fields leave no stray commas or
     * blank lines.
     */
    private static void appendLine(StringBuilder text, String value, String separator) {
        if (!TextUtils.isEmpty(value)) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(value);
        }
    }

    /**
     * The value is written as both address and number; an empty value adds nothing.
     */
    private static void addNumber(List<ContactNumber> numbers, String contactId, int type, String address) {
        if (!TextUtils.isEmpty(address)) {
            ContactNumber number = new ContactNumber();
            number.setContactId(contactId);
            number.setType(type);
            number.setAddress(address);
            number.setNumber(address);
            numbers.add(number);
        }
    }

    private static List<ContactNumber> readNumbers(org.belrito.iris.datamodel.db.Contact2 contact) {
        try {
            List<ContactNumber> numbers = contact.getNumbers();
            // A null list becomes a new empty list, so changes to it reach the record only through
            // setNumbers.
            return numbers != null ? numbers : new ArrayList<ContactNumber>();
        } catch (Exception e) {
            // a record not read from the database carries no numbers
            return new ArrayList<>();
        }
    }

    private static ContactAddress readAddress(org.belrito.iris.datamodel.db.Contact2 contact) {
        // An address or detail that cannot be read gives null, the same tolerance as readNumbers.
        try {
            return contact != null ? contact.getContactAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static ContactDetail readDetail(org.belrito.iris.datamodel.db.Contact2 contact) {
        try {
            return contact != null ? contact.getContactDetail() : null;
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------------------ lookups

    public void cacheContact(org.belrito.iris.datamodel.db.Contact2 contact, String key) {
        if (contact != null && !TextUtils.isEmpty(key)) {
            // Keys are lowercased with Locale.ROOT, so an IMP id in any case finds the same entry.
            contactCache.put(key.toLowerCase(Locale.ROOT), contact);
        }
    }

    /** The contact cached under the key, else the one the database holds by that id. */
    public org.belrito.iris.datamodel.db.Contact2 getCachedContact(String key) {
        // A cache miss goes to the database by the key as given, not lowercased; with no database
        // the result stays null.
        org.belrito.iris.datamodel.db.Contact2 contact = TextUtils.isEmpty(key) ? null : contactCache.get(key.toLowerCase(Locale.ROOT));
        DatabaseManager database = contact == null && !TextUtils.isEmpty(key) ? getDatabase() : null;
        return database != null ? database.getContactById(key) : contact;
    }

    public void cacheContactInfo(Contact2 contact, String key) {
        if (contact != null && !TextUtils.isEmpty(key)) {
            contactInfoCache.put(key.toLowerCase(Locale.ROOT), contact);
            // A found contact is no longer pending.
            pendingNumbers.remove(key);
        }
    }

    /**
     * Drops the cached record of a contact so the next lookup reads it again; true when one was cached.
     */
    public boolean removeContact(org.belrito.iris.datamodel.db.Contact2 contact) {
        if (contact == null) {
            return false;
        }
        // Scans every entry, because one contact can be cached under several keys; all of them go.
        boolean removed = false;
        Iterator<Map.Entry<String, org.belrito.iris.datamodel.db.Contact2>> it = contactCache.entrySet().iterator();
        while (it.hasNext()) {
            if (sameContact(it.next().getValue(), contact)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    /**
     * Stores a contact the user has used (called, chatted with, opened) so it is known the next time.
     */
    public void markContactUsed(org.belrito.iris.datamodel.db.Contact2 contact) {
        // Needs a contact id; the record is cached under it and saved to the database when there
        // is one.
        if (contact == null || TextUtils.isEmpty(contact.getContactId())) {
            return;
        }
        cacheContact(contact, contact.getContactId());
        DatabaseManager database = getDatabase();
        if (database != null) {
            database.saveContact(contact);
        }
    }

    public Set<String> getPendingNumbers() {
        // The live set, not a copy; it is a synchronized set, so iterating it needs the set's own
        // lock.
        return pendingNumbers;
    }

    public void addPendingNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            pendingNumbers.add(number);
        }
    }

    /**
     * Forgets a number fully: no longer pending and removed from both caches, so the next lookup
     * asks the directory again.
     */
    public void removeNumber(String number) {
        if (!TextUtils.isEmpty(number)) {
            pendingNumbers.remove(number);
            contactInfoCache.remove(number.toLowerCase(Locale.ROOT));
            contactCache.remove(number.toLowerCase(Locale.ROOT));
        }
    }

    public org.belrito.iris.datamodel.db.Contact2 getContactByImpId(String impId) {
        if (TextUtils.isEmpty(impId)) {
            return null;
        }
        // Tries in order: cache and database by IMP id, the storage contacts by JID, all known
        // contacts by IMP id, then the database again.
        org.belrito.iris.datamodel.db.Contact2 contact = getCachedContact(impId);
        if (contact == null) {
            contact = getContactByJid(impId);
        }
        if (contact == null) {
            for (org.belrito.iris.datamodel.db.Contact2 known : knownContacts()) {
                if (impId.equalsIgnoreCase(known.getImpId())) {
                    return known;
                }
            }
            DatabaseManager database = getDatabase();
            if (database != null) {
                contact = database.getContactById(impId);
            }
        }
        return contact;
    }

    /**
     * The private (contact storage) contact with this JID.
     */
    public org.belrito.iris.datamodel.db.Contact2 getContactByJid(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        // Searches the private storage contacts only, matching the impId field or a JID number,
        // ignoring case.
        for (org.belrito.iris.datamodel.db.Contact2 contact : storedContacts()) {
            ContactNumber jidComm = findCommunication(contact, COMM_JID);
            if (jid.equalsIgnoreCase(contact.getImpId()) || (jidComm != null && jid.equalsIgnoreCase(jidComm.getAddress()))) {
                return contact;
            }
        }
        return null;
    }

    public org.belrito.iris.datamodel.db.Contact2 getFirstContactByJid(String jid) {
        org.belrito.iris.datamodel.db.Contact2 contact = getContactByJid(jid);
        // Prefers the storage contact and only then the wider search of getContactByImpId.
        return contact != null ? contact : getContactByImpId(jid);
    }

    /**
     * A known contact by any of its ids (cache key, contact id, IMP id, user id or private id).
     */
    public org.belrito.iris.datamodel.db.Contact2 getContact(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        org.belrito.iris.datamodel.db.Contact2 contact = getCachedContact(id);
        if (contact != null) {
            return contact;
        }
        // Known contacts match on contact id, IMP id, user id or private id, ignoring case;
        // storage contacts come before cached ones.
        for (org.belrito.iris.datamodel.db.Contact2 known : knownContacts()) {
            if (id.equalsIgnoreCase(known.getContactId()) || id.equalsIgnoreCase(known.getImpId())
                    || id.equalsIgnoreCase(known.getUserId()) || id.equalsIgnoreCase(known.getPrivateId())) {
                return known;
            }
        }
        DatabaseManager database = getDatabase();
        return database != null ? database.getContactById(id) : null;
    }

    /**
     * Known contacts with this user id or number (call log entries carry either).
     */
    public List<org.belrito.iris.datamodel.db.Contact2> getContactsById(String id) {
        // Collects every match without duplicates: the cached one first, then known contacts by
        // ids or by phone number; the database is asked only when nothing matched. An empty id
        // gives an empty list.
        List<org.belrito.iris.datamodel.db.Contact2> result = new ArrayList<>();
        if (TextUtils.isEmpty(id)) {
            return result;
        }
        org.belrito.iris.datamodel.db.Contact2 cached = getCachedContact(id);
        if (cached != null) {
            result.add(cached);
        }
        for (org.belrito.iris.datamodel.db.Contact2 known : knownContacts()) {
            if (!containsContact(result, known) && (id.equalsIgnoreCase(known.getUserId()) || id.equalsIgnoreCase(known.getContactId())
                    || id.equalsIgnoreCase(known.getImpId()) || hasNumber(known, id))) {
                result.add(known);
            }
        }
        if (result.isEmpty()) {
            DatabaseManager database = getDatabase();
            org.belrito.iris.datamodel.db.Contact2 stored = database != null ? database.getContactById(id) : null;
            if (stored != null) {
                result.add(stored);
            }
        }
        return result;
    }

    public List<org.belrito.iris.datamodel.db.Contact2> getContactsByNumber(String number) {
        List<org.belrito.iris.datamodel.db.Contact2> result = new ArrayList<>();
        if (TextUtils.isEmpty(number)) {
            return result;
        }
        // Like getContactsById but by number only; beyond the database read inside
        // getCachedContact there is no database step.
        org.belrito.iris.datamodel.db.Contact2 cached = getCachedContact(number);
        if (cached != null) {
            result.add(cached);
        }
        for (org.belrito.iris.datamodel.db.Contact2 known : knownContacts()) {
            if (!containsContact(result, known) && hasNumber(known, number)) {
                result.add(known);
            }
        }
        return result;
    }

    public org.belrito.iris.datamodel.db.Contact2 getContactByNumber(String number) {
        List<org.belrito.iris.datamodel.db.Contact2> contacts = getContactsByNumber(number);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /**
     * The directory contact for an IMP id or user id, from the cache or the directory server.
     */
    public Contact2 getEnterpriseContact(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // The cache is checked by the lowercased id; a miss asks the profile manager.
        Contact2 contact = contactInfoCache.get(id.toLowerCase(Locale.ROOT));
        if (contact != null) {
            return contact;
        }
        UserProfileManager profileManager = UserProfileManager.getInstance();
        // An id with '@' is searched by IMP id only; any other id first by user id or number, then
        // by IMP id. A hit is cached under the id as given.
        contact = id.contains("@") ? profileManager.getFirstContactByImpId(id) : profileManager.getFirstContact(id);
        if (contact == null && !id.contains("@")) {
            contact = profileManager.getFirstContactByImpId(id);
        }
        if (contact != null) {
            cacheContactInfo(contact, id);
        }
        return contact;
    }

    /**
     * Looks a contact up in the directory in the background and stores what is found; the predicate chooses
     * among several results.
     */
    public void fetchContactAsync(final String id, final ContactLookupType type, final boolean save, final Predicate<Contact2> filter) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        // Runs on the single executor thread; when nothing is found the id becomes pending, so
        // getContactOrFetch does not queue it again.
        executor.execute(() -> {
            org.belrito.iris.datamodel.db.Contact2 contact = fetchContact(id, type, save, filter);
            if (contact == null) {
                addPendingNumber(id);
            }
        });
    }

    /**
     * The known contact, or null while it is fetched from the directory in the background.
     */
    public org.belrito.iris.datamodel.db.Contact2 getContactOrFetch(String id, ContactLookupType type, Predicate<Contact2> filter) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        // NUMBER lookups match numbers only; the other types match ids and numbers.
        List<org.belrito.iris.datamodel.db.Contact2> known = type == ContactLookupType.NUMBER ? getContactsByNumber(id) : getContactsById(id);
        if (!known.isEmpty()) {
            return known.get(0);
        }
        // Ids that failed before are not fetched again. The method returns null at once; with save
        // true, the later result reaches observers through notifyContactsChanged.
        if (!pendingNumbers.contains(id)) {
            fetchContactAsync(id, type, true, filter);
        }
        return null;
    }

    private org.belrito.iris.datamodel.db.Contact2 fetchContact(String id, ContactLookupType type, boolean save, Predicate<Contact2> filter) {
        List<Contact2> results = new ArrayList<>();
        // Any exception from the directory is logged and treated as no result, so the caller sees
        // null either way.
        try {
            UserProfileManager profileManager = UserProfileManager.getInstance();
            List<Contact2> found = null;
            switch (type) {
                case IMP_ID:
                    found = profileManager.getDirectoryContactsByImpId(id);
                    break;
                case USER_ID:
                    found = profileManager.getContactsByUserId(id);
                    break;
                case NUMBER:
                    found = profileManager.getDirectoryContacts(id);
                    break;
                case COMBINATION_SEARCH:
                    // A phone-number-like id is searched as a number, anything else as a user id;
                    // an empty result falls back to the IMP id search.
                    found = Utils.isPhoneNumber(id) ? profileManager.getDirectoryContacts(id) : profileManager.getContactsByUserId(id);
                    if (found == null || found.isEmpty()) {
                        found = profileManager.getDirectoryContactsByImpId(id);
                    }
                    break;
            }
            if (found != null) {
                for (Contact2 contact : found) {
                    if (filter == null || filter.test(contact)) {
                        results.add(contact);
                    }
                }
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Error while fetching contact " + id, e);
        }
        if (results.isEmpty()) {
            return null;
        }
        // The first result that passes the filter wins. It is cached as a directory contact and as
        // a record under the looked-up id; with save it is also stored in the database and
        // observers are told.
        Contact2 info = results.get(0);
        cacheContactInfo(info, id);
        org.belrito.iris.datamodel.db.Contact2 contact = toContactEntity(info);
        cacheContact(contact, id);
        if (save) {
            markContactUsed(contact);
            notifyContactsChanged();
        }
        return contact;
    }

    /**
     * Of several directory results for a call, the one that matches the caller's name or number.
     */
    public Contact2 filterSearchResults(List<Contact2> results, CallInfoLoader.CallInfo callInfo) {
        if (results == null || results.isEmpty()) {
            return null;
        }
        // One result, or no call to compare with, gives the first; otherwise the remote name
        // decides first and the numbers second, and null means no result matched.
        if (results.size() == 1 || callInfo == null) {
            return results.get(0);
        }
        String displayName = callInfo.getRemoteDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            for (Contact2 contact : results) {
                if (matchesName(contact, displayName)) {
                    return contact;
                }
            }
        }
        List<String> numbers = new ArrayList<>();
        // The call's phone number and its alternative URIs are reduced to their user parts and
        // compared with the contact's user id, ignoring case, and its work, extension and mobile
        // numbers.
        numbers.add(callInfo.getPhoneNumber());
        if (callInfo.getAlternativeUris() != null) {
            Collections.addAll(numbers, callInfo.getAlternativeUris());
        }
        for (String uri : numbers) {
            String number = userPart(uri);
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            for (Contact2 contact : results) {
                if (number.equalsIgnoreCase(contact.getId()) || sameNumber(number, contact.getNumber())
                        || sameNumber(number, contact.getExtension()) || sameNumber(number, contact.getMobile())) {
                    return contact;
                }
            }
        }
        return null;
    }

    public org.belrito.iris.datamodel.db.Contact2 filterCallLogResults(List<org.belrito.iris.datamodel.db.Contact2> contacts, String name) {
        if (contacts == null || contacts.isEmpty()) {
            return null;
        }
        // One contact or no name gives the first; with several, the display name or first and last
        // name in either order must match, else null.
        if (contacts.size() == 1 || TextUtils.isEmpty(name)) {
            return contacts.get(0);
        }
        for (org.belrito.iris.datamodel.db.Contact2 contact : contacts) {
            if (name.equalsIgnoreCase(contact.getDisplayName())
                    || name.equalsIgnoreCase(Utils.formatFullName(contact.getFirstname(), contact.getLastname()))
                    || name.equalsIgnoreCase(Utils.formatFullName(contact.getLastname(), contact.getFirstname()))) {
                return contact;
            }
        }
        return null;
    }

    public Contact2 filterCallLogContactInfo(List<Contact2> contacts, String name) {
        if (contacts == null || contacts.isEmpty()) {
            return null;
        }
        if (contacts.size() == 1 || TextUtils.isEmpty(name)) {
            return contacts.get(0);
        }
        for (Contact2 contact : contacts) {
            if (matchesName(contact, name)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * Of several contacts with one number, the one in the user's own group.
     */
    public Contact2 findSameGroupContact(List<Contact2> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return null;
        }
        // Prefers a contact whose group id equals the user's own; without a profile group or a
        // match it returns the first contact.
        UserProfileData profile = UserProfileManager.getInstance().getUserProfile();
        String groupId = profile != null ? profile.getGroupId() : null;
        if (!TextUtils.isEmpty(groupId)) {
            for (Contact2 contact : contacts) {
                if (groupId.equalsIgnoreCase(contact.getGroupId())) {
                    return contact;
                }
            }
        }
        return contacts.get(0);
    }

    private static boolean matchesName(Contact2 contact, String name) {
        if (contact == null || TextUtils.isEmpty(name)) {
            return false;
        }
        return name.equalsIgnoreCase(contact.getName())
                || name.equalsIgnoreCase(Utils.formatFullName(contact.getFirstName(), contact.getLastName()))
                || name.equalsIgnoreCase(Utils.formatFullName(contact.getLastName(), contact.getFirstName()));
    }

    private static String userPart(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        String value = uri;
        // Drops a sip: or tel: scheme and the host: sip:1234@host gives 1234, tel:+1555 gives
        // +1555. An '@' at position 0 leaves the value whole.
        if (value.startsWith("sip:") || value.startsWith("tel:")) {
            value = value.substring(4);
        }
        int at = value.indexOf('@');
        return at > 0 ? value.substring(0, at) : value;
    }

    private static boolean sameNumber(String a, String b) {
        // PhoneNumberUtils.compare ignores separators and matches numbers loosely; an empty side
        // never matches.
        return !TextUtils.isEmpty(a) && !TextUtils.isEmpty(b) && PhoneNumberUtils.compare(a, b);
    }

    private boolean hasNumber(org.belrito.iris.datamodel.db.Contact2 contact, String number) {
        if (sameNumber(number, contact.getPrimaryNumber())) {
            return true;
        }
        for (ContactNumber comm : readNumbers(contact)) {
            Integer type = comm.getType();
            // IM address and user id entries are skipped, so an id string is never matched as a
            // phone number.
            if (type != null && type != COMM_JID && type != COMM_BW_USERID && sameNumber(number, comm.getAddress())) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameContact(org.belrito.iris.datamodel.db.Contact2 a, org.belrito.iris.datamodel.db.Contact2 b) {
        // The same object, or the same non-empty contact id ignoring case.
        return a == b || (a != null && b != null && !TextUtils.isEmpty(a.getContactId()) && a.getContactId().equalsIgnoreCase(b.getContactId()));
    }

    private static boolean containsContact(List<org.belrito.iris.datamodel.db.Contact2> list, org.belrito.iris.datamodel.db.Contact2 contact) {
        for (org.belrito.iris.datamodel.db.Contact2 item : list) {
            if (sameContact(item, contact)) {
                return true;
            }
        }
        return false;
    }

    private List<org.belrito.iris.datamodel.db.Contact2> storedContacts() {
        ContactListHolder holder = storage;
        List<org.belrito.iris.datamodel.db.Contact2> contacts = holder != null ? holder.getContacts() : null;
        // Returns a copy, so callers can iterate or add to it while storage is swapped.
        return contacts != null ? new ArrayList<>(contacts) : new ArrayList<org.belrito.iris.datamodel.db.Contact2>();
    }

    private List<org.belrito.iris.datamodel.db.Contact2> knownContacts() {
        // Storage contacts first, then cached records not already present; lookups that take the
        // first match favor the storage version.
        List<org.belrito.iris.datamodel.db.Contact2> contacts = storedContacts();
        for (org.belrito.iris.datamodel.db.Contact2 cached : contactCache.values()) {
            if (!containsContact(contacts, cached)) {
                contacts.add(cached);
            }
        }
        return contacts;
    }

    // ------------------------------------------------------------------------------ directory search

    public List<DirectoryType> getSearchTypes() {
        List<DirectoryType> types = searchTypes;
        if (types == null) {
            types = new ArrayList<>();
            ConfigDetailsBean config = Utils.getConfigBean();
            // Without a configuration only the enterprise directory is searched; with one, each
            // directory is added when its source is enabled.
            if (config == null || config.getEnterpriseSourceEnabled()) {
                types.add(DirectoryType.ENTERPRISE);
            }
            if (config != null && config.getEnterpriseCommonSourceEnabled()) {
                types.add(DirectoryType.ENTERPRISE_COMMON);
            }
            if (config != null && config.getGroupCommonSourceEnabled()) {
                types.add(DirectoryType.GROUP_COMMON);
            }
            if (config != null && config.getPersonalSourceEnabled()) {
                types.add(DirectoryType.PERSONAL);
            }
            searchTypes = types;
        }
        // Returns a copy, so callers such as searchDirectory can remove entries without changing
        // the cached list.
        return new ArrayList<>(types);
    }

    /**
     * Reads the enabled directories from the configuration again before the next search.
     */
    public void refreshEnterpriseSources() {
        searchTypes = null;
    }

    public synchronized SearchManager2 getSearchTask(int searchId) {
        SearchManager2 task = searchTasks.get(searchId);
        if (task == null) {
            task = new SearchManager2(searchId);
            searchTasks.put(searchId, task);
        }
        return task;
    }

    /**
     * Starts (or, with newSearch false, continues) the directory search with this id.
     */
    public void startSearch(int searchId, String query, List<DirectoryType> types, ContactListener listener, boolean newSearch, int startIndex) {
        SearchManager2 task = getSearchTask(searchId);
        // A new search clears all counts first; a continued one keeps them so the new page adds to
        // the totals.
        if (newSearch) {
            task.reset();
        }
        task.start(query, types != null ? types : getSearchTypes(), listener, startIndex);
    }

    public void searchAllTypes(int searchId, String query, ContactListener listener) {
        startSearch(searchId, query, getSearchTypes(), listener, true, 0);
    }

    /**
     * One search of the given directories (all enabled ones when null); a start index of -1 fetches all pages.
     */
    public void searchDirectory(boolean useExecutor, String query, List<DirectoryType> directoryTypes, ContactListener listener, int startIndex, boolean exactMatch) {
        List<DirectoryType> types = directoryTypes != null ? new ArrayList<>(directoryTypes) : getSearchTypes();
        // With intrinsic UCaaS the enterprise directory is searched through UcaasManager, where a
        // start index of -1 turns on fetching all pages, and the other directories through
        // runSearch; when enterprise was the only one, runSearch is skipped.
        if (Utils.isIntrinsicUcaas() && types.contains(DirectoryType.ENTERPRISE)) {
            UcaasManager.getInstance().searchEnterpriseContacts(useExecutor, startIndex, query, null, listener, startIndex == -1, exactMatch);
            types.remove(DirectoryType.ENTERPRISE);
            if (types.isEmpty()) {
                return;
            }
        }
        runSearch(query, null, types, listener, startIndex, exactMatch);
    }

    void runSearch(String query, String sortColumn, List<DirectoryType> types, ContactListener listener, int startIndex, boolean exactMatch) {
        UserProfileManager profileManager = UserProfileManager.getInstance();
        ServerCredentials credentials = profileManager.getLoginCredentials();
        // Without login credentials the listener hears the error at once, on the caller's thread.
        if (credentials == null) {
            listener.onSearchResult(new ApiException("Not signed in"));
            return;
        }
        XsiClient client = profileManager.getOrCreateRequestManager(credentials);
        client.searchContacts(query, sortColumn, listener, 0, types, false, startIndex, exactMatch);
    }

    public void sortContacts(List<? extends Contact2> contacts) {
        if (contacts == null) {
            return;
        }
        // The first-name setting is read once, so one sort uses one order throughout.
        final boolean byFirstName = Utils.sortByFirstName;
        Collections.sort(contacts, new Comparator<Contact2>() {
            @Override
            public int compare(Contact2 lhs, Contact2 rhs) {
                return sortKey(lhs, byFirstName).compareToIgnoreCase(sortKey(rhs, byFirstName));
            }
        });
    }

    private static String sortKey(Contact2 contact, boolean byFirstName) {
        if (contact == null) {
            return "";
        }
        // Builds "first last" or "last first"; with both empty the display name is used. A contact
        // with only last name X gets key X in either order after trimming.
        String first = contact.getFirstName() != null ? contact.getFirstName() : "";
        String last = contact.getLastName() != null ? contact.getLastName() : "";
        String key = byFirstName ? first + " " + last : last + " " + first;
        if (TextUtils.isEmpty(key.trim())) {
            key = contact.getName() != null ? contact.getName() : "";
        }
        return key.trim();
    }

    public synchronized void setDirectoryList(List<Contact2> contacts) {
        directoryList.clear();
        if (contacts != null) {
            directoryList.addAll(contacts);
        }
        // Observers are told every time the list is replaced, including with null, which empties
        // it.
        notifyContactsChanged();
    }

    /**
     * Drops the synced directory contacts before they are fetched again.
     */
    public synchronized void flushDatabase() {
        directoryList.clear();
    }

    public synchronized int getContactCount() {
        return directoryList.size();
    }

    public synchronized ArrayList<Contact2> getSyncedContacts(int offset) {
        ArrayList<Contact2> page = new ArrayList<>();
        // Example: 130 contacts and offset 120 give 10; a negative offset counts as 0, and an
        // offset past the end gives an empty page.
        for (int i = Math.max(0, offset); i < directoryList.size() && page.size() < SYNC_PAGE_SIZE; i++) {
            page.add(directoryList.get(i));
        }
        return page;
    }

    // ------------------------------------------------------------------------------ synchronisation

    /**
     * Fetches the contact storage changes and the vCards, unless enterprise contacts are being fetched.
     */
    public synchronized void startSync() {
        // While setSyncWaiting is in force the sync only waits; otherwise it asks for the storage
        // changes since the last contact sync time.
        if (syncWaiting) {
            syncPending = true;
            return;
        }
        syncPending = false;
        HttpManager.getInstance().syncContactStorage(PreferenceUtil.getLastContactSync());
    }

    public synchronized void setSyncWaiting() {
        syncWaiting = true;
    }

    public void resumeSync() {
        boolean runPending;
        synchronized (this) {
            syncWaiting = false;
            runPending = syncPending;
        }
        // startSync runs outside the block and takes the lock itself.
        if (runPending) {
            startSync();
        }
    }

    public void registerObserver(ContentObserver observer) {
        favoritesObservable.registerObserver(observer);
    }

    public void unregisterObserver(ContentObserver observer) {
        // ContentObservable throws IllegalStateException for an observer that is not registered,
        // so unregistering twice is only logged.
        try {
            favoritesObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            Logger2.debug(TAG, "Favorites observer was not registered");
        }
    }

    public void registerContactObserver(ContentObserver observer) {
        contactsObservable.registerObserver(observer);
    }

    public void unregisterContactObserver(ContentObserver observer) {
        try {
            contactsObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            Logger2.debug(TAG, "Contact observer was not registered");
        }
    }

    public void notifyContactsChanged() {
        // Both observables are notified with selfChange false and no URI.
        favoritesObservable.dispatchChange(false, null);
        contactsObservable.dispatchChange(false, null);
    }

    // ------------------------------------------------------------------------------ vCards

    public VCardBean getVCardBean(String jid) {
        if (TextUtils.isEmpty(jid)) {
            return null;
        }
        DatabaseManager database = getDatabase();
        return database != null ? database.getVCard(jid) : null;
    }

    /**
     * Reads the fields of received vCards from their XML and stores them.
     */
    public void initializeVCards(List<VCardBean> vCards, boolean notify) {
        if (vCards == null) {
            return;
        }
        DatabaseManager database = getDatabase();
        for (VCardBean vCard : vCards) {
            if (vCard == null) {
                continue;
            }
            readVCardXml(vCard);
            if (database != null) {
                // blockingAwait waits for each save, so all vCards are stored before observers are
                // told; this blocks the calling thread.
                database.saveVCard(vCard).blockingAwait();
            }
        }
        if (notify) {
            notifyContactsChanged();
        }
    }

    private void readVCardXml(VCardBean vCard) {
        if (TextUtils.isEmpty(vCard.getVcard())) {
            return;
        }
        try {
            Element root = parseXml(vCard.getVcard());
            // The JID is taken from JABBERID only when the bean has none, and the contact id falls
            // back to the JID.
            if (TextUtils.isEmpty(vCard.getJid())) {
                vCard.setJid(childText(root, "JABBERID"));
            }
            if (TextUtils.isEmpty(vCard.getContactId())) {
                vCard.setContactId(vCard.getJid());
            }
            vCard.setChat(childText(root, "X-CHAT"));
            vCard.setConfCall(childText(root, "X-CONF-CALL"));
            vCard.setSipURI(childText(root, "X-SIP-URI"));
            vCard.setPlatformSelection(childText(root, "X-PLATFORM"));
            vCard.setWebexMeetingsUrl(childText(root, "X-WEBEX-MEETINGS-URL"));
            vCard.setWebexMeetingsSipUrl(childText(root, "X-WEBEX-MEETINGS-SIP-URL"));
            vCard.setProdId(childText(root, "PRODID"));
            Element photo = child(root, "PHOTO");
            // TYPE and BINVAL (the base64 image) are copied when a PHOTO element exists; a parse
            // error is logged and leaves the fields already set.
            if (photo != null) {
                vCard.setMimeType(childText(photo, "TYPE"));
                vCard.setAvatar(childText(photo, "BINVAL"));
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Unable to read vCard of " + vCard.getJid(), e);
        }
    }

    /**
     * Puts the own photo (PNG, or null to remove it) into the stored own vCard, which HttpManager.updateMyRoomVCard sends.
     */
    public void setOwnPhoto(byte[] png) {
        VCardBean own = getVCardBean(HttpManager.getInstance().getUserJid());
        if (own != null) {
            own.setMimeType(png != null ? "image/png" : null);
            // NO_WRAP keeps the base64 text on one line; nothing happens when no own vCard is
            // stored.
            own.setAvatar(png != null ? Base64.encodeToString(png, Base64.NO_WRAP) : null);
            getDatabase().saveVCard(own);
        }
    }

    /**
     * The vCard XML with the fields of the bean written into it (the other elements of the stored vCard kept).
     */
    public String buildVCardXml(VCardBean vCard) {
        if (vCard == null) {
            return null;
        }
        try {
            Document document;
            Element root;
            // Starting from the stored vCard keeps elements the bean does not know; without one a
            // new vCard root in the vcard-temp namespace is made.
            if (!TextUtils.isEmpty(vCard.getVcard())) {
                root = parseXml(vCard.getVcard());
                document = root.getOwnerDocument();
            } else {
                document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
                root = document.createElementNS("vcard-temp", "vCard");
                document.appendChild(root);
            }
            // setChildText removes the element of every empty field, so clearing a bean field
            // removes it from the vCard.
            setChildText(root, "JABBERID", vCard.getJid());
            setChildText(root, "X-CHAT", vCard.getChat());
            setChildText(root, "X-CONF-CALL", vCard.getConfCall());
            setChildText(root, "X-SIP-URI", vCard.getSipURI());
            setChildText(root, "X-PLATFORM", vCard.getPlatformSelection());
            setChildText(root, "X-WEBEX-MEETINGS-URL", vCard.getWebexMeetingsUrl());
            setChildText(root, "X-WEBEX-MEETINGS-SIP-URL", vCard.getWebexMeetingsSipUrl());
            setChildText(root, "PRODID", vCard.getProdId());
            Element photo = child(root, "PHOTO");
            // The PHOTO element exists only while there is an avatar; it is added or removed to
            // match.
            if (!TextUtils.isEmpty(vCard.getAvatar())) {
                if (photo == null) {
                    photo = document.createElement("PHOTO");
                    root.appendChild(photo);
                }
                setChildText(photo, "TYPE", vCard.getMimeType());
                setChildText(photo, "BINVAL", vCard.getAvatar());
            } else if (photo != null) {
                root.removeChild(photo);
            }
            // Serialized without an XML declaration; any error gives null.
            return serialize(document);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Unable to build vCard of " + vCard.getJid(), e);
            return null;
        }
    }

    // ------------------------------------------------------------------------------ contact storage

    /**
     * Reads the contact storage (base64 XML) received from the server.
     */
    public ContactListHolder parseContactStorage(String contactStorage) throws Exception {
        if (TextUtils.isEmpty(contactStorage)) {
            return null;
        }
        // The storage arrives base64 encoded; decoding with DEFAULT and reading as UTF-8 gives the
        // XML. The holder is not made current here: the caller passes it to applyContactStorage,
        // which also writes the kept XML to disk.
        String xml = new String(Base64.decode(contactStorage, Base64.DEFAULT), StandardCharsets.UTF_8);
        ContactListHolder holder = readStorageXml(xml);
        receivedStorageXml = xml;
        return holder;
    }

    /**
     * Makes the received contact storage the current one: kept locally and in the database.
     */
    public void applyContactStorage(ContactListHolder holder) {
        if (holder == null) {
            return;
        }
        // The swap happens under the lock copyStorage takes, so an edit copies either the old
        // storage or the new one whole.
        synchronized (this) {
            storage = holder;
        }
        if (receivedStorageXml != null) {
            // The XML goes to disk so loadStoredContactStorage finds it at the next start.
            Utils.saveContactStorage(receivedStorageXml.getBytes(StandardCharsets.UTF_8));
            receivedStorageXml = null;
        }
        DatabaseManager database = getDatabase();
        if (database != null) {
            database.saveContactStorage(holder);
        }
        // Drops the cached records of every storage contact so later lookups return the new
        // storage versions.
        for (org.belrito.iris.datamodel.db.Contact2 contact : storedContacts()) {
            removeContact(contact);
        }
    }

    private void loadStoredContactStorage() {
        try {
            byte[] stored = Utils.loadContactStorage();
            // A missing or empty file leaves storage null; a parse error is logged and also leaves
            // it null.
            if (stored != null && stored.length > 0) {
                storage = readStorageXml(new String(stored, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Unable to read the stored contact storage", e);
        }
    }

    private ContactListHolder readStorageXml(String xml) throws Exception {
        Element root = parseXml(xml);
        ContactListHolder holder = new ContactListHolder();
        List<org.belrito.iris.datamodel.db.Contact2> contacts = new ArrayList<>();
        List<Favorite> favorites = new ArrayList<>();
        List<Group> groups = new ArrayList<>();

        // getElementsByTagName matches at any depth, so contact, favorite and group elements are
        // found wherever they are nested.
        NodeList contactNodes = root.getElementsByTagName("contact");
        for (int i = 0; i < contactNodes.getLength(); i++) {
            contacts.add(readStorageContact((Element) contactNodes.item(i)));
        }
        NodeList favoriteNodes = root.getElementsByTagName("favorite");
        for (int i = 0; i < favoriteNodes.getLength(); i++) {
            Element favorite = (Element) favoriteNodes.item(i);
            // A missing or invalid sequence falls back to the element's position, so the third
            // favorite without one gets 2.
            favorites.add(new Favorite(favorite.getAttribute("contact_id"), parseInt(favorite.getAttribute("sequence"), i)));
        }
        NodeList groupNodes = root.getElementsByTagName("group");
        for (int i = 0; i < groupNodes.getLength(); i++) {
            Element groupElement = (Element) groupNodes.item(i);
            Group group = new Group(groupElement.getAttribute("id"), groupElement.getAttribute("name"),
                    parseInt(groupElement.getAttribute("sequence"), i));
            List<GroupMember> members = new ArrayList<>();
            NodeList memberNodes = groupElement.getElementsByTagName("member");
            for (int j = 0; j < memberNodes.getLength(); j++) {
                // Members are numbered by their position inside the group.
                members.add(new GroupMember(j, group.getGroupId(), ((Element) memberNodes.item(j)).getAttribute("contact_id")));
            }
            group.setGroupMembers(members);
            groups.add(group);
        }
        holder.setContacts(contacts);
        holder.setFavorites(favorites);
        holder.setGroups(groups);
        return holder;
    }

    private org.belrito.iris.datamodel.db.Contact2 readStorageContact(Element element) {
        String privateId = element.getAttribute("id");
        org.belrito.iris.datamodel.db.Contact2 contact = new org.belrito.iris.datamodel.db.Contact2();
        // The private id doubles as the contact id, and the record is typed private.
        contact.setContactId(privateId);
        contact.setPrivateId(privateId);
        contact.setType(TYPE_PRIVATE);
        contact.setLastUpdateStamp(element.getAttribute("timestamp"));
        contact.setDisplayName(childText(element, "display_name"));
        contact.setFirstname(childText(element, "first_name"));
        contact.setLastname(childText(element, "last_name"));
        contact.setEmailId(childText(element, "email"));
        List<ContactNumber> numbers = new ArrayList<>();
        NodeList comms = element.getElementsByTagName("communication");
        for (int i = 0; i < comms.getLength(); i++) {
            Element comm = (Element) comms.item(i);
            // Unknown labels give -1 and are dropped, as are empty addresses. A JID sets impId and
            // a BW user id sets userId, a later one replacing an earlier one, while only the first
            // work phone becomes the primary number.
            int type = communicationType(comm.getAttribute("type"));
            String address = comm.getTextContent() != null ? comm.getTextContent().trim() : null;
            if (type >= 0 && !TextUtils.isEmpty(address)) {
                addNumber(numbers, privateId, type, address);
                if (type == COMM_JID) {
                    contact.setImpId(address);
                } else if (type == COMM_BW_USERID) {
                    contact.setUserId(address);
                } else if (type == COMM_WORK && TextUtils.isEmpty(contact.getPrimaryNumber())) {
                    contact.setPrimaryNumber(address);
                }
            }
        }
        contact.setNumbers(numbers);
        ContactAddress address = new ContactAddress();
        address.setContactId(privateId);
        Element addressElement = child(element, "address");
        if (addressElement != null) {
            address.setStreet1(childText(addressElement, "street1"));
            address.setStreet2(childText(addressElement, "street2"));
            address.setCity(childText(addressElement, "city"));
            address.setState(childText(addressElement, "state"));
            address.setPostalCode(childText(addressElement, "postal_code"));
            address.setCountry(childText(addressElement, "country"));
        }
        contact.setContactAddress(address);
        ContactDetail detail = new ContactDetail();
        detail.setContactId(privateId);
        detail.setTitle(childText(element, "title"));
        detail.setDepartment(childText(element, "department"));
        contact.setContactDetail(detail);
        return contact;
    }

    /**
     * Maps the storage label of a communication to its type value; an unknown or null label gives
     * -1.
     */
    private static int communicationType(String label) {
        if (label == null) {
            return -1;
        }
        switch (label) {
            case "home_phone":
                return COMM_HOME;
            case "jid":
                return COMM_JID;
            case "work_phone":
                return COMM_WORK;
            case "conference_number":
                return COMM_CONFERENCE;
            case "extension_number":
                return COMM_EXTENSION;
            case "bw_userid":
                return COMM_BW_USERID;
            case "mobile_phone":
                return COMM_MOBILE;
            case "pager":
                return COMM_PAGER;
            default:
                return -1;
        }
    }

    /**
     * The contact elements of these contacts, as they are written inside the storage's contacts element.
     */
    public String buildContactStorageXml(List<org.belrito.iris.datamodel.db.Contact2> contacts) {
        // Returns the contact elements one after another, without the wrapper element, ready to be
        // placed inside a storage's contacts element; null on error.
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element wrapper = document.createElement("contacts");
            document.appendChild(wrapper);
            for (org.belrito.iris.datamodel.db.Contact2 contact : contacts) {
                wrapper.appendChild(writeStorageContact(document, contact));
            }
            StringBuilder xml = new StringBuilder();
            NodeList children = wrapper.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                xml.append(serializeNode(children.item(i)));
            }
            return xml.toString();
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Unable to build contact storage XML", e);
            return null;
        }
    }

    private Element writeStorageContact(Document document, org.belrito.iris.datamodel.db.Contact2 contact) {
        if (TextUtils.isEmpty(contact.getPrivateId())) {
            // A contact without a private id gets a new UUID, set on the contact itself, so group
            // members and favorites written later in the same document can refer to it.
            contact.setPrivateId(UUID.randomUUID().toString());
        }
        Element element = document.createElement("contact");
        element.setAttribute("id", contact.getPrivateId());
        // Every write stamps the current time, whether or not the contact changed.
        element.setAttribute("timestamp", String.valueOf(System.currentTimeMillis()));
        setChildText(element, "display_name", contact.getDisplayName());
        setChildText(element, "first_name", contact.getFirstname());
        setChildText(element, "last_name", contact.getLastname());
        setChildText(element, "email", contact.getEmailId());
        List<ContactNumber> numbers = readNumbers(contact);
        boolean hasJid = false;
        for (ContactNumber number : numbers) {
            // Numbers without a type, an address or a storage label are not written.
            if (number.getType() == null || TextUtils.isEmpty(number.getAddress()) || number.getTypeLabel() == null) {
                continue;
            }
            hasJid |= number.getType() == COMM_JID;
            Element comm = document.createElement("communication");
            comm.setAttribute("type", number.getTypeLabel());
            comm.setTextContent(number.getAddress());
            element.appendChild(comm);
        }
        // The impId is added as a jid communication when no JID number carried it, so reading the
        // storage back sets impId again.
        if (!hasJid && !TextUtils.isEmpty(contact.getImpId())) {
            Element comm = document.createElement("communication");
            comm.setAttribute("type", "jid");
            comm.setTextContent(contact.getImpId());
            element.appendChild(comm);
        }
        ContactAddress address = readAddress(contact);
        // The address element is written only when some field has content.
        if (address != null && address.hasContent()) {
            Element addressElement = document.createElement("address");
            setChildText(addressElement, "street1", address.getStreet1());
            setChildText(addressElement, "street2", address.getStreet2());
            setChildText(addressElement, "city", address.getCity());
            setChildText(addressElement, "state", address.getState());
            setChildText(addressElement, "postal_code", address.getPostalCode());
            setChildText(addressElement, "country", address.getCountry());
            element.appendChild(addressElement);
        }
        ContactDetail detail = readDetail(contact);
        if (detail != null) {
            setChildText(element, "title", detail.getTitle());
            setChildText(element, "department", detail.getDepartment());
        }
        return element;
    }

    private String buildStorageXml(ContactListHolder holder, long timestamp) throws Exception {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = document.createElement("contact_storage");
        // This timestamp is the one sent with the upload and saved as the last sync time.
        root.setAttribute("timestamp", String.valueOf(timestamp));
        document.appendChild(root);
        Element contacts = document.createElement("contacts");
        root.appendChild(contacts);
        // The contacts, favorites and groups sections are always written, empty when the holder
        // has none.
        if (holder.getContacts() != null) {
            for (org.belrito.iris.datamodel.db.Contact2 contact : holder.getContacts()) {
                contacts.appendChild(writeStorageContact(document, contact));
            }
        }
        Element favorites = document.createElement("favorites");
        root.appendChild(favorites);
        if (holder.getFavorites() != null) {
            for (Favorite favorite : holder.getFavorites()) {
                Element element = document.createElement("favorite");
                element.setAttribute("contact_id", favorite.getContactId());
                element.setAttribute("sequence", String.valueOf(favorite.getFavoriteSequence()));
                favorites.appendChild(element);
            }
        }
        Element groups = document.createElement("groups");
        root.appendChild(groups);
        if (holder.getGroups() != null) {
            for (Group group : holder.getGroups()) {
                Element element = document.createElement("group");
                element.setAttribute("id", group.getGroupId());
                // A null group name is written as an empty attribute.
                element.setAttribute("name", group.getGroupName() != null ? group.getGroupName() : "");
                element.setAttribute("sequence", String.valueOf(group.getGroupSequence()));
                for (GroupMember member : membersOf(group)) {
                    Element memberElement = document.createElement("member");
                    memberElement.setAttribute("contact_id", member.getContactPrivateId());
                    element.appendChild(memberElement);
                }
                groups.appendChild(element);
            }
        }
        return serialize(document);
    }

    /**
     * Stores a changed private contact in the contact storage (in the background); the listener hears 200 or 300.
     */
    public void saveContactInBackground(org.belrito.iris.datamodel.db.Contact2 contact, String phone, String storeXml, IndexListener listener) {
        // Queued on the same single-thread executor, so it runs after uploads queued before it.
        executor.execute(new ContactXmlTask(this, contact, phone, storeXml, listener));
    }

    /**
     * Uploads the changed contact storage; on success it becomes the current one.
     */
    private void storeContactStorage(final ContactListHolder holder, final IndexListener listener) {
        synchronized (this) {
            // Marked pending before the job is queued, so an edit made right after this call
            // copies this holder and not the older storage.
            pendingStorage = holder;
        }
        executor.execute(() -> {
            // 300 stays unless the server accepts the upload, which sets 200.
            int status = 300;
            try {
                long timestamp = System.currentTimeMillis();
                final String xml = buildStorageXml(holder, timestamp);
                final boolean[] success = {false};
                // The callback answers on another thread; the latch makes this job wait for it and
                // publishes success[0]. Without credentials or a ready service no request is sent
                // and the upload fails.
                final CountDownLatch answered = new CountDownLatch(1);
                if (HttpManager.getInstance().getCredentials() != null && HttpManager.getInstance().isServiceReady()) {
                    HttpManager.getInstance().setContactStorage(String.valueOf(timestamp), xml, new Callback<UMSResponse>() {
                        @Override
                        public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                            UMSResponse body = response.body();
                            success[0] = body != null && !body.isErrorResponse();
                            answered.countDown();
                        }

                        @Override
                        public void onFailure(Call<UMSResponse> call, Throwable t) {
                            Logger2.errorWithCause(TAG, t.getMessage(), t);
                            answered.countDown();
                        }
                    });
                    // After 60 seconds without an answer the job goes on and, with success still
                    // false, reports failure.
                    answered.await(60, TimeUnit.SECONDS);
                }
                if (success[0]) {
                    // The uploaded XML is treated like received storage: applyContactStorage makes
                    // the holder current and writes the XML to disk, the upload time becomes the
                    // last sync time and observers are told.
                    receivedStorageXml = xml;
                    applyContactStorage(holder);
                    PreferenceUtil.putUserLong("KEY_LAST_CONTACT_SYNC", timestamp);
                    notifyContactsChanged();
                    status = 200;
                }
            } catch (Exception e) {
                Logger2.errorWithCause(TAG, "Unable to store the contact storage", e);
            }
            synchronized (this) {
                // Clears the pending holder only if no later edit replaced it, so a later upload
                // stays the base for further edits.
                if (pendingStorage == holder) {
                    pendingStorage = null;
                }
            }
            if (listener != null) {
                // The listener is called on the executor thread with 200 or 300.
                listener.onIndexChanged(status);
            }
        });
    }

    private synchronized ContactListHolder copyStorage() {
        ContactListHolder copy = new ContactListHolder();
        // Builds on the pending upload when one exists, else on the current storage. Lists,
        // favorites and groups are new objects, so edits never touch the storage in use; the
        // contact objects are shared.
        ContactListHolder current = pendingStorage != null ? pendingStorage : storage;
        copy.setContacts(current != null && current.getContacts() != null
                ? new ArrayList<>(current.getContacts()) : new ArrayList<org.belrito.iris.datamodel.db.Contact2>());
        List<Favorite> favorites = new ArrayList<>();
        if (current != null && current.getFavorites() != null) {
            for (Favorite favorite : current.getFavorites()) {
                favorites.add(new Favorite(favorite.getContactId(), favorite.getFavoriteSequence()));
            }
        }
        copy.setFavorites(favorites);
        List<Group> groups = new ArrayList<>();
        if (current != null && current.getGroups() != null) {
            for (Group group : current.getGroups()) {
                Group groupCopy = new Group(group.getGroupId(), group.getGroupName(), group.getGroupSequence());
                groupCopy.setGroupMembers(new ArrayList<>(membersOf(group)));
                groups.add(groupCopy);
            }
        }
        copy.setGroups(groups);
        return copy;
    }

    private static List<GroupMember> membersOf(Group group) {
        try {
            // Like readNumbers: unreadable or null members give an empty list.
            List<GroupMember> members = group.getGroupMembers();
            return members != null ? members : new ArrayList<GroupMember>();
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * The private contact for this contact in the storage copy, added when there is none yet.
     */
    private org.belrito.iris.datamodel.db.Contact2 ensureStoredContact(ContactListHolder holder, org.belrito.iris.datamodel.db.Contact2 contact) {
        // Finds the storage contact by private id, then by IMP id or user id ignoring case. With
        // no match the given contact itself is added as a private contact, getting a new private
        // id and the private type.
        for (org.belrito.iris.datamodel.db.Contact2 stored : holder.getContacts()) {
            if ((!TextUtils.isEmpty(contact.getPrivateId()) && contact.getPrivateId().equals(stored.getPrivateId()))
                    || (!TextUtils.isEmpty(contact.getImpId()) && contact.getImpId().equalsIgnoreCase(stored.getImpId()))
                    || (!TextUtils.isEmpty(contact.getUserId()) && contact.getUserId().equalsIgnoreCase(stored.getUserId()))) {
                return stored;
            }
        }
        if (TextUtils.isEmpty(contact.getPrivateId())) {
            contact.setPrivateId(UUID.randomUUID().toString());
        }
        contact.setType(TYPE_PRIVATE);
        holder.getContacts().add(contact);
        return contact;
    }

    // ------------------------------------------------------------------------------ favorites

    public boolean isPrivateFavorite(String privateId) {
        if (TextUtils.isEmpty(privateId)) {
            return false;
        }
        // Checks the current storage only, not an edit still being uploaded.
        ContactListHolder holder = storage;
        if (holder == null || holder.getFavorites() == null) {
            return false;
        }
        for (Favorite favorite : holder.getFavorites()) {
            if (privateId.equals(favorite.getContactId())) {
                return true;
            }
        }
        return false;
    }

    public boolean isFavoriteContact(String impId) {
        if (TextUtils.isEmpty(impId)) {
            return false;
        }
        // Only a storage contact with this JID can be a favorite.
        org.belrito.iris.datamodel.db.Contact2 contact = getContactByJid(impId);
        return contact != null && isPrivateFavorite(contact.getPrivateId());
    }

    public boolean isFavoriteById(String id) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        // Any storage contact matching the id by user id, private id or contact id counts, if its
        // private id is a favorite.
        for (org.belrito.iris.datamodel.db.Contact2 contact : storedContacts()) {
            if (id.equalsIgnoreCase(contact.getUserId()) || id.equalsIgnoreCase(contact.getPrivateId())
                    || id.equalsIgnoreCase(contact.getContactId())) {
                if (isPrivateFavorite(contact.getPrivateId())) {
                    return true;
                }
            }
        }
        return false;
    }

    public void updateFavoriteAsync(Contact2 contactInfo, boolean favorite, IndexListener listener) {
        ContactListHolder holder = copyStorage();
        // The contact is first made a storage contact, since favorites refer to private ids.
        org.belrito.iris.datamodel.db.Contact2 contact = ensureStoredContact(holder, toContactEntity(contactInfo));
        List<Favorite> favorites = holder.getFavorites();
        // Removes every entry of the contact first, so repeated calls never add duplicates; a new
        // favorite goes last with sequence equal to the list size. Example: with three favorites,
        // the added one gets sequence 3.
        Iterator<Favorite> it = favorites.iterator();
        while (it.hasNext()) {
            if (contact.getPrivateId().equals(it.next().getContactId())) {
                it.remove();
            }
        }
        if (favorite) {
            favorites.add(new Favorite(contact.getPrivateId(), favorites.size()));
        }
        storeContactStorage(holder, listener);
    }

    public void loadFavorites(final ListConsumer<org.belrito.iris.datamodel.db.Contact2> consumer) {
        executor.execute(() -> {
            List<org.belrito.iris.datamodel.db.Contact2> result = new ArrayList<>();
            ContactListHolder holder = storage;
            if (holder != null && holder.getFavorites() != null) {
                List<Favorite> favorites = new ArrayList<>(holder.getFavorites());
                // Sorted by sequence, a missing sequence counting as 0. Ids that no lookup
                // resolves are left out, and the consumer is called on the executor thread.
                Collections.sort(favorites, new Comparator<Favorite>() {
                    @Override
                    public int compare(Favorite lhs, Favorite rhs) {
                        int l = lhs.getFavoriteSequence() != null ? lhs.getFavoriteSequence() : 0;
                        int r = rhs.getFavoriteSequence() != null ? rhs.getFavoriteSequence() : 0;
                        return l - r;
                    }
                });
                for (Favorite favorite : favorites) {
                    org.belrito.iris.datamodel.db.Contact2 contact = getContact(favorite.getContactId());
                    if (contact != null) {
                        result.add(contact);
                    }
                }
            }
            consumer.accept(result);
        });
    }

    // ------------------------------------------------------------------------------ groups

    public List<Group> getGroupsByPrivateId(String privateId) {
        ArrayList<Group> result = new ArrayList<>();
        ContactListHolder holder = storage;
        // Groups of the current storage that list this private id; each group appears once.
        if (TextUtils.isEmpty(privateId) || holder == null || holder.getGroups() == null) {
            return result;
        }
        for (Group group : holder.getGroups()) {
            for (GroupMember member : membersOf(group)) {
                if (privateId.equals(member.getContactPrivateId())) {
                    result.add(group);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The groups as the database holds them (their members resolve to the stored contacts).
     */
    private List<Group> readGroups() {
        // Prefers the database, whose groups resolve members to stored contacts; without a
        // database result the storage groups are used. Returns a copy.
        DatabaseManager database = getDatabase();
        List<Group> groups = database != null ? database.getGroups() : null;
        if (groups == null) {
            ContactListHolder holder = storage;
            groups = holder != null && holder.getGroups() != null ? holder.getGroups() : new ArrayList<Group>();
        }
        return new ArrayList<>(groups);
    }

    public void loadGroupsAsync(final ListConsumer<Group> consumer) {
        // Runs on the executor, so the consumer is called on that thread after any job queued
        // before.
        executor.execute(() -> consumer.accept(readGroups()));
    }

    public void loadGroupContactsAsync(final String groupId, final ListConsumer<Group> consumer) {
        executor.execute(() -> {
            List<Group> result = new ArrayList<>();
            for (Group group : readGroups()) {
                if (group.getGroupId() != null && group.getGroupId().equals(groupId)) {
                    result.add(group);
                }
            }
            consumer.accept(result);
        });
    }

    public void addGroup(String groupName, IndexListener listener) {
        ContactListHolder holder = copyStorage();
        // A new group gets a UUID id, the next sequence (the number of groups) and no members.
        Group group = new Group(UUID.randomUUID().toString(), groupName, holder.getGroups().size());
        group.setGroupMembers(new ArrayList<GroupMember>());
        holder.getGroups().add(group);
        storeContactStorage(holder, listener);
    }

    public void renameGroup(String groupName, String groupId, IndexListener listener) {
        ContactListHolder holder = copyStorage();
        Group group = findGroup(holder, groupId);
        // An unknown group id reports 300 at once on the caller's thread and uploads nothing.
        if (group == null) {
            listener.onIndexChanged(300);
            return;
        }
        group.setGroupName(groupName);
        storeContactStorage(holder, listener);
    }

    public void deleteGroup(String groupId, IndexListener listener) {
        ContactListHolder holder = copyStorage();
        Group group = findGroup(holder, groupId);
        if (group == null) {
            listener.onIndexChanged(300);
            return;
        }
        // Removing the group drops its member list; the contacts themselves stay in the storage.
        holder.getGroups().remove(group);
        storeContactStorage(holder, listener);
    }

    public void replaceGroupMembers(String groupId, Collection<org.belrito.iris.datamodel.db.Contact2> contacts, IndexListener listener) {
        ContactListHolder holder = copyStorage();
        Group group = findGroup(holder, groupId);
        if (group == null) {
            listener.onIndexChanged(300);
            return;
        }
        // Replaces the whole member list: each contact becomes a storage contact, added when new,
        // and members are numbered from 0 in the given order.
        List<GroupMember> members = new ArrayList<>();
        for (org.belrito.iris.datamodel.db.Contact2 contact : contacts) {
            org.belrito.iris.datamodel.db.Contact2 stored = ensureStoredContact(holder, contact);
            members.add(new GroupMember(members.size(), groupId, stored.getPrivateId()));
        }
        group.setGroupMembers(members);
        storeContactStorage(holder, listener);
    }

    public void updateContactGroups(Contact2 contactInfo, List<Group> selectedGroups, IndexListener listener) {
        ContactListHolder holder = copyStorage();
        // A storage contact with the IMP id is used when there is one, else the directory contact
        // is converted and added.
        org.belrito.iris.datamodel.db.Contact2 contact = getContactByJid(contactInfo.getImpId());
        contact = ensureStoredContact(holder, contact != null ? contact : toContactEntity(contactInfo));
        String privateId = contact.getPrivateId();
        // Example: groups A, B and C, the contact in A and B, selected B and C: it leaves A, stays
        // in B and is added to C. Groups are matched by id.
        for (Group group : holder.getGroups()) {
            boolean selected = false;
            for (Group selectedGroup : selectedGroups) {
                if (group.getGroupId().equals(selectedGroup.getGroupId())) {
                    selected = true;
                    break;
                }
            }
            List<GroupMember> members = new ArrayList<>();
            boolean member = false;
            for (GroupMember groupMember : membersOf(group)) {
                if (privateId.equals(groupMember.getContactPrivateId())) {
                    member = true;
                    if (!selected) {
                        continue;
                    }
                }
                members.add(groupMember);
            }
            if (selected && !member) {
                members.add(new GroupMember(members.size(), group.getGroupId(), privateId));
            }
            group.setGroupMembers(members);
        }
        storeContactStorage(holder, listener);
    }

    private static Group findGroup(ContactListHolder holder, String groupId) {
        for (Group group : holder.getGroups()) {
            // Compares ids exactly; null when none matches.
            if (group.getGroupId() != null && group.getGroupId().equals(groupId)) {
                return group;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------ XML helpers

    private static Element parseXml(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Parsing without namespaces keeps node names as written, which child compares ignoring
        // case.
        factory.setNamespaceAware(false);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return document.getDocumentElement();
    }

    private static Element child(Element parent, String name) {
        // Looks at direct children only and returns the first whose name matches ignoring case, so
        // PHOTO also finds photo.
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && name.equalsIgnoreCase(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    private static String childText(Element parent, String name) {
        Element element = child(parent, name);
        if (element == null) {
            return null;
        }
        String text = element.getTextContent();
        // Trimmed text, or null when the element is missing.
        return text != null ? text.trim() : null;
    }

    private static void setChildText(Element parent, String name, String value) {
        Element element = child(parent, name);
        // An empty or null value removes the element; otherwise the element is created at the end
        // when missing and its text replaced.
        if (TextUtils.isEmpty(value)) {
            if (element != null) {
                parent.removeChild(element);
            }
            return;
        }
        if (element == null) {
            element = parent.getOwnerDocument().createElement(name);
            parent.appendChild(element);
        }
        element.setTextContent(value);
    }

    private static String serialize(Document document) throws Exception {
        return serializeNode(document);
    }

    private static String serializeNode(Node node) throws Exception {
        // A new Transformer per call; the output has no XML declaration.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    private static int parseInt(String value, int fallback) {
        try {
            // A null, empty or non-numeric value gives the fallback: abc with fallback 2 gives 2.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return fallback;
        }
    }
}
