/* Stand-in for the Scanbot SDK's DocumentProcessingResult (outside code, not served by any
   registry): the processed document, its PDF file and the pages it was made of. */
package net.syvodor.snap.process;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;

import java.io.File;
import java.util.List;

public class DocumentProcessingResult {

    private final Document document;
    private final File documentFile;
    private final List<Page> pages;

    public DocumentProcessingResult(Document document, File documentFile, List<Page> pages) {
        this.document = document;
        this.documentFile = documentFile;
        this.pages = pages;
    }

    public Document getDocument() {
        return document;
    }

    public File getDocumentFile() {
        return documentFile;
    }

    /**
     * The draft's pages, in document order.
     */
    public List<Page> getPages() {
        return pages;
    }
}
