/*
 * Tests two small units: ImageCache, a process-wide cache of bitmaps keyed by path, requested size
 * and the Ops applied to the image, and ProgressRequestBody, which streams a file into a sink and
 * reports each step of progress to a callback. The cache is a singleton that lives as long as the
 * JVM, so the cache test uses a path no earlier test can have stored.
 */
package norravio.android.docscanner.task;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import norravio.android.docscanner.util.EditPolygonImageViewHelper;
import norravio.android.sdk.api.ProgressRequestBody;

import okio.Buffer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns a new but equal Ops on each call, so cache hits show the key compares Ops by value,
     * not by identity.
     */
    private static Ops turned() {
        return new Ops(90, 3, EditPolygonImageViewHelper.getDefaultPolygon());
    }

    @Test
    public void keepsAndReturnsBitmapsByPathSizeAndOps() {
        ImageCache cache = ImageCache.getInstance();
        // A random path keeps entries that other tests put into the shared singleton from matching
        // here.
        String path = "/pages/" + UUID.randomUUID() + ".jpg";
        Bitmap small = Bitmap.createBitmap(12, 3, Bitmap.Config.ARGB_8888);
        Bitmap other = Bitmap.createBitmap(1, 23, Bitmap.Config.ARGB_8888);
        cache.addImageToCache(path, small, 12, 3, turned());
        assertSame(small, cache.getImageFromCache(path, 12, 3, turned()));
        // Same path and size but default Ops misses, so the Ops are part of the key.
        assertNull(cache.getImageFromCache(path, 12, 3, new Ops()));
        assertNull(cache.getImageFromCache(path + "1", 2, 3, turned()));
        assertNull(cache.getImageFromCache(path, 1, 23, turned()));
        // an entry is kept, not replaced; another size is an entry of its own
        cache.addImageToCache(path, other, 12, 3, turned());
        cache.addImageToCache(path, other, 1, 23, turned());
        assertSame(small, cache.getImageFromCache(path, 12, 3, turned()));
        assertSame(other, cache.getImageFromCache(path, 1, 23, turned()));
        // The overload without Ops stores under a key that a new default Ops matches.
        cache.addImageToCache(path, other, 12, 3);
        assertSame(other, cache.getImageFromCache(path, 12, 3, new Ops()));
        // An empty path is refused with an IllegalArgumentException, and a null bitmap with a
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> cache.addImageToCache("", other, 1, 1));
        assertThrows(NullPointerException.class, () -> cache.addImageToCache(path, null, 1, 1));
    }

    @Test
    public void progressRequestBodyStreamsTheFileAndReportsProgress() throws Exception {
        byte[] bytes = new byte[5000];
        // A fixed seed gives the same 5000 bytes on every run.
        new Random(7).nextBytes(bytes);
        File file = tmp.newFile();
        Files.write(file.toPath(), bytes);
        List<String> progress = new ArrayList<>();
        ProgressRequestBody body = new ProgressRequestBody(file, (written, total) -> progress.add(written + "/" + total));
        assertEquals(5000, body.contentLength());
        Buffer sink = new Buffer();
        body.writeTo(sink);
        assertArrayEquals(bytes, sink.readByteArray());
        // One report per 2048-byte chunk: 2048, 4096, then 5000 after the last 904 bytes, each
        // with the file length as the total.
        assertEquals(List.of("2048/5000", "4096/5000", "5000/5000"), progress);
    }
}
