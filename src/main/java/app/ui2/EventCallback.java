/*
 * Reports an event by integer id, with a status flag and any payload.
 */
package app.ui2;

public interface EventCallback
{
	public void onEvent(int eventId, boolean status, Object data);
}
