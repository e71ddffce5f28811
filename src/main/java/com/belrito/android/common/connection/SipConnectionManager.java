/*
 * Tracks the SIP login state of the VoIP layer as an integer state machine, and drives login,
 * logout, reconnection and push-registration refresh around it. Public entry points such as
 * startLogin, logout, logoutForRelogin, handleRedirectUrl and initSipFromPush set sipState and
 * start work, often on short-lived threads. The connection callbacks onConnected,
 * onConnectionFailed and onDisconnected then move the state on and notify the registered
 * ConnectionListeners. Network changes and disconnections start a single ReconnectThread, which
 * polls with a backoff and stops once SIP and push are both up or the network is gone. sipState is
 * volatile because these threads read and write it, while the reconnect thread reference is
 * guarded by the instance monitor.
 */
package com.belrito.android.common.connection;

import app.config.parser.DualPersonaHelper;
import app.call.PushRegistrationKt;
import app.call.session.CallRecordingManager;
import app.log.Logger2;
import app.log.Toaster;
import app.util.SipUtils;
import app.util.TextScriptUtils;
import app.util.UserAgentUtils;
import app.xsi.service.XsiClient;
import rest.error.ApiException;
import app.ui.res.MiscResourceIds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.common.calls.xsi.XsiCallManager;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.core.MobileAlertNumber;
import com.belrito.core.ObfuscateStrings;

import java.util.concurrent.CopyOnWriteArrayList;

public class SipConnectionManager implements RedirectListener {

  private static final String LOG_TAG = Logger2.ccTagFor(SipConnectionManager.class);

  /**
   * Loop that sleeps and then rechecks connectivity. stopped is tested after the sleep and again
   * after the check, so a stop request made during either step ends the loop without running
   * another round.
   */
  private class ReconnectThread extends Thread {
    private boolean stopped = false;
    private int reconnectIntervalMs = 5000;

    public ReconnectThread() {
    }

    /**
     * The interrupt wakes a sleeping thread at once instead of letting it finish a sleep of up to
     * 60 seconds. The swallowed InterruptedException then falls through to the stopped test.
     */
    void requestStop() {
      Logger2.verbose(LOG_TAG, "[reconnectSip] stopReconnectThread");
      stopped = true;
      interrupt();
    }

    public void run() {
      while (!stopped) {
        Logger2.verbose(LOG_TAG, "[reconnectSip] runReconnectThread loop");
        try {
          sleep(reconnectIntervalMs);
        } catch (InterruptedException e) {
          //NOOP
        }
        if (stopped) {
          break;
        }
        checkConnectivityState();
        if (stopped) {
          break;
        }
        // Doubling backoff: 5000, 10000, 20000, 40000, then 80000, which is clamped to 60000. From
        // then on this condition is false and the interval stays at one minute.
        if (reconnectIntervalMs < 60 * 1000) {
          Logger2.debug(LOG_TAG, "[reconnectSip] ReconnectThread - increment timeout");
          reconnectIntervalMs *= 2;
          if (reconnectIntervalMs > 60 * 1000) {
            reconnectIntervalMs = 60 * 1000;
          }
        }
      }
    }
  }

  // SIP states: 0 initializing, 1 connected, 3 disconnected, 7 logging out,
  // 9 login pending, 11 logging out for relogin, 13 to be logged out once connected
  private volatile int sipState = 3;
  /**
   * Set when the manager is built with a non-empty config. onConnected from state 0 reports a
   * quick login only while it is true, and every connect, failure or disconnect callback clears
   * it.
   */
  private boolean quickLoginPending;
  private ReconnectThread reconnectThread;
  private Context context;
  private ConnectivityManager connectivityManager;
  /**
   * Last network seen by onNetworkStateChanged. It starts as null and getNetworkId returns ""
   * rather than null, so the first call always counts as a change.
   */
  private String previousNetworkId = null;
  private boolean previousNetworkConnected = false;
  /**
   * Updated only when a change arrives with a connected network, so it keeps its last value while
   * offline.
   */
  private boolean onMobileNetwork;
  private String sipConfiguration;
  /**
   * Copy-on-write lets callback and worker threads iterate the listeners while others add or
   * remove them.
   */
  private final CopyOnWriteArrayList<ConnectionListener> listeners =
    new CopyOnWriteArrayList<ConnectionListener>();

