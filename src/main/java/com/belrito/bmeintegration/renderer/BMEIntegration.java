package com.belrito.bmeintegration.renderer;

/**
 * Java side of libBMEIntegration, the media engine of the VoIP client (loaded by BSVoIPClient).
 * The library can't be had here: under Robolectric this class is instrumented and its native does
 * nothing, as there is no media path (see README, "Stand-ins").
 */
public class BMEIntegration {

    /**
     * Tells the media engine to draw video through the Java-side {@link TextureViewRenderer}s
     * instead of its own renderers.
     */
    public static native void initializeWithExternalRenderers(boolean useExternalRenderers);
}
