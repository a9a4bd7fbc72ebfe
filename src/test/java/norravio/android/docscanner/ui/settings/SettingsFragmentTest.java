/*
 * Tests the settings screen against a server started on a temporary data folder, its URL passed
 * through a system property. open() signs in by storing an account name with the token read from
 * the server's accounts file, rebuilds the API client, opens the screen and idles until the
 * account rows settle. The tests cover which rows show for signed-out, paid, team and free
 * accounts, stored switches, logout, and the intents for store, mail, support chat and up
 * navigation. Each external intent needs a handler activity registered with the package manager
 * before its click.
 */
package norravio.android.docscanner.ui.settings;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.Application;
import android.app.IActivityClientController;
import android.content.*;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.*;
import android.widget.Switch;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;
import norravio.android.docscanner.R;
import norravio.android.docscanner.data.UserInfoRepository;
import norravio.android.docscanner.ui.documents.DocumentsActivity;
import norravio.android.docscanner.ui.welcome.WelcomeActivity;
import norravio.android.docscanner.widget.ItemView;
import norravio.android.sdk.ApiManager;
import norravio.server.NorravioServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen with accounts of the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private File data;
    private NorravioServer server;
    private SettingsActivity activity;
    private ActivityController<SettingsActivity> controller;

    @Before
    public void setUp() throws Exception {
        data = tmp.newFolder();
        // Port 0 lets the server pick a free port; each test gets a new server and data folder.
        server = NorravioServer.start(0, data);
        System.setProperty("norravio.server.url", server.url());
        // Clearing the singleton makes the repository build a new instance for this test.
        ReflectionHelpers.setStaticField(UserInfoRepository.class, "instance", null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void showsSignedOutPaidTeamAndFreeAccounts() throws Exception {
        open(null);
        // Signed out shows only the not-login row, disables auto upload and hides logout.
        assertRows(R.id.item_view_settings_not_login);
        assertFalse(view(R.id.switch_settings_auto_upload).isEnabled());
        assertFalse(view(R.id.btn_settings_logout).isShown());
        assertEquals("My Library/Norravio Scan", end(R.id.item_view_setting_sync_position));
        assertEquals("Version 1.0.0", end(R.id.item_view_settings_current_version));

        open("paid@example.com");
        // A paid account shows the username, storage and expiry rows and hides the free usage row.
        assertRows(R.id.item_view_settings_username, R.id.item_view_settings_paid_used_storage_size,
                R.id.item_view_settings_paid_account_expire_left_time);
        assertEquals("paid@example.com", ((ItemView) view(R.id.item_view_settings_username)).getStartText().toString());
        assertEquals("0 B of 10 GB used", end(R.id.item_view_settings_paid_used_storage_size));
        assertEquals("30 days left", end(R.id.item_view_settings_paid_account_expire_left_time));
        assertTrue(view(R.id.btn_settings_logout).isShown());

        open("team@example.com");
        assertEquals("0 B of 100 GB used", end(R.id.item_view_settings_paid_used_storage_size));
        assertEquals("365 days left", end(R.id.item_view_settings_paid_account_expire_left_time));

        open("free@example.com");
        // A free account shows the username and free usage rows instead of the paid ones.
        assertRows(R.id.item_view_settings_username, R.id.item_view_settings_free_used_up_rate);
        assertEquals("0 B uploaded / 3 GB download left", end(R.id.item_view_settings_free_used_up_rate));
    }

    @Test
    public void switchesAreStored() throws Exception {
        open("paid@example.com");
        // Back on the screen, the switches are set while the profile is still on its way.
        TestScheduler io = new TestScheduler();
        // Every Schedulers.io() use now goes to this TestScheduler, so io work runs only when
        // triggerActions is called.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        try {
            controller.pause().resume();
            // triggerActions runs the io work queued so far; idling then delivers what was posted
            // to the main looper.
            io.triggerActions();
            shadowOf(getMainLooper()).idle();
            view(R.id.switch_settings_auto_upload).performClick();
            // Each click flips its switch once: auto upload goes from on to off and only-WiFi from
            // off to on.
            view(R.id.switch_settings_only_wifi).performClick();
            // The second trigger runs the work queued by the two clicks.
            io.triggerActions();
            shadowOf(getMainLooper()).idle();
        } finally {
            // Restores the normal schedulers for later tests even if a step fails.
            RxJavaPlugins.reset();
        }
        assertFalse(UserInfoRepository.getInstance(app).isAutoUpload());
        assertTrue(UserInfoRepository.getInstance(app).isOnlyWiFi());
        // Reopening with the same account keeps stored data, so the new screen shows the stored
        // switch states.
        open("paid@example.com");
        assertFalse(((Switch) view(R.id.switch_settings_auto_upload)).isChecked());
        assertTrue(((Switch) view(R.id.switch_settings_only_wifi)).isChecked());
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        open("paid@example.com");
        view(R.id.btn_settings_logout).performClick();
        // Logout finishes asynchronously; the not-login row showing marks the end.
        idle(() -> view(R.id.item_view_settings_not_login).isShown());
        assertRows(R.id.item_view_settings_not_login);
        // The stored token becomes an empty string and the user info null.
        assertEquals("", UserInfoRepository.getInstance(app).getToken());
        assertNull(UserInfoRepository.getInstance(app).getUserInfo());
    }

    @Test
    public void signedOutRowOpensLogin() throws Exception {
        open(null);
        view(R.id.item_view_settings_not_login).performClick();
        assertEquals(WelcomeActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void downloadReportChatAndBack() throws Exception {
        open("paid@example.com");
        // With no activity able to view the store link nothing starts and a toast appears instead.
        view(R.id.item_view_settings_download_app).performClick(); // no app store
        assertNull(started());
        assertEquals(app.getString(R.string.common_not_found_activity_to_share),
                ShadowToast.getTextOfLatestToast());
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // Once a handler for market: links exists, the same click opens the store details link.
        handler("store", market);
        view(R.id.item_view_settings_download_app).performClick();
        assertEquals(Uri.parse("market://details?id=com.example.cloudapp"), started().getData());

        // FileProvider keeps the roots (folders) of the first app it served, maybe an earlier test's.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Marks external storage mounted so the log folder can be made under the app's external
        // files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File logs = new File(app.getExternalFilesDir(null), ".logs");
        logs.mkdirs();
        Files.writeString(new File(logs, "nut-scan.log").toPath(), "log line\n");
        // Registers a handler for sending several attachments as mail.
        handler("mail", new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822"));
        view(R.id.item_view_settings_report_problem).performClick();
        Intent mail = started();
        assertEquals("feedback@support.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Every file in the log folder is attached, one Uri each, served through the app's
        // FileProvider authority.
        assertEquals(logs.list().length, files.size());
        assertEquals("norravio.android.docscanner.fileprovider", files.get(0).getAuthority());

        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("https");
        handler("browser", web);
        view(R.id.item_view_settings_online_cs).performClick();
        // The support chat link carries the account name, its @ percent-encoded as %40, and the
        // app version.
        assertTrue(started().getDataString().contains("&uname=paid%40example.com&remark=1.0.0"));

        // Robolectric has no activity manager for up navigation; this one brings the parent up.
        IActivityClientController known = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(ActivityClient.class, "INTERFACE_SINGLETON"), "mKnownInstance");
        IActivityClientController system = ReflectionHelpers.callStaticMethod(ActivityClient.class,
                "getActivityClientController");
        ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IActivityClientController.class}, (p, m, args) -> {
                    // Every call but navigateUpTo goes on to the system controller unchanged.
                    if (!m.getName().equals("navigateUpTo")) return m.invoke(system, args);
                    // The second argument is the up intent; it is started from the application as
                    // a new task and reported as handled.
                    app.startActivity(new Intent((Intent) args[1]).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                }));
        try {
            // Up from the start action leads to the documents screen.
            view(R.id.start_action).performClick();
            assertEquals(DocumentsActivity.class.getName(), started().getComponent().getClassName());
            // A full back press, key down then up, leads there too.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            assertEquals(DocumentsActivity.class.getName(), started().getComponent().getClassName());
        } finally {
            ActivityClient.setActivityClientController(known);
        }
    }

    /** Stores the account as a sign-in does (null: signed out), then opens the screen. */
    private void open(String email) throws Exception {
        UserInfoRepository users = UserInfoRepository.getInstance(app);
        // Stored data is cleared unless the same account reopens, which lets switch settings
        // survive a reopen.
        if (email == null || !email.equals(users.getUsername())) {
            users.removeAll();
        }
        if (email != null) {
            // The token comes from accounts.<email>.token in the server's accounts file.
            users.saveUsernameAndTokenAndMachineName(email, new JSONObject(Files.readString(
                    new File(data, "accounts.json").toPath())).getJSONObject("accounts")
                    .getJSONObject(email).getString("token"), "test-phone");
        }
        // Releasing the API makes the screen get a new client built after the sign-in is stored.
        ApiManager.forceReleaseNorravioAPI();
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        activity = controller.get();
        // Signed out is settled once auto upload is disabled; signed in once the username row
        // shows.
        idle(() -> email == null ? !view(R.id.switch_settings_auto_upload).isEnabled()
                : view(R.id.item_view_settings_username).isShown());
    }

    private void handler(String name, IntentFilter filter) {
        // The handler's package is com.example. plus the name, e.g. "store" gives
        // com.example.store.
        ComponentName app = new ComponentName("com.example." + name, "com.example." + name + ".Main");
        // Implicit startActivity resolves only against filters with the DEFAULT category, so every
        // handler needs it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(this.app.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(this.app.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private void idle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds; on timeout it returns quietly and the
        // caller's asserts report the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    private Intent started() {
        // Consumes the next recorded start; null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String end(int id) {
        return ((ItemView) view(id)).getEndText().toString();
    }

    /** Of the account rows, these are shown and the others hidden. */
    private void assertRows(int... shown) {
        for (int id : new int[] {R.id.item_view_settings_not_login, R.id.item_view_settings_username,
                R.id.item_view_settings_paid_used_storage_size,
                R.id.item_view_settings_paid_account_expire_left_time, R.id.item_view_settings_free_used_up_rate}) {
            boolean wanted = false;
            // A row is wanted when its id appears among the given ones.
            for (int s : shown) wanted |= s == id;
            // The resource entry name is the failure message, so a failing check names the row.
            assertEquals(app.getResources().getResourceEntryName(id), wanted, view(id).isShown());
        }
    }
}
