/*
 * Null-or-empty text checks, plus a byte count formatted for display.
 */
package norravio.android.sdk.util;

import java.text.DecimalFormat;

public class StringUtils {
  private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

  public static boolean isEmpty(CharSequence s) {
    return s == null || s.length() == 0;
  }

  public static boolean isNotEmpty(CharSequence s) {
    return !isEmpty(s);
  }

  /**
   * Sizes in 1024 steps with at most one decimal: 0 gives "0 B", 1536 gives "1.5 KB".
   */
  public static String readableFileSize(long size) {
    if (size <= 0) {
      return "0 B";
    }
    // The truncated log base 1024 picks the unit: 1536 gives about 1.06, which is group 1 (KB);
    // 1023 gives about 0.9999, which is group 0 (B).
    int group = (int) (Math.log10(size) / Math.log10(1024));
    // Clamps the index to EB, the last of the seven units.
    group = Math.min(group, UNITS.length - 1);
    // The pattern adds thousands separators and drops a zero decimal, so 1024 gives "1 KB".
    return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + UNITS[group];
  }
}
