/*
 * Decides whether a contact or the signed-in user has a room, and builds the dial string used to
 * call into it. Room status comes from resolveRoomType, which reads the contact's vCard and, in
 * UCaaS mode, the local subscriber database. Configuration checks such as isMyRoomEnabled,
 * isRoomsEnabled and isWebexCrossLaunch then gate that status. Dial strings come from
 * getRoomCallInfo, which uses the vCard conference field, bridge data cached in callBridgeInfo by
 * fetchMyRoomCallBridgeInfo, or the contact's bridge and room ids. createMyRoom chains
 * getRoomConfig, configureRoom and a local save into one Observable, and the cached bridge data
 * only affects dial strings and visibility after a successful fetch.
 */
package app.contacts;

import app.config.parser.ServiceSettings2;
import app.xsi.conference.ConferenceUri;
import app.xsi.contact.Contact2;
import app.log.Logger2;
import app.directory.HttpManager;
import app.call.impl.CallingModuleManager;

import android.text.TextUtils;
import android.util.Base64;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.VCardBean;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RoomManager {

    /**
     * Assigned only by getInstance and never cleared in this class.
     */
    private static RoomManager instance;
    /**
     * Parsed bridge data for the user's room. It stays null until fetchMyRoomCallBridgeInfo
     * succeeds, and getRoomCallInfo, isMyRoomVisible and isRoomUnavailable read it to decide
     * whether a dial path exists.
     */
    private ConferenceUri callBridgeInfo;

    private RoomManager() {
    }

    /**
     * Fills the outgoing room settings from the server's current config and the user's vCard, then
     * returns the request that saves them under the vCard chat id. The vCard conference field is
     * semicolon-separated, so "5551234;777;42" gives dial number 5551234, conference id 777 and
     * PIN 42.
     */
    private ObservableSource<? extends Response<?>> configureRoom(final MUCRoomSetConfig configResponse, final VCardBean vCardBean, final String deviceId, MUCRoomConfigResponse roomConfigResponse)
            throws Exception {
        configResponse.setJoinRequiresApproval(roomConfigResponse.isJoinRequiresApproval());
        configResponse.setGuestClientRequiresApproval(roomConfigResponse.isGuestClientRequiresApproval());
        // The conference type is derived from the dial number alone. It must come back non-null,
        // because equalsIgnoreCase is called on it next.
        String dialType = CallingModuleManager.getInstance().getDialNumberType(getConfCallPart(1, vCardBean.getConfCall()));
        configResponse.setConferenceType(dialType);
        // Only a UVS type takes the bridge id from the user's own contact record; other types do
        // not set it here.
        if (dialType.equalsIgnoreCase("UVS")) {
            configResponse.setBridgeId(ContactsManager.getInstance().getOwnContactInfo().getBridgeId());
        }
        configResponse.setPersistentroom(true);
        configResponse.setAnonymity("semianonymous");
        configResponse.setConferenceId(getConfCallPart(2, vCardBean.getConfCall()));
        configResponse.setDialInNumber(getConfCallPart(1, vCardBean.getConfCall()));
        configResponse.setSecurityPin(getConfCallPart(3, vCardBean.getConfCall()));
        return HttpManager.getInstance().setRoomConfigAsync(deviceId, vCardBean.getChat(), configResponse);
    }

    private void fetchRoomConfig(final String roomId, final ObservableEmitter<MUCRoomConfigResponse> emitter) throws Exception {
        String deviceNo = PreferenceUtil.getInstance().getDeviceId(HttpManager.getInstance().getUserJid());
        HttpManager.getInstance().fetchRoomConfiguration(deviceNo, roomId, new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                if (response.isSuccessful()) {
                    if (response.body() != null) {
                        MUCRoomConfigResponse configResponse = response.body();
                        if (configResponse != null && configResponse.getConfig() != null) {
                            emitter.onNext(configResponse);
                            emitter.onComplete();
                            return;
                        }
                    }
                }
                // Reached for a non-2xx status, an empty body or a body without config, so every
                // response ends the stream with either a value or an error.
                emitter.onError(new Exception("error"));
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                Logger2.errorWithCause("RoomManager", "Failed to fetch others room config", t);
                emitter.onError(new Exception("error"));
            }
        });
    }

    /**
     * Returns one field of a semicolon-separated conference string by position: 1 = dial number, 2
     * = conference id, 3 = PIN. Missing or empty fields, and any other type, give an empty string,
     * and confCall must not be null. String.split drops trailing empty fields, so "555;;" splits
     * to one element and yields no id or PIN.
     */
    private String getConfCallPart(int type, String confCall) {
        String dialNumber = "";
        String[] split = confCall.split(";");
        switch (type) {
            case 1:
                // Return dial number
                if (!TextUtils.isEmpty(split[0])) {
                    dialNumber = split[0];
                }
                break;
            case 2:
                // Return conferenced id
                if (split.length > 1 && !TextUtils.isEmpty(split[1])) {
                    dialNumber = split[1];
                }
                break;
            case 3:
                // Return secure PIN
                if (split.length == 3) {
                    if (!TextUtils.isEmpty(split[2])) {
                        dialNumber = split[2];
                    }
                }
                break;
        }
        return dialNumber;
    }

    /**
     * Creates the single instance on first call; the same object, with its cached bridge data, is
     * returned afterwards.
     */
    public static RoomManager getInstance() {
        if (instance == null) {
            instance = new RoomManager();
        }
        return instance;
    }

    // 2 = Webex room, 1 = chat room, -1 = no room
    private int resolveRoomType(String userId, String userJid) {
        VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(userJid);
        if (Utils.isUcaasMode()) {
            if (vCardBean != null && "webex".equalsIgnoreCase(vCardBean.getPlatformSelection())) {
                return 2;
            }
            // The database is reached through the application context cast to IrisApp; a null
            // database means no room.
            DatabaseManager iDatabase = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
            ContactInfo contact = null;
            if (iDatabase != null) {
                if (!TextUtils.isEmpty(userId)) {
                    contact = iDatabase.getSubscriberByUserId(userId);
                }
                if (contact == null && !TextUtils.isEmpty(userJid)) {
                    contact = iDatabase.getSubscriberByImpId(userJid);
                }
                if (contact != null && contact.getMucRoomJid() != null) {
                    // userId is reused to hold the room JID, so the single emptiness check below
                    // decides between 1 and -1.
                    userId = contact.getMucRoomJid();
                } else {
                    userId = null;
                }
            } else {
                userId = null;
            }
            if (!TextUtils.isEmpty(userId)) {
                return 1;
            }
            return -1;
        }
        if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getChat())) {
            return 1;
        }
        return -1;
    }

    /**
     * Produces "number,room" from the contact's bridge and room ids when both are set; otherwise
     * it falls back to the vCard conference field with semicolons turned into commas. When
     * Utils.isPhoneNumber rejects the raw bridge id, the normalized form is used, so both
     * assignments below build the same string from it.
     */
    private String buildCallInfo(Contact2 contact, VCardBean vCardBean) {
        String callInfo = null;
        if (TextUtils.isEmpty(contact.getBridgeId()) || TextUtils.isEmpty(contact.getRoomId())) {
            if (vCardBean != null) {
                if (!TextUtils.isEmpty(vCardBean.getConfCall())) {
                    callInfo = vCardBean.getConfCall().replace(';', ',');
                }
            }
        } else {
            String callNumber = contact.getBridgeId();
            if (!Utils.isPhoneNumber(contact.getBridgeId())) {
                callNumber = Utils.normalizeNumber(contact.getBridgeId());
                if (callNumber.equalsIgnoreCase(contact.getBridgeId())) {
                    callInfo = callNumber + "," + contact.getRoomId();
                }
            }
            if (TextUtils.isEmpty(callInfo)) {
                callInfo = callNumber + "," + contact.getRoomId();
            }
        }
        if (!TextUtils.isEmpty(callInfo)) {
            // A trailing '#' is added only when none appears anywhere, so "123,45" becomes
            // "123,45#" while "123#,45" is left unchanged.
            if (!callInfo.contains("#")) {
                callInfo = callInfo + "#";
            }
        }
        return callInfo;
    }

    /**
     * True only in UCaaS mode with a config that enables both my-room display and cross launch; a
     * missing config gives false.
     */
    public boolean isWebexCrossLaunch() {
        boolean show = false;
        if (Utils.isUcaasMode()) {
            ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
            if (configDetailsBean != null && configDetailsBean.isMyRoomShowEnabled() && configDetailsBean.getWebexCrossLaunch()) {
                show = true;
            }
        }
        return show;
    }

    /**
     * True only for a vCard whose platform selection matches the string checked and whose meetings
     * URL is non-empty; a null vCard gives false.
     */
    public boolean hasWebexMeetingsUrl(VCardBean vCardBean) {
        if (vCardBean != null && "webex".equalsIgnoreCase(vCardBean.getPlatformSelection())) {
            if (TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl())) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Turns the bridge payload into a ConferenceUri by pull-parsing XML. A my-room-call-bridge
     * start tag creates the object, and text under dial, moderatorPin, confId and securityPin
     * fills the number, moderator PIN, bridge id and PIN. A null or empty response returns null
     * without parsing, and parser errors propagate to the caller.
     */
    public ConferenceUri parseCallBridgeInfo(String response) throws Exception {
        ConferenceUri bridgeUri = null;
        if (TextUtils.isEmpty(response)) {
            return bridgeUri;
        }
        Logger2.verbose("RoomManager", "Parsing Room Call BridgeInfo Data");
        byte[] data;
        // The data is normally Base64 encoded; otherwise the raw bytes are parsed
        try {
            // Base64 is tried first. If reading the decoded bytes with the default charset
            // produces U+FFFD, the replacement character, the bytes are re-read as ISO-8859-1 and
            // re-encoded with the default charset, so the UTF-8 parse below sees each original
            // byte as its Latin-1 character.
            data = Base64.decode(response.getBytes(), Base64.NO_WRAP);
            if (new String(data).indexOf('\uFFFD') != -1) {
                data = new String(data, StandardCharsets.ISO_8859_1).getBytes();
            }
        } catch (Exception e) {
            // If decoding throws, the original text's bytes are parsed as XML instead.
            data = response.getBytes();
        }
        try {
            if (data != null && data.length > 0) {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace processing on, getName returns local names, so prefixed tags
                // still match the names compared below.
                factory.setNamespaceAware(true);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
                int event = parser.getEventType();
                String name = null;
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        // name tracks the last opened tag so the following TEXT event knows which
                        // field it fills; END_TAG clears it, so whitespace between elements
                        // matches no field.
                        name = parser.getName();
                        if (name.equalsIgnoreCase("my-room-call-bridge")) {
                            bridgeUri = new ConferenceUri();
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        if ("dial".equalsIgnoreCase(name)) {
                            bridgeUri.setNumber(parser.getText());
                        } else if ("moderatorPin".equalsIgnoreCase(name)) {
                            bridgeUri.setModeratorPin(parser.getText());
                        } else if ("confId".equalsIgnoreCase(name)) {
                            bridgeUri.setBridgeId(parser.getText());
                        } else if ("securityPin".equalsIgnoreCase(name)) {
                            bridgeUri.setPin(parser.getText());
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        name = null;
                    }
                    event = parser.next();
                }
            }
            return bridgeUri;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * True when getRoomCallInfo yields a non-empty dial string for the contact; a null contact
     * gives false.
     */
    public boolean hasRoomForContact(Contact2 contact) {
        if (contact == null) {
            return false;
        }
        String callInfo = getRoomCallInfo(contact);
        if (!TextUtils.isEmpty(callInfo)) {
            return true;
        }
        return false;
    }

    /**
     * Chains three steps: fetch the current room config, send the settings built by configureRoom,
     * and on a successful save copy the conference type, id, bridge id and dial number into the
     * config held by MUCManager and persist it. Emits true on success and false on a
     * non-successful save response; a failed fetch surfaces as an error.
     */
    public Observable<Boolean> createMyRoom(final String deviceId, final VCardBean vCardBean) {
        // This one settings object is captured by both flatMap steps, so the last step reads back
        // the values configureRoom wrote into it.
        final MUCRoomSetConfig configResponse = new MUCRoomSetConfig();
        return getInstance().getRoomConfig(deviceId, vCardBean.getChat())
                .flatMap(roomConfigResponse -> configureRoom(configResponse, vCardBean, deviceId, roomConfigResponse)).flatMap(roomConfigResponse -> {
                    if (roomConfigResponse.isSuccessful()) {
                        MUCRoomConfigResponse checkConfigResponse = MUCManager.getInstance().getRoomConfig();
                        checkConfigResponse.setConferenceType(configResponse.getConferenceType());
                        checkConfigResponse.setConferenceId(configResponse.getConferenceId());
                        checkConfigResponse.setBridgeId(configResponse.getBridgeId());
                        checkConfigResponse.setDialInNumber(configResponse.getDialInNumber());
                        MUCManager.getInstance().saveRoomConfig(checkConfigResponse);
                        return Observable.just(true);
                    }
                    return Observable.just(false);
                });

    }

    /**
     * Runs only in other-room mode. It fetches the user's bridge data asynchronously and stores
     * the parsed result in callBridgeInfo. On network failure, a non-successful response or a
     * parse exception the previous value is kept, while an empty payload parses to null and clears
     * it.
     */
    public void fetchMyRoomCallBridgeInfo() {
        if (isOtherRoomMode()) {
            HttpManager.getInstance().fetchMyRoomCallInfo(new Callback<MyRoomCallBridgeInfoResponse>() {
                @Override
                public void onResponse(Call<MyRoomCallBridgeInfoResponse> call, Response<MyRoomCallBridgeInfoResponse> response) {
                    if (response.isSuccessful()) {
                        if (response.body() != null) {
                            MyRoomCallBridgeInfoResponse callBridgeInfoResponse = response.body();
                            if (callBridgeInfoResponse != null && callBridgeInfoResponse.getMyRoomCallBridgeData() != null) {
                                try {
                                    callBridgeInfo = parseCallBridgeInfo(callBridgeInfoResponse.getMyRoomCallBridgeData());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Call<MyRoomCallBridgeInfoResponse> call, Throwable t) {
                    Logger2.errorWithCause("RoomManager", "Failed to fetch myroom call info", t);
                }
            });
        }
    }

    /**
     * Picks the dial string in priority order. In meet-me or other-room mode it tries the vCard
     * conference field (semicolons to commas), then the cached bridge as "number,bridgeId", then
     * buildCallInfo from the contact's ids. On a UVS platform outside those modes it uses
     * buildCallInfo with the vCard. Any result gets a trailing '#' if it has none, so vCard
     * "555;77" becomes "555,77#".
     */
    public String getRoomCallInfo(Contact2 contact) {
        if (contact == null) {
            return null;
        }
        String roomCallInfo = null;
        VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(contact.getImpId());
        if (isMeetMeConfigured() || isOtherRoomMode()) {
            if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getConfCall())) {
                roomCallInfo = vCardBean.getConfCall().replace(';', ',');
            } else {
                if (isOtherRoomMode() && callBridgeInfo != null) {
                    // A cached bridge with a number but no bridge id yields "number,"; one with
                    // neither yields an empty string, which sends control to the fallback below.
                    StringBuffer callInfoBuffer = new StringBuffer();
                    if (!TextUtils.isEmpty(callBridgeInfo.getNumber())) {
                        callInfoBuffer.append(callBridgeInfo.getNumber());
                        callInfoBuffer.append(',');
                    }
                    if (!TextUtils.isEmpty(callBridgeInfo.getBridgeId())) {
                        callInfoBuffer.append(callBridgeInfo.getBridgeId());
                    }
                    roomCallInfo = callInfoBuffer.toString();
                }
                if (TextUtils.isEmpty(roomCallInfo)) {
                    // For the user's own contact outside other-room mode no fallback is tried, so
                    // the result stays null.
                    if (isOtherRoomMode() || !ContactsManager.getInstance().isOwnContact(contact)) {
                        roomCallInfo = buildCallInfo(contact, null);
                    }
                }
            }
        } else if (isUvsPlatform()) {
            roomCallInfo = buildCallInfo(contact, vCardBean);
        }

        if (!TextUtils.isEmpty(roomCallInfo)) {
            if (!roomCallInfo.contains("#")) {
                roomCallInfo = roomCallInfo + "#";
            }
        }

        return roomCallInfo;
    }

    /**
     * Converts the database contact model before delegating, so both contact types share one
     * lookup.
     */
    public String getRoomCallInfoForContact(org.belrito.iris.datamodel.db.Contact2 contact) {
        return getRoomCallInfo(ContactsManager.getInstance().toContactInfo(contact));
    }

    public ConferenceUri getCallBridgeInfo() {
        return callBridgeInfo;
    }

    /**
     * The Observable is cold: each subscription issues a new fetch. The device id is resolved
     * inside fetchRoomConfig from the current user's JID.
     */
    public Observable<MUCRoomConfigResponse> getRoomConfig(final String user, final String roomId) {
        Logger2.debug("RoomManager", "Fetch room config " + user);
        return Observable.create(emitter -> fetchRoomConfig(roomId, emitter));
    }

    /**
     * Returns 2, 1 or -1 with the meanings used by resolveRoomType, gated by configuration. For
     * the signed-in user's own contact, type 2 needs isWebexCrossLaunch and type 1 needs
     * isMyRoomEnabled. For anyone else the type is returned only when rooms are enabled, and a
     * null contact or unknown user JID gives -1.
     */
    public int getRoomStatusForContact(Contact2 contact) {
        if (contact != null && HttpManager.getInstance().getUserJid() != null) {
            boolean isMyRoom = HttpManager.getInstance().getUserJid().equalsIgnoreCase(contact.getImpId());
            int type = resolveRoomType(contact.getId(), contact.getImpId());
            if (isMyRoom) {
                if (type == 2) {
                    if (isWebexCrossLaunch()) {
                        return 2;
                    }
                    return -1;
                } else if (type == 1) {
                    if (isMyRoomEnabled()) {
                        return 1;
                    }
                    return -1;
                }
                return -1;
            } else if (isRoomsEnabled()) {
                return type;
            }
        }
        return -1;
    }

    /**
     * Follows the same rules as getRoomStatusForContact but passes no user id, so the subscriber
     * search goes straight to the JID.
     */
    public int getRoomStatusForImpId(String impId) {
        if (HttpManager.getInstance().getUserJid() == null) {
            return -1;
        }
        boolean isMyRoom = HttpManager.getInstance().getUserJid().equalsIgnoreCase(impId);
        int type = resolveRoomType(null, impId);
        if (isMyRoom) {
            if (type == 2) {
                if (isWebexCrossLaunch()) {
                    return 2;
                }
                return -1;
            } else if (type == 1) {
                if (isMyRoomEnabled()) {
                    return 1;
                }
                return -1;
            }
            return -1;
        } else if (isRoomsEnabled()) {
            return type;
        }
        return -1;
    }

    /**
     * Mirrors the lookup in resolveRoomType but returns the room identifier itself. In UCaaS mode
     * that is the subscriber's MUC room JID, ignoring the vCard platform selection; otherwise it
     * is the vCard chat field. Returns null when nothing is found.
     */
    public String getRoomChatId(String userId, String userJid) {
        if (Utils.isUcaasMode()) {
            DatabaseManager iDatabase = ((IrisApp) Utils.getContext().getApplicationContext()).getDatabase();
            ContactInfo contact = null;
            String roomChatId = null;
            if (iDatabase != null) {
                if (!TextUtils.isEmpty(userId)) {
                    contact = iDatabase.getSubscriberByUserId(userId);
                }
                if (contact == null && !TextUtils.isEmpty(userJid)) {
                    contact = iDatabase.getSubscriberByImpId(userJid);
                }
                if (contact != null && contact.getMucRoomJid() != null) {
                    roomChatId = contact.getMucRoomJid();
                }
            }
            if (!TextUtils.isEmpty(roomChatId)) {
                return roomChatId;
            }
        } else {
            VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(userJid);
            if (vCardBean != null && !TextUtils.isEmpty(vCardBean.getChat())) {
                return vCardBean.getChat();
            }
        }
        return null;
    }

    /**
     * Returns null unless the JID's vCard has the platform selection checked and a non-empty
     * meetings URL.
     */
    public String getWebexMeetingsUrl(String userId, String userJid) {
        VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(userJid);
        if (vCardBean != null && "webex".equalsIgnoreCase(vCardBean.getPlatformSelection())) {
            if (TextUtils.isEmpty(vCardBean.getWebexMeetingsUrl())) {
                return null;
            } else {
                return vCardBean.getWebexMeetingsUrl();
            }
        }
        return null;
    }

    /**
     * For other contacts, the result is true whenever the config enables rooms. For the user's own
     * contact, my-room display must also be enabled and a way to join must exist: call placement
     * allowed, a meet-me setup with a vCard conference field, or cached bridge data in other-room
     * mode.
     */
    public boolean isMyRoomVisible(Contact2 contact) {
        if (contact == null) {
            return false;
        }
        boolean isMyRoom = false;
        if (!TextUtils.isEmpty(HttpManager.getInstance().getUserJid())) {
            isMyRoom = HttpManager.getInstance().getUserJid().equalsIgnoreCase(contact.getImpId());
        }

        boolean show = false;
        ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {
            show = true;
        }

        if (isMyRoom) {
            return show &&
                    configDetailsBean != null &&
                    configDetailsBean.isMyRoomShowEnabled() &&
                    (CallingModuleManager.getInstance().canPlaceCall() ||
                            (isMeetMeConfigured() && isConfCall(contact.getImpId())) ||
                            (isOtherRoomMode() && callBridgeInfo != null));
        }

        return show;
    }

    /**
     * Applies the same checks as isMyRoomVisible but takes the JID directly. True means rooms are
     * enabled and, for the user's own JID, that my-room display is on and a way to join exists.
     */
    public boolean isRoomUnavailable(String userJid) {
        boolean isMyRoom = false;
        if (!TextUtils.isEmpty(HttpManager.getInstance().getUserJid())) {
            isMyRoom = HttpManager.getInstance().getUserJid().equalsIgnoreCase(userJid);
        }
        boolean show = false;
        ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
        if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {
            show = true;
        }

        if (isMyRoom) {
            return show &&
                    configDetailsBean != null &&
                    configDetailsBean.isMyRoomShowEnabled() &&
                    (CallingModuleManager.getInstance().canPlaceCall() ||
                            (isMeetMeConfigured() && isConfCall(userJid)) ||
                            (isOtherRoomMode() && callBridgeInfo != null));
        }

        return show;
    }

    /**
     * Always true for other users. For the user's own JID it requires video calling or a meet-me
     * setup with a vCard conference field.
     */
    public boolean isRoomAllowed(String userJid) {
        boolean isMyRoom = false;
        if (!TextUtils.isEmpty(HttpManager.getInstance().getUserJid())) {
            isMyRoom = HttpManager.getInstance().getUserJid().equalsIgnoreCase(userJid);
        }

        boolean show = true;
        if (isMyRoom) {
            return CallingModuleManager.getInstance().canUseVideoCall() ||
                    (isMeetMeConfigured() && isConfCall(userJid));
        }

        return show;
    }

    public boolean hasAnyRoom() {
        return isMyRoomEnabled() || isWebexCrossLaunch();
    }

    /**
     * False in ML mode. Otherwise true for a meet-me room type, or for a UVS type when UVS audio
     * is off. A UVS type therefore counts here or in isUvsPlatform depending on that flag, never
     * both.
     */
    public boolean isMeetMeConfigured() {
        if (Utils.isMlMode()) {
            return false;
        }
        String type = CallController.getInstance().getUCConfiguration().getMyRoomType();
        if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("meet-me") ||
                (type.equalsIgnoreCase("uvs") && !CallingModuleManager.getInstance().isUvsAudioEnabled()))) {
            return true;
        }
        return false;
    }

    /**
     * Needs a meet-me or Other room type plus conference availability. A meet-me type can
     * therefore make both this and isMeetMeConfigured true, and getRoomCallInfo checks either.
     */
    public boolean isOtherRoomMode() {
        if (Utils.isMlMode()) {
            return false;
        }
        ServiceSettings2 conf = CallController.getInstance().getUCConfiguration();
        String type = conf.getMyRoomType();
        if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("meet-me") || type.equalsIgnoreCase("Other")) && conf.isConferenceAvailable()) {
            return true;
        }
        return false;
    }

    /**
     * Requires, outside soft-phone mode, all three config flags: rooms, my-room display and my
     * room.
     */
    public boolean isMyRoomEnabled() {
        boolean enabled = false;
        if (!Utils.isSoftPhoneMode()) {
            ConfigDetailsBean bean = Utils.getConfigBean();
            if (bean != null && bean.isRoomsEnabled() && bean.isMyRoomShowEnabled() && bean.isMyRoomEnabled()) {
                enabled = true;
            }
        }
        return enabled;
    }

    public boolean isRoomsEnabled() {
        boolean show = false;
        if (!Utils.isSoftPhoneMode()) {
            ConfigDetailsBean configDetailsBean = Utils.getConfigBean();
            if (configDetailsBean != null && configDetailsBean.isRoomsEnabled()) {
                show = true;
            }
        }
        return show;
    }

    /**
     * ML mode counts as UVS regardless of the configured room type.
     */
    public boolean isUvsPlatform() {
        if (Utils.isMlMode()) {
            return true;
        }
        String type = CallController.getInstance().getUCConfiguration().getMyRoomType();
        if (!TextUtils.isEmpty(type) && type.equalsIgnoreCase("uvs") && CallingModuleManager.getInstance().isUvsAudioEnabled()) {
            return true;
        }
        return false;
    }

    /**
     * True when the vCard for the JID has a non-empty conference field; no vCard gives false.
     */
    public boolean isConfCall(String userJid) {
        VCardBean vCardBean = ContactsManager.getInstance().getVCardBean(userJid);
        if (vCardBean != null) {
            return !TextUtils.isEmpty(vCardBean.getConfCall());
        }
        return false;
    }
}
