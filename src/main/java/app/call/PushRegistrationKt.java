/*
 * Manages the device's push registration with the server through the call controller's XsiManager,
 * storing the active id and its time in PushStore. Registration ids join the Android ID, package
 * name, "-Android-" and the current username, and the voicemail variant appends "-MWI". When a
 * stored registration is forced to refresh or differs from the one wanted, it is deleted first.
 * deleteRegistration then runs a follow-up action on a new thread once the server answers,
 * whatever the result. The Async methods run matching actions on new threads, and registration
 * failures go through onRegistrationFailed.
 */
package app.call;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;

import app.config.parser.DualPersonaHelper;
import app.config.parser.PushStore;
import app.log.Logger2;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.rest.Variant;
import com.belrito.xsicore.XsiManager;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Map;

/**
 * Push notification registration state machine.
 */
public final class PushRegistrationKt {
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. refreshRegistration re-registers an unchanged
     * id once its stored time is older than this.
     */
    private static final int REGISTRATION_INTERVAL_MS = 24 * 60 * 60 * 1000;

    /**
     * Built anew on each call from the current username, so it follows user changes.
     */
    public static String getRegistrationId() {
        return buildRegistrationId();
    }

    /**
     * Handles the response on its own thread. Code 0 stores the id and current time before
     * notifying the controller and syncing call features. Any other code clears the stored id
     * through onRegistrationFailed; variant is only logged.
     */
    private static void onRegistrationResult(String registrationId, int code, Variant variant, int excode, Map responseHeaders) {
        new Thread() {
            @Override
            public void run() {
                if (code == 0) {
                    PushStore.setRegistrationId(registrationId);
                    PushStore.setRegistrationTime(System.currentTimeMillis());
                    CallController.getInstance().onPNRegisterSuccesfull();
                    CallFeatureSync.syncCallFeatures();
                } else {
                    onRegistrationFailed();
                }
                Logger2.debug("CallPushRegistration",
                        "Request: newPushNotificationRegistration Code: " + code + "--->" + String.valueOf(variant));
            }
        }.start();
    }

    /**
     * The given id is stored only after the server returns code 0. A null or blank push token, or
     * an exception while building or sending the request, ends in onRegistrationFailed.
     */
    public static void registerPush(String registrationId) {
        Logger2.debug("CallPushRegistration", "register");
        String pushToken = CallController.getInstance().getCallPushToken();
        if (pushToken == null || StringsKt.isBlank(pushToken)) {
            onRegistrationFailed();
        } else {
            try {
                sendRegistrationToServer(registrationId, pushToken);
            } catch (Exception e) {
                Logger2.errorWithCause("CallPushRegistration", "Failed to complete token refresh", e);
                onRegistrationFailed();
            }
        }
    }

    /**
     * With no stored id there is nothing to delete on the server, so the XsiManager is cleared at
     * once. Otherwise it is cleared by ClearXsiManagerAction after the delete response.
     */
    public static void deregister() {
        Logger2.debug("CallPushRegistration", "deregisterPush");
        String pushRegistrationId = PushStore.getRegistrationId();

        // isBlank also treats whitespace-only ids as missing.
        if (pushRegistrationId == null || StringsKt.isBlank(pushRegistrationId)) {
            CallController.getInstance().clearXsiManager();
        } else {
            deleteRegistration(pushRegistrationId, ClearXsiManagerAction.INSTANCE);
        }
    }

    public static void deregisterAsync() {
        // Kotlin thread(start = true, isDaemon = false, no class loader, no name, priority -1 for
        // default) runs deregister on a new thread.
        ThreadsKt.thread(true, false, null, null, -1, DeregisterAction.INSTANCE);
    }

    /**
     * Unlike refreshRegistration, it deletes and re-registers even when the stored id matches, and
     * ignores the registration's age.
     */
    public static void forceRefresh() {
        Logger2.debug("CallPushRegistration", "forceRefresh");
        String pushRegistrationId = PushStore.getRegistrationId();

        if (pushRegistrationId == null || StringsKt.isBlank(pushRegistrationId)) {
            registerPush(buildRegistrationId());
        } else {
            deleteRegistration(pushRegistrationId, ForceRefreshDeleteAction.INSTANCE);
        }
    }

    /**
     * Ignores the response code, so the follow-up runs on a thread of its own whether or not the
     * delete succeeded.
     */
    private static void onDeleteResponse(Function0<Unit> action, int code, Variant variant, int excode, Map responseHeaders) {
        new Thread() {
            @Override
            public void run() {
                action.invoke();
            }
        }.start();
    }

    /**
     * Clears the stored id and sets the time to 0 before sending, so local state shows no
     * registration even if the request fails. An exception from the request is only logged, and
     * the action is not invoked here.
     */
    public static void deleteRegistration(String regId, Function0<Unit> action) {
        PushStore.setRegistrationId(null);
        PushStore.setRegistrationTime(0L);

        try {
            CallController.getInstance().getXsiManager().deletePushNotificationRegistration(regId, null,
                    (code, variant, excode, responseHeaders) -> onDeleteResponse(action, code, variant, excode, responseHeaders));
        } catch (Exception e) {
            Logger2.errorWithCause("CallPushRegistration", "", e);
        }
    }

