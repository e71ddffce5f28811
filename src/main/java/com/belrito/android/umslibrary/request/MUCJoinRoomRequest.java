package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * VO Class that represents the params contained in a multichat join room
 * request.
 * </p>
 * The purpose of this class is to represent the body of a request that allows
 * to join a multichat room.<br>
 * Please make sure you set each and every parameter using the correspondent
 * setter method before sending the request.
 * 
 * 
 */

public class MUCJoinRoomRequest {

    /**
     * All four fields start as null and nothing here checks them. Calling every setter before
     * sending, as the class doc asks, is left to the caller.
     */
    @SerializedName("firstName")
    private String firstName;

    @SerializedName("lastName")
    private String lastName;

    @SerializedName("mucKey")
    private String mucKey;

    @SerializedName("phoneId")
    private String phoneId;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMucKey() {
        return mucKey;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setFirstName(final String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(final String lastName) {
        this.lastName = lastName;
    }

    public void setMucKey(final String mucKey) {
        this.mucKey = mucKey;
    }

    public void setPhoneId(final String phoneId) {
        this.phoneId = phoneId;
    }

}
