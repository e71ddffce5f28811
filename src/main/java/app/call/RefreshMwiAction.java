/*
 * Moves the push registration to the voicemail id from getMwiRegistrationId. It registers only
 * while voicemail is enabled and voice messaging is licensed in the cached call settings.
 * refreshMwiAsync runs the shared INSTANCE on a new thread.
 */
package app.call;

import app.config.parser.PushStore;
import app.log.Logger2;

import com.belrito.android.common.calls.controller.CallController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

final class RefreshMwiAction extends Lambda implements Function0 {
    public static final RefreshMwiAction INSTANCE = new RefreshMwiAction();

    public final void invokeAction() {
        Logger2.debug("CallPushRegistration", "refreshPushVoIPOff");
        String pushRegistrationId = PushStore.getRegistrationId();
        // Null cached settings make mwiActive false even with voicemail enabled.
        boolean mwiActive = CallController.getInstance().getUCConfiguration().isVoicemailEnabled()
                && CallController.getInstance().getCachedCallSettingsData() != null
                && CallController.getInstance().getCachedCallSettingsData().isVoiceMessagingLicensed();
        String registrationId = PushRegistrationKt.getMwiRegistrationId();
        // No stored id: register the MWI id when active; otherwise nothing is done and the method
        // just returns.
        if (pushRegistrationId == null || StringsKt.isBlank(pushRegistrationId))
        {
            if (mwiActive) {
                PushRegistrationKt.registerPush(registrationId);
                return;
            }
        }
        else if (registrationId.equals(pushRegistrationId)) {
            Logger2.debug("CallPushRegistration",
                    "Already have an MWI active registration for this Id - no need to refresh it");
            return;
        }
        else {
            // Any other stored id, such as the call registration id, is deleted first. The
            // follow-up registers the MWI id only if mwiActive was true when this ran.
            PushRegistrationKt.deleteRegistration(pushRegistrationId, new RefreshMwiDeleteAction(mwiActive));
        }
    }

    @Override
    public Object invoke() {
        this.invokeAction();
        return Unit.INSTANCE;
    }

   RefreshMwiAction() {
        super(0);
   }


}
