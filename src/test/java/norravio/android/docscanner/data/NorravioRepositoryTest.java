/*
 * Runs the repository's scan-folder listing against a local NorravioServer with a new data folder,
 * signed in as the paid account read from that folder's accounts.json. One listing of the empty
 * folder is expected to create it. Then 230 files are written, and one listing must return all of
 * them in name order with their sizes.
 */
package norravio.android.docscanner.data;

import static org.junit.Assert.*;

import android.app.Application;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import norravio.android.docscanner.Injection;
import norravio.android.sdk.ApiManager;
import norravio.android.sdk.module.Metadata;
import norravio.server.NorravioServer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

/** The scan folder's items, page by page, from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NorravioRepositoryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listNutScanMetadatasPagesThroughTheScanFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File data = tmp.newFolder();
        NorravioServer server = NorravioServer.start(0, data);
        System.setProperty("norravio.server.url", server.url());
        // Releasing the API holders and clearing UserInfoRepository.instance make the next calls
        // start from this server's URL and this account's token.
        ApiManager.forceReleaseNorravioAPI();
        ApiManager.forceReleaseNorravioUploadFileApi();
        ReflectionHelpers.setStaticField(UserInfoRepository.class, "instance", null);
        JSONObject account = new JSONObject(Files.readString(new File(data, "accounts.json").toPath()))
                .getJSONObject("accounts").getJSONObject("paid@example.com");
        UserInfoRepository.getInstance(app).saveUsernameAndTokenAndMachineName(
                "paid@example.com", account.getString("token"), "test-phone");
        // The test expects the scan folder under files/<user>/<first sandbox id> in the server's
        // data folder.
        File folder = new File(data, "files/paid@example.com/"
                + account.getJSONArray("sandboxes").getJSONObject(0).getString("id") + "/Norravio Scan");

        // A first listing makes the folder and finds nothing.
        assertEquals(0, Injection.provideNorravioRepository(app).listNutScanMetadatas().blockingFirst().size());
        assertTrue(folder.isDirectory());

        // 230 items are three pages of the stand-in's listing (100 a page).
        List<String> expected = new ArrayList<>();
        // Zero-padded names (Scan 000 to Scan 229) make name order match creation order, and file
        // i has i + 1 bytes, so a dropped, repeated or reordered item at a page join changes the
        // list.
        for (int i = 0; i < 230; i++) {
            String name = String.format("Scan %03d.pdf", i);
            Files.write(new File(folder, name).toPath(), new byte[i + 1]);
            expected.add("/Norravio Scan/" + name + " " + (i + 1));
        }
        List<String> paths = new ArrayList<>();
        // The first emission must already hold all 230 items, so every page has to be fetched
        // before the repository emits.
        for (Metadata item : Injection.provideNorravioRepository(app).listNutScanMetadatas().blockingFirst()) {
            paths.add(item.getPath() + " " + item.getSize());
        }
        assertEquals(expected, paths);
        server.stop();
    }
}
