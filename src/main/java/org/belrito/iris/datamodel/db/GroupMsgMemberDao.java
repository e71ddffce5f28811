/*
 * Maps ConversationMember entities to GROUP_MSG_MEMBER, where each row ties a conversation id to a
 * member id. GROUP_MEMBER_ID is the table's primary key, yet this DAO is typed with a Void key and
 * reports no key, so rows are reached by query. queryByWindowId lists a conversation's members
 * using a query built once and reused per thread. The member id is written in its normalized form.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class GroupMsgMemberDao extends org.greenrobot.greendao.AbstractDao<ConversationMember, Void> {

    public static final String TABLENAME = "GROUP_MSG_MEMBER";

    /**
     * Properties of entity ConversationMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property ConvId = new org.greenrobot.greendao.Property(0, String.class, "convId", false, "CONV_ID");
        /**
         * Flagged as primary key and mapped to GROUP_MEMBER_ID at ordinal 1, though the key
         * methods below do not use it.
         */
        public final static org.greenrobot.greendao.Property id = new org.greenrobot.greendao.Property(1, String.class, "groupMemberId", true, "GROUP_MEMBER_ID");
        public final static org.greenrobot.greendao.Property MemberId = new org.greenrobot.greendao.Property(2, String.class, "memberId", false, "MEMBER_ID");
    }

    /**
     * Built lazily by queryByWindowId and shared afterwards, guarded by this DAO's monitor.
     */
    private org.greenrobot.greendao.query.Query<ConversationMember> memberQuery;

    public GroupMsgMemberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GROUP_MEMBER_ID is TEXT PRIMARY KEY NOT NULL, so inserting a second row with the same id
        // fails with a constraint error.
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MSG_MEMBER\" (" +
                "\"CONV_ID\" TEXT," + // 0: convId
                "\"GROUP_MEMBER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 1: groupMemberId
                "\"MEMBER_ID\" TEXT);"); // 2: memberId
    }

    /**
     * The argument is matched against CONV_ID, not MEMBER_ID. The result is every row of that
     * conversation, or an empty list.
     */
    public List<ConversationMember> queryByWindowId(String memberId) {
        // The check and the build run under the lock, so concurrent first calls build one query.
        synchronized (this) {
            if (memberQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<ConversationMember> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ConvId.eq(null));
                memberQuery = queryBuilder.build();
            }
        }
        // The per-thread instance keeps this call's parameter from affecting other threads.
        org.greenrobot.greendao.query.Query<ConversationMember> query = memberQuery.forCurrentThread();
        query.setParameter(0, memberId);
        return query.list();
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ConversationMember entity) {
        // Clearing lets the null fields skipped below bind as SQL NULL on a reused statement.
        stmt.clearBindings();

        String convId = entity.getConversationId();
        if (convId != null) {
            stmt.bindString(1, convId);
        }
        // Bound without a null check because the key column is NOT NULL.
        stmt.bindString(2, entity.getGroupMemberId());

        // MEMBER_ID stores getNormalizedMemberId, and readEntity later sets that stored value back
        // through setMemberId.
        String memberId = entity.getNormalizedMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ConversationMember entity) {
        // Mirror of the SQLiteStatement overload; change both together.
        stmt.clearBindings();

        String convId = entity.getConversationId();
        if (convId != null) {
            stmt.bindString(1, convId);
        }
        stmt.bindString(2, entity.getGroupMemberId());

        String memberId = entity.getNormalizedMemberId();
        if (memberId != null) {
            stmt.bindString(3, memberId);
        }
    }

    @Override
    public Void getKey(ConversationMember entity) {
        return null;
    }

    @Override
    public boolean hasKey(ConversationMember entity) {
        return false;
    }

    /** @inheritdoc */
    @Override    
    public ConversationMember readEntity(Cursor cursor, int offset) {
        // The constructor takes the member id before the group member id, so cursor columns are
        // read in the order 0, 2, 1.
        ConversationMember entity = new ConversationMember(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // convId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // memberId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // groupMemberId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ConversationMember entity, int offset) {
        // Setters are called one per column, so here the plain 0, 1, 2 order applies.
        entity.setConversationId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupMemberId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
         return null;
    }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(ConversationMember entity, long rowId) {
        // rowId is ignored because no key is tracked for this entity.
        return null;
    }
 
    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
