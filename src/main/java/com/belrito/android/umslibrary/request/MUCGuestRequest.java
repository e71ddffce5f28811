package com.belrito.android.umslibrary.request;

/**
 * Body of the requests that accept or reject a guest or a subscriber asking to join a room:
 * the id of the request being answered.
 */
public class MUCGuestRequest {

    private String iqId;

    public void setIqId(final String iqId) {
        this.iqId = iqId;
    }
}
