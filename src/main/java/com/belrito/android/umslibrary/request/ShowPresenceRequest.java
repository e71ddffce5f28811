package com.belrito.android.umslibrary.request;

/**
 * <br>
 * <br>
 * Class that represents the body of the requests used to change a user's
 * presence status. </br>
 * </p>
 * Use the 'show' parameter to set the new status you want to use.
 * 
 */

public class ShowPresenceRequest {

    /**
     * priority is an int, so when it is never set it is sent as 0 rather than left out.
     */
    private int priority;

    private String show;

    public int getPriority() {
        return priority;
    }

    public String getShow() {
        return show;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setShow(String show) {
        this.show = show;
    }

}
