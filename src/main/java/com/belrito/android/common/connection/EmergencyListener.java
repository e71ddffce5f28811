package com.belrito.android.common.connection;

/**
 * Listener to notify the response from Call911Manager.
 */
public interface EmergencyListener {

	/**
	 * Called when the user chose to update the emergency location.
	 */
	void onUpdateRequested();

	/**
	 * Called when the location update is skipped and dialing continues.
	 */
	void onUpdateDeferred();

	/**
	 * Called when the location update is cancelled.
	 */
	void onUpdateCancelled();
	
	/**
	 * Called when the emergency location was verified.
	 */
	void onVerificationSuccessful();



}
