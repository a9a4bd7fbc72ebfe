/*
 * Builds one DAO per table for a session, each from its own copy of the config that DaoMaster
 * registered. It then registers each DAO under its entity class. The getters return these same
 * instances for the life of the session.
 */
package norravio.android.docscanner.data;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * The DAOs of one session over the database.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig dSDocumentDaoConfig;
    private final DaoConfig dSDocumentResultDaoConfig;
    private final DaoConfig dSPageDaoConfig;

    private final DSDocumentDao dSDocumentDao;
    private final DSDocumentResultDao dSDocumentResultDao;
    private final DSPageDao dSPageDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning gives this session its own identity scope, so objects cached here are not shared
        // with other sessions; if the map lacks the DAO class, get returns null and clone throws
        // NullPointerException.
        dSDocumentDaoConfig = daoConfigMap.get(DSDocumentDao.class).clone();
        dSDocumentDaoConfig.initIdentityScope(type);

        dSDocumentResultDaoConfig = daoConfigMap.get(DSDocumentResultDao.class).clone();
        dSDocumentResultDaoConfig.initIdentityScope(type);

        dSPageDaoConfig = daoConfigMap.get(DSPageDao.class).clone();
        dSPageDaoConfig.initIdentityScope(type);

        dSDocumentDao = new DSDocumentDao(dSDocumentDaoConfig, this);
        dSDocumentResultDao = new DSDocumentResultDao(dSDocumentResultDaoConfig, this);
        dSPageDao = new DSPageDao(dSPageDaoConfig, this);

        // Lets the session's generic methods, which take an entity object, find the DAO for that
        // object's class.
        registerDao(DSDocument.class, dSDocumentDao);
        registerDao(DSDocumentResult.class, dSDocumentResultDao);
        registerDao(DSPage.class, dSPageDao);
    }

    public DSDocumentDao getDSDocumentDao() {
        return dSDocumentDao;
    }

    public DSDocumentResultDao getDSDocumentResultDao() {
        return dSDocumentResultDao;
    }

    public DSPageDao getDSPageDao() {
        return dSPageDao;
    }
}
