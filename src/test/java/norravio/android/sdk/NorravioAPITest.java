/*
 * Starts a NorravioServer in a temporary folder, points ApiManager at it, and logs in through an
 * API built with no credentials to get a user name and token. That API's sandbox creation must
 * fail with UnAuthorized; an API built from the login then creates a sandbox and reads it back by
 * encoded id and magic. A repeated name and a wrong magic must fail with their error codes. The
 * cached API is released before each build and in finally, so no instance tied to this server
 * survives it.
 */
package norravio.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import norravio.android.sdk.exception.ServerException;
import norravio.android.sdk.module.CreateSandboxInfo;
import norravio.android.sdk.module.LoginBody;
import norravio.android.sdk.module.Sandbox;
import norravio.android.sdk.module.VerifyResult;
import norravio.android.sdk.util.SandboxUtils;
import norravio.server.NorravioServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The sandbox calls answer from the server. */
@RunWith(RobolectricTestRunner.class)
public class NorravioAPITest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void createdSandboxIsReadBackAndErrorsCarryTheirCodes() throws Exception {
        NorravioServer server = NorravioServer.start(0, tmp.newFolder());
        try {
            System.setProperty(ApiManager.SERVER_URL_PROPERTY, server.url());
            ApiManager.forceReleaseNorravioAPI();
            Context app = RuntimeEnvironment.getApplication();
            // Empty user, machine and token give an API that can only log in.
            NorravioAPI anonymous = ApiManager.getNorravioAPI(app, "", "", "");
            VerifyResult login = anonymous
                    .loginV1(new LoginBody("staff@norravio.net", "password123", null)).blockingFirst();
            assertEquals("UnAuthorized", code(anonymous.createSandboxV1(new CreateSandboxInfo("R"))));

            // Without this release, getNorravioAPI could hand back the anonymous instance instead
            // of one built from the login.
            ApiManager.forceReleaseNorravioAPI();
            NorravioAPI api = ApiManager.getNorravioAPI(app, login.getUserName(), "machine-1", login.getToken());
            Sandbox created = api.createSandboxV1(new CreateSandboxInfo("Receipts")).blockingFirst();
            Sandbox read = api.getSandboxDetailV1(SandboxUtils.encodeSandboxId(created),
                    SandboxUtils.encodeMagic(created)).blockingFirst();
            assertEquals("Receipts", read.getName());
            assertEquals(created.getMagic(), read.getMagic());
            assertFalse(read.isIsDefault());

            assertEquals("DuplicateName", code(api.createSandboxV1(new CreateSandboxInfo("Receipts"))));
            // Appending "0" to the encoded magic makes it wrong, and the server answers
            // SandboxAccessDenied.
            assertEquals("SandboxAccessDenied", code(api.getSandboxDetailV1(
                    SandboxUtils.encodeSandboxId(created), SandboxUtils.encodeMagic(created) + "0")));
        } finally {
            ApiManager.forceReleaseNorravioAPI();
            server.stop();
        }
    }

    private static String code(io.reactivex.Flowable<?> call) {
        // test() subscribes and collects errors; if the call succeeds, errors() is empty and
        // get(0) throws, which fails the test.
        return ((ServerException) call.test().errors().get(0)).getErrorCode();
    }
}
