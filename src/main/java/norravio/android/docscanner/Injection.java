/*
 * Builds the app's data and network objects on demand. Document repositories share one greenDAO
 * session, opened lazily from the application context and cached here. Network repositories get
 * new API clients built from the stored user credentials. The scheduler provider and the user info
 * come from their own getInstance methods.
 */
package norravio.android.docscanner;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;

import norravio.android.docscanner.data.DaoMaster;
import norravio.android.docscanner.data.DaoSession;
import norravio.android.docscanner.data.DocScannerRepository;
import norravio.android.docscanner.data.NorravioRepository;
import norravio.android.docscanner.data.UserInfoRepository;
import norravio.android.sdk.ApiManager;
import norravio.android.sdk.NorravioAPI;
import norravio.android.sdk.NorravioUploadFileApi;
import norravio.android.sdk.util.schedulers.BaseSchedulerProvider;
import norravio.android.sdk.util.schedulers.SchedulerProvider;

import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Builds the repositories, API clients and schedulers the screens and the service use.
 */
public class Injection {

    /**
     * The database file name; changing it would make the app open a different, new file instead of
     * the existing one.
     */
    private static final String DATABASE_NAME = "doc-scanner.db";

    /**
     * The database is opened once per process (once per Application object) and shared by every
     * repository.
     */
    private static DaoSession sDaoSession;
    private static Context sDaoSessionApp;

    /**
     * Synchronized so that two threads calling for the first time do not each open the database
     * and overwrite each other's session.
     */
    private static synchronized DaoSession provideDaoSession(Context context) {
        Context app = context.getApplicationContext();
        // An application context different from the cached one also opens a new session, so a
        // cached session is not reused with another context.
        if (sDaoSession == null || sDaoSessionApp != app) {
            DaoMaster.OpenHelper helper = new DaoMaster.OpenHelper(app, DATABASE_NAME);
            // Opens or creates the database file; this can throw if the file can't be opened, and
            // the cache is left unchanged because both fields are assigned afterwards.
            SQLiteDatabase db = helper.getWritableDatabase();
            sDaoSessionApp = app;
            // No identity scope: every load reads the rows as they are now.
            sDaoSession = new DaoMaster(db).newSession(IdentityScopeType.None);
        }
        return sDaoSession;
    }

    public static DocScannerRepository provideDocumentRepository(Context context) {
        return provideDocumentRepository(context, provideSchedulerProvider());
    }

    public static DocScannerRepository provideDocumentRepository(Context context,
                                                                 BaseSchedulerProvider schedulerProvider) {
        Context app = context.getApplicationContext();
        // Each call makes a new repository and new store strategies, all on the one shared
        // session.
        return new DocScannerRepository(provideDaoSession(app),
                new DocumentStoreStrategy(app),
                new PageStoreStrategy(app),
                schedulerProvider);
    }

    public static NorravioRepository provideNorravioRepository(Context context) {
        return new NorravioRepository(context,
                provideNorravioAPI(context),
                provideNorravioUploadFileApi(context));
    }

    public static BaseSchedulerProvider provideSchedulerProvider() {
        return SchedulerProvider.getInstance();
    }

    public static NorravioAPI provideNorravioAPI(Context context) {
        UserInfoRepository userInfo = provideUserInfoRepository(context);
        // The username, machine name and token are read from the user info when this is called and
        // passed to ApiManager.
        return ApiManager.getNorravioAPI(context,
                userInfo.getUsername(),
                userInfo.getMachineName(),
                userInfo.getToken());
    }

    public static NorravioUploadFileApi provideNorravioUploadFileApi(Context context) {
        UserInfoRepository userInfo = provideUserInfoRepository(context);
        return ApiManager.getNorravioUploadFileApi(context,
                userInfo.getUsername(),
                userInfo.getMachineName(),
                userInfo.getToken());
    }

    public static UserInfoRepository provideUserInfoRepository(Context context) {
        return UserInfoRepository.getInstance(context);
    }
}
