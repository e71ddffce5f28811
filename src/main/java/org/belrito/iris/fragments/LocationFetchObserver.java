/*
 * Observes one location fetch started by LocationEnableCallback. On completion it either turns on
 * automatic location or refreshes the fragment's list.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import io.reactivex.observers.DefaultObserver;

import app.contacts.PresenceManager2;

import org.belrito.iris.util.Utils;

class LocationFetchObserver extends DefaultObserver {

    final LocationEnableCallback callback;

    LocationFetchObserver(final LocationEnableCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        // Automatic mode leaves the progress dialog for enableAutomaticLocation's callbacks.
        // Otherwise progress closes now and the list is rebuilt only if a current location exists.
        if (callback.turnOnAutoLocation) {
            callback.fragment.enableAutomaticLocation();
        } else {
            Utils.dismissDialog();
            if (PresenceManager2.getInstance().getCurrentLocation() != null) {
                callback.fragment.refreshList();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        // Errors only log and close progress; the list is left unchanged.
        Logger2.errorWithCause(LocationFragment.TAG, "Error while fetching location " + e.getLocalizedMessage(), e);
        Utils.dismissDialog();
    }

    @Override
    public void onNext(Object aLong) {
        Logger2.debug(LocationFragment.TAG, "Location fetch successful");
    }
}
