/*
 * Maps MessageBean entities to rows of the MESSAGE table through greenDAO's AbstractDao, keyed by
 * the string message id. Writes go through the two bindValues overloads, which bind fields to
 * 1-based statement parameters in column order. Reads go through readEntity, which takes the same
 * fields from 0-based cursor columns starting at a caller-given offset. The Properties ordinals,
 * the CREATE TABLE column order, the bind indices and the cursor offsets must all stay in step, so
 * adding or moving a column means changing every one of them. Entities this DAO attaches are tied
 * to the DaoSession given to the constructor.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "MESSAGE" (chat message history, entity MessageBean).
 */
public class MessageDao extends org.greenrobot.greendao.AbstractDao<MessageBean, String> {

    /**
     * The same name is written out again inside createTable's SQL, so the two must change
     * together.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity MessageBean.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the true flag marks the primary key. Each ordinal equals the offset added
         * in readEntity and is one less than the bind index in bindValues; for example MsgStatus,
         * ordinal 8, is read at offset + 8 and bound at index 9.
         */
        public final static org.greenrobot.greendao.Property MsgId = new org.greenrobot.greendao.Property(0, String.class, "msgId", true, "MSG_ID");
        public final static org.greenrobot.greendao.Property WindowId = new org.greenrobot.greendao.Property(1, String.class, "windowId", false, "WINDOW_ID");
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(2, String.class, "type", false, "TYPE");
        public final static org.greenrobot.greendao.Property To = new org.greenrobot.greendao.Property(3, String.class, "to", false, "TO");
        public final static org.greenrobot.greendao.Property From = new org.greenrobot.greendao.Property(4, String.class, "from", false, "FROM");
        public final static org.greenrobot.greendao.Property Lang = new org.greenrobot.greendao.Property(5, String.class, "lang", false, "LANG");
        public final static org.greenrobot.greendao.Property Body = new org.greenrobot.greendao.Property(6, String.class, "body", false, "BODY");
        public final static org.greenrobot.greendao.Property Participant = new org.greenrobot.greendao.Property(7, String.class, "participant", false, "PARTICIPANT");
        public final static org.greenrobot.greendao.Property MsgStatus = new org.greenrobot.greendao.Property(8, Integer.class, "msgStatus", false, "MSG_STATUS");
        /**
         * A Boolean stored in an INTEGER column as 1 or 0; a null value leaves the column NULL.
         */
        public final static org.greenrobot.greendao.Property IsSender = new org.greenrobot.greendao.Property(9, Boolean.class, "isSender", false, "IS_SENDER");
        public final static org.greenrobot.greendao.Property GuestFirst = new org.greenrobot.greendao.Property(10, String.class, "guestFirst", false, "GUEST_FIRST");
        public final static org.greenrobot.greendao.Property GuestLast = new org.greenrobot.greendao.Property(11, String.class, "guestLast", false, "GUEST_LAST");
        /**
         * Both timestamps are stored and read back as plain longs, with no conversion either way.
         */
        public final static org.greenrobot.greendao.Property CreatedTs = new org.greenrobot.greendao.Property(12, Long.class, "createdTs", false, "CREATED_TS");
        public final static org.greenrobot.greendao.Property UpdatedTs = new org.greenrobot.greendao.Property(13, Long.class, "updatedTs", false, "UPDATED_TS");
    }

    /**
     * Copy of the session kept for attachEntity; the constructor also passes it to the superclass.
     */
    private DaoSession daoSession;

    public MessageDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, calling this on a database that already has the table does
        // nothing instead of failing; with false, the CREATE fails if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column names are double-quoted because TO and FROM are SQL keywords. Only MSG_ID is NOT
        // NULL, so every other field may be stored as NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" +
                "\"MSG_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: msgId
                "\"WINDOW_ID\" TEXT," + // 1: windowId
                "\"TYPE\" TEXT," + // 2: type
                "\"TO\" TEXT," + // 3: to
                "\"FROM\" TEXT," + // 4: from
                "\"LANG\" TEXT," + // 5: lang
                "\"BODY\" TEXT," + // 6: body
                "\"PARTICIPANT\" TEXT," + // 7: participant
                "\"MSG_STATUS\" INTEGER," + // 8: msgStatus
                "\"IS_SENDER\" INTEGER," + // 9: isSender
                "\"GUEST_FIRST\" TEXT," + // 10: guestFirst
                "\"GUEST_LAST\" TEXT," + // 11: guestLast
                "\"CREATED_TS\" INTEGER," + // 12: createdTs
                "\"UPDATED_TS\" INTEGER );"); // 13: updatedTs
    }

    /** @inheritdoc */
    @Override
    protected final void attachEntity(MessageBean entity) {
        super.attachEntity(entity);
        // Runs after the superclass step, so each entity this DAO attaches carries the session
        // given to the constructor.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MessageBean entity) {
        // The statement is reused and null fields are skipped rather than bound. Without this
        // clear, a null field would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        // Parameter indices are 1-based, one more than the Properties ordinal. A null msgId leaves
        // parameter 1 unbound (NULL), which the NOT NULL primary key on MSG_ID rejects.
        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(1, msgId);
        }
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        // The Integer status is widened to a long for binding; readEntity reads it back with
        // getInt.
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
 
        // True binds 1 and false binds 0; readEntity turns any nonzero value back into true.
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(14, updatedTs);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, MessageBean entity) {
        // Same mapping as the SQLiteStatement overload, but through greenDAO's DatabaseStatement
        // type. Both bodies must be changed identically whenever columns change.
        stmt.clearBindings();
 
        String msgId = entity.getMsgId();
        if (msgId != null) {
            stmt.bindString(1, msgId);
        }
 
        String windowId = entity.getWindowId();
        if (windowId != null) {
            stmt.bindString(2, windowId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(3, type);
        }
 
        String to = entity.getTo();
        if (to != null) {
            stmt.bindString(4, to);
        }
 
        String from = entity.getFrom();
        if (from != null) {
            stmt.bindString(5, from);
        }
 
        String lang = entity.getLang();
        if (lang != null) {
            stmt.bindString(6, lang);
        }
 
        String body = entity.getBody();
        if (body != null) {
            stmt.bindString(7, body);
        }
 
        String participant = entity.getParticipant();
        if (participant != null) {
            stmt.bindString(8, participant);
        }
 
        Integer msgStatus = entity.getMsgStatus();
        if (msgStatus != null) {
            stmt.bindLong(9, msgStatus);
        }
 
        Boolean isSender = entity.isSender();
        if (isSender != null) {
            stmt.bindLong(10, isSender ? 1L: 0L);
        }
 
        String guestFirst = entity.getGuestFirst();
        if (guestFirst != null) {
            stmt.bindString(11, guestFirst);
        }
 
        String guestLast = entity.getGuestLast();
        if (guestLast != null) {
            stmt.bindString(12, guestLast);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(13, createdTs);
        }
 
        Long updatedTs = entity.getUpdatedTs();
        if (updatedTs != null) {
            stmt.bindLong(14, updatedTs);
        }
    }

    @Override
    public String getKey(MessageBean entity) {
        // A null entity yields a null key instead of an exception. hasKey below dereferences its
        // argument, so hasKey(null) throws NullPointerException.
        if(entity != null) {
            return entity.getMsgId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MessageBean entity) {
        // A bean without a msgId counts as having no key, because the database never assigns one
        // (see updateKeyAfterInsert).
        return entity.getMsgId() != null;
    }

    /** @inheritdoc */
    @Override    
    public MessageBean readEntity(Cursor cursor, int offset) {
        // Field i of the entity is read from column offset + i, so the same mapping can read an
        // entity out of a wider row. Each getter is guarded by isNull so that NULL columns become
        // null rather than 0, false or an empty value.
        MessageBean entity = new MessageBean(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // msgId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // windowId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // to
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // from
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // lang
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // body
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // participant
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // msgStatus
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // isSender
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // guestFirst
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // guestLast
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // createdTs
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // updatedTs
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MessageBean entity, int offset) {
        // Refills an existing bean in place using the same offsets as the constructor path. Every
        // field is overwritten, nulls included, so no value from the bean's earlier state
        // survives.
        entity.setMsgId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setWindowId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTo(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFrom(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLang(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBody(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setParticipant(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMsgStatus(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // The stored integer is compared with 0, so a stored 1 gives true and 0 gives false; any
        // other nonzero value also reads as true.
        entity.setIsSender(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setGuestFirst(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setGuestLast(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCreatedTs(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setUpdatedTs(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only column offset + 0, the MSG_ID column, matching the key returned by getKey.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(MessageBean entity, long rowId) {
        // The SQLite rowId is ignored because the key is the string msgId already set on the
        // entity before insert; the entity's key is left unchanged.
        return entity.getMsgId();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true tells AbstractDao that existing MessageBean instances may be updated,
        // which matches the setter-based readEntity overload above.
        return true;
    }

}
