/*
 * Sets up the greenDAO schema, version 14, over an SQLCipher-encrypted SQLite file. DaoMaster
 * registers the sixteen DAO classes whose configs every DaoSession clones, and createAllTables
 * builds their tables on a fresh database. SecureOpenHelper opens the file through an inner
 * SQLCipher helper with a password. That helper wraps each raw database as a greenDAO Database and
 * sends the create, open and upgrade callbacks back to SecureOpenHelper. DevOpenHelper's onUpgrade
 * then applies the schema steps for each version range crossed, and addMissingColumns compares an
 * existing table against an entity's Property fields.
 */
package org.belrito.iris.datamodel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.EncryptedDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import app.log.Logger2;

public class DaoMaster extends AbstractDaoMaster {

    public DaoMaster(Database db) {
        // 14 is the schema version; SecureOpenHelper passes the same number to both open helpers,
        // so keep all three equal and add a matching step to onUpgrade when raising it.
        super(db, 14);
        // Each registration builds a DaoConfig in daoConfigMap. DaoSession looks up every one of
        // these classes, so a DAO left out here makes session construction fail.
        registerDaoClass(FavoriteDao.class);
        registerDaoClass(MessageDao.class);
        registerDaoClass(ContactDao.class);
        registerDaoClass(ContactDetailsDao.class);
        registerDaoClass(ContactNumberDao.class);
        registerDaoClass(ContactAddressDao.class);
        registerDaoClass(VCardDao.class);
        registerDaoClass(GroupDao.class);
        registerDaoClass(GroupMemberDao.class);
        registerDaoClass(GroupMsgMemberDao.class);
        registerDaoClass(LocationDao.class);
        registerDaoClass(MUCInfoDao.class);
        registerDaoClass(AvatarDao.class);
        registerDaoClass(UCaaSSubscriberDetailsDao.class);
        registerDaoClass(UCaaSPstnAccessNumberDao.class);
        registerDaoClass(CallLogDao.class);
    }

