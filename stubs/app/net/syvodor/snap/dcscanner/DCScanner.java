/* Stand-in for the Scanbot SDK's DCScanner (outside code, not served by any registry): the
 * disability-certificate recognizer that StubDCScanner implements. */
package net.syvodor.snap.dcscanner;

import android.graphics.Bitmap;

import io.scanbot.dcscanner.model.DisabilityCertificateRecognizerResultInfo;

public interface DCScanner {

    DisabilityCertificateRecognizerResultInfo recognizeDC(byte[] imageBytes, int width, int height, int rotation);

    DisabilityCertificateRecognizerResultInfo recognizeDCBGR(byte[] rgb, int width, int height, int rotation);

    DisabilityCertificateRecognizerResultInfo recognizeDCJPEG(byte[] jpegBytes, int width, int height, int rotation);

    DisabilityCertificateRecognizerResultInfo recognizeDCBitmap(Bitmap bitmap, int rotation);
}
