/*
 * Maps CacheEntry objects to rows of the five-column AVATAR table for greenDAO: a text primary
 * key, then path, MIME type, size and timestamp. Writes go through the two bindValues overloads,
 * which fill statement slots 1 to 5 in column order. Reads go through readEntity and readKey,
 * which take the same columns from a cursor, starting at an offset. The Properties ordinals, the
 * CREATE TABLE column order, the bind slots and the cursor offsets must all agree; changing one
 * alone puts values in the wrong columns. The key comes from the entity itself, not from the row
 * id.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

/**
 * DAO for table "AVATAR" (cached avatar files, entity CacheEntry).
 */
public class AvatarDao extends org.greenrobot.greendao.AbstractDao<CacheEntry, String> {

    /**
     * Must match the table name written in createTable.
     */
    public static final String TABLENAME = "AVATAR";

    /**
     * Properties of entity CacheEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag; each ordinal is the column position readEntity reads
         * at offset plus ordinal.
         */
        public final static org.greenrobot.greendao.Property Key = new org.greenrobot.greendao.Property(0, String.class, "key", true, "KEY");
        public final static org.greenrobot.greendao.Property Path = new org.greenrobot.greendao.Property(1, String.class, "path", false, "PATH");
        public final static org.greenrobot.greendao.Property MimeType = new org.greenrobot.greendao.Property(2, String.class, "mimeType", false, "MIME_TYPE");
        /**
         * Boxed Long, so a missing size is stored as SQL NULL rather than 0.
         */
        public final static org.greenrobot.greendao.Property Size = new org.greenrobot.greendao.Property(3, Long.class, "size", false, "SIZE");
        public final static org.greenrobot.greendao.Property Timestamp = new org.greenrobot.greendao.Property(4, Long.class, "timestamp", false, "TIMESTAMP");
    }

    public AvatarDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"AVATAR\" (" +
                "\"KEY\" TEXT PRIMARY KEY NOT NULL," + // 0: key
                "\"PATH\" TEXT," + // 1: path
                "\"MIME_TYPE\" TEXT," + // 2: mimeType
                "\"SIZE\" INTEGER," + // 3: size
                "\"TIMESTAMP\" INTEGER );"); // 4: timestamp
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, CacheEntry entity) {
        // Statements are reused, and a null field skips its bind, so without clearing, the
        // previous entity's value would be written in that slot.
        stmt.clearBindings();
 
        String key = entity.getKey();
        // A null key leaves slot 1 unbound; since the column is NOT NULL, such a row is rejected.
        if (key != null) {
            stmt.bindString(1, key);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, CacheEntry entity) {
        // Same binding as the SQLiteStatement overload, for greenDAO's statement wrapper; both
        // must stay identical.
        stmt.clearBindings();
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(1, key);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
 
        String mimeType = entity.getMimeType();
        if (mimeType != null) {
            stmt.bindString(3, mimeType);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(4, size);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(5, timestamp);
        }
    }

    @Override
    public String getKey(CacheEntry entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getKey();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(CacheEntry entity) {
        // Unlike getKey, this dereferences the entity, so it must not be null.
        return entity.getKey() != null;
    }

    /** @inheritdoc */
    @Override    
    public CacheEntry readEntity(Cursor cursor, int offset) {
        // The offset lets the columns start partway along a row. Each column is checked with
        // isNull first because getLong on NULL returns 0, which would turn a missing size into 0.
        CacheEntry entity = new CacheEntry(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // key
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mimeType
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // size
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // timestamp
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CacheEntry entity, int offset) {
        // Fills an existing instance in place using the same column mapping.
        entity.setKey(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMimeType(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSize(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setTimestamp(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the key, at the first column after the offset.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(CacheEntry entity, long rowId) {
        // The row id is ignored; the primary key is the entity's own string key.
        return entity.getKey();
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Allows greenDAO to update stored rows in place.
        return true;
    }

}
