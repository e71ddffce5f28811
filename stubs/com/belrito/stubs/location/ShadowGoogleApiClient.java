package com.belrito.stubs.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

/**
 * Stand-in for Google Play services' API client (the GoogleApiClient that GoogleApiClient.Builder builds), which binds
 * to the phone's Play services app; these machines have none. It connects at once: the connection callbacks given to
 * the builder hear onConnected on the client's looper, and it stays connected until it is disconnected.
 */
@Implements(className = "com.google.android.gms.common.api.internal.zabe")
public class ShadowGoogleApiClient {
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();
    private Handler handler;
    private boolean connected;

    @Implementation
    protected void __constructor__(Context context, Lock lock, Looper looper, ClientSettings settings,
            GoogleApiAvailability availability, Api.AbstractClientBuilder<?, ?> signIn, Map<?, ?> apis,
            List<GoogleApiClient.ConnectionCallbacks> connectionCallbacks,
            List<GoogleApiClient.OnConnectionFailedListener> failedListeners, Map<?, ?> clients, int autoManageId,
            int signInMode, ArrayList<?> apiCallbacks) {
        callbacks.addAll(connectionCallbacks);
        handler = new Handler(looper);
    }

    @Implementation
    protected void connect() {
        if (!connected) {
            connected = true;
            for (GoogleApiClient.ConnectionCallbacks callback : callbacks) {
                handler.post(() -> callback.onConnected(null));
            }
        }
    }

    @Implementation
    protected void disconnect() {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected boolean isConnecting() {
        return false;
    }
}
