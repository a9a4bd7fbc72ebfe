/*
 * Declares the contract between the documents screen and its presenter. The View exposes UI
 * states: the list, the empty and all-synced states, error messages, two kinds of indicator and a
 * list mode. The Presenter exposes actions for checking the token and for loading, syncing and
 * deleting DSDocumentResult items.
 */
package norravio.android.docscanner.ui.documents

import norravio.android.docscanner.data.DSDocumentResult
import norravio.android.docscanner.ui.base.DSBasePresenter
import norravio.android.docscanner.ui.base.DSBaseView

interface DocumentsContract {

    interface View : DSBaseView<Presenter> {
        fun smoothScrollToTop()

        /**
         * 显示没有文档的ui
         */
        fun showNoDocuments()

        /**
         * 显示已经同步的ui
         */
        fun showAllDocumentsSyncedUi()

        fun showFailedToCreateDocumentError()

        /**
         * DocumentsPresenter shows this when no connection is available and the only-WiFi setting
         * is off.
         */
        fun showNetworkConnectedError()

        /**
         * Shown instead of the network error when the user allows syncing only on WiFi and WiFi is
         * not connected.
         */
        fun showWiFiConnectedError()

        fun showSettingsUi()

        /**
         * DocumentsPresenter drives this indicator during deletion; the refresh indicator below
         * covers list loading and syncing.
         */
        fun setProgressBarIndicator(active: Boolean)

        /**
         * 设置刷新
         */
        fun setLoadingIndicator(active: Boolean)

        /**
         * 设置刷新indicator是否可用(refresh,loadmore...)
         */
        fun setLoadingIndicatorEnabled(enabled: Boolean)

        /**
         * DocumentsPresenter calls this only with a non-empty list and calls showNoDocuments
         * otherwise.
         */
        fun showDocuments(docs: List<DSDocumentResult>)

        fun showDocumentDetails(doc: DSDocumentResult)

        /**
         * Mode takes one of the constants below.
         */
        fun switchDocumentsMode(mode: Int)

        companion object {

            /**
             *
             *
             * 没有模式
             */
            const val MODE_NONE = -1

            /**
             *
             *
             * 正常模式
             */
            const val MODE_NORMAL = 1

            /**
             *
             *
             * 选择模式
             */
            const val MODE_CHOICE = 2
        }
    }

    /**
     * In DocumentsPresenter, loadDocuments(true) also rebuilds results that lack a processed
     * document, syncDocuments(true, …) turns the refresh indicator off when it ends, and
     * deleteDocuments ignores an empty list.
     */
    interface Presenter : DSBasePresenter {

        /**
         * 重新加载token
         */
        fun loadToken()

        /**
         * 加载文档列表
         */
        fun loadDocuments(recreateDocuments: Boolean)

        /**
         * 同步文档数据
         */
        fun syncDocuments(manual: Boolean,results: List<DSDocumentResult>)

        /**
         * 删除选择的document
         */
        fun deleteDocuments(results: List<DSDocumentResult>)

    }
}
