/*
 * Wraps a parsed XsiError, takes its message as the exception message and exposes the error object
 * through a getter.
 */
package rest.error;

import com.belrito.android.xsilibrary.core.XsiError;

public class XsiErrorException extends ApiException {

    private XsiError xsiError;

    public XsiErrorException(XsiError xsiError) {
        super(xsiError.getMessage());
        this.xsiError = xsiError;
    }

    public XsiError getXsiError() {
        return xsiError;
    }
}
