package org.belrito.iris.service;

import app.log.Logger2;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;
import com.belrito.android.umslibrary.model.JID;
import com.belrito.android.umslibrary.request.MessageListRequest;
import com.belrito.android.umslibrary.request.SendMessageRequest;
import com.belrito.ucaas.beta.R;
import com.google.gson.Gson;

import app.analytics.AnalyticsTracker;
import app.directory.DnsResolver;
import app.directory.HttpManager;
import app.contacts.PermissionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.datamodel.db.ConversationMember;
import org.belrito.iris.push.IMHeadService;
import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Sends a reply typed into a notification's inline reply field. It then marks the original message
 * read, updates the unread counters and refreshes badge and chat head.
 */
public class NotificationReplyService extends Service {

    static final String TAG = NotificationReplyService.class.getSimpleName();
    private String windowId;
    private String contactId;
    private String domain;
    private String messageType;
    private List<ConversationMember> members;
    private HttpManager client;


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Logger2.debug(TAG, "NotificationReplyService::onStartCommand");
        // A sticky service restarted by the system gets a null intent, and then there is no reply
        // to send.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        Logger2.debug(TAG, "NotificationReplyService::onStartCommand 1");

        CharSequence composed = null;

        Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null) {
            // This key must match the result key of the RemoteInput attached to the notification
            // action.
            composed = remoteInput.getCharSequence("KEY_REPLY");

        }

        // Missing or empty reply text means there is nothing to send.
        if (TextUtils.isEmpty(composed)) {
            Logger2.debug(TAG, "NotificationReplyService::stopSelf");
            stopSelf();
        } else {

            final String msgId = intent.getStringExtra("msgId");
            final String threadId = intent.getStringExtra("threadId");
            final String sender = intent.getStringExtra("sender");

            // The database lookup and network calls run on a separate thread because
            // onStartCommand runs on the main thread.
            new Thread(new SendReplyTask(this, msgId, String.valueOf(composed), threadId, sender)
            ).start();
        }


        // Under START_STICKY the system may recreate the service with a null intent, which the
        // check at the top handles.
        return START_STICKY;

    }

    /**
     * On first use, configures the shared HttpManager from the stored CONFIG_DATA JSON. Later
     * calls return the cached instance without reading the config again.
     */
    final HttpManager getClient() {
        if (null == client) {
            Gson gson = new Gson();
            client = HttpManager.getInstance();
            ConfigDetailsBean configDetailsBean = gson.fromJson(PreferenceUtil.getUserString("CONFIG_DATA", null), ConfigDetailsBean.class);
            client.setCredentials(configDetailsBean);
            DnsResolver.setConfig(configDetailsBean);
            client.initializeUmsIfNeeded();
        }
        return client;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Runs on the worker thread. The window, domain, type, contact and members fields are read by
     * sendReply, so they must be set before it runs. After sending, the notification is cancelled,
     * the message is marked read on the server and locally, and the counters are updated.
     */
    final void onReplyReady(final MessageBean message, String composed, String threadId, String sender) {
        windowId = message.getWindowId();
        domain = message.getDomain();
        messageType = message.getType();

        // With no explicit sender, the contact is the other party: the recipient of an outgoing
        // message or the sender of an incoming one.
        if(TextUtils.isEmpty(sender))
        {
            if (Utils.isOutgoingMessage(message)) {
                contactId = message.getTo();

            } else {
                contactId = message.getFrom();
            }
        }
        else
            contactId = sender;

        // Only these group types take the member list.
        if (!TextUtils.isEmpty(messageType)
                && ("groupalias".equalsIgnoreCase(messageType)
                || "groupalert".equalsIgnoreCase(messageType)
                || "groupbroadcast".equalsIgnoreCase(messageType))) {
            members = message.getMemberList();
        }
        // A null id makes sendReply generate a new UUID.
        sendReply(composed, null);
        // Tag and id must equal the ones the notification was posted with, or it stays visible.
        NotificationManagerCompat.from(getApplicationContext()).cancel(threadId, 5001);
        MessageListRequest request = new MessageListRequest();
        MessageListRequest.MessageId mid = new MessageListRequest.MessageId(message.getMsgId());
        request.setMessages(new ArrayList<>(java.util.Collections.singletonList(mid)));
        HttpManager.getInstance().markMessagesRead(request);
        ((IrisApp) getApplication()).getDatabase().markMessageRead(message.getMsgId());
        //decrement unread and notification count
        int count = PreferenceUtil.getUserInt("notification_unread_count_" + threadId, 0);
        // The per-thread counter is never decremented below zero.
        if (count > 0) {
            PreferenceUtil.putUserInt("notification_unread_count_" + threadId, --count);
        }
        // The total is recomputed from the database rather than decremented, so it includes the
        // read mark just stored.
        count = ((IrisApp) getApplication()).getDatabase().getTotalUnreadCount();
        PreferenceUtil.putUserInt("notification_unread_count", count);

        ((IrisApp) getApplication()).refreshBadge();
        updateHeadsUpUnreadCount();

        stopSelf();
    }

    /**
     * Asks the chat head service to refresh its unread count. This happens only when overlays are
     * permitted, heads-up is enabled and the home screen is not visible. Exceptions are swallowed
     * so this step cannot interrupt the reply flow.
     */
    public void updateHeadsUpUnreadCount() {
        try {

            if (PermissionManager.canDrawOverlays(getApplicationContext())) {
                if (PreferenceUtil.getBooleanPref("IS_HEADSUP", false) && !((IrisApp)getApplication()).isHomeScreenVisible()) {
                    Intent headSupIntent = new Intent(NotificationReplyService.this, IMHeadService.class);
                    headSupIntent.setAction(getString(R.string.imhead_update_unreadcount));
                    Bundle bundle = new Bundle();
                    headSupIntent.putExtras(bundle);
                    startService(headSupIntent);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds the outgoing message from the fields set in onReplyReady. A null msgId gets a fresh
     * random UUID.
     */
    private void sendReply(String composed, String msgId) {
        SendMessageRequest request = new SendMessageRequest();
        MessageBean messageBean = new MessageBean();
        messageBean.setTo(contactId);
        messageBean.setType(messageType);
        messageBean.setLang(Utils.getLanguage2());
        messageBean.setBody(composed);
        if (msgId != null)
            messageBean.setMsgId(msgId);
        else {
            msgId = UUID.randomUUID().toString();
            messageBean.setMsgId(msgId);
        }
        messageBean.setWindowId(windowId);


        if (members != null) {


            ArrayList<JID> list = new ArrayList<>();

            for (ConversationMember member : members) {
                JID memberID = new JID(member.getNormalizedMemberId());
                // Drops repeated member ids; the contains check scans the list, so the cost grows
                // with the square of the group size.
                if (!list.contains(memberID))
                    list.add(memberID);
            }
            messageBean.setMembers(list);

        }
        messageBean.setDomain(domain);
        messageBean.setFrom(HttpManager.getInstance().getUserJid());
        messageBean.setContactId(contactId);
        messageBean.setCreatedTs(System.currentTimeMillis());
        request.setMessage(messageBean);

        trackMessageSent(messageBean);
        HttpManager.getInstance().sendMessage(request);
    }

    private void trackMessageSent(MessageBean message) {
        String type = message.getType();

        // MIN_VALUE tells the tracker there is no member list, as distinct from an empty group of
        // size 0.
        int count = Integer.MIN_VALUE;

        if (null != message.getMembers()) {
            count = message.getMembers().size();
        }

        AnalyticsTracker.getInstance().trackSendMessage(type, count);
    }

}
