/*
 * Serializable contact group with an id, a name and a sequence number. Its member list is loaded
 * lazily from GroupMemberDao once the group is attached to a DaoSession. Both equality and the
 * hash code rest on groupId alone.
 */
package org.belrito.iris.datamodel.db;

import app.log.Logger2;

import org.greenrobot.greendao.DaoException;

import java.io.Serializable;
import java.util.List;

public class Group implements Serializable {

    public static final String TAG = Group.class.getSimpleName();

    private String groupId;
    private String groupName;
    private Integer groupSequence;

    public Group() {
    }

    public Group(String groupId) {
        this.groupId = groupId;
    }

    public Group(String groupId, String groupName, Integer groupSequence) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.groupSequence = groupSequence;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * To-many relationship, resolved on first access.
     */
    public List<GroupMember> getGroupMembers() {
        // Members are loaded at most into one stored list: the query runs outside the lock, and
        // the second null check inside it keeps the first stored list if two threads race, though
        // both may run the query.
        if (groupMembers == null) {
            // Throws DaoException when attach was never called with a session.
            checkAttached();
            List<GroupMember> groupMembersNew = daoSession.getGroupMemberDao().findByGroupId(groupId);
            synchronized (this) {
                if (groupMembers == null) {
                    groupMembers = groupMembersNew;
                }
            }
        }
        return groupMembers;
    }

    public String getGroupName() {
        return groupName;
    }

    public Integer getGroupSequence() {
        return groupSequence;
    }


    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * Replaces the cached list directly; passing null makes the next getGroupMembers call query
     * the database again.
     */
    public void setGroupMembers(List<GroupMember> groupMemberList) {
        groupMembers = groupMemberList;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupSequence(Integer groupSequence) {
        this.groupSequence = groupSequence;
    }

    /**
     * Session and DAO are transient, so a deserialized group stays detached until attach is called
     * again; the member list is not transient and travels with the group.
     */
    private transient DaoSession daoSession;
    private transient GroupDao groupDao;
    private List<GroupMember> groupMembers;

    @Override
    public boolean equals(Object bean) {

        boolean mIsEquals = false;

        try {
            // A null argument, a non-Group, or an argument whose own id is null throws inside the
            // try; the exception is logged and the result is false.
            mIsEquals = ((Group) bean).getGroupId().equals(groupId);
        } catch (Exception e) {
            Logger2.errorWithCause(TAG, e.getMessage(), e);
            mIsEquals = false;
        }
        return mIsEquals;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null id hashes to 0.
        return groupId == null ? 0 : groupId.hashCode();
    }

    @Override
    public String toString() {
        return "Group Object : " + groupName;
    }


    /**
     * Passing null detaches the group, after which getGroupMembers throws unless the list is
     * already cached.
     */
    public void attach(DaoSession daoSession) {
        this.daoSession = daoSession;
        groupDao = daoSession != null ? daoSession.getGroupDao() : null;
    }

    private void checkAttached() {
        if (groupDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

}
