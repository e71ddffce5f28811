/*
 * Carries a file to send in one of three forms set by the constructor: a name only, a Bitmap plus
 * a name, or file and thumbnail URLs with giphy size, width and height. Only the Bitmap form
 * yields bytes. Only the URL form changes the URLs from empty and the giphy values from -1.
 */
package com.cisco.uc;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class SendFile {

	private String fileName = "";
	private String fileUrl = "";
	private String thumbnailUrl = "";
	private Bitmap image = null;

	/**
	 * -1 means unset, and only the six-argument constructor replaces these values.
	 */
	private int giphySize = -1;
	private int giphyWidth = -1;
	private int giphyHeight = -1;

	public SendFile(String fileName) {
		this.fileName = fileName;
	}

	byte[] getByteArray() {
		if (image != null) {
			// get a byte stream from image
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Encodes as JPEG at quality 50 on the 0 to 100 scale, written into memory.
			image.compress(Bitmap.CompressFormat.JPEG, 50, stream);

			return stream.toByteArray();
		}
		return null;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFileUrl()
	{
		return fileUrl;
	}

	int getGiphyHeight() {
		return giphyHeight;
	}

	int getGiphySize() {
		return giphySize;
	}

	int getGiphyWidth() {
		return giphyWidth;
	}

	byte[] getThumbnailByteArray() {
		if (image != null) {
			return (ImageHelper.getBitmapByteStream(image ,128)).toByteArray();
		}
		return null;
	}

	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	public SendFile(Bitmap image, String fileName) {
		this.image = image;
		this.fileName = fileName;
	}

	public SendFile(final String fileUrl, final String thumbnailUrl, final String fileName, final int giphySize, final int giphyWidth, final int giphyHeight){
		this.giphySize = giphySize;
		this.giphyWidth = giphyWidth;
		this.giphyHeight = giphyHeight;
		this.fileName = fileName;
		this.fileUrl = fileUrl;
		this.thumbnailUrl = thumbnailUrl;
	}
}
