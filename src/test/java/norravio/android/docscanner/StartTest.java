/*
 * Three Robolectric checks of start-up. The first expects the Application to have set up Utils,
 * the crash handler and the scanning SDK, and the splash to open DocumentsActivity and finish. The
 * second drives DSUncaughtExceptionHandler directly, with a recording Timber tree and a recording
 * next handler. The third expects L's file log to exist only while external storage is mounted,
 * clearing LogTrackerTree's static instance before each init.
 */
package norravio.android.docscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.syvodor.snap.ScanbotSDKInitializer;

import norravio.android.docscanner.exception.DSUncaughtExceptionHandler;
import norravio.android.docscanner.ui.documents.DocumentsActivity;
import norravio.android.docscanner.ui.splash.SplashActivity;
import norravio.android.docscanner.util.L;
import norravio.android.docscanner.util.LogTrackerTree;
import norravio.android.sdk.util.Utils;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import timber.log.Timber;

/** Launch, crash record, file log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherSetsTheAppGoingAndOpensTheDocumentsList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof DocScannerApplication);
        // Robolectric creates the manifest Application before the test body, so these checks
        // depend on its onCreate having run Utils.init, installed the handler and started the SDK.
        assertSame(app, Utils.getApp());
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DSUncaughtExceptionHandler);
        assertTrue(ScanbotSDKInitializer.isInitialized());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = null;
        // Polls up to 100 rounds of 30 ms, about 3 s of real time, leaving room for the splash's
        // wait of about 1 s; each idle runs the looper tasks that are due.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash opens the next screen after about 1 s", next);
        assertEquals(DocumentsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void crashIsRecordedAsJsonThenHandedOn() throws Exception {
        final List<String> messages = new ArrayList<>();
        final List<Throwable> logged = new ArrayList<>();
        // Records every message and throwable, so the last entries can be checked after the
        // handler logs.
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                messages.add(message);
                logged.add(t);
            }
        });
        final List<Throwable> handedOn = new ArrayList<>();
        // The recording next handler shows what is passed on, and keeps the JVM default handler
        // out of the test.
        DSUncaughtExceptionHandler handler = new DSUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        handedOn.add(e);
                    }
                });
        RuntimeException crash = new RuntimeException("boom");
        // The thread is never started; only its name is expected in the record.
        Thread thread = new Thread("worker-7");

        handler.uncaughtException(thread, crash);

        // The first line of the last logged message must parse as a JSON object; anything after
        // the first newline is ignored.
        JSONObject record = new JSONObject(messages.get(messages.size() - 1).split("\n")[0]);
        assertEquals("worker-7", record.getString("thread"));
        // Only the presence of these keys is checked, since their values depend on the device and
        // the clock.
        for (String key : new String[] {"version_name", "phone", "release", "time"}) {
            assertTrue(key, record.has(key));
        }
        assertSame(crash, logged.get(logged.size() - 1));
        assertSame(crash, handedOn.get(0));
        // Uprooting keeps this tree from capturing logs in later tests.
        Timber.uprootAll();
    }

    @Test
    public void fileLogIsWrittenUnderTheExternalFilesDirOnlyWhenMounted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        resetFileLog();
        // Mounted: init is expected to plant the file tree and write .logs/nut-scan.log under the
        // external files dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        L.init(app);
        L.i("StartTest", "file log line");

        File[] files = L.getLogFiles(app);
        assertEquals(1, files.length);
        assertEquals("nut-scan.log", files[0].getName());
        assertEquals(".logs", files[0].getParentFile().getName());
        // The line must already be on disk when this read runs.
        assertTrue(FileUtils.readFileToString(files[0], "UTF-8").contains("file log line"));

        resetFileLog();
        // Unmounted after a reset: init must plant no tree, and getLogFiles must report no files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        L.init(app);
        assertEquals(0, Timber.treeCount());
        assertEquals(0, L.getLogFiles(app).length);
    }

    /** The tree is a per-process singleton; each test runs on a new application and folder. */
    private static void resetFileLog() throws Exception {
        // Uprooting alone would leave the singleton in place for the next init to reuse.
        Timber.uprootAll();
        // Reflection clears the private static field, so the next L.init builds a new tree.
        Field instance = LogTrackerTree.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
