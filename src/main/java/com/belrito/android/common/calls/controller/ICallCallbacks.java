/*
 * Hooks the call layer uses to reach the host app: contact and room images, call and logout
 * notifications, storage of call settings and restore data, and configuration values such as FIPS,
 * certificate, logging and login-mode flags.
 */
package com.belrito.android.common.calls.controller;

import app.call.RingSplashNotification;
import app.xsi.conference.ConferenceUri;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.CallSettingsData;

import java.util.List;

public interface ICallCallbacks {
    void refreshChatInfoForCall(final Call call);

    /**
     * The emails parameter is declared with the array brackets after its name, which is the same
     * as String[] emails.
     */
    void displayImage(String displayName, String phoneNumber, String emails[], ImageView imageView);

    void displayDefaultImage(ImageView imageView);

    void requestNumber(final int requestType);

    void notifyInCall();

    void notifyNoCall();

    String getCallPushToken();

    void notifyEmergencyNumberDial(String phoneNumber);

    void notifyRingSplash(RingSplashNotification notification);

    int getMessageCount();

    void storeCallSettings(CallSettingsData settingsData);

    /**
     * Restore data pairs a phone number with call settings; clearRestoreInfo discards it.
     */
    void storeRestoreInfo(String phoneNumber, CallSettingsData settingsData);

    void clearRestoreInfo();

    boolean areAllHTTPCertificatesAllowed();

    /**
     * Takes a conference id, domain and password and returns the matching conference data.
     */
    ConferenceUri getConferenceData(String id, String domain, String password);

    ConferenceUri getMyRoomInfoData();

    boolean isOldLoginProcedure();

    boolean isMobileLinkMode();

    boolean areLogsDisabled();

    boolean hasFunctionChat();

    String getApplicationName();

    boolean toShowNumberOnLogin();

    String getOwnLinePort();

    boolean hasJoinedRoom(final Call call);

    String getRoomCallName(final Call call);

    Bitmap getCallNotificationDisplayImage(final Call call);

    void onForceLogout();

    void onPNForceLogout();

    boolean isFipsEnabled();

    void onNewCallPushNotification();

    /**
     * Incoming and outgoing line ports come as lists, unlike the single own line port above.
     */
    List<String> getScaIncomingLinePort();

    List<String> getScaOutgoingLinePort();

    String getFormFactor();

    void displayRoomImage(final Call call, final ImageView iconView);

    String getBusinessPhoneNumber();

    void onCurrentCallDurationChanged(final Call activeCall, final String duration);

	String getShortNameOrder();

	String getNameDisplayOrder();
	
}
