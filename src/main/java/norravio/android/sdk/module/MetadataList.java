package norravio.android.sdk.module;

import java.util.List;

/**
 * One page of a folder listing. When truncated is true, the next page is asked for with this
 * etag and the display name of the last item as the marker.
 */
public class MetadataList {
  private String etag;
  private List<Metadata> contents;
  private boolean truncated;

  public String getEtag() {
    return etag;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public List<Metadata> getContents() {
    return contents;
  }

  public void setContents(List<Metadata> contents) {
    this.contents = contents;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setTruncated(boolean truncated) {
    this.truncated = truncated;
  }
}
