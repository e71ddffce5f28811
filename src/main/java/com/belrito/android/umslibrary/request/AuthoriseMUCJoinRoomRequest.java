package com.belrito.android.umslibrary.request;

/**
 * Body of the request that asks a room's owner for access to the room.
 */
public class AuthoriseMUCJoinRoomRequest {

    private String owner;

    private String firstName;

    private String lastName;

    private String timeout;

    public void setOwner(final String owner) {
        this.owner = owner;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setTimeout(final String timeout) {
        this.timeout = timeout;
    }
}
