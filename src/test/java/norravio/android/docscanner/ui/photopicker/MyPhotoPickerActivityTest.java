/*
 * Checks the photo picker against a content provider registered under the MediaStore authority
 * that answers every query with a fixed list of file paths. setUp writes three real pictures into
 * camera and download folders, inserts a null path as a pending entry and grants storage read
 * permission before any screen opens. The test covers album grouping, selection toggling and
 * order, and the OK and cancel results.
 */
package norravio.android.docscanner.ui.photopicker;

import static android.app.Activity.*;
import static norravio.android.docscanner.ui.capture.CaptureTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import norravio.android.docscanner.R;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MyPhotoPickerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> photos = new ArrayList<>();

    /** The device's media store: its photos, newest first. */
    public static class Media extends ContentProvider {
        /**
         * Assigned after registration; the same list object as the test's own field.
         */
        List<String> photos;

        @Override
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // MatrixCursor.addRow needs one value per column, so this answers only a single-column
            // query; uri, selection and order are ignored and rows come back in list order.
            MatrixCursor cursor = new MatrixCursor(columns);
            photos.forEach(photo -> cursor.addRow(new Object[] {photo}));
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Camera gets a and b, Download gets c, and the list order is a, c, b.
        for (String path : new String[]{"DCIM/Camera/a.jpg", "Download/c.jpg", "DCIM/Camera/b.jpg"}) {
            File photo = new File(tmp.getRoot(), path);
            photo.getParentFile().mkdirs();
            Files.write(photo.toPath(), picture());
            photos.add(photo.getPath());
        }
        // After this insert the list is a, null, c, b, so photos.get(3) is b.
        photos.add(1, null); // a pending entry has no path yet
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY).photos = photos;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static MyPhotoPickerActivity open() throws InterruptedException {
        MyPhotoPickerActivity a = Robolectric.buildActivity(MyPhotoPickerActivity.class,
                MyPhotoPickerActivity.Companion.makeIntent(RuntimeEnvironment.getApplication())).setup().get();
        // Three cells for four entries: the null path gets no cell.
        waitFor(() -> ((RecyclerView) a.findViewById(R.id.photo_picker_photos)).getChildCount() == 3);
        return a;
    }

    @Test
    public void checkPhotosAndReturnTheirPathsOrCancel() throws Exception {
        MyPhotoPickerActivity a = open();
        Spinner albums = a.findViewById(R.id.photo_picker_albums);
        // Album counts follow the folders: three in all, two in Camera, one in Download.
        assertEquals(List.of("All photos (3)", "Camera (2)", "Download (1)"),
                List.of(albums.getItemAtPosition(0), albums.getItemAtPosition(1), albums.getItemAtPosition(2)));
        RecyclerView grid = a.findViewById(R.id.photo_picker_photos);
        // Cell 1 is clicked twice and ends unselected, leaving cells 2 and 0 selected, in that
        // order.
        for (int i : new int[]{2, 0, 1, 1}) {
            grid.getChildAt(i).performClick();
        }
        assertEquals("2 selected", ((TextView) a.findViewById(R.id.title)).getText().toString());
        a.findViewById(R.id.end_action).performClick();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        // Paths come back in click order: cell 2 is b (photos.get(3)) and cell 0 is a
        // (photos.get(0)).
        assertEquals(List.of(photos.get(3), photos.get(0)),
                shadowOf(a).getResultIntent().getStringArrayListExtra(MyPhotoPickerActivity.EXTRA_RESULT_SELECTION));

        // cancel returns nothing
        a = open();
        ((RecyclerView) a.findViewById(R.id.photo_picker_photos)).getChildAt(0).performClick();
        // Cancel after a selection still returns no data.
        a.findViewById(R.id.start_action).performClick();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        assertNull(shadowOf(a).getResultIntent());
    }
}
