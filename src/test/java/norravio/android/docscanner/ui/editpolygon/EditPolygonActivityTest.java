/*
 * Exercises the corner-cropping screen under Robolectric: moving the detected polygon and
 * returning the page, what the start button does in retake and cancel modes, and uploading a
 * sample image to a server started inside the test. open() builds the screen for one page and a
 * mode, keeps the controller for lifecycle calls and waits until the image view reports four
 * corners. The polygon is read as relative PointF corners, and click() idles the main looper after
 * each click. API clients, the repository singleton and Glide are reset around every test, since
 * the sample test points the clients at a server URL held in a system property.
 */
package norravio.android.docscanner.ui.editpolygon;

import static android.app.Activity.RESULT_OK;
import static android.os.Looper.getMainLooper;
import static norravio.android.docscanner.ui.capture.CaptureTest.*;
import static norravio.android.docscanner.ui.editpolygon.EditPolygonActivity.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.syvodor.snap.ui.EditPolygonImageView;

import norravio.android.docscanner.Injection;
import norravio.android.docscanner.R;
import norravio.android.docscanner.data.*;
import norravio.android.docscanner.service.DocumentService;
import norravio.android.sdk.ApiManager;
import norravio.android.sdk.module.*;
import norravio.server.NorravioServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EditPolygonActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() {
        ReflectionHelpers.setStaticField(UserInfoRepository.class, "instance", null);
        Glide.tearDown();
        ApiManager.forceReleaseNorravioAPI();
        ApiManager.forceReleaseNorravioUploadFileApi();
    }

    private ActivityController<EditPolygonActivity> controller;

    /** Opened on a page of picture() once the detected polygon shows. */
    private EditPolygonActivity open(DSPage page, int type) throws InterruptedException {
        // makeIntent and the TYPE_ mode constants come from the static import of
        // EditPolygonActivity.
        controller = Robolectric.buildActivity(EditPolygonActivity.class, makeIntent(app, page, type)).setup();
        EditPolygonActivity a = controller.get();
        waitFor(() -> polygon(a).size() == 4);
        return a;
    }

    private static List<PointF> polygon(EditPolygonActivity a) {
        return ((EditPolygonImageView) a.findViewById(R.id.polygon_edit_polygon_polygon)).getPolygon();
    }

    private static void click(EditPolygonActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void adjustTheCornersAndReturnThePage() throws Exception {
        EditPolygonActivity a = open(pages(1).get(0), TYPE_CANCEL);
        // The expected corners are pixel positions over the 300 by 400 picture, e.g. left 50/300 ≈
        // 0.167 and top 60/400 = 0.15.
        assertCorners(polygon(a), 50 / 300f, 60 / 400f, 250 / 300f, 340 / 400f);
        assertEquals("Cancel", ((TextView) a.findViewById(R.id.start_action)).getText().toString());
        // No account is signed in here, and the sample button is gone.
        assertEquals(View.GONE, a.findViewById(R.id.btn_edit_polygon_sample).getVisibility());
        click(a, R.id.btn_edit_polygon_select_all);
        assertCorners(polygon(a), 0, 0, 1, 1);
        click(a, R.id.btn_edit_polygon_detect_document);
        // Detection is asynchronous: the first x moving past 0.1, away from the full-image 0,
        // shows it has replaced the select-all corners.
        waitFor(() -> polygon(a).get(0).x > 0.1);
        assertCorners(polygon(a), 50 / 300f, 60 / 400f, 250 / 300f, 340 / 400f);
        click(a, R.id.btn_edit_polygon_select_all);
        // Pause and resume must not bring back the detected corners; the loop gives any background
        // work 50 rounds of 20 ms, about one second, to land before checking.
        controller.pause().resume(); // another app came and went: the corners stay
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        click(a, R.id.end_action);
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        DSPage edited = shadowOf(a).getResultIntent().getParcelableExtra("docscanner.extra.EDITED_DATA");
        // Corners come back as x,y pairs joined by semicolons, top-left, top-right, bottom-right,
        // bottom-left, here the full image after select all.
        assertEquals("0.0,0.0;1.0,0.0;1.0,1.0;0.0,1.0", edited.getPolygon());
    }

    @Test
    public void retakeAndBackDeleteThePageCancelKeepsIt() throws Exception {
        DSPage retaken = pages(1).get(0);
        EditPolygonActivity a = open(retaken, TYPE_RETAKE);
        assertEquals("Retake", ((TextView) a.findViewById(R.id.start_action)).getText().toString());
        click(a, R.id.start_action);
        assertTrue(a.isFinishing());
        Intent delete = shadowOf(app).getNextStartedService();
        // Robolectric records started services without running them, so the delete request is
        // handled by calling onHandleIntent directly; afterwards the page's folder no longer
        // exists.
        ReflectionHelpers.callInstanceMethod(Robolectric.buildService(DocumentService.class, delete).create().get(),
                "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, delete));
        assertFalse(new File(retaken.getPath()).getParentFile().exists());

        DSPage backed = pages(1).get(0);
        // In retake mode back also sends the page to DocumentService, identified by its id.
        open(backed, TYPE_RETAKE).onBackPressed();
        assertEquals(backed.getId(), ((DSPage) shadowOf(app).getNextStartedService().getParcelableExtra("docscanner.extra.PAGE")).getId());

        DSPage kept = pages(1).get(0);
        a = open(kept, TYPE_CANCEL);
        click(a, R.id.start_action);
        assertTrue(a.isFinishing());
        // Cancel mode starts no service and the image file stays on disk.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(new File(kept.getPath()).exists());
    }

    @Test
    public void staffUploadsTheSampleToTheSampleSandbox() throws Exception {
        File data = tmp.newFolder();
        // Port 0 picks a free port; the server keeps its data in the temporary folder, which the
        // test edits below.
        NorravioServer server = NorravioServer.start(0, data);
        try {
            System.setProperty("norravio.server.url", server.url());
            // Signs in through the real login call, stores the returned name and token, then
            // releases the API so a new client is built after the sign-in.
            VerifyResult signIn = Injection.provideNorravioAPI(app)
                    .loginV1(new LoginBody("staff@norravio.net", "password123", null)).blockingFirst();
            UserInfoRepository.getInstance(app).saveUsernameAndTokenAndMachineName(signIn.getUserName(), signIn.getToken(), "phone");
            ApiManager.forceReleaseNorravioAPI();
            DSPage page = pages(1).get(0);
            View sample = open(page, TYPE_CANCEL).findViewById(R.id.btn_edit_polygon_sample);
            sample.performClick();
            waitFor(() -> "Upload sample completed".equals(ShadowToast.getTextOfLatestToast()));
            Path uploaded = Files.walk(data.toPath()).filter(p -> p.endsWith(page.getId() + ".jpeg")).findFirst().get();
            assertTrue(uploaded.getParent().endsWith("Samples/staff@norravio.net"));
            // The uploaded file is 300 wide, the full picture, not the 200-wide area inside the
            // detected corners.
            assertEquals(300, BitmapFactory.decodeFile(uploaded.toString()).getWidth());

            // no sandbox of that name: nothing is uploaded
            server.stop();
            Path accounts = data.toPath().resolve("accounts.json");
            // Renaming the sandbox in the stored account data, then restarting on the same folder,
            // leaves no sandbox with the expected name.
            Files.writeString(accounts, Files.readString(accounts).replace("Scan Samples", "Old samples"));
            server = NorravioServer.start(0, data);
            System.setProperty("norravio.server.url", server.url());
            // reset() drops the API clients so the next upload goes to the restarted server's new
            // URL.
            reset();
            sample.performClick();
            waitFor(() -> "Not found: Scan Samples".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stops whichever server is current, the first or the restarted one, and clears the
            // property for later tests.
            server.stop();
            System.clearProperty("norravio.server.url");
        }
    }
}
