/* Stand-in for the Scanbot SDK's ZXingBarcodeDetector (outside code, not served by any registry): the
 * SDK's barcode detector backed by ZXing, which this app never uses; built by its dagger factory
 * and holding nothing. */
package net.syvodor.snap.camera.barcode;

import android.content.Context;

public class ZXingBarcodeDetector {

    public ZXingBarcodeDetector(Context context) {
    }
}
