/*
 * Maps call history entries to and from the CALL_LOG table for greenDAO. The Properties ordinals,
 * the column order in createTable, the 1-based bind indexes in both bindValues overloads and the
 * cursor offsets in both readEntity methods all describe the same 21 columns in the same order. A
 * column is therefore added or moved by changing all six places together. Every column is nullable
 * and none is a primary key, so the key methods return null or false for every entity. Null fields
 * are written as SQL NULL and read back as null, and the one Boolean field is stored as 0 or 1.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "CALL_LOG" (the call history, entity CallLogEntry).
 */
public class CallLogDao extends org.greenrobot.greendao.AbstractDao<CallLogEntry, Void> {

    /**
     * Same name as the quoted table name in createTable; the two must change together.
     */
    public static final String TABLENAME = "CALL_LOG";

    /**
     * Properties of entity CallLogEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds its ordinal, Java type, field name, primary-key flag and column
         * name. The ordinal is the column's position in CALL_LOG and the amount readEntity adds to
         * the cursor offset, and the bind index is the ordinal plus one. The false flag on every
         * property matches the table having no primary key.
         */
        public final static org.greenrobot.greendao.Property CallId = new org.greenrobot.greendao.Property(0, String.class, "callId", false, "CALL_ID");
        public final static org.greenrobot.greendao.Property Name = new org.greenrobot.greendao.Property(1, String.class, "name", false, "NAME");
        public final static org.greenrobot.greendao.Property PhoneNumber = new org.greenrobot.greendao.Property(2, String.class, "phoneNumber", false, "PHONE_NUMBER");
        public final static org.greenrobot.greendao.Property SubscriberType = new org.greenrobot.greendao.Property(3, String.class, "subscriberType", false, "SUBSCRIBER_TYPE");
        public final static org.greenrobot.greendao.Property DialedNumber = new org.greenrobot.greendao.Property(4, String.class, "dialedNumber", false, "DIALED_NUMBER");
        public final static org.greenrobot.greendao.Property CalledNumber = new org.greenrobot.greendao.Property(5, String.class, "calledNumber", false, "CALLED_NUMBER");
        public final static org.greenrobot.greendao.Property CalledDirectoryName = new org.greenrobot.greendao.Property(6, String.class, "calledDirectoryName", false, "CALLED_DIRECTORY_NAME");
        public final static org.greenrobot.greendao.Property CalledGroupId = new org.greenrobot.greendao.Property(7, String.class, "calledGroupId", false, "CALLED_GROUP_ID");
        public final static org.greenrobot.greendao.Property ConnectedNumber = new org.greenrobot.greendao.Property(8, String.class, "connectedNumber", false, "CONNECTED_NUMBER");
        public final static org.greenrobot.greendao.Property ConnectedName = new org.greenrobot.greendao.Property(9, String.class, "connectedName", false, "CONNECTED_NAME");
        public final static org.greenrobot.greendao.Property BasicCallType = new org.greenrobot.greendao.Property(10, String.class, "basicCallType", false, "BASIC_CALL_TYPE");
        /**
         * The time fields are Long so that an absent value stays null rather than becoming 0, and
         * they map to INTEGER columns bound with bindLong. Example: Time has ordinal 11, is the
         * twelfth column, binds at index 12 and is read at offset + 11.
         */
        public final static org.greenrobot.greendao.Property Time = new org.greenrobot.greendao.Property(11, Long.class, "time", false, "TIME");
        public final static org.greenrobot.greendao.Property StartTime = new org.greenrobot.greendao.Property(12, Long.class, "startTime", false, "START_TIME");
        public final static org.greenrobot.greendao.Property AnswerTime = new org.greenrobot.greendao.Property(13, Long.class, "answerTime", false, "ANSWER_TIME");
        public final static org.greenrobot.greendao.Property ReleaseTime = new org.greenrobot.greendao.Property(14, Long.class, "releaseTime", false, "RELEASE_TIME");
        public final static org.greenrobot.greendao.Property SecurityClassification = new org.greenrobot.greendao.Property(15, String.class, "securityClassification", false, "SECURITY_CLASSIFICATION");
        public final static org.greenrobot.greendao.Property RedirectingNumber = new org.greenrobot.greendao.Property(16, String.class, "redirectingNumber", false, "REDIRECTING_NUMBER");
        public final static org.greenrobot.greendao.Property RedirectingName = new org.greenrobot.greendao.Property(17, String.class, "redirectingName", false, "REDIRECTING_NAME");
        public final static org.greenrobot.greendao.Property RedirectingReason = new org.greenrobot.greendao.Property(18, String.class, "redirectingReason", false, "REDIRECTING_REASON");
        /**
         * An Integer stored in an INTEGER column: it is bound through bindLong by widening and
         * read back with getInt.
         */
        public final static org.greenrobot.greendao.Property CallType = new org.greenrobot.greendao.Property(19, Integer.class, "callType", false, "CALL_TYPE");
        /**
         * The only Boolean; SQLite has no boolean type, so it is stored as INTEGER 1 or 0 and
         * keeps a third state as NULL.
         */
        public final static org.greenrobot.greendao.Property Enhanced = new org.greenrobot.greendao.Property(20, Boolean.class, "enhanced", false, "ENHANCED");
    }

    /**
     * Passes both arguments straight to AbstractDao; this DAO keeps no state of its own.
     */
    public CallLogDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists false the statement has no guard, so SQLite raises an error if CALL_LOG
        // already exists; with true the call does nothing in that case. The trailing space keeps
        // the clause apart from the table name.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is declared NOT NULL or PRIMARY KEY, so rows may repeat any value, callId
        // included, and any column may hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"CALL_LOG\" (" +
                "\"CALL_ID\" TEXT," + // 0: callId
                "\"NAME\" TEXT," + // 1: name
                "\"PHONE_NUMBER\" TEXT," + // 2: phoneNumber
                "\"SUBSCRIBER_TYPE\" TEXT," + // 3: subscriberType
                "\"DIALED_NUMBER\" TEXT," + // 4: dialedNumber
                "\"CALLED_NUMBER\" TEXT," + // 5: calledNumber
                "\"CALLED_DIRECTORY_NAME\" TEXT," + // 6: calledDirectoryName
                "\"CALLED_GROUP_ID\" TEXT," + // 7: calledGroupId
                "\"CONNECTED_NUMBER\" TEXT," + // 8: connectedNumber
                "\"CONNECTED_NAME\" TEXT," + // 9: connectedName
                "\"BASIC_CALL_TYPE\" TEXT," + // 10: basicCallType
                "\"TIME\" INTEGER," + // 11: time
                "\"START_TIME\" INTEGER," + // 12: startTime
                "\"ANSWER_TIME\" INTEGER," + // 13: answerTime
                "\"RELEASE_TIME\" INTEGER," + // 14: releaseTime
                "\"SECURITY_CLASSIFICATION\" TEXT," + // 15: securityClassification
                "\"REDIRECTING_NUMBER\" TEXT," + // 16: redirectingNumber
                "\"REDIRECTING_NAME\" TEXT," + // 17: redirectingName
                "\"REDIRECTING_REASON\" TEXT," + // 18: redirectingReason
                "\"CALL_TYPE\" INTEGER," + // 19: callType
                "\"ENHANCED\" INTEGER );"); // 20: enhanced
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CallLogEntry entity) {
        // Clearing comes first because a statement may be reused for several entities and null
        // fields below skip their bind. Without it, a null field would keep the previous entity's
        // value instead of becoming NULL.
        stmt.clearBindings();
 
        // Each field follows the same pattern: read the getter once, bind only when non-null, and
        // use index ordinal + 1, since SQLite parameters are 1-based. Example: callId has ordinal
        // 0 and binds at index 1.
        String callId = entity.getCallId();
        if (callId != null) {
            stmt.bindString(1, callId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }
 
        String subscriberType = entity.getSubscriberType();
        if (subscriberType != null) {
            stmt.bindString(4, subscriberType);
        }
 
        String dialedNumber = entity.getDialedNumber();
        if (dialedNumber != null) {
            stmt.bindString(5, dialedNumber);
        }
 
        String calledNumber = entity.getCalledNumber();
        if (calledNumber != null) {
            stmt.bindString(6, calledNumber);
        }
 
        String calledDirectoryName = entity.getCalledDirectoryName();
        if (calledDirectoryName != null) {
            stmt.bindString(7, calledDirectoryName);
        }
 
        String calledGroupId = entity.getCalledGroupId();
        if (calledGroupId != null) {
            stmt.bindString(8, calledGroupId);
        }
 
        String connectedNumber = entity.getConnectedNumber();
        if (connectedNumber != null) {
            stmt.bindString(9, connectedNumber);
        }
 
        String connectedName = entity.getConnectedName();
        if (connectedName != null) {
            stmt.bindString(10, connectedName);
        }
 
        String basicCallType = entity.getBasicCallType();
        if (basicCallType != null) {
            stmt.bindString(11, basicCallType);
        }
 
        // bindLong unboxes the Long, which is reached only after the null check, so a null Long is
        // never unboxed.
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(12, time);
        }
 
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(13, startTime);
        }
 
        Long answerTime = entity.getAnswerTime();
        if (answerTime != null) {
            stmt.bindLong(14, answerTime);
        }
 
        Long releaseTime = entity.getReleaseTime();
        if (releaseTime != null) {
            stmt.bindLong(15, releaseTime);
        }
 
        String securityClassification = entity.getSecurityClassification();
        if (securityClassification != null) {
            stmt.bindString(16, securityClassification);
        }
 
        String redirectingNumber = entity.getRedirectingNumber();
        if (redirectingNumber != null) {
            stmt.bindString(17, redirectingNumber);
        }
 
        String redirectingName = entity.getRedirectingName();
        if (redirectingName != null) {
            stmt.bindString(18, redirectingName);
        }
 
        String redirectingReason = entity.getRedirectingReason();
        if (redirectingReason != null) {
            stmt.bindString(19, redirectingReason);
        }
 
        Integer callType = entity.getCallType();
        if (callType != null) {
            // bindLong takes a long, so the Integer is unboxed and widened; a callType of 3 is
            // stored as the integer 3.
            stmt.bindLong(20, callType);
        }
 
        Boolean enhanced = entity.getEnhanced();
        if (enhanced != null) {
            // true is stored as 1 and false as 0; readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(21, enhanced ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, CallLogEntry entity) {
        // Binds exactly as the SQLiteStatement overload does, but against greenDAO's
        // DatabaseStatement wrapper. The two overloads must stay in step field by field and index
        // by index, or rows would differ depending on which statement type wrote them.
        stmt.clearBindings();
 
        String callId = entity.getCallId();
        if (callId != null) {
            stmt.bindString(1, callId);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String phoneNumber = entity.getPhoneNumber();
        if (phoneNumber != null) {
            stmt.bindString(3, phoneNumber);
        }
 
        String subscriberType = entity.getSubscriberType();
        if (subscriberType != null) {
            stmt.bindString(4, subscriberType);
        }
 
        String dialedNumber = entity.getDialedNumber();
        if (dialedNumber != null) {
            stmt.bindString(5, dialedNumber);
        }
 
        String calledNumber = entity.getCalledNumber();
        if (calledNumber != null) {
            stmt.bindString(6, calledNumber);
        }
 
        String calledDirectoryName = entity.getCalledDirectoryName();
        if (calledDirectoryName != null) {
            stmt.bindString(7, calledDirectoryName);
        }
 
        String calledGroupId = entity.getCalledGroupId();
        if (calledGroupId != null) {
            stmt.bindString(8, calledGroupId);
        }
 
        String connectedNumber = entity.getConnectedNumber();
        if (connectedNumber != null) {
            stmt.bindString(9, connectedNumber);
        }
 
        String connectedName = entity.getConnectedName();
        if (connectedName != null) {
            stmt.bindString(10, connectedName);
        }
 
        String basicCallType = entity.getBasicCallType();
        if (basicCallType != null) {
            stmt.bindString(11, basicCallType);
        }
 
        Long time = entity.getTime();
        if (time != null) {
            stmt.bindLong(12, time);
        }
 
        Long startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(13, startTime);
        }
 
        Long answerTime = entity.getAnswerTime();
        if (answerTime != null) {
            stmt.bindLong(14, answerTime);
        }
 
        Long releaseTime = entity.getReleaseTime();
        if (releaseTime != null) {
            stmt.bindLong(15, releaseTime);
        }
 
        String securityClassification = entity.getSecurityClassification();
        if (securityClassification != null) {
            stmt.bindString(16, securityClassification);
        }
 
        String redirectingNumber = entity.getRedirectingNumber();
        if (redirectingNumber != null) {
            stmt.bindString(17, redirectingNumber);
        }
 
        String redirectingName = entity.getRedirectingName();
        if (redirectingName != null) {
            stmt.bindString(18, redirectingName);
        }
 
        String redirectingReason = entity.getRedirectingReason();
        if (redirectingReason != null) {
            stmt.bindString(19, redirectingReason);
        }
 
        Integer callType = entity.getCallType();
        if (callType != null) {
            stmt.bindLong(20, callType);
        }
 
        Boolean enhanced = entity.getEnhanced();
        if (enhanced != null) {
            // Same 1/0 encoding as the other overload, so rows written through either one read
            // back alike.
            stmt.bindLong(21, enhanced ? 1L: 0L);
        }
    }

    /**
     * The entity type has no key, so there is nothing to return; a Void result can only be null.
     */
    @Override
    public Void getKey(CallLogEntry entity) {
        return null;
    }

    /**
     * Returns false for every entity, telling the base class that no entity of this table carries
     * a key.
     */
    @Override
    public boolean hasKey(CallLogEntry entity) {
        return false;
    }

    /** @inheritdoc */
    @Override    
    public CallLogEntry readEntity(Cursor cursor, int offset) {
        // offset is the cursor index of callId's column, 0 for a plain SELECT of this table; later
        // fields follow in ordinal order. With offset 5, callId comes from cursor column 5 and
        // enhanced from column 25. Each column is checked with isNull first, because getLong and
        // getInt would turn SQL NULL into 0 and so lose the difference between absent and zero.
        CallLogEntry entity = new CallLogEntry(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // callId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // phoneNumber
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // subscriberType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // dialedNumber
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // calledNumber
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // calledDirectoryName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // calledGroupId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // connectedNumber
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // connectedName
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // basicCallType
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // time
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12), // startTime
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // answerTime
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // releaseTime
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // securityClassification
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // redirectingNumber
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // redirectingName
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // redirectingReason
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // callType
            cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0 // enhanced
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CallLogEntry entity, int offset) {
        // Refills an existing entity in place from the same column layout. Every setter is called,
        // so a NULL column overwrites whatever the entity held with null rather than leaving the
        // old value.
        entity.setCallId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPhoneNumber(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubscriberType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDialedNumber(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCalledNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCalledDirectoryName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCalledGroupId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setConnectedNumber(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setConnectedName(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setBasicCallType(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setStartTime(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
        entity.setAnswerTime(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setReleaseTime(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setSecurityClassification(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setRedirectingNumber(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setRedirectingName(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setRedirectingReason(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setCallType(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        // getShort reads the 0 or 1 written by bindValues; comparing with 0 means any non-zero
        // value, such as 2, reads as true.
        entity.setEnhanced(cursor.isNull(offset + 20) ? null : cursor.getShort(offset + 20) != 0);
     }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column, so there is no key to read at any offset.
        return null;
    }

    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(CallLogEntry entity, long rowId) {
        // The rowId SQLite assigned on insert is ignored; with no key field, the entity keeps
        // nothing from the insert.
        return null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // The entity has a setter for every field, as the in-place readEntity above shows, so its
        // values can be changed after it is created.
        return true;
    }

}
