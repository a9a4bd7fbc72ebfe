/*
 * Runs the sign-in screen. It swaps the welcome, email and password fragments inside one content
 * frame and passes user input to a WelcomeContract.Presenter. It turns each outcome the presenter
 * reports into a dialog, a toast, a passcode screen or navigation up to the parent activity.
 * mPresenter is lateinit and set only in setPresenter, so the WelcomePresenter built in onCreate
 * has to call it before onResume uses it. Passcode and dialog results come back as EventBus
 * events, which arrive only between onStart and onStop. The handlers reuse the email, password and
 * union ID stored by earlier steps.
 */
package norravio.android.docscanner.ui.welcome

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentTransaction
import android.support.v4.app.NavUtils
import android.support.v4.app.TaskStackBuilder

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import norravio.android.docscanner.Injection
import norravio.android.docscanner.R
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.ui.common.NetworkErrorDialogFragment
import norravio.android.docscanner.ui.common.OKCancelDialogFragment
import norravio.android.docscanner.ui.login.passcodeauth.PasscodeAuthContract
import norravio.android.docscanner.ui.login.passcodeauth.PasscodeAuthPresenter
import norravio.android.docscanner.ui.login.passcodeauth.PasscodeFragment
import norravio.android.docscanner.ui.login.passcodeauth.PasscodeMsg
import norravio.android.docscanner.ui.login.passcodeauth.SendPasscodeMsg
import norravio.android.docscanner.ui.login.passcodeauth.TwoFactorsAuthDialogFragment
import norravio.android.docscanner.ui.welcome.wechat.EmailFragment
import norravio.android.docscanner.ui.welcome.wechat.PasswordFragment
import norravio.android.docscanner.util.L
import norravio.android.sdk.ApiManager
import norravio.android.sdk.util.Preconditions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WelcomeActivity : BaseActivity(), WelcomeContract.View, EmailFragment.OnEmailListener,
        PasswordFragment.OnPasswordListener, WelcomeFragment.OnWelcomeListener {
    companion object {
        private val TAG = WelcomeActivity::class.java.simpleName
        private val TAG_WECHAT_EMAIL = "email"
        private val TAG_WECHAT_PASSWORD = "password"
        private val TAG_WELCOME = "welcome"
        private val FRAGMENT_TAG_TWO_FACTORS_AUTH = "fragment_tag_two_factors_auth"
        private val FRAGMENT_TAG_SETUP_TWO_FACTORS_AUTH = "fragment_tag_setup_two_factors_auth"
        private val FRAGMENT_TAG_DISABLED_BY_TEAM_ADMIN = "fragment_tag_disabled_by_team_admin"
        private val FRAGMENT_TAG_AUTH_FAILED = "fragment_tag_auth_failed"
        private val FRAGMENT_TAG_NETWORK_ERROR = "fragment_tag_network_error"
        /**
         * onOKCancelMsg uses these IDs, carried back as OKCancelMsg.dialogId, to tell which
         * OKCancelDialogFragment sent a button event.
         */
        private val OK_CANCEL_DIALOG_ID_AUTH_FAILED = 1
        private val OK_CANCEL_DIALOG_ID_NEED_SETUP_AUTH = 2
        /**
         * Key of the setup URL inside the dialog options Bundle; onOKCancelMsg reads it back.
         */
        private val KEY_URL = "key.URL"
        private val FRAGMENT_TAG_WE_CHAT_AUTH = "fragment_tag_we_chat_auth"
        private val FRAGMENT_TAG_SMS_AUTH = "fragment_tag_sms_auth"
        /**
         * Bundle keys that onSaveInstanceState writes and onCreate reads.
         */
        private val KEY_TAG = "key.TAG"
        private val KEY_UNION_ID = "key.UNION_ID"
        private val KEY_EMAIL = "key.EMAIL"
        private val KEY_PASSWORD = "key.PASSWORD"

        fun makeIntent(context: Context): Intent {
            return Intent(context, WelcomeActivity::class.java)
        }
    }

    private lateinit var mPresenter: WelcomeContract.Presenter
    /**
     * Tag of the fragment that show() made visible last; it stays null until the first call.
     */
    private var mLastTag: String? = null
    private var mPasscodeTitle: String? = null
    /**
     * Set by showWechatEmailUi; onEmail and onPassword assert it is non-null.
     */
    private var mUnionId: String? = null
    /**
     * Set by onSignIn or onEmail, and read by every later presenter call that needs credentials.
     */
    private var mEmail: String? = null
    private var mPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // A fresh start shows the welcome fragment. After recreation mLastTag is null again in the
        // new instance, so show() finds the fragment the manager restored under the saved tag and
        // shows it instead of adding a duplicate.
        val tag = if (savedInstanceState == null) TAG_WELCOME else savedInstanceState.getString(KEY_TAG)
        if (null != savedInstanceState) {
            mUnionId = savedInstanceState.getString(KEY_UNION_ID)
            mEmail = savedInstanceState.getString(KEY_EMAIL)
        }
        // The password is kept in memory across a configuration change only, never in saved state.
        mPassword = lastCustomNonConfigurationInstance as String?
        WelcomePresenter(this, Injection.provideSchedulerProvider(),
                Injection.provideNorravioAPI(this),
                Injection.provideUserInfoRepository(this))
        show(null, tag).commit()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString(KEY_TAG, mLastTag)
        outState?.putString(KEY_UNION_ID, mUnionId)
        outState?.putString(KEY_EMAIL, mEmail)
    }

    /**
     * Handed back to the next instance through lastCustomNonConfigurationInstance in onCreate.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = mPassword

    override fun onResume() {
        super.onResume()
        // The presenter stays subscribed only while the activity is resumed.
        mPresenter.subscribe()
    }

    override fun onPause() {
        super.onPause()
        mPresenter.unsubscribe()
    }

    override fun onStart() {
        super.onStart()
        // Registering here limits the @Subscribe handlers below to the started period.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun setPresenter(presenter: WelcomeContract.Presenter) {
        Preconditions.checkNotNull(presenter)
        mPresenter = presenter
    }

    override fun showLoginSuccessUI() {
        ApiManager.forceReleaseNorravioAPI()
        ApiManager.forceReleaseNorravioUploadFileApi()
        // getParentActivityIntent returns null when no parent is declared in the manifest, and the
        // !! then throws.
        val upIntent = NavUtils.getParentActivityIntent(this)!!
        // When up-navigation needs a new task, a synthetic back stack is built; otherwise the
        // activity navigates up inside the current task.
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(upIntent)
                    .startActivities()
        } else {
            NavUtils.navigateUpTo(this, upIntent)
        }
    }

    override fun showWechatEmailUi(unionId: String) {
        // Kept for onEmail and onPassword, which send it with the email binding calls.
        mUnionId = unionId
        show(null, TAG_WECHAT_EMAIL).commit()
    }

    override fun showWechatPasswordUi() {
        show(null, TAG_WECHAT_PASSWORD).commit()
    }

    override fun showSetUpTwoFactorsAuthUI(uri: Uri) {
        // ACTION_VIEW hands the setup URI to whatever app handles it, for example a browser.
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = uri
        startActivity(intent)
    }

    override fun showUnknownError(message: String?) {
        showToast(message)
    }

    // EmailFragment
    override fun onEmail(email: String) {
        mEmail = email
        mPresenter.verifyEmail(email, mUnionId!!)
    }

    // passwordFragment
    override fun onPassword(password: String) {
        // Binds the email entered earlier in onEmail to the union ID from showWechatEmailUi.
        mPresenter.bindingEmail(mEmail!!, password, mUnionId!!)
    }

    override fun onSignIn(email: String, password: String) {
        mEmail = email
        // Stored so that an SMS resend and a passcode retry can repeat the sign-in without asking
        // again.
        mPassword = password
        // The first attempt has no passcode; onPasscodeMsg repeats the call with one.
        mPresenter.attemptSignIn(email, password, null)
    }

    override fun showLoginNeedTwoFactorsAuthError() {
        TwoFactorsAuthDialogFragment.newInstance()
                .show(supportFragmentManager, FRAGMENT_TAG_TWO_FACTORS_AUTH)
    }

    override fun showLoginNeedSetUpTwoFactorsAuthError(url: String) {
        val options = Bundle()
        options.putString(KEY_URL, url)
        OKCancelDialogFragment.newInstance(getString(R.string.module_welcome_need_setup_auth_title),
                getString(R.string.module_welcome_need_setup_auth_msg),
                getString(R.string.module_welcome_need_setup_auth_btn),
                null, OK_CANCEL_DIALOG_ID_NEED_SETUP_AUTH, options)
                .show(supportFragmentManager, FRAGMENT_TAG_SETUP_TWO_FACTORS_AUTH)
    }

    override fun showLoginNeedWechatAuthError() {
        // A fragment already registered under this tag is reused, so repeated calls keep one
        // instance; a fresh PasscodeAuthPresenter is bound to it with the WeChat title each time.
        val passcodeFragment = supportFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_WE_CHAT_AUTH) ?: PasscodeFragment()
        mPasscodeTitle = getString(R.string.module_welcome_passcode_wechat_label)
        PasscodeAuthPresenter(passcodeFragment as PasscodeAuthContract.View, mPasscodeTitle.toString())
        // replace clears the content frame, and addToBackStack lets Back return to the fragments
        // that were there before.
        supportFragmentManager.beginTransaction()
                .replace(R.id.contentFrame, passcodeFragment, FRAGMENT_TAG_WE_CHAT_AUTH)
                .addToBackStack(null)
                .commit()
    }

    override fun showLoginNeedSmsAuthError(phone: String) {
        val passcodeFragment = supportFragmentManager.findFragmentByTag(
                FRAGMENT_TAG_SMS_AUTH) ?: PasscodeFragment()
        // The phone number goes into the label's format string, so the passcode screen shows where
        // the SMS was sent.
        mPasscodeTitle = getString(R.string.module_welcome_passcode_sms_label, phone)
        PasscodeAuthPresenter(passcodeFragment as PasscodeAuthContract.View, mPasscodeTitle.toString())
        supportFragmentManager.beginTransaction()
                .replace(R.id.contentFrame, passcodeFragment, FRAGMENT_TAG_SMS_AUTH)
                .addToBackStack(null)
                .commit()
    }

    override fun showLoginTwoFactorAuthError(originPayload: String) {
        // The payload is read as epoch milliseconds; toLong throws NumberFormatException on text
        // that is not a number.
        val originTimeInMS = originPayload.toLong()
        // Shows hours and minutes in the device's default locale and time zone.
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        val labelTime = sdf.format(Date(originTimeInMS))
        AlertDialog.Builder(this)
                .setTitle(R.string.module_welcome_login_failed_title)
                .setMessage(String.format(
                        getString(R.string.module_welcome_two_factor_passcode_invalid_text),
                        labelTime))
                .setPositiveButton(R.string.common_ok, object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // Pressing OK reopens the two-factor dialog so a new code can be entered.
                        showLoginNeedTwoFactorsAuthError()
                    }
                })
                .show()
    }

    override fun showLoginDisabledByTeamAdminError() {
        // Dialog ID -1 with null options matches no branch in onOKCancelMsg, so no button press
        // starts any follow-up.
        OKCancelDialogFragment.newInstance(getString(R.string.module_welcome_login_failed_title),
                getString(R.string.module_welcome_login_failed_disabled_by_team_admin),
                getString(R.string.common_ok), null, -1, null)
                .show(supportFragmentManager, FRAGMENT_TAG_DISABLED_BY_TEAM_ADMIN)
    }

    override fun showLoginAuthFailedError() {
        OKCancelDialogFragment.newInstance(getString(R.string.module_welcome_login_failed_title),
                getString(R.string.module_welcome_login_failed_text),
                getString(R.string.module_welcome_retype_username_or_password),
                null, OK_CANCEL_DIALOG_ID_AUTH_FAILED, null)
                .show(supportFragmentManager, FRAGMENT_TAG_AUTH_FAILED)
    }

    override fun showNetworkError() {
        NetworkErrorDialogFragment.newInstance()
                .show(supportFragmentManager, FRAGMENT_TAG_NETWORK_ERROR)
    }

    override fun showRequestSmsTooManyError() {
        showToast(R.string.module_welcome_resend_blocked_msg)
    }

    /**
     * Builds on the given transaction, or starts a new one, but never commits; callers do that.
     * Example: with mLastTag "welcome" and tag "email", it hides the welcome fragment, adds an
     * EmailFragment the first time and shows the existing one after that, then sets mLastTag to
     * "email". Asking for the tag already shown returns the transaction unchanged, and an unknown
     * tag throws IllegalArgumentException.
     */
    private fun show(transaction: FragmentTransaction?, tag: String): FragmentTransaction {
        val ft = transaction ?: supportFragmentManager.beginTransaction()
        if (mLastTag != tag) {
            if (mLastTag != null) {
                val lastFragment = supportFragmentManager.findFragmentByTag(mLastTag)
                if (lastFragment != null) {
                    ft.hide(lastFragment)
                }
            }
            var newFragment = supportFragmentManager.findFragmentByTag(tag)
            if (null == newFragment) {
                when (tag) {
                    TAG_WELCOME -> newFragment = WelcomeFragment()
                    TAG_WECHAT_PASSWORD -> newFragment = PasswordFragment()
                    TAG_WECHAT_EMAIL -> newFragment = EmailFragment()
                    else -> {
                        throw IllegalArgumentException("Invalid tag: " + tag)
                    }
                }
                // Fragments are added and then hidden, not replaced, so each one keeps its state
                // and findFragmentByTag can still find it later.
                ft.add(R.id.contentFrame, newFragment, tag)
            } else {
                ft.show(newFragment)
            }
            // Recorded when the transaction is built, before it is committed.
            mLastTag = tag
        }

        return ft
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthCode(code: String) {
        L.d(TAG, "onAuthCode")
        mPresenter.verifyCode(code)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSendPasscodeMsg(sendPasscodeMsg: SendPasscodeMsg) {
        // Reuses the credentials stored by onSignIn, or restored after a configuration change.
        mPresenter.attemptSendTfSms(mEmail.toString(), mPassword.toString())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onPasscodeMsg(passcodeMsg: PasscodeMsg) {
        // When neither onSignIn nor a retained instance has supplied credentials, toString() on
        // the null fields passes the text "null".
        mPresenter.attemptSignIn(mEmail.toString(), mPassword.toString(), passcodeMsg.passcode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOKCancelMsg(okCancelMsg: OKCancelDialogFragment.OKCancelMsg) {
        // Only the two-factor setup dialog is acted on, and only on its positive button; events
        // from other dialogs are ignored.
        if (okCancelMsg.dialogId == OK_CANCEL_DIALOG_ID_NEED_SETUP_AUTH) {
            if (DialogInterface.BUTTON_POSITIVE == okCancelMsg.which) {
                // The !! expects the options Bundle that showLoginNeedTwoFactorsAuthError put
                // KEY_URL into.
                val uri = Uri.parse(okCancelMsg.options!!.getString(KEY_URL))
                showSetUpTwoFactorsAuthUI(uri)
            }
        }
    }
}
