/*
 * Decodes an image from a file path or a byte array into a bitmap scaled down toward a requested
 * size. Both decoders make two passes: the first reads only the dimensions, and the second decodes
 * the pixels at a sample size computed from those dimensions. The sample-size step is shared by
 * both and passes straight through to the library helper.
 */
package norravio.android.docscanner.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.syvodor.snap.util.bitmap.BitmapUtils;

class ImageSizer {

    static Bitmap decodeSampledBitmapFromFile(String filePath, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call only fills options.outWidth and outHeight without
        // allocating pixels, so its return value is ignored.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, options);
    }

    static Bitmap decodeSampledBitmapFromBytes(byte[] bytes, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // bytes must be non-null, because bytes.length is read here before any decode happens.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight) {
        // This reads the outWidth and outHeight left by the bounds pass, so it must run after that
        // pass and before inJustDecodeBounds is cleared.
        return BitmapUtils.calculateInSampleSize(options, reqWidth, reqHeight);
    }
}
