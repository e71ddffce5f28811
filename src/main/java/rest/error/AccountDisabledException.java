/*
 * Unauthorized error preset to status 401 with an account-disabled reason phrase.
 */
package rest.error;

public class AccountDisabledException extends UnauthorizedException {
    public AccountDisabledException() {
        super();
        statusCode = 401;
        reasonPhrase = "Account Disabled.";
    }
}
