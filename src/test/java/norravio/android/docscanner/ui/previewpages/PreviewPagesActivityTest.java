/*
 * Tests the page preview screen, where pages are selected in a grid, deleted after confirmation
 * and handed back to the caller. delete() presses delete, checks the confirmation text formatted
 * with the selected count, confirms and returns the pages sent to DocumentService. result() checks
 * the screen finished with OK and returns the remaining pages.
 */
package norravio.android.docscanner.ui.previewpages;

import static android.os.Looper.getMainLooper;
import static norravio.android.docscanner.ui.capture.CaptureTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import norravio.android.docscanner.R;
import norravio.android.docscanner.data.DSPage;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreviewPagesActivityTest {

    @Before
    @After
    public void reset() {
        // Runs before and after each test so no EventBus subscriber or Glide state survives
        // between tests.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Glide.tearDown();
    }

    private static PreviewPagesActivity open(ArrayList<DSPage> pages) {
        // The screen gets its own copy, leaving the test's list intact for the id checks.
        return Robolectric.buildActivity(PreviewPagesActivity.class,
                PreviewPagesActivity.makeIntent(RuntimeEnvironment.getApplication(), new ArrayList<>(pages))).setup().get();
    }

    private static String text(PreviewPagesActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Delete, confirmed: the pages DocumentService is asked to delete. */
    private static ArrayList<DSPage> delete(PreviewPagesActivity a, int count) {
        a.findViewById(R.id.iv_preview_pages_delete).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.module_preview_pages_delete_message, count),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Reads the PAGES list from the next recorded service start.
        return shadowOf(a.getApplication()).getNextStartedService().getParcelableArrayListExtra("docscanner.extra.PAGES");
    }

    private static ArrayList<DSPage> result(PreviewPagesActivity a) {
        assertTrue(a.isFinishing());
        // -1 is Activity.RESULT_OK.
        assertEquals(-1, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getParcelableArrayListExtra("docscanner.extra.PREVIEW_PAGES");
    }

    @Test
    public void checkDeleteAndReturnTheRemainingPages() throws Exception {
        ArrayList<DSPage> pages = pages(3);
        PreviewPagesActivity a = open(pages);
        RecyclerView grid = a.findViewById(R.id.rv_preview_pages_content);
        // Waits until all three cells exist and the last thumbnail holds a loaded bitmap.
        waitFor(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(2)
                .findViewById(R.id.iv_preview_page_thumbnail)).getDrawable() instanceof BitmapDrawable);
        // Delete stays disabled while nothing is selected.
        assertFalse(a.findViewById(R.id.iv_preview_pages_delete).isEnabled());
        // The start action flips between select all and unselect all, and its label follows.
        a.findViewById(R.id.start_action).performClick();
        assertEquals("3 selected", text(a, R.id.title));
        assertEquals("Unselect all", text(a, R.id.start_action));
        a.findViewById(R.id.start_action).performClick();
        assertEquals("0 selected", text(a, R.id.title));
        assertEquals("Select all", text(a, R.id.start_action));

        grid.getChildAt(0).performClick();
        grid.getChildAt(2).performClick();
        assertEquals("2 selected", text(a, R.id.title));
        // Deleted pages come in grid order, first then third, leaving the middle page.
        ArrayList<DSPage> deleted = delete(a, 2);
        assertEquals(pages.get(0).getId(), deleted.get(0).getId());
        assertEquals(pages.get(2).getId(), deleted.get(1).getId());
        waitFor(() -> grid.getChildCount() == 1);
        // The selection empties after a delete.
        assertEquals("0 selected", text(a, R.id.title));
        a.findViewById(R.id.end_action).performClick();
        assertEquals(pages.get(1).getId(), result(a).get(0).getId());
        // result() can be called twice; the finished screen keeps its result intent.
        assertEquals(1, result(a).size());
    }

    @Test
    public void deletingEveryPageReturnsAnEmptyList() throws Exception {
        PreviewPagesActivity a = open(pages(2));
        // Select all, then delete both pages.
        a.findViewById(R.id.start_action).performClick();
        assertEquals(2, delete(a, 2).size());
        // An empty list comes back, not a missing extra.
        assertTrue(result(a).isEmpty());
    }
}
