package org.belrito.iris.push;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import app.call.impl.CallingModuleManager;
import app.chat.callback.ScfModuleManager;
import app.contacts.MUCManager;
import app.directory.HttpManager;
import app.log.Logger2;

import org.belrito.iris.util.Utils;

/**
 * Receives the Firebase pushes: BroadWorks call pushes (new call, call update, MWI...) go to the calling layer,
 * Webex pushes to the Webex client, chat room events to MUCManager; any other messaging push makes the app
 * fetch the message changes from the gateway. A new token is registered again.
 */
public class PushListenerService extends FirebaseMessagingService {
    private static final String TAG = "PushListenerService";

    @Override
    public void onNewToken(@NonNull String token) {
        Logger2.debug(TAG, "FCM token refreshed");
        new TokenRegistrationThread(token).start();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        HashMap<String, String> data = new HashMap<>(remoteMessage.getData());
        String type = data.get("type");
        Logger2.debug(TAG, "Push received, type " + type);
        if (CallingModuleManager.isInitialized() && CallingModuleManager.getInstance().getCallController().onNewPushNotification(data)) {
            return;
        }
        if (Utils.isScfEnabled() && ScfModuleManager.getInstance().handlePushData(data, remoteMessage.getMessageId())) {
            return;
        }
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        if (type != null && MUCManager.getInstance().dispatchMucEvent(type, extras)) {
            return;
        }
        HttpManager.getInstance().syncChanges();
    }
}
