/*
 * Runs the editing screen for a batch of scanned pages. It shows a swipeable gallery where the
 * current page can be rotated, filtered, cropped, deleted, previewed or joined by new captures
 * before the set becomes a document. Every edit goes into the mEditedPages list, which the inner
 * pager adapter reads through getItem and getCount. After a change, notifyDataSetChanged rebuilds
 * the live page views, because getItemPosition always returns POSITION_NONE. A progress dialog is
 * shown before each reload and closed by the Glide listener. Sub-screens report back through
 * onActivityResult, and OK/Cancel dialogs report back through EventBus.
 */
package norravio.android.docscanner.ui.editcapture

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.ListPopupWindow
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.github.chrisbanes.photoview.PhotoView

import net.syvodor.snap.entity.OptimizationType
import net.syvodor.snap.entity.RotationType

import norravio.android.docscanner.Injection
import norravio.android.docscanner.R
import norravio.android.docscanner.data.DSPage
import norravio.android.docscanner.data.UserInfoRepository
import norravio.android.docscanner.event.Event
import norravio.android.docscanner.event.EventParams
import norravio.android.docscanner.event.RecordEvent
import norravio.android.docscanner.service.DocumentService
import norravio.android.docscanner.task.ImageLoader
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.ui.base.ListAdapter
import norravio.android.docscanner.ui.capture.CaptureActivity
import norravio.android.docscanner.ui.common.OKCancelDialogFragment
import norravio.android.docscanner.ui.common.ProgressDialogFragment
import norravio.android.docscanner.ui.editpolygon.EditPolygonActivity
import norravio.android.docscanner.ui.previewpages.PreviewPagesActivity
import norravio.android.docscanner.widget.NavigationView
import norravio.android.sdk.util.Preconditions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Treat mEditedPages as the single source of truth: the pager, the title and the save, delete and
 * preview actions all read it directly, so any mutation must be followed by notifyDataSetChanged
 * and usually setNavigationTitle.
 */
class EditCapturesActivity : BaseActivity() {
    
    private lateinit var mViewPager: ViewPager
    /**
     * Holds DSPage objects that are changed in place by rotation and filtering. The list itself is
     * swapped out when the preview screen returns a new set.
     */
    private lateinit var mEditedPages: ArrayList<DSPage>
    private lateinit var mImageFiltersAdapter: ImageFiltersAdapter
    
    
    /**
     * Set in onActivityResult and acted on in onResumeFragments, which shows the progress dialog
     * once fragment transactions are allowed again, then clears the flag.
     */
    private var mShowProgressBar: Boolean = false
    
    
    private lateinit var mUserInfoRepository: UserInfoRepository
    
