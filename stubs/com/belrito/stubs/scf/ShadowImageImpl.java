package com.belrito.stubs.scf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the natives of ImageImpl (Spark client library): the bytes of an image (JPEG) of the Webex cloud
 * stand-in (JPEG, as the Java side compresses what it uploads), one byte per char as the library hands them over.
 */
@Implements(className = "com.cisco.uc.impl.ImageImpl")
public class ShadowImageImpl {

    byte[] bytes;

    @Implementation
    protected char[] getImageBufferNative() {
        char[] buffer = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            buffer[i] = (char) (bytes[i] & 0xff);
        }
        return buffer;
    }

    @Implementation
    protected String getMimeTypeNative() {
        if (bytes.length > 3 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
            return "image/png";
        }
        if (bytes.length > 2 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F') {
            return "image/gif";
        }
        return "image/jpeg";
    }
}
