/*
 * Serializable bean for one number or address of a contact, holding its pins, source, type code,
 * default flag and owning contact id, filled either through the all-fields constructor or through
 * the setters. getTypeLabel turns the stored integer type code into a string key.
 */
package org.belrito.iris.datamodel.db;

import java.io.Serializable;

public class ContactNumber implements Serializable {

    private String address;
    private String number;
    private String pin1;
    private String pin2;
    private Integer source;
    private Integer type;
    private Boolean isDefault;
    private String sourceNote;
    private String contactId;

    public ContactNumber() {
    }

    public String getAddress() {
        return address;
    }

    /**
     * Maps the numeric type to a label key: type 2 gives "work_phone" and type 8 gives
     * "mobile_phone". Codes 3 and 6 both give "conference_number", while 7 and any code outside 0
     * to 9 leave the result null.
     */
    public String getTypeLabel() {
        String type = null;
        // Switching on the Integer unboxes it, so type must be set before this call; a null type
        // throws NullPointerException here.
        switch (this.type) {
            case 0:
                type = "home_phone";
                break;
            case 1:
                type = "jid";
                break;
            case 2:
                type = "work_phone";
                break;
            case 3:
                type = "conference_number";
                break;
            case 4:
                type = "extension_number";
                break;
            case 5:
                type = "bw_userid";
                break;
            case 6:
                type = "conference_number";
                break;
            case 8:
                type = "mobile_phone";
                break;
            case 9:
                type = "pager";
                break;
        }
        return type;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Returns the wrapper as stored, so callers get null when the flag was never set and must
     * check before unboxing.
     */
    public Boolean getDefault() {
        return isDefault;
    }

    public String getNumber() {
        return number;
    }


    public String getPin1() {
        return pin1;
    }

    public String getPin2() {
        return pin2;
    }

    public Integer getSource() {
        return source;
    }

    public String getSourceNote() {
        return sourceNote;
    }

    public Integer getType() {
        return type;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }


    public void setNumber(String number) {
        this.number = number;
    }

    public void setPin1(String pin1) {
        this.pin1 = pin1;
    }

    public void setPin2(String pin2) {
        this.pin2 = pin2;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public void setSourceNote(String sourceNote) {
        this.sourceNote = sourceNote;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Assigns every field straight from its argument with no checks, so any of them may be null.
     */
    public ContactNumber(String address, String number,
                         String pin1, String pin2,
                         Integer source, Integer type,
                         Boolean isDefault, String sourceNote,
                         String contactId) {
        this.address = address;
        this.number = number;
        this.pin1 = pin1;
        this.pin2 = pin2;
        this.source = source;
        this.type = type;
        this.isDefault = isDefault;
        this.sourceNote = sourceNote;
        this.contactId = contactId;
    }

}
