package app;

import android.content.ActivityNotFoundException;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

import app.log.Logger2;

/**
 * Opens the links of a message text like {@link LinkMovementMethod}; when no app on the device
 * can open a tapped link, the reason is handed to {@link #onLinkMessage(String)} to be shown.
 */
public abstract class LinkMovementHandler extends LinkMovementMethod {

    private static final String TAG = "LinkMovementHandler";

    public abstract void onLinkMessage(String message);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (ActivityNotFoundException e) {
            Logger2.errorWithCause(TAG, "No app to open the link", e);
            onLinkMessage(e.getMessage());
            return true;
        }
    }
}