    /**
     * SecureOpenHelper.onCreate calls this with ifNotExists false; the upgrade steps build single
     * tables with true instead.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        FavoriteDao.createTable(db, ifNotExists);
        MessageDao.createTable(db, ifNotExists);
        ContactDao.createTable(db, ifNotExists);
        ContactDetailsDao.createTable(db, ifNotExists);
        ContactNumberDao.createTable(db, ifNotExists);
        ContactAddressDao.createTable(db, ifNotExists);
        VCardDao.createTable(db, ifNotExists);
        GroupDao.createTable(db, ifNotExists);
        GroupMemberDao.createTable(db, ifNotExists);
        GroupMsgMemberDao.createTable(db, ifNotExists);
        LocationDao.createTable(db, ifNotExists);
        MUCInfoDao.createTable(db, ifNotExists);
        AvatarDao.createTable(db, ifNotExists);
        UCaaSSubscriberDetailsDao.createTable(db, ifNotExists);
        UCaaSPstnAccessNumberDao.createTable(db, ifNotExists);
        CallLogDao.createTable(db, ifNotExists);
    }

    public DaoSession newSession() {
        // Uses the Session identity scope, so within one session loading the same key twice yields
        // the same entity object until the scopes are cleared.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Adds to an existing table each column of the entity's properties that it lacks
     * (a table written by an older schema version).
     */
    static void addMissingColumns(Database db, String tableName, Class<?> properties) {
        Set<String> columns = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + tableName + "\")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        if (columns.isEmpty()) {
            return;
        }
        // Every public field of the properties class is read as a static Property. A String
        // property whose column is absent is added as TEXT, and every other Java type, such as
        // Long or Boolean, is added as INTEGER.
        for (Field field : properties.getFields()) {
            try {
                Property property = (Property) field.get(null);
                if (!columns.contains(property.columnName)) {
                    String type = property.type == String.class ? "TEXT" : "INTEGER";
                    db.execSQL("ALTER TABLE \"" + tableName + "\" ADD COLUMN \"" + property.columnName + "\" " + type + ";");
                }
            } catch (IllegalAccessException | SQLException e) {
                // A failure on one column is logged and the loop goes on, so the remaining columns
                // are still added.
                Logger2.errorWithCause("greenDAO", "Error while adding column " + field.getName() + " to " + tableName, e);
            }
        }
    }

    /**
     * Upgrades the schema step by step, depending on the old and the new version.
     */
    public static class DevOpenHelper extends SecureOpenHelper {
        /**
         * Builds the encrypted helper chain; the hook is passed through to SQLCipher when the
         * inner helper is created.
         */
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook databaseHook) {
            super(context, name, factory, databaseHook);
        }

        /**
         * Each block below runs when the span from old to new covers its version, in ascending
         * order. A jump from 11 to 14 runs the version 12 VCard columns, then the CallLog table,
         * then the subscriber-details upgrade, while a jump from 13 to 14 runs only the last two.
         */
        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Logger2.info("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");

            if (oldVersion <= 1 && newVersion >= 2) {
                // Added new table in version 2
                LocationDao.createTable(db, true);
            }

            // Creates the MUCInfo and Avatar tables with ifNotExists true and then empties the
            // VCard table.
            if (oldVersion <= 3 && newVersion >= 5) {
                MUCInfoDao.createTable(db, true);
                AvatarDao.createTable(db, true);

                VCardDao.deleteAll(db);
            }

            if (oldVersion <= 5 && newVersion >= 6) {
                //Added new table in version 6
                UCaaSSubscriberDetailsDao.createTable(db, true);
                UCaaSPstnAccessNumberDao.createTable(db, true);
            }

            if (oldVersion <= 6 && newVersion >= 8) {
                //Added new columns in version 8
                MUCInfoDao.addColumns(db);
            }

            if (oldVersion <= 9 && newVersion >= 10) {
                //Added new columns in version 10
                ContactAddressDao.addStateColumn(db);
            }

            if (oldVersion <= 10 && newVersion >= 11) {
                // Receives the old version so that ContactDao can pick its own steps for any
                // starting point up to 10.
                ContactDao.upgrade(db, oldVersion);
            }
            if (oldVersion <= 11 && newVersion >= 12) {
                //Added new columns in version 12
                VCardDao.addPlatformColumns(db);
            }
            // This step has no lower bound, so it runs on every upgrade whose target is 13 or
            // later; ifNotExists true keeps an existing CallLog table.
            if (newVersion >= 13) {
                //Added new tables in 13
                CallLogDao.createTable(db, true);
            }
            if (oldVersion <= 13 && newVersion >= 14) {
                // The old version is passed on so the table upgrade can depend on where the
                // upgrade started.
                UCaaSSubscriberDetailsDao.upgradeTable(db, oldVersion);
            }
        }
    }

    /**
     * Keeps what is needed to build an SQLCipher helper on demand; the greenDAO superclass gets
     * the same name and version 14, and getEncryptedDatabase is the entry point that opens the
     * file with a password.
     */
    public static abstract class SecureOpenHelper extends DatabaseOpenHelper {

        private final Context context;
        private final String name;
        private final int version;
        private final SQLiteDatabaseHook hook;
        private CipherOpenHelper helper;
        /**
         * Only ever set to true here, so the native SQLCipher libraries are loaded whenever the
         * inner helper is built.
         */
        private boolean loadLibs = true;

        public SecureOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook databaseHook) {
            super(context, name, factory, 14);
            this.context = context;
            this.name = name;
            this.version = 14;
            this.hook = databaseHook;
        }

        private CipherOpenHelper getHelper() {
            // Builds the cipher helper on first use and reuses it on later calls, so the libraries
            // are loaded once per SecureOpenHelper.
            if (helper == null)
                helper = new CipherOpenHelper(context, name, version, loadLibs, hook);
            return helper;
        }

        @Override
        public void onCreate(Database db) {
            Logger2.info("greenDAO", "Creating tables for schema version 14");
            // Passes false because SQLCipher calls this only for a newly created file with no
            // schema.
            createAllTables(db, false);
        }


        public Database getEncryptedDatabase(String password) {
            CipherOpenHelper helper = getHelper();
            // Opening writable with the password runs onCreate or onUpgrade through the inner
            // helper when needed, before the result is wrapped for greenDAO.
            Database database = helper.wrap(helper.getWritableDatabase(password));
            return database;
        }

        /**
         * Inner SQLCipher helper: each callback wraps the raw cipher database and forwards it to
         * the outer helper, so the greenDAO-level onCreate, onOpen and onUpgrade run.
         */
        private class CipherOpenHelper extends SQLiteOpenHelper {

            public CipherOpenHelper(Context context, String name, int version, boolean loadLibs, SQLiteDatabaseHook databaseHook) {
                super(context, name, null, version, databaseHook);
                if (loadLibs)
                    net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
            }

            @Override
            public void onCreate(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
                SecureOpenHelper.this.onCreate(wrap(sqLiteDatabase));
            }

            @Override
            public void onOpen(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
                SecureOpenHelper.this.onOpen(wrap(sqLiteDatabase));
            }

            @Override
            public void onUpgrade(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                SecureOpenHelper.this.onUpgrade(wrap(sqLiteDatabase), oldVersion, newVersion);
            }

            protected Database wrap(final net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
                return new EncryptedDatabase(sqLiteDatabase);
            }

        }

    }

}
