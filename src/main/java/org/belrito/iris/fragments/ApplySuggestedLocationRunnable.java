/*
 * Finishes a successful suggested-location save on the UI thread. It closes the progress dialog
 * and selects the location in PresenceManager2. It then swaps the suggested row for a saved row
 * placed right after the add row and selects that row, which rebuilds the list.
 */
package org.belrito.iris.fragments;

import app.contacts.PresenceManager2;

import org.belrito.iris.datamodel.ListRow;
import org.belrito.iris.util.Utils;

class ApplySuggestedLocationRunnable implements Runnable {

    final SuggestedLocationCallback callback;
    ApplySuggestedLocationRunnable(final SuggestedLocationCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Utils.dismissDialog();
        PresenceManager2.getInstance().selectLocation(callback.locationBean);
        callback.fragment.removePlaceholderItem();
        ListRow row = callback.fragment.createLocationItem(callback.locationBean);
        // Insert right after the "add" row
        callback.fragment.locationItems.add(callback.fragment.indexOfItemType(2) + 1, row);
        callback.fragment.setSelectedItem(row);
    }
}
