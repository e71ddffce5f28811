/*
 * Maps Favorite entities to the FAVORITE table, which stores a text contact id as key and an
 * optional favorite sequence. bindValues and readEntity convert fields in column order. The key
 * methods expose the contact id so greenDAO can load, update or delete a favorite by it.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.belrito.android.umslibrary.model.Favorite;

public class FavoriteDao extends org.greenrobot.greendao.AbstractDao<Favorite, String> {

    public static final String TABLENAME = "FAVORITE";

    /**
     * Properties of entity Favorite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * true marks CONTACT_ID as the primary key column. Ordinal 0 puts it at bind index 1 and
         * at cursor offset + 0.
         */
        public final static org.greenrobot.greendao.Property ContactId = new org.greenrobot.greendao.Property(0, String.class, "contactId", true, "CONTACT_ID");
        public final static org.greenrobot.greendao.Property FavoriteSequence = new org.greenrobot.greendao.Property(1, Integer.class, "favoriteSequence", false, "FAVORITE_SEQUENCE");
    }

    public FavoriteDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }
    
    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // CONTACT_ID is TEXT PRIMARY KEY NOT NULL, so each contact id has at most one favorite
        // row.
        db.execSQL("CREATE TABLE " + constraint + "\"FAVORITE\" (" +
                "\"CONTACT_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: contactId
                "\"FAVORITE_SEQUENCE\" INTEGER);"); // 1: favoriteSequence
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Favorite entity) {
        // Clearing first lets null fields below end up as SQL NULL on a reused statement, not as
        // the previous row's values.
        stmt.clearBindings();
 
        String contactId = entity.getContactId();
        // A null contact id is left unbound, and the NOT NULL key column then rejects that row on
        // insert.
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, Favorite entity) {
        // Same bindings as the SQLiteStatement overload; keep both in step.
        stmt.clearBindings();
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(1, contactId);
        }
 
        Integer favoriteSequence = entity.getFavoriteSequence();
        if (favoriteSequence != null) {
            stmt.bindLong(2, favoriteSequence);
        }
    }

    @Override
    public String getKey(Favorite entity) {
        // Returns null for a null entity, whereas hasKey expects a non-null one.
        if(entity != null) {
            return entity.getContactId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Favorite entity) {
        return entity.getContactId() != null;
    }

    /** @inheritdoc */
    @Override    
    public Favorite readEntity(Cursor cursor, int offset) {
        Favorite entity = new Favorite(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // contactId
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1) // favoriteSequence
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Favorite entity, int offset) {
        entity.setContactId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setFavoriteSequence(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset + 0, null when that column is NULL.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }
     
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(Favorite entity, long rowId) {
        // The text key is already on the entity, so the SQLite rowId is not used.
        return entity.getContactId();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
