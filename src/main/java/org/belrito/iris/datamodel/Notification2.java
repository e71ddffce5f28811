/*
 * Represents a notification keyed by an int id, with an optional message, time, tag and line
 * count. Two instances are equal when their ids match.
 */
package org.belrito.iris.datamodel;

/**
 * POJO class which describes notification
 */
public class Notification2 {
	private int id;

	private long notificationTime;

	private String message;

	private String tag;

	/**
	 * Stays -1 until setTotalLines is called, which keeps an unset count apart from a count of
	 * zero.
	 */
	private int totalLines = -1;

	public Notification2(int id) {
		this.id = id;
	}

	public Notification2(int id, String message, long notificationTime) {
		this.id = id;
		this.message = message;
		this.notificationTime = notificationTime;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public long getNotificationTime() {
		return notificationTime;
	}

	public String getTag() {
		return tag;
	}

	public int getTotalLines() {
		return totalLines;
	}

	/**
	 * A null argument or any object that is not a Notification2 returns false, because instanceof
	 * fails for both.
	 */
	@Override
	public boolean equals(Object o) {
		if ((o instanceof Notification2)
				&& ((Notification2) o).getId() == id) {
			return true;
		}
		return false;
	}

	public void setNotificationTime(long notificationTime) {
		this.notificationTime = notificationTime;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setTotalLines(int totalLines) {
		this.totalLines = totalLines;
	}

}
