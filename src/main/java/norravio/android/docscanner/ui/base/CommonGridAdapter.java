/*
 * Sizes every grid cell from the screen width and a column-count resource, then forces that size
 * and equal margins onto each view holder the base adapter inflates. Subclasses also get thumbnail
 * dimensions of 1.5 times the cell size.
 */
package norravio.android.docscanner.ui.base;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import norravio.android.docscanner.R;

public abstract class CommonGridAdapter<T> extends RecyclerAdapter<T> {
  private final int mItemWidth;
  private final int mItemHeight;
  protected final int mThumbnailWidth;
  protected final int mThumbnailHeight;
  private final int mMargin;

  public CommonGridAdapter(Context context, int layoutId) {
    this(context, new ArrayList<T>(), layoutId);
  }

  public CommonGridAdapter(Context context, List<T> items, int layoutId) {
    super(context, items, layoutId);

    int columnNum = context.getResources().getInteger(R.integer.module_preview_pages_num_column);
    int minPadding = context.getResources().getDimensionPixelOffset(R.dimen.spacing_8dp);
    // Each column gets an equal share of the screen width, and the margins on both sides are
    // subtracted from it. For example, 1080 px over 3 columns with 16 px padding gives widthPix
    // 360, a cell width of 328 and a cell height of 540 - 32 = 508.
    int widthPix = context.getResources().getDisplayMetrics().widthPixels / columnNum;
    int totalPadding = minPadding * 2;
    mItemWidth = widthPix - totalPadding;
    mItemHeight = (int) (widthPix * 1.5f) - totalPadding;

    mThumbnailWidth = (int) (mItemWidth * 1.5);
    mThumbnailHeight = (int) (mItemHeight * 1.5);
    mMargin = minPadding;
  }

  @NonNull
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
    View itemView = viewHolder.itemView;
    // These params replace whatever size the inflated layout declared. With mMargin on every side,
    // cell plus margins fill the column exactly (328 + 16 + 16 = 360).
    ViewGroup.MarginLayoutParams params =
        new ViewGroup.MarginLayoutParams(mItemWidth, mItemHeight);
    params.leftMargin = mMargin;
    params.topMargin = mMargin;
    params.rightMargin = mMargin;
    params.bottomMargin = mMargin;
    itemView.setLayoutParams(params);
    return viewHolder;
  }
}
