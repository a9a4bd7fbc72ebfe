/*
 * Shows the presenter's error messages as short toasts: a fixed connection-error string for
 * network failures, and the given text for any other error.
 */
package norravio.android.docscanner.ui.base

import norravio.android.docscanner.R
import norravio.android.docscanner.util.ToastUtils
import norravio.android.sdk.ui.base.BaseFragment

/**
 * Describe: 继承自nutstore.android.sdk.ui.base.BaseFragment
 */
open class DSBaseFragment<P : DSBasePresenter> : BaseFragment<P>(), DSBaseView<P> {

    override fun showNetworkError() {
        ToastUtils.showShort(context, getString(R.string.common_connection_error))
    }

    override fun showUnknownError(message: String?) {
        // The message may be null, and it is passed through unchanged.
        ToastUtils.showShort(context, message)
    }
}
