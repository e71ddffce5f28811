package app.xsi.conference;

import android.text.TextUtils;

/**
 * This class represents a conference.
 */
public class Conference {
    /** The active state. */
    private boolean active;

    /** The bridge where the conference is hosted. */
    private ConferenceBridge bridge;

    /** The conference ID. */
    private String conferenceId;

    /** The moderator pin. */
    private String moderatorPin;

    /** Security PIN of the conference. */
    private String securityPin;

    /** The start time. */
    private String startTime;

    /** Title of the conference. */
    private String title;

    /** This conference uri of this object. */
    private String conferenceUri;

    /** Type of the conference. */
    private String type;

    /**
     * Initializes a new instance of the {@code Conference} class.
     * 
     * @param bridge
     *            The bridge where the conference is hosted.
     * @param id
     *            The conference id.
     * @param title
     *            The title of the conference.
     * @param type
     *            The type of the conference.
     * @param active
     *            The active state.
     * @param startTime
     *            The start time.
     * @param conferenceUri
     *            This conference uri of this object.
     */
    public Conference(ConferenceBridge bridge, String id, String title, String type, boolean active, String startTime,
            String conferenceUri) {
        // Arguments are stored as given, without null checks. getAddress later reads from the
        // bridge, so it must be non-null by then.
        this.bridge = bridge;
        this.conferenceId = id;
        this.title = title;
        this.type = type;
        this.active = active;
        this.startTime = startTime;
        this.conferenceUri = conferenceUri;
        // Both pins start as empty strings rather than null, so their getters return "" until a
        // setter is called.
        this.moderatorPin = "";
        this.setSecurityPin("");
    }

    /**
     * Activates the conference.
     * 
     * @param startTime
     *            The start time.
     */
    public void activate(String startTime) {
        // Sets the state and replaces the start time. Calling it on a conference that is already
        // active just overwrites the time.
        this.active = true;
        this.startTime = startTime;
    }

    /**
     * Returns the value of bridge property.
     * 
     * @return The bridge where the conference is hosted.
     */
    public ConferenceBridge getBridge() {
        return this.bridge;
    }

    /**
     * Returns the value of conferenceId property.
     * 
     * @return The conference id of this object.
     */
    public String getConferenceId() {
        return this.conferenceId;
    }

    /**
     * Gets the conference URI.
     * 
     * @return The conference uri.
     */
    public String getConferenceUri() {
        return this.conferenceUri;
    }

    /**
     * Returns the value of moderatorPin property.
     * 
     * @return The moderator pin of this object.
     */
    public String getModeratorPin() {
        return this.moderatorPin;
    }

    /**
     * Constructs and returns the conference address, which is made up of the bridge number or extension and the
     * conference id of the conference, separated by a ";".
     * 
     * @return The address of the conference.
     */
    public String getAddress() {
        StringBuffer address = new StringBuffer();
        // The bridge number is used when it is non-empty, otherwise the extension. Example: number
        // "5551000" with id "77" gives "5551000;77", and number "" with extension "4100" gives
        // "4100;77".
        address.append(this.bridge.getNumberOrExtension());
        if (TextUtils.isEmpty(address)) {
            address.append(this.bridge.getExtension());
        }
        // The separator and id are always appended, so a bridge whose number and extension are
        // both "" yields ";77".
        address.append(";").append(this.conferenceId);
        return address.toString();
    }

    /**
     * Gets the security pin.
     * 
     * @return The security pin.
     */
    public String getSecurityPin() {
        return this.securityPin;
    }

    /**
     * Returns the value of title property.
     * 
     * @return The title of this object.
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Gets a value indicating whether this is active.
     * 
     * @return {@code true} if this is active; otherwise, {@code false}.
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Sets moderatorPin property.
     * 
     * @param moderatorPin
     *            The pin used by a moderator.
     */
    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    /**
     * Sets securityPin property.
     * 
     * @param securityPin
     *            The security pin.
     */
    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }
}
