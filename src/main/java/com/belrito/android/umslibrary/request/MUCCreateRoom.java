/*
 * Request body that can only be written through its setters. No field has a getter here, so the
 * values are read only by code that reads the fields directly.
 */
package com.belrito.android.umslibrary.request;

/**
 * Body of the request that creates the user's (persistent) room.
 */
public class MUCCreateRoom {

    private String firstName;

    private String lastName;

    private String phoneId;

    /**
     * Defaults to false, so the room is created non-persistent unless setPersistent(true) is
     * called.
     */
    private boolean persistent;

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setPhoneId(final String phoneId) {
        this.phoneId = phoneId;
    }

    public void setPersistent(final boolean persistent) {
        this.persistent = persistent;
    }
}
