/*
 * Turns a native image buffer into a Bitmap capped near 600 pixels on its longer side. It decodes
 * only on the first getImage and caches the result under the object's lock. The MIME type is read
 * from native code on every call.
 */
package com.cisco.uc.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cisco.uc.Image;

class ImageImpl implements Image {

	private Bitmap m_bitmap;
	private boolean m_imageLoaded;

	protected long m_handle;

	protected void finalize() {
		destructor();
	}

	public native void destructor();

	private final native char[] getImageBufferNative();

	private final native String getMimeTypeNative();

	public synchronized Bitmap getImage() {
		if(!m_imageLoaded) {
			char[] buffer = getImageBufferNative();

			int len = buffer.length;
			byte[] b = new byte[len];
			for (int i = 0; i < len; i++) {
				// Each char is narrowed to its low 8 bits, so the buffer is treated as one byte
				// per char.
				b[i] = (byte) buffer[i];
			}

			BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
			// just get the image size first
			bmpFactoryOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(b, 0, b.length, bmpFactoryOptions);
			int originalWidth = bmpFactoryOptions.outWidth;
			int originalHeight = bmpFactoryOptions.outHeight;

			// if width or height exceeds 600px trim the bmp here
			final int REQUIRED_SIZE = 600;
			if (originalWidth > REQUIRED_SIZE || originalHeight > REQUIRED_SIZE) {
				bmpFactoryOptions.inJustDecodeBounds = false;
				float side = originalWidth > originalHeight ? originalWidth : originalHeight;
				bmpFactoryOptions.inSampleSize = 1;
				// Doubles inSampleSize while half the longer side is still over 600. For example,
				// with 2500x1000 the side goes from 2500 to 1250 to 625, giving sample size 4, and
				// stops since 312.5 is not over 600.
				while (true) {
					if (side / 2 > REQUIRED_SIZE) {
						bmpFactoryOptions.inSampleSize *= 2;
						side /= 2;
					} else {
						break;
					}
				}
				m_bitmap = BitmapFactory.decodeByteArray(b, 0, b.length, bmpFactoryOptions);
				// Sampling can leave a side above 600, as 625 in that example, so the Bitmap is
				// scaled by 600/side, here 0.96, to about 600x240, keeping the aspect ratio.
				if (m_bitmap.getWidth() > REQUIRED_SIZE || m_bitmap.getHeight() > REQUIRED_SIZE) {
					float trimMatrix = (float) REQUIRED_SIZE / side;
					m_bitmap = Bitmap.createScaledBitmap(m_bitmap, (int) (m_bitmap.getWidth() * trimMatrix), (int) (m_bitmap.getHeight() * trimMatrix), true);
				}
			} else {
				m_bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
			}
			Log.d("Image", String.format("Image Buffer size: %d", len));
			m_imageLoaded = true;
		}
		return m_bitmap;
	}

	@Override
	public String getMimeType() {
		return getMimeTypeNative();
	}
}
