package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.belrito.iris.util.Utils;

public class ContactNumberDao extends h.b.a.a_2<ContactNumber, Void> {

    public static final String TABLENAME = "CONTACT_NUMBER";

    /**
     * Properties of entity ContactNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static h.b.a.g_2 Address = new h.b.a.g_2(0, String.class, "address", false, "ADDRESS");
        public final static h.b.a.g_2 Number = new h.b.a.g_2(1, String.class, "number", false, "NUMBER");
        public final static h.b.a.g_2 Pin1 = new h.b.a.g_2(2, String.class, "pin1", false, "PIN1");
        public final static h.b.a.g_2 Pin2 = new h.b.a.g_2(3, String.class, "pin2", false, "PIN2");
        public final static h.b.a.g_2 Source = new h.b.a.g_2(4, Integer.class, "source", false, "SOURCE");
        public final static h.b.a.g_2 Type = new h.b.a.g_2(5, Integer.class, "type", false, "TYPE");
        public final static h.b.a.g_2 IsDefault = new h.b.a.g_2(6, Boolean.class, "isDefault", false, "IS_DEFAULT");
        public final static h.b.a.g_2 SourceNote = new h.b.a.g_2(7, String.class, "sourceNote", false, "SOURCE_NOTE");
        public final static h.b.a.g_2 ContactId = new h.b.a.g_2(8, String.class, "contactId", false, "CONTACT_ID");
    }

    private h.b.a.k.g_2<ContactNumber> contactQuery;

    public ContactNumberDao(h.b.a.j.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.a_2 db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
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

    public List<ContactNumber> findByContactId(String contactId) {
        synchronized (this) {
            if (contactQuery == null) {
                h.b.a.k.h_2<ContactNumber> queryBuilder = O();
                queryBuilder.p(Properties.ContactId.a(null));
                contactQuery = queryBuilder.c();
            }
        }
        h.b.a.k.g_2<ContactNumber> query = contactQuery.f();
        query.i(0, contactId);
        return query.g();
    }
    
    /** @inheritdoc */
    @Override
    protected final void d(SQLiteStatement stmt, ContactNumber entity) {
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

    /** @inheritdoc */
    @Override
    protected final void e(org.greenrobot.greendao.database.c_2 stmt, ContactNumber entity) {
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

    @Override
    public Void r(ContactNumber entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    public ContactNumber P(Cursor cursor, int offset) {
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
    public void Q(Cursor cursor, ContactNumber entity, int offset) {
        entity.setAddress(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0)); // address
        entity.setNumber(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1)); // number
        entity.setPin1(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)); // pin1
        entity.setPin2(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3)); // pin2
        entity.setSource(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4)); // source
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5)); // type
        entity.setDefault(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0); // isDefault
        entity.setSourceNote(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7)); // sourceNote
        entity.setContactId(cursor.getString(offset + 8)); // contactId
     }
    
    /** @inheritdoc */
    @Override
    public Void R(Cursor cursor, int offset) {
         return null;
    }
 
    /** @inheritdoc */
    @Override
    protected final Void Y(ContactNumber entity, long rowId) {
         return null;
    }
 
    /** @inheritdoc */
    @Override
    protected final boolean E() {
        return true;
    }

}
