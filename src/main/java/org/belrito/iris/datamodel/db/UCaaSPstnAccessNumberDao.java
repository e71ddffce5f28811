/*
 * Maps PstnAccessNumber objects to rows of a keyless four-column text table through greenDAO.
 * createTable defines the columns. The two bindValues variants write an entity's fields into
 * statement parameters 1 to 4, and the two readEntity variants read them back from cursor
 * positions offset to offset+3. findByUserId lazily builds one shared parameterized query and
 * returns every row whose USER_ID equals the given id, so one user may own several numbers. With
 * the key type Void, no key is ever derived from an entity or a row.
 */
package org.belrito.iris.datamodel.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * DAO for table "UCAAS_PSTN_ACCESS_NUMBER" (PSTN access numbers of the UCaaS subscribers' rooms).
 */
public class UCaaSPstnAccessNumberDao extends org.greenrobot.greendao.AbstractDao<PstnAccessNumber, Void> {

    public static final String TABLENAME = "UCAAS_PSTN_ACCESS_NUMBER";

    /**
     * Properties of entity PstnAccessNumber.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first constructor argument is the column's ordinal, which must match the CREATE
         * TABLE order, the bind positions minus one and the cursor offsets below; false marks that
         * the column is not a primary key.
         */
        public final static org.greenrobot.greendao.Property UserId = new org.greenrobot.greendao.Property(0, String.class, "userId", false, "USER_ID");
        public final static org.greenrobot.greendao.Property Locale = new org.greenrobot.greendao.Property(1, String.class, "locale", false, "LOCALE");
        public final static org.greenrobot.greendao.Property Description = new org.greenrobot.greendao.Property(2, String.class, "description", false, "DESCRIPTION");
        public final static org.greenrobot.greendao.Property Number = new org.greenrobot.greendao.Property(3, String.class, "number", false, "NUMBER");
    }

    /**
     * Built on the first findByUserId call and reused afterwards, guarded by the lock on this DAO.
     */
    private org.greenrobot.greendao.query.Query<PstnAccessNumber> userQuery;

    public UCaaSPstnAccessNumberDao(org.greenrobot.greendao.internal.DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(org.greenrobot.greendao.database.Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left untouched instead of the statement
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"UCAAS_PSTN_ACCESS_NUMBER\" (" +
                "\"USER_ID\" TEXT," + // 0: userId
                "\"LOCALE\" TEXT," + // 1: locale
                "\"DESCRIPTION\" TEXT," + // 2: description
                "\"NUMBER\" TEXT );"); // 3: number
    }

    /**
     * Returns all stored numbers of the user, or an empty list when there are none.
     */
    public List<PstnAccessNumber> findByUserId(String userId) {
        synchronized (this) {
            if (userQuery == null) {
                org.greenrobot.greendao.query.QueryBuilder<PstnAccessNumber> queryBuilder = queryBuilder();
                // The null in eq is only a placeholder that setParameter replaces on each call, so
                // one built query serves every user id.
                queryBuilder.where(Properties.UserId.eq(null));
                userQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter here
        // cannot change a query that another thread is running.
        org.greenrobot.greendao.query.Query<PstnAccessNumber> query = userQuery.forCurrentThread();
        query.setParameter(0, userId);
        return query.list();
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, PstnAccessNumber entity) {
        // Clearing first matters because a reused statement would otherwise keep values bound for
        // the previous entity; a null field is then left unbound and stored as NULL.
        stmt.clearBindings();
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(1, userId);
        }
 
        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(2, locale);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(4, number);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(org.greenrobot.greendao.database.DatabaseStatement stmt, PstnAccessNumber entity) {
        // Same binding as the SQLiteStatement variant, for greenDAO's database abstraction; the
        // two variants must stay in step when a column is added.
        stmt.clearBindings();
 
        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(1, userId);
        }
 
        String locale = entity.getLocale();
        if (locale != null) {
            stmt.bindString(2, locale);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        String number = entity.getNumber();
        if (number != null) {
            stmt.bindString(4, number);
        }
    }

    @Override
    public Void getKey(PstnAccessNumber entity) {
        // The table has no key column, so an entity has no identity that greenDAO could track;
        // hasKey below answers false for the same reason.
        return null;
    }

    @Override
    public boolean hasKey(PstnAccessNumber entity) {
        return false;
    }

    /** @inheritdoc */
    @Override    
    public PstnAccessNumber readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so an entity can be read from a wider
        // row; for example, with offset 2 the number comes from cursor column 5.
        PstnAccessNumber entity = new PstnAccessNumber(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // userId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // locale
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // number
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PstnAccessNumber entity, int offset) {
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setLocale(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNumber(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    /** @inheritdoc */
    @Override
    protected final Void updateKeyAfterInsert(PstnAccessNumber entity, long rowId) {
        // The SQLite row id of an inserted row is discarded, since there is no key field to
        // receive it.
        return null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
