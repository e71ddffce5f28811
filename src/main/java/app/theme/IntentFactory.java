/*
 * Builds intents: one opening a given component class in a new or existing task, one placing a
 * phone call.
 */
package app.theme;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentFactory {

    public static Intent newReceiverIntent(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        // CLEAR_TOP with SINGLE_TOP reuses an existing top instance; NEW_TASK allows starting from
        // a non-activity context.
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        return intent;
    }

    public static Intent createCallIntent(String number) {
        return new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
    }

}
