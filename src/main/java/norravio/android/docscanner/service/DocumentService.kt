/*
 * Runs scanned-document jobs one at a time on a background worker: building a document from pages,
 * deleting one page or several, and uploading document results. The companion helpers put an
 * action string and a parcelable extra into an Intent and start the service as a foreground
 * service. onHandleIntent picks a handler from the action. On API 26+ each handler first calls
 * startForeground with its own notification id (create 1, sync 2, delete pages 3, delete page 4).
 * Outcomes go out on the default EventBus.
 */
package norravio.android.docscanner.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.support.v4.content.ContextCompat
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import net.syvodor.snap.ScanbotSDK
import net.syvodor.snap.entity.SnappingDraft
import net.syvodor.snap.process.DocumentProcessingResult
import net.syvodor.snap.process.DocumentProcessor
import net.syvodor.snap.process.draft.DocumentDraftExtractor
import net.syvodor.snap.process.util.DocumentDraft
import norravio.android.docscanner.Injection
import norravio.android.docscanner.R
import norravio.android.docscanner.data.DSDocumentResult
import norravio.android.docscanner.data.DSPage
import norravio.android.docscanner.data.DocScannerRepository
import norravio.android.docscanner.util.L
import norravio.android.docscanner.util.NotificationHelper
import norravio.android.sdk.exception.ServerException
import norravio.android.sdk.util.Preconditions
import norravio.android.sdk.util.schedulers.ImmediateSchedulerProvider
import org.greenrobot.eventbus.EventBus

class DocumentService : IntentService("DocumentService") {

    private lateinit var mNotificationHelper: NotificationHelper
    private lateinit var mDocScannerRepository: DocScannerRepository
    /**
     * These SDK tools and both helpers are set only in onCreate, which the platform calls before
     * any intent is handled, so handlers can use them without null checks.
     */
    private lateinit var documentProcessor: DocumentProcessor
    private lateinit var documentDraftExtractor: DocumentDraftExtractor

    override fun onCreate() {
        super.onCreate()
        val scanbotSDK = ScanbotSDK(this)
        documentDraftExtractor = scanbotSDK.documentDraftExtractor()
        documentProcessor = scanbotSDK.documentProcessor()

        mDocScannerRepository = Injection.provideDocumentRepository(this, ImmediateSchedulerProvider())
        mNotificationHelper = NotificationHelper(this)
    }

    /**
     * IntentService calls this on its worker thread, one intent after another. A null intent
     * returns at once, and an action matching none of the four branches does nothing.
     */
    override fun onHandleIntent(intent: Intent?) {
        intent ?: return
        when (intent.action) {
            ACTION_CREATE_DOCUMENT -> {
                val dsPages: ArrayList<DSPage> = intent.getParcelableArrayListExtra(EXTRA_PAGES)
                handleActionCreateDocument(dsPages)
            }
            ACTION_DELETE_PAGES -> {
                val dsPages: ArrayList<DSPage> = intent.getParcelableArrayListExtra(EXTRA_PAGES)
                handleActionDeletePages(dsPages)
            }
            ACTION_SYNC_DOCUMENTS -> {
                val documentResults: ArrayList<DSDocumentResult> = intent.getParcelableArrayListExtra<DSDocumentResult>(EXTRA_DOCUMENT_RESULTS)!!
                handleActionSyncDocuments(documentResults)
            }
            ACTION_DELETE_PAGE -> {
                val page: DSPage = intent.getParcelableExtra(EXTRA_PAGE)
                handleActionDeletePage(page)
            }
        }
    }

    private fun handleActionDeletePage(page: DSPage) {
        when {
            // A service started through startForegroundService on API 26+ must call
            // startForeground soon after it starts, so this runs before the repository work. Below
            // API 26 this handler shows no notification at all.
            SDK_INT >= Build.VERSION_CODES.O -> {
                val notification = NotificationHelper(this)
                        .getNotification1(R.string.common_display_name, R.string.module_document_service_delete_page)
                        .build()
                startForeground(4, notification)
            }
        }
        mDocScannerRepository.deletePage(page)
    }

    /**
     * Below API 26 a plain notification with id 1 is shown instead of foreground state and is
     * cancelled once processing ends.
     */
    private fun handleActionCreateDocument(dsPages: java.util.ArrayList<DSPage>) {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationHelper(this)
                    .getNotification1(R.string.common_display_name, R.string.module_document_service_create_document)
                    .build()
            startForeground(1, notification)
        } else {
            val builder = mNotificationHelper
                    .getNotification1(R.string.common_display_name, R.string.module_document_service_create_document)
                    .setSmallIcon(R.drawable.ic_stat_notify_syncing).setTicker(getText(R.string.module_document_service_create_document))
            mNotificationHelper.notify(1, builder)
        }

