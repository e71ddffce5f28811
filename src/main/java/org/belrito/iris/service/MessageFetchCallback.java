package org.belrito.iris.service;

import com.belrito.android.umslibrary.response.MessageResponse;

import http.Call2;
import http.ResponseCallback;
import http.ServerResponse;

import org.belrito.iris.app.IrisApp;
import org.belrito.iris.datamodel.db.MessageBean;

class MessageFetchCallback implements ResponseCallback<MessageResponse> {

    private final SendReplyTask sendReplyTask;
    private final IrisApp app;

    MessageFetchCallback(SendReplyTask sendReplyTask, IrisApp app) {
        this.sendReplyTask = sendReplyTask;
        this.app = app;
    }

    @Override
    public void onSuccess(Call2<MessageResponse> call, ServerResponse<MessageResponse> response) {
        final MessageBean tmp = app.getDatabase().getMessageById(sendReplyTask.msgId);
        if (tmp != null) {
            sendReplyTask.service.onReplyReady(tmp, sendReplyTask.composedText, sendReplyTask.threadId, sendReplyTask.sender);
        }
    }

    @Override
    public void onFailure(Call2<MessageResponse> call, Throwable t) {
    }
}