  public SipConnectionManager(Context context, String sipConfig) {
    this.connectivityManager =
      (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.context = context;
    sipConfiguration = sipConfig;
    quickLoginPending = !TextUtils.isEmpty(sipConfig);
  }

  private void reconnectPushNotifications() {
    Logger2.debug(LOG_TAG, "[reconnectSip] reconnectPN");
    PushRegistrationKt.refreshRegistrationAsync();
  }

  /**
   * Skipped while initializing (0), logging out (7) or waiting to log out once connected (13).
   * Otherwise the VoIP layer is re-initialized if it lost its init and a config is still held,
   * asked to reconnect, and listeners are told calls are unavailable.
   */
  private void reconnectSipSession() {
    if (sipState == 7
     || sipState == 0
     || sipState == 13) {
      return;
    }
    Logger2.debug(LOG_TAG, "[reconnectSip] reconnectSIP: oldSipState = " + sipState);
    // Marking the state disconnected means a later onConnected takes its reconnect branch and
    // reports calls available.
    sipState = 3;
    if (!CallController.getInstance().getVoipManager().isInitialized()
        && !TextUtils.isEmpty(sipConfiguration)) {
      initSip();
    }
    CallController.getInstance().getVoipManager().reconnectSip();
    for (ConnectionListener listener : listeners) {
      listener.onCallFunctionalityUnavailable();
    }
  }

  /**
   * Synchronized with stopReconnectThread and refreshNetworkState, so at most one reconnect thread
   * exists; a call while one is running does nothing.
   */
  private synchronized void startReconnectThread() {
    Logger2.verbose(LOG_TAG, "[reconnectSip] startReconnectThread");
    if (reconnectThread == null) {
      reconnectThread = new ReconnectThread();
      reconnectThread.start();
    }
  }

  private synchronized void stopReconnectThread() {
    Logger2.verbose(LOG_TAG, "[reconnectSip] stopReconnectThread");
    if (reconnectThread != null) {
      reconnectThread.requestStop();
      // Clearing the reference lets a later start create a fresh thread; the old one exits on its
      // own after seeing its stop flag.
      reconnectThread = null;
    }
  }

  /**
   * The XSI manager access, restore info and push refresh happen only when connected with push
   * enabled, and exceptions from the XSI access are ignored. Listeners hear about login completion
   * in every case, including failure paths that set state 3 first.
   */
  private synchronized void notifyLoginCompleted() {
    if (sipState == 1 && CallController.getInstance().getUCConfiguration().isPnEnabled()) {
      try {
        CallController.getInstance().getXsiManager();
      } catch (Exception ex) {
        // NOOP
      }
      CallController.getInstance().storeRestoreInfo(sipConfiguration);
      PushRegistrationKt.refreshRegistrationAsync();
    }
    for (ConnectionListener listener : listeners) {
      listener.onSipLoginCompleted();
    }
  }

  /**
   * With a network, SIP counts as down only if VoIP is not connected and the same persona
   * condition that initSip uses to decide on connecting holds. Push counts as down when it is
   * enabled but no token exists. If neither is down, the thread stops. Without a network,
   * listeners are told calls are unavailable and the thread stops, unless a call handover is in
   * progress, in which case polling continues.
   */
  private void checkConnectivityState() {
    Logger2.debug(LOG_TAG, "[reconnectSip] checkConnectivityState");
    if (hasNetwork()) {
      boolean isSipDisconnected = !CallController.getInstance().getVoipManager().isSipConnected()
          && (!CallController.getInstance().getUCConfiguration().isBroadworksMobilityPersonaManagementEnabled() || DualPersonaHelper.isDualPersonaEnabled());
      boolean arePNDisconnected = CallController.getInstance().getUCConfiguration().isPnEnabled()
          && !PushRegistrationKt.hasPushToken();

      Logger2.debug(LOG_TAG, "[reconnectSip] checkConnectivityState isSipDisconnected " +
          isSipDisconnected + " arePNDisconnected " + arePNDisconnected);
      if (isSipDisconnected || arePNDisconnected) {
        if (isSipDisconnected) {
          reconnectSipSession();
        }
        if (arePNDisconnected) {
          reconnectPushNotifications();
        }
      } else {
        // When called from the reconnect thread itself, this sets its own stop flag, and the loop
        // breaks on the following check.
        stopReconnectThread();
      }
    } else if (!CallController.getInstance().isCallHandoverInProgress()) {
      for (ConnectionListener listener : listeners) {
        listener.onCallFunctionalityUnavailable();
      }
      stopReconnectThread();
    }
  }

  /**
   * Runs on a named thread. In login-pending state 9 with one-time VoIP, the registration-less
   * session is dropped before connecting. A false from connectSip is treated as an immediate
   * failure, setting state 3 and reporting login completion; otherwise nothing further happens
   * here.
   */
  private void connectSipAsync() {
    Thread thread = new Thread("loginSIPThread") {
      public void run() {
        Logger2.verbose(LOG_TAG, "[reconnectSip] connectSip");
        // First clear reg-less SIP
        if (sipState == 9 &&
            CallController.getInstance().getUCConfiguration().isOneTimeVoipEnabled()) {
          CallController.getInstance().getVoipManager().disconnectSipRegless();
        }
        if (!CallController.getInstance().getVoipManager().connectSip()) {
          sipState = 3;
          notifyLoginCompleted();
        } else {
          Logger2.debug(LOG_TAG, "[reconnectSip] connectSip executed!");
        }
      }
    };
    thread.start();
  }

  /**
   * Clearing the config stops reconnectSipSession from re-initializing SIP after a logout.
   */
  private void unloadSip() {
    stopReconnectThread();
    sipConfiguration = null;
    CallController.getInstance().getVoipManager().unload();
  }
  
  /**
   * Returns "" when no network is connected. Otherwise it returns the type name plus the SSID for
   * Wi-Fi on API 28 and later, or the type name plus extra info in other cases, such as "WIFI:"
   * followed by the SSID. The value is used only for change detection and logging.
   */
  private String getNetworkId() {
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    String networkId = "";
    if (networkInfo != null && networkInfo.isConnected()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
        // On Android 9 and above, Wi-Fi networks are identified by their SSID
        WifiManager m = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = m.getConnectionInfo();

        networkId = networkInfo.getTypeName() + ":" + wifiInfo.getSSID();
      } else {
        networkId = networkInfo.getTypeName() + ":" + networkInfo.getExtraInfo();
      }
    }
    return networkId;
  }

