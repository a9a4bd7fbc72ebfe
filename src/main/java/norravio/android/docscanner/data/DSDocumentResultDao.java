/*
 * Maps DSDocumentResult objects to rows of DS_DOCUMENT_RESULT for greenDAO. Only the seven stored
 * fields are saved: bindValues writes them in column order for inserts and updates, readEntity
 * rebuilds them from a cursor, and the transient document and pages are left for the caller to
 * fill. The key is the SQLite row id, which an insert assigns and updateKeyAfterInsert copies into
 * the entity, so a result's id is known only after it has been saved.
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
 * DAO for table "DS_DOCUMENT_RESULT", keyed by a row id that the insert gives.
 */
public class DSDocumentResultDao extends AbstractDao<DSDocumentResult, Long> {

    public static final String TABLENAME = "DS_DOCUMENT_RESULT";

    /**
     * Properties of entity DSDocumentResult.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The column is "_id" and Long-typed, so the key can be null until SQLite assigns it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Did = new Property(1, String.class, "did", false, "DID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
        public final static Property ThumbnailPath = new Property(4, String.class, "thumbnailPath", false, "THUMBNAIL_PATH");
        /**
         * Stored as INTEGER 1, 0 or NULL, since SQLite has no boolean type.
         */
        public final static Property Synced = new Property(5, Boolean.class, "synced", false, "SYNCED");
        public final static Property PageIds = new Property(6, String.class, "pageIds", false, "PAGE_IDS");
    }

    public DSDocumentResultDao(DaoConfig config) {
        super(config);
    }

    public DSDocumentResultDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // "_id" is INTEGER PRIMARY KEY, which in SQLite is the row id itself; inserting NULL there
        // lets SQLite choose the next id.
        db.execSQL("CREATE TABLE " + constraint + "\"DS_DOCUMENT_RESULT\" (" +
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"DID\" TEXT," + // 1: did
                "\"NAME\" TEXT," + // 2: name
                "\"PATH\" TEXT," + // 3: path
                "\"THUMBNAIL_PATH\" TEXT," + // 4: thumbnailPath
                "\"SYNCED\" INTEGER," + // 5: synced
                "\"PAGE_IDS\" TEXT);"); // 6: pageIds
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DS_DOCUMENT_RESULT\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DSDocumentResult entity) {
        // Clearing first matters because the statement is reused: a null field is left unbound, so
        // it is written as NULL rather than as the previous entity's value.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves parameter 1 as NULL, so an insert gets a fresh row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String did = entity.getDid();
        if (did != null) {
            stmt.bindString(2, did);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }

        String thumbnailPath = entity.getThumbnailPath();
        if (thumbnailPath != null) {
            stmt.bindString(5, thumbnailPath);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            // true binds 1 and false binds 0; null skips the bind and stays NULL.
            stmt.bindLong(6, synced ? 1L : 0L);
        }

        String pageIds = entity.getPageIds();
        if (pageIds != null) {
            stmt.bindString(7, pageIds);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DSDocumentResult entity) {
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String did = entity.getDid();
        if (did != null) {
            stmt.bindString(2, did);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }

        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }

        String thumbnailPath = entity.getThumbnailPath();
        if (thumbnailPath != null) {
            stmt.bindString(5, thumbnailPath);
        }

        Boolean synced = entity.getSynced();
        if (synced != null) {
            stmt.bindLong(6, synced ? 1L : 0L);
        }

        String pageIds = entity.getPageIds();
        if (pageIds != null) {
            stmt.bindString(7, pageIds);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor; _id is the first of them.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DSDocumentResult readEntity(Cursor cursor, int offset) {
        // Each nullable column is checked with isNull before reading, so missing values come back
        // as null, not as 0 or empty text.
        return new DSDocumentResult(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // did
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // thumbnailPath
                cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // synced
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // pageIds
        );
    }

    @Override
    public void readEntity(Cursor cursor, DSDocumentResult entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setThumbnailPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        // SYNCED is read as a short: 0 gives false, any other value gives true, and NULL gives
        // null.
        entity.setSynced(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setPageIds(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
    }

    @Override
    protected final Long updateKeyAfterInsert(DSDocumentResult entity, long rowId) {
        // Writes the assigned row id into the entity; for example, rowId 42 makes getId() return
        // 42, so the same object can then be updated or deleted by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DSDocumentResult entity) {
        // Null for a null entity as well as for one never inserted.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DSDocumentResult entity) {
        // A result without an id has not been inserted yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
