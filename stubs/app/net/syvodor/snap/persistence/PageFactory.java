/* Stand-in for the Scanbot SDK's PageFactory (outside code, not served by any registry):
   makes a new page from an image file: the file is copied into the page directory as the
   ORIGINAL image and a smaller PREVIEW is written beside it. */
package net.syvodor.snap.persistence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.syvodor.snap.entity.Page;
import net.syvodor.snap.util.bitmap.BitmapUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PageFactory {

    private static final int PREVIEW_MAX_SIZE = 600;

    private final PageStoreStrategy pageStoreStrategy;

    public PageFactory(PageStoreStrategy pageStoreStrategy) {
        this.pageStoreStrategy = pageStoreStrategy;
    }

    /**
     * Throws IOException when the file is missing or is not an image.
     */
    public Page buildPage(File imageFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException("Not an image: " + imageFile);
        }

        Page page = new Page();
        File pageDir = pageStoreStrategy.getPageDir(page.getId());
        FileUtils.forceMkdir(pageDir);
        File original = pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.ORIGINAL);
        FileUtils.copyFile(imageFile, original);

        options.inSampleSize = BitmapUtils.calculateInSampleSize(options, PREVIEW_MAX_SIZE, PREVIEW_MAX_SIZE);
        options.inJustDecodeBounds = false;
        Bitmap preview = BitmapFactory.decodeFile(original.getAbsolutePath(), options);
        if (preview == null) {
            FileUtils.deleteQuietly(pageDir);
            throw new IOException("Cannot decode image: " + imageFile);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(pageStoreStrategy.getImageFile(page.getId(), Page.ImageType.PREVIEW));
            preview.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
        return page;
    }
}
