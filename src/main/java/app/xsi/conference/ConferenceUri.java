package app.xsi.conference;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.auth.crypto.InputSanitizer;

import java.io.Serializable;

/**
 * This class is used to store and build a conference uri, which can be three types, a simple conference uri, an UVS
 * conference uri, or a Meet-me conference uri.
 */
public class ConferenceUri implements Serializable {

    /**
     * Checks whether the given two broadworks param values equal to each other. If both are null or empty strings, they
     * should also equal.
     * 
     * @param first
     *            The first string.
     * @param second
     *            The second string.
     * @return {@code true} if equal.
     */
    private boolean valuesEqual(String first, String second) {
        // Null and "" count as equal. Otherwise the comparison is exact and case-sensitive.
        if (TextUtils.isEmpty(first)) {
            return (TextUtils.isEmpty(second));
        }
        return first.equals(second);
    }

    /**
     * Internal method that builds a plain string of conference address by joining number, roomId and pin.
     * 
     * @return The plain conference uri.
     */
    private String buildPlainAddress() {
        StringBuffer uriStr = new StringBuffer();
        // stripSeparators drops formatting characters, so "555-1000" becomes "5551000". An empty
        // number leaves the result starting with ";".
        uriStr.append(PhoneNumberUtils.stripSeparators(number));
        if (!TextUtils.isEmpty(roomId)) {
            uriStr.append(";").append(roomId);
            // A "#" is added only after a value that ends in a digit. Example: number "5551000",
            // room "1234" and pin "99" give "5551000;1234#;99#".
            if (Character.isDigit(uriStr.charAt(uriStr.length() - 1))) {
                uriStr.append("#");
            }
        }
        if (!TextUtils.isEmpty(pin)) {
            uriStr.append(";").append(pin);
            if (Character.isDigit(uriStr.charAt(uriStr.length() - 1))) {
                uriStr.append("#");
            }
        }
        return uriStr.toString();
    }

    /**
     * Internal method that builds the conference address for Meet-me conference.
     * 
     * @return The conference uri in the form of sip:conferenceNumber;confid=n;pin=n
     */
    private String buildMeetMeUri() {
        StringBuffer uriStr = new StringBuffer();
        uriStr.append("sip:");
        boolean hasBridgeId = false;
        // The number takes precedence, and the bridge id is used only when the number is empty.
        // Only the part of the bridge id before "@" goes right after "sip:".
        if (!TextUtils.isEmpty(number)) {
            uriStr.append(PhoneNumberUtils.stripSeparators(number));
        } else if (!TextUtils.isEmpty(bridgeId)) {
            hasBridgeId = true;
            if (this.bridgeId.contains("@")) {
                uriStr.append(this.bridgeId.substring(0, this.bridgeId.indexOf("@")));
            } else {
                uriStr.append(this.bridgeId);
            }
        }
        if (!TextUtils.isEmpty(roomId)) {
            uriStr.append(";confid=").append(roomId);
        }
        if (!TextUtils.isEmpty(pin)) {
            uriStr.append(";pin=").append(pin);
        }
        // if the original Meet Me bridge id contains domain info, domain info will also be used if needed.
        if (hasBridgeId && bridgeId.contains("@")) {
            uriStr.append(bridgeId.substring(bridgeId.indexOf("@")));
        }
        return uriStr.toString();
    }

    /**
     * Internal method that builds the conference address for UVS conference.
     * 
     * @return The conference uri in the form of sip:conferenceNumber;roomid=n
     */
    private String buildUvsUri() {
        StringBuffer uriStr = new StringBuffer();
        uriStr.append("sip:");
        boolean hasBridgeId = false;
        if (!TextUtils.isEmpty(number)) {
            uriStr.append(PhoneNumberUtils.stripSeparators(number));
        } else if (!TextUtils.isEmpty(bridgeId)) {
            hasBridgeId = true;
            if (this.bridgeId.contains("@")) {
                uriStr.append(this.bridgeId.substring(0, this.bridgeId.indexOf("@")));
            } else {
                uriStr.append(this.bridgeId);
            }
        }
        // The room id is always appended, even when empty, and the pin is never part of the UVS
        // form. Example: number "8000" with room "12" gives "sip:8000;roomid=12".
        uriStr.append(";roomid=").append(roomId);
        // if the original UVS's identity contains domain info, domain info will also be used in the dial string.
        if (hasBridgeId && bridgeId.contains("@")) {
            uriStr.append(bridgeId.substring(bridgeId.indexOf("@")));
        }
        return uriStr.toString();
    }

    /**
     * Updates the full dial string. A dial string will be built and stored by joining number, roomId and pin.
     */
    public void updateFullAddress() {
        // fullAddress is stored rather than derived, and it takes part in equals and hashCode.
        // Call this after changing number, room id, pin or type. The number is used unstripped;
        // for example "8000", room "12", pin "34" and type "Meet-me" give "8000;12;34".
        StringBuilder builder = new StringBuilder();
        builder.append(number);
        builder.append(";");
        builder.append(roomId);
        // The type check ignores case, so "uvs" also drops the pin.
        if (!TextUtils.isEmpty(pin) && !"UVS".equalsIgnoreCase(type)) { // dont append
                                                                        // pin if uvs
            // conference
            builder.append(";");
            builder.append(pin);
        }
        fullAddress = builder.toString();
    }

