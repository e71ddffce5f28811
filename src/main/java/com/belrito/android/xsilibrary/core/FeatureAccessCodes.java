/*
 * Indexes feature access codes by name so that one can be looked up directly. A null list leaves
 * the index empty.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.HashMap;

public class FeatureAccessCodes {
	private HashMap<String, FeatureAccessCode> facsByCode;
	
	public FeatureAccessCodes(ArrayList<FeatureAccessCode> facList) {
		facsByCode = new HashMap<String, FeatureAccessCode>();
		
		if(facList == null) {
			return;
		}
		
		for(FeatureAccessCode code : facList) {
			// Keys on code name, so when two entries share a name the later one in the list wins.
			facsByCode.put(code.getCodeName(), code);
		}
	}
	
	public FeatureAccessCode getCallRetrieveCode() {
		return facsByCode.get("Call Retrieve");
	}
	
	public boolean hasCallRetrieveCode() {
		return getCallRetrieveCode() != null;
	}
}
