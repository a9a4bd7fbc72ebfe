/*
 * No-op DCScanner that can be injected where real recognition is absent: all four recognize
 * methods ignore the image data, dimensions and rotation and return null.
 */
package net.syvodor.snap.dcscanner;

import android.graphics.Bitmap;

import io.scanbot.dcscanner.model.DisabilityCertificateRecognizerResultInfo;

import javax.inject.Inject;

/**
 * A stub implementation for the {@link DCScanner} interface.
 */
public final class StubDCScanner implements DCScanner {

    /**
     * Public constructor.
     */
    @Inject
    public StubDCScanner() {
    }

    @Override
    public final DisabilityCertificateRecognizerResultInfo recognizeDC(byte[] imageBytes, int width, int height, final int rotation) {
        // A null result means nothing was recognized, so callers must null-check whatever this
        // scanner returns.
        return null;
    }

    @Override
    public final DisabilityCertificateRecognizerResultInfo recognizeDCBGR(byte[] rgb, int width, int height, final int rotation) {
        return null;
    }

    @Override
    public final DisabilityCertificateRecognizerResultInfo recognizeDCJPEG(byte[] jpegBytes, int width, int height, final int rotation) {
        return null;
    }

    @Override
    public final DisabilityCertificateRecognizerResultInfo recognizeDCBitmap(Bitmap bitmap, final int rotation) {
        // The bitmap is neither read nor recycled here; the caller keeps ownership of it.
        return null;
    }
}
