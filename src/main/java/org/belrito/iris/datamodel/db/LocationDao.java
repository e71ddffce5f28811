/*
 * Maps Location2 entities to rows of a five-column SQLite table through greenDAO, using a nullable
 * Long row id as the key. createTable defines the columns. Both bindValues overloads write an
 * entity's fields into a prepared statement by position, and the two readEntity overloads read
 * them back from a cursor. Properties describes the same columns for building queries. All of
 * these share one column order: property ordinal i is SQL column i, bind index i + 1 and cursor
 * position offset + i, so reordering a column in one place means reordering it everywhere.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;

import org.greenrobot.greendao.database.DatabaseStatement;

public class LocationDao extends AbstractDao<Location2, Long> {
    public static final String TABLENAME = "Location";

    public LocationDao(org.greenrobot.greendao.internal.DaoConfig entityConfig, DaoSession daoSession) {
        super(entityConfig, daoSession);
    }

    public static void createTable(org.greenrobot.greendao.database.Database sqlDatabase, boolean ifNotExists) {
        // "_id" is an INTEGER PRIMARY KEY, so SQLite treats it as the row id and assigns one when
        // an insert leaves it NULL. Passing ifNotExists as true adds IF NOT EXISTS, so calling
        // this against an existing table does not fail.
        sqlDatabase.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"Location\" (\"_id\" INTEGER PRIMARY KEY ,\"LABEL\" TEXT,\"TIMEZONE_ID\" TEXT,\"OFFSET\" INTEGER,\"LASTUSED_TS\" INTEGER);");
    }

    @Override
    protected final void bindValues(SQLiteStatement statement, Location2 location) {
        // Clearing first resets every parameter to NULL, so a null field is stored as NULL rather
        // than keeping a value bound for an earlier entity. The DatabaseStatement overload below
        // must stay identical to this one.
        statement.clearBindings();
        Long id = location.getId();
        if (id != null) {
            statement.bindLong(1, id);
        }
        String label = location.getLabel();
        if (label != null) {
            statement.bindString(2, label);
        }
        String timezoneId = location.getTimezoneId();
        if (timezoneId != null) {
            statement.bindString(3, timezoneId);
        }
        Integer offset = location.getOffset();
        if (offset != null) {
            // Offset is property ordinal 3, so it goes to bind index 4, widened to a long for
            // SQLite INTEGER storage.
            statement.bindLong(4, (long) offset);
        }
        Long lastusedTS = location.getLastUsedTs();
        if (lastusedTS != null) {
            statement.bindLong(5, lastusedTS);
        }
    }

    @Override
    protected final void bindValues(DatabaseStatement sqlStatement, Location2 location) {
        // These are the same five bindings as the SQLiteStatement overload, written against
        // greenDAO's DatabaseStatement wrapper.
        sqlStatement.clearBindings();
        Long id = location.getId();
        if (id != null) {
            sqlStatement.bindLong(1, id);
        }
        String label = location.getLabel();
        if (label != null) {
            sqlStatement.bindString(2, label);
        }
        String timezoneId = location.getTimezoneId();
        if (timezoneId != null) {
            sqlStatement.bindString(3, timezoneId);
        }
        Integer offset = location.getOffset();
        if (offset != null) {
            sqlStatement.bindLong(4, (long) offset);
        }
        Long lastusedTS = location.getLastUsedTs();
        if (lastusedTS != null) {
            sqlStatement.bindLong(5, lastusedTS);
        }
    }

    @Override
    public Location2 readEntity(Cursor cursor, int offset) {
        // The offset parameter is the cursor position of the "_id" column, and the other fields
        // follow at offset + 1 through offset + 4. A NULL column gives a null field rather than 0;
        // for example, a row with no LASTUSED_TS leaves lastusedTS null.
        int index = offset + 0;
        Long lastusedTS = null;
        Long id = cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index));
        int labelIndex = offset + 1;
        String label = cursor.isNull(labelIndex) ? null : cursor.getString(labelIndex);
        index = offset + 2;
        String timezoneId = cursor.isNull(index) ? null : cursor.getString(index);
        index = offset + 3;
        // The parameter "offset" already names the cursor start, so the entity's offset field is
        // read into offsetValue.
        Integer offsetValue = cursor.isNull(index) ? null : Integer.valueOf(cursor.getInt(index));
        index = offset + 4;
        if (!cursor.isNull(index)) {
            lastusedTS = Long.valueOf(cursor.getLong(index));
        }
        return new Location2(id, label, timezoneId, offsetValue, lastusedTS);
    }

    @Override
    public void readEntity(Cursor cursor, Location2 location, int offset) {
        // Fills an existing entity in place, using the same column positions as the other
        // readEntity. Every field is overwritten, including with null where the column is NULL.
        int index = offset + 0;
        Integer offsetValue = null;
        location.setId(cursor.isNull(index) ? null : Long.valueOf(cursor.getLong(index)));
        index = offset + 1;
        location.setLabel(cursor.isNull(index) ? null : cursor.getString(index));
        index = offset + 2;
        location.setTimezoneId(cursor.isNull(index) ? null : cursor.getString(index));
        int offsetIndex = offset + 3;
        if (!cursor.isNull(offsetIndex)) {
            offsetValue = Integer.valueOf(cursor.getInt(offsetIndex));
        }
        location.setOffset(offsetValue);
        index = offset + 4;
        location.setLastUsedTs(!cursor.isNull(index) ? Long.valueOf(cursor.getLong(index)) : null);
    }

    @Override
    protected final Long updateKeyAfterInsert(Location2 location, long rowId) {
        // Copies the row id that SQLite assigned into the entity, so later update, refresh or
        // delete calls can find the row by its key.
        location.setId(rowId);
        return Long.valueOf(rowId);
    }

    @Override
    public Long getKey(Location2 location) {
        // A null entity, or one whose id is not yet set, yields a null key.
        return location != null ? location.getId() : null;
    }

    @Override
    public boolean hasKey(Location2 location) {
        // True once an id is set, either by the caller or by updateKeyAfterInsert after an insert.
        return location.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first selected column, so it is read from the cursor position offset
        // itself.
        offset += 0;
        return cursor.isNull(offset) ? null : Long.valueOf(cursor.getLong(offset));
    }

    public static class Properties {
        public static final Property Id = new Property(0, Long.class, "id", true, "_id");
        public static final Property Label = new Property(1, String.class, "label", false, "LABEL");
        public static final Property TimezoneId = new Property(2, String.class, "timezoneId", false, "TIMEZONE_ID");
        public static final Property Offset = new Property(3, Integer.class, "offset", false, "OFFSET");
        public static final Property LastusedTS = new Property(4, Long.class, "lastusedTS", false, "LASTUSED_TS");
    }
}
