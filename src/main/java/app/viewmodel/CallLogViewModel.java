/*
 * Builds the call history for the UI and fills in a display name, photo key and initials for each
 * caller number. getCallLogs runs resolveContacts on a background executor. It tries the address
 * book, cached bridge contacts, local contact lookup and the log's own name, then stores results
 * with putCallerInfo. Numbers still unmatched go to resolveUnknownNumbers. This happens directly
 * when the user is logged in, or through loginAndResolve once credentials arrive. That lookup
 * queries the directory on an IO thread and caches matches on the main thread. It then dispatches
 * a contacts-change notification.
 */
package app.viewmodel;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.contacts.CallHistoryManager;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.contacts.UserProfileManager;
import app.directory.HttpManager;
import app.log.Logger2;
import app.xsi.service.ServerCredentials;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import com.belrito.ucaas.beta.R;

import java.util.HashMap;
import java.util.List;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.CallLogEntry;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.ContactNumber;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.Utils;

public class CallLogViewModel extends ViewModel {

    /**
     * Holds the running directory lookup. resolveUnknownNumbers disposes it before starting a new
     * one, so only one lookup is active per view model.
     */
    private DisposableObserver disposable;
    /**
     * Written from the background thread with postValue, and every getCallLogs call returns this
     * same instance.
     */
    private MutableLiveData<List<CallLogEntry>> callLogs = new MutableLiveData<>();

