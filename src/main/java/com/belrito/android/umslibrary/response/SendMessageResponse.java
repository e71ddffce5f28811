package com.belrito.android.umslibrary.response;

/**
 * Reply to a sent chat message; only its status is read.
 */
public class SendMessageResponse extends UMSResponse {
}
