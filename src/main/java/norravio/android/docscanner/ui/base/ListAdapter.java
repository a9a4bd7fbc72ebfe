package norravio.android.docscanner.ui.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for list-style views that inflates one layout for every row.
 */
public abstract class ListAdapter<T> extends BaseAdapter {
  protected final Context mContext;
  private LayoutInflater mInflater;
  protected final List<T> mItems;
  private final int mLayoutId;

  public ListAdapter(Context context, int layoutId) {
    this(context, new ArrayList<T>(), layoutId);
  }

  public ListAdapter(Context context, List<T> items, int layoutId) {
    mContext = context;
    mInflater = LayoutInflater.from(context);
    // The list is kept by reference, so later changes to it show through. Call
    // notifyDataSetChanged after changing it.
    mItems = items;
    mLayoutId = layoutId;
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public T getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Positions serve as ids, so ids move when items are inserted or removed.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // A view is inflated only when none is recycled. A recycled view must carry the ViewHolder tag
    // set here, or the cast below fails.
    if (convertView == null) {
      convertView = mInflater.inflate(mLayoutId, parent, false);
      convertView.setTag(new ViewHolder(convertView));
    }

    bindView((ViewHolder) convertView.getTag(), getItem(position));
    return convertView;
  }

  /**
   * bind the data of a item into the view holder
   *
   * @param viewHolder the view holder that its corresponding view is created with the layout id
   * assigned in the constructor
   * @param item the data that should be bound into the view holder
   */
  protected abstract void bindView(ViewHolder viewHolder, T item);

  public static class ViewHolder {
    public View itemView;

    public ViewHolder(View itemView) {
      this.itemView = itemView;
    }

    /**
     * Throws if the id is missing or is not a TextView.
     */
    public void setText(int id, CharSequence text) {
      ((TextView) findViewById(id)).setText(text);
    }

    public void setText(int id, int textId) {
      ((TextView) findViewById(id)).setText(textId);
    }

    public void setVisibility(int id, int visibility) {
      findViewById(id).setVisibility(visibility);
    }

    /**
     * The return type is inferred, so the wrong type fails with ClassCastException at the caller.
     */
    public <V extends View> V findViewById(int id) {
      return itemView.findViewById(id);
    }
  }
}
