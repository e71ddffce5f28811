/*
 * Shared zero-argument callback that runs PushRegistrationKt.refreshRegistration.
 * refreshRegistrationAsync starts it on a new thread, so the store check and any network request
 * leave the caller's thread.
 */
package app.call;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class RefreshAction extends Lambda implements Function0 {
    public static final RefreshAction INSTANCE = new RefreshAction();

    public final void invokeAction() {
        PushRegistrationKt.refreshRegistration();
    }

    @Override
    public Object invoke() {
        this.invokeAction();
        return Unit.INSTANCE;
    }
   RefreshAction() {
        super(0);
    }


}
