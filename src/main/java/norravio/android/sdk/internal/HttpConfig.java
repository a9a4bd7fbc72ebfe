package norravio.android.sdk.internal;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.UUID;

import norravio.android.sdk.exception.FatalException;

public class HttpConfig {

  public static final String UTF_8 = "UTF-8";
  public static final String USER_AGENT = "User-Agent";
  public static final String ACCEPT_LANGUAGE = "Accept-Language";
  public static final String CONTENT_TYPE = "Content-Type";
  public static final String GZIP = "application/gzip";
  public static final String AUTHORIZATION = "Authorization";


  /**
   * Locale.toString uses an underscore, such as "zh_CN", not the hyphenated "zh-CN" form.
   */
  public static String getAcceptLanguage() {
    return Locale.getDefault().toString();
  }

  /**
   * This produces "NorravioApp-Android-<release>-<model>-<deviceID>". The fields are joined by
   * hyphens without escaping.
   */
  public static String getUserAgent(String deviceID) {
    return String.format("%s-%s-%s-%s", "NorravioApp-Android", Build.VERSION.RELEASE, Build.MODEL,
        deviceID);
  }

  /**
   * Builds the authorization value as base64(username)-base64(deviceID):magic.
   */
  public static String getAuthorization(String username, String deviceID, String magic) {

    return String.format("%s-%s:%s", stringToUTF8Base64(username), stringToUTF8Base64(deviceID),
        magic);
  }

  public static String getSndId(long sandboxId) {
    return toHexString(sandboxId);
  }

  public static String getSndMagic(long magic) {
    return toHexString(magic);
  }

  /**
   * Negative values are printed as unsigned two's complement without leading zeros: 255 gives "ff"
   * and -1 gives "ffffffffffffffff".
   */
  private static String toHexString(long i) {
    return Long.toHexString(i);
  }

  public static String stringToUTF8Base64(String s) {
    return bytesToBase64(stringToUTF8Bytes(s));
  }

  public static String bytesToBase64(byte[] bytes) {
    return new String(Base64Coder.encode(bytes));
  }

  /**
   * Null and empty input both return null, not an empty array.
   */
  public static byte[] stringToUTF8Bytes(String s) {
    return isNullOrEmpty(s) ? null : getBytes(s, UTF_8);
  }

  private static byte[] getBytes(String input, String charset) {
    byte[] buffer;

    // Every Java platform must support UTF-8, so this only turns the checked exception into an
    // unchecked one.
    try {
      buffer = input.getBytes(charset);
    } catch (UnsupportedEncodingException e) {
      throw new FatalException(e);
    }

    return buffer;
  }

  /**
   * Converts a UUID to a base 64 encoded string.
   *
   * @param uuid the uuid we want to convert to a base 64 encoded string.
   * @return the base 64 encoded version of uuid
   */
  public static String uuidToString(UUID uuid) {
    return bytesToBase64(uuidToBytes(uuid));
  }

  /**
   * Converts a UUID to a byte array.
   *
   * @param uuid the uuid to convert
   * @return the byte array version of uuid
   */
  public static byte[] uuidToBytes(UUID uuid) {
    // ByteBuffer writes big-endian, most significant half first. For
    // 00000000-0000-0001-0000-000000000002, byte 7 is 1, byte 15 is 2, and all other bytes are 0.
    long msb = uuid.getMostSignificantBits();
    long lsb = uuid.getLeastSignificantBits();
    byte[] buffer = new byte[16];
    ByteBuffer bb = ByteBuffer.wrap(buffer);
    bb.putLong(msb);
    bb.putLong(lsb);
    return buffer;
  }

  /**
   * Whitespace-only strings count as non-empty.
   */
  public static boolean isNullOrEmpty(String s) {
    return s == null || s.length() == 0;
  }
}
