/*
 * Type names that mark a metadata entry as a directory or a file.
 */
package norravio.android.sdk.consts;

public class MetaDataTypeConsts {
  public static final String DIRECTORY = "directory";
  public static final String FILE = "file";
}
