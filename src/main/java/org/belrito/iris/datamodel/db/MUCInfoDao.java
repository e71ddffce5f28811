/*
 * Stores chat-room information records (MUCInfo) in a 19-column SQLite table through greenDAO.
 * Rows are keyed by the text column PN_ID, not by a row id. createTable builds the full table, and
 * addColumns appends the last four columns to an existing table. The bindValues overloads write
 * entity fields by position, and the readEntity overloads read them back. getKey, hasKey, readKey
 * and updateKeyAfterInsert all work from pnId. Property ordinal i, SQL column i, bind index i + 1
 * and cursor position offset + i must stay in step across every method here.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteStatement;

import app.log.Logger2;
import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

/** 
 * DAO for table "MUCInfo".
*/
public class MUCInfoDao extends AbstractDao<MUCInfo, String> {

    /**
     * Must match the quoted table name used in createTable and addColumns.
     */
    public static final String TABLENAME = "MUCInfo";

    /**
     * Properties of entity MUCInfo.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's position in createTable, its bindValues index minus one,
         * and its readEntity offset.
         */
        public final static Property RoomJid = new Property(0, String.class, "roomJid", false, "ROOM_JID");
        public final static Property MucInfoType = new Property(1, Integer.class, "mucInfoType", false, "MUC_INFO_TYPE");
        public final static Property ParticipantNick = new Property(2, String.class, "participantNick", false, "PARTICIPANT_NICK");
        public final static Property FirstName = new Property(3, String.class, "firstName", false, "FIRST_NAME");
        public final static Property LastName = new Property(4, String.class, "lastName", false, "LAST_NAME");
        public final static Property Role = new Property(5, String.class, "role", false, "ROLE");
        public final static Property PhoneId = new Property(6, String.class, "phoneId", false, "PHONE_ID");
        public final static Property Action = new Property(7, String.class, "action", false, "ACTION");
        /**
         * PnId is the only property flagged as primary key, so greenDAO identifies MUCInfo
         * entities by this string.
         */
        public final static Property PnId = new Property(8, String.class, "pnId", true, "PN_ID");
        public final static Property GuestJID = new Property(9, String.class, "guestJID", false, "GUEST_JID");
        public final static Property Timeout = new Property(10, Long.class, "timeout", false, "TIMEOUT");
        public final static Property IqId = new Property(11, String.class, "iqId", false, "IQ_ID");
        public final static Property InviterJid = new Property(12, String.class, "inviterJid", false, "INVITER_JID");
        /**
         * The property and column are named "participants", while the MUCInfo constructor argument
         * at this position is "participant"; both refer to ordinal 13.
         */
        public final static Property Participants = new Property(13, String.class, "participants", false, "PARTICIPANTS");
        /**
         * Read back as a Long, and MUCInfo.getTimeStamp returns it as the record's time.
         */
        public final static Property CreatedTs = new Property(14, Long.class, "createdTs", false, "CREATED_TS");
        public final static Property Status = new Property(15, String.class, "status", false, "STATUS");
        /**
         * Stored as a nullable INTEGER, but both readEntity overloads turn NULL into 0 for this
         * column.
         */
        public final static Property ErrorCode = new Property(16, Integer.class, "errorCode", false, "ERROR_CODE");
        public final static Property ErrorType = new Property(17, String.class, "errorType", false, "ERROR_TYPE");
        public final static Property MucKey = new Property(18, String.class, "mucKey", false, "MUC_KEY");
    }


    public MUCInfoDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; without it, creating a table that
        // already exists throws.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // PN_ID is TEXT PRIMARY KEY NOT NULL. Unlike an INTEGER PRIMARY KEY, it is not an alias
        // for the row id, so SQLite never fills it in, and the caller must supply it on every
        // insert.
        db.execSQL("CREATE TABLE " + constraint + "\"MUCInfo\" (" + //
                "\"ROOM_JID\" TEXT," + // 0: roomJid
                "\"MUC_INFO_TYPE\" INTEGER," + // 1: mucInfoType
                "\"PARTICIPANT_NICK\" TEXT," + // 2: participantNick
                "\"FIRST_NAME\" TEXT," + // 3: firstName
                "\"LAST_NAME\" TEXT," + // 4: lastName
                "\"ROLE\" TEXT," + // 5: role
                "\"PHONE_ID\" TEXT," + // 6: phoneId
                "\"ACTION\" TEXT," + // 7: action
                "\"PN_ID\" TEXT PRIMARY KEY NOT NULL ," + // 8: pnId
                "\"GUEST_JID\" TEXT," + // 9: guestJID
                "\"TIMEOUT\" INTEGER," + // 10: timeout
                "\"IQ_ID\" TEXT," + // 11: iqId
                "\"INVITER_JID\" TEXT," + // 12: inviterJid
                "\"PARTICIPANTS\" TEXT," + // 13: participants
                "\"CREATED_TS\" INTEGER," + // 14: createdTs
                "\"STATUS\" TEXT," + // 15: status
                "\"ERROR_CODE\" INTEGER," + // 16: errorCode
                "\"ERROR_TYPE\" TEXT," + // 17: errorType
                "\"MUC_KEY\" TEXT);"); // 18: mucKey
    }

    /**
     * Appends STATUS, ERROR_CODE, ERROR_TYPE and MUC_KEY to an existing MUCInfo table. ALTER TABLE
     * ADD COLUMN places them after the first fifteen columns, so they land at positions 15 to 18,
     * matching createTable and the bind and cursor indexes.
     */
    public static void addColumns(org.greenrobot.greendao.database.Database db){
        // All four ALTER statements share one try block. An SQLException from any of them, such as
        // a duplicate column name, is logged, and the statements after it are not run.
        try {
            db.execSQL("ALTER TABLE \"MUCInfo\" " + "ADD" + " COLUMN \"STATUS\" TEXT;");
            db.execSQL("ALTER TABLE \"MUCInfo\" " + "ADD" + " COLUMN \"ERROR_CODE\" INTEGER;");
            db.execSQL("ALTER TABLE \"MUCInfo\" " + "ADD" + " COLUMN \"ERROR_TYPE\" TEXT;");
            db.execSQL("ALTER TABLE \"MUCInfo\" " + "ADD" + " COLUMN \"MUC_KEY\" TEXT;");
        } catch (SQLException ex) {
            Logger2.error("MucInfoDao", "Error while alter table", ex);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, MUCInfo entity) {
        // clearBindings resets all 19 parameters to NULL, so a field left null is written as NULL.
        // Because PN_ID is NOT NULL, an entity whose pnId is null cannot be inserted.
        stmt.clearBindings();
 
        String roomJid = entity.getRoomJid();
        if (roomJid != null) {
            stmt.bindString(1, roomJid);
        }
 
        Integer mucInfoType = entity.getMucInfoType();
        if (mucInfoType != null) {
            // The Integer is unboxed and widened to long, since SQLite stores INTEGER columns as
            // 64-bit values.
            stmt.bindLong(2, mucInfoType);
        }
 
        String participantNick = entity.getParticipantNick();
        if (participantNick != null) {
            stmt.bindString(3, participantNick);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
 
        String phoneId = entity.getPhoneId();
        if (phoneId != null) {
            stmt.bindString(7, phoneId);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String pnId = entity.getPnId();
        if (pnId != null) {
            // pnId is bound at index 9 because it is property ordinal 8. The key is bound in its
            // column position like any other field, not first.
            stmt.bindString(9, pnId);
        }
 
        String guestJID = entity.getGuestJID();
        if (guestJID != null) {
            stmt.bindString(10, guestJID);
        }
 
        Long timeout = entity.getTimeout();
        if (timeout != null) {
            // Long fields such as timeout and createdTs are bound directly as 64-bit integers.
            stmt.bindLong(11, timeout);
        }
 
        String iqId = entity.getIqId();
        if (iqId != null) {
            stmt.bindString(12, iqId);
        }
 
        String inviterJid = entity.getInviterJid();
        if (inviterJid != null) {
            stmt.bindString(13, inviterJid);
        }
 
        String participants = entity.getParticipants();
        if (participants != null) {
            stmt.bindString(14, participants);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(15, createdTs);
        }
        
        String status = entity.getStatus();
        if (status != null) {
            // Indexes 16 to 19 fill the four columns that addColumns appends. On a table where
            // those ALTER statements did not all run, the statement text would name columns that
            // do not exist.
            stmt.bindString(16, status);
        }

        Integer errorCode = entity.getErrorCode();
        if (errorCode != null) {
            stmt.bindLong(17, errorCode);
        }

        String errorType = entity.getErrorType();
        if (errorType != null) {
            stmt.bindString(18, errorType);
        }

        String mucKey = entity.getMucKey();
        if (mucKey != null) {
            stmt.bindString(19, mucKey);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MUCInfo entity) {
        // Same 19 bindings as the SQLiteStatement overload, written against greenDAO's
        // DatabaseStatement wrapper. A change to one overload must be made to the other.
        stmt.clearBindings();
 
        String roomJid = entity.getRoomJid();
        if (roomJid != null) {
            stmt.bindString(1, roomJid);
        }
 
        Integer mucInfoType = entity.getMucInfoType();
        if (mucInfoType != null) {
            stmt.bindLong(2, mucInfoType);
        }
 
        String participantNick = entity.getParticipantNick();
        if (participantNick != null) {
            stmt.bindString(3, participantNick);
        }
 
        String firstName = entity.getFirstName();
        if (firstName != null) {
            stmt.bindString(4, firstName);
        }
 
        String lastName = entity.getLastName();
        if (lastName != null) {
            stmt.bindString(5, lastName);
        }
 
        String role = entity.getRole();
        if (role != null) {
            stmt.bindString(6, role);
        }
 
        String phoneId = entity.getPhoneId();
        if (phoneId != null) {
            stmt.bindString(7, phoneId);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(8, action);
        }
 
        String pnId = entity.getPnId();
        if (pnId != null) {
            stmt.bindString(9, pnId);
        }
 
        String guestJID = entity.getGuestJID();
        if (guestJID != null) {
            stmt.bindString(10, guestJID);
        }
 
        Long timeout = entity.getTimeout();
        if (timeout != null) {
            stmt.bindLong(11, timeout);
        }
 
        String iqId = entity.getIqId();
        if (iqId != null) {
            stmt.bindString(12, iqId);
        }
 
        String inviterJid = entity.getInviterJid();
        if (inviterJid != null) {
            stmt.bindString(13, inviterJid);
        }
 
        String participants = entity.getParticipants();
        if (participants != null) {
            stmt.bindString(14, participants);
        }
 
        Long createdTs = entity.getCreatedTs();
        if (createdTs != null) {
            stmt.bindLong(15, createdTs);
        }
        
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(16, status);
        }

        Integer errorCode = entity.getErrorCode();
        if (errorCode != null) {
            stmt.bindLong(17, errorCode);
        }

        String errorType = entity.getErrorType();
        if (errorType != null) {
            stmt.bindString(18, errorType);
        }
        String mucKey = entity.getMucKey();
        if (mucKey != null) {
            stmt.bindString(19, mucKey);
        }
    }

    @Override
    public String getKey(MUCInfo entity) {
        // The key is the entity's pnId. A null entity, or one with no pnId, yields null.
        if(entity != null) {
            return entity.getPnId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(MUCInfo entity) {
        // True when pnId is set. This key is never assigned by the database, so hasKey depends
        // entirely on what the caller put in the entity.
        return entity.getPnId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run update and refresh for this entity type.
        return true;
    }
    
    @Override
    public MUCInfo readEntity(Cursor cursor, int offset) {
        // Reads the 19 columns in createTable order, starting at offset. With offset 0, for
        // example, pnId comes from cursor column 8 and mucKey from column 18. A NULL column gives
        // a null field, except errorCode: the constructor takes an int there, so NULL becomes 0.
        MUCInfo entity = new MUCInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // roomJid
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // mucInfoType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // participantNick
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // firstName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // lastName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // role
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // phoneId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // action
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // pnId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // guestJID
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // timeout
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // iqId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // inviterJid
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // participants
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // createdTs
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // status
            cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16), // errorCode
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // errorType
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18) // mucKey
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, MUCInfo entity, int offset) {
        // Overwrites every field of the given entity in place, using the same positions and NULL
        // handling as the constructor-based readEntity.
        entity.setRoomJid(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setMucInfoType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setParticipantNick(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFirstName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLastName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setRole(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPhoneId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAction(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPnId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGuestJID(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setTimeout(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setIqId(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setInviterJid(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setParticipants(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCreatedTs(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        entity.setStatus(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        // As in the other readEntity, a NULL ERROR_CODE is set as 0, so after a read a stored NULL
        // and a stored 0 look the same.
        entity.setErrorCode(cursor.isNull(offset + 16) ? 0 : cursor.getInt(offset + 16));
        entity.setErrorType(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setMucKey(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
     }
    
    @Override
    protected final String updateKeyAfterInsert(MUCInfo entity, long rowId) {
        // The rowId from SQLite is ignored, and the entity is not modified. The key returned is
        // the pnId the entity already carried into the insert.
        return entity.getPnId();
    }
    
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column, which sits at offset + 8. In a table keyed by row id, such as
        // LocationDao's, the key would be at offset itself.
        return cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
    }

}
