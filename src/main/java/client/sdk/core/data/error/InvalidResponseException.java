package client.sdk.core.data.error;

/**
 * The response is missing or is not the expected document.
 */
public class InvalidResponseException extends DataException {

    public InvalidResponseException() {
        super("Invalid response");
    }
}
