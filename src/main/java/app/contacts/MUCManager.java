/*
 * Coordinates multi-user chat rooms: joining and leaving, owner-approved access requests, room
 * invites and guest requests. It does this through HttpManager calls, stores the results as typed
 * database rows, and reports them through notifications, local broadcasts and content-change
 * dispatches. A single lazily created instance holds the shared state: the active room list
 * mirrored in user preferences, the cached room configuration and participant lists, timestamped
 * pending room requests, and a fallback timer. Push events enter through dispatchMucEvent, which
 * usually cancels the timer and fetches the MUC queue. handleQueueResponse then classifies the
 * queue entries, saves them, refreshes the room list and broadcasts whatever is still pending.
 * Joins go through joinRoomRx, which may become a room-config check and an access-request dialog;
 * after a server acknowledgement a 5-second timer refetches the queue if no push arrives.
 */
package app.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObservable;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;

import com.belrito.android.common.calls.controller.CallController;
import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.request.AuthoriseMUCJoinRoomRequest;
import com.belrito.android.umslibrary.request.MUCGuestRequest;
import com.belrito.android.umslibrary.request.MUCJoinRoomRequest;
import com.belrito.android.umslibrary.response.MUCParticipantList;
import com.belrito.android.umslibrary.response.MUCQueueResponse;
import com.belrito.android.umslibrary.response.MUCRoomConfigResponse;
import com.belrito.android.umslibrary.response.MUCRoomListResponse;
import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.text.emoji.EmojiReplacer;
import app.directory.HttpManager;
import app.chat.callback.ScfModuleManager;
import app.log.Logger2;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.Notification2;
import org.belrito.iris.datamodel.db.Contact2;
import org.belrito.iris.datamodel.db.DatabaseManager;
import org.belrito.iris.datamodel.db.MUCInfo;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.MucParticipantComparator;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.TimeFormatter;
import org.belrito.iris.util.Utils;

/**
 * Provides a convenient methods for apis related to MUC
 */

public class MUCManager extends ContentObservable {

    /**
     * Singleton holder. getInstance creates it lazily from Utils.getContext, and reset() only
     * clears the reference, so the next getInstance builds a new manager that reads the stored
     * room list again.
     */
    private static MUCManager instance;
    /**
     * Used for resources, notifications and broadcasts, and cast to IrisApp in several methods
     * (getNotificationManager, isHomeScreenVisible), so it must be the application object returned
     * by Utils.getContext.
     */
    final private Context context;

    /**
     * Set by setActivity and read only through getActiveActivity, which returns the activity only
     * while it is still referenced and not finishing. Several callers cast that result to
     * HomeScreenActivity, so that is the activity expected here.
     */
    private WeakReference<FragmentActivity> activityRef;
    /**
     * Per-room participant lists, sorted by MucParticipantComparator. fetchParticipants puts a
     * list here only on a successful reply. Readers are getParticipants2 and the kick-dialog
     * branch of processQueueResponse, and each new fetch replaces a room's list.
     */
    private Hashtable<String, List<MUCParticipant>> participantsByRoom = new Hashtable<>();
    /**
     * In-memory room configuration set by saveRoomConfig. fetchRoomConfiguration returns early
     * while it is non-null, and getRoomConfig falls back to the JSON copy stored under
     * "KEY_ROOM_CONFIG" while it is null.
     */
    private MUCRoomConfigResponse roomConfig;

    /**
     * Fallback timer from awaitPushMessage. awaitPushMessage cancels any earlier timer before
     * creating one, so at most one is kept here, and cancelAwaitPush cancels it and nulls the
     * field.
     */
    private Timer pushTimer;

    /**
     * Active room jids, replaced only by loadStoredRoomList when it parses the JSON stored under
     * "MUC_ACTIVE_ROOM_LIST" (written by fetchActiveRoomList). It stays null until a non-empty
     * stored value exists, which is why every reader checks for null.
     */
    private ArrayList<String> roomList;

    /**
     * First room that appeared in the server's list but was absent from the previous local list.
     * fetchActiveRoomList clears it at the start of each refresh and may set it again from the
     * diff; the activity reads it through getNewlyAddedRoom.
     */
    private String pendingRoomJid;

    /**
     * In-flight room operations, keyed by room jid and action; equality ignores the timestamp.
     * "MUC_JOIN_REQUEST" entries throttle joins through tryStartRequest. "MUC_SELF_JOIN" and
     * "MUC_SELF_LEAVE" entries are added after a server acknowledgement and removed when the queue
     * delivers the matching self event. The copy-on-write list lets callbacks add and remove
     * without disturbing a concurrent iteration.
     */
    private List<RoomRequest> pendingRequests;

    /**
     * Memo for resolveMyRoomJid: maps the jid segment after "-myroom-" to the result of
     * Utils.hexToString, so each segment is converted only once.
     */
    private Hashtable<String, String> roomNameCache = new Hashtable<>();

    /**
     * Clears only the static reference. The old instance's timer and lists are not touched here;
     * they simply stop being reachable through getInstance.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Chooses the text in showAccessDialog: REQUEST shows the access request text with a
     * request-access button, while DECLINED and TIMEOUT show their own message with a retry
     * button.
     */
    public enum JoinDialogType {
        REQUEST, DECLINED, TIMEOUT
    }

    /**
     * pendingRequests must exist before anything can call tryStartRequest. loadStoredRoomList
     * leaves roomList null when nothing is stored or the stored JSON fails to parse.
     */
    private MUCManager(Context context) {
        this.context = context;
        pendingRequests = new CopyOnWriteArrayList<>();
        loadStoredRoomList();
    }

