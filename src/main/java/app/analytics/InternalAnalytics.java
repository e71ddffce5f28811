/*
 * Builds small JSON records for in-app events (opened conversations, read marks, notifications,
 * troubleshooting steps, push notifications, UMS requests and handled schemes) and writes each one
 * to the debug log under its own tag. Every method follows the same steps: create a JSONObject,
 * put Category and Action, add the event's type and any extra fields, then log the string form.
 * Nothing is kept between calls and nothing is sent anywhere else. A JSONException from put is
 * caught and logged as an error with its cause.
 */
package app.analytics;

import app.log.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class InternalAnalytics {
	
	public void logConversationOpened(String conversationType, int unreadCount) {
		JSONObject conversationOpenEvent = new JSONObject();
		try {
			conversationOpenEvent.put("Category","Conversations");
			conversationOpenEvent.put("Action","Open Conversation");
			// With org.json, putting a null value removes the key, so a null type gives a record
			// with no Type field.
			conversationOpenEvent.put("Type",conversationType);
			conversationOpenEvent.put("Count",unreadCount);
			Logger2.debug("Conversations", conversationOpenEvent.toString());
		} catch (JSONException e) {
			Logger2.errorWithCause("InternalAnalytics", e.getMessage(),e);
		}
	}
	
	public void logMarkRead(String messageType, int count) {
		JSONObject msgMarkReadEvent = new JSONObject();
		try {
			msgMarkReadEvent.put("Category","Messaging");
			msgMarkReadEvent.put("Action","Mark Read");
			msgMarkReadEvent.put("Type",messageType);
			msgMarkReadEvent.put("Count",count);
			Logger2.debug("Mark Read", msgMarkReadEvent.toString());
		} catch (JSONException e) {
			Logger2.errorWithCause("InternalAnalytics", e.getMessage(),e);
		}
	}
	
	public void logNotification(String action, String type) {
		JSONObject notificationEvent = new JSONObject();
		try {
			notificationEvent.put("Category","Notification");
			notificationEvent.put("Action",action);
			notificationEvent.put("Type",type);
			Logger2.debug("Notifications", notificationEvent.toString());
		} catch (JSONException e) {
			Logger2.errorWithCause("InternalAnalytics", e.getMessage(),e);
		}
	}
	
	public void logTroubleshooting(String action, String type) {
		JSONObject troubleShootingEvent = new JSONObject();
		try {
			troubleShootingEvent.put("Category","Troubleshooting");
			troubleShootingEvent.put("Action",action);
			troubleShootingEvent.put("Type",type);
			Logger2.debug("TroubleShooting",troubleShootingEvent.toString());
		} catch (JSONException e) {
			Logger2.errorWithCause("InternalAnalytics", e.getMessage(),e);
		}
	}
	
	public void logPushNotification(String action, boolean isSilent) {
		JSONObject pushNotificationEvent = new JSONObject();
		try {
			pushNotificationEvent.put("Category","PN");
			pushNotificationEvent.put("Action",action);
			// The flag becomes the Type label: true gives silent and false gives audible.
			pushNotificationEvent.put("Type",(isSilent ?"silent":"audible"));
			Logger2.debug("PUSH Notification",pushNotificationEvent.toString());
		} catch (JSONException e) {
			Logger2.errorWithCause("InternalAnalytics", e.getMessage(),e);
		}
	}
	
	public void logUmsRequest(String action, String type, String result, String errorCode) {
		JSONObject umsRequestEvent = new JSONObject();
		try {
			umsRequestEvent.put("Category","UMS");
			umsRequestEvent.put("Action",action);
			umsRequestEvent.put("Type",type);
			// A null result or error code leaves that key out of the record, because put with a
			// null value removes it.
			umsRequestEvent.put("Result",result);
			umsRequestEvent.put("Code",errorCode);
			Logger2.debug("UMS Request", umsRequestEvent.toString());
		} catch (JSONException e) {
			Logger2.errorWithCause("InternalAnalytics", e.getMessage(),e);
		}
	}
	
	public void logHandleScheme(String type, String error) {
		JSONObject webLandingPage = new JSONObject();
		try {
			webLandingPage.put("Category","Application");
			webLandingPage.put("Action","Handle Scheme");
			webLandingPage.put("Type",type);
			// The error text is stored under Result; there is no separate error key.
			webLandingPage.put("Result",error);
			Logger2.debug("WebLandingPage", webLandingPage.toString());
		} catch (JSONException e) {
			Logger2.errorWithCause("InternalAnalytics", e.getMessage(),e);
		}
	}

}
