/*
 * Opens the details screen for a three-page document from DocumentServiceTest.makeDocument and
 * follows it through its paths: the title and page count, a thumbnail loading, a tap that opens
 * the gallery at the tapped page, sharing the PDF, and going back. The FileProvider and share
 * helpers come from DocumentGalleryActivityTest, and the FileProvider cache is cleared before the
 * document is made.
 */
package norravio.android.docscanner.ui.documentdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import norravio.android.docscanner.R;
import norravio.android.docscanner.data.DSDocumentResult;
import norravio.android.docscanner.service.DocumentServiceTest;
import norravio.android.docscanner.ui.documentgallery.DocumentGalleryActivity;
import norravio.android.docscanner.ui.documentgallery.DocumentGalleryActivityTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentDetailsActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void gridOfPages_tapOpensGalleryThere_shareAndBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Sharing goes through FileProvider, whose static cache can still hold roots from an
        // earlier test's app.
        DocumentGalleryActivityTest.resetFileProvider();
        DSDocumentResult document = DocumentServiceTest.makeDocument(app, tmp.getRoot(), 3);
        DocumentDetailsActivity activity = Robolectric.buildActivity(DocumentDetailsActivity.class,
                DocumentDetailsActivity.Companion.makeIntent(app, document)).setup().get();
        RecyclerView grid = activity.findViewById(R.id.rv_document_details_content);

        assertEquals(document.getName(), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(3, grid.getAdapter().getItemCount());
        // Position 2 is the third page; this finds a holder only because setup has already laid
        // out all three rows.
        ImageView thumbnail = grid.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.iv_document_details_page_thumbnail);
        // The thumbnail appears later; the loop sleeps and runs the main looper up to 200 times,
        // about 4 s, until a BitmapDrawable is set.
        for (int i = 0; i < 200 && !(thumbnail.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);

        grid.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        DocumentGalleryActivity galleryActivity =
                Robolectric.buildActivity(DocumentGalleryActivity.class, gallery).setup().get();
        // The gallery opens at the tapped position, 2.
        assertEquals(2, ((ViewPager) galleryActivity.findViewById(R.id.view_pager_document_gallery)).getCurrentItem());

        // With an app that takes a PDF, the share button starts a chooser instead of showing the
        // no-app toast.
        DocumentGalleryActivityTest.installPdfReceiver(app);
        activity.findViewById(R.id.end_action).performClick();
        DocumentGalleryActivityTest.assertSharesPdf(shadowOf(activity).getNextStartedActivity(), document);

        // The start action leaves the screen, so the activity must be finishing.
        activity.findViewById(R.id.start_action).performClick();
        assertTrue(activity.isFinishing());
    }
}
