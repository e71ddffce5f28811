package com.belrito.android.umslibrary.request;

/**
 * Body of the request that sets the user's free text status note.
 */
public class FreeTextRequest {

    private String freeText;

    public void setFreeText(final String freeText) {
        this.freeText = freeText;
    }
}
