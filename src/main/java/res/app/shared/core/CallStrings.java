package res.app.shared.core;

import com.belrito.ucaas.beta.R;

/**
 * Strings of the XSI calls.
 */
public final class CallStrings {

    public static final int conference = R.string.conference;
    public static final int unavailable = R.string.unavailable;
}
