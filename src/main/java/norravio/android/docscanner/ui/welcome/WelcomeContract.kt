/*
 * Sets out the MVP contract for the sign-in screen. The presenter calls View to show each sign-in
 * outcome, and the view sends user actions to Presenter. WelcomeActivity implements View and
 * receives its presenter through setPresenter from BaseView.
 */
package norravio.android.docscanner.ui.welcome

import android.net.Uri

import norravio.android.sdk.ui.base.BasePresenter
import norravio.android.sdk.ui.base.BaseView

interface WelcomeContract {
    interface View : BaseView<Presenter> {
        fun showLoginSuccessUI()

        fun showUnknownError(message: String?)

        fun showLoginNeedTwoFactorsAuthError()

        fun showLoginNeedSetUpTwoFactorsAuthError(url: String)

        fun showSetUpTwoFactorsAuthUI(uri: Uri)

        fun showLoginNeedWechatAuthError()

        fun showLoginNeedSmsAuthError(phone: String)

        /**
         * WelcomeActivity reads originPayload as epoch milliseconds and shows it as a time.
         */
        fun showLoginTwoFactorAuthError(originPayload: String)

        fun showLoginDisabledByTeamAdminError()

        fun showLoginAuthFailedError()

        fun showNetworkError()

        fun showRequestSmsTooManyError()

        fun showWechatEmailUi(unionId: String)

        fun showWechatPasswordUi()
    }

    interface Presenter : BasePresenter {
        /**
         * passcode is null on the first attempt and carries the second-factor code on a retry.
         */
        fun attemptSignIn(email: String, password: String, passcode: String?)

        fun attemptSendTfSms(email: String, password: String)

        fun verifyEmail(email: String, unionId: String)

        fun bindingEmail(email: String, password: String?, unionId: String)

        fun verifyCode(code: String)
    }
}
