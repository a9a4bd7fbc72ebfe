/*
 * Creates scanned pages from camera bytes or from an existing image file. Each new Page gets its
 * own directory holding the original image, an empty "filtered" subfolder and a JPEG preview. The
 * page is then wrapped in a DSPage that carries the absolute original and preview paths as
 * parameters. The byte path can rotate the image first and can run contour detection on the
 * preview to set the page polygon. The optimization type is set only after buildPage has written
 * the preview.
 */
package norravio.android.docscanner.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.syvodor.snap.entity.OptimizationType;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.lib.detector.ContourDetector;
import net.syvodor.snap.persistence.PageStoreStrategy;

import norravio.android.docscanner.data.DSPage;
import norravio.android.sdk.util.Preconditions;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;

public class PageFactoryHelper {
    private ContourDetector contourDetector;
    private PageStoreStrategy pageStoreStrategy;

    public PageFactoryHelper(Context context) {
        // A null context is rejected here, before getApplicationContext is called and its result
        // cast to Application.
        Preconditions.checkNotNull(context);
        contourDetector = new ContourDetector();
        pageStoreStrategy = new PageStoreStrategy((Application) context.getApplicationContext());
    }

    @NotNull
    public DSPage buildDSPage(byte[] originImage, int originRotation, boolean detectContour, OptimizationType optimizationType) throws IOException {
        Page page = buildPage(originImage, originRotation, detectContour);
        page.setOptimizationType(optimizationType);
        return buildDSPage(page);
    }

    @NotNull
    public DSPage buildDSPage(@NotNull String originImagePath, OptimizationType optimizationType) throws IOException {
        Page page = buildPage(originImagePath);
        page.setOptimizationType(optimizationType);
        return buildDSPage(page);
    }

    /**
     * Both paths are resolved by page id through the store strategy and stored under fixed keys in
     * the page parameters before the page is wrapped.
     */
    private DSPage buildDSPage(Page page) throws IOException {
        File originalImageFile = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.ORIGINAL);
        String originalImagePath = originalImageFile.getAbsolutePath();
        page.getParameters().putString("docscanner.key.ORIGINAL_PATH", originalImagePath);

        File previewImageFile = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.PREVIEW);
        String previewImagePath = previewImageFile.getAbsolutePath();
        page.getParameters().putString("docscanner.key.PREVIEW_PATH", previewImagePath);

        return new DSPage(page);
    }

    private Page buildPage(byte[] originImage, int originRotation, boolean detectContour) throws IOException {
        Page page = new Page();
        // A new Page already has an id, which selects its directory. forceMkdir creates that
        // directory and the "filtered" subfolder, and throws IOException if it cannot.
        File pageDir = pageStoreStrategy.getPageDir(page.getId());
        FileUtils.forceMkdir(pageDir);
        FileUtils.forceMkdir(FileUtils.getFile(pageDir, "filtered"));

        File origin = new File(pageDir, Page.ImageType.ORIGINAL.getFileName());

        // Only a positive rotation re-encodes the image; zero or a negative value writes the bytes
        // unchanged. For example, 90 rotates about the centre, and createBitmap fits the result to
        // the rotated bounds, so a 4000x3000 image becomes 3000x4000.
        if (originRotation > 0) {
            Bitmap originBitmap = BitmapFactory.decodeByteArray(originImage, 0, originImage.length);
            Matrix m = new Matrix();
            m.setRotate(originRotation, (float) originBitmap.getWidth() / 2, (float) originBitmap.getHeight() / 2);
            Bitmap rotatedBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), m, false);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(origin);
                // The rotated image is re-encoded as JPEG at quality 100, so any metadata in the
                // input bytes is not carried into this file.
                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            } finally {
                IOUtils.closeQuietly(fileOutputStream);
            }
        } else {
            FileUtils.writeByteArrayToFile(origin, originImage);
        }

        // The preview is built from the original image just written, and contour detection runs on
        // that preview bitmap rather than on the full-size image.
        Bitmap previewBitmap = buildPreviewPage(page);

        if (detectContour) {
            contourDetector.detect(previewBitmap);
            // When detection is off, the page keeps the polygon it had at construction, and that
            // polygon is the one the preview above was processed with.
            page.setPolygon(contourDetector.getPolygonF());
        }

        return page;
    }

    private Page buildPage(String originImagePath) throws IOException {
        Page page = new Page();
        File pageDir = pageStoreStrategy.getPageDir(page.getId());
        FileUtils.forceMkdir(pageDir);
        FileUtils.forceMkdir(FileUtils.getFile(pageDir, "filtered"));

        File origin = new File(originImagePath);
        File dest = new File(pageDir, Page.ImageType.ORIGINAL.getFileName());
        // copyFile throws if the source is missing and leaves the source file in place.
        FileUtils.copyFile(origin, dest);
        // The returned bitmap is not used here; only the preview file written to disk matters, and
        // no contour detection runs on this path.
        buildPreviewPage(page);
        return page;
    }

    /**
     * Reuses an existing preview file if it decodes into a mutable bitmap. Otherwise it renders a
     * new preview from the original with the page's polygon and optimization code, and saves it as
     * JPEG at quality 90.
     */
    private Bitmap buildPreviewPage(Page page) throws IOException {
        Bitmap previewBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        File previewFile = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.PREVIEW);
        String pathPreviewImage = previewFile.getPath();
        if (previewFile.exists()) {
            previewBitmap = BitmapFactory.decodeFile(pathPreviewImage, options);
        }

        if (previewBitmap == null) {
            // A preview file that exists but fails to decode is deleted before being regenerated,
            // so a corrupt preview is replaced rather than kept.
            previewFile.delete();
            String pathOriginalImage = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.ORIGINAL).getPath();
            previewBitmap = contourDetector.processImageF(pathOriginalImage, page.getPolygon(), page.getOptimizationType().getCode());
            FileOutputStream previewOutputStream = new FileOutputStream(pathPreviewImage);
            try {
                previewBitmap.compress(Bitmap.CompressFormat.JPEG, 90, previewOutputStream);
            } finally {
                IOUtils.closeQuietly(previewOutputStream);
            }
        }
        return previewBitmap;
    }
}
