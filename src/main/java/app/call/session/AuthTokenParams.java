/*
 * Parses an ampersand-separated query string into token fields that are read back through getters.
 * The constructor splits each pair at its first equals sign, matches the key case-insensitively,
 * and passes most values through decodeToken. That method decrypts values whose first
 * dot-separated segment decodes to a header containing "enc", and rejects line breaks. For bwjwt,
 * the subject claim is then read from the resulting JWT. Unknown keys are ignored, and a repeated
 * key overwrites the earlier value.
 */
package app.call.session;

import app.auth.crypto.SecureStorage;

import java.io.Serializable;
import java.net.URLDecoder;

import org.json.JSONObject;

/**
 * Parses the token parameters of a login redirect query string
 *
 */
public class AuthTokenParams implements Serializable {

    private String orgId;
    private String bwJwt;
    private String subject;
    private String ucaasAuthToken;
    private String ucaasUserId;
    private String ucaasRefreshToken;
    private String ciAccessToken;
    private String ciRefreshToken;
    private String ciUrl;
    private String clientId;
    private String clientSecret;

    public AuthTokenParams(String url) throws Exception {

        String u = url;

        for (String pairs : u.split("&")) {

            String key;
            // Only the key is URL-decoded; the value keeps its raw form. A pair with no equals
            // sign, or one whose equals sign is its first character, is used whole as the key.
            int valueStartIndex = pairs.indexOf("=");

            if (valueStartIndex > 0) {
                key = URLDecoder.decode(pairs.substring(0, valueStartIndex), "UTF-8");
            } else {
                key = pairs;
            }

            String value;
            // The value is null when there is no equals sign or it is the last character, so
            // "ciurl=" yields a null value.
            if (valueStartIndex > 0 && pairs.length() > valueStartIndex + 1) {
                value = pairs.substring(valueStartIndex + 1);
            } else {
                value = null;
            }

            if ("ciorgid".equalsIgnoreCase(key)) {
                orgId = decodeToken(value);

            } else if ("bwjwt".equalsIgnoreCase(key)) {
                bwJwt = decodeToken(value);
                // Must follow the assignment above so the subject is read from the decrypted JWT
                // rather than the raw parameter.
                subject = extractSubject(bwJwt);

            } else if ("ucaasauthtoken".equalsIgnoreCase(key)) {
                ucaasAuthToken = decodeToken(value);

            } else if ("ucaasrefreshtoken".equalsIgnoreCase(key)) {
                ucaasRefreshToken = decodeToken(value);

            } else if ("cirefreshtoken".equalsIgnoreCase(key)) {
                ciRefreshToken = decodeToken(value);

            } else if ("ciaccesstoken".equalsIgnoreCase(key)) {
                ciAccessToken = decodeToken(value);

            } else if ("ciurl".equalsIgnoreCase(key)) {
                // ciurl and ucaasuserid are stored as given, without passing through decodeToken.
                ciUrl = value;

            } else if ("clientid".equalsIgnoreCase(key)) {
                clientId = decodeToken(value);

            } else if ("clientsecret".equalsIgnoreCase(key)) {
                clientSecret = decodeToken(value);

            } else if ("ucaasuserid".equalsIgnoreCase(key)) {
                ucaasUserId = value;

            }
        }
    }

    private String decodeToken(String token) throws Exception {
        String[] fields = token.split("\\.");

        // If it looks like an encrypted registration token then decrypt it
        try {
            String header = new String(SecureStorage.base64Decode(fields[0]), "UTF-8");
            if (header.contains("enc")) {
                // Decryption takes five dot-separated segments; with fewer, the index error is
                // caught below and the token comes back unchanged, as it does when the first
                // segment is not valid base64.
                token = SecureStorage.decryptWithWrappedKey(fields[0], fields[1], fields[2], fields[3], fields[4]);
            }
        } catch (Exception e) {
            // ignore the exception it throws if the params do not match the expected format
        }

        // A carriage return or line feed in the result fails the whole constructor with a plain
        // Exception.
        if (token.contains("\r") || token.contains("\n")) {
            throw new Exception();
        }

        return token;
    }

    private String extractSubject(String jwt) throws Exception {
        // The claims are the second dot-separated segment, base64-decoded and parsed as JSON;
        // getString throws if "sub" is missing, which aborts construction.
        String[] tokenParts = jwt.split("\\.");
        String claims = new String(SecureStorage.base64Decode(tokenParts[1]), "UTF-8");
        JSONObject json = new JSONObject(claims);
        return json.getString("sub");
    }

    public String getBwJwt() {
        return bwJwt;
    }

    public String getCiRefreshToken() {
        return ciRefreshToken;
    }

    public String getCiUrl() {
        return ciUrl;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getUcaasAuthToken() {
        return ucaasAuthToken;
    }

    public String getUcaasUserId() {
        return ucaasUserId;
    }

    public String getUcaasRefreshToken() {
        return ucaasRefreshToken;
    }

    public String getSubject() {
        return subject;
    }

}
