/*
 * Launches the splash activity under Robolectric, either against a server named by
 * norravio.server.url or against a local NorravioServer it starts itself. It then advances the
 * main looper in 100 ms steps for start.seconds, building each newly started activity from its
 * intent, and prints the first and last screens. The server is stopped only when this method
 * started it.
 */
package norravio.android.docscanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import norravio.android.docscanner.ui.splash.SplashActivity;
import norravio.server.NorravioServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher activity, with the server
 * stand-in (stubs/server) on this machine, lets the main looper run as a device would, and prints
 * each screen shown with its visible texts. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        NorravioServer server = null;
        // An externally given URL is used as it is; otherwise the local server keeps its data
        // under target/norravio-data, and its URL is set as the property before any activity is
        // built.
        if (System.getProperty("norravio.server.url") == null) {
            server = NorravioServer.start(0, new File("target/norravio-data"));
            System.setProperty("norravio.server.url", server.url());
        }
        System.out.println("server: " + System.getProperty("norravio.server.url"));
        Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(activity);
        // The default of 3 seconds gives 30 rounds of 100 ms.
        long seconds = Long.getLong("start.seconds", 3);
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            // A real sleep lets background threads make progress while the paused looper clock is
            // moved forward by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // Only one started intent is taken per round; the previous activity object is no
            // longer printed once a new one is built.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class);
                activity = Robolectric.buildActivity(cls, next).setup().get();
            }
        }
        // Runs any looper tasks already due before the final print.
        shadowOf(Looper.getMainLooper()).idle();
        print(activity);
        // An externally given server is left running.
        if (server != null) {
            server.stop();
        }
    }

    private static void print(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("screen: " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : ""));
        for (String text : texts) {
            System.out.println("  text: " + text);
        }
    }

    private static void collect(View view, List<String> texts) {
        // Hidden views end the walk for their whole subtree, so text under gone or invisible
        // parents is not printed.
        if (!view.isShown()) {
            return;
        }
        // Empty TextViews, buttons and edit fields included, are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
