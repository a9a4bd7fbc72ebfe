/*
 * Maps DSPage objects to rows of the DS_PAGE table and back, for greenDAO. createTable and
 * dropTable manage the table. bindValues writes an entity's five fields into a statement, and
 * readKey and the readEntity methods read them back from a cursor. All of them use the same column
 * order: id, path, rotationType, optimizationType, polygon. The string id is the primary key, so a
 * page is keyed by its id rather than by a SQLite row id.
 */
package norravio.android.docscanner.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DS_PAGE", keyed by the page id.
 */
public class DSPageDao extends AbstractDao<DSPage, String> {

    public static final String TABLENAME = "DS_PAGE";

    /**
     * Properties of entity DSPage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column position, which matches the order in createTable and
         * the offsets in readEntity; true marks Id as the primary key.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Path = new Property(1, String.class, "path", false, "PATH");
        public final static Property RotationType = new Property(2, int.class, "rotationType", false, "ROTATION_TYPE");
        public final static Property OptimizationType = new Property(3, int.class, "optimizationType", false, "OPTIMIZATION_TYPE");
        public final static Property Polygon = new Property(4, String.class, "polygon", false, "POLYGON");
    }

    public DSPageDao(DaoConfig config) {
        super(config);
    }

    public DSPageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists true the statement starts CREATE TABLE IF NOT EXISTS "DS_PAGE", so it
        // also runs on a database that already has the table; with false it fails in that case.
        db.execSQL("CREATE TABLE " + constraint + "\"DS_PAGE\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"PATH\" TEXT," + // 1: path
                "\"ROTATION_TYPE\" INTEGER NOT NULL ," + // 2: rotationType
                "\"OPTIMIZATION_TYPE\" INTEGER NOT NULL ," + // 3: optimizationType
                "\"POLYGON\" TEXT);"); // 4: polygon
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DS_PAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DSPage entity) {
        // A statement can be reused, so it is cleared first; a null field below is then left
        // unbound and goes in as SQL NULL, not as the last entity's value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        // Statement parameters count from 1 and cursor columns from 0, so parameter 3 and column
        // offset 2 both mean ROTATION_TYPE.
        stmt.bindLong(3, entity.getRotationType());
        stmt.bindLong(4, entity.getOptimizationType());

        String polygon = entity.getPolygon();
        if (polygon != null) {
            stmt.bindString(5, polygon);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DSPage entity) {
        // Same bindings as the method above, but for a framework SQLiteStatement; the two methods
        // must change together when a column changes.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(2, path);
        }
        stmt.bindLong(3, entity.getRotationType());
        stmt.bindLong(4, entity.getOptimizationType());

        String polygon = entity.getPolygon();
        if (polygon != null) {
            stmt.bindString(5, polygon);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The offset is where this table's columns start in the cursor; with offset 3 the id is
        // read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DSPage readEntity(Cursor cursor, int offset) {
        // The two type columns are NOT NULL and read as plain ints; NULL in the text columns
        // becomes null.
        return new DSPage(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // path
                cursor.getInt(offset + 2), // rotationType
                cursor.getInt(offset + 3), // optimizationType
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // polygon
        );
    }

    @Override
    public void readEntity(Cursor cursor, DSPage entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setPath(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRotationType(cursor.getInt(offset + 2));
        entity.setOptimizationType(cursor.getInt(offset + 3));
        entity.setPolygon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    @Override
    protected final String updateKeyAfterInsert(DSPage entity, long rowId) {
        // The key is the page's own string id, so the row id from the insert is not used.
        return entity.getId();
    }

    @Override
    public String getKey(DSPage entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DSPage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
