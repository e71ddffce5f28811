package app.network;

import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.DeviceRegistrationRequest;
import com.belrito.android.umslibrary.request.FreeTextRequest;
import com.belrito.android.umslibrary.request.LocationRequest;
import com.belrito.android.umslibrary.request.LocationTextRequest;
import com.belrito.android.umslibrary.request.MUCCreateRoom;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.PresenceInfoRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.android.umslibrary.request.SetContactStorageRequest;
import com.belrito.android.umslibrary.request.SetVCardRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequest;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV3;
import com.belrito.android.umslibrary.request.ShowPresenceRequestV4;
import com.belrito.android.umslibrary.request.VCardsRequest;
import com.belrito.android.umslibrary.response.ContactStorageResponse;
import com.belrito.android.umslibrary.response.CreateRoomResponse;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.MUCRoomSetConfig;
import com.belrito.android.umslibrary.response.MessageResponse;
import com.belrito.android.umslibrary.response.MyRoomCallBridgeInfoResponse;
import com.belrito.android.umslibrary.response.PresenceInfoResponse;
import com.belrito.android.umslibrary.response.RegistrationResponse;
import com.belrito.android.umslibrary.response.SendMessageResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import f.e0;

import i.b0.f_2;
import i.b0.k;
import i.b0.o;
import i.b0.p;
import i.b0.s;

public interface UmsGatewayApi {

    /****************************************************************
    // Version milestone requests
     ****************************************************************/


    @f_2("/gateway/version")
    @k("Content-Type: application/json")
    i.d_2<VersionResponse> getVersion();


    /****************************************************************
     // Registration requests
     ****************************************************************/
    @p("/gateway/{version}/registration/{jid}/{udid}")
    i.d_2<RegistrationResponse> registerDevice(

            @s("version") String version,
            @s("jid") String username,
            @s("udid") String deviceToken,
            @i.b0.a_2 DeviceRegistrationRequest request
            );

    @i.b0.b_2("/gateway/v2/registration/{jid}/{udid}")
    @k({"Content-Type: application/json", "Content-Length: 0"})
    i.d_2<UMSResponse> unregisterDevice(
            @s("jid") String user,
            @s("udid") String udid
    );

    /****************************************************************
     // VCard requests
     ****************************************************************/

    @o("/gateway/v2/userinfo/vcard")
    i.d_2<VCardResponse> getVCards(@i.b0.a_2 VCardsRequest request);

    @p("/gateway/v2/userinfo/vcard/{jid}/")
    i.d_2<SetVCardResponse> setVCard(@s("jid") String username, @i.b0.a_2 SetVCardRequest request);


    /****************************************************************
     // Presence requests
     ****************************************************************/

    @o("/gateway/presence/get")
    i.d_2<PresenceInfoResponse> getPresenceInfo(@i.b0.a_2 PresenceInfoRequest presenceInfoRequest);

    @o("/gateway/v2/presence/get")
    i.d_2<PresenceInfoResponse> getPresenceInfoV2(@i.b0.a_2 PresenceInfoRequest presenceInfoRequest);


    /****************************************************************
     // Superpresence requests
     ****************************************************************/


    @o("/gateway/superpresence/show/{udid}")
    i.d_2<UMSResponse> showPresence(@s("udid") String udid, @i.b0.a_2 ShowPresenceRequest showPresenceRequest);

    @i.b0.b_2("/gateway/superpresence/show/{udid}")
    i.d_2<UMSResponse> deletePresence(@s("udid") String udid);


    ////////////////////////
    // version 3
    ////////////////////////

    @o("/gateway/v3/superpresence/show/{udid}")
    i.d_2<UMSResponse> showPresenceV3(@s("udid") String udid, @i.b0.a_2 ShowPresenceRequestV3 showPresenceRequest);

    @i.b0.b_2("/gateway/v3/superpresence/show/{udid}")
    i.d_2<UMSResponse> deletePresenceV3(@s("udid") String udid);


    ////////////////////////
    // version 4
    ////////////////////////

    @o("/gateway/v4/superpresence/show/{udid}")
    i.d_2<UMSResponse> showPresenceV4(@s("udid") String udid, @i.b0.a_2 ShowPresenceRequestV4 showPresenceRequest);

    @i.b0.b_2("/gateway/v4/superpresence/show/{udid}")
    i.d_2<UMSResponse> deletePresenceV4(@s("udid") String udid);





    @i.b0.b_2("/gateway/superpresence/location/{udid}")
    i.d_2<UMSResponse> deleteLocation(@s("udid") String udid);

    @o("/gateway/superpresence/location/{udid}")
    i.d_2<UMSResponse> setLocation(@s("udid") String udid, @i.b0.a_2 LocationRequest locationRequest);

    @o("/gateway/superpresence/locationtext/{udid}")
    i.d_2<UMSResponse> setLocationText(@s("udid") String udid, @i.b0.a_2 LocationTextRequest locationTextRequest);

    @i.b0.b_2("/gateway/superpresence/freetext/{udid}")
    i.d_2<UMSResponse> deleteFreeText(@s("udid") String udid);

    @o("/gateway/superpresence/freetext/{udid}")
    i.d_2<UMSResponse> setFreeText(@s("udid") String udid, @i.b0.a_2 FreeTextRequest freeTextRequest);


    /****************************************************************
     // Contact Storage requests
     ****************************************************************/

