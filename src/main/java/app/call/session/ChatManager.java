/*
 * Keeps an in-memory list of conversation trackers, one per conversation id, in step with the
 * messaging client, and exposes chat, presence, avatar, file-transfer and sign-in operations to
 * the UI. signIn starts the client and a fast sign-in, falls back to a refresh-token login, and
 * reports the outcome through the LifecycleListener callbacks: onStop on success, onStart on
 * failure. After success this manager registers itself as the client's delegate, and each client
 * event (conversations changed, messages arrived, downloads progressing) rebuilds or updates
 * trackers and then calls notifyChanged or notifyConversationChanged. init must run before any
 * other call, since it creates the client wrapper and stores the UI callbacks that most methods
 * use without a null check.
 */
package app.call.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrito.android.common.giphy.GiphyApi;
import com.belrito.android.common.giphy.GiphyHelper;
import com.cisco.uc.Contact;
import com.cisco.uc.Conversation;
import com.cisco.uc.ConversationManager;
import com.cisco.uc.Image;
import com.cisco.uc.ImageManager;
import com.cisco.uc.Message;
import com.cisco.uc.MessagesManager;
import com.cisco.uc.Presence;
import com.cisco.uc.PresenceManager;
import com.cisco.uc.SearchHelper;
import com.cisco.uc.SearchResult;
import com.cisco.uc.SendFile;
import com.cisco.uc.SparkClient;
import com.cisco.uc.impl.SparkClientContext;

import app.conversation.ui.ConversationDialog;
import app.conversation.ui.ConversationFragment;
import app.conversation.ui.RecordingModeDialog;
import app.log.Logger2;
import app.spark.client.SparkClientWrapper;
import app.theme.ThemeColors2;
import app.ui.StringIds2;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Process-wide singleton that is both the facade the UI calls and the delegate the client calls
 * back. Client events can arrive on other threads, which is why the tracker map is locked in
 * several places and why pending push payloads use a concurrent queue.
 */
public class ChatManager implements LifecycleListener, MessagesManager.MessagesManagerDelegate, SparkClient.SparkClientDelegate, ConversationManager.ConversationManagerDelegate, ImageManager.ImageManagerDelegate {
    private static final ChatManager INSTANCE = new ChatManager();
    /**
     * Maps conversation id to its tracker. Package-private, so other classes in this package can
     * reach it; refreshConversation, refreshConversations, deleteConversation, getChatBean and
     * getChatBeans lock on it before touching it.
     */
    final HashMap<String, ConversationTracker> chatBeans = new HashMap<>();
    /**
     * File-transfer state keyed by conversation id, message id and attachment index joined with no
     * separator, e.g. "c1" + "m2" + 0 gives "c1m20". Uploads and downloads share this map and this
     * key format.
     */
    private final HashMap<String, FileTransferState> downloads = new HashMap<>();
    private MessagingView callbacks;
    private ThemeColors2 avatarCache;
    private GiphyApi giphyBrowser;
    private GiphyHelper giphyCatalog;
    private SparkClientWrapper sparkClient;
    /**
     * Non-null only while a sign-in is in progress; signIn returns early while it is set, and
     * every success or failure path clears it.
     */
    private LifecycleListener sessionListener;
    private String downloadFolder = null;
    private String fileProviderAuthority;
    private SearchThread searchThread;
    private ConversationCallbacks conversationUpdateListener;
    /**
     * Push payloads that arrived before the client was created, each carrying its message id under
     * the "REMOTE_MESSAGE_ID_LOCAL" key; onSignedIn drains it in arrival order.
     */
    private Queue<HashMap<String, String>> pendingMessages = new ConcurrentLinkedQueue<>();
    /**
     * Holds only 5 or 7: 5 at start and at each fresh sign-in, 7 after onSignedIn;
     * onNetworkStatusChanged ignores any other value.
     */
    private int networkState = 5;
    private boolean presenceEnabled = true;
    /**
     * Listeners added and removed by the UI; every presence update from presenceListener goes to
     * each of them in insertion order.
     */
    private ArrayList<PresenceManager.PresenceNotification> presenceListeners = new ArrayList<>();
    /**
     * Presence subscription that fans updates out to presenceListeners; onSignedIn subscribes the
     * user's own contact id here, and reset stops its refresh timer.
     */
    private PresenceSubscription presenceListener = new PresenceSubscription() {
        // Forwards the same Presence object to every registered listener; with no listeners the
        // update is dropped.
        @Override
        public void onPresenceChanged(Presence newPresence) {
            for (Iterator<PresenceManager.PresenceNotification> i = presenceListeners.iterator(); i.hasNext(); ) {
                PresenceManager.PresenceNotification listener = i.next();
                listener.onPresenceUpdated(newPresence);
            }
        }

        // Left empty, so refresh notifications from the subscription have no effect here.
        @Override
        public void onRefreshDue() {
        }
    };

    /**
     * Bundles the first message text, the caller's callback and this manager into one
     * ConversationCreateHandler, so the three create methods share a single completion path.
     */
    @NonNull
    private ConversationManager.ConversationCreate wrapCreateCallback(final String sendMessage, final ConversationManager.ConversationCreate callback) {
        return new ConversationCreateHandler(this, sendMessage, callback);
    }

