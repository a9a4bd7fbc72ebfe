/*
 * Shows the user's scanned documents in a grid and lets them open, share or delete them, start a
 * new capture, and pull to sync. A presenter drives the screen by calling the show and set
 * methods, and the fragment calls back into it for loading, syncing and deleting. Service and
 * dialog results arrive through EventBus, but only between onStart and onStop. Normal and choice
 * modes switch the floating button, the bottom bar and the checkboxes. In choice mode the fragment
 * keeps the checked adapter positions, which the inner adapter reads while binding, and they
 * survive recreation through the saved state.
 */
package norravio.android.docscanner.ui.documents

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.SystemClock
import android.support.annotation.MainThread
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import io.welbevan.photopicker.findViewById
import io.welbevan.photopicker.showToast

import java.io.File
import java.util.Collections

import norravio.android.docscanner.R
import norravio.android.docscanner.common.DocumentByDateDescComparator
import norravio.android.docscanner.data.DSDocumentResult
import norravio.android.docscanner.data.DSPage
import norravio.android.docscanner.event.Event
import norravio.android.docscanner.event.EventParams
import norravio.android.docscanner.event.RecordEvent
import norravio.android.docscanner.service.CreateDocEvent
import norravio.android.docscanner.service.SyncFailedMsg
import norravio.android.docscanner.task.ImageLoader
import norravio.android.docscanner.ui.base.CommonGridAdapter
import norravio.android.docscanner.ui.base.DSBaseFragment
import norravio.android.docscanner.ui.base.RecyclerAdapter
import norravio.android.docscanner.ui.capture.CaptureActivity
import norravio.android.docscanner.ui.common.OKCancelDialogFragment
import norravio.android.docscanner.ui.common.ProgressDialogFragment
import norravio.android.docscanner.ui.documentgallery.DocumentGalleryActivity
import norravio.android.docscanner.ui.documents.DocumentsContract.View.Companion.MODE_CHOICE
import norravio.android.docscanner.ui.documents.DocumentsContract.View.Companion.MODE_NONE
import norravio.android.docscanner.ui.documents.DocumentsContract.View.Companion.MODE_NORMAL
import norravio.android.docscanner.ui.editcapture.EditCapturesActivity
import norravio.android.docscanner.ui.settings.SettingsActivity
import norravio.android.docscanner.util.ContextUtils
import norravio.android.docscanner.util.DSDocumentResultUtils
import norravio.android.docscanner.util.IntentUtils
import norravio.android.docscanner.util.ToastUtils
import norravio.android.docscanner.widget.NavigationView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class DocumentsFragment : DSBaseFragment<DocumentsContract.Presenter>(), DocumentsContract.View {
  private lateinit var recyclerView: RecyclerView
  private lateinit var swipeRefreshLayout: SwipeRefreshLayout
  private lateinit var navigationView: NavigationView
  private lateinit var mFab: FloatingActionButton
  private lateinit var mBottomBar: View
  private lateinit var mDeleteText: TextView
  private lateinit var mShareText: TextView

  private lateinit var mDocumentsAdapter: DocumentsAdapter

  // -1: no mode applied yet, 1: normal mode, 2: choice mode
  private var mMode: Int = MODE_NONE
  /**
   * Holds adapter positions rather than document ids, so it must be remapped whenever the list is
   * replaced (see showDocuments).
   */
  private lateinit var mCheckedItems: ArrayList<Int>
  /**
   * Elapsed-realtime timestamp of the last tap on the navigation view that did not trigger a
   * scroll, used to detect a double tap.
   */
  private var mLastClickTime: Long = 0

  /**
   * The views are only bound in onViewCreated, so the null-view check keeps the lateinit
   * recyclerView from being read before then. The post delays the scroll until pending layout work
   * has run.
   */
  override fun smoothScrollToTop() {
    if (view == null) {
      return
    }
    recyclerView.post(Runnable { recyclerView.smoothScrollToPosition(0) })
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The adapter loads its checkbox drawables from the fragment's context right away, so it is
    // built here, once the fragment is attached.
    mDocumentsAdapter = DocumentsAdapter(this)
    // On a fresh start there is no saved list, so an empty one is used.
    mCheckedItems = savedInstanceState?.getIntegerArrayList(KEY_CHECKED_ITEMS) ?: ArrayList()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_documents, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    recyclerView = findViewById(R.id.rv_documents_docs)!! as RecyclerView
    // The column count comes from resources, so it can differ between configurations.
    val column = resources.getInteger(R.integer.module_preview_pages_num_column)
    recyclerView.setLayoutManager(GridLayoutManager(context, column))
    recyclerView.adapter = mDocumentsAdapter

    swipeRefreshLayout = findViewById(R.id.srl_documents_manual_upload)!! as SwipeRefreshLayout
    navigationView = findViewById(R.id.navigation_view)!! as NavigationView

    mFab = findViewById(R.id.fab_documents_camera)!! as FloatingActionButton
    mBottomBar = findViewById(R.id.ll_documents_bottom_bar)!!
    mDeleteText = findViewById(R.id.tv_documents_delete)!! as TextView
    mShareText = findViewById(R.id.tv_documents_share)!! as TextView

    mFab.setOnClickListener {
      if (activity != null) {
        RecordEvent.getInstance().startScan()
        val intent = CaptureActivity.makeIntent(activity!!)
        // The same request code is matched in onActivityResult to pick up the captured pages.
        startActivityForResult(intent, 272)
      }
    }

    navigationView.setOnNavigationViewListener(
        object : NavigationView.OnNavigationViewListener {
          override fun onStartClicked(view: View?) {
            showSettingsUi()
          }

          // In MODE_NONE the end button does nothing.
          override fun onEndClicked(view: View?) {
            when (mMode) {
              MODE_NORMAL -> switchDocumentsMode(MODE_CHOICE)
              MODE_CHOICE -> switchDocumentsMode(MODE_NORMAL)
            }
          }
        })

    navigationView.setOnClickListener {
      // The second tap within 200 ms scrolls to the top and leaves the timestamp unchanged.
      // Example: taps at 1000, 1150 and 1300 ms give 150 < 200, so the grid scrolls, and then 300
      // ≥ 200, so only a new time is recorded.
      if (SystemClock.elapsedRealtime() - mLastClickTime < 200) {
        smoothScrollToTop()
      } else {
        mLastClickTime = SystemClock.elapsedRealtime()
      }
    }

    swipeRefreshLayout.setOnRefreshListener {
      RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.pullRefresh).build())
      // The presenter is given the current adapter items to sync against.
      mPresenter.syncDocuments(true, mDocumentsAdapter.getItems())
    }

    // Setting a listener makes the bar clickable, so taps on it are consumed instead of reaching
    // views behind it.
    mBottomBar.setOnClickListener {
      // Nothing to do.
    }

    mDeleteText.setOnClickListener {
      // Either check throws IllegalStateException. updateBottomBar disables this text when nothing
      // is checked.
      check(mMode == MODE_CHOICE)
      check(mCheckedItems.size > 0)
      val messageId =
          if (mCheckedItems.size == 1)
            R.string.module_documents_delete_doc_msg
          else
            R.string.module_documents_delete_docs_msg
      // The user's answer comes back as an OKCancelMsg, which onOKCancelMsg filters by
      // FRAGMENT_DIALOG_ID_DELETE.
      OKCancelDialogFragment
          .newInstance("", getString(messageId),
              getString(R.string.common_ok),
              getString(R.string.common_cancel), FRAGMENT_DIALOG_ID_DELETE, null)
          .show(fragmentManager, FRAGMENT_TAG_DELETE)
    }

    mShareText.setOnClickListener {
      check(mMode == MODE_CHOICE)
      // updateBottomBar enables sharing only when exactly one document is checked.
      check(mCheckedItems.size == 1)
      val doc = mDocumentsAdapter.getItem(mCheckedItems.get(0))
      // A null path means the document is still being processed, so there is no file to share yet.
      if (doc.path != null) {
        RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.shareSelect).build())

        val intent = IntentUtils.makeShareIntent(context, File(doc.path))
        ContextUtils.startActivity(context, intent,
            getString(R.string.common_not_found_activity_to_share))
      } else {
        showToast(getString(R.string.common_document_in_process))
      }
    }

    // A copy is needed because setChoiceMode clears this same list object.
    val restoredCheckedItems = ArrayList(mCheckedItems)
    // mMode starts as MODE_NONE, so a restored or default normal or choice mode always runs its
    // full setup here.
    switchDocumentsMode(savedInstanceState?.getInt(KEY_MODE, MODE_NORMAL) ?: MODE_NORMAL)
    // Entering choice mode clears the checks, so the ones restored in onCreate are put back.
    if (mMode == MODE_CHOICE && mCheckedItems.isEmpty() && mCheckedItems.addAll(restoredCheckedItems)) {
      updateBottomBar()
    }
  }

  override fun onStart() {
    super.onStart()
    EventBus.getDefault().register(this)
  }

  override fun onStop() {
    super.onStop()
    EventBus.getDefault().unregister(this)
  }

  override fun showSettingsUi() {
    if (context != null) {
      startActivity(SettingsActivity.makeIntent(context!!))
    }
  }

  @MainThread
  override fun showDocuments(docs: List<DSDocumentResult>) {
    if (view == null) {
      return
    }
    // The list is sorted before the checks are remapped, so the new positions refer to the sorted
    // order.
    Collections.sort(docs, DocumentByDateDescComparator())
    recyclerView.visibility = View.VISIBLE
    findViewById(R.id.tv_documents_no_docs)!!.visibility = View.INVISIBLE
    // Checked documents stay checked at their positions in the new list. Right after recreation
    // the adapter is empty and the restored positions already index the list being loaded.
    if (mDocumentsAdapter.getItems().isNotEmpty()) {
      // Example: checked positions [0, 2] hold ids A and C, and the new list is [X, A, B, C], so
      // the checks become [1, 3]. Documents that are no longer in the list lose their check.
      val checkedIds = mCheckedItems.map { mDocumentsAdapter.getItem(it).id }
      mCheckedItems.clear()
      docs.forEachIndexed { position, doc -> if (doc.id in checkedIds) mCheckedItems.add(position) }
    }
    mDocumentsAdapter.replaceItems(docs)
    // The checked count may have changed, so the delete and share buttons are re-evaluated.
    if (mMode == MODE_CHOICE) updateBottomBar()
  }

  override fun showNoDocuments() {
    if (view == null) {
      return
    }
    recyclerView.visibility = View.INVISIBLE
    findViewById(R.id.tv_documents_no_docs)!!.visibility = View.VISIBLE
  }

  @MainThread
  override fun showDocumentDetails(doc: DSDocumentResult) {
    if (context != null) {
      // Documents without a path are still being processed, so a toast is shown instead of the
      // gallery.
      if (doc.path != null) {
        startActivity(DocumentGalleryActivity.makeIntent(context!!, doc, 0))
      } else {
        showToast(getString(R.string.common_document_in_process))
      }
    }
  }

  override fun setLoadingIndicator(active: Boolean) {
    if (view == null) return
    // The change is posted to the layout's queue so it runs after work already pending on the main
    // thread.
    swipeRefreshLayout.post { swipeRefreshLayout.isRefreshing = active }
  }

  override fun setLoadingIndicatorEnabled(enabled: Boolean) {
    if (view == null) return
    swipeRefreshLayout.post { swipeRefreshLayout.isEnabled = enabled }
  }

  override fun setProgressBarIndicator(active: Boolean) {
    if (fragmentManager == null) return
    if (active) {
      // Any dialog already shown under the tag is reused, so the tag stays tied to a single
      // fragment.
      val dialog = fragmentManager!!
          .findFragmentByTag(FRAGMENT_DIALOG_TAG_PROGRESS)
        ?:ProgressDialogFragment.newInstance()
      (dialog as ProgressDialogFragment)
          .show(fragmentManager, FRAGMENT_DIALOG_TAG_PROGRESS)
    } else {
      val dialog = fragmentManager!!
          .findFragmentByTag(FRAGMENT_DIALOG_TAG_PROGRESS)
      // Hiding does nothing when no progress dialog is present.
      if (dialog is ProgressDialogFragment) {
        dialog.dismiss()
      }
    }
  }

  /**
   * Throws outside choice mode. indexOf returns -1 for an item not in the list, which counts as
   * unchecked.
   */
  private fun isDocumentChecked(item: DSDocumentResult): Boolean {
    if (mMode != MODE_CHOICE) throw IllegalStateException("Invalid mode: " + mMode)
    val position = mDocumentsAdapter.indexOf(item)
    return position != -1 && mCheckedItems.contains(position)
  }

  /**
   * Adding and removing are idempotent. remove is given an Int value, so Kotlin removes that value
   * from the list, not the element at that index.
   */
  private fun setItemChecked(position: Int, value: Boolean) {
    check(position >= 0)
    if (value) {
      if (!mCheckedItems.contains(position)) {
        mCheckedItems.add(position)
      }
    } else {
      if (mCheckedItems.contains(position)) {
        mCheckedItems.remove(position)
      }
    }
  }

  /**
   * 0 checked disables both actions, 1 enables both, and 2 or more enable only delete.
   */
  private fun updateBottomBar() {
    if (mMode != MODE_CHOICE) throw IllegalStateException("Invalid mode: " + mMode)
    when (mCheckedItems.size) {
      0 -> {
        mDeleteText.isEnabled = false
        mShareText.isEnabled = false
      }
      1 -> {
        mDeleteText.isEnabled = true
        mShareText.isEnabled = true
      }
      else -> {
        mDeleteText.isEnabled = true
        mShareText.isEnabled = false
      }
    }
  }

  override fun showAllDocumentsSyncedUi() {
    // Nothing to do.
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // Read back in onViewCreated, while the checked positions below are read in onCreate.
    outState.putInt(KEY_MODE, mMode)
    outState.putIntegerArrayList(KEY_CHECKED_ITEMS, mCheckedItems)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Other request codes and cancelled captures are ignored. A successful result is expected to
    // carry data.
    if (272 == requestCode && Activity.RESULT_OK == resultCode) {
      val pages = data!!.getParcelableArrayListExtra<DSPage>(
              "docscanner.extra.CAPTURE_PAGES")
      showEditCapturesUi(pages)
    }
  }

  @MainThread
  private fun showEditCapturesUi(pages: ArrayList<DSPage>) {
    checkNotNull(pages)
    if (context != null) {
      RecordEvent.getInstance().startEditCaptures()
      startActivity(EditCapturesActivity.makeIntent(context!!, pages))
    }
  }

  @MainThread
  override fun switchDocumentsMode(mode: Int) {
    // Switching to the current mode is a no-op, so repeated calls do not clear the checks.
    // MODE_NONE is only recorded, with no UI change.
    if (mMode != mode) {
      mMode = mode
      when (mode) {
        MODE_NORMAL -> setNormalMode()
        MODE_NONE -> {
        }
        MODE_CHOICE -> setChoiceMode()
        else -> throw IllegalArgumentException("Invalid mode: " + mode)
      }
    }
  }

  override fun showNetworkConnectedError() {
    ToastUtils.showShort(context, R.string.common_this_operation_needs_network)
  }

  override fun showWiFiConnectedError() {
    ToastUtils.showShort(context, R.string.module_documents_sync_only_wifi)
  }

  override fun showFailedToCreateDocumentError() {
    ToastUtils.showShort(context, R.string.module_documents_failed_to_create_document)
  }

  @MainThread
  private fun setNormalMode() {
    // Both modes ask the presenter to reload the token before updating the UI.
    mPresenter.loadToken()
    navigationView.setEndText(getString(R.string.module_documents_choose))
    mFab.visibility = View.VISIBLE
    mBottomBar.visibility = View.GONE
    // Leaving choice mode drops every check. Rebinding then hides the checkboxes.
    mCheckedItems.clear()
    mDocumentsAdapter.notifyDataSetChanged()
  }

  @MainThread
  private fun setChoiceMode() {
    mPresenter.loadToken()
    navigationView.setEndText(getString(R.string.common_cancel))
    mFab.visibility = View.GONE
    mBottomBar.visibility = View.VISIBLE
    mCheckedItems.clear()
    // The checks were just cleared, so this disables both bottom actions.
    updateBottomBar()
    mDocumentsAdapter.notifyDataSetChanged()
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onCreateDocEvent(event: CreateDocEvent) {
    // Success and creating both reload through the presenter, with different flags. Failure only
    // shows a toast.
    when (event.status) {
      CreateDocEvent.STATUS_SUCCESS -> mPresenter.loadDocuments(true)
      CreateDocEvent.STATUS_FAILED -> showFailedToCreateDocumentError()
      CreateDocEvent.STATUS_CREATING -> mPresenter.loadDocuments(false)
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onSyncDocMsg(results: List<DSDocumentResult>) {
    this.showDocuments(results)
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onSyncFailedMsg(syncFailedMsg: SyncFailedMsg) {
    // Error codes not listed here are ignored.
    when (syncFailedMsg.errorCode) {
      "StorageSpaceExhausted" ->
          ToastUtils.showShort(context, getString(R.string.common_error_storage_space_exhausted))
      "NoNetwork" ->
          this.showNetworkConnectedError()
      "TrafficRateExhausted" ->
          ToastUtils.showShort(context, getString(R.string.common_error_traffic_rate_exhausted))
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onOKCancelMsg(okCancelMsg: OKCancelDialogFragment.OKCancelMsg) {
    // Answers from other dialogs, or ones arriving after choice mode has been left, are ignored.
    if (okCancelMsg.dialogId != FRAGMENT_DIALOG_ID_DELETE || MODE_CHOICE != mMode) {
      return
    }
    if (mCheckedItems.size > 0 && DialogInterface.BUTTON_POSITIVE == okCancelMsg.which) {
      // The documents are collected first, because switching to normal mode clears mCheckedItems.
      val toBeRemoved = ArrayList<DSDocumentResult>()
      mCheckedItems.mapNotNullTo(toBeRemoved) {
        mDocumentsAdapter.getItem(it)
      }
      switchDocumentsMode(MODE_NORMAL)
      RecordEvent.getInstance().recordEvent(EventParams.Builder(Event.deleteSelect).build())
      mPresenter.deleteDocuments(toBeRemoved)
    }
  }

  /**
   * Keeps a reference to the fragment and reads its mode and checked positions on every bind.
   */
  private class DocumentsAdapter(private val fragment: DocumentsFragment)
      : CommonGridAdapter<DSDocumentResult>(fragment.context, R.layout.recycler_item_document) {

    /**
     * Both checkbox drawables are loaded once and shared by all rows.
     */
    private var mCheckboxDrawable: Drawable =
        ContextCompat.getDrawable(fragment.context!!, R.drawable.ic_checked)!!

    private val mCheckboxOutlineDrawable: Drawable =
        ContextCompat.getDrawable(fragment.context!!, R.drawable.ic_unchecked)!!

    override fun bindView(holder: RecyclerAdapter.ViewHolder, value: DSDocumentResult) {
      holder.setText(R.id.tv_document_display_name,
          DSDocumentResultUtils.getDisplayName(fragment.context, value.name))

      val ivThumbnail = holder
          .findViewById<ImageView>(R.id.iv_document_thumbnail)!!
      // The thumbnail is the first page, so each document is expected to have at least one page.
      val page = value.pages[0]

      ImageLoader.getInstance().loadImage(ivThumbnail,
          page.path, page.rotationTypeEnum, page.optimizationTypeEnum, page.polygonF,
          mThumbnailWidth, mThumbnailHeight)

      // The listener is reassigned on every bind, so it always acts on the value currently bound
      // to this holder.
      holder.itemView.setOnClickListener {
        when (fragment.mMode) {
          MODE_NORMAL -> fragment.showDocumentDetails(value)

          MODE_CHOICE -> {
            // Documents without a document object are still being processed and cannot be checked.
            if (value.document == null) {
              fragment.showToast(fragment.getString(R.string.common_document_in_process))
            } else {
              if (fragment.isDocumentChecked(value)) {
                // Only this row's icon is swapped, so the grid is not rebound.
                fragment.setItemChecked(indexOf(value), false)
                holder.setImageDrawable(R.id.iv_document_checkbox, mCheckboxOutlineDrawable)
              } else {
                fragment.setItemChecked(indexOf(value), true)
                holder.setImageDrawable(R.id.iv_document_checkbox, mCheckboxDrawable)
              }
              fragment.updateBottomBar()
            }
          }
        }
      }

      // A processing spinner replaces the sync icon until the document object exists.
      if (value.document == null) {
        holder.setVisibility(R.id.pb_document_in_process, View.VISIBLE)
        holder.setVisibility(R.id.iv_document_sync, View.INVISIBLE)
      } else {
        holder.setVisibility(R.id.pb_document_in_process, View.INVISIBLE)
        holder.setVisibility(R.id.iv_document_sync, View.VISIBLE)
        if (value.synced) {
          holder.setImageResource(R.id.iv_document_sync, R.drawable.ic_sync)
        } else {
          holder.setImageResource(R.id.iv_document_sync, R.drawable.ic_not_synced)
        }
      }
      // In MODE_NONE the checkbox visibility is left as it is.
      when (fragment.mMode) {
        MODE_NORMAL ->
          holder.setVisibility(R.id.iv_document_checkbox, View.INVISIBLE)
        MODE_CHOICE -> {
          holder.setVisibility(R.id.iv_document_checkbox, View.VISIBLE)
          if (fragment.isDocumentChecked(value)) {
            holder.setImageDrawable(R.id.iv_document_checkbox, mCheckboxDrawable)
          } else {
            holder.setImageDrawable(R.id.iv_document_checkbox, mCheckboxOutlineDrawable)
          }
        }
      }

    }

    /**
     * Matches by equals in the adapter's items and returns -1 when the item is absent.
     */
    fun indexOf(item: DSDocumentResult): Int {
      return mItems.indexOf(item)
    }
  }

  /**
   * Keys for the saved state, and the tags and id that tie the dialogs to their fragments and
   * messages.
   */
  companion object {
    const val KEY_CHECKED_ITEMS = "key.CHECKED_ITEMS"
    const val FRAGMENT_DIALOG_TAG_PROGRESS = "fragment.tag.PROGRESS"
    const val FRAGMENT_TAG_DELETE = "fragment.tag.DELETE"
    const val FRAGMENT_DIALOG_ID_DELETE = 1
    const val KEY_MODE = "key.MODE"
  }
}
