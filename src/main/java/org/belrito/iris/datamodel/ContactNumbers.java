package org.belrito.iris.datamodel;

import app.xsi.contact.Contact2;

/**
 * POJO class describes Contact numbers
 */
public class ContactNumbers extends Contact2 {

	/**
	 * Work and home numbers sit beside the fields inherited from Contact2. Both stay null until
	 * set.
	 */
	private String work;
	private String home;

	/**
	 * @param work
	 *            the work to set
	 */
	public void setWork(String work) {
		this.work = work;
	}

	/**
	 * @return the home
	 */
	public String getHome() {
		return home;
	}

	/**
	 * @return the work
	 */
	public String getWork() {
		return work;
	}

	/**
	 * @param home
	 *            the home to set
	 */
	public void setHome(String home) {
		this.home = home;
	}

}
