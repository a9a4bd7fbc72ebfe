/*
 * Permission masks built from four capability bits, each a distinct power of two; the public
 * values are ORs of them, e.g. READ_WRITE = 0x2 | 0x1 | 0x4 = 7 and MANAGE = 15.
 */
package norravio.android.sdk.consts;

public class PermissionConsts {

  /**
   * Because the bits never overlap, every combination maps to a unique value from 0 to 15.
   */
  private static final int PREVIEW_CAP = 0x1;
  private static final int READ_CAP = 0x1 << 1;
  private static final int WRITE_CAP = 0x1 << 2;
  private static final int MANAGE_CAP = 0x1 << 3;

  public static final Integer NONE = 0;
  public static final Integer READ_ONLY = READ_CAP | PREVIEW_CAP;
  public static final Integer WRITE_ONLY = WRITE_CAP;
  public static final Integer READ_WRITE = READ_CAP | PREVIEW_CAP | WRITE_CAP;
  public static final Integer MANAGE = READ_CAP | PREVIEW_CAP | WRITE_CAP | MANAGE_CAP;
  public static final Integer PREVIEW_ONLY = PREVIEW_CAP;
  public static final Integer PREVIEW_WRITE = PREVIEW_CAP | WRITE_CAP;
}
