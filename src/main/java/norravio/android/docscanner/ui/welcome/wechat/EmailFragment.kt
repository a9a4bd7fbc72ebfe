/*
 * Collects an email address in the WeChat flow and passes it on only after it passes local checks.
 * onAttach takes the host activity as the listener and onDetach drops it. onViewCreated binds the
 * input views, clears the shown error on each edit and wires the next button. The button runs
 * validateEmail, which either sets an inline error or lets onEmail fire.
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
 * Asks a new WeChat user for the email address to bind; a valid address goes to the host's
 * OnEmailListener.
 */
class EmailFragment : Fragment() {
  private var mOnEmailListener: OnEmailListener? = null
  /**
   * These are lateinit and set in onViewCreated, so touching them before the view exists throws.
   */
  private lateinit var mEmailInput: TextInputLayout
  private lateinit var mEmailEdit: EditText

  override fun onAttach(context: Context?) {
    super.onAttach(context)
    // The host activity must implement OnEmailListener.
    if (context !is OnEmailListener) {
      // Failing at attach time exposes a host without the callback at once, rather than leaving a
      // next button that never delivers.
      throw ClassCastException()
    }
    mOnEmailListener = context
  }

  override fun onDetach() {
    super.onDetach()
    // After this the click handler's safe call does nothing, and the fragment no longer holds the
    // activity.
    mOnEmailListener = null
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_wechat_email, container, false)
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)
    mEmailInput = view.findViewById(R.id.inputlayout_wechat_email)
    mEmailEdit = view.findViewById(R.id.et_wechat_email)

    // Any edit clears the error.
    mEmailEdit.addTextChangedListener(object : SimpleTextWatcher() {
      override fun afterTextChanged(s: Editable) {
        super.afterTextChanged(s)
        mEmailInput.error = null
      }
    })

    view.findViewById<View>(R.id.btn_wechat_email_next).setOnClickListener {
      val email = mEmailEdit.text.toString()
      if (validateEmail(email)) {
        mOnEmailListener?.onEmail(email)
      }
    }
  }

  /**
   * Same checks and messages as the sign-in screen: empty, too short, too long, malformed.
   */
  private fun validateEmail(email: String): Boolean {
    // The first failing check wins, in this order. For example, "a@b" has 3 characters and is
    // reported as too short (the minimum is 6) before its format is looked at. A 70-character
    // address is reported as too long (the maximum is 64). The else branch returns from the
    // function, so the error is set only on failure.
    val error = when {
      TextUtils.isEmpty(email) -> R.string.module_welcome_please_enter_email_addr
      email.length < Validator.EMAIL_MIN_LENGTH -> R.string.module_welcome_email_address_too_short
      email.length > Validator.EMAIL_MAX_LENGTH -> R.string.module_welcome_email_address_too_long
      // Validator.validateEmail repeats the length checks, so by this point only the address
      // pattern can fail.
      !Validator.validateEmail(email) -> R.string.module_welcome_email_address_is_malformed
      else -> return true
    }
    mEmailInput.error = getString(error)
    return false
  }

  interface OnEmailListener {
    fun onEmail(email: String)
  }
}