    /**
     * Posts a notification under the given tag with id 0. A later call with the same tag replaces
     * it, and cancelNotification(tag) removes it. vibrateId is used as the name of a raw sound
     * resource; callers pass the event type there.
     */
    private void showNotification(Intent intent, Intent notifnAcceptIntent, Intent notifRejectIntent,
                                  String tag, String vibrateId, String title, String contentText, Bitmap largeIcon,
                                  boolean isSilentAlert) {

        // Each PendingIntent gets a random request code. Android treats PendingIntents with equal
        // intents and equal request codes as one, and FLAG_UPDATE_CURRENT would then overwrite the
        // extras of an earlier notification; distinct codes keep each notification's own bundle.
        PendingIntent pi = PendingIntent.getActivity(context,
                new SecureRandom().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From Lollipop on, the notification gets the branded accent colour, the group small icon
        // and the message category; older versions get the launcher icon and no category.
        boolean useStack = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        // Silent alerts go to "CHAT_NOTIFICATIONS_SILENT" and the rest to
        // "CHAT_NOTIFICATIONS_SOUND". On Android 8 and later a notification posted to a channel id
        // that has not been created is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, isSilentAlert ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");
        builder.setContentTitle(title);
        // Emoticon text sequences in the body are replaced by EmojiReplacer before display; the
        // title is used unchanged and may be null, as the access-result notifications pass.
        builder.setContentText(EmojiReplacer.replaceEmoticons(contentText));
        builder.setContentIntent(pi);
        // White LED, 500 ms on and 500 ms off.
        builder.setLights(Color.WHITE, 500, 500);

        // Accept and reject actions appear only when their intents are given. The access-result
        // and pending-request notifications pass null for both, so they carry only the content
        // intent.
        if (notifnAcceptIntent != null) {
            PendingIntent piAccept = PendingIntent.getActivity(context,
                    new SecureRandom().nextInt(), notifnAcceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(0, context.getString(R.string.accept), piAccept);
        }

        if (notifRejectIntent != null) {
            PendingIntent piReject = PendingIntent.getActivity(context,
                    new SecureRandom().nextInt(), notifRejectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.addAction(0, context.getString(R.string.reject), piReject);

        }

        if (useStack) {
            builder.setColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryBackground)).setSmallIcon(R.drawable.avatar_group_small_icon_light);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }

        // Vibration pattern: no delay, then 600 ms of vibration. Maximum priority lets the alert
        // show as heads-up on versions that use priority instead of channel importance.
        builder.setVibrate(new long[] { 0, 600 });
        builder.setPriority(Notification.PRIORITY_MAX);
        if (useStack) {
            builder.setCategory("msg");
        }

        Notification notification = builder.build();

        // Only sounding alerts choose a sound. Example: vibrateId "MucInvite" is lowercased to
        // "mucinvite"; if res/raw has a resource with that name, its android.resource URI becomes
        // the sound. A null id, or a name with no resource (getIdentifier returns 0), falls back
        // to the default sound flag.
        if (!isSilentAlert) {
            String soundId = vibrateId == null ? vibrateId : vibrateId.toLowerCase();
            int soundResource;
            if (soundId != null && (soundResource =
                    context.getResources().getIdentifier(soundId, "raw", context.getPackageName())) != 0) {
                notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResource);
            } else {
                soundId = null;
            }

            if (soundId == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }

        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        ((IrisApp) context).getNotificationManager().notify(tag, 0, notification);

    }

    /**
     * Lazy creation with no locking; the first caller's Utils.getContext value becomes the context
     * for the instance's whole life.
     */
    public static MUCManager getInstance() {
        if (instance == null) {
            instance = new MUCManager(Utils.getContext());
        }
        return instance;
    }

    /**
     * Does nothing when no instance exists yet, so a logout never creates the manager just to
     * leave rooms.
     */
    public static void logoutAll() {
        if (instance != null) {
            instance.leaveAllRooms();
        }
    }

    /**
     * Sends a leave for every stored room with the default logging callback, which does not wait
     * for results, then deletes the stored list so a later instance starts without these rooms.
     */
    private void leaveAllRooms() {
        if (roomList != null) {
            Logger2.debug("MUCManager", "onLogout");
            for (String roomJid : roomList) {
                leaveRoom(roomJid, null);
            }
            PreferenceUtil.removeUserValue("MUC_ACTIVE_ROOM_LIST");
        }
    }

    /**
     * Joins with no activity, owner or key. If the room turns out to be locked, joinRoom cannot
     * open the access dialog (it needs both an activity and an owner), so the observable ends with
     * an error.
     */
    public Observable<String> joinRoomByJid(final String roomJid) {
        return joinRoomRx(null, null, roomJid, null);
    }

    /**
     * Turns one queue response into MUCBaseInfo rows and saves them in a single batch. The type
     * codes are 2 for group-chat entries, 4 for join request/accepted/rejected, 1 for other buddy
     * events and 3 for invites. Along the way it drops duplicates and failures and triggers
     * dialogs, leaves and participant loads. A null response saves nothing.
     */
    private void processQueueResponse(MUCQueueResponse mucQueueResponse) {
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();

        if (mucQueueResponse != null) {
            List<MUCBaseInfo> mucBaseInfoList = new ArrayList<MUCBaseInfo>();
            List<MUCBaseInfo> mucGroupChatInfoList = mucQueueResponse.getMucGCInfo();
            if (mucGroupChatInfoList != null && mucGroupChatInfoList.size() > 0) {
                for (MUCBaseInfo mucGroupChatInfo : mucGroupChatInfoList) {
                    // Group-chat entries are not filtered: each is stored as type 2 with a default
                    // timeout.
                    mucGroupChatInfo.setMucInfoType(2);
                    setDefaultTimeout(mucGroupChatInfo);
                    mucBaseInfoList.add(mucGroupChatInfo);
                }
            }

            List<MUCBaseInfo> mucBuddyInfoList = mucQueueResponse.getMucInfo();

            if (mucBuddyInfoList != null && mucBuddyInfoList.size() > 0) {
                // Keeps only "created" entries and self joins (action "join"). The source is an
                // in-memory list with no scheduler, so blockingGet returns at once on this thread.
                List<MUCBaseInfo> changeList = Observable.fromIterable(mucBuddyInfoList)
                        .filter(mucBuddyInfo -> isCreatedOrSelfJoin(mucBuddyInfo)).toList().blockingGet();

                if (changeList != null && changeList.size() > 0) {
                    // Sorts newest first by createdTs, so the first "created" entry and the first
                    // self join seen in the next loop are the most recent of each kind. Only
                    // changeList is reordered; mucBuddyInfoList keeps its order.
                    Collections.sort(changeList, new Comparator<MUCBaseInfo>() {
                        @Override
                        public int compare(MUCBaseInfo o1, MUCBaseInfo o2) {
                            return o1.getCreatedTs() > o2.getCreatedTs() ? -1 : (o1.getCreatedTs().equals(o2.getCreatedTs()) ? 0 : 1);
                        }
                    });
                    MUCBaseInfo creator = null;
                    MUCBaseInfo self = null;
                    List<MUCBaseInfo> removeList1 = new ArrayList<>();
                    List<MUCBaseInfo> removeList2 = new ArrayList<>();
                    // An older entry is marked for removal only when its room, status and nick all
                    // match the newest entry of its kind (case-insensitive). Older entries for
                    // other rooms are neither kept as creator or self nor removed.
                    for (MUCBaseInfo mucBuddyInfo : changeList) {
                        String event = resolveMucEvent(true, mucBuddyInfo.getAction());
                        if (mucBuddyInfo.getAction().equalsIgnoreCase("created")) {
                            if (creator == null) {
                                creator = mucBuddyInfo;
                            } else if (creator.getRoomJid().equalsIgnoreCase(mucBuddyInfo.getRoomJid())
                                    && creator.getStatus().equalsIgnoreCase(mucBuddyInfo.getStatus())
                                    && creator.getParticipantNick().equalsIgnoreCase(mucBuddyInfo.getParticipantNick())) {
                                removeList1.add(mucBuddyInfo);
                            }
                        } else if (event.equalsIgnoreCase("MUC_SELF_JOIN")) {
                            if (self == null) {
                                self = mucBuddyInfo;
                            } else if (self.getRoomJid().equalsIgnoreCase(mucBuddyInfo.getRoomJid())
                                    && self.getStatus().equalsIgnoreCase(mucBuddyInfo.getStatus())
                                    && self.getParticipantNick().equalsIgnoreCase(mucBuddyInfo.getParticipantNick())) {
                                removeList2.add(mucBuddyInfo);
                            }
                        }
                    }

                    // A self join within 60 seconds of the newest room creation, in either order,
                    // is treated as part of that creation: it is dropped from the list and the
                    // room is left, with the response processed. Example: creator createdTs
                    // 1,000,000 and self 1,030,000 give a difference of 30,000, which is in [0,
                    // 60000), so the self join is removed; a self join at 1,070,000 gives 70,000
                    // and is kept.
                    if (creator != null && self != null && creator.getCreatedTs() != null
                            && self.getCreatedTs() != null) {
                        if (creator.getCreatedTs() > 0 && self.getCreatedTs() > 0) {
                            if ((self.getCreatedTs() - creator.getCreatedTs()) < 60000 && (self.getCreatedTs() - creator.getCreatedTs()) >= 0
                                    || (creator.getCreatedTs() - self.getCreatedTs()) < 60000 && (creator.getCreatedTs() - self.getCreatedTs()) >= 0) {
                                // self is one of the objects in mucBuddyInfoList, because
                                // fromIterable and filter pass the same references through to
                                // changeList.
                                mucBuddyInfoList.remove(self);
                                getInstance().leaveRoomAndNotify(self.getRoomJid(), false);
                            }
                        }
                    }
                    for (MUCBaseInfo remove : removeList1) {
                        mucBuddyInfoList.remove(remove);
                    }
                    for (MUCBaseInfo remove : removeList2) {
                        mucBuddyInfoList.remove(remove);
                    }
                }
                // Second pass over the surviving buddy entries. Each one is either skipped with a
                // side effect or typed, given a default timeout and added to the batch.
                for (MUCBaseInfo mucBuddyInfo : mucBuddyInfoList) {
                    String event = resolveMucEvent(true, mucBuddyInfo.getAction());
                    // Failed entries are logged and never saved. Only a failed self leave tells
                    // the user, with a toast.
                    if ("failure".equalsIgnoreCase(mucBuddyInfo.getStatus())) {
                        Logger2.debug("MUCManager", "Error Code : " + mucBuddyInfo.getErrorCode()
                                + "Error Type : " + mucBuddyInfo.getErrorType());
                        if ("MUC_SELF_LEAVE".equalsIgnoreCase(event)) {
                            Toast.makeText(context, context.getString(R.string.unable_to_process), Toast.LENGTH_LONG)
                                    .show();
                        }
                        continue;
                    }
                    // Room-creation entries only trigger a room-config fetch, which is a no-op
                    // once the config is cached, and are not saved. This check is case-sensitive,
                    // while the duplicate pass above matched "created" case-insensitively.
                    if ("created".equals(mucBuddyInfo.getAction())) {
                        Logger2.debug("MUCManager", "[CreateRoom] Muc Room create action");
                        if (!TextUtils.isEmpty(mucBuddyInfo.getRoomJid())) {
                            fetchRoomConfiguration();
                        }
                        continue;
                    }
                    // Access-request outcomes are stored as type 4. Incoming join requests are
                    // dropped unless the moderated-room feature flag is on, so owners without
                    // moderation never see them.
                    if ("join_request".equals(mucBuddyInfo.getAction())
                            || "join_accepted".equals(mucBuddyInfo.getAction())
                            || "join_rejected".equals(mucBuddyInfo.getAction())) {
                        if ("join_request".equals(mucBuddyInfo.getAction())
                                && !FeatureFlags.getInstance().isModeratedMyRoom()) {
                            continue;
                        }
                        mucBuddyInfo.setMucInfoType(4);
                    } else {
                        // All other buddy events are type 1. A kick only produces a dialog when
                        // the room is in the local active list and an activity is currently
                        // registered.
                        mucBuddyInfo.setMucInfoType(1);
                        if ("kick".equalsIgnoreCase(mucBuddyInfo.getAction())
                                && roomList != null && roomList.contains(mucBuddyInfo.getRoomJid())) {
                            FragmentActivity activity = getActiveActivity();
                            if (activity != null) {
                                UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfile();
                                // roomJid here is the user's own room, from their IMP id. Kicks in
                                // the user's own room show the owner variant, with the name taken
                                // from the queue entry. Otherwise, if the user is the kicked nick,
                                // the dialog names the room owner from the cached participant
                                // list, which is null when that list was never fetched.
                                String roomJid = RoomManager.getInstance().getRoomChatId(null, userProfileData.getImpId());
                                String kickedRoomJid = mucBuddyInfo.getRoomJid();
                                List<MUCParticipant> mucParticipantList = getParticipants2(kickedRoomJid);
                                String roomOwnerUserName = null;
                                if (mucParticipantList != null) {
                                    for (MUCParticipant mucParticipant : mucParticipantList) {
                                        // When several participants have Owner affiliation, the
                                        // last one in the cached order gives the name.
                                        if ("Owner".equalsIgnoreCase(mucParticipant.getAffiliation())) {
                                            roomOwnerUserName = Utils.formatFullName(mucParticipant.getFirstName(),
                                                    mucParticipant.getLastName());
                                        }
                                    }
                                }
                                if (!TextUtils.isEmpty(roomJid) && roomJid.equalsIgnoreCase(kickedRoomJid)) {
                                    String roomOwnerName = Utils.formatFullName(mucBuddyInfo.getFirstName(), mucBuddyInfo.getLastName());
                                    String msg = context.getResources().getString(R.string.room_dismissal_content_owner,
                                            roomOwnerName);
                                    Utils.showConfirmDialog(activity,
                                            context.getString(R.string.room_dismissal_title),
                                            msg, context.getString(R.string.ok), null, null);
                                } else if (userProfileData.getImpId().equalsIgnoreCase(mucBuddyInfo.getParticipantNick())) {
                                    String msg = context.getResources().getString(R.string.room_dismissal_content,
                                            roomOwnerUserName);
                                    Utils.showConfirmDialog(activity,
                                            context.getString(R.string.room_dismissal_title), msg,
                                            context.getString(R.string.ok), null, null);
                                }
                            }
                        }
                    }

                    // For the user's own entries, a self join starts an asynchronous participant
                    // load, which later re-saves this entry with participant names. The pending
                    // request with the same room and resolved event is then cleared; for example
                    // ("room", "MUC_SELF_JOIN"), added when joinRoom got status "0000101", is
                    // removed here.
                    UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfile();
                    if (userProfileData != null && !TextUtils.isEmpty(userProfileData.getImpId())
                            && userProfileData.getImpId().equalsIgnoreCase(mucBuddyInfo.getParticipantNick())) {
                        if ("MUC_SELF_JOIN".equalsIgnoreCase(event)) {
                            loadParticipantsInfo(mucBuddyInfo, mucBuddyInfo.getRoomJid());
                        }
                        removeRequest(mucBuddyInfo.getRoomJid(), event);
                    }

                    // The default timeout is applied before saving, so stored rows never carry a
                    // null or non-positive timeout from this path.
                    setDefaultTimeout(mucBuddyInfo);
                    mucBaseInfoList.add(mucBuddyInfo);
                }
            }
            List<MUCBaseInfo> mucInviteInfoList = mucQueueResponse.getMucInviteInfo();
            if (mucInviteInfoList != null && mucInviteInfoList.size() > 0) {
                for (MUCBaseInfo mucInviteInfo : mucInviteInfoList) {
                    // Invites are skipped when the room jid contains "-unique-" or the room is
                    // already active; showInviteNotification applies the same rule.
                    if (!TextUtils.isEmpty(mucInviteInfo.getRoomJid()) &&
                            (mucInviteInfo.getRoomJid().contains("-unique-")
                                    || isRoomActive(mucInviteInfo.getRoomJid()))) {
                        Logger2.debug("MUCManager", "Ignore room invite " + mucInviteInfo.getRoomJid());
                        continue;
                    }
                    Logger2.debug("MUCManager", mucInviteInfo.getCreatedTs() + "  :   " + System.currentTimeMillis());
                    mucInviteInfo.setMucInfoType(3);
                    mucBaseInfoList.add(mucInviteInfo);
                    setDefaultTimeout(mucInviteInfo);
                }
            }
            // One save for the whole response, in the order group-chat, buddy, invite rows.
            database.saveMucBaseInfos(mucBaseInfoList);
        }
    }

    /**
     * Builds a probe entry and removes the first equal one. Because equality ignores the
     * timestamp, any stored entry for the same room and action matches; nothing happens if none
     * exists.
     */
    private void removeRequest(String roomJid, String action) {
        RoomRequest roomRequest = new RoomRequest(roomJid, action);
        pendingRequests.remove(roomRequest);
    }

    /**
     * Case-insensitive exact match against the local list, false while the list has not been
     * loaded. isRoomListed additionally accepts prefix matches.
     */
    public boolean isRoomActive(String roomJid) {
        if (roomList != null) {
            for (String active : roomList) {
                if (active.equalsIgnoreCase(roomJid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fetches Room configuration
     */
    private void fetchRoomConfigAndJoin(final Activity activity, final String others,
                                        final String roomJid, Emitter<String> emitter) {
        // Handles a locked room for joinRoom and takes over its emitter. The emitter gets
        // "success" once the config is read, whether that led to a direct join or to the access
        // dialog, and an error on any failure. The pending join entry is cleared on every failure
        // path so a retry is not throttled.
        Logger2.debug("MUCManager", "Fetch room config " + others);
        String udid = PreferenceUtil.getInstance().getDeviceId(HttpManager.getInstance().getUserJid());

        Callback<MUCRoomConfigResponse> callback = new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call, Response<MUCRoomConfigResponse> response) {
                boolean sentRequest = false;
                if (response.isSuccessful() && response.body() != null) {
                    MUCRoomConfigResponse roomConfig = response.body();
                    if (roomConfig != null && roomConfig.getConfig() != null) {
                        // check request type (auto or approval)
                        if (!roomConfig.isJoinRequiresApproval()) {
                            // can join room directly
                            removeRequest(roomJid, "MUC_JOIN_REQUEST");
                            // The room does not need approval. Clearing the pending join first
                            // lets this fresh join pass tryStartRequest's 60-second guard. Its own
                            // results are ignored, and the outer emitter completes below.
                            joinRoomByJid(roomJid).subscribe((status) -> {

                            }, (error) -> {

                            });
                        } else {
                            // show confirm dialog
                            showAccessDialog(activity, others, roomJid,
                                    JoinDialogType.REQUEST);
                        }
                        // "Sent" means a join was started or the dialog was opened, not that
                        // access was granted; the owner's decision arrives later as a push.
                        sentRequest = true;
                    }
                }
                if (sentRequest) {
                    emitter.onNext("success");
                    emitter.onComplete();
                } else {
                    // Unsuccessful replies, and bodies without a config, end the outer join with
                    // an error after clearing its pending entry.
                    removeRequest(roomJid, "MUC_JOIN_REQUEST");
                    emitter.onError(new Exception("error"));
                }
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable error) {
                Logger2.errorWithCause("MUCManager", "Failed to fetch others room config", error);
                removeRequest(roomJid, "MUC_JOIN_REQUEST");
                emitter.onError(new Exception("error"));
            }
        };

        HttpManager.getInstance().fetchRoomConfiguration(udid, roomJid, callback);

    }

    /**
     * Process MUC queue response, save to db, fire notification,
     * if the homescreen activity is shown.
     */
    private void handleQueueResponse(Bundle data, MUCQueueResponse mucQueueResponse) {
        // The queue is processed before anything is counted, so the database already holds the new
        // rows when the checks below read it. The room list refresh runs asynchronously and its
        // result is not awaited.
        processQueueResponse(mucQueueResponse);

        // fetch active room list from servers
        fetchActiveRoomList();

        // Broadcasts and dispatches happen only while the home screen is visible. Otherwise the
        // rows stay in the database for handleIntent, showInvite and updatePendingNotification to
        // find later.
        if (((IrisApp) context).isHomeScreenVisible()) {
            // Check if any pending room invites
            List<MUCInfo> mucInfoList = ((IrisApp) context.getApplicationContext()).getDatabase()
                    .getMucInfosByType(3, null);
            if (mucInfoList != null && mucInfoList.size() > 0) {
                broadcastLocal("MucInvite", null);
            }

            // notify data refresh to fragments
            Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));
            // Notifies the ContentObservers registered on this manager with the mucgcjoinupdate
            // URI; selfChange is false.
            dispatchChange(false, uri);

            // Check if any pending guest requests
            mucInfoList = getMucInfoList();
            if (mucInfoList != null && mucInfoList.size() > 0) {
                broadcastLocal("GcJoin", null);
            }

            // Check if any pending rejected requests
            mucInfoList = getMucInfoByAction("join_rejected");
            if (mucInfoList != null && mucInfoList.size() > 0) {
                broadcastLocal("MUC_JOIN_REJECTED", null);
            }

            // Check if any pending approved requests
            mucInfoList = getMucInfoByAction("join_accepted");
            if (mucInfoList != null && mucInfoList.size() > 0) {
                // Only the accepted broadcast carries the push bundle; handleJoinAccepted uses its
                // values as fallbacks for the stored rows.
                broadcastLocal("MUC_JOIN_ACCEPTED", data);
            }
        }
    }

    /**
     * Guest join request notification. It is tagged with the guest's sender id, and that is the
     * tag handleIntent cancels when the user answers. Accept and reject intents carry the same
     * bundle under separate extra keys, which handleIntent routes to handleAccessResponse.
     */
    private void showGcJoinNotification(String type, Bundle data) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucgcjoin", data);

        String displayName = data.getString("displayName");
        String sender = data.getString("sender");

        Intent notifnAcceptIntent = new Intent(context, HomeScreenActivity.class);
        notifnAcceptIntent.putExtra("launch-type", type);
        notifnAcceptIntent.putExtra("mucAcceptGcJoinInviteNotification", data);

        Intent notifRejectIntent = new Intent(context, HomeScreenActivity.class);
        notifRejectIntent.putExtra("launch-type", type);
        notifRejectIntent.putExtra("mucRejectGcJoinInviteNotification", data);

        String silentValue = data.getString("silent-alert");
        // Only the exact string "true" silences the alert; a missing value, "TRUE" or anything
        // else gives a sounding notification.
        boolean isSilentAlert = silentValue != null && "true".equals(silentValue);

        String requestMsg = context.getResources().getString(R.string.guest_request_join_message, displayName);


        showNotification(intent, notifnAcceptIntent, notifRejectIntent, sender, type,
                context.getResources().getString(R.string.guest_request_join_title), requestMsg, null, isSilentAlert);

    }

    /**
     * Maps "leave", "join" and "kick" (case-insensitive) to self or participant event names. Any
     * other action, including null or empty, yields "", which matches none of the event
     * comparisons. Every call in this class passes self as true.
     */
    private String resolveMucEvent(boolean self, String mucEvent) {
        String event = "";
        if (!TextUtils.isEmpty(mucEvent)) {
            if (mucEvent.equalsIgnoreCase("leave")) {
                if (self) {
                    event = "MUC_SELF_LEAVE";
                } else {
                    event = "MUC_PARTICIPANT_LEAVE";
                }
            } else if (mucEvent.equalsIgnoreCase("join")) {
                if (self) {
                    event = "MUC_SELF_JOIN";
                } else {
                    event = "MUC_PARTICIPANT_JOIN";
                }
            } else if (mucEvent.equalsIgnoreCase("kick")) {
                if (self) {
                    event = "MUC_SELF_KICK";
                } else {
                    event = "MUC_PARTICIPANT_KICK";
                }
            }
        }
        return event;
    }

    /**
     * Invite notification, tagged with the room jid so dismissInvite and acceptInvite can cancel
     * it through the bundle's "jid".
     */
    private void showInviteNotification(String type, Bundle data) {

        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucinvite", data);

        String roomJid = data.getString("jid");
        String roomInviter = data.getString("room-inviter");
        String roomInviterJid = data.getString("room-inviter-jid");

        // Unique rooms and rooms already joined are ignored. A missing jid is not filtered, so
        // such an invite is still posted, with a null tag.
        if (!TextUtils.isEmpty(roomJid)) {
            if (roomJid.contains("-unique-") || isRoomActive(roomJid)) {
                Logger2.debug("MUCManager", "Ignore room invite");
                return;
            }
        }

        Intent notifnAcceptIntent = new Intent(context, HomeScreenActivity.class);
        notifnAcceptIntent.putExtra("launch-type", type);
        notifnAcceptIntent.putExtra("mucAcceptInviteNotification", data);

        Intent notifRejectIntent = new Intent(context, HomeScreenActivity.class);
        notifRejectIntent.putExtra("launch-type", type);
        notifRejectIntent.putExtra("mucRejectInviteNotification", data);

        String silentValue = data.getString("silent-alert");

        boolean isSilentAlert = silentValue != null && "true".equals(silentValue);

        String inviteMsgBody = "";
        // Inviter name fallback: the bundle's "room-inviter", then the contact display name for
        // "room-inviter-jid", then the raw inviter jid.
        if (TextUtils.isEmpty(roomInviter)) {
            Contact2 contact = ContactsManager.getInstance().getContact(roomInviterJid);
            if (contact != null) {
                inviteMsgBody = Utils.getContactDisplayNameSimple(contact);
            }
        } else {
            inviteMsgBody = roomInviter;
        }

        if (TextUtils.isEmpty(inviteMsgBody)) {
            inviteMsgBody = roomInviterJid;
        }

        String inviteMsg = context.getResources()
                .getString(R.string.pn_room_invite_content, inviteMsgBody);

        showNotification(intent, notifnAcceptIntent, notifRejectIntent, roomJid, type,
                context.getResources().getString(R.string.pn_room_invite_title), inviteMsg, null, isSilentAlert);
    }

    /**
     * Returns null when nothing was registered, when the activity was garbage-collected, or when
     * it is finishing, so the dialogs and casts that follow are only attempted on a live screen.
     */
    private FragmentActivity getActiveActivity() {
        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
            return activityRef.get();
        }
        return null;
    }

