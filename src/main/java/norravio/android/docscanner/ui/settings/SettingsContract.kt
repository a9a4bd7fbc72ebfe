package norravio.android.docscanner.ui.settings

import norravio.android.docscanner.ui.base.DSBasePresenter
import norravio.android.docscanner.ui.base.DSBaseView

/**
 * The fragment implements View and the activity supplies the Presenter. The set methods receive
 * the switch's new checked state.
 */
interface SettingsContract {
  interface View : DSBaseView<Presenter> {
    /**
     * Show login UI
     */
    fun showLoginUi()

    /**
     * Show documents UI
     */
    fun showDocumentsUi()

    /**
     * Show user info
     *
     * @param userInfoInternal User info
     */
    fun showUserInfo(userInfoInternal: UserInfoInternal)
  }

  interface Presenter : DSBasePresenter {
    /**
     * Load user info
     */
    fun loadUserInfo()

    /**
     * Logout
     */
    fun logout()

    /**
     * Set auto upload
     *
     * @param checked auto upload
     */
    fun setAutoUpload(checked: Boolean)

    /**
     * Set only wifi
     *
     * @param checked only wifi
     */
    fun setOnlyWiFi(checked: Boolean)
  }
}
