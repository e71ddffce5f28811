/*
 * Serializable row tying a contact's private id to a group. Its Contact2 is resolved through
 * ContactDao once the row is attached to a DaoSession, and that contact is kept until the private
 * id changes.
 */
package org.belrito.iris.datamodel.db;

import org.greenrobot.greendao.DaoException;

import java.io.Serializable;

public class GroupMember implements Serializable {

    private Integer uid;
    private String groupId;
    private String contactPrivateId;

    public GroupMember() {
    }

    public GroupMember(Integer uid, String groupId, String contactPrivateId) {
        this.uid = uid;
        this.groupId = groupId;
        this.contactPrivateId = contactPrivateId;
    }

    /**
     * Loads the contact again when the private id differs from the one it was resolved for.
     */
    public Contact2 getContact() {
        String valUnderstandAccess2 = contactPrivateId;
        String cachedId = contactIdCache;
        // The cached contact is reused only while contactIdCache still refers to the id it was
        // loaded for; a null private id leaves the cache null, so every call queries again.
        if (cachedId == null || cachedId != valUnderstandAccess2) {
            checkAttached();
            ContactDao targetDao = daoSession.getContactDao();
            Contact2 contact2New = targetDao.findByPrivateId(valUnderstandAccess2);
            synchronized (this) {
                // Stores the contact together with the id it belongs to, under the lock.
                contact = contact2New;
                contactIdCache = valUnderstandAccess2;
            }
        }
        return contact;
    }


    public String getContactPrivateId() {
        return contactPrivateId;
    }

    public String getGroupId() {
        return groupId;
    }

    public Integer getUid() {
        return uid;
    }

    public void setContactPrivateId(String contactPrivateId) {
        this.contactPrivateId = contactPrivateId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    private transient DaoSession daoSession;
    private transient GroupMemberDao groupMemberDao;
    /**
     * Transient, so after deserialization the cache is null and the next getContact reloads, which
     * needs attach first.
     */
    private transient String contactIdCache;
    private Contact2 contact;

    /**
     * Passing null detaches the row; getContact then throws DaoException on its next reload.
     */
    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        groupMemberDao = daoSession != null ? daoSession.getGroupMemberDao() : null;
    }

    private void checkAttached() {
        if (groupMemberDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

}
