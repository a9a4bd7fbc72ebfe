/*
 * Checks the generated factories of two barcode detectors and a stub document scanner. A counting
 * Provider shows that each factory get asks for a Context and returns a new detector each time.
 * The stub is expected to answer null for raw, BGR, JPEG and Bitmap input alike.
 */
package net.syvodor.snap.camera.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;

import dagger.internal.Factory;

import javax.inject.Provider;

import net.syvodor.snap.dcscanner.StubDCScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BarcodeFactoriesTest {

    /**
     * Counts Provider.get calls across both factories; JUnit makes a new test instance per test,
     * so each test starts at 0.
     */
    private int contextsAsked;

    private final Provider<Context> contexts = new Provider<Context>() {
        @Override
        public Context get() {
            contextsAsked++;
            return RuntimeEnvironment.getApplication();
        }
    };

    @Test
    public void factoriesBuildANewDetectorFromTheContextEachTime() {
        // Four get calls follow, so asking the provider in create as well as in get would push the
        // count past 4.
        Factory<GoogleVisionBarcodeDetector> vision = GoogleVisionBarcodeDetector_Factory.create(contexts);
        Factory<ZXingBarcodeDetector> zxing = ZXingBarcodeDetector_Factory.create(contexts);

        GoogleVisionBarcodeDetector first = vision.get();
        assertNotNull(first);
        assertNotSame(first, vision.get());
        ZXingBarcodeDetector zxingFirst = zxing.get();
        assertNotNull(zxingFirst);
        assertNotSame(zxingFirst, zxing.get());
        // Two gets per factory, one Context each: 2 + 2 = 4. A factory that cached the context or
        // asked twice would fail here.
        assertEquals(4, contextsAsked);
    }

    @Test
    public void stubScannerAnswersNull() {
        StubDCScanner scanner = new StubDCScanner();
        // 12 bytes fit a 2x2 image at 3 bytes per pixel; the contents are all zero and only a null
        // answer is checked.
        byte[] image = new byte[12];
        assertNull(scanner.recognizeDC(image, 2, 2, 0));
        assertNull(scanner.recognizeDCBGR(image, 2, 2, 90));
        assertNull(scanner.recognizeDCJPEG(image, 2, 2, 0));
        assertNull(scanner.recognizeDCBitmap(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 0));
    }
}
