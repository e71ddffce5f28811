/*
 * Maps contacts' postal addresses to and from the CONTACT_ADDRESS table for greenDAO, keyed by the
 * contact id. The Property ordinals, createTable's column order, the 1-based bind indexes and the
 * readEntity and readKey offsets must all agree, so a new column touches each of them. CONTACT_ID
 * is the primary key, so the table holds at most one address per contact. STATE is last in every
 * list because addStateColumn appends it to older tables, and an appended column lands at the end.
 * New and upgraded databases therefore have the same column positions.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import app.log.Logger2;

/**
 * DAO for table "CONTACT_ADDRESS" (postal addresses of the user's contacts, entity ContactAddress).
 */
public class ContactAddressDao extends org.greenrobot.greendao.AbstractDao<ContactAddress, String> {

    public static final String TABLENAME = "CONTACT_ADDRESS";

    /**
     * Properties of entity ContactAddress.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static org.greenrobot.greendao.Property City = new org.greenrobot.greendao.Property(0, String.class, "city", false, "CITY");
        public final static org.greenrobot.greendao.Property Country = new org.greenrobot.greendao.Property(1, String.class, "country", false, "COUNTRY");
        public final static org.greenrobot.greendao.Property PostalCode = new org.greenrobot.greendao.Property(2, String.class, "postalCode", false, "POSTAL_CODE");
        public final static org.greenrobot.greendao.Property Region = new org.greenrobot.greendao.Property(3, String.class, "region", false, "REGION");
        public final static org.greenrobot.greendao.Property Source = new org.greenrobot.greendao.Property(4, Integer.class, "source", false, "SOURCE");
        public final static org.greenrobot.greendao.Property Street1 = new org.greenrobot.greendao.Property(5, String.class, "street1", false, "STREET1");
        public final static org.greenrobot.greendao.Property Street2 = new org.greenrobot.greendao.Property(6, String.class, "street2", false, "STREET2");
        /**
         * The true flag marks contactId as the primary key; its ordinal 7 is the cursor offset
         * readKey reads.
         */
        public final static org.greenrobot.greendao.Property ContactId = new org.greenrobot.greendao.Property(7, String.class, "contactId", true, "CONTACT_ID");
        public final static org.greenrobot.greendao.Property State = new org.greenrobot.greendao.Property(8, String.class, "state", false, "STATE");
    }

    public ContactAddressDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is NOT NULL, so inserting an entity whose contactId is null fails in SQLite,
        // and a second row with an existing contactId breaks the primary key.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_ADDRESS\" (" +
                "\"CITY\" TEXT," + // 0: city
                "\"COUNTRY\" TEXT," + // 1: country
                "\"POSTAL_CODE\" TEXT," + // 2: postalCode
                "\"REGION\" TEXT," + // 3: region
                "\"SOURCE\" INTEGER," + // 4: source
                "\"STREET1\" TEXT," + // 5: street1
                "\"STREET2\" TEXT," + // 6: street2
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL," + // 7: contactId
                "\"STATE\" TEXT );"); // 8: state
    }

    /** Adds the STATE column (schema version 10). */
    public static void addStateColumn(org.greenrobot.greendao.database.Database db) {
        // Any exception is caught and logged at debug level, such as SQLite's duplicate column
        // error on a table that createTable already built with STATE. Calling this on a table that
        // has the column leaves the table unchanged and raises nothing to the caller.
        try {
            db.execSQL("ALTER TABLE \"" + TABLENAME + "\" ADD COLUMN \"STATE\" TEXT;");
        } catch (Exception e) {
            Logger2.debug("ContactAddressDao", e.getMessage());
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactAddress entity) {
        // Cleared first so that a reused statement cannot carry a previous entity's value into a
        // field that is null here.
        stmt.clearBindings();
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }
 
        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }
 
        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
 
        // A null contactId is left unbound, which leaves NULL in place, and the NOT NULL
        // constraint then rejects the row.
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(8, contactId);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactAddress entity) {
        // Mirrors the SQLiteStatement overload index for index against greenDAO's
        // DatabaseStatement; both must change together.
        stmt.clearBindings();
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(1, city);
        }
 
        String country = entity.getCountry();
        if (country != null) {
            stmt.bindString(2, country);
        }
 
        String postalCode = entity.getPostalCode();
        if (postalCode != null) {
            stmt.bindString(3, postalCode);
        }
 
        String region = entity.getRegion();
        if (region != null) {
            stmt.bindString(4, region);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        String street1 = entity.getStreet1();
        if (street1 != null) {
            stmt.bindString(6, street1);
        }
 
        String street2 = entity.getStreet2();
        if (street2 != null) {
            stmt.bindString(7, street2);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(8, contactId);
        }
 
        String state = entity.getState();
        if (state != null) {
            stmt.bindString(9, state);
        }
    }

    /**
     * Null-safe: a null entity yields a null key rather than an exception.
     */
    @Override
    public String getKey(ContactAddress entity) {
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    /**
     * Unlike getKey, this reads entity directly, so callers must pass a non-null entity; an entity
     * whose contactId is null counts as having no key.
     */
    @Override
    public boolean hasKey(ContactAddress entity) {
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    public ContactAddress readEntity(Cursor cursor, int offset) {
        // offset is where city's column starts in the cursor; contactId is read at offset + 7, the
        // same place readKey uses.
        ContactAddress entity = new ContactAddress(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // city
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // country
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // postalCode
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // region
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // source
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // street1
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // street2
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // contactId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8) // state
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactAddress entity, int offset) {
        // Overwrites every field, so NULL columns clear the entity's old values.
        entity.setCity(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCountry(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPostalCode(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRegion(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStreet1(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStreet2(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContactId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setState(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Must match ContactId's ordinal 7; with offset 0 this is the eighth cursor column.
        return cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactAddress entity, long rowId) {
        // The key is the text contactId, not the SQLite rowid, so rowId is ignored and the
        // entity's own id is returned.
        return entity.getContactId();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // The entity has a setter for every field, which the in-place readEntity above relies on.
        return true;
    }

}
