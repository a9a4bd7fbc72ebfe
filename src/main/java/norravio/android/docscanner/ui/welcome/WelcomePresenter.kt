/*
 * Drives the welcome screen's sign-in flows: it validates input, sends requests through
 * NorravioAPI on the io scheduler and hands the results to the view on the ui scheduler.
 * verifyCode can lead to verifyEmail, which either calls bindingEmail itself or asks the view for
 * a password, while attemptSignIn and attemptSendTfSms talk to the server directly. Every request
 * method first clears mDisposable, so starting one cancels whatever request is still pending.
 * Login results are stored through UserInfoRepository before the view hears of them, and every
 * failure goes to handleError, which turns network errors and server error codes into view
 * messages.
 */
package norravio.android.docscanner.ui.welcome

import android.util.Log

import io.reactivex.disposables.CompositeDisposable

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.UUID

import norravio.android.docscanner.data.UserInfoRepository
import norravio.android.docscanner.util.Validator
import norravio.android.sdk.NorravioAPI
import norravio.android.sdk.exception.ServerException
import norravio.android.sdk.internal.HttpConfig
import norravio.android.sdk.module.LoginBody
import norravio.android.sdk.module.VerifyEmailBody
import norravio.android.sdk.module.VerifyResult
import norravio.android.sdk.util.StringUtils
import norravio.android.sdk.util.schedulers.BaseSchedulerProvider

import org.json.JSONException
import org.json.JSONObject

/**
 * Keeps no data between calls except the pending request and the phone value from the last server
 * payload that carried one.
 */
