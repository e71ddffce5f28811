package com.belrito.stubs.voip;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SIP network the VoIP engine registers with and calls through: the registrar with its accounts,
 * the parties that can be called and how they answer (data file sip-network.json), the clients registered now, and
 * the digits each party received and the calls it refused. Tests and the launcher use it to call the user ({@link #invite}) or to hang up
 * on the user ({@link #hangUp}), as a remote party would, and to read what a party sees of its call with the user
 * ({@link #callWith}, {@link #transferredTo}, {@link #conferenceParticipants}).
 */
public final class SipNetwork {

    static final class Account {
        final String username;
        final String password;
        final String number;
        final String extension;

        Account(JSONObject data) throws JSONException {
            username = data.getString("username");
            password = data.getString("password");
            number = data.optString("number", null);
            extension = data.optString("extension", null);
        }
    }

    static final class Party {
        static final String ANSWERS = "yes";
        static final String BUSY = "busy";
        static final String DECLINES = "decline";

        final String number;
        final String extension;
        final String displayName;
        final String answers;
        final boolean video;
        /** The BroadWorks feature a feature access code reaches (its FAC name), null for a party */
        String feature;

        Party(String number, String extension, String displayName, String answers, boolean video) {
            this.number = number;
            this.extension = extension;
            this.displayName = displayName;
            this.answers = answers;
            this.video = video;
        }

        boolean matches(String user) {
            return SipNetwork.matches(user, number) || SipNetwork.matches(user, extension);
        }
    }

    /** The party an echo (test) call reaches: it answers at once and sends back what it gets. */
    static final Party ECHO = new Party("echo", null, "Echo test", Party.ANSWERS, true);

    private static SipNetwork instance;

    final int registrationExpires;
    final int ringMillis;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Party> parties = new ArrayList<>();
    /** account user name -> clients registered with it */
    private final Map<String, List<ShadowBSVoIPClient>> registrations = new HashMap<>();
    /** account user name -> callers whose call waits for the account to register (announced by a push) */
    private final Map<String, List<String[]>> waitingInvites = new HashMap<>();
    private final Map<String, StringBuilder> digits = new HashMap<>();
    /** extension -> the party whose call is parked there */
    private final Map<String, Party> parked = new HashMap<>();
    /** party number -> where the party's call with the user was transferred */
    private final Map<String, String> transfers = new HashMap<>();
    /** party number -> how many of the user's calls the party refused (busy or declined) */
    private final Map<String, Integer> refusals = new HashMap<>();
    /** caller number -> how many of its calls the user declined */
    private final Map<String, Integer> declines = new HashMap<>();

    private SipNetwork(JSONObject data) throws JSONException {
        registrationExpires = data.optInt("registrationExpires", 3600);
        ringMillis = data.optInt("ringMillis", 300);
        JSONArray accountData = data.getJSONArray("accounts");
        for (int i = 0; i < accountData.length(); i++) {
            accounts.add(new Account(accountData.getJSONObject(i)));
        }
        JSONArray partyData = data.getJSONArray("parties");
        for (int i = 0; i < partyData.length(); i++) {
            JSONObject p = partyData.getJSONObject(i);
            parties.add(new Party(p.getString("number"), p.optString("extension", null), p.optString("displayName", null),
                    p.optString("answers", Party.ANSWERS), p.optBoolean("video")));
        }
    }

    static synchronized SipNetwork get() {
        if (instance == null) {
            try (InputStream in = SipNetwork.class.getResourceAsStream("sip-network.json")) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                instance = new SipNetwork(new JSONObject(bytes.toString("UTF-8")));
            } catch (Exception e) {
                throw new IllegalStateException("Can't read sip-network.json", e);
            }
        }
        return instance;
    }

    static synchronized void reset() {
        instance = null;
    }

    /** Compares numbers by their digits (and names as they are) */
    static boolean matches(String user, String id) {
        if (user == null || id == null || user.isEmpty()) {
            return false;
        }
        if (user.equalsIgnoreCase(id)) {
            return true;
        }
        String a = user.replaceAll("[^0-9]", "");
        String b = id.replaceAll("[^0-9]", "");
        return !a.isEmpty() && a.length() == user.replaceAll("[\\s()+\\-.]", "").length() && a.equals(b);
    }

    /** @return the account, if the user name and password are those of an account of the registrar */
    synchronized Account authenticate(String username, String password) {
        for (Account account : accounts) {
            if (account.username.equalsIgnoreCase(username)) {
                return account.password.equals(password) ? account : null;
            }
        }
        return null;
    }

    synchronized Party party(String user) {
        for (Party party : parties) {
            if (party.matches(user)) {
                return party;
            }
        }
        return null;
    }

    synchronized void register(Account account, ShadowBSVoIPClient client) {
        List<ShadowBSVoIPClient> clients = registrations.computeIfAbsent(account.username, k -> new ArrayList<>());
        if (!clients.contains(client)) {
            clients.add(client);
        }
        List<String[]> waiting = waitingInvites.remove(account.username);
        if (waiting != null) {
            for (String[] caller : waiting) {
                client.incomingCall(caller[0], caller[1], false);
            }
        }
    }

    synchronized void unregister(ShadowBSVoIPClient client) {
        for (List<ShadowBSVoIPClient> clients : registrations.values()) {
            clients.remove(client);
        }
    }

    /** A push announced a call for the account: it reaches the account now, or when it registers */
    synchronized void announce(Account account, String callerNumber, String callerName) {
        List<ShadowBSVoIPClient> clients = registrations.get(account.username);
        if (clients != null && !clients.isEmpty()) {
            for (ShadowBSVoIPClient client : clients) {
                client.incomingCall(callerNumber, callerName, false);
            }
        } else {
            waitingInvites.computeIfAbsent(account.username, k -> new ArrayList<>()).add(new String[] {callerNumber, callerName});
        }
    }

    synchronized void dtmf(Party party, char symbol) {
        digits.computeIfAbsent(party.number, k -> new StringBuilder()).append(symbol);
    }

    synchronized void transferred(Party party, String target) {
        transfers.put(party.number, target);
    }

    synchronized void refused(Party party) {
        refusals.merge(party.number, 1, Integer::sum);
    }

    synchronized void declined(String callerNumber) {
        declines.merge(callerNumber, 1, Integer::sum);
    }

    synchronized void park(String extension, Party party) {
        parked.put(extension, party);
    }

    synchronized Party unpark(String extension) {
        return parked.remove(extension);
    }

    /** @return the extension the party's call is parked at, null if it is not parked */
    public static String parkedAt(String number) {
        SipNetwork network = get();
        synchronized (network) {
            for (Map.Entry<String, Party> entry : network.parked.entrySet()) {
                if (entry.getValue().matches(number)) {
                    return entry.getKey();
                }
            }
            return null;
        }
    }

    /** A call of the user as its remote party sees it */
    public static final class CallView {
        /** IVoIPCall.BS_CALL_STATE_* */
        public final int state;
        public final boolean video;
        public final boolean muted;
        /** IVoIPCall.BS_CALL_RECORDING_STATE_* */
        public final int recording;
        public final int cameraSwitches;

        CallView(ShadowBSVoIPCall call) {
            state = call.state;
            video = call.type == com.belrito.voipclient.IVoIPCall.BS_CALL_TYPE_VIDEO;
            muted = call.mutedAudio;
            recording = call.recordingState;
            cameraSwitches = call.cameraSwitches;
        }
    }

    private static List<ShadowBSVoIPCall> calls() {
        SipNetwork network = get();
        List<ShadowBSVoIPClient> clients = new ArrayList<>();
        synchronized (network) {
            for (List<ShadowBSVoIPClient> registered : network.registrations.values()) {
                clients.addAll(registered);
            }
        }
        List<ShadowBSVoIPCall> calls = new ArrayList<>();
        for (ShadowBSVoIPClient client : clients) {
            for (Object call : client.getCalls()) {
                calls.add(org.robolectric.shadow.api.Shadow.extract(call));
            }
        }
        return calls;
    }

    /** @return the user's call with the party (its number or extension) as the party sees it, null if there is none */
    public static CallView callWith(String number) {
        for (ShadowBSVoIPCall call : calls()) {
            synchronized (call.engine) {
                if (call.party != null ? call.party.matches(number) : call.remote != null
                        && !(call instanceof ShadowBSVoIPConferenceCall) && matches(call.remote.getUserName(), number)) {
                    return new CallView(call);
                }
            }
        }
        return null;
    }

    /** @return whether the user of the number, an account of the registrar or a party, has a call up (answered, held or not) */
    public static boolean onCall(String number) {
        for (ShadowBSVoIPCall call : calls()) {
            synchronized (call.engine) {
                boolean party = call.party != null ? call.party.matches(number)
                        : call.remote != null && matches(call.remote.getUserName(), number);
                SipNetwork.Account account = call.engine.account;
                if (call.state >= com.belrito.voipclient.IVoIPCall.BS_CALL_STATE_OPEN && (party || account != null
                        && (matches(number, account.number) || matches(number, account.extension)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @return the user name of the party the party's call was transferred to, null if it was not */
    public static String transferredTo(String number) {
        SipNetwork network = get();
        synchronized (network) {
            Party party = network.party(number);
            return party != null ? network.transfers.get(party.number) : null;
        }
    }

    /** @return the user names of the participants of the user's conference, empty if there is none */
    public static List<String> conferenceParticipants() {
        List<String> names = new ArrayList<>();
        for (ShadowBSVoIPCall call : calls()) {
            if (call instanceof ShadowBSVoIPConferenceCall) {
                synchronized (call.engine) {
                    for (com.belrito.voipclient.IUri uri : ((ShadowBSVoIPConferenceCall) call).participants) {
                        names.add(uri.getUserName());
                    }
                }
            }
        }
        return names;
    }

    private Account account(String callee) {
        for (Account account : accounts) {
            if (account.username.equalsIgnoreCase(callee) || matches(callee, account.number)
                    || matches(callee, account.extension)) {
                return account;
            }
        }
        return null;
    }

    /**
     * Calls the user of the account (its SIP user name, number or extension) from the caller, as a remote party
     * would: every client registered with the account gets the call.
     * @return false if no client is registered with the account
     */
    public static boolean invite(String callee, String callerNumber, String callerName, boolean video) {
        SipNetwork network = get();
        List<ShadowBSVoIPClient> clients;
        synchronized (network) {
            Account account = network.account(callee);
            clients = account != null ? network.registrations.get(account.username) : null;
            clients = clients != null ? new ArrayList<>(clients) : new ArrayList<>();
        }
        for (ShadowBSVoIPClient client : clients) {
            client.incomingCall(callerNumber, callerName, video);
        }
        return !clients.isEmpty();
    }

    /** The caller hangs up its calls to the user: an unanswered call becomes a missed call. */
    public static void hangUp(String callerNumber) {
        SipNetwork network = get();
        List<ShadowBSVoIPClient> clients = new ArrayList<>();
        synchronized (network) {
            for (List<ShadowBSVoIPClient> registered : network.registrations.values()) {
                clients.addAll(registered);
            }
        }
        for (ShadowBSVoIPClient client : clients) {
            client.remoteHangUp(callerNumber);
        }
    }

    /** @return how many of the user's calls the party refused (busy or declined) so far */
    public static int callsRefusedBy(String number) {
        SipNetwork network = get();
        synchronized (network) {
            return network.refusals.getOrDefault(number, 0);
        }
    }

    /** @return how many of the caller's calls the user declined so far */
    public static int callsDeclinedFrom(String callerNumber) {
        SipNetwork network = get();
        synchronized (network) {
            return network.declines.getOrDefault(callerNumber, 0);
        }
    }

    /** @return the DTMF digits the party received so far */
    public static String digitsReceivedBy(String number) {
        SipNetwork network = get();
        synchronized (network) {
            StringBuilder received = network.digits.get(number);
            return received != null ? received.toString() : "";
        }
    }
}
