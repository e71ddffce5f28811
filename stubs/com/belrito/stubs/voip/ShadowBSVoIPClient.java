/*
 * Shadows the client: its natives queue work on a static event loop that initNativeEnvironment
 * creates and runEventLoop runs, so sign-in, sign-out, network changes and calls report through
 * the delegate only once that loop runs. Work posted while no loop exists is dropped. Each new
 * call gets a reference to this client, whose lock it uses, and shares the SipNetwork singleton.
 * Reset stops the loop and clears BSVoIPClient's ms_context, so each test sets the environment up
 * again.
 */
package com.belrito.stubs.voip;

import android.content.Context;
import android.os.PowerManager;
import android.util.Base64;

import com.belrito.voipclient.IUri;
import com.belrito.voipclient.IVoIPCall;
import com.belrito.voipclient.IVoIPClient;
import com.belrito.voipclient.IVoIPConferenceCall;
import com.belrito.xsicore.XsiSettings;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the VoIP engine behind BSVoIPClient (libBSVoIPClient with its SIP stack, libtp2's event loop and the
 * XSI core): reads the SIP settings of its configuration, registers with the SIP network stand-in (SipNetwork),
 * places calls that ring and are answered or refused as the called party does, takes the calls the network brings
 * (an INVITE, or the call a push notification announces), runs the call park and retrieve feature access codes as
 * BroadWorks does, and reports everything through the client's
 * VoIPDelegateImpl from its event loop, as the engine does. The feature access codes and the call recording mode
 * are read from the XSI server of the configuration's XsiSettings. No media.
 */
@Implements(className = "com.belrito.voipclient.BSVoIPClient")
public class ShadowBSVoIPClient {

    static final String PACKAGE = "com.belrito.voipclient.";

    private static final int SIGN_IN_FAILED_NO_SIP_HOST = 2;
    private static final int SIGN_IN_FAILED_NULL_CREDENTIALS = 3;
    private static final int SIGN_IN_FAILED_USER_NOT_FOUND = 4;

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int DISCONNECTING = 3;
    private static final int RECONNECTING = 4;

    private static final int NETWORK_WIFI = 0;
    private static final String CALL_PARK = "Call Park";
    private static final String CALL_PARK_RETRIEVE = "Call Park Retrieve";
    private static final int REGLESS_INVITES = 0;

    private static SipEventLoop loop;
    private static int nextCallId = 1;

    @RealObject
    private Object realClient;

    private Object delegate;
    ShadowBSVoIPConfig config;
    final SipNetwork network = SipNetwork.get();

    private int connectionState = DISCONNECTED;
    private boolean voipEnabled = true;
    private boolean startVideoCallMuted;
    private boolean callsOnWiFiOnly;
    private boolean nextCallIsEcho;
    private int reglessInvites = -1;
    private int[] networkTypes;
    SipNetwork.Account account;
    int recordingMode;
    private final Map<String, String> facs = new HashMap<>();
    private final Map<Integer, Object> calls = new LinkedHashMap<>();

