/*
 * Loads an image file into an ImageView through Glide, applying a contour-based crop and filter
 * and then an optional rotation. loadImage builds a request that skips Glide's memory cache,
 * resizes to the given size, shows shared placeholder and error drawables, and runs a FillSpace
 * transformation built from the rotation, filter code and polygon. FillSpace does the bitmap work
 * and supplies equality, a hash and a disk-cache key derived from those options, so Glide can tell
 * differently processed results apart.
 */
package norravio.android.docscanner.task;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.util.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.List;

import net.syvodor.snap.entity.OptimizationType;
import net.syvodor.snap.entity.RotationType;
import net.syvodor.snap.lib.detector.ContourDetector;

import norravio.android.docscanner.ui.GlideApp;
import norravio.android.docscanner.util.L;
import norravio.android.sdk.util.Preconditions;

/**
 * ImageLoader
 */
@SuppressWarnings("unused")
public class ImageLoader {

  private static final String TAG = "ImageLoader";

  /**
   * Shown when a load fails; it starts as a solid colour drawable and can be replaced through
   * setErrorDrawable, which affects all later loads.
   */
  private static Drawable sErrorDrawable;

  private static Drawable sPlaceHolderDrawable;

  static {
    sErrorDrawable = new ColorDrawable(Color.parseColor("#FF2B2B2B"));
    sPlaceHolderDrawable = new ColorDrawable(Color.parseColor("#FF2B2B2B"));
  }

  private static ImageLoader sInstance;

  public static ImageLoader getInstance() {
    if (sInstance == null) {
      synchronized (ImageLoader.class) {
        if (sInstance == null) {
          sInstance = new ImageLoader();
        }
      }
    }
    return sInstance;
  }

  /**
   * A null argument is ignored and the current placeholder stays; the change is static and applies
   * to every later request.
   */
  public static void setPlaceHolderDrawable(Drawable drawable) {
    if (drawable != null)
      sPlaceHolderDrawable = drawable;
  }

  public static void setErrorDrawable(Drawable drawable) {
    if (drawable != null)
      sErrorDrawable = drawable;
  }

  public void loadImage(ImageView imageView,
                        String absolutePath,
                        RotationType rotationType,
                        OptimizationType optimizationType,
                        List<PointF> polygon,
                        int width,
                        int height) {
    // Delegates with no listener.
    loadImage(imageView,
              absolutePath,
              rotationType,
              optimizationType,
              polygon,
              width, height, null);
  }

  public void loadImage(ImageView imageView,
                        String absolutePath,
                        RotationType rotationType,
                        OptimizationType optimizationType,
                        List<PointF> polygon,
                        int width,
                        int height,
                        RequestListener<Drawable> listener) {
    // rotationType and optimizationType are not checked here, but they are dereferenced when the
    // Ops is built, so they must be non-null too.
    Preconditions.checkNotNull(imageView);
    Preconditions.checkNotNull(absolutePath);

    L.d(TAG, "loadImage: " + absolutePath);

    // skipMemoryCache bypasses Glide's in-memory cache, so each load decodes again or is served
    // from the disk cache, whose key includes FillSpace.updateDiskCacheKey.
    GlideApp.with(imageView)
            .load(new File(absolutePath))
            .skipMemoryCache(true)
            .override(width, height)
            .transform(new FillSpace(new Ops(rotationType.getDegrees(),
                                             optimizationType.getCode(),
                                             polygon)))
            .placeholder(sPlaceHolderDrawable)
            .error(sErrorDrawable)
            .listener(listener)
            .into(imageView);
  }

  /**
   * A Glide transformation holding one Ops that it applies to each decoded bitmap; equals,
   * hashCode and updateDiskCacheKey all derive from that Ops, so cached results match the options
   * used.
   */
  public static class FillSpace extends BitmapTransformation {

    private static final String ID = "norravio.android.docscanner.transformation.FillSpace";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));
    private Ops ops;

    private FillSpace(Ops ops) {
      Preconditions.checkNotNull(ops);
      this.ops = ops;
    }

    @Override public Bitmap transform(@NonNull BitmapPool pool,
                                      @NonNull Bitmap toTransform,
                                      int outWidth,
                                      int outHeight) {
      // Cropping and filtering come before rotation, so the polygon applies to the decoded,
      // unrotated bitmap.
      toTransform = new ContourDetector().processImageF(toTransform,
                                                        ops.polygon,
                                                        ops.imageFilter);

      // Only positive degrees rotate and 0 keeps the processed bitmap. The rotation is about the
      // centre, and createBitmap sizes the result to the rotated bounds, so at 90 degrees a
      // 400x300 bitmap becomes 300x400.
      if (ops.degrees > 0) {
        Matrix matrix = new Matrix();
        matrix.setRotate(ops.degrees,
                         toTransform.getWidth() / 2f,
                         toTransform.getHeight() / 2f);
        toTransform = Bitmap.createBitmap(toTransform,
                                          0, 0,
                                          toTransform.getWidth(),
                                          toTransform.getHeight(),
                                          matrix,
                                          false);
      }
      return toTransform;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      FillSpace fillSpace = (FillSpace) o;

      // Equality rests only on Ops, so Glide treats two instances with equal options as the same
      // transformation.
      return ops.equals(fillSpace.ops);
    }

    @Override
    public int hashCode() {
      // Mixes the fixed ID hash with the Ops hash, which keeps the hash consistent with equals.
      return Util.hashCode(ID.hashCode(), Util.hashCode(ops.hashCode()));
    }

    @Override public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
      messageDigest.update(ID_BYTES);
      // The buffer holds 40 bytes: the two ints take 8, which leaves room for exactly four points
      // at 8 bytes each, so the polygon must have at most four points.
      ByteBuffer bb = ByteBuffer.allocate(5 * 2 * Float.BYTES)
                                .putInt(ops.degrees)
                                .putInt(ops.imageFilter);
      // Each point adds its x and then its y, so the same points in a different order give a
      // different key.
      for (PointF point : ops.polygon) {
        bb.putFloat(point.x).putFloat(point.y);
      }
      messageDigest.update(bb.array());
    }
  }
}
