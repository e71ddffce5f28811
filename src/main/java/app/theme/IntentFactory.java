package app.theme;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {

    public static Intent newReceiverIntent(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
        );
        return intent;
    }

}
