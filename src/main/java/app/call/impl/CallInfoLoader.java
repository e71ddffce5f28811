/*
 * Resolves the caller's name for a call. It keeps a static cache of CallInfo records keyed by the
 * call's number and asks CallingModuleManager to search the contacts for that number.
 * requestCallInfo normalizes the number, skips empty and emergency numbers, fetches or creates the
 * cached CallInfo, and starts a lookup. The lookup's onDirectoriesReceived callback passes the
 * first match's display, first and last name to the CallInfoUpdateListener. CallInfo holds a
 * search state and the directory types still pending, so a search can tell when every directory
 * has answered. Each static cache helper is synchronized on the class.
 */
package app.call.impl;

import app.call.session.CallInfoRequester;
import app.log.Logger2;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import app.contacts.ContactsManager;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallInfoUpdateListener;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.xsilibrary.core.DirectoryType;

import rest.error.ApiException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.belrito.iris.util.Utils;

/**
 * Helper class to look up the contact info of a call. ContactListener is used to
 * retrieve the remote contact info asynchronously.
 *
 *
 */
public class CallInfoLoader implements CallInfoRequester {
    
    public static class CallInfo {
        
        /**
         * The constructor does not set count, so it starts at 0 and hasZeroCount is true until
         * setCount is called.
         */
        private int count;
        private String phoneNumber;
        private String remoteDisplayName;   
        private String[] alternativeUris;
        private ArrayList<DirectoryType> directoryTypes;
	    /**
	     * Search states that isSearchState checks against; searchState starts at 0, which matches
	     * none of them until setSearchState is called.
	     */
	    public static int SEARCH_HUNT_GROUP = 1;
	    public static int SEARCH_LOCAL_CACHE = 2;
	    public static int SEARCH_NATIVE = 3;
	    public static int SEARCH_CALL_OBJECT = 4;
	    public static int SEARCH_ANONYMOUS = 5;
	    public static int SEARCH_ENTERPRISE_DONE = 6;
	    public static int SEARCH_ENTERPRISE_PENDING = 7;
        private int searchState;
        
        public CallInfo(String phoneNumber, String remoteDisplayName, String[] alternativeUris) {
            super();
            
            this.alternativeUris = alternativeUris;
            this.phoneNumber = phoneNumber;
            this.remoteDisplayName = remoteDisplayName;
        }
        
        public String[] getAlternativeUris() {
        	return alternativeUris;
        }

        public int getCount() {
            return count;
        }


        public String getPhoneNumber() {
            return phoneNumber;
        }
        
        public String getRemoteDisplayName() {
            return remoteDisplayName;
        }
        
        public boolean hasZeroCount() {
            return (count==0);
        }

	    /**
	     * Removes the given directory types from the pending ones and
	     * returns true when none are left.
	     */
	    public boolean removeSearchedDirectoryTypes(List<DirectoryType> directoryTypes) {
		    if (this.directoryTypes != null) {
			    // For example, with pending [A, B], passing [A] leaves [B] and returns false; a
			    // later call with [B] empties the list and returns true. Without an earlier
			    // setDirectoryTypes the result is always false.
			    for (DirectoryType dirType : directoryTypes) {
				    if (this.directoryTypes.contains(dirType)) {
					    this.directoryTypes.remove(dirType);
				    }
			    }
			    if (this.directoryTypes.size() == 0) {
				    return true;
			    }
		    }
		    return false;
        }

	    public boolean isSearchState(int searchState) {
		    return this.searchState == searchState;
	    }

	    public void setAlternativeUris(String[] alternativeUris) {
            this.alternativeUris = alternativeUris;
        }
              
        public void setCount(int count) {
            this.count = count;
        }
          
        public void setRemoteDisplayName(String displayName) {
            remoteDisplayName = displayName;
        }

	    public void setDirectoryTypes(List<DirectoryType> directoryTypes) {
		    // The list is copied, so the removals above never change the caller's list.
		    this.directoryTypes = new ArrayList<DirectoryType>(directoryTypes);
	    }

	    public void setSearchState(int searchState) {
		    this.searchState = searchState;
	    }
    }
 
