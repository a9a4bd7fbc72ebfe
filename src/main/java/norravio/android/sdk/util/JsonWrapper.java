package norravio.android.sdk.util;

import com.google.gson.Gson;

/**
 * One shared Gson with the default settings (field names as written, nulls left out).
 */
public class JsonWrapper {
  private static final Gson GSON = new Gson();

  public static String toJson(Object object) {
    return GSON.toJson(object);
  }

  public static <T> T fromJson(String json, Class<T> classOfT) {
    return GSON.fromJson(json, classOfT);
  }
}
