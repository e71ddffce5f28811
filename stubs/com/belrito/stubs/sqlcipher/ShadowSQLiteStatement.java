package com.belrito.stubs.sqlcipher;

import net.sqlcipher.database.SQLiteStatement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the native execution of a SQLCipher {@link SQLiteStatement}: the Android statement compiled by
 * {@link ShadowSQLiteProgram} runs it.
 */
@Implements(SQLiteStatement.class)
public class ShadowSQLiteStatement extends ShadowSQLiteProgram {

    @Implementation
    protected void execute() {
        statement.execute();
    }

    @Implementation
    protected long executeInsert() {
        return statement.executeInsert();
    }

    @Implementation
    protected long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }
}
