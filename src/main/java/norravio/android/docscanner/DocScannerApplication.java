package norravio.android.docscanner;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import net.syvodor.snap.ScanbotSDKInitializer;

import norravio.android.docscanner.exception.DSUncaughtExceptionHandler;
import norravio.android.docscanner.util.L;
import norravio.android.sdk.util.Utils;

/**
 * Sets the app going: file log, the SDK's app holder, the crash record, the scanner SDK and crash
 * reporting.
 */
public class DocScannerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        L.init(this);
        Utils.init(this);

        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        if (previous == null) {
            // No handler was set: do what the runtime does without one.
            previous = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    System.err.print("Exception in thread \"" + t.getName() + "\" ");
                    e.printStackTrace();
                }
            };
        }
        Thread.setDefaultUncaughtExceptionHandler(new DSUncaughtExceptionHandler(previous));

        new ScanbotSDKInitializer().initialize(this);
        Fabric.with(this, new Crashlytics());
    }
}
