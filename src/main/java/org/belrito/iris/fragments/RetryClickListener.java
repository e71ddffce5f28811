/*
 * Dialog button handler that restarts the fetch with the same presence bean that the failed
 * PersonalAssistantCallback held.
 */
package org.belrito.iris.fragments;

import android.content.DialogInterface;

// Retries fetching the personal assistant when the positive button is pressed.
class RetryClickListener implements DialogInterface.OnClickListener {

    final PersonalAssistantCallback callback;

    RetryClickListener(PersonalAssistantCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
            callback.fragment.fetchPersonalAssistant(callback.presence);
        }
        // The dialog closes on every button, so Cancel simply drops the retry.
        dialog.dismiss();
    }
}
