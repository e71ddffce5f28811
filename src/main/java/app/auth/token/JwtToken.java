package app.auth.token;

import android.text.TextUtils;
import android.util.Base64;

import org.json.JSONObject;

import app.log.Logger2;

/**
 * A JSON Web Token (the long lived bearer token of the authService). Its payload is read
 * for the expiry ("exp", seconds since the epoch); the signature is the server's business.
 */
public class JwtToken {
    private static final String LOG_TAG = "JwtToken";

    private final String token;
    private long expiry = -1;

    public JwtToken() {
        this(null);
    }

    public JwtToken(String token) {
        this.token = token;
        if (!TextUtils.isEmpty(token)) {
            String[] parts = token.split("\\.");
            if (parts.length == 3) {
                try {
                    byte[] payload = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                    expiry = new JSONObject(new String(payload, "UTF-8")).optLong("exp", -1);
                } catch (Exception e) {
                    Logger2.debug(LOG_TAG, "not a JSON Web Token");
                }
            }
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * @return the expiry in seconds since the epoch, or -1 when the token carries none
     */
    public long getExpiry() {
        return expiry;
    }

    public boolean isValid() {
        return expiry > 0 && expiry * 1000L > System.currentTimeMillis();
    }
}