  /**
   * Returns at once if an init is already under way. A failed init ends in state 3 with login
   * completion reported. On success, SIP connects asynchronously only when audio is enabled and
   * the persona condition allows it; otherwise a registration-less connection may be made and
   * login completion is reported in disconnected state 3.
   */
  private void initSip() {
    if (sipState == 0) {
      return;
    }
    Logger2.verbose(LOG_TAG, "[reconnectSip] initSIP");
    sipState = 0;
    CallController callController = CallController.getInstance();
    boolean initialized =
      callController.getVoipManager().init(sipConfiguration,
        UserAgentUtils.getUserAgent(context), callController.getOwnLinePort(),
        DualPersonaHelper.getPersonaMode());
    if (!initialized) {
      sipState = 3;
      notifyLoginCompleted();
    } else {
      if (callController.isAudioEnabled()
        && (!callController.getUCConfiguration().isBroadworksMobilityPersonaManagementEnabled() || DualPersonaHelper.isDualPersonaEnabled())) {
        connectSipAsync();
      } else {
        if (CallController.getInstance().getUCConfiguration().isOneTimeVoipEnabled()) {
          callController.getVoipManager().connectSipRegless();
        }
        sipState = 3;
        notifyLoginCompleted();
      }
    }
  }

  /**
   * Uses cached call settings first and fetches them only if none are cached. API errors are
   * swallowed at each step, and without data nothing is loaded. It then sets service info and,
   * when the stated conditions hold, the mobile identity alerting flag and the recording mode.
   */
  private void loadCallSettings() {
    CallController callController = CallController.getInstance();
    CallSettingsData csd = callController.getCachedCallSettingsData();
    if (csd == null) {
      try {
        csd = callController.getCallSettingsData();
      } catch (ApiException ex) {
        // Fall through silently
      }
    }
    if (csd == null) {
      return;
    }
    XsiClient xsiClient = callController.getXsiRequestManager();
    CallSettings.getInstance().setServiceInfo(
      xsiClient.fetchCallSettings(csd, CallSettings.getInstance().isBroadWorksVersionAbove20()));
    if (CallSettings.getInstance().hasMobility()
        && CallSettings.getInstance().isBroadWorksVersionAbove21()) {
      try {
        // Every identity whose number matches the user's own number sets the flag, so if several
        // match, the last one wins.
        for (MobileAlertNumber mobile : xsiClient.fetchMobileIdentities()) {
          if (TextScriptUtils.phoneNumbersMatch(mobile.getMobileNumber(),
              CallSettings.getInstance().getOwnPhoneNumber())) {
            CallSettings.getInstance().setIdentityEnabled(mobile.isAlerting());
          }
        }
      } catch (ApiException ex) {
        // Fall through silently
      }
    }
    // The recording mode is only fetched when service 219 is present
    if (csd.isFeatureSupported(219)) {
      try {
        CallRecordingManager.getInstance().setModeByName(xsiClient.fetchRecordingMode());
      } catch (ApiException ex) {
        // Fall through silently
      }
    }
  }

