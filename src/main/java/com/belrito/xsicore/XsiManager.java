/*
 * Sends XSI requests through one Manager and keeps one XSI-Events channel alive for the event
 * packages it is asked for. Call control and push registration methods build a path under the
 * user's Actions path, plus an XML body where needed, and pass the caller's IResultCallback
 * through send. Registering the first package opens a channel whose EventChannel callback receives
 * every message on it. Once a Channel message gives the channel id, the heartbeat timer starts and
 * each wanted package is subscribed. Incoming events are then acknowledged and handed to the
 * IXsiEventCallback. m_channel, m_eventPackages, m_subscriptions and the timer are guarded by the
 * instance lock, and callbacks check m_channel by identity so answers of a forgotten channel
 * change nothing.
 */
package com.belrito.xsicore;

import com.belrito.core.Logger;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * XSI client: call control over XSI-Actions, the XSI-Events channel with its event package
 * subscriptions, and the push notification registrations. Every request is sent through a
 * {@link Manager}; answers come back to the given {@link IResultCallback} with the XML body
 * as a {@link Variant}.
 *
 */
public class XsiManager {

	private static final String TAG = "xsicore.XsiManager";

	/**
	 * Values of getEventChannelStatus; a channel is OPENING from its creation until a Channel
	 * message with its id arrives.
	 */
	public static final int EVENT_CHANNEL_CLOSED = 0;
	public static final int EVENT_CHANNEL_OPENING = 1;
	public static final int EVENT_CHANNEL_OPENED = 2;

	private static final String XML_CONTENT_TYPE = "application/xml; charset=UTF-8";
	private static final String XSI_NAMESPACE = "http://schema.belrito.com/xsi";
	/**
	 * Lifetime asked for the channel and for each subscription.
	 */
	private static final int EXPIRES_SECONDS = 3600;

	/**
	 * A push notification token and the events it is registered for.
	 */
	public static class PushNotificationToken {
		/**
		 * Sent as tokenValue.
		 */
		public String m_name;
		/**
		 * May be null, which sends an empty events element for the token.
		 */
		public List<String> m_notificationEvents;
	}

	private final XsiSettings m_settings;
	private final Manager m_manager;
	/**
	 * Built once in the constructor, e.g. root "/base", the default Actions path and user "a b"
	 * give "/base/com.belrito.xsi-actions/v2.0/user/a+b".
	 */
	private final String m_userPath;
	private final String m_eventsPath;
	/**
	 * Random per instance and sent with both the channel and each subscription, which ties the
	 * subscriptions to this manager's channel set.
	 */
	private final String m_channelSetId = UUID.randomUUID().toString();

	private IXsiEventCallback m_eventCallback;
	/**
	 * Packages the caller wants; kept across channel loss, so a reopened channel resubscribes all
	 * of them.
	 */
	private final Set<Integer> m_eventPackages = new HashSet<Integer>();
	/**
	 * Subscription id per package, only for the current channel; closeChannel clears it.
	 */
	private final Map<Integer, String> m_subscriptions = new HashMap<Integer, String>();
	/**
	 * Current channel or null; callbacks compare against it to tell stale channels apart.
	 */
	private EventChannel m_channel;
	/**
	 * Non-null only after the channel has opened with a positive heartbeat interval.
	 */
	private Timer m_heartbeatTimer;

