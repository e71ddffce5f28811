/*
 * Process-wide singleton broadcast receiver that tracks whether the screen is off. register
 * installs it once for the screen-on and screen-off actions, and onReceive then sets a volatile
 * flag that isScreenOff can read from any thread. The flag starts false and changes only after
 * register has been called.
 */
package app.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ScreenStateReceiver extends BroadcastReceiver {

    public static final Companion companion = new Companion();

    private static final ScreenStateReceiver instance = new ScreenStateReceiver();

    /**
     * Makes repeated register calls add the receiver once; nothing here clears it.
     */
    private boolean registered;

    private volatile boolean screenOff;


    public static final ScreenStateReceiver getInstance() {
        return instance;
    }


    private ScreenStateReceiver() {
    }


    public final boolean isScreenOff() {
        return this.screenOff;
    }


    public final void register(Context ctx) {
        if (!this.registered) {
            IntentFilter filter = new IntentFilter("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            ctx.registerReceiver(this, filter);
            this.registered = true;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
            this.screenOff = true;
        } else if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
            this.screenOff = false;
        }
    }


    /**
     * Its getInstance returns the same single instance as the static method, reached through the
     * public companion field.
     */
    public static final class Companion {
        private Companion() {
        }


        public final ScreenStateReceiver getInstance() {
            return ScreenStateReceiver.getInstance();
        }
    }
}
