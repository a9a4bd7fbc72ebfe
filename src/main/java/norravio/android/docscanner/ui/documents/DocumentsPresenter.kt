/*
 * Drives the documents screen with RxJava. It loads document results from the repository into the
 * view, can rebuild unprocessed documents on the io scheduler, starts syncing through
 * DocumentService depending on token, auto-upload and network settings, and deletes selected
 * results. Every load, rebuild and delete first clears mDisposable, so starting one cancels any
 * stream still running. subscribe() starts the screen; it requests a rebuild only on the first
 * subscription in the process.
 */
package norravio.android.docscanner.ui.documents

import android.support.annotation.MainThread
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import net.syvodor.snap.entity.SnappingDraft
import net.syvodor.snap.process.DocumentProcessingResult
import net.syvodor.snap.process.DocumentProcessor
import net.syvodor.snap.process.draft.DocumentDraftExtractor
import norravio.android.docscanner.data.DSDocument
import norravio.android.docscanner.data.DSDocumentResult
import norravio.android.docscanner.data.DocScannerRepository
import norravio.android.docscanner.data.UserInfoRepository
import norravio.android.docscanner.service.DocumentService
import norravio.android.docscanner.ui.base.DSAbstractPresenter
import norravio.android.docscanner.util.L
import norravio.android.sdk.util.NetworkUtils
import norravio.android.sdk.util.StringUtils
import norravio.android.sdk.util.Utils
import norravio.android.sdk.util.schedulers.BaseSchedulerProvider

