/*
 * Uses the cloud storage API to find the user's default sandbox, make sure a top-level folder
 * named from a string resource exists in it, and then either list that folder or upload a local
 * file into it. Both public methods chain the same steps: fetch user info, flatten its sandboxes,
 * keep the first one flagged default, and call mkdir synchronously before the final request. The
 * sandbox id and magic are encoded the same way for every call.
 */
package norravio.android.docscanner.data;

import android.content.Context;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import norravio.android.docscanner.R;
import norravio.android.sdk.NorravioAPI;
import norravio.android.sdk.NorravioUploadFileApi;
import norravio.android.sdk.module.Metadata;
import norravio.android.sdk.module.MetadataList;
import norravio.android.sdk.module.PathInternal;
import norravio.android.sdk.module.Sandbox;
import norravio.android.sdk.module.UserInfo;
import norravio.android.sdk.util.MetadataUtils;
import norravio.android.sdk.util.Preconditions;
import norravio.android.sdk.util.SandboxUtils;
import norravio.android.sdk.util.StringUtils;

import okhttp3.RequestBody;

import org.reactivestreams.Publisher;

/**
 * 坚果云相关
 */
public class NorravioRepository {

    /**
     * Static, so only the first listNutScanMetadatas call in the process uses the getUserInfoV2(1)
     * variant; the flag flips when the Flowable is built, before any request runs.
     */
    private static boolean sDidGetUserInfo = false;

    private NorravioAPI mNorravioAPI;
    private NorravioUploadFileApi mNorravioUploadFileApi;

    /**
     * Folder name read once from resources; each folder path is built as "/" plus this name.
     */
    private final String NUT_SCAN_DISPLAY_NAME;

    public NorravioRepository(Context context,
                              NorravioAPI norravioAPI,
                              NorravioUploadFileApi norravioUploadFileApi) {
        this.mNorravioAPI = Preconditions.checkNotNull(norravioAPI);
        this.mNorravioUploadFileApi = Preconditions.checkNotNull(norravioUploadFileApi);

        this.NUT_SCAN_DISPLAY_NAME = context.getString(R.string.common_nut_scan_display_name);
    }

    public Flowable<List<Metadata>> listNutScanMetadatas() {
        Flowable<UserInfo> flowable;
        if (!sDidGetUserInfo) {
            flowable = mNorravioAPI.getUserInfoV2(1);
            sDidGetUserInfo = true;
        } else {
            flowable = mNorravioAPI.getUserInfoV2();
        }

        return flowable.flatMap(new Function<UserInfo, Publisher<Sandbox>>() {
            @Override
            public Publisher<Sandbox> apply(UserInfo userInfo) throws Exception {
                return Flowable.fromIterable(userInfo.getSandboxes());
            }
        }).filter(new Predicate<Sandbox>() {
            @Override
            public boolean test(Sandbox sandbox) throws Exception {
                return sandbox.isIsDefault();
            }
        }).firstOrError().toFlowable().map(new Function<Sandbox, List<Metadata>>() {
            @Override
            public List<Metadata> apply(Sandbox sandbox) throws Exception {
                // mkdir runs as a blocking call on the stream's current thread, and the listing
                // then uses the folder path returned by the server.
                Metadata metadata = mNorravioAPI.mkdir(
                        SandboxUtils.encodeSandboxId(sandbox),
                        SandboxUtils.encodeMagic(sandbox),
                        new PathInternal("/" + NUT_SCAN_DISPLAY_NAME))
                        .execute().body();
                return listMetadatas(sandbox, metadata.getPath());
            }
        });
    }

    public Flowable<Metadata> uploadDocsToNutScan(final DSDocumentResult result) {
        Preconditions.checkNotNull(result, "result is null");
        // Fails at once, before any network work, when the result has no local file path.
        Preconditions.checkArgument(StringUtils.isNotEmpty(result.getPath()), "path is null");

        return mNorravioAPI.getUserInfoV2().flatMap(new Function<UserInfo, Publisher<Sandbox>>() {
            @Override
            public Publisher<Sandbox> apply(UserInfo userInfo) throws Exception {
                return Flowable.fromIterable(userInfo.getSandboxes());
            }
        }).filter(new Predicate<Sandbox>() {
            @Override
            public boolean test(Sandbox sandbox) throws Exception {
                return sandbox.isIsDefault();
            }
        }).firstOrError().toFlowable().flatMap(new Function<Sandbox, Publisher<Metadata>>() {
            @Override
            public Publisher<Metadata> apply(Sandbox sandbox) throws Exception {
                Metadata metadata = mNorravioAPI.mkdir(
                        SandboxUtils.encodeSandboxId(sandbox),
                        SandboxUtils.encodeMagic(sandbox),
                        new PathInternal("/" + NUT_SCAN_DISPLAY_NAME))
                        .execute().body();

                File file = new File(result.getPath());
                // A missing file, or a path that names a directory, is thrown here and reaches
                // subscribers as an error after mkdir has already run.
                if (!file.exists() || !file.isFile()) {
                    throw new FileNotFoundException(file.getName() + " not found");
                }

                // The request body is created with no media type; the upload path comes from
                // MetadataUtils.getPath with the folder metadata and the file's name.
                RequestBody body = RequestBody.create(null, new File(result.getPath()));
                return mNorravioUploadFileApi.uploadFile(
                        SandboxUtils.encodeSandboxId(sandbox),
                        SandboxUtils.encodeMagic(sandbox),
                        MetadataUtils.getPath(metadata, file.getName()),
                        body);
            }
        });
    }

    /**
     * 列举坚果云路径下的项
     *
     * @param sandbox 沙盒
     * @param path    路径
     * @return 项列表
     * @throws IOException IOException
     */
    private List<Metadata> listMetadatas(Sandbox sandbox, String path) throws IOException {
        // Pages through the folder: the etag and marker from each response are sent with the next
        // request, and the marker is the display name of the last item received.
        List<Metadata> metadatas = new ArrayList<>();
        String etag = null;
        String marker = null;
        MetadataList metadataList;
        do {
            metadataList = mNorravioAPI
                    .getMetadataList(
                            SandboxUtils.encodeSandboxId(sandbox),
                            SandboxUtils.encodeMagic(sandbox),
                            path,
                            etag,
                            marker)
                    .execute()
                    .body();
            etag = metadataList.getEtag();
            List<Metadata> list = metadataList.getContents();
            if (list != null && !list.isEmpty()) {
                // The marker changes only on a non-empty page; e.g. a truncated page ending in
                // c.jpg makes c.jpg the marker of the next request.
                marker = MetadataUtils.getDisplayName(list.get(list.size() - 1));
            }
            if (list != null) {
                metadatas.addAll(list);
            }
        } while (metadataList.isTruncated() && marker != null);
        return metadatas;
    }
}
