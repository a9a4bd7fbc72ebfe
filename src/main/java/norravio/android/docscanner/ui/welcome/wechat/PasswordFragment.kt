/*
 * Collects the password of the account the WeChat user binds to and hands it to the host once it
 * passes local checks. onAttach casts the host to the listener and onDetach clears it.
 * onViewCreated binds the views, clears the inline error on any edit and sends the password to
 * onPassword when the next button is pressed. The button only does this if validatePassword
 * passes; otherwise validatePassword shows an inline error.
 */
package norravio.android.docscanner.ui.welcome.wechat

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputLayout
import android.support.v4.app.Fragment
import android.text.Editable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import norravio.android.docscanner.R
import norravio.android.docscanner.common.SimpleTextWatcher
import norravio.android.docscanner.util.Validator

/**
 * Asks for the password of the registered account the WeChat user binds to; a valid password
 * goes to the host's OnPasswordListener.
 */
class PasswordFragment : Fragment() {
  private var mOnPasswordListener: OnPasswordListener? = null
  /**
   * These are lateinit and assigned in onViewCreated; reading them earlier throws.
   */
  private lateinit var mPasswordInput: TextInputLayout
  private lateinit var mPasswordEdit: EditText

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // The host activity must implement OnPasswordListener.
    if (context !is OnPasswordListener) {
      // A host that does not implement the callback fails at attach time, not silently when the
      // user presses next.
      throw ClassCastException()
    }
    mOnPasswordListener = context
  }

  override fun onDetach() {
    super.onDetach()
    // Dropping the host here stops a detached fragment from keeping the activity; the safe call in
    // the click handler then skips delivery.
    mOnPasswordListener = null
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_wechat_password, container, false)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    mPasswordInput = view.findViewById(R.id.inputlayout_wechat_password)
    mPasswordEdit = view.findViewById(R.id.et_wechat_password)

    // Any edit clears the error.
    mPasswordEdit.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        mPasswordInput.error = null
      }
    })

    view.findViewById<View>(R.id.btn_wechat_password_next).setOnClickListener {
      val password = mPasswordEdit.text.toString()
      if (validatePassword(password)) {
        // The typed text is passed unchanged, without trimming.
        mOnPasswordListener?.onPassword(password)
      }
    }
  }

  /**
   * Same checks and messages as the sign-in screen: empty, too short, too long.
   */
  private fun validatePassword(password: String): Boolean {
    // Only length is checked, and the first failing check wins. "abc" is reported as too short
    // (the minimum is 6), 40 characters is too long (the maximum is 32), and any 6 to 32
    // characters pass, spaces and symbols included.
    val error = when {
      TextUtils.isEmpty(password) -> R.string.module_welcome_please_enter_password
      password.length < Validator.PASSWORD_MIN_LENGTH -> R.string.module_welcome_password_too_short
      password.length > Validator.PASSWORD_MAX_LENGTH -> R.string.module_welcome_password_too_long
      else -> return true
    }
    mPasswordInput.error = getString(error)
    return false
  }

  interface OnPasswordListener {
    fun onPassword(password: String)
  }
}
