package norravio.android.sdk.util;

import norravio.android.sdk.consts.PathConsts;
import norravio.android.sdk.module.Metadata;

public class MetadataUtils {

  /**
   * The path of childName inside the folder metadata: "/a" and "b.pdf" give "/a/b.pdf", the root
   * "/" and "b.pdf" give "/b.pdf".
   */
  public static String getPath(Metadata metadata, String childName) {
    String parent = metadata.getPath();
    if (parent.endsWith(PathConsts.PATH_SEPARATOR)) {
      return parent + childName;
    }
    return parent + PathConsts.PATH_SEPARATOR + childName;
  }

  /**
   * The last part of the path: "/a/b.pdf" gives "b.pdf". This is the marker of a listing page.
   */
  public static String getDisplayName(Metadata metadata) {
    String path = metadata.getPath();
    if (path.endsWith(PathConsts.PATH_SEPARATOR) && path.length() > 1) {
      path = path.substring(0, path.length() - 1);
    }
    return path.substring(path.lastIndexOf(PathConsts.PATH_SEPARATOR) + 1);
  }
}
