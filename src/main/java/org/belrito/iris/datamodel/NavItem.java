/*
 * Describes one navigation entry identified by an int id. It also holds int title and subtitle
 * values, an icon resource id, a group id, an action hint, an optional link, and enabled and
 * selected flags. The constructor sets the id, title and icon, and setters fill in the rest;
 * enabled starts as true.
 */
package org.belrito.iris.datamodel;

import com.belrito.android.umslibrary.model.LinkBean;

/**
 * POJO class for Navigation item
 */
public class NavItem {

	private int id;
	private int order = 0;
	private int title;
	private int subTitle;
	private boolean enabled = true;
	private boolean selected;
	private int iconResId;
	private int actionHint;
	private int groupId;
	private LinkBean.Link link;
	
	public NavItem(int id, int title, int drawableId) {
		this.id = id;
		this.title = title;
		this.iconResId = drawableId;
	}
	
	public int getActionHint() {
		return actionHint;
	}
	
	public int getIconResId() {
		return iconResId;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getId() {
		return id;
	}
	public LinkBean.Link getLink() {
		return link;
	}

	/**
	 * Compares only the id, so items with the same id but different titles, links or flags are
	 * equal. A null argument gives false.
	 */
	@Override
	public boolean equals(Object o) {
		NavItem item = (NavItem)o;
		if (item == null) return false;

		if (item.getId() == id) return true;
		return false;

	}

	public int getSubTitle() {
		return subTitle;
	}

	public int getTitle() {
		return title;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setActionHint(int actionHint) {
		this.actionHint = actionHint;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public void setLink(LinkBean.Link link) {
		this.link = link;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSubTitle(int subTitle) {
		this.subTitle = subTitle;
	}

}
