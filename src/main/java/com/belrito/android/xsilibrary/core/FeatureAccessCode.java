/*
 * Immutable pair of a feature access code's name and its code string, both set once at
 * construction.
 */
package com.belrito.android.xsilibrary.core;

public class FeatureAccessCode {
	private String codeName;
	private String code;
	
	public FeatureAccessCode(String codeName, String code) {
		this.codeName = codeName;
		this.code = code;
	}
	
	public String getCode() {
		return code;
	}
	
	public String getCodeName() {
		return codeName;
	}
}