    /** The bridge id. */
    private String bridgeId = "";

    /** The conference type. */
    private String type = "Other";

    /** The pin used by moderator or participant. */
    private String pin = "";

    /** The room id or meet-me conference id. */
    private String roomId = "";

    /** The full dial string. */
    private String fullAddress = "";

    /** The conference number. */
    private String number = "";

    private String moderatorPin = "";

    /**
     * Gets the bridge id.
     * 
     * @return the bridge id.
     */
    public String getBridgeId() {
        return bridgeId;
    }

    /**
     * Gets the conference dial string.
     * 
     * @return the dial string.
     */
    public String buildDialString() {
        // Unlike getAddress, this appends a bridge id whole, including any "@domain". Example:
        // bridge id "8000@host", room "12" and type "UVS" give "8000@host;12".
        StringBuilder builder = new StringBuilder();
        // UVS or ccd bridge
        if (!TextUtils.isEmpty(number)) {
            builder.append(PhoneNumberUtils.stripSeparators(number));
        } else if (!TextUtils.isEmpty(bridgeId)) {
            builder.append(bridgeId);
        }
        builder.append(";").append(roomId);
        if (!TextUtils.isEmpty(pin) && !"UVS".equalsIgnoreCase(type)) { // dont append
                                                                        // pin if uvs
            // conference
            builder.append(";");
            builder.append(pin);
        }
        return builder.toString();
    }

    /**
     * Gets the conference type.
     * 
     * @return The conference type.
     */
    public String getType() {
        return type;
    }

    @Override
    public boolean equals(Object object) {
        boolean equal = false;
        if (object != null && object instanceof ConferenceUri) {
            ConferenceUri other = (ConferenceUri) object;
            // Null and "" fields compare equal here. moderatorPin plays no part in equality.
            equal = valuesEqual(this.number, other.number) && valuesEqual(this.type, other.type)
                    && valuesEqual(this.roomId, other.roomId) && valuesEqual(this.bridgeId, other.bridgeId)
                    && valuesEqual(this.pin, other.pin) && valuesEqual(this.fullAddress, other.fullAddress);
        }
        return equal;
    }

    /**
     * Gets the conference address.
     * 
     * @return the address.
     */
    public String getAddress() {
        // Type matching ignores case. Any other type, including the default "Other", gets the
        // plain form.
        if ("UVS".equalsIgnoreCase(type)) {
            return buildUvsUri();
        } else if ("Meet-me".equalsIgnoreCase(type)) {
            return buildMeetMeUri();
        } else {
            // return a plain string joining the number, conf id, and pin.
            return buildPlainAddress();
        }
    }

    @Override
    public int hashCode() {
        // The field hashes are summed, so their order does not matter. Every field must be
        // non-null when this runs.
        int hash = 13;
        hash = hash + number.hashCode() + type.hashCode() + roomId.hashCode() + bridgeId.hashCode() + pin.hashCode()
                + fullAddress.hashCode();
        return hash;
    }

    /**
     * Gets the number.
     * 
     * @return the number.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Gets the conference pin.
     * 
     * @return the pin.
     */
    public String getPin() {
        return pin;
    }

    /**
     * Gets the room id.
     * 
     * @return the room id.
     */
    public String getRoomId() {
        return roomId;
    }

    /**
     * Gets the full address.
     * 
     * @return the full address.
     */
    public String getFullAddress() {
        return this.fullAddress;
    }

    /**
     * Compares the specified destination with the UVS or Meet-me uri built from this object.
     * 
     * @param dst
     *            The destination to compare.
     * @return {@code true} If they match.
     */
    public boolean matches(String dst) {
        // dst must not be null. Types other than UVS and Meet-me never match.
        if ("UVS".equalsIgnoreCase(type)) {
            return dst.equals(buildUvsUri());
        } else if ("Meet-me".equalsIgnoreCase(type)) {
            return dst.equals(buildMeetMeUri());
        }
        return false;
    }

    /*
     * Input sanitized setter methods.
     */

    /**
     * Sets the bridge id.
     * 
     * @param bridgeId
     *            The bridge id.
     */
    public void setBridgeId(String bridgeId) {
        this.bridgeId = InputSanitizer.sanitize(bridgeId);
    }

    /**
     * Sets the conference type.
     * 
     * @param confType
     *            The conference type.
     */
    public void setType(String confType) {
        // The type is stored without InputSanitizer. It is only compared, ignoring case, with
        // "UVS" and "Meet-me".
        this.type = confType;
    }

    /**
     * Sets the number.
     * 
     * @param number
     *            The number.
     */
    public void setNumber(String number) {
        this.number = InputSanitizer.sanitize(number);
    }

    /**
     * Sets the pin.
     * 
     * @param pin
     *            The pin.
     */
    public void setPin(String pin) {
        this.pin = InputSanitizer.sanitize(pin);
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = InputSanitizer.sanitize(moderatorPin);
    }

    /**
     * Sets the room id.
     * 
     * @param roomid
     *            The room id.
     */
    public void setRoomId(String roomid) {
        this.roomId = InputSanitizer.sanitize(roomid);
    }
}
