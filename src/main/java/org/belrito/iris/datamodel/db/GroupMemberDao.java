/*
 * Maps GroupMember entities to GROUP_MEMBER, which links a group id to a required contact private
 * id under an integer uid key. findByGroupId lists a group's members through a query compiled once
 * and reused per thread. bindValues and readEntity convert fields by column position, and
 * attachEntity gives each entity this DAO's DaoSession.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class GroupMemberDao extends org.greenrobot.greendao.AbstractDao<GroupMember, Integer> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property Uid = new org.greenrobot.greendao.Property(0, Integer.class, "uid", true, "UID");
        public final static org.greenrobot.greendao.Property GroupId = new org.greenrobot.greendao.Property(1, String.class, "groupId", false, "GROUP_ID");
        public final static org.greenrobot.greendao.Property ContactPrivateId = new org.greenrobot.greendao.Property(2, String.class, "contactPrivateId", false, "CONTACT_PRIVATE_ID");
    }

    private DaoSession daoSession;

    /**
     * Built lazily by findByGroupId and reused afterwards; access is guarded by this DAO's
     * monitor.
     */
    private org.greenrobot.greendao.query.Query<GroupMember> memberQuery;

    public GroupMemberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // In SQLite an INTEGER PRIMARY KEY column is the rowid, so a row inserted with UID NULL
        // gets the next free rowid.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" +
                "\"UID\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"GROUP_ID\" TEXT," + // 1: groupId
                "\"CONTACT_PRIVATE_ID\" TEXT NOT NULL );"); // 2: contactPrivateId
    }

    /**
     * Returns every member whose GROUP_ID equals the argument, or an empty list when there are
     * none.
     */
    public List<GroupMember> findByGroupId(String groupId) {
        // The check and the build run under the lock, so concurrent first calls build a single
        // query.
        synchronized (this) {
            if (memberQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<GroupMember> queryBuilder = queryBuilder();
                // eq(null) is a placeholder, replaced on each call through setParameter(0, ...).
                queryBuilder.where(Properties.GroupId.eq(null));
                memberQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives the caller its own query instance, so the parameter set next is
        // not shared with other threads.
        org.greenrobot.greendao.query.Query<GroupMember> query = memberQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

    /** @inheritdoc */
    @Override
    protected final void attachEntity(GroupMember entity) {
        // The base hook runs first, then the entity receives the session kept by this DAO.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupMember entity) {
        // Clearing first stops a reused statement from carrying the previous row's values into
        // fields skipped below.
        stmt.clearBindings();
 
        Integer uid = entity.getUid();
        // A null uid is left unbound, that is NULL, which lets SQLite pick the rowid.
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
        // No null check because CONTACT_PRIVATE_ID is NOT NULL, so every member needs this value
        // before it is written.
        stmt.bindString(3, entity.getContactPrivateId());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, GroupMember entity) {
        // Mirror of the SQLiteStatement overload; keep both identical.
        stmt.clearBindings();
 
        Integer uid = entity.getUid();
        if (uid != null) {
            stmt.bindLong(1, uid);
        }
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(2, groupId);
        }
        stmt.bindString(3, entity.getContactPrivateId());
    }

    @Override
    public Integer getKey(GroupMember entity) {
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GroupMember entity) {
        return entity.getUid() != null;
    }

    /** @inheritdoc */
    @Override    
    public GroupMember readEntity(Cursor cursor, int offset) {
        // contactPrivateId is read without an isNull check because the column cannot hold NULL.
        GroupMember entity = new GroupMember(
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.getString(offset + 2) // contactPrivateId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupMember entity, int offset) {
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContactPrivateId(cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Integer readKey(Cursor cursor, int offset) {
        // Reads just the uid at offset + 0, null when the column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0);
    }
     
    /** @inheritdoc */
    @Override
    protected final Integer updateKeyAfterInsert(GroupMember entity, long rowId) {
        // Returns the uid already on the entity. The rowId argument is not copied into it, so an
        // entity inserted with a null uid still reports null.
        return entity.getUid();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
