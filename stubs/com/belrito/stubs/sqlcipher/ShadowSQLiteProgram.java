package com.belrito.stubs.sqlcipher;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteProgram;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the native SQLCipher statement behind {@link SQLiteProgram}: the SQL is compiled as a statement of
 * the Android database that holds the SQLCipher database's data (see {@link ShadowSQLiteDatabase}), and the
 * bindings go to it.
 */
@Implements(SQLiteProgram.class)
public class ShadowSQLiteProgram {

    android.database.sqlite.SQLiteStatement statement;

    @Implementation
    protected void __constructor__(SQLiteDatabase db, String sql) {
        ShadowSQLiteDatabase database = Shadow.extract(db);
        statement = database.getDatabase().compileStatement(sql);
    }

    @Implementation
    protected void bindNull(int index) {
        statement.bindNull(index);
    }

    @Implementation
    protected void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    @Implementation
    protected void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    @Implementation
    protected void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    @Implementation
    protected void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    @Implementation
    protected void clearBindings() {
        statement.clearBindings();
    }

    @Implementation
    protected void close() {
        statement.close();
    }
}
