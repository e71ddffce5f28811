package com.belrito.core;

import android.os.Handler;

public class UCTimer {
    private static Handler timerHandler = new Handler();
    private Runnable timerRunnable = null;

    private long m_handle = 0;
    private long milliseconds = 0;
    private boolean repeat = false;
    private UCTimer() {
    }

    private void restartTimer() {
        stopTimer();
        startTimer(milliseconds, repeat);
    }

    private void startTimer(final long milliseconds, final boolean repeat) {
        this.milliseconds = milliseconds;
        this.repeat = repeat;

        // Fires only while this runnable is still the current one, so a stopped timer stays silent.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (this.equals(timerRunnable)) {
                    timerFired(repeat);
                    if (repeat && this.equals(timerRunnable)) {
                        UCTimer.timerHandler.postDelayed(this, milliseconds);
                    }
                }
            }
        };
        timerHandler.postDelayed(timerRunnable, milliseconds);
    }

    private void stopTimer() {
        Runnable timerRunnable = this.timerRunnable;
        this.timerRunnable = null;
        timerHandler.removeCallbacks(timerRunnable);
    }

    private native void timerFired(boolean repeat);

    public static void initialize() {
    }
}
