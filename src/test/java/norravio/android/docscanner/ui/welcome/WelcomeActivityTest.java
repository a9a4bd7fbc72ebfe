/*
 * Robolectric tests drive the sign-in screen against a NorravioServer that each test starts on a
 * fresh folder. setUp points the SDK at the server's URL through a system property and clears
 * cached API and user-repository singletons, so every test begins signed out. Helpers type into
 * fields and click buttons, then poll the main looper until a fragment, dialog, toast or stored
 * username shows the result. A proxy installed as the activity client controller records each up
 * navigation, and every started activity is kept so tearDown can destroy it before restoring the
 * controller, resetting RxJava hooks and stopping the server.
 */
package norravio.android.docscanner.ui.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityClient;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IActivityClientController;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import io.reactivex.Flowable;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import norravio.android.docscanner.Injection;
import norravio.android.docscanner.R;
import norravio.android.docscanner.data.UserInfoRepository;
import norravio.android.docscanner.ui.settings.SettingsActivity;
import norravio.android.docscanner.wxapi.WXEntryActivity;
import norravio.android.sdk.ApiManager;
import norravio.android.sdk.NorravioAPI;
import norravio.android.sdk.exception.ServerException;
import norravio.android.sdk.module.ErrorDetail;
import norravio.android.sdk.util.schedulers.ImmediateSchedulerProvider;
import norravio.server.NorravioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The login screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    /**
     * The password that signs in the server's test accounts here; "wrong-password" is the failing
     * counterpart.
     */
    private static final String PASSWORD = "password123";

    /**
     * Gives each test an empty directory for the server's data, which JUnit deletes after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private NorravioServer server;
    private Application app;
    private UserInfoRepository user;
    /**
     * Every controller made by start(), in order; closeAll destroys them, and the rotation test
     * recreates entry 0, the first activity.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Up intents in the order navigateUpTo received them; assertWentUp removes the head, so each
     * successful sign-in is checked once.
     */
    private final List<Intent> wentUp = new ArrayList<>();
    /**
     * The controller that was in place before setUp, as returned by setActivityClientController,
     * so tearDown can put it back.
     */
    private IActivityClientController system;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which url() then reports.
        server = NorravioServer.start(0, tmp.newFolder());
        pointAt(server.url());
        ApiManager.forceReleaseNorravioUploadFileApi();
        // Clearing the static instance by reflection makes getInstance below build a new
        // repository for this test's application instead of reusing one from an earlier test.
        Field instance = UserInfoRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
        user = UserInfoRepository.getInstance(app);
        // Stored credentials start empty, so a failed sign-in leaves getUsername() as "" for the
        // later asserts.
        user.removeAll();
        // Up navigation is handed to the system, which is not here: keep what it is asked.
        system = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {IActivityClientController.class}, (p, m, args) -> {
                    // args[1] is the up intent; the result of add (true) is handed back as the
                    // call's result.
                    if (m.getName().equals("navigateUpTo")) {
                        return wentUp.add((Intent) args[1]);
                    }
                    // Any other call gets its return type's default, read from element 0 of a new
                    // one-element array, so a primitive result is 0 or false rather than a null
                    // that could not be unboxed; void and object results get null.
                    Class<?> r = m.getReturnType();
                    return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
                }));
    }

    @After
    public void tearDown() {
        // Activities are closed while the recording proxy is still installed, so any calls they
        // make while being destroyed still reach it.
        closeAll();
        ActivityClient.setActivityClientController(system);
        // Drops the computation-scheduler handler that installClock may have set.
        RxJavaPlugins.reset();
        server.stop();
    }

    @Test
    public void signInStoresTheUserAndGoesUpToTheParent() throws Exception {
        // Old values in all three fields show that sign-in replaces each one rather than only
        // filling empty ones.
        user.saveUsernameAndTokenAndMachineName("old@example.com", "old-token", "old-machine");
        WelcomeActivity a = start();
        // Kept so the test can show Injection hands out a different API once the new credentials
        // are stored.
        NorravioAPI before = Injection.provideNorravioAPI(app);
        signIn(a, "paid@example.com", PASSWORD);
        // The request goes to the real server off the main thread, so the test polls until the
        // username appears.
        await(() -> "paid@example.com".equals(user.getUsername()));
        assertFalse(user.getToken().isEmpty() || user.getToken().equals("old-token"));
        assertFalse(user.getMachineName().isEmpty() || user.getMachineName().equals("old-machine"));
        assertNotSame(before, Injection.provideNorravioAPI(app));
        assertWentUp();
    }

    @Test
    public void signInFailuresShowTheirDialogsAndToasts() throws Exception {
        WelcomeActivity a = start();
        signIn(a, "free@example.com", "wrong-password");
        // button1 is the dialog's positive button; it is pressed before the next attempt on the
        // same activity.
        awaitScreen(a, "fragment_tag_auth_failed").findViewById(android.R.id.button1).performClick();
        idle();
        // An unknown address gets the same auth-failed dialog as a wrong password, while a
        // disabled account gets its own.
        signIn(a, "nobody@example.com", PASSWORD);
        awaitScreen(a, "fragment_tag_auth_failed");
        signIn(a, "disabled@example.com", PASSWORD);
        awaitScreen(a, "fragment_tag_disabled_by_team_admin");


        // An address where every call fails with an error that has no dialog.
        pointAt(server.url() + "elsewhere/");
        // A new activity is needed so the API released by pointAt is built again for the new
        // address; the error detail comes back as a toast, checked only by prefix.
        signIn(start(), "free@example.com", PASSWORD);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No such call"));

        // A socket bound to port 0 and then closed leaves a port with nothing listening, so the
        // connection is refused and the network-error dialog shows.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + closedPort + "/");
        WelcomeActivity c = start();
        signIn(c, "free@example.com", PASSWORD);
        awaitScreen(c, "fragment_tag_network_error");
        // None of these failures stored a user.
        assertEquals("", user.getUsername());
    }

    @Test
    public void authenticatorDialogChecksOpensTheAppAndRetriesWithThePasscode() throws Exception {
        WelcomeActivity a = start();
        signIn(a, "totp@example.com", PASSWORD);
        View dialog = awaitScreen(a, "fragment_tag_two_factors_auth");
        // Five digits are rejected on the device with a toast, before any request is sent.
        typeAndClick(dialog, R.id.edit_two_factors_auth_passcode, "12345", android.R.id.button1);
        assertEquals(a.getString(R.string.module_two_factors_auth_should_be_six_numbers),
                ShadowToast.getTextOfLatestToast());

        // Registering a launcher activity under the authenticator app's package gives the negative
        // button (button2) an app to open; the next started activity must be that component.
        ComponentName authenticator = new ComponentName("com.google.android.apps.authenticator2", "Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(authenticator);
        pm.addIntentFilterForActivity(authenticator, launcher);
        dialog.findViewById(android.R.id.button2).performClick();
        assertEquals(authenticator, shadowOf(a).getNextStartedActivity().getComponent());

        // A well-formed code that the server rejects comes back as an AlertDialog whose message
        // starts with "The passcode is not valid".
        typeAndClick(dialog, R.id.edit_two_factors_auth_passcode, "654321", android.R.id.button1);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(failed).getMessage().toString().startsWith("The passcode is not valid"));
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the failure dialog is closed, the two-factor dialog shows again as a new view, not
        // the first one.
        assertNotSame(dialog, awaitScreen(a, "fragment_tag_two_factors_auth"));

        // The screen turns: the password is kept for the passcode, but never in the saved state.
        Bundle saved = new Bundle();
        started.get(0).saveInstanceState(saved);
        assertNull(saved.getString("key.PASSWORD"));
        // recreate() destroys the activity and builds a new one; the dialog comes back on it, and
        // "123456" completes the sign-in with the password held in memory.
        WelcomeActivity turned = (WelcomeActivity) started.get(0).recreate().get();
        View again = awaitScreen(turned, "fragment_tag_two_factors_auth");
        typeAndClick(again, R.id.edit_two_factors_auth_passcode, "123456", android.R.id.button1);
        await(() -> "totp@example.com".equals(user.getUsername()));
    }

    @Test
    public void smsAndWechatPasscodeScreensResendAndRetryWithThePasscode() throws Exception {
        // Installed before start() so the resend countdown runs on the TestScheduler, where time
        // moves only when advanceTimeBy is called.
        TestScheduler clock = installClock();
        WelcomeActivity a = start();
        signIn(a, "sms@example.com", PASSWORD);
        View screen = awaitScreen(a, "fragment_tag_sms_auth");
        // The SMS passcode screen is a fragment placed in contentFrame, not a dialog.
        assertSame(a.findViewById(R.id.contentFrame), screen.getParent());
        assertEquals("Enter the code sent by SMS to 138****0001", text(screen, R.id.tv_passcode_title));
        View resend = screen.findViewById(android.R.id.button2);
        assertFalse(resend.isEnabled());
        // The countdown starts at 60s: after 59 seconds the label reads "Resend (1s)", and at 60
        // the button is enabled; idle() delivers each tick's update to the views.
        assertEquals("Resend (60s)", text(screen, android.R.id.button2));
        clock.advanceTimeBy(59, TimeUnit.SECONDS);
        idle();
        assertEquals("Resend (1s)", text(screen, android.R.id.button2));
        clock.advanceTimeBy(1, TimeUnit.SECONDS);
        idle();
        assertTrue(resend.isEnabled());

        // The stand-in "sends" the SMS by printing the passcode.
        ByteArrayOutputStream serverLog = new ByteArrayOutputStream();
        // The server runs in this JVM and prints to System.out, so output is captured here and the
        // old stream is restored in finally, or later output would keep going into serverLog.
        PrintStream out = System.out;
        System.setOut(new PrintStream(serverLog, true));
        try {
            // Resending starts a new countdown, so the button is disabled again at once.
            resend.performClick();
            assertFalse(resend.isEnabled());
            await(() -> serverLog.toString().contains("Passcode for sms@example.com: 123456"));
        } finally {
            System.setOut(out);
        }

        // Six characters with a letter fail the local check, and a toast shows.
        typeAndClick(screen, R.id.edit_passcode, "12a456", android.R.id.button1);
        assertEquals(a.getString(R.string.module_passcode_should_be_six_numbers),
                ShadowToast.getTextOfLatestToast());
        typeAndClick(screen, R.id.edit_passcode, "123456", android.R.id.button1);
        await(() -> "sms@example.com".equals(user.getUsername()));

        // A second activity in the same test shows that a WeChat passcode account gets its own
        // screen and label.
        WelcomeActivity b = start();
        signIn(b, "wxpasscode@example.com", PASSWORD);
        View wechat = awaitScreen(b, "fragment_tag_we_chat_auth");
        assertEquals(b.getString(R.string.module_welcome_passcode_wechat_label),
                text(wechat, R.id.tv_passcode_title));
    }

    @Test
    public void setUpTwoFactorsDialogOpensTheSetUpPage() throws Exception {
        WelcomeActivity a = start();
        signIn(a, "setup@example.com", PASSWORD);
        // The positive button opens the server's two-factor setup page as an ACTION_VIEW intent.
        awaitScreen(a, "fragment_tag_setup_two_factors_auth").findViewById(android.R.id.button1).performClick();
        idle();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(server.url() + "account/two-factors-setup", open.getDataString());
    }

    @Test
    public void wechatAnswerSignsInKnownUsersAndBindsNewOnes() throws Exception {
        WelcomeActivity a = start();
        // The request goes to the WeChat SDK, which finds no WeChat app here.
        a.findViewById(R.id.fl_welcome_wechat_auth).performClick();
        answerFromWechat("wx-code-known");
        await(() -> "free@example.com".equals(user.getUsername()));
        assertWentUp();
        // Closing a before starting b leaves b as the only activity running for the second answer.
        closeAll();

        WelcomeActivity b = start();
        answerFromWechat("wx-code-new");
        // A code the server knows no user for leads to the email step (tag "email"), then the
        // password step (tag "password").
        View email = awaitScreen(b, "email");
        // "paid@example" fails the address format check, and the error shows on the input layout
        // without moving on.
        typeAndClick(email, R.id.et_wechat_email, "paid@example", R.id.btn_wechat_email_next);
        assertEquals(b.getString(R.string.module_welcome_email_address_is_malformed),
                error(email, R.id.inputlayout_wechat_email));
        typeAndClick(email, R.id.et_wechat_email, "paid@example.com", R.id.btn_wechat_email_next);
        View password = awaitScreen(b, "password");
        typeAndClick(password, R.id.et_wechat_password, PASSWORD, R.id.btn_wechat_password_next);
        await(() -> "paid@example.com".equals(user.getUsername()));
        assertWentUp();
    }

    @Test
    public void forgotPasswordOpensTheResetPage() {
        WelcomeActivity a = start();
        // The reset page is a fixed address that does not follow the server URL set by pointAt.
        a.findViewById(R.id.text_welcome_forgetpassword).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://www.account-service.example/d/forget_pwd", open.getDataString());
    }

    @Test
    public void signInFieldChecksShowOneErrorAndSendNothing() {
        WelcomeActivity a = start();
        View root = a.findViewById(R.id.contentFrame);
        // 53 'a's plus "@example.com" make a 65-character address, which is too long; the first 33
        // of them make a password that is too long.
        char[] longName = new char[53];
        Arrays.fill(longName, 'a');
        // Each row is email, password, expected email error, expected password error; null means
        // no error. The email is checked first, so a malformed email with an empty password shows
        // only the email error.
        Object[][] cases = {
                {"", PASSWORD, R.string.module_welcome_please_enter_email_addr, null},
                {"a@b.c", PASSWORD, R.string.module_welcome_email_address_too_short, null},
                {new String(longName) + "@example.com", PASSWORD,
                        R.string.module_welcome_email_address_too_long, null},
                {"free.example.com", "", R.string.module_welcome_email_address_is_malformed, null},
                {"free@example.com", "", null, R.string.module_welcome_please_enter_password},
                {"free@example.com", "12345", null, R.string.module_welcome_password_too_short},
                {"free@example.com", new String(longName, 0, 33), null,
                        R.string.module_welcome_password_too_long},
        };
        // All cases share one activity, so each sign-in must also clear the error left by the
        // previous row.
        for (Object[] c : cases) {
            signIn(a, (String) c[0], (String) c[1]);
            String what = Arrays.toString(c);
            assertEquals(what, c[2] == null ? null : a.getString((Integer) c[2]),
                    error(root, R.id.inputlayout_welcome_email));
            assertEquals(what, c[3] == null ? null : a.getString((Integer) c[3]),
                    error(root, R.id.inputlayout_welcome_password));
        }
        ((EditText) a.findViewById(R.id.et_welcome_password)).append("x");
        assertNull(error(root, R.id.inputlayout_welcome_password));
        // idle() runs anything still queued; the username stays "" because no check let a request
        // through.
        idle();
        assertEquals("", user.getUsername());
    }

    @Test
    public void requestErrorsReachTheirViewCalls() {
        // Each view call is recorded as its name plus its arguments; setPresenter is skipped so
        // only reactions to a sign-in are counted.
        List<String> calls = new ArrayList<>();
        WelcomeContract.View view = (WelcomeContract.View) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {WelcomeContract.View.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("setPresenter")) {
                        calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    }
                    return null;
                });
        List<Throwable> replies = new ArrayList<>();
        // Every API method returns Flowable.error of the next queued Throwable, so each
        // attemptSignIn gets exactly one failure.
        NorravioAPI api = (NorravioAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NorravioAPI.class}, (proxy, method, args) -> Flowable.error(replies.remove(0)));
        // With ImmediateSchedulerProvider the whole chain runs inside attemptSignIn, so the view
        // call can be checked right after it returns.
        WelcomePresenter presenter = new WelcomePresenter(view, new ImmediateSchedulerProvider(), api, user);
        // In order: the failed-passcode cases depend on the phone of the NeedSmsAuthentication before.
        Object[][] cases = {
                {error("UnAuthorized", null), "showLoginAuthFailedError"},
                {error("BlockedTemporarily", null), "showRequestSmsTooManyError"},
                {error("NeedWechatAuthentication", null), "showLoginNeedWechatAuthError"},
                {error("TooManyLoginFailures", null), "showUnknownError[detail of TooManyLoginFailures]"},
                {new SocketTimeoutException(), "showNetworkError"},
                {new IllegalStateException("odd"), "showUnknownError[java.lang.IllegalStateException: odd"},
                {error("NeedSmsAuthentication", "{\"phone\":\"WECHAT\"}"), "showLoginNeedWechatAuthError"},
                {error("TwoFactorsAuthenticationFailed", "1"), "showLoginNeedWechatAuthError"},
                {error("NeedSmsAuthentication", "{\"phone\":\"139****0002\"}"),
                        "showLoginNeedSmsAuthError[139****0002]"},
                {error("TwoFactorsAuthenticationFailed", "1"), "showLoginNeedSmsAuthError[139****0002]"},
                {error("NeedSmsAuthentication", "{}"), "showUnknownError[detail of NeedSmsAuthentication]"},
        };
        // For example, after a payload phone of 139****0002, a TwoFactorsAuthenticationFailed
        // calls showLoginNeedSmsAuthError with that phone again, while a payload with no phone
        // ("{}") falls back to showUnknownError with the detail text.
        for (Object[] c : cases) {
            replies.add((Throwable) c[0]);
            presenter.attemptSignIn("free@example.com", PASSWORD, null);
            // Exactly one view call per case, matched by prefix because the arguments follow the
            // name.
            assertTrue(calls.toString(), calls.size() == 1 && calls.get(0).startsWith((String) c[1]));
            calls.clear();
        }
    }

    private static void pointAt(String url) {
        // ApiManager reads this property; releasing the cached API makes the next one built use
        // the new URL.
        System.setProperty(ApiManager.SERVER_URL_PROPERTY, url);
        ApiManager.forceReleaseNorravioAPI();
    }

    private static ServerException error(String code, String payload) {
        // The message is "detail of " plus the code, which is what the showUnknownError
        // expectations match.
        return new ServerException(new ErrorDetail(code, "detail of " + code, payload));
    }

    private void assertWentUp() {
        // A successful sign-in navigates up to SettingsActivity as the parent.
        assertEquals(SettingsActivity.class.getName(), wentUp.remove(0).getComponent().getClassName());
    }

    private WelcomeActivity start() {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        started.add(c);
        return c.get();
    }

    private void closeAll() {
        for (ActivityController<?> c : started) {
            // Runs the remaining lifecycle steps in the order the platform would.
            c.pause().stop().destroy();
        }
        started.clear();
    }

    /** WeChat's answer reaches WXEntryActivity as the WeChat app sends it (see IWXAPI.handleIntent). */
    private void answerFromWechat(String code) {
        // The response is written into a bundle in the same form the WeChat SDK reads back from an
        // intent.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
        int sdkVersion = 0x27000D00;
        Intent intent = new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, sdkVersion)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM,
                        com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        // WXEntryActivity handles the answer when it is created and then finishes, so
        // isFinishing() shows the intent was accepted.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }

    private static void signIn(WelcomeActivity a, String email, String password) {
        ((EditText) a.findViewById(R.id.et_welcome_email)).setText(email);
        // The email goes in first; typeAndClick then sets the password and presses sign-in.
        typeAndClick(a.findViewById(R.id.contentFrame), R.id.et_welcome_password, password,
                R.id.btn_welcome_sign_in);
    }

    private static void typeAndClick(View root, int field, String text, int button) {
        ((EditText) root.findViewById(field)).setText(text);
        root.findViewById(button).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String error(View root, int inputLayout) {
        CharSequence error = ((TextInputLayout) root.findViewById(inputLayout)).getError();
        return error == null ? null : error.toString();
    }

    private static TestScheduler installClock() {
        TestScheduler clock = new TestScheduler();
        // RxJava's timed operators such as interval run on the computation scheduler by default,
        // so they now follow the TestScheduler.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        return clock;
    }

    /** The view of the screen or dialog under this tag, once it shows. */
    private static View awaitScreen(WelcomeActivity a, String tag) throws InterruptedException {
        View[] root = new View[1];
        await(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            // A dialog fragment counts only while its dialog shows; its decor view is returned so
            // the dialog's buttons (button1, button2) can be found. Any other fragment must be
            // added and not hidden.
            if (f instanceof DialogFragment && ((DialogFragment) f).getShowsDialog()) {
                Dialog d = ((DialogFragment) f).getDialog();
                root[0] = d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
            } else {
                root[0] = f != null && f.isAdded() && !f.isHidden() ? f.getView() : null;
            }
            return root[0] != null;
        });
        return root[0];
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 seconds: sleeping lets server threads progress, and
        // idle() delivers their results posted to the main looper.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // The failure message includes the latest toast, where the screen shows errors that have
        // no dialog.
        assertTrue("timed out; latest toast: " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    private static void idle() {
        // Runs the tasks on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