    @f_2("/gateway/userinfo/contactstorage/{timestamp}")
    i.d_2<ContactStorageResponse> getContactStorage(@s("timestamp") long timestamp);

    @p("/gateway/v2/userinfo/contactstorage/{jid}/")
    i.d_2<UMSResponse> setContactStorage(@s("jid") String sourceJid, @i.b0.a_2 SetContactStorageRequest contactStorageRequest);


    /****************************************************************
     // Message requests
     ****************************************************************/

    @f_2("/gateway/v2/msg/changelog/{udid}/{timestamp}")
    i.d_2<MessageResponse> getMessageChangelog(@s("udid") String udid, @s("timestamp") long timestamp);

    @o("/gateway/v2/msg/send/{udid}")
    i.d_2<SendMessageResponse> sendMessage(@s("udid") String udid, @i.b0.a_2 SendMessageRequest msgRequest);

    @o("/gateway/v2/msg/read/{udid}")
    i.d_2<UMSResponse> readMessages(@s("udid") String udid, @i.b0.a_2 MessageListRequest msgRequest);


    /****************************************************************
     // Presence UserInfo requests
     ****************************************************************/

    @o("/gateway/userinfo/subscription/{udid}/{jid}/")
    i.d_2<UMSResponse> addSubscription(@s("udid") String sourceJid, @s("jid") String targetJid);


    /****************************************************************
     // MYROOMCALLBRIDGE requests
     ****************************************************************/

    @f_2("/gateway/userinfo/myroomcallbridge")
    i.d_2<MyRoomCallBridgeInfoResponse> getMyRoomCallBridgeInfo();


    /****************************************************************
     // Multi-user chat (MUC) requests
     ****************************************************************/

    @f_2("/gateway/room/roomlist/user/{udid}")
    i.d_2<MUCRoomListResponse> getRoomList(@s("udid") String udid);

    @f_2("/gateway/room/mucqueue/user/{udid}")
    i.d_2<MUCQueueResponse> getMucQueue(@s("udid") String udid);

    @f_2("/gateway/room/config/{roomjid}/user/{udid}")
    i.d_2<MUCRoomConfigResponse> getRoomConfig(@s("udid") String udid, @s("roomjid") String roomJid);

    @f_2("/gateway/room/participants/{roomjid}/user/{udid}")
    i.d_2<MUCParticipantList> getRoomParticipants(@s("udid") String udid, @s("roomjid") String roomJid);

    @o("/gateway/room/authorization/{roomjid}/user/{udid}")
    i.d_2<UMSResponse> authorizeRoomJoin(@s("udid") String udid, @s("roomjid") String roomJid, @i.b0.a_2 AuthoriseMUCJoinRoomRequest authoriseMUCJoinRoomRequest);

    @o("/gateway/room/join/{roomjid}/user/{udid}")
    i.d_2<UMSResponse> joinRoom(@s("udid") String udid, @s("roomjid") String roomJid, @i.b0.a_2 MUCJoinRoomRequest mucJoinRoomRequest);

    @o("/gateway/room/accept/{roomjid}/user/{udid}/subscriber/{subscriberJid}/")
    i.d_2<UMSResponse> acceptSubscriber(@s("udid") String udid, @s("roomjid") String roomJid, @s("subscriberJid") String guestJid, @i.b0.a_2 MUCGuestRequest mucGuestRequest);

    @o("/gateway/room/reject/{roomjid}/user/{udid}/subscriber/{subscriberJid}/")
    i.d_2<UMSResponse> rejectSubscriber(@s("udid") String udid, @s("roomjid") String roomJid, @s("subscriberJid") String guestJid, @i.b0.a_2 MUCGuestRequest mucGuestRequest);

    @o("/gateway/room/accept/{roomjid}/user/{udid}/guest/{guestjid}/")
    i.d_2<UMSResponse> acceptGuest(@s("udid") String udid, @s("roomjid") String roomJid, @s("guestjid") String guestJid, @i.b0.a_2 MUCGuestRequest mucGuestRequest);

    @o("/gateway/room/reject/{roomjid}/user/{udid}/guest/{guestjid}/")
    i.d_2<UMSResponse> rejectGuest(@s("udid") String udid, @s("roomjid") String roomJid, @s("guestjid") String guestJid, @i.b0.a_2 MUCGuestRequest mucGuestRequest);

    @o("/gateway/room/config/{roomJid}/user/{udid}")
    i.d_2<e0> setRoomConfig(@s("roomJid") String roomJid, @s("udid") String udid, @i.b0.a_2 MUCRoomSetConfig mucRoomSetConfig);

    @o("/gateway/room/create/{udid}")
    i.d_2<CreateRoomResponse> createRoom(@s("udid") String udid, @i.b0.a_2 MUCCreateRoom mucCreateRoom);

    @o("/gateway/room/leave/{roomjid}/user/{udid}")
    i.d_2<UMSResponse> leaveRoom(@s("udid") String user, @s("roomjid") String roomJid);




    ////////////////////////
    // Personal assistant requests
    ////////////////////////

    @f_2("/gateway/v2/personalassistant/{udid}")
    i.d_2<UMSPersonalAssistantData> getPersonalAssistantData(@s("udid") String udid);


    @f_2("/gateway/personalassistant/{udid}")
    i.d_2<UMSPersonalAssistantData> getPersonalAssistant(@s("udid") String udid);


}
