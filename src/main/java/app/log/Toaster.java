/*
 * Shows toasts from any thread. Each public method picks a duration and passes the text to post,
 * which logs it and shows it on the main thread.
 */
package app.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows short messages to the user as toasts; callable from any thread (the toast is shown on the main thread).
 */
public class Toaster {
    private static final String TAG = "Toaster";

    public static void show(Context context, String text) {
        post(context, text, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String text) {
        post(context, text, Toast.LENGTH_SHORT);
    }

    public static void showWarning(Context context, String text) {
        post(context, text, Toast.LENGTH_LONG);
    }

    private static void post(Context context, final String text, final int duration) {
        // A null context or text shows nothing and logs nothing.
        if (context == null || text == null) {
            return;
        }
        Logger2.debug(TAG, text);
        // The application context is used when it is available, so the toast does not hold on to
        // an activity.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable toast = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, duration).show();
            }
        };
        // On the main thread the toast shows at once. From any other thread it is posted to the
        // main looper, because toasts must be shown from that thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toast.run();
        } else {
            new Handler(Looper.getMainLooper()).post(toast);
        }
    }
}
