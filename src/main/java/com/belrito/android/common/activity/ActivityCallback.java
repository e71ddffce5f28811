/*
 * Implemented by the home activity; DialogHelper reaches it only while that activity exists and is
 * not finishing, and skips onCallStateChanged, showDialpadTab and showRoomParticipants while
 * paused, whereas onShowCallLog and onShowXsiCall are called regardless.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.calls.Call;

/**
 * The home activity as the call UI helper ({@link DialogHelper}) reaches it: the call screens it
 * refreshes and opens.
 */
public interface ActivityCallback {

	/**
	 * DialogHelper passes a null call with updated false when an incoming or waiting call ends,
	 * and the changed call with updated true when its info changes.
	 */
	void onCallStateChanged(Call call, boolean updated);

	void showDialpadTab();

	void showRoomParticipants(Call call);

	void onShowCallLog();

	void onShowXsiCall();

	void launchNewCall(Bundle argument, FragmentManager fragmentManager);

	void launchSettingsFragment(Bundle argument, FragmentManager fragmentManager);

	void launchScfNotifications(FragmentManager fragmentManager);

	void launchAutoConfigBwks(boolean onLogin);

	void setHomeButton(boolean isFragmentHandlingMenus, View.OnClickListener newHomeButtonListener, int resId);

	void checkPhoneNumber();

	void joinRecentRoom();

	void refreshHome();

	void onHomeRequested();

	void onFastLoginSuccess();

	void onFastLoginFailed();
}