    /**
     * Starts two searches with the same text, a limit of 10 and one shared completion listener,
     * and returns both search ids in start order so SearchThread.cancel can stop them. The
     * listener keeps the original query text so results can be matched to what was typed.
     */
    private ArrayList<String> searchAll(String queryText) {
        SearchHelper helper = sparkClient.getSearchHelper();
        ArrayList<String> searchIds = new ArrayList<>();
        SearchHelper.SearchComplete listener = (search_id, searchResults, isFinished, hasMore) -> onSearchResults(queryText, search_id, searchResults, isFinished, hasMore);
        searchIds.add(helper.search(2, queryText, 10, true, listener, null));
        searchIds.add(helper.search(1, queryText, 10, true, listener, null));
        return searchIds;
    }

    /**
     * Sends the text with an empty attachment array. On success it reuses or creates the tracker,
     * sets the conversation and its last message, stores it, and only then calls the callback and
     * notifyChanged, so the callback sees the tracker already in the map.
     */
    final void sendInitialMessage(final Conversation conversation, final String sendMessage, final ConversationManager.ConversationCreate callback) {
        sparkClient.sendMessage(conversation.getConversationId(), sendMessage, new SendFile[0], new MessagesManager.SendMessageComplete() {
            @Override
            public void onSuccess(String s) {
                ConversationTracker chatBean = chatBeans.get(conversation.getConversationId());
                if (chatBean == null) {
                    chatBean = new ConversationTracker();
                }
                chatBean.setConversation(conversation);
                chatBean.setLastMessage(sparkClient.getLastMessage2(conversation.getConversationId()));
                chatBeans.put(conversation.getConversationId(), chatBean);
                callback.onSuccess(conversation);
                Logger2.debug("[scf] ConversationUpdate", "sendInitialMessage");
                notifyChanged();
            }

            // The tracker map is left untouched here; the callback and notifyChanged are still
            // called.
            @Override
            public void onFailed(int i) {
                callback.onSuccess(conversation);
                Logger2.debug("[scf] ConversationUpdate", "sendInitialMessage");
                notifyChanged();
            }
        });
    }

    public static ChatManager getInstance() {
        return INSTANCE;
    }

    /**
     * Prefers the name the UI resolves from contact id and email; an empty or null result falls
     * back to the client's own display name for the contact.
     */
    private String getContactDisplayName(Contact contact) {
        String name = getInstance().getDisplayName(contact.getContactId(), contact.getEmail());
        if (TextUtils.isEmpty(name)) {
            return contact.getDisplayName();
        }
        return name;
    }

    /**
     * Updates only a tracker that already exists and whose conversation the client still knows,
     * refreshing conversation, last message and read state under the map lock.
     * notifyConversationChanged runs even when nothing changed, so an open conversation screen
     * still redraws.
     */
    private void refreshConversation(final String conversationId) {
        synchronized (chatBeans) {
            ConversationTracker chatBean = chatBeans.get(conversationId);
            Conversation conversation = sparkClient.getConversationById(conversationId);
            if (chatBean != null && conversation != null) {
                chatBean.setConversation(conversation);
                chatBean.updateLastMessage(sparkClient.getLastMessage2(conversationId));
                chatBean.setRead(conversation.getIsRead());
                notifyChanged();
            }
        }
        notifyConversationChanged(conversationId);
    }

    /**
     * Rebuilds the map from the client's full conversation list, skipping ephemeral ones. Existing
     * trackers get new read state and conversation quietly; notifyChanged fires only when at least
     * one new tracker was created, so a list of three already-known conversations triggers no
     * notification.
     */
    private void refreshConversations() {
        if (!isClientReady()) {
            Logger2.debug("[scf] ConversationUpdate", "spark client not initialized");
            return;
        }
        Conversation[] conversations = sparkClient.getConversations();
        boolean update = false;
        synchronized (chatBeans) {
            for (Conversation conversation : conversations) {
                if (!conversation.getIsEphemeral()) {
                    ConversationTracker chatBean = chatBeans.get(conversation.getConversationId());
                    if (chatBean == null) {
                        update = true;
                        chatBean = new ConversationTracker();
                        // The last message is loaded only for a new tracker; for known
                        // conversations refreshConversation keeps it current instead.
                        chatBean.setLastMessage(sparkClient.getLastMessage2(conversation.getConversationId()));
                    }
                    chatBean.setRead(conversation.getIsRead());
                    chatBean.setConversation(conversation);
                    chatBeans.put(conversation.getConversationId(), chatBean);
                    Logger2.debug("[scf] ConversationUpdate", "updateConversation");
                }
            }
        }
        if (update) {
            Logger2.debug("[scf] ConversationUpdate", "updateConversations");
            notifyChanged();
        }
    }

    /**
     * Makes sure a tracker exists, notifying once when it had to be created, and then asks the
     * client for older messages; the fetched messages arrive later through the delegate callbacks.
     */
    private void refreshMessagesForConversation(final Conversation c) {
        ConversationTracker chatBean = chatBeans.get(c.getConversationId());
        if (chatBean == null) {
            chatBean = new ConversationTracker();
            chatBean.setConversation(c);
            chatBean.setLastMessage(sparkClient.getLastMessage2(c.getConversationId()));
            chatBeans.put(c.getConversationId(), chatBean);
            notifyChanged();
            Logger2.debug("[scf] ConversationUpdate", "updateMessagesForConversation");
        }
        sparkClient.fetchOlderMessages(c.getConversationId());
    }