    /**
     * Builds the access request to the room owner. The forced tryStartRequest runs as soon as this
     * method is called, not on subscription, so the 60-second window restarts even if nobody
     * subscribes. The HTTP request itself starts only when the returned observable is subscribed,
     * once per subscription.
     */
    private Observable<String> authoriseJoinRoom(final String others, final String roomName) {
        Logger2.debug("MUCManager", "send request to authorise the join room " + others);
        tryStartRequest(roomName, true);
        String udid = PreferenceUtil.getInstance().getDeviceId(HttpManager.getInstance().getUserJid());
        AuthoriseMUCJoinRoomRequest requestBoday = new AuthoriseMUCJoinRoomRequest();
        requestBoday.setOwner(others);
        app.xsi.contact.Contact2 userInfo = ContactsManager.getInstance().getOwnContactInfo();
        if (userInfo != null) {
            // First name falls back to the contact's full name when empty. The request timeout is
            // sent as the string "60".
            requestBoday.setFirstName(!TextUtils.isEmpty(userInfo.getFirstName()) ? userInfo.getFirstName() : userInfo.getName());
            requestBoday.setLastName(userInfo.getLastName());
        }
        requestBoday.setTimeout("60");
        return Observable.create(emitter -> requestRoomAccess(udid, roomName, requestBoday, emitter));
    }

