package client.sdk.core.data.error;

/**
 * A server response that could not be turned into data.
 */
public class DataException extends Exception {

    public DataException() {
        super();
    }

    public DataException(String message) {
        super(message);
    }
}
