/*
 * Adds two error displays to the base view: network failure, and a message that may be null.
 */
package norravio.android.docscanner.ui.base

import norravio.android.sdk.ui.base.BaseView

/**
 * Describe: 继承自nutstore.android.sdk.ui.base.BaseView
 */
interface DSBaseView<P : DSBasePresenter> : BaseView<P> {

    fun showNetworkError()

    fun showUnknownError(message: String?)
}
