/*
 * Robolectric tests of when the documents screen starts a document sync and when it withholds one
 * with a toast. Each test starts a NorravioServer whose data sits in a temporary folder and
 * publishes its URL as a system property. It also resets the API and user-info singletons, then
 * makes one unsynced document by running DocumentService's handler directly on the intent that
 * createDocument started. The helpers reopen DocumentsActivity under chosen auto-upload,
 * Wi-Fi-only and network settings, then either run the sync service that opening started or check
 * that none was started. signIn takes its token from the server's accounts.json, so it relies on
 * setUp having started the server.
 */
package norravio.android.docscanner.ui.documents;

import static android.net.ConnectivityManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import android.net.*;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.*;
import android.widget.ImageView;
import java.io.*;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.*;
import net.syvodor.snap.entity.OptimizationType;
import norravio.android.docscanner.R;
import norravio.android.docscanner.data.UserInfoRepository;
import norravio.android.docscanner.service.DocumentService;
import norravio.android.docscanner.util.PageFactoryHelper;
import norravio.android.sdk.ApiManager;
import norravio.server.NorravioServer;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Syncing from the documents screen, with a document made by DocumentService. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File data;
    private NorravioServer server;
    /**
     * Set by open and destroyed in tearDown, which does not check for null, so every test must
     * open the screen at least once.
     */
    private ActivityController<DocumentsActivity> screen;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        server = NorravioServer.start(0, data);
        System.setProperty("norravio.server.url", server.url());
        // These resets and the nulled repository singleton below keep API objects and stored user
        // data from carrying over between tests.
        ApiManager.forceReleaseNorravioAPI();
        ApiManager.forceReleaseNorravioUploadFileApi();
        // Clearing the static instance makes getInstance build a fresh repository for this
        // application; removeAll then empties it, so each test begins with no token.
        ReflectionHelpers.setStaticField(UserInfoRepository.class, "instance", null);
        UserInfoRepository.getInstance(app).removeAll();

        // A 600×800 dark desk with a light sheet drawn on it, saved as a JPEG that becomes the one
        // page of the test document.
        Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(40, 40, 45));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 232, 225));
        new Canvas(bitmap).drawRect(90, 110, 510, 690, paint);
        File image = tmp.newFile("page.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        DocumentService.Companion.createDocument(app, new ArrayList<>(List.of(
                new PageFactoryHelper(app).buildDSPage(image.getPath(), OptimizationType.NONE))));
        // createDocument only starts the service, so its handler is run here and the document
        // exists before any screen opens.
        run(shadowOf(app).getNextStartedService());
    }

    @After
    public void tearDown() {
        screen.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void loadUploadsUnsyncedDocumentsWhenSignedIn() throws Exception {
        signIn();
        open(true, false, TYPE_WIFI);
        // Opening while signed in, with auto-upload on and Wi-Fi active, should have started the
        // sync service; running it uploads the document.
        run(shadowOf(app).getNextStartedService());
        shadowOf(getMainLooper()).idle();
        // Counts PDF files in any subfolder of the signed-in account's server folder: exactly one
        // upload.
        assertEquals(1, FileUtils.listFiles(new File(data, "files/paid@example.com"), new String[] {"pdf"}, true).size());
        ImageView icon = screen.get().findViewById(R.id.iv_document_sync);
        assertEquals(R.drawable.ic_sync, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void autoUploadFollowsSwitchesAndNetwork() throws Exception {
        signIn();
        // With Wi-Fi-only on a mobile network, and with no network at all, the screen starts
        // nothing and shows a toast; with auto-upload off it stays silent, because open reset the
        // toasts.
        assertEquals(app.getString(R.string.module_documents_sync_only_wifi), noSync(true, true, TYPE_MOBILE));
        assertEquals(app.getString(R.string.common_this_operation_needs_network), noSync(true, false, null));
        assertNull(noSync(false, false, TYPE_WIFI));
    }

    @Test
    public void pullToRefreshSyncsOnlyWithAToken() throws Exception {
        noSync(false, false, TYPE_WIFI);
        // Signed out, the pull gesture is disabled and starts no service.
        assertFalse(pull().isEnabled());
        assertNull(shadowOf(app).getNextStartedService());

        signIn();
        noSync(false, false, TYPE_WIFI);
        SwipeRefreshLayout refresh = pull();
        assertTrue(refresh.isEnabled());
        // Signed in, a manual pull starts the sync action even though auto-upload is off, and the
        // spinner is stopped afterwards.
        assertEquals("docscanner.action.SYNC_DOCUMENTS", shadowOf(app).getNextStartedService().getAction());
        assertFalse(refresh.isRefreshing());
    }

    /** Drags the list down by hand. */
    private SwipeRefreshLayout pull() throws Exception {
        SwipeRefreshLayout refresh = screen.get().findViewById(R.id.srl_documents_manual_upload);
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // 44 move events in 20 px steps from y = 40 to y = 900, far enough to pass the layout's
        // refresh trigger.
        for (int y = 40; y <= 900; y += 20) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 900, 0));
        // Only a gesture that reached the trigger leaves the layout refreshing. Otherwise there is
        // no spinner animation to end.
        if (refresh.isRefreshing()) {
            // Robolectric draws no frames: the spinner's animation is ended as a draw pass ends it,
            // and the support library then calls the refresh listener.
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(ReflectionHelpers.getField(refresh, "mCircleView"));
        }
        // Runs what the refresh listener posted, such as starting the service, before the caller
        // checks it.
        shadowOf(getMainLooper()).idle();
        return refresh;
    }

    /** Opens the screen with these settings: no sync starts; returns the toast shown, if any. */
    private String noSync(boolean autoUpload, boolean onlyWiFi, Integer network) throws Exception {
        open(autoUpload, onlyWiFi, network);
        assertNull(shadowOf(app).getNextStartedService());
        return ShadowToast.getTextOfLatestToast();
    }

    private void open(boolean autoUpload, boolean onlyWiFi, Integer network) throws Exception {
        UserInfoRepository.getInstance(app).saveAutoUpload(autoUpload);
        UserInfoRepository.getInstance(app).saveOnlyWiFi(onlyWiFi);
        // A null network type clears the active network, which simulates being offline. Otherwise
        // a connected network of that type is installed.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true, true));
        // Clears earlier toasts so that noSync returns only a toast shown by this opening.
        ShadowToast.reset();
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        screen = Robolectric.buildActivity(DocumentsActivity.class).setup();
        // About one second of real sleeps, each followed by running the main looper, so work done
        // off the main thread can post its results back before the caller asserts.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private void signIn() throws Exception {
        // The account and its token are read from the server's own data folder, so the app sends a
        // token the server accepts.
        String token = new JSONObject(Files.readString(new File(data, "accounts.json").toPath()))
                .getJSONObject("accounts").getJSONObject("paid@example.com").getString("token");
        UserInfoRepository.getInstance(app).saveUsernameAndTokenAndMachineName("paid@example.com", token, "test-phone");
    }

    private void run(Intent intent) throws Exception {
        // onHandleIntent is not public. Calling it through reflection on a created service runs
        // the work synchronously on the test thread instead of on the service's worker.
        Method handle = DocumentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(DocumentService.class, intent).create().get(), intent);
    }
}
