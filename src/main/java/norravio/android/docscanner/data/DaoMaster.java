/*
 * Describes the database schema, version 1, with three tables, and makes sessions over one
 * database. The constructor registers a DaoConfig for each DAO class, and each session made by
 * newSession builds its own DAOs from that map. OpenHelper creates all tables when the database
 * file is new.
 */
package norravio.android.docscanner.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs of the database.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, existing tables are left as they are and only the missing ones
        // are created.
        DSDocumentDao.createTable(db, ifNotExists);
        DSDocumentResultDao.createTable(db, ifNotExists);
        DSPageDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        DSDocumentDao.dropTable(db, ifExists);
        DSDocumentResultDao.dropTable(db, ifExists);
        DSPageDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DSDocumentDao.class);
        registerDaoClass(DSDocumentResultDao.class);
        registerDaoClass(DSPageDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The Session scope keeps one object per key while the session lives, so loading the same
        // id twice returns the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Creates the tables when the database file is new.
     */
    public static class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            // false is enough, because onCreate runs only for a new file, where no table exists
            // yet.
            createAllTables(db, false);
        }
    }
}
