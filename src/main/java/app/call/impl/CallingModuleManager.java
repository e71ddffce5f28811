/*
 * Keeps one process-wide manager that configures a calling-module controller from a config XML,
 * builds and replaces the XSI client from stored preferences and config details, and tracks call,
 * voicemail and missed-call state for the home screen. UI work goes through a weakly held
 * FragmentActivity and is posted to its UI thread. Contact lookup for a calling number runs in an
 * AsyncTask that tries local sources first, then an enterprise directory search whose results come
 * back through this class's ContactListener methods and fan out to waiting listeners. setActivity
 * must run before calls are placed, and a config must be supplied through initWithConfig before
 * anything is configured.
 */
package app.call.impl;

import app.util.TextScriptUtils;
import app.xsi.service.ServerCredentials;
import app.xsi.service.SessionListener;
import app.xsi.service.XsiClient;
import app.xsi.conference.Conference;
import app.xsi.conference.ConferenceBridge;
import app.xsi.conference.ConferenceUri;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import app.log.Logger2;
import app.config.parser.DualPersonaHelper;
import app.config.parser.ServiceSettings2;
import app.directory.HttpManager;
import app.contacts.ContactLookup;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.NetworkState;
import app.contacts.PermissionManager;
import app.contacts.RoomManager;
import app.contacts.UpgradeManager;
import app.contacts.UserProfileManager;
import app.ui.calldialog.CallDialogFragment;
import rest.error.ApiException;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObservable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrito.android.common.activity.DialogHelper;
import com.belrito.android.common.activity.call.CallFragment;
import com.belrito.android.common.activity.call.CallFragment2;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.controller.CallingModule;
import com.belrito.android.common.calls.controller.EndCallListener;
import com.belrito.android.common.calls.controller.ICallController;
import com.belrito.android.common.calls.controller.ICallRequestMode;
import com.belrito.android.common.notification.AppNotificationListener;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.xsilibrary.core.AccessDevice;
import com.belrito.android.xsilibrary.core.CallForwardSettings;
import com.belrito.android.xsilibrary.core.CallLogRecord;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.DirectoryType;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.core.CollaborateData;
import com.belrito.android.xsilibrary.core.XsiVersion;
import com.belrito.ucaas.beta.R;
import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.fragments.BaseDialogFragment;
import org.belrito.iris.fragments.BaseFragment;
import org.belrito.iris.fragments.DialpadDialogFragment;
import org.belrito.iris.fragments.NewCallFragment;
import org.belrito.iris.util.FeatureManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.RestoreInfoStore;
import org.belrito.iris.util.Utils;

public class CallingModuleManager implements ContactListener {
    /**
     * Created lazily by getInstance with the context from Utils.getContext. onSignOut(true) sets
     * it back to null, so the next getInstance builds a fresh manager with a fresh controller.
     */
    private static CallingModuleManager instance;
    /**
     * Static, so it outlives a single instance until onSignOut(true) clears it. It is false until
     * the first full configure in initializeCallController succeeds; after that, every
     * initializeCallController call takes the updateConfiguration path instead of configure.
     */
    private static boolean initialized;
    private final String TAG = "CallingModuleManager";
    /**
     * Last known unread voicemail count. It is set from the controller's VM count on notifications
     * or from the "newVM" entry of a voicemail query, and it is compared with the controller's
     * count to pick which change URI to dispatch. deinitCallingModule resets it to 0, and
     * getVoiceMailCount only reports it while voicemail is enabled.
     */
    private int newVoiceMailCount = 0;
    private int newMissedCallsCount = 0;
    /**
     * Epoch milliseconds of the last non-null voicemail query result. refreshVoiceMailsIfStale
     * treats the data as stale once this plus its delay is in the past. A reset to 0 makes the
     * next check pass for any delay smaller than the current time.
     */
    private long lastVoiceMailCheckTime;
    /**
     * Weak, so the manager does not keep a finished activity alive. It stays null until
     * setActivity runs, which is why most UI methods first call isActivityGone.
     */
    private WeakReference<FragmentActivity> activityRef;
    private ICallController callController;
    private CallHelper callHelper;
    private XsiClient xsiRequestManager;
    /**
     * True while a call is being handled through the forced call dialog path. While it is set, the
     * native call watcher and the resume hook do nothing, and initializeCallController does not
     * rebuild XSI managers when asked to recreate. initWithConfigAndSip passes its negation as the
     * recreate flag.
     */
    private boolean xsiCallInProgress = false;
    /**
     * Updated only by onCallInProgressChanged. It gates voicemail calls, stale voicemail
     * refreshes, duplicate-call checks and pending upgrade actions on foreground.
     */
    private boolean callInProgress;
    private DialogHelper callUiHelper;
    private CallFragment callSettingsHelper;
    private CallFragment2 nativeCallHelper;
    private ConfigDetailsBean configDetails;
    private Context context;
    private AsyncTask<Void, Void, HashMap<String, String>> dataLoadTask;
    /**
     * Config text used for configure and update. While it is null or empty,
     * initializeCallingModule and reinitialize return at once. deinitCallingModule clears it.
     */
    private String configXml;
    private CollaborateData uvsInfo;
    /**
     * Filled by loadConferenceAndUvsInfo. Dial numbers are matched against each bridge's
     * number-or-extension and extension to classify them as "Meet-me", and findBridgeInfo picks
     * the default bridge from this list.
     */
    private ArrayList<ConferenceBridge> conferenceBridges;
    private UserProfileData userProfile;
    /**
     * Default room bridge chosen in initWithConfigAndSip when meet-me is configured. canPlaceCall
     * and canUseVideoCall depend on it being non-null, and onSignOut clears it.
     */
    private Conference bridgeInfo;
    /**
     * Listeners waiting for enterprise directory results for calling numbers. lookUpContact adds
     * to this list on every pending lookup. Results are fanned out to a copy of the list, and the
     * list is cleared once a search completes or fails.
     */
    private ArrayList<ContactListener> searchListeners = new ArrayList<>();
    /**
     * Keyed by calling number, so only the first lookup for a number starts a directory search;
     * later lookups only add their listener. An entry is removed when its search completes or
     * returns results, and all entries are removed on a search error.
     */
    private Map<String, Boolean> pendingSearches = new HashMap<>();
    private Disposable voiceMailSubscription;
    private CallCallbacksImpl callingModuleCallbacks;
    /**
     * Mobile identities loaded on first use by getPersonaNameForNumber. Null means not loaded yet
     * or the load failed, and DualPersonaTask sets it to null to force a reload.
     */
    private List<MobileAlertNumber> personaDirectory;
    /**
     * Registered with the controller's notification manager at the end of the first configure and
     * removed by removeNotificationListener. Each callback does nothing while the controller is
     * null.
     */
    private AppNotificationListener notificationListener = new AppNotificationListener() {
        @Override
        public void onVoicemailRead() {

            Logger2.debug(TAG, "on voice mail read");
            if (callController != null) {
                // Takes the controller's count and queries the server again, then dispatches the
                // count-update URI on the app database so its observers can refresh badges.
                newVoiceMailCount = callController.getVMCount();
                requestVoiceMessages();
                ContentObservable database = ((IrisApp) Utils.getContext()).getDatabase();
                if (database != null) {
                    database.dispatchChange(false, Uri.parse(context.getString(R.string.voicemailcountupdate)));
                }

            }
        }

        @Override
        public void onVoicemailArrived(int voicemail) {
            Logger2.debug(TAG, "on voice mail Arrived");
            if (callController != null) {
                ContentObservable database = ((IrisApp) Utils.getContext()).getDatabase();
                if (database != null) {
                    // Compares with the stored count before overwriting it. For example, stored 2
                    // and controller 3 dispatches the voicemail-update URI, while stored 3 and
                    // controller 2 dispatches only the count-update URI. Equal counts dispatch
                    // nothing.
                    if (callController.getVMCount() > newVoiceMailCount) {
                        database.dispatchChange(false, Uri.parse(context.getString(R.string.voicemailupdate)));
                    } else if (callController.getVMCount() < newVoiceMailCount) {
                        database.dispatchChange(false, Uri.parse(context.getString(R.string.voicemailcountupdate)));
                    }
                }
                // Overwritten only after the comparison above, because updating first would make
                // both branches see equal counts.
                newVoiceMailCount = callController.getVMCount();
                requestVoiceMessages();

            }
        }

        @Override
        public void onMissedCallArrived() {
            Logger2.debug(TAG, "on miss call notification Arrived");
            if (callController != null) {
                // The count is copied before refreshHomeScreen so the home screen reads the new
                // value through getNewMissedCallsCount.
                newMissedCallsCount = callController.getNewMissedCallsCount();
                refreshHomeScreen();
            }
        }

        @Override
        public void onMissedCallRead() {
            Logger2.debug(TAG, "on miss call read notification Arrived");
            if (callController != null) {
                newMissedCallsCount = callController.getNewMissedCallsCount();
                refreshHomeScreen();
            }
        }
    };
    /**
     * Created lazily by addEndCallListener and registered with the controller as its single
     * end-call listener. removeEndCallListener detaches it and sets it to null once it has no
     * listeners left.
     */
    private CallEndedDispatcher endCallDispatcher;
    /**
     * Watcher started at most once by startNativeCallWatcher while it is null.
     * initializeCallController sets its ready flag when XSI managers become available.
     */
    private NativeCallUiThread nativeCallUiThread;
    /**
     * Last call dialog found by tag or created by showCallScreenFragment or showCallDialog.
     * isCallScreenShown and dismissCallScreen use it.
     */
    private CallDialogFragment callDialogFragment;

    /**
     * Builds the callbacks and the controller up front. If CallingModule.init returns null, the
     * controller stays null and initializeCallController tries again later.
     */
    private CallingModuleManager(Context context) {
        Logger2.debug(TAG, "Constructor Called");
        this.context = context;
        callingModuleCallbacks = new CallCallbacksImpl(context);
        callController = CallingModule.init(context, callingModuleCallbacks);
        if (callController != null) {
            callController.setColorProvider(new org.belrito.iris.util.CallThemeColors());
            initializeCallingModule(false, false);
        }
    }

    public static CallingModuleManager getInstance() {
        if (instance == null) {
            instance = new CallingModuleManager(Utils.getContext());
        }
        return instance;
    }

    /**
     * Replaces the XSI client. An existing client is logged out on a background thread so the
     * network call does not block the caller. The server root and action path start from the
     * "uServerAdd" and "uAction" preferences, and config details override them when they are
     * non-empty and differ. A new client is created only when the action path is non-empty;
     * otherwise the field keeps its previous value.
     */
    private void recreateXsiRequestManager() {
        XsiVersion xsiVersion = null;
        if (xsiRequestManager != null) {
            xsiVersion = UserProfileManager.getInstance().getBroadWorksVersion();
            final XsiClient oldRequestManager = xsiRequestManager;
            Thread thread = new Thread() {
                private void logoutRequestManager(final XsiClient tempRequestManager) {
                    try {
                        Logger2.debug(TAG, "Recreate XsiRequestManager & call JLogout");
                        tempRequestManager.sendLogout();
                    } catch (ApiException g_) {
                        Logger2.errorWithCause(TAG, "Error while doJLogout", g_);
                    }
                }

                @Override
                public void run() {
                    if (oldRequestManager != null) {
                        new Thread(() -> logoutRequestManager(oldRequestManager)).start();
                    }
                }
            };
            thread.start();
        }
        if (UserProfileManager.getInstance() != null) {
            xsiVersion = UserProfileManager.getInstance().getBroadWorksVersion();
        }
        // Stored preferences are the baseline. After normalization, a non-empty config value that
        // differs ignoring case wins and is saved under the KEY_CONFIG_XSI_* keys, which
        // isConfigChanged reads back. A config value equal to the stored one except for case keeps
        // the stored one.
        String xsiRoot = PreferenceUtil.getStringPref("uServerAdd", "");
        String xsiActionPath = PreferenceUtil.getStringPref("uAction", "");
        if (configDetails != null) {
            String configXsiRoot = configDetails.getXsiRoot();
            String configXsiActionPath = configDetails.getXsiActionPath();
            xsiRoot = Utils.normalizeRootPath(xsiRoot);
            configXsiRoot = Utils.normalizeRootPath(configXsiRoot);
            if (!TextUtils.isEmpty(configXsiRoot) && !configXsiRoot.equalsIgnoreCase(xsiRoot)) {
                PreferenceUtil.putStringPref("KEY_CONFIG_XSI_ROOT", configXsiRoot);
                xsiRoot = configXsiRoot;
            }
            xsiActionPath = Utils.normalizeActionsPath(xsiActionPath);
            configXsiActionPath = Utils.normalizeActionsPath(configXsiActionPath);
            if (!TextUtils.isEmpty(configXsiActionPath) && !configXsiActionPath.equalsIgnoreCase(xsiActionPath)) {
                PreferenceUtil.putStringPref("KEY_CONFIG_XSI_ACTION_PATH", configXsiActionPath);
                xsiActionPath = configXsiActionPath;
            }
        }
        ServerCredentials loginCredentials = buildXsiInfo(xsiRoot, xsiActionPath);
        // An empty action path means no usable endpoint, so no client is built and
        // getXsiRequestManager2 can return null.
        if (!TextUtils.isEmpty(loginCredentials.getXsiActionsPath())) {
            Logger2.debug(TAG, "Recreate XsiRequestManager");
            xsiRequestManager = new XsiClient(context, loginCredentials, createAccountListener(), Utils.getUserAgent());
            // The server version is applied to both the client and CallSettings only when it is
            // already known.
            if (xsiVersion != null) {
                xsiRequestManager.setXsiVersion(xsiVersion);
                CallSettings.getInstance().setBroadWorksVersion(xsiVersion);
            }
        }
    }

