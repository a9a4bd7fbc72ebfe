/* Stand-in for the Scanbot SDK's DocumentDraft (outside code, not served by any registry):
   a document still to be processed and the pages that go into it, in order. */
package net.syvodor.snap.process.util;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;

import java.util.List;

public class DocumentDraft {

    private final Document document;
    private final List<Page> pages;

    public DocumentDraft(Document document, List<Page> pages) {
        this.document = document;
        this.pages = pages;
    }

    public Document getDocument() {
        return document;
    }

    public List<Page> getPages() {
        return pages;
    }
}
