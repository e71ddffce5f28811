package com.belrito.android.umslibrary.response;

/**
 * Reply to a vCard update; only its status is read.
 */
public class SetVCardResponse extends UMSResponse {
}
