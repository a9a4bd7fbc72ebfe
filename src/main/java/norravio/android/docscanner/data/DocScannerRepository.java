/*
 * Keeps scanned document results, their documents and their pages in DAO tables, and keeps their
 * folders on disk in step with those tables. Saving writes all three tables. Reading loads each
 * result and rebuilds it by looking up its document by did and its pages from a JSON list of page
 * ids. The first listing in a process also removes disk folders whose names match no stored id.
 * Deleting removes the rows first and then the matching folders, and folder errors are logged
 * rather than propagated.
 */
package norravio.android.docscanner.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.syvodor.snap.persistence.DocumentStoreStrategy;
import net.syvodor.snap.persistence.PageStoreStrategy;

import norravio.android.docscanner.util.L;
import norravio.android.sdk.util.Preconditions;
import norravio.android.sdk.util.schedulers.BaseSchedulerProvider;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;

/**
 * 处理文档和页面相关
 */
public class DocScannerRepository {

    private static final String TAG = "DocScannerRepository";

    private DSDocumentResultDao mDocumentResultDao;
    private DSDocumentDao mDocumentDao;
    private DSPageDao mPageDao;

    private DocumentStoreStrategy mDocumentStoreStrategy;
    private PageStoreStrategy mPageStoreStrategy;

    private BaseSchedulerProvider mSchedulerProvider;

    /**
     * Static, so the orphan cleanup runs once per loaded class, on the first listDocumentResults
     * call from any instance, not once per repository.
     */
    private static boolean isClearInvalidFiles = true;

    public DocScannerRepository(DaoSession daoSession,
                                DocumentStoreStrategy documentStoreStrategy,
                                PageStoreStrategy pageStoreStrategy,
                                BaseSchedulerProvider schedulerProvider) {
        this.mDocumentResultDao = daoSession.getDSDocumentResultDao();
        this.mDocumentDao = daoSession.getDSDocumentDao();
        this.mPageDao = daoSession.getDSPageDao();
        this.mDocumentStoreStrategy = documentStoreStrategy;
        this.mPageStoreStrategy = pageStoreStrategy;
        this.mSchedulerProvider = schedulerProvider;
    }

    /**
     * Each result row is written before its document and pages; a null document is simply not
     * written, and the pages go in one transaction per result.
     */
    public void saveDocumentResult(DSDocumentResult ...documentResults) {
        for (DSDocumentResult result : documentResults) {
            mDocumentResultDao.insertOrReplace(result);

            if (result.getDocument() != null) {
                mDocumentDao.insertOrReplace(result.getDocument());
            }

            mPageDao.insertOrReplaceInTx(result.getPages());
        }
    }

    public Flowable<List<DSDocumentResult>> listDocumentResultsRx() {
        // Emits one fully built list and then completes; subscribeOn moves the database and file
        // work to the io scheduler, and an exception thrown inside subscribe reaches subscribers
        // as onError.
        return Flowable.create(new FlowableOnSubscribe<List<DSDocumentResult>>() {
            @Override
            public void subscribe(FlowableEmitter<List<DSDocumentResult>> e) throws Exception {
                e.onNext(listDocumentResults());
                e.onComplete();
            }
        }, BackpressureStrategy.LATEST).subscribeOn(mSchedulerProvider.io());
    }

    public DSDocumentResult getDocumentResult(@Nullable Long id) throws Exception {
        Preconditions.checkNotNull(id, "Document result id is null");
        DSDocumentResult result = mDocumentResultDao.load(id);
        buildDocumentResult(result);
        return result;
    }

    List<DSDocumentResult> listDocumentResults() throws Exception {
        // The flag is cleared before cleaning starts, so a cleanup that fails part way is not
        // attempted again on later calls.
        if (isClearInvalidFiles) {
            isClearInvalidFiles = false;

            // 清除无效Document目录
            clearInvalidDocuments();

            // 清除无效Page目录
            clearInvalidPages();
        }

        // An empty clause adds no filter, so every stored result is loaded and then rebuilt in
        // place.
        List<DSDocumentResult> list = mDocumentResultDao.queryRaw("");
        for (DSDocumentResult documentResult : list) {
            buildDocumentResult(documentResult);
        }
        return list;
    }

    /**
     * Rows are deleted before folders; a folder that fails to delete is only logged, so the loop
     * still moves on to the next page and result.
     */
    public void deleteDocumentResults(List<DSDocumentResult> list) {
        for (DSDocumentResult result : list) {
            mDocumentResultDao.delete(result);
            mDocumentDao.delete(result.getDocument());
            List<DSPage> pageList = result.getPages();
            mPageDao.deleteInTx(pageList);

            //删除本地的document
            try {
                DSDocument document = result.getDocument();
                if (document != null) {
                    File documentDir = mDocumentStoreStrategy.getDocumentDir(document.getId());
                    if (documentDir != null) {
                        FileUtils.deleteDirectory(documentDir);
                        L.d(TAG, "Successfully delete document directory: " + documentDir.getPath());
                    } else {
                        L.d(TAG, "documentDir is null");
                    }
                }
            } catch (IOException e) {
                L.e(TAG, "deleteDocument: ", e);
            }

            //删除本地的page
            for (DSPage page : pageList) {
                deletePageDir(page);
            }
        }
    }

