/* Stand-in for the Scanbot SDK's DocumentStoreStrategy (outside code, not served by any registry):
   documents are kept under the app's own files dir, one directory per document id:
   snapping_documents/<id>/. */
package net.syvodor.snap.persistence;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

public class DocumentStoreStrategy {

    private static final String DOCUMENTS_DIR = "snapping_documents";

    private final Context context;

    public DocumentStoreStrategy(Context context) {
        this.context = context;
    }

    /**
     * Created when missing.
     */
    public File getDocumentsDir() throws IOException {
        File dir = new File(context.getFilesDir(), DOCUMENTS_DIR);
        FileUtils.forceMkdir(dir);
        return dir;
    }

    /**
     * Not created here.
     */
    public File getDocumentDir(String documentId) throws IOException {
        return new File(getDocumentsDir(), documentId);
    }
}
