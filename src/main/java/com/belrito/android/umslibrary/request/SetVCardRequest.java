package com.belrito.android.umslibrary.request;

/**
 * VO Class that represents the params contained in a setVCard request.
 * 
 */
public class SetVCardRequest {

    /**
     * The vCard travels as one string alongside the udid.
     */
    private String vcard;

    private String udid;

    public String getUdid() {
        return udid;
    }

    public String getVcard() {
        return vcard;
    }

    public void setUdid(final String udid) {
        this.udid = udid;
    }

    public void setVcard(final String vcard) {
        this.vcard = vcard;
    }

}
