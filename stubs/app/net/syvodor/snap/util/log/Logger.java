/* Stand-in for the Scanbot SDK's Logger (outside code, not served by any registry):
   traces SDK method calls to logcat when the "ScanbotSDK" tag is loggable at VERBOSE. */
package net.syvodor.snap.util.log;

import android.util.Log;

public class Logger {

    private static final String TAG = "ScanbotSDK";

    Logger() {
    }

    /**
     * Logs the name of the calling method.
     */
    public void logMethod() {
        if (!Log.isLoggable(TAG, Log.VERBOSE)) {
            return;
        }
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            Log.v(TAG, stack[1].getClassName() + "." + stack[1].getMethodName());
        }
    }
}
