/*
 * Exercises DocumentService through the intents its Companion helpers start, with onHandleIntent
 * called directly on the test thread. An EventBus subscriber records each CreateDocEvent status
 * together with the document list at that moment. makePages draws JPEGs and imports them as pages,
 * and makeDocument returns a finished document for other tests. Repositories run on
 * ImmediateSchedulerProvider, so blockingFirst reads stay on this thread.
 */
package norravio.android.docscanner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.syvodor.snap.entity.OptimizationType;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.persistence.PageStoreStrategy;

import norravio.android.docscanner.Injection;
import norravio.android.docscanner.data.DSDocumentResult;
import norravio.android.docscanner.data.DSPage;
import norravio.android.docscanner.data.DocScannerRepository;
import norravio.android.docscanner.util.PageFactoryHelper;
import norravio.android.sdk.util.schedulers.ImmediateSchedulerProvider;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Registered in setUp and unregistered in tearDown, which JUnit runs even after a failure, so
     * no subscriber stays on the default bus.
     */
    private final Events events = new Events();

    public class Events {
        final List<Integer> statuses = new ArrayList<>();
        /** What the list holds when each event is posted. */
        final List<List<DSDocumentResult>> shown = new ArrayList<>();

        /**
         * With EventBus's default posting mode this runs inside onHandleIntent, so the list read
         * here is the state at the moment of the post.
         */
        @Subscribe
        public void on(CreateDocEvent event) throws Exception {
            statuses.add(event.status);
            shown.add(repository().listDocumentResultsRx().blockingFirst());
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
    }

    @Test
    public void createDocument_makesOnePdfOfThePagesInPlaceOfThePlaceholder() throws Exception {
        ArrayList<DSPage> pages = makePages(app, tmp.getRoot(), 2);

        // The intent comes from Companion.createDocument, and run handles it synchronously.
        DocumentService service = run(intentOf(pages));

        // A successful run posts 3 then 1; the failure tests below expect 3 then 2, so the first
        // status is the same either way.
        assertEquals(listOf(3, 1), events.statuses);
        // The placeholder (pages, no document yet) is listed while the PDF is made.
        DSDocumentResult placeholder = events.shown.get(0).get(0);
        // The first event already lists the entry, holding both pages and no did yet.
        assertNull(placeholder.getDid());
        assertEquals(2, placeholder.getPages().size());
        // The service is expected to have been in the foreground with notification id 1.
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        List<DSDocumentResult> results = repository().listDocumentResultsRx().blockingFirst();
        assertEquals(1, results.size());
        DSDocumentResult result = results.get(0);
        // The id is the same before and after, and the list has exactly 1 entry, so the finished
        // document takes the placeholder's row rather than adding one.
        assertEquals(placeholder.getId(), result.getId());
        assertNotNull(result.getDid());
        assertEquals(2, result.getDocument().getPagesCount());
        // Page order is kept from the intent.
        assertEquals(pages.get(0).getId(), result.getPages().get(0).getId());
        assertEquals(pages.get(1).getId(), result.getPages().get(1).getId());
        File pdf = new File(result.getPath());
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text without
        // decoding errors.
        String text = new String(FileUtils.readFileToByteArray(pdf), StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-"));
        // Counts page objects: \b and (?!s) keep "/Type /Pages" from matching. A split with limit
        // -1 keeps trailing parts, so parts minus one equals the matches, here 2.
        assertEquals(2, text.split("/Type /Page\\b(?!s)", -1).length - 1);
        assertTrue(new File(result.getThumbnailPath()).isFile());
    }

    @Test
    public void createDocument_failingPageRemovesThePlaceholderAndItsPages() throws Exception {
        ArrayList<DSPage> pages = makePages(app, tmp.getRoot(), 2);
        // PageStoreStrategy locates the on-disk image files and folders of pages.
        PageStoreStrategy store = new PageStoreStrategy(app);
        // The second page's image is gone, so processing throws.
        assertTrue(store.getImageFile(pages.get(1).getId(), Page.ImageType.ORIGINAL).delete());

        run(intentOf(pages));

        // The single event's list held the placeholder, and the list is empty afterwards.
        assertEquals(listOf(3, 2), events.statuses);
        assertEquals(1, events.shown.get(0).size());
        assertTrue(repository().listDocumentResultsRx().blockingFirst().isEmpty());
        // The intact first page's folder is removed too, and no partial document file is left in
        // snapping_documents.
        assertFalse(store.getPageDir(pages.get(0).getId()).exists());
        File[] documents = new File(app.getFilesDir(), "snapping_documents").listFiles();
        assertTrue(documents == null || documents.length == 0);
    }

    @Test
    public void createDocument_withoutPagesFails() throws Exception {
        // An empty page list is expected to end in 3 then 2 with nothing saved.
        run(intentOf(new ArrayList<DSPage>()));

        assertEquals(listOf(3, 2), events.statuses);
        assertTrue(repository().listDocumentResultsRx().blockingFirst().isEmpty());
    }

    @Test
    public void deletePagesAndDeletePage_removeRowsAndFolders() throws Exception {
        ArrayList<DSPage> pages = makePages(app, tmp.getRoot(), 3);
        // Saved straight through the repository with no PDF, so only page rows and folders are
        // involved.
        DSDocumentResult saved = new DSDocumentResult("doc", pages);
        repository().saveDocumentResult(saved);
        PageStoreStrategy store = new PageStoreStrategy(app);

        // deletePages only starts the service; the started intent is taken from the shadow
        // application and run by hand.
        DocumentService.Companion.deletePages(app, new ArrayList<>(pages.subList(0, 2)));
        run(shadowOf(app).getNextStartedService());
        assertFalse(store.getPageDir(pages.get(0).getId()).exists());
        assertFalse(store.getPageDir(pages.get(1).getId()).exists());
        assertTrue(store.getPageDir(pages.get(2).getId()).exists());
        List<DSPage> left = repository().getDocumentResult(saved.getId()).getPages();
        assertEquals(1, left.size());
        // The remaining page stays attached to the document.
        assertEquals(pages.get(2).getId(), left.get(0).getId());

        DocumentService.Companion.deletePage(app, pages.get(2));
        run(shadowOf(app).getNextStartedService());
        assertFalse(store.getPageDir(pages.get(2).getId()).exists());
        // Deleting the last page leaves the document row in place with an empty page list.
        assertTrue(repository().getDocumentResult(saved.getId()).getPages().isEmpty());
    }

    private static DocumentService run(Intent intent) {
        // A null intent here means the helper started no service.
        assertNotNull(intent);
        // create runs only onCreate; calling onHandleIntent directly does the work synchronously
        // on the test thread instead of on a worker.
        DocumentService service = Robolectric.buildService(DocumentService.class, intent).create().get();
        service.onHandleIntent(intent);
        return service;
    }

    private Intent intentOf(ArrayList<DSPage> pages) {
        DocumentService.Companion.createDocument(app, pages);
        // Takes the oldest started service intent not yet taken, so each helper call needs its own
        // retrieval.
        return shadowOf(app).getNextStartedService();
    }

    private DocScannerRepository repository() {
        // Immediate schedulers keep repository reads on this thread.
        return Injection.provideDocumentRepository(app, new ImmediateSchedulerProvider());
    }

    /**
     * Pages imported (PageFactoryHelper) from drawn JPEGs in dir: a light sheet with dark lines on
     * a dark background.
     */
    public static ArrayList<DSPage> makePages(Application app, File dir, int count) throws Exception {
        PageFactoryHelper helper = new PageFactoryHelper(app);
        ArrayList<DSPage> pages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Each 400x300 page has a dark background and a light sheet whose left edge moves 10
            // px per page (60, 70, 80), so the pages differ.
            Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.rgb(40, 40, 45));
            Paint paint = new Paint();
            paint.setColor(Color.rgb(235, 235, 225));
            canvas.drawRect(60 + i * 10, 40, 340, 270, paint);
            paint.setColor(Color.DKGRAY);
            // Dark bars every 20 px from y = 70 to 230, nine in all, drawn like lines of text.
            for (int y = 70; y < 250; y += 20) {
                canvas.drawRect(90, y, 300, y + 4, paint);
            }
            File file = new File(dir, "page" + i + ".jpg");
            FileOutputStream out = new FileOutputStream(file);
            // Closed before import, so the JPEG is complete when buildDSPage reads it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            // OptimizationType.NONE imports the image as drawn.
            pages.add(helper.buildDSPage(file.getAbsolutePath(), OptimizationType.NONE));
        }
        return pages;
    }

    /** A document of count pages made by the service and read back as the documents list does. */
    public static DSDocumentResult makeDocument(Application app, File dir, int count) throws Exception {
        // get(0) returns the first listed document; in an empty store that is the one just made.
        DocumentService.Companion.createDocument(app, makePages(app, dir, count));
        run(shadowOf(app).getNextStartedService());
        return Injection.provideDocumentRepository(app, new ImmediateSchedulerProvider())
                .listDocumentResultsRx().blockingFirst().get(0);
    }

    private static List<Integer> listOf(Integer... values) {
        // A fixed-size list whose equals compares elements in order, so it matches the ArrayList
        // of statuses.
        return java.util.Arrays.asList(values);
    }
}
