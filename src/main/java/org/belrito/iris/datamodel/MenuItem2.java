/*
 * Holds one menu entry. It has a numeric type plus one of three things: a contact with an optional
 * presence, an int title with a string value and an optional extra, or an int title with a
 * selected flag. Each constructor sets only its own fields, so the rest stay null, zero or false,
 * and only selected can change afterwards.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.PresenceBean;

import app.xsi.contact.Contact2;

/**
 * POJO class which handles menu items
 */
public class MenuItem2 {

	private int type;

	private int title;

	private String value;

	private String extra;

	private Contact2 info;

	private PresenceBean presence;

	private boolean selected;

	private String caption;

	/**
	 * With this constructor, getTitle returns 0 and getValue returns null.
	 */
	public MenuItem2(int type, Contact2 info) {
		this.type = type;
		this.info = info;
	}

	public MenuItem2(int type, Contact2 info, PresenceBean presence) {
		this.type = type;
		this.info = info;
		this.presence = presence;
	}

	public MenuItem2() {

	}
	
	public MenuItem2(int type) {
		this.type = type;
	}

	public MenuItem2(int type, int title, String value) {
		this.title = title;
		this.value = value;
		this.type = type;
	}

	public MenuItem2(int type, int title, String value, String extra) {
		this.title = title;
		this.value = value;
		this.type = type;
		this.extra = extra;
	}

	/**
	 * Entries built here have no value or extra, so getValue and getExtra return null.
	 */
	public MenuItem2(int type, int title, boolean selected) {
		this.title = title;
		this.selected = selected;
		this.type = type;
	}

	public String getExtra() {
		return extra;
	}

	public Contact2 getInfo() {
		return info;
	}

	public String getCaption() {
		return caption;
	}

	public PresenceBean getPresence() {
		return presence;
	}

	public int getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