    /**
     * Fast sign-in result: success goes straight to the success path; failure retries with the
     * refresh token when one is given; without a token it reports failure to the session listener
     * and clears it so a later signIn is accepted.
     */
    private void handleSignInResult(final String refreshToken, final String selfContactId, boolean signedIn) {
        if (signedIn) {
            onStop();
        } else if (!TextUtils.isEmpty(refreshToken)) {
            sparkClient.authorizeWithRefreshToken2(refreshToken, selfContactId, signedIn1 -> handleReAuthResult(signedIn1));
        } else {
            sessionListener.onStart();
            sessionListener = null;
        }
    }

    /**
     * Result of the refresh-token login: success goes to the success path (onStop), failure to the
     * failure path (onStart).
     */
    private void handleReAuthResult(boolean signedIn1) {
        if (signedIn1) {
            onStop();
        } else {
            onStart();
        }
    }

    private void onSearchResults(final String queryText, final String search_id, final SearchResult[] searchResults, final boolean isFinished, final boolean hasMore) {
        callbacks.showSearchResults(queryText, searchResults);
    }

    /**
     * Looks up the contact for its email, using an empty email when the contact is unknown. The
     * callbacks field is read once into a local so a concurrent change cannot slip in between the
     * null check and the call.
     */
    private void bindAvatar(final ImageView target, final String tempAvatar, final Bitmap currentBitmap, final String contactId, final boolean isGroup) {
        Contact contact = getContact(contactId);
        String email = contact != null ? contact.getEmail() : "";
        MessagingView callback = callbacks;
        if (callback != null) {
            callback.bindAvatar(target, tempAvatar, currentBitmap, contactId, email, isGroup);
        }
    }

    /**
     * Only the screen currently showing this conversation is told; updates for other ids are
     * dropped. conversationId must not be null.
     */
    public void notifyConversationChanged(String conversationId) {
        if (conversationUpdateListener != null && conversationId.equals(conversationUpdateListener.getConversationId())) {
            conversationUpdateListener.onConversationChanged();
        }
    }

    private Bitmap getAvatar(String contactId) {
        return callbacks.loadAvatar(contactId);
    }

    public void renameConversation(String conversationId, String newTitle) {
        sparkClient.renameConversation2(conversationId, newTitle);
    }

    public boolean isConversationPresent(String c) {
        return sparkClient.isConversationFavorite(c);
    }

    public void clearListener() {
        sessionListener = null;
    }

    /**
     * Returns null until the client has been created, so callers can run before sign-in finishes.
     */
    public Date getLastActivity(String c) {
        if (sparkClient == null || !sparkClient.isClientCreated()) {
            return null;
        }
        return sparkClient.getConversationLastSeen2(c);
    }

    /**
     * Replaces any earlier state stored under the same joined key.
     */
    public void putDownload(String conversationId, String messageId, int i, FileTransferState state) {
        String key = conversationId + messageId + i;
        downloads.put(key, state);
    }

    public int getUnreadCount(String conversationId) {
        return sparkClient.getConversationNotifications(conversationId);
    }

    public String getDisplayName(String contactId, String email) {
        return callbacks.resolveDisplayName(contactId, email);
    }

    /**
     * Replaces any running search: the previous SearchThread is cancelled before the new one
     * starts, so only the latest query sends requests. Does nothing before authorization.
     */
    public void startSearch(String query) {
        if (sparkClient != null && sparkClient.isAuthorized2()) {
            if (searchThread != null) {
                searchThread.cancel();
            }
            searchThread = new SearchThread(query);
            searchThread.start();
        }
    }

    public String getDownloadFolder() {
        return downloadFolder;
    }

    public String getFileProviderAuthority() {
        return fileProviderAuthority;
    }

    /**
     * On success, creates and stores a tracker only if the conversation had none; an existing
     * tracker is updated later by the client's onMessageSent callback. Failures are ignored here.
     */
    public void sendMessage(final Conversation conversation, final String message, final SendFile[] files) {
        sparkClient.sendMessage(conversation.getConversationId(), message, files, new MessagesManager.SendMessageComplete() {
            @Override
            public void onSuccess(String s) {
                ConversationTracker chatBean = chatBeans.get(conversation.getConversationId());
                if (chatBean == null) {
                    chatBean = new ConversationTracker();
                    chatBean.setConversation(conversation);
                    chatBean.setLastMessage(sparkClient.getLastMessage2(conversation.getConversationId()));
                    chatBeans.put(conversation.getConversationId(), chatBean);
                    Logger2.debug("[scf] ConversationUpdate", "sendMessage");
                    notifyChanged();
                }
            }

            @Override
            public void onFailed(int i) {

            }
        });
    }

    public GiphyApi getGiphyBrowser() {
        return giphyBrowser;
    }

    public void setConversationSettings(String conversationId, int settings) {
        sparkClient.setConversationNotifications(conversationId, settings);
    }

    public GiphyHelper getGiphyCatalog() {
        return giphyCatalog;
    }

    public void setConversationUpdateListener(ConversationCallbacks conversationUpdateListener) {
        this.conversationUpdateListener = conversationUpdateListener;
    }

    public int getSessionCount() {
        return sparkClient.getGlobalNotifications();
    }

    public void setSettings(int settings) {
        sparkClient.setGlobalNotifications(settings);
    }

    /**
     * Sends the presence value with a fixed first argument of 4 and no extra text.
     */
    public void setPresence(int presenceEnum, PresenceManager.SetPresenceCallback cb) {
        sparkClient.setPresence2(4, presenceEnum, null, cb);
    }

