package com.cisco.uc;

/**
 * A person known to the Spark client: a participant of a conversation, the sender of a message, or the
 * signed-in user.
 */
public class Contact {

    private final String contactId;
    private final String email;
    private final String displayName;
    private final boolean isExternal;

    public Contact(String contactId, String email, String displayName, boolean isExternal) {
        this.contactId = contactId;
        this.email = email;
        this.displayName = displayName;
        this.isExternal = isExternal;
    }

    /**
     * @return the abstracted contact id
     */
    public String getContactId() {
        return contactId;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return true if the contact belongs to another organization than the signed-in user
     */
    public boolean getIsExternal() {
        return isExternal;
    }
}
