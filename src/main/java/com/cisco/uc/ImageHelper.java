/*
 * Shrinks a bitmap so neither side exceeds thumbnailSize while keeping its aspect ratio, then
 * JPEG-compresses it at quality 50 into a new in-memory byte stream.
 */
package com.cisco.uc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class ImageHelper {

    public static ByteArrayOutputStream getBitmapByteStream(Bitmap bitmap, int thumbnailSize)
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if (bitmap.getWidth() > thumbnailSize || bitmap.getHeight() > thumbnailSize) {
            float resizedWidth;
            float resizedHeight;

            float originRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
            // A wide image gets width thumbnailSize: 400x200 with size 100 gives ratio 2.0 and a
            // 100x50 result; tall or square images get height thumbnailSize instead.
            if (originRatio > 1.0) {
                resizedWidth = thumbnailSize;
                resizedHeight = resizedWidth / originRatio;
            } else {
                resizedHeight = thumbnailSize;
                resizedWidth = resizedHeight * originRatio;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, (int)resizedWidth, (int)resizedHeight, true);
        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);

        return stream;
    }
}
