/*
 * Sends the client's usage events to Firebase Analytics, gated by a user preference. Callers share
 * one tracker from getInstance, whose first call gets the Firebase handle, clears the stored
 * analytics choice when the allowUserControl resource is false, and creates the InternalAnalytics
 * helper. Each track method fixes a category, action and label and goes through sendEvent, which
 * checks isTrackingEnabled and packs the fields into a Bundle logged as one generic "event".
 * Screen views take a separate path through trackScreen. Calling events with no explicit option
 * take their label from the current outgoing call setting.
 */
package app.analytics;

import app.log.Logger2;

import android.content.Context;
import android.os.Bundle;

import com.belrito.android.common.calls.CallSettings;
import com.belrito.ucaas.beta.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.belrito.iris.util.PreferenceUtil;
import org.belrito.iris.util.Utils;

/**
 * Tracks all analytics meta data for Iris client
 * 
 */
public class AnalyticsTracker  {

    /**
     * Created on the first getInstance call; every later call returns this same tracker.
     */
    private static AnalyticsTracker instance;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Static and so shared by every tracker; the constructor assigns it, and getInternalAnalytics
     * creates one only if it is still null.
     */
    private static InternalAnalytics internalAnalytics;


    private AnalyticsTracker() {

    	firebaseAnalytics = FirebaseAnalytics.getInstance(Utils.getContext());


    	Context context = Utils.getContext();
	    if (context != null) {
		    // When users may not control analytics, any stored choice is removed, so
		    // isTrackingEnabled falls back to the sendAnalytics resource default.
		    if (!Utils.getBooleanResourceOrDefault(context, R.bool.allowUserControl, true)) {
			    PreferenceUtil.removeUserPref("send_analytics");
		    }
	    }

		internalAnalytics = new InternalAnalytics();
		
    }

    /**
     * Returns the string label of the outgoing call option
     * 
     */
    private String getDialingOption() {
        String dialingStr = "phone";
        // Maps the outgoing call option: 0 gives callthrough, 1 callback, 2 phone, 3 voip; any
        // other value keeps the initial phone, so 7 also yields phone.
        int option = CallSettings.getInstance().getOutgoingCallOption();

        if (option == 1) {
            dialingStr = "callback";
        } else if (option == 0) {
            dialingStr = "callthrough";
        } else if (option == 2) {
            dialingStr = "phone";
        } else if (option == 3) {
            dialingStr = "voip";
        }

        return dialingStr;
    }

    /* Return singleton instance of AnalyticsTracker
    */
    public static AnalyticsTracker getInstance() {

        if (instance == null) {
            instance = new AnalyticsTracker();
        }

        return instance;
    }

    public void trackAddContactGroup() {
        trackLabeledEvent("Contacts", "Add Contact", "group");
    }

    public void trackAddContactFavorite() {
        trackLabeledEvent("Contacts", "Add Contact", "favorite");
    }

    public void trackCallContactNumber(String dialingOption) {
        String option = null;

        // A caller-supplied option wins; null means use the current setting, so a null argument
        // while option 3 is set labels the event voip.
        if (dialingOption != null) {
            option = dialingOption;
        } else {
            option = getDialingOption();
        }

        trackLabeledEvent("Calling", "Call Contact Number", option);
    }

    public void trackCallContactRoom(String dialingOption) {
        String option = null;

        if (dialingOption != null) {
            option = dialingOption;
        } else {
            option = getDialingOption();
        }

        trackLabeledEvent("Calling", "Call Contact Room", option);
    }

    public void trackCallDialpad(String dialingOption) {
        String option = null;

        if (dialingOption != null) {
            option = dialingOption;
        } else {
            option = getDialingOption();
        }

        trackLabeledEvent("Calling", "Call Dialpad", option);
    }

    public void trackCallMyRoom(String dialingOption) {
        String option = null;

        if (dialingOption != null) {
            option = dialingOption;
        } else {
            option = getDialingOption();
        }

        trackLabeledEvent("Calling", "Call My Room", option);
    }

	public InternalAnalytics getInternalAnalytics() {
		if (internalAnalytics == null) {
			internalAnalytics = new InternalAnalytics();
		}

		return internalAnalytics;
	}
    /**
     * Check whether analytics tracking is enabled
     *
     */
	public boolean isTrackingEnabled() {
	    Context context = Utils.getContext();

        // A stored send_analytics preference wins; without one the sendAnalytics resource decides,
        // and with no context the default is true.
        return PreferenceUtil.getBooleanPref("send_analytics", (context != null ? Utils.getBooleanResourceOrDefault(context, R.bool.sendAnalytics, true) : true));
    }