    /**
     * Logout failures are logged and swallowed so the logout thread in deinitCallingModule ends
     * quietly.
     */
    private void jLogout(final XsiClient tempRequestManager) {
        try {
            Logger2.debug(TAG, "Perform logoutSIP call JLogout");
            tempRequestManager.sendLogout();
        } catch (ApiException g_) {
            Logger2.errorWithCause(TAG, "[looutSIP] Error while JLogout", g_);
        }
    }

    /**
     * Used when restore info exists but no call settings are loaded. It sets the stored call
     * settings on UserProfileManager, even when they are null, and reads the stored config only
     * when settings exist and a client type is known. Restore info is cleared in every case, so
     * this path runs at most once per stored restore. An empty restored config falls back to
     * configXml.
     */
    private void restoreConfigAndInit(final boolean doSipInit) {
        Logger2.debug(TAG, "start decrypt call settings");
        String storedConfig = null;
        CallSettingsData settingsData = RestoreInfoStore.getStoredCallSettings(null);
        UserProfileManager.getInstance().setCallSettingsData(settingsData);
        if (settingsData != null) {
            Logger2.debug(TAG, "start init call settings data");
            String licenseCall = FeatureManager.getInstance().getClientType(context.getResources().getBoolean(R.bool.isTablet));
            if (licenseCall != null) {
                Logger2.debug(TAG, "start decrypt config");
                storedConfig = RestoreInfoStore.getStoredUcConfig();
                Logger2.debug(TAG, "end decrypt config");
            }
        }
        RestoreInfoStore.clearRestoreInfo();
        if (TextUtils.isEmpty(storedConfig)) {
            Logger2.debug(TAG, "restore config is empty");
            storedConfig = configXml;
        }
        String tempConfigXML = storedConfig;
        // Controller initialization is posted to the main looper, so it runs after this method
        // returns and on the main thread whatever thread called this.
        new Handler(Looper.getMainLooper()).post(() -> initFromStoredConfig(tempConfigXML, doSipInit));
    }

    /**
     * Loading call settings through the SIP connection manager runs on its own thread so the
     * caller does not wait for it.
     */
    private void initXsiInBackground() {
        Thread t = new Thread(() -> initXsiSip());
        t.start();
    }

    /**
     * SIP logout happens only when VoIP mode or push is enabled and a connection manager exists.
     * The XSI client is captured before the field is nulled below, so the logout thread still has
     * it. The static initialized flag and the instance stay as they are here; onSignOut resets
     * those.
     */
    private void deinitCallingModule() {
        boolean isVoipEnabled = CallingModuleManager.getInstance().isVoipModeEnabled();
        Logger2.debug(TAG, "VoIP mode enabled: " + isVoipEnabled);
        if ((isVoipEnabled || CallController.getInstance().getUCConfiguration().isPnEnabled()) &&
                CallController.getInstance().getSipConnectionManager() != null) {
            Logger2.debug(TAG, "logoutSIP");
            CallController.getInstance().getSipConnectionManager().logout();
        }
        if (xsiRequestManager != null) {
            final XsiClient tempRequestManager = this.xsiRequestManager;
            Thread xsiLogoutThread = new Thread(() -> jLogout(tempRequestManager));
            xsiLogoutThread.start();
        }
        if (callController != null) {
            callController.deinit();
        }
        // Clearing configXml makes later initializeCallingModule and reinitialize calls no-ops
        // until a new config arrives.
        configXml = null;
        xsiRequestManager = null;
        newVoiceMailCount = 0;
        lastVoiceMailCheckTime = 0;
    }

    /**
     * The listener removal casts to CallController and is wrapped because it can throw, for
     * example when the controller is null. With signout true, the controller, the initialized flag
     * and the singleton are dropped, so the next getInstance rebuilds from scratch.
     */
    public void onSignOut(boolean signout) {
        try {
            ((CallController) callController).removeActiveCallsUpdateListener(callUiHelper);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }
        bridgeInfo = null;
        if (signout) {
            callController = null;
            initialized = false;
            instance = null;
            removeNotificationListener();
        }

    }

    /**
     * Does nothing when no instance exists yet.
     */
    public static void deinitInstance() {
        if (instance != null) {
            instance.deinitCallingModule();
        }
    }