    public Message getMessageAt(String conv_id, int pos) {
        return sparkClient.getMessageAt2(conv_id, pos);
    }

    public void showConversationThread(Context context, String convId) {
        NotificationPrefs.addNotifiedThread(context, convId);
    }

    public Image getAttachmentImage(String conversationId, String messageId, int attachmentIndex) {
        return sparkClient.getAttachmentImage(conversationId, messageId, attachmentIndex);
    }

    public boolean shouldNotifyUnread(Context context, int count, long last) {
        return NotificationPrefs.shouldUpdateNotification(context, count, last);
    }

    public int getUnreadTotal(final String conversationId) {
        return sparkClient.getMessagesCount2(conversationId);
    }

    public Fragment createChatFragment() {
        return new ConversationFragment();
    }

    public boolean isChatFragment(Fragment fragment) {
        return fragment instanceof ConversationFragment;
    }

    /** Points a conversation fragment at the conversation it shows. */
    public void showVisibleFragment(Fragment fragment, String conversationId) {
        Bundle args = new Bundle();
        args.putString("conversation_id", conversationId);
        fragment.setArguments(args);
    }

    /**
     * Returns an empty, new list rather than null when the client does not know the conversation.
     */
    public List<Contact> getModerators(String conversationId) {
        Conversation c = sparkClient.getConversationById(conversationId);
        if (c != null)
            return c.getModeratorList();
        return new ArrayList<>();
    }

    /**
     * Does nothing without a FragmentManager, so callers need not check whether the screen is
     * still attached.
     */
    public void showConversationDialog(String conversationId, FragmentManager fm) {
        if (fm == null) {
            return;
        }
        DialogFragment df = RecordingModeDialog.newInstance(conversationId);
        df.setStyle(DialogFragment.STYLE_NORMAL, StringIds2.appName);
        df.show(fm, RecordingModeDialog.TAG);
    }

    public void showParticipantsDialog(String conversationId, FragmentManager fm) {
        if (fm == null) {
            return;
        }
        DialogFragment df = ConversationDialog.newInstance(conversationId);
        df.setStyle(DialogFragment.STYLE_NORMAL, StringIds2.appName);
        df.show(fm, ConversationDialog.TAG);
    }

    public int getChatCount(Context context) {
        return NotificationPrefs.getUnreadCount(context);
    }

    String subscribePresence(List<String> bareJids, PresenceManager.PresenceNotification listener) {
        return sparkClient.startWatchingPresence(bareJids, listener);
    }

    /**
     * Returns an empty id until the client has been created.
     */
    public String getSelfContactId() {
        if (isClientReady()) {
            return sparkClient.getSelfContactId();
        }
        return "";
    }

    void unwatchPresence(String id) {
        sparkClient.stopWatchingPresence(id);
    }

    public String getSelfEmail() {
        return sparkClient.getSelfEmail();
    }

    public void stopTyping(final String conversationId) {
        sparkClient.toggleConversationFavorite2(conversationId);
    }

    /**
     * Returns null until the client exists; otherwise the client's cached presence, with no
     * network request started here.
     */
    public Presence getPresence(String contactId) {
        if (sparkClient.isClientCreated()) {
            return sparkClient.getCachedPresence2(contactId);
        }
        return null;
    }

    public void deleteMessage(String conversationId, String messageId) {
        sparkClient.toggleMessageFlag2(conversationId, messageId);
    }

    public Message getMessage(final String conversationId, final String messageId) {
        return sparkClient.getRealTimeMessage2(conversationId, messageId);
    }

    /**
     * Asks the client for a refreshed avatar image; returns null before the client exists or when
     * it has no image.
     */
    public Bitmap getContactAvatar(String contactId) {
        if (sparkClient == null || !sparkClient.isClientCreated()) {
            return null;
        }
        Image img = sparkClient.getAvatarRefreshed(contactId);
        if (img != null) {
            return img.getImage();
        }
        return null;
    }

    /**
     * Created lazily when init was given null.
     */
    public ThemeColors2 getAvatarCache() {
        if (avatarCache == null) {
            avatarCache = new ThemeColors2();
        }
        return avatarCache;
    }

    public int getNetworkState() {
        return networkState;
    }

    public CallFeatureFlags getContactInfo(Contact contact) {
        return callbacks.findContact(contact.getContactId(), contact.getEmail());
    }

    /**
     * Runs the tracker creation and history fetch on a new thread for each call, so the caller
     * does not block on the client.
     */
    public void refreshConversationAsync(final Conversation c) {
        new Thread() {
            @Override
            public void run() {
                refreshMessagesForConversation(c);
            }
        }.start();
    }

    public Set<String> getVisibleContacts(Context context) {
        return NotificationPrefs.getNotifiedThreads(context);
    }

    /**
     * Passes power state 0 when the app goes to the background and 1 when it returns.
     */
    public void setBackground(boolean background) {
        if (background) {
            sparkClient.updatePowerState(0);
        } else {
            sparkClient.updatePowerState(1);
        }
    }

    public void uploadAvatar(Bitmap local, ImageManager.UploadAvatarProgress callback) {
        sparkClient.uploadAvatar2(local, callback);
    }

