/*
 * A serializable, cloneable bean for one contact whose fields are filled through setters and read
 * back through getters, several of which are aliases for the same field. Identity is defined by
 * equals and hashCode over six fields: name, extension, id, impId, number and mobile. Ordering by
 * compareTo uses the name alone. formatPreferredNumber chooses the single number to show or dial,
 * trying the contact key first and then number, extension and mobile. getDomain takes the part
 * after '@' from id, or from impId when id has no '@'.
 */
package app.xsi.contact;

import app.log.UriFormatter;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.core.DirectoryType;

import java.io.Serializable;

/**
 * A contact entry with its numbers, address and directory information.
 */
public class Contact2 implements Comparable<Contact2>, Serializable, Cloneable {

    public String getLastName() {
        return lastName;
    }

    private String extension;
    private String extensionWithoutLocationCode;
    private String impId;
    private String name;
    private DirectoryType directoryType;
    private String id;
    private String mobile;
    private String pager;
    private String department;
    private String title;
    private String firstName;
    private String lastName;
    private String groupId;
    private String personalNumber;

    private String emailAddress;

    private String photoUri;

    private String number;

    private String ciDetailId;
    private String ciDetailEmail;
    private String addressLine1;
    private String addressLine2;
    private String city;
    private String state;
    private String zip;
    private String country;

    private String locationCode;
    private String location;

    /**
     * Set through setType. The value 2 is the only one tested in this class, by both
     * isCompanyContact and isLocalContact. It decides whether formatPreferredNumber may return the
     * contact key.
     */
    private int contactType;
    /**
     * Created with the object and never reassigned, since there is no setter. This lets
     * formatPreferredNumber call getKey on it without a null check.
     */
    private ContactKey contactKey = new ContactKey();
    private String yahooId;
    private String hgFirstName;
    private String hgLastName;

    private String bridgeId;
    private String roomId;

    public ContactKey getContactKey() {
        return contactKey;
    }

