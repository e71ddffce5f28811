package app.xsi.service;

/**
 * This interface listens to the connection and disconnection events.
 */
public interface SessionListener {
    /**
     * Processes connect.
     */
    public void onConnected();

    /**
     * Processes disconnect.
     */
    public void onDisconnected();
}
