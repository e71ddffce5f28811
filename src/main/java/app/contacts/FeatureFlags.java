/*
 * Keeps server-reported feature switches in one lazily created instance. applyVersionResponse
 * walks the system feature list and then the domain feature list, setting a field for each
 * recognised name. The getters return those fields, two of them combining a pair of flags. reset
 * drops the instance, so the next getInstance starts with every flag false.
 */
package app.contacts;

import com.belrito.android.umslibrary.model.FeatureBean;
import com.belrito.android.umslibrary.response.VersionResponse;

import java.util.ArrayList;

public class FeatureFlags {

    private static FeatureFlags instance = null;

    private boolean moderatedMyRoom;
    private boolean enhancedPushRegistration;
    private boolean personalAssistant;
    private boolean personalAssistantAdvanced;
    private boolean personalAssistantPush;
    private boolean presenceSubscription;
    private boolean noSubPresence;
    private boolean presenceAggregationV3;
    private boolean personalAssistantExtra;
    private boolean presenceAggregation = false;

    private FeatureFlags() {

    }

    /**
     * After this, getInstance builds a new instance with every flag false.
     */
    public static void reset() {
        instance = null;
    }

    public static FeatureFlags getInstance() {

        if (instance == null)
            instance = new FeatureFlags();

        return instance;
    }

    /**
     * A field changes only when its exact feature name appears; names absent from the response
     * keep earlier values, and a null response or feature set leaves everything unchanged.
     */
    public void applyVersionResponse(VersionResponse versionResponse) {

        if (versionResponse == null || versionResponse.getFeatures() == null)
            return;

        ArrayList<FeatureBean.Feature> systemFeatures = versionResponse.getFeatures().getSystem();

        if(systemFeatures != null) {
            for (FeatureBean.Feature feature : systemFeatures) {

                if (feature == null)
                    continue;

                boolean enabled = feature.isEnabled();

                switch (feature.getName()) {

                    case "enhanced push registration":
                        enhancedPushRegistration = enabled;
                        break;
                    case "personal assistant":
                        // With enabled true, level 2 turns on personalAssistant only, level 3 or
                        // higher turns on both, and level 1 turns on neither.
                        int level = feature.getLevel();

                        personalAssistant = enabled && level >= 2;

                        personalAssistantAdvanced = enabled && level >= 3;

                        // Taken as reported even when the feature itself is disabled.
                        personalAssistantExtra = feature.isExtraEnabled();
                        break;
                    case "personal assistant push notifications":
                        personalAssistantPush = enabled;
                        break;
                    case "presence subscription":
                        presenceSubscription = enabled;
                        break;
                    case "presence aggregation":
                        presenceAggregation = enabled;
                        break;
                    case "presence aggregation v3":
                        presenceAggregationV3 = enabled;
                        break;
                    default:
                }
            }
        }

        ArrayList<FeatureBean.Feature> domainFeatures = versionResponse.getFeatures().getDomain();

        if(domainFeatures != null) {
            for (FeatureBean.Feature feature : domainFeatures) {

                if (feature == null)
                    continue;

                boolean enabled = feature.isEnabled();

                switch (feature.getName()) {

                    case "no sub":
                        noSubPresence = enabled;
                        break;
                    // Also set by the system list; the domain list is read second, so its value
                    // wins when both lists name it.
                    case "presence subscription":
                        presenceSubscription = enabled;
                        break;
                    case "moderated myroom":
                        moderatedMyRoom = enabled;
                        break;
                    default:
                }
            }
        }
    }

    public boolean isPersonalAssistant() {
        return personalAssistant;
    }

    public boolean isPersonalAssistantAdvanced() {
        return personalAssistantAdvanced;
    }

    public boolean isEnhancedPushRegistration() {
        return enhancedPushRegistration;
    }

    public boolean isModeratedMyRoom() {
        return moderatedMyRoom;
    }

    public boolean isNoSubPresenceEnabled() {
        // True only when the domain "no sub" flag and presence subscription are both on.
        return noSubPresence && presenceSubscription;
    }

    public boolean isPersonalAssistantPush() {
        return personalAssistantPush;
    }

    /**
     * Needs both the v3 flag and the personal assistant extra flag.
     */
    public boolean isPresenceAggregationV3Enabled() { return presenceAggregationV3 && personalAssistantExtra; }

    public boolean isPresenceAggregation() { return presenceAggregation; }
}
