package app.contacts;

import app.directory.HttpManager;
import app.log.Logger2;

import org.belrito.iris.util.Utils;

/**
 * Brings the messaging (UMS) connection back when the app returns to the foreground.
 */
public class ConnectionManager {

    private static ConnectionManager instance;

    private ConnectionManager() {
    }

    public static synchronized ConnectionManager getInstance() {
        if (instance == null) {
            instance = new ConnectionManager();
        }
        return instance;
    }

    /**
     * Sets the UMS session up again if it was lost and fetches the messages that changed meanwhile.
     */
    public void refreshConnection() {
        if (!NetworkState.getInstance().isNetworkConnected(Utils.getContext())) {
            Logger2.debug("ConnectionManager", "No network, connection not refreshed");
            return;
        }
        HttpManager httpManager = HttpManager.getInstance();
        httpManager.initializeUmsIfNeeded();
        httpManager.syncChanges();
    }
}
