/* Stand-in for the Scanbot SDK's ExecutionUtils (outside code, not served by any registry). */
package net.syvodor.snap.util.thread;

import android.os.Looper;

public class ExecutionUtils {

    private ExecutionUtils() {
    }

    /**
     * Throws IllegalStateException when called off the main thread.
     */
    public static void ensureMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("This method must be called on the main thread.");
        }
    }
}
