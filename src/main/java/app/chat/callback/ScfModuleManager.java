/*
 * Connects the app's contacts, presence, avatar and notification services to a ChatManager
 * singleton, and is passed to that manager at init as its MessagingView callback. A lazily created
 * singleton owns the ChatManager. On construction it also starts an RxJava pipeline: emails that
 * findContact2 cannot resolve locally are batched, looked up as subscriber details with a
 * directory-search fallback, cached, and followed by a refresh request to the chat manager.
 * Conversation refreshes are throttled through showLoading, which turns chat trackers into
 * MessageBean rows, picks the newest unread one and posts or cancels one notification per
 * conversation. login starts a session from a stored or profile email plus stored credentials, and
 * release tears it down.
 */
package app.chat.callback;

import app.client.core.avatar.AvatarCache;
import app.call.session.ActionListener;
import app.call.session.CallFeatureFlags;
import app.call.session.ChatManager;
import app.call.session.ConversationTracker;
import app.call.session.LifecycleListener;
import app.call.session.MessagingView;
import app.call.session.PresenceSubscription;
import app.call.session.RefreshCallback;
import app.contacts.ContactsManager;
import app.contacts.DialManager;
import app.contacts.MUCManager;
import app.contacts.NetworkState;
import app.contacts.PresenceManager2;
import app.contacts.RoomManager;
import app.directory.HttpManager;
import app.directory.UcaasManager;
import app.log.AppVersion;
import app.log.Logger2;
import app.spark.span.GroupMentionSpan;
import app.spark.span.HtmlSpanFormatter;
import app.text.emoji.EmojiReplacer;
import app.theme.BrandingStyler;
import app.theme.MessageTextFormatter;
import app.theme.ThemeColors2;
import app.ui2.ContactListListener;
import app.ui2.MessageListListener;
import app.xsi.contact.Contact2;
import app.xsi.contact.ContactListener;
import rest.error.ApiException;
import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.umslibrary.model.MUCParticipant;
import com.belrito.android.umslibrary.model.PresenceBean;
import com.belrito.android.umslibrary.request.SubscriberDetailsRequest;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.belrito.android.umslibrary.response.SubscriberDetailsResponse;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.ucaas.beta.R;
import com.cisco.uc.Attachment;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Message;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchResult;
import com.cisco.uc.impl.SparkClientContext;
import com.google.gson.Gson;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.belrito.iris.activity.HomeScreenActivity;
import org.belrito.iris.app.IrisApp;
import org.belrito.iris.customviews.AvatarDrawable;
import org.belrito.iris.customviews.AvatarDrawableGenerator;
import org.belrito.iris.datamodel.db.ContactInfo;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.DeviceUtils;
import org.belrito.iris.util.DynamicBranding;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

public class ScfModuleManager implements MessagingView {

    /**
     * Supplies the chat UI theme: each colour getter returns DynamicBranding's branded value for
     * one fixed app colour resource, and edit texts and buttons are styled through BrandingStyler.
     */
    public static class ChatUiStyle extends ThemeColors2 {

        @Override
        public void styleEditText(final EditText editText) {
            BrandingStyler.applyEditTextBranding2(editText);
        }

        @Override
        public void styleButton(final Button button) {
            BrandingStyler.applyAltButtonBranding(button.getContext(), button);
        }

        /**
         * Returns the empty-avatar icon tinted with the content background colour.
         */
        @Override
        public Drawable getDefaultDrawable() {
            return Utils.getTintedDrawable(
                    R.drawable.ic_empty_avatar, R.color.ContentBackground);
        }