    /**
     * Events depend on current state. Call events need audio enabled and, when persona management
     * is on, an active calling persona. "MWI" needs voicemail enabled and licensed voice
     * messaging. Example: audio off, voicemail on and licensed gives ["MWI"] only.
     */
    private static void sendRegistrationToServer(String registrationId, String pushToken) throws Exception {
        Logger2.debug("CallPushRegistration", "sendRegistrationToServer");
        CallController callController = CallController.getInstance();
        ArrayList<String> events = new ArrayList<>();

        if (callController.isAudioEnabled()
                && (!callController.getUCConfiguration().isBroadworksMobilityPersonaManagementEnabled() || DualPersonaHelper.isCallingPersonaActive())) {
            events.addAll(CollectionsKt.listOf("NEW_CALL", "CALL_UPD", "RNG_SPLSH"));
        }
        if (callController.getUCConfiguration().isVoicemailEnabled() && callController.getLastCallSettingsData() != null
                && callController.getLastCallSettingsData().isVoiceMessagingLicensed()) {
            events.add("MWI");
        }

        // An empty event list counts as a failed registration, and no request is sent.
        if (events.size() == 0) {
            Logger2.debug("CallPushRegistration", "No events to register");
            onRegistrationFailed();
            return;
        }

        XsiManager.PushNotificationToken pnToken = new XsiManager.PushNotificationToken();
        pnToken.m_name = pushToken;
        pnToken.m_notificationEvents = events;
        // A single token entry carries the push token together with its event names.
        XsiManager.PushNotificationToken[] tokens = {pnToken};

        // getPackageInfo can throw PackageManager.NameNotFoundException; registerPush catches it
        // as a general Exception.
        PackageInfo pInfo = callController.getContext().getPackageManager()
                .getPackageInfo(callController.getContext().getPackageName(), 0);
        String appVersion = pInfo.versionName;
        String bundleId = pInfo.packageName;
        // Sends package name, versionName, the id, "Android" and the SDK level as a string. The
        // callback passes the same id on, so it can be stored on success.
        callController.getXsiManager().newPushNotificationRegistration(
                bundleId, appVersion, registrationId, "Android", "" + Build.VERSION.SDK_INT, tokens,
                (code, variant, excode, responseHeaders) -> onRegistrationResult(registrationId, code, variant, excode, responseHeaders));
    }

    public static int getRegistrationIntervalMs() {
        return REGISTRATION_INTERVAL_MS;
    }

    /**
     * Three cases: no stored id, register the computed id; the stored id equals the computed id,
     * re-register only if older than a day; a different stored id, delete it and then register the
     * computed id.
     */
    public static void refreshRegistration() {
        Logger2.debug("CallPushRegistration", "refresh");
        String pushRegistrationId = PushStore.getRegistrationId();
        String registrationId = buildRegistrationId();

        if (pushRegistrationId == null || StringsKt.isBlank(pushRegistrationId)) {
            registerPush(registrationId);
        } else if (registrationId.equals(pushRegistrationId)) {
            long delta = System.currentTimeMillis() - PushStore.getRegistrationTime();
            // Strictly greater: registered 25 hours ago gives 90,000,000 ms and re-registers,
            // while exactly 86,400,000 ms does not.
            if (delta > getRegistrationIntervalMs()) {
                Logger2.debug("CallPushRegistration", "Already have an active registration for this Id - doing reregistration");
                registerPush(registrationId);
            } else {
                Logger2.debug("CallPushRegistration", "Already have an active registration for this Id");
            }
        } else {
            // Registers the new id once the stale registration has been deleted
            final class RefreshDeleteAction extends Lambda implements Function0 {
                /**
                 * The local class captures registrationId, so the follow-up registers the id
                 * computed when refresh ran instead of recomputing it.
                 */
                public final void invokeAction() {
                    Logger2.debug("CallPushRegistration", "Request: deletePushNotificationRegistration from refresh");
                    registerPush(registrationId);
                }

                @Override
                public Object invoke() {
                    invokeAction();
                    return Unit.INSTANCE;
                }

                RefreshDeleteAction() {
                    super(0);
                }
            }
            deleteRegistration(pushRegistrationId, new RefreshDeleteAction());
        }
    }

    /**
     * Clears only the id; the stored registration time is left unchanged.
     */
    public static void onRegistrationFailed() {
        Logger2.debug("CallPushRegistration", "pushRegistrationFailed");
        PushStore.setRegistrationId(null);
        CallController.getInstance().onPNRegisterFailed();
    }

    public static void refreshRegistrationAsync() {
        ThreadsKt.thread(true, false, null, null, -1, RefreshAction.INSTANCE);
    }

    public static void forceRefreshAsync() {
        ThreadsKt.thread(true, false, null, null, -1, ForceRefreshAction.INSTANCE);
    }

    public static String getMwiRegistrationId() {
        return buildMwiRegistrationId();
    }

    public static void refreshMwiAsync() {
        ThreadsKt.thread(true, false, null, null, -1, RefreshMwiAction.INSTANCE);
    }

    /**
     * Same as buildRegistrationId with "-MWI" appended, so it never equals the call registration
     * id of the same user.
     */
    private static String buildMwiRegistrationId() {
        return Settings.Secure.getString(
                CallController.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                + CallController.getInstance().getContext().getPackageName() + "-Android-"
                + CallController.getInstance().getCurrentUsername() + "-MWI";
    }

    /**
     * Android ID, package name, "-Android-" and the current username, joined with no other
     * separators.
     */
    private static String buildRegistrationId() {
        return Settings.Secure.getString(
                CallController.getInstance().getContext().getContentResolver(), Settings.Secure.ANDROID_ID)
                + CallController.getInstance().getContext().getPackageName() + "-Android-"
                + CallController.getInstance().getCurrentUsername();
    }

    /**
     * True while a non-blank id is stored: after a successful registration and before a delete or
     * failure clears it.
     */
    public static boolean hasPushToken() {
        String pushRegistrationId = PushStore.getRegistrationId();
        return !(pushRegistrationId == null || StringsKt.isBlank(pushRegistrationId));
    }
}
