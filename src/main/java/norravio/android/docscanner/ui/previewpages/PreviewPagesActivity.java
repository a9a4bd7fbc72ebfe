/*
 * Full-screen grid for reviewing scanned pages and deleting some of them before they go back to
 * the caller. The pages arrive as a parcelable list in the launch intent and live in
 * PreviewPagesAdapter. Selection is kept as a list of adapter positions in mCheckedPages, which
 * survives recreation through the saved instance state. The delete icon opens an OK/Cancel dialog,
 * and the answer comes back as an EventBus message while the activity is started. Finishing always
 * sets RESULT_OK with the remaining pages, or an empty list when every page was deleted.
 */
package norravio.android.docscanner.ui.previewpages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import norravio.android.docscanner.R;
import norravio.android.docscanner.data.DSPage;
import norravio.android.docscanner.event.Event;
import norravio.android.docscanner.event.EventParams;
import norravio.android.docscanner.event.RecordEvent;
import norravio.android.docscanner.service.DocumentService;
import norravio.android.docscanner.task.ImageLoader;
import norravio.android.docscanner.ui.base.BaseActivity;
import norravio.android.docscanner.ui.base.CommonGridAdapter;
import norravio.android.docscanner.ui.base.RecyclerAdapter;
import norravio.android.docscanner.ui.common.OKCancelDialogFragment;
import norravio.android.docscanner.widget.NavigationView;
import norravio.android.sdk.util.Preconditions;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreviewPagesActivity extends BaseActivity {

    /**
     * Bundle key for the checked positions across activity recreation.
     */
    public static final String KEY_CHECKED_PAGES = "key.CHECKED_PAGES";
    /**
     * Dialog id handed to OKCancelDialogFragment for the delete confirmation.
     */
    private static final int FRAGMENT_DIALOG_ID_DELETE = -1;
    private static final String FRAGMENT_TAG_DELETE = "fragment.tag.DELETE";

    @BindView(R.id.navigation_view)
    NavigationView mNavigationView;
    @BindView(R.id.rv_preview_pages_content)
    RecyclerView mRecyclerView;
    @BindView(R.id.iv_preview_pages_delete)
    ImageView mDeleteIv;

    /**
     * Positions, not pages, into the adapter's list. checkedPage and toggleCheckAll add only
     * missing indices, so the list holds no duplicates. Its size is compared with the item count
     * to tell whether everything is checked.
     */
    private ArrayList<Integer> mCheckedPages;
    private PreviewPagesAdapter mPagesAdapter;

    /**
     * The extra key must match the one read in onCreate.
     */
    public static Intent makeIntent(Context context, ArrayList<DSPage> editedDatas) {
        Intent intent = new Intent(context, PreviewPagesActivity.class);
        intent.putParcelableArrayListExtra("docscanner.extra.EDITED_DATAS", editedDatas);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fresh start begins with nothing checked; on recreation the saved positions are
        // restored, which line up because the pages come from the same launch intent.
        if (savedInstanceState == null) {
            mCheckedPages = new ArrayList<>();
        } else {
            mCheckedPages = savedInstanceState.getIntegerArrayList(KEY_CHECKED_PAGES);
        }
        setContentView(R.layout.activity_preview_pages);
        ButterKnife.bind(this);
        ArrayList<DSPage> editDatas = getIntent().getParcelableArrayListExtra(
                "docscanner.extra.EDITED_DATAS");
        // Creation stops unless at least one page was passed in.
        Preconditions.checkArgument(editDatas != null && !editDatas.isEmpty(),
                "Pages is empty");
        // The number of grid columns comes from a resource, so it can differ by configuration.
        int numColumn = getResources().getInteger(R.integer.module_preview_pages_num_column);
        mRecyclerView.setLayoutManager(new GridLayoutManager(this, numColumn));
        mPagesAdapter = new PreviewPagesAdapter(this, editDatas);
        mRecyclerView.setAdapter(mPagesAdapter);
        mNavigationView.setOnNavigationViewListener(
                new NavigationView.OnNavigationViewListener() {
                    @Override
                    public void onStartClicked(View v) {
                        toggleCheckAll();
                    }

                    @Override
                    public void onEndClicked(View v) {
                        // Returns a copy of the adapter's current list. Pages deleted earlier in
                        // this screen are already gone from it.
                        Intent result = new Intent();
                        ArrayList<DSPage> newPages =
                                new ArrayList<>(mPagesAdapter
                                        .getItems());
                        result.putParcelableArrayListExtra("docscanner.extra.PREVIEW_PAGES",
                                newPages);
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
        // Sets the title count, delete icon state and select-all label for the initial or restored
        // selection.
        updateTitleAndDeleteIconAndNavStartText();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The subscription lasts only from onStart to onStop, so onOKCancelMsg receives messages
        // only while the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Acts as select all or unselect all. For example, with 5 pages and positions 1 and 3 checked,
     * it adds 0, 2 and 4. The size then equals 5, so the next tap clears everything. Each branch
     * redraws the whole grid so every checkbox matches.
     */
    private void toggleCheckAll() {
        if (mCheckedPages.size() == mPagesAdapter.getItemCount()) {
            mCheckedPages.clear();
            mPagesAdapter.notifyDataSetChanged();
        } else {
            List<DSPage> items = mPagesAdapter.getItems();
            for (int i = 0; i < items.size(); i++) {
                if (!mCheckedPages.contains(i)) {
                    mCheckedPages.add(i);
                }
            }
            mPagesAdapter.notifyDataSetChanged();
        }
        updateTitleAndDeleteIconAndNavStartText();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the positions so onCreate can restore the selection.
        outState.putIntegerArrayList(KEY_CHECKED_PAGES, mCheckedPages);
    }

    /**
     * Maps the page to its current position by equality and looks that up. A page not in the list
     * gives -1, which is never stored, so the result is false.
     */
    private boolean isPageChecked(DSPage page) {
        return mCheckedPages.contains(mPagesAdapter.indexOf(page));
    }

    @OnClick(R.id.iv_preview_pages_delete)
    public void onViewClicked() {
        // The message shows how many pages are checked. The dialog's answer comes back through
        // onOKCancelMsg.
        OKCancelDialogFragment deleteFrg = OKCancelDialogFragment.newInstance(
                getString(R.string.module_preview_pages_delete_title),
                getString(R.string.module_preview_pages_delete_message, mCheckedPages.size()),
                getString(R.string.module_preview_pages_delete_positive),
                getString(R.string.module_preview_pages_delete_negative),
                FRAGMENT_DIALOG_ID_DELETE,
                null);
        deleteFrg.show(getSupportFragmentManager(), FRAGMENT_TAG_DELETE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOKCancelMsg(OKCancelDialogFragment.OKCancelMsg msg) {
        // Reacts only to the positive answer; any other button leaves the pages unchanged.
        if (msg.which == DialogInterface.BUTTON_POSITIVE && FRAGMENT_DIALOG_ID_DELETE == msg.which) {
            ArrayList<DSPage> deletedPages = new ArrayList<>();
            // Pages are collected by position before anything is removed, because positions shift
            // once items leave the list.
            for (Integer index : mCheckedPages) {
                deletedPages.add(mPagesAdapter.getItem(index));
            }
            // When every page is checked, for example 3 of 3, the activity finishes at once with
            // an empty result instead of showing an empty grid.
            if (mPagesAdapter.getItems().size() <= deletedPages.size()) {
                Intent result = new Intent();
                result.putParcelableArrayListExtra("docscanner.extra.PREVIEW_PAGES", new
                        ArrayList<DSPage>());
                setResult(RESULT_OK, result);
                finish();
            } else {
                // Positions are cleared before removal because they would point at the wrong pages
                // once the list shrinks.
                mCheckedPages.clear();
                mPagesAdapter.removeAll(deletedPages);
                updateTitleAndDeleteIconAndNavStartText();
            }

            RecordEvent.getInstance()
                    .recordEvent(new EventParams.Builder(Event
                            .deleteMultipageEditScan).build());

            // In both branches the deleted pages are also handed to DocumentService for deletion.
            DocumentService.Companion.deletePages(this, deletedPages);
        }
    }

    private void uncheckedPage(DSPage page) {
        int position = mPagesAdapter.indexOf(page);
        if (position == -1) {
            return;
        }
        if (mCheckedPages.contains(position)) {
            // The cast selects ArrayList.remove(Object), which removes the value; remove(int)
            // would instead remove by index.
            mCheckedPages.remove((Integer) position);
        }
    }

    private void checkedPage(DSPage page) {
        int position = mPagesAdapter.indexOf(page);
        if (position == -1) {
            return;
        }
        if (!mCheckedPages.contains(position)) {
            mCheckedPages.add(position);
        }
    }

    /**
     * Refreshes everything that depends on the selection. The title shows the checked count, and
     * the delete icon is enabled only when at least one page is checked. The start button reads
     * "unselect all" only when every page is checked.
     */
    private void updateTitleAndDeleteIconAndNavStartText() {
        mNavigationView.setTitle(
                getString(R.string.module_preview_pages_select_count, mCheckedPages
                        .size()));
        mDeleteIv.setEnabled(mCheckedPages.size() > 0);
        if (mCheckedPages.size() == mPagesAdapter.getItemCount()) {
            mNavigationView.setStartText(
                    getString(R.string.module_preview_pages_unselect_all));
        } else {
            mNavigationView.setStartText(
                    getString(R.string.module_preview_pages_select_all));
        }
    }

    /**
     * Grid adapter whose check marks come from the activity's mCheckedPages, so the selection
     * stays in the activity and the adapter only reflects it.
     */
    private static class PreviewPagesAdapter extends CommonGridAdapter<DSPage> {

        private final Drawable mCheckboxDrawable;
        private final Drawable mCheckboxOutlineDrawable;
        private PreviewPagesActivity mActivity;

        private PreviewPagesAdapter(PreviewPagesActivity activity, List<DSPage> items) {
            super(activity, items, R.layout.recycler_item_preview_page);
            mActivity = activity;
            mCheckboxDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_checked);
            mCheckboxOutlineDrawable = ContextCompat.getDrawable(activity,
                    R.drawable.ic_unchecked);
        }

        @Override
        protected void bindView(@NonNull final RecyclerAdapter.ViewHolder holder, @NonNull final DSPage item) {
            // Loads the thumbnail with the page's rotation, optimization and polygon, at the
            // thumbnail size held by the base adapter.
            ImageLoader.getInstance()
                    .loadImage(holder.findViewById(R.id
                                    .iv_preview_page_thumbnail),
                            item.getPath(),
                            item.getRotationTypeEnum(), item.getOptimizationTypeEnum(), item.getPolygonF(), mThumbnailWidth, mThumbnailHeight);

            if (mActivity.isPageChecked(item)) {
                holder.setImageDrawable(R.id.iv_preview_page_checkbox, mCheckboxDrawable);
            } else {
                holder.setImageDrawable(R.id.iv_preview_page_checkbox,
                        mCheckboxOutlineDrawable);
            }
            // A tap toggles the page and updates this holder's checkbox directly without notifying
            // the adapter. It then refreshes the header and delete icon.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mActivity.isPageChecked(item)) {
                        mActivity.uncheckedPage(item);
                        holder.setImageDrawable(R.id.iv_preview_page_checkbox,
                                mCheckboxOutlineDrawable);
                    } else {
                        mActivity.checkedPage(item);
                        holder.setImageDrawable(R.id
                                .iv_preview_page_checkbox, mCheckboxDrawable);
                    }
                    mActivity.updateTitleAndDeleteIconAndNavStartText();
                }
            });
        }

        /**
         * Uses List.indexOf, so it finds the first item equal to the page, or returns -1.
         */
        int indexOf(DSPage page) {
            return mItems.indexOf(page);
        }

        void removeAll(List<DSPage> deletedPages) {
            // Removes every item equal to any deleted page, then redraws the whole grid.
            mItems.removeAll(deletedPages);
            notifyDataSetChanged();
        }

        @Override
        public List<DSPage> getItems() {
            // Returns the backing list itself, so callers that keep it, such as the result in
            // onEndClicked, make their own copy.
            return mItems;
        }
    }
}
