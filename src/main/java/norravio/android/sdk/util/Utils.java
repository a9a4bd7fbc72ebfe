package norravio.android.sdk.util;

import android.app.Application;

/**
 * Holds the Application; the Application class calls init in onCreate.
 */
public class Utils {
  private static Application sApp;

  public static void init(Application app) {
    sApp = app;
  }

  public static Application getApp() {
    if (sApp == null) {
      throw new IllegalStateException("Utils.init was not called");
    }
    return sApp;
  }
}
