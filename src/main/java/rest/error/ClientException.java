/*
 * Empty ApiException subclass with only the implicit no-message constructor.
 */
package rest.error;

public class ClientException extends ApiException {
}