	public XsiManager(XsiSettings settings) throws Exception {
		m_settings = settings;

		String domain = settings.getXsiDomain();
		// A null or empty domain is rejected before any URL parsing.
		if (domain == null || domain.isEmpty()) {
			throw new Exception("XSI domain is not set");
		}
		if (!domain.contains("://")) {
			domain = "https://" + domain;
		}
		URL url = new URL(domain);
		String host = url.getHost();
		if (url.getPort() != -1) {
			host = host + ":" + url.getPort();
		}
		String rootPath = trimPath(url.getPath());

		Settings restSettings = new Settings();
		restSettings.setDomain(host);
		restSettings.setUserName(settings.getUserName());
		restSettings.setPassword(settings.getPassword());
		restSettings.setAuthentication(settings.getAuthentication());
		restSettings.setUserAgent(settings.getUserAgent());
		restSettings.setSslEnabled("https".equals(url.getProtocol()));
		restSettings.setIgnoreSslErrors(settings.getIgnoreSslErrors());
		restSettings.setRequestTimeout(settings.getRequestTimeout());
		// Responses are parsed as XML, which is what the Variant paths such as
		// "Subscription/subscriptionId" read.
		restSettings.setResponseType(Settings.RESPONSE_TYPE_XML);
		restSettings.setReuseConnection(true);
		m_manager = new Manager(restSettings);

		m_userPath = rootPath + trimPath(settings.getXsiActionsPath()) + "/v2.0/user/" + encode(settings.getUserName());
		m_eventsPath = rootPath + trimPath(settings.getXsiEventsPath()) + "/v2.0";
	}

	public static void debugHelper() {
		Manager.debugHelper();
	}

