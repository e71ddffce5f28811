/*
 * Holds one favorite entry as a contact id paired with a sequence number. Both fields are boxed,
 * so either stays null when the no-arg constructor is used and its setter is never called.
 */
package com.belrito.android.umslibrary.model;

public class Favorite {

	private String contactId;
	private Integer favoriteSequence;

	public Favorite() {
	}

	/**
	 * @return the contactId
	 */
	public String getContactId() {
		return this.contactId;
	}

	/**
	 * @return the favoriteSequence
	 */
	public Integer getFavoriteSequence() {
		return this.favoriteSequence;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public void setFavoriteSequence(Integer favoriteSequence) {
		this.favoriteSequence = favoriteSequence;
	}

	public Favorite(String contactId, Integer favoriteSequence) {
		super();
		this.contactId = contactId;
		this.favoriteSequence = favoriteSequence;
	}

}