    /**
     * Must run off the main thread. Entries whose number already has caller info are skipped
     * entirely, so repeated passes only do work for numbers not yet resolved.
     */
    private void resolveContacts() {

        // Maps each unresolved number to the entry's display name, or "" when the entry has none.
        // The key set also stops a number that appears in several log entries from being queued
        // twice.
        HashMap<String, String> contactDetails = new HashMap<>();


        List<CallLogEntry> callLogsList = CallHistoryManager.getInstance().getCallLogs();

        if (callLogsList != null) {

            for (CallLogEntry entry : callLogsList) {

                String displayName = null;
                String photoUri = null;
                String initials = null;
                String impId = null;

                // Separators are stripped only from phone numbers, so "555-010 2000" becomes
                // "5550102000" and matches the caller-info key; other identifiers are used as they
                // are.
                String number = entry.getDisplayNumber();
                if (Utils.isPhoneNumber(number)) {
                    number = PhoneNumberUtils.stripSeparators(number);
                }
                // An entry without a number can't be keyed in the caller cache, so it is skipped.
                if (TextUtils.isEmpty(number)) continue;

                // Check if this log entry already has caller info

                if (!CallHistoryManager.getInstance().hasCallerInfo(number)) {

                    // First do a lookup in the user's address book.

                    List<Contact2> contactList;
                    // Phone numbers search the address book by number and anything else by contact
                    // id. The entry's display name then narrows the candidates to one contact.
                    if (Utils.isPhoneNumber(number)) {
                       contactList = ContactsManager.getInstance().getContactsByNumber(number);
                    }else {
                        contactList = ContactsManager.getInstance().getContactsById(number);
                    }
                    Contact2 contact = ContactsManager.getInstance().filterCallLogResults(contactList, entry.getDisplayName());

                    if (contact != null && contact.getNumbers() != null) {
                        // check if the contact number is a bridge (number type 3)
                        for (ContactNumber contactNumber : contact.getNumbers()) {
                            // The for-each reads contact.getNumbers() once before it starts.
                            // Setting contact to null below therefore does not end the loop, and a
                            // later matching bridge number can still set a cached contact.
                            if (contactNumber.getType() == 3) {
                                if (number.equalsIgnoreCase(contactNumber.getAddress())) {
                                    // look in cached contacts to see if bridge is already cached
                                    app.xsi.contact.Contact2 cachedContact = UserProfileManager.getInstance().getCachedBridgeNumber(number, true);
                                    // When no cached bridge contact exists, the address-book match
                                    // is dropped. The number then falls through to the unresolved
                                    // map and the directory lookup.
                                    if (cachedContact != null) {
                                        // use xsi cached contact to build a contact object
                                        contact = ContactsManager.getInstance().toContactEntity(cachedContact);
                                        // Stops at the first cached bridge so the replacement
                                        // contact is not reset by later numbers in the list.
                                        break;
                                    }
                                    // did not find the contact in the cache
                                    contact = null;
                                }
                            }
                        }
                    }

                    if (contact != null) {
                        displayName = Utils.getContactDisplayNameSimple(contact);
                        impId = contact.getImpId(); // use this to refresh contact if needed;
                        // photoUri carries the impId here, not an image URI. The local lookup
                        // below can replace it, but only when the display name came out empty.
                        photoUri = impId;
                        initials = Utils.getInitialsForContact(contact);

                        if (!TextUtils.isEmpty(impId)) {
                            // check if the vCard for the impId is cached
                            DatabaseManager dbManager = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
                            if (dbManager != null) {
                                // A missing vCard schedules a refresh. When the database is
                                // unavailable, nothing is scheduled.
                                if (dbManager.getVCard(impId) == null) {
                                    // schedule a refresh of the contact
                                    HttpManager.getInstance().scheduleContactRefresh(impId);
                                }
                            }
                        }
                    }

                    // A number is queued for the directory only when it has no address-book match,
                    // is not already queued and is not marked pending. A number is marked pending
                    // after an earlier directory lookup found nothing, so such numbers are not
                    // retried here.
                    if (contact == null && !contactDetails.containsKey(number)
                            && !ContactsManager.getInstance().getPendingNumbers().contains(number)) {
                        String userId = TextUtils.isEmpty(entry.getDisplayName()) ? "" : entry.getDisplayName();
                        contactDetails.put(number, userId);
                    }

                    if (TextUtils.isEmpty(displayName)) {
                        // Try to find the display name based on phone number

                        ContactLookup.CachedContact cachedContact = null;
                        // Make sure that call log even has a number to query.
                        if (number.length() > 4 && Utils.isPhoneNumber(number)) {
                            // Local lookup needs a phone number longer than four characters, so a
                            // short extension such as "2001" skips it. A hit counts only when it
                            // carries a contact id.
                            cachedContact = ContactLookup.getInstance().lookupContact(number);
                        }

                        if (cachedContact != null && cachedContact.getContactId() != null) {
                            // Found the display name in the local contact list
                            displayName = cachedContact.getDisplayName();
                            photoUri = cachedContact.getPhotoUri();
                        }
                    }

                    if (TextUtils.isEmpty(displayName)) {
                        // The last source for the name is the one recorded in the call log entry
                        // itself.
                        displayName = entry.getDisplayName();
                    }

                    // If we don't have a usable display name, use the number if it is one.

                    if (TextUtils.isEmpty(displayName)
                            || "Unavailable".equalsIgnoreCase(displayName)
                            || "Unknown".equalsIgnoreCase(displayName)
                            || "Anonymous".equalsIgnoreCase(displayName)
                            || "Private".equalsIgnoreCase(displayName)) {
                        // Use number instead
                        if (Utils.isPhoneNumber(number)) {
                            // Placeholder names such as "Anonymous" are replaced by the number
                            // only when it is a phone number. For other identifiers the
                            // placeholder stays, and getCallerNameOrPlaceholder decides the final
                            // text.
                            displayName = number;
                            initials = Utils.getInitialLetter(number);
                        }
                    }

                    // Get display name with a fall back name

                    displayName = Utils.getCallerNameOrPlaceholder(displayName);

                    // Get initials from name

                    if (TextUtils.isEmpty(initials)) {
                        // Initials already taken from the contact or the number win; otherwise
                        // they are derived from the final display name.
                        initials = Utils.getNameInitials(displayName, null);
                    }

                    if (!TextUtils.isEmpty(displayName)) {
                        // Caller info is stored only with a non-empty name, so a number without
                        // one is processed again on the next pass.
                        CallHistoryManager.getInstance().putCallerInfo(number, displayName, photoUri, initials);
                    }
                }
            }
            // When not logged in, credentials are fetched and loginAndResolve stores them and runs
            // the directory lookup, even for an empty map; errors from the credentials stream are
            // only logged. When logged in, the lookup runs only if something is unresolved.
            if (!UserProfileManager.getInstance().isLoggedIn()) {
                //login to XSI
                IrisApp irisApp = (IrisApp) Utils.getContext();

                irisApp.getAppController().getCredentialsObservable()
                        .flatMap(serverCredentials -> loginAndResolve(contactDetails, serverCredentials))
                        .subscribeOn(irisApp.getAppController().getBackgroundScheduler())
                        .subscribe(o -> {
                        }, throwable ->
                                Logger2.verbose("CallLogViewModel", "Either username or password is empty,so launching the LoginActivity"));
            } else if (!contactDetails.isEmpty()) {
                resolveUnknownNumbers(contactDetails);
            }
        }
        // This posts outside the null check, so a null history reaches observers as null. The list
        // is posted while the directory lookup may still be filling in caller info.
        callLogs.postValue(callLogsList);
    }


