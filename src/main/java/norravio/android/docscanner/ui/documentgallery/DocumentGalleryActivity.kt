/*
 * Shows a document's pages one at a time in a swipeable pager of zoomable PhotoViews. It starts at
 * the position that makeIntent supplies, or at the one restored after the activity is recreated.
 * mPosition tracks the visible page. Each page change updates it, the navigation title shows it as
 * a 1-based number beside the page count, and onSaveInstanceState saves it. The navigation bar's
 * start button closes the screen. Its end button records a share event and shares the whole
 * document file.
 */
package norravio.android.docscanner.ui.documentgallery

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import com.github.chrisbanes.photoview.PhotoView
import norravio.android.docscanner.R
import norravio.android.docscanner.data.DSDocumentResult
import norravio.android.docscanner.data.DSPage
import norravio.android.docscanner.event.Event
import norravio.android.docscanner.event.EventParams
import norravio.android.docscanner.event.RecordEvent
import norravio.android.docscanner.task.ImageLoader
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.util.ContextUtils
import norravio.android.docscanner.util.IntentUtils
import norravio.android.docscanner.widget.NavigationView
import java.io.File

class DocumentGalleryActivity : BaseActivity() {

    private lateinit var mDocumentResult: DSDocumentResult
    private lateinit var mNavigationView: NavigationView
    /**
     * The value stays INVALID_POSITION until onCreate accepts a real index.
     */
    private var mPosition = INVALID_POSITION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_document_gallery)

        mDocumentResult = intent.getParcelableExtra(EXTRA_DOCUMENT_RESULT)

        var position: Int
        // The saved state takes precedence over the intent, so after recreation the pager returns
        // to the page the user swiped to, not to the launch position.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(EXTRA_POSITION, INVALID_POSITION)
        } else {
            position = intent.getIntExtra(EXTRA_POSITION, INVALID_POSITION)
        }

        // Only -1 is rejected here, and makeIntent has already refused other negative values. An
        // index at or above the page count is not checked here.
        if (position == INVALID_POSITION) {
            throw IllegalStateException("Invalid position: $position")
        }

        mPosition = position

        mNavigationView = findViewById(R.id.navigation_view)
        // Adding 1 makes the title 1-based. For example, index 0 of a 5-page document gives the
        // arguments 1 and 5.
        mNavigationView.setTitle(getString(R.string.module_document_gallery_page_selected, position + 1, mDocumentResult.pages.size))

        val viewPager: ViewPager = findViewById(R.id.view_pager_document_gallery)
        viewPager.adapter = DSPagesAdapter(this, mDocumentResult.pages)
        // The listener is added after this call, so onPageSelected does not fire for the starting
        // page; that is why the title is set by hand above.
        viewPager.currentItem = mPosition
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // This keeps mPosition in step with the pager so that onSaveInstanceState stores
                // the page currently on screen.
                mPosition = position
                mNavigationView.setTitle(getString(R.string.module_document_gallery_page_selected, position + 1, mDocumentResult.pages.size))
            }
        })

        mNavigationView.setOnNavigationViewListener(object : NavigationView.SimpleOnNavigationViewListener() {
            override fun onStartClicked(v: View?) {
                super.onStartClicked(v)
                this@DocumentGalleryActivity.finish()
            }

            override fun onEndClicked(v: View?) {
                RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.sharePreview)
                        .addSegmentation("activity", "gallery")
                        .build())
                // Like the details screen, this shares the whole document file rather than the
                // page on screen.
                val shareIntent = IntentUtils.makeShareIntent(this@DocumentGalleryActivity, File(mDocumentResult.path))
                ContextUtils.startActivity(this@DocumentGalleryActivity, shareIntent,
                        getString(R.string.common_not_found_activity_to_share))
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // This uses the same key as the intent extra, so onCreate reads both sources with
        // EXTRA_POSITION.
        outState?.putInt(EXTRA_POSITION, mPosition)
    }

    /**
     * Each instantiateItem call builds a new PhotoView, and destroyItem removes it again; no views
     * are cached.
     */
    private class DSPagesAdapter(private val mContext: Context, val mPages: List<DSPage>) : PagerAdapter() {

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the view itself as the page key, so an identity comparison
            // is enough.
            return view == `object`
        }

        override fun getCount(): Int {
            return mPages.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val photoView = PhotoView(mContext)
            container.addView(photoView)
            val page = mPages[position]
            ImageLoader.getInstance().loadImage(photoView, page.path, page.rotationTypeEnum,
                    page.optimizationTypeEnum, page.polygonF, Int.MIN_VALUE, Int.MIN_VALUE)
            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // The key object is the PhotoView returned by instantiateItem, so the cast to View
            // holds.
            container.removeView(`object` as View?)
        }
    }

    companion object {

        /**
         * This is public, and -1 marks a missing or invalid page index.
         */
        const val INVALID_POSITION = -1

        private const val EXTRA_DOCUMENT_RESULT = "docscanner.extra.DOCUMENT_RESULT"
        private const val EXTRA_POSITION = "docscanner.extra.POSITION"

        /**
         * 创建Intent用于打开[DocumentGalleryActivity]当前Activity
         *
         * @param context        context
         * @param documentResult 文档结果
         * @param position       需要查看的页面位置
         * @return The intent for ourselves
         */
        fun makeIntent(context: Context, documentResult: DSDocumentResult, position: Int): Intent {
            // Negative values are rejected before the intent is built. Zero is allowed, and no
            // upper bound is checked against the page count.
            if (position < 0) {
                throw IllegalStateException("Invalid position: $position")
            }
            val intent = Intent(context, DocumentGalleryActivity::class.java)
            intent.putExtra(EXTRA_DOCUMENT_RESULT, documentResult)
            intent.putExtra(EXTRA_POSITION, position)
            return intent
        }
    }
}
