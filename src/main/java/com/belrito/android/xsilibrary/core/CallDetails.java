/*
 * Mutable holder for a call's remote party. Each accessor stores or returns its field unchanged,
 * and any field never set reads null.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The remote party of a call: name, number and extension.
 */
public class CallDetails {
	private String name;
	private String number;
	private String extension;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getExtension() {
		return extension;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}
}
