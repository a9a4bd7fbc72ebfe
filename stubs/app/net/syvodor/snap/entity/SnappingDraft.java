/* Stand-in for the Scanbot SDK's SnappingDraft (outside code, not served by any registry):
   the pages and name of a document still to be made; combined means all pages go into one document. */
package net.syvodor.snap.entity;

import java.util.ArrayList;
import java.util.List;

public class SnappingDraft {

    private final List<Page> pages = new ArrayList<>();
    private String documentName;
    private boolean combined;

    public void addPage(Page page) {
        pages.add(page);
    }

    public List<Page> getPages() {
        return pages;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public boolean isCombined() {
        return combined;
    }

    public void setCombined(boolean combined) {
        this.combined = combined;
    }
}
