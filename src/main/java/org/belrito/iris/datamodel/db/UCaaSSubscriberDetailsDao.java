/*
 * Stores ContactInfo objects, one per subscriber, in an eleven-column text table keyed by USER_ID
 * through greenDAO. createTable builds the table, and upgradeTable brings an older table up to the
 * column list declared in Properties. Writing goes through the bindValues variants, which fill
 * statement parameters 1 to 11 in ordinal order. Reading goes through readEntity, which takes the
 * same columns from cursor positions offset to offset+10. Entities attached through this DAO
 * receive the session it was built with.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.log.Logger2;

/**
 * DAO for table "UCAAS_SUBSCRIBER_DETAILS" (UCaaS subscriber details, entity ContactInfo).
 */
public class UCaaSSubscriberDetailsDao extends org.greenrobot.greendao.AbstractDao<ContactInfo, String> {

    public static final String TABLENAME = "UCAAS_SUBSCRIBER_DETAILS";

    /**
     * Properties of entity ContactInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * True here marks USER_ID as the primary key; the ordinals 0 to 10 must match the CREATE
         * TABLE order, the bind parameter positions minus one and the cursor offsets.
         */
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(0, String.class, "userId", true, "USER_ID");
        public final static org.greenrobot.greendao.Property ImpId = new org.greenrobot.greendao.Property(1, String.class, "impId", false, "IMP_ID");
        public final static org.greenrobot.greendao.Property ActivationType = new org.greenrobot.greendao.Property(2, String.class, "activationType", false, "ACTIVATION_TYPE");
        public final static org.greenrobot.greendao.Property Status = new org.greenrobot.greendao.Property(3, String.class, "status", false, "STATUS");
        public final static org.greenrobot.greendao.Property RoomName = new org.greenrobot.greendao.Property(4, String.class, "roomName", false, "ROOM_NAME");
        public final static org.greenrobot.greendao.Property ConferenceId = new org.greenrobot.greendao.Property(5, String.class, "conferenceId", false, "CONFERENCE_ID");
        public final static org.greenrobot.greendao.Property JoinUrl = new org.greenrobot.greendao.Property(6, String.class, "joinUrl", false, "JOIN_URL");
        public final static org.greenrobot.greendao.Property OwnerJid = new org.greenrobot.greendao.Property(7, String.class, "ownerJid", false, "OWNER_JID");
        public final static org.greenrobot.greendao.Property MucRoomJid = new org.greenrobot.greendao.Property(8, String.class, "mucRoomJid", false, "MUC_ROOM_JID");
        public final static org.greenrobot.greendao.Property CiId = new org.greenrobot.greendao.Property(9, String.class, "ciId", false, "CI_ID");
        public final static org.greenrobot.greendao.Property CiEmail = new org.greenrobot.greendao.Property(10, String.class, "ciEmail", false, "CI_EMAIL");
    }

    /**
     * Kept because attachEntity hands it to every entity attached through this DAO.
     */
    private DaoSession daoSession;

    public UCaaSSubscriberDetailsDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // Example: createTable(db, true) issues CREATE TABLE IF NOT EXISTS, so a second call on
        // the same database is harmless; with false the statement fails when the table is already
        // there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"UCAAS_SUBSCRIBER_DETAILS\" (" +
                "\"USER_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: userId
                "\"IMP_ID\" TEXT," + // 1: impId
                "\"ACTIVATION_TYPE\" TEXT," + // 2: activationType
                "\"STATUS\" TEXT," + // 3: status
                "\"ROOM_NAME\" TEXT," + // 4: roomName
                "\"CONFERENCE_ID\" TEXT," + // 5: conferenceId
                "\"JOIN_URL\" TEXT," + // 6: joinUrl
                "\"OWNER_JID\" TEXT," + // 7: ownerJid
                "\"MUC_ROOM_JID\" TEXT," + // 8: mucRoomJid
                "\"CI_ID\" TEXT," + // 9: ciId
                "\"CI_EMAIL\" TEXT );"); // 10: ciEmail
    }

    /** Adds the columns that the table of an older schema version lacks. */
    public static void upgradeTable(org.greenrobot.greendao.database.Database db, int oldVersion) {
        // Logs the version being upgraded from; the upgrade itself is left to
        // DaoMaster.addMissingColumns, which receives this table's name and the Properties class
        // as the column list.
        Logger2.info("UCaaSSubscriberDetailsDao", "Upgrading " + TABLENAME + " from schema version " + oldVersion);
        DaoMaster.addMissingColumns(db, TABLENAME, Properties.class);
    }

    /** @inheritdoc */
    @Override
    protected final void attachEntity(ContactInfo entity) {
        // The base attach runs first, and then the entity receives the session that was passed to
        // the constructor.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactInfo entity) {
        // Bindings of the previous entity are cleared first, and a null field is then left unbound
        // and written as NULL. A null userId therefore leaves parameter 1 unbound, which the NOT
        // NULL primary key rejects on insert.
        stmt.clearBindings();
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(1, userId);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(2, impId);
        }
 
        String activationType = entity.getActivationType();
        if (activationType != null) {
            stmt.bindString(3, activationType);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }
 
        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(5, roomName);
        }
 
        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(6, conferenceId);
        }
 
        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }
 
        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(8, ownerJid);
        }
 
        String mucRoomJid = entity.getMucRoomJid();
        if (mucRoomJid != null) {
            stmt.bindString(9, mucRoomJid);
        }
 
        String ciId = entity.getCiId();
        if (ciId != null) {
            stmt.bindString(10, ciId);
        }
 
        // Parameter 11 is the last column, so a new column needs a new Property, a CREATE TABLE
        // entry, a bind in both bindValues variants and a read in both readEntity variants.
        String ciEmail = entity.getCiEmail();
        if (ciEmail != null) {
            stmt.bindString(11, ciEmail);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactInfo entity) {
        // Same binding as the SQLiteStatement variant, for greenDAO's database abstraction; both
        // variants must list the columns in the same order.
        stmt.clearBindings();
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(1, userId);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(2, impId);
        }
 
        String activationType = entity.getActivationType();
        if (activationType != null) {
            stmt.bindString(3, activationType);
        }
 
        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(4, status);
        }
 
        String roomName = entity.getRoomName();
        if (roomName != null) {
            stmt.bindString(5, roomName);
        }
 
        String conferenceId = entity.getConferenceId();
        if (conferenceId != null) {
            stmt.bindString(6, conferenceId);
        }
 
        String joinUrl = entity.getJoinUrl();
        if (joinUrl != null) {
            stmt.bindString(7, joinUrl);
        }
 
        String ownerJid = entity.getOwnerJid();
        if (ownerJid != null) {
            stmt.bindString(8, ownerJid);
        }
 
        String mucRoomJid = entity.getMucRoomJid();
        if (mucRoomJid != null) {
            stmt.bindString(9, mucRoomJid);
        }
 
        String ciId = entity.getCiId();
        if (ciId != null) {
            stmt.bindString(10, ciId);
        }
 
        String ciEmail = entity.getCiEmail();
        if (ciEmail != null) {
            stmt.bindString(11, ciEmail);
        }
    }

    @Override
    public String getKey(ContactInfo entity) {
        // The key is the userId itself, so a null entity and an entity without a user id both give
        // null.
        if(entity != null) {
            return entity.getUserId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactInfo entity) {
        // An entity counts as keyed as soon as its user id is set, whether or not its row exists
        // yet.
        return entity.getUserId() != null;
    }

    /** @inheritdoc */
    @Override    
    public ContactInfo readEntity(Cursor cursor, int offset) {
        // Each column comes from offset plus its ordinal, and a SQL NULL stays null rather than
        // becoming an empty string; with offset 0, column 10 gives ciEmail.
        ContactInfo entity = new ContactInfo(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // impId
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // activationType
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // status
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // roomName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // conferenceId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // joinUrl
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // ownerJid
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // mucRoomJid
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // ciId
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10) // ciEmail
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactInfo entity, int offset) {
        // Refills an existing entity in place with the same mapping as the constructor variant,
        // overwriting every field, including fields that are NULL in the row.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setImpId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActivationType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setRoomName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setConferenceId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setJoinUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setOwnerJid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMucRoomJid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCiId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCiEmail(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the USER_ID column, so the key of a row is known without building the entity.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactInfo entity, long rowId) {
        // The key is the text user id already held by the entity, so the SQLite row id of the
        // insert is not used.
        return entity.getUserId();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
