package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class GroupMsgMemberDao extends h.b.a.a_2<ConversationMember, Void> {

    public static final String TABLENAME = "GROUP_MSG_MEMBER";

    /**
     * Properties of entity ConversationMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static h.b.a.g_2 ConvId = new h.b.a.g_2(0, String.class, "convId", false, "CONV_ID");
        public final static h.b.a.g_2 id = new h.b.a.g_2(1, String.class, "groupMemberId", true, "GROUP_MEMBER_ID");
        public final static h.b.a.g_2 MemberId = new h.b.a.g_2(2, String.class, "memberId", false, "MEMBER_ID");
    }

    private h.b.a.k.g_2<ConversationMember> memberQuery;

    public GroupMsgMemberDao(h.b.a.j.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MSG_MEMBER\" (" +
                "\"CONV_ID\" TEXT," + // 0: convId
                "\"GROUP_MEMBER_ID\" TEXT PRIMARY KEY NOT NULL ," + // 1: groupMemberId
                "\"MEMBER_ID\" TEXT);"); // 2: memberId
    }

    public List<ConversationMember> findByMemberId(String memberId) {
        synchronized (this) {
            if (memberQuery == null) {
                h.b.a.k.h_2<ConversationMember> queryBuilder = O();
                queryBuilder.p(Properties.ConvId.a(null));
                memberQuery = queryBuilder.c();
            }
        }
        h.b.a.k.g_2<ConversationMember> query = memberQuery.f();
        query.i(0, memberId);
        return query.g();
    }

    /** @inheritdoc */
    @Override
    protected final void d(SQLiteStatement stmt, ConversationMember entity) {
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

    /** @inheritdoc */
    @Override
    protected final void e(org.greenrobot.greendao.database.c_2 stmt, ConversationMember entity) {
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
    public Void r(ConversationMember entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    public ConversationMember P(Cursor cursor, int offset) {
        ConversationMember entity = new ConversationMember(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // convId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // memberId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1) // groupMemberId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void Q(Cursor cursor, ConversationMember entity, int offset) {
        entity.setConversationId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setGroupMemberId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMemberId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Void R(Cursor cursor, int offset) {
         return null;
    }
    
    /** @inheritdoc */
    @Override
    protected Void Y(ConversationMember entity, long rowId) {
        return null;
    }
 
    /** @inheritdoc */
    @Override
    protected final boolean E() {
        return true;
    }

}
