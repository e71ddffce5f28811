package com.belrito.android.umslibrary.response;

/**
 * Reply to the push registration of the device; only its status is read.
 */
public class RegistrationResponse extends UMSResponse {
}
