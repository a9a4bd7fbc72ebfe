/* Stand-in for the Scanbot SDK's DocumentProcessor (outside code, not served by any registry):
   makes one PDF of a draft's pages (each cropped to its polygon, filtered, then rotated) and a
   JPEG thumbnail of page 1, both in the document's directory. */
package net.syvodor.snap.process;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.lib.detector.ContourDetector;
import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;
import net.syvodor.snap.process.util.DocumentDraft;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Builds one PDF for a draft. Each page's ORIGINAL image is cropped to its polygon and filtered by
 * ContourDetector.processImageF, then rotated by the page's rotation, JPEG-encoded and added to
 * PdfWriter in draft order; page 1 is also scaled to a thumbnail in the same document directory. A
 * draft without pages is refused before anything is written. Any IOException or RuntimeException
 * deletes the whole document directory and is rethrown. The document's page count and thumbnail
 * path are set only after the PDF is closed.
 */
public class DocumentProcessor {

    private static final int JPEG_QUALITY = 85;
    private static final int THUMBNAIL_SIZE = 300;
    private static final String THUMBNAIL_FILE = "thumbnail.jpg";

    private final PageStoreStrategy pageStoreStrategy;
    private final DocumentStoreStrategy documentStoreStrategy;
    private final ContourDetector contourDetector;

    public DocumentProcessor(PageStoreStrategy pageStoreStrategy,
                             DocumentStoreStrategy documentStoreStrategy,
                             ContourDetector contourDetector) {
        this.pageStoreStrategy = pageStoreStrategy;
        this.documentStoreStrategy = documentStoreStrategy;
        this.contourDetector = contourDetector;
    }

    /**
     * Throws IOException when the draft has no pages or a page's original image cannot be read;
     * the document's directory is then removed again.
     */
    public DocumentProcessingResult processDocument(DocumentDraft draft) throws IOException {
        Document document = draft.getDocument();
        List<Page> pages = draft.getPages();
        if (pages == null || pages.isEmpty()) {
            throw new IOException("Document draft has no pages");
        }
        File documentDir = documentStoreStrategy.getDocumentDir(document.getId());
        FileUtils.forceMkdir(documentDir);
        File pdfFile = new File(documentDir, fileName(document.getName()) + ".pdf");
        File thumbnailFile = new File(documentDir, THUMBNAIL_FILE);

        try {
            PdfWriter pdf = new PdfWriter(new BufferedOutputStream(new FileOutputStream(pdfFile)), pages.size());
            try {
                for (int i = 0; i < pages.size(); i++) {
                    Bitmap bitmap = renderPage(pages.get(i));
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
                    pdf.addJpegPage(jpeg.toByteArray(), bitmap.getWidth(), bitmap.getHeight());
                    if (i == 0) {
                        writeThumbnail(bitmap, thumbnailFile);
                    }
                    bitmap.recycle();
                }
            } finally {
                pdf.close();
            }
        } catch (IOException | RuntimeException e) {
            FileUtils.deleteQuietly(documentDir);
            throw e;
        }

        document.setPagesCount(pages.size());
        document.setThumbnailUri(thumbnailFile.getAbsolutePath());
        return new DocumentProcessingResult(document, pdfFile, pages);
    }

    /**
     * The page's ORIGINAL image cropped by its polygon and filtered, then turned by its rotation
     * (the polygon belongs to the unrotated image).
     */
    private Bitmap renderPage(Page page) throws IOException {
        File original = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.ORIGINAL);
        Bitmap bitmap = contourDetector.processImageF(original.getAbsolutePath(), page.getPolygon(),
                page.getOptimizationType().getCode());
        if (bitmap == null) {
            throw new IOException("Cannot read the image of page " + page.getId() + ": " + original);
        }
        int degrees = page.getRotationType().getDegrees();
        if (degrees % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(degrees);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }

    private static void writeThumbnail(Bitmap page, File file) throws IOException {
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(page.getWidth(), page.getHeight()));
        Bitmap thumbnail = Bitmap.createScaledBitmap(page,
                Math.max(1, Math.round(page.getWidth() * scale)),
                Math.max(1, Math.round(page.getHeight() * scale)), true);
        FileOutputStream out = new FileOutputStream(file);
        try {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        if (thumbnail != page) {
            thumbnail.recycle();
        }
    }

    /**
     * The document name with characters that file systems refuse replaced; "document" when empty.
     */
    private static String fileName(String name) {
        String cleaned = name == null ? "" : name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        return cleaned.isEmpty() ? "document" : cleaned;
    }
}
