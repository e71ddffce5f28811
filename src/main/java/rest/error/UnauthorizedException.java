/*
 * HTTP status error preset to status 401 with the phrase Unauthorized.
 */
package rest.error;

public class UnauthorizedException extends HttpStatusException {
    public UnauthorizedException() {
        super();
        statusCode = 401;
        reasonPhrase = "Unauthorized";
    }
}