    /**
     * Only checks while a call is in progress. Each call is compared by its original dialed
     * number, else its display number, else "", using case-insensitive string equality without
     * number normalization. The first match shows the cannot-call toast and returns true.
     */
    private boolean isNumberInActiveCall(String number) {
        if (!TextUtils.isEmpty(number) && isCallInProgress()) {
            if ((getCallController() != null)) {
                ArrayList<Call> callList = getCallController().getAllCalls();
                if (callList != null && callList.size() > 0) {
                    for (Call call : callList) {
                        String calleDetails = !TextUtils.isEmpty(call.getOriginalDialedNumber()) ? call.getOriginalDialedNumber() :
                                !TextUtils.isEmpty(call.getDisplayNumber()) ? call.getDisplayNumber() : "";
                        if (number.equalsIgnoreCase(calleDetails)) {
                            Toast.makeText(Utils.getContext(), Utils.getContext().getString(R.string.cannot_call), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private void makeVoiceConferenceCall(final String numberToCall, final String roomId, final String pin) {
        String dialNumber = null;
        ConferenceUri roomBridgeData = null;

        // The callbacks resolve the conference target; the result's address is dialed unless
        // numberToCall fails Utils.isPhoneNumber, in which case the composed bridge, room and pin
        // string is dialed instead.
        roomBridgeData = callingModuleCallbacks.getConferenceData(numberToCall, roomId, pin);

        dialNumber = roomBridgeData.getAddress();

        if (!Utils.isPhoneNumber(numberToCall)) {
            dialNumber = buildConferenceDialString(roomBridgeData);
        }
        // A target already in an active call is not dialed again; isNumberInActiveCall shows the
        // toast.
        if (!isNumberInActiveCall(dialNumber)) {
            callHelper.makeVoiceCall(dialNumber, roomBridgeData);
        } else {
            Logger2.debug(TAG, "already exist in room");
        }

    }

    private void makeVideoConferenceCall(final String numberToCall, final String roomId, final String pin) {
        String dialNumber = null;
        ConferenceUri roomBridgeData = null;
        roomBridgeData = callingModuleCallbacks.getConferenceData(numberToCall, roomId, pin);
        dialNumber = roomBridgeData.getAddress();
        if (!Utils.isPhoneNumber(numberToCall)) {
            dialNumber = buildConferenceDialString(roomBridgeData);
        }
        if (!isNumberInActiveCall(dialNumber)) {
            callHelper.makeVideoCall(dialNumber, roomBridgeData);
        } else {
            Logger2.debug(TAG, "already exist in room");
        }
    }

    /**
     * Builds a DTMF-style dial string from number, room and pin separated by ";". A number
     * accepted by Utils.isPhoneNumber has separators stripped. A "#" follows room or pin when its
     * last character is a digit. Example: number 555-0100, room 1234, pin 99 gives
     * "5550100;1234#;99#", while room "abc" gives "5550100;abc;99#". The pin is appended even when
     * there is no room id.
     */
    private String buildConferenceDialString(ConferenceUri roomBridgeData) {
        StringBuilder dialNumber = new StringBuilder();
        if (Utils.isPhoneNumber(roomBridgeData.getNumber())) {
            dialNumber.append(PhoneNumberUtils.stripSeparators(roomBridgeData.getNumber()));
        } else {
            dialNumber.append(roomBridgeData.getNumber());
        }
        if (!TextUtils.isEmpty(roomBridgeData.getRoomId())) {
            dialNumber.append(";");
            dialNumber.append(roomBridgeData.getRoomId());
            if (Character.isDigit(dialNumber.charAt(dialNumber.length() - 1))) {
                dialNumber.append('#');
            }
        }
        if (!TextUtils.isEmpty(roomBridgeData.getPin())) {
            dialNumber.append(";");
            dialNumber.append(roomBridgeData.getPin());
            if (Character.isDigit(dialNumber.charAt(dialNumber.length() - 1))) {
                dialNumber.append('#');
            }
        }
        return dialNumber.toString();
    }

    /**
     * Prefers the active bridge whose id equals bridgeId, then falls back to the first active
     * bridge. With no bridge list or no active bridge it returns null. The chosen bridge and the
     * room name are handed to UserProfileManager.getOrCreateBridge.
     */
    private Conference findBridgeInfo(final String roomName, final String bridgeId) {
        if (conferenceBridges != null) {
            ConferenceBridge defaultBridge = null;
            for (ConferenceBridge it : conferenceBridges) {
                if (bridgeId != null && bridgeId.equals(it.getBridgeId()) && it.isActive()) {
                    defaultBridge = it;
                    break;
                }
            }
            if (defaultBridge == null) {
                for (ConferenceBridge it : conferenceBridges) {
                    if (it.isActive()) {
                        defaultBridge = it;
                        break;
                    }
                }
            }
            if (defaultBridge == null) {
                return null;
            }
            return UserProfileManager.getInstance().getOrCreateBridge(defaultBridge, roomName);
        }
        return null;
    }

    public ICallController getCallController() {
        return callController;
    }

    /**
     * Returns null unless the native contact cache has an entry with a contact id. The resulting
     * Contact2 carries the looked-up number, the id as a string, the display name, the photo URI
     * and type 2.
     */
    private Contact2 findNativeContact(String number) {
        Contact2 contact2 = null;
        ContactLookup.CachedContact cachedContact = ContactLookup.getInstance().lookupContact(number);
        if (cachedContact != null && cachedContact.getContactId() != null) {
            Logger2.debug(TAG, "Finding contact from native");
            contact2 = new Contact2();
            contact2.setNumber(number);
            contact2.setId("" + cachedContact.getContactId());
            contact2.setFirstName(cachedContact.getDisplayName());
            contact2.setPhotoUri(cachedContact.getPhotoUri());
            contact2.setType(2);
        }
        return contact2;
    }

    /**
     * Only acts on HomeScreenActivity. The runnable walks the fragment tree: dialog fragments get
     * updateCallProgressBar, base fragments have their child managers walked, and then the
     * activity updates call progress visibility.
     */
    public void refreshFragments() {
        if (isActivityGone()) {
            return;
        }
        final FragmentActivity c = activityRef.get();
        if (c instanceof HomeScreenActivity) {
            Runnable refreshCallBar = new Runnable() {
                void refreshFragmentTree(FragmentManager fragmentManager) {
                    if (fragmentManager == null) {
                        return;
                    }
                    List<Fragment> childFragments = fragmentManager.getFragments();
                    for (Fragment childFragment : childFragments) {
                        if ((childFragment != null) && childFragment.isAdded()) {
                            List<Fragment> grandChildren = childFragment.getChildFragmentManager().getFragments();
                            for (Fragment child : grandChildren) {
                                if ((child != null) && child.isAdded()) {
                                    if (child instanceof BaseDialogFragment) {
                                        ((BaseDialogFragment) child).updateCallProgressBar();
                                    } else if (childFragment instanceof BaseFragment) {
                                        refreshFragmentTree(childFragment.getChildFragmentManager());
                                    }
                                }

                            }
                            if (childFragment instanceof BaseDialogFragment) {
                                ((BaseDialogFragment) childFragment).updateCallProgressBar();
                            } else if (childFragment instanceof BaseFragment) {
                                refreshFragmentTree(childFragment.getChildFragmentManager());
                            }
                        }
                    }
                }

                @Override
                public void run() {
                    refreshFragmentTree(c.getSupportFragmentManager());
                    ((HomeScreenActivity) c).updateCallProgressVisibility();
                }
            };
            // When the controller reports an empty call list, the refresh is delayed 200 ms
            // through HomeScreenActivity.run. A null or non-empty list refreshes immediately on
            // the UI thread.
            if (getCallController() != null) {
                List<Call> allCalls = getCallController().getAllCalls();
                if (allCalls != null && allCalls.size() == 0) {
                    ((HomeScreenActivity) c).run(refreshCallBar, 200L);
                    return;
                }
            }
            c.runOnUiThread(refreshCallBar);
        }

    }

    /**
     * Refreshes only when the call bar should be shown and a current call exists.
     */
    public void refreshCallBarOnResume() {
        if (isActivityGone()) {
            return;
        }
        if (Utils.shouldShowCallBar() && getCallController().getCurrentCall() != null) {
            refreshFragments();
        }
    }

    /**
     * Called with a formatted duration. Without a current call it falls back to refreshFragments.
     * A call on hold shows the on-hold text instead of the duration. The text from callbar_format
     * is then pushed down the fragment tree and to the activity on the UI thread.
     */
    void updateCallBar(final String callDuration) {
        if (isActivityGone()) {
            return;
        }
        Call call = getCallController().getCurrentCall();
        if (call == null) {
            refreshFragments();
            return;
        }
        String contactName = ((CallController) getCallController()).getDisplayName(call);
        String duration = callDuration;
        if (call.isOnHold()) {
            duration = Utils.getContext().getString(R.string.onhold_uppercase);
        }
        final String callBarText = String.format(context.getString(R.string.callbar_format), contactName, duration);
        final FragmentActivity c = activityRef.get();
        if (c instanceof HomeScreenActivity) {
            c.runOnUiThread(new Runnable() {
                void updateFragmentTreeDuration(FragmentManager fragmentManager, String callBarText) {
                    if (fragmentManager == null) {
                        return;
                    }
                    List<Fragment> childFragments = fragmentManager.getFragments();
                    for (Fragment childFragment : childFragments) {
                        if ((childFragment != null) && childFragment.isAdded()) {
                            List<Fragment> grandChildren = childFragment.getChildFragmentManager().getFragments();
                            for (Fragment child : grandChildren) {
                                if ((child != null) && child.isAdded()) {
                                    if (child instanceof BaseDialogFragment) {
                                        ((BaseDialogFragment) child).setCallDuration(callBarText);
                                    } else if (childFragment instanceof BaseFragment) {
                                        updateFragmentTreeDuration(childFragment.getChildFragmentManager(), callBarText);
                                    }
                                }

                            }
                            if (childFragment instanceof BaseDialogFragment) {
                                ((BaseDialogFragment) childFragment).setCallDuration(callBarText);
                            } else if (childFragment instanceof BaseFragment) {
                                updateFragmentTreeDuration(childFragment.getChildFragmentManager(), callBarText);
                            }
                        }
                    }
                }

                @Override
                public void run() {
                    updateFragmentTreeDuration(c.getSupportFragmentManager(), callBarText);
                    ((HomeScreenActivity) c).updateCallDuration(callBarText);
                }
            });
        }
    }

    /**
     * The new state is stored even when the activity is gone. UI refresh is posted only when the
     * value actually flips, so repeated reports of the same state do no UI work.
     */
    void onCallInProgressChanged(boolean callInProgress) {
        boolean stateChanged = this.callInProgress != callInProgress;
        this.callInProgress = callInProgress;
        if (isActivityGone()) {
            return;
        }
        if (stateChanged) {
            FragmentActivity fragmentActivity = activityRef.get();
            if (fragmentActivity instanceof HomeScreenActivity) {
                fragmentActivity.runOnUiThread(() -> {
                    ((HomeScreenActivity) fragmentActivity).postRefresh();
                    ((HomeScreenActivity) fragmentActivity).refreshSettingsFragment();
                });
            }

        }
    }

    /**
     * Resolves a calling number to contacts on a background thread. Sources are tried in order:
     * hunt-group name, local cache, native address book, the call object's display name, anonymous
     * placeholders, then the enterprise directory. Each source that answers sets a search state on
     * the CallInfo. onPostExecute delivers the result on the main thread to listener, keyed by the
     * unmodified phone number.
     */
    void lookUpContact(final CallInfoLoader.CallInfo callInfo, final ContactListener listener, final boolean lookupUsingLocalData) {
        AsyncTask<CallInfoLoader.CallInfo, Void, ArrayList<Contact2>> contactLookupAsync = new AsyncTask<CallInfoLoader.CallInfo, Void, ArrayList<Contact2>>() {
            private CallInfoLoader.CallInfo callInfo;
            // contact built from the call object, used when the enterprise results cannot be narrowed down
            private Contact2 exactContact;

            // Only the placeholder names Unavailable, Unknown, Anonymous and Private, compared
            // ignoring case, produce a contact, named through Utils.formatAnonymousName. Any other
            // name gives null.
            private Contact2 buildAnonymousContact(String remoteDisplayName) {
                Contact2 contact2 = null;
                if ("Unavailable".equalsIgnoreCase(remoteDisplayName) ||
                        "Unknown".equalsIgnoreCase(remoteDisplayName) || "Anonymous".equalsIgnoreCase(remoteDisplayName) ||
                        "Private".equalsIgnoreCase(remoteDisplayName)) {
                    contact2 = new Contact2();
                    contact2.setName(Utils.formatAnonymousName(remoteDisplayName));
                }
                return contact2;
            }

            @Override
            protected ArrayList<Contact2> doInBackground(CallInfoLoader.CallInfo... params) {
                ArrayList<Contact2> results = new ArrayList<>();

                // Kept in the field because onPostExecute needs the same CallInfo after the
                // background step.
                this.callInfo = params[0];

                String number = callInfo.getPhoneNumber();
                Logger2.debug(TAG, "[Call-Contact-lookup]Calling Number " + number);
                // Reduces a SIP URI to its user part. "sip:1001@host" has '@' at 8 and the user
                // part starting at 4, giving "1001"; "1001@host" gives "1001" from index 0.
                int index = number.indexOf('@');
                if (index != -1) {
                    int userIdIndex = number.indexOf("sip:");
                    userIdIndex = userIdIndex == -1 ? 0 : userIdIndex + "sip:".length();
                    number = number.substring(userIdIndex, index);

                }

                Logger2.debug(TAG, "[Call-Contact-lookup]Resolve contact for " + number);
                // In hunt-group mode, a name is returned only for an incoming call with this
                // display number that has a redirecting number and a non-empty display name.
                String contactName = findCallDisplayName(number, true);

                if (!TextUtils.isEmpty(contactName)) {
                    Logger2.debug(TAG, "[Call-Contact-lookup]Return HuntGroup name " + contactName);
                    Contact2 contact2 = new Contact2();
                    contact2.setName(contactName);
                    results.add(contact2);
                    callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_HUNT_GROUP);
                    return results;
                }
                Logger2.debug(TAG, "[Call-Contact-lookup]Search contact from local cache " + number);

                List<org.belrito.iris.datamodel.db.Contact2> savedContacts;
                // Cached entities are converted, and when any convert they are narrowed to one
                // best match for this CallInfo. If narrowing yields nothing, the list ends empty
                // and the lookup falls through to the native address book.
                savedContacts = ContactsManager.getInstance().getContactsById(number);
                if (savedContacts != null) {
                    Logger2.debug(TAG, "[Call-Contact-lookup]search results from either DB or local cache unfiltered " + number);
                    for (org.belrito.iris.datamodel.db.Contact2 entity : savedContacts) {
                        Contact2 contactInfo = ContactsManager.getInstance().toContactInfo(entity);
                        if (contactInfo != null) {
                            results.add(contactInfo);
                        }
                    }
                    if (results.size() > 0) {
                        Logger2.debug(TAG, "[Call-Contact-lookup]filtering the search results with search params " + number);
                        Contact2 filterContact = ContactsManager.getInstance().filterSearchResults(results, callInfo);
                        results.clear();
                        if (filterContact != null) {
                            results.add(filterContact);
                        }
                    }
                    if (results.size() == 1) {
                        Contact2 filterContact = results.get(0);
                        // A match whose id equals the number is swapped for the cached bridge
                        // contact for that number when one exists.
                        if (number.equalsIgnoreCase(filterContact.getId())) {
                            Logger2.debug(TAG, "[Call-Contact-lookup]filtering the search result bridgeId is matching with the number " + number);
                            Contact2 fetchedContact = UserProfileManager.getInstance().getCachedBridgeNumber(number, false);
                            if(fetchedContact != null) {
                                Logger2.debug(TAG, "[Call-Contact-lookup]fetched the bridgeInfo " + number);
                                filterContact = fetchedContact;
                            }
                        }
                        results.clear();
                        results.add(filterContact);
                        Logger2.debug(TAG, "[Call-Contact-lookup]returning the local cache filtered results " + number);
                        callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_LOCAL_CACHE);
                        return results;
                    }
                }
                Logger2.debug(TAG, "[Call-Contact-lookup]Search contact from native address book " + number);
                Contact2 foundContact = findNativeContact(number);
                if (foundContact != null) {
                    callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_NATIVE);
                }
                // Used only when local data is allowed and nothing was found natively. A
                // non-placeholder display name from the call becomes the contact and is kept as
                // exactContact, the fallback when enterprise results cannot be narrowed in
                // onPostExecute.
                if (foundContact == null && lookupUsingLocalData) {
                    Logger2.debug(TAG, "[Call-Contact-lookup]Search contact from CALL object " + number);
                    String callDisplayName = findCallDisplayName(number, false);
                    if (!TextUtils.isEmpty(callDisplayName)) {
                        Contact2 contact2 = buildAnonymousContact(callDisplayName);
                        if(contact2 == null) {
                            foundContact = new Contact2();
                            foundContact.setName(callDisplayName);
                            exactContact = foundContact;
                            callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_CALL_OBJECT);
                        }
                    }
                }
                // Here the number itself is checked against the placeholder words, for example a
                // number reported as "Anonymous".
                if (foundContact == null) {
                    Logger2.debug(TAG, "[Call-Contact-lookup]Check number is anonymous " + number);
                    foundContact = buildAnonymousContact(number);
                    if(foundContact != null) {
                        results.add(foundContact);
                        Logger2.debug(TAG, "[Call-Contact-lookup]Returning the anonymous contactInfo " + number);
                        callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_ANONYMOUS);
                        return results;
                    }
                }

               // Numbers in ContactsManager's pending set, which onDirectoriesReceived fills with
               // unresolved numbers, skip the enterprise search entirely.
               if (!ContactsManager.getInstance().getPendingNumbers().contains(number)) {
                    Logger2.debug(TAG, "[Call-Contact-lookup]Contact is being searched in Enterprise search " + number);
                    // For phone numbers, cached directory contacts are used first, then a lookup
                    // by the first alternative URI. Any non-null list returns at once with the
                    // done state.
                    if (Utils.isPhoneNumber(number)) {

                        ArrayList<Contact2> contacts = UserProfileManager.getInstance().getDirectoryContacts(number);

                        if (contacts == null) {
                            contacts = lookUpEnterpriseContact(callInfo);
                        }
                        if (contacts != null) {
                            callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_ENTERPRISE_DONE);
                            Logger2.debug(TAG, "[Call-Contact-lookup]return the XSI enterprise results " + number);
                            return contacts;
                        }
                    }
                    // Without login credentials no directory search can start, so the list
                    // collected so far is returned, which here does not include foundContact.
                    if (UserProfileManager.getInstance().getLoginCredentials() == null) {
                        Logger2.debug(TAG, "[Call-Contact-lookup]Login credentials is empty not set " + number);
                        return results;
                    }
                    // The listener is queued on every call, but the search starts only for the
                    // first lookup of a number. The pending state keeps the CallInfo in the loader
                    // so onDirectoriesReceived can find it, and this manager receives the results
                    // as the ContactListener.
                    searchListeners.add(listener);
                    if (!pendingSearches.containsKey(number)) {
                        Logger2.debug(TAG, "[Call-Contact-lookup]Contact is being searched in Enterprise search " + number);
                        pendingSearches.put(number, true);
                        callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_ENTERPRISE_PENDING);
                        callInfo.setDirectoryTypes(ContactsManager.getInstance().getSearchTypes());
                        ContactsManager.getInstance().searchDirectory(true, number, null, CallingModuleManager.this, -1, true);
                    }
                } else {
                   Logger2.debug(TAG, "[Call-Contact-lookup]Enterprise search in progress or unresolved number " + number);
               }

                // A native or call-object contact is delivered as an interim result while the
                // directory search runs.
                if (foundContact != null && !results.contains(foundContact)) {
                    Logger2.debug(TAG, "[Call-Contact-lookup]adding the contactinfo that was searched earlier " + number);
                    results.add(foundContact);
                }

                return results;
            }

            @Override
            protected void onPostExecute(ArrayList<Contact2> contacts) {
                // A pending CallInfo stays registered for onDirectoriesReceived; any other state
                // removes it now.
                if (!callInfo.isSearchState(CallInfoLoader.CallInfo.SEARCH_ENTERPRISE_PENDING)) {
                    CallInfoLoader.removeCallInfo(this.callInfo.getPhoneNumber());
                }
                // Enterprise results with more than one contact are narrowed to one. A match is
                // cached under the number and marked used; no match falls back to exactContact. A
                // single result passes through unchanged, and a null fallback leaves the list
                // empty.
                if (callInfo.isSearchState(CallInfoLoader.CallInfo.SEARCH_ENTERPRISE_DONE)) {
                    Contact2 contactInfo = null;
                    if (contacts != null && contacts.size() > 1) {
                        contactInfo = ContactsManager.getInstance().filterSearchResults(contacts, callInfo);
                        contacts.clear();
                        if (contactInfo != null) {
                            ContactsManager.getInstance().cacheContactInfo(contactInfo, this.callInfo.getPhoneNumber());
                            ContactsManager.getInstance().markContactUsed(ContactsManager.getInstance().toContactEntity(contactInfo));
                        } else {
                            contactInfo = exactContact;
                        }
                    }
                    if (contactInfo != null) {
                        contacts.add(contactInfo);
                    }
                }
                if (contacts != null) {
                    listener.onDirectoriesReceived(contacts, null, this.callInfo.getPhoneNumber());
                }
            }
        };
        contactLookupAsync.execute(callInfo);
    }