    public String getLocation() {
        return location;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNumber() {
        return number;
    }

    public String getPager() {
        return pager;
    }

    public String getPersonalNumber() {
        return personalNumber;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }

    public String getZip() {
        return zip;
    }

    /**
     * True only when contactType is 2, which is the same test isLocalContact makes. When true and
     * the key is non-empty, formatPreferredNumber returns the key instead of any phone field.
     */
    public boolean isCompanyContact() {
        return this.contactType == 2;
    }

    /** The BroadWorks user id of a directory contact. */
    public String getUserId() {
        // Returns the same id field as getId and getLocalId. Which meaning applies depends on the
        // contact type, not on which getter is called.
        return id;
    }

    /** A contact of the phone's address book (type 2). */
    public boolean isLocalContact() {
        return this.contactType == 2;
    }

    /** The address book id of a local contact. */
    public String getLocalId() {
        // Same field as getUserId. Nothing stops a caller from using it on a contact that is not
        // type 2.
        return id;
    }

    /** The id to key a contact by when it has no user id: its IM&amp;P id. */
    public String getAlternateId() {
        return impId;
    }

    /** The id to key a contact by when it has neither user id nor IM&amp;P id: its number. */
    public String getFallbackId() {
        return number;
    }

    /** The contact's Webex (CI) id. */
    public String getScfId() {
        return ciDetailId;
    }

    /**
     * Alias of getPhotoUri; both return photoUri.
     */
    public String getAvatarUrl() {
        return photoUri;
    }

    /**
     * Alias of getGroupId; returns groupId, not a separate name field.
     */
    public String getGroupName() {
        return groupId;
    }

    /** The domain of the contact's user id (or IM&amp;P id). */
    public String getDomain() {
        String address = !TextUtils.isEmpty(id) && id.contains("@") ? id : impId;
        return address != null && address.contains("@") ? address.substring(address.indexOf('@') + 1) : null;
    }

    public void setAddressLine1(String addressLine1) {
        this.addressLine1 = addressLine1;
    }

    public void setAddressLine2(String addressLine2) {
        this.addressLine2 = addressLine2;
    }

    public void setBridgeId(String bridgeId) {
        this.bridgeId = bridgeId;
    }

    public void setCiDetailEmail(String ciDetailEmail) {
        this.ciDetailEmail = ciDetailEmail;
    }

    public void setCiDetailId(String ciDetailId) {
        this.ciDetailId = ciDetailId;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setDirectoryType(DirectoryType directoryType) {
        this.directoryType = directoryType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setExtensionWithoutLocationCode(String extensionWithoutLocationCode) {
        this.extensionWithoutLocationCode = extensionWithoutLocationCode;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setHgFirstName(String hgFirstName) {
        this.hgFirstName = hgFirstName;
    }

    public void setHgLastName(String hgLastName) {
        this.hgLastName = hgLastName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setImpId(String impId) {
        this.impId = impId;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Shorthand for formatPreferredNumber(true), so every phone field that wins is passed through
     * UriFormatter.formatSipUri.
     */
    public String getFormattedNumber() {
        return formatPreferredNumber(true);
    }

    public void setNumber(String number) {
        this.number = number;
    }

    /**
     * Returns the first non-empty choice, in this order: contact key (only for type 2), number,
     * extension, mobile. The contact key is returned as it is and is never formatted, whatever the
     * flag. For example, with number null, extension "4012" and mobile "5551234", the result is
     * "4012", formatted when shouldFormatNumber is true. When all choices are empty, the result is
     * "".
     */
    public String formatPreferredNumber(boolean shouldFormatNumber) {
        if (isCompanyContact() && !TextUtils.isEmpty(this.contactKey.getKey())) {
            return this.contactKey.getKey();
        } else {
            if (!TextUtils.isEmpty(number)) {
                return shouldFormatNumber ? UriFormatter.formatSipUri(number) : number;
            } else if (!TextUtils.isEmpty(extension)) {
                return shouldFormatNumber ? UriFormatter.formatSipUri(extension) : extension;
            } else if (!TextUtils.isEmpty(mobile)) {
                return shouldFormatNumber ? UriFormatter.formatSipUri(mobile) : mobile;
            } else {
                // return empty string instead of null
                return "";
            }
        }
    }

    public void setPager(String pager) {
        this.pager = pager;
    }

    /**
     * Writes personalNumber, not number, despite the parameter name. The value therefore never
     * takes part in formatPreferredNumber, equals or hashCode.
     */
    public void setPersonalNumber(String number) {
        this.personalNumber = number;
    }

    public String getDepartment() {
        return department;
    }

    public void setPhotoUri(String photoUri) {
        this.photoUri = photoUri;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Stores the value as contactType. Only 2 changes behaviour in this class.
     */
    public void setType(int type) {
        this.contactType = type;
    }

    public void setYahooId(String yahooId) {
        this.yahooId = yahooId;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getAddressLine1() {
        return addressLine1;
    }

    public String getAddressLine2() {
        return addressLine2;
    }

    public String getBridgeId() {
        return bridgeId;
    }

    public String getCiDetailEmail() {
        return ciDetailEmail;
    }

    public String getCiDetailId() {
        return ciDetailId;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Gets the directory type.
     *
     * @return Directory type of the contact.
     */
    public DirectoryType getDirectoryType() {
        return this.directoryType;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getExtension() {
        return extension;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getHgFirstName() {
        return hgFirstName;
    }

    public String getHgLastName() {
        return hgLastName;
    }

    public String getId() {
        return id;
    }

    public String getImpId() {
        return impId;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Contact2 other) {
        // A null name on either side is treated as "", so unnamed contacts sort with empty names,
        // ahead of any non-empty name. The comparison is case-sensitive String order. Because only
        // the name is compared, two contacts with the same name return 0 even when equals is
        // false.
        String name2 = this.name == null ? "" : this.name;
        return name2.compareTo(other.name == null ? "" : other.name);
    }

    /**
     * Simple clone operation.
     *
     * @return the object
     * @throws CloneNotSupportedException
     *             the clone not supported exception
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone makes a shallow copy. The copy shares this contact's ContactKey and
        // DirectoryType objects, so changes made through one object's contactKey show through the
        // other.
        return super.clone();
    }

    /**
     * Function to called when 2 values must be combined into the hashcode.
     *
     * @param hash
     *            The current hash value.
     * @param value
     *            The value to be combined into the hash. If null, the hash is not changed.
     * @return The combined hash value.
     */
    private int combineHash(int hash, String value) {
        // A null value leaves the hash unchanged. Otherwise the hash becomes hash * 31 +
        // value.hashCode(), and int overflow simply wraps.
        if (value != null) {
            hash = hash * 31 + value.hashCode();
        }

        return hash;
    }

    /**
     * Looks at a field and it's coresponding field and determines if they are equal. Either both are empty, or the
     * field is the same.
     *
     * @param field
     *            The field of this contact.
     * @param compareField
     *            The corresponding field of the other contact.
     * @return true if equal.
     */
    private boolean isSameField(String field, String compareField) {
        // Null and "" count as the same empty value, so null against "" is true. Non-empty values
        // must match exactly and case-sensitively, so "Ann" against "ann" is false.
        return ((TextUtils.isEmpty(field) && TextUtils.isEmpty(compareField)) || (!TextUtils.isEmpty(field) && field
                .equals(compareField)));
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;
        if (this == object) {
            isEqual = true;
        } else if (object instanceof Contact2) {
            Contact2 contactData = (Contact2) object;
            // Only these six fields decide equality. Email, photo, address, type, directory type
            // and contactKey are ignored, so contacts that differ only there are equal. Any
            // mismatch stops the && chain early.
            isEqual = isSameField(this.name, contactData.name) && isSameField(this.extension, contactData.extension)
                    && isSameField(this.id, contactData.id) && isSameField(this.impId, contactData.impId)
                    && isSameField(this.number, contactData.number) && isSameField(this.mobile, contactData.mobile);
        }

        return isEqual;
    }

    @Override
    public int hashCode() {
        // Starts from 71 and folds in the same six fields as equals. The fold order (name,
        // extension, mobile, id, impId, number) affects the resulting value, so keep it fixed when
        // fields are added.
        int hash = 71;
        hash = combineHash(hash, this.name);
        hash = combineHash(hash, this.extension);
        hash = combineHash(hash, this.mobile);
        hash = combineHash(hash, this.id);
        hash = combineHash(hash, this.impId);
        hash = combineHash(hash, this.number);
        return hash;
    }

}
