/*
 * Holds an auth token, an LMS URL, a participant id and an int status code, each read through a
 * getter.
 */
package com.belrito.android.umslibrary.response;

/**
 * Response Entity for MyRoom Api
 */
public class StartMyRoomResponse {

    private String authToken;
    private String lmsUrl;
    private String participantID;
    private int statusCode;

    public String getAuthToken() {
        return authToken;
    }

    public String getLmsUrl() {
        return lmsUrl;
    }

    public String getParticipantID() {
        return participantID;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The status code is the only field with a setter, and it reads 0 until this runs.
     */
    public void setStatusCode(int status) {
        this.statusCode = status;
    }

}
