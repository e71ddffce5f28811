/*
 * Posted to the UI thread by SignOutThread, it ends sign-out by calling logout(false) on the home
 * screen activity.
 */
package app.contacts;

import org.belrito.iris.activity.HomeScreenActivity;

class HomeRefreshRunnable implements Runnable {
    final SignOutThread thread;

    HomeRefreshRunnable(SignOutThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        ((HomeScreenActivity) thread.listener.dialogRunnable.activity).logout(false);
    }
}
