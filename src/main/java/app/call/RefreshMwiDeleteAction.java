/*
 * Follow-up for RefreshMwiAction's delete. After the server answers, it registers the MWI id only
 * when mwiActive, captured before the delete, is true; otherwise no registration remains.
 */
package app.call;

import app.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RefreshMwiDeleteAction extends Lambda implements Function0 {
    final boolean mwiActive;

    public final void invokeAction() {
        Logger2.debug("CallPushRegistration", "Request: deletePushNotificationRegistration for Call, register for MWI if needed");
        if (mwiActive) {
            // The id is recomputed here from the current username when the delete response
            // arrives.
            PushRegistrationKt.registerPush(PushRegistrationKt.getMwiRegistrationId());
        }
    }

    @Override
    public Object invoke() {
        this.invokeAction();
        return Unit.INSTANCE;
    }

   RefreshMwiDeleteAction(boolean mwiActive) {
        super(0);
        this.mwiActive = mwiActive;
   }


}
