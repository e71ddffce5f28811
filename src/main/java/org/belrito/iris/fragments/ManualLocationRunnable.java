/*
 * Applies a confirmed manual location on the UI thread. It closes progress, selects the location
 * in PresenceManager2, drops the suggested row and re-reads the presence selection. It then
 * selects the callback's row, which rebuilds the list.
 */
package org.belrito.iris.fragments;

import app.contacts.PresenceManager2;

import org.belrito.iris.util.Utils;

class ManualLocationRunnable implements Runnable {

    final LocationSaveCallback callback;

    ManualLocationRunnable(final LocationSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Utils.dismissDialog();
        PresenceManager2.getInstance().selectLocation(callback.locationInfo);
        callback.fragment.removePlaceholderItem();
        callback.fragment.restoreSelectedLocation();
        callback.fragment.setSelectedItem(callback.locationBean);
    }
}