  /**
   * With push enabled, a relogin only refreshes message-waiting state, while a full logout clears
   * restore info and deregisters. Without push, the XSI manager is cleared instead. On the worker
   * thread, if SIP is not connected, onDisconnected is called directly so the logout or relogin
   * branch still runs.
   */
  private void logoutSip() {
    stopReconnectThread();
    // Captured once, before the thread starts, so state changes made during disconnection do not
    // alter the relogin decision; it must also be final for the anonymous thread to read it.
    final boolean relogin = sipState == 11;

    if (CallController.getInstance().getUCConfiguration().isPnEnabled()) {
      if (relogin) {
        PushRegistrationKt.refreshMwiAsync();
      } else {
        CallController.getInstance().clearRestoreInfo();
        PushRegistrationKt.deregisterAsync();
      }
    } else {
      try {
        CallController.getInstance().clearXsiManager();
      } catch (Exception ex) {
        // NOOP
      }
    }

    Thread thread = new Thread("logoutSIPThread") {
      public void run() {
        Logger2.debug(LOG_TAG, "[reconnectSip] logoutSIP");
        if (CallController.getInstance().getVoipManager().isSipConnected()) {
          CallController.getInstance().getVoipManager().disconnectSip();
        } else {
          onDisconnected();
        }

        // After a relogin disconnect with one-time VoIP, the registration-less connection is
        // restored.
        if (relogin && CallController.getInstance().getUCConfiguration().isOneTimeVoipEnabled()) {
          CallController.getInstance().getVoipManager().connectSipRegless();
        }
      }
    };
    thread.start();
  }

  /**
   * From 0 this is a first login, which reports a quick login if one is pending and then login
   * completion. From 3 or 9 it is a reconnect, which reports calls available. From 13 it triggers
   * an immediate disconnect in state 7, which the disconnect callback finishes as a logout. In
   * other states only the state is updated.
   */
  public void onConnected() {
    Logger2.verbose(LOG_TAG, "[reconnectSip] onConnected: oldSipState = " + sipState);
    int oldSipState = sipState;
    // Set to connected before notifying, so notifyLoginCompleted sees state 1 and does the push
    // and restore work.
    sipState = 1;
    switch (oldSipState) {
      case 0:
        if (quickLoginPending) {
          for (ConnectionListener listener : listeners) {
            listener.onSipQuickLoginCompleted();
          }
        }
        Logger2.verbose(LOG_TAG, "[reconnectSip] onConnected - SIP connected");
        notifyLoginCompleted();
        break;
      case 3:
      case 9:
        Logger2.debug(LOG_TAG, "[reconnectSip] sip reconnected");
        for (ConnectionListener listener : listeners) {
          listener.onCallFunctionalityAvailable();
        }
        break;
      case 13:
        // A connection arriving in this state is logged out again
        sipState = 7;
        CallController.getInstance().getVoipManager().disconnectSip();
        break;
      default:
    }
    quickLoginPending = false;
  }

