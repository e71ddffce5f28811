/*
 * Closes any open progress dialog, then shows a generic error message on the activity of the
 * callback's fragment; LocationSaveCallback posts it when a location save fails or returns no
 * usable body.
 */
package org.belrito.iris.fragments;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.activity.BaseIrisActivity;
import org.belrito.iris.util.Utils;

class ErrorDialogRunnable implements Runnable {
    final LocationSaveCallback callback;

    ErrorDialogRunnable(final LocationSaveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Utils.dismissDialog();
        ((BaseIrisActivity) callback.fragment.getActivity()).showMessageDialog(callback.fragment.getString(R.string.error), callback.fragment.getString(R.string.unable_to_process));
    }
}
