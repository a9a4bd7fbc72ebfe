/*
 * Hosts the settings screen by placing a SettingsFragment in the content frame and building a
 * SettingsPresenter for it from the injected scheduler, user info, network API and document
 * sources.
 */
package norravio.android.docscanner.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle

import norravio.android.docscanner.Injection
import norravio.android.docscanner.R
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.util.L

class SettingsActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    L.d(TAG, "onCreate: ")
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)
    // After recreation the fragment manager has already restored the fragment, so it is reused.
    // The cast throws if the frame holds a fragment of another type.
    var settingsFragment: SettingsFragment? =
      supportFragmentManager.findFragmentById(R.id.contentFrame) as SettingsFragment?
    if (settingsFragment == null) {
      settingsFragment = SettingsFragment()
      supportFragmentManager.beginTransaction()
        .add(R.id.contentFrame, settingsFragment)
        .commit()
    }
    // Runs on every onCreate, so a restored fragment is paired with a newly built presenter. The
    // result is not kept here.
    SettingsPresenter(
      settingsFragment,
      Injection.provideSchedulerProvider(),
      Injection.provideUserInfoRepository(this),
      Injection.provideNorravioAPI(this),
      Injection.provideDocumentRepository(this)
    )
  }

  companion object {
    private const val TAG = "SettingsActivity"

    fun makeIntent(context: Context): Intent {
      return Intent(context, SettingsActivity::class.java)
    }
  }
}