    /**
     * Only status code "0000303" counts as a sent request. A missing body or any other code goes
     * to onFailure with a null cause, which the emitter reports as a generic error.
     */
    private void requestRoomAccess(final String udid, final String roomName,
                                   final AuthoriseMUCJoinRoomRequest requestBoday,
                                   ObservableEmitter<String> emitter) throws Exception {
        HttpManager.getInstance().authoriseJoinRoom(udid, roomName, requestBoday, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response.body() != null) {
                    UMSResponse res = response.body();
                    if (res.getStatus() != null && "0000303".equalsIgnoreCase(res.getStatus().getCode())) {
                        Logger2.debug("MUCManager", "Muc join room access request sent");
                        emitter.onNext("success");
                        emitter.onComplete();
                        return;
                    }
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.errorWithCause("MUCManager", "Failed to send request to authorise the join room", t);
                emitter.onError(new Exception("error"));
            }
        });
    }

    /**
     * Derives a display first name from the nick by taking the part before the first '@'. A nick
     * without '@' is used whole, and an empty nick leaves the first name unset.
     */
    private void fillFirstName(MUCInfo mucInfo) {
        if (!TextUtils.isEmpty(mucInfo.getParticipantNick())) {
            String particiant = mucInfo.getParticipantNick();
            mucInfo.setFirstName(particiant.contains("@") ? particiant.substring(0,
                    particiant.indexOf("@")) : particiant);
        }
    }

    /**
     * Dispatch data change events to the fragments.
     */
    private void broadcastLocal(String type, Bundle bundle) {
        // Local-only broadcast. Receivers read the "message" extra, which holds the event "type"
        // and an optional nested "data" bundle; null is allowed and stored as is.
        Intent intent = new Intent(context.getString(R.string.gcm_broadcast_event_name));
        Bundle mdata = new Bundle();
        mdata.putString("type", type);
        mdata.putBundle("data", bundle);
        intent.putExtra("message", mdata);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Fills in a timeout of 3600 when it is null or not positive; positive values are kept.
     * Example: 0 becomes 3600, while 120 stays 120.
     */
    private void setDefaultTimeout(MUCBaseInfo mucInfo) {
        if (mucInfo != null &&
                (mucInfo.getTimeout() == null || mucInfo.getTimeout() <= 0)) {
            mucInfo.setTimeout(3600l);
        }
    }

    /**
     * Accepts a guest, with requestMsgId as the IQ id. Any non-2xx reply becomes an error with a
     * synthetic exception. On success, the guest's type 2 rows are deleted, their notification is
     * cancelled, the pending banner is removed if no group rows remain, and fragments are
     * refreshed before "success" is emitted.
     */
    private void acceptGuestRoom(String requestMsgId, String room, String displayName,
                                 ObservableEmitter<String> emitter) throws Exception {
        MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
        mucGuestRequest.setIqId(requestMsgId);
        HttpManager.getInstance().joinRoom(room, displayName, mucGuestRequest,
                new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        if (response == null || !response.isSuccessful()) {
                            onFailure(call, new Exception("Error while accept gust room request"));
                        } else {

                            ((IrisApp) context.getApplicationContext()).getDatabase()
                                    .deleteMucInvites(displayName, 2, null);
                            onRequestHandled(displayName);

                            Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));

                            Logger2.debug("MUCManager", "acceptGCRoom->dispatch for mucgcjoinupdate update");

                            // notify data refresh to fragments
                            dispatchChange(false, uri);

                            emitter.onNext("success");
                            emitter.onComplete();
                        }

                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        emitter.onError(t);
                    }
                });
    }

    /**
     * Deletes the inviter's type 3 (invite) rows; without a database it does nothing. acceptInvite
     * calls it after a join succeeds.
     */
    private void markInviteHandled(final String roomOwner, String roomName) throws Exception {
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            database.deleteMucInvites(roomOwner, 3, null);
        }
    }

    /**
     * Show an access dialog, user choose to request room access
     */
    private void showAccessDialog(final Activity activity, final String others, final String roomName,
                                  JoinDialogType type) {
        // Any dialog Utils is showing is dismissed first. The owner's contact display name is used
        // in the title, or the raw owner id when no contact is found.
        Logger2.debug("MUCManager", "show confirmation dialog to join room access :: " + others);
        Utils.dismissDialog();
        Contact2 contact = ContactsManager.getInstance().getContact(others);
        String displayName = contact != null ? Utils.getContactDisplayNameSimple(contact) : others;

        String title = context.getString(R.string.access_to_room_title, displayName);
        String message;
        String actionTitle;
        if (type == JoinDialogType.DECLINED) {
            message = context.getString(R.string.access_to_room_declined);
            actionTitle = context.getString(R.string.retry);
        } else if (type == JoinDialogType.TIMEOUT) {
            message = context.getString(R.string.access_to_room_time_out);
            actionTitle = context.getString(R.string.retry);
        } else {
            message = context.getString(R.string.access_to_room_content);
            actionTitle = context.getString(R.string.request_access);
        }

        Utils.showConfirmDialog(activity, title, message, actionTitle,
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // Request access. authoriseJoinRoom refreshes the pending join entry;
                            // on success the code waits for the push that announces the owner's
                            // decision (MUC_JOIN_ACCEPTED or MUC_JOIN_REJECTED), with a 5-second
                            // queue refetch as fallback.
                            Observable<String> request = authoriseJoinRoom(others, roomName);

                            Utils.showProgress(activity, "");
                            request.subscribe((status) -> {
                                        onAccessConfirmed(status);
                                    },
                                    (error) -> {
                                        onAccessFailed(roomName, error);
                                        // dismiss progress view
                                    });
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            // Cancel clears the pending join and dispatches canceljoinroomupdate
                            // through the database's observable rather than this manager's. It
                            // reaches the database through activityRef, not the dialog's activity.
                            removeRequest(roomName, "MUC_JOIN_REQUEST");
                            DatabaseManager database = ((IrisApp) activityRef.get().getApplicationContext()).getDatabase();
                            if (database != null) {
                                Uri uri = Uri.parse(context.getString(R.string.canceljoinroomupdate));
                                database.dispatchChange(false, uri);
                            }
                        }
                    }

                    private void onAccessConfirmed(String status) throws Exception {

                        Utils.dismissDialog();
                        awaitPushMessage();
                    }

                    private void onAccessFailed(final String roomName, Throwable e) throws Exception {

                        removeRequest(roomName, "MUC_JOIN_REQUEST");
                        Utils.dismissDialog();
                    }
                });
    }

    /**
     * Get participants of a room
     */
    private void loadParticipantsInfo(final MUCBaseInfo mucInfo, String roomJid) {

        // Fills in the names of a room the user just joined. fetchParticipants calls back only for
        // the success statuses with a non-null list, so failures leave the entry unchanged, and an
        // empty list changes nothing.
        fetchParticipants(roomJid, new Callback<MUCParticipantList>() {
            @Override
            public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
                MUCParticipantList participantList = response.body();
                if (participantList != null &&
                        (participantList.getStatus().getCode().equalsIgnoreCase("0000004") ||
                                participantList.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                    List<MUCParticipant> participants = participantList.getParticipants();
                    if (participants != null && participants.size() > 0) {
                        StringBuilder participantNames = new StringBuilder();
                        for (MUCParticipant participant : participants) {
                            if (TextUtils.isEmpty(participant.getFirstName())) {
                                // With no first name in the reply, the contact's first name is
                                // used; participants with neither are left out of the text.
                                Contact2 c = ContactsManager.getInstance().getContactByJid(participant.getJid());
                                if (c != null) {
                                    participantNames.append(c.getFirstname());
                                    participantNames.append(", ");
                                }
                            } else {
                                participantNames.append(participant.getFirstName());
                                participantNames.append(", ");
                            }
                        }

                        // remove extra ', '
                        if (participantNames.length() >= 2) {
                            participantNames.deleteCharAt(participantNames.length() - 1);
                            participantNames.deleteCharAt(participantNames.length() - 1);
                        }
                        String msg = participantNames.toString();

                        mucInfo.setParticipants(msg);

                        List<MUCBaseInfo> mucBaseInfoList = new ArrayList<MUCBaseInfo>();
                        mucBaseInfoList.add(mucInfo);
                        ((IrisApp) context.getApplicationContext()).
                                getDatabase().saveMucBaseInfos(mucBaseInfoList);
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCParticipantList> call, Throwable error) {

            }
        });
    }

    /**
     * Reads the stored JSON room list and replaces roomList with it. An empty or missing value
     * leaves roomList as it was, and a parse error is only logged. In SCF mode, contacts are
     * refreshed after each load.
     */
    private void loadStoredRoomList() {
        try {
            Gson gson = new Gson();

            String activeRoomList = PreferenceUtil.getUserString("MUC_ACTIVE_ROOM_LIST", "");

            if (!TextUtils.isEmpty(activeRoomList)) {
                // The TypeToken keeps the ArrayList<String> element type, which a plain Class
                // token would lose.
                ArrayList<String> roomList = gson.fromJson(activeRoomList, new TypeToken<ArrayList<String>>() {
                }.getType());
                this.roomList = roomList;

                if (Utils.isScfEnabled()) {
                    // Refresh contacts in SCF mode
                    ScfModuleManager.getInstance().refreshContacts();
                }
            }

        } catch (Exception e) {
            Logger2.errorWithCause("MUCManager", "Error while get stored room list", e);
        }
    }

    /**
     * Owner accepts a pending join request. The participant nick serves as both the subscriber and
     * the IQ id. Only status "0000702" counts as success, after which that nick's type 4
     * "join_request" rows are deleted and the views are refreshed.
     */
    private void acceptJoinRequest(MUCInfo mucInfo, ObservableEmitter<String> emitter) throws Exception {
        String displayName = mucInfo.getParticipantNick();
        String room = mucInfo.getRoomJid();
        String udid = PreferenceUtil.getInstance().getDeviceId(HttpManager.getInstance().getUserJid());
        Callback<UMSResponse> joinRoomCB = new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response.body() != null) {
                    UMSResponse res = response.body();
                    if (res != null && res.getStatus() != null &&
                            "0000702".equalsIgnoreCase(res.getStatus().getCode())) {
                        Logger2.debug("MUCManager", "Muc join room accept request sent");
                        ((IrisApp) context.getApplicationContext()).getDatabase()
                                .deleteMucInvites(displayName, 4,
                                        "join_request");
                        onRequestHandled(displayName);

                        Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));

                        // notify data refresh to fragments
                        dispatchChange(false, uri);

                        emitter.onNext("success");
                        emitter.onComplete();
                        return;
                    }
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.errorWithCause("MUCManager", "Failed to accept the join room", t);
                emitter.onError(new Exception("Error in accept room access"));
            }
        };
        MUCGuestRequest mucJoinRequest = new MUCGuestRequest();
        mucJoinRequest.setIqId(displayName);
        HttpManager.getInstance().acceptSubscriber(udid, room, displayName, mucJoinRequest,
                joinRoomCB);
    }

    /**
     * Reads the push bundle that was attached to the notification intent; handleJoinAccepted
     * prefers the stored rows and uses the bundle only as a fallback.
     */
    private void onJoinAcceptedIntent(final Intent intent) {
        Bundle data = intent.getBundleExtra("mucAccessRequest");
        handleJoinAccepted(data);
    }

    private void onJoinRejectedIntent(final Activity activity) {
        handleJoinRejected(activity);
    }

    /**
     * Parameter order differs from joinRoomRx(activity, others, roomJid, mucKey). Emits "success",
     * "processing" or an error, except in the locked-room case, where fetchRoomConfigAndJoin
     * completes the emitter.
     */
    private void joinRoom(final String roomJid, final Activity activity, final String mucKey,
                          final String others, ObservableEmitter<String> emitter) throws Exception {

        // Throttle. Example: a join at t=0 records an entry; another at t=30 s returns false and
        // emits "processing"; one at t=61 s replaces the entry and proceeds.
        if (tryStartRequest(roomJid, false)) {
            UserProfileData p = UserProfileManager.getInstance().getUserProfile();
            MUCJoinRoomRequest mucJoinRequest = new MUCJoinRoomRequest();
            mucJoinRequest.setFirstName(p.getFirstName());
            mucJoinRequest.setLastName(p.getLastName());
            // Phone id is the user's own number, or the extension when no number is set.
            mucJoinRequest.setPhoneId(!TextUtils.isEmpty(p.getOwnPhoneNumber()) ? p.getOwnPhoneNumber()
                    : p.getExtension());
            mucJoinRequest.setMucKey(mucKey);

            Callback<UMSResponse> joinCallback = new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call,
                                       Response<UMSResponse> response) {
                    boolean dialogShown = false;
                    boolean success = false;
                    UMSResponse body = response.body();
                    if (body != null && body.getStatus() != null) {
                        if (!TextUtils.isEmpty(body.getStatus().getCode())) {
                            // "0000101" starts the wait for the self-join push, with a 5-second
                            // queue refetch as fallback. "0000102" is also success, but the room
                            // list is refreshed right away instead.
                            if (body.getStatus().getCode().equalsIgnoreCase("0000101")) {
                                success = true;
                                addRequestIfAbsent(roomJid, "MUC_SELF_JOIN");
                                awaitPushMessage();
                            } else if (body.getStatus().getCode().equalsIgnoreCase("0000102")) {
                                success = true;
                                fetchActiveRoomList();
                            } else if ("mucKey Is Missing or empty field".equalsIgnoreCase(body.getStatus().getMessage())) {
                                // room is locked
                                // will show dialog to ask request room access
                                Logger2.debug("MUCManager", "JoinRoom is locked, request for access");
                                if (activity != null && !TextUtils.isEmpty(others)) {
                                    // The forced restart makes the 60-second window count from
                                    // now, while the config fetch and the dialog run; the emitter
                                    // is handed over to fetchRoomConfigAndJoin.
                                    tryStartRequest(roomJid, true);
                                    dialogShown = true;
                                    fetchRoomConfigAndJoin(activity, others, roomJid, emitter);
                                }
                            }
                        }
                    }

                    // For every outcome except the locked-room hand-off, the pending join is
                    // cleared here, including on success, so an immediate rejoin is not throttled.
                    // A "0000101" success still leaves its MUC_SELF_JOIN entry for the queue to
                    // clear.
                    if (!dialogShown) {
                        // fetchRoomConfigAndJoin is asynchronous method.
                        // Need to remove joinRoom pending request on emitter's result.
                        // if has dialog -> user confirm action to request room access
                        removeRequest(roomJid, "MUC_JOIN_REQUEST");

                        if (success) {
                            emitter.onNext("success");
                            emitter.onComplete();
                        } else {
                            emitter.onError(new Exception("error"));
                        }
                    }
                }

                @Override
                public void onFailure(Call<UMSResponse> call,
                                      Throwable t) {
                    removeRequest(roomJid, "MUC_JOIN_REQUEST");
                    emitter.onError(t);
                }
            };
            HttpManager.getInstance().joinMucRoom(roomJid, mucJoinRequest, joinCallback);
        } else {
            Logger2.debug("MUCManager", "Join room request is processing");
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, activity.getString(R.string.request_processing), Toast.LENGTH_SHORT).show();
            }
            // A throttled join is reported as the value "processing" followed by completion, not
            // as an error, so subscribers must check the value to tell it from "success".
            emitter.onNext("processing");
            emitter.onComplete();
        }
    }

    /**
     * True for room-creation entries and for self joins (action "join"); used to pick the entries
     * that take part in duplicate removal.
     */
    private boolean isCreatedOrSelfJoin(MUCBaseInfo mucBuddyInfo) throws Exception {
        String event = resolveMucEvent(true, mucBuddyInfo.getAction());
        return (mucBuddyInfo.getAction().equalsIgnoreCase("created")
                || event.equalsIgnoreCase("MUC_SELF_JOIN"));
    }

    /**
     * Returns false only when an unforced call finds a "MUC_JOIN_REQUEST" entry for the room that
     * is at most 60 seconds old. Otherwise any old entry is removed and a fresh one with the
     * current time is appended, so the window restarts. force skips the age check.
     */
    private boolean tryStartRequest(String roomJid, boolean force) {
        RoomRequest roomRequest = new RoomRequest(roomJid, "MUC_JOIN_REQUEST");
        int idx = pendingRequests.indexOf(roomRequest);
        if (idx != -1) {
            roomRequest = pendingRequests.get(idx);
            if ((System.currentTimeMillis() - roomRequest.getTimestamp())
                    <= TimeUnit.SECONDS.toMillis(60) && !force) {
                return false;
            } else {
                pendingRequests.remove(idx);
            }
        }
        pendingRequests.add(new RoomRequest(roomJid, "MUC_JOIN_REQUEST"));
        return true;
    }

    /**
     * Adds an entry unless an equal one exists, in which case the existing entry and its older
     * timestamp are kept and false is returned.
     */
    private boolean addRequestIfAbsent(String roomJid, String action) {
        RoomRequest roomRequest = new RoomRequest(roomJid, action);
        if (pendingRequests.contains(roomRequest)) {
            return false;
        } else {
            pendingRequests.add(roomRequest);
        }
        return true;
    }

    /**
     * Rejects a guest through the joinRoomOnly endpoint, with requestMsgId as the IQ id. Success
     * and failure are handled exactly as in acceptGuestRoom.
     */
    private void rejectGuestRoom(String requestMsgId, String room, String displayName,
                                 ObservableEmitter<String> emitter) throws Exception {
        MUCGuestRequest mucGuestRequest = new MUCGuestRequest();
        mucGuestRequest.setIqId(requestMsgId);
        HttpManager.getInstance().joinRoomOnly(room, displayName, mucGuestRequest,
                new Callback<UMSResponse>() {
                    @Override
                    public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                        if (response == null || !response.isSuccessful()) {
                            onFailure(call, new Exception("Error while reject gust room request"));
                        } else {
                            ((IrisApp) context.getApplicationContext()).getDatabase()
                                    .deleteMucInvites(displayName, 2, null);
                            onRequestHandled(displayName);
                            Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));

                            Logger2.debug("MUCManager", "rejectGCRoom->dispatch for mucgcjoinupdate update");

                            // notify data refresh to fragments
                            dispatchChange(false, uri);

                            emitter.onNext("success");
                            emitter.onComplete();
                        }

                    }

                    @Override
                    public void onFailure(Call<UMSResponse> call, Throwable t) {
                        emitter.onError(t);
                    }
                });
    }

    /**
     * Cancels the notification tagged with this jid. When no group MUC rows are left, the pending
     * banner with id 1012 is removed as well.
     */
    private void onRequestHandled(String jid) {
        cancelNotification(jid);
        List<MUCInfo> mucInfoList = getMucInfoList();
        if (mucInfoList == null || mucInfoList.size() <= 0) {
            SystemNotificationManager.getInstance().remove(1012, true);
        }
    }

    /**
     * Owner rejects a pending join request. Only status "0000802" counts as success; everything
     * else, including a missing body, ends in onFailure.
     */
    private void rejectJoinRequest(MUCInfo mucInfo, ObservableEmitter<String> emitter) throws Exception {
        String displayName = mucInfo.getParticipantNick();
        String room = mucInfo.getRoomJid();
        String udid = PreferenceUtil.getInstance().getDeviceId(HttpManager.getInstance().getUserJid());

        Callback<UMSResponse> joinRoomCB = new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (response.body() != null) {
                    UMSResponse res = response.body();
                    if (res != null && res.getStatus() != null &&
                            "0000802".equalsIgnoreCase(res.getStatus().getCode())) {
                        Logger2.debug("MUCManager", "Muc join room reject request sent");
                        ((IrisApp) context.getApplicationContext()).getDatabase()
                                .deleteMucInvites(displayName, 4,
                                        "join_request");
                        onRequestHandled(displayName);

                        Uri uri = Uri.parse(context.getString(R.string.mucgcjoinupdate));

                        // notify data refresh to fragments
                        dispatchChange(false, uri);

                        emitter.onNext("success");
                        emitter.onComplete();
                        return;
                    }
                }
                onFailure(call, null);
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Logger2.errorWithCause("MUCManager", "Failed to reject the join room", t);
                emitter.onError(new Exception("Error in accept room access"));
            }
        };
        MUCGuestRequest mucJoinRequest = new MUCGuestRequest();
        mucJoinRequest.setIqId(displayName);
        HttpManager.getInstance().rejectSubscriber(udid, room, displayName, mucJoinRequest,
                joinRoomCB);
    }

    /**
     * Cancel notifications
     */
    public void cancelNotification(String tag) {
        // Cancels by tag with id 0, the same pair showNotification posts under; a tag with no
        // notification is ignored by the system.
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, 0);
    }

    /**
     * Unconditional queue fetch, used by push events and by the fallback timer.
     */
    public void fetchMucQueue(Bundle data) {
        fetchMucQueueIfIdle(data, false);
    }

    /**
     * Fetch MUC queue response, if the homescreen activity is shown.
     *
     * @param onActivity only works on activity screen
     */
    public void fetchMucQueueIfIdle(final Bundle data, final boolean onActivity) {

        // With onActivity true, the fetch runs only while a home screen activity is registered and
        // not reporting pending updates. The same test is repeated when the reply arrives, because
        // the screen may have changed while the request was in flight.
        Logger2.debug("MUCManager", "fetchMUCQueue Called " + getActiveActivity());

        if (onActivity) {

            if (getActiveActivity() != null &&
                    !((HomeScreenActivity) getActiveActivity()).isUpdatesPending()) {

                HttpManager.getInstance().getMucQueue(new Callback<MUCQueueResponse>() {
                    @Override
                    public void onResponse(Call<MUCQueueResponse> call, Response<MUCQueueResponse> response) {

                        if (onActivity) {
                            if (getActiveActivity() == null ||
                                    ((HomeScreenActivity) getActiveActivity()).isUpdatesPending()) {
                                return;
                            }
                        }

                        MUCQueueResponse mucQueueResponse = response.body();
                        if (response.isSuccessful() && mucQueueResponse != null) {

                            UserProfileData userProfileData = UserProfileManager.getInstance()
                                    .getUserProfile();
                            // Without a cached profile, handleQueueResponse cannot match the
                            // user's own entries, so the profile is reloaded first. The queue is
                            // handled even if the reload yields no profile, while an error only
                            // logs and drops this response.
                            if (userProfileData != null) {
                                handleQueueResponse(data, mucQueueResponse);
                            } else {
                                // if userProfileData is null
                                // force fetch
                                Logger2.debug("MUCManager", "userProfileData is null fetch");
                                UserProfileManager.getInstance().observeUserProfile(true)
                                        .subscribeOn(AndroidSchedulers.mainThread()).subscribe((optUserProfileData) ->
                                                {
                                                    UserProfileData profile = (UserProfileData) optUserProfileData.get();
                                                    if (profile != null) {
                                                        UserProfileManager.getInstance()
                                                                .setUserProfile(profile);
                                                    }
                                                    handleQueueResponse(data, mucQueueResponse);
                                                },
                                                error -> Logger2.errorWithCause("MUCManager",
                                                        "Error while reload avatar",
                                                        error));
                            }

                        }
                    }

                    @Override
                    public void onFailure(Call<MUCQueueResponse> call, Throwable t) {
                        Logger2.errorWithCause("MUCManager", "fetchMUCQueue.onFailure", t);
                    }
                });

            }

        } else {

            // Non-activity path: the same response handling runs without checking any screen
            // state.
            HttpManager.getInstance().getMucQueue(new Callback<MUCQueueResponse>() {
                @Override
                public void onResponse(Call<MUCQueueResponse> call, Response<MUCQueueResponse> response) {

                    if (onActivity) {
                        if (getActiveActivity() == null ||
                                ((HomeScreenActivity) getActiveActivity()).isUpdatesPending()) {
                            return;
                        }
                    }

                    MUCQueueResponse mucQueueResponse = response.body();
                    if (response.isSuccessful() && mucQueueResponse != null) {

                        UserProfileData userProfileData = UserProfileManager.getInstance()
                                .getUserProfile();
                        if (userProfileData != null) {
                            handleQueueResponse(data, mucQueueResponse);
                        } else {
                            // if userProfileData is null
                            // force fetch
                            Logger2.debug("MUCManager", "userProfileData is null fetch");
                            UserProfileManager.getInstance().observeUserProfile(true)
                                    .subscribeOn(AndroidSchedulers.mainThread()).subscribe((optUserProfileData) ->
                                            {
                                                UserProfileData profile = (UserProfileData) optUserProfileData.get();
                                                if (profile != null) {
                                                    UserProfileManager.getInstance()
                                                            .setUserProfile(profile);
                                                }
                                                handleQueueResponse(data, mucQueueResponse);
                                            },
                                            error -> Logger2.errorWithCause("MUCManager",
                                                    "Error while reload avatar",
                                                    error));
                        }

                    }
                }

                @Override
                public void onFailure(Call<MUCQueueResponse> call, Throwable t) {
                    Logger2.errorWithCause("MUCManager", "fetchMUCQueue.onFailure", t);
                }
            });


        }

    }

    /**
     * Fetch Room Configuration
     */
    public void fetchRoomConfiguration() {
        // Early exits: the config is already cached, rooms are disabled, there is no own contact,
        // or there is no own room jid. A successful reply is stored through saveRoomConfig;
        // failures are only logged.
        Logger2.debug("MUCManager", "[CreateRoom]  Calling fetchRoomConfiguration");
        if (roomConfig != null) {
            Logger2.debug("MUCManager", "[CreateRoom]  RoomConfiguration already fetched");
            return;
        }

        if (!CallController.getInstance().getUCConfiguration().isRoomsEnabled()) {
            Logger2.debug("MUCManager", "[CreateRoom]  fetchRoomConfiguration.roomsEnabled = false or Guest link is empty");
            return;
        }

        String udid = PreferenceUtil.getInstance().getDeviceId(HttpManager.getInstance().getUserJid());

        app.xsi.contact.Contact2 contactInfo = ContactsManager.getInstance().getOwnContactInfo();

        if (contactInfo == null) {
            return;
        }

        // The config is fetched for the user's own room, identified from the contact id and IMP
        // id.
        String roomJid = RoomManager.getInstance().getRoomChatId(contactInfo.getId(), contactInfo.getImpId());
        if (TextUtils.isEmpty(roomJid)) {
            return;
        }

        Callback<MUCRoomConfigResponse> callback = new Callback<MUCRoomConfigResponse>() {
            @Override
            public void onResponse(Call<MUCRoomConfigResponse> call,
                                   Response<MUCRoomConfigResponse> response) {
                Logger2.debug("MUCManager", "[CreateRoom]  RoomConfiguration onResponse");
                if (response.isSuccessful() && response.body() != null) {
                    Logger2.debug("MUCManager", "[CreateRoom]  RoomConfiguration isSuccessful");
                    // request update
                    saveRoomConfig(response.body());
                }
            }

            @Override
            public void onFailure(Call<MUCRoomConfigResponse> call, Throwable t) {
                Logger2.errorWithCause("MUCManager", "[CreateRoom]  getActiveRoomList.onFailure", t);
            }
        };

        HttpManager.getInstance().fetchRoomConfiguration(udid, roomJid, callback);
    }


    /**
     * Leave a room; when silent is false the response is processed
     * (await push message or refresh the active room list).
     */
    public void leaveRoomAndNotify(String roomJid, final boolean silent) {
        // Silent leaves ignore the reply. Otherwise "0000201" records a pending self leave and
        // waits for the push, and "0000202" refreshes the room list at once. A failed request
        // dismisses any Utils dialog even when silent.
        Logger2.debug("MUCManager", "Called leaveRoom method");
        leaveRoom(roomJid, new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                if (!silent) {
                    UMSResponse muc = response.body();
                    if (muc != null) {
                        if (muc.getStatus().getCode().equalsIgnoreCase("0000201")) {
                            addRequestIfAbsent(roomJid, "MUC_SELF_LEAVE");
                            // wait for push message.
                            awaitPushMessage();
                        } else if (muc.getStatus().getCode().equalsIgnoreCase("0000202")) {
                            fetchActiveRoomList();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                Utils.dismissDialog();
                Logger2.errorWithCause("MUCManager", "Unable to leave room ", t);
            }
        });
    }

    /**
     * Leave a room
     */
    private void leaveRoom(final String roomJid, Callback<UMSResponse> callback) {
        // A null callback gets a default that only logs, so fire-and-forget leaves still report
        // errors.
        Logger2.debug("MUCManager", "Called leaveRoom method");
        if (callback == null) {
            callback = new Callback<UMSResponse>() {
                @Override
                public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                    Logger2.debug("MUCManager", "Left the room " + roomJid);
                }

                @Override
                public void onFailure(Call<UMSResponse> call, Throwable t) {
                    Logger2.errorWithCause("MUCManager", "Unable to leave room ", t);
                }
            };
        }
        // call ums api to leave room
        HttpManager.getInstance().leaveRoom(roomJid, callback);
    }

    /**
     * Build an event message to show in conversation
     */
    public String buildEventMessage(MUCInfo mucInfo) {
        // Builds the conversation text for a join or leave row, using "<br/>" as a line break. A
        // missing first name is filled from the nick, which changes the passed row. Any action
        // other than "join" is treated as a leave.
        if (mucInfo == null) {
            return "";
        }

        if (TextUtils.isEmpty(mucInfo.getFirstName())) {
            fillFirstName(mucInfo);
        }

        StringBuilder sb = new StringBuilder();
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            if (mucInfo.isParticiantSelf()) {
                sb.append(String.format(context.getString(R.string.your_joinroom_message),
                        TimeFormatter.format(context, mucInfo.getTimeStamp())));
                if (!TextUtils.isEmpty(mucInfo.getParticipants())) {
                    sb.append("<br/>");
                    String others = mucInfo.getParticipants();
                    app.xsi.contact.Contact2 profile = ContactsManager.getInstance().getOwnContactInfo();
                    String contactName;
                    // The user's own first name inside the participant text is replaced by the
                    // localized "you". Example: participants "Ann, Bob" with own first name "Ann"
                    // give "<you>, Bob". String.replace changes every occurrence, including ones
                    // inside other names.
                    if (profile != null && profile.getFirstName() != null
                            && others.contains(profile.getFirstName())) {

                        contactName = context.getString(R.string.you);
                        others = others.replace(profile.getFirstName(), contactName);
                    }
                    sb.append(String.format(context.getString(R.string.user_inroom_message),
                            others));
                }
            } else {
                sb.append(String.format(context.getString(R.string.user_joinroom_message),
                        mucInfo.getFirstName(), TimeFormatter.format(context, mucInfo.getTimeStamp())));
            }
        } else {
            sb.append(String.format(context.getString(R.string.user_leftroom_message),
                    mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName(),
                    TimeFormatter.format(context, mucInfo.getTimeStamp())));
            if (mucInfo.isParticiantSelf()) {
                sb.append("<br/>");
                sb.append(context.getString(R.string.join_room_message));
            }
        }
        return sb.toString();
    }

    /**
     * Leaves every listed room; only the last one is left silently. Example with three rooms:
     * count goes 2, 1, 0, so the first two replies are processed and the third is ignored.
     */
    public void leaveAllActiveRooms() {
        if (roomList != null) {
            int count = roomList.size();
            for (String roomJid : roomList) {
                leaveRoomAndNotify(roomJid, --count <= 0);
            }
        }
    }

    /**
     * Build a message for room conversation
     */
    public String buildHistoryMessage(MUCInfo mucInfo) {
        // Shorter history variant of buildEventMessage, without timestamps or participant lists;
        // it also fills a missing first name from the nick.
        if (mucInfo == null) {
            return "";
        }

        if (TextUtils.isEmpty(mucInfo.getFirstName())) {
            fillFirstName(mucInfo);
        }
        StringBuilder sb = new StringBuilder();
        if (mucInfo.getAction().equalsIgnoreCase("join")) {
            if (mucInfo.isParticiantSelf()) {
                sb.append(context.getString(R.string.your_joinroom_message_history));
            } else {
                sb.append(String.format(context.getString(R.string.user_joinroom_message_history),
                        mucInfo.getFirstName()));
            }
        } else {
            sb.append(String.format(context.getString(R.string.user_leaveroom_message_history),
                    mucInfo.isParticiantSelf() ? context.getString(R.string.you) : mucInfo.getFirstName()));
        }
        return sb.toString();
    }

    /**
     * Builds the guest join link from the room config and the user's profile. It returns null when
     * there is no config, no guest URL in the config bean, or when any exception occurs. In UCaaS
     * mode the bare URL is returned without join data.
     */
    public String buildGuestLink() {
        String gcUrl = null;

        try {
            MUCRoomConfigResponse config = getRoomConfig();
            if (config != null) {
                UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfile();
                StringBuilder sbLinkMsg = new StringBuilder();
                gcUrl = Utils.getConfigBean().getGuestClientUrl();
                if (gcUrl == null) {
                    Logger2.debug("MUCManager", "Guest Link not found in Config");
                    return null;
                }
                if (Utils.isUcaasMode()) {
                    return gcUrl;
                }
                // Makes the URL end with a join parameter. A URL without '?' gets "?join=", one
                // with '?' but no "join" gets "join=", one that already contains "join" gets "=",
                // and one already ending in '=' is left unchanged.
                if (!gcUrl.endsWith("=")) {
                    if (!gcUrl.contains("?")) {
                        gcUrl += "?join=";
                    } else if (!gcUrl.contains("join")) {
                        gcUrl += "join=";
                    } else {
                        gcUrl += "=";
                    }
                }
                sbLinkMsg.append(gcUrl);

                // Payload "First Last,userId,seed,hashedRoomName", where the IMP id replaces an
                // empty user id. It is Base64-encoded with NO_WRAP so the link has no line breaks;
                // getBytes uses the platform default charset.
                StringBuilder data = new StringBuilder().append(userProfileData.getFirstName()).append(" ")
                        .append(userProfileData.getLastName()).append(",")
                        .append(TextUtils.isEmpty(userProfileData.getUserId()) ? userProfileData.getImpId() : userProfileData.getUserId()).append(",")
                        .append(config.getMucSeed()).append(",")
                        .append(config.getHashedRoomName());
                String encodedJoinInfo = new String(Base64.encode(data.toString().getBytes(), Base64.NO_WRAP));

                sbLinkMsg.append(encodedJoinInfo);
                return sbLinkMsg.toString();
            } else {
                Logger2.debug("MUCManager", "Room Configuration is null");
            }

        } catch (Exception e) {
            Logger2.errorWithCause("MUCManager", e.getMessage(), e);
        }

        return null;

    }


    /**
     * Refreshes the active room list, and fetches the room config first if it is not cached yet.
     * pendingRoomJid is cleared before the request, so it only holds a room found by this refresh.
     */
    public void fetchActiveRoomList() {
        pendingRoomJid = null;
        //To ensure config is loaded
        getInstance().fetchRoomConfiguration();
        HttpManager.getInstance().getActiveRoomList(new Callback<MUCRoomListResponse>() {
            @Override
            public void onResponse(Call<MUCRoomListResponse> call, Response<MUCRoomListResponse> response) {
                // The reply is dropped unless a home screen activity is registered and idle; in
                // that case the stored list and roomList stay as they were.
                if (getActiveActivity() != null &&
                        !((HomeScreenActivity) getActiveActivity()).isUpdatesPending()) {

                    MUCRoomListResponse mucRoomListResponse = response.body();
                    if (mucRoomListResponse != null &&
                            mucRoomListResponse.getStatus() != null &&
                            !TextUtils.isEmpty(mucRoomListResponse.getStatus().getCode()) &&
                            (mucRoomListResponse.getStatus().getCode().equalsIgnoreCase("0000004") ||
                                    mucRoomListResponse.getStatus().getCode().equalsIgnoreCase("0000005"))) {
                        List<String> roomList = response.body().getRoomList();
                        if (roomList == null) roomList = new ArrayList<>();

                        // Rooms newly present on the server become candidates for auto-join.
                        // Example: local [a] and server [a, b, c] give a diff of [b, c], so
                        // pendingRoomJid becomes b. On the first load (roomList null) nothing is
                        // marked.
                        if (MUCManager.this.roomList != null) {
                            List<String> diffRoom = new ArrayList<>(roomList);
                            diffRoom.removeAll(MUCManager.this.roomList);
                            if (diffRoom.size() > 0) {
                                // a new room has been created, take the first one
                                pendingRoomJid = diffRoom.get(0);
                            }
                        }

                        Gson gson = new Gson();
                        // The list is written as JSON and then loaded back, so roomList always
                        // matches what is stored; an empty server list is stored as "[]" and loads
                        // as an empty list.
                        PreferenceUtil.putUserString("MUC_ACTIVE_ROOM_LIST", gson.toJson(roomList));

                        loadStoredRoomList();

                        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
                        if (database != null) {
                            Uri uri = Uri.parse(context.getString(R.string.mucroomlistupdate));
                            Logger2.debug("MUCManager", "getActiveRoomList->dispatch for mucroomlist update");
                            // notify data refresh to fragments
                            database.dispatchChange(false, uri);
                        }

                        // Asks the home screen to join the newly found room; the activity reads it
                        // through getNewlyAddedRoom.
                        if (!TextUtils.isEmpty(pendingRoomJid)) {
                            ((HomeScreenActivity)getActiveActivity()).joinRecentRoom();
                        }
                    }

                }
            }

            @Override
            public void onFailure(Call<MUCRoomListResponse> call, Throwable t) {
                Logger2.errorWithCause("MUCManager", "getActiveRoomList.onFailure", t);
            }
        });
    }

    /**
     * Owner declined the access request. The notification has no title and no action buttons, is
     * tagged with the sender, and its intent carries the bundle under "mucAccessRequest" for
     * handleIntent.
     */
    public void showAccessDeclined(String type, Bundle data) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucAccessRequest", data);

        String sender = data.getString("sender");

        String silentValue = data.getString("silent-alert");
        boolean isSilentAlert = silentValue != null && "true".equals(silentValue);

        showNotification(intent, null, null, sender, type, null, context.getString(R.string.access_to_room_declined),
                null, isSilentAlert);
    }

    /**
     * Notification for an incoming join request, routed back through "mucAccessRequest" with
     * launch type "MUC_JOIN_REQUEST"; handleIntent then shows the pending list.
     */
    public void showPendingRequest(String type, Bundle data) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucAccessRequest", data);

        String displayName = data.getString("display-name");
        String sender = data.getString("sender");

        String silentValue = data.getString("silent-alert");
        boolean isSilentAlert = silentValue != null && "true".equals(silentValue);

        String requestMsg = context.getResources().getString(R.string.guest_pending_request);

        showNotification(intent, null, null, sender, type, null, requestMsg,
                null, isSilentAlert);

    }

    /**
     * Pending guest-related rows from the database, or null without a database. Callers treat null
     * and empty the same way.
     */
    public List<MUCInfo> getMucInfoList() {
        // Check if any pending guest requests
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();

        if (database != null) {
            List<MUCInfo> mucInfoList = database.getGroupMucInfos();
            return mucInfoList;
        }

        return null;
    }

    /**
     * Owner accepted the access request; handleIntent later runs handleJoinAccepted for launch
     * type "MUC_JOIN_ACCEPTED".
     */
    public void showAccessAccepted(String type, Bundle data) {
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("launch-type", type);
        intent.putExtra("mucAccessRequest", data);

        String sender = data.getString("sender");

        String silentValue = data.getString("silent-alert");
        boolean isSilentAlert = silentValue != null && "true".equals(silentValue);

        showNotification(intent, null, null, sender, type, null, context.getString(R.string.access_to_room_accepted),
                null, isSilentAlert);
    }

    /**
     * Type 4 rows filtered by action, such as "join_accepted" or "join_rejected"; null without a
     * database.
     */
    public List<MUCInfo> getMucInfoByAction(String action) {
        // Check if any pending notify info requests
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            return database.getMucInfosByType(4, action);
        }
        return null;
    }

    /**
     * Answers a guest request using the bundle keys "sender", "iqid" and "mucroom". Results are
     * fire-and-forget: success is ignored and failures are only logged. A null bundle does
     * nothing.
     */
    public void handleAccessResponse(Bundle data, boolean isAccept) {
        if (data != null) {
            String displayName = data.getString("sender");
            String requestMsgId = data.getString("iqid");
            String room = data.getString("mucroom");

            if (isAccept) {
                getInstance().acceptGuestRoomRx(requestMsgId, room, displayName).
                        subscribe((status) -> {
                        }, (error) -> Logger2.errorWithCause("MUCManager",
                                "Failed to accept guest request", error));
            } else {
                getInstance().rejectGuestRoomRx(requestMsgId, room, displayName).
                        subscribe((status) -> {
                        }, (error) -> Logger2.errorWithCause("MUCManager",
                                "Failed to reject guest request", error));
            }
        }
    }

    /**
     * Assembles plain invitation text from the room config: a header naming the user, an optional
     * guest link line and an optional dial-in line. Html.fromHtml turns each formatted string into
     * plain text. It returns null when the config is missing or any exception is thrown.
     */
    public String buildInvitationText() {

        try {
            MUCRoomConfigResponse config = getRoomConfig();
            if (config != null) {
                String guestLink = buildGuestLink();
                // Dial-in details. Without a dial-in number the alternate number is used alone;
                // otherwise the number is followed by ",<conferenceId>#" when a conference id
                // exists. Example: number N and conference C give "N,C#".
                String bridgeDetails = TextUtils.isEmpty(config.getDialInNumber()) ? config.getAltDialInNumber() :
                        config.getDialInNumber() +
                                (!TextUtils.isEmpty(config.getConferenceId()) ? "," +
                                        config.getConferenceId() + "#" : "");
                UserProfileData userProfileData = UserProfileManager.getInstance().getUserProfile();
                String myName = Utils.formatFullName(userProfileData.getFirstName(),
                        userProfileData.getLastName());
                StringBuilder sb = new StringBuilder();
                sb.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation),
                        myName)));

                // Fallback to the user's own bridge id, followed by ",<roomId>#" when a room id is
                // set; it stays null when the contact has no id or no bridge id is found.
                if (TextUtils.isEmpty(bridgeDetails)) {
                    Logger2.debug("MUCManager", "Bridgedetails in roomConfig is null");
                    app.xsi.contact.Contact2 userInfo = ContactsManager.getInstance().getOwnContactInfo();

                    bridgeDetails = userInfo.getId();
                    if (bridgeDetails != null) {

                        bridgeDetails = UserProfileManager.getBridgeIdFor(bridgeDetails);
                        if (bridgeDetails != null) {
                            if (!TextUtils.isEmpty(userInfo.getRoomId())) {
                                bridgeDetails += "," + userInfo.getRoomId() + "#";
                            }
                        }

                    } else {
                        Logger2.debug("MUCManager", "bridgeDetails in ContactInfo is null");
                    }
                }
                if (!TextUtils.isEmpty(guestLink)) {
                    sb.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation_gc),
                            guestLink)).toString());
                }
                if (bridgeDetails != null) {
                    sb.append(Html.fromHtml(String.format(context.getString(R.string.myroom_invitation_audio),
                            bridgeDetails)).toString());
                }
                return sb.toString();
            } else {
                Logger2.debug("MUCManager", "roomConfiguration is null");
            }
        } catch (Exception e) {
            Logger2.errorWithCause("MUCManager", e.getMessage(), e);
        }
        return null;

    }


    /*Update pending indicator */
    /*Show an upper pending banner*/
    public void updatePendingNotification() {
        // Keeps the pending-request banner (id 1012) in step with the group rows: it is raised
        // when rows exist and removed when none do.
        List<MUCInfo> mucInfoList = getInstance().getMucInfoList();

        if (mucInfoList != null && mucInfoList.size() != 0) {

            boolean isNotPosted = false;

            Notification2 notification = SystemNotificationManager.getInstance().findById(1012);
            // A banner already posted with tag "1012" is left alone. A missing banner, or one with
            // a different or empty tag, causes a new one to be raised with the current time.
            if (notification != null && !TextUtils.isEmpty(notification.getTag())) {
                String tag = notification.getTag();
                if (!tag.equals(Integer.toString(1012))) {
                    isNotPosted = true;
                }
            } else {
                isNotPosted = true;
            }

            if (isNotPosted) {
                notification = new Notification2(1012,
                        context.getString(R.string.guest_pending_request),
                        System.currentTimeMillis());
                notification.setTag(Integer.toString(1012));
                SystemNotificationManager.getInstance().raise(notification);
            }

        } else {
            SystemNotificationManager.getInstance().remove(1012, true);
        }
    }

    public String getNewlyAddedRoom() {
        return pendingRoomJid;
    }

    /**
     * Shows a dialog for the first stored invite (type 3) only. Handling that invite calls this
     * again, so invites are presented one at a time.
     */
    public void showInvite(Activity activity) {
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
        if (database != null) {
            // Check if any pending notify info requests
            List<MUCInfo> mucInfoList = database.getMucInfosByType(3, null);
            if (mucInfoList != null && mucInfoList.size() > 0) {
                MUCInfo mucInfo = mucInfoList.get(0);
                if (mucInfo != null) {
                    showInviteDialog(activity, mucInfo);
                }
            }
        }
    }

    /**
     * Fetches a room's participants. On status "0000004" or "1000601" with a non-null list, it
     * sorts and caches the list, dispatches mucparticipantlistupdate, then forwards to the
     * callback. Any other status produces no callback at all, while a transport failure is
     * forwarded.
     */
    public void fetchParticipants(final String jid, final Callback<MUCParticipantList> callback) {
        HttpManager.getInstance().getParticipantList(jid, new Callback<MUCParticipantList>() {
            @Override
            public void onResponse(Call<MUCParticipantList> call, Response<MUCParticipantList> response) {
                MUCParticipantList participantList = response.body();
                if (participantList != null &&
                        (participantList.getStatus().getCode().equalsIgnoreCase("0000004") ||
                                participantList.getStatus().getCode().equalsIgnoreCase("1000601"))) {
                    List<MUCParticipant> participants = response.body().getParticipants();
                    if (participants != null) {
                        // sort with priority
                        Collections.sort(participants, new MucParticipantComparator());

                        // The latest successful reply replaces the cached list for this room jid.
                        participantsByRoom.put(jid, participants);

                        Uri uri = Uri.parse(context.getString(R.string.mucparticipantlistupdate));
                        Logger2.debug("MUCManager", "getParticipantList->dispatch for mucparticipantlist update");
                        // notify data refresh to fragments
                        dispatchChange(false, uri);

                        if (callback != null) callback.onResponse(call, response);
                    }
                }
            }

            @Override
            public void onFailure(Call<MUCParticipantList> call, Throwable t) {
                Logger2.debug("MUCManager", "Failed to receive response");
                if (callback != null) callback.onFailure(call, t);
            }
        });
    }

    /**
     * Returns the cached config, or else parses the stored JSON on every call without caching it
     * in the field; the result is null when neither exists.
     */
    public MUCRoomConfigResponse getRoomConfig() {
        if (roomConfig == null) {
            // check saved config
            String savedConfigStr =
                    PreferenceUtil.getUserString("KEY_ROOM_CONFIG", null);
            if (savedConfigStr != null) {
                Gson gson = new Gson();
                MUCRoomConfigResponse res = gson.fromJson(savedConfigStr,
                        MUCRoomConfigResponse.class);
                return res;
            }
        }

        return roomConfig;
    }

    /**
     * Joins a room after the owner approved access. Nothing happens unless at least one
     * "join_accepted" row exists; the bundle only supplies fallback values.
     */
    public void handleJoinAccepted(Bundle data) {
        String mucKey = null;
        String room = null;
        String roomOwner = null;
        if (data != null) {
            mucKey = data.getString("muckey");
            room = data.getString("mucroom");
            roomOwner = data.getString("sender");
            Logger2.debug("MUCManager", "Subscriber request accepted ");
        }

        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();

        // Check if any pending notify info requests
        List<MUCInfo> mucInfoList = getInstance().getMucInfoByAction("join_accepted");
        if (mucInfoList != null && mucInfoList.size() > 0) {
            // Non-empty fields of each row override the current values, and the loop stops once
            // key, room and owner are all set. Example: with a full bundle, the first row's
            // non-empty fields win and the loop ends after it.
            for (MUCInfo mucInfo : mucInfoList) {
                if (!TextUtils.isEmpty(mucInfo.getMucKey())) {
                    mucKey = mucInfo.getMucKey();
                }
                if (!TextUtils.isEmpty(mucInfo.getParticipantNick())) {
                    roomOwner = mucInfo.getParticipantNick();
                }
                if (!TextUtils.isEmpty(mucInfo.getRoomJid())) {
                    room = mucInfo.getRoomJid();
                }

                if (!TextUtils.isEmpty(mucKey) && !TextUtils.isEmpty(room) &&
                        !TextUtils.isEmpty(roomOwner)) {
                    break;
                }
            }

            // Without a key, room or owner the join is not attempted and the rows stay stored.
            if (TextUtils.isEmpty(mucKey) || TextUtils.isEmpty(room)
                    || TextUtils.isEmpty(roomOwner)) {
                return;
            }

            Logger2.debug("MUCManager", "Join Room " + roomOwner);
            removeRequest(room, "MUC_JOIN_REQUEST");
            // The pending join is cleared first so the keyed join passes the 60-second guard. Its
            // results are ignored; the owner's accepted rows are deleted right after subscribing,
            // without waiting for the join to finish.
            joinRoomRx(null, roomOwner, room, mucKey).subscribe((status) -> {

            }, (error) -> {

            });
            database.deleteMucInvites(roomOwner, 4, "join_accepted");
        }

    }

    /**
     * For jids containing "-myroom-", the segment between that marker and the next '@' is passed
     * to Utils.hexToString, and the result replaces the whole jid. Jids without the marker or a
     * following '@' are returned unchanged.
     */
    public String resolveMyRoomJid(String roomJid) {
        if (!TextUtils.isEmpty(roomJid)) {
            String start = "-myroom-";

            int start_index = roomJid.indexOf(start);
            if (start_index != -1) {
                start_index += start.length();
                int end_index = roomJid.indexOf("@", start_index);
                if (end_index != -1) {
                    String userId = roomJid.substring(start_index, end_index);
                    if (userId != null) {
                        String impId = roomNameCache.get(userId);
                        if (impId == null) {
                            impId = Utils.hexToString(userId);
                            roomNameCache.put(userId, impId);
                        }
                        if (impId != null) {
                            roomJid = impId;
                        }
                    }
                }
            }

        }
        return roomJid;
    }

    /**
     * Shows a retry dialog for the first "join_rejected" row only, then deletes that owner's
     * rejected rows. Other rejected rows wait for a later call.
     */
    public void handleJoinRejected(Activity activity) {
        Logger2.debug("MUCManager", "Subscriber request rejected");
        DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();

        List<MUCInfo> mucInfoList = getInstance().getMucInfoByAction("join_rejected");
        if (mucInfoList != null && mucInfoList.size() > 0) {
            // handle only one
            MUCInfo mucInfo = mucInfoList.get(0);
            if (mucInfo != null) {
                // confirmation dialog with accept access option
                Logger2.debug("MUCManager", "Subscriber request rejected retry");
                showAccessDialog(activity, mucInfo.getParticipantNick(), mucInfo.getRoomJid(),
                        JoinDialogType.DECLINED);
                database.deleteMucInvites(mucInfo.getParticipantNick(), 4,
                        "join_rejected");
            }
        }
    }

    /**
     * Returns the live list reference, or null before any list was loaded.
     */
    public List<String> getActiveRooms() {
        return roomList;
    }

    // REACTIVE API
    public Observable<String> acceptGuestRoomRx(String requestMsgId, String room, String displayName) {
        // The request starts only when the returned observable is subscribed, once per
        // subscription.
        return Observable.create(emitter -> acceptGuestRoom(requestMsgId, room, displayName, emitter));
    }

    // REACTIVE API
    public Observable<String> rejectGuestRoomRx(String requestMsgId, String room, String displayName) {
        return Observable.create(emitter -> rejectGuestRoom(requestMsgId, room, displayName, emitter));
    }

    public List<MUCParticipant> getParticipants2(String jid) {
        return participantsByRoom.get(jid);
    }

    /**
     * Deletes the inviter's invite rows, cancels the invite notification by room jid, then shows
     * the next stored invite if one exists.
     */
    public void dismissInvite(Activity activity, Bundle data) {
        if (data != null) {
            String roomJid = data.getString("jid");

            String roomInviterJid = data.getString("room-inviter-jid");

            DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
            if (database != null) {
                database.deleteMucInvites(roomInviterJid, 3, null);
            }
            // cancel notification
            cancelNotification(roomJid);
            // show next room invite
            showInvite(activity);
        }
    }

    /**
     * Entry point for push events. It returns true for the handled types and false for any other
     * type. Most cases cancel the fallback timer, may post a notification, then fetch the queue so
     * the database and views catch up.
     */
    public boolean dispatchMucEvent(String type, Bundle data) {
        boolean homeScreenActivityVisible = ((IrisApp) context).isHomeScreenVisible();

        boolean result = false;
        switch (type) {
            case "MUC_SELF_JOIN":
            case "MUC_SELF_LEAVE":
            case "MUC_SELF_KICK":
            case "MUC_PARTICIPANT_JOIN":
            case "MUC_PARTICIPANT_LEAVE":
            case "MUC_PARTICIPANT_KICK":
                result = true;

                // Membership changes need no notification of their own; the queue fetch brings the
                // changes and refreshes the views.
                cancelAwaitPush();

                // fetch the queue
                fetchMucQueue(data);
                break;
            case "GcJoin":
                result = true;
                // show a notification
                showGcJoinNotification(type, data);
                cancelAwaitPush();
                // fetch the queue
                fetchMucQueue(data);
                break;
            case "MUC_JOIN_REQUEST":
                result = true;
                // An incoming join request always shows a notification, even on the home screen,
                // and leaves the fallback timer running.
                showPendingRequest(type, data);

                // fetch the queue
                fetchMucQueue(data);
                break;
            case "MUC_JOIN_ACCEPTED":
                result = true;
                cancelAwaitPush();
                // The accepted notification appears only off the home screen; on it,
                // handleQueueResponse broadcasts "MUC_JOIN_ACCEPTED" with this bundle instead.
                if (!homeScreenActivityVisible) {
                    // show a notification
                    showAccessAccepted(type, data);
                }
                // fetch the queue
                fetchMucQueue(data);
                break;
            case "MUC_JOIN_REJECTED":
                result = true;
                cancelAwaitPush();
                if (!homeScreenActivityVisible) {
                    showAccessDeclined(type, data);
                }
                // The queue is fetched with a null bundle here, so the rejection broadcast from
                // handleQueueResponse carries no data.
                fetchMucQueue(null);
                break;
            case "MucInvite":
                result = true;
                if (!homeScreenActivityVisible) {
                    showInviteNotification(type, data);
                }
                // cancel await push
                cancelAwaitPush();
                // fetch muc queue
                fetchMucQueue(data);
                break;
            case "MUC_CREATED":
                result = true;
                cancelAwaitPush();
                fetchMucQueue(null);
                Logger2.debug("MUCManager", "[CreateRoom] muc room created");
                break;
        }

        return result;

    }

    /**
     * Starts only on subscription; the owner's answer is sent with the row's room and participant
     * nick.
     */
    public Observable<String> rejectJoinRequestRx(MUCInfo mucInfo) {
        return Observable.create(emitter -> rejectJoinRequest(mucInfo, emitter));
    }

    /**
     * Shows a single invite dialog. It does nothing when the home screen already has one showing.
     * The dialog is registered on the activity, and the registration is cleared again when any
     * button is pressed.
     */
    public void showInviteDialog(final Activity activity, final MUCInfo mucInfo) {
        if (mucInfo != null) {
            Logger2.debug("MUCManager", "Invite Room :: " + mucInfo.getInviterJid());

            Dialog dialogFragment = null;

            if (activity instanceof HomeScreenActivity) {
                dialogFragment = ((HomeScreenActivity) activity).getDialog();
            }

            if (dialogFragment != null && dialogFragment.isShowing()) {
                Logger2.debug("MUCManager", "Dialog is already shown ");
                return;
            }

            // Inviter name fallback: first and last name, last name alone, the contact display
            // name for the inviter jid, then the raw inviter jid.
            String roomInviter = mucInfo.getFirstName();
            String inviteMsgBody = roomInviter;
            if (!TextUtils.isEmpty(roomInviter) && !TextUtils.isEmpty(mucInfo.getLastName())) {
                inviteMsgBody = roomInviter + " " + mucInfo.getLastName();
            } else if (!TextUtils.isEmpty(mucInfo.getLastName())) {
                inviteMsgBody = mucInfo.getLastName();
            }

            if (TextUtils.isEmpty(inviteMsgBody)) {
                Contact2 contact = ContactsManager.getInstance().getContact(mucInfo.getInviterJid());
                inviteMsgBody = contact != null ? Utils.getContactDisplayNameSimple(contact) : "";
            }

            if (TextUtils.isEmpty(inviteMsgBody)) {
                inviteMsgBody = mucInfo.getInviterJid();
            }

            String inviteMsg = context.getString(R.string.pn_room_invite_content, inviteMsgBody);

            Dialog dialog = Utils.showConfirmDialog(activity, context.getString(R.string.pn_room_invite_title),
                    inviteMsg, context.getString(R.string.eula_accept), context.getString(R.string.ignore),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity instanceof HomeScreenActivity) {
                                ((HomeScreenActivity) activity).setMucInviteDialog(null);
                            }

                            // Accepting joins with the invite's inviter and key. Once the join
                            // succeeds, the row is saved back and the next invite is shown; a
                            // failure only dismisses the progress view. Ignoring saves the row and
                            // shows the next invite.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                Utils.showProgress(activity, "");

                                Observable<String> requestHandler = joinRoomRx(null, mucInfo.getInviterJid(),
                                        mucInfo.getRoomJid(), mucInfo.getMucKey());
                                requestHandler.subscribe((status) -> {
                                            onInviteAccepted(mucInfo, activity, status);
                                        },
                                        (error) -> {

                                            Utils.dismissDialog();
                                            // dismiss progress view
                                        });
                            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfo(mucInfo);
                                showInvite(activity);

                            }
                        }

                        private void onInviteAccepted(final MUCInfo mucInfo, final Activity activity, String status) throws Exception {
                            ((IrisApp) context.getApplicationContext()).getDatabase().saveMucInfo(mucInfo);
                            Utils.dismissDialog();
                            showInvite(activity);
                        }
                    });

            // Registered so a later showInviteDialog sees it as showing and does not stack a
            // second dialog.
            if (activity instanceof HomeScreenActivity) {
                ((HomeScreenActivity) activity).setMucInviteDialog(dialog);
            }
        }
    }

    /**
     * True when any listed room, resolved through resolveMyRoomJid, equals the user's own jid
     * (case-insensitive); empty entries are skipped.
     */
    public boolean isMyRoomActive() {
        Logger2.debug("MUCManager", "Check for MyRoom is active");
        if (roomList != null && roomList.size() > 0) {
            String myRoomJid;
            for (final String roomJid : roomList) {
                if (TextUtils.isEmpty(roomJid)) {
                    continue;
                }

                myRoomJid = resolveMyRoomJid(roomJid);
                if (!TextUtils.isEmpty(myRoomJid) && myRoomJid.equalsIgnoreCase(HttpManager.getInstance().getUserJid())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Matches a listed room equal to the jid (case-insensitive) or starting with it
     * (case-sensitive). Example: "room1" matches "room1@conf" and also "room10@conf". Both
     * branches give the same result; the stream form is used from Android N.
     */
    public boolean isRoomListed(String roomJid) {
        if (roomList != null && !TextUtils.isEmpty(roomJid)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return roomList.stream().anyMatch(o -> o.startsWith(roomJid) ||
                        o.equalsIgnoreCase(roomJid));
            } else {
                boolean exists = false;
                for (String o : roomList) {
                    if (o.startsWith(roomJid) ||
                            o.equalsIgnoreCase(roomJid)) {
                        exists = true;
                        break;
                    }
                }
                return exists;
            }
        }

        return false;
    }

    /**
     * Accepts an invite from its notification bundle. When the UMS service is not ready, the
     * notification is cancelled and nothing else happens. The notification is also cancelled right
     * after the join starts, before its result is known.
     */
    public void acceptInvite(Activity activity, Bundle data) {
        if (data != null && !TextUtils.isEmpty(data.getString("jid"))) {

            String roomJid = data.getString("jid");
            String roomInviterJid = data.getString("room-inviter-jid");
            if (!HttpManager.getInstance().isServiceReady()) {
                Logger2.debug("MUCManager", "UMS service not created");
                cancelNotification(roomJid);
                return;
            }
            DatabaseManager database = ((IrisApp) context.getApplicationContext()).getDatabase();
            Observable<String> handler = null;
            if (database != null) {
                // Check if any pending notify info requests
                List<MUCInfo> mucInfoList = database.getMucInfosByType(3, null);
                if (mucInfoList != null && mucInfoList.size() > 0) {
                    MUCInfo mucInfo = mucInfoList.get(0);

                    // The stored invite supplies the inviter and key only when the first stored
                    // invite is for the same room; otherwise the room is joined by jid alone.
                    if (mucInfo != null && roomJid.equalsIgnoreCase(mucInfo.getRoomJid())) {
                        handler = joinRoomRx(null, mucInfo.getInviterJid(),
                                mucInfo.getRoomJid(),
                                mucInfo.getMucKey());
                    }
                }
            }

            if (handler == null) {
                handler = joinRoomByJid(roomJid);
            }
            // ACCEPT INVITE
            handler.subscribe((status) -> {
                markInviteHandled(roomInviterJid, status);
            }, (error) -> {

            });
            cancelNotification(roomJid);
        }
    }

    /**
     * Deferred join: nothing runs until subscription, and each subscription starts its own
     * joinRoom with its own throttle check.
     */
    public Observable<String> joinRoomRx(Activity activity, String others, String roomJid, String mucKey) {
        return Observable.create(emitter -> joinRoom(roomJid, activity, mucKey, others, emitter));
    }

    /**
     * Replaces the previous weak reference; the activity is not kept alive by this manager.
     */
    public void setActivity(FragmentActivity activity) {
        activityRef = new WeakReference<FragmentActivity>(activity);
    }

    public Observable<String> acceptJoinRequestRx(MUCInfo mucInfo) {
        return Observable.create(emitter -> acceptJoinRequest(mucInfo, emitter));
    }

    public void setNewlyAddedRoom(String room) {
        pendingRoomJid = room;
    }

    /**
     * Caches the config in memory and stores it as JSON under "KEY_ROOM_CONFIG", so getRoomConfig
     * can rebuild it after the manager is recreated.
     */
    public void saveRoomConfig(MUCRoomConfigResponse res) {
        roomConfig = res;
        // save in sharedpreferences
        Gson gson = new Gson();
        String responseStr = gson.toJson(res);
        Logger2.debug("MUCManager", "[CreateRoom]  RoomConfiguration responseString " + responseStr);
        PreferenceUtil.putUserString("KEY_ROOM_CONFIG", responseStr);
    }

    /**
     * Routes intents from MUC notifications to the matching handler. Unless a branch turns them
     * off, a delayed invite check and a pending-banner update run 1500 ms later. The activity is
     * cast to BaseIrisActivity and, in some branches, HomeScreenActivity, so it must be the home
     * screen.
     */
    public void handleIntent(Activity activity, Intent tempIntent) {
        // check intent extra
        boolean showInviteLater = true;
        boolean updatePending = true;
        if (tempIntent != null) {
            if (tempIntent.hasExtra("mucinvite")) {
                // check for pending rooms to join
                showInvite(activity);
                showInviteLater = false;
            } else if (tempIntent.hasExtra("mucAcceptInviteNotification")) {
                getInstance().acceptInvite(activity,
                        tempIntent.getBundleExtra("mucAcceptInviteNotification"));
                showInviteLater = false;
            } else if (tempIntent.hasExtra("mucRejectInviteNotification")) {
                // retrieve the bundle
                getInstance().dismissInvite(activity,
                        tempIntent.getBundleExtra("mucRejectInviteNotification"));
                showInviteLater = false;
            } else if (tempIntent.hasExtra("mucgcjoin")) {
                // check for pending request
                List<MUCInfo> mucInfoList = getMucInfoList();
                if (mucInfoList != null && mucInfoList.size() > 0) {
                    ((HomeScreenActivity) activity).showAnywhere();
                }
                updatePending = false;
            } else if (tempIntent.hasExtra("mucAccessRequest")) {
                String type = tempIntent.getStringExtra("launch-type");
                if ("MUC_JOIN_REQUEST".equals(type)) {
                    List<MUCInfo> mucInfoList = getMucInfoList();
                    if (mucInfoList != null && mucInfoList.size() > 0) {
                        ((HomeScreenActivity) activity).showAnywhere();
                    }
                    // Accepted and rejected access results run 500 ms later through the activity;
                    // those branches keep both delayed checks enabled.
                    updatePending = false;
                } else if ("MUC_JOIN_ACCEPTED".equals(type)) {
                    ((BaseIrisActivity) activity).run(
                            () -> onJoinAcceptedIntent(tempIntent), 500);
                } else if ("MUC_JOIN_REJECTED".equals(type)) {
                    ((BaseIrisActivity) activity).run(
                            () -> onJoinRejectedIntent(activity), 500);
                }
            } else if (tempIntent.hasExtra("mucAcceptGcJoinInviteNotification")
                    || tempIntent.hasExtra("mucRejectGcJoinInviteNotification")) {
                // retrieve the bundle
                boolean isAccept = true;
                Bundle mucGCJoinBundle = null;
                if (tempIntent.hasExtra("mucAcceptGcJoinInviteNotification")) {
                    mucGCJoinBundle = tempIntent.getBundleExtra("mucAcceptGcJoinInviteNotification");
                } else {
                    isAccept = false;
                    mucGCJoinBundle = tempIntent.getBundleExtra("mucRejectGcJoinInviteNotification");
                }

                if (mucGCJoinBundle != null) {
                    cancelNotification(mucGCJoinBundle.getString("sender"));
                    // When the UMS service is not ready yet, the intent is stored on the activity
                    // for a later retry, and the method returns before scheduling either delayed
                    // check.
                    if (!HttpManager.getInstance().isServiceReady()) {
                        ((HomeScreenActivity) activity).setGuestIntent(tempIntent);
                        return;
                    }
                    handleAccessResponse(mucGCJoinBundle, isAccept);
                    ((HomeScreenActivity) activity).setGuestIntent(null);
                }
                updatePending = false;
            }
        }

        if (showInviteLater) {
            ((BaseIrisActivity) activity).run(
                    () -> getInstance().showInvite(activity), 1500);
        }

        if (updatePending) {
            // update pending notification
            ((BaseIrisActivity) activity).run(
                    () -> getInstance().updatePendingNotification(), 1500);
        }
    }

    /**
     * Fallback for a missing push: any earlier timer is cancelled, then the queue is fetched after
     * 5 seconds unless cancelAwaitPush runs first. The fetch runs on the Timer's own thread.
     */
    public void awaitPushMessage() {
        Logger2.debug("MUCManager", "awaitPushMessage...");

        cancelAwaitPush();
        pushTimer = new Timer();
        pushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // No push message received
                Logger2.debug("MUCManager", "MUC Queue wait time out");
                fetchMucQueue(null);
            }
        }, 5 * 1000);
    }

    /**
     * Called when a push arrives so the fallback fetch does not run on top of the push-triggered
     * one; does nothing when no timer exists.
     */
    public void cancelAwaitPush() {
        if (pushTimer != null) {
            Logger2.debug("MUCManager", "cancelAwaitPushMessage...");
            // cancel pending muc queue request
            pushTimer.cancel();
            pushTimer = null;
        }
    }


    /**
     * Pending room operation with its creation time. tryStartRequest compares the stored time
     * against now to apply the 60-second join throttle.
     */
    public static class RoomRequest {
        private String roomJid;
        private String action;
        private Long timestamp;

        public RoomRequest(String roomJid, String action) {
            this.roomJid = roomJid;
            this.action = action;
            this.timestamp = System.currentTimeMillis();
        }

        public String getAction() {
            return action;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public String getRoomJid() {
            return roomJid;
        }

        /**
         * Equal when room jid and action match case-insensitively; the timestamp is ignored, so
         * the fresh probe objects built by removeRequest and tryStartRequest find stored entries.
         * Only list lookups (indexOf, contains, remove) use this.
         */
        @Override
        public boolean equals(Object obj) {
            RoomRequest request = (RoomRequest) obj;
            return request.getAction().equalsIgnoreCase(action)
                    && request.getRoomJid().equalsIgnoreCase(roomJid);
        }
    }
}