    /**
     * Failure path of sign-in. If the client turns out to be authorized anyway it switches to the
     * success path; otherwise it tells the session listener, then clears it, the open-conversation
     * listener and all trackers.
     */
    @Override
    public void onStart() {
        if (sparkClient.isAuthorized2()) {
            onStop();
        } else {
            if (sessionListener != null) {
                sessionListener.onStart();
            }
            sessionListener = null;
            conversationUpdateListener = null;
            chatBeans.clear();
        }
    }

    /**
     * With a client the payload is handled at once and its result returned. Otherwise the payload
     * itself is changed to carry the message id, queued for onSignedIn, and false is returned.
     */
    public boolean sendOrQueueMessage(HashMap<String, String> payload, String remoteMessageId) {
        if (sparkClient.isClientCreated()) {
            return sparkClient.handlePushNotification(payload, remoteMessageId);
        } else {
            payload.put("REMOTE_MESSAGE_ID_LOCAL", remoteMessageId);
            pendingMessages.add(payload);
            return false;
        }
    }

    /**
     * Success path of sign-in: registers this manager for message, conversation and image events
     * before refreshConversations, so no update is lost between the initial load and later events.
     * Clearing sessionListener afterwards allows a new signIn.
     */
    @Override
    public void onStop() {
        sparkClient.setMessagesDelegate(this);
        sparkClient.setConversationDelegate(this);
        sparkClient.setImageDelegate(this);
        // Messages in the UI are cleared when the user's own avatar cannot be loaded.
        if (getContactAvatar(getSelfContactId()) == null) {
            callbacks.clearMessages();
        }
        refreshConversations();
        if (sessionListener != null) {
            sessionListener.onStop();
        }
        sessionListener = null;
    }

    @Override
    public void onThumbnailPreviewChanged(String conversationID, String messageID, int index, int status, Image img, boolean isThumbnail) {
    }

