/*
 * Shows every page of a scanned document as a grid of thumbnails. The document arrives as a
 * parcelable extra written by makeIntent, and the number of columns comes from an integer
 * resource. Tapping a thumbnail opens the gallery screen at that page's index in the list. In the
 * navigation bar, the start button closes the screen. The end button records a share event and
 * then starts a share intent for the whole document file.
 */
package norravio.android.docscanner.ui.documentdetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.annotation.MainThread
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import norravio.android.docscanner.R
import norravio.android.docscanner.data.DSDocumentResult
import norravio.android.docscanner.data.DSPage
import norravio.android.docscanner.event.Event
import norravio.android.docscanner.event.EventParams
import norravio.android.docscanner.event.RecordEvent
import norravio.android.docscanner.task.ImageLoader
import norravio.android.docscanner.ui.base.BaseActivity
import norravio.android.docscanner.ui.base.CommonGridAdapter
import norravio.android.docscanner.ui.base.RecyclerAdapter
import norravio.android.docscanner.ui.documentgallery.DocumentGalleryActivity
import norravio.android.docscanner.util.ContextUtils
import norravio.android.docscanner.util.IntentUtils
import norravio.android.docscanner.widget.NavigationView
import java.io.File

class DocumentDetailsActivity : BaseActivity() {

    private lateinit var mDocumentResult: DSDocumentResult
    private lateinit var mRecyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_document_details)

        // This reads the extra that makeIntent stores under the same key.
        mDocumentResult = intent.getParcelableExtra(EXTRA_DOCUMENT_RESULT)

        mRecyclerView = findViewById(R.id.rv_document_details_content)
        // The span count is a resource value, so it can differ between resource configurations.
        mRecyclerView.layoutManager = GridLayoutManager(this, resources.getInteger(R.integer.module_document_details_num_column))
        mRecyclerView.adapter = DSPagesAdapter(this, mDocumentResult.pages)

        val navigationView: NavigationView = findViewById(R.id.navigation_view)
        navigationView.setTitle(mDocumentResult.name)
        navigationView.setOnNavigationViewListener(object : NavigationView.SimpleOnNavigationViewListener() {
            override fun onStartClicked(v: View?) {
                super.onStartClicked(v)
                this@DocumentDetailsActivity.finish()
            }

            override fun onEndClicked(v: View?) {
                // The segmentation value "details" sets shares made here apart from the gallery's
                // shares, which use "gallery".
                RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.sharePreview)
                        .addSegmentation("activity", "details")
                        .build())
                // The share goes out for the document file at mDocumentResult.path, not for a
                // single page.
                val shareIntent = IntentUtils.makeShareIntent(this@DocumentDetailsActivity,
                        File(mDocumentResult.path))
                ContextUtils.startActivity(this@DocumentDetailsActivity, shareIntent,
                        getString(R.string.common_not_found_activity_to_share))
            }
        })
    }

    /**
     * This is called from a thumbnail's click listener, which Android runs on the main thread.
     */
    @MainThread
    private fun showGalleryUi(position: Int) {
        startActivity(DocumentGalleryActivity.makeIntent(this@DocumentDetailsActivity, mDocumentResult, position))
    }

    /**
     * The adapter holds the activity so that a click can call its private showGalleryUi.
     */
    private class DSPagesAdapter(private val activity: DocumentDetailsActivity, dataSet: List<DSPage>)
        : CommonGridAdapter<DSPage>(activity, dataSet, R.layout.recycler_item_document_details) {

        override fun bindView(holder: RecyclerAdapter.ViewHolder, value: DSPage) {
            // The item layout must contain this id; if it does not, the double-bang throws a
            // NullPointerException.
            val imageView: ImageView = holder.findViewById(R.id.iv_document_details_page_thumbnail)!!
            // The page's rotation, optimization and polygon values go to the loader along with the
            // inherited thumbnail width and height.
            ImageLoader.getInstance().loadImage(imageView, value.path, value.rotationTypeEnum, value.optimizationTypeEnum,
                    value.polygonF, mThumbnailWidth, mThumbnailHeight)

            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // indexOf returns the first equal element. If two pages compare equal, tapping
                    // the second one opens the first one's index. For example, with pages [a, b,
                    // a], tapping the third opens index 0.
                    activity.showGalleryUi(mItems.indexOf(value))
                }
            })
        }

    }

    companion object {

        /**
         * The gallery declares its own constant with the same string, and the two constants are
         * separate.
         */
        private const val EXTRA_DOCUMENT_RESULT = "docscanner.extra.DOCUMENT_RESULT"

        /**
         * 创建Intent用于打开[DocumentDetailsActivity]当前Activity
         *
         * @param context        context
         * @param documentResult 文档结果
         * @return Intent
         */
        fun makeIntent(context: Context, documentResult: DSDocumentResult): Intent {
            // This is an explicit intent aimed at this activity; the caller still has to start it.
            val intent = Intent(context, DocumentDetailsActivity::class.java)
            intent.putExtra(EXTRA_DOCUMENT_RESULT, documentResult)
            return intent
        }
    }
}
