/*
 * Robolectric tests of the documents list screen, driven through real views, EventBus events and
 * DocumentService. Documents are made the way the app makes them, from generated page images
 * through PageFactoryHelper and DocumentService's handler run inline, or are saved as placeholders
 * that have no PDF yet. setUp resets static flags so each test behaves like a fresh process: the
 * first load processes placeholders and sweeps stray folders. Tests that need a placeholder left
 * in process set mFirstLoad to false before opening. Because list loads run off the main thread,
 * assertions wait through waitFor, which alternates real sleeps with 20 ms steps of the main
 * looper.
 */
package norravio.android.docscanner.ui.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.syvodor.snap.entity.OptimizationType;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.persistence.PageStoreStrategy;

import norravio.android.docscanner.Injection;
import norravio.android.docscanner.R;
import norravio.android.docscanner.data.DSDocumentResult;
import norravio.android.docscanner.data.DSPage;
import norravio.android.docscanner.data.DocScannerRepository;
import norravio.android.docscanner.data.UserInfoRepository;
import norravio.android.docscanner.service.CreateDocEvent;
import norravio.android.docscanner.service.DocumentService;
import norravio.android.docscanner.service.SyncFailedMsg;
import norravio.android.docscanner.ui.base.RecyclerAdapter;
import norravio.android.docscanner.ui.documentgallery.DocumentGalleryActivity;
import norravio.android.docscanner.ui.settings.SettingsActivity;
import norravio.android.docscanner.util.PageFactoryHelper;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The documents list on documents made by DocumentService from page images. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {

    /**
     * Holds the generated page JPEGs until the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ActivityController<DocumentsActivity> controller;
    private DocumentsActivity activity;
    private RecyclerView list;
    /**
     * Locates page image files and page folders, so tests can delete one image to break a document
     * or check that a folder is gone.
     */
    private PageStoreStrategy store;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        store = new PageStoreStrategy(app);
        // A new process: first load, sweep not done, nobody signed in (no sync).
        setStatic(DocumentsPresenter.class, "mFirstLoad", true);
        // When true, the next list load sweeps folders that belong to no stored row.
        setStatic(DocScannerRepository.class, "isClearInvalidFiles", true);
        setStatic(UserInfoRepository.class, "instance", null);
        // FileProvider keeps the files dir of the first app it served (an earlier test's).
        setStatic(FileProvider.class, "sCache", new HashMap<>());
        // Drops Glide's singleton, so thumbnails load through a Glide built for this test's
        // application.
        Glide.tearDown();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        Glide.tearDown();
    }

    @Test
    public void listShowsNoDocumentsTextThenDocumentsNewestFirst() throws Exception {
        open();
        // Nothing is stored yet, so the first load shows the empty-list text.
        waitFor(() -> text(R.id.tv_documents_no_docs).isShown());

        DSDocumentResult first = createDocument();
        first.setSynced(true);
        // Saving it again stores the synced flag, so its row should show the synced icon.
        repository().saveDocumentResult(first);
        DSDocumentResult second = createDocument();
        DSDocumentResult inProcess = savePlaceholder();
        // A creating event makes the open list reload and pick up all three rows.
        EventBus.getDefault().post(new CreateDocEvent(CreateDocEvent.STATUS_CREATING));
        waitFor(() -> items().size() == 3);

        assertFalse(text(R.id.tv_documents_no_docs).isShown());
        // Newest first: the placeholder was saved last, so it is at position 0 and the first
        // document is at position 2.
        assertEquals(Arrays.asList(inProcess.getId(), second.getId(), first.getId()), ids());
        assertEquals(second.getName(), ((TextView) cell(1, R.id.tv_document_display_name)).getText().toString());
        // A placeholder still in process shows a progress bar in place of its sync icon.
        assertEquals(View.VISIBLE, cell(0, R.id.pb_document_in_process).getVisibility());
        assertEquals(View.INVISIBLE, cell(0, R.id.iv_document_sync).getVisibility());
        assertEquals(View.INVISIBLE, cell(1, R.id.pb_document_in_process).getVisibility());
        assertIcon(1, R.id.iv_document_sync, R.drawable.ic_not_synced);
        assertIcon(2, R.id.iv_document_sync, R.drawable.ic_sync);
        waitFor(() -> ((ImageView) cell(1, R.id.iv_document_thumbnail)).getDrawable() instanceof BitmapDrawable);
        Bitmap thumbnail = ((BitmapDrawable) ((ImageView) cell(1, R.id.iv_document_thumbnail)).getDrawable()).getBitmap();
        // The centre of each generated page lies inside the light sheet, so a red value above 180
        // shows the real page image was loaded, not the dark desk at red 40.
        assertTrue("the light page", Color.red(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2)) > 180);
    }

    @Test
    public void firstLoadProcessesDocumentsSavedWithoutTheirPdf() throws Exception {
        DSDocumentResult placeholder = savePlaceholder();
        open();
        // Waiting until the document is set shows that the first load made the placeholder's PDF
        // while keeping its row id.
        waitFor(() -> items().size() == 1 && items().get(0).getDocument() != null);

        DSDocumentResult shown = items().get(0);
        assertEquals(placeholder.getId(), shown.getId());
        assertTrue(new File(shown.getPath()).isFile());
        assertEquals(2, shown.getDocument().getPagesCount());
        // The repository row was updated too: its document id now matches the shown result's did.
        assertEquals(shown.getDid(), repository().getDocumentResult(placeholder.getId()).getDocument().getId());
    }

    @Test
    public void recreationKeepsProcessedOnesRemovesFailuresAndRunsOncePerProcess() throws Exception {
        DSDocumentResult made = createDocument();
        ArrayList<DSPage> broken = pages(2);
        // Without its second original image the placeholder cannot be made into a PDF.
        assertTrue(store.getImageFile(broken.get(1).getId(), Page.ImageType.ORIGINAL).delete());
        savePlaceholder(broken);
        open();
        // The first load drops the failed placeholder from the list.
        waitFor(() -> !text(R.id.tv_documents_no_docs).isShown() && ids().equals(Arrays.asList(made.getId())));
        assertEquals(Arrays.asList(made.getId()), stored());
        // The failure also deletes the row and the folders of its pages, including the first page,
        // whose image still existed.
        assertFalse(store.getPageDir(broken.get(0).getId()).exists());
        assertEquals(made.getDid(), items().get(0).getDid());

        controller.pause().stop().destroy();
        // Saved after the first load in this process, so reopening must not process it.
        DSDocumentResult later = savePlaceholder();
        open();
        waitFor(() -> items().size() == 2);
        // Gives any processing time to run before the test asserts that none happened.
        Thread.sleep(300);
        idle();
        assertNull(items().get(0).getDocument());
        assertNull(repository().getDocumentResult(later.getId()).getDocument());
    }

    @Test
    public void firstLoadSweepsFoldersOfUnknownPagesAndDocumentsOnce() throws Exception {
        DSDocumentResult made = createDocument();
        // Re-arming the flag after createDocument makes the next open perform its first-load
        // sweep.
        setStatic(DocScannerRepository.class, "isClearInvalidFiles", true); // the app starts again
        File strayPage = new File(app.getFilesDir(), "snapping_pages/stray");
        File strayDocument = new File(app.getFilesDir(), "snapping_documents/stray");
        // Folders under the page and document roots whose names match no stored row.
        assertTrue(strayPage.mkdirs() && strayDocument.mkdirs());

        open();
        waitFor(() -> items().size() == 1);
        assertFalse(strayPage.exists());
        assertFalse(strayDocument.exists());
        // The sweep keeps the known document's PDF and its page images.
        assertTrue(new File(made.getPath()).isFile());
        assertTrue(store.getImageFile(made.getPages().get(1).getId(), Page.ImageType.ORIGINAL).isFile());

        // Pages being captured have no row yet: later loads leave them.
        assertTrue(strayPage.mkdirs());
        EventBus.getDefault().post(new CreateDocEvent(CreateDocEvent.STATUS_CREATING));
        Thread.sleep(300);
        idle();
        assertTrue(strayPage.exists());
    }

    @Test
    public void choiceModeChecksDocumentsDeleteForOneOrMoreShareForExactlyOne() throws Exception {
        createDocument();
        createDocument();
        savePlaceholder();
        // The existing comment holds; without this the first load would turn the placeholder into
        // a finished document.
        setStatic(DocumentsPresenter.class, "mFirstLoad", false); // its PDF is still being made
        open();
        // List order: placeholder at 0, the newer document at 1, the older at 2.
        waitFor(() -> items().size() == 3);

        // The end action switches into choice mode, becoming Cancel, hiding the camera button and
        // showing a bar where delete and share are disabled.
        click(R.id.end_action);
        assertEquals(app.getString(R.string.common_cancel), text(R.id.end_action).getText().toString());
        assertFalse(activity.findViewById(R.id.fab_documents_camera).isShown());
        assertBar(false, false);
        clickCell(0);
        // An in-process document cannot be checked; it shows a toast and keeps the unchecked box.
        assertToast(R.string.common_document_in_process);
        assertIcon(0, R.id.iv_document_checkbox, R.drawable.ic_unchecked);
        assertBar(false, false);
        clickCell(1);
        assertIcon(1, R.id.iv_document_checkbox, R.drawable.ic_checked);
        // With one document checked, delete and share are enabled. With two, only delete is. With
        // none, both are disabled again.
        assertBar(true, true);
        clickCell(2);
        assertBar(true, false);
        clickCell(1);
        assertIcon(1, R.id.iv_document_checkbox, R.drawable.ic_unchecked);
        assertBar(true, true);
        clickCell(2);
        assertBar(false, false);

        // Leaving choice mode restores the Choose label, hides the bar and shows the camera
        // button.
        click(R.id.end_action);
        assertEquals(app.getString(R.string.module_documents_choose), text(R.id.end_action).getText().toString());
        assertFalse(activity.findViewById(R.id.ll_documents_bottom_bar).isShown());
        assertTrue(activity.findViewById(R.id.fab_documents_camera).isShown());
    }

    @Test
    public void checksFollowTheirDocumentsThroughReloadsAndRecreation() throws Exception {
        DSDocumentResult older = createDocument();
        DSDocumentResult newer = createDocument();
        open();
        waitFor(() -> items().size() == 2);
        click(R.id.end_action);
        // Checks the older document.
        clickCell(1);

        DSDocumentResult made = createDocument(); // made meanwhile, it comes first
        // The service's events make the open list reload; the new document takes position 0 and
        // pushes the checked one down to position 2.
        waitFor(() -> items().size() == 3);
        assertEquals(older.getId(), ids().get(2));
        assertIcon(1, R.id.iv_document_checkbox, R.drawable.ic_unchecked);
        // The check follows the document to its new position, not the position that was tapped.
        assertIcon(2, R.id.iv_document_checkbox, R.drawable.ic_checked);

        // Recreation keeps choice mode and the check, but the activity and list views are new, so
        // both are fetched again.
        controller.recreate(); // the screen turns
        activity = controller.get();
        list = activity.findViewById(R.id.rv_documents_docs);
        waitFor(() -> items().size() == 3);
        assertIcon(2, R.id.iv_document_checkbox, R.drawable.ic_checked);
        assertBar(true, true);
        click(R.id.tv_documents_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> items().size() == 2);
        // Deleting removes only the checked, older document.
        assertEquals(Arrays.asList(newer.getId(), made.getId()), stored());
    }

    @Test
    public void deleteAfterOkRemovesRowsAndFilesAndReloads() throws Exception {
        DSDocumentResult kept = createDocument();
        DSDocumentResult gone = createDocument();
        open();
        waitFor(() -> items().size() == 2);
        click(R.id.end_action);
        // Position 0 is the newest document, the one to be deleted.
        clickCell(0);

        click(R.id.tv_documents_delete);
        // Cancelling the confirmation deletes nothing.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, stored().size());

        click(R.id.tv_documents_delete);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> items().size() == 1);
        assertEquals(Arrays.asList(kept.getId()), stored());
        // A confirmed delete removes the row, the folder holding its PDF and its page folders,
        // leaves the other document's PDF, and dismisses the progress dialog.
        assertFalse(new File(gone.getPath()).getParentFile().exists());
        assertFalse(store.getPageDir(gone.getPages().get(0).getId()).exists());
        assertTrue(new File(kept.getPath()).isFile());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DocumentsFragment.FRAGMENT_DIALOG_TAG_PROGRESS));
    }

    @Test
    public void shareSendsTheCheckedPdfOrSaysNoAppCanTakeIt() throws Exception {
        DSDocumentResult made = createDocument();
        open();
        waitFor(() -> items().size() == 1);
        click(R.id.end_action);
        clickCell(0);

        click(R.id.tv_documents_share);
        // With no app accepting a PDF send, sharing shows a toast and starts no activity.
        assertToast(R.string.common_not_found_activity_to_share);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Registers a made-up activity that accepts ACTION_SEND for application/pdf, so resolution
        // finds a receiver.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        click(R.id.tv_documents_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose stream extra is the content URI of the checked
        // document's PDF.
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] pdf = IOUtils.toByteArray(in);
            // Reading through the content resolver yields the whole file, starting with the PDF
            // signature.
            assertEquals(new File(made.getPath()).length(), pdf.length);
            assertEquals("%PDF-", new String(pdf, 0, 5, "ISO-8859-1"));
        }
    }

    @Test
    public void tapOpensTheGalleryAtPageOneOrSaysInProcess() throws Exception {
        DSDocumentResult made = createDocument();
        savePlaceholder();
        // Keeps the placeholder in process, so tapping it is refused.
        setStatic(DocumentsPresenter.class, "mFirstLoad", false);
        open();
        waitFor(() -> items().size() == 2);

        clickCell(0);
        assertToast(R.string.common_document_in_process);
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickCell(1);
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        // The gallery opens at page index 0 and receives the document result, with the same PDF
        // path, as a parcelable extra.
        assertEquals(0, gallery.getIntExtra("docscanner.extra.POSITION", -1));
        DSDocumentResult sent = gallery.getParcelableExtra("docscanner.extra.DOCUMENT_RESULT");
        assertEquals(made.getPath(), sent.getPath());
    }

    @Test
    public void twoTapsOnTheTitleBarWithin200msScrollToTheTop() throws Exception {
        open();
        final List<Integer> scrolls = new ArrayList<>();
        // Replaces the layout manager with one that records requested scroll positions instead of
        // scrolling.
        list.setLayoutManager(new GridLayoutManager(activity, 3) {
            @Override
            public void smoothScrollToPosition(RecyclerView view, RecyclerView.State state, int position) {
                scrolls.add(position);
            }
        });
        View bar = activity.findViewById(R.id.navigation_view);
        // Moves the clock well past the start before the first tap.
        advance(5000);
        bar.performClick();
        advance(250);
        // Taps 250 ms apart are too slow to scroll.
        bar.performClick();
        advance(150);
        assertTrue(scrolls.isEmpty());
        // This tap comes 150 ms after the previous one, within 200 ms, so the list scrolls to
        // position 0.
        bar.performClick();
        advance(10);
        assertEquals(Arrays.asList(0), scrolls);
    }

    @Test
    public void navStartOpensSettings() throws Exception {
        open();
        click(R.id.start_action);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void createEventsReloadRecreateOrReportFailure() throws Exception {
        open();
        waitFor(() -> text(R.id.tv_documents_no_docs).isShown());

        DSDocumentResult made = createDocument();
        // A document created while the list is open appears first, already with its PDF.
        waitFor(() -> items().size() == 1 && items().get(0).getDocument() != null);
        assertEquals(made.getId(), ids().get(0));

        // Status 1 also processes a document left without its PDF.
        DSDocumentResult left = savePlaceholder();
        // A success event reloads the list; the assertion below shows it also processes the left
        // placeholder, which becomes first.
        EventBus.getDefault().post(new CreateDocEvent(CreateDocEvent.STATUS_SUCCESS));
        waitFor(() -> items().size() == 2 && items().get(0).getDocument() != null);
        assertEquals(left.getId(), ids().get(0));

        ArrayList<DSPage> broken = pages(2);
        store.getImageFile(broken.get(0).getId(), Page.ImageType.ORIGINAL).delete();
        // The first page's image is missing, so creation fails; the list shows the failure toast
        // and no row is added.
        createDocument(broken);
        assertToast(R.string.module_documents_failed_to_create_document);
        assertEquals(Arrays.asList(made.getId(), left.getId()), stored());
    }

    @Test
    public void syncedListReplacesTheShownOneAndSyncFailuresShowToasts() throws Exception {
        DSDocumentResult made = createDocument();
        open();
        waitFor(() -> items().size() == 1);

        DSDocumentResult synced = repository().getDocumentResult(made.getId());
        synced.setSynced(true);
        // Posting a list of results replaces the adapter's items with those very objects, so the
        // row now shows the synced icon.
        EventBus.getDefault().post(new ArrayList<>(Arrays.asList(synced)));
        assertSame(synced, items().get(0));
        assertIcon(0, R.id.iv_document_sync, R.drawable.ic_sync);

        // Each sync failure code is paired by index with the toast it should produce.
        String[] codes = {SyncFailedMsg.STORAGE_SPACE_EXHAUSTED, SyncFailedMsg.TRAFFIC_RATE_EXHAUSTED, SyncFailedMsg.NO_NETWORK};
        int[] toasts = {R.string.common_error_storage_space_exhausted, R.string.common_error_traffic_rate_exhausted,
                R.string.common_this_operation_needs_network};
        for (int i = 0; i < codes.length; i++) {
            SyncFailedMsg msg = new SyncFailedMsg();
            msg.errorCode = codes[i];
            EventBus.getDefault().post(msg);
            assertToast(toasts[i]);
        }
    }

    // ---- helpers

    private void open() {
        // setup runs the activity through create, start and resume. Its list load may still be
        // pending, so callers wait for items.
        controller = Robolectric.buildActivity(DocumentsActivity.class).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.rv_documents_docs);
        idle();
    }

    /** Page images (a light sheet on a dark desk) made into pages as the capture screen does. */
    private ArrayList<DSPage> pages(int count) throws Exception {
        PageFactoryHelper helper = new PageFactoryHelper(app);
        ArrayList<DSPage> pages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(image);
            canvas.drawColor(Color.rgb(40, 40, 45));
            Paint paper = new Paint();
            paper.setColor(Color.rgb(240, 238, 230));
            // Each page's sheet starts 10 px further right, so the images differ. For 400×300
            // images the centre (200, 150) always falls on the sheet.
            canvas.drawRect(60 + 10 * i, 40, 340, 260, paper);
            File file = tmp.newFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                image.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // Pages are built with no optimization from the saved file, as the capture path would.
            pages.add(helper.buildDSPage(file.getAbsolutePath(), OptimizationType.NONE));
        }
        return pages;
    }

    private DSDocumentResult createDocument() throws Exception {
        return createDocument(pages(2));
    }

    /** The app's create path: DocumentService run on the intent createDocument starts. */
    private DSDocumentResult createDocument(ArrayList<DSPage> pages) throws Exception {
        DocumentService.Companion.createDocument(app, pages);
        Intent intent = shadowOf(app).getNextStartedService();
        DocumentService service = Robolectric.buildService(DocumentService.class, intent).create().get();
        Method handle = DocumentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The service runs on this (main) thread; the list loads its events start run inline too,
        // so they read the rows between the service's steps, not while it writes them.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            handle.invoke(service, intent);
        } finally {
            // Restored in finally so later tests load on real IO threads even if the handler
            // throws.
            RxJavaPlugins.setIoSchedulerHandler(null);
        }
        List<Long> ids = stored();
        // Sorted ids put the most recent last; that row is returned as the new document.
        return repository().getDocumentResult(ids.get(ids.size() - 1));
    }

    private DSDocumentResult savePlaceholder() throws Exception {
        return savePlaceholder(pages(2));
    }

    /** A document saved before its PDF is made, as the create path saves it first. */
    private DSDocumentResult savePlaceholder(ArrayList<DSPage> pages) {
        // Built from the pages with no PDF made, so its document stays null until the app
        // processes it.
        DSDocumentResult placeholder = new DSDocumentResult("Scan in process", pages);
        repository().saveDocumentResult(placeholder);
        return placeholder;
    }

    private DocScannerRepository repository() {
        return Injection.provideDocumentRepository(app);
    }

    /** Ids of the stored documents, oldest first. */
    private List<Long> stored() {
        // Takes the repository list's first emission synchronously.
        List<Long> ids = idsOf(repository().listDocumentResultsRx().blockingFirst());
        // Sorted ascending, which the helpers treat as oldest first.
        Collections.sort(ids);
        return ids;
    }

    @SuppressWarnings("unchecked")
    private List<DSDocumentResult> items() {
        return ((RecyclerAdapter<DSDocumentResult>) list.getAdapter()).getItems();
    }

    /** Ids of the shown documents, in list order. */
    private List<Long> ids() {
        return idsOf(items());
    }

    private static List<Long> idsOf(List<DSDocumentResult> results) {
        List<Long> ids = new ArrayList<>();
        for (DSDocumentResult result : results) {
            ids.add(result.getId());
        }
        return ids;
    }

    private View cell(int position, int id) {
        // Runs pending layout first. findViewHolderForAdapterPosition returns null for a position
        // not laid out, so a missing cell fails here with a NullPointerException.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private void clickCell(int position) {
        // Fetching a cell first idles the looper so the row is laid out before it is clicked.
        cell(position, R.id.iv_document_thumbnail);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    private void dialogButton(int which) {
        // Lets the confirmation dialog appear before its button is looked up.
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private void assertBar(boolean delete, boolean share) {
        assertEquals(delete, text(R.id.tv_documents_delete).isEnabled());
        assertEquals(share, text(R.id.tv_documents_share).isEnabled());
    }

    private void assertIcon(int position, int viewId, int drawableId) {
        Drawable shown = ((ImageView) cell(position, viewId)).getDrawable();
        // Drawables loaded from the same resource share one ConstantState, so comparing them shows
        // which resource the view is displaying.
        assertSame(ContextCompat.getDrawable(activity, drawableId).getConstantState(), shown.getConstantState());
    }

    private static void advance(long millis) {
        // Runs the main-looper tasks that fall due within the given span as the scheduler clock
        // moves forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void idle() {
        advance(20);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 250 rounds of a 20 ms real sleep plus a 20 ms looper step, about five seconds of
        // real time, before failing.
        for (int i = 0; i < 250; i++) {
            Thread.sleep(20);
            idle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Reads and writes static fields directly through reflection, bypassing private access.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