        @Override
        public int getPrimaryColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.ChatBackground);
        }

        @Override
        public int getSecondaryColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.ContentBackground);
        }

        @Override
        public int getTertiaryColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.DimmedText);
        }

        @Override
        public int getHighlightColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.SymbolicOrange);
        }

        @Override
        public int getIncomingColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.IncomingChatBalloonBackground);
        }

        @Override
        public int getOutgoingColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.OutgoingChatBalloonBackground);
        }

        @Override
        public int getDisabledColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.PrimaryBackground);
        }

        @Override
        public int getAccentColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.PrimaryButton);
        }

        @Override
        public int getDividerColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.PrimaryContentText);
        }

        @Override
        public int getHintColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.PrimaryText);
        }

        @Override
        public int getErrorColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.SecondaryContentText);
        }

        @Override
        public int getBackgroundColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.Separators);
        }

        @Override
        public int getLinkColor(final Context context) {
            return DynamicBranding.getBrandedColor(context, R.color.TertiaryContentText);
        }
    }

    private static final String TAG = "SCFModuleManager";
    private static ScfModuleManager sInstance;
    /**
     * Set while a refresh runs and during its one-second cool-down; the background thread started
     * in showLoading clears it.
     */
    private boolean updateRunning = false;
    /**
     * Records that showLoading was called during the cool-down, so exactly one follow-up refresh
     * runs when the cool-down ends.
     */
    private boolean updateQueued = false;
    private Context context;
    private ChatManager scfManager;
    private MessageListListener conversationListener;
    private AvatarDrawableGenerator avatarFactory;
    private ActionListener observer;
    /**
     * Emails whose directory search returned nothing; searchContactByEmail does not search them
     * again until clearSession empties the set.
     */
    private HashSet<String> notFoundSearches = new HashSet<>();
    /**
     * Emails with a directory search in flight, removed when a result callback arrives, so
     * repeated requests for the same email while one is running start no second search.
     */
    private HashSet<String> pendingSearches = new HashSet<>();
    private ParticipantListener participantsListener;
    /**
     * One-shot listener that cacheAvatar fires after the next non-null avatar is stored, then
     * clears.
     */
    private RefreshCallback avatarListener;
    /**
     * Receives emails that findContact2 could not resolve locally; setupContactSubscription
     * batches them for remote lookup.
     */
    private PublishSubject<String> contactIdSubject;

    /**
     * Order matters: the subject must exist before anything can call findContact2, and the contact
     * subscription is attached last. A PublishSubject does not replay, so any email pushed before
     * the subscription exists is dropped.
     */
    private ScfModuleManager(Context context) {
        this.context = context;
        avatarFactory = new AvatarDrawableGenerator(context);
        scfManager = ChatManager.getInstance();
        contactIdSubject = PublishSubject.create();

        // Hands this instance to the chat manager as its view callback, together with the log
        // directory, the device identifier and the branded UI style.
        scfManager.init(this, Utils.getLogsDirectory(), DeviceUtils.getDeviceIdentifier(context), new ScfModuleManager.ChatUiStyle());

        setupContactSubscription();
    }

    /**
     * Clears the session of the current instance, if one exists, and drops the instance; the next
     * getInstance builds a fresh one and runs chat manager init again.
     */
    public static void release() {
        if (sInstance != null) {
            sInstance.clearSession();
        }

        sInstance = null;
    }

    /**
     * Asks the chat manager to refresh contacts only when an instance already exists; it never
     * creates one.
     */
    public static void refreshScfData() {
        if (sInstance != null) {
            sInstance.scfManager.refreshContacts();
        }
    }

    /**
     * Creates the singleton on first use, with the context that Utils supplies.
     */
    public static ScfModuleManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScfModuleManager(Utils.getContext());
        }
        return sInstance;
    }

    /**
     * Wipes per-user state: the stored chat email, the memo of not-found emails and the stored CI
     * credentials. It then resets the chat manager.
     */
    public void clearSession() {
        Utils.setScfEmail(null);
        notFoundSearches.clear();
        PreferenceUtil.getInstance().clearCiCredentials();
        scfManager.reset(context);
    }

    /**
     * Returns the cached contact for the first participant whose email differs from the signed-in
     * user's. It returns null for an unknown thread, when there is no other participant, or when
     * that participant is not cached yet; in the last case findContact2 also queues the email for
     * remote lookup.
     */
    public org.belrito.iris.datamodel.db.Contact2 getConversationContact(String threadID) {
        ConversationTracker chat = getChat(threadID);
        if (chat != null) {
            List<Contact> list = chat.getConversation().getContactList();
            for (Contact contact : list) {
                if (!(contact.getEmail().equals(ChatManager.getInstance().getSelfEmail()))) {
                    return findContact2(contact.getContactId(), contact.getEmail());
                }
            }
        }
        return null;
    }

    @Override
    public boolean isActive() {
        return Utils.isArcDevice();
    }

    @Override
    public boolean isVisible() {
        return NetworkState.getInstance().isNetworkConnected(context);
    }

    /**
     * Reports every participant of the thread to participantsListener and marks the one whose
     * contact id equals the current user's as owner. An unknown thread reports nothing.
     */
    public void notifyParticipants(String threadID) {
        ConversationTracker chat = getChat(threadID);
        if (chat != null) {
            List<Contact> contacts = chat.getConversation().getContactList();
            for (Contact contact : contacts) {
                MUCParticipant participant = toMucParticipant(contact);
                if (contact.getContactId().equals(getCurrentUserId())) {
                    participant.setAffiliation("owner");
                }

                if (participantsListener != null) {
                    participantsListener.onParticipantChanged(threadID, participant);
                }
            }
        }
    }

    /**
     * Re-uploads the signed-in user's avatar when the avatar cache holds one under the user's JID;
     * with nothing cached it does nothing.
     */
    @Override
    public void refresh() {
        AvatarCache avatarCache = AvatarCache.getInstance(context);
        BitmapDrawable avatar = avatarCache.getDrawable(HttpManager.getInstance().getUserJid());

        if (avatar != null) {
            updateAvatar(avatar.getBitmap());
        }
    }

    /**
     * Passes push data to the chat manager. When the data is neither sent nor queued and the
     * client is not ready, it starts a session with no listener. The return value is still the
     * first attempt's result, so callers get false even though login was started. Being
     * synchronized, concurrent pushes run this send-then-check sequence one at a time.
     */
    public synchronized boolean handlePushData(HashMap<String, String> data, String action) {
        boolean result = scfManager.sendOrQueueMessage(data, action);
        if (!result && !scfManager.isClientReady()) {
            login(null);
        }
        return result;
    }

    /**
     * Sets an avatar on imageView in one of four ways. With presence requested, presence comes
     * from getPresenceBean when Utils reports presence as active; otherwise it comes from
     * PresenceManager2's cache for the cached contact, falling back to PresenceManager2's direct
     * lookup. With no cached contact, presence stays null. The image is the given bitmap or,
     * without one, the initials drawn on the branded avatar background. Without presence, the
     * bitmap is shown as a circle, or the avatar factory renders one from the name.
     */
    @Override
    public void bindAvatar(ImageView imageView, String name, Bitmap bitmap, String textId, String textEmail, boolean presence) {
        // This lookup also queues the email for batched remote lookup when the contact is not
        // cached.
        org.belrito.iris.datamodel.db.Contact2 cachedContact = findContact2(textId, textEmail);

        int type = AvatarDrawableGenerator.Companion.getTypeMedium();
        if (presence) {
            PresenceBean presenceData = null;
            if (Utils.isPresenceActive()) {
                presenceData = getPresenceBean(textId);
            } else if (cachedContact != null) {
                presenceData = PresenceManager2.getInstance().getCachedPresence(cachedContact.getContactId());
                if (presenceData == null) {
                    presenceData = PresenceManager2.getInstance().getPresenceForContact(cachedContact, null);

                }
            }
            AvatarDrawable avatar;
            if (bitmap != null) {
                avatar = AvatarDrawable.fromDrawable(new BitmapDrawable(context.getResources(), bitmap))
                        .withPresence(presenceData)
                        .withType(type)
                        .build();
            } else {
                String initials = Utils.getNameInitials(name, null);
                avatar = AvatarDrawable.fromSize(context.getResources().getDimensionPixelSize(R.dimen.RestrictiveLabelStyle))
                        .withPresence(presenceData)
                        .withType(type)
                        .withText(initials, DynamicBranding.getBrandedColor(Utils.getContext(), R.color.AvatarBackground));
            }
            imageView.setImageDrawable(avatar);
        } else {
            if (bitmap != null) {
                imageView.setImageBitmap(Utils.toCircleBitmap(bitmap));
            } else {
                avatarFactory.loadImageForFullName(null, imageView, name, null,  type, null);
            }
        }
    }
    public boolean isConversationFocused(String conversationId) {
        return scfManager.hasExternalContact(conversationId);
    }

    /**
     * Cache-first: a hit returns the cached bitmap, and a miss asks the chat manager and stores
     * any non-null result under the conversation id. A null result is not cached, so every later
     * call asks the chat manager again.
     */
    @Override
    public Bitmap getConversationAvatar(String conversationId) {
        Bitmap bitmap;
        AvatarCache avatarCache = AvatarCache.getInstance(context);
        BitmapDrawable avatar = avatarCache.getDrawable(conversationId);
        if (avatar == null) {
            //Avatar not cached, either it doesn't exist or not known yet
            bitmap = scfManager.getConversationAvatarBitmap(conversationId);
            if(bitmap != null) {
                avatarCache.put(conversationId, new BitmapDrawable(context.getResources(),bitmap), null, null, null);
            }
        } else {
            bitmap = avatar.getBitmap();
        }
        return bitmap;
    }

    /**
     * Stores a non-null avatar under the conversation id and then fires the pending force-update
     * listener once. A null avatar leaves both the cache and the listener untouched.
     */
    @Override
    public void cacheAvatar(String conversationID, Bitmap avatar) {
        if (avatar != null) {
            AvatarCache avatarCache = AvatarCache.getInstance(context);
            avatarCache.put(conversationID, new BitmapDrawable(context.getResources(), avatar), null, null, null);
            if (avatarListener != null) {
                avatarListener.onRefresh();
                avatarListener = null;
            }
        }
    }

    /**
     * Returns the database display name of the cached contact, or null when the contact is not
     * cached yet; toMessageBean then falls back to the chat contact's own name.
     */
    @Override
    public String resolveDisplayName(String textId, String textEmail) {
        String displayName = null;

        org.belrito.iris.datamodel.db.Contact2 cachedContact = findContact2(textId, textEmail);
        if (cachedContact != null) {
            displayName = Utils.getContactDisplayNameFromDb(cachedContact, true);
        }

        return displayName;
    }

    /**
     * True only when the chat manager's count for the conversation is 2 or 3; every other value,
     * including 0 and 1, gives false.
     */
    public boolean isGroupChat(String conversationID) {
        int unreadType = scfManager.getUnreadCount(conversationID);
        return (unreadType == 3 || unreadType == 2);
    }

    /**
     * Builds action flags for a chat contact; when no cached contact is found, the flags keep
     * their constructor defaults. Otherwise calling and profile viewing are enabled, and video
     * depends on DialManager. Join and leave never both hold: with a room id, join is on only if
     * MUCManager does not list the room, and leave only if it does; with no room id, both are off.
     * Room calling needs a room status of 1.
     */
    @Override
    public CallFeatureFlags findContact(String textId, String textEmail) {
        CallFeatureFlags callFeatureFlags = new CallFeatureFlags();
        org.belrito.iris.datamodel.db.Contact2 cacheContact = findContact2(textId, textEmail);
        if (cacheContact != null) {
            callFeatureFlags.setCallEnabled(true);
            callFeatureFlags.setVideoCallEnabled(DialManager.getInstance().canCallNow());
            callFeatureFlags.setViewProfileEnabled(true);
            String roomJid = RoomManager.getInstance().getRoomChatId(cacheContact.getContactId(), cacheContact.getImpId());
            callFeatureFlags.setJoinRoomEnabled(!TextUtils.isEmpty(roomJid) && !MUCManager.getInstance().isRoomListed(roomJid));
            callFeatureFlags.setLeaveRoomEnabled(!TextUtils.isEmpty(roomJid) && MUCManager.getInstance().isRoomListed(roomJid));
            callFeatureFlags.setCallRoomEnabled(RoomManager.getInstance().getRoomStatusForImpId(cacheContact.getContactId()) == 1);
        }
        return callFeatureFlags;
    }

    public boolean isClientReady() {
        return scfManager.isClientReady();
    }

    /**
     * Converts search hits into rows and hands them, with the search term, to the conversation
     * listener; without a listener the hits are dropped unconverted.
     */
    @Override
    public void showSearchResults(String term, SearchResult[] searchResults) {
        if (conversationListener != null) {
            ArrayList<MessageBean> result = toMessageBeans(searchResults);
            conversationListener.onMessagesLoaded(term, result);
        }
    }

    @Override
    public void clearMessages() {
        if (observer != null) {
            observer.onAction();
        }
    }

    /**
     * Is the current user's online presence set to 'Do not disturb'
     *
     * @return true if device should use DND mode
     */
    public boolean isDoNotDisturb() {
        // State 4 is the state that getPresenceBean labels as DND with an expiry time; a missing
        // presence counts as not DND.
        Presence presence = scfManager.getPresence(scfManager.getSelfContactId());
        return  (presence != null && presence.getPresenceState() == 4);
    }

    /**
     * Same cache-first scheme as getConversationAvatar, except that a miss asks the chat manager
     * for the contact avatar under this thread id rather than the conversation avatar.
     */
    @Override
    public Bitmap loadAvatar(String threadID) {

        Bitmap bitmap;
        AvatarCache avatarCache = AvatarCache.getInstance(context);
        BitmapDrawable bitmapDrawable = avatarCache.getDrawable(threadID);
        if (bitmapDrawable == null) {
            //Avatar not cached, either it doesn't exist or not known yet
            bitmap = scfManager.getContactAvatarBitmap(threadID);
            if(bitmap != null) {
                avatarCache.put(threadID, new BitmapDrawable(context.getResources(),bitmap), null, null, null);
            }
        } else {
            bitmap = bitmapDrawable.getBitmap();
        }

        return bitmap;
    }

    @Override
    public String getCurrentUser() {
        return PreferenceUtil.getUserString("KEY_GCM_TOKEN", null);
    }

    /**
     * Sends HomeScreenActivity a logout action. NEW_TASK is needed because context is the
     * application (showNotification casts it to IrisApp), and Android requires that flag to start
     * an activity from a non-activity context.
     */
    @Override
    public void onReAuthRequired() {
        Logger2.debug("ScfModuleManager", " onReAuthRequired");
        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.setAction("action_logout");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void dismissThreadNotifications(String threadWindowId) {
        scfManager.showConversationThread(context, threadWindowId);
    }

    public void registerPresenceListener(PresenceManager.PresenceNotification presenceNotification) {
        scfManager.addPresenceListener(presenceNotification);
    }

    /**
     * Issues one add request per contact id; each request's callback goes separately through
     * notifyParticipantAdded, which reports only successful additions.
     */
    public void subscribeParticipants(String threadID, ArrayList<String> ids) {
        for (final String contactId : ids) {
            scfManager.addParticipant(threadID, contactId,
                    (success, param, data) -> notifyParticipantAdded(contactId, threadID, success, param, data));
        }
    }

    /**
     * Finds the email to sign in with, then defers to startSession, which performs every
     * credential check and reports to the listener.
     */
    public void login(LifecycleListener sparkListener) {
        String email = Utils.getStoredUdid();
        // With no stored id, it falls back to the CI email held in the saved profile JSON.
        if (TextUtils.isEmpty(email)) {
            try {
                String ciEmail = null;

                UserProfileData profileObj = null;
                String profileData = PreferenceUtil.getUserString("PROFILE_DATA", null);

                if (!TextUtils.isEmpty(profileData)) {
                    profileObj = new Gson().fromJson(profileData, UserProfileData.class);
                }

                if (profileObj != null && profileObj.getCiEmail() != null) {
                    ciEmail = profileObj.getCiEmail();
                    email = ciEmail;
                } else if (sparkListener != null) {
                    Utils.setScfConfigured(false);
                    sparkListener.onStop();
                    return;
                }
            } catch (Exception e) {
                if (sparkListener != null) {
                    sparkListener.onStart();
                }
            }
        }
        startSession(sparkListener, email);
    }

    public int getSessionCount() {
        return scfManager.getSessionCount();
    }

    /**
     * Converts the chosen show text into a duration of minutes times 60 by matching it against six
     * string resources. For example, text equal to scf_presence_time_two gives 2 * 60 * 60 = 7200,
     * and scf_presence_time_day gives 86400. Text that matches none of them leaves the duration at
     * 0. The presence object must have a non-null show value, or the first equals call throws.
     */
    public void setPresence(PresenceBean presence, PresenceManager.SetPresenceCallback callback) {
        int duration = 0;
        if (presence.getShow().equals(context.getString(R.string.scf_presence_time_half))) {
            duration = 30 * 60;
        } else if (presence.getShow().equals(context.getString(R.string.scf_presence_time_one))) {
            duration = 60 * 60;
        } else if (presence.getShow().equals(context.getString(R.string.scf_presence_time_two))) {
            duration = 2 * 60 * 60;
        } else if (presence.getShow().equals(context.getString(R.string.scf_presence_time_four))) {
            duration = 4 * 60 * 60;
        } else if (presence.getShow().equals(context.getString(R.string.scf_presence_time_eight))) {
            duration = 8 * 60 * 60;
        } else if (presence.getShow().equals(context.getString(R.string.scf_presence_time_day))) {
            duration = 24 * 60 * 60;
        }
        scfManager.setPresence(duration, callback);
    }

    public void showConversation(String threadID, FragmentManager fragmentManager) {
        scfManager.showConversationDialog(threadID, fragmentManager);
    }

    public boolean hasConversation(String threadID) {
        return scfManager.isConversationPresent(threadID);
    }

    public void openConversation(String threadID, FragmentManager fragmentManager) {
        scfManager.showParticipantsDialog(threadID, fragmentManager);
    }

    public void setActiveConversation(String threadID) {
        scfManager.stopTyping(threadID);
    }

    public int getUnreadCount() {
        return scfManager.getChatCount(context);
    }

    public String getCurrentUserId() {
        return scfManager.getSelfContactId();
    }

    /**
     * Uploads the bitmap as the user's avatar and ignores the outcome.
     */
    public void updateAvatar(Bitmap bitmap) {
        scfManager.uploadAvatar(bitmap, (result, code) -> {
        });
    }

    public Bitmap getConversationImage(String conversationID) {
        return scfManager.getConversationAvatar(conversationID);
    }

    public ConversationTracker getChat(String conversationID) {
        return scfManager.getChatBean(conversationID);
    }

    /**
     * Refreshes the conversation list at most once per cool-down. With a conversationListener,
     * that listener is asked to refresh; without one, getScfConversations runs directly, so
     * notifications are still updated. Example: calls at 0 ms, 200 ms and 700 ms give one refresh
     * at 0 ms. The two later calls only set the queued flag, and a single follow-up runs at about
     * 1000 ms, starting its own cool-down.
     */
    @Override
    public synchronized void showLoading() {
        if (!updateRunning) {
            updateRunning = true;
            Logger2.debug("[scf]", "onConversationUpdated");
            if (conversationListener != null) {
                conversationListener.onRefresh();
            } else {
                getScfConversations();
            }
            // Updates arriving within the next second are coalesced into a single follow-up refresh
            Thread background = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    // Cleared before the queue is checked so that the recursive showLoading call
                    // takes the refresh branch instead of queuing itself again.
                    updateRunning = false;
                    if (updateQueued) {
                        updateQueued = false;
                        showLoading();
                    }
                }
            };
            background.start();
        } else {
            updateQueued = true;
        }
    }

    public int getMessageCount() {
        return scfManager.getNetworkState();
    }

    @Override
    public void hideLoading() {
        if (conversationListener != null) {
            conversationListener.onClear();
        }
    }

    /**
     * In a one-to-one conversation, returns the first contact id that differs from the user's own.
     * For groups, unknown threads, or a conversation with no other participant, the thread id
     * itself comes back.
     */
    public String getPeerContactId(String threadID) {
        String result = threadID;
        ConversationTracker tracker = getChat(threadID);
        if (tracker != null) {
            Conversation conversation = tracker.getConversation();

            if (conversation != null && conversation.getOneToOne()) {
                String currentUser = scfManager.getSelfContactId();
                List<Contact> contacts = conversation.getContactList();
                for (Contact contact : contacts) {
                    if (!(contact.getContactId().equals(currentUser))) {
                        result = contact.getContactId();
                        break;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void setUnreadCount(int count) {
        if (conversationListener != null) {
            conversationListener.onCountChanged(count);
        }
    }

    public boolean isConversationFragment(Fragment fragment) {
        return scfManager.isChatFragment(fragment);
    }

    public void setVisibleFragment(Fragment fragment, String windowId) {
        scfManager.showVisibleFragment(fragment, windowId);
    }

    public void reloadConversations() {
        scfManager.markAllRead();
    }

    /**
     * Cancels the notification tagged with this id. 15001 is the same numeric id that
     * showNotification posts with, and Android cancels only when both the tag and the id match.
     */
    public void cancelNotification(String id) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id, 15001);
    }

    public void createConversation(String createSubject,
                                   String[] detailForm,
                                   String initialMessage,
                                   ConversationManager.ConversationCreate callback) {
        scfManager.createConversation(createSubject, detailForm, initialMessage, callback);
    }

    public void enableScfUpdates() {
        scfManager.setBackground(true);
    }

    public void closeConversation(String conversationId) {
        scfManager.deleteConversation(conversationId);
    }

    public void disableScfUpdates() {
        scfManager.setBackground(false);
    }

    public void refreshContacts() {
        scfManager.notifyChanged();
    }

    /**
     * Registers a one-shot listener and asks the chat manager to report a change for the user's
     * own contact id. The listener fires only when cacheAvatar next stores a non-null avatar.
     */
    public void setAvatarForceUpdateListener(RefreshCallback avatarForceUpdateListener) {
        avatarListener = avatarForceUpdateListener;
        scfManager.notifyConversationChanged(getCurrentUserId());
    }

    /**
     * Resolves a chat contact to a local contact by trying the contacts cache by id first, then
     * the database mapping from id to email. On a miss, the email is pushed to contactIdSubject
     * and null returns at once. The remote lookup finishes later, so a later call can succeed
     * after processContactInfos caches the contact and notifies the chat manager. Every miss
     * pushes again; the pipeline removes duplicates only within a single batch.
     */
    public org.belrito.iris.datamodel.db.Contact2 findContact2(String contactId, String ciEmail) {
        org.belrito.iris.datamodel.db.Contact2 cachedContact = ContactsManager.getInstance().getCachedContact(contactId);
        if (cachedContact == null) {
            cachedContact = findContactById(contactId);
        }
        if (cachedContact != null) {
            return cachedContact;
        }

        contactIdSubject.onNext(ciEmail);

        return null;
    }

    public void setConversationListener(MessageListListener listener) {
        this.conversationListener = listener;
    }

    /**
     * Builds one conversation-list row from a tracker. For one-to-one chats, the title is the
     * other participant's local display name, else the chat's own name for that contact, else
     * Unknown, with type chat. For groups, the title comes from getConversationTitle with type
     * groupchat. Sender, body and state come from the tracker's last message; with no last message
     * the defaults are an empty body, outgoing, type 2 and a random id.
     */
    public MessageBean toMessageBean(ConversationTracker tracker) {
        String currentUser = scfManager.getSelfEmail();

        String sessionId = tracker.getConversation().getConversationId();
        String senderName = null;
        String displayName = null;
        String from = null;

        String conversationSubject = null;
        String type = null;

        List<Contact> contacts = tracker.getConversation().getContactList();

        String conversationContact = null;
        if (tracker.getConversation().getOneToOne()) {
            for (final Contact contact : contacts) {
                // Stops resolving names if the singleton was released in the meantime; the row
                // then falls back to Unknown.
                if (sInstance == null) {
                    break;
                }
                if (contact.getEmail().equals(currentUser)) {
                    continue;
                }
                conversationContact = resolveDisplayName(contact.getContactId(), contact.getEmail());
                // A participant with no local name takes the chat contact's display name and ends
                // the loop; after a resolved name the loop goes on to any remaining participants.
                if (TextUtils.isEmpty(conversationContact)) {
                    conversationContact = contact.getDisplayName();
                    break;
                }
            }
            if (TextUtils.isEmpty(conversationContact)) {
                conversationContact = "Unknown";
            }
            conversationSubject = conversationContact;
            type = "chat";

        } else {
            conversationContact = getConversationTitle(tracker);
            type = "groupchat";
        }
        // The row time is the conversation's last readable activity, and it is used as both the
        // created and the updated timestamp.
        long timestamp = tracker.getConversation().getLastReadableActivityDate().getTime();

        String body = "";
        boolean outgoing = true;
        int msgType = 2;
        // Rows without a last message still need a unique id, so a random UUID is used.
        String messageId = UUID.randomUUID().toString();

        Message message = tracker.getLastMessage();
        if (message != null) {
            messageId = message.getMessageId();

            Contact messageContact = message.getContact();
            // For the user's own message, displayName is the user's email and from is the
            // conversation's name. For someone else's message, displayName is the sender's
            // resolved name and from is the user's email.
            if (currentUser.equals(messageContact.getEmail())) {
                displayName = currentUser;
                if (tracker.getConversation().getOneToOne()) {
                    from = conversationSubject;
                } else {
                    from = getConversationTitle(tracker);
                }

                outgoing = true;
            } else {

                senderName = resolveDisplayName(messageContact.getContactId(), messageContact.getEmail());
                if (TextUtils.isEmpty(senderName)) {
                    senderName = messageContact.getDisplayName();
                }
                displayName = senderName;
                from = currentUser;
                outgoing = false;
            }

            String msgBody = MessageTextFormatter.getMessageDescription(message, context);
            CharSequence formattedText = HtmlSpanFormatter.formatMessage(context, msgBody, false, null);
            body = formattedText.toString();

            // A message with no text but with attachments gets a generic label, singular or
            // plural, unless its first attachment has type 5, in which case the body stays empty.
            if (TextUtils.isEmpty(body) && message.getAttachments() != null &&
                    message.getAttachments().size() > 0 &&
                    ((Attachment) message.getAttachments().get(0)).getType() != 5) {
                if (message.getAttachments().size() == 1) {
                    body = context.getString(R.string.attachment_default);
                } else {
                    body = context.getString(R.string.attachment_default_multiple);
                }
            }

            msgType = 2;
            // Unread conversations get message type 4 instead of 2.
            if (tracker.isUnread()) {
                msgType = 4;
            }
        } else {
            from = conversationContact;
            displayName = currentUser;
        }

        return new MessageBean(messageId, sessionId, type, from, displayName,
                Utils.getLanguage2(), body, conversationSubject, msgType, outgoing,
                "", "", timestamp, timestamp);
    }

    public void setPresenceListener(PresenceManager.PresenceNotification presenceNotification) {
        scfManager.removePresenceListener(presenceNotification);
    }

    public Fragment getConversationFragment() {
        return scfManager.createChatFragment();
    }

    public void addParticipant(String threadID, String displayName) {
        scfManager.removeParticipant(threadID, displayName,
                success -> notifyParticipantChanged(threadID, displayName, success));
    }

    /**
     * Returns the conversation's own title when it is set. Otherwise it joins the other
     * participants' names with " + ": a cached contact gives its first name, or its database
     * display name when there is no first name. Example: participants self, Ann (cached, first
     * name Ann) and an uncached "Bob Smith" give "Ann + Bob". With no other participants the
     * result is an empty string.
     */
    public String getConversationTitle(ConversationTracker tracker) {

        if (!TextUtils.isEmpty(tracker.getConversation().getTitle())) {
            return tracker.getConversation().getTitle();
        }

        String result = "";

        StringBuilder builder = new StringBuilder();

        List<Contact> contacts = tracker.getConversation().getContactList();
        for (Contact contact : contacts) {
            if (!(contact.getEmail().equals(scfManager.getSelfEmail()))) {
                org.belrito.iris.datamodel.db.Contact2 cacheContact;
                // The lookup also queues unresolved emails, so a later call can show the cached
                // first name in place of the chat name.
                if ((cacheContact = findContact2(contact.getContactId(), contact.getEmail())) != null) {
                    if (builder.length() != 0) {
                        builder.append(" + ");
                    }

                    if (!TextUtils.isEmpty(cacheContact.getFirstname())) {
                        builder.append(cacheContact.getFirstname());
                    } else {
                        builder.append(Utils.getContactDisplayNameFromDb(cacheContact, true));
                    }
                } else {
                    if (builder.length() != 0) {
                        builder.append(" + ");
                    }

                    // Uncached participants contribute the first space-separated word of their
                    // trimmed chat display name.
                    builder.append(contact.getDisplayName().trim().split(" ")[0]);
                }
            }
        }
        result = builder.toString();
        return result;
    }

    public void clearParticipantsListener() {
        participantsListener = null;
    }

    public Contact getContact(String contactId) {
        return scfManager.getContact(contactId);
    }

    /**
     * Subscribes the dialog to a contact's presence and pushes the current value. The contact
     * needs a CI id: if the local store already has it, the subscription is immediate; otherwise a
     * directory search runs first and the subscription happens in its callback. Search errors are
     * ignored, so the dialog then receives nothing.
     */
    public void requestContactPresence(final String textId, final PresenceSubscription dialogCallback) {
        Logger2.debug("[scf presence]", "requestContactPresence");
        ContactInfo cachedContact = Utils.findContactByIds(null, textId);
        if (cachedContact == null || TextUtils.isEmpty(cachedContact.getCiId())) {

            ContactsManager.getInstance().searchDirectory(true, textId, ContactsManager.getInstance().getSearchTypes(), new ContactListener() {
                @Override
                public void onContactsReceived(ArrayList<Contact2> results, String searchString, com.belrito.android.xsilibrary.core.DirectoryType directoryType, int availableResults) {
                    // Single-directory results go through the same handling as multi-directory
                    // ones.
                    onDirectoriesReceived(results, Arrays.asList(directoryType), searchString);
                }

                @Override
                public void onDirectoriesReceived(ArrayList<Contact2> results, List<com.belrito.android.xsilibrary.core.DirectoryType> searchScope, String resultsText) {
                    ContactInfo cachedContact2 = null;
                    // Prefers the ids of the first search result; with no results, it checks the
                    // local store again by textId.
                    if (results != null && results.size() > 0) {
                        cachedContact2 = Utils.findContactByIds(results.get(0).getId(), results.get(0).getImpId());
                    } else {
                        cachedContact2 = Utils.findContactByIds(null, textId);
                    }
                    // Presence can only be subscribed by CI id; without one, the request is logged
                    // and goes no further.
                    if (cachedContact2 != null && (!TextUtils.isEmpty(cachedContact2.getCiId()))) {
                        List<String> ids = new ArrayList<>();
                        ids.add(cachedContact2.getCiId());
                        dialogCallback.subscribeContacts(ids);
                        dialogCallback.onPresenceChanged(scfManager.getPresence(cachedContact2.getCiId()));
                    } else {
                        Logger2.error("[scf presence]", "Can't monitor presence!");
                    }
                }

                @Override
                public void onSearchResult(ApiException searchError) {
                }
            }, -1, true);
        } else {
            List<String> ids = new ArrayList<>();
            ids.add(cachedContact.getCiId());
            dialogCallback.subscribeContacts(ids);
            dialogCallback.onPresenceChanged(scfManager.getPresence(cachedContact.getCiId()));
        }
    }

    /**
     * Translates a chat presence state into a PresenceBean with a show text and a priority. States
     * 2 through 8 each produce a bean. Any other state, or no presence at all, returns null.
     * States 6, 7, 8 and 4 are all labelled DND and differ by priority (80, 60, 128, 100); only 4
     * carries an expiry time. States 3 and 5 are both labelled away, and only 3 carries a
     * last-active time. State 2 is online with priority -10.
     */
    public PresenceBean getPresenceBean(String contactID) {
        Presence presence = scfManager.getPresence(contactID);
        if (presence != null) {
            PresenceBean bean = null;

            switch (presence.getPresenceState()) {
                case 8:
                    bean = new PresenceBean();
                    bean.setPriority(128);
                    bean.setShow(context.getString(R.string.internal_status_dnd));
                    break;
                case 3:
                    bean = new PresenceBean();
                    bean.setPriority(-30);
                    bean.setShow(context.getString(R.string.internal_status_away));
                    bean.setScfDate(presence.getLastActiveTime());
                    break;
                case 4:
                    bean = new PresenceBean();
                    bean.setPriority(100);
                    bean.setShow(context.getString(R.string.internal_status_dnd));
                    bean.setScfDate(presence.getExpiresTime());
                    break;
                case 2:
                    bean = new PresenceBean();
                    bean.setPriority(-10);
                    bean.setShow(context.getString(R.string.internal_status_online));
                    break;
                case 7:
                    bean = new PresenceBean();
                    bean.setPriority(60);
                    bean.setShow(context.getString(R.string.internal_status_dnd));
                    break;
                case 6:
                    bean = new PresenceBean();
                    bean.setPriority(80);
                    bean.setShow(context.getString(R.string.internal_status_dnd));
                    break;
                case 5:
                    bean = new PresenceBean();
                    bean.setPriority(105);
                    bean.setShow(context.getString(R.string.internal_status_away));
                    break;
                default:
                    break;
            }

            return bean;

        } else {
            return null;
        }
    }

    /**
     * Maps a chat contact id to an email through the app database and loads the contact by that
     * email. An empty email gives null. Any exception, including a failed cast to IrisApp, is
     * swallowed and also gives null.
     */
    public org.belrito.iris.datamodel.db.Contact2 findContactById(String contactId) {
        try {
            IrisApp app = (IrisApp) Utils.getContext().getApplicationContext();
            String scfEmail = app.getDatabase().resolveContactId(contactId);
            if (!TextUtils.isEmpty(scfEmail)) {
                return ContactsManager.getInstance().getContact(scfEmail);
            }
        } catch (Exception e) {
        }

        return null;
    }

    public void resetCache() {
        scfManager.clearListener();
    }

    public void createConversationWithContact(String contactId, String message, ConversationManager.ConversationCreate callback) {
        scfManager.createConversationWithContact(contactId, message, callback);
    }

    public void searchConversations(String query) {
        scfManager.startSearch(query);
    }

    public void createConversationWithEmail(String contactId, String message, ConversationManager.ConversationCreate callback) {
        scfManager.createConversationWithEmail(contactId, message, callback);
    }

    public void setObserver(ActionListener observer) {
        this.observer = observer;
    }

    /**
     * Merges chat rows with the given rows into one list. getScfConversations returns null when
     * the client is not ready, which leaves only the given rows; calling it also runs its
     * notification and mark-as-read steps. The sort puts type-2 rows before rows of any other
     * type, and orders rows newest first within a type. Rows of two differing types other than 2
     * compare by time only. Example: (type 1, t=50), (type 2, t=10), (type 1, t=90) sort to
     * (2,10), (1,90), (1,50).
     */
    @NonNull
    public List<MessageBean> mergeMessages(List<MessageBean> xmppMessageBeanList) {
        List<MessageBean> beans = getScfConversations();
        if (beans == null) {
            beans = new ArrayList<>();
        }
        if (xmppMessageBeanList != null) {
            beans.addAll(xmppMessageBeanList);
        }

        Collections.sort(beans, (lhs, rhs) -> {
            if (lhs.getMessageViewType() == rhs.getMessageViewType()) {
                return Long.compare(rhs.getTimeStamp(), lhs.getTimeStamp());
            } else if (lhs.getMessageViewType() == 2) {
                return -1;
            } else if (rhs.getMessageViewType() == 2) {
                return 1;
            } else {
                return Long.compare(rhs.getTimeStamp(), lhs.getTimeStamp());
            }
        });

        return beans;
    }

    public void setParticipantsListener(ParticipantListener participantsUpdateListener) {
        this.participantsListener = participantsUpdateListener;
    }

    /**
     * Starts a chat session with the stored CI credentials and the given email.
     */
    private void startSession(LifecycleListener sessionLifecycleListener, String ciEmail) {
        // Stored before validation, so the email is saved even when the session cannot start.
        Utils.setScfEmail(ciEmail);
        String clientId = PreferenceUtil.getInstance().getCiClientId();
        String clientSecret = PreferenceUtil.getInstance().getCiClientSecret();
        String ciRefreshToken = PreferenceUtil.getInstance().getCiRefreshToken();
        String ciUrl = PreferenceUtil.getInstance().getCiUrl();

        // All five values are required. If any is missing, the module is marked unconfigured and
        // the listener is stopped without calling signIn.
        if (TextUtils.isEmpty(ciRefreshToken)
                || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(clientSecret)
                || TextUtils.isEmpty(ciUrl) || TextUtils.isEmpty(ciEmail)) {
            Utils.setScfConfigured(false);
            if (sessionLifecycleListener != null) {
                sessionLifecycleListener.onStop();
            }
            return;
        }

        DynamicBrandingResponse dynamicBranding = DynamicBranding.getBrandingResponse();
        // The wdm URL comes from the branding response and is null when no branding response is
        // loaded.
        String clientUrl = dynamicBranding != null ? dynamicBranding.getWdmUrl() : null;

        SparkClientContext clientContext = new SparkClientContext();
        clientContext.clientId = clientId;
        clientContext.clientSecret = clientSecret;
        clientContext.dbPath = context.getFilesDir().getAbsolutePath();
        clientContext.wdmDeviceType = "UCONE_ANDROID";
        clientContext.appVersion = AppVersion.getVersionName(context);
        clientContext.osVersion = Build.VERSION.RELEASE;
        clientContext.osLang = Locale.getDefault().getLanguage();
        clientContext.platformInfo = "";
        clientContext.appType = "Android";
        clientContext.productName = context.getString(com.karumi.dexter.R.string.app_name);
        clientContext.wdmUrl = clientUrl;
        clientContext.ciUrl = ciUrl;
        clientContext.userAgent = Utils.getUserAgent();

        scfManager.signIn(context, clientContext,
                ciRefreshToken, ciEmail, sessionLifecycleListener, Utils.isPresenceActive());

    }

    /**
     * Reports the display name as the thread's subject, but only on success and only when a
     * participants listener is set.
     */
    private void notifyParticipantChanged(String threadID, String displayName, boolean success) {
        if (success && participantsListener != null) {
            participantsListener.onSubjectChanged(threadID, displayName);
        }
    }

    /**
     * On success, reports the newly added contact as a participant. Failures, a missing listener,
     * or a contact the chat manager cannot return produce nothing.
     */
    private void notifyParticipantAdded(
            String contactId, String threadID, boolean success, int param, String data) {
        if (success && participantsListener != null) {
            Contact contact = getContact(contactId);
            if (contact != null) {
                MUCParticipant participant = toMucParticipant(contact);
                participantsListener.onParticipantChanged(threadID, participant);
            }
        }
    }

    /**
     * Builds the contact-resolution pipeline. Emails from contactIdSubject are buffered into
     * lists, emitted every 15 seconds or as soon as 50 collect, whichever comes first. Empty
     * windows are filtered out and, under backpressure, lists are dropped. On an io thread, each
     * list is looked up as subscriber details by email, turned into contacts by buildContacts and
     * cached by processContactInfos. An error reaching subscribe is only logged, and, as with any
     * Rx stream, it ends the subscription.
     */
    private void setupContactSubscription() {

        //Contact resolution
        contactIdSubject.buffer(15L, TimeUnit.SECONDS, 50)
                .toFlowable(BackpressureStrategy.DROP)
                .filter(list -> list.size() > 0)
                .observeOn(Schedulers.io())
                .flatMap(list -> {
                    Logger2.debug(TAG, "subContactIds size " + list.size());
                    // Duplicates within one batch collapse here, so an email pushed many times
                    // within one window is looked up once.
                    Set<String> requests = new HashSet<>((List) list);
                    // A failed lookup becomes an empty stream, so one bad batch does not end the
                    // subscription and later batches still run.
                    return UcaasManager.getInstance()
                            .fetchSubscriberDetailsObservable(requests, SubscriberDetailsRequest.SearchType.EMAIL)
                            .toFlowable(BackpressureStrategy.DROP)
                            .onErrorResumeNext(Flowable.empty());
                }).observeOn(Schedulers.io())
                .flatMap(this::toContactInfos)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(this::processContactInfos,
                        throwable -> Logger2.debug(TAG, throwable.getMessage() != null ? throwable.getMessage() : ""));
    }

    /**
     * Wraps buildContacts in a Flowable that emits one list of contacts for each response batch
     * and then completes.
     */
    private Flowable<List<Contact2>> toContactInfos(List<SubscriberDetailsResponse> responses) {
        return Flowable.create(e -> buildContacts(responses, e), BackpressureStrategy.DROP);
    }

    /**
     * Starts a directory search for an email unless the email is already known to be missing or
     * its search is still running. The callbacks cache any hits, remember emails with empty
     * results as not found, and clear the pending entry.
     */
    private void searchContactByEmail(String email) {
        if (!notFoundSearches.contains(email) && !pendingSearches.contains(email)) {
            pendingSearches.add(email);
            ContactsManager.getInstance().startSearch(2, email, ContactsManager.getInstance().getSearchTypes(), new ContactListListener() {
                @Override
                public void onContactsReceived(ArrayList<Contact2> searchResult, String searchString,
                        com.belrito.android.xsilibrary.core.DirectoryType directoryType, int availableResults) {
                    verifyFoundContacts(searchResult);
                    if (searchResult == null || searchResult.size() == 0) {
                        Logger2.debug("[ SCF ]", "Contact Not Found onSearchUpdated " + searchString);
                        // The search string is used as the key, so pendingSearches is cleared only
                        // if it equals the email that was added.
                        notFoundSearches.add(searchString);
                    }
                    pendingSearches.remove(searchString);
                }

                @Override
                public void onDirectoriesReceived(ArrayList<Contact2> searchResult,
                        List<com.belrito.android.xsilibrary.core.DirectoryType> searchScope, String searchString) {
                    verifyFoundContacts(searchResult);
                    if (searchResult == null || searchResult.size() == 0) {
                        Logger2.debug("[ SCF ]", "Contact Not Found onSearchCompleted " + searchString);
                        notFoundSearches.add(searchString);
                    }
                    pendingSearches.remove(searchString);
                }

                // Selections only cache what was found; they neither mark the email as not found
                // nor clear the pending entry.
                @Override
                public void onContactsSelected(ArrayList<Contact2> searchResult, String searchString) {
                    verifyFoundContacts(searchResult);
                }

                @Override
                public void onSearchResult(ApiException searchError) {
                }
            }, false, 0);
        }
    }

    /**
     * Turns subscriber-detail responses into contacts. A response whose message is "Not Found" (in
     * any case) and that carries CI details is not converted; its CI email goes to a directory
     * search instead. Every other response becomes a contact, with the CI email and id copied when
     * present. One list, possibly empty, is emitted, and then the stream completes.
     */
    private void buildContacts(List subscriberDetailsResponseList, FlowableEmitter emitter) throws Exception {
        List<Contact2> contactList = new ArrayList<>();
        List<SubscriberDetailsResponse> responseList = subscriberDetailsResponseList;

        for (SubscriberDetailsResponse response : responseList) {

            if (response.getMessage() != null && "Not Found".equalsIgnoreCase(response.getMessage())
                    && response.getCiDetails() != null) {
                Logger2.debug("[ SCF ]", "Contact Not Found on subscriberDetails" + response.getCiDetails().getEmail());
                searchContactByEmail(response.getCiDetails().getEmail());
            } else {
                Contact2 contact2 = new Contact2();
                contact2.setImpId(response.getImpid());
                contact2.setId(response.getBwuserid());
                contact2.setFirstName(response.getFirstname());
                contact2.setLastName(response.getLastname());
                contact2.setEmailAddress(response.getEmailAddress());
                contact2.setExtension(response.getExtension());
                contact2.setNumber(response.getPrimaryphonenumber());
                if (response.getCiDetails() != null) {
                    contact2.setCiDetailEmail(response.getCiDetails().getEmail());
                    contact2.setCiDetailId(response.getCiDetails().getId());
                }

                contactList.add(contact2);
            }
        }

        emitter.onNext(contactList);
        emitter.onComplete();
    }

    /**
     * Caches each contact that has a CI id or a CI email, keyed by the id when present and
     * otherwise by the email. It then asks the chat manager to refresh once per non-empty batch;
     * contacts with neither value are skipped but still count toward triggering that refresh.
     */
    private void processContactInfos(List contactInfos) throws Exception {
        Logger2.debug(TAG, "processed result " + contactInfos.size());
        if (contactInfos.size() > 0) {
            for (final Contact2 contact : (List<Contact2>) contactInfos) {
                if (contact.getCiDetailId() != null || contact.getCiDetailEmail() != null) {
                    ContactsManager.getInstance().cacheContactInfo(contact, contact.getCiDetailId() == null ?
                            contact.getCiDetailEmail() :
                            contact.getCiDetailId());
                }
            }
            scfManager.notifyChanged();
        }
    }

    /**
     * Builds a participant from a chat contact using only the database lookup, not the contacts
     * cache or the batched email lookup. A cached contact gives the database display name and the
     * local contact id as nickname; otherwise the chat's display name and email are used.
     */
    private MUCParticipant toMucParticipant(Contact contact) {
        org.belrito.iris.datamodel.db.Contact2 cacheContact = findContactById(contact.getContactId());

        MUCParticipant participant = new MUCParticipant();
        participant.setPhoneId(contact.getContactId());
        if (cacheContact != null) {
            participant.setFirstName(Utils.getContactDisplayNameFromDb(cacheContact, true));
            participant.setNickname(cacheContact.getContactId());
        } else {
            participant.setFirstName(contact.getDisplayName());
            participant.setNickname(contact.getEmail());
        }

        return participant;
    }

    /**
     * Posts or cancels the chat notification for the newest unread row. A count of 0 cancels the
     * notifications of visible conversations and returns. Otherwise it builds a notification that
     * opens HomeScreenActivity on the row's thread. queued selects the silent channel and skips
     * the sound, and count becomes the notification number.
     */
    private void showNotification(MessageBean lastBean, boolean queued, int count) {
        IrisApp app = (IrisApp) context;
        NotificationManager mNotificationManager = app.getNotificationManager();

        if (count == 0) {
            Logger2.debug("SCF_NOTIFICATION", "canceling notification");
            cancelNotifications();
            return;
        }

        Logger2.debug("SCF_NOTIFICATION", "updating notification");

        Intent intent = new Intent(context, HomeScreenActivity.class);
        intent.putExtra("threadId", lastBean.getWindowId());
        if (lastBean.getType() != null) {
            intent.putExtra("launch-type", lastBean.getType());
        }
        intent.putExtra("launch-action", "message");

        // A random request code keeps each PendingIntent distinct. Android treats intents that
        // differ only in extras as the same PendingIntent, so FLAG_UPDATE_CURRENT would otherwise
        // overwrite an earlier notification's threadId.
        SecureRandom random = new SecureRandom();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, random.nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String event = lastBean.getBody();

        // Before API 21, the launcher icon replaces the logo and no accent colour is set.
        boolean verApi21 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, queued ? "CHAT_NOTIFICATIONS_SILENT" : "CHAT_NOTIFICATIONS_SOUND");
        String from;
        // The sender is looked up by impId; an unknown sender is shown as the raw from value.
        org.belrito.iris.datamodel.db.Contact2 cacheContact = ContactsManager.getInstance().getContactByImpId(lastBean.getFrom());
        if (cacheContact != null) {
            from = Utils.getContactDisplayNameSimple(cacheContact);
        } else {
            from = lastBean.getFrom();
        }

        // Group rows use the conversation title, or a generic title when it is empty, with a body
        // that combines sender and text. One-to-one rows use the sender as title and the text as
        // body.
        if (lastBean.getType().equalsIgnoreCase("groupchat")) {
            ConversationTracker chat = ScfModuleManager.getInstance().getChat(lastBean.getWindowId());
            String subject = getInstance().getConversationTitle(chat);
            builder.setContentTitle(TextUtils.isEmpty(subject) ? context.getString(R.string.notification_new_message) : subject);
            builder.setContentText(String.format(context.getString(R.string.group_msg_body), from, EmojiReplacer.replaceEmoticons(lastBean.getBody())));
        } else {
            builder.setContentTitle(TextUtils.isEmpty(from) ? context.getString(R.string.notification_new_message) : from);
            builder.setContentText(EmojiReplacer.replaceEmoticons(lastBean.getBody()));
        }

        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setLights(Color.WHITE, 500, 500);

        if (verApi21) {
            builder.setColor(DynamicBranding.getBrandedColor(context, R.color.PrimaryBackground));
            builder.setSmallIcon(R.drawable.ic_logo);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        Notification notification = builder.build();
        notification.number = count;

        if (!queued) {

            // A sound is looked up in res/raw under the lowercased conversation type; for example,
            // type groupchat looks for raw/groupchat. When getIdentifier returns 0, the default
            // sound is used instead.
            String soundName = lastBean.getType() == null ? null : lastBean.getType().toLowerCase();

            if (soundName != null) {
                String packageName = context.getPackageName();
                int id = context.getResources().getIdentifier(soundName, "raw", packageName);
                if (id != 0) {
                    notification.sound = Uri.parse("android.resource://" + packageName + "/" + id);
                } else {
                    soundName = null;
                }
            }

            if (soundName == null) {
                notification.defaults |= Notification.DEFAULT_SOUND;
            }
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        dismissThreadNotifications(lastBean.getWindowId());

        // The notification is tagged with the window id under the shared id 15001, so each
        // conversation keeps at most one notification and a new post replaces that conversation's
        // previous one.
        mNotificationManager.notify(lastBean.getWindowId(), 15001, notification);
    }

    /**
     * Builds a row for every conversation that has contacts and counts unread, hidden and audible
     * ones, then decides whether to notify. New messages are marked read along the way, so calling
     * this has effects beyond returning the list.
     */
    private ArrayList<MessageBean> getScfConversations() {
        // An unready client gives null rather than an empty list; mergeMessages treats that as
        // having no chat rows.
        if (!isClientReady()) {
            Logger2.debug("[scf] ConversationUpdate", "spark client not initialized");
            return null;
        }
        MessageBean lastBean = null;
        long updatedTs = 0;
        int audibleCount = 0;
        int unreadCount = 0;
        int hiddenCount = 0;
        ArrayList<MessageBean> beans = new ArrayList<MessageBean>();
        ArrayList<ConversationTracker> scfList = scfManager.getChatBeans();
        for (ConversationTracker tracker : scfList) {
            // Stops early if release cleared the singleton during the loop.
            if (sInstance != null) {

                // Conversations with no contacts produce no row.
                if (tracker.getConversation().getContactList().isEmpty()) {
                    continue;
                }

                MessageBean bean = toMessageBean(tracker);
                if (!TextUtils.isEmpty(bean.getWindowId())) {
                    // Checks the message at index unread total minus one. If it has type 1 and is
                    // newer than the row, both row timestamps move forward to its sent time.
                    // Totals below 2 skip this check.
                    int next = ChatManager.getInstance().getUnreadTotal(bean.getWindowId()) - 1;
                    if (next > 0) {
                        Message message = ChatManager.getInstance().getMessageAt(bean.getWindowId(), next);
                        if (message != null && message.getType() == 1 &&
                                message.getSentTime() != null &&
                                message.getSentTime().getTime() > bean.getTimeStamp()) {
                            bean.setCreatedTs(message.getSentTime().getTime());
                            bean.setUpdatedTs(message.getSentTime().getTime());
                        }
                    }
                }

                if (TextUtils.isEmpty(bean.getBody()) && !TextUtils.isEmpty(bean.getWindowId())) {
                    // When the row body is empty, walks back from index total minus two down to
                    // index 1 for the first message that has text or attachments, makes it the
                    // tracker's last message and rebuilds the row. For example, a total of 5
                    // checks indices 3, 2 and 1.
                    final int startIndex = ChatManager.getInstance().getUnreadTotal(bean.getWindowId()) - 2;
                    for (int i = startIndex; i > 0; i--) {
                        Message message = ChatManager.getInstance().getMessageAt(bean.getWindowId(), i);
                        if (message != null &&
                                (!TextUtils.isEmpty(MessageTextFormatter.getMessageDescription(message, context))
                                        || (message.getAttachments() != null && message.getAttachments().size() > 0))) {
                            tracker.setLastMessage(message);
                            bean = toMessageBean(tracker);
                            break;
                        }
                    }
                }

                // Every chat row gets view type 1, which mergeMessages sorts after type-2 rows.
                bean.setMessageViewType(1);
                beans.add(bean);
                // Hidden unread rows stay in the list, but they are left out of the notification
                // count and out of the choice of lastBean.
                if (tracker.isUnread() && tracker.getLastMessage() != null) {
                    unreadCount++;
                    if (shouldSkipNotification(tracker.getConversation().getConversationId(), tracker.getLastMessage().getMessageText())) {
                        hiddenCount++;
                        continue;
                    }
                    // lastBean becomes the unread, non-hidden row with the latest created
                    // timestamp, and updatedTs keeps that time for the chat manager's notify
                    // decision.
                    if (lastBean == null || lastBean.getCreatedTs() < bean.getCreatedTs()) {
                        lastBean = bean;
                        updatedTs = lastBean.getCreatedTs();
                    }
                    // Only new type-1 messages make the alert audible, but every new message of
                    // any type is marked read here.
                    if (tracker.isNewMessage(context)) {
                        boolean isChat = tracker.getLastMessage().getType() == 1;
                        if (isChat) {
                            audibleCount++;
                        }
                        tracker.markAsRead();
                    }
                }

            } else {
                break;
            }
        }
        // Posts a notification when the chat manager says the unread rows warrant one or when any
        // audible message arrived. It is silent unless audible, and its count excludes hidden
        // rows. Example: 4 unread, 1 hidden and 1 audible give a sounding notification with count
        // 3.
        if (!scfList.isEmpty()) {
            boolean audibleAlert = audibleCount > 0;
            boolean shouldAudibly = scfManager.shouldNotifyUnread(context, unreadCount, updatedTs);
            if (shouldAudibly || audibleAlert) {
                showNotification(lastBean, !audibleAlert, unreadCount - hiddenCount);
            }
        }
        Logger2.debug("[scf]", "getSCFConversations: " + beans.size());
        return beans;
    }

    /**
     * Cancels notification 15001 for each conversation tag that the chat manager reports as
     * visible.
     */
    private void cancelNotifications() {
        Set<String> chats = scfManager.getVisibleContacts(context);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String chat : chats) {
            manager.cancel(chat, 15001);
        }
    }

    /**
     * Caches directory hits that carry a CI id, keyed by that id. Any non-null list, even an empty
     * one, then triggers a chat manager refresh; a null list does nothing.
     */
    private void verifyFoundContacts(ArrayList<Contact2> filtereditems) {
        if (filtereditems != null) {
            for (final Contact2 contact : filtereditems) {
                if (contact != null && contact.getCiDetailId() != null) {
                    Logger2.debug("[ SCF ]", "Contact Found verifyCIFound " + contact.getCiDetailEmail());
                    ContactsManager.getInstance().cacheContactInfo(contact, contact.getCiDetailId());
                }
            }
            scfManager.notifyChanged();
        }
    }

    /**
     * Turns search hits into rows. Each hit's conversation is found by item id, then by secondary
     * id, and hits matching no conversation are skipped. The matched message is looked up the same
     * way. If neither id matches a message, the row uses the no-message defaults of toMessageBean.
     */
    private ArrayList<MessageBean> toMessageBeans(SearchResult[] searchResults) {
        ArrayList<MessageBean> beans = new ArrayList<MessageBean>();
        for (SearchResult result : searchResults) {
            ConversationTracker tracker = getChat(result.getItemId());
            if (tracker == null) {
                tracker = getChat(result.getSecondaryId());
            }
            if (tracker != null) {
                // A throwaway tracker lets the row show the matched message without replacing the
                // real tracker's last message; it copies the real tracker's read state.
                ConversationTracker searchOnlyTracker = new ConversationTracker();
                searchOnlyTracker.setConversation(tracker.getConversation());
                searchOnlyTracker.setRead(!tracker.isUnread());
                Message lastMessage = findMessage(tracker.getConversation().getConversationId(), result.getItemId());
                if (lastMessage == null) {
                    lastMessage = findMessage(tracker.getConversation().getConversationId(), result.getSecondaryId());
                }
                if (lastMessage != null) {
                    searchOnlyTracker.setLastMessage(lastMessage);
                }

                MessageBean searchBean = toMessageBean(searchOnlyTracker);
                beans.add(searchBean);
            }
        }
        return beans;
    }

    private Message findMessage(String threadID, String messageID) {
        return scfManager.getMessage(threadID, messageID);
    }

    /**
     * Decides whether an unread conversation is left out of the notification. A body counts as a
     * mention when it contains the mention marker and either the user's object-id attribute or the
     * group-mention attribute. With a count of 0, the session count decides: a mention is skipped
     * only at session count 2, and any other body whenever the session count is non-zero. With a
     * non-zero count, a mention is skipped only when the count is 3, and a plain body unless the
     * count is 1. Example: count 1 without a mention gives false, so it is notified.
     */
    private boolean shouldSkipNotification(String sessionId, String body) {
        boolean isContainsMynchionValue = false;
        if (body != null && body.contains("spark-mention")
                && (body.contains(HtmlSpanFormatter.objectIdAttribute(getCurrentUserId())) || (body.contains(HtmlSpanFormatter.groupTypeAttribute(GroupMentionSpan.mentionType))))) {
            isContainsMynchionValue = true;
        }
        int count = scfManager.getUnreadCount(sessionId);
        if (count == 0) {
            if (isContainsMynchionValue) {
                return scfManager.getSessionCount() == 2 ? true : false;
            } else {
                return scfManager.getSessionCount() != 0 ? true : false;
            }

        } else if (isContainsMynchionValue) {
            return count == 3 ? true : false;
        } else {
            return count != 1 ? true : false;
        }
    }

}