    private static Hashtable<String, CallInfo> callInfoCache = new Hashtable<String, CallInfo>();
    
    public static synchronized void clearCache() {

        if (callInfoCache != null) {
            callInfoCache.clear();
        }
    }
    
    public static synchronized CallInfo getOrCreateCallInfo(String key, String[] alternativeUris, String displayName) {

        CallInfo callInfo = null;
        
        if(callInfoCache.containsKey(key)) {
              
        	callInfo = callInfoCache.get(key);
	        // When the cached entry had no URIs or no name and this call supplies one,
	        // removeNumber is called for the key before the entry is updated.
	        if (((callInfo.getAlternativeUris() == null && alternativeUris != null) || (callInfo.getRemoteDisplayName() == null && displayName != null))) {
		        ContactsManager.getInstance().removeNumber(key);
	        }
	       
	        // Refresh the cached entry with the latest display name and URIs.
	        callInfo.setRemoteDisplayName(displayName);
	        // Both fields are overwritten even with null, so a later call without a name clears
	        // the stored one.
	        callInfo.setAlternativeUris(alternativeUris);
        } 
        else {    
            callInfo = new CallInfo(key, displayName, alternativeUris);
            // New entries are stored under the key, so later calls for the same number reuse this
            // CallInfo.
            callInfoCache.put(key, callInfo);            
        }
        return callInfo;
    }
    
    public static synchronized CallInfo getCallInfo(String key) {
        if (callInfoCache != null) {
            return callInfoCache.get(key);
        }
        else {
            return null;
        }
    }

    public static synchronized void removeCallInfo(String key) {
        if (callInfoCache != null) {
            callInfoCache.remove(key);
        }
    }
 
    private static final String TAG="CallInfoLoader";
    
    @Override
    public void requestCallInfo(String phoneNumber, final String remoteDisplayName, String[] alternativeUris, final CallInfoUpdateListener listener) {
        Logger2.debug(TAG, "phone number "+phoneNumber);
        String number = phoneNumber;
        // Separators are stripped only from strings that Utils recognizes as phone numbers; any
        // other string is checked as given.
        if (Utils.isPhoneNumber(phoneNumber)) {
            number = PhoneNumberUtils.stripSeparators(phoneNumber);
        }
        
        if(TextUtils.isEmpty(number)) {
            return;
        }  
        CallController controller = (CallController) CallingModuleManager.getInstance().getCallController();
        // Emergency numbers get no lookup and no listener callback.
        if (controller.getUCConfiguration().isEmergencyNumber(number)) {
            return;
        }
        // The cache key is phoneNumber as passed, not the stripped number, so 555-0100 and 5550100
        // get separate entries.
        final CallInfo callInfo =  getOrCreateCallInfo(phoneNumber, alternativeUris, remoteDisplayName);
        
		CallingModuleManager.getInstance().lookUpContact(callInfo, new ContactListener() {

			@Override
			public void onSearchResult(ApiException errorStatus) {
			}

			@Override
			public void onContactsReceived(ArrayList<Contact2> contactsList, String matchedString, DirectoryType matchedDirectoryType, int totalRecords) {

			}

			@Override
			public void onDirectoriesReceived(
					ArrayList<Contact2> contactsList,
					List<DirectoryType> searchForDirectories, String searchString) {
                String first = null, last = null, displayName = null;

                // Only the first contact is used; if the list is empty or that entry is null, the
                // listener is still called with all three names null.
                if (null != contactsList && contactsList.size() > 0) {
                	Contact2 contactInfo = contactsList.get(0);
                    if (contactInfo != null) {
                        displayName = contactInfo.getName();
                        first  = contactInfo.getFirstName();
                        last  = contactInfo.getLastName();
                    } else {
                        Logger2.debug(TAG,"contact Info is null for number : "+ searchString);
                    }
                } else {
                	Logger2.debug(TAG,"Unable to find Contact Info for search string : "+ searchString);
                }
                Logger2.debug(TAG,"DisplayName: "+ displayName + " FirstName : "+first + " LastName: "+last);
                listener.onCallInfoUpdated(displayName, first, last);
			}

		},true);
        
        
    }


}
