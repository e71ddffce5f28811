package app.xsi.conference;

import android.text.TextUtils;

/**
 * A bridge that hosts conferences, reached by its number or, failing that, its extension. All
 * fields are set once in the constructor and there are no setters.
 */
public class ConferenceBridge {
    /** The bridge Id of the conference bridge. */
    private String bridgeId;

    /** Indicate whether the conference bridge is active. */
    private boolean isActive;

    /** The name of the conference bridge. */
    private String name;

    /** The phone number of the conference bridge. */
    private String number;

    /** The extension of the conference bridge. */
    private String extension;

    /** URI of the conference bridge.(Optional). */
    private String bridgeUri;

    /**
     * Initializes a new instance of the {@code ConferenceBridge} class.
     * 
     * @param bridgeId
     *            The bridge Id of this conference bridge.
     * @param name
     *            The name of this conference bridge.
     * @param number
     *            The phone number of this conference bridge.
     * @param extension
     *            The extension of this conference bridge.
     * @param bridgeUri
     *            URI of the conference bridge.
     * @param isActive
     *            Indicate whether the conference bridge is active.
     */
    public ConferenceBridge(String bridgeId, String name, String number, String extension, String bridgeUri,
            boolean isActive) {
        this.bridgeId = bridgeId;
        this.name = name;
        this.number = number;
        this.extension = extension;
        this.isActive = isActive;
        // bridgeUri is optional and may be null or empty.
        this.bridgeUri = bridgeUri;
    }

    /**
     * Gets the bridge Id of this conference bridge.
     * 
     * @return The bridge Id of this conference bridge.
     */
    public String getBridgeId() {
        return this.bridgeId;
    }

    /**
     * Returns the value of bridgeUri property.(optional).
     * 
     * @return URI of the conference bridge.
     */
    public String getBridgeUri() {
        return this.bridgeUri;
    }

    /**
     * Gets the extension of this conference bridge.
     * 
     * @return The extension of this conference bridge.
     */
    public String getExtension() {
        return this.extension;
    }

    /**
     * Gets the phone number of this conference bridge, or its extension if the number is empty.
     * 
     * @return The phone number or the extension of this conference bridge.
     */
    public String getNumberOrExtension() {
        // TextUtils.isEmpty treats null and "" alike, so a null number also falls through. The
        // extension is returned as it is and may itself be null or empty.
        if (!TextUtils.isEmpty(this.number)) {
            return this.number;
        } else {
            return getExtension();
        }
    }

    /**
     * Gets a value indicating whether this is active.
     * 
     * @return {@code true} if this is active.
     */
    public boolean isActive() {
        return this.isActive;
    }

}
