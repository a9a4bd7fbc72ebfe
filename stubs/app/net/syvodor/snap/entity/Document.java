/* Stand-in for the Scanbot SDK's Document entity (outside code, not served by any registry):
   a made document; its PDF and thumbnail live in the directory given by DocumentStoreStrategy. */
package net.syvodor.snap.entity;

public class Document {

    private final String id;
    private final String name;
    private int pagesCount;
    private String thumbnailUri;

    public Document(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPagesCount() {
        return pagesCount;
    }

    public void setPagesCount(int pagesCount) {
        this.pagesCount = pagesCount;
    }

    /**
     * The absolute path of the thumbnail JPEG of page 1, or null before processing.
     */
    public String getThumbnailUri() {
        return thumbnailUri;
    }

    public void setThumbnailUri(String thumbnailUri) {
        this.thumbnailUri = thumbnailUri;
    }
}