class DocumentsPresenter(
        view: DocumentsContract.View,
        schedulerProvider: BaseSchedulerProvider,
        private val mDocScannerRepository: DocScannerRepository,
        private val mUserInfoRepository: UserInfoRepository,
        private val documentDraftExtractor: DocumentDraftExtractor,
        private val documentProcessor: DocumentProcessor
        ) : DSAbstractPresenter<DocumentsContract.View>(view,schedulerProvider),
        DocumentsContract.Presenter {

    companion object {
        private const val TAG = "DocumentsPresenter"
        /**
         * Lives in the companion, so it is shared by all presenter instances and stays false after
         * activity recreation until the process restarts.
         */
        private var mFirstLoad = true
    }

    override fun subscribe() {
        L.d(TAG, "subscribe: $mFirstLoad")
        loadToken()
        loadDocuments(mFirstLoad)
        mFirstLoad = false
    }

    @MainThread
    override fun loadToken() {
        // An empty token disables refresh and load-more; syncing also needs a token, as
        // loadDocuments shows.
        if (StringUtils.isEmpty(mUserInfoRepository.token)) {
            mView.setLoadingIndicatorEnabled(false)
        } else {
            mView.setLoadingIndicatorEnabled(true)
        }
    }

    override fun loadDocuments(recreateDocuments: Boolean) {
        mDisposable.clear()

        val documentResultList = arrayListOf<DSDocumentResult>()

        val disposable = mDocScannerRepository.listDocumentResultsRx()
                .doOnSubscribe {
                    mView.setLoadingIndicator(true)
                }
                .observeOn(mSchedulerProvider.ui())
                .subscribe({
                    // Only non-empty emissions replace documentResultList, so on completion it
                    // holds the latest non-empty list.
                    if (it.isNotEmpty()) {
                        mView.showDocuments(it)
                        documentResultList.clear()
                        documentResultList.addAll(it)
                    } else {
                        mView.showNoDocuments()
                    }
                }, {
                    mView.setLoadingIndicator(false)
                    handleError(it)
                }, {
                    // On completion a requested rebuild takes priority. Otherwise syncing is
                    // skipped without a token and runs automatically only if auto-upload is on.
                    mView.setLoadingIndicator(false)

                    if (recreateDocuments) {
                        recreateDocuments(documentResultList)
                        return@subscribe
                    }

                    if (StringUtils.isEmpty(mUserInfoRepository.token)) {
                        mView.setLoadingIndicator(false)
                        return@subscribe
                    }

                    if (mUserInfoRepository.isAutoUpload) {
                        syncDocuments(false, documentResultList)
                    }
                })

        mDisposable.add(disposable)
    }

    /**
     * Rebuilds, on the io scheduler, each result whose stored record has no processed document,
     * then shows the surviving list and may auto-sync it.
     */
    private fun recreateDocuments(documentResultList: MutableList<DSDocumentResult>) {
        mDisposable.clear()

        val disposable = Flowable.create<MutableList<DSDocumentResult>>({ flowableEmitter ->
            val result = arrayListOf<DSDocumentResult>()

            for (documentResult in documentResultList) {
                // Exceptions thrown here reach onError through Flowable.create, so one result with
                // a null id, no pages or an empty name aborts the whole rebuild and goes to
                // handleError.
                val id = checkNotNull(documentResult?.id)
                check(documentResult.pages.isNotEmpty())
                check(documentResult.name.isNotEmpty())

                val dbDocumentResult = mDocScannerRepository.getDocumentResult(id)
                // Results no longer in the repository are dropped from the rebuilt list.
                dbDocumentResult ?: continue

                if (dbDocumentResult.document != null) {
                    result.add(dbDocumentResult)
                    continue
                }

                val pages = dbDocumentResult.pages
                val name = dbDocumentResult.name

                // All stored pages go into one combined draft under the stored name, so the
                // extractor is expected to return one component; only components[0] is processed.
                val draft = SnappingDraft().apply {
                    for (page in pages) {
                        addPage(page.page)
                    }

                    documentName = name
                    isCombined = true
                }

                val components = documentDraftExtractor.extract(draft)

                var documentProcessingResult: DocumentProcessingResult? = null

                // A processing failure is only logged, and the null result then deletes the record
                // below.
                try {
                    documentProcessingResult = documentProcessor.processDocument(components[0])
                } catch (e: Exception) {
                    L.e(TAG, "handleActionRecreateDocuments: ", e)
                }

                if (documentProcessingResult != null) {

                    // Stores the processed document's id, thumbnail, file path and wrapper so that
                    // later rebuilds skip this record.
                    dbDocumentResult.did = documentProcessingResult.document.id
                    dbDocumentResult.thumbnailPath = documentProcessingResult.document.thumbnailUri

                    dbDocumentResult.path = documentProcessingResult.documentFile.absolutePath
                    dbDocumentResult.document = DSDocument(documentProcessingResult.document)

                    mDocScannerRepository.saveDocumentResult(dbDocumentResult)
                    result.add(dbDocumentResult)
                } else {
                    mDocScannerRepository.deleteDocumentResults(arrayListOf(dbDocumentResult))
                }
            }

            // Replaces the caller's list in place, then emits it once and completes.
            documentResultList.clear()
            documentResultList.addAll(result)
            flowableEmitter.onNext(documentResultList)
            flowableEmitter.onComplete()
        }, BackpressureStrategy.LATEST)
                .subscribeOn(mSchedulerProvider.io())
                .observeOn(mSchedulerProvider.ui())
                .subscribe({ documentResults ->

                    if (documentResults.isNotEmpty()) {
                        mView.showDocuments(documentResults)

                        // Uses the same rule as loadDocuments: an auto-sync needs both a token and
                        // auto-upload.
                        if (StringUtils.isNotEmpty(mUserInfoRepository.token) && mUserInfoRepository.isAutoUpload) {
                            syncDocuments(false, documentResults)
                        }
                    } else {
                        mView.showNoDocuments()
                    }

                }, {
                    mView.setLoadingIndicator(false)
                    handleError(it)
                }, {
                    mView.setLoadingIndicator(false)
                })

        mDisposable.add(disposable)
    }

    /**
     * Checks in order. If all results are synced, which includes an empty list, it shows the
     * synced UI. With only-WiFi on, it syncs only on WiFi; otherwise any connection will do. For
     * example, 3 results with 1 unsynced, only-WiFi on and mobile data yield the WiFi error.
     */
    override fun syncDocuments(manual:Boolean,results: List<DSDocumentResult>) {

        if (results.all { it.synced }) {
            mView.showAllDocumentsSyncedUi()
        } else if (mUserInfoRepository.isOnlyWiFi) {
            if (NetworkUtils.isWifiConnected()) {
                // Uses the application context, not the view's.
                DocumentService.syncDocuments(Utils.getApp(), results)
            } else {
                mView.showWiFiConnectedError()
            }
        } else {
            if (NetworkUtils.isConnected()) {
                DocumentService.syncDocuments(Utils.getApp(), results)
            } else {
                mView.showNetworkConnectedError()
            }
        }

        // A manual refresh turns its indicator off whatever branch ran above.
        if (manual) {
            mView.setLoadingIndicator(false)
        }
    }

    /**
     * An empty list returns before clearing disposables, so any running load continues.
     */
    override fun deleteDocuments(results: List<DSDocumentResult>) {
        if (results.isEmpty()) {
            return
        }

        mDisposable.clear()

        // Emits no items; only completion or an error reaches the subscriber.
        val disposable = Flowable.create<Void>({ emitter ->
            mDocScannerRepository.deleteDocumentResults(results)
            emitter.onComplete()
        }, BackpressureStrategy.LATEST)
                .subscribeOn(mSchedulerProvider.io())
                .doOnSubscribe {
                    mView.setProgressBarIndicator(true)
                }
                .observeOn(mSchedulerProvider.ui())
                .subscribe(
                        {},
                        {
                            mView.setProgressBarIndicator(false)
                            handleError(it)
                        }, {
                    mView.setProgressBarIndicator(false)
                    // Reloads without a rebuild so the view shows what remains after deletion.
                    loadDocuments(false)
                })

        mDisposable.add(disposable)
    }

}
