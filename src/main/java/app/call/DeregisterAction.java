/*
 * Shared zero-argument callback that runs PushRegistrationKt.deregister. deregisterAsync hands
 * INSTANCE to a new thread, so the delete request starts off the caller's thread.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class DeregisterAction extends Lambda implements Function0 {
    public static final DeregisterAction INSTANCE = new DeregisterAction();

    public final void invokeAction() {
        PushRegistrationKt.deregister();
    }

    @Override
    public Object invoke() {
        this.invokeAction();
        return Unit.INSTANCE;
    }

   DeregisterAction() {
        super(0);
   }


}
