/*
 * Collects pages from camera shots and from picked photos. Each shot or path goes through
 * buildPage, which raises the pending count and pushes a builder lambda into mPageRequests. The
 * concatMap chain runs one lambda at a time on an io thread and hands the page back on the main
 * thread, where it is added to mPages and the count drops. mPages and the two flags survive
 * recreation through the saved state. The scan timing starts on the first creation and ends only
 * when the activity finishes.
 */
package norravio.android.docscanner.ui.capture

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject
import net.syvodor.snap.camera.CameraOpenCallback
import net.syvodor.snap.camera.PictureCallback
import net.syvodor.snap.camera.ScanbotCameraView
import norravio.android.docscanner.Injection
import norravio.android.docscanner.R
import norravio.android.docscanner.data.DSPage
import norravio.android.docscanner.data.UserInfoRepository
import norravio.android.docscanner.event.RecordEvent
import norravio.android.docscanner.service.DocumentService
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.ui.photopicker.MyPhotoPickerActivity
import norravio.android.docscanner.util.L
import norravio.android.docscanner.util.PageFactoryHelper

/**
 * Takes pictures with the camera (or imports photos from the photo picker) and turns each one into
 * a page. Done returns the pages under EXTRA_CAPTURE_PAGES with RESULT_OK; cancel and back delete
 * them and return RESULT_CANCELED.
 */
class CaptureActivity : BaseActivity() {

    /**
     * Set in onCreate before any use.
     */
    private lateinit var mCameraView: ScanbotCameraView
    private lateinit var mFlashButton: Button
    private lateinit var mDoneButton: Button
    private lateinit var mUserInfoRepository: UserInfoRepository
    private lateinit var mPageFactoryHelper: PageFactoryHelper

    private val mSchedulerProvider = Injection.provideSchedulerProvider()
    private val mDisposable = CompositeDisposable()

    /**
     * Page builds run one at a time, in the order the pictures were taken or the photos picked.
     */
    private val mPageRequests = PublishSubject.create<() -> DSPage>()
    /**
     * Changed only on the main thread, by the page pipeline and the buttons; saved in the instance
     * state.
     */
    private var mPages = ArrayList<DSPage>()
    /**
     * Builds queued but not yet finished; failed builds count down too. It isn't saved, because
     * builds still running when the activity is destroyed end with the subscription.
     */
    private var mPendingPages = 0

