/*
 * Maps DSDocument objects to rows of DS_DOCUMENT for greenDAO. The Properties ordinals, the column
 * order in createTable, the 1-based bind indices and the cursor offsets in readEntity all follow
 * the same order: id, name, pagesCount, thumbnailUri. The key is the document's own string id, so
 * the database never assigns one, and delete ignores a null entity.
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
 * DAO for table "DS_DOCUMENT", keyed by the document id.
 */
public class DSDocumentDao extends AbstractDao<DSDocument, String> {

    public static final String TABLENAME = "DS_DOCUMENT";

    /**
     * Properties of entity DSDocument.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and primary key true; the order of these properties must match createTable and
         * the offsets used when reading.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property PagesCount = new Property(2, int.class, "pagesCount", false, "PAGES_COUNT");
        public final static Property ThumbnailUri = new Property(3, String.class, "thumbnailUri", false, "THUMBNAIL_URI");
    }

    public DSDocumentDao(DaoConfig config) {
        super(config);
    }

    public DSDocumentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is kept instead of causing an SQL error.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"DS_DOCUMENT\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PAGES_COUNT\" INTEGER NOT NULL ," + // 2: pagesCount
                "\"THUMBNAIL_URI\" TEXT);"); // 3: thumbnailUri
    }

    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DS_DOCUMENT\"";
        db.execSQL(sql);
    }

    /**
     * A document result that was never processed has no document: deleting its (null) document
     * deletes nothing.
     */
    @Override
    public void delete(DSDocument entity) {
        // Returns early, so a null entity reaches no deletion code.
        if (entity == null) {
            return;
        }
        super.delete(entity);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DSDocument entity) {
        // The statement is reused between rows, so bindings are cleared first; a null field is
        // then left unbound and saved as NULL instead of the previous row's value.
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        // pagesCount is a primitive and its column is NOT NULL, so it is bound without a null
        // check.
        stmt.bindLong(3, entity.getPagesCount());

        String thumbnailUri = entity.getThumbnailUri();
        if (thumbnailUri != null) {
            stmt.bindString(4, thumbnailUri);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DSDocument entity) {
        stmt.clearBindings();

        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }

        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
        stmt.bindLong(3, entity.getPagesCount());

        String thumbnailUri = entity.getThumbnailUri();
        if (thumbnailUri != null) {
            stmt.bindString(4, thumbnailUri);
        }
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin; the key is the first of
        // them.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DSDocument readEntity(Cursor cursor, int offset) {
        // Nullable text columns are checked with isNull first; PAGES_COUNT uses getInt directly
        // because it can't be NULL.
        return new DSDocument(
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
                cursor.getInt(offset + 2), // pagesCount
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // thumbnailUri
        );
    }

    @Override
    public void readEntity(Cursor cursor, DSDocument entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPagesCount(cursor.getInt(offset + 2));
        entity.setThumbnailUri(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
    }

    @Override
    protected final String updateKeyAfterInsert(DSDocument entity, long rowId) {
        // The key is the string id set before insert, so the SQLite row id is not used; an entity
        // with a null id breaks the NOT NULL primary key.
        return entity.getId();
    }

    @Override
    public String getKey(DSDocument entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DSDocument entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
