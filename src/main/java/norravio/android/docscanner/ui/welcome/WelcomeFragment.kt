/*
 * Shows a sign-in screen that checks the email and password locally and passes valid credentials
 * to the hosting context, which must implement OnWelcomeListener. onAttach stores that listener
 * and onDetach clears it, so a sign-in click does nothing while the fragment is detached.
 * onViewCreated looks up the input views, adds text watchers that clear a field's error as soon as
 * it is edited, and sets click handlers for sign-in, WeChat authorization and the
 * forgotten-password page. Each field is checked in a fixed order, and the first failed check puts
 * one message on that field's TextInputLayout.
 */
package norravio.android.docscanner.ui.welcome

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.welbevan.photopicker.findViewById

import norravio.android.docscanner.R
import norravio.android.docscanner.common.SimpleTextWatcher
import norravio.android.docscanner.util.Validator

class WelcomeFragment : Fragment() {
  /**
   * Set only while attached; the sign-in handler checks it for null before calling it.
   */
  private var mOnWelcomeListener: OnWelcomeListener? = null
  /**
   * These four are assigned in onViewCreated; reading any of them before then throws, because they
   * are lateinit.
   */
  private lateinit var mEmailInput: TextInputLayout
  private lateinit var mPasswordInput: TextInputLayout
  private lateinit var mEmailEdit: EditText
  private lateinit var mPasswordEdit: EditText

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // Any host that does not implement OnWelcomeListener makes attachment fail with
    // ClassCastException.
    if (context !is OnWelcomeListener) {
      throw ClassCastException()
    }
    mOnWelcomeListener = context
  }

  override fun onDetach() {
    super.onDetach()
    mOnWelcomeListener = null
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_welcome, container, false)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    // The !! makes a missing view id fail here, when the view is created, rather than later inside
    // a click handler.
    mEmailInput = findViewById<TextInputLayout>(R.id.inputlayout_welcome_email)!!
    mPasswordInput = findViewById<TextInputLayout>(R.id.inputlayout_welcome_password)!!
    mEmailEdit = findViewById<EditText>(R.id.et_welcome_email)!!
    mPasswordEdit = findViewById<EditText>(R.id.et_welcome_password)!!

    // Because the error is cleared on every edit, a message only lasts until the user changes that
    // field.
    mEmailEdit.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        mEmailInput.error = null
      }
    })
    mPasswordEdit.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        mPasswordInput.error = null
      }
    })
    findViewById<View>(R.id.fl_welcome_wechat_auth)!!
        .setOnClickListener { gotoWxAuth() }

    findViewById<View>(R.id.btn_welcome_sign_in)!!
        .setOnClickListener(View.OnClickListener {
          if (mOnWelcomeListener == null) {
            return@OnClickListener
          }
          val email = findViewById<EditText>(R.id.et_welcome_email)!!
          val password = findViewById<EditText>(R.id.et_welcome_password)!!
          val emailStr = email.text.toString()
          val passwordStr = password.text.toString()
          // && short-circuits, so a failed email check skips the password check entirely. For
          // example, an empty email plus an empty password shows only the email error.
          if (validateEmail(emailStr) && validatePassword(passwordStr)) {
            mOnWelcomeListener!!.onSignIn(emailStr, passwordStr)
          }
        })

    findViewById<View>(R.id.text_welcome_forgetpassword)!!
        .setOnClickListener { showForgetPasswordUI() }
  }

  private fun gotoWxAuth() {
    // Builds an auth request with the user-info scope and a fixed state value, then sends it
    // through an API object created for this call.
    val req = SendAuth.Req()
    req.scope = "snsapi_userinfo"
    req.state = "wechat_sdk_demo_test"
    val wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
    wxApi.sendReq(req)
  }

  /**
   * Checks run in this order: empty, shorter than EMAIL_MIN_LENGTH, longer than EMAIL_MAX_LENGTH,
   * then format via Validator. The first failure sets its message and returns false.
   */
  private fun validateEmail(email: String): Boolean {
    if (TextUtils.isEmpty(email)) {
      showEmailEmptyError()
      return false
    }

    if (email.length < Validator.EMAIL_MIN_LENGTH) {
      showEmailTooShortError()
      return false
    }

    if (email.length > Validator.EMAIL_MAX_LENGTH) {
      showEmailTooLongError()
      return false
    }

    if (!Validator.validateEmail(email)) {
      showEmailMalformedError()
      return false
    }

    return true
  }

  /**
   * Same order as validateEmail but with no format check, so any characters pass once the length
   * lies between PASSWORD_MIN_LENGTH and PASSWORD_MAX_LENGTH inclusive.
   */
  private fun validatePassword(password: String): Boolean {
    if (TextUtils.isEmpty(password)) {
      showPasswordEmptyError()
      return false
    }

    if (password.length < Validator.PASSWORD_MIN_LENGTH) {
      showPasswordTooShortError()
      return false
    }

    if (password.length > Validator.PASSWORD_MAX_LENGTH) {
      showPasswordTooLongError()
      return false
    }

    return true
  }

  /**
   * Each show helper puts a localized message on its TextInputLayout; the text watchers set in
   * onViewCreated remove it.
   */
  private fun showEmailEmptyError() {
    mEmailInput.error = getString(R.string.module_welcome_please_enter_email_addr)
  }

  private fun showEmailTooShortError() {
    mEmailInput.error = getString(R.string.module_welcome_email_address_too_short)
  }

  private fun showEmailTooLongError() {
    mEmailInput.error = getString(R.string.module_welcome_email_address_too_long)
  }

  private fun showEmailMalformedError() {
    mEmailInput.error = getString(R.string.module_welcome_email_address_is_malformed)
  }

  private fun showPasswordEmptyError() {
    mPasswordInput.error = getString(R.string.module_welcome_please_enter_password)
  }

  private fun showPasswordTooShortError() {
    mPasswordInput.error = getString(R.string.module_welcome_password_too_short)
  }

  private fun showPasswordTooLongError() {
    mPasswordInput.error = getString(R.string.module_welcome_password_too_long)
  }

  private fun showForgetPasswordUI() {
    // Returns early when detached, since startActivity needs a host.
    context ?: return
    val intent = Intent(Intent.ACTION_VIEW)
    intent.data = Uri.parse("https://www.account-service.example/d/forget_pwd")
    startActivity(intent)
  }

  /**
   * Called only with credentials that passed both validateEmail and validatePassword.
   */
  interface OnWelcomeListener {
    fun onSignIn(
      email: String,
      password: String
    )
  }
}
