/*
 * Maps Group entities to the GROUP table, keyed by a text group id, with a name and an optional
 * sequence number. bindValues writes fields by column position and readEntity reads them back in
 * the same order. attachEntity also hands each entity the DaoSession held by this DAO. The key
 * methods expose the group id so greenDAO can address a group by it.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

public class GroupDao extends org.greenrobot.greendao.AbstractDao<Group, String> {

    /**
     * GROUP is an SQL keyword, which is why createTable double-quotes the name.
     */
    public static final String TABLENAME = "GROUP";

    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property GroupId = new org.greenrobot.greendao.Property(0, String.class, "groupId", true, "GROUP_ID");
        public final static org.greenrobot.greendao.Property GroupName = new org.greenrobot.greendao.Property(1, String.class, "groupName", false, "GROUP_NAME");
        public final static org.greenrobot.greendao.Property GroupSequence = new org.greenrobot.greendao.Property(2, Integer.class, "groupSequence", false, "GROUP_SEQUENCE");
    }

    /**
     * Kept so attachEntity can pass the session on to each entity.
     */
    private DaoSession daoSession;

    public GroupDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GROUP_ID is TEXT PRIMARY KEY NOT NULL, while the name and sequence may be NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP\" (" +
                "\"GROUP_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: groupId
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"GROUP_SEQUENCE\" INTEGER);"); // 2: groupSequence
    }

    /** @inheritdoc */
    @Override
    protected final void attachEntity(Group entity) {
        // The base hook runs first, then the entity is given the session kept by this DAO.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Group entity) {
        // Clearing makes null fields bind as SQL NULL rather than keeping values left from the
        // previous row.
        stmt.clearBindings();
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        // The sequence is an Integer, widened to long for binding and read back with getInt.
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Group entity) {
        // Mirror of the SQLiteStatement overload; change both together.
        stmt.clearBindings();
 
        String groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindString(1, groupId);
        }
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Integer groupSequence = entity.getGroupSequence();
        if (groupSequence != null) {
            stmt.bindLong(3, groupSequence);
        }
    }

    @Override
    public String getKey(Group entity) {
        // A null entity gives a null key, whereas hasKey below needs a non-null entity.
        if(entity != null) {
            return entity.getGroupId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Group entity) {
        return entity.getGroupId() != null;
    }

    /** @inheritdoc */
    @Override    
    public Group readEntity(Cursor cursor, int offset) {
        // Columns are read at offset + 0 to offset + 2 in Properties order, and each NULL column
        // becomes a null field.
        Group entity = new Group(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // groupSequence
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        entity.setGroupId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupSequence(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
     
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Group entity, long rowId) {
        // The text key is set by the caller, so the generated rowId is ignored.
        return entity.getGroupId();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
