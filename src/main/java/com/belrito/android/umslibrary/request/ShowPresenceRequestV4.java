/*
 * Models the body of a presence-change request that adds transfer, expiry, ringsplash and
 * alert-me-first fields to the inherited priority and show. It is a plain holder filled by setters
 * and read by getters, with an AlertMeFirst object nested as a sub-object.
 */
package com.belrito.android.umslibrary.request;

/**
 * See {@link ShowPresenceRequest}
 * 
 * This class represents the same request for UMS API V4
 * 
 */

public class ShowPresenceRequestV4 extends ShowPresenceRequest {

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
     * Alert me first field.
     */
    private AlertMeFirst alertMeFirst;

    public AlertMeFirst getAlertMeFirst() {
        return alertMeFirst;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public String getXfernumber() {
        return xfernumber;
    }

    /**
     * Returns false when ringsplash is null, so an unset flag reads as false without a null
     * unboxing exception. The stored field stays null until set.
     */
    public boolean isRingsplash() {
        return Boolean.TRUE.equals(ringsplash);
    }

    public void setAlertMeFirst(AlertMeFirst alertMeFirst) {
        this.alertMeFirst = alertMeFirst;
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
