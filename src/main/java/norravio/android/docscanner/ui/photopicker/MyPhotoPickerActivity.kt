/*
 * Hosts a photo-picking fragment and returns the chosen file paths to the caller. On first
 * creation it reads picker options from the launching intent, falling back to defaults for any
 * missing extra, and adds the fragment; after recreation the fragment manager restores the
 * existing one. The navigation bar's end button pulls the checked paths from the fragment and
 * finishes with RESULT_OK. The start button finishes without setting a result, so the caller sees
 * a cancellation.
 */
package norravio.android.docscanner.ui.photopicker

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import io.welbevan.photopicker.PhotoPickerFragment

import norravio.android.docscanner.R
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.widget.NavigationView

class MyPhotoPickerActivity : BaseActivity(), PhotoPickerFragment.OnPhotoPickerListener {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_my_photo_picker)
    // Throws before any fragment is built, so the option reads below can assume an intent exists.
    if (intent == null) {
      throw IllegalStateException("Required value was null.")
    }
    // The fragment is only added when the container is empty, so recreation does not stack a
    // second picker on the restored one.
    if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null) {
      val showAllPhotosAlbum =
        intent.getBooleanExtra("extra.SHOW_ALL_PHOTOS_ALBUM", true)
      val choiceMode =
        intent.getIntExtra("extra.CHOICE_MODE", 3)
      val limitCount = intent.getIntExtra("extra.LIMIT_COUNT", -1)
      val countable = intent.getBooleanExtra("extra.COUNTABLE", false)
      val preview = intent.getBooleanExtra("extra.PREVIEW", true)
      val selectableAll = intent.getBooleanExtra("extra.SELECTABLE_ALL", false)

      val photoPickerFragment = PhotoPickerFragment.newInstance(
        showAllPhotosAlbum, choiceMode, limitCount, countable, preview,
        selectableAll
      )

      supportFragmentManager.beginTransaction().add(R.id.contentFrame, photoPickerFragment)
        .commit()
    }
    // Set on every onCreate, including after recreation, because the views and their listeners are
    // rebuilt each time.
    val navigationView = findViewById<NavigationView>(R.id.navigation_view)
    navigationView.setOnNavigationViewListener(object : NavigationView.OnNavigationViewListener {
      override fun onStartClicked(view: View?) {
        finish()
      }

      override fun onEndClicked(view: View?) {
        val fragment = supportFragmentManager.findFragmentById(R.id.contentFrame)
        // Only a picker that is still attached is asked for its selection; otherwise the click
        // does nothing and the activity stays open.
        if (fragment != null && fragment.isAdded && fragment is PhotoPickerFragment) {
          onSelectedResult(fragment.allCheckedPhotos)
        }
      }
    })
  }

  /**
   * Shows the live selection count in the title; for example, three selected paths format the
   * title string with 3.
   */
  override fun onPhotosSelect(photoPaths: List<String>) {
    findViewById<NavigationView>(R.id.navigation_view)?.setTitle(getString(R.string.module_my_photo_picker_selected, photoPaths.size))
  }

  /**
   * Delivers the paths under EXTRA_RESULT_SELECTION, which callers use to read them back from the
   * result intent.
   */
  override fun onSelectedResult(photoPaths: ArrayList<String>) {
    val result = Intent()
    result.putStringArrayListExtra(EXTRA_RESULT_SELECTION, photoPaths)
    setResult(Activity.RESULT_OK, result)
    finish()
  }

  companion object {
    const val EXTRA_RESULT_SELECTION = "extra_result_selection"

    /**
     * Overrides the defaults in onCreate for two options: countable is turned on and preview is
     * turned off.
     */
    fun makeIntent(context: Context): Intent {
      return Intent(context, MyPhotoPickerActivity::class.java).apply {
        putExtra(
          "extra.SHOW_ALL_PHOTOS_ALBUM",
          true
        )
        putExtra("extra.CHOICE_MODE", 3)
        putExtra("extra.LIMIT_COUNT", -1)
        putExtra("extra.COUNTABLE", true)
        putExtra("extra.PREVIEW", false)
        putExtra(
          "extra.SELECTABLE_ALL", false
        )
      }
    }
  }
}
