/* Stand-in for the Scanbot SDK's PageStoreStrategy (outside code, not served by any registry):
   pages are kept under the app's own files dir, one directory per page id: snapping_pages/<id>/. */
package net.syvodor.snap.persistence;

import android.content.Context;

import net.syvodor.snap.entity.Page;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class PageStoreStrategy {

    private static final String PAGES_DIR = "snapping_pages";

    private final Context context;

    public PageStoreStrategy(Context context) {
        this.context = context;
    }

    /**
     * Created when missing.
     */
    public File getPagesDir() throws IOException {
        File dir = new File(context.getFilesDir(), PAGES_DIR);
        FileUtils.forceMkdir(dir);
        return dir;
    }

    /**
     * Not created here.
     */
    public File getPageDir(String pageId) throws IOException {
        return new File(getPagesDir(), pageId);
    }

    public File getImageFile(String pageId, Page.ImageType imageType) throws IOException {
        return new File(getPageDir(pageId), imageType.getFileName());
    }
}
