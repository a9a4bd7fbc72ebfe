package norravio.android.sdk.module;

/**
 * Body of mkdir: the absolute path of the folder.
 */
public class PathInternal {
  private String path;

  public PathInternal(String path) {
    this.path = path;
  }

  public String getPath() {
    return path;
  }
}
