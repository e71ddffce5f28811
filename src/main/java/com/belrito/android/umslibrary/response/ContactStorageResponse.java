package com.belrito.android.umslibrary.response;

import com.google.gson.annotations.SerializedName;

/**
 * Extends UMSResponse, so the status handling and isErrorResponse apply here as well.
 */
public class ContactStorageResponse extends UMSResponse
{

	@SerializedName("contactstorage")
	private String contactstorage;

	/**
	 * The hyphenated key cannot be a Java identifier, so it is mapped explicitly. Stays 0 when the
	 * key is absent.
	 */
	@SerializedName("contactstorage-ts")
	private long timestamp;

	/**
	 * @return the contactstorage
	 */
	public String getContactStorage()
	{
		return contactstorage;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @param timestamp
	 *            the timestamp to set
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

}
