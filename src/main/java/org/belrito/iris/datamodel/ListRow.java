/*
 * Describes one row of a displayed list: a numeric type, a title, a subtitle, selected and enabled
 * flags, a color value and an optional location. getDisplayText combines the subtitle with the
 * location's formatted current time, depending on the type.
 */
package org.belrito.iris.datamodel;

import com.belrito.ucaas.beta.R;

import org.belrito.iris.datamodel.db.Location2;

/**
 * POJO Class handles the information of list row displayed in the list
 */
public class ListRow {

	private int type;

	private CharSequence title;
	private String subTitle;
	private boolean selected;
	private String status;
	private Location2 location;
	/**
	 * The default color resource is kept only by the no-argument and type-only constructors. The
	 * title-taking constructors overwrite it, using -1 when no color is passed.
	 */
	private int color = R.color.PrimaryContentText;
	private boolean enabled = true;
	private long sortKey = Integer.MIN_VALUE;

	public ListRow() {

	}

	public int getColor() {
		return color;
	}

	/**
	 * Returns an empty string, not null, when no location is set.
	 */
	public String getLocationName() {
		if (location != null) {
			return location.formatCurrentTime();
		}
		return "";
	}

	public Location2 getLocation() {
		return location;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * Without a location, the subtitle is returned unchanged. With a location, type 4 gives the
	 * subtitle plus a space, type 6 gives only the time, and type 3 gives the subtitle, a space
	 * and the time: "Office" with "10:15" becomes "Office 10:15". Any other type returns the
	 * subtitle.
	 */
	public String getDisplayText() {
		if (location != null) {
			// the row type decides how the location time is appended
			switch (type) {
			case 4:
				return subTitle + " ";
			case 6:
				return location.formatCurrentTime();
			case 3:
				if (location != null) {
					return subTitle + " " + location.formatCurrentTime();
				}
				return subTitle;
			default:
				return subTitle;
			}
		}
		return subTitle;
	}

	public CharSequence getTitle() {
		return title;
	}

	public int getType() {
		return type;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setSortKey(long sortKey) {
		this.sortKey = sortKey;
	}

	public void setLocation(Location2 location) {
		this.location = location;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public ListRow(int type) {
		this.type = type;
	}

	public ListRow(int type, CharSequence title) {
		// Passes -1 as the color, which replaces the default color resource.
		this(type, title, null, -1);
	}

	public ListRow(int type, CharSequence title, String subTitle) {
		this(type, title, subTitle, -1);
	}

	public ListRow(int type, CharSequence title, int color) {
		this(type, title, null, color);
	}

	public ListRow(int type, CharSequence title, String subTitle, int color) {
		this.title = title;
		this.subTitle = subTitle;
		this.type = type;
		this.color = color;
	}

}
