/*
 * Reacts to the activity's location request on behalf of LocationFragment. It closes progress when
 * the request starts. If location is then enabled and the service is on, it subscribes a
 * LocationFetchObserver that carries turnOnAutoLocation onward.
 */
package org.belrito.iris.fragments;

import app.log.Logger2;

import app.ui2.ToggleListener;

import app.contacts.PresenceManager2;

import org.belrito.iris.util.Utils;

class LocationEnableCallback implements ToggleListener {

    final LocationFragment fragment;
    /**
     * When true, the completed fetch turns on automatic location instead of only refreshing the
     * list.
     */
    final boolean turnOnAutoLocation;
    LocationEnableCallback(final LocationFragment fragment, final boolean turnOnAutoLocation) {
        this.fragment = fragment;
        this.turnOnAutoLocation = turnOnAutoLocation;
    }

    @Override
    public void onStart() {
        Utils.dismissDialog();
    }

    @Override
    public void onToggled(boolean enabled) {
        if (enabled) {
            Utils.showProgress(fragment.getActivity(), "");
            if (PresenceManager2.getInstance().isLocationServiceEnabled()) {
                Logger2.debug(LocationFragment.TAG, "Location::log Setting the Location immediately after the device location service is enabled.");
                // The observer keeps a reference to this callback to reach both the fragment and
                // the flag.
                PresenceManager2.getInstance().getLocationObservable().subscribe(
                        new LocationFetchObserver(LocationEnableCallback.this));
            } else {
                // The service is still off, so there is nothing to fetch and the progress just
                // shown is closed.
                Utils.dismissDialog();
            }
        }
    }
}
