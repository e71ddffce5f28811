/*
 * Shared zero-argument callback that runs PushRegistrationKt.forceRefresh. forceRefreshAsync
 * starts it on a new thread; the notification queue does this when a deregistration reports a
 * failed registration.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ForceRefreshAction extends Lambda implements Function0 {
    public static final ForceRefreshAction INSTANCE = new ForceRefreshAction();

    public final void invokeAction() {
        PushRegistrationKt.forceRefresh();
    }
    @Override
    public Object invoke() {
        this.invokeAction();
        return Unit.INSTANCE;
    }

   ForceRefreshAction() {
        super(0);
   }
}
