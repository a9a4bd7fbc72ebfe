/*
 * Turns a failure into an error message on the attached view. handleError logs the throwable under
 * one tag, then picks a message: unknown host, refused connection and socket timeout all become
 * the view's network error. A ServerException shows its detail message, and any other throwable
 * shows its full stack trace as text.
 */
package norravio.android.docscanner.ui.base

import android.util.Log
import norravio.android.docscanner.util.L
import norravio.android.sdk.exception.ServerException
import norravio.android.sdk.ui.base.AbstractPresenter
import norravio.android.sdk.util.schedulers.BaseSchedulerProvider
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Describe: 继承自nutstore.android.sdk.ui.base.AbstractPresenter
 */
abstract class DSAbstractPresenter<V : DSBaseView<*>>
/**
 * 基类
 *
 * @param view              view
 * @param schedulerProvider scheduler provider
 */
constructor(view: V, schedulerProvider: BaseSchedulerProvider) : AbstractPresenter<V>(view, schedulerProvider), DSBasePresenter {

    /**
     * This is the simple name of DSAbstractPresenter, not of the subclass, so every subclass logs
     * under the same tag.
     */
    private val tag = DSAbstractPresenter::class.java.simpleName

    override fun handleError(throwable: Throwable) {
        L.e(tag, "handleError: ", throwable)
        if (throwable is UnknownHostException
                || throwable is ConnectException
                || throwable is SocketTimeoutException) {
            mView.showNetworkError()
        } else if (throwable is ServerException) {
            mView.showUnknownError(throwable.detailMsg)
        } else {
            mView.showUnknownError(Log.getStackTraceString(throwable))
        }
    }
}