    /**
     * Scans a copy of the controller's calls and considers only the first call whose display
     * number equals the number, ignoring case. In hunt-group mode a call without a redirecting
     * number ends the scan with null. Outgoing calls and empty display names also give null.
     */
    private String findCallDisplayName(String number, boolean checkForHuntGroup) {
        String contactName = null;
        if (!TextUtils.isEmpty(number)) {
            ArrayList<Call> callList = null;
            if (getCallController() != null) {
                callList = new ArrayList<>(getCallController().getAllCalls());
            }
            if ((getCallController() != null) && callList != null && callList.size() > 0) {
                // only the first call with a matching display number is considered
                for (Call call : callList) {
                    if (call != null && number.equalsIgnoreCase(call.getDisplayNumber())) {
                        if (checkForHuntGroup && TextUtils.isEmpty(call.getRedirectingNumber()))
                            break;
                        if (!call.isOutgoing() && !TextUtils.isEmpty(call.getDisplayName())) {
                            contactName = call.getDisplayName();
                        }
                        break;
                    }
                }
            }
        }
        return contactName;
    }

    /**
     * Uses only the first alternative URI. It must contain '@', and its user part must not be a
     * phone number. The contact is then fetched by the whole URI. Returns null, not an empty list,
     * when nothing applies, and callers treat null as no result.
     */
    public ArrayList<Contact2> lookUpEnterpriseContact(CallInfoLoader.CallInfo searchParam) {
        ArrayList<Contact2> contacts = null;
        if (searchParam != null && searchParam.getAlternativeUris() != null &&
                searchParam.getAlternativeUris().length > 0) {
            Logger2.debug(TAG, "[Call-Contact-lookup]no matching found for the given number " + searchParam.getPhoneNumber());
            String alternativeUri = searchParam.getAlternativeUris()[0];
            if (!TextUtils.isEmpty(alternativeUri)) {
                String[] data = alternativeUri.split("@");
                if (data.length > 1) {
                    if (!Utils.isPhoneNumber(data[0])) {
                        Logger2.debug(TAG, "[Call-Contact-lookup]search the enterprise contact with the search param userId " + alternativeUri);
                        Contact2 contact = UserProfileManager.getInstance().getFirstContact(alternativeUri);
                        if (contact != null) {
                            contacts = new ArrayList<>();
                            contacts.add(contact);
                            Logger2.debug(TAG, "[Call-Contact-lookup]added the userId contact " + searchParam.getPhoneNumber());
                        }
                    }
                }
            }
        } else {
            Logger2.debug(TAG, "[Call-Contact-lookup]either searchParam is empty or alternativeUri is empty");
        }
        return contacts;
    }

    /**
     * Classifies a dialed number and fills a ConferenceUri. An empty number returns an empty
     * object. A UVS match sets type UVS, the given bridge id or else the UVS bridge id, and the
     * room, but no pin. A bridge match sets type Meet-me, the room and a non-empty pin, but no
     * bridge id. Anything else is "Other" with the given bridge id and room.
     */
    public ConferenceUri buildConferenceData(String cleanNumber, String roomId, String pin, String bridgeId) {
        ConferenceUri roomBridgeData = new ConferenceUri();
        if (TextUtils.isEmpty(cleanNumber)) {
            return roomBridgeData;
        }

        // check for both numbers of the UVS bridge
        if (uvsInfo != null && (TextScriptUtils.phoneNumbersMatch(cleanNumber, uvsInfo.getPhoneNumber()) ||
                TextScriptUtils.phoneNumbersMatch(cleanNumber, uvsInfo.getExtension()))) {
            roomBridgeData.setNumber(cleanNumber);
            roomBridgeData.setType("UVS");
            if (TextUtils.isEmpty(bridgeId)) {
                roomBridgeData.setBridgeId(uvsInfo.getBridgeId());
            } else {
                roomBridgeData.setBridgeId(bridgeId);
            }
            roomBridgeData.setRoomId(roomId);

            return roomBridgeData;

        }
        // Bridges are checked in list order, and the first whose number-or-extension or extension
        // matches wins.
        if (conferenceBridges != null && !conferenceBridges.isEmpty()) {
            for (ConferenceBridge conferenceBridge : conferenceBridges) {
                if (conferenceBridge != null) {
                    if (TextScriptUtils.phoneNumbersMatch(cleanNumber, conferenceBridge.getNumberOrExtension()) ||
                            TextScriptUtils.phoneNumbersMatch(cleanNumber, conferenceBridge.getExtension())) {
                        roomBridgeData.setNumber(cleanNumber);
                        roomBridgeData.setType("Meet-me");
                        roomBridgeData.setRoomId(roomId);
                        if (!TextUtils.isEmpty(pin)) {
                            roomBridgeData.setPin(pin);
                        }
                        return roomBridgeData;
                    }
                }
            }
        }
        roomBridgeData.setNumber(cleanNumber);
        roomBridgeData.setType("Other");
        roomBridgeData.setBridgeId(bridgeId);
        roomBridgeData.setRoomId(roomId);

        return roomBridgeData;
    }

    public void initWithConfig(String configXMLStr) {
        initWithConfigAndSip(configXMLStr, true);
    }

    /**
     * recreateXSI is the negation of xsiCallInProgress, so XSI managers are not rebuilt during a
     * forced XSI call. The config is stored before initialization because initializeCallingModule
     * returns early without it. bridgeInfo is replaced only when meet-me is configured and
     * otherwise keeps its previous value.
     */
    public void initWithConfigAndSip(String configXMLStr, boolean doSipInit) {
        boolean callInProgress = !xsiCallInProgress;
        configXml = configXMLStr;
        Logger2.debug(TAG, "XSI-Call-In-Progress" + callInProgress);
        initializeCallingModule(callInProgress, doSipInit);
        ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
        // Conference bridges and UVS info must be loaded before findBridgeInfo below, which reads
        // conferenceBridges.
        loadConferenceAndUvsInfo();
        if (RoomManager.getInstance().isMeetMeConfigured()) {
            bridgeInfo = findBridgeInfo(settings.getMyRoomConferenceTitle(), settings.getDefaultMyRoomBridge());
        }
        RoomManager.getInstance().fetchMyRoomCallBridgeInfo();
    }

    /**
     * Passes a null config, so a first configure here runs without config text, and no XSI
     * recreate is requested.
     */
    public void initializeMl() {
        Logger2.debug(TAG, "initializeML");
        initializeCallController(false, true, null);
    }

    public void setXsiCallInProgress(boolean state) {
        this.xsiCallInProgress = state;
    }

    public boolean isXsiCallInProgress() {
        return xsiCallInProgress;
    }

    /**
     * Repeats initialization with the stored config, forcing the recreate flag; it does nothing
     * when no config is stored.
     */
    public void reinitialize() {
        if (TextUtils.isEmpty(configXml)) {
            return;
        }
        Logger2.debug(TAG, "ReInitialize");
        initializeCallController(true, true, configXml);
    }

