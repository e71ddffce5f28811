package com.cisco.uc;

import android.os.Looper;

import java.util.Map;

/**
 * This is the root object of the Spark Artifact.
 *
 */
public interface SparkClient {

	/**
	 * This interface must be implemented and registered to receive
	 * notifications about the state of the clients connection,
	 * Internet connection, errors and events.
	 */
	public interface SparkClientDelegate {

		/**
		 * Indicates loss of Internet connection
		 */
		public static final int NETWORK_LOST = 0;
		
		/**
		 * Indicates the Internet connection has been restored
		 */
		public static final int NETWORK_RESTORED = 1;
				
		/**
		 * Indicates the connection to the servers has been restored
		 */
		public static final int INTERNET_RESTORED = 2;
		
		/**
		 * Indicates the user has successfully authenticated
		 */
		public static final int USER_AUTHENTICATED = 3;
		
		/**
		 * Indicates the Network Proxy settings have changed 
		 */
		public static final int NETWORK_PROXY_SETTINGS_CHANGED = 4;
		
		/**
		 * Indicates the connection to Mercury has been lost.
		 */		
		public static final int MERCURY_CONNECTION_LOST = 5;
		
		/**
		 * Indicates that mercury certificates were rejected.
		 */
		public static final int MERCURY_CERTS_REJECTED = 6;
		
		/**
		 * Indicates the connection to Mercury has been restored.
		 */
		public static final int MERCURY_CONNECTION_RESTORED = 7;
		
		/**
		 * Indicates the connection to Mercury is connecting.
		 */
		public static final int MERCURY_CONNECTING = 8;

		/**
		 * Indicates the user is not signed in and mercury is not connected.
		 */
		public static final int USER_NOT_AUTHENTICATED = 9;

		/**
		 * Indicates the client has an internal failure while opening the local data storage.
		 */
		public static final int FAIL_REASON_UNKNOWN = 0;

		/**
		 * Indicates the client was unable to open the user's database because the encryption key is incorrect
		 * or because the database file is corrupted.
		 */
		public static final int FAIL_REASON_DATABASE_KEY_ERROR = 1;

		/**
		 * Indicates that an error happened while opening the user's database. In this case, the
		 * database is no longer available if it has already opened.
		 */
		public static final int FAIL_REASON_DATABASE_ERROR = 2;

		/**
		 * This is called when a call to Login() succeeds.
		 */
		public void onSignedIn();
		
		/**
		 * This is called if call to Login() fails.
		 * This also can be triggered when the session has been de-authorized on the back end.
		 */
		public void onSignedOut();
		
		/**
		 * This is called when the network status of the Spark Client changes.
		 * @param status one of the status constants above, such as NETWORK_LOST,
		 * NETWORK_RESTORED or INTERNET_RESTORED.
		 */
		public void onNetworkStatusChanged(int status);
		
		/**
		 * Called when the access token must be reacquired.
		 */
		public void onReAuthRequired();

		/**
		 * Called when the Spark.init() method fails for a reason from SparkClientDelegate.FAIL_REASON_*.
		 */
		public void onInitializationFailed(int failReason);

		/**
		 * Delivers a received message as plain strings for the item, the local user, the message
		 * details, its type and the sender.
		 */
		public void onReceivedMessage(final String itemID, final String myUserID, final String messageDetails, String messageType, final String senderUserID);

	}
	
	/**
	 * These IDs reuse the values 0 and 1, which also mean NETWORK_LOST and NETWORK_RESTORED in the
	 * delegate. An int's meaning therefore depends on which method receives it.
	 */
	public static final int ABOUT_TO_SLEEP       = 0;
	public static final int RESUMED_FROM_SLEEP   = 1;	
	
	/**
	 * Call this method to register the push notification token.
	 */
	public void registerPushNotificationToken(String token);
	
	/**
	 * Call this method to parse the pushNotification and get a message and activate the app.
	 */
	public boolean handlePushNotification(Map<String, String> userInfo, String uduHex);	
		
	/**
	 * Call this method to set the callback handler for Spark Client events.
	 * The handler will be notified of the state of the Cisco Spark Client
	 * and various connection states and events.
	 */
	public void registerDelegate(SparkClientDelegate delegate, Looper eventHandler);
	
	/**
	 * Call this method to unset the event handler for Spark events.
	 */
	public void unregisterDelegate(SparkClientDelegate delegate);
	
	
	/**
	 * A client may create a search helper to search for people or rooms
	 * to get activities using text queries.
	 * @return new instance of SearchHelper
	 */
	public SearchHelper createSearchHelper();
		
	/**
	 * Call this method to close a Spark client
	 */
	public void terminate();
	
	/**
	 * Returns true if the Spark client is authenticated
	 * and has established a connection to the SparkMercury service.
	 */
	public boolean isMercuryConnected();

	/**
	 * Returns true if the Spark client is logged in.
	 */	public boolean isLoggedIn();

    /**
     * Returns true while a login is in progress.
     */
    public boolean isLoggingIn();

	/**
	 * This takes a plain int event ID. The only power-related IDs declared in this interface are
	 * ABOUT_TO_SLEEP and RESUMED_FROM_SLEEP.
	 */
	public void handlePowerEvent(int eventID);

	public Authenticator getAuthenticator();

	public PresenceManager getPresenceManager();

	public ConversationManager getConversationManager();

	public ImageManager getImageManager();

	public MessagesManager getMessagesManager();

	public ContactManager getContactManager();

	/**
	 * Per the delegate's documentation, failure details go to
	 * SparkClientDelegate.onInitializationFailed with a FAIL_REASON_* code. Those codes reuse the
	 * values 0 to 2 of the network status codes, so they must not be compared with
	 * onNetworkStatusChanged values.
	 */
	public boolean init();

	/**
	 * This only reports state. Deleting the user's database is the separate removeUserDatabase
	 * call below.
	 */
	public boolean checkIsUserDBCorrupt();

	public void removeUserDatabase();

}
