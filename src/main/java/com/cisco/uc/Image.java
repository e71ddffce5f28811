package com.cisco.uc;

import android.graphics.Bitmap;

/**
 * An image of the Spark client: an avatar or an attachment thumbnail.
 */
public interface Image {

    Bitmap getImage();

    String getMimeType();
}
