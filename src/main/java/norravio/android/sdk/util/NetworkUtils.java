/*
 * Both checks share one lookup of the active network through ConnectivityManager and treat an
 * absent one as offline.
 */
package norravio.android.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the active network, read through the Application from {@link Utils#getApp()}.
 */
public class NetworkUtils {

  public static boolean isConnected() {
    NetworkInfo info = getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  public static boolean isWifiConnected() {
    NetworkInfo info = getActiveNetworkInfo();
    // True only when the active network itself is Wi-Fi; a Wi-Fi link that is not the active one
    // reads false.
    return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
  }

  private static NetworkInfo getActiveNetworkInfo() {
    ConnectivityManager cm =
        (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
    // A missing ConnectivityManager counts as no network rather than an error.
    return cm == null ? null : cm.getActiveNetworkInfo();
  }
}
