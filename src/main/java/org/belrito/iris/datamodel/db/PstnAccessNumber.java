package org.belrito.iris.datamodel.db;

import java.io.Serializable;

/**
 * A PSTN access number of a UCaaS user's room (entity of {@link UCaaSPstnAccessNumberDao}), belonging to the
 * subscriber details ({@link ContactInfo}) with the same user id.
 */
public class PstnAccessNumber implements Serializable {

    private String userId;
    private String locale;
    private String description;
    private String number;

    public PstnAccessNumber() {
    }

    public PstnAccessNumber(String userId, String locale, String description, String number) {
        this.userId = userId;
        this.locale = locale;
        this.description = description;
        this.number = number;
    }

    public String getUserId() {
        return userId;
    }

    public String getLocale() {
        return locale;
    }

    public String getDescription() {
        return description;
    }

    public String getNumber() {
        return number;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setNumber(String number) {
        this.number = number;
    }

}
