package com.belrito.android.umslibrary.request;

/**
 * See {@link ShowPresenceRequest}
 * 
 * This class represents the same request for UMS API V3
 * 
 */

public class ShowPresenceRequestV3 extends ShowPresenceRequest {

    /**
     * Transfer number.
     */
    private String xfernumber;

    /**
     * Expiration date.
     */
    private String expirationDate;

    /**
     * Ringsplash flag.
     */
    private Boolean ringsplash;

    /**
     * These fields are added to the inherited priority and show.
     */
    public String getExpirationDate() {
        return expirationDate;
    }

    public String getXfernumber() {
        return xfernumber;
    }

    /**
     * ringsplash is a Boolean and stays null until set. This getter then returns null, and
     * unboxing that into a boolean throws a NullPointerException.
     */
    public Boolean isRingsplash() {
        return ringsplash;
    }

    public void setExpirationDate(final String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setRingsplash(final Boolean ringsplash) {
        this.ringsplash = ringsplash;
    }

    public void setXfernumber(final String xfernumber) {
        this.xfernumber = xfernumber;
    }

}
