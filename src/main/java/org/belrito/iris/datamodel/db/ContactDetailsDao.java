/*
 * Maps ContactDetail objects to and from rows of the CONTACT_DETAILS table for greenDAO, keyed by
 * the string CONTACT_ID column. The Properties ordinals fix the column positions. createTable
 * declares the columns in that order, both bindValues methods bind ordinal n at index n + 1, and
 * both readEntity methods read ordinal n at cursor offset + n. The one non-text field, enterprise,
 * is a nullable Boolean stored as an INTEGER of 1 or 0, or NULL when the value is null. Unlike
 * ContactDao, this DAO keeps no session reference and has no attachEntity override.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "CONTACT_DETAILS" (details of the user's contacts, entity ContactDetail).
 */
public class ContactDetailsDao extends org.greenrobot.greendao.AbstractDao<ContactDetail, String> {

    public static final String TABLENAME = "CONTACT_DETAILS";

    /**
     * Properties of entity ContactDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position in createTable and in the cursor. ContactId
         * (ordinal 9) comes last and is the only key, so key reads use position 9.
         */
        public final static org.greenrobot.greendao.Property Department = new org.greenrobot.greendao.Property(0, String.class, "department", false, "DEPARTMENT");
        public final static org.greenrobot.greendao.Property HiraganaFirstName = new org.greenrobot.greendao.Property(1, String.class, "hiraganaFirstName", false, "HIRAGANA_FIRST_NAME");
        public final static org.greenrobot.greendao.Property HiraganaLastName = new org.greenrobot.greendao.Property(2, String.class, "hiraganaLastName", false, "HIRAGANA_LAST_NAME");
        /**
         * A Boolean held in an INTEGER column; bindValues and readEntity convert between true,
         * false, null and 1, 0, NULL.
         */
        public final static org.greenrobot.greendao.Property Enterprise = new org.greenrobot.greendao.Property(3, Boolean.class, "enterprise", false, "ENTERPRISE");
        public final static org.greenrobot.greendao.Property Location = new org.greenrobot.greendao.Property(4, String.class, "location", false, "LOCATION");
        public final static org.greenrobot.greendao.Property SpEntId = new org.greenrobot.greendao.Property(5, String.class, "spEntId", false, "SP_ENT_ID");
        public final static org.greenrobot.greendao.Property Title = new org.greenrobot.greendao.Property(6, String.class, "title", false, "TITLE");
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(7, String.class, "userId", false, "USER_ID");
        public final static org.greenrobot.greendao.Property Web = new org.greenrobot.greendao.Property(8, String.class, "web", false, "WEB");
        public final static org.greenrobot.greendao.Property ContactId = new org.greenrobot.greendao.Property(9, String.class, "contactId", true, "CONTACT_ID");
    }

    public ContactDetailsDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class; nothing here keeps it.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement gains IF NOT EXISTS, so an existing table is left
        // alone instead of causing an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Every column except CONTACT_ID allows NULL, so any field other than the key may be
        // absent.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_DETAILS\" (" +
                "\"DEPARTMENT\" TEXT," + // 0: department
                "\"HIRAGANA_FIRST_NAME\" TEXT," + // 1: hiraganaFirstName
                "\"HIRAGANA_LAST_NAME\" TEXT," + // 2: hiraganaLastName
                "\"ENTERPRISE\" INTEGER," + // 3: enterprise
                "\"LOCATION\" TEXT," + // 4: location
                "\"SP_ENT_ID\" TEXT," + // 5: spEntId
                "\"TITLE\" TEXT," + // 6: title
                "\"USER_ID\" TEXT," + // 7: userId
                "\"WEB\" TEXT," + // 8: web
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL );"); // 9: contactId
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactDetail entity) {
        // The statement is reused, so clearing first makes each null field below go in as NULL
        // rather than a value left from the previous entity.
        stmt.clearBindings();
 
        String department = entity.getDepartment();
        if (department != null) {
            // Index is ordinal + 1: department (ordinal 0) binds at 1, web (ordinal 8) at 9.
            stmt.bindString(1, department);
        }
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(2, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(3, hiraganaLastName);
        }
 
        Boolean enterprise = entity.getEnterprise();
        if (enterprise != null) {
            // true binds 1 and false binds 0; null stays unbound and is stored as NULL, so all
            // three states survive a round trip.
            stmt.bindLong(4, enterprise ? 1L: 0L);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String spEntId = entity.getSpEntId();
        if (spEntId != null) {
            stmt.bindString(6, spEntId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(9, web);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            // The key is bound last, at index 10. A null contact id is left unbound, which the NOT
            // NULL primary key column refuses on insert.
            stmt.bindString(10, contactId);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactDetail entity) {
        // Same binding as the SQLiteStatement overload above, for greenDAO's DatabaseStatement;
        // the two must bind identically.
        stmt.clearBindings();
 
        String department = entity.getDepartment();
        if (department != null) {
            stmt.bindString(1, department);
        }
 
        String hiraganaFirstName = entity.getHiraganaFirstName();
        if (hiraganaFirstName != null) {
            stmt.bindString(2, hiraganaFirstName);
        }
 
        String hiraganaLastName = entity.getHiraganaLastName();
        if (hiraganaLastName != null) {
            stmt.bindString(3, hiraganaLastName);
        }
 
        Boolean enterprise = entity.getEnterprise();
        if (enterprise != null) {
            stmt.bindLong(4, enterprise ? 1L: 0L);
        }
 
        String location = entity.getLocation();
        if (location != null) {
            stmt.bindString(5, location);
        }
 
        String spEntId = entity.getSpEntId();
        if (spEntId != null) {
            stmt.bindString(6, spEntId);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(8, userId);
        }
 
        String web = entity.getWeb();
        if (web != null) {
            stmt.bindString(9, web);
        }
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(10, contactId);
        }
    }

    @Override
    public String getKey(ContactDetail entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(ContactDetail entity) {
        // A detail whose contact id is null counts as having no key.
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    public ContactDetail readEntity(Cursor cursor, int offset) {
        // Table column i is read at offset + i. enterprise is read with getShort, and any nonzero
        // value becomes true: 1 gives true, 0 gives false and NULL gives null.
        ContactDetail entity = new ContactDetail(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // department
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // hiraganaFirstName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // hiraganaLastName
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // enterprise
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // location
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // spEntId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // userId
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // web
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // contactId
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactDetail entity, int offset) {
        // Refills an existing entity in place from the same positions as the constructor form
        // above.
        entity.setDepartment(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setHiraganaFirstName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHiraganaLastName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Same nonzero-is-true mapping as in the constructor form, with NULL kept as null.
        entity.setEnterprise(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setLocation(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSpEntId(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setUserId(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setWeb(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setContactId(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Position 9 is CONTACT_ID, so the key can be read without building the whole entity.
        return cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(ContactDetail entity, long rowId) {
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
