/*
 * Root path and separator strings, both a single slash, for building remote paths.
 */
package norravio.android.sdk.consts;

public class PathConsts {
  public static final String ROOT_NORRAVIO_PATH = "/";
  public static final String PATH_SEPARATOR = "/";
}
