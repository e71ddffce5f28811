package app.auth.crypto;

/**
 * Cleans the parts of a conference dial string (bridge id, number, room id, pin) before they are joined:
 * no value is null, and a value can't carry the ';' that separates the parts, nor surrounding blanks.
 */
public final class InputSanitizer {

    private InputSanitizer() {
    }

    public static String sanitize(String value) {
        if (value == null) {
            return "";
        }
        return value.replace(";", "").trim();
    }
}
