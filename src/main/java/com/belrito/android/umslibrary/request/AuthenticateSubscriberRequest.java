package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * <br>
 * <br>
 * POJO Class that represents a Authenticate Subscriber request's body. <br>
 * This request can have two different types of parameters: <b> spcode </b> or
 * <b> bwauthtoken </b> plus <b> bwuserid </b>. To specify which parameter is
 * present in the underlying request call the setter method accordingly.
 * 
 */
public class AuthenticateSubscriberRequest {

    private String bwauthtoken;

    private String bwuserid;

    @SerializedName("spcode")
    private String spCode;

    public AuthenticateSubscriberRequest() {
    }

    public void setBwauthtoken(String bwauthtoken) {
        this.bwauthtoken = bwauthtoken;
    }

    public void setBwuserid(String bwuserid) {
        this.bwuserid = bwuserid;
    }

    /**
     * Only spcode is set here; the token and user id stay null.
     */
    public AuthenticateSubscriberRequest(String spCode) {
        this.spCode = spCode;
    }

}
