/*
 * Keeps decoded bitmaps in one process-wide LRU cache keyed by path, requested size and processing
 * options. getInstance lazily creates the singleton with double-checked locking. An add looks the
 * key up first and stores only on a miss, and every get or put synchronises on the cache object.
 */
package norravio.android.docscanner.task;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import norravio.android.sdk.util.Preconditions;
import norravio.android.sdk.util.StringUtils;

/**
 * Image Cache Class is related to Load Image
 */
public class ImageCache {

  private static volatile ImageCache sInstance;
  private LruCache<String, Bitmap> mLruCache;

  public static ImageCache getInstance() {
    if (sInstance == null) {
      synchronized (ImageCache.class) {
        if (sInstance == null) {
          sInstance = new ImageCache();
        }
      }
    }
    return sInstance;
  }

  private ImageCache() {
    // The budget is a quarter of the heap limit in bytes; with a 256 MB max heap the cache holds
    // about 64 MB.
    int maxSize = (int) (Runtime.getRuntime().maxMemory() / 4);

    mLruCache = new LruCache<String, Bitmap>(maxSize) {

      @Override
      protected int sizeOf(String key, Bitmap bitmap) {
        // Reports each entry's byte size so the budget counts bytes rather than entries; a
        // 1000x1000 ARGB_8888 bitmap has 4000 row bytes and costs 4,000,000.
        return bitmap.getRowBytes() * bitmap.getHeight();
      }
    };
  }

  public void addImageToCache(String pathname, Bitmap bitmap, int width, int height) {
    Preconditions.checkArgument(StringUtils.isNotEmpty(pathname), "pathname is empty");
    Preconditions.checkNotNull(bitmap);
    addImageToCache(pathname, bitmap, width, height, new Ops());
  }

  public Bitmap getImageFromCache(String pathname, int width, int height) {
    return getImageFromCache(pathname, width, height, new Ops());
  }

  public void addImageToCache(String pathname,
                              Bitmap bitmap,
                              int width,
                              int height,
                              Ops ops) {
    if (getImageFromCache(pathname, width, height, ops) == null && bitmap != null) {
      synchronized (mLruCache) {
        // The key joins path, size and Ops text, e.g. "a.jpg|200x300" plus the Ops string, so the
        // same file at another size or with other options is a separate entry.
        mLruCache.put(pathname + "|" + width + "x" + height + ops.toString(), bitmap);
      }
    }
  }

  public Bitmap getImageFromCache(String pathname,
                                  int width,
                                  int height,
                                  Ops ops) {
    synchronized (mLruCache) {
      return mLruCache.get(pathname + "|" + width + "x" + height + ops.toString());
    }
  }
}
