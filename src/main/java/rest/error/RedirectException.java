/*
 * Empty ApiException subclass with no extra state or constructors.
 */
package rest.error;

public class RedirectException extends ApiException {
}