    @Resetter
    public static synchronized void reset() {
        if (loop != null) {
            loop.stop();
            loop = null;
            // the engine is gone: the next test sets the environment up again
            try {
                ReflectionHelpers.setStaticField(Class.forName(PACKAGE + "BSVoIPClient"), "ms_context", null);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        nextCallId = 1;
        SipNetwork.reset();
    }

    // Environment

    @Implementation
    protected static String getVersion() {
        // Returns a fixed text naming this stub, not a version of the engine library.
        return "BSVoIPClient stand-in (stubs/com/belrito/stubs/voip)";
    }

    @Implementation
    protected static boolean enableFIPS(boolean isEnabled) {
        // the stand-in has no crypto module of its own: FIPS mode changes nothing here
        return true;
    }

    @Implementation
    protected static synchronized boolean initNativeEnvironment(PowerManager.WakeLock wakeLock) {
        loop = new SipEventLoop();
        return true;
    }

    @Implementation
    protected static void runEventLoop() {
        SipEventLoop current;
        synchronized (ShadowBSVoIPClient.class) {
            current = loop;
        }
        if (current != null) {
            current.run();
        }
    }

    @Implementation
    protected static synchronized void uninitNativeEnvironment() {
        if (loop != null) {
            loop.stop();
        }
    }

    static void post(long delayMillis, Runnable runnable) {
        SipEventLoop current;
        synchronized (ShadowBSVoIPClient.class) {
            current = loop;
        }
        if (current != null) {
            current.post(delayMillis, runnable);
        }
    }

    // Events to the Java side (VoIPDelegateImpl and BSVoIPClient callbacks are package-private)

    static void call(Object target, String method, Object... typesAndValues) {
        if (target == null) {
            return;
        }
        ClassParameter<?>[] parameters = new ClassParameter<?>[typesAndValues.length / 2];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = parameter((Class<?>) typesAndValues[2 * i], typesAndValues[2 * i + 1]);
        }
        ReflectionHelpers.callInstanceMethod(target, method, parameters);
    }

    @SuppressWarnings("unchecked")
    private static <T> ClassParameter<T> parameter(Class<T> type, Object value) {
        return ClassParameter.from(type, (T) value);
    }

    void event(String method, Object... typesAndValues) {
        call(delegate, method, typesAndValues);
    }

    void clientEvent(String method) {
        event(method, IVoIPClient.class, realClient);
    }

    void callEvent(String method, Object call) {
        event(method, IVoIPCall.class, call);
    }

    // Client

    @Implementation
    protected boolean nativeInit(Context context, @ClassName(PACKAGE + "BSVoIPConfig") Object config, boolean voIPPushEnabled,
                                 @ClassName(PACKAGE + "VoIPDelegateImpl") Object delegate) {
        this.config = Shadow.extract(config);
        this.delegate = delegate;
        return true;
    }

    @Implementation
    protected synchronized void nativeRelease() {
        delegate = null;
        network.unregister(this);
        calls.clear();
        connectionState = DISCONNECTED;
    }

    @Implementation
    protected boolean nativeUpdateConfig(@ClassName(PACKAGE + "BSVoIPConfig") Object config) {
        ShadowBSVoIPConfig updated = Shadow.extract(config);
        post(0, () -> {
            synchronized (ShadowBSVoIPClient.this) {
                this.config = updated;
                if (connectionState == CONNECTED) {
                    register();
                }
            }
        });
        return true;
    }

    @Implementation
    protected synchronized boolean nativeSignIn() {
        if (connectionState == CONNECTED || connectionState == CONNECTING) {
            return true;
        }
        connectionState = CONNECTING;
        post(0, this::register);
        return true;
    }

    /** REGISTER with the credentials of the configuration; also the refresh of a registration */
    private synchronized void register() {
        if (connectionState == DISCONNECTED || connectionState == DISCONNECTING) {
            return;
        }
        if (config.domain == null || config.sipHost() == null) {
            signInFailed(SIGN_IN_FAILED_NO_SIP_HOST);
            return;
        }
        if (config.username == null || config.password == null) {
            signInFailed(SIGN_IN_FAILED_NULL_CREDENTIALS);
            return;
        }
        if (networkTypes == null) {
            connectionState = connectionState == CONNECTED ? RECONNECTING : connectionState;
            return;     // tried again when the network comes
        }
        SipNetwork.Account registered = network.authenticate(config.username, config.password);
        if (registered == null) {
            network.unregister(this);
            signInFailed(SIGN_IN_FAILED_USER_NOT_FOUND);
            return;
        }
        boolean wasConnected = connectionState == CONNECTED;
        account = registered;
        connectionState = CONNECTED;
        if (reglessInvites != REGLESS_INVITES) {
            network.register(registered, this);
        }
        call(realClient, "updateSipRefreshRegister", int.class, network.registrationExpires);
        if (!wasConnected) {
            readServiceData();
            call(realClient, "onSignedIn");
            clientEvent("onSignIn");
            clientEvent("onCallsAvailabilityChanged");
            event("onCallRecordingModeChangedReceived", int.class, recordingMode);
        }
    }

    private void signInFailed(int reason) {
        connectionState = DISCONNECTED;
        account = null;
        event("onSignInFailed", IVoIPClient.class, realClient, int.class, reason);
    }

    @Implementation
    protected synchronized boolean nativeSignOut() {
        if (connectionState == DISCONNECTED) {
            return false;
        }
        connectionState = DISCONNECTING;
        post(0, () -> {
            synchronized (ShadowBSVoIPClient.this) {
                for (Object call : new ArrayList<>(calls.values())) {
                    ShadowBSVoIPCall shadow = Shadow.extract(call);
                    shadow.close(IVoIPCall.BS_REASON_TERMINATED);
                }
                network.unregister(this);
                connectionState = DISCONNECTED;
                call(realClient, "updateSipRefreshRegister", int.class, 0);
                call(realClient, "onSignedOut");
                clientEvent("onSignOut");
                clientEvent("onCallsAvailabilityChanged");
            }
        });
        return true;
    }

    @Implementation
    protected void refreshConnection() {
        post(0, this::register);
    }

    @Implementation
    protected void internetAvailabilityChanged(int[] types, String[] networkIds) {
        post(0, () -> {
            synchronized (ShadowBSVoIPClient.this) {
                networkTypes = types;
                if (types == null && connectionState == CONNECTED) {
                    connectionState = RECONNECTING;
                    clientEvent("onCallsAvailabilityChanged");
                } else if (types != null && (connectionState == RECONNECTING || connectionState == CONNECTING)) {
                    boolean reconnecting = connectionState == RECONNECTING;
                    register();
                    if (reconnecting && connectionState == CONNECTED) {
                        clientEvent("onCallsAvailabilityChanged");
                    }
                }
            }
        });
    }

    @Implementation
    protected synchronized boolean handlePushNotification(String[] notification) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i + 1 < notification.length; i += 2) {
            data.put(notification[i], notification[i + 1]);
        }
        if (!"NewCall".equals(data.get("type")) || config.username == null) {
            return false;
        }
        SipNetwork.Account callee = network.authenticate(config.username, config.password);
        String caller = data.get("callingNumber");
        if (callee == null || caller == null || caller.isEmpty()) {
            return false;
        }
        network.announce(callee, caller, data.get("sender"));
        return true;
    }

    @Implementation
    protected synchronized int getConnectionState() {
        return connectionState;
    }

    @Implementation
    protected synchronized boolean callsAvailable() {
        if (connectionState != CONNECTED || !voipEnabled || networkTypes == null) {
            return false;
        }
        if (callsOnWiFiOnly) {
            for (int type : networkTypes) {
                if (type == NETWORK_WIFI) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Implementation
    protected synchronized void setVoIPEnabled(boolean isEnabled) {
        voipEnabled = isEnabled;
        post(0, () -> clientEvent("onCallsAvailabilityChanged"));
    }

    @Implementation
    protected synchronized boolean isVoIPEnabled() {
        return voipEnabled;
    }

    @Implementation
    protected synchronized void setCallsOnWiFiOnly(boolean value) {
        callsOnWiFiOnly = value;
        post(0, () -> clientEvent("onCallsAvailabilityChanged"));
    }

    @Implementation
    protected synchronized boolean getCallsOnWiFiOnly() {
        return callsOnWiFiOnly;
    }

    @Implementation
    protected synchronized void setStartVideoCallMuted(boolean mute) {
        startVideoCallMuted = mute;
    }

    @Implementation
    protected synchronized boolean isStartVideoCallMuted() {
        return startVideoCallMuted;
    }

    @Implementation
    protected synchronized void setNextCallIsEcho(boolean isEcho) {
        nextCallIsEcho = isEcho;
    }

    @Implementation
    protected synchronized boolean nextCallIsEcho() {
        return nextCallIsEcho;
    }

    @Implementation
    protected synchronized void setReglessInvites(int reglessInvitesMode) {
        reglessInvites = reglessInvitesMode;
        if (reglessInvitesMode == REGLESS_INVITES) {
            network.unregister(this);
        } else if (account != null && connectionState == CONNECTED) {
            network.register(account, this);
        }
    }

    @Implementation
    protected synchronized int getCallRecordingMode() {
        return recordingMode;
    }

    @Implementation
    protected synchronized boolean isCallRecordingEnabled() {
        return recordingMode != 0;
    }

    @Implementation
    protected synchronized String getFACNumber(String facName) {
        return facs.get(facName);
    }

    // Calls

    @Implementation
    protected synchronized IVoIPCall[] getCalls() {
        return calls.values().toArray(new IVoIPCall[0]);
    }

    @Implementation
    protected synchronized IVoIPCall getCall(int id) {
        return (IVoIPCall) calls.get(id);
    }

    synchronized void removeCall(int id) {
        calls.remove(id);
    }

    private Object newCall(String className) {
        try {
            int id = nextCallId++;
            Object call = ReflectionHelpers.callConstructor(Class.forName(PACKAGE + className),
                    ClassParameter.from(int.class, id));
            ReflectionHelpers.setField(call, "m_handle", (long) id);
            ShadowBSVoIPCall shadow = Shadow.extract(call);
            shadow.engine = this;
            shadow.id = id;
            calls.put(id, call);
            return call;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    IUri uri(String text) {
        return ReflectionHelpers.callConstructor(uriClass(), ClassParameter.from(String.class, text));
    }

    @SuppressWarnings("unchecked")
    private static Class<IUri> uriClass() {
        try {
            return (Class<IUri>) Class.forName(PACKAGE + "URI");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    boolean videoAllowed() {
        boolean enabled = ReflectionHelpers.callInstanceMethod(realClient, "isVideoEnabled");
        boolean camera = ReflectionHelpers.callInstanceMethod(realClient, "hasCamera");
        return enabled && camera;
    }

    @Implementation
    protected synchronized IVoIPCall startCallWithUri(String sipURI, int xsiType) {
        IUri remote = sipURI != null ? uri(sipURI) : null;
        if (!callsAvailable() || remote == null || remote.getUserName() == null) {
            return null;
        }
        boolean echo = nextCallIsEcho;
        nextCallIsEcho = false;
        Object call = newCall("BSVoIPCall");
        ShadowBSVoIPCall shadow = Shadow.extract(call);
        shadow.outgoing = true;
        shadow.remote = remote;
        shadow.type = xsiType == IVoIPCall.BS_CALL_TYPE_VIDEO && videoAllowed()
                ? IVoIPCall.BS_CALL_TYPE_VIDEO : IVoIPCall.BS_CALL_TYPE_AUDIO;
        shadow.mutedVideo = startVideoCallMuted && shadow.type == IVoIPCall.BS_CALL_TYPE_VIDEO;
        shadow.state = IVoIPCall.BS_CALL_STATE_REQUESTING;
        SipNetwork.Party called = echo ? SipNetwork.ECHO : network.party(remote.getUserName());
        SipNetwork.Party party = called != null ? called : feature(remote.getUserName());
        post(0, () -> shadow.dial(party));
        return (IVoIPCall) call;
    }

    /** The BroadWorks feature that a feature access code of the user reaches (call park, call park retrieve), or null */
    private SipNetwork.Party feature(String user) {
        for (String name : new String[] {CALL_PARK, CALL_PARK_RETRIEVE}) {
            if (user != null && user.equals(facs.get(name))) {
                SipNetwork.Party feature = new SipNetwork.Party(user, null, name, SipNetwork.Party.ANSWERS, false);
                feature.feature = name;
                return feature;
            }
        }
        return null;
    }

    /**
     * A digit sent to a feature access code call: at '#' BroadWorks runs the feature at the extension dialled before
     * it (the user's own without one). Call park parks the user's held call there and ends both calls; call park
     * retrieve connects the call to the party parked there.
     */
    void featureDigit(ShadowBSVoIPCall fac, char symbol) {
        if (symbol != '#') {
            fac.featureDigits.append(symbol);
            return;
        }
        String at = fac.featureDigits.length() > 0 ? fac.featureDigits.toString() : account.extension;
        fac.featureDigits.setLength(0);
        if (CALL_PARK.equals(fac.party.feature)) {
            for (Object call : new ArrayList<>(calls.values())) {
                ShadowBSVoIPCall held = Shadow.extract(call);
                if (held != fac && held.party != null && held.state == IVoIPCall.BS_CALL_STATE_ON_HOLD) {
                    network.park(at, held.party);
                    held.close(IVoIPCall.BS_REASON_TERMINATED);
                    break;
                }
            }
            fac.close(IVoIPCall.BS_REASON_TERMINATED);
            return;
        }
        SipNetwork.Party parked = network.unpark(at);
        if (parked == null) {
            fac.close(IVoIPCall.BS_REASON_TERMINATED);
            return;
        }
        fac.party = parked;
        fac.remote = uri((parked.displayName != null ? "\"" + parked.displayName + "\" " : "") + "<sip:" + parked.number
                + "@" + config.domain + ">");
    }

    /** An INVITE from the network: the call rings until it is accepted, rejected or the caller hangs up */
    void incomingCall(String callerNumber, String callerName, boolean video) {
        post(0, () -> {
            synchronized (ShadowBSVoIPClient.this) {
                if (connectionState != CONNECTED || !voipEnabled) {
                    return;
                }
                Object call = newCall("BSVoIPCall");
                ShadowBSVoIPCall shadow = Shadow.extract(call);
                shadow.outgoing = false;
                String display = callerName == null || callerName.isEmpty() ? "" : "\"" + callerName + "\" ";
                shadow.remote = uri(display + "<sip:" + callerNumber + "@" + config.domain + ">");
                shadow.party = network.party(callerNumber);
                shadow.type = video && videoAllowed() ? IVoIPCall.BS_CALL_TYPE_VIDEO : IVoIPCall.BS_CALL_TYPE_AUDIO;
                shadow.state = IVoIPCall.BS_CALL_STATE_WAITING_FOR_US;
                clientEvent("onStartRing");
                event("onCallReceived", IVoIPCall.class, call, boolean.class, shadow.type == IVoIPCall.BS_CALL_TYPE_VIDEO);
            }
        });
    }

    void remoteHangUp(String callerNumber) {
        post(0, () -> {
            synchronized (ShadowBSVoIPClient.this) {
                for (Object call : new ArrayList<>(calls.values())) {
                    ShadowBSVoIPCall shadow = Shadow.extract(call);
                    if (SipNetwork.matches(shadow.remote.getUserName(), callerNumber)) {
                        shadow.remoteHangUp();
                    }
                }
            }
        });
    }

    // Conferences

    private static boolean established(ShadowBSVoIPCall call) {
        return call != null && (call.state == IVoIPCall.BS_CALL_STATE_OPEN || call.state == IVoIPCall.BS_CALL_STATE_ON_HOLD);
    }

    private ShadowBSVoIPCall ownCall(Object call) {
        if (call == null || !calls.containsValue(call)) {
            return null;
        }
        return Shadow.extract(call);
    }

    private ShadowBSVoIPConferenceCall newConference() {
        Object conference = newCall("BSVoIPConferenceCall");
        ShadowBSVoIPConferenceCall shadow = Shadow.extract(conference);
        shadow.outgoing = true;
        shadow.remote = uri("sip:conference@" + config.domain);
        shadow.type = IVoIPCall.BS_CALL_TYPE_AUDIO;
        shadow.state = IVoIPCall.BS_CALL_STATE_REQUESTING;
        return shadow;
    }

    @Implementation
    protected synchronized IVoIPConferenceCall startConferenceCallWithCalls(IVoIPCall onCall, IVoIPCall[] dialedCalls,
                                                                          boolean resumePartial) {
        ShadowBSVoIPCall current = ownCall(onCall);
        if (!established(current)) {
            return null;
        }
        List<ShadowBSVoIPCall> legs = new ArrayList<>();
        legs.add(current);
        for (IVoIPCall dialed : dialedCalls) {
            ShadowBSVoIPCall leg = ownCall(dialed);
            if (established(leg) && !legs.contains(leg)) {
                legs.add(leg);
            }
        }
        ShadowBSVoIPConferenceCall conference = newConference();
        post(0, () -> {
            synchronized (ShadowBSVoIPClient.this) {
                if (legs.size() < 2) {
                    conference.fail();
                    return;
                }
                for (ShadowBSVoIPCall leg : legs) {
                    conference.participants.add(leg.remote);
                }
                conference.open();
                event("onConferenceCallHasBeenCreated", IVoIPConferenceCall.class, conference.realCall);
                for (ShadowBSVoIPCall leg : legs) {
                    leg.close(IVoIPCall.BS_REASON_TERMINATED);
                }
            }
        });
        return (IVoIPConferenceCall) conference.realCall;
    }

    @Implementation
    protected synchronized IVoIPConferenceCall startConferenceCallWithUris(IVoIPCall currentCall, IUri[] uris,
                                                                         boolean resumePartial) {
        ShadowBSVoIPCall current = ownCall(currentCall);
        if (!established(current) || uris == null || uris.length == 0) {
            return null;
        }
        ShadowBSVoIPConferenceCall conference = newConference();
        post(network.ringMillis, () -> {
            synchronized (ShadowBSVoIPClient.this) {
                List<IUri> joined = new ArrayList<>();
                List<IUri> failed = new ArrayList<>();
                for (IUri uri : uris) {
                    SipNetwork.Party party = uri != null ? network.party(uri.getUserName()) : null;
                    (party != null && SipNetwork.Party.ANSWERS.equals(party.answers) ? joined : failed).add(uri);
                }
                if (joined.isEmpty()) {
                    conference.fail();
                    return;
                }
                conference.participants.add(current.remote);
                conference.participants.addAll(joined);
                conference.open();
                event("onConferenceCallHasBeenCreated", IVoIPConferenceCall.class, conference.realCall);
                for (IUri uri : joined) {
                    event("onConferenceCallParticipantHasBeenAdded", IVoIPConferenceCall.class, conference.realCall,
                            IUri.class, uri);
                }
                for (IUri uri : failed) {
                    event("onConferenceCallParticipantHasFailedToBeAdded", IVoIPConferenceCall.class, conference.realCall,
                            IUri.class, uri);
                }
                current.close(IVoIPCall.BS_REASON_TERMINATED);
            }
        });
        return (IVoIPConferenceCall) conference.realCall;
    }

    // Service data the engine reads through its XSI core

    private void readServiceData() {
        XsiSettings xsi = config.xsiSettings;
        if (xsi == null || xsi.getXsiDomain() == null || xsi.getUserName() == null) {
            return;
        }
        String base = trimSlashes(xsi.getXsiDomain()) + "/" + trimSlashes(xsi.getXsiActionsPath()) + "/v2.0/user/"
                + xsi.getUserName();
        String fac = xsiGet(xsi, base + "/profile/Fac");
        if (fac != null) {
            Matcher code = Pattern.compile("<codeName>([^<]*)</codeName>\\s*<code>([^<]*)</code>").matcher(fac);
            while (code.find()) {
                facs.put(code.group(1), code.group(2));
            }
        }
        String recording = xsiGet(xsi, base + "/services/CallRecording");
        if (recording != null) {
            Matcher mode = Pattern.compile("<recordingMode>([^<]*)</recordingMode>").matcher(recording);
            if (mode.find()) {
                String[] modes = {"Never", "Always", "Always with Pause/Resume", "On Demand",
                        "On Demand with User Initiated Start"};
                for (int i = 0; i < modes.length; i++) {
                    if (modes[i].equalsIgnoreCase(mode.group(1).trim())) {
                        recordingMode = i;
                    }
                }
            }
        }
    }

    private static String trimSlashes(String path) {
        return path == null ? "" : path.replaceAll("^/+|/+$", "");
    }

    private static String xsiGet(XsiSettings xsi, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            String password = xsi.getPassword() == null ? "" : xsi.getPassword();
            connection.setRequestProperty("Authorization", xsi.getAuthentication() == 2 ? "Bearer " + password
                    : "Basic " + Base64.encodeToString((xsi.getUserName() + ":" + password)
                    .getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            if (connection.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } catch (Exception e) {
            android.util.Log.w("BSVoIPClient", "XSI request failed: " + url, e);
            return null;
        }
    }
}
