/*
 * Renders the settings screen and turns user actions into navigation or presenter calls.
 * showUserInfo draws one of three account states from the given UserInfoInternal: not logged in,
 * paid or team, or free. It is also the only place that attaches the click handlers and switch
 * listeners, so the rows do nothing until it has run once. The switches forward their changes to
 * the presenter through mPresenter, and the logout button does the same. The back key and the
 * navigation bar's start button both lead to showDocumentsUi, which performs up navigation to the
 * parent activity.
 */
package norravio.android.docscanner.ui.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.NavUtils
import android.support.v4.app.TaskStackBuilder
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch

import io.welbevan.photopicker.findViewById

import norravio.android.docscanner.R
import norravio.android.docscanner.event.Event
import norravio.android.docscanner.event.EventParams
import norravio.android.docscanner.event.RecordEvent
import norravio.android.docscanner.ui.base.DSBaseFragment
import norravio.android.docscanner.ui.sobotchat.SobotClient
import norravio.android.docscanner.ui.welcome.WelcomeActivity
import norravio.android.docscanner.util.ContextUtils
import norravio.android.docscanner.util.IntentUtils
import norravio.android.docscanner.util.L
import norravio.android.docscanner.util.ToastUtils
import norravio.android.docscanner.widget.ItemView
import norravio.android.docscanner.widget.NavigationView
import norravio.android.sdk.util.StringUtils

