/*
 * Adds an error-handling entry point that accepts any throwable to the base presenter contract.
 */
package norravio.android.docscanner.ui.base

import norravio.android.sdk.ui.base.BasePresenter

/**
 * Describe: 继承自nutstore.android.sdk.ui.base.BasePresenter
 */
interface DSBasePresenter : BasePresenter {

    fun handleError(throwable: Throwable)
}