  /**
   * Only a failure during initialization (old state 0) reports login completion; reasons 3 and 4
   * also show a toast to the user.
   */
  public void onConnectionFailed(int reason) {
    Logger2.verbose(LOG_TAG, "[reconnectSip] onConnectionFailed: oldSipState = " + sipState +
        " , error = " + reason);
    int oldSipState = sipState;
    sipState = 3;
    if (oldSipState == 0) {
      notifyLoginCompleted();
      if (reason == 3 || reason == 4) {
        Toaster.show(context, context.getString(MiscResourceIds.sipLoginFailedMessage));
      }
    }
    quickLoginPending = false;
  }

  /**
   * From 0 or 1 a reconnect thread starts, and from 0 login completion is also reported. States 7
   * and 13 finish a logout and unload SIP. State 11 only reports calls unavailable and keeps the
   * config, so a relogin can reuse it.
   */
  public void onDisconnected() {
    Logger2.verbose(LOG_TAG, "[reconnectSip] onDisconnected: oldSipState = " + sipState);
    int oldSipState = sipState;
    sipState = 3;
    switch (oldSipState) {
      case 0:
        startReconnectThread();
        notifyLoginCompleted();
        break;
      case 1:
        startReconnectThread();
        for (ConnectionListener listener : listeners) {
          listener.onCallFunctionalityUnavailable();
        }
        break;
      case 13:
      case 7:
        for (ConnectionListener listener : listeners) {
          listener.onSipLogoutCompleted();
        }
        unloadSip();
        break;
      case 11:
        for (ConnectionListener listener : listeners) {
          listener.onCallFunctionalityUnavailable();
        }
        break;
    }
    quickLoginPending = false;
  }

  /**
   * Besides notifying listeners, this starts the reconnect polling.
   */
  public void notifyCallUnavailable() {
    startReconnectThread();
    for (ConnectionListener listener : listeners) {
      listener.onCallFunctionalityUnavailable();
    }
  }

  public void notifyCallAvailable() {
    for (ConnectionListener listener: listeners) {
      listener.onCallFunctionalityAvailable();
    }
  }

  public void removeListener(ConnectionListener listener) {
    listeners.remove(listener);
  }

