package com.cisco.uc;

import android.os.Handler;
import android.os.Looper;

/*
 * Class that manages searches.
 */

public class SearchHelper {
    
    /**
     * Nothing to set up on the Java side. m_handle is not touched by this class's Java code.
     */
    public SearchHelper() {
    }
    
    /**
     * Search field codes run 0 to 7. The scope codes below reuse 1 to 4 in a different order, so
     * CONVERSATIONS equals CONTACT_EMAIL numerically.
     */
    public static final int CONTACT_DISPLAYNAME             =   0;
    public static final int CONTACT_EMAIL                   =   1;
    public static final int CONVERSATIONS_TITLE             =   2;
    public static final int CONVERSATIONS_PARTICIPANT       =   3;
    public static final int MESSAGE_CONTENT                 =   4;
    public static final int MESSAGE_CONTENT_WITH_FILES      =   5;
    public static final int DEVICE_NAME                     =   6;
    public static final int UNKNOWN                         =   7;
    public static final int CONVERSATIONS                 =   1;
    public static final int MESSAGES                      =   2; 
    public static final int CONTACTS                      =   4;
    public static final int ATTACHMENTS                   =   3;

    /**
     * Call back when search is completed
     */
    public interface SearchComplete {
        /**
         * 
         * @param searchString                    The search token of this search
         * @param results                       The search results
         * @param isSearchFinished              True if the search is finished
         * @param isMoreResultsAvailable        True if there are more results and more can be fetched
         */
        public void     searchCallback(String searchString, final SearchResult[] results, boolean isSearchFinished, boolean isMoreResultsAvailable);
    }
    
    /**
     * Start a search
     * @param type                              Specify the category of the search @see SearchHelper
     * @param searchFilter                      Filter for the search 
     * @param maxNumberOfResults                Maximum number of results per page @see SearchComplete
     * @param isRemote                          Indicate if the results are from the server or local
     * @param completeCallback                  The callback to be called with the results
     * @param looper                            The looper context for the complete call back
     * @return                                  A search id which is used to continously fetch results
     */
    public String 	search(int type, String searchFilter, int maxNumberOfResults, boolean isRemote, final SearchComplete completeCallback, final Looper looper)
	{
		// The native callback is wrapped so results reach the caller on the given looper. The
		// arguments are passed through by position.
		return searchNative(type, searchFilter, maxNumberOfResults, isRemote, new SearchComplete() 
		{
			public void searchCallback(final String searchId, final SearchResult[] results, final boolean isSearchFinished, final boolean hasMoreResults) 
			{
				Runnable runnable = new Runnable() 
				{
					public void run() 
					{
						completeCallback.searchCallback(searchId, results, isSearchFinished, hasMoreResults);
					}
				};
				
				// With a looper, delivery is queued on that looper's thread. Without one, the
				// caller's callback runs synchronously on whichever thread invoked the wrapper.
				if (looper != null)
				{
					(new Handler(looper)).post(runnable);
				}
				else
				{
					runnable.run();
				}
			}
		});
	}
    
    /**
     * Continue fetching the results from the server
     * @param searchString      The search token 
     * @param maxResults
     * @param completeCallback
     * @param looper
     */
    public void 	searchMore(String searchString, int maxResults, final SearchComplete completeCallback, final Looper looper)
	{
		// Nothing is returned. Further results arrive only through the wrapped callback, delivered
		// the same way as in search.
		searchMoreNative(searchString, maxResults, new SearchComplete() 
		{
			public void searchCallback(final String searchId, final SearchResult[] results, final boolean isSearchFinished, final boolean hasMoreResults) 
			{
				Runnable runnable = new Runnable() 
				{
					public void run() 
					{
						completeCallback.searchCallback(searchId, results, isSearchFinished, hasMoreResults);
					}
				};
				
				if (looper != null)
				{
					(new Handler(looper)).post(runnable);
				}
				else
				{
					runnable.run();
				}
			}
		});
	}

    /**
     * Cancel the search with the given token
     * @param searchString The search token
     */
    public native void 	cancelSearch(String searchString);
    
    /**
     * Clean up the search
     */
    protected void 		finalize() 
    {
    	// Native cleanup runs only when the object is finalized. This class has no other method
    	// that calls uninit.
    	uninit();
    }

    //
    // Internal implementation:
    
    
    private native String 	searchNative(int type, String searchFilter, int maxNumberOfResults, boolean isRemote, SearchComplete completeCallback);
    private native void 	searchMoreNative(String searchString, int maxResults, SearchComplete completeCallback);
    
    private long                m_handle;
    private native void         uninit();
}
