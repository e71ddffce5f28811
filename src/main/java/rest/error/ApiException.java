/*
 * Checked base exception that every other error type here extends.
 */
package rest.error;

public class ApiException extends Exception {

    public ApiException(String errorMessage) {
        super(errorMessage);
    }

    public ApiException () {
        super();
    }
}
