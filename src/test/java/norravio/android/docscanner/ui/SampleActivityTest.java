/*
 * Checks the sample screen's edit-polygon button in two states: without the test image in the
 * public Downloads folder it only toasts the missing file's name, and with it the button starts
 * the polygon editor for a result. The test then builds the editor from that same intent, waits
 * for its detection to move the polygon, presses Done, and passes the editor's result back to the
 * sample activity by hand; the sample activity then toasts the path and polygon and shows a result
 * image. Buttons are found by their label text through a recursive search of the view tree.
 */
package norravio.android.docscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import net.syvodor.snap.ui.EditPolygonImageView;

import norravio.android.docscanner.R;
import norravio.android.docscanner.ui.capture.CaptureTest;
import norravio.android.docscanner.ui.editpolygon.EditPolygonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The sample screen opens a screen with the Downloads images and shows what comes back. */
@RunWith(RobolectricTestRunner.class)
public class SampleActivityTest {

    @Test
    public void editPolygonButtonOpensTheEditorWithTheDownloadsImageAndShowsItsResult() throws Exception {
        SampleActivity activity = Robolectric.buildActivity(SampleActivity.class).setup().get();
        // The button is found by its label, the string with this id, not by a view id.
        click(activity, R.string.layout_sample_edit_polygon_cancel);
        // No file yet: the toast names the file, and no activity is started.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("img_test_receipt.jpg"));
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());

        File image = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "img_test_receipt.jpg");
        writeImage(image);
        click(activity, R.string.layout_sample_edit_polygon_cancel);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The sample activity must start the editor with this request code.
        assertEquals(273, started.requestCode);
        assertEquals(EditPolygonActivity.class.getName(), started.intent.getComponent().getClassName());

        // the editor itself takes the intent, detects the sheet and returns on Done
        EditPolygonActivity editor = Robolectric.buildActivity(EditPolygonActivity.class, started.intent).setup().get();
        EditPolygonImageView polygon = editor.findViewById(R.id.polygon_edit_polygon_polygon);
        // Waits until detection has moved the polygon: four points, with the first x past 0.1,
        // where the whole-image polygon starts at 0.
        CaptureTest.waitFor(() -> polygon.getPolygon().size() == 4 && polygon.getPolygon().get(0).x > 0.1f);
        editor.findViewById(R.id.end_action).performClick();
        // The two activities are built separately, so the editor's result code and intent are
        // handed to the sample activity here.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        String shown = ShadowToast.getTextOfLatestToast();
        // The sheet starts at x 60 of 400, so its first corner is about 0.15 across; the toast
        // text is the failure message.
        assertTrue(shown, shown.contains(image.getPath()) && shown.contains("PointF(0.15"));
        assertNotNull(((ImageView) activity.findViewById(R.id.iv_sample_result)).getDrawable());
    }

    private static void click(Activity activity, int textId) {
        // Searches from the decor view, so a button anywhere in the window is found; if none has
        // the label, find returns null and performClick throws.
        Button button = find(activity.getWindow().getDecorView(), activity.getString(textId));
        button.performClick();
    }

    private static Button find(View view, String text) {
        // contentEquals compares by characters, so a styled CharSequence label still matches the
        // plain string.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        // Depth-first: children are searched in order, and the first match in any subtree is
        // returned.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void writeImage(File file) throws Exception {
        // The Downloads folder may not exist yet in the test file system.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        // The clip limits the white fill to a sheet from x 60 to 340 and y 80 to 520 on the dark
        // grey 400x600 image.
        canvas.clipRect(60, 80, 340, 520);
        canvas.drawColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
