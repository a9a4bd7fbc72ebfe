/*
 * Holds a processed document's id, name, page count and thumbnail URI, copied from the scanner
 * SDK's Document, and carries them between components as a Parcelable. The Parcel constructor and
 * writeToParcel must keep the same field order.
 */
package norravio.android.docscanner.data;

import android.os.Parcel;
import android.os.Parcelable;

import net.syvodor.snap.entity.Document;

/**
 * A processed document as stored in the database (table DS_DOCUMENT, see {@link DSDocumentDao}).
 * The id names the document directory of DocumentStoreStrategy.
 */
public class DSDocument implements Parcelable {

    private String id;
    private String name;
    /**
     * Stored in a NOT NULL column, so an unset count is saved as 0.
     */
    private int pagesCount;
    private String thumbnailUri;

    public DSDocument(String id, String name, int pagesCount, String thumbnailUri) {
        this.id = id;
        this.name = name;
        this.pagesCount = pagesCount;
        this.thumbnailUri = thumbnailUri;
    }

    public DSDocument() {
    }

    /**
     * Takes a snapshot: later changes to the SDK document do not show up here.
     */
    public DSDocument(Document document) {
        this(document.getId(), document.getName(), document.getPagesCount(),
                document.getThumbnailUri());
    }

    /**
     * Reads id, name, pagesCount and thumbnailUri in the order writeToParcel writes them;
     * reordering one side without the other mixes up the fields.
     */
    protected DSDocument(Parcel in) {
        id = in.readString();
        name = in.readString();
        pagesCount = in.readInt();
        thumbnailUri = in.readString();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(pagesCount);
        dest.writeString(thumbnailUri);
    }

    /**
     * Required by Parcelable; the platform uses it to rebuild objects and arrays from a Parcel.
     */
    public static final Creator<DSDocument> CREATOR = new Creator<DSDocument>() {
        @Override
        public DSDocument createFromParcel(Parcel in) {
            return new DSDocument(in);
        }

        @Override
        public DSDocument[] newArray(int size) {
            return new DSDocument[size];
        }
    };
}
