/* Stand-in for the Scanbot SDK's ScanbotSDKInitializer (outside code, not served by any registry):
   remembers that the app initialized the SDK. No licence key is taken or made. */
package net.syvodor.snap;

import android.app.Application;

public class ScanbotSDKInitializer {

    private static volatile boolean initialized = false;

    public ScanbotSDKInitializer() {
    }

    public void initialize(Application application) {
        if (application == null) {
            throw new IllegalArgumentException("application is null");
        }
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
