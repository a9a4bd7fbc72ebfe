/*
 * Keeps one document-list entry in a form that can be saved as a row and sent in a Parcel. It is
 * built either from raw pages before processing, or from a DocumentProcessingResult, which also
 * fills did, path, thumbnailPath and the DSDocument. Both constructors start the entry unsynced
 * and derive pageIds from the page list. The Parcel form also carries document and pages, which
 * the row does not.
 */
package norravio.android.docscanner.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.syvodor.snap.entity.Page;
import net.syvodor.snap.process.DocumentProcessingResult;

import org.json.JSONArray;

/**
 * One entry of the documents list as stored in the database (table DS_DOCUMENT_RESULT, see
 * {@link DSDocumentResultDao}). Before processing it has pages but no document (did, path and
 * thumbnailPath are null). pageIds is a JSON array of the page ids in order; document and pages
 * are not columns, DocScannerRepository fills them from did and pageIds.
 */
public class DSDocumentResult implements Parcelable {

    /**
     * Null until the row is inserted; the DAO writes the new row id back here.
     */
    private Long id;
    private String did;
    private String name;
    private String path;
    private String thumbnailPath;
    /**
     * A Boolean, so that a NULL SYNCED column reads back as null rather than false.
     */
    private Boolean synced;
    private String pageIds;

    private DSDocument document;
    private List<DSPage> pages;

    /**
     * The argument order matches the DAO's column order, which readEntity relies on; document and
     * pages stay null.
     */
    public DSDocumentResult(Long id, String did, String name, String path, String thumbnailPath,
                            Boolean synced, String pageIds) {
        this.id = id;
        this.did = did;
        this.name = name;
        this.path = path;
        this.thumbnailPath = thumbnailPath;
        this.synced = synced;
        this.pageIds = pageIds;
    }

    /**
     * Leaves every field null.
     */
    public DSDocumentResult() {
    }

    /**
     * A document still to be processed from these pages.
     */
    public DSDocumentResult(String name, ArrayList<DSPage> pages) {
        this.name = name;
        this.synced = false;
        this.pages = pages;
        // pageIds is computed once here; setPages does not recompute it, so the two can disagree
        // if only one of them is changed later.
        this.pageIds = toPageIds(pages);
    }

    /**
     * A processed document; its pages are the processed pages.
     */
    public DSDocumentResult(String name, DocumentProcessingResult processingResult) {
        this.name = name;
        this.synced = false;
        // did is the SDK document's id, which is also the key of the matching DSDocument row.
        this.did = processingResult.getDocument().getId();
        this.path = processingResult.getDocumentFile().getAbsolutePath();
        this.thumbnailPath = processingResult.getDocument().getThumbnailUri();
        this.document = new DSDocument(processingResult.getDocument());
        List<DSPage> dsPages = new ArrayList<>();
        // Pages keep the order the processing result gives, and pageIds follows that order.
        for (Page page : processingResult.getPages()) {
            dsPages.add(new DSPage(page));
        }
        this.pages = dsPages;
        this.pageIds = toPageIds(dsPages);
    }

    protected DSDocumentResult(Parcel in) {
        // readValue reads the null-or-Long that writeValue wrote; all reads follow writeToParcel's
        // order.
        id = (Long) in.readValue(Long.class.getClassLoader());
        did = in.readString();
        name = in.readString();
        path = in.readString();
        thumbnailPath = in.readString();
        synced = (Boolean) in.readValue(Boolean.class.getClassLoader());
        pageIds = in.readString();
        // document and pages may be null, as before processing; writeParcelable and writeTypedList
        // record that, so they read back as null.
        document = in.readParcelable(DSDocument.class.getClassLoader());
        pages = in.createTypedArrayList(DSPage.CREATOR);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The id of the processed document, null before processing.
     */
    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The PDF file, null before processing.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public Boolean getSynced() {
        return synced;
    }

    public void setSynced(Boolean synced) {
        this.synced = synced;
    }

    public String getPageIds() {
        return pageIds;
    }

    public void setPageIds(String pageIds) {
        this.pageIds = pageIds;
    }

    public DSDocument getDocument() {
        return document;
    }

    public void setDocument(DSDocument document) {
        this.document = document;
    }

    public List<DSPage> getPages() {
        return pages;
    }

    public void setPages(List<DSPage> pages) {
        this.pages = pages;
    }

    /**
     * For page ids "a" and "b" this gives ["a","b"]; an empty list gives [].
     */
    private static String toPageIds(List<DSPage> pages) {
        JSONArray array = new JSONArray();
        for (DSPage page : pages) {
            array.put(page.getId());
        }
        return array.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeString(did);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(thumbnailPath);
        dest.writeValue(synced);
        dest.writeString(pageIds);
        dest.writeParcelable(document, flags);
        dest.writeTypedList(pages);
    }

    public static final Creator<DSDocumentResult> CREATOR = new Creator<DSDocumentResult>() {
        @Override
        public DSDocumentResult createFromParcel(Parcel in) {
            return new DSDocumentResult(in);
        }

        @Override
        public DSDocumentResult[] newArray(int size) {
            return new DSDocumentResult[size];
        }
    };
}
