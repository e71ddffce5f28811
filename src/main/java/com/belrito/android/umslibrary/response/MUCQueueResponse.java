package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.model.MUCBaseInfo;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Each list stays null when its key is absent, so callers must treat null and empty as separate
 * cases.
 */
public class MUCQueueResponse extends UMSResponse {

	@SerializedName("mucGCInfo")
	private List<MUCBaseInfo> mucGCInfo;

	@SerializedName("mucInfo")
	private List<MUCBaseInfo> mucInfo;

	@SerializedName("mucInviteInfo")
	private List<MUCBaseInfo> mucInviteInfo;

	/**
	 * @return the mucGCInfo
	 */
	public List<MUCBaseInfo> getMucGCInfo() {
		return mucGCInfo;
	}

	/**
	 * @return the mucInfo
	 */
	public List<MUCBaseInfo> getMucInfo() {
		return mucInfo;
	}

	/**
	 * @return the mucInviteInfo
	 */
	public List<MUCBaseInfo> getMucInviteInfo() {
		return mucInviteInfo;
	}

	/**
	 * @param mucGCInfo
	 *            the mucGCInfo to set
	 */
	public void setMucGCInfo(List<MUCBaseInfo> mucGCInfo) {
		// Stores the given list itself; later changes to it show through the getters.
		this.mucGCInfo = mucGCInfo;
	}

	/**
	 * @param mucInfo
	 *            the mucInfo to set
	 */
	public void setMucInfo(List<MUCBaseInfo> mucInfo) {
		this.mucInfo = mucInfo;
	}

	/**
	 * @param mucInviteInfo
	 *            the mucInviteInfo to set
	 */
	public void setMucInviteInfo(List<MUCBaseInfo> mucInviteInfo) {
		this.mucInviteInfo = mucInviteInfo;
	}

}
