/*
 * Finishes a notification reply once a message-changes fetch ends. On success or failure it looks
 * the message up again in the app database by the task's id. If the message is now present, it
 * passes it to the service's onReplyReady together with the task's composed text, thread and
 * sender. The response body is never read.
 */
package org.belrito.iris.service;

import com.belrito.android.umslibrary.response.MessageResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;

class MessageFetchCallback implements Callback<MessageResponse> {

    private final SendReplyTask sendReplyTask;
    private final IrisApp app;

    MessageFetchCallback(SendReplyTask sendReplyTask, IrisApp app) {
        this.sendReplyTask = sendReplyTask;
        this.app = app;
    }

    @Override
    public void onResponse(Call<MessageResponse> call, Response<MessageResponse> response) {
        final MessageBean tmp = app.getDatabase().getMessageById(sendReplyTask.msgId);
        if (tmp != null) {
            sendReplyTask.service.onReplyReady(tmp, sendReplyTask.composedText, sendReplyTask.threadId, sendReplyTask.sender);
        }
    }

    @Override
    public void onFailure(Call<MessageResponse> call, Throwable t) {
        final MessageBean tmp = app.getDatabase().getMessageById(sendReplyTask.msgId);
        if (tmp != null) {
            sendReplyTask.service.onReplyReady(tmp, sendReplyTask.composedText, sendReplyTask.threadId, sendReplyTask.sender);
        } else {
            // Only the failure path stops the service when the message is still missing;
            // onResponse does nothing in that case.
            sendReplyTask.service.stopSelf();
        }
    }
}
