package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class GroupMemberDao extends h.b.a.a_2<GroupMember, Integer> {

    public static final String TABLENAME = "GROUP_MEMBER";

    /**
     * Properties of entity GroupMember.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static h.b.a.g_2 Uid = new h.b.a.g_2(0, Integer.class, "uid", true, "UID");
        public final static h.b.a.g_2 GroupId = new h.b.a.g_2(1, String.class, "groupId", false, "GROUP_ID");
        public final static h.b.a.g_2 ContactPrivateId = new h.b.a.g_2(2, String.class, "contactPrivateId", false, "CONTACT_PRIVATE_ID");
    }

    private DaoSession daoSession;

    private h.b.a.k.g_2<GroupMember> memberQuery;

    public GroupMemberDao(h.b.a.j.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GROUP_MEMBER\" (" +
                "\"UID\" INTEGER PRIMARY KEY ," + // 0: uid
                "\"GROUP_ID\" TEXT," + // 1: groupId
                "\"CONTACT_PRIVATE_ID\" TEXT NOT NULL );"); // 2: contactPrivateId
    }

    public List<GroupMember> findByGroupId(String groupId) {
        synchronized (this) {
            if (memberQuery == null) {
                h.b.a.k.h_2<GroupMember> queryBuilder = O();
                queryBuilder.p(Properties.GroupId.a(null));
                memberQuery = queryBuilder.c();
            }
        }
        h.b.a.k.g_2<GroupMember> query = memberQuery.f();
        query.i(0, groupId);
        return query.g();
    }

    /** @inheritdoc */
    @Override
    protected final void b(GroupMember entity) {
        super.b(entity);
        entity.attach(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void d(SQLiteStatement stmt, GroupMember entity) {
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

    /** @inheritdoc */
    @Override
    protected final void e(org.greenrobot.greendao.database.c_2 stmt, GroupMember entity) {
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
    public Integer r(GroupMember entity) {
        if(entity != null) {
            return entity.getUid();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public GroupMember P(Cursor cursor, int offset) {
        GroupMember entity = new GroupMember(
            cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0), // uid
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupId
            cursor.getString(offset + 2) // contactPrivateId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void Q(Cursor cursor, GroupMember entity, int offset) {
        entity.setUid(cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContactPrivateId(cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    public Integer R(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getInt(offset + 0);
    }
     
    /** @inheritdoc */
    @Override
    protected final Integer Y(GroupMember entity, long rowId) {
        return entity.getUid();
    }

    /** @inheritdoc */
    @Override
    protected final boolean E() {
        return true;
    }

}
