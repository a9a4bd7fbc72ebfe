package norravio.android.sdk.module;

/**
 * One item of a sandbox: its absolute path ("/folder/name"), its type
 * ({@link norravio.android.sdk.consts.MetaDataTypeConsts}) and its size in bytes.
 */
public class Metadata {
  /**
   * Stand-in for "no item", compared by identity.
   */
  public static final Metadata DEFAULT = new Metadata();

  private String path;
  private String type;
  private long size;

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public long getSize() {
    return size;
  }

  public void setSize(long size) {
    this.size = size;
  }
}