	/**
	 * Normalizes a path so that concatenation gives no doubled or missing slashes: null or "/"
	 * gives "", "base//" gives "/base".
	 */
	private static String trimPath(String path) {
		if (path == null) {
			return "";
		}
		String trimmed = path;
		while (trimmed.endsWith("/")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		if (!trimmed.isEmpty() && !trimmed.startsWith("/")) {
			trimmed = "/" + trimmed;
		}
		return trimmed;
	}

	private static String encode(String value) {
		try {
			// Form encoding: null becomes "", a space becomes "+" and "?" becomes "%3F". The catch
			// is not reached in practice, because Java always supports UTF-8.
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * Replaces the five XML special characters so that values cannot break the element structure;
	 * null gives an empty string.
	 */
	private static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : (value == null ? "" : value).toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Opens the declaration and the root element in the XSI namespace; the caller must append the
	 * closing root tag.
	 */
	private static StringBuilder xml(String rootTag) {
		return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><").append(rootTag)
				.append(" xmlns=\"").append(XSI_NAMESPACE).append("\">");
	}

	private static void element(StringBuilder sb, String tag, String value) {
		sb.append('<').append(tag).append('>').append(escape(value)).append("</").append(tag).append('>');
	}

	/**
	 * The content type is set only when there is a body.
	 */
	private void send(int method, String path, String body, IResultCallback callback) {
		boolean started = m_manager.sendRequest(path, null, body, body == null ? null : XML_CONTENT_TYPE, method, callback);
		if (!started) {
			Logger.e(TAG, "request not sent: " + path);
			// When the request cannot be started, the callback is called at once, on the caller's
			// thread, with result 1, an empty Variant, status 0 and no headers, so callers handle
			// this the same way as a failed answer.
			callback.onRequestFinished(1, new Variant(), 0, Collections.<String, String>emptyMap());
		}
	}

	private String callPath(String callId) {
		return m_userPath + "/calls/" + encode(callId);
	}

	// ------------------------------------------------------------------------------
	// Call control (XSI-Actions)
	// ------------------------------------------------------------------------------

	public void getCalls(IResultCallback callback) {
		send(Manager.GET, m_userPath + "/calls", null, callback);
	}

	/**
	 * Starts a call from the user's location to the address; the optional parameters that are
	 * not null are passed on as query parameters.
	 */
	public void newCall(String address, String location, String locationAddress, String callId, String personality,
			String info, String reason, IResultCallback callback) {
		// The address is always the first query parameter, so every appendParameter after it uses
		// '&'.
		StringBuilder path = new StringBuilder(m_userPath).append("/calls/new?address=").append(encode(address));
		appendParameter(path, "location", location);
		appendParameter(path, "locationAddress", locationAddress);
		appendParameter(path, "callId", callId);
		appendParameter(path, "personality", personality);
		appendParameter(path, "info", info);
		appendParameter(path, "reason", reason);
		send(Manager.POST, path.toString(), null, callback);
	}

	private static void appendParameter(StringBuilder path, String name, String value) {
		if (value != null) {
			// A null value adds nothing. The separator is '?' only if the path has none yet;
			// encoded values contain no '?', so the check only finds the query start. For example,
			// location "all" with address null gives "/calls/CallRetrieve?location=all".
			path.append(path.indexOf("?") == -1 ? '?' : '&').append(name).append('=').append(encode(value));
		}
	}

	public void hold(String callId, IResultCallback callback) {
		send(Manager.PUT, callPath(callId) + "/Hold", null, callback);
	}

	public void talk(String callId, IResultCallback callback) {
		send(Manager.PUT, callPath(callId) + "/Talk", null, callback);
	}

	/**
	 * Releases a call; an incoming call that is declined is refused rather than ended.
	 */
	public void releaseCall(String callId, boolean decline, int releaseCause, IResultCallback callback) {
		StringBuilder path = new StringBuilder(callPath(callId));
		if (decline) {
			appendParameter(path, "decline", "true");
		}
		// A cause of 0 or less is left out; for example, decline with cause 0 gives
		// "…?decline=true".
		if (releaseCause > 0) {
			appendParameter(path, "releaseCause", Integer.toString(releaseCause));
		}
		send(Manager.DELETE, path.toString(), null, callback);
	}

	/**
	 * Transfers the call to the address without consulting it; a mute transfer keeps the
	 * transferred party from hearing the ringing.
	 */
	public void blindTransfer(String callId, String address, boolean mute, IResultCallback callback) {
		String operation = mute ? "/MuteTransfer?address=" : "/BlindTransfer?address=";
		send(Manager.PUT, callPath(callId) + operation + encode(address), null, callback);
	}

	/**
	 * Connects the two calls of the user with each other and leaves both.
	 */
	public void consultTransfer(String callId, String otherCallId, IResultCallback callback) {
		send(Manager.PUT, callPath(callId) + "/ConsultTransfer?callId=" + encode(otherCallId), null, callback);
	}

	/**
	 * One conferenceParticipant element per call id. An empty array gives an empty list, and a
	 * null array throws NullPointerException.
	 */
	private static String conferenceBody(String[] callIds) {
		StringBuilder sb = xml("Conference");
		sb.append("<conferenceParticipantList>");
		for (String callId : callIds) {
			sb.append("<conferenceParticipant>");
			element(sb, "callId", callId);
			sb.append("</conferenceParticipant>");
		}
		sb.append("</conferenceParticipantList>");
		return sb.append("</Conference>").toString();
	}

	public void startConference(String[] callIds, IResultCallback callback) {
		send(Manager.POST, m_userPath + "/calls/Conference", conferenceBody(callIds), callback);
	}

	public void addParticipantToConference(String callId, IResultCallback callback) {
		// Same body shape as startConference, with a single participant.
		send(Manager.PUT, m_userPath + "/calls/Conference", conferenceBody(new String[] {callId}), callback);
	}

	public void endConference(IResultCallback callback) {
		send(Manager.DELETE, m_userPath + "/calls/Conference", null, callback);
	}

	public void holdConference(IResultCallback callback) {
		send(Manager.PUT, m_userPath + "/calls/Conference/Hold", null, callback);
	}

	public void unholdConference(IResultCallback callback) {
		send(Manager.PUT, m_userPath + "/calls/Conference/Talk", null, callback);
	}

	/**
	 * Retrieves (moves) a call of the user to the given location ("all" looks at every location).
	 */
	public void callRetrieve(String location, String address, IResultCallback callback) {
		StringBuilder path = new StringBuilder(m_userPath).append("/calls/CallRetrieve");
		appendParameter(path, "location", location);
		appendParameter(path, "address", address);
		send(Manager.POST, path.toString(), null, callback);
	}

	public void jLogout(IResultCallback callback) {
		send(Manager.GET, m_userPath + "/j_logout", null, callback);
	}

	// ------------------------------------------------------------------------------
	// Push notification registrations
	// ------------------------------------------------------------------------------

	public void newPushNotificationRegistration(String applicationId, String applicationVersion, String registrationId,
			String deviceOsType, String deviceVersion, PushNotificationToken[] tokens, IResultCallback callback) {
		// Elements are written in the order the server schema expects. A null tokens array throws
		// NullPointerException, and a null string value becomes an empty element.
		StringBuilder sb = xml("PushNotificationRegistration");
		element(sb, "registrationId", registrationId);
		element(sb, "applicationId", applicationId);
		element(sb, "applicationVersion", applicationVersion);
		element(sb, "deviceOsType", deviceOsType);
		element(sb, "deviceVersion", deviceVersion);
		sb.append("<tokens>");
		for (PushNotificationToken token : tokens) {
			sb.append("<token>");
			element(sb, "tokenValue", token.m_name);
			sb.append("<events>");
			if (token.m_notificationEvents != null) {
				for (String event : token.m_notificationEvents) {
					element(sb, "eventName", event);
				}
			}
			sb.append("</events></token>");
		}
		sb.append("</tokens></PushNotificationRegistration>");
		send(Manager.POST, m_userPath + "/PushNotificationRegistrations", sb.toString(), callback);
	}

	/**
	 * Deletes a registration, or only one token of it when the token is given.
	 */
	public void deletePushNotificationRegistration(String registrationId, String token, IResultCallback callback) {
		// Both parameters are optional; with a null token, only registrationId is sent.
		StringBuilder path = new StringBuilder(m_userPath).append("/PushNotificationRegistrations");
		appendParameter(path, "registrationId", registrationId);
		appendParameter(path, "token", token);
		send(Manager.DELETE, path.toString(), null, callback);
	}

	// ------------------------------------------------------------------------------
	// Event channel (XSI-Events)
	// ------------------------------------------------------------------------------

	public synchronized void registerEventChannelCallback(IXsiEventCallback callback) {
		m_eventCallback = callback;
	}

	public synchronized int getEventChannelStatus() {
		return m_channel == null ? EVENT_CHANNEL_CLOSED : m_channel.status;
	}

	/**
	 * Only package 2 is known; the returned name is what the subscription body sends, and null
	 * marks a package that is rejected.
	 */
	private static String eventPackageName(int eventPackage) {
		switch (eventPackage) {
		case 2:
			return "Advanced Call";
		default:
			return null;
		}
	}

	public synchronized void registerForEventPackage(int eventPackage) {
		if (eventPackageName(eventPackage) == null) {
			Logger.e(TAG, "unknown event package " + eventPackage);
			return;
		}
		m_eventPackages.add(eventPackage);
		// Without a channel, one is opened. While it is OPENING nothing more is needed, because
		// the open handler subscribes every package in the set. Once OPENED, only this package is
		// subscribed.
		if (m_channel == null) {
			openChannel();
		} else if (m_channel.status == EVENT_CHANNEL_OPENED) {
			subscribe(m_channel, eventPackage);
		}
	}

	public synchronized void unregisterForEventPackage(int eventPackage) {
		// Removing the package first makes a pending subscription answer for it drop its id
		// instead of storing it.
		m_eventPackages.remove(eventPackage);
		String subscriptionId = m_subscriptions.remove(eventPackage);
		if (subscriptionId != null) {
			send(Manager.DELETE, m_eventsPath + "/subscription/" + encode(subscriptionId), null, new LoggingCallback("unsubscribe"));
		}
		// The last package closes the channel. A server DELETE is sent only when an id was
		// received, and the caller gets onEventChannelClosed if the channel had opened, otherwise
		// onEventChannelOpenFailed.
		if (m_eventPackages.isEmpty() && m_channel != null) {
			EventChannel channel = m_channel;
			closeChannel(channel);
			if (channel.channelId != null) {
				send(Manager.DELETE, m_eventsPath + "/channel/" + encode(channel.channelId), null, new LoggingCallback("close channel"));
			}
			notifyChannelEnd(channel, channel.status == EVENT_CHANNEL_OPENED);
		}
	}

	private void openChannel() {
		EventChannel channel = new EventChannel();
		// Set before sending, so the answer handler, which checks m_channel == this, accepts this
		// channel's messages. Callers hold the lock.
		m_channel = channel;
		StringBuilder sb = xml("Channel");
		element(sb, "channelSetId", m_channelSetId);
		element(sb, "priority", "1");
		element(sb, "weight", "100");
		element(sb, "expires", Integer.toString(EXPIRES_SECONDS));
		sb.append("</Channel>");
		if (!m_manager.sendRequest(m_eventsPath + "/channel", null, sb.toString(), XML_CONTENT_TYPE, Manager.POST, true, channel)) {
			// A request that cannot be started is reported as a failed open.
			closeChannel(channel);
			notifyChannelEnd(channel, false);
		}
	}

	/** Forgets the channel, if it is the current one; returns whether it was. */
	private synchronized boolean closeChannel(EventChannel channel) {
		// Only the current channel is forgotten, so a stale channel's failure neither clears a
		// newer channel's state nor notifies twice. Status is left for notifyChannelEnd to set.
		if (m_channel != channel) {
			return false;
		}
		m_channel = null;
		m_subscriptions.clear();
		if (m_heartbeatTimer != null) {
			m_heartbeatTimer.cancel();
			m_heartbeatTimer = null;
		}
		return true;
	}

	private void notifyChannelEnd(EventChannel channel, boolean wasOpen) {
		channel.status = EVENT_CHANNEL_CLOSED;
		// Called outside the lock in the EventChannel path; the callback field is read once so a
		// concurrent change cannot null it between check and call.
		IXsiEventCallback callback = m_eventCallback;
		if (callback != null) {
			if (wasOpen) {
				callback.onEventChannelClosed();
			} else {
				callback.onEventChannelOpenFailed();
			}
		}
	}

	private void subscribe(final EventChannel channel, final int eventPackage) {
		StringBuilder sb = xml("Subscription");
		element(sb, "event", eventPackageName(eventPackage));
		element(sb, "expires", Integer.toString(EXPIRES_SECONDS));
		element(sb, "channelSetId", m_channelSetId);
		// The user agent from the settings is sent as applicationId.
		element(sb, "applicationId", m_settings.getUserAgent());
		sb.append("</Subscription>");
		send(Manager.POST, m_eventsPath + "/user/" + encode(m_settings.getUserName()) + "/subscription", sb.toString(),
				new IResultCallback() {
					@Override
					public void onRequestFinished(int result, Variant data, int status, Map<String, String> headers) {
						// A subscription id is read only from a successful answer.
						Variant id = result == 0 ? data.getSubValue("Subscription/subscriptionId") : null;
						// The answer arrives outside the lock. The id is kept only if the same
						// channel is still current and the package is still wanted; otherwise the
						// subscription is logged as failed.
						synchronized (XsiManager.this) {
							if (id != null && m_channel == channel && m_eventPackages.contains(eventPackage)) {
								m_subscriptions.put(eventPackage, id.asString());
								return;
							}
						}
						Logger.e(TAG, "subscription to " + eventPackageName(eventPackage) + " failed: " + result + " " + data);
					}
				});
	}

	private void startHeartbeat(final EventChannel channel) {
		int interval = m_settings.getHeartbeatTimeout();
		// The interval is in milliseconds, and 0 or less disables heartbeats. With the default
		// 10000, a PUT goes out every 10 seconds, the first one after 10 seconds; the daemon timer
		// does not keep the process alive.
		if (interval <= 0) {
			return;
		}
		m_heartbeatTimer = new Timer("XsiHeartbeat", true);
		m_heartbeatTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				send(Manager.PUT, m_eventsPath + "/channel/" + encode(channel.channelId) + "/heartbeat", null,
						new LoggingCallback("heartbeat"));
			}
		}, interval, interval);
	}