    /**
     * Any stored token type other than -1 returns false immediately. Otherwise the saved override
     * keys, falling back to the base preferences, are compared with normalized config details
     * ignoring case. A non-empty differing root or action path returns true. With no config
     * details it returns false.
     */
    public boolean isConfigChanged() {
        int tokenType = PreferenceUtil.getIntPref("uTokenType", -1);
        if (tokenType != -1) {
            return false;
        }
        String xsiRoot = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ROOT", PreferenceUtil.getStringPref("uServerAdd", ""));
        String xsiActionPath = PreferenceUtil.getStringPref("KEY_CONFIG_XSI_ACTION_PATH", PreferenceUtil.getStringPref("uAction", ""));

        if (configDetails != null) {
            String configXsiRoot = configDetails.getXsiRoot();
            String configXsiActionPath = configDetails.getXsiActionPath();
            configXsiRoot = Utils.normalizeRootPath(configXsiRoot);
            xsiRoot = Utils.normalizeRootPath(xsiRoot);
            if (!TextUtils.isEmpty(configXsiRoot) && !configXsiRoot.equalsIgnoreCase(xsiRoot)) {
                return true;
            }
            configXsiActionPath = Utils.normalizeActionsPath(configXsiActionPath);
            xsiActionPath = Utils.normalizeActionsPath(xsiActionPath);
            if (!TextUtils.isEmpty(configXsiActionPath) && !configXsiActionPath.equalsIgnoreCase(xsiActionPath)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasConfigXml() {
        return !TextUtils.isEmpty(configXml);
    }

    /**
     * The controller receives the current client even when recreate is false, so it must already
     * exist by then.
     */
    public void rebuildXsiManagers(boolean recreate) {
        if (recreate) {
            recreateXsiRequestManager();
        }
        callController.recreateXsiManagers(xsiRequestManager);
    }

    /**
     * Creates the client only when none exists, with a second check under a lock on
     * XsiClient.class so two callers do not both create one. It can still return null when
     * recreateXsiRequestManager had no action path.
     */
    private XsiClient getXsiRequestManager2() {
        if (xsiRequestManager == null) {
            synchronized (XsiClient.class) {
                if (xsiRequestManager == null) {
                    recreateXsiRequestManager();
                }
            }
        }
        return xsiRequestManager;
    }

    /**
     * Restore is chosen when restore info exists and no call settings are loaded yet. That path
     * finishes asynchronously on the main looper; otherwise the controller is initialized
     * directly.
     */
    private void initializeCallingModule(boolean recreateXSI, boolean doSipInit) {
        if (TextUtils.isEmpty(configXml)) {
            Logger2.debug(TAG, "No Config xml");
            return;
        }
        boolean restoreSession = RestoreInfoStore.hasRestoreInfo() && UserProfileManager.getInstance().getCallSettingsData() == null;
        Logger2.debug(TAG, "CM Initialize restore the session " + restoreSession);
        if (restoreSession) {
            restoreConfigAndInit(doSipInit);
        } else {
            initializeCallController(!TextUtils.isEmpty(configXml), doSipInit, configXml);
        }
    }

    private void initFromStoredConfig(final String finalTempConfigXML, final boolean doSipInit) {
        Logger2.debug(TAG, "CM Initialize from the stored CM Preference Config");
        initializeCallController(!TextUtils.isEmpty(finalTempConfigXML), doSipInit, finalTempConfigXML);
    }

    /**
     * Username and password come from preferences, with "" for missing values, and the token type
     * defaults to -1 when unset.
     */
    private ServerCredentials buildXsiInfo(String xsiServerURL, String xsiActionsPath) {
        String password = PreferenceUtil.getPassword();
        int tokenType = PreferenceUtil.getIntPref("uTokenType", -1);
        ServerCredentials credentials = null;
        credentials = new ServerCredentials(
                PreferenceUtil.getStringPref("uName", ""),
                password == null ? "" : password,
                tokenType,
                xsiServerURL,
                xsiActionsPath,
                false);
        return credentials;
    }

    /**
     * Both callbacks only send local broadcasts: onConnected sends the account-disabled sign-out
     * action and onDisconnected sends the plain sign-out action. Handling is left to whatever
     * receives these actions.
     */
    private SessionListener createAccountListener() {
        return new SessionListener() {
            @Override
            public void onConnected() {
                Logger2.debug(TAG, "onAccountDisabled");
                LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(new Intent("connect.app.SIGN_OUT_ON_ACCOUNTDISABLED"));
            }

            @Override
            public void onDisconnected() {
                Logger2.debug(TAG, "onAuthenticationFailed");
                LocalBroadcastManager.getInstance(Utils.getContext()).sendBroadcast(new Intent("connect.app.SIGN_OUT"));
            }
        };
    }

    private void initXsiSip() {
        Logger2.debug(TAG, "initXsi");
        CallController.getInstance().getSipConnectionManager().loadCallSettingsAsync();
    }

    /**
     * Central setup. It recreates the controller if sign-out dropped it, derives media licenses,
     * then configures on the first call or updates on later ones. Afterwards it runs SIP
     * initialization, refreshes the home screen layout, fills a missing voicemail center number
     * and starts a background call-settings load.
     */
    private void initializeCallController(boolean recreateXSI, boolean doSipInit, String tempConfigXML) {
        // After onSignOut(true) the controller is null, so it is rebuilt here. If
        // CallingModule.init fails, nothing else in this method runs.
        if (callController == null) {
            Logger2.debug(TAG, "call controller is null start init VOIP environment");
            callingModuleCallbacks = new CallCallbacksImpl(context);
            callController = CallingModule.init(context, callingModuleCallbacks);
            if (callController == null) {
                Logger2.debug(TAG, "Failed to init VoIP environment");
                return;
            }
            callController.setColorProvider(new org.belrito.iris.util.CallThemeColors());
        }

        Logger2.debug(TAG, "Initialize with params RecreateXSI - " + recreateXSI + ", doSipInit - " + doSipInit);
        boolean res = false;
        boolean uvsVideo = false;
        boolean uvsAudio = false;
        boolean audioMedia = false;
        boolean videoMedia = false;
        CallSettingsData callSettingsData = UserProfileManager.getInstance().getCallSettingsData();

        // With call settings loaded, licenses come from the client type and feature flags and are
        // saved per user. Otherwise the saved values are read, defaulting to true when never
        // saved.
        if (callSettingsData != null) {
            String licenseCall = FeatureManager.getInstance().getClientTypeForCall(context.getResources().getBoolean(R.bool.isTablet), true);
            uvsVideo = FeatureManager.getInstance().hasCollaborateVideo();
            uvsAudio = FeatureManager.getInstance().hasCollaborateAudio();
            videoMedia = "broadtouch business communicator mobile - video".equalsIgnoreCase(licenseCall);
            // The video license implies audio: the video client type sets both flags, the audio
            // client type sets only audio, and any other type sets neither.
            audioMedia = videoMedia || "broadtouch business communicator mobile - audio".equalsIgnoreCase(licenseCall);
            PreferenceUtil.putUserBoolean("audio_licensed", audioMedia);
            PreferenceUtil.putUserBoolean("video_licensed", videoMedia);
            PreferenceUtil.putUserBoolean("uvs_audio_licensed", uvsAudio);
            PreferenceUtil.putUserBoolean("uvs_video_licensed", uvsVideo);
            Logger2.debug(TAG, "License enabled -> Audio :: " + audioMedia + ", Video :: " + videoMedia + ", UvsAudio :: " + uvsAudio + ", UvsVideo :: " + uvsVideo);
        } else {
            audioMedia = PreferenceUtil.getUserBoolean("audio_licensed", true);
            videoMedia = PreferenceUtil.getUserBoolean("video_licensed", true);
            uvsAudio = PreferenceUtil.getUserBoolean("uvs_audio_licensed", true);
            uvsVideo = PreferenceUtil.getUserBoolean("uvs_video_licensed", true);
            Logger2.debug(TAG, "Stored License enabled -> Audio :: " + audioMedia + ", Video :: " + videoMedia + ", UvsAudio :: " + uvsAudio + ", UvsVideo :: " + uvsVideo);
        }

        if (!initialized) {
            Logger2.debug(TAG, "CM initialize");
            XsiClient requestManager = null;
            // isConfigChanged returns true only when configDetails is non-null, so the config
            // details read below exist. The normalized paths are saved first, then the existing
            // client is reused or a new one is created, and the session, the request manager and
            // the server version are refreshed.
            if (isConfigChanged()) {
                String xsiRoot = configDetails.getXsiRoot();
                String xsiActionPath = configDetails.getXsiActionPath();
                PreferenceUtil.putStringPref("KEY_CONFIG_XSI_ROOT", Utils.normalizeRootPath(xsiRoot));
                PreferenceUtil.putStringPref("KEY_CONFIG_XSI_ACTION_PATH", Utils.normalizeActionsPath(xsiActionPath));
                requestManager = getXsiRequestManager2();
                ((IrisApp) context).getAppController().resetXsiSession();
                UserProfileManager.getInstance().disconnectAsync();
                UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
                UserProfileManager.getInstance().updateBroadWorksVersion();
            } else {
                requestManager = getXsiRequestManager2();
            }

            // Configure uses the passed config text, which may differ from configXml on the
            // restore and initializeMl paths. Notification listening starts only after
            // configuration, and initialized is set last.
            Logger2.debug(TAG, "Set CallController config xml :: is file empty " + TextUtils.isEmpty(tempConfigXML));
            callController.configure(tempConfigXML, videoMedia, uvsVideo, audioMedia, uvsAudio, true,
                    context.getResources().getBoolean(R.bool.ignoreRemoteOffice), new CallInfoLoader(), requestManager, HomeScreenActivity.class);
            applyConfigOverrides();
            addNotificationListener();
            initialized = true;
            res = true;
        } else {
            Logger2.debug(TAG, "CM initialize update config");
            // XSI managers are rebuilt when the controller has none, or when a recreate is
            // requested and no XSI call is running. An existing manager with a changed config gets
            // a brand-new client and session reset. Otherwise the current client, created only if
            // missing, is handed to the controller.
            if ((!((CallController) callController).hasXSIRequestManager()) || (recreateXSI && !xsiCallInProgress)) {
                if (((CallController) callController).hasXSIRequestManager() && isConfigChanged()) {
                    rebuildXsiManagers(true);
                    ((IrisApp) context).getAppController().resetXsiSession();
                    UserProfileManager.getInstance().disconnectAsync();
                    UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
                    UserProfileManager.getInstance().updateBroadWorksVersion();
                } else {
                    XsiClient requestManager = getXsiRequestManager2();
                    if (requestManager != null) {
                        callController.recreateXsiManagers(requestManager);
                    }
                }
                // TIMED_WAITING means the native call watcher is inside its one-second sleep.
                // Setting ready lets its loop exit at the next check instead of waiting out the
                // timeout.
                if (((CallController) callController).hasXSIRequestManager() && nativeCallUiThread != null) {
                    if (nativeCallUiThread.getState() == Thread.State.TIMED_WAITING) {
                        nativeCallUiThread.ready = true;
                    }
                }
            }
            Logger2.debug(TAG, "Update CallController config xml :: is file empty " +
                    TextUtils.isEmpty(configXml));
            // Updates always use the configXml field, not the passed config text.
            callController.updateConfiguration(configXml, videoMedia, uvsVideo, audioMedia, uvsAudio);
            applyConfigOverrides();
        }
        // SIP initialization needs stored config text, the doSipInit flag, and either VoIP mode or
        // voice messaging.
        if (!TextUtils.isEmpty(configXml) && (doSipInit &&
                (isVoipModeEnabled() || FeatureManager.getInstance().hasVoiceMessaging()))) {
            Logger2.debug(TAG, "Do SIP Initialization");
            callController.getSipConnectionManager().handleRedirectUrl(configXml);
        }

        // res is true only after a first configure, which tells the home screen whether this was
        // initial setup.
        if (!isActivityGone() && activityRef.get() instanceof HomeScreenActivity && Utils.isCallFeatureEnabled()) {
            Logger2.debug(TAG, "update slider list");
            ((HomeScreenActivity) activityRef.get()).scheduleLayoutUpdate(res);
        }
        ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
        // In UCaaS mode a missing voicemail center number is filled from config details or the
        // user's own number, as in getVoiceMailCenterNumber.
        if (Utils.isUcaasMode() && settings != null && TextUtils.isEmpty(settings.getVoicemailCenterNumber())) {
            settings.setVoicemailCenterNumber(getVoiceMailCenterNumber());
        }
        // Call settings are loaded in the background only when call settings data was present at
        // the start of this method.
        if (callSettingsData != null) {
            Logger2.debug(TAG, "init Xsi");
            initXsiInBackground();
        }
        settings = CallController.getInstance().getUCConfiguration();
        if (settings != null) {
            Logger2.debug(TAG, "VoIP over cellular state " + settings.getVoipOverCellularState());
            Logger2.debug(TAG, "VoIP over cellular network enabled " + DualPersonaHelper.isVoipOverCellularEnabled());
        }
    }

    public CollaborateData getUvsInfo() {
        return this.uvsInfo;
    }

    public UserProfileData getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfileData userProfileData) {
        this.userProfile = userProfileData;
    }

    public void setConfigDetails(ConfigDetailsBean bwksConfigDetailsBean) {
        this.configDetails = bwksConfigDetailsBean;
    }

    /**
     * Per-user preferences override config values. The dual persona flag is written as "true" or
     * "false" into HttpManager's config details when those exist, and the deployment type defaults
     * to "ott" when its key exists with no stored string.
     */
    public void applyConfigOverrides() {

        if (PreferenceUtil.hasUserKey("config_persona_enabled")) {
            ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
            if (configDetails != null) {
                configDetails.setDualPersonaEnabled(String.valueOf(PreferenceUtil.getUserBoolean("config_persona_enabled", false)));
            }
        }
        if (PreferenceUtil.hasUserKey("config_deploymenttype")) {
            CallController.getInstance().getUCConfiguration().setExtendedCallControlDeploymentType(PreferenceUtil.getUserString("config_deploymenttype", "ott"));
        }
    }

    public boolean isCallInProgress() {
        return callInProgress;
    }

    /**
     * UCaaS mode always allows calls. With meet-me configured, a default bridge is required;
     * otherwise UVS audio or video must be enabled on the controller.
     */
    public boolean canPlaceCall() {
        if (Utils.isUcaasMode()) {
            return true;
        }
        boolean res = false;
        if (RoomManager.getInstance().isMeetMeConfigured()) {
            res = bridgeInfo != null;
        } else {
            res = isUvsAudioEnabled() || isUvsVideoEnabled();
        }
        return res;
    }

    /**
     * Sends an open NewCallFragment back to home.
     */
    void refreshCallFragment() {
        if (isActivityGone()) {
            return;
        }
        NewCallFragment fragment = (NewCallFragment) activityRef.get().getSupportFragmentManager().findFragmentByTag(NewCallFragment.TAG);
        if (fragment != null) {
            fragment.returnToHome();
        }
    }

    private boolean isUvsVideoEnabled() {
        if (callController != null) {
            return callController.isUvsVideoEnabled();
        }
        return false;
    }

    public boolean isUvsAudioEnabled() {
        if (callController != null) {
            return callController.isUvsAudioEnabled();
        }
        return false;
    }

    public boolean isAudioEnabled() {
        if (callController != null) {
            return callController.isAudioEnabled();
        }
        return false;
    }

    public boolean isVideoEnabled() {
        if (callController != null) {
            return callController.isVideoEnabled();
        }
        return false;
    }

    /**
     * UCaaS mode never allows video. With meet-me configured, a default bridge and non-audio-only
     * room media are required; isAudioMyRoomMedia answers true when settings are missing, which
     * disables video.
     */
    public boolean canUseVideoCall() {
        if (Utils.isUcaasMode()) {
            return false;
        }
        boolean res = false;
        if (RoomManager.getInstance().isMeetMeConfigured()) {
            res = bridgeInfo != null && !isAudioMyRoomMedia();
        } else {
            res = isUvsVideoEnabled();
        }
        return res;
    }

    /**
     * Runs only when the server version is above 20. Each fetch failure is logged and leaves the
     * previous value in place. UVS info is fetched only for audio- or video-licensed clients, and
     * its bridge number is cached when a phone number is present.
     */
    public void loadConferenceAndUvsInfo() {
        if (CallSettings.getInstance().isBroadWorksVersionAbove20()) {
            final XsiClient xsiRequestManager = UserProfileManager.getInstance().getOrCreateRequestManager(UserProfileManager.getInstance().getLoginCredentials());
            try {
                conferenceBridges = xsiRequestManager.fetchConferenceBridges();
            } catch (ApiException e) {
                Logger2.errorWithCause(Logger2.ccTagFor(CallingModuleManager.class), "", e);
            }
            if (getInstance().isAudioOnlyLicensed() || getInstance().isVideoLicensed()) {
                try {
                    uvsInfo = xsiRequestManager.fetchMessageCounts();
                    if (uvsInfo != null && !TextUtils.isEmpty(uvsInfo.getPhoneNumber())) {
                        UserProfileManager.cacheBridgeNumber(uvsInfo.getBridgeId(), uvsInfo.getPhoneNumber());
                    }
                } catch (ApiException e) {
                    Logger2.errorWithCause(Logger2.ccTagFor(CallingModuleManager.class), "", e);
                }
            }
        }
    }

    /**
     * Does nothing without a controller. Both helper flags follow bEnableLog, while bLogWrite goes
     * only to the controller.
     */
    public void setLogging(boolean bEnableLog, boolean bLogWrite, String versionName) {
        if (callController != null) {
            DualPersonaHelper.setLoggingEnabled(bEnableLog);
            DualPersonaHelper.setFileLoggingEnabled(bEnableLog);
            callController.setLoggingInfo(bEnableLog, bLogWrite, versionName);
        }

    }

    public boolean isAudioOnlyLicensed() {
        return hasLicense("broadtouch business communicator mobile - audio");
    }

    /**
     * Returns true only when call settings are loaded and the client type equals the given license
     * string ignoring case.
     */
    private boolean hasLicense(String license) {
        boolean audioEnabled = false;
        CallSettingsData callSettingsData = UserProfileManager.getInstance().getCallSettingsData();
        if (callSettingsData != null) {
            String licenseCall = FeatureManager.getInstance().getClientTypeForCall(context.getResources().getBoolean(R.bool.isTablet), true);
            audioEnabled = !TextUtils.isEmpty(licenseCall) && licenseCall.equalsIgnoreCase(license);
        }
        return audioEnabled;
    }

    public boolean isVideoLicensed() {
        return hasLicense("broadtouch business communicator mobile - video");
    }

    /**
     * Unlike isNumberInActiveCall, this compares through PhoneNumberUtil. Exact, national-number
     * and short national-number matches all count, so a number written with a country code can
     * match the same national number without it. On a match it shows the cannot-call toast.
     */
    public boolean isNumberMatchingActiveCall(String number) {
        if (!TextUtils.isEmpty(number) && isCallInProgress()) {
            if (getCallController() != null) {
                ArrayList<Call> callList = getCallController().getAllCalls();
                if (callList != null && callList.size() > 0) {
                    for (Call call : callList) {
                        String calleDetails = !TextUtils.isEmpty(call.getOriginalDialedNumber()) ? call.getOriginalDialedNumber() :
                                !TextUtils.isEmpty(call.getDisplayNumber()) ? call.getDisplayNumber() : "";
                        PhoneNumberUtil.MatchType match = PhoneNumberUtil.getInstance().isNumberMatch(number, calleDetails);
                        boolean result = (PhoneNumberUtil.MatchType.EXACT_MATCH.equals(match)
                                || PhoneNumberUtil.MatchType.NSN_MATCH.equals(match) || PhoneNumberUtil.MatchType.SHORT_NSN_MATCH.equals(match));
                        if (result) {
                            Toast.makeText(Utils.getContext(), Utils.getContext().getString(R.string.cannot_call), Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Must run before calls are placed, since the call-placing methods use the CallHelper created
     * here. The previous DialogHelper is unregistered from the controller's active-call updates
     * before being replaced.
     */
    public void setActivity(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
        if (callUiHelper != null) {
            ((CallController) callController).removeActiveCallsUpdateListener(callUiHelper);
        }
        callHelper = new CallHelper(activity);
        callUiHelper = new DialogHelper(activity);
    }

    /**
     * Stores the refresh time even on failure, so refreshVoiceMails does not retry on the same
     * day.
     */
    private void onVisualVoiceMailRefreshError(Throwable error) throws Exception {
        Logger2.errorWithCause(TAG, "Error while calling Visual VoiceMail Refresh", error);
        PreferenceUtil.putUserLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", System.currentTimeMillis());
    }

    public Activity getActivity() {
        return activityRef.get();
    }

    /**
     * An existing helper is returned as is. Otherwise it is built from the referenced activity
     * when a reference exists, or else setActivity runs with tempActivity.
     */
    public DialogHelper getCallUiHelper(FragmentActivity tempActivity) {
        if (callUiHelper == null && activityRef != null) {
            Activity activity = activityRef.get();
            callUiHelper = new DialogHelper(activity);
        } else if (callUiHelper == null && tempActivity != null) {
            setActivity(tempActivity);
        }
        return callUiHelper;
    }

    /**
     * Dismissal is posted to the UI thread, and nothing happens when the activity is gone or
     * finishing.
     */
    public void removeCallFragment() {
        Logger2.debug(TAG, "[CallScreen] remove call frament");
        if (isActivityGone()) {
            return;
        }
        FragmentActivity finalActivity = activityRef.get();
        if (finalActivity != null) {
            finalActivity.runOnUiThread(() -> dismissCallScreen(finalActivity));
        }
    }

    /**
     * True while the call screen (the call dialog) is on the screen.
     */
    public boolean isCallScreenShown() {
        return callDialogFragment != null && callDialogFragment.isAdded();
    }

    /**
     * Posts to the UI thread and does nothing before setActivity or after the activity is
     * collected.
     */
    public void showCallScreen() {
        FragmentActivity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null) {
            final FragmentActivity finalActivity = activity;
            finalActivity.runOnUiThread(() -> showCallScreenFragment(finalActivity));
        }
    }

    /**
     * The dialpad is dismissed together with the call dialog, and pending transactions are
     * executed so it is gone immediately. The callDialogFragment reference itself is kept.
     */
    private void dismissCallScreen(final FragmentActivity activity) {
        if (callDialogFragment != null && !isActivityGone() && activity.getFragmentManager() != null) {
            Logger2.debug(TAG, "[CallScreen] dismiss calling screen");
            callDialogFragment.dismissAllowingStateLoss();
            DialogFragment dialpad = (DialpadDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialPadDialogFragment");
            if (dialpad != null) {
                dialpad.dismissAllowingStateLoss();
                activity.getSupportFragmentManager().executePendingTransactions();
            }

        }
    }

    private void showCallScreenFragment(final FragmentActivity activity) {
        Logger2.debug(TAG, "[CallScreen] Show calling screen");
        // A dialog that is already added and created is left alone.
        if (callDialogFragment != null && callDialogFragment.isAdded() && callDialogFragment.isInstanceCreated()) {
            Logger2.debug(TAG, "[CallScreen] waitCreatingView");
            return;
        }
        callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        // A leftover conference dialog is dismissed and dropped, so a fresh dialog is created
        // below with CALL_TYPE 2.
        if (callDialogFragment != null && callDialogFragment.isConference()) {
            callDialogFragment.dismissAllowingStateLoss();
            try {
                activity.getSupportFragmentManager().executePendingTransactions();
            } catch (Exception e) {
                // ignored
            }
            callDialogFragment = null;

        }
        Bundle args = new Bundle();
        if (callDialogFragment == null) {
            Logger2.debug(TAG, "[CallScreen] create call dialog instace");
            callDialogFragment = new CallDialogFragment();
            args.putInt("CALL_TYPE", 2);
            callDialogFragment.setArguments(args);
        }
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {
            boolean isBaseDialog = fragment instanceof BaseDialogFragment;
        }

        Dialog d = callDialogFragment.getDialog();

        // An existing dialog that is showing, or whose window is hidden with GONE, is shown again
        // rather than re-added.
        if (d != null && (d.isShowing() || (d.getWindow() != null && d.getWindow().getDecorView().getVisibility() == View.GONE))) {
            Logger2.debug(TAG, "[CallScreen] show call dialog");
            callDialogFragment.showDialog();
        } else if (!callDialogFragment.isVisible() && !callDialogFragment.isAdded()) {
            // The dialog is added only when neither visible nor added, with state loss allowed.
            // Pending transactions run at once on phones, and on tablets only when no
            // CommonDialogFragment is present.
            Logger2.debug(TAG, "[CallScreen] call fragment added");
            FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
            transaction.add(callDialogFragment, "calldialogfragment");
            transaction.commitAllowingStateLoss();
            Fragment commonDialog = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if (!activity.getResources().getBoolean(R.bool.isTablet) || commonDialog == null) {
                try {
                    activity.getSupportFragmentManager().executePendingTransactions();
                } catch (Exception e) {
                    // ignored
                }
            }
        }
    }

    /**
     * Request type 1 asks for a new SIP call, 2 for a transfer and 3 for a conference; other
     * values do nothing. The activity is assumed to be the home screen.
     */
    void handleHomeScreenRequest(final int requestType) {
        final FragmentActivity activity = activityRef.get();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (requestType == 1) {
                    ((HomeScreenActivity) activity).requestNewSipCall();
                } else if (requestType == 2) {
                    ((HomeScreenActivity) activity).requestSipTransfer();
                } else if (requestType == 3) {
                    ((HomeScreenActivity) activity).requestSipConference();
                }
            });

        }
    }

    void updateHomeScreenCallState() {
        FragmentActivity activity = activityRef.get();
        if (activity instanceof HomeScreenActivity) {
            ((HomeScreenActivity) activity).refreshRecentCalls(true);
        }
    }

    /**
     * Ends every call the controller lists, by id, then cancels and clears dataLoadTask if set.
     */
    public void endAllCalls() {
        if (callController != null) {
            for (Call call : callController.getAllCalls()) {
                Logger2.debug(TAG, "Terminating call " + call.getId());
                callController.endCall(call.getId());
            }
        }
        if (dataLoadTask != null) {
            dataLoadTask.cancel(true);
            dataLoadTask = null;
        }
    }

    /**
     * Created on first request and reused afterwards.
     */
    public CallFragment2 getNativeCallHelper() {
        if (nativeCallHelper == null) {
            nativeCallHelper = new CallFragment2();
        }
        return nativeCallHelper;
    }

    public CallFragment getCallSettingsHelper() {
        if (callSettingsHelper == null) {
            callSettingsHelper = new CallFragment();
        }
        return callSettingsHelper;
    }

    /**
     * Only the first recipient is used. The action is lower-cased: "callthrough" and "callback"
     * place calls with outgoing option 0 and 1, "callvoip" and "callvoipvideo" go through
     * permissions as URL-scheme audio or video calls, and any other action places a plain call.
     * Missing or empty recipients do nothing.
     */
    public void handleDeepLink(String action, List<String> recipients) {
        if (isActivityGone()) {
            return;
        }
        if (recipients != null && recipients.size() > 0) {
            String dialString = recipients.get(0);
            Logger2.debug(TAG, "handleDeepLink, action : " + action + "\t recipients : " + dialString);
            switch (action.toLowerCase()) {
                case "callthrough":
                    DialManager.getInstance().placeCallWithOutgoingOption(getActivity(), dialString, 1, 0);
                    break;
                case "callback":
                    DialManager.getInstance().placeCallWithOutgoingOption(getActivity(), dialString, 1, 1);
                    break;
                case "callvoip":
                    startCallIfPermitted(dialString, true);
                    break;
                case "callvoipvideo":
                    startCallIfPermitted(dialString, false);
                    break;
                default:
                    DialManager.getInstance().placeCallToNumber(getActivity(), dialString, 1);
                    break;
            }
        }
    }

    /**
     * Requires a live activity and a connected network. The call is placed from the permission
     * callback, after audio, or audio and camera, permission is requested.
     */
    private void startCallIfPermitted(String numberToCall, boolean audioCall) {
        if (!isActivityGone() && NetworkState.getInstance().isNetworkConnected(activityRef.get())) {
            if (audioCall) {
                PermissionManager.requestAudioPermission(activityRef.get(), () -> placeUrlSchemeAudioCall(numberToCall));
            } else {
                PermissionManager.requestAudioAndCameraPermission(activityRef.get(), () -> placeUrlSchemeVideoCall(numberToCall));
            }
        }
    }

    public void releaseCallUi() {
        if (callUiHelper != null) {
            callUiHelper.release();
            callUiHelper = null;
        }
    }

    /**
     * Requires the voice messaging feature. Without config details it is on unless in Ml mode. In
     * UCaaS mode with UCaaS detail that detail's flag decides; otherwise the other VM detail
     * decides, and with neither detail it is off.
     */
    private boolean isVoiceMailEnabled() {
        if (FeatureManager.getInstance().hasVoiceMessaging()) {
            ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
            if (configDetails == null) {
                return !Utils.isMlMode(); // For Ml Mode Force it to be off
            }
            if (Utils.isUcaasMode() && configDetails.getuCaaSVMConfigDetail() != null) {
                Logger2.debug(TAG, "uCaaS VM Enabled ::" + configDetails.getuCaaSVMConfigDetail().isVmEnabled());
                return configDetails.getuCaaSVMConfigDetail().isVmEnabled();
            } else if (configDetails.getBkwsVMConfigDetail() != null) {
                Logger2.debug(TAG, "BkWS VM Enabled ::" + configDetails.getBkwsVMConfigDetail().isVmEnabled());
                return configDetails.getBkwsVMConfigDetail().isVmEnabled();
            }
        }
        return false;
    }

    /**
     * Follows the same detail selection as isVoiceMailEnabled but reads the visual voicemail flag,
     * and treats missing config details as enabled.
     */
    public boolean isVisualVoiceMailEnabled() {
        if (isVoiceMailEnabled()) {
            ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
            if (configDetails == null)
                return true;  // same as isVoiceMailEnabled
            if (Utils.isUcaasMode() && configDetails.getuCaaSVMConfigDetail() != null) {
                return configDetails.getuCaaSVMConfigDetail().isVisualVMEnabled();
            } else if (configDetails.getBkwsVMConfigDetail() != null) {
                return configDetails.getBkwsVMConfigDetail().isVisualVMEnabled();
            }
        }
        return false;
    }

    public int getVoiceMailCount() {
        if (isVoiceMailEnabled()) {
            return newVoiceMailCount;
        }
        return 0;
    }

    /**
     * Example: with delay 60000 and a last check 30 seconds ago, 30000 + 60000 is still ahead of
     * now, so nothing is requested. A running subscription is disposed before a new query starts.
     */
    public void refreshVoiceMailsIfStale(long delay) {
        if (isVoiceMailEnabled() &&
                !isCallInProgress() &&
                lastVoiceMailCheckTime + delay < System.currentTimeMillis()) {
            if (voiceMailSubscription != null) {
                voiceMailSubscription.dispose();
            }
            requestVoiceMessages();
        }
    }

    public boolean isVoipModeEnabled() {
        boolean isVoipEnabled = DualPersonaHelper.isVoipEnabled();
        return isVoipEnabled;
    }

    private void refreshHomeScreen() {
        if (activityRef != null && activityRef.get() != null) {
            final FragmentActivity activity = activityRef.get();
            if (activity instanceof HomeScreenActivity) {
                activity.runOnUiThread(((HomeScreenActivity) activity)::onVoiceMailCountUpdated);
            }
        }
    }

    /**
     * Skips the query while the home screen has pending updates. Results arrive on the main
     * thread, and the field is replaced by the new subscription.
     */
    private void requestVoiceMessages() {
        if (isActivityGone() || ((HomeScreenActivity) activityRef.get()).isUpdatesPending()) {
            return;
        }
        Logger2.debug(TAG, "Requesting for voice message");
        voiceMailSubscription = UserProfileManager.getInstance().observeVoiceMail()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(map -> onVoiceMessageResult(map), error -> onVoiceMessageError(error));
    }

    private void removeNotificationListener() {
        if (callController != null && callController.getAppNotificationManager() != null) {
            callController.getAppNotificationManager().removeListener(notificationListener);
        }
    }

    private void addNotificationListener() {
        if (callController != null && callController.getAppNotificationManager() != null) {
            callController.getAppNotificationManager().addListener(notificationListener);
        }
    }

    /**
     * The check time moves only on a non-null result. A "newVM" value that does not parse yields 0
     * through parseIntOrDefault.
     */
    private void onVoiceMessageResult(HashMap<String, String> hashmap) throws Exception {
        if (hashmap != null) {
            lastVoiceMailCheckTime = System.currentTimeMillis();
            if (hashmap.containsKey("newVM")) {
                newVoiceMailCount = Utils.parseIntOrDefault(hashmap.get("newVM"), 0);
                Logger2.debug(TAG, "unread voice message count " + newVoiceMailCount);
                if (activityRef != null && activityRef.get() != null) {
                    FragmentActivity activity = activityRef.get();
                    ((HomeScreenActivity) activity).updateVoicemailCount();
                }
            }
        }
    }

    private void onVoiceMessageError(Throwable error) throws Exception {
        Logger2.debug(TAG, "unread voice message count error " + error.getMessage());
    }

    /**
     * Mirrors the native call watcher: while a native call is active and no XSI call is running,
     * the dialog helper is resumed, created with this activity if needed.
     */
    public void onActivityResumed(FragmentActivity activity) {

        if (callController != null && callController.isNativeCallInProgress() && !xsiCallInProgress) {
            Logger2.debug(TAG, "Call CallUIHelper onPostResume");
            CallingModuleManager.getInstance().getCallUiHelper(activity).onPostResume();
        }
    }

    public void notifyAppOnBackground() {
        if (callController != null) {
            Logger2.debug(TAG, "call notifyApplicationOnBackground on application goes background");
            if (!isActivityGone()) {
                ((HomeScreenActivity) getActivity()).refreshHomeFragment();
            }
        }
    }

    /**
     * Pending upgrade actions run only while no call is in progress.
     */
    public void notifyAppOnForeground() {
        if (!isActivityGone()) {
            ((HomeScreenActivity) activityRef.get()).onCallEnded();
            if (!callInProgress)
                UpgradeManager.getInstance().processPendingAction((BaseIrisActivity) activityRef.get());
        }
    }

    /**
     * The dispatcher is created and registered only once, and only when the controller has an XSI
     * call manager. Without it, a listener is dropped unless a dispatcher already exists. The
     * dispatcher ignores duplicates.
     */
    public void addEndCallListener(EndCallListener listener) {

        if (endCallDispatcher == null && CallController.getInstance().getXsiCallManager() != null) {
            endCallDispatcher = new CallEndedDispatcher();
            if (callController != null)
                callController.setEndCallListener(endCallDispatcher);
        }
        if (endCallDispatcher != null && listener != null) {
            endCallDispatcher.addListener(listener);
        }
    }

    public void showCallDialogForced() {
        // Set before posting, so the native call watcher and resume hook stop acting and later
        // initializations do not recreate XSI managers.
        xsiCallInProgress = true;
        FragmentActivity activity = null;
        if (activityRef != null) {
            activity = activityRef.get();
        }
        if (activity != null) {
            final FragmentActivity finalActivity = activity;
            activity.runOnUiThread(() -> showCallDialog(finalActivity));
        }
    }

    /**
     * Reuses a dialog found by tag, or creates one with CALL_TYPE 1. A showing or GONE-hidden
     * dialog is shown again. An invisible one is shown through the activity's dialog manager when
     * available, with the same phone and tablet rule for executing pending transactions as
     * showCallScreenFragment.
     */
    private void showCallDialog(final FragmentActivity activity) {
        callDialogFragment = (CallDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("calldialogfragment");
        Bundle args = new Bundle();
        if (callDialogFragment == null) {
            callDialogFragment = new CallDialogFragment();
            args.putInt("CALL_TYPE", 1);
            callDialogFragment.setArguments(args);
        }
        List<Fragment> list = activity.getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {
            boolean isBaseDialog = fragment instanceof BaseDialogFragment;
        }
        Dialog d = callDialogFragment.getDialog();
        if (d != null && (d.isShowing() || (d.getWindow() != null && d.getWindow().getDecorView().getVisibility() == View.GONE))) {
            callDialogFragment.getDialog().show();
        } else if (!callDialogFragment.isVisible()) {
            if (activity instanceof BaseIrisActivity) {
                ((BaseIrisActivity) activity).getDialogManager().showDialog(callDialogFragment, activity.getSupportFragmentManager(), "calldialogfragment");
            } else {
                callDialogFragment.show(activity.getSupportFragmentManager(), "calldialogfragment");
            }
            Fragment commonDialog = activity.getSupportFragmentManager().findFragmentByTag("CommonDialogFragment");
            if (!activity.getResources().getBoolean(R.bool.isTablet) || commonDialog == null) {
                activity.getSupportFragmentManager().executePendingTransactions();
            }
        }
    }

    public void fetchDualPersonaOption() {
        DualPersonaTask dualPersonaTask = new DualPersonaTask();
        dualPersonaTask.execute();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Starts only when no watcher has been created, a controller exists, a native call is active
     * and no XSI call is running.
     */
    public void startNativeCallWatcher(FragmentActivity activity) {

        if (nativeCallUiThread == null && callController != null && callController.isNativeCallInProgress() && !xsiCallInProgress) {
            nativeCallUiThread = new NativeCallUiThread(activity);
            nativeCallUiThread.start();
        }

    }

    public int getNewMissedCallsCount() {
        return newMissedCallsCount;
    }

    public void sendDtmf(char c) {
        if (callController != null) {
            Logger2.debug(TAG, "Sending DTMF : " + c);
            callController.sendDTMF(c);
        }

    }

    /**
     * Once the last listener is gone and an XSI call manager exists, the dispatcher is detached
     * from the controller and discarded.
     */
    public void removeEndCallListener(EndCallListener listener) {
        if (endCallDispatcher != null) {
            if (listener != null) {
                endCallDispatcher.removeListener(listener);
            }
            if (endCallDispatcher.hasNoListeners() && CallController.getInstance().getXsiCallManager() != null && callController != null) {
                callController.removeEndCallListener(endCallDispatcher);
                endCallDispatcher = null;
            }
        }

    }


    /**
     * Counts records not yet seen; a null or empty list gives 0.
     */
    public int countUnreadVoiceMails(List<CallLogRecord> voiceMailList) {
        int count = 0;
        if (voiceMailList != null && voiceMailList.size() > 0) {
            for (CallLogRecord model : voiceMailList) {
                if (!model.isSeen()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Config details give the center number by mode. Without one, the user's own phone number is
     * used, then the extension, and the result can still be null.
     */
    public String getVoiceMailCenterNumber() {
        String result = null;
        ConfigDetailsBean configDetails = HttpManager.getInstance().getConfigDetails();
        if (configDetails != null) {
            if (Utils.isUcaasMode() && configDetails.getuCaaSVMConfigDetail() != null) {
                result = configDetails.getuCaaSVMConfigDetail().getVmCenterNumber();
            } else if (configDetails.getBkwsVMConfigDetail() != null) {
                result = configDetails.getBkwsVMConfigDetail().getVmCenterNumber();
            }
        }
        if (TextUtils.isEmpty(result) && getUserProfile() != null) {
            result = getUserProfile().getOwnPhoneNumber();
            if (TextUtils.isEmpty(result)) {
                result = getUserProfile().getExtension();
            }
        }
        return result;
    }

    /**
     * True before setActivity, after the activity is collected, and while it is finishing.
     */
    public boolean isActivityGone() {
        return activityRef == null || activityRef.get() == null || activityRef.get().isFinishing();
    }

    public Conference getBridgeInfo() {
        return bridgeInfo;
    }

    /**
     * Skipped during a call or before setActivity. callType 2 places a video call and any other
     * value a voice call. Nothing is dialed when no center number is known.
     */
    public void makeVoiceMailCall(int callType) {
        if (callInProgress || callHelper == null) {
            return;
        }
        Logger2.debug(TAG, "Make voice mail call");
        if (!TextUtils.isEmpty(getVoiceMailCenterNumber())) {
            if (callType == 2) {
                callHelper.makeVideoCall(getVoiceMailCenterNumber());
            } else {
                callHelper.makeVoiceCall(getVoiceMailCenterNumber());
            }
        }
    }

    @Override
    public void onContactsReceived(ArrayList<Contact2> searchResult, String searchString, DirectoryType dirType, int totalAvailableRecords) {
        // Iterates a copy so listeners can change searchListeners while being notified.
        for (ContactListener listener : new ArrayList<>(searchListeners)) {
            listener.onContactsReceived(searchResult, searchString, dirType, totalAvailableRecords);
        }
    }

    /**
     * Handles enterprise directory results for a calling number. Several results are narrowed to
     * one, which is cached and marked used; one result passes through; none marks the number
     * pending so lookUpContact will not search it again. CallInfo bookkeeping decides whether the
     * search is complete and may add an alternative-URI result or a placeholder contact.
     */
    @Override
    public void onDirectoriesReceived(ArrayList<Contact2> searchResult, List<DirectoryType> dirTypes, String searchString) {
        CallInfoLoader.CallInfo callInfo = CallInfoLoader.getCallInfo(searchString);
        ArrayList<Contact2> searchResults = new ArrayList<>();
        boolean searchComplete = false;
        if (searchResult != null && searchResult.size() > 0) {
            if (searchResult.size() > 1) {
                Contact2 contactInfo = ContactsManager.getInstance().filterSearchResults(searchResult, callInfo);
                searchResult.clear();
                if (contactInfo != null) {
                    ContactsManager.getInstance().cacheContactInfo(contactInfo, searchString);
                    ContactsManager.getInstance().markContactUsed(ContactsManager.getInstance().toContactEntity(contactInfo));
                    searchResults.add(contactInfo);
                }
            } else {
                searchResults.add(searchResult.get(0));
            }
        } else {
            ContactsManager.getInstance().addPendingNumber(searchString);
        }
        if (callInfo != null) {
            // The boolean from removing the searched directory types both allows the
            // alternative-URI lookup and marks the search complete. searchComplete can only become
            // true when callInfo is non-null, which the code below relies on.
            boolean availableDirTypeFound = callInfo.removeSearchedDirectoryTypes(dirTypes);
            if (searchResults.size() > 0) {
                callInfo.setCount(callInfo.getCount() + searchResults.size());
            }
            // When the CallInfo count is still zero, the alternative URI is tried; if that also
            // finds nothing, the number is marked pending and a contact named with the remote
            // display name is returned.
            if (callInfo.hasZeroCount()) {
                if (availableDirTypeFound) {
                    searchResults = lookUpEnterpriseContact(callInfo);
                }
                if (searchResults == null || searchResults.size() == 0) {
                    ContactsManager.getInstance().addPendingNumber(searchString);
                    Contact2 contact2 = new Contact2();
                    contact2.setName(callInfo.getRemoteDisplayName());
                    if (searchResults == null) {
                        searchResults = new ArrayList<>();
                    }
                    searchResults.add(contact2);
                }

            }
            searchComplete = availableDirTypeFound;
        }
        for (ContactListener listener : new ArrayList<>(searchListeners)) {
            listener.onDirectoriesReceived(searchResults, dirTypes, searchString);
        }

        if (searchComplete) {
            callInfo.setSearchState(CallInfoLoader.CallInfo.SEARCH_ENTERPRISE_DONE);
            CallInfoLoader.removeCallInfo(callInfo.getPhoneNumber());
        }
        // Listeners and the pending entry are cleared once the search completes or produced any
        // result, so a later lookup can start a new search.
        if (searchComplete || searchResults.size() > 0) {
            searchListeners.clear();
            pendingSearches.remove(searchString);
        }
    }

    /**
     * On a search error every waiting listener is told, and all CallInfo and pending state is
     * dropped, not only that of one number.
     */
    @Override
    public void onSearchResult(ApiException error) {
        for (ContactListener listener : new ArrayList<>(searchListeners)) {
            listener.onSearchResult(error);
        }
        CallInfoLoader.clearCache();
        searchListeners.clear();
        pendingSearches.clear();
    }

    /**
     * Loads the directory on first use and returns the identity URI of the first mobile number
     * matching phoneNumber, or "" when nothing matches or loading failed.
     */
    public String getPersonaNameForNumber(String phoneNumber) {
        if (personaDirectory == null) {
            loadPersonaDirectory();
        }
        if (personaDirectory == null) {
            return "";
        }
        for (MobileAlertNumber mobileAlertNumber : personaDirectory) {
            if (TextScriptUtils.phoneNumbersMatch(mobileAlertNumber.getMobileNumber(), phoneNumber)) {
                return mobileAlertNumber.getIdentityUri();
            }
        }
        return "";
    }

    /**
     * Any failure is logged and leaves personaDirectory null, so the next lookup tries again.
     */
    private void loadPersonaDirectory() {
        try {
            XsiClient requestManager = CallController.getInstance().getXsiRequestManager();
            if (requestManager != null) {
                personaDirectory = requestManager.fetchMobileIdentities();
            }
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
        }
    }

    /**
     * Does nothing without access devices. Only an MNO SCA deployment collects line ports, matched
     * by device type against the incoming and outgoing types, so a device can land in both lists.
     * Both lists are always stored as JSON, as "[]" when empty.
     */
    public void saveUcConfigLists() {
        List<AccessDevice> devices = UserProfileManager.getInstance().getAccessDevices();
        if (devices == null) {
            return;
        }
        ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
        ArrayList<String> lineportListIn = new ArrayList<>();
        ArrayList<String> lineportListOut = new ArrayList<>();
        Gson gson = new Gson();

        if (settings.isMnoScaDeployment()) {
            for (AccessDevice accessDevice : devices) {
                if (accessDevice.getDeviceType().equals(settings.getExtendedCallDeviceTypeIncomingCalls())) {
                    lineportListIn.add(accessDevice.getLinePort());
                }
                if (accessDevice.getDeviceType().equals(settings.getExtendedCallDeviceTypeOutgoingCalls())) {
                    lineportListOut.add(accessDevice.getLinePort());
                }
            }
        }

        RestoreInfoStore.setScaIncomingLinePort(gson.toJson(lineportListIn));
        RestoreInfoStore.setScaOutgoingLinePort(gson.toJson(lineportListOut));
    }

    private boolean isAudioMyRoomMedia() {
        ServiceSettings2 settings = CallController.getInstance().getUCConfiguration();
        if (settings != null) {
            return settings.isAudioMyRoomMedia();
        }
        return true;
    }

    /**
     * Only chooser call type 1 forces the call dialog and returns true.
     */
    public boolean handleChooserMode() {
        if(callController != null) {
            ICallRequestMode callRequestMode = callController.getChooserMode();
            if(callRequestMode != null && callRequestMode.getCallType() == 1) {
                showCallDialogForced();
                return true;
            }
        }
        return false;
    }

    /**
     * Requires a live activity and network; the call is placed from the audio permission callback.
     */
    public void startAudioCall(final String numberToCall) {
        if (!isActivityGone() && NetworkState.getInstance().isNetworkConnected(activityRef.get())) {
            PermissionManager.requestAudioPermission(activityRef.get(), () -> placeVoiceCall(numberToCall));
        }
    }

    private void placeVoiceCall(final String numberToCall) {
        callHelper.makeVoiceCall(numberToCall);
    }

    public void startVideoCall(final String numberToCall) {
        if (!isActivityGone() && NetworkState.getInstance().isNetworkConnected(activityRef.get())) {
            PermissionManager.requestAudioAndCameraPermission(activityRef.get(), () -> placeVideoCall(numberToCall));
        }
    }

    private void placeVideoCall(final String numberToCall) {
        callHelper.makeVideoCall(numberToCall);
    }

    public void startVoipCall(final String numberToCall) {
        if (!isActivityGone() && NetworkState.getInstance().isNetworkConnected(activityRef.get())) {
            PermissionManager.requestAudioPermission(activityRef.get(), () -> placeVoipCall(numberToCall));
        }
    }

    private void placeVoipCall(final String numberToCall) {
        callHelper.makeVoIPCall(numberToCall);
    }

    /**
     * Uses the same order and matching as buildConferenceData: UVS numbers first, then conference
     * bridges, else "Other".
     */
    public String getDialNumberType(String dialNumber) {
        if (uvsInfo != null && (TextScriptUtils.phoneNumbersMatch(dialNumber, uvsInfo.getPhoneNumber()) ||
                TextScriptUtils.phoneNumbersMatch(dialNumber, uvsInfo.getExtension()))) {
            return "UVS";
        }
        if (conferenceBridges != null && !conferenceBridges.isEmpty()) {
            for (ConferenceBridge conferenceBridge : conferenceBridges) {
                if (conferenceBridge != null) {
                    if (TextScriptUtils.phoneNumbersMatch(dialNumber, conferenceBridge.getNumberOrExtension()) ||
                            TextScriptUtils.phoneNumbersMatch(dialNumber, conferenceBridge.getExtension())) {
                        return "Meet-me";
                    }
                }
            }
        }
        return "Other";
    }

    public boolean hasConferenceBridges() {
        return conferenceBridges != null && conferenceBridges.size() > 0;
    }

    public void startVoiceConference(String numberToCall, String roomId, String pin) {
        if (!isActivityGone() && NetworkState.getInstance().isNetworkConnected(activityRef.get())) {
            PermissionManager.requestAudioPermission(activityRef.get(), () -> makeVoiceConferenceCall(numberToCall, roomId, pin));

        }
    }

    public void startVoipConference(String numberToCall, String roomId, String pin) {
        if (!isActivityGone() && NetworkState.getInstance().isNetworkConnected(activityRef.get())) {
            PermissionManager.requestAudioPermission(activityRef.get(), () -> makeVoipConferenceCall(numberToCall, roomId, pin));

        }
    }

    public void startVideoConference(String numberToCall, String roomId, String pin) {
        if (!isActivityGone() && NetworkState.getInstance().isNetworkConnected(activityRef.get())) {
            PermissionManager.requestAudioAndCameraPermission(activityRef.get(), () -> makeVideoConferenceCall(numberToCall, roomId, pin));

        }
    }

    /**
     * Dials the resolved address directly, without the dial-string building or active-call check
     * that the voice and video conference variants perform.
     */
    private void makeVoipConferenceCall(final String numberToCall, final String roomId, final String pin) {
        ConferenceUri roomBridgeData = callingModuleCallbacks.getConferenceData(numberToCall, roomId, pin);
        callHelper.makeVoIPCall(roomBridgeData.getAddress(), roomBridgeData);
    }

    public String getRoomCallName(Call call) {
        return callingModuleCallbacks.getRoomCallName(call);
    }

    private void placeUrlSchemeAudioCall(final String numberToCall) {
        callHelper.makeUrlSchemeCall(numberToCall, 3);
    }

    private void placeUrlSchemeVideoCall(final String numberToCall) {
        callHelper.makeUrlSchemeCall(numberToCall, 5);
    }

    /**
     * Refreshes at most once per day, and only with visual voicemail and login credentials.
     * Example: last refresh at 23:00 on the 5th and a check at 08:00 on the 6th gives different
     * days, so it refreshes.
     */
    public void refreshVoiceMails() {
        if (isVisualVoiceMailEnabled() && UserProfileManager.getInstance().getLoginCredentials() != null) {
            Logger2.debug(TAG, "refreshVoiceMails");
            long lastRefreshedTs = PreferenceUtil.getVisualVoicemailRefreshTime();
            boolean refresh = true;
            if (lastRefreshedTs > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date(lastRefreshedTs));
                int lastDay = cal.get(Calendar.DAY_OF_MONTH);
                cal = Calendar.getInstance();
                int today = cal.get(Calendar.DAY_OF_MONTH);
                refresh = lastDay != today;
            }
            // When the server version is unknown it is fetched first; a present version leads to a
            // session reset mapped to true, and an absent one emits false. Any successful
            // emission, true or false, stores the refresh time; work runs on the app's background
            // scheduler and results on the main thread.
            if (refresh) {
                (UserProfileManager.getInstance().getBroadWorksVersion() == null
                        ? UserProfileManager.getInstance().observeBroadWorksVersion(false)
                            .flatMap(optionalBroadWorksVersion -> {
                                if (optionalBroadWorksVersion.get() != null) {
                                    return UserProfileManager.getInstance().observeSessionReset().map(status -> true);
                                }
                                return Flowable.just(false);
                            })
                        : UserProfileManager.getInstance().observeSessionReset())
                        .subscribeOn(((IrisApp) context).getAppController().getBackgroundScheduler()).observeOn(AndroidSchedulers.mainThread()).subscribe(status ->
                        PreferenceUtil.putUserLong("KEY_VISUAL_VM_LAST_REFRESHED_TIME", System.currentTimeMillis()), error -> onVisualVoiceMailRefreshError(error));
            }
        }
    }

    /**
     * Fans one controller end-call event out to many listeners. Duplicates are ignored, and
     * notification iterates an array snapshot so listeners can remove themselves during
     * onCallEnded. Null entries are skipped.
     */
    public static class CallEndedDispatcher implements EndCallListener {
        private ArrayList<EndCallListener> listeners = new ArrayList<>();

        CallEndedDispatcher() {
        }

        public boolean hasNoListeners() {
            return this.listeners.isEmpty();
        }

        void addListener(EndCallListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        void removeListener(EndCallListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void onCallEnded() {
            EndCallListener[] list = new EndCallListener[listeners.size()];
            list = listeners.toArray(list);
            for (EndCallListener listener : list) {
                if (listener != null) {
                    listener.onCallEnded();
                }
            }
        }
    }

    /**
     * Polls once per second until ready is set, about 15 seconds pass, or an XSI call starts.
     * Then, if the home screen is live and has no pending resume refresh and a native call is
     * still active, it resumes the dialog helper. An interrupted sleep is logged and not counted
     * toward the timeout.
     */
    private class NativeCallUiThread extends Thread {
        private long timeoutMs = 15000;
        private long elapsedMs = 0;
        private WeakReference<FragmentActivity> activityRef;
        public boolean ready;

        NativeCallUiThread(FragmentActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            super.run();
            while (ready == false && elapsedMs < timeoutMs && !xsiCallInProgress) {
                try {
                    Thread.sleep(1000);
                    elapsedMs += 1000;
                } catch (InterruptedException e) {
                    Logger2.error(TAG, "show xsi call interrupted");
                }
            }
            if (!isActivityGone() && !(((HomeScreenActivity) getActivity()).isResumeRefreshPending())) {
                if (callController != null && callController.isNativeCallInProgress() && !xsiCallInProgress) {
                    Logger2.debug(TAG, "Call CallUIHelper onPostResume");
                    CallingModuleManager.getInstance().getCallUiHelper(activityRef.get()).onPostResume();
                }
            }

        }

    }

    /**
     * Works out the dual persona call option in the background: 2 when service settings 206 are
     * active, 1 when the persona identity uses the mobility calling line id, otherwise 0, also on
     * API errors. The result is stored, broadcast, and pushed to the foreground notification when
     * call control notifications or widgets are enabled.
     */
    private class DualPersonaTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                // Clearing the cache makes getPersonaNameForNumber fetch identities again for this
                // run.
                personaDirectory = null;
                String personaUserId = getPersonaNameForNumber(CallSettings.getInstance().getOwnPhoneNumber());
                XsiClient requestManager = CallController.getInstance().getXsiRequestManager();
                if (requestManager != null) {
                    CallForwardSettings settings = requestManager.fetchServiceSettings(206);
                    if (settings != null) {
                        if (settings.isActive()) {
                            return 2;
                        }
                        if (!TextUtils.isEmpty(personaUserId)) {
                            MobileAlertNumber mobileAlertNumber = requestManager.fetchMobileIdentity(personaUserId);
                            if (mobileAlertNumber != null && mobileAlertNumber.isUseMobilityCallingLineId()) {
                                return 1;
                            }
                        }
                    }
                }
            } catch (ApiException e) {
                Logger2.errorWithCause(TAG, "Error while get dual persona", e);
            }
            return 0;
        }

        @Override
        protected void onPostExecute(Integer callOption) {
            Logger2.debug(TAG, "Dual Persona Call Option " + callOption);
            DualPersonaHelper.setDualPersonaCallOption(callOption);
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("dual_persona_call_option_update"));
            if (Utils.isCallControlNotificationEnabled() ||
                    Utils.isCallControlWidgetEnabled()) {
                Utils.startForegroundNotification(context, "notification_update_call_from");
            }
        }
    }
}