class WelcomePresenter(
        private val mView: WelcomeContract.View,
        private val mSchedulerProvider: BaseSchedulerProvider,
        private val mNorravioAPI: NorravioAPI,
        private val mUserInfoRepository: UserInfoRepository
) : WelcomeContract.Presenter {

    /**
     * Holds the one pending request; clear() cancels it but leaves the container usable for the
     * next add, unlike dispose().
     */
    private val mDisposable = CompositeDisposable()
    /**
     * Only the NeedSmsAuthentication branch sets this and only TwoFactorsAuthenticationFailed
     * reads it, so a later failed code can reopen the same SMS or Wechat prompt; nothing resets
     * it.
     */
    private var mPhone: String? = null

    init {
        // After construction the view already holds this presenter and can call the request
        // methods below.
        mView.setPresenter(this)
    }

    override fun subscribe() {
    }

    override fun unsubscribe() {
        // After this, the view gets no call from any request that was still pending.
        mDisposable.clear()
    }

    override fun verifyCode(code: String) {
        // Clearing first keeps one request alive at a time, so an older response cannot reach the
        // view after this one starts.
        mDisposable.clear()
        mDisposable.add(
                mNorravioAPI.verifyWxSso(code)
                        .subscribeOn(mSchedulerProvider.io())
                        .observeOn(mSchedulerProvider.ui())
                        .doOnNext {
                            // The repository is written only when the result has both userName and
                            // token; a result with just unionid writes nothing.
                            if (it.userName != null && it.token != null) saveLoginInfo(it)
                        }
                        .subscribe(
                                {
                                    // Credentials take priority over unionid, so a result with
                                    // userName, token and unionid shows success; a result with
                                    // neither set matches no branch and the view gets no call.
                                    when {
                                        it.userName != null && it.token != null -> {
                                            mView.showLoginSuccessUI()
                                        }
                                        it.unionid != null -> {
                                            mView.showWechatEmailUi(it.unionid)
                                        }
                                    }

                                },
                                {
                                    handleError(it)
                                }
                        )
        )
    }

    override fun verifyEmail(email: String, unionId: String) {
        // Bad input throws straight to the caller before anything is cleared or sent, so any
        // pending request keeps running.
        if (!Validator.validateEmail(email)) {
            throw IllegalStateException("Invalid email: $email")
        }

        mDisposable.clear()

        // Two requests run in sequence: the captcha result fills the ticket fields of the email
        // check, and an error from either one reaches handleError.
        mDisposable.add(
                mNorravioAPI.fallbackCaptchaV1
                        .flatMap { captcha ->
                            val body = VerifyEmailBody().apply {
                                this.email = email
                                this.custom_ticket = captcha.custom_ticket
                                this.exp = captcha.exp
                                this.sig = captcha.sig
                                this.reusable = captcha.reusable
                            }
                            mNorravioAPI.verifyEmailV1(body)
                        }
                        .subscribeOn(mSchedulerProvider.io())
                        .observeOn(mSchedulerProvider.ui())
                        .subscribe(
                                {
                                    // An email that is not registered is bound at once with a null
                                    // password; for a registered one the view is asked for a
                                    // password instead.
                                    if (it.isNotReg) {
                                        // This nested call clears mDisposable, which disposes the
                                        // chain now delivering this result and adds the bind
                                        // request in its place.
                                        bindingEmail(email, null, unionId)
                                    } else {
                                        mView.showWechatPasswordUi()
                                    }
                                },
                                {
                                    handleError(it)
                                }
                        )
        )
    }

    override fun bindingEmail(email: String, password: String?, unionId: String) {
        if (!Validator.validateEmail(email)) {
            throw IllegalStateException("Invalid email: $email")
        }

        // A null or empty password skips the check, which is how the null from verifyEmail gets
        // through.
        if (StringUtils.isNotEmpty(password) && !Validator.validatePassword(password)) {
            throw IllegalStateException("Invalid password")
        }

        mDisposable.clear()

        mDisposable.add(
                mNorravioAPI.bindWxSso(email, password, unionId)
                        .subscribeOn(mSchedulerProvider.io())
                        .observeOn(mSchedulerProvider.ui())
                        .doOnNext {
                            // Stored only for a binding that passes the check below.
                            if (it.userName != null && it.token != null && it.unionid == null) saveLoginInfo(it)
                        }
                        .subscribe(
                                {
                                    // Any other result throws inside onNext; RxJava sends that
                                    // throw to the error consumer, so handleError shows it as an
                                    // unknown error with its stack trace.
                                    when {
                                        it.userName != null
                                                && it.token != null
                                                && it.unionid == null -> {
                                            mView.showLoginSuccessUI()
                                        }
                                        else ->
                                            throw IllegalStateException("Check failed.")
                                    }
                                },
                                {
                                    handleError(it)
                                }
                        )
        )
    }

    override fun attemptSignIn(email: String, password: String, passcode: String?) {
        if (!Validator.validateEmail(email)) {
            throw IllegalStateException("Invalid email: $email")
        }

        if (!Validator.validatePassword(password)) {
            throw IllegalStateException("Invalid password")
        }

        // The passcode is optional: the !! is reached only when StringUtils reports the value
        // non-empty, because && stops early otherwise.
        if (StringUtils.isNotEmpty(passcode) && !Validator.isPasscode(passcode!!)) {
            throw IllegalStateException("Invalid passcode: $passcode")
        }

        mDisposable.clear()

        val loginBody = LoginBody(
                email,
                password,
                passcode
        )

        mDisposable.add(
                mNorravioAPI.loginV1(loginBody)
                        .subscribeOn(mSchedulerProvider.io())
                        .observeOn(mSchedulerProvider.ui())
                        .doOnNext {
                            // Unlike the verifyCode and bindingEmail paths, this path saves the
                            // result without checking userName or token.
                            saveLoginInfo(it)
                        }
                        .subscribe(
                                {
                                    mView.showLoginSuccessUI()
                                },
                                {
                                    handleError(it)
                                }
                        )
        )
    }

    override fun attemptSendTfSms(email: String, password: String) {
        if (!Validator.validateEmail(email)) {
            throw IllegalStateException("Invalid email: $email")
        }

        if (!Validator.validatePassword(password)) {
            throw IllegalStateException("Invalid password")
        }

        mDisposable.clear()

        // Built the same way as the body in attemptSignIn, but with the passcode left null.
        val loginBody = LoginBody(
                email,
                password,
                null
        )

        // A successful send changes nothing in the view; only failures are reported, through
        // handleError.
        mDisposable.add(
                mNorravioAPI.sendTfSms(loginBody)
                        .subscribeOn(mSchedulerProvider.io())
                        .observeOn(mSchedulerProvider.ui())
                        .subscribe(
                                {

                                },
                                {
                                    handleError(it)
                                }
                        )
        )
    }

    private fun saveLoginInfo(verifyResult: VerifyResult) {
        // A new random machine name is made on each save, so every stored login gets a different
        // one.
        var machineName = HttpConfig.uuidToString(UUID.randomUUID())
        mUserInfoRepository.saveUsernameAndTokenAndMachineName(
                verifyResult.userName, verifyResult.token, machineName
        )
    }

    private fun handleRequestError(e: ServerException) {
        // Matches the server's errorCode string exactly; three codes share the auth-failed
        // message, and any code not listed shows detailMsg.
        when (e.errorCode) {
            "UnAuthorized" -> {
                mView.showLoginAuthFailedError()
            }
            "NoSuchUser" -> {
                mView.showLoginAuthFailedError()
            }
            "BlockedTemporarily" -> {
                mView.showRequestSmsTooManyError()
            }
            "NeedTwoFactorsAuthentication" -> {
                mView.showLoginNeedTwoFactorsAuthError()
            }
            "NeedSmsAuthentication" -> {
                try {
                    // The phone is kept in mPhone so that a later TwoFactorsAuthenticationFailed
                    // can route the user back to the same prompt.
                    mPhone = JSONObject(e.payload).optString("phone")
                    // The comparison ignores case, so a phone value of "WECHAT" or "wechat" also
                    // opens the Wechat prompt instead of SMS.
                    if ("Wechat".equals(mPhone, true)) {
                        mView.showLoginNeedWechatAuthError()
                        return
                    }
                    // Without a phone number the SMS prompt has nothing to show, so the server's
                    // detailMsg is used instead.
                    if (StringUtils.isEmpty(mPhone)) mView.showUnknownError(e.detailMsg)
                    else mView.showLoginNeedSmsAuthError(mPhone ?: throw NullPointerException())
                } catch (e: JSONException) {
                    // If the payload does not parse, the error is only printed and the view gets
                    // no call.
                    e.printStackTrace()
                }
            }
            "NeedSetupTwoFactorsAuth" -> {
                try {
                    val jsonObject = JSONObject(e.payload)
                    val url = jsonObject.optString("url")
                    mView.showLoginNeedSetUpTwoFactorsAuthError(url)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
            "TwoFactorsAuthenticationFailed" -> {
                // When an earlier NeedSmsAuthentication set mPhone, a failed code reopens that
                // prompt: after "Wechat" the Wechat prompt, after a number the SMS prompt, and
                // after an empty value nothing at all. Only a null mPhone shows the payload as the
                // error.
                mPhone?.let {
                    if ("Wechat".equals(mPhone, true)) {
                        mView.showLoginNeedWechatAuthError()
                        return
                    }
                    if (!StringUtils.isEmpty(mPhone))
                        mView.showLoginNeedSmsAuthError(mPhone ?: throw NullPointerException())
                    return
                }
                mView.showLoginTwoFactorAuthError(e.payload)
            }
            "AuthenticationFailed" -> {
                mView.showLoginAuthFailedError()
            }
            "DisabledByTeamAdmin" -> {
                mView.showLoginDisabledByTeamAdminError()
            }
            "NeedWechatAuthentication" -> {
                mView.showLoginNeedWechatAuthError()
            }
            else -> mView.showUnknownError(e.detailMsg)
        }
    }

    private fun handleError(throwable: Throwable) {
        // The three socket failures share one network message, ServerException goes on to the
        // errorCode table, and anything else is shown with its full stack trace.
        when (throwable) {
            is UnknownHostException -> mView.showNetworkError()
            is ConnectException -> mView.showNetworkError()
            is SocketTimeoutException -> mView.showNetworkError()
            is ServerException -> handleRequestError(throwable)
            else -> mView.showUnknownError(Log.getStackTraceString(throwable))
        }
    }
}