	/**
	 * Answers each received event with status 200 "OK" under its eventID.
	 */
	private void acknowledge(String eventId) {
		StringBuilder sb = xml("EventResponse");
		element(sb, "eventID", eventId);
		element(sb, "statusCode", "200");
		element(sb, "reason", "OK");
		sb.append("</EventResponse>");
		send(Manager.POST, m_eventsPath + "/channel/eventresponse", sb.toString(), new LoggingCallback("event response"));
	}

	/**
	 * The persistent request of one event channel: every message the server streams on it
	 * comes here, and a failure when the channel ends.
	 */
	private class EventChannel implements IResultCallback {
		/**
		 * Volatile because it is read by getEventChannelStatus and by threads other than the one
		 * delivering messages.
		 */
		volatile int status = EVENT_CHANNEL_OPENING;
		/**
		 * Read by the heartbeat timer thread.
		 */
		volatile String channelId;

		@Override
		public void onRequestFinished(int result, Variant data, int httpStatus, Map<String, String> headers) {
			if (result != 0) {
				// Captured before closeChannel; the callback is told only if this channel was
				// still current, so a channel already closed by unregisterForEventPackage or
				// release reports nothing here.
				boolean wasOpen = status == EVENT_CHANNEL_OPENED;
				if (closeChannel(this)) {
					notifyChannelEnd(this, wasOpen);
				}
				return;
			}

			Variant channel = data.getSubValue("Channel");
			if (channel != null) {
				Variant id = channel.getSubValue("channelId");
				synchronized (XsiManager.this) {
					// A message for a channel that is no longer current, or one without a
					// channelId, is ignored.
					if (m_channel != this || id == null) {
						return;
					}
					channelId = id.asString();
					status = EVENT_CHANNEL_OPENED;
					startHeartbeat(this);
					// Subscribes every package wanted so far, including those registered while the
					// channel was OPENING.
					for (Integer eventPackage : m_eventPackages) {
						subscribe(this, eventPackage);
					}
				}
				// The caller is notified after the lock is released.
				IXsiEventCallback callback = m_eventCallback;
				if (callback != null) {
					callback.onEventChannelOpened();
				}
				return;
			}

			Variant event = data.getSubValue("Event");
			if (event != null) {
				Variant eventId = event.getSubValue("eventID");
				if (eventId != null) {
					// The event is acknowledged before it is delivered, and even when the channel
					// is stale.
					acknowledge(eventId.asString());
				}
				Variant eventData = event.getSubValue("eventData");
				Variant eventName = eventData == null ? null : eventData.getSubValue("@args/type");
				IXsiEventCallback callback = m_eventCallback;
				// The event is delivered only for the current channel and only when eventData
				// carries a type attribute.
				if (callback != null && eventName != null && m_channel == this) {
					callback.onEventReceived(eventName.asString(), eventData);
				}
			}
		}
	}

	private static class LoggingCallback implements IResultCallback {
		private final String request;

		LoggingCallback(String request) {
			this.request = request;
		}

		@Override
		public void onRequestFinished(int result, Variant data, int status, Map<String, String> headers) {
			// Only failures are logged; the answer is otherwise dropped.
			if (result != 0) {
				Logger.e(TAG, request + " failed: " + result + " " + status);
			}
		}
	}

	// ------------------------------------------------------------------------------
	// Connection
	// ------------------------------------------------------------------------------

	public void networkAvailable() {
		m_manager.networkAvailable();
		synchronized (this) {
			// After connectivity returns, the channel is reopened only if packages are wanted and
			// no channel exists.
			if (m_channel == null && !m_eventPackages.isEmpty()) {
				openChannel();
			}
		}
	}

	public void networkUnavailable() {
		// The channel is left as it is; it ends when its request reports a failure.
		m_manager.networkUnavailable();
	}

	public void release() {
		EventChannel channel;
		synchronized (this) {
			channel = m_channel;
			m_eventPackages.clear();
			if (channel != null) {
				// Forgets the channel and stops its heartbeat, with no DELETE sent and no event
				// callback called, before the Manager is released.
				closeChannel(channel);
			}
		}
		m_manager.release();
	}
}