    /**
     * Track an action without label and value
     *
     */
    public void trackAction(String category, String action) {
        // Integer.MIN_VALUE marks that there is no value, so sendEvent leaves the value parameter
        // out of the Bundle.
        sendEvent(category, action, null, Integer.MIN_VALUE);
    }
	
	/**
     * Track an event with label without value
     *
     */
	public void trackLabeledEvent(String category, String action, String label) {
		sendEvent(category, action, label, Integer.MIN_VALUE);
	}

	/**
     * Track an event with label and value
     */
	public void sendEvent(String category, String action, String label, int value) {
		// Logged before the enabled check, so this breadcrumb appears even when nothing is sent.
		Logger2.verbose("BreadCrumbs", "\t\tEvent ::category->"+category+"\t::action->"+action+"\t::label->"+label+"\t::value->"+value);
		if(!isTrackingEnabled()) {
			Logger2.verbose("BreadCrumbs", "\t\t Tracking is disabled");
			return;
		}

		Bundle bundle = new Bundle();
		bundle.putString("category", category);
		bundle.putString("action", action);
		if(label != null) {
			bundle.putString("label", label);
		}
		// A real value equal to Integer.MIN_VALUE is treated as the no-value marker and is not
		// sent.
		if(value != Integer.MIN_VALUE) {
			bundle.putInt(FirebaseAnalytics.Param.VALUE, value);
		}

		// Every event uses the one Firebase event name; category, action and label travel as its
		// parameters.
		firebaseAnalytics.logEvent("event", bundle);
	}

    public void trackEditProfileAvatar() {
        trackLabeledEvent("Authentication", "Edit My Profile", "avatar");
    }

    public void trackEditContact() {
        trackLabeledEvent("Contacts", "Edit Contact", "data");
    }

    public void trackLoginAutomatic() {
        trackLabeledEvent("Authentication", "Login", "automatic");
    }

    public void trackLoginPrompted() {
        trackLabeledEvent("Authentication", "Login", "prompted");
    }

    public void trackSignOut() {
        trackAction("Authentication", "Sign Out");
    }

    public void trackLoginSsoPrompted() {
        trackLabeledEvent("Authentication", "Login", "sso prompted");
    }

	public void trackScreen(String screenName) {
		// A null screen name returns before any log line is written.
		if(screenName == null) {
			return;
		}
		Logger2.debug("BreadCrumbs", "\t\tScreen :: "+screenName);
		if(!isTrackingEnabled()) {
			Logger2.debug("BreadCrumbs", "\t\tScreen :: tracking is disabled");
			return;
		}

		if(firebaseAnalytics != null) {
			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
			firebaseAnalytics.logEvent("screenview", bundle);
		}
	}

    public void trackCallPull(String dialingOption) {
        String option = null;

        if (dialingOption != null) {
            option = dialingOption;
        } else {
            option = getDialingOption();
        }

        trackLabeledEvent("Calling", "Call Pull", option);
    }

    public void trackRemoveContactGroup() {
        trackLabeledEvent("Contacts", "Remove Contact", "group");
    }

    public void trackRemoveContactFavorite() {
        trackLabeledEvent("Contacts", "Remove Contact", "favorite");
    }
	
    public void trackSendMessage(String msgType, int totalNumber) {
        // Passing Integer.MIN_VALUE sends the event with only a label; any other count, for
        // example 3, is attached as the value parameter.
        if (totalNumber == Integer.MIN_VALUE) {
            trackLabeledEvent("Messaging", "Send Message", msgType);
        } else {
            sendEvent("Messaging", "Send Message", msgType, totalNumber);
        }
    }

    public void trackChatDeleted(String msgType, int totalNumber) {
        // There is no branch here, but a count of Integer.MIN_VALUE still ends up with no value,
        // because sendEvent checks for it.
        sendEvent("Messaging", "Delete Chat", msgType, totalNumber);
    }

    public void trackCallAction(String action, String label) {
        trackLabeledEvent("Calling", action, label);
    }

    public void trackSettingsAction(String action, String label) {
        trackLabeledEvent("Settings", action, label);
    }

}
