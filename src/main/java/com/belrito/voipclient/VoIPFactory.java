package com.belrito.voipclient;

import android.content.Context;

/**
 * Entry point of the VoIP library: sets up its environment and creates VoIP clients.
 */
public final class VoIPFactory {

    private VoIPFactory() {
    }

    /**
     * Sets up the VoIP environment (native libraries, event loop); must be called before a client is created.
     */
    public static void initEnvironment(Context context) throws Exception {
        BSVoIPClient.initEnvironment(context);
    }

    public static String getVersion() {
        return BSVoIPClient.getVersion();
    }

    public static boolean enableFIPS(boolean isEnabled) {
        return BSVoIPClient.enableFIPS(isEnabled);
    }

    /**
     * Creates a VoIP client
     * @param config the configuration of the client
     * @param voIPPushEnabled whether the client takes its incoming calls through push notifications
     * @param delegate receives the events of the client (see {@link IVoIPDelegate.Factory})
     * @param externalStorage where the client keeps its data across restarts
     */
    public static IVoIPClient createVoIPClient(IVoIPConfig config, boolean voIPPushEnabled, IVoIPDelegate delegate,
                                               IExternalStorage externalStorage) throws Exception {
        return new BSVoIPClient((BSVoIPConfig) config, voIPPushEnabled, delegate, externalStorage);
    }
}
