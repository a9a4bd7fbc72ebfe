/*
 * Runs the document service's sync end to end against a local server started over a temporary data
 * folder, whose accounts.json holds each account's token and limits and whose files/<account>
 * folders receive the uploads. Each test signs in by storing an account's token, builds processed
 * documents with the app's page factory and the scanning SDK, and then starts a sync the way the
 * app does and runs the service intent on the test thread. Results are read back from the server's
 * disk, from the synced flag in the document repository, and from what the service posts on the
 * default EventBus, which Events records in order. setUp starts the server before clearing the
 * repository singleton and registering the recorder, and tearDown undoes both.
 */
package norravio.android.docscanner.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.*;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import net.syvodor.snap.ScanbotSDK;
import net.syvodor.snap.entity.*;
import norravio.android.docscanner.Injection;
import norravio.android.docscanner.data.*;
import norravio.android.docscanner.util.PageFactoryHelper;
import norravio.android.sdk.ApiManager;
import norravio.server.NorravioServer;
import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

/** DocumentService's sync path against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentSyncTest {
    /**
     * Gives each test a fresh server data folder and fresh page image files, all deleted
     * afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered for the whole test, so it collects events from every sync the test runs; tests
     * clear it between phases.
     */
    private final Events events = new Events();
    private File data;
    private NorravioServer server;

    /**
     * Puts each posted document list and each failure's error code into one list, so a test can
     * assert both the kind and the order of what one sync posted.
     */
    public static class Events {
        final List<Object> got = new ArrayList<>();
        /**
         * Generic types are erased, so EventBus delivers any posted List to this method, whatever
         * its element type.
         */
        @Subscribe public void onList(List<DSDocumentResult> list) { got.add(list); }
        @Subscribe public void onFailed(SyncFailedMsg msg) { got.add(msg.errorCode); }
    }

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        startServer();
        // The repository keeps a static singleton; clearing it makes getInstance build a new one
        // for this test's application, so no token or setting carries over from an earlier test.
        ReflectionHelpers.setStaticField(UserInfoRepository.class, "instance", null);
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        // The default EventBus is static and outlives this test, so the recorder is unregistered
        // before the next test registers its own.
        EventBus.getDefault().unregister(events);
        server.stop();
    }

    @Test
    public void uploadsUnsyncedDocumentMarksItSyncedAndPostsTheList() throws Exception {
        signIn("paid@example.com");
        DSDocumentResult doc = document("Receipt", 1);
        sync(doc);
        assertEquals(List.of("Norravio Scan/Receipt.pdf"), uploaded("paid@example.com"));
        // Reads the document again by id, so the check is on the saved state, not on the object
        // passed to sync.
        assertTrue(Injection.provideDocumentRepository(app).getDocumentResult(doc.getId()).getSynced());
        assertEquals(1, events.got.size());
        assertTrue(((DSDocumentResult) ((List<?>) events.got.get(0)).get(0)).getSynced());
    }

    @Test
    public void stopsOnQuotaAndNetworkErrorsAndSkipsSyncedOrUnprocessedDocuments() throws Exception {
        signIn("paid@example.com");
        DSDocumentResult synced = document("Synced", 1);
        synced.setSynced(true);
        // Of these three, only New is uploaded: Synced is already flagged, and Pending shares
        // Synced's pages but is built directly from them without the processor.
        sync(synced, new DSDocumentResult("Pending", new ArrayList<>(synced.getPages())), document("New", 1));
        assertEquals(List.of("Norravio Scan/New.pdf"), uploaded("paid@example.com"));

        // The two-page document is over the limit; the one-page one after it would fit but is not tried.
        DSDocumentResult big = document("Big", 2);
        DSDocumentResult small = document("Small", 1);
        // The limit is the mean of the two PDF sizes: with Big at 200 KB and Small at 100 KB it is
        // 150 KB, so Big exceeds it and Small alone would fit.
        long limit = (new File(big.getPath()).length() + new File(small.getPath()).length()) / 2;
        // Each row gives the account, the limit field set for it, and the one error code the sync
        // must post.
        for (String[] c : new String[][] {{"full@example.com", "totalStorage", "StorageSpaceExhausted"},
                {"usedup@example.com", "upRateLimit", "TrafficRateExhausted"}}) {
            // accounts.json is rewritten only while the server is down, and a new server is then
            // started over the changed file.
            server.stop();
            JSONObject db = new JSONObject(Files.readString(new File(data, "accounts.json").toPath()));
            db.getJSONObject("accounts").getJSONObject(c[0]).put(c[1], limit);
            Files.writeString(new File(data, "accounts.json").toPath(), db.toString());
            startServer();
            // Cleared after the restart and before this phase's sync, so only this sync's events
            // are compared.
            events.got.clear();
            signIn(c[0]);
            sync(big, small);
            // Exactly one event, the error code: no list is posted, and Small is not uploaded
            // after Big fails.
            assertEquals(List.of(c[2]), events.got);
            assertEquals(List.of(), uploaded(c[0]));
        }

        events.got.clear();
        // The server is not started again, so this sync cannot connect and must report NoNetwork.
        server.stop();
        sync(small);
        assertEquals(List.of("NoNetwork"), events.got);
    }

    /**
     * Every restart publishes the new server's URL in the system property again.
     */
    private void startServer() throws Exception {
        server = NorravioServer.start(0, data);
        System.setProperty("norravio.server.url", server.url());
    }

    /**
     * Clears the stored user data, stores the account's email, its token from accounts.json and a
     * machine name, and only then calls the two ApiManager release methods.
     */
    private void signIn(String email) throws Exception {
        UserInfoRepository.getInstance(app).removeAll();
        UserInfoRepository.getInstance(app).saveUsernameAndTokenAndMachineName(email, new JSONObject(Files.readString(
                new File(data, "accounts.json").toPath())).getJSONObject("accounts").getJSONObject(email)
                .getString("token"), "test-phone");
        ApiManager.forceReleaseNorravioAPI();
        ApiManager.forceReleaseNorravioUploadFileApi();
    }

    /** The account's files, as folder/name. */
    private List<String> uploaded(String email) {
        List<String> names = new ArrayList<>();
        File root = new File(data, "files/" + email);
        // An account that never received an upload has no folder and yields an empty list;
        // listFiles with null extensions walks every file below the root.
        for (File f : root.isDirectory() ? FileUtils.listFiles(root, null, true) : List.<File>of()) {
            // Only the immediate parent folder is kept, so a deeper file shows just its last
            // folder level.
            names.add(f.getParentFile().getName() + "/" + f.getName());
        }
        return names;
    }

    /** As the app starts a sync: DocumentService.syncDocuments, then the service runs the intent. */
    private void sync(DSDocumentResult... docs) {
        // This only starts the service; Robolectric records the intent rather than running it.
        DocumentService.Companion.syncDocuments(app, Arrays.asList(docs));
        Intent intent = shadowOf(app).getNextStartedService();
        // onHandleIntent runs directly on the test thread, so the upload is done and the service's
        // events have reached Events before sync returns.
        Robolectric.buildService(DocumentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** A processed document of page images, made by the app's page factory and the processor. */
    private DSDocumentResult document(String name, int pages) throws Exception {
        // Each page is a 600x800 JPEG with a light 420x580 sheet inset on a dark ground, added to
        // the draft as an unfiltered page by the page factory.
        SnappingDraft draft = new SnappingDraft();
        for (int i = 0; i < pages; i++) {
            Bitmap bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            paint.setColor(Color.rgb(235, 232, 225));
            new Canvas(bitmap).drawColor(Color.rgb(40, 40, 45));
            new Canvas(bitmap).drawRect(90, 110, 510, 690, paint);
            File file = tmp.newFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            draft.addPage(new PageFactoryHelper(app).buildDSPage(file.getPath(), OptimizationType.NONE).getPage());
        }
        draft.setDocumentName(name);
        // The draft is combined, so its pages come out as one extracted document, which
        // extract(...)[0] takes for the processor.
        draft.setCombined(true);
        ScanbotSDK sdk = new ScanbotSDK(app);
        DSDocumentResult doc = new DSDocumentResult(name,
                sdk.documentProcessor().processDocument(sdk.documentDraftExtractor().extract(draft)[0]));
        // Saved so the service and the test's repository lookups find it by id.
        Injection.provideDocumentRepository(app).saveDocumentResult(doc);
        return doc;
    }
}
