/*
 * Opens a content Uri through the content resolver and decodes it into a full-size Bitmap. A
 * missing stream or undecodable data becomes an exception instead of a null result.
 */
package org.belrito.iris.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cropped photo back as a bitmap.
 */
public class CropDecoder {

	public static Bitmap decodeBitmap(Context context, Uri uri) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(uri)) {
			// A null stream is reported as FileNotFoundException rather than passed to the
			// decoder.
			if (in == null) {
				throw new FileNotFoundException(String.valueOf(uri));
			}
			// decodeStream returns null when the bytes are not an image, and try-with-resources
			// closes the stream on every path.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				throw new IOException("not an image: " + uri);
			}
			return bitmap;
		}
	}
}
