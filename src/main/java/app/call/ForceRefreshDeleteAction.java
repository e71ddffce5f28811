/*
 * Follow-up that forceRefresh passes to deleteRegistration. Once the old registration's delete
 * response arrives, it logs and registers again under the id built from device, package and
 * current username.
 */
package app.call;

import app.log.Logger2;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ForceRefreshDeleteAction extends Lambda implements Function0 {
    public static final ForceRefreshDeleteAction INSTANCE = new ForceRefreshDeleteAction();

    public final void invokeAction() {
        Logger2.debug("CallPushRegistration", "Request: deletePushNotificationRegistration from forceRefresh");
        // deleteRegistration already cleared the stored id, so a fresh id is computed here instead
        // of reused.
        PushRegistrationKt.registerPush(PushRegistrationKt.getRegistrationId());
    }

    @Override
    public Object invoke() {
        this.invokeAction();
        return Unit.INSTANCE;
    }

   ForceRefreshDeleteAction() {
        super(0);
   }

}
