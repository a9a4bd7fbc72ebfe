/*
 * Tests the gallery screen, which pages through a document's images: it opens at the page given in
 * the intent, keeps its title on the current page, loads images for the shown page and its
 * neighbours, shares the document's PDF and goes back, and keeps a swiped page across recreation.
 * Its static helpers clear the FileProvider root cache, register an app that accepts a shared PDF,
 * and check a share chooser; the document details test uses them too. setUp clears the cache
 * before making the three-page document, so shares resolve against this test's files.
 */
package norravio.android.docscanner.ui.documentgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import norravio.android.docscanner.R;
import norravio.android.docscanner.data.DSDocumentResult;
import norravio.android.docscanner.service.DocumentServiceTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DocumentGalleryActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DSDocumentResult document;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetFileProvider();
        document = DocumentServiceTest.makeDocument(app, tmp.getRoot(), 3);
    }

    @Test
    public void opensAtPosition_titleFollowsSwipes_sharesAndGoesBack() throws Exception {
        // Positions are zero-based, so opening at 1 shows the second page and a title of 2 of 3.
        Intent intent = DocumentGalleryActivity.Companion.makeIntent(app, document, 1);
        DocumentGalleryActivity activity =
                Robolectric.buildActivity(DocumentGalleryActivity.class, intent).setup().get();
        ViewPager pager = activity.findViewById(R.id.view_pager_document_gallery);
        TextView title = activity.findViewById(R.id.title);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.module_document_gallery_page_selected, 2, 3),
                title.getText().toString());
        // The shown page and its neighbours load their images.
        assertEquals(3, pager.getChildCount());
        for (int i = 0; i < 3; i++) {
            ImageView page = (ImageView) pager.getChildAt(i);
            // The same polling as in the details test: at most 200 rounds of a 20 ms sleep
            // followed by an idle main looper.
            for (int n = 0; n < 200 && !(page.getDrawable() instanceof BitmapDrawable); n++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(page.getDrawable() instanceof BitmapDrawable);
        }

        pager.setCurrentItem(2);
        // Runs pending main-thread work before the title is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.module_document_gallery_page_selected, 3, 3),
                title.getText().toString());

        // No app takes the PDF yet: a toast says so.
        activity.findViewById(R.id.end_action).performClick();
        // No activity takes ACTION_SEND for a PDF yet, so no chooser is started and a toast is
        // shown instead.
        assertEquals(activity.getString(R.string.common_not_found_activity_to_share),
                ShadowToast.getTextOfLatestToast());

        installPdfReceiver(app);
        activity.findViewById(R.id.end_action).performClick();
        assertSharesPdf(shadowOf(activity).getNextStartedActivity(), document);

        activity.findViewById(R.id.start_action).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationKeepsTheSwipedPage() throws Exception {
        Intent intent = DocumentGalleryActivity.Companion.makeIntent(app, document, 0);
        ActivityController<DocumentGalleryActivity> controller =
                Robolectric.buildActivity(DocumentGalleryActivity.class, intent).setup();
        ((ViewPager) controller.get().findViewById(R.id.view_pager_document_gallery)).setCurrentItem(2);
        // recreate destroys the activity and builds a new one from its saved state, so keeping
        // page 2 shows the position is restored from that state, not from the intent.
        controller.recreate();
        DocumentGalleryActivity activity = controller.get();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager_document_gallery)).getCurrentItem());
        assertEquals(activity.getString(R.string.module_document_gallery_page_selected, 3, 3),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
    }

    /**
     * FileProvider keeps its roots in a static cache, which outlives the app (and files dir) of an
     * earlier test in this JVM.
     */
    public static void resetFileProvider() throws Exception {
        // sCache is a private static field read by reflection; if it is missing, getDeclaredField
        // throws and the test fails.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** Makes an app the package manager offers for sharing a PDF. */
    public static void installPdfReceiver(Application app) throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        // Without CATEGORY_DEFAULT the filter would not match implicit intents passed to
        // startActivity.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Send");
        // If the component is already known, this does not add it again.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
    }

    /** Asserts the intent is a chooser offering the document's PDF through the app's FileProvider. */
    public static void assertSharesPdf(Intent chooser, DSDocumentResult document) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file must be offered through the provider registered under this authority.
        assertEquals("norravio.android.docscanner.fileprovider", uri.getAuthority());
        // Only the file name is compared, since a FileProvider URI replaces the file's directory
        // with a root name.
        assertTrue(uri.getPath().endsWith(new File(document.getPath()).getName()));
    }
}
