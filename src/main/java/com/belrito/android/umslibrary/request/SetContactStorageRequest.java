package com.belrito.android.umslibrary.request;

import com.google.gson.annotations.SerializedName;

/**
 * VO Class that represents the params contained in a setContactStorage request.
 * </br>
 * </p>
 * The purpose of this class is to represent the body of a request that sets the
 * contacts of the current user. </br>
 * Please make sure you set each and every parameter using the correspondent
 * setter method before sending the request.
 * 
 * 
 */
public class SetContactStorageRequest {

    /**
     * The contact storage timestamp blob.
     */
    @SerializedName("cs-ts-blob")
    private String timestampBlob;

    /**
     * The contact list.
     */
    @SerializedName("contactstorage")
    private String contactStorage;

    /**
     * Both values are plain Strings, so the contact list is sent as a single JSON string under
     * "contactstorage", with the blob under "cs-ts-blob".
     */
    public String getContactStorage() {
        return contactStorage;
    }

    public String getTimestampBlob() {
        return timestampBlob;
    }

    public void setContactStorage(final String contactStorage) {
        this.contactStorage = contactStorage;
    }

    public void setTimestampBlob(final String timestampBlob) {
        this.timestampBlob = timestampBlob;
    }

}
