/*
 * Maps ContactNumber entities to the CONTACT_NUMBER table through greenDAO's AbstractDao.
 * createTable defines nine columns, bindValues writes an entity into a statement by column
 * position, and readEntity rebuilds one from a cursor in the same order. Rows carry no primary
 * key, so the key methods all report none. Rows are fetched by contact id through a query that is
 * compiled once and then reused. The address is normalized on write, so what is read back may
 * differ from what was set.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.belrito.iris.util.Utils;

public class ContactNumberDao extends org.greenrobot.greendao.AbstractDao<ContactNumber, Void> {

    public static final String TABLENAME = "CONTACT_NUMBER";

    /**
     * Properties of entity ContactNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column ordinal. bindValues uses ordinal + 1 as the
         * 1-based parameter index and readEntity reads offset + ordinal, so reordering these means
         * changing both.
         */
        public final static org.greenrobot.greendao.Property Address = new org.greenrobot.greendao.Property(0, String.class, "address", false, "ADDRESS");
        public final static org.greenrobot.greendao.Property Number = new org.greenrobot.greendao.Property(1, String.class, "number", false, "NUMBER");
        public final static org.greenrobot.greendao.Property Pin1 = new org.greenrobot.greendao.Property(2, String.class, "pin1", false, "PIN1");
        public final static org.greenrobot.greendao.Property Pin2 = new org.greenrobot.greendao.Property(3, String.class, "pin2", false, "PIN2");
        public final static org.greenrobot.greendao.Property Source = new org.greenrobot.greendao.Property(4, Integer.class, "source", false, "SOURCE");
        public final static org.greenrobot.greendao.Property Type = new org.greenrobot.greendao.Property(5, Integer.class, "type", false, "TYPE");
        public final static org.greenrobot.greendao.Property IsDefault = new org.greenrobot.greendao.Property(6, Boolean.class, "isDefault", false, "IS_DEFAULT");
        public final static org.greenrobot.greendao.Property SourceNote = new org.greenrobot.greendao.Property(7, String.class, "sourceNote", false, "SOURCE_NOTE");
        public final static org.greenrobot.greendao.Property ContactId = new org.greenrobot.greendao.Property(8, String.class, "contactId", false, "CONTACT_ID");
    }

    /**
     * Built lazily in findByContactId and then shared by all callers, guarded by this DAO's
     * monitor.
     */
    private org.greenrobot.greendao.query.Query<ContactNumber> contactQuery;

    public ContactNumberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it on
        // an existing schema does nothing instead of raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only CONTACT_ID is NOT NULL, and no column is declared a primary key, which matches the
        // DAO's Void key type.
        db.execSQL("CREATE TABLE " + constraint + "\"CONTACT_NUMBER\" (" +
                "\"ADDRESS\" TEXT," + // 0: address
                "\"NUMBER\" TEXT," + // 1: number
                "\"PIN1\" TEXT," + // 2: pin1
                "\"PIN2\" TEXT," + // 3: pin2
                "\"SOURCE\" INTEGER," + // 4: source
                "\"TYPE\" INTEGER," + // 5: type
                "\"IS_DEFAULT\" INTEGER," + // 6: isDefault
                "\"SOURCE_NOTE\" TEXT," + // 7: sourceNote
                "\"CONTACT_ID\" TEXT NOT NULL );"); // 8: contactId
    }

    /**
     * Returns every row whose CONTACT_ID equals the argument, or an empty list when none match.
     */
    public List<ContactNumber> findByContactId(String contactId) {
        // The null check and the build run under the lock, so concurrent first calls build only
        // one query.
        synchronized (this) {
            if (contactQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<ContactNumber> queryBuilder = queryBuilder();
                // eq(null) is a placeholder; the real value is supplied on each call as parameter
                // 0.
                queryBuilder.where(Properties.ContactId.eq(null));
                contactQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance owned by the calling thread, so setting its
        // parameter does not disturb another thread running the same query.
        org.greenrobot.greendao.query.Query<ContactNumber> query = contactQuery.forCurrentThread();
        query.setParameter(0, contactId);
        return query.list();
    }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, ContactNumber entity) {
        // Statements are reused between rows. Clearing first makes every field skipped below bind
        // as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        String address = entity.getAddress();
        if (address != null) {
            // The stored ADDRESS is the result of Utils.normalizePhoneNumber, not the raw getter
            // value, and readEntity returns that stored form.
            stmt.bindString(1, Utils.normalizePhoneNumber(address));
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(3, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(4, pin2);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean isDefault = entity.getDefault();
        if (isDefault != null) {
            // Booleans are stored as 1 or 0, and readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(7, isDefault ? 1L: 0L);
        }
 
        String sourceNote = entity.getSourceNote();
        if (sourceNote != null) {
            stmt.bindString(8, sourceNote);
        }
        // Bound with no null check because CONTACT_ID is NOT NULL, so an entity needs a contact id
        // before it is written.
        stmt.bindString(9, entity.getContactId());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, ContactNumber entity) {
        // Same bindings as the SQLiteStatement overload, for greenDAO's DatabaseStatement wrapper;
        // the two must be changed together.
        stmt.clearBindings();
 
        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(1, Utils.normalizePhoneNumber(address));
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(2, number);
        }
 
        String pin1 = entity.getPin1();
        if (pin1 != null) {
            stmt.bindString(3, pin1);
        }
 
        String pin2 = entity.getPin2();
        if (pin2 != null) {
            stmt.bindString(4, pin2);
        }
 
        Integer source = entity.getSource();
        if (source != null) {
            stmt.bindLong(5, source);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        Boolean isDefault = entity.getDefault();
        if (isDefault != null) {
            stmt.bindLong(7, isDefault ? 1L: 0L);
        }
 
        String sourceNote = entity.getSourceNote();
        if (sourceNote != null) {
            stmt.bindString(8, sourceNote);
        }
        stmt.bindString(9, entity.getContactId());
    }

    /**
     * ContactNumber has no key, so there is nothing to return here or in readKey and
     * updateKeyAfterInsert.
     */
    @Override
    public Void getKey(ContactNumber entity) {
        return null;
    }

    @Override
    public boolean hasKey(ContactNumber entity) {
        return false;
    }

    /** @inheritdoc */
    @Override    
    public ContactNumber readEntity(Cursor cursor, int offset) {
        // Column i of this entity sits at cursor index offset + i, so a joined cursor can hold
        // other columns before these. For offset 3, the contact id comes from index 11.
        ContactNumber entity = new ContactNumber(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // address
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // number
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // pin1
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // pin2
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // source
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isDefault
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // sourceNote
            cursor.getString(offset + 8) // contactId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContactNumber entity, int offset) {
        // Refills an existing entity from the same columns, with the same null handling, instead
        // of allocating a new one.
        entity.setAddress(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0)); // address
        entity.setNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1)); // number
        entity.setPin1(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)); // pin1
        entity.setPin2(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // pin2
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4)); // source
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5)); // type
        entity.setDefault(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0); // isDefault
        entity.setSourceNote(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)); // sourceNote
        // No isNull check, matching the NOT NULL column.
        entity.setContactId(cursor.getString(offset + 8)); // contactId
     }
    
    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
         return null;
    }
 
    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(ContactNumber entity, long rowId) {
         // rowId is ignored because there is no key field to fill.
         return null;
    }
 
    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
