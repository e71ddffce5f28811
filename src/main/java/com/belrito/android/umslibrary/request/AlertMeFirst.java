package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * POJO class that represents UMS Alert Me First field. <br>
 * The alertMeFirst field is represented as a JSON object and contains two
 * fields:
 * <br>
 * <b>isActive</b> a Boolean value that specifies whether the user enabled the
 * alert-me-first service. <br>
 * <b>numberOfRings</b> an integer value that specifies the number of rings.
 */

public class AlertMeFirst {
    /**
     * Both fields are primitives, so an instance never filled in reports isActive false and
     * numberOfRings 0. Nothing here limits the range of the ring count.
     */
    @SerializedName("isActive")
    private boolean isActive;
    @SerializedName("numberOfRings")
    private int numberOfRings;

    public int getNumberOfRings() {
        return numberOfRings;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public void setNumberOfRings(int numberOfRings) {
        this.numberOfRings = numberOfRings;
    }
}
