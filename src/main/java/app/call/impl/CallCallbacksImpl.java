/*
 * Implements the calling library's callback interface on top of the app's own stores and managers.
 * Most methods forward to static stores or singletons. The avatar methods start an asynchronous
 * contact lookup whose results arrive in ContactSearchListener, which may fetch a vCard through
 * VCardFetchCallback before drawing. The call-state notifications move to the current activity's
 * UI thread and may wait briefly for a pending home-screen refresh. Forced logouts from either
 * source go through one routine that picks its path by the auto-login setting, whether an activity
 * is alive, and the OS level.
 */
package app.call.impl;

import app.call.RingSplashNotification;
import app.theme.IntentFactory;
import app.log.Logger2;
import app.xsi.contact.Contact2;
import app.xsi.conference.ConferenceUri;
import app.contacts.ContactsManager;
import app.contacts.RoomManager;
import app.contacts.UserProfileManager;
import app.contacts.MUCManager;
import app.analytics.AnalyticsTracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.ICallCallbacks;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.ucaas.beta.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.client.core.avatar.AvatarCache;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.RestoreInfoStore;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CallCallbacksImpl implements ICallCallbacks {
    private final String TAG = "ICallCallbacksImpl";
    /**
     * Context given at construction and used for resources, the database and avatar generators.
     * ContactSearchListener reads it directly, so it must stay at least package visible.
     */
    Context context;
    /**
     * One Gson instance, reused by both line-port getters.
     */
    private Gson gson;

    CallCallbacksImpl(Context context) {
        this.context = context;
        this.gson = new Gson();
    }

    @Override
    public List<String> getScaIncomingLinePort() {
        // The stored value is a JSON array of strings, decoded into an ArrayList<String>. When
        // nothing is stored, Gson returns null rather than an empty list, so callers must handle
        // null.
        String retrieveScaIncoming = RestoreInfoStore.getScaIncomingLinePort();
        Type collectionType = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(retrieveScaIncoming, collectionType);
    }

    @Override
    public List<String> getScaOutgoingLinePort() {
        // Same decoding as the incoming list, but read from the outgoing key.
        String retrieveScaIncoming = RestoreInfoStore.getScaOutgoingLinePort();
        Type collectionType = new TypeToken<ArrayList<String>>() {}.getType();
        return gson.fromJson(retrieveScaIncoming, collectionType);
    }

    @Override
    public String getOwnLinePort() {
        return RestoreInfoStore.getOwnLinePort();
    }

    @Override
    public boolean hasFunctionChat() {
        return Utils.isFullMode();
    }

    @Override
    public boolean isMobileLinkMode() {
        return Utils.isMlMode();
    }

    @Override
    public String getCallPushToken() {
        // Returns null when no token has been saved under this key.
        return PreferenceUtil.getUserString("KEY_GCM_TOKEN",null);
    }

    /**
     * To fetch contact info for a given number
     */
    private void loadAvatar(final String name, String number, String[] alternateNumbers, ImageView imageView) {
        Logger2.debug(TAG, "phone number " + number);
        // Phone-like numbers are checked after their separators are stripped, and other strings
        // are checked as given. If nothing is left, the lookup is skipped and the view keeps
        // whatever it was showing.
        if(TextUtils.isEmpty(Utils.isPhoneNumber(number) ? PhoneNumberUtils.stripSeparators(number) : number)) {
            return;
        }

        // The call info is registered under this number. ContactSearchListener later fetches it
        // back by the same number to filter the directory hits.
        CallInfoLoader.CallInfo callInfo = CallInfoLoader.getOrCreateCallInfo(number, alternateNumbers, name);

        // The lookup is asynchronous. Once results or an error come back, the listener is
        // responsible for drawing into the view.
        CallingModuleManager.getInstance().lookUpContact(callInfo, new ContactSearchListener(this, imageView, name), false);
    }

    @Override
    public void clearRestoreInfo() {
        RestoreInfoStore.clearRestoreInfo();
    }

    @Override
    public void displayDefaultImage(final ImageView imageView) {
        // View.post queues the work on the UI thread, so this can be called from any thread.
        imageView.post(() -> setDefaultAvatar(imageView));
    }

    @Override
    public void displayImage(final String name, final String number, String[] alternateNumbers,
                             final ImageView imageView) {
        loadAvatar(name, number, alternateNumbers, imageView);
    }

    private void setDefaultAvatar(final ImageView imageView) {
        // Draws a placeholder avatar with no contact or name behind it.
        new AvatarDrawableGenerator(context).loadImageDirect(null, imageView,"#",AvatarDrawableGenerator.Companion.getTypeSmall(),null);
    }

    @Override
    public void displayRoomImage(final Call call, final ImageView imageView) {
        // The room id is the second ';' segment of the dialed number with every '#' removed. If
        // that segment holds "roomid", only the text after the first '=' is kept. For example,
        // 12345;roomid=678# gives 678. With no ';' there is no room id, and the default image is
        // shown.
        String tempString[] = call.getOriginalDialedNumber().split(";");
        if (tempString.length > 1) {
            String conferenceIdTemp = tempString[1].replaceAll("#", "");
            if (conferenceIdTemp.contains("roomid")) {
                int index = conferenceIdTemp.indexOf("=");
                conferenceIdTemp = conferenceIdTemp.substring(index + 1);
            }
            org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().getContactByNumber(conferenceIdTemp);
            if (contact != null) {
                // A room found in contacts is drawn like any other number, using the contact's own
                // display name and primary number.
                loadAvatar(contact.getDisplayName(), contact.getPrimaryNumber(), null, imageView);
            } else {
                displayDefaultImage(imageView);
            }
        } else {
            displayDefaultImage(imageView);
        }
    }

    @Override
    public String getApplicationName() {
        return Utils.getAppName();
    }

    @Override
    public String getBusinessPhoneNumber() {
        // Prefers the profile's own phone number and falls back to the extension when that is
        // empty. Returns null when no profile is loaded.
        if (UserProfileManager.getInstance().getUserProfile() != null) {
            return !TextUtils.isEmpty(UserProfileManager.getInstance().getUserProfile().getOwnPhoneNumber())
                    ? UserProfileManager.getInstance().getUserProfile().getOwnPhoneNumber()
                    : UserProfileManager.getInstance().getUserProfile().getExtension();
        }
        return null;
    }

    @Override
    public int getMessageCount() {
        // The unread count stays 0 while the database is not available.
        DatabaseManager databaseManager = ((IrisApp) context.getApplicationContext()).getDatabase();
        int unreadMsgCount = 0;
        if (databaseManager != null) {
            unreadMsgCount = databaseManager.getTotalUnreadCount();
        }
        return unreadMsgCount;
    }

    @Override
    public void onForceLogout() {
        // Both forced-logout callbacks share the same handling.
        handleLogout();
    }

    @Override
    public void onPNForceLogout() {
        handleLogout();
    }

    @Override
    public boolean areAllHTTPCertificatesAllowed() {
        return false;
    }

    @Override
    public boolean isFipsEnabled() {
        return false;
    }

    @Override
    public String getFormFactor() {
        return null;
    }

    @Override
    public String getNameDisplayOrder() {
        return RestoreInfoStore.getDisplayNameOrder();
    }

    @Override
    public String getShortNameOrder() {
        return RestoreInfoStore.getShortName();
    }

    /**
     * With auto-login enabled, the app logs itself out by one of three routes. Otherwise it only
     * tells the login flow, by a local broadcast, that login failed.
     */
    private void handleLogout() {
        if (Utils.isAutoLoginEnabled()) {
            if (!CallingModuleManager.getInstance().isActivityGone()) {
                Logger2.debug(TAG, "called logout");
                // The callback may arrive off the main thread, so logout is posted to the main
                // looper. The current activity must be a HomeScreenActivity, or the cast throws
                // ClassCastException.
                final Handler handler = new Handler(Utils.getContext().getMainLooper());
                handler.post(() -> {
                    ((HomeScreenActivity) CallingModuleManager.getInstance().getActivity()).logout(false);
                });

            } else if (Build.VERSION.SDK_INT <= 28) {
                // Up to API 28 the platform still lets the app start an activity from the
                // background, so the home screen is launched with the de-register action.
                Logger2.debug(TAG, "Send logout intent");
                Intent intent = IntentFactory.newReceiverIntent(Utils.getContext(), HomeScreenActivity.class);
                intent.setAction("action_de_register");
                Utils.getContext().startActivity(intent);
            } else {
                // From API 29 on, where background activity starts are restricted, sign-out runs
                // in-process and the service notification is rebuilt and posted instead.
                Logger2.debug(TAG, "Send logout through notification");
                ((IrisApp) Utils.getContext()).doSignOut(false, null);
                ((IrisApp) Utils.getContext()).getNotificationManager().notify(1002, ((IrisApp) Utils.getContext()).buildServiceNotification());
            }
        } else {
            // Without auto-login, no sign-out happens here; only the login failure is reported.
            Logger2.debug(TAG, "cancel logout process");
            Intent intent = new Intent();
            intent.setAction("com.belrito.android.common.login.LoginActivity.ACTION_LOGIN_FAILED");
            LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(intent);
        }
    }

    @Override
    public boolean isOldLoginProcedure() {
        return false;
    }

    @Override
    public boolean areLogsDisabled() {
        return Utils.getContext().getResources().getBoolean(R.bool.disable_logging);
    }

    @Override
    public void requestNumber(int requestType) {
        CallingModuleManager.getInstance().handleHomeScreenRequest(requestType);
    }

    @Override
    public void notifyEmergencyNumberDial(String triggeringDialedNumber) {
        Utils.setSchemaLaunchEnabled(Utils.getContext(), false);
    }

    @Override
    public boolean toShowNumberOnLogin() {
        return false;
    }

    @Override
    public void storeRestoreInfo(String configXML, CallSettingsData callSettingsData) {
        RestoreInfoStore.storeRestoreInfo(configXML, callSettingsData);
    }

    @Override
    public void storeCallSettings(CallSettingsData callSettingsData) {
        RestoreInfoStore.storeCallSettings(callSettingsData);
    }

    @Override
    public void notifyInCall() {
        // There is nothing to update when no activity is alive.
        if (CallingModuleManager.getInstance().isActivityGone()) {
            return;
        }

        // The delay is 0 unless the current activity is the home screen with a refresh still
        // pending.
        int delay = 0;
        Activity activity = CallingModuleManager.getInstance().getActivity();
        if (activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isResumeRefreshPending())
            delay = 200; // give the home screen's pending refresh time to run first

        final int finalDelay = delay;
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> {
            // The Handler is created inside runOnUiThread, so its no-argument constructor binds it
            // to the main looper.
            Handler h = new Handler();
            h.postDelayed(() -> {
                // The order is: set the call-in-progress flag first, then refresh the call
                // fragment and show the call screen, then refresh the other fragments.
                CallingModuleManager.getInstance().onCallInProgressChanged(true);
                CallingModuleManager.getInstance().refreshCallFragment();
                CallingModuleManager.getInstance().showCallScreen();
                CallingModuleManager.getInstance().refreshFragments();
            }, finalDelay);
        });

    }

    @Override
    public void notifyNoCall() {
        if (CallingModuleManager.getInstance().isActivityGone()) {
            return;
        }

        int delay = 0;
        Activity activity = CallingModuleManager.getInstance().getActivity();
        if (activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isResumeRefreshPending())
            delay = 200; // give the home screen's pending refresh time to run first

        final int finalDelay = delay;

        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> {
            Handler h = new Handler();
            h.postDelayed(() -> {
                // Mirrors notifyInCall: clear the flag, remove the call fragment, refresh the rest
                // and report the app as in the foreground.
                CallingModuleManager.getInstance().onCallInProgressChanged(false);
                CallingModuleManager.getInstance().removeCallFragment();
                CallingModuleManager.getInstance().refreshFragments();
                CallingModuleManager.getInstance().notifyAppOnForeground();
            }, finalDelay);
        });

    }

    @Override
    public void notifyRingSplash(RingSplashNotification ringSplashPushNotification) {
        // Uses the same guard and delay as notifyInCall but only refreshes the home screen's call
        // state. The notification's contents are not read here.
        if (CallingModuleManager.getInstance().isActivityGone()) {
            return;
        }

        int delay = 0;
        Activity activity = CallingModuleManager.getInstance().getActivity();
        if (activity instanceof HomeScreenActivity && ((HomeScreenActivity) activity).isResumeRefreshPending())
            delay = 200; // give the home screen's pending refresh time to run first

        final int finalDelay = delay;
        CallingModuleManager.getInstance().getActivity().runOnUiThread(() -> {
            Handler h = new Handler();
            h.postDelayed(() -> CallingModuleManager.getInstance().updateHomeScreenCallState(), finalDelay);
        });

    }

    @Override
    public Bitmap getCallNotificationDisplayImage(Call call) {
        // The cache is keyed by display name here. A miss, or a drawable with no bitmap, gives
        // null, so the notification gets no picture.
        BitmapDrawable bitmapDrawable = AvatarCache.getInstance(Utils.getContext()).getCachedAvatar(call.getDisplayName());
        if (bitmapDrawable != null)
            return bitmapDrawable.getBitmap();
        else
            return null;
    }

    @Override
    public void refreshChatInfoForCall(Call call) {
        // no need to do anything here
    }

    @Override
    public void onNewCallPushNotification() {
        AnalyticsTracker.getInstance().trackLabeledEvent("Calling", "Incoming", "voip");
    }

    /**
     * API to notify call app regarding call duration changes for the current call
     */
    @Override
    public void onCurrentCallDurationChanged(Call call, String duration) {
        CallingModuleManager.getInstance().updateCallBar(duration);
    }

    @Override
    public ConferenceUri getConferenceData(String cleanNumber, String conferenceId, String pin) {
        return CallingModuleManager.getInstance().buildConferenceData(cleanNumber, conferenceId, pin, null);
    }

    @Override
    public ConferenceUri getMyRoomInfoData() {
        // Starts with an empty ConferenceUri. Callers get that empty value when there is no
        // profile or the user's own contact is not in the database.
        ConferenceUri conferenceUri = new ConferenceUri();
        UserProfileData userProfileData = CallingModuleManager.getInstance().getUserProfile();
        if (userProfileData == null) {
            Logger2.debug(TAG, "UserProfileData is Null in ICallCallbacksImpl.getMyRoomInfoData");
            return conferenceUri;
        }
        org.belrito.iris.datamodel.db.Contact2 dbContact = ContactsManager.getInstance().getContactByImpId(userProfileData.getImpId());
        // The database contact is converted to the directory contact type to reach its id and room
        // id.
        Contact2 contactInfo = (dbContact != null ? ContactsManager.getInstance().toContactInfo(dbContact) : null);

        if (contactInfo != null) {
            // The bridge id is derived from the contact id, and no PIN is passed.
            conferenceUri = getConferenceData(UserProfileManager.getBridgeIdFor(contactInfo.getId()),contactInfo.getRoomId(), null);
        }
        return conferenceUri;
    }

    @Override
    public String getRoomCallName(Call call) {
        // Parses the room id the same way as displayRoomImage.
        String tempString[] = call.getOriginalDialedNumber().split(";");
        if (tempString.length > 1) {
            String conferenceIdTemp = tempString[1].replaceAll("#", "");
            if (conferenceIdTemp.contains("roomid")) {
                int index = conferenceIdTemp.indexOf("=");
                conferenceIdTemp = conferenceIdTemp.substring(index + 1);
            }
            org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().getContactByNumber(conferenceIdTemp);
            if (contact != null && !TextUtils.isEmpty(contact.getImpId())) {
                // A case-insensitive match against the signed-in user's IM id decides between "my
                // room" and the owner's named room.
                if (contact.getImpId().equalsIgnoreCase(UserProfileManager.getInstance().getUserProfile().getImpId())) {
                    return context.getString(R.string.my_room);
                } else {
                    return String.format(context.getString(R.string.others_room), Utils.getContactDisplayNameSimple(contact));
                }
            }
        }
        // Null when the number has no room part, or when its contact is missing or has no IM id.
        return null;
    }

    @Override
    public boolean hasJoinedRoom(Call call) {
        // Same room-id parsing as displayRoomImage.
        String tempString[] = call.getOriginalDialedNumber().split(";");
        if(tempString.length > 1) {
            String conferenceIdTemp = tempString[1].replaceAll("#", "");
            if (conferenceIdTemp.contains("roomid")) {
                int index = conferenceIdTemp.indexOf("=");
                conferenceIdTemp = conferenceIdTemp.substring(index + 1);
            }
            org.belrito.iris.datamodel.db.Contact2 contact = ContactsManager.getInstance().getContactByNumber(conferenceIdTemp);
            if (contact != null && !TextUtils.isEmpty(contact.getImpId())) {
                // The group chat id is built from the room owner's user id and IM id. The call
                // counts as a joined room only if that chat is among the listed rooms.
                String chatID = RoomManager.getInstance().getRoomChatId(contact.getUserId(), contact.getImpId());
                return MUCManager.getInstance().isRoomListed(chatID);
            }
        }
        // False when no room part or no contact with an IM id is found.
        return false;
    }
}
