package com.belrito.stubs.sqlcipher;

import android.database.CursorWrapper;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteStatement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the native SQLCipher engine (libsqlcipher) behind {@link SQLiteDatabase}: each SQLCipher database
 * is a file-backed database of Android's own SQLite (android.database.sqlite, which Robolectric runs for real) at
 * the same path. The encryption key is accepted but NOT applied: the file is a plain SQLite database (so is any
 * key hook: it is not run). SQLCipher's Java side (SQLiteOpenHelper, the database's constructor and bookkeeping)
 * runs as it is; the members that reach the engine, as the app's DaoMaster and greenDAO's EncryptedDatabase
 * call them, hand the work to the Android database. Statements: {@link ShadowSQLiteProgram}.
 */
@Implements(SQLiteDatabase.class)
public class ShadowSQLiteDatabase {

    @RealObject
    private SQLiteDatabase realObject;

    private android.database.sqlite.SQLiteDatabase database;

    /** Opens (creating if need be) the database file; the key is not applied. */
    @Implementation
    protected void openDatabaseInternal(byte[] password, SQLiteDatabaseHook databaseHook) {
        int flags = realObject.isReadOnly() ? android.database.sqlite.SQLiteDatabase.OPEN_READONLY
                : android.database.sqlite.SQLiteDatabase.OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;
        database = android.database.sqlite.SQLiteDatabase.openDatabase(realObject.getPath(), null, flags);
    }

    /** The Android database that holds this database's data. */
    android.database.sqlite.SQLiteDatabase getDatabase() {
        return database;
    }

    @Implementation
    protected boolean isOpen() {
        return database != null && database.isOpen();
    }

    @Implementation
    protected void close() {
        if (database != null) {
            database.close();
        }
    }

    @Implementation
    protected int getVersion() {
        return database.getVersion();
    }

    @Implementation
    protected void setVersion(int version) {
        database.setVersion(version);
    }

    @Implementation
    protected void beginTransaction() {
        database.beginTransaction();
    }

    @Implementation
    protected void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Implementation
    protected void endTransaction() {
        database.endTransaction();
    }

    @Implementation
    protected boolean inTransaction() {
        return database.inTransaction();
    }

    @Implementation
    protected boolean isDbLockedByCurrentThread() {
        return database.isDbLockedByCurrentThread();
    }

    @Implementation
    protected void execSQL(String sql) {
        database.execSQL(sql);
    }

    @Implementation
    protected void execSQL(String sql, Object[] bindArgs) {
        database.execSQL(sql, bindArgs);
    }

    @Implementation
    protected Cursor rawQuery(String sql, String[] selectionArgs) {
        return new AndroidCursor(database.rawQuery(sql, selectionArgs));
    }

    /** A statement of this database; {@link ShadowSQLiteProgram} compiles it on the Android database. */
    @Implementation
    protected SQLiteStatement compileStatement(String sql) {
        return ReflectionHelpers.callConstructor(SQLiteStatement.class,
                ClassParameter.from(SQLiteDatabase.class, realObject), ClassParameter.from(String.class, sql));
    }

    /** A cursor of the Android database, seen as SQLCipher's cursor type (which adds nothing Android lacks). */
    static class AndroidCursor extends CursorWrapper implements Cursor {
        AndroidCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
