/*
 * OkHttp Authenticator that answers a 401 challenge with one username and password. OkHttp calls
 * authenticate with the failed response, which looks at the first challenge and returns a retry
 * request carrying a Basic or Digest Authorization header, or null to stop. For Digest,
 * buildDigestHeader parses the WWW-Authenticate parameters, hashes credentials and request with
 * md5, and formats the header.
 */
package app.network;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import app.log.Logger2;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DigestAuthenticator implements Authenticator {

    private final String username;

    private final String password;

    /**
     * Static, so one counter is shared by every instance; it is read and then incremented per
     * Digest header, giving nc=0 first, then 1, and so on, with no reset.
     */
    private static int nonceCount;


    public DigestAuthenticator(String username, String password) {
        this.username = username;
        this.password = password;
    }


    private String buildDigestHeader(Response response) {

        try {

            // Without a WWW-Authenticate header this is null and split throws; the catch below
            // returns null, which makes authenticate give up.
            String authenticateHeader = response.header("WWW-Authenticate");

            Map<String,String> authParams = new HashMap<>();
            // Example: Digest realm="r", nonce="n", qop="auth" splits into three pairs stored as
            // Digest realm→r, nonce→n and qop→auth once quotes are removed and both sides trimmed.
            String[] keyValues = authenticateHeader.split(",");
            for (String x : keyValues) {
                // split only on the first '=' so values such as base64 nonces keep their padding
                String[] keyValue = x.split("=", 2);
                if (keyValue.length < 2) {
                    continue; // remainder of a quoted list value such as qop="auth,auth-int"
                }
                authParams.put(keyValue[0].trim(), keyValue[1].replaceAll("\"", "").trim());
            }

            // The key keeps the scheme word because the first comma piece begins with Digest; a
            // header whose first parameter is not realm leaves this null.
            String realm = authParams.get("Digest realm");

            // HA1 = md5(username:realm:password); user u, realm r and password p hash the string
            // u:r:p.
            String a1 = username + ":" + realm + ":" + password;

            String ha1 = md5(a1);

            String opaque, nonce, qop, response_hash = null;

            qop = authParams.get("qop");
            nonce = authParams.get("nonce");
            opaque = authParams.get("opaque");

            String method = response.request().method();
            String uri = response.request().url().uri().getPath();
            int nc = nonceCount++; // one count for the hash and the header: requests authenticate at once

            // The response hash is computed only when qop equals auth in any case; for any other
            // qop or none, response_hash stays null.
            if ("auth".equalsIgnoreCase(qop)) {
                String a2 = method + ":" + uri;
                String ha2 = md5(a2);
                String cnonce = "0a4f113b";
                // Final hash is md5(HA1:nonce:nc:cnonce:qop:HA2); nc is written the same way here
                // and in the header, so both carry the same count.
                String a3 = ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2;
                response_hash = md5(a3);
            }

            // qop and nc go unquoted while the other values are quoted; the cnonce literal must
            // match the one hashed above.
            StringBuilder sb = new StringBuilder();
            sb.append("Digest username=");
            sb.append("\"");
            sb.append(username);
            sb.append("\"");
            sb.append(",");

            sb.append("realm");
            sb.append("=");
            sb.append("\"");
            sb.append(realm);
            sb.append("\"");
            sb.append(",");

            sb.append("nonce");
            sb.append("=");
            sb.append("\"");
            sb.append(nonce);
            sb.append("\"");
            sb.append(",");

            sb.append("uri");
            sb.append("=");
            sb.append("\"");
            sb.append(uri);
            sb.append("\"");
            sb.append(",");

            sb.append("qop");
            sb.append("=");
            sb.append(qop);
            sb.append(",");

            sb.append("nc");
            sb.append("=");
            sb.append(nc);
            sb.append(",");

            sb.append("cnonce");
            sb.append("=");
            sb.append("\"");
            sb.append("0a4f113b");
            sb.append("\"");
            sb.append(",");

            sb.append("response");
            sb.append("=");
            sb.append("\"");
            sb.append(response_hash);
            sb.append("\"");
            sb.append(",");

            sb.append("opaque");
            sb.append("=");
            sb.append("\"");
            sb.append(opaque);
            sb.append("\"");

            return sb.toString();

        } catch (Exception e) {
            Logger2.error("HttpAuthenticator", e.getMessage(), e);
            return null;
        }
    }


    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters; the padding loop turns byte 0x0a into 0a rather than a. Returns null only if MD5
     * is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    public Request authenticate(Route route, Response response) throws IOException {

        // The header can only be there from an earlier retry, so returning null stops OkHttp from
        // resending the same credentials in a loop.
        if (response.request().header("Authorization") != null) {
            return null; // Give up, we've already failed to authenticate.
        }

        List<Challenge> challenges = response.challenges();
        if ((challenges == null) || (challenges.size() == 0)) {
            return response.request();
        }

        // Only the first challenge is used; other schemes offered in the same response are
        // ignored.
        Challenge challenge = challenges.get(0);

        if ("Basic".equalsIgnoreCase(challenge.scheme())) {
            String credential = Credentials.basic(username, password);
            return response.request().newBuilder()
                    .header("Authorization", credential)
                    .build();

        } else if ("Digest".equalsIgnoreCase(challenge.scheme())) {
            String credential = buildDigestHeader(response);
            if (credential == null) {
                return null;
            }
            return response.request().newBuilder()
                    .header("Authorization", credential)
                    .build();
        }

        // unrecognized scheme
        return response.request();
    }

}
