package com.belrito.android.umslibrary.response;

import com.belrito.android.umslibrary.request.AlertMeFirst;
import com.google.gson.annotations.SerializedName;

/**
 * Response object for UMS personal assistant config
 * 
 */
public class UMSPersonalAssistantData extends UMSResponse{

	/**
	 * Null when the body has no "personalAssistant" object.
	 */
	private PersonalAssistant personalAssistant;

	/**
	 * @return the personalAssistant
	 */
	public PersonalAssistant getPersonalAssistant() {
		return personalAssistant;
	}

	/**
	 * @param personalAssistant the personalAssistant to set
	 */
	public void setPersonalAssistant(PersonalAssistant personalAssistant) {
		this.personalAssistant = personalAssistant;
	}



	/**
	 * Inherits every AlertMeFirst field and also holds a separate nested AlertMeFirst under
	 * "alertMe". The inherited values and getAlertMe come from different parts of the JSON.
	 */
	public static class PersonalAssistant extends AlertMeFirst {

		@SerializedName("alertMe")
		private AlertMeFirst alertMe;

		/**
		 * Package-private rather than private, so classes in this package can read it without the
		 * getter.
		 */
		@SerializedName("fullJid")
		String fullJid;

		/**
		 * Has no accessor here, so it is never read through this class. Its timestamp below has no
		 * accessor either.
		 */
		@SerializedName("isEmpty")
		private boolean isEmpty;

		/**
		 * Boxed so an absent key stays null. xfernumberEnabled is primitive, so it reads false
		 * when absent.
		 */
		@SerializedName("ringsplash")
		private Boolean ringsplash;

		@SerializedName("timestamp")
		private String timestamp;

		@SerializedName("xfernumber")
		private String xfernumber;

		@SerializedName("xfernumberEnabled")
		private boolean xfernumberEnabled;

		
		
		/**
		 * @return the alertMe
		 */
		public AlertMeFirst getAlertMe() {
			return alertMe;
		}

		/**
		 * @return the fullJid
		 */
		public String getFullJid() {
			return fullJid;
		}

		/**
		 * @return the ringsplash
		 */
		public Boolean getRingsplash() {
			return ringsplash;
		}

		/**
		 * @return the xfernumber
		 */
		public String getXfernumber() {
			return xfernumber;
		}

		/**
		 * @return the xfernumberEnabled
		 */
		public boolean isXfernumberEnabled() {
			return xfernumberEnabled;
		}

		/**
		 * @param alertMe the alertMe to set
		 */
		public void setAlertMe(AlertMeFirst alertMe) {
			this.alertMe = alertMe;
		}

		/**
		 * @param fullJid the fullJid to set
		 */
		public void setFullJid(String fullJid) {
			this.fullJid = fullJid;
		}

		/**
		 * @param ringsplash the ringsplash to set
		 */
		public void setRingsplash(Boolean ringsplash) {
			this.ringsplash = ringsplash;
		}

		/**
		 * @param xfernumber the xfernumber to set
		 */
		public void setXfernumber(String xfernumber) {
			this.xfernumber = xfernumber;
		}

		/**
		 * @param xfernumberEnabled the xfernumberEnabled to set
		 */
		public void setXfernumberEnabled(boolean xfernumberEnabled) {
			this.xfernumberEnabled = xfernumberEnabled;
		}

	}
}
