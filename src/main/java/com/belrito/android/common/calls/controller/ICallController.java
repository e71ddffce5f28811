/*
 * Main call controller contract: it is configured with line, security, login, logging and XSI
 * settings, receives chosen numbers for new calls, transfers and conferences, exposes the current
 * call and all calls, and reports feature flags, counts and call settings.
 */
package com.belrito.android.common.calls.controller;

import app.call.session.CallInfoRequester;
import app.util.ColorProvider;
import app.xsi.service.XsiClient;
import rest.error.ApiException;

import android.app.Activity;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.connection.RedirectListener;
import com.belrito.android.common.notification.AppNotificationManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;

import java.util.ArrayList;
import java.util.HashMap;

public interface ICallController {
	/**
	 * The XsiClient passed here can later be replaced through recreateXsiManagers.
	 */
	void configure(String ownLine, boolean enableFips, boolean isOldLoginMethod, boolean isMobileLinkMode,
			boolean allowAllCertificates, boolean disableLogs, boolean toShowNumberOnLogin,
			CallInfoRequester callInfoRequester, XsiClient xsiClient, Class<?> activityClass);

	/**
	 * Unlike configure, this takes a SIP domain and only the security and login flags.
	 */
	void updateConfiguration(String sipDomain, boolean enableFips, boolean isOldLoginProcedure, boolean isMobileLinkMode,
			boolean allowAllCertificates);

	void deinit();

	boolean onNewPushNotification(HashMap<String, String> data);

	boolean hasUCConfiguration();

	boolean isTablet();

	boolean isSipActive();

	void setLoggingInfo(boolean isLoggingDisabled, boolean isLoggingToFile, String loggingDir);

	void onNumberChosen(Activity activity, String number, String displayNumber);

	void onNumberChosenNewVoiceCall(Activity activity, String number);

	void onNumberChosenNewVideoCall(Activity activity, String number);

	void onNumberChosenTransferTalkFirst(Activity activity, String number);

	void onNumberChosenTransferDirect(Activity activity, String number);

	void onNumberChosenConference(Activity activity, String number);

	Call getCall(int callId);

	Call getCurrentCall();

	boolean isCurrentlyCalling();

	ArrayList<Call> getAllCalls();

	boolean isCurrentCall(int callId);

	AppNotificationManager getAppNotificationManager();

	void setColorProvider(ColorProvider colorProvider);

	void setEndCallListener(EndCallListener listener);

	void removeEndCallListener(EndCallListener listener);

	void endCall(int callId);

	RedirectListener getSipConnectionManager();

	boolean isNativeCallInProgress();

	void recreateXsiManagers(XsiClient xsiClient);

	boolean hasBackgroundXsiCalls();
	
	/**
	 * Returns an ICallRequestMode such as ChooserMode, whose call id stays -1 until one is decided
	 * and whose isModeChooser is false while the call type is 0.
	 */
	ICallRequestMode getChooserMode();

	boolean isSipConnected();

	boolean hasBackgroundCalls();

	int getVMCount();

	int getNewMissedCallsCount();

	boolean isScreenOff();
	
	/**
	 * This fetch may throw ApiException, while getCachedCallSettingsData declares no exception.
	 */
	CallSettingsData getCallSettingsData() throws ApiException;

	CallSettingsData getCachedCallSettingsData();

	boolean isCallParkEnabled();

	boolean isCallPullEnabled();

	boolean canAddParticipants();

	/**
	 * Sends a single DTMF digit given as a char, for example '5' or '#'.
	 */
	void sendDTMF(char digit);

	boolean isVideoEnabled();

	boolean isAudioEnabled();
	
	boolean isUvsAudioEnabled();
	
	boolean isUvsVideoEnabled();

	void refreshPushToken();
}
