package app.log;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Short messages to the user from any thread (posted to the main thread). A warning stays longer.
 */
public class Toaster {

    public static void show(Context context, String message) {
        post(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, String message) {
        post(context, message, Toast.LENGTH_LONG);
    }

    public static void showWarning(Context context, String message) {
        Logger2.info("Toaster", message);
        post(context, message, Toast.LENGTH_LONG);
    }

    private static void post(Context context, String message, int duration) {
        if (context == null) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(appContext, message, duration).show());
    }
}
