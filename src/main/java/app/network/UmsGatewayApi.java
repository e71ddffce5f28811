/*
 * Retrofit interface for the gateway's REST endpoints, grouped by feature: version, device
 * registration, vCards, presence and superpresence, contact storage, messages, subscriptions,
 * multi-user chat rooms and personal assistant data. Every path starts with a slash, so Retrofit
 * resolves it from the base URL's host root and drops any path the base URL has. Each method
 * returns a Call the caller executes or enqueues, and Retrofit percent-encodes the udid, jid and
 * room path values it inserts. Several operations exist in more than one version, differing in a
 * path segment and sometimes the request type.
 */
package app.network;

import com.belrito.android.umslibrary.model.PresenceBean;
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
import com.belrito.android.umslibrary.response.SetPresenceInfoResponse;
import com.belrito.android.umslibrary.response.SetVCardResponse;
import com.belrito.android.umslibrary.response.UMSPersonalAssistantData;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.umslibrary.response.VCardResponse;
import com.belrito.android.umslibrary.response.VersionResponse;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface UmsGatewayApi {

    /****************************************************************
    // Version milestone requests
     ****************************************************************/


    @GET("/gateway/version")
    @Headers("Content-Type: application/json")
    Call<VersionResponse> getVersion();


    /****************************************************************
     // Registration requests
     ****************************************************************/
    @PUT("/gateway/{version}/registration/{jid}/{udid}")
    Call<RegistrationResponse> registerDevice(

            @Path("version") String version,
            @Path("jid") String username,
            @Path("udid") String deviceToken,
            @Body DeviceRegistrationRequest request
            );

    /**
     * Unlike registerDevice, whose version segment the caller passes, this is fixed to v2; the
     * headers declare JSON with a zero length because the DELETE sends no body.
     */
    @DELETE("/gateway/v2/registration/{jid}/{udid}")
    @Headers({"Content-Type: application/json", "Content-Length: 0"})
    Call<UMSResponse> unregisterDevice(
            @Path("jid") String user,
            @Path("udid") String udid
    );

    /****************************************************************
     // VCard requests
     ****************************************************************/

    @POST("/gateway/v2/userinfo/vcard")
    Call<VCardResponse> getVCards(@Body VCardsRequest request);

    /**
     * The trailing slash is part of the path, so the URL ends in a slash after the jid.
     */
    @PUT("/gateway/v2/userinfo/vcard/{jid}/")
    Call<SetVCardResponse> setVCard(@Path("jid") String username, @Body SetVCardRequest request);


    /****************************************************************
     // Presence requests
     ****************************************************************/

    @POST("/gateway/presence/get")
    Call<PresenceInfoResponse> getPresenceInfo(@Body PresenceInfoRequest presenceInfoRequest);

    /**
     * Same request and response types as getPresenceInfo; only the v2 segment differs, so the
     * caller picks the gateway version by method.
     */
    @POST("/gateway/v2/presence/get")
    Call<PresenceInfoResponse> getPresenceInfoV2(@Body PresenceInfoRequest presenceInfoRequest);


    /****************************************************************
     // Superpresence requests
     ****************************************************************/


    @POST("/gateway/superpresence/show/{udid}")
    Call<UMSResponse> showPresence(@Path("udid") String udid, @Body ShowPresenceRequest showPresenceRequest);

    /**
     * Same verb and path as showPresence but sends a PresenceBean and parses a
     * SetPresenceInfoResponse, so the server sees one endpoint with two body shapes.
     */
    @POST("/gateway/superpresence/show/{udid}")
    Call<SetPresenceInfoResponse> setPresenceInfo(@Path("udid") String udid, @Body PresenceBean presence);

    /**
     * Unversioned delete; the v3 and v4 show calls each have their own delete on the matching
     * path.
     */
    @DELETE("/gateway/superpresence/show/{udid}")
    Call<UMSResponse> deletePresence(@Path("udid") String udid);


    ////////////////////////
    // version 3
    ////////////////////////

    @POST("/gateway/v3/superpresence/show/{udid}")
    Call<UMSResponse> showPresenceV3(@Path("udid") String udid, @Body ShowPresenceRequestV3 showPresenceRequest);

    /**
     * Pairs with showPresenceV3: same v3 path, DELETE instead of POST.
     */
    @DELETE("/gateway/v3/superpresence/show/{udid}")
    Call<UMSResponse> deletePresenceV3(@Path("udid") String udid);


    ////////////////////////
    // version 4
    ////////////////////////

    @POST("/gateway/v4/superpresence/show/{udid}")
    Call<UMSResponse> showPresenceV4(@Path("udid") String udid, @Body ShowPresenceRequestV4 showPresenceRequest);

    /**
     * Pairs with showPresenceV4: same v4 path, DELETE instead of POST.
     */
    @DELETE("/gateway/v4/superpresence/show/{udid}")
    Call<UMSResponse> deletePresenceV4(@Path("udid") String udid);





    /**
     * Location, location text and free text are separate superpresence resources keyed by udid;
     * location and free text each have a set and a delete, while location text has only a set.
     */
    @DELETE("/gateway/superpresence/location/{udid}")
    Call<UMSResponse> deleteLocation(@Path("udid") String udid);

    @POST("/gateway/superpresence/location/{udid}")
    Call<UMSResponse> setLocation(@Path("udid") String udid, @Body LocationRequest locationRequest);

    @POST("/gateway/superpresence/locationtext/{udid}")
    Call<UMSResponse> setLocationText(@Path("udid") String udid, @Body LocationTextRequest locationTextRequest);

    @DELETE("/gateway/superpresence/freetext/{udid}")
    Call<UMSResponse> deleteFreeText(@Path("udid") String udid);

    @POST("/gateway/superpresence/freetext/{udid}")
    Call<UMSResponse> setFreeText(@Path("udid") String udid, @Body FreeTextRequest freeTextRequest);


    /****************************************************************
     // Contact Storage requests
     ****************************************************************/

    @GET("/gateway/userinfo/contactstorage/{timestamp}")
    Call<ContactStorageResponse> getContactStorage(@Path("timestamp") long timestamp);

    /**
     * Unlike the unversioned getter keyed by a timestamp, this setter is v2, keyed by the source
     * jid and ends in a trailing slash.
     */
    @PUT("/gateway/v2/userinfo/contactstorage/{jid}/")
    Call<UMSResponse> setContactStorage(@Path("jid") String sourceJid, @Body SetContactStorageRequest contactStorageRequest);


    /****************************************************************
     // Message requests
     ****************************************************************/

    @GET("/gateway/v2/msg/changelog/{udid}/{timestamp}")
    Call<MessageResponse> getMessageChangelog(@Path("udid") String udid, @Path("timestamp") long timestamp);

    /**
     * The message goes in the body and the sending device in the path; the reply is a
     * SendMessageResponse rather than a plain UMSResponse.
     */
    @POST("/gateway/v2/msg/send/{udid}")
    Call<SendMessageResponse> sendMessage(@Path("udid") String udid, @Body SendMessageRequest msgRequest);

    /**
     * The list of messages to mark goes in the body; only the udid is in the path.
     */
    @POST("/gateway/v2/msg/read/{udid}")
    Call<UMSResponse> readMessages(@Path("udid") String udid, @Body MessageListRequest msgRequest);


    /****************************************************************
     // Presence UserInfo requests
     ****************************************************************/

    @POST("/gateway/userinfo/subscription/{udid}/{jid}/")
    Call<UMSResponse> addSubscription(@Path("udid") String sourceJid, @Path("jid") String targetJid);


    /****************************************************************
     // MYROOMCALLBRIDGE requests
     ****************************************************************/

    @GET("/gateway/userinfo/myroomcallbridge")
    Call<MyRoomCallBridgeInfoResponse> getMyRoomCallBridgeInfo();


    /****************************************************************
     // Multi-user chat (MUC) requests
     ****************************************************************/

    @GET("/gateway/room/roomlist/user/{udid}")
    Call<MUCRoomListResponse> getRoomList(@Path("udid") String udid);

    @GET("/gateway/room/mucqueue/user/{udid}")
    Call<MUCQueueResponse> getMucQueue(@Path("udid") String udid);

    @GET("/gateway/room/config/{roomjid}/user/{udid}")
    Call<MUCRoomConfigResponse> getRoomConfig(@Path("udid") String udid, @Path("roomjid") String roomJid);

    @GET("/gateway/room/participants/{roomjid}/user/{udid}")
    Call<MUCParticipantList> getRoomParticipants(@Path("udid") String udid, @Path("roomjid") String roomJid);

    /**
     * Posts an authorization body for the room; joinRoom below posts the join with its own request
     * type.
     */
    @POST("/gateway/room/authorization/{roomjid}/user/{udid}")
    Call<UMSResponse> authorizeRoomJoin(@Path("udid") String udid, @Path("roomjid") String roomJid, @Body AuthoriseMUCJoinRoomRequest authoriseMUCJoinRoomRequest);

    @POST("/gateway/room/join/{roomjid}/user/{udid}")
    Call<UMSResponse> joinRoom(@Path("udid") String udid, @Path("roomjid") String roomJid, @Body MUCJoinRoomRequest mucJoinRoomRequest);

    /**
     * Subscriber and guest calls use parallel paths that differ only in the last segment name; the
     * third argument, named guestJid in all four, fills subscriberJid here.
     */
    @POST("/gateway/room/accept/{roomjid}/user/{udid}/subscriber/{subscriberJid}/")
    Call<UMSResponse> acceptSubscriber(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("subscriberJid") String guestJid, @Body MUCGuestRequest mucGuestRequest);

    /**
     * Mirrors acceptSubscriber with reject in place of accept; same argument order and trailing
     * slash.
     */
    @POST("/gateway/room/reject/{roomjid}/user/{udid}/subscriber/{subscriberJid}/")
    Call<UMSResponse> rejectSubscriber(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("subscriberJid") String guestJid, @Body MUCGuestRequest mucGuestRequest);

    @POST("/gateway/room/accept/{roomjid}/user/{udid}/guest/{guestjid}/")
    Call<UMSResponse> acceptGuest(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("guestjid") String guestJid, @Body MUCGuestRequest mucGuestRequest);

    /**
     * Mirrors acceptGuest; all four accept and reject paths end with a trailing slash.
     */
    @POST("/gateway/room/reject/{roomjid}/user/{udid}/guest/{guestjid}/")
    Call<UMSResponse> rejectGuest(@Path("udid") String udid, @Path("roomjid") String roomJid, @Path("guestjid") String guestJid, @Body MUCGuestRequest mucGuestRequest);

    /**
     * The room jid comes first here and its placeholder is spelled roomJid; the raw ResponseBody
     * is returned, so the caller reads and closes it.
     */
    @POST("/gateway/room/config/{roomJid}/user/{udid}")
    Call<ResponseBody> setRoomConfig(@Path("roomJid") String roomJid, @Path("udid") String udid, @Body MUCRoomSetConfig mucRoomSetConfig);

    @POST("/gateway/room/create/{udid}")
    Call<CreateRoomResponse> createRoom(@Path("udid") String udid, @Body MUCCreateRoom mucCreateRoom);

    /**
     * The parameter named user binds the udid placeholder; no body is sent.
     */
    @POST("/gateway/room/leave/{roomjid}/user/{udid}")
    Call<UMSResponse> leaveRoom(@Path("udid") String user, @Path("roomjid") String roomJid);




    ////////////////////////
    // Personal assistant requests
    ////////////////////////

    @GET("/gateway/v2/personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getPersonalAssistantData(@Path("udid") String udid);


    /**
     * Unversioned counterpart of getPersonalAssistantData with the same response type; only the
     * path differs.
     */
    @GET("/gateway/personalassistant/{udid}")
    Call<UMSPersonalAssistantData> getPersonalAssistant(@Path("udid") String udid);


}
