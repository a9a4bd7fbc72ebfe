/*
 * Drives the capture-editing screen under Robolectric through whole user flows over a list of
 * pages: rotating, filtering, cropping, appending, previewing, deleting and finishing. open()
 * builds the screen from an intent carrying the page list and waits until the current pager page
 * shows a loaded bitmap. answer() clicks a button, takes the screen it starts for a result and
 * feeds back an OK result carrying given pages. service() reads the next DocumentService start and
 * returns the pages it was given. The repository and EventBus singletons and Glide are reset
 * around every test.
 */
package norravio.android.docscanner.ui.editcapture;

import static android.os.Looper.getMainLooper;
import static norravio.android.docscanner.ui.capture.CaptureTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.bumptech.glide.Glide;

import java.util.*;

import net.syvodor.snap.entity.OptimizationType;

import norravio.android.docscanner.R;
import norravio.android.docscanner.data.*;

import org.greenrobot.eventbus.EventBus;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditCapturesActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test: clearing the two static instances through reflection
     * forces new ones, so a remembered filter or a registered subscriber from one test cannot
     * reach the next.
     */
    @Before
    @After
    public void reset() {
        ReflectionHelpers.setStaticField(UserInfoRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        Glide.tearDown();
    }

    private ActivityController<EditCapturesActivity> open(ArrayList<DSPage> pages) throws Exception {
        // setup() takes the activity through create, start and resume; waiting for the first shown
        // bitmap afterwards means every test starts from a fully loaded first page.
        ActivityController<EditCapturesActivity> c = Robolectric.buildActivity(EditCapturesActivity.class,
                EditCapturesActivity.Companion.makeIntent(app, pages)).setup();
        shown(c.get());
        return c;
    }

    private static String title(EditCapturesActivity a) {
        return ((TextView) a.findViewById(R.id.title)).getText().toString();
    }

    /** The shown page's bitmap, once loaded and the spinner is gone (the user waits for it). */
    private static Bitmap shown(EditCapturesActivity a) throws InterruptedException {
        // A one-element array lets the lambda below store its result, since captured locals must
        // be effectively final.
        ViewPager pager = a.findViewById(R.id.viewPager_editCapture_gallery);
        Bitmap[] shown = new Bitmap[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                ImageView page = (ImageView) pager.getChildAt(i);
                // A child counts as the shown page only when its left edge equals the pager's
                // scroll offset, which skips neighbours the pager keeps off screen; it must hold a
                // BitmapDrawable and the loading fragment must be gone.
                if (page.getLeft() == pager.getScrollX() && page.getDrawable() instanceof BitmapDrawable
                        && a.getSupportFragmentManager().findFragmentByTag("fragment.tag.LOADING") == null) {
                    shown[0] = ((BitmapDrawable) page.getDrawable()).getBitmap();
                }
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    private static void confirm(EditCapturesActivity a, int view, int message) {
        a.findViewById(view).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Checking the exact message tells the two delete dialogs, for one page or for the whole
        // document, apart from each other and from the back dialog.
        assertEquals(a.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Idling the looper after the positive click runs the work the confirmation posts before
        // the caller asserts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Answers the screen this button starts the way that screen answers: OK with these pages. */
    private static Intent answer(EditCapturesActivity a, int view, int request, ArrayList<DSPage> pages) {
        a.findViewById(view).performClick();
        // The started intent is consumed here, so each answer() call handles the next screen
        // started for a result.
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(request, started.requestCode);
        // -1 is Activity.RESULT_OK; putting the same list under all three extras lets one helper
        // answer crop, append and preview alike, and edited data is the first page or null for an
        // empty list.
        shadowOf(a).receiveResult(started.intent, -1, new Intent()
                .putParcelableArrayListExtra("docscanner.extra.CAPTURE_PAGES", pages)
                .putParcelableArrayListExtra("docscanner.extra.PREVIEW_PAGES", pages)
                .putExtra("docscanner.extra.EDITED_DATA", pages.isEmpty() ? null : pages.get(0)));
        return started.intent;
    }

    /** The pages DocumentService was started with for this action. */
    private ArrayList<DSPage> service(String action) {
        // Each call consumes one recorded service start, so consecutive calls check the service
        // starts in the order they happened.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals("docscanner.action." + action, service.getAction());
        DSPage page = service.getParcelableExtra("docscanner.extra.PAGE");
        // Single-page actions carry one PAGE extra and bulk actions a PAGES list; wrapping the
        // single page lets callers index both the same way.
        return page != null ? new ArrayList<>(List.of(page)) : service.getParcelableArrayListExtra("docscanner.extra.PAGES");
    }

    @Test
    public void editPagesThenCreateTheDocument() throws Exception {
        ArrayList<DSPage> pages = pages(2);
        EditCapturesActivity a = open(pages).get();
        assertEquals("1/2", title(a));
        Bitmap before = shown(a);
        a.findViewById(R.id.tv_edit_capture_rotate).performClick();
        // A quarter turn swaps the dimensions, so a bitmap w wide and h high becomes h wide and w
        // high.
        assertEquals(before.getHeight(), shown(a).getWidth());

        // the filter popup lists 5 filters; the choice applies to the page and is remembered
        a.findViewById(R.id.tv_edit_capture_image_filters).performClick();
        shadowOf(getMainLooper()).idle();
        // The popup is the last view added to the window manager; its first child is the container
        // whose own first child is the filter list.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(a.getWindowManager())).getViews();
        ViewGroup popup = (ViewGroup) ((ViewGroup) windows.get(windows.size() - 1)).getChildAt(0);
        ListView filters = (ListView) popup.getChildAt(0);
        assertEquals(5, filters.getCount());
        // Position 4 is the fifth and last filter, which the next assert expects to be black and
        // white.
        filters.performItemClick(filters.getChildAt(4), 4, 4);
        shown(a);
        assertEquals(OptimizationType.BLACK_AND_WHITE, UserInfoRepository.getInstance(app).getImageFilter());

        // crop opens Edit polygon on the shown page, which comes back with a new polygon
        DSPage page = pages.get(0);
        // The cropped copy keeps the shown page's id and path and carries a new polygon of
        // relative corner coordinates.
        DSPage cropped = new DSPage(page.getId(), page.getPath(), 90, 4, "0.1,0.1;0.9,0.1;0.9,0.9;0.1,0.9");
        Intent crop = answer(a, R.id.tv_edit_capture_crop, 273, new ArrayList<>(List.of(cropped)));
        // assertSame checks that crop was started on exactly the shown page object, the first one
        // passed in.
        assertSame(page, crop.getParcelableExtra("docscanner.extra.EDITED_DATA"));
        shown(a);

        // appended pages join the end and the pager shows the first of them; delete it again
        ArrayList<DSPage> more = pages(1);
        // Title 3/3: the one appended page becomes the third of three and the pager moves to it.
        answer(a, R.id.tv_edit_capture_append, 276, more);
        assertEquals("3/3", title(a));
        shown(a);
        confirm(a, R.id.tv_edit_capture_delete, R.string.module_edit_capture_delete_page_msg);
        assertEquals(more.get(0).getId(), service("DELETE_PAGE").get(0).getId());
        // Deleting the last of three leaves the pager on the new last page, so the title reads
        // 2/2.
        assertEquals("2/2", title(a));

        a.findViewById(R.id.end_action).performClick();
        assertTrue(a.isFinishing());
        ArrayList<DSPage> created = service("CREATE_DOCUMENT");
        assertEquals(2, created.size());
        // The first page keeps the earlier edits: rotation 90 from the rotate click, the chosen
        // filter and the polygon returned by crop.
        assertEquals(90, created.get(0).getRotationType());
        assertEquals(OptimizationType.BLACK_AND_WHITE, created.get(0).getOptimizationTypeEnum());
        assertEquals(cropped.getPolygon(), created.get(0).getPolygon());
    }

    @Test
    public void previewDeleteAndBackKeepTheListRight() throws Exception {
        // preview returning fewer pages replaces the list; returning none closes the screen
        for (int left : new int[]{2, 0}) {
            ActivityController<EditCapturesActivity> c = open(pages(3));
            Intent preview = answer(c.get(), R.id.tv_edit_capture_preview, 275, pages(left));
            assertEquals(3, preview.getParcelableArrayListExtra("docscanner.extra.EDITED_DATAS").size());
            // With two pages back the title becomes 1/2; with none the screen finishes and the
            // title is left at 1/3.
            assertEquals(left == 0 ? "1/3" : "1/2", title(c.get()));
            assertEquals(left == 0, c.get().isFinishing());
            if (left > 0) {
                // recreate() rebuilds the activity, and the title proves the two-page list, not
                // the three from the intent, survived it.
                assertEquals("1/2", title(c.recreate().get())); // the screen turns: the list stays
            }
            // Each round's controller is torn down before the next one opens.
            c.pause().stop().destroy();
        }
        // deleting the last page deletes it and closes the screen
        ArrayList<DSPage> one = pages(1);
        ActivityController<EditCapturesActivity> c = open(one);
        // With a single page the dialog is the delete-document one rather than delete-page.
        confirm(c.get(), R.id.tv_edit_capture_delete, R.string.module_edit_capture_delete_document_msg);
        assertTrue(c.get().isFinishing());
        assertEquals(one.get(0).getId(), service("DELETE_PAGE").get(0).getId());
        c.pause().stop().destroy();
        // back asks, then discards every page
        c = open(pages(2));
        // The start action acts as back; after confirmation both pages go to DocumentService in
        // one DELETE_PAGES request.
        confirm(c.get(), R.id.start_action, R.string.module_edit_capture_back_pressed_dialog_message);
        assertTrue(c.get().isFinishing());
        assertEquals(2, service("DELETE_PAGES").size());
    }
}
