/*
 * Maps Contact2 objects to and from rows of the CONTACT table for greenDAO. createTable lays out
 * eleven columns in the order of the Properties ordinals. bindValues writes an entity's fields
 * into a statement in that order, and the two readEntity methods read them back from a cursor by
 * the same positions. The key is the string CONTACT_ID column, so getKey, readKey and
 * updateKeyAfterInsert all return the contact id, not SQLite's row id. findByPrivateId adds one
 * cached, parameterised lookup on PRIVATE_ID, and loaded entities receive the DaoSession given to
 * the constructor. A change to a column has to be made alike in Properties, createTable, both
 * bindValues and both readEntity methods.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import app.log.Logger2;

/**
 * DAO for table "CONTACT" (the user's contacts, entity Contact2).
 */
public class ContactDao extends org.greenrobot.greendao.AbstractDao<Contact2, String> {

    public static final String TABLENAME = "CONTACT";

    /**
     * Properties of entity Contact2.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in createTable and in the cursor that
         * readEntity reads; bindValues binds it at that position plus one. Only ContactId is
         * marked as the primary key (the true flag).
         */
        public final static org.greenrobot.greendao.Property Firstname = new org.greenrobot.greendao.Property(0, String.class, "firstname", false, "FIRSTNAME");
        public final static org.greenrobot.greendao.Property Lastname = new org.greenrobot.greendao.Property(1, String.class, "lastname", false, "LASTNAME");
        public final static org.greenrobot.greendao.Property LastUpdateStamp = new org.greenrobot.greendao.Property(2, String.class, "lastUpdateStamp", false, "LAST_UPDATE_STAMP");
        public final static org.greenrobot.greendao.Property ImpId = new org.greenrobot.greendao.Property(3, String.class, "impId", false, "IMP_ID");
        public final static org.greenrobot.greendao.Property EmailId = new org.greenrobot.greendao.Property(4, String.class, "emailId", false, "EMAIL_ID");
        public final static org.greenrobot.greendao.Property PrimaryNumber = new org.greenrobot.greendao.Property(5, String.class, "primaryNumber", false, "PRIMARY_NUMBER");
        public final static org.greenrobot.greendao.Property DisplayName = new org.greenrobot.greendao.Property(6, String.class, "displayName", false, "DISPLAY_NAME");
        public final static org.greenrobot.greendao.Property ContactId = new org.greenrobot.greendao.Property(7, String.class, "contactId", true, "CONTACT_ID");
        public final static org.greenrobot.greendao.Property PrivateId = new org.greenrobot.greendao.Property(8, String.class, "privateId", false, "PRIVATE_ID");
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(9, String.class, "userId", false, "USER_ID");
        /**
         * Declared as Integer, but the column is INTEGER NOT NULL: bindValues binds it without a
         * null check and readEntity reads it with getInt, never as null.
         */
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(10, Integer.class, "type", false, "TYPE");
    }

    /**
     * Held only to hand to each entity in attachEntity.
     */
    private DaoSession daoSession;

    /**
     * Lazily built template for findByPrivateId, shared by all threads and created under the lock
     * on this DAO.
     */
    private org.greenrobot.greendao.query.Query<Contact2> privateIdQuery;

    public ContactDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS "CONTACT" (...), so
        // running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is a TEXT primary key, so SQLite's rowid is not the entity key; TYPE is NOT
        // NULL, so every row must carry a type.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT\" (" +
                "\"FIRSTNAME\" TEXT," + // 0: firstname
                "\"LASTNAME\" TEXT," + // 1: lastname
                "\"LAST_UPDATE_STAMP\" TEXT," + // 2: lastUpdateStamp
                "\"IMP_ID\" TEXT," + // 3: impId
                "\"EMAIL_ID\" TEXT," + // 4: emailId
                "\"PRIMARY_NUMBER\" TEXT," + // 5: primaryNumber
                "\"DISPLAY_NAME\" TEXT," + // 6: displayName
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 7: contactId
                "\"PRIVATE_ID\" TEXT," + // 8: privateId
                "\"USER_ID\" TEXT," + // 9: userId
                "\"TYPE\" INTEGER NOT NULL );"); // 10: type
    }

    /** Adds the columns that the table of an older schema version lacks. */
    public static void upgrade(org.greenrobot.greendao.database.Database db, int oldVersion) {
        Logger2.info("ContactDao", "Upgrading " + TABLENAME + " from schema version " + oldVersion);
        // The Properties class is handed over as the description of the columns this table is
        // expected to have.
        DaoMaster.addMissingColumns(db, TABLENAME, Properties.class);
    }

    /** Finds the contact with the given private id (the first one, if several share it). */
    public Contact2 findByPrivateId(String privateId) {
        // The lock covers only the one-time build, so two threads cannot both build and assign the
        // template; the query itself runs outside the lock.
        synchronized (this) {
            if (privateIdQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<Contact2> queryBuilder = queryBuilder();
                // eq(null) only reserves the query's single parameter slot; the real value is set
                // at index 0 on each call below.
                queryBuilder.where(Properties.PrivateId.eq(null));
                privateIdQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance of the template, so setting the
        // parameter here does not disturb another thread running the same lookup.
        org.greenrobot.greendao.query.Query<Contact2> query = privateIdQuery.forCurrentThread();
        query.setParameter(0, privateId);
        // No ordering is given, so when several contacts share a private id, SQLite decides which
        // comes first; an empty result gives null.
        List<Contact2> contacts = query.list();
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    /** @inheritdoc */
    @Override
    protected final void attachEntity(Contact2 entity) {
        // The base class handles the entity first, then the entity is given this DAO's session.
        super.attachEntity(entity);
        entity.attach(daoSession);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Contact2 entity) {
        // The same statement is reused across entities, so the bindings are cleared first; a null
        // field is then left unbound and stored as NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            // Binding indexes are 1-based: the property with ordinal n goes to index n + 1. For
            // example, firstname (ordinal 0) goes to 1 and contactId (ordinal 7) to 8.
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(8, contactId);
        }
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }
        // TYPE is bound with no null check, matching its NOT NULL column.
        stmt.bindLong(11, entity.getType());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Contact2 entity) {
        // Same binding as the SQLiteStatement overload above, for greenDAO's DatabaseStatement;
        // the two must bind identically.
        stmt.clearBindings();
 
        String firstname = entity.getFirstname();
        if (firstname != null) {
            stmt.bindString(1, firstname);
        }
 
        String lastname = entity.getLastname();
        if (lastname != null) {
            stmt.bindString(2, lastname);
        }
 
        String lastUpdateStamp = entity.getLastUpdateStamp();
        if (lastUpdateStamp != null) {
            stmt.bindString(3, lastUpdateStamp);
        }
 
        String impId = entity.getImpId();
        if (impId != null) {
            stmt.bindString(4, impId);
        }
 
        String emailId = entity.getEmailId();
        if (emailId != null) {
            stmt.bindString(5, emailId);
        }
 
        String primaryNumber = entity.getPrimaryNumber();
        if (primaryNumber != null) {
            stmt.bindString(6, primaryNumber);
        }
 
        String displayName = entity.getDisplayName();
        if (displayName != null) {
            stmt.bindString(7, displayName);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(8, contactId);
        }
 
        String privateId = entity.getPrivateId();
        if (privateId != null) {
            stmt.bindString(9, privateId);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(10, userId);
        }
        stmt.bindLong(11, entity.getType());
    }

    @Override
    public String getKey(Contact2 entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Contact2 entity) {
        // A contact whose id is null counts as having no key.
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    public Contact2 readEntity(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, so table column i is read
        // at offset + i; isNull turns a NULL text column into null.
        Contact2 entity = new Contact2(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // firstname
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // lastname
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // lastUpdateStamp
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // impId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // emailId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // primaryNumber
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // displayName
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // privateId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // userId
            cursor.getInt(offset + 10) // type
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Contact2 entity, int offset) {
        // Refills an existing entity in place, reading the same positions as the constructor form
        // above.
        entity.setFirstname(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLastname(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLastUpdateStamp(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImpId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmailId(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPrimaryNumber(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDisplayName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setPrivateId(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUserId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // Read with getInt and no null check, because the column is NOT NULL.
        entity.setType(cursor.getInt(offset + 10));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Position 7 is CONTACT_ID, so the key can be read without building the whole entity.
        return cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Contact2 entity, long rowId) {
        // The key is the contact id the entity already holds, so the rowId SQLite returns for the
        // insert is ignored.
        return entity.getContactId();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update stored rows of this entity and refill existing
        // objects from the cursor.
        return true;
    }

}
