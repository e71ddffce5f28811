/*
 * Mutable holder that carries a contact list, a favorites list and a group list together; each
 * setter stores the caller's list reference as it is, and each getter returns null until its
 * setter has run.
 */
package org.belrito.iris.datamodel.db;

import com.belrito.android.umslibrary.model.Favorite;

import java.util.List;

public class ContactListHolder {

    private List<Contact2> contacts;
    private List<Favorite> favorites;
    private List<Group> groups;

    public List<Contact2> getContacts() {
        return contacts;
    }

    public List<Favorite> getFavorites() {
        return favorites;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public void setContacts(List<Contact2> mContactArrayList) {
        this.contacts = mContactArrayList;
    }

    public void setFavorites(List<Favorite> mFavoriteBeanArrayList) {
        this.favorites = mFavoriteBeanArrayList;
    }

    public void setGroups(List<Group> mGroupsArrayList) {
        this.groups = mGroupsArrayList;
    }

}
