package com.belrito.android.umslibrary.request;

/**
 * POJO class that holds the location information of a user. The only parameters
 * this class stores are the timezone and the text representation of the user's
 * location
 */
public class LocationTextRequest {

    private String text;

    private String tz;

    /**
     * There are no getters, and fields never set stay null.
     */
    public void setText(final String text) {
        this.text = text;
    }

    public void setTimeZone(final String tz) {
        this.tz = tz;
    }

}
