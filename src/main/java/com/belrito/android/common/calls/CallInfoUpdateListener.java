package com.belrito.android.common.calls;

/**
 * Receives the caller details (display, first and last name) once they are looked up.
 */
public interface CallInfoUpdateListener {

	/**
	 * The three names arrive together, so they all come from one lookup.
	 */
	void onCallInfoUpdated(String displayName, String firstName, String lastName);
}
