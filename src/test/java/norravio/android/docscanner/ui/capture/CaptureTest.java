/*
 * The camera view refuses to be built without a valid scanning SDK licence, so the capture screen
 * cannot start here; the tests assert that refusal and then exercise what lies behind it: building
 * pages from a shutter picture or an imported photo, and the documents screen opening capture and
 * passing the pages it returns to the edit-captures screen. The static helpers picture, pages,
 * waitFor and assertCorners are also used by other tests. reset runs before and after every test,
 * so a filter saved to the user repository does not reach another test.
 */
package norravio.android.docscanner.ui.capture;

import static android.app.Activity.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.*;
import android.widget.TextView;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.function.BooleanSupplier;

import net.syvodor.snap.camera.ScanbotCameraView;
import net.syvodor.snap.entity.OptimizationType;

import norravio.android.docscanner.R;
import norravio.android.docscanner.data.*;
import norravio.android.docscanner.ui.documents.DocumentsActivity;
import norravio.android.docscanner.ui.editcapture.EditCapturesActivity;
import norravio.android.docscanner.util.PageFactoryHelper;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Capture stops at the Scanbot licence check (no key exists); what lies behind it runs here. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    /**
     * Matched as a substring of the SDK's refusal message, which may carry more text.
     */
    private static final String LICENCE = "ScanbotSDK license is not valid or expired";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        // Clears the repository's static singleton, so the next getInstance builds a new one.
        ReflectionHelpers.setStaticField(UserInfoRepository.class, "instance", null);
    }

    /** A camera picture (JPEG, 300x400): a light sheet (x 50..250, y 60..340) on a dark table. */
    public static byte[] picture() {
        Bitmap picture = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        // The top byte of each colour is alpha, so both fills are opaque.
        picture.eraseColor(0xFF1E1E1E);
        Paint paint = new Paint();
        paint.setColor(0xFFEBEBE1);
        new Canvas(picture).drawRect(50, 60, 250, 340, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    /** Pages as the shutter makes them from picture(). */
    public static ArrayList<DSPage> pages(int count) throws IOException {
        ArrayList<DSPage> pages = new ArrayList<>();
        // Each page comes from a new copy of picture(), built with rotation 0 and no filter.
        while (pages.size() < count) {
            pages.add(new PageFactoryHelper(RuntimeEnvironment.getApplication())
                    .buildDSPage(picture(), 0, true, OptimizationType.NONE));
        }
        return pages;
    }

    /** Runs the main looper, as a device would, until done. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds: each sleeps 20 ms of real time for background work and then advances
        // the main looper by 20 ms, so about 6 s in all; the final assert fails if the condition
        // never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        }
        assertTrue(done.getAsBoolean());
    }

    /** The top-left and bottom-right corners of the polygon, in parts of the image. */
    public static void assertCorners(List<PointF> polygon, float left, float top, float right, float bottom) {
        float[] want = {left, top, right, bottom};
        // Takes point 0 as top-left and point 2 as bottom-right, so the polygon must start at the
        // top-left corner and go round to the opposite one.
        float[] got = {polygon.get(0).x, polygon.get(0).y, polygon.get(2).x, polygon.get(2).y};
        // Each corner may be off by up to 0.03 of the image size; the polygon's text is the
        // failure message.
        assertArrayEquals(polygon.toString(), want, got, 0.03f);
    }

    @Test
    public void cameraViewRefusesWithoutLicence() {
        // Constructing the view alone throws, before any layout or camera work.
        assertTrue(assertThrows(RuntimeException.class, () -> new ScanbotCameraView(app)).getMessage().contains(LICENCE));
    }

    @Test
    public void captureStopsAtTheLicenceAndItsPagesAreBuiltBehindIt() throws Exception {
        Throwable refused = assertThrows(RuntimeException.class,
                () -> Robolectric.buildActivity(CaptureActivity.class, CaptureActivity.Companion.makeIntent(app)).setup());
        while (refused.getCause() != null) refused = refused.getCause();
        assertTrue(refused.getMessage().contains(LICENCE));

        // the shutter's picture, taken turned 90 degrees: contour detected, remembered filter
        UserInfoRepository.getInstance(app).saveImageFilter(OptimizationType.COLOR_DOCUMENT);
        OptimizationType filter = UserInfoRepository.getInstance(app).getImageFilter();
        PageFactoryHelper factory = new PageFactoryHelper(app);
        // Turned 90 degrees, the 300x400 picture becomes 400 wide and 300 high: the sheet's y
        // range 60..340 becomes x 60..340 of 400 (0.15 to 0.85), and its x range 50..250 becomes y
        // 50..250 of 300 (about 0.167 to 0.833).
        DSPage shot = factory.buildDSPage(picture(), 90, true, filter);
        assertEquals(OptimizationType.COLOR_DOCUMENT, shot.getOptimizationTypeEnum());
        Bitmap original = BitmapFactory.decodeFile(shot.getPath());
        assertEquals(400, original.getWidth());
        // The factory also writes a preview.jpg beside the page image.
        assertTrue(new File(new File(shot.getPath()).getParent(), "preview.jpg").exists());
        assertCorners(shot.getPolygonF(), 60 / 400f, 50 / 300f, 340 / 400f, 250 / 300f);

        // an imported photo is copied into a page of its own, whole, with the remembered filter
        File photo = tmp.newFile();
        Files.write(photo.toPath(), picture());
        DSPage imported = factory.buildDSPage(photo.getPath(), filter);
        // An equal length shows the photo is copied as is, not re-encoded.
        assertEquals(photo.length(), new File(imported.getPath()).length());
        // An imported photo keeps the whole image: its corners run clockwise from 0,0.
        assertEquals("0.0,0.0;1.0,0.0;1.0,1.0;0.0,1.0", imported.getPolygon());
        assertEquals(OptimizationType.COLOR_DOCUMENT, imported.getOptimizationTypeEnum());
    }

    @Test
    public void cameraButtonOpensCaptureAndItsPagesOpenEditCaptures() throws Exception {
        ActivityController<DocumentsActivity> c = Robolectric.buildActivity(DocumentsActivity.class).setup();
        // Runs the work the screen posted during setup before the button is clicked.
        shadowOf(getMainLooper()).idle();
        // The cancelled round must start nothing; the OK round, with two pages, must lead to the
        // edit-captures screen.
        for (int result : new int[]{RESULT_CANCELED, RESULT_OK}) {
            c.get().findViewById(R.id.fab_documents_camera).performClick();
            Intent capture = shadowOf(c.get()).getNextStartedActivity();
            assertEquals(CaptureActivity.class.getName(), capture.getComponent().getClassName());
            // Only the low 16 bits of the request code are compared, so bits set above them do not
            // matter.
            assertEquals(272, shadowOf(c.get()).getNextStartedActivityForResult().requestCode & 0xffff);
            shadowOf(c.get()).receiveResult(capture, result,
                    new Intent().putParcelableArrayListExtra("docscanner.extra.CAPTURE_PAGES", pages(2)));
            if (result == RESULT_CANCELED) assertNull(shadowOf(c.get()).getNextStartedActivity());
        }
        // The intent the OK result started, which must carry the two pages to the edit screen.
        Intent edit = shadowOf(c.get()).getNextStartedActivity();
        ActivityController<EditCapturesActivity> e = Robolectric.buildActivity(EditCapturesActivity.class, edit).setup();
        // The edit screen opens at its first page, titled 1 of 2.
        assertEquals("1/2", ((TextView) e.get().findViewById(R.id.title)).getText().toString());
        // Runs both activities through the rest of their lifecycle before the test ends.
        e.pause().stop().destroy();
        c.pause().stop().destroy();
    }
}