        L.d(TAG, "handleActionCreateDocument: ")
        Preconditions.checkNotNull(dsPages)
        // The name is the current time formatted with a pattern from resources. A fixed locale
        // keeps the formatting the same whatever the device locale is.
        val pattern = getString(R.string.common_document_name_format)
        val name = SimpleDateFormat(pattern, Locale.SIMPLIFIED_CHINESE).format(Date())
        // The unprocessed result is saved before the SDK runs, so a record exists during
        // processing. Its id is kept for the processed result or used to delete it later.
        val unprocessedResult = DSDocumentResult(name, dsPages)
        mDocScannerRepository.saveDocumentResult(unprocessedResult)
        // 3: started, 1: success, 2: failed
        EventBus.getDefault().post(CreateDocEvent(CreateDocEvent.STATUS_CREATING))

        // All pages go into one draft marked as combined. Only the first draft that comes back
        // from extraction is processed.
        val snappingDraft = SnappingDraft()
        dsPages.forEach { snappingDraft.addPage(it.page) }
        snappingDraft.documentName = name
        snappingDraft.isCombined = true
        val documentDrafts: Array<DocumentDraft> = documentDraftExtractor.extract(snappingDraft)
        // The indexing sits inside the try. If extraction returns an empty array, the index error
        // is caught, processorResult becomes null, and the job counts as failed.
        val processorResult: DocumentProcessingResult? = try {
            documentProcessor.processDocument(documentDrafts[0])
        } catch (e: Exception) {
            L.e(TAG, "handleActionCreateDocument: ", e)
            null
        }
        // On success the processed result takes the placeholder's id before it is saved. On
        // failure the placeholder is deleted. Either way the matching status is posted at the end.
        val status = if (processorResult != null) {
            val id = unprocessedResult.getId()

            val processedResult = DSDocumentResult(name, processorResult)
            processedResult.setId(id)
            mDocScannerRepository.saveDocumentResult(processedResult)
            CreateDocEvent.STATUS_SUCCESS
        } else {
            mDocScannerRepository.deleteDocumentResults(listOf(unprocessedResult))
            CreateDocEvent.STATUS_FAILED
        }

        // Only the pre-API 26 notification is cancelled here. On API 26+ this method never cancels
        // the foreground notification.
        if (SDK_INT < Build.VERSION_CODES.O) {
            mNotificationHelper.cancel(1)
        }

