/*
 * Uses Timber as the app's logging front end. init plants a file-backed tree that writes into a
 * ".logs" folder under the app's external files directory. The d, e and i helpers send tagged
 * messages to whatever trees are planted, and getLogFiles lists that same folder so the logs can
 * be collected.
 */
package norravio.android.docscanner.util;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

import timber.log.Timber;

public class L {

    public static void init(Application application) {
        // config log
        File logFile = null;
        // The file tree is planted only when external storage is mounted, so otherwise init leaves
        // logging to any other planted trees.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File extFileDir = application.getExternalFilesDir(null);
            File logDir = null;
            try {
                logDir = new File(extFileDir, ".logs");
                // If the folder cannot be created, the IOException is swallowed and logDir is
                // reset to null, so init finishes without a file tree instead of failing.
                FileUtils.forceMkdir(logDir);
            } catch (IOException e) {
                logDir = null;
            }

            if (logDir != null) {
                logFile = new File(logDir, "nut-scan.log");
            }
        }

        if (logFile != null) {
            Timber.plant(LogTrackerTree.getInstance(logFile));
        }
    }


    @NonNull
    public static File[] getLogFiles(Context context) {
        File logDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File extFileDir = context.getExternalFilesDir(null);
            logDir = new File(extFileDir, ".logs");
        }

        // Returns an empty array, never null from this branch, when storage is unmounted or the
        // folder is missing or not a directory.
        return
                logDir != null && logDir.exists() && logDir.isDirectory() ?
                        logDir.listFiles() :
                        new File[]{};
    }

    public static void d(String tag, String msg) {
        Timber.tag(tag).d(msg);
    }

    public static void e(String tag, String msg, Throwable throwable) {
        Timber.tag(tag).e(throwable, msg);
    }

    public static void i(String tag, String msg) {
        Timber.tag(tag).i(msg);
    }

    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
