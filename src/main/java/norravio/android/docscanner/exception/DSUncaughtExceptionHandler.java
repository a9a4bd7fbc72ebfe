/*
 * Logs a crash report for any uncaught throwable and then passes the throwable on to a wrapped
 * handler supplied at construction. uncaughtException builds a map of app version, device model,
 * OS release, current time and thread name, serialises it to JSON, and logs it together with the
 * throwable. It then delegates, so the wrapped handler's crash behaviour still runs after the
 * report.
 */
package norravio.android.docscanner.exception;

import android.os.Build;
import android.support.annotation.NonNull;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import norravio.android.docscanner.util.L;
import norravio.android.sdk.util.JsonWrapper;
import norravio.android.sdk.util.Preconditions;

/**
 * UncaughtExceptionHandler for exception
 */
public class DSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "DSUncaughtExceptionHandler";

    /**
     * The handler that runs after logging; the last step of uncaughtException calls it, so it has
     * to be set.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public DSUncaughtExceptionHandler(@NonNull Thread.UncaughtExceptionHandler
                                              defaultHandler) {
        this.defaultHandler = Preconditions.checkNotNull(defaultHandler);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Map<String, String> msg = new HashMap<>();
        msg.put("version_name", "1.0.0");
        msg.put("phone", Build.MODEL);
        msg.put("release", Build.VERSION.RELEASE);
        msg.put("time", DateFormat.getDateTimeInstance().format(new Date()));
        msg.put("thread", t.getName());
        L.e(TAG, JsonWrapper.toJson(msg), e);

        // Delegating last keeps the wrapped handler's behaviour after the report is written;
        // without this call the throwable would go no further than the log.
        defaultHandler.uncaughtException(t, e);
    }
}
