/*
 * Entry points that set up the VoIP environment first and then create the call controller, one
 * typed for regular calls and one for live meetings.
 */
package com.belrito.android.common.calls.controller;

import app.log.Logger2;

import android.content.Context;

import com.belrito.voipclient.VoIPFactory;

public class CallingModule {
    private static final String TAG = Logger2.ccTagFor(CallingModule.class);

    public static ICallController init(Context context, ICallCallbacks callbacks) {
        // Any exception from either step is logged and turned into null, so callers must check the
        // result.
        try {
            VoIPFactory.initEnvironment(context);
            return CallController.init(context, callbacks);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Failed to init VoIP environment", e);
            return null;
        }
    }

    public static ILiveMeetingCallController initLiveMeeting(Context context, ICallCallbacks callbacks) {
        try {
            VoIPFactory.initEnvironment(context);
            // Uses the same factory as init, so its result must fit both controller interfaces for
            // this class to compile.
            return CallController.init(context, callbacks);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, "Failed to init VoIP environment", e);
            return null;
        }
    }
}
