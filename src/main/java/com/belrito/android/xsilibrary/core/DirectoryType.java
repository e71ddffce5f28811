package com.belrito.android.xsilibrary.core;

/**
 * XSI directories: the path under /directories/, the response's container tag and the tag of one entry.
 */
public enum DirectoryType {
	ENTERPRISE("Enterprise", "directoryDetails"),
	GROUP("Group", "directoryDetails"),
	ENTERPRISE_COMMON("EnterpriseCommon", "commonPhoneEntry"),
	GROUP_COMMON("GroupCommon", "commonPhoneEntry"),
	PERSONAL("Personal", "entry");

	private final String containerTag;
	private final String entryTag;

	DirectoryType(String containerTag, String entryTag) {
		this.containerTag = containerTag;
		this.entryTag = entryTag;
	}

	public String getPath() {
		return containerTag;
	}

	public String getContainerTag() {
		return containerTag;
	}

	public String getEntryTag() {
		return entryTag;
	}
}
