package com.belrito.android.xsilibrary.core;

/**
 * One voice message as XSI returns it: its description, media type and the decoded audio.
 */
public class VoiceMessageData {
	private String description;
	private String mediaType;
	private byte[] data;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getMediaType() {
		return mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