        EventBus.getDefault().post(CreateDocEvent(status))
    }

    /**
     * Below API 26 this shows notification id 2 and cancels it after the loop, the same way
     * document creation does.
     */
    private fun handleActionSyncDocuments(documentResults: java.util.ArrayList<DSDocumentResult>) {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationHelper(this)
                    .getNotification1(R.string.common_display_name, R.string.module_document_service_sync_documents)
                    .build()
            startForeground(2, notification)
        } else {
            val builder = mNotificationHelper
                    .getNotification1(R.string.common_display_name, R.string.module_document_service_sync_documents)
                    .setSmallIcon(R.drawable.ic_stat_notify_syncing).setTicker(getText(R.string.module_document_service_sync_documents))
            mNotificationHelper.notify(2, builder)
        }
        val repository = Injection.provideNorravioRepository(this@DocumentService)
        // changed is set only by a success callback. It decides whether the result list is posted
        // afterwards.
        var changed = false
        // errorCode holds the first error that has been mapped to a category. The loop checks it
        // before each item and stops once it is no longer NONE.
        val syncFailedMsg = SyncFailedMsg()
        for (documentResult in documentResults) {
            if (syncFailedMsg.errorCode != SyncFailedMsg.NONE) {
                //遇到错误就不外层for循环需要跳出
                break
            }
            //判断是否已经上传，未上传才进行上传
            if (!documentResult.synced && documentResult.document != null) {
                // On success the result is marked synced and saved again, so a later sync skips
                // it. On failure the exception picks the error category.
                repository.uploadDocsToNutScan(documentResult).subscribe({
                    if (!changed) {
                        changed = true
                    }
                    documentResult.synced = true
                    mDocScannerRepository.saveDocumentResult(documentResult)
                }, { e ->
                    L.e(TAG, "Sync failed: ", e)
                    //根据不同错误类型进行不同处理
                    when (e) {
                        is ServerException -> {
                            // Server errors other than the two quota codes map to NONE, so the
                            // loop goes on to the next result.
                            syncFailedMsg.errorCode = handleServerException(e)
                        }
                        is UnknownHostException, is ConnectException, is SocketTimeoutException -> {
                            syncFailedMsg.errorCode = SyncFailedMsg.NO_NETWORK
                        }
                        else -> {
                        }
                    }
                })
            } else {
                L.d(TAG, "Jump: " + documentResult.name)
            }
        }

        if (SDK_INT < Build.VERSION_CODES.O) {
            mNotificationHelper.cancel(2)
        }

        if (changed) {
            // The whole list is posted, including entries that were skipped or failed. Each
            // entry's synced flag shows whether it is uploaded.
            EventBus.getDefault().post(documentResults)
        }

        if (syncFailedMsg.errorCode != SyncFailedMsg.NONE) {
            // At most one failure message is posted per sync, holding the category that stopped
            // the loop.
            EventBus.getDefault().post(syncFailedMsg)
        }
    }

    /**
     * Below API 26 pages are deleted with no notification shown.
     */
    private fun handleActionDeletePages(dsPages: java.util.ArrayList<DSPage>) {
        if (SDK_INT >= Build.VERSION_CODES.O) {
            val notification = NotificationHelper(this)
                    .getNotification1(R.string.common_display_name, R.string.module_document_service_delete_pages)
                    .build()
            startForeground(3, notification)
        }
        mDocScannerRepository.deletePages(dsPages)
    }

    /**
     * Maps the storage-space and traffic-rate codes to their SyncFailedMsg values. Any other code
     * gives NONE, which the sync loop does not treat as a stop.
     */
    private fun handleServerException(e: ServerException): String {
        when (e.errorCode) {
            ServerException.STORAGESPACE_EXHAUSTED -> return SyncFailedMsg.STORAGE_SPACE_EXHAUSTED
            ServerException.TRAFFIC_RATE_EXHAUSTED -> return SyncFailedMsg.TRAFFIC_RATE_EXHAUSTED
            else -> return SyncFailedMsg.NONE
        }
    }

    companion object {
        private const val TAG = "DocumentService"

        private const val ACTION_CREATE_DOCUMENT = "docscanner.action.CREATE_DOCUMENT"
        private const val ACTION_DELETE_PAGES = "docscanner.action.DELETE_PAGES"
        private const val ACTION_DELETE_PAGE = "docscanner.action.DELETE_PAGE"
        private const val ACTION_SYNC_DOCUMENTS = "docscanner.action.SYNC_DOCUMENTS"
        private const val EXTRA_PAGES = "docscanner.extra.PAGES"
        private const val EXTRA_PAGE = "docscanner.extra.PAGE"
        private const val EXTRA_DOCUMENT_RESULTS = "docscanner.extra.EXTRA_DOCUMENT_RESULTS"

        /**
         * A null context makes the call do nothing and starts no service. The same rule holds for
         * the other three helpers.
         */
        fun deletePages(context: Context?, pages: java.util.ArrayList<DSPage>) {
            context ?: return
            val intent = Intent(context, DocumentService::class.java).apply {
                this.action = ACTION_DELETE_PAGES
                putParcelableArrayListExtra(EXTRA_PAGES, pages)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        fun deletePage(context: Context?, page: DSPage) {
            context ?: return
            val intent = Intent(context, DocumentService::class.java).apply {
                this.action = ACTION_DELETE_PAGE
                putExtra(EXTRA_PAGE, page)
            }
            ContextCompat.startForegroundService(context, intent)

        }

        fun createDocument(context: Context?, pages: java.util.ArrayList<DSPage>) {
            context ?: return
            val intent = Intent(context, DocumentService::class.java).apply {
                this.action = ACTION_CREATE_DOCUMENT
                putParcelableArrayListExtra(EXTRA_PAGES, pages)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * putParcelableArrayListExtra takes an ArrayList, so the List is copied into a new one
         * first.
         */
        fun syncDocuments(context: Context?, results: List<DSDocumentResult>) {
            context ?: return
            val intent = Intent(context, DocumentService::class.java).apply {
                this.action = ACTION_SYNC_DOCUMENTS
                putParcelableArrayListExtra(EXTRA_DOCUMENT_RESULTS, results.toCollection(ArrayList()))
            }
            ContextCompat.startForegroundService(context, intent)
        }
    }
}
