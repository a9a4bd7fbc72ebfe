/* Stand-in for the Scanbot SDK's DocumentDraftExtractor (outside code, not served by any registry):
   turns a snapping draft into document drafts: one with every page when the draft is combined,
   otherwise one per page. Each document gets a new id. */
package net.syvodor.snap.process.draft;

import net.syvodor.snap.entity.Document;
import net.syvodor.snap.entity.Page;
import net.syvodor.snap.entity.SnappingDraft;
import net.syvodor.snap.process.util.DocumentDraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class DocumentDraftExtractor {

    /**
     * An empty array when the draft has no pages. Separate documents are named "name (n)".
     */
    public DocumentDraft[] extract(SnappingDraft snappingDraft) {
        List<Page> pages = snappingDraft.getPages();
        if (pages.isEmpty()) {
            return new DocumentDraft[0];
        }
        String name = snappingDraft.getDocumentName();
        if (snappingDraft.isCombined() || pages.size() == 1) {
            return new DocumentDraft[]{draft(name, new ArrayList<>(pages))};
        }
        DocumentDraft[] drafts = new DocumentDraft[pages.size()];
        for (int i = 0; i < drafts.length; i++) {
            drafts[i] = draft(name + " (" + (i + 1) + ")", Collections.singletonList(pages.get(i)));
        }
        return drafts;
    }

    private static DocumentDraft draft(String name, List<Page> pages) {
        Document document = new Document(UUID.randomUUID().toString(), name);
        document.setPagesCount(pages.size());
        return new DocumentDraft(document, pages);
    }
}
