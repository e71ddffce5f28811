package com.belrito.android.umslibrary.response;

/**
 * Version of the UCaaS BAM client service API.
 */
public class BAMAPIVersion {

	private String version;
}