    public void deletePages(List<DSPage> pages) {
        // 删除db数据
        mPageDao.deleteInTx(pages);

        // 删除page图片
        for (DSPage page : pages) {
            deletePageDir(page);
        }
    }

    public void deletePage(DSPage page) {
        // 删除db数据
        mPageDao.delete(page);

        // 删除page图片
        deletePageDir(page);
    }

    /**
     * Loads every result row and passes it to deleteDocumentResults, which removes its document,
     * pages and folders.
     */
    void deleteAll() {
        deleteDocumentResults(mDocumentResultDao.loadAll());
    }

    /**
     * Used by every delete path; catching IOException here keeps one bad page folder from aborting
     * a batch delete.
     */
    private void deletePageDir(DSPage page) {
        File pageDir;
        try {
            pageDir = mPageStoreStrategy.getPageDir(page.getId());
            FileUtils.deleteDirectory(pageDir);
            L.d(TAG, "Successfully delete page directory: " + pageDir.getAbsolutePath());
        } catch (IOException e) {
            L.e(TAG, "deletePage: ", e);
        }
    }

    /**
     * 构造DocumentResult对象
     *
     * @param documentResult DocumentResult
     * @throws Exception           JSONException
     */
    private void buildDocumentResult(@NonNull DSDocumentResult documentResult) throws Exception {
        // A stored null sync flag is read as not synced.
        if (documentResult.getSynced() == null) {
            documentResult.setSynced(false);
        }

        if (documentResult.getDid() != null) {
            String where = "WHERE " + DSDocumentDao.Properties.Id.columnName + "=?";
            String did = documentResult.getDid();
            // Expects a matching document row to exist; get(0) on an empty list would throw and
            // abort the whole listing.
            DSDocument document = mDocumentDao.queryRaw(where, did).get(0);
            documentResult.setDocument(document);
        }

        List<DSPage> pages = new ArrayList<>();
        // pageIds holds a JSON array of id strings, e.g. ["p1","p9"]; each id is looked up in
        // turn, so pages keep the array order, and an id with no row (say p9) is skipped rather
        // than failing.
        JSONArray pageArray = new JSONArray(documentResult.getPageIds());
        for (int i = 0, length = pageArray.length(); i < length; i++) {
            String pid = pageArray.getString(i);
            String whereClause = "WHERE " + DSPageDao.Properties.Id.columnName + "=?";
            List<DSPage> dsPages = mPageDao.queryRaw(whereClause, pid);
            if (dsPages != null && !dsPages.isEmpty()) {
                pages.addAll(dsPages);
            }
        }
        documentResult.setPages(pages);
    }

    /**
     * Deletes every entry under the pages folder whose name equals no stored page id; if the
     * folder cannot be resolved, nothing is done.
     */
    private void clearInvalidPages() {
        File pagesDir = null;
        try {
            pagesDir = mPageStoreStrategy.getPagesDir();
        } catch (IOException e) {
            // ignore
        }

        if (pagesDir == null) {
            return;
        }

        final List<DSPage> dsPages = mPageDao.loadAll();
        // The filter accepts only orphans: with rows p1 and p2 and folder entries p1 and p3, only
        // p3 is passed to forceDelete, which removes files and whole directories alike.
        for (File pageFile : pagesDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (DSPage dsPage : dsPages) {
                    if (dsPage.getId().equals(name)) {
                        return false;
                    }
                }
                return true;
            }
        })) {
            try {
                FileUtils.forceDelete(pageFile);
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Works like clearInvalidPages for document folders, matching entry names against document
     * ids; a failed delete is ignored so the remaining entries are still tried.
     */
    private void clearInvalidDocuments() {
        File documentsDir = null;
        try {
            documentsDir = mDocumentStoreStrategy.getDocumentsDir();
        } catch (IOException e) {
            // ignore
        }

        if (documentsDir == null) {
            return;
        }

        final List<DSDocument> dsDocuments = mDocumentDao.loadAll();
        for (File documentFile : documentsDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                for (DSDocument dsDocument : dsDocuments) {
                    if (dsDocument.getId().equals(name)) {
                        return false;
                    }
                }
                return true;
            }
        })) {
            try {
                FileUtils.forceDelete(documentFile);
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
