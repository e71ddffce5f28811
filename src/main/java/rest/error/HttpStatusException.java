/*
 * Carries a numeric status code, which defaults to -1, and a reason phrase; subclasses preset both
 * fields.
 */
package rest.error;

public class HttpStatusException extends ApiException {
    protected int statusCode = -1;
    protected String reasonPhrase;

    public HttpStatusException () {
        super();
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The exception message stays null here; the text lives only in reasonPhrase.
     */
    public HttpStatusException(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }
}
