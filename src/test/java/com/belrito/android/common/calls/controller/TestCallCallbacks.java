/*
 * Implements the controller's app callbacks for tests. Most methods do nothing or return fixed
 * values. The ones that announce calls, number requests, emergency dialling and forced logouts
 * append a text to the events queue, which tests poll with waitFor. The static init clears the
 * controller singleton through reflection and then runs CallingModule.init with these callbacks.
 * The line port given to the constructor is what getOwnLinePort hands back.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.call.RingSplashNotification;
import app.call.session.CallInfoRequester;
import app.xsi.conference.ConferenceUri;

import com.belrito.android.common.calls.Call;
import com.belrito.android.xsilibrary.core.CallSettingsData;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The app's side of the calling module in the tests (in the app: app.call.impl.CallCallbacksImpl): the device line
 * port of the signed-in user; it records when the app is told that a call starts or that no call is left.
 */
public class TestCallCallbacks implements ICallCallbacks {

    /**
     * A concurrent queue, because the test thread reads it while callbacks can arrive from the
     * engine's threads.
     */
    public final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final String ownLinePort;

    public TestCallCallbacks(String ownLinePort) {
        this.ownLinePort = ownLinePort;
    }

    /** Sets up the calling module of the app context with these callbacks (a fresh controller each time). */
    public static CallController init(Context context, TestCallCallbacks callbacks) throws Exception {
        // The private static instance field is set to null before init runs, dropping any
        // controller that an earlier test created.
        java.lang.reflect.Field instance = CallController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The result of init is cast to CallController, the type the tests drive.
        return (CallController) CallingModule.init(context, callbacks);
    }

    /** The callers' names are looked up nowhere in these tests. */
    public static final CallInfoRequester NO_LOOKUP = (number, name, alternatives, listener) -> { };

    @Override public void refreshChatInfoForCall(Call call) { }
    @Override public void displayImage(String displayName, String phoneNumber, String[] emails, ImageView imageView) { }
    @Override public void displayDefaultImage(ImageView imageView) { }
    @Override public void requestNumber(int requestType) { events.add("number requested"); }
    @Override public void notifyInCall() { events.add("in call"); }
    /**
     * "no call" is the text the tests wait for to see a call end or be refused.
     */
    @Override public void notifyNoCall() { events.add("no call"); }
    /**
     * No push token is offered for calls.
     */
    @Override public String getCallPushToken() { return null; }
    @Override public void notifyEmergencyNumberDial(String phoneNumber) { events.add("emergency " + phoneNumber); }
    @Override public void notifyRingSplash(RingSplashNotification notification) { }
    @Override public int getMessageCount() { return 0; }
    @Override public void storeCallSettings(CallSettingsData settingsData) { }
    @Override public void storeRestoreInfo(String phoneNumber, CallSettingsData settingsData) { }
    @Override public void clearRestoreInfo() { }
    @Override public boolean areAllHTTPCertificatesAllowed() { return false; }
    @Override public ConferenceUri getConferenceData(String id, String domain, String password) { return null; }
    /**
     * Unlike getConferenceData, which returns null, this returns an empty ConferenceUri object.
     */
    @Override public ConferenceUri getMyRoomInfoData() { return new ConferenceUri(); }
    @Override public boolean isOldLoginProcedure() { return false; }
    @Override public boolean isMobileLinkMode() { return false; }
    /**
     * Logs are reported as disabled.
     */
    @Override public boolean areLogsDisabled() { return true; }
    @Override public boolean hasFunctionChat() { return false; }
    @Override public String getApplicationName() { return "UC test"; }
    @Override public boolean toShowNumberOnLogin() { return true; }
    /**
     * Returns the port given to the constructor; the tests pass the signed-in user's line port.
     */
    @Override public String getOwnLinePort() { return ownLinePort; }
    @Override public boolean hasJoinedRoom(Call call) { return false; }
    @Override public String getRoomCallName(Call call) { return null; }
    @Override public Bitmap getCallNotificationDisplayImage(Call call) { return null; }
    /**
     * Both kinds of forced logout add the same text, so the queue cannot tell them apart.
     */
    @Override public void onForceLogout() { events.add("forced logout"); }
    @Override public void onPNForceLogout() { events.add("forced logout"); }
    @Override public boolean isFipsEnabled() { return false; }
    @Override public void onNewCallPushNotification() { }
    /**
     * No shared line ports either way: both lists are empty and immutable.
     */
    @Override public List<String> getScaIncomingLinePort() { return Collections.emptyList(); }
    @Override public List<String> getScaOutgoingLinePort() { return Collections.emptyList(); }
    @Override public String getFormFactor() { return "phone"; }
    @Override public void displayRoomImage(Call call, ImageView iconView) { }
    @Override public String getBusinessPhoneNumber() { return null; }
    @Override public void onCurrentCallDurationChanged(Call activeCall, String duration) { }
    @Override public String getShortNameOrder() { return "first"; }
    @Override public String getNameDisplayOrder() { return "first"; }
}
