/*
 * Wraps a native VoIP engine behind the IVoIPClient interface. A static initializer loads the
 * native libraries, and initEnvironment must then run once, before any instance is constructed, to
 * capture the application context, the system services and a main-thread Handler and to start the
 * native event loop thread. Each instance initialises its native side with a configuration and a
 * delegate. An inner BroadcastReceiver turns connectivity broadcasts and two self-scheduled alarms
 * into native network-change, refresh and fail-back calls. A cellular NetworkCallback registered
 * at sign-in lets the process bind to mobile data and report when that binding is lost, while
 * video views are created lazily on the main thread and sized to the most recent call's aspect
 * ratio.
 */
package com.belrito.voipclient;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belrito.bmeintegration.renderer.BMEIntegration;
import com.belrito.bmeintegration.renderer.VideoViewController;
import com.belrito.core.Logger;
import com.belrito.core.ObfuscateStrings;
import com.belrito.core.UCTimer;
import com.belrito.dns.DnsUtils;
import com.belrito.xsicore.XsiManager;

import org.xbill.DNS.config.AndroidResolverConfigProvider;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/*package*/class BSVoIPClient implements IVoIPClient {
    public static native String getVersion();

    public static native boolean enableFIPS(boolean isEnabled);

    /**
     * Called only from the constructor; a false return makes the constructor throw, so no instance
     * exists without a native side.
     */
    private native boolean nativeInit(Context context, BSVoIPConfig config, boolean voIPPushEnabled, VoIPDelegateImpl delegate);

    private native void nativeRelease();

    private native boolean nativeUpdateConfig(BSVoIPConfig config);

    private native boolean nativeSignIn();

    private native boolean nativeSignOut();

    /**
     * Receives the active network as parallel one-element arrays of a type code (0 Wi-Fi, 1
     * mobile, 2 other) and a network ID, or two nulls when disconnected; fed from
     * BroadcastHandler.updateNetworkState.
     */
    private native void internetAvailabilityChanged(int[] types, String[] networkIds);


    /**
     * Hands the native side a VideoViewController for the local (true) or remote (false) video, or
     * null to detach it, as release does.
     */
    private native boolean setVideoViewNative(boolean local, Object view);

    /**
     * Invoked by NetworkListener only when the process was bound to the cellular network at the
     * moment that network started going away.
     */
    private native void cellularLockLost();


    /**
     * Receives the partial wake lock created in initEnvironment, before the event loop thread
     * starts.
     */
    private static native boolean initNativeEnvironment(PowerManager.WakeLock wakeLock);

    private static native void uninitNativeEnvironment();

    /**
     * Run on its own thread named TP::EventLoop, started by initEnvironment.
     */
    private static native void runEventLoop();

    /**
     * Takes one DER-encoded certificate, as loadCertificates supplies from the Android CA store.
     */
    private static native boolean addCertificate(byte[] certData);

    /**
     * Called from the fail-back alarm while the instance wake lock is held.
     */
    private native void performFailBack();

    /**
     * Called from the refresh-register alarm while the instance wake lock is held.
     */
    private native void refreshConnection();

    /**
     * Takes the flattened key/value array built by the public HashMap overload.
     */
    private native boolean handlePushNotification(String[] notification);


    static {
        // Loads the native libraries in a fixed dependency order and runs each Java-side
        // initialiser right after the library it needs. Any Throwable at any step stops the
        // sequence and leaves LIBS_LOADED false, so initEnvironment reports it as an exception
        // rather than class loading failing.
        boolean loaded = true;

        try {
            Logger.d(BSVoIPClient.TAG, "Load OpenSSL wrapper");
            System.loadLibrary("ciscosslmodule");

            Logger.d(BSVoIPClient.TAG, "Load TP2");
            System.loadLibrary("tp2");

            Logger.d(BSVoIPClient.TAG, "Load UCLoggerCore");
            System.loadLibrary("UCLoggerCore");

            //initialize UCTimer after UCLoggerCore
            UCTimer.initialize();

            Logger.d(BSVoIPClient.TAG, "Load UCUtilsCore");
            System.loadLibrary("UCUtilsCore");

            //initialize DnsUtils after UCUtilsCore
            DnsUtils.initialize();

            XsiManager.debugHelper();    // called once the common core libraries have been loaded

            Logger.d(BSVoIPClient.TAG, "Load BMEIntegration");
            System.loadLibrary("BMEIntegration");

            Logger.d(BSVoIPClient.TAG, "Load uc-common-core");
            System.loadLibrary("uc-common-core");

            Logger.d(BSVoIPClient.TAG, "Load TP2-JNI");
            System.loadLibrary("BSVoIPClient");

            // Reached only when every load above succeeded, because it is the last statement of
            // the try block.
            BMEIntegration.initializeWithExternalRenderers(true);
        } catch (Throwable e) {
            Logger.e("JniManager", "Failed to load library", e);
            loaded = false;
        }

        // Assigned exactly once, so the final field records whether the whole chain succeeded.
        LIBS_LOADED = loaded;
    }

    /**
     * Preconditions are checked in this order: initEnvironment must have run, and config and
     * externalStorage must be non-null. The delegate must be a VoIPDelegateImpl, because the cast
     * throws ClassCastException otherwise. The BroadcastHandler is created only after nativeInit
     * succeeds. The forced updateNetworkState(true) then reports the current network to the native
     * side and the delegate even when nothing looks changed. The receiver is not registered here;
     * onSignedIn does that.
     */
    public BSVoIPClient(BSVoIPConfig config, boolean voIPPushEnabled, IVoIPDelegate delegate, IExternalStorage externalStorage) throws Exception {
        if (ms_context == null) {
            throw new Exception("VoIP environment is not initialized. Please call BSVoIPClient.initEnvironment() first");
        }

        if (config == null) {
            throw new Exception("There is no configuration passed");
        }

        if (externalStorage == null) {
            throw new Exception("The external storage interface is not specified");
        }

        m_externalStorage = externalStorage;

        m_delegate = (VoIPDelegateImpl) delegate;
        if (!nativeInit(ms_context, config, voIPPushEnabled, m_delegate)) {
            throw new Exception("Failed to initialize VoIP client");
        }
        m_config = config;
        m_broadcastHandler = new BroadcastHandler();
        // We need to call this to initialize the network state
        updateNetworkState(true);
    } //public BSVoIPClient(BSVoIPConfig config, boolean voIPPushEnabled, IVoIPDelegate delegate, IExternalStorage externalStorage) throws Exception

    /**
     * Flattens a map into alternating key and value slots in the map's iteration order, so {a=1,
     * b=2} may give [a, 1, b, 2]. A null map yields null and an empty map a zero-length array.
     */
    private String[] convertMap(Map<String, String> in) {
        String[] out = null;

        if (in != null) {
            int index = 0;
            out = new String[in.size() * 2];
            for (Map.Entry<String, String> entry : in.entrySet()) {
                out[index++] = entry.getKey();
                out[index++] = entry.getValue();
            }
        }
        return out;
    } //private String[] convertMap(Map<String, String> in)

    /**
     * Flattens the notification the same way as convertMap and passes the result to the native
     * overload. The map must be non-null, and its iteration order decides the pair order; for
     * example {type=call} becomes [type, call].
     */
    @Override
    public boolean handlePushNotification(HashMap<String, String> notification) {
        String[] notificationArray = new String[notification.size() * 2];
        int index = 0;
        for (Map.Entry<String, String> entry : notification.entrySet()) {
            notificationArray[index++] = entry.getKey();
            notificationArray[index++] = entry.getValue();
        }
        return handlePushNotification(notificationArray);
    } //public boolean handlePushNotification(HashMap<String, String> notification)


    /**
     * Main-looper handler shared by every instance; null until initEnvironment has run.
     */
    static Handler getHandler() {
        return ms_handler;
    }

    /**
     * Synchronized on the class so two callers cannot both initialise. Only a call made while
     * ms_context is still null does the work; later calls just log. A null context raises
     * AssertionError, and a failed library load raises Exception, before any state changes. The
     * native environment is initialised before the event loop thread starts, so runEventLoop finds
     * it set up.
     */
    public static synchronized void initEnvironment(Context context) throws Exception {
        if (context == null) {
            throw new AssertionError("The context cannot be null");
        }

        if (!LIBS_LOADED) {
            throw new Exception("Failed to load native libraries");
        }

        if (ms_context == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // This wake lock is handed to the native environment and is separate from the
            // per-instance lock made in acquireWakeLock.
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TPWakeLock");

            ms_context = context;
            ms_connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Bound to the main looper, so every Runnable posted through it, including network
            // updates and renderer work, runs on the UI thread.
            ms_handler = new Handler(Looper.getMainLooper());
            ms_hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
            ms_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            initNativeEnvironment(wakeLock);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    runEventLoop();
                }
            }, "TP::EventLoop").start();

        } else {
            Logger.d(TAG, "Environment is already initialized");
        }
    } //public static synchronized void initEnvironment(Context context) throws Exception

    /**
     * Walks every alias in the Android CA store and passes each certificate's DER encoding to
     * addCertificate. Any exception, whether from the store or from one certificate, ends the loop
     * and is only logged, so certificates after the failing one are not added.
     */
    private static void loadCertificates() {
        Logger.d(TAG, "Start certificate loading");

        try {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");

            if (store != null) {
                store.load(null);

                Enumeration<String> aliases = store.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();

                    X509Certificate cert = (X509Certificate) store.getCertificate(alias);

                    addCertificate(cert.getEncoded());
                }
            }
        } catch (Exception ex) {
            Logger.e(TAG, "Loading certificates exception", ex);
        }

        Logger.d(TAG, "Finished certificate loading");
    } //private static void loadCertificates()

    /**
     * Receives connectivity broadcasts and the two alarm actions, and keeps the last reported
     * network ID and connection state so only real changes are reported. It also owns the
     * AlarmManager pending intents for SIP refresh and fail-back. Its network-state fields are
     * read and written under the outer BSVoIPClient monitor.
     */
    private class BroadcastHandler extends BroadcastReceiver {
        private static final String TAG = "NetworkReciever";

        private static final String WIFI = "WIFI";
        private static final String UNKNOWN_SSID = "<unknown ssid>";

        /**
         * Starts null, so the first comparison against any current ID, even the empty string,
         * counts as a change.
         */
        private String m_previousNetworkID = null;
        private boolean m_previousNetworkConnectedState = false;

        private AlarmManager m_alarmManager = null;
        private PendingIntent m_refreshRegisterIntent = null;
        private PendingIntent m_failbackIntent = null;

        /**
         * Guards against double registration and double unregistration; unregisterReceiver on a
         * receiver that is not registered throws IllegalArgumentException.
         */
        private boolean m_registered = false;

        /**
         * Builds "<type name>:<extra>" for a connected active network. On API 28 and later a Wi-Fi
         * network uses the SSID from WifiManager; every other case uses NetworkInfo extra info.
         * Returns the empty string, never null, when there is no connected active network.
         */
        private String getNetworkID() {
            NetworkInfo networkInfo = ms_connectivityManager.getActiveNetworkInfo();
            String networkID = "";

            if (networkInfo != null && networkInfo.isConnected()) {
                StringBuilder sb = new StringBuilder();
                sb.append(networkInfo.getTypeName());
                sb.append(':');

                if (Build.VERSION.SDK_INT >= 28 &&
                        ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
                    WifiManager manager = (WifiManager) ms_context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = manager.getConnectionInfo();

                    sb.append(wifiInfo.getSSID());
                } else {
                    sb.append(networkInfo.getExtraInfo());
                }

                networkID = sb.toString();
            }

            return networkID;
        } //private String getNetworkID()

        /**
         * Two nulls match and a single null never does, and equal strings match. Otherwise two IDs
         * still count as the same when both split on ':' into exactly two parts, both start with
         * WIFI, and either SSID is "<unknown ssid>"; so "WIFI:Home" and "WIFI:<unknown ssid>"
         * compare equal. An SSID containing ':' splits into more than two parts, so it matches
         * only by exact equality.
         */
        private boolean isSameNetwork(String currentNetworkID, String previousNetworkID) {
            boolean retValue;

            if (currentNetworkID == null || previousNetworkID == null) {
                retValue = (currentNetworkID == previousNetworkID);
            } else if (currentNetworkID.equals(previousNetworkID)) {
                retValue = true;
            } else {
                retValue = false;

                String[] currentParts = currentNetworkID.split(Pattern.quote(":"));
                String[] previousParts = previousNetworkID.split(Pattern.quote(":"));

                if (currentParts.length == 2 && previousParts.length == 2 &&
                        currentParts[0].equals(WIFI) && previousParts[0].equals(WIFI)) {
                    retValue = (currentParts[1].equals(UNKNOWN_SSID) || previousParts[1].equals(UNKNOWN_SSID));
                }
            }

            return retValue;
        } //private boolean isSameNetwork(String currentNetworkID, String previousNetworkID)

        /**
         * Cancels any existing alarm first. For a non-zero ttl in seconds it then schedules a
         * one-shot wake-up broadcast at half the ttl on the elapsed-realtime clock; for example,
         * ttl 3600 gives delayMS 1800000, which fires 30 minutes later. A ttl of 0 only cancels
         * and returns null, and callers store that back so the field shows no alarm is pending.
         */
        private PendingIntent updateAlarm(PendingIntent alarmIntent, String action, int ttl) {
            if (alarmIntent != null) {
                m_alarmManager.cancel(alarmIntent);

                alarmIntent = null;
            }

            if (ttl != 0) {
                int delayMS = ttl * 1000 / 2;
                Intent intent = new Intent(action);
                // Both actions use request code 0, but their differing actions keep the refresh
                // and fail-back pending intents distinct.
                alarmIntent = PendingIntent.getBroadcast(ms_context, 0, intent, 0);

                // setExactAndAllowWhileIdle lets the alarm fire during idle mode from API 23.
                // setExact avoids batching from API 19, and plain set is used before that.
                if (Build.VERSION.SDK_INT >= 23) {
                    m_alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMS, alarmIntent
                    );
                } else if (Build.VERSION.SDK_INT >= 19) {
                    m_alarmManager.setExact(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMS, alarmIntent
                    );
                } else {
                    m_alarmManager.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMS, alarmIntent
                    );
                }
            }

            return alarmIntent;
        } //private PendingIntent updateAlarm(PendingIntent alarmIntent, String action, int ttl)

        /**
         * Needs ms_context, which the outer constructor guarantees by checking the environment
         * before creating this handler.
         */
        public BroadcastHandler() {
            m_alarmManager = (AlarmManager) ms_context.getSystemService(Context.ALARM_SERVICE);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Connectivity work is posted to the main handler instead of running inline;
            // updateNetworkState also locks the outer instance, so it is serialised with other
            // callers.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ms_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNetworkState(false);
                    }
                });
            } else if (SIP_REFRESH_REGISTER_ACTION.equals(action)) {
                Logger.d(TAG, "SIP refresh register alarm fired");
                // The wake lock brackets the native call so the device stays awake while it runs.
                // The alarm is one-shot and nothing here reschedules it; the next alarm comes only
                // from another updateSipRefreshRegister call.
                acquireWakeLock();
                refreshConnection();
                releaseWakeLock();
            } else if (SIP_FAILBACK_ACTION.equals(action)) {
                Logger.d(TAG, "SIP fail-back alarm fired");
                acquireWakeLock();
                performFailBack();
                releaseWakeLock();
            }
        } //public void onReceive(Context context, Intent intent)

        /**
         * Registers for connectivity changes and both alarm actions, at most once until
         * unregistered. From API 33 it is registered as not exported, so other apps cannot send to
         * it while system broadcasts still arrive; older levels use the two-argument overload.
         */
        public void registerReceiver() {
            if (m_registered == false) {
                m_registered = true;

                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                intentFilter.addAction(SIP_REFRESH_REGISTER_ACTION);
                intentFilter.addAction(SIP_FAILBACK_ACTION);
                if (Build.VERSION.SDK_INT >= 33) {
                    ms_context.registerReceiver(this, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    ms_context.registerReceiver(this, intentFilter);
                }
            }
        } //public void registerReceiver()

        /**
         * No-op when not registered, so both onSignedOut and release can call it safely in either
         * order.
         */
        public void unregisterReceiver() {
            if (m_registered == true) {
                m_registered = false;

                ms_context.unregisterReceiver(this);
            }
        } //public void unregisterReceiver()

        /**
         * Spawns a short-lived thread on every call that only logs local and DNS64 addresses.
         * Then, under the outer instance's monitor, it compares the current network ID and
         * connection flag with the stored ones. On a change, or when forced, it reports to the
         * native side and the delegate and stores the new values as the baseline; otherwise
         * nothing is reported. The delegate is read under the same monitor release uses to null
         * it, so a released client does not notify it.
         */
        void updateNetworkState(boolean forceCallNotifyDelegate) {
            // Print out the local IP addresses
            new Thread() {
                @Override
                public void run() {
                    DnsUtils.printIPAddresses(DnsUtils.getIPAddresses());

                    // Print out DNS64 IP addresses. Will detect if DNS64 server present
                    try {
                        String addr = "ipv4only.arpa.net.";     // This string MUST be terminated with a '.' (FQDN)
                        // Only IPv6 results are logged. Lookup failures are caught and logged, so
                        // this thread never affects the state update below.
                        for (InetAddress inetAddress : InetAddress.getAllByName(addr)) {
                            if (inetAddress instanceof Inet6Address) {
                                Logger.v(TAG, "CONN_MGR Local address DNS64: " + inetAddress.getHostAddress());
                            }
                        }
                    } catch (Exception e) {
                        Logger.v(TAG, "CONN_MGR Local address DNS64 fail: " + e.getMessage());
                    }
                }
            }.start();



            synchronized (BSVoIPClient.this) {
                Logger.v(TAG, "[reconnect] onNetwork State change Receive");

                NetworkInfo networkInfo = ms_connectivityManager.getActiveNetworkInfo();
                boolean isConnected = networkInfo != null && networkInfo.isConnected();
                String networkID = getNetworkID();
                // Either a different network by isSameNetwork or a flip in connectivity counts as
                // a change. For example, "WIFI:Home" to "MOBILE:..." reports a change even when
                // both networks are connected.
                boolean networkChanged = (
                        isSameNetwork(networkID, m_previousNetworkID) == false ||
                                isConnected != m_previousNetworkConnectedState
                );

                Logger.v(TAG, "[reconnect] updateNetworkState -> isConnected: " + isConnected
                        + ", previousNetworkConnectedState: " + m_previousNetworkConnectedState
                        + ", networkID: " + ObfuscateStrings.networkName(networkID)
                        + ", previousNetworkID: " + ObfuscateStrings.networkName(m_previousNetworkID));

                if (networkChanged == true) {
                    // Gives the DNS library's Android resolver provider the context again whenever
                    // the network changes.
                    AndroidResolverConfigProvider.setContext(ms_context);
                }

                if (networkChanged || forceCallNotifyDelegate) {
                    Logger.v(TAG, "[reconnect] onNetwork State change Receive: send net unavailable");

                    int[] networkTypes = null;
                    String[] networkIDs = null;

                    // When disconnected both arrays stay null, and that is how "no network"
                    // reaches internetAvailabilityChanged and the delegate.
                    if (isConnected) {
                        networkTypes = new int[1];
                        String typeName = networkInfo.getTypeName();

                        // Type codes are WIFI 0, MOBILE 1 and any other type name 2; only the
                        // active network is reported, so each array has one element.
                        if (typeName.equals(WIFI)) {
                            networkTypes[0] = 0;
                        } else if (typeName.equals("MOBILE")) {
                            networkTypes[0] = 1;
                        } else {
                            networkTypes[0] = 2;
                        }

                        networkIDs = new String[1];
                        networkIDs[0] = networkID;
                    }

                    Logger.v(TAG, "[reconnect] onNetwork State change Receive: send net " + (isConnected ? "available" : "unavailable"));

                    internetAvailabilityChanged(networkTypes, networkIDs);
                    if (m_delegate != null) {
                        m_delegate.notifyNetworkAvailabilityChanged(networkTypes, networkIDs);
                    }

                    // Stored only after notifying, so an unreported call leaves the old baseline
                    // for the next comparison.
                    m_previousNetworkConnectedState = isConnected;
                    m_previousNetworkID = networkID;
                }

            }
        } //void updateNetworkState(boolean forceCallNotifyDelegate)

        /**
         * A ttl of 0 cancels the matching alarm; updateAlarm explains the half-ttl delay. The same
         * applies to updateSipRefreshRegister below.
         */
        void updateSipFailback(int ttl) {
            m_failbackIntent = updateAlarm(m_failbackIntent, SIP_FAILBACK_ACTION, ttl);
        }

        void updateSipRefreshRegister(int ttl) {
            m_refreshRegisterIntent = updateAlarm(m_refreshRegisterIntent, SIP_REFRESH_REGISTER_ACTION, ttl);
        }
    } //private class BroadcastHandler extends BroadcastReceiver

    /**
     * Callback for the cellular internet request made in signIn. It tracks the latest available
     * cellular network for lockCellularNetwork and drops any process binding when that network is
     * losing or lost.
     */
    @TargetApi(21)
    private class NetworkListener extends ConnectivityManager.NetworkCallback {
        @Override
        public void onAvailable(Network network) {
            // Only stored here; binding happens later, and only if lockCellularNetwork is called.
            m_cellularNetwork = network;
        }

        @Override
        public void onLosing(Network network, int maxMsToLive) {
            // The cellular network is going away
            Logger.d(TAG, "[network_lock] Losign cellular network");

            // Checked before unlocking, because unlocking clears m_boundNetwork; this way
            // cellularLockLost fires only when a binding really was in place.
            boolean lockWasAttached = (m_boundNetwork != null);

            unlockCellularNetwork();
            m_cellularNetwork = null;

            if (lockWasAttached) {
                cellularLockLost();
            }
        } //public void onLosing(Network network, int maxMsToLive)

        /**
         * Same handling as onLosing, so whichever of the two arrives first notifies the native
         * side and the second finds nothing bound.
         */
        @Override
        public void onLost(Network network) {
            // The cellular network is lost
            Logger.d(TAG, "[network_lock] Cellular network lost");

            boolean lockWasAttached = (m_boundNetwork != null);

            unlockCellularNetwork();
            m_cellularNetwork = null;

            if (lockWasAttached) {
                cellularLockLost();
            }
        } //public void onLost(Network network)
    } //private class NetworkListener extends ConnectivityManager.NetworkCallback

    /**
     * Static state set by initEnvironment and shared by all instances. A null ms_context means the
     * environment is not initialised, which the constructor and uninitEnvironment test.
     */
    private static Context ms_context;
    private static ConnectivityManager ms_connectivityManager;
    private static Handler ms_handler;
    private static boolean ms_hasCamera;
    private static TelephonyManager ms_telephonyManager;

    /**
     * These actions are used both for the alarm intents and for the receiver filter, which is how
     * a fired alarm reaches onReceive.
     */
    private final static String SIP_REFRESH_REGISTER_ACTION = "SipRefreshRegister";
    private final static String SIP_FAILBACK_ACTION = "SipFailback";

    private static final boolean LIBS_LOADED;
    private final static String TAG = "BSVoIPClient";

    private long m_handle;
    private IExternalStorage m_externalStorage;
    /**
     * Created lazily by acquireWakeLock, one per instance.
     */
    private PowerManager.WakeLock m_wakeLock;
    private VoIPDelegateImpl m_delegate;
    private BSVoIPConfig m_config;
    private BroadcastHandler m_broadcastHandler;
    /**
     * Java-side flag only, read back by isVideoEnabled; true by default.
     */
    private boolean m_videoEnabled = true;

    private NetworkListener m_networkListener;
    /**
     * m_cellularNetwork is the last cellular network reported available. m_boundNetwork is set
     * when a bind succeeds and cleared on every unlock attempt.
     */
    private Network m_cellularNetwork;
    private Network m_boundNetwork;

    // Return the current rotation of the device
    int getCurrentOrientationAngle() {
        // Maps the display's Surface rotation constant to degrees; ROTATION_0 and any unexpected
        // value give 0.
        int rotation = ((WindowManager) ms_context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int degree;
        switch (rotation) {
            case Surface.ROTATION_90:
                degree = 90;
                break;
            case Surface.ROTATION_180:
                degree = 180;
                break;
            case Surface.ROTATION_270:
                degree = 270;
                break;
            default:
                degree = 0;
                break;
        }
        return degree;
    } //int getCurrentOrientationAngle()

    // Return whether a call in the native dialer is in progress
    boolean isNativeCallInProgress() {
        // Ringing counts as in progress too, because any state other than CALL_STATE_IDLE returns
        // true.
        return ms_telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    } //boolean isNativeCallInProgress()

    void onSignedIn() {
        // Registration is posted to the main handler, so the receiver starts after this returns;
        // the null check covers a release that ran before the post executed.
        ms_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_broadcastHandler != null) {
                    m_broadcastHandler.registerReceiver();
                }
            }
        });
    } //void onSignedIn()

    void onSignedOut() {
        // Mirrors onSignedIn; unregisterReceiver does nothing if the receiver was never
        // registered.
        ms_handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_broadcastHandler != null) {
                    m_broadcastHandler.unregisterReceiver();
                }
            }
        });
    } //void onSignedOut()

    boolean hasCamera() {
        return ms_hasCamera;
    } //boolean hasCamera()

    @Override
    public boolean isVideoEnabled() {
        return m_videoEnabled;
    } //public boolean isVideoEnabled()

    /**
     * Calls nativeRelease when the garbage collector finalises the object.
     */
    protected void finalize() throws Throwable {
        nativeRelease();
        super.finalize();
    } //protected void finalize() throws Throwable

    @Override
    public IUri createUri(String uri) {
        return new URI(uri);
    } //public IUri createUri(String uri)

    /**
     * Forwards to BroadcastHandler; after release the handler is null, so this and
     * updateSipRefreshRegister do nothing.
     */
    void updateSipFailback(int ttl) {
        if (m_broadcastHandler != null) {
            m_broadcastHandler.updateSipFailback(ttl);
        }
    } //void updateSipFailback(int ttl)

    void updateSipRefreshRegister(int ttl) {
        if (m_broadcastHandler != null) {
            m_broadcastHandler.updateSipRefreshRegister(ttl);
        }
    } //void updateSipRefreshRegister(int ttl)

    /**
     * Creates the partial wake lock on first use and acquires it without a timeout; synchronized
     * with releaseWakeLock on this instance. Platform wake locks are reference counted by default,
     * so each acquire needs its own release, which is why onReceive pairs them.
     */
    synchronized void acquireWakeLock() {
        Logger.d(TAG, "[wakelock] aquireWakelock()");
        if (m_wakeLock == null) {
            PowerManager pm = (PowerManager) ms_context.getSystemService(Context.POWER_SERVICE);
            m_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }

        if (m_wakeLock != null) {
            m_wakeLock.acquire();
            Logger.d(TAG, "[wakelock] " + m_wakeLock.toString());
        }
    } //synchronized void acquireWakeLock()

    synchronized void releaseWakeLock() {
        Logger.d(TAG, "[wakelock] releaseWakeLock()");
        // Skips the release when the lock is not held, because releasing an unheld
        // reference-counted lock throws.
        if (m_wakeLock != null && m_wakeLock.isHeld()) {
            m_wakeLock.release();
            Logger.d(TAG, "[wakelock] " + m_wakeLock.toString());
        }
    } //synchronized void releaseWakeLock()

    /**
     * Runs the change check without forcing, so nothing is reported unless the network actually
     * differs from the stored baseline.
     */
    @Override
    public void forceUpdateNetworkState() {
        updateNetworkState(false);
    }

    void updateNetworkState(boolean forceCallNotifyDelegate) {
        // Does nothing before the constructor creates the handler or after release clears it.
        if (m_broadcastHandler != null) {
            m_broadcastHandler.updateNetworkState(forceCallNotifyDelegate);
        }
    } //void updateNetworkState(boolean forceCallNotifyDelegate)

    @TargetApi(21)
    boolean hasCellularLock() {
        boolean retValue = false;

        // On API 21 and later a lock means a bound network; on older levels it means the legacy
        // network preference is TYPE_MOBILE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            retValue = (m_boundNetwork != null);
        } else {
            retValue = (ms_connectivityManager.getNetworkPreference() ==
                    ConnectivityManager.TYPE_MOBILE);
        }

        return retValue;
    } //boolean hasCellularLock()

    @TargetApi(23)
    boolean lockCellularNetwork() {
        // Returns true when the process ends up bound to cellular: an existing binding counts as
        // success, a missing cellular network returns false, and a failed bind leaves
        // m_boundNetwork null. API 23 and later use bindProcessToNetwork, and levels 21 and 22 use
        // the older static call. Earlier levels set the network preference, which always reports
        // true, and any exception is logged and returns false.
        Logger.d(TAG, "[network_lock] lockCellularNetwork");
        boolean software = false;

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                if (m_boundNetwork == null) {
                    if (m_cellularNetwork != null) {
                        if (Build.VERSION.SDK_INT >= 23) {
                            software = ms_connectivityManager.bindProcessToNetwork(m_cellularNetwork);
                        } else if (Build.VERSION.SDK_INT >= 21) {
                            // Keeping this to be compatible with 5.0
                            software = ConnectivityManager.setProcessDefaultNetwork(m_cellularNetwork);
                        }

                        if (software) {
                            m_boundNetwork = m_cellularNetwork;
                        }

                        Logger.d(TAG, "[network_lock] lockCellularNetwork, success = " + software);
                    } else {
                        Logger.d(TAG, "[network_lock] No cellular network available");
                    }

                } else {
                    Logger.d(TAG, "[network_lock] Already bound to network " + m_boundNetwork);
                    software = true;
                }
            } else {
                ms_connectivityManager.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
                software = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "[network_lock] lockCellularNetwork", e);
        }

        return software;
    } //boolean lockCellularNetwork()

    @TargetApi(23)
    boolean unlockCellularNetwork() {
        // On API 21 and later it unbinds only when something is bound and returns false otherwise;
        // m_boundNetwork is cleared whatever the unbind call returns. Below API 21 it always
        // restores the default preference and returns true.
        Logger.d(TAG, "[network_lock] unlockCellularNetwork");
        boolean software = false;

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                if (m_boundNetwork != null) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        software = ms_connectivityManager.bindProcessToNetwork(null);
                    } else if (Build.VERSION.SDK_INT >= 21) {
                        // Keeping this to be compatible with 5.0
                        software = ConnectivityManager.setProcessDefaultNetwork(null);
                    }

                    m_boundNetwork = null;
                    Logger.d(TAG, "[network_lock] unlockCellularNetwork, success = " + software);
                }
            } else {
                ms_connectivityManager.setNetworkPreference(ConnectivityManager.DEFAULT_NETWORK_PREFERENCE);
                software = true;
            }
        } catch (Exception e) {
            Logger.e(TAG, "[network_lock] unlockCellularNetwork", e);
        }

        return software;
    } //boolean unlockCellularNetwork()

    /**
     * Registers the cellular network request once per sign-in cycle, then starts native sign-in.
     * If registration throws, the listener stays null so the next signIn tries again, and sign-in
     * goes ahead anyway. Below API 21 no listener is created, so m_cellularNetwork stays null and
     * locking cannot bind.
     */
    @TargetApi(21)
    @Override
    public boolean signIn() {
        if (m_networkListener == null) {
            try {
                if (Build.VERSION.SDK_INT >= 21) {
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                    m_networkListener = new NetworkListener();
                    ms_connectivityManager.requestNetwork(builder.build(), m_networkListener);
                }
            } catch (Exception e) {
                Logger.e(TAG, "Failed to register for network events!", e);
                m_networkListener = null;
            }
        }

        return nativeSignIn();
    } //public boolean signIn()

    /**
     * Drops the cellular network request before native sign-out; the broadcast receiver is handled
     * separately by onSignedOut.
     */
    @TargetApi(21)
    @Override
    public boolean signOut() {
        unregisterNetworkListener();

        return nativeSignOut();
    } //public boolean signOut()

    @TargetApi(21)
    private void unregisterNetworkListener() {
        // The listener is cleared even if unregistering throws, so a later signIn registers a
        // fresh one.
        if (m_networkListener != null) {
            try {
                ms_connectivityManager.unregisterNetworkCallback(m_networkListener);
            } catch (Exception e) {
                Logger.e(TAG, "Failed to unregister network listener!", e);
            }
            m_networkListener = null;
        }
    } //private void unregisterNetworkListener()

    /**
     * Clears ms_context before tearing down the native environment, so a later initEnvironment
     * initialises again and starts a new event loop thread. The other static fields keep their
     * values until then.
     */
    public static void uninitEnvironment() {
        if (ms_context != null) {
            ms_context = null;

            uninitNativeEnvironment();
        } else {
            Logger.d(TAG, "Environment is not initialized");
        }
    } //public static void uninitEnvironment()

    /**
     * Keeps the new config only if the native side accepts it; a null or rejected config returns
     * false and leaves m_config unchanged. Only BSVoIPConfig instances pass the cast.
     */
    @Override
    public boolean updateConfig(IVoIPConfig config) {
        boolean success = false;

        if (config != null) {
            BSVoIPConfig bsConfig = (BSVoIPConfig) config;
            success = nativeUpdateConfig(bsConfig);
            if (success) {
                m_config = bsConfig;
            }
        }

        return success;
    } //public boolean updateConfig(IVoIPConfig config)

    /**
     * Clears the delegate and config under the same monitor updateNetworkState uses, so no later
     * network report reaches the delegate. The handler field is nulled before cleanup, which turns
     * the forwarding methods into no-ops. Then the receiver is unregistered and both alarms are
     * cancelled with ttl 0. Video views are detached from the native side before nativeRelease.
     */
    @Override
    public void release() {
        synchronized (this) {
            m_delegate = null;
            m_config = null;
        }

        BroadcastHandler broadcastHandler = m_broadcastHandler;
        m_broadcastHandler = null;
        if (broadcastHandler != null) {
            broadcastHandler.unregisterReceiver();
            broadcastHandler.updateSipFailback(0);
            broadcastHandler.updateSipRefreshRegister(0);
        }

        unregisterNetworkListener();

        setVideoViewNative(true, null);
        setVideoViewNative(false, null);

        nativeRelease();
    } //public void release()

    @Override
    public void setVideoEnabled(boolean enabled) {
        m_videoEnabled = enabled;
    } //public void setVideoEnabled(boolean enabled)

    /**
     * m_externalStorage is non-null for every constructed instance, so this and restoreData
     * forward directly.
     */
    protected boolean storeData(String key, byte[] data) {
        return m_externalStorage.storeData(key, data);
    } //protected boolean storeData(String key, byte[] data)

    protected byte[] restoreData(String key) {
        return m_externalStorage.restoreData(key);
    } //protected byte[] restoreData(String key)

    /**
     * Created lazily on the main thread by refreshRenderers and kept for the client's lifetime.
     */
    private VideoViewController localViewController;
    private VideoViewController remoteViewController;

    /**
     * Last calls whose local and remote video should be shown; set through setLastActiveCall.
     */
    private BSVoIPCall lastActiveCallLocal;
    private BSVoIPCall lastActiveCallRemote;

    /**
     * Stores the call for the local or remote side and pushes the aspect ratio into it; a null
     * call clears that side without touching any ratio.
     */
    private void setLastActiveCall(BSVoIPCall c, boolean local, float percent) {
        if (local) {
            lastActiveCallLocal = c;
            if (c != null) {
                c.setLocalRatio(percent);
            }

        } else {
            lastActiveCallRemote = c;
            if (c != null) {
                c.setRemoteRatio(percent);
            }
        }
    } //private void setLastActiveCall(BSVoIPCall c, boolean local, float percent)

    /**
     * Fits the view inside the parent at the given width/height ratio and centres it along the
     * axis with spare room; centerX and centerY hold the parent's full width and height. Example:
     * a 1080x1920 parent with ratio 1.7778, which exceeds 0.5625, gives a 1080x607 view with top
     * margin 960-303=657. Ratio 0.5 gives a 960x1920 view with left margin 540-480=60. A
     * zero-height parent makes the float division give infinity or NaN, so the else branch runs.
     */
    private static void repositionView(RelativeLayout parent, View mainView, float ratio) {
        // place it in the center
        int centerX = parent.getWidth();
        int centerY = parent.getHeight();

        if (ratio > (float) centerX / (float) centerY) {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(centerX, (int) (centerX / ratio));
            rl.leftMargin = 0;
            rl.topMargin = centerY / 2 - rl.height / 2;
            parent.updateViewLayout(mainView, rl);
        } else {
            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams((int) (centerY * ratio), centerY);
            rl.leftMargin = centerX / 2 - rl.width / 2;
            rl.topMargin = 0;
            parent.updateViewLayout(mainView, rl);
        }
    } // private static void repositionView(RelativeLayout parent, View mainView, float ratio)

    @Override
    public void refreshRenderers() {
        // All view work runs on the main thread. Each controller is created and handed to the
        // native side once. Its main view is then moved into the holder of the matching last
        // active call, after removal from any previous parent, because a view can have only one
        // parent, and is resized by repositionView. The previous parent is cast to RelativeLayout.
        ms_handler.post(new Runnable() {
            public void run() {
                if (localViewController == null) {
                    localViewController = new VideoViewController(ms_context);
                    localViewController.getTextureViewRenderer().setDefaultClearColor(60, 60, 65);
                    setVideoViewNative(true, localViewController);
                }

                if (lastActiveCallLocal != null) {
                    if (lastActiveCallLocal.getLocalViewHolder() != null) {
                        if (localViewController.getMainView().getParent() != lastActiveCallLocal.getLocalViewHolder()) {

                            if (localViewController.getMainView().getParent() != null) {
                                ((RelativeLayout) localViewController.getMainView().getParent()).removeView(localViewController.getMainView());
                            }
                            lastActiveCallLocal.getLocalViewHolder().addView(localViewController.getMainView());
                        }

                        repositionView(lastActiveCallLocal.getLocalViewHolder(), localViewController.getMainView(), lastActiveCallLocal.getLocalRatio());
                    }
                }

                // refreshCapturer runs for the local call even when that call has no view holder.
                if (lastActiveCallLocal != null) {
                    lastActiveCallLocal.refreshCapturer();
                }

                if (remoteViewController == null) {
                    remoteViewController = new VideoViewController(ms_context);
                    remoteViewController.getTextureViewRenderer().setDefaultClearColor(80, 80, 85);
                    setVideoViewNative(false, remoteViewController);
                }

                if (lastActiveCallRemote != null) {
                    if (lastActiveCallRemote.getRemoteViewHolder() != null) {
                        if (remoteViewController.getMainView().getParent() != lastActiveCallRemote.getRemoteViewHolder()) {

                            if (remoteViewController.getMainView().getParent() != null) {
                                ((RelativeLayout) remoteViewController.getMainView().getParent()).removeView(remoteViewController.getMainView());
                            }
                            lastActiveCallRemote.getRemoteViewHolder().addView(remoteViewController.getMainView());
                        }

                        // Remote zoom follows the local last active call's setting and is left
                        // unchanged when there is none.
                        remoteViewController.setClickListener(lastActiveCallRemote.getRemoteViewClickListener());
                        if (lastActiveCallLocal != null) {
                            remoteViewController.setZoomEnabled(lastActiveCallLocal.isRemoteViewZoomEnabled());
                        }
                        repositionView(lastActiveCallRemote.getRemoteViewHolder(), remoteViewController.getMainView(), lastActiveCallRemote.getRemoteRatio());
                    }
                }
            }
        });
    }

    /**
     * This method and every declaration after it are implemented natively; the Java side keeps no
     * state for them.
     */
    @Override
    public native void setVoIPEnabled(boolean isEnabled);

    @Override
    public native boolean isVoIPEnabled();

    @Override
    public native boolean callsAvailable();

    @Override
    public native void setStartVideoCallMuted(boolean mute);

    @Override
    public native boolean isStartVideoCallMuted();

    @Override
    public native boolean useVoIPPush();

    @Override
    public native int getCallRecordingMode();

    @Override
    public native boolean isCallRecordingEnabled();

    @Override
    public native IVoIPCall[] getCalls();

    @Override
    public native IVoIPCall getCall(int id);

    @Override
    public native IVoIPCall startCallWithUri(String sipURI, int xsiType);

    @Override
    public native IVoIPCall callRetrieve();

    @Override
    public native IVoIPCall callPark();

    @Override
    public native IVoIPCall callPull();

    @Override
    public native IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall onCall,
                                                                   IVoIPCall[] dialedCalls,
                                                                   boolean resumePartial);

    @Override
    public native IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall currentCall,
                                                                  IUri[] uris,
                                                                  boolean resumePartial);

    @Override
    public native String[] getSecurityClassificationAllowedLevels();

    @Override
    public native String getSecurityClassificationLevel();

    @Override
    public native String getSecurityClassificationLowestLevel();

    @Override
    public native String getSecurityClassificationAssignedLevel();

    @Override
    public native boolean isSecurityClassificationEnabled();

    @Override
    public native void changeSecurityClassificationLevel(String sc);

    @Override
    public native int getConnectionState();

    @Override
    public native String getFACNumber(String facName);

    @Override
    public native void setLMAuthToken(final String token);

    @Override
    public native boolean getCallsOnWiFiOnly();

    @Override
    public native void setCallsOnWiFiOnly(boolean value);

    @Override
    public native void setNextCallIsEcho(boolean isEcho);

    @Override
    public native boolean nextCallIsEcho();

    @Override
    public native void setServerCertificate(byte[] certData);

    @Override
    public native void setServerCertificatePassword(String password);

    @Override
    public native void setReglessInvites(int reglessInvitesMode);
} //class BSVoIPClient implements IVoIPClient
