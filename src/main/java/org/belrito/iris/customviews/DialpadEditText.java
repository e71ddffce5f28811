/*
 * EditText for dialed input that runs every registered callback after a paste chosen from the
 * context menu, once the paste has been applied.
 */
package org.belrito.iris.customviews;

import app.log.Logger2;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import app.listeners.VoidCallback;

import java.util.ArrayList;

public class DialpadEditText extends EditText {

    /**
     * Callbacks run in the order they were added; adding the same one twice makes it run twice.
     */
    ArrayList<VoidCallback> listeners = new ArrayList<>();

    public DialpadEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(VoidCallback listener) {
        try {
            listeners.add(listener);
        } catch (NullPointerException e) {
            Logger2.errorWithCause("DialpadEditText", e.getMessage(), e);
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // Callbacks run whenever paste is chosen, whatever super returns, and that result is
        // passed back unchanged.
        boolean consumed = super.onTextContextMenuItem(id);

        switch (id) {
            case android.R.id.paste:
                for (VoidCallback listener : listeners) {
                    listener.run();
                }
                break;
        }
        return consumed;
    }
}
