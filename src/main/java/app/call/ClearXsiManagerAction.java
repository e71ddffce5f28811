/*
 * Zero-argument callback that logs, then asks the call controller to clear its XsiManager.
 * PushRegistrationKt.deregister passes the shared INSTANCE to deleteRegistration, so this runs
 * after the server answers the delete.
 */
package app.call;

import com.belrito.android.common.calls.controller.CallController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.log.Logger2;

final class ClearXsiManagerAction extends Lambda implements Function0 {
    public static final ClearXsiManagerAction INSTANCE = new ClearXsiManagerAction();

    public final void invokeAction() {
        Logger2.debug("CallPushRegistration", "Request: deletePushNotificationRegistration from deregister");
        CallController.getInstance().clearXsiManager();
    }

    @Override
    public Object invoke() {
        this.invokeAction();
        return Unit.INSTANCE;
    }

   ClearXsiManagerAction() {
        super(0);
   }

}
