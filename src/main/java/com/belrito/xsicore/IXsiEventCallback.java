package com.belrito.xsicore;

import com.belrito.rest.Variant;

/**
 * Receives the state of the XSI-Events channel of an {@link XsiManager} and the events it carries.
 *
 */
public interface IXsiEventCallback {
	void onEventChannelOpened();

	void onEventChannelOpenFailed();

	void onEventChannelClosed();

	/**
	 * @param eventName The type of the event data, e.g. <code>xsi:CallHeldEvent</code>.
	 * @param eventData The event data.
	 */
	void onEventReceived(String eventName, Variant eventData);
}