  /**
   * Returns early unless the network id or the connected flag differs from the last event; for
   * example, a switch from a Wi-Fi id to a MOBILE id while connected counts as a change. On a
   * change, the first pair of XSI calls runs every time and the second pair only while connected.
   */
  public void onNetworkStateChanged() {
    Logger2.verbose(LOG_TAG, "[reconnectSip] onNetwork State change Receive");
    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    boolean isConnected = networkInfo != null && networkInfo.isConnected();
    String networkId = getNetworkId();

    boolean networkChanged = !networkId.equals(previousNetworkId) ||
        isConnected != previousNetworkConnected;
    Logger2.verbose(LOG_TAG, "[reconnectSip] updateNetworkState -> isConnected: " +
        isConnected + ", previousNetworkConnectedState: " + previousNetworkConnected +
        ", networkID: " + ObfuscateStrings.networkName(networkId) +
        ", previousNetworkID: " + ObfuscateStrings.networkName(previousNetworkId));
    if (!networkChanged) {
      return;
    }
    Logger2.verbose(LOG_TAG, "[reconnectSip] onNetwork State change Receive: send net " +
        (isConnected ? "available" : "unavailable"));

    XsiCallManager xsiCallManager =
        CallController.getInstance().getXsiCallManager();
    XsiClient xsiRequestManager =
        CallController.getInstance().getXsiRequestManager();
    if (xsiCallManager != null) {
      xsiCallManager.internetUnavailable();
    }
    if (xsiRequestManager != null) {
      xsiRequestManager.startEventChannel();
    }

    if (isConnected) {
      if (xsiCallManager != null) {
        xsiCallManager.internetAvailable();
      }
      if (xsiRequestManager != null) {
        xsiRequestManager.stopEventChannel();
      }

      onMobileNetwork = networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    // No polling is started while logging out (7); in all other states a reconnect thread is
    // started, or the running one is kept, to recheck SIP and push.
    if (sipState != 7) {
      startReconnectThread();
    }
    // Stored only after a change, so repeated identical events return early above.
    previousNetworkId = networkId;
    previousNetworkConnected = isConnected;
  }

  @Override
  public void handleRedirectUrl(String redirectUrl) {
    Logger2.verbose(LOG_TAG, "[reconnectSip] initSIP with config");
    boolean configChanged =
      redirectUrl != null && !redirectUrl.equals(sipConfiguration);
    CallController callController = CallController.getInstance();
    boolean connected = callController.getVoipManager().isSipConnected();
    if (!connected || configChanged) {
      sipConfiguration = redirectUrl;
      callController.recreateXsiManager();
      if (!callController.getUCConfiguration().isPnEnabled() && PushRegistrationKt.hasPushToken()) {
        PushRegistrationKt.deregisterAsync();
      }
      if (connected) {
        Logger2.verbose(LOG_TAG, "[reconnectSip] initSIP updateConfig");
        callController.getVoipManager().updateConfig(redirectUrl,
          UserAgentUtils.getUserAgent(context),
          callController.getOwnLinePort(),
          DualPersonaHelper.getPersonaMode());
      } else {
        initSip();
      }
    } else {
      sipState = 1;
      notifyLoginCompleted();
    }
  }

  /**
   * Skips a listener that is already present in the list.
   */
  public void addListener(ConnectionListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public boolean isPushNotificationEnabled() {
    return PushRegistrationKt.hasPushToken();
  }

  /**
   * Re-evaluates the network state when SIP is offline and no reconnect
   * is running, then forces the VoIP layer to update its network state.
   */
  public void refreshNetworkState() {
    // startReconnectThread inside onNetworkStateChanged takes this same lock again; Java monitors
    // are reentrant, so this does not block.
    synchronized (this){
      if (reconnectThread == null){
        if (CallController.getInstance().isAudioEnabled() && !isSipOnline()) {
          onNetworkStateChanged();
        }
      }
      CallController.getInstance().getVoipManager().forceUpdateNetworkState();
    }

  }

  public boolean hasNetwork() {
    NetworkInfo networkInfo =
      connectivityManager.getActiveNetworkInfo();
    boolean isConnected = networkInfo != null && networkInfo.isConnected();
    Logger2.verbose(LOG_TAG, "[reconnectSip] hasNetwork " + isConnected);
    return isConnected;
  }

  public void initSipFromPush() {
    Logger2.verbose(LOG_TAG, "[reconnectSip] initSIPFromPush");
    initSip();
  }

  /**
   * When called on the main thread, the XSI fetches run on a worker; otherwise they run inline and
   * block the caller.
   */
  public void loadCallSettingsAsync() {
    if (SipUtils.isMainThread()) {
      Thread initThread = new Thread("InitXSIThread") {
        @Override
        public void run() {
          loadCallSettings();
        }
      };
      initThread.start();
    } else {
      loadCallSettings();
    }
  }

  public boolean isOnMobileNetwork() {
    return onMobileNetwork;
  }

  public boolean isSipOnline() {
    return sipState == 1;
  }

  public boolean isSipReconnecting() {
    return CallController.getInstance().getVoipManager().isSipReconnecting();
  }

  /**
   * State 9 lets connectSipAsync drop a registration-less session, and makes onConnected treat the
   * result as a reconnect rather than a first login.
   */
  public void startLogin() {
    sipState = 9;
    if (CallController.getInstance().getUCConfiguration().isPnEnabled()) {
      PushRegistrationKt.refreshRegistrationAsync();
    }
    connectSipAsync();
  }

  /**
   * State 7 makes the disconnect callback finish the logout and unload SIP.
   */
  public void logout() {
    sipState = 7;
    logoutSip();
  }

  /**
   * State 11 keeps the config and refreshes message-waiting state instead of deregistering push.
   */
  public void logoutForRelogin() {
    sipState = 11;
    logoutSip();
  }
}