    /**
     * Shared by every image load in the pager. It only hides the progress dialog and returns
     * false, so Glide still sets the image or error itself.
     */
    private lateinit var mRequestListener: RequestListener<Drawable>
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_captures)
        mUserInfoRepository = Injection.provideUserInfoRepository(this)
        // makeIntent already requires a non-empty list. This check guards launches that bypass it.
        // After recreation the pages come back as last edited, not as launched.
        mEditedPages = savedInstanceState?.getParcelableArrayList<DSPage>(EXTRA_CAPTURE_PAGES)
                ?: intent.getParcelableArrayListExtra<DSPage>(EXTRA_CAPTURE_PAGES)
        Preconditions.checkArgument(
                mEditedPages.isNotEmpty(),
                "pages is empty")
        
        mViewPager = findViewById(R.id.viewPager_editCapture_gallery)
        mViewPager.adapter = EditCapturesAdapter(this)
        
        // Shown at once because the pager's first images are loading; mRequestListener closes it
        // when a load completes.
        setLoadingIndicator(true)
        setNavigationTitle()
        
        // The order here is the order of rows in the filter popup, and each row's position maps
        // back to its OptimizationType in showImageFiltersUi.
        val imageFilters = listOf(
                ImageFilter(getString(R.string.filter_title_none), OptimizationType.NONE),
                ImageFilter(getString(R.string.filter_title_enchanced), OptimizationType.COLOR_ENHANCED),
                ImageFilter(getString(R.string.filter_title_color_document), OptimizationType.COLOR_DOCUMENT),
                ImageFilter(getString(R.string.filter_title_grayscale), OptimizationType.GRAYSCALE),
                ImageFilter(getString(R.string.filter_title_black_and_white), OptimizationType.BLACK_AND_WHITE)
        )
        mImageFiltersAdapter = ImageFiltersAdapter(this, imageFilters)
        
        findViewById<View>(R.id.tv_edit_capture_append).setOnClickListener {
            RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.addEditScan).build())
            startActivityForResult(
                    CaptureActivity.makeIntent(this),
                    REQUEST_CAPTURE_NEW_PAGE)
        }
        findViewById<View>(R.id.tv_edit_capture_rotate).setOnClickListener {
            rotatePage()
        }
        findViewById<View>(R.id.tv_edit_capture_image_filters).setOnClickListener {
            showImageFiltersUi()
        }
        findViewById<View>(R.id.tv_edit_capture_preview).setOnClickListener {
            showPreviewUi()
        }
        findViewById<View>(R.id.tv_edit_capture_crop).setOnClickListener {
            showEditPolygonUi()
        }
        findViewById<View>(R.id.tv_edit_capture_delete).setOnClickListener {
            // The message depends on the count because deleting the only page deletes the whole
            // document (see deletePage). The choice comes back as an OKCancelMsg event with
            // FRAGMENT_DIALOG_ID_DELETE_PAGE, not as a direct callback.
            val dialog = OKCancelDialogFragment.newInstance(
                    "",
                    if (mEditedPages.size == 1)
                        getString(R.string.module_edit_capture_delete_document_msg)
                    else
                        getString(R.string.module_edit_capture_delete_page_msg),
                    getString(R.string.common_ok),
                    getString(R.string.common_cancel),
                    FRAGMENT_DIALOG_ID_DELETE_PAGE, null
            )
            dialog.show(supportFragmentManager, FRAGMENT_DIALOG_TAG_DELETE_PAGE)
        }
        findViewById<NavigationView>(R.id.navigation_view)
                .setOnNavigationViewListener(object : NavigationView.OnNavigationViewListener {
                    override fun onStartClicked(view: View?) {
                        showBackPressedDialog()
                    }
                    
                    // Saving hands the current pages, with their rotation, filter and polygon, to
                    // DocumentService and closes the screen without waiting for a result.
                    override fun onEndClicked(view: View?) {
                        RecordEvent.getInstance().apply {
                            endScan()
                            endEditCaptures()
                        }
                        DocumentService.createDocument(this@EditCapturesActivity, mEditedPages)
                        finish()
                    }
                })
        // Keeps the "position of count" title in step with swipes; other changes to the list call
        // setNavigationTitle themselves.
        mViewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                setNavigationTitle()
            }
        })
        
        mRequestListener = object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                setLoadingIndicator(false)
                return false
            }
            
            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                setLoadingIndicator(false)
                return false
            }
        }
    }
    
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the edited list, not the launch list, so in-place rotations and filters survive
        // recreation; onCreate reads this key first.
        outState.putParcelableArrayList(EXTRA_CAPTURE_PAGES, mEditedPages)
    }
    
    override fun onResumeFragments() {
        super.onResumeFragments()
        if (mShowProgressBar) {
            setLoadingIndicator(true)
            mShowProgressBar = false
        }
    }
    
    override fun onStart() {
        super.onStart()
        // Dialog results are only received while started. A button pressed while the activity is
        // stopped is not delivered here.
        EventBus.getDefault().register(this)
    }
    
    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
    
    override fun onBackPressed() {
        showBackPressedDialog()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_EDIT_POLYGON -> if (RESULT_OK == resultCode) {
                // The page is matched by id, not by position, so a result for a page that is no
                // longer in the list is ignored.
                val page = data!!.getParcelableExtra<DSPage>("docscanner.extra.EDITED_DATA")
                val index = mEditedPages.indexOfFirst { it.id == page.id }
                if (index != -1) {
                    mEditedPages[index] = page
                    mViewPager.adapter?.notifyDataSetChanged()
                    mShowProgressBar = true
                }
            }
            REQUEST_PREVIEW_PAGES -> if (RESULT_OK == resultCode) {
                val pages = data!!.getParcelableArrayListExtra<DSPage>("docscanner.extra.PREVIEW_PAGES")
                // An empty list from the preview screen means every page was removed there, so
                // there is nothing left to edit.
                if (pages.isEmpty()) {
                    finish()
                } else {
                    // The list is replaced only when the page count changed. For example, 5 pages
                    // sent and 3 returned swaps in the 3, while 5 returned leaves the current list
                    // as it is.
                    if (mEditedPages.size != pages.size) {
                        mEditedPages = pages
                        mViewPager.adapter?.notifyDataSetChanged()
                        setNavigationTitle()
                        mShowProgressBar = true
                    }
                }
            }
            REQUEST_CAPTURE_NEW_PAGE -> if (RESULT_OK == resultCode) {
                // Reads the same extra key this activity is launched with, so the capture screen
                // must reply with that key.
                val pages = data!!.getParcelableArrayListExtra<DSPage>(EXTRA_CAPTURE_PAGES)
                if (pages != null && pages.isNotEmpty()) {
                    // The old size is the index of the first appended page. With 3 pages plus 2
                    // new ones, the pager jumps to index 3, the 4th of 5.
                    val position = mEditedPages.size
                    mEditedPages.addAll(pages)
                    mViewPager.adapter?.notifyDataSetChanged()
                    mViewPager.setCurrentItem(position)
                    mShowProgressBar = true
                }
            }
        }
    }
    
    private fun setNavigationTitle() {
        val navigationView = findViewById<NavigationView>(R.id.navigation_view)
        // Passes a 1-based position and the total. For example, currentItem 1 in a 5-page list
        // passes 2 and 5.
        navigationView.setTitle(getString(
                R.string.module_edit_capture_title,
                mViewPager.currentItem + 1,
                mEditedPages.size))
    }
    
    private fun showBackPressedDialog() {
        val fragment = OKCancelDialogFragment.newInstance(
                null,
                getString(R.string.module_edit_capture_back_pressed_dialog_message),
                getString(R.string.module_edit_capture_back_pressed_dialog_positive),
                getString(R.string.common_cancel),
                FRAGMENT_DIALOG_ID_BACK_PRESSED, null)
        fragment.show(supportFragmentManager,
                FRAGMENT_DIALOG_TAG_BACK_PRESSED)
    }
    
    private fun setLoadingIndicator(active: Boolean) {
        if (active) {
            // Reuses a dialog already registered under the loading tag before creating a new one.
            // The cast assumes nothing else uses that tag.
            val fragment = (supportFragmentManager
                    .findFragmentByTag(FRAGMENT_DIALOG_TAG_LOADING)
                    ?: ProgressDialogFragment.newInstance()) as ProgressDialogFragment
            fragment.show(supportFragmentManager,
                    FRAGMENT_DIALOG_TAG_LOADING)
        } else {
            supportFragmentManager
                    .findFragmentByTag(FRAGMENT_DIALOG_TAG_LOADING)?.let {
                        // Dismisses only a ProgressDialogFragment, so another fragment registered
                        // under the same tag is left alone.
                        if (it is ProgressDialogFragment) {
                            it.dismiss()
                        }
                    }
        }
    }
    
    private fun showImageFiltersUi() {
        // A fresh popup is built on each tap but shares mImageFiltersAdapter. It spans the full
        // width, anchored on popup_anchor, and is modal so outside taps only close it.
        val listPopupWindow = ListPopupWindow(this)
        listPopupWindow.width = ListPopupWindow.MATCH_PARENT
        listPopupWindow.height = ListPopupWindow.WRAP_CONTENT
        listPopupWindow.anchorView = findViewById(R.id.popup_anchor)
        listPopupWindow.isModal = true
        listPopupWindow.setAdapter(mImageFiltersAdapter)
        listPopupWindow.setOnItemClickListener { _, _, position, _ ->
            val imageFilter = mImageFiltersAdapter.getItem(position)
            imageFilterPage(imageFilter.optimizationType)
            listPopupWindow.dismiss()
        }
        listPopupWindow.show()
    }
    
    private fun rotatePage() {
        // The dialog goes up before the change. The pager rebuild reloads the image, and
        // mRequestListener takes it down.
        setLoadingIndicator(true)
        val page = getItem(mViewPager.currentItem)
        // Changes the DSPage in place, so the new rotation also reaches saving and
        // onSaveInstanceState without any copy step.
        page.setRotationType(RotationType.rotateClockwise(page.rotationTypeEnum))
        mViewPager.adapter?.notifyDataSetChanged()
    }
    
    @MainThread private fun deletePage() {
        RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.deleteSingleEditScan).build())
        // Three cases: no pages just closes; one page deletes it from storage and closes, matching
        // the "delete document" message; otherwise only the current page is removed and the pager
        // stays open.
        if (mEditedPages.isEmpty()) {
            finish()
        } else if (mEditedPages.size == 1) {
            val page = mEditedPages[0]
            DocumentService.deletePage(this, page)
            finish()
        } else {
            val position = mViewPager.currentItem
            // Guards against currentItem pointing past the list; in that case nothing is removed
            // or deleted.
            if (position < mEditedPages.size) {
                val page = mEditedPages[position]
                mEditedPages.remove(page)
                setNavigationTitle()
                mViewPager.adapter?.notifyDataSetChanged()
                DocumentService.deletePage(this, page)
            }
        }
    }
    
    private fun showEditPolygonUi() {
        val page = getItem(mViewPager.currentItem)
        // The result comes back under REQUEST_EDIT_POLYGON and replaces the page with the same id.
        startActivityForResult(
                EditPolygonActivity.makeIntent(
                        this, page, EditPolygonActivity.TYPE_CANCEL),
                REQUEST_EDIT_POLYGON)
    }
    
    private fun showPreviewUi() {
        // The preview screen receives the whole current list; its reply is handled under
        // REQUEST_PREVIEW_PAGES.
        startActivityForResult(
                PreviewPagesActivity.makeIntent(this, mEditedPages),
                REQUEST_PREVIEW_PAGES)
    }
    
    private fun imageFilterPage(type: OptimizationType) {
        val page = getItem(mViewPager.currentItem)
        // Picking the filter already applied does nothing. This matters because the progress
        // dialog is closed only by a reload, and no reload happens without a change.
        if (page.optimizationTypeEnum != type) {
            setLoadingIndicator(true)
            page.setOptimizationType(type)
            // Stores the chosen filter in the user info repository as well as on the page.
            mUserInfoRepository.saveImageFilter(type)
            mViewPager.adapter?.notifyDataSetChanged()
        }
    }
    
    private fun getCount(): Int {
        return mEditedPages.size
    }
    
    private fun getItem(position: Int): DSPage {
        // Kotlin's check throws IllegalStateException when the position is at or past the end.
        // Callers pass currentItem or a pager position.
        check(position < mEditedPages.size)
        return mEditedPages[position]
    }
    
    /**
     * Handles both dialogs in this activity, told apart by dialogId. Any button other than
     * BUTTON_POSITIVE, and any unknown id, does nothing. Runs on the main thread, as deletePage
     * requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN) fun onOKCancelMsg(msg: OKCancelDialogFragment.OKCancelMsg) {
        when (msg.dialogId) {
            FRAGMENT_DIALOG_ID_DELETE_PAGE -> if (DialogInterface.BUTTON_POSITIVE == msg.which) {
                deletePage()
            }
            FRAGMENT_DIALOG_ID_BACK_PRESSED -> if (DialogInterface.BUTTON_POSITIVE == msg.which) {
                // Confirming back discards the work: all pages in the list are deleted from
                // storage before closing.
                DocumentService.deletePages(this, mEditedPages)
                finish()
            }
            else -> {
            }
        }
    }
    
    /**
     * Builds one zoomable PhotoView per page. Each view is its own key object, which is why
     * isViewFromObject compares the view with the object directly.
     */
    private inner class EditCapturesAdapter(activity: EditCapturesActivity) : PagerAdapter() {
        private val mActivity: EditCapturesActivity = activity
        
        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }
        
        override fun getCount(): Int {
            return mActivity.getCount()
        }
        
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photoView = PhotoView(mActivity)
            
            // The loader gets the page's path, rotation, filter and crop polygon, so the shown
            // image reflects every edit on that DSPage.
            val page = mActivity.getItem(position)
            ImageLoader.getInstance().loadImage(
                    photoView,
                    page.path,
                    page.rotationTypeEnum,
                    page.optimizationTypeEnum,
                    page.polygonF,
                    Target.SIZE_ORIGINAL,
                    Target.SIZE_ORIGINAL,
                    mRequestListener
            )
            container.addView(photoView)
            return photoView
        }
        
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }
        
        /**
         * POSITION_NONE makes every notifyDataSetChanged destroy and re-create the live views,
         * which is how edits become visible and how the loader gets triggered.
         */
        override fun getItemPosition(obj: Any): Int {
            return PagerAdapter.POSITION_NONE
        }
    }
    
    private class ImageFiltersAdapter(context: Context, items: List<ImageFilter>) : ListAdapter<ImageFilter>(context, items, R.layout.recycler_item_image_filter) {
        /**
         * Binds only the label; the filter type stays on the ImageFilter item and is read back by
         * position.
         */
        override fun bindView(holder: ListAdapter.ViewHolder, value: ImageFilter) {
            holder.setText(R.id.tv_image_filter_display_name, value.displayName)
        }
    }
    
    /**
     * Pairs a localized label with the OptimizationType applied when that row is chosen.
     */
    private class ImageFilter internal constructor(internal val displayName: String, internal val optimizationType: OptimizationType)
    
    companion object {
        
        /**
         * Rejects an empty list through Preconditions.checkArgument before building the intent,
         * and carries the pages under EXTRA_CAPTURE_PAGES.
         */
        fun makeIntent(ctx: Context, pages: ArrayList<DSPage>): Intent {
            Preconditions.checkArgument(pages.isNotEmpty(), "pages is empty")
            val intent = Intent(ctx, EditCapturesActivity::class.java)
            intent.putParcelableArrayListExtra(EXTRA_CAPTURE_PAGES, pages)
            return intent
        }
        
        private const val FRAGMENT_DIALOG_TAG_LOADING = "fragment.tag.LOADING"
        
        /**
         * Request codes used to route onActivityResult; each one is distinct so replies from the
         * three sub-screens are not mixed up.
         */
        private const val REQUEST_CAPTURE_NEW_PAGE = 276
        private const val REQUEST_EDIT_POLYGON = 273
        private const val REQUEST_PREVIEW_PAGES = 275
        /**
         * Dialog ids are matched in onOKCancelMsg, and the tags name the fragments in the fragment
         * manager.
         */
        private const val FRAGMENT_DIALOG_ID_DELETE_PAGE = 1
        private const val FRAGMENT_DIALOG_TAG_DELETE_PAGE = "fragment.tag.DELETE_PAGE"
        private const val FRAGMENT_DIALOG_ID_BACK_PRESSED = 2
        private const val FRAGMENT_DIALOG_TAG_BACK_PRESSED = "fragment.tag.BACK_PRESSED"
        
        /**
         * Used for the launch intent, the saved state and the capture screen's reply.
         */
        private const val EXTRA_CAPTURE_PAGES = "docscanner.extra.CAPTURE_PAGES"
    }
}