    /**
     * True when any participant of a tracked conversation is marked external; false for unknown
     * ids or a tracker without a conversation.
     */
    public boolean hasExternalContact(String conversationId) {
        ConversationTracker chatBean = getChatBean(conversationId);
        if (chatBean != null && chatBean.getConversation() != null) {
            for (Contact contact : chatBean.getConversation().getContactList()) {
                if (contact.getIsExternal()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Must run first: stores the UI callbacks and creates a fresh client wrapper. The download
     * folder gets a "Downloads" subfolder, e.g. "/files" becomes "/files/Downloads" on Android.
     */
    public void init(MessagingView callbacks, String downloadFolder, String fileProviderAuthority, ThemeColors2 identifier) {
        this.callbacks = callbacks;
        this.downloadFolder = downloadFolder + File.separator + "Downloads";
        this.fileProviderAuthority = fileProviderAuthority;
        this.avatarCache = identifier;
        sparkClient = new SparkClientWrapper();
    }

    public boolean isDialingEnabled() {
        return callbacks.isActive();
    }

    public boolean isClientReady() {
        return sparkClient.isClientCreated();
    }

    public boolean isCallingEnabled() {
        return callbacks.isVisible();
    }

    public boolean isPresenceEnabled() {
        return presenceEnabled;
    }

    public void addPresenceListener(PresenceManager.PresenceNotification listener) {
        presenceListeners.add(listener);
    }

    public void addParticipant(String conversationId, String participant, final ConversationManager.GenericCallbackWithError callback) {
        sparkClient.addParticipant2(conversationId, participant, callback);
    }

    /**
     * Synchronized so two sign-ins cannot both start. The presence flag is saved before the early
     * return, so it changes even when a sign-in is already in progress, in which case the new
     * listener is never called.
     */
    public synchronized void signIn(Context context, SparkClientContext clientContext, final String refreshToken, final String selfId, LifecycleListener listener, boolean presence) {
        presenceEnabled = presence;
        if (sessionListener != null) {
            return;
        }
        // Already authorized: the listener gets the success call at once and the post-sign-in work
        // runs without reconnecting.
        if (sparkClient.isAuthorized2()) {
            listener.onStop();
            onSignedIn();
        } else {
            // Fresh start: old trackers are dropped, the client is connected and gets its delegate
            // before the fast sign-in begins, and the listener is stored so the result callbacks
            // can reach it.
            chatBeans.clear();
            sparkClient.connect(context, clientContext);
            sparkClient.setSparkClientDelegate(this);
            networkState = 5;
            sessionListener = listener;
            sparkClient.tryFastSignIn2(signedIn -> handleSignInResult(refreshToken, selfId, signedIn));
        }
    }

    /**
     * An empty id array is reported through onError(-1) without calling the client.
     */
    public void createConversation(String name, String[] ids, String sendMessage, ConversationManager.ConversationCreate callback) {
        if (ids.length < 1) {
            callback.onError(-1);
        } else {
            sparkClient.getGroupConversation2(name, ids, true, wrapCreateCallback(sendMessage, callback));
        }
    }

    /**
     * The tracker is removed before leaving, so the notifyChanged that follows already shows the
     * list without this conversation.
     */
    public void deleteConversation(final String conversationId) {
        Logger2.debug("[scf] ConversationUpdate", "deleteConversation");
        synchronized (chatBeans) {
            chatBeans.remove(conversationId);
        }
        sparkClient.leaveConversation2(conversationId);
        notifyChanged();
    }

    /**
     * Treats the avatar as a group avatar only when the conversation is tracked, has a
     * conversation object and is not one-to-one; unknown conversations count as one-to-one.
     */
    public void bindContactAvatar(ImageView target, String currentAvatar, String contactId, String conversationID) {
        Bitmap current = getAvatar(contactId);
        ConversationTracker chatBean = chatBeans.get(conversationID);
        boolean isGroup = chatBean != null && chatBean.getConversation() != null && !chatBean.getConversation().getOneToOne();
        bindAvatar(target, currentAvatar, current, contactId, isGroup);
    }

    public void sendMessageText(String s) {
        sparkClient.deleteMessage2(s);
    }

    /**
     * Plain avatar fetch, unlike getContactAvatar which asks for a refreshed image; null before
     * the client exists or when there is no image.
     */
    public Bitmap getContactAvatarBitmap(String s) {
        if (sparkClient == null || !sparkClient.isClientCreated()) {
            return null;
        }
        Image img = sparkClient.getAvatar2(s);
        if (img != null) {
            return img.getImage();
        }
        return null;
    }

    @Override
    public void onAllMessagesInvalidated(String conversationID) {
        Logger2.debug("[scf] ConversationUpdate", "onAllMessagesInvalidated");
        refreshConversation(conversationID);
    }

    /**
     * Refreshes listeners first, then stores the contact's new bitmap in the UI avatar cache,
     * possibly null, if callbacks are set.
     */
    @Override
    public void onAvatarChanged(String contactID) {
        Logger2.debug("[scf] ConversationUpdate", "onAvatarChanged");
        notifyChanged();
        MessagingView callback = callbacks;
        if (callback != null) {
            callback.cacheAvatar(contactID, getContactAvatarBitmap(contactID));
        }
    }

    @Override
    public void onConversationAvatarChanged(String id) {
        Logger2.debug("[scf] ConversationUpdate", "onConversationAvatarChanged");
        notifyChanged();
        MessagingView callback = callbacks;
        if (callback != null) {
            callback.cacheAvatar(id, getConversationAvatarBitmap(id));
        }
    }

    /**
     * Any conversation error leads to a full rebuild from the client's list.
     */
    @Override
    public void onConversationErrorHappened(String s, String s1, int i) {
        Logger2.debug("[scf] ConversationUpdate", "onConversationErrorHappened");
        refreshConversations();
    }

    /**
     * Drops the tracker stored under the second id and rebuilds, so refreshConversations creates
     * trackers for whatever ids the client now lists.
     */
    @Override
    public void onConversationIdChanged(String s, String s1) {
        synchronized (chatBeans) {
            chatBeans.remove(s1);
        }
        Logger2.debug("[scf] ConversationUpdate", "onConversationIdChanged");
        refreshConversations();
    }

    /**
     * Each id is refreshed on its own, so each one also triggers its own notifyChanged and
     * notifyConversationChanged.
     */
    @Override
    public void onConversationsChanged(String[] conversationIDs) {
        Logger2.debug("[scf] ConversationUpdate", "onConversationsChanged");
        for (String id : conversationIDs) {
            refreshConversation(id);
        }
    }

    @Override
    public void onConversationsReceived(Conversation[] conversations) {
        Logger2.debug("[scf] ConversationUpdate", "onConversationsReceived");
        refreshConversations();
    }

    /**
     * Removed ids are dropped one at a time under the lock; the rebuild that follows creates
     * trackers again for any that the client still lists.
     */
    @Override
    public void onConversationsRemoved(String[] conversationIDs, boolean b) {
        Logger2.debug("[scf] ConversationUpdate", "onConversationsRemoved");
        for (String id : conversationIDs) {
            synchronized (chatBeans) {
                chatBeans.remove(id);
            }
        }
        refreshConversations();
    }

    /**
     * Sets status 3 and the file location on a transfer started through downloadAttachment; only
     * the open conversation screen is told.
     */
    @Override
    public void onDownloadComplete(final String conversationID, final String messageID, int index, final String location) {
        final String key = conversationID + messageID + index;
        FileTransferState state = downloads.get(key);
        if (state != null) {
            state.setStatus(3);
            state.setLocation(location);
        }
        notifyConversationChanged(conversationID);
    }

    /**
     * Sets status 4 with the error code and, unlike completion and progress, sends a general
     * notifyChanged.
     */
    @Override
    public void onDownloadFailed(final String conversationID, final String messageID, int index, int errorID) {
        final String key = conversationID + messageID + index;
        FileTransferState download = downloads.get(key);
        if (download != null) {
            download.setStatus(4);
            download.setErrorCode(errorID);
        }
        notifyChanged();
    }

    @Override
    public void onDownloadProgress(final String conversationID, final String messageID, int index, int progress) {
        String key = conversationID + messageID + index;
        FileTransferState state = downloads.get(key);
        if (state != null) {
            state.setProgress(progress);
        }
        notifyConversationChanged(conversationID);
    }

    @Override
    public void onInitializationFailed(int errorID) {
        Logger2.error("[scf] onInitializationFailed", "code:" + errorID);
    }

    @Override
    public void onMessageSent(final String conversationID, int sendResult, String oldMessageID, String newMessageID) {
        Logger2.debug("[scf] ConversationUpdate", "onMessageSent");
        refreshConversation(conversationID);
    }

    /**
     * Ignored until the client has been created.
     */
    @Override
    public void onMessagesArrived(String arg0, int[] messages) {
        Logger2.debug("[scf] ConversationUpdate", "onMessagesArrived");
        if (isClientReady()) {
            refreshConversation(arg0);
        }
    }

    @Override
    public void onMessagesUpdated(String s, int[] ints) {
        Logger2.debug("[scf] ConversationUpdate", "onMessagesUpdated");
        refreshConversation(s);
    }

    /**
     * Accepts only 7 and 5; the UI gets the new value through setUnreadCount and listeners are
     * notified.
     */
    @Override
    public void onNetworkStatusChanged(final int networkStatus) {
        Logger2.debug("[scf] ", "onNetworkStatusChanged");
        if (networkStatus == 7 || networkStatus == 5) {
            this.networkState = networkStatus;
            notifyChanged();
            callbacks.setUnreadCount(networkStatus);
        }
    }

    @Override
    public void onReAuthRequired() {
        Logger2.debug("[scf] ", "onReAuthRequired");
        callbacks.onReAuthRequired();
    }

    @Override
    public void onReadersChange(Conversation arg0) {
        Logger2.debug("[scf] ConversationUpdate", "onReadersChange");
    }

    @Override
    public void onReceivedMessage(String conversationID, String messageID, String thumbnailID, String thumbnailPath, String thumbnailUrl) {
        notifyChanged();
    }

    /**
     * Post-sign-in work: subscribes to the user's own presence when enabled, registers the push
     * token, replays every push queued before the client existed with its saved id, then sets the
     * network state to 7 for both the field and the UI.
     */
    @Override
    public void onSignedIn() {
        Logger2.debug("[scf]", "onSignedIn");
        if (presenceEnabled) {
            ArrayList<String> list = new ArrayList<>();
            list.add(getSelfContactId());
            presenceListener.subscribeContacts(list);
        }
        sparkClient.registerPushToken(callbacks.getCurrentUser());
        HashMap<String, String> pending;
        while ((pending = pendingMessages.poll()) != null) {
            String id = pending.get("REMOTE_MESSAGE_ID_LOCAL");
            sparkClient.handlePushNotification(pending, id);
        }
        networkState = 7;
        callbacks.setUnreadCount(7);
    }

    /**
     * Trackers and the open-conversation listener are dropped so nothing from the old account
     * stays visible.
     */
    @Override
    public void onSignedOut() {
        Logger2.debug("[scf]", "onSignedOut");
        chatBeans.clear();
        conversationUpdateListener = null;
    }

    @Override
    public void onThumbnailChanged(String conversationID, String messageID, int index) {
        notifyChanged();
    }

    @Override
    public void onThumbnailDownloadFailed(String s, String s1, int i) {
        notifyChanged();
    }

    @Override
    public void onUnreadCountersChanged() {
        Logger2.debug("[scf] ConversationUpdate", "onUnreadCountersChanged");
        refreshConversations();
    }

    /**
     * Uploads use the downloads map and its key format; progress is recorded only when a state was
     * stored for that key.
     */
    @Override
    public void onUploadProgress(final String conversationID, final String messageID, int index, int progress) {
        final String key = conversationID + messageID + index;
        FileTransferState state = downloads.get(key);
        if (state != null) {
            state.setProgress(progress);
        }
        notifyConversationChanged(conversationID);
    }

    /**
     * Local teardown runs right away; deauthorizing runs on its own thread so the caller does not
     * wait on the client. The client is not replaced, so a later signIn reuses it.
     */
    public void reset(Context context) {
        sessionListener = null;
        pendingMessages.clear();
        NotificationPrefs.resetCounters(context);
        if (presenceEnabled) {
            presenceListener.stopRefreshTimer();
        }
        if (sparkClient != null && sparkClient.isClientCreated()) {
            new Thread() {
                @Override
                public void run() {
                    sparkClient.deauthorize2();
                }
            }.start();
        }
    }

    public Bitmap getConversationAvatarBitmap(String s) {
        Image img = sparkClient.getConversationAvatar2(s);
        if (img != null) {
            return img.getImage();
        }
        return null;
    }

    /**
     * A state with status 1 is stored before the client request, so progress and completion
     * callbacks always find an entry for this key.
     */
    public void downloadAttachment(String conversationID, String messageID, int index, String downloadFolder) {
        FileTransferState download = new FileTransferState();
        download.setStatus(1);
        putDownload(conversationID, messageID, index, download);
        sparkClient.downloadAttachment2(conversationID, messageID, index, downloadFolder);
    }

    public FileTransferState getDownload(String conversationId, String messageId, int attachmentIndex) {
        String key = conversationId + messageId + attachmentIndex;
        return downloads.get(key);
    }

    /**
     * Works on a snapshot so the map can change during the loop. Local read state changes only for
     * trackers that have a last message, but the client is asked to mark every tracked
     * conversation read.
     */
    public void markAllRead() {
        ArrayList<ConversationTracker> chatBeans = getChatBeans();
        for (ConversationTracker bean : chatBeans) {
            synchronized (this.chatBeans) {
                if (bean.getLastMessage() != null) {
                    bean.setRead(true);
                }
            }
            sparkClient.markConversationRead(bean.getConversation().getConversationId());
        }
        Logger2.debug("[scf] ConversationUpdate", "notifyAllConversationsRead");
        notifyChanged();
    }

    public ConversationTracker getChatBean(String id) {
        synchronized (chatBeans) {
            return chatBeans.get(id);
        }
    }

    /**
     * Marks read locally and on the client only when the tracker exists and has a last message;
     * otherwise nothing is sent.
     */
    public void markConversationRead(final Conversation conversation) {
        synchronized (chatBeans) {
            ConversationTracker bean = chatBeans.get(conversation.getConversationId());
            if (bean != null && bean.getLastMessage() != null) {
                bean.setRead(true);
                sparkClient.markConversationRead(conversation.getConversationId());
                notifyChanged();
            }
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate while client callbacks change
     * the map.
     */
    public ArrayList<ConversationTracker> getChatBeans() {
        synchronized (chatBeans) {
            return new ArrayList<>(chatBeans.values());
        }
    }

    /**
     * showLoading runs on a new thread for each call, while the open-conversation listener is
     * called on the caller's thread before that thread may have run.
     */
    public void notifyChanged() {
        new Thread() {
            @Override
            public void run() {
                callbacks.showLoading();
            }
        }.start();
        if (conversationUpdateListener != null) {
            conversationUpdateListener.onMessagesUpdated();
        }
    }

    /**
     * One-to-one chats use the first participant whose email differs from the user's own, or
     * "Unknown" if none does. Groups use their title, or when it is empty, other participants'
     * non-empty names joined with " + ", e.g. self, X and Y gives "X + Y".
     */
    public String getConversationTitle(final ConversationTracker bean) {
        final boolean useFirstName = bean.getConversation().getOneToOne();
        final String email = getSelfEmail();
        if (useFirstName) {
            for (Contact contact : bean.getConversation().getContactList()) {
                if (!contact.getEmail().equals(email)) {
                    return getContactDisplayName(contact);
                }
            }
            return "Unknown";
        } else {
            String title = bean.getConversation().getTitle();
            if (title.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Contact contact : bean.getConversation().getContactList()) {
                    if (!contact.getEmail().equals(email)) {
                        String name = getContactDisplayName(contact);
                        if (!TextUtils.isEmpty(name)) {
                            if (sb.length() != 0) {
                                sb.append(" + ");
                            }
                            sb.append(name);
                        }
                    }
                }
                title = sb.toString();
            }
            return title;
        }
    }

    public void showSpinner() {
        callbacks.showLoading();
    }

    public Contact getContact(String id) {
        return sparkClient.getContact(id);
    }

    public void hideLoading() {
        callbacks.hideLoading();
    }

    /**
     * Needs a tracker and a conversation known to the client. Groups use the UI's conversation
     * avatar; one-to-one chats load the avatar of the first participant who is not the user;
     * otherwise null.
     */
    public Bitmap getConversationAvatar(String id) {
        ConversationTracker bean = chatBeans.get(id);
        if (bean != null) {
            Conversation conv = sparkClient.getConversationById(id);
            if (conv != null) {
                if (!conv.getOneToOne()) {
                    return callbacks.getConversationAvatar(id);
                } else {
                    for (Contact contact : conv.getContactList()) {
                        if (!contact.getContactId().equals(getSelfContactId())) {
                            return callbacks.loadAvatar(contact.getContactId());
                        }
                    }

                }
            }
        }
        return null;
    }

    /**
     * Re-registers the push token for the current user, only once the client exists.
     */
    public void refreshContacts() {
        if (sparkClient.isClientCreated()) {
            sparkClient.registerPushToken(callbacks.getCurrentUser());
        }
    }

    /**
     * An empty or null display name is reported through onError(-1) without calling the client.
     */
    public void createConversationWithContact(String displayName, String sendMessage, ConversationManager.ConversationCreate callback) {
        if (TextUtils.isEmpty(displayName)) {
            callback.onError(-1);
        } else {
            sparkClient.getConversationByContact2(displayName, true, wrapCreateCallback(sendMessage, callback));
        }
    }

    public void removePresenceListener(PresenceManager.PresenceNotification listener) {
        presenceListeners.remove(listener);
    }

    /**
     * An empty or null email is reported through onError(-1) without calling the client.
     */
    public void createConversationWithEmail(String s, String sendMessage, ConversationManager.ConversationCreate callback) {
        if (TextUtils.isEmpty(s)) {
            callback.onError(-1);
        } else {
            sparkClient.getConversationByEmail2(s, true, wrapCreateCallback(sendMessage, callback));
        }
    }

    public void removeParticipant(String s, String s1, ConversationManager.GenericCallback callback) {
        sparkClient.removeParticipant2(s, s1, callback);
    }

    /**
     * Debounces searches: waits 250 ms before sending, so a query cancelled within that window
     * sends no request. cancel and the start of the request lock the same thread object, so a
     * search cannot begin after cancellation.
     */
    class SearchThread extends Thread {

        private String query;
        private ArrayList<String> searchIds;
        private boolean cancelled;

        SearchThread(String q) {
            query = q;
        }

        /**
         * Cancels any searches already started and marks the thread so a later run stops before
         * sending.
         */
        synchronized void cancel() {
            cancelled = true;
            if (searchIds != null) {
                for (String id : searchIds) {
                    sparkClient.getSearchHelper().cancelSearch(id);
                }
            }
            searchIds = null;
        }

        @Override
        public void run() {
            // An interrupted sleep is logged and the search still goes ahead unless it was
            // cancelled.
            try {
                sleep(250);
            } catch (InterruptedException ex) {
                Logger2.error("[scf] Search Thread", "Sleep Error: " + ex);
            }
            // The cancelled check and storing the search ids happen under one lock, so cancel sees
            // either no ids or the full pair.
            synchronized (this) {
                if (cancelled) {
                    return;
                }
                searchIds = searchAll(query);
            }
        }
    }

}