    private var mUseFlash = false
    /**
     * Restored after recreation, so the instance that finishes ends the timing that an earlier
     * instance started.
     */
    private var mScanStarted = false
    private var mCameraPermissionRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_capture)

        // Built as always: the camera view itself refuses to be built without an active licence.
        mCameraView = ScanbotCameraView(this)
        // Index 0 puts the camera view below the buttons already in the container.
        findViewById<ViewGroup>(R.id.fl_capture_camera).addView(mCameraView, 0,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mCameraView.lockToPortrait()
        mCameraView.setAutoFocusOnTouch(true)
        mCameraView.addPictureCallback(object : PictureCallback {
            override fun onPictureTaken(image: ByteArray, imageOrientation: Int) {
                // Moved to the main thread because onPictureTaken changes views and mPendingPages,
                // which are only touched there.
                runOnUiThread { onPictureTaken(image, imageOrientation) }
            }
        })
        mCameraView.setCameraOpenCallback(object : CameraOpenCallback {
            override fun onCameraOpened() {
                // Runs on the view's main thread each time the camera opens, so the saved flash
                // choice is applied again after every resume.
                mCameraView.post {
                    mCameraView.continuousFocus()
                    mCameraView.useFlash(mUseFlash)
                }
            }
        })

        mUserInfoRepository = Injection.provideUserInfoRepository(this)
        mPageFactoryHelper = PageFactoryHelper(this)
        mUseFlash = mUserInfoRepository.isUseFlash

        if (savedInstanceState != null) {
            // A missing list gives an empty one.
            mPages = savedInstanceState.getParcelableArrayList<DSPage>(KEY_PAGES) ?: ArrayList()
            mScanStarted = savedInstanceState.getBoolean(KEY_SCAN_STARTED)
            mCameraPermissionRequested = savedInstanceState.getBoolean(KEY_CAMERA_PERMISSION_REQUESTED)
        } else {
            // Only a fresh start begins the timing, so rotation doesn't restart it.
            RecordEvent.getInstance().startScan()
            mScanStarted = true
        }

        // concatMap runs one inner build at a time and queues the rest, so pages arrive in request
        // order: after shot A and then photo B, B's build starts only once A's page is added.
        mDisposable.add(mPageRequests
                .concatMap { request ->
                    Observable.fromCallable { listOf(request()) }
                            .subscribeOn(mSchedulerProvider.io())
                            .observeOn(mSchedulerProvider.ui())
                            .doOnError { throwable ->
                                L.e(TAG, "Failed to build a page", throwable)
                                // Runs on the main thread after observeOn. onErrorReturnItem then
                                // turns the failure into an empty list, so the outer stream lives
                                // on for later requests and the pending count still drops.
                                showToast(R.string.module_capture_failed_to_build_page)
                            }
                            .onErrorReturnItem(emptyList())
                }
                .subscribe { pages ->
                    mPendingPages--
                    mPages.addAll(pages)
                    // Runs on the main thread.
                    updateDoneUi()
                })

        findViewById<View>(R.id.btn_capture_cancel).setOnClickListener { onBackPressed() }
        mFlashButton = findViewById(R.id.btn_capture_flash)
        mFlashButton.setOnClickListener { toggleFlash() }
        findViewById<View>(R.id.btn_capture_shutter).setOnClickListener { mCameraView.takePicture(true) }
        findViewById<View>(R.id.btn_capture_import).setOnClickListener {
            startActivityForResult(MyPhotoPickerActivity.makeIntent(this), REQUEST_PICK_PHOTOS)
        }
        mDoneButton = findViewById(R.id.btn_capture_done)
        mDoneButton.setOnClickListener { returnPages() }

        updateFlashUi()
        updateDoneUi()
    }

    override fun onResume() {
        super.onResume()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // The camera view resumes only with the permission; without it the screen can still
            // import photos.
            mCameraView.onResume()
        } else if (!mCameraPermissionRequested) {
            // Asked once; onResume runs again after the answer. Without it, import still works.
            mCameraPermissionRequested = true
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    override fun onPause() {
        mCameraView.onPause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Keeps the pages taken so far across recreation.
        outState.putParcelableArrayList(KEY_PAGES, mPages)
        outState.putBoolean(KEY_SCAN_STARTED, mScanStarted)
        outState.putBoolean(KEY_CAMERA_PERMISSION_REQUESTED, mCameraPermissionRequested)
    }

    override fun onDestroy() {
        // Stops the page pipeline, so no result arrives after destroy.
        mDisposable.clear()
        // isFinishing is false on a configuration change, so rotation doesn't end the timing; both
        // done and cancel finish the activity.
        if (isFinishing && mScanStarted) {
            RecordEvent.getInstance().endScan()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Leaving without done discards the pages taken here.
        if (mPages.isNotEmpty()) {
            DocumentService.deletePages(this, mPages)
        }
        // Set before super.onBackPressed, which finishes the activity.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (REQUEST_PICK_PHOTOS == requestCode && Activity.RESULT_OK == resultCode) {
            // Returns when there is no intent or no list.
            val paths = data?.getStringArrayListExtra(MyPhotoPickerActivity.EXTRA_RESULT_SELECTION) ?: return
            // The filter is read once and used for every picked photo.
            val imageFilter = mUserInfoRepository.imageFilter
            for (path in paths) {
                // One request per path keeps the pages in the picked order.
                buildPage { mPageFactoryHelper.buildDSPage(path, imageFilter) }
            }
        }
    }

    private fun onPictureTaken(image: ByteArray, imageOrientation: Int) {
        // The picture is taken in single-shot mode, which leaves the preview stopped.
        mCameraView.startPreview()
        val imageFilter = mUserInfoRepository.imageFilter
        buildPage { mPageFactoryHelper.buildDSPage(image, imageOrientation, true, imageFilter) }
    }

    private fun buildPage(request: () -> DSPage) {
        // Raised before onNext, so Done is disabled before the build can finish.
        mPendingPages++
        updateDoneUi()
        mPageRequests.onNext(request)
    }

    private fun toggleFlash() {
        mUseFlash = !mUseFlash
        // Saved, so the next capture starts with the same flash setting.
        mUserInfoRepository.saveUseFlash(mUseFlash)
        mCameraView.useFlash(mUseFlash)
        updateFlashUi()
    }

    private fun updateFlashUi() {
        mFlashButton.setText(if (mUseFlash) R.string.module_capture_flash_on else R.string.module_capture_flash_off)
    }

    /**
     * Done is enabled once there is a page and no page is still being built.
     */
    private fun updateDoneUi() {
        mDoneButton.text = getString(R.string.module_capture_done, mPages.size)
        // For example, 2 pages with 1 still building leaves Done disabled until the build
        // finishes.
        mDoneButton.isEnabled = mPages.isNotEmpty() && mPendingPages == 0
    }

    private fun returnPages() {
        // Same condition as updateDoneUi, checked again at the moment of the click.
        if (mPages.isEmpty() || mPendingPages > 0) {
            return
        }
        val result = Intent()
        result.putParcelableArrayListExtra(EXTRA_CAPTURE_PAGES, mPages)
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    companion object {
        private const val TAG = "CaptureActivity"
        private const val EXTRA_CAPTURE_PAGES = "docscanner.extra.CAPTURE_PAGES"
        private const val KEY_PAGES = "key.PAGES"
        private const val KEY_SCAN_STARTED = "key.SCAN_STARTED"
        private const val KEY_CAMERA_PERMISSION_REQUESTED = "key.CAMERA_PERMISSION_REQUESTED"
        /**
         * Tell the picker result apart from the permission request.
         */
        private const val REQUEST_PICK_PHOTOS = 281
        private const val REQUEST_CAMERA_PERMISSION = 282

        fun makeIntent(context: Context): Intent {
            return Intent(context, CaptureActivity::class.java)
        }
    }
}
