package norravio.android.docscanner.common;

import java.util.Comparator;

import norravio.android.docscanner.data.DSDocumentResult;

/**
 * Newest document first. A document result gets its id when it is first saved (before it is
 * processed, and a processed result keeps that id), and ids only grow, so a larger id means a
 * later creation. A result not saved yet (no id) counts as the newest.
 */
public class DocumentByDateDescComparator implements Comparator<DSDocumentResult> {

    @Override
    public int compare(DSDocumentResult o1, DSDocumentResult o2) {
        Long id1 = o1.getId();
        Long id2 = o2.getId();
        if (id1 == null || id2 == null) {
            return id1 == null ? (id2 == null ? 0 : -1) : 1;
        }
        return id2.compareTo(id1);
    }
}