class SettingsFragment : DSBaseFragment<SettingsContract.Presenter>(), SettingsContract.View {
  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_settings, container, false)
  }

  override fun onResume() {
    super.onResume()
    // The view is null when the fragment has no view yet or has lost it, so no key handling is
    // installed then.
    if (view == null) {
      return
    }
    // The root view must be focusable and hold focus, or key events never reach the listener set
    // below.
    view!!.isFocusableInTouchMode = true
    view!!.requestFocus()
    view!!.setOnKeyListener { _, _, event ->
      if (event.action == KeyEvent.ACTION_UP && event.keyCode == KeyEvent.KEYCODE_BACK) {
        showDocumentsUi()
        return@setOnKeyListener true
      }
      return@setOnKeyListener false
    }
  }

  override fun showUserInfo(userInfoInternal: UserInfoInternal) {
    // Every lookup uses !!, so the layout must contain each of these ids or the method throws.
    val itemViewNotLogin =
      findViewById(R.id.item_view_settings_not_login)!! as ItemView
    val itemViewUsername = findViewById(R.id.item_view_settings_username)!! as ItemView
    val itemViewPaidUsedStorageSize =
      findViewById(R.id.item_view_settings_paid_used_storage_size)!! as ItemView
    val itemViewPaidAccountExpireLeftTime =
      findViewById(R.id.item_view_settings_paid_account_expire_left_time)!! as ItemView
    val itemViewFreeUsedUpRate =
      findViewById(R.id.item_view_settings_free_used_up_rate)!! as ItemView
    val itemViewDownloadApp =
      findViewById(R.id.item_view_settings_download_app)!! as ItemView
    val itemViewSyncPosition = findViewById(R.id.item_view_setting_sync_position)!! as ItemView
    val switchAutoUpload =
      findViewById(R.id.switch_settings_auto_upload)!! as Switch
    val switchOnlyWifi =
      findViewById(R.id.switch_settings_only_wifi)!! as Switch
    val logout = findViewById(R.id.btn_settings_logout)!!
    val reportProblem = findViewById(R.id.item_view_settings_report_problem)!!
    val onlineCs = findViewById(R.id.item_view_settings_online_cs)!!

    val currentVersion =
      findViewById(R.id.item_view_settings_current_version)!! as ItemView
    currentVersion.setEndText(getString(R.string.module_settings_current_version_format, "1.0.0"))

    // The sync location is built from two display names with a slash between them.
    itemViewSyncPosition.setEndText(getString(R.string.common_my_sandbox_display_name) + "/"
      + getString(R.string.common_nut_scan_display_name))

    val userInfo = userInfoInternal.userInfo
    // A null userInfo means not logged in: only the login row shows, logout is hidden, and the
    // switches reflect the stored flags but are disabled.
    if (userInfo == null) {
      itemViewNotLogin.visibility = android.view.View.VISIBLE
      itemViewUsername.visibility = android.view.View.GONE
      itemViewPaidUsedStorageSize.visibility = android.view.View.GONE
      itemViewPaidAccountExpireLeftTime.visibility = android.view.View.GONE
      itemViewFreeUsedUpRate.visibility = android.view.View.GONE
      itemViewSyncPosition.isEnabled = false
      switchAutoUpload.isEnabled = false
      switchAutoUpload.isChecked = userInfoInternal.autoUpload
      switchOnlyWifi.isEnabled = false
      switchOnlyWifi.isChecked = userInfoInternal.onlyWiFi
      logout.visibility = android.view.View.GONE
    } else {
      // Paid and team users get the same layout: storage usage and remaining account days, with
      // the free-usage row hidden.
      if (userInfo.isIsPaidUser || userInfo.isIsInTeam) {
        // 付费用户或团队用户
        itemViewNotLogin.visibility = android.view.View.GONE
        itemViewUsername.visibility = android.view.View.VISIBLE
        itemViewUsername.setStartText(userInfoInternal.username)
        itemViewPaidUsedStorageSize.visibility = android.view.View.VISIBLE
        itemViewPaidUsedStorageSize.setEndText(
          getString(R.string.module_settings_used_storage_size,
            StringUtils.readableFileSize(userInfo.usedStorageSize),
            StringUtils.readableFileSize(userInfo.totalStorageSize)))
        itemViewPaidAccountExpireLeftTime.visibility = android.view.View.VISIBLE
        // The integer division truncates and the +1 counts a partial day as a whole one. For
        // example, 1.5 days (129,600,000 ms) gives 1 + 1 = 2, and 0 ms gives 1.
        itemViewPaidAccountExpireLeftTime.setEndText(
          getString(R.string.module_settings_account_expire_left_time,
            userInfo.accountExpireLeftTime / DateUtils.DAY_IN_MILLIS + 1))
        itemViewFreeUsedUpRate.visibility = android.view.View.GONE
        itemViewSyncPosition.isEnabled = true
        switchAutoUpload.isEnabled = true
        switchAutoUpload.isChecked = userInfoInternal.autoUpload
        switchOnlyWifi.isEnabled = true
        switchOnlyWifi.isChecked = userInfoInternal.onlyWiFi
        logout.visibility = android.view.View.VISIBLE
      } else {
        // 免费用户
        itemViewNotLogin.visibility = android.view.View.GONE
        itemViewUsername.visibility = android.view.View.VISIBLE
        itemViewUsername.setStartText(userInfoInternal.username)
        itemViewPaidUsedStorageSize.visibility = android.view.View.GONE
        itemViewPaidAccountExpireLeftTime.visibility = android.view.View.GONE
        itemViewFreeUsedUpRate.visibility = android.view.View.VISIBLE
        itemViewFreeUsedUpRate
          .setEndText(getString(R.string.module_settings_free_used_up_rate,
            StringUtils.readableFileSize(userInfo.usedUpRate),
            StringUtils.readableFileSize(userInfo.freeDownRate)))
        itemViewSyncPosition.isEnabled = true
        switchAutoUpload.isEnabled = true
        switchAutoUpload.isChecked = userInfoInternal.autoUpload
        switchOnlyWifi.isEnabled = true
        switchOnlyWifi.isChecked = userInfoInternal.onlyWiFi
        logout.visibility = android.view.View.VISIBLE
      }
    }
    val navigationView = findViewById(R.id.navigation_view)!! as NavigationView
    // The start button does the same as the back key handled in onResume.
    navigationView.setOnNavigationViewListener(object : NavigationView.SimpleOnNavigationViewListener() {
      override fun onStartClicked(view: android.view.View?) {
        showDocumentsUi()
      }
    })
    itemViewNotLogin.setOnClickListener {
      // The login event is recorded before the login screen opens.
      RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.login).build())
      showLoginUi()
    }
    itemViewDownloadApp.setOnClickListener {
      // Without a context (fragment detached) the tap is ignored.
      if (context != null) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("market://details?id=com.example.cloudapp")
        // The helper is given the not-found message, for use when no app can open the store link.
        ContextUtils.startActivity(context, intent, getString(R.string.common_not_found_activity_to_share))
      }
    }
    // Every checked-state change reaches the presenter, including changes made by code, not only
    // user taps.
    switchAutoUpload.setOnCheckedChangeListener { _, isChecked ->
      mPresenter.setAutoUpload(isChecked)
    }

    switchOnlyWifi.setOnCheckedChangeListener { _, isChecked ->
      mPresenter.setOnlyWiFi(isChecked)
    }

    logout.setOnClickListener { mPresenter.logout() }
    reportProblem.setOnClickListener {
      context?.let {
        // The app's log files are attached to the feedback mail.
        val paths = L.getLogFiles(it.applicationContext)
        val mailIntent = IntentUtils.makeSendMailIntent(
          "feedback@support.example",
          getString(R.string.module_settings_feedback_email_title, "1.0.0"),
          getString(R.string.module_settings_feedback_email_text),
          paths
        )
        // Checking for a handler first avoids the exception startActivity would throw when no mail
        // app can take the intent; a toast is shown instead.
        if (mailIntent.resolveActivity(it.packageManager) != null) {
          it.startActivity(mailIntent)
        } else {
          ToastUtils.showShort(it, getString(R.string.common_not_found_activity_to_share))
        }
      }
    }

    onlineCs.setOnClickListener {
      val sb = StringBuilder()
      sb.append("https://www.sobot.com/chat/h5/index.html?sysNum=YOUR_SOBOT_SYS_NUM&source=2")
      // The username is added only when its row is shown, which happens only for a logged-in user,
      // and only when it is not empty. Uri.encode escapes it for use as a query value.
      if (itemViewUsername.visibility == android.view.View.VISIBLE && !TextUtils.isEmpty(itemViewUsername.startText)) {
        sb.append("&uname=").append(Uri.encode(itemViewUsername.startText.toString()))
      }
      sb.append("&remark=1.0.0")
      SobotClient.getInstance().startSobotMainActivity(context, sb.toString())
    }
  }

  /**
   * Does nothing if the fragment is detached and has no context.
   */
  override fun showLoginUi() {
    context?.let {
      startActivity(WelcomeActivity.makeIntent(it))
    }
  }

  override fun showDocumentsUi() {
    // A detached fragment has no activity, so navigation is skipped.
    val activity = this.activity ?: return
    // The !! requires the hosting activity to declare a parent; without one this throws.
    val upIntent = NavUtils.getParentActivityIntent(activity)!!
    // If this activity is running in another app's task, the parent stack is rebuilt in a new
    // task. Otherwise the existing parent is brought back.
    if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
      TaskStackBuilder.create(activity).addNextIntentWithParentStack(upIntent).startActivities()
    } else {
      NavUtils.navigateUpTo(activity, upIntent)
    }
  }
}
