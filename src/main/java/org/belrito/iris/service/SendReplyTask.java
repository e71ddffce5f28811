/*
 * Starts a reply to one message. It looks the message up by id in the app database and, if it is
 * found, hands it straight to the service's onReplyReady. Otherwise it asks the service's client
 * for message changes since the last sync time, and MessageFetchCallback repeats the lookup when
 * that fetch ends.
 */
package org.belrito.iris.service;

import app.log.Logger2;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;
import org.belrito.iris.util.PreferenceUtil;

class SendReplyTask implements Runnable {

    /**
     * MessageFetchCallback reads these fields directly to replay the reply after the fetch.
     */
    final String msgId, composedText, threadId, sender;
    final NotificationReplyService service;

    SendReplyTask(NotificationReplyService service, String msgId, String composedText, String threadId, String sender) {
        this.service = service;
        this.msgId = msgId;
        this.composedText = composedText;
        this.threadId = threadId;
        this.sender = sender;
    }

    @Override
    public void run() {
        IrisApp app = (IrisApp) service.getApplication();
        MessageBean message = app.getDatabase().getMessageById(msgId);
        if (null == message) {
            Logger2.debug(NotificationReplyService.TAG, "NotificationReplyService::messagebean is null");
            MessageFetchCallback callback = new MessageFetchCallback(this, app);
            service.getClient().fetchMessageChanges(PreferenceUtil.getLastMhSync(), callback);
        } else {
            service.onReplyReady(message, composedText, threadId, sender);
            Logger2.debug(NotificationReplyService.TAG, "NotificationReplyService::onStartCommand 2");

        }
    }
}
