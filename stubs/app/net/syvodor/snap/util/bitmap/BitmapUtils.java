/* Stand-in for the Scanbot SDK's BitmapUtils (outside code, not served by any registry). */
package net.syvodor.snap.util.bitmap;

import android.graphics.BitmapFactory;

public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * The largest power of two that keeps both decoded sides at least as large as requested
     * (options holds the bounds read with inJustDecodeBounds). A request of 0 or less on a side
     * does not limit that side; 1 when the image is already small enough.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((reqHeight <= 0 || (halfHeight / inSampleSize) >= reqHeight)
                    && (reqWidth <= 0 || (halfWidth / inSampleSize) >= reqWidth)
                    && (reqWidth > 0 || reqHeight > 0)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