        /**
         * Credentials are stored before resolving so that resolveUnknownNumbers runs with them.
         * Null credentials skip both steps. It returns a single TRUE either way, so the chain
         * completes.
         */
        private ObservableSource loginAndResolve(final HashMap<String, String> unresolvedNumberMap, ServerCredentials serverCredentials) throws Exception {
        if (serverCredentials != null) {
            UserProfileManager.getInstance().setLoginCredentials(serverCredentials);
            resolveUnknownNumbers(unresolvedNumberMap);
        }
        return Observable.just(Boolean.TRUE);
    }

    /**
     * Has no effect when nothing is running or the lookup has already finished.
     */
    public void dispose() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    /**
     * Each call starts a new resolveContacts pass on the shared executor and returns at once.
     * Results arrive later through postValue.
     */
    public MutableLiveData<List<CallLogEntry>> getCallLogs() {
        Utils.getExecutor().execute(() -> resolveContacts());
        return callLogs;
    }

    /**
     * Each map entry is looked up on an IO thread and turned into a (contact, number) pair. Only
     * pairs that have a contact pass the filter and reach onNext on the main thread.
     */
    public void resolveUnknownNumbers(HashMap<String, String> contactDetails) {
        // Cancels any earlier lookup so its results stop arriving once this one starts.
        dispose();

        this.disposable = Observable.fromIterable(contactDetails.entrySet())
                .flatMap(entry -> {
                    String number;
                    List contactList;
                    number = entry.getKey();
                    // For a phone number, a cached bridge contact means no directory query is
                    // made, and filterCallLogContactInfo receives a null list. Non-phone keys are
                    // searched by impId.
                    if (Utils.isPhoneNumber(number)) {
                        app.xsi.contact.Contact2 cachedContact = UserProfileManager.getInstance().getCachedBridgeNumber(number,false);
                        if (cachedContact == null){
                            contactList = UserProfileManager.getInstance().getDirectoryContacts(number);
                        } else {
                            contactList = null;
                        }
                    } else {
                        contactList = UserProfileManager.getInstance().getDirectoryContactsByImpId(number);
                    }
                    // The map value, which is the name from the call log, picks one contact among
                    // the directory results.
                    app.xsi.contact.Contact2 xsiContact = ContactsManager.getInstance().filterCallLogContactInfo(contactList, entry.getValue());
                    Contact2 contact2 = null;
                    if (xsiContact != null) {
                        // cache bridge number for contact
                        UserProfileManager.getInstance().cacheBridgeForContact(xsiContact);

                        // found the contact details and wrapping it to contact2 object
                        contact2 = ContactsManager.getInstance().toContactEntity(xsiContact);
                    } else {
                        // contact not found, remember the number as pending
                        ContactsManager.getInstance().addPendingNumber(number);
                    }
                    // A null contact is still emitted after the number has been marked pending;
                    // the filter below then drops it.
                    return Observable.just(new Pair<>(contact2, number));
                }).filter(
                        contactNumMapdata -> {
                            final Contact2 contact = contactNumMapdata.first;
                            return contact != null;
                        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<Pair<Contact2, String>>() {
                    @Override
                    public void onNext(Pair<Contact2, String> contactNumMapdata) {
                        Contact2 contact = contactNumMapdata.first;
                        String number = contactNumMapdata.second;

                        Logger2.debug("CallLogViewModel", "Found the contact for " + number);
                        // Update contact Mappings
                        ContactsManager.getInstance().cacheContact(contact, number);
                        // The number is mapped to the contact and the contact is marked used
                        // before caller info is written.
                        ContactsManager.getInstance().markContactUsed(contact);

                        String displayName = Utils.getContactDisplayNameSimple(contact);
                        String impId = contact.getImpId(); // use this to refresh contact if needed;
                        String initials = Utils.getInitialsForContact(contact);

                        if (!TextUtils.isEmpty(impId)) {
                            // Unlike resolveContacts, this schedules a refresh for every found
                            // impId without checking for a cached vCard.
                            HttpManager.getInstance().scheduleContactRefresh(impId);
                        }

                        if (!TextUtils.isEmpty(displayName)) {
                            // The impId fills the photoUri slot here as well, matching what
                            // resolveContacts stores.
                            CallHistoryManager.getInstance().putCallerInfo(number, displayName, impId, initials);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An error ends the stream, so onComplete and its contacts-change
                        // notification don't run.
                        Logger2.debug("CallLogViewModel", "onError" + throwable.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        Logger2.debug("CallLogViewModel", "onComplete");
                        // Posts to the main looper and dispatches a change on the contacts-update
                        // URI, so that URI's observers learn that caller info changed. Nothing is
                        // dispatched when the database is unavailable.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            DatabaseManager dbManager = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
                            if (dbManager != null) {
                                dbManager.dispatchChange(false, Uri.parse(Utils.getContext().getString(R.string.contactsupdate)));
                            }
                        });
                    }
                });
    }
}
