/*
 * Adapts a list of items to a RecyclerView. onCreateViewHolder inflates the one fixed layout, and
 * onBindViewHolder passes the item at each position to the subclass's bindView. The item count
 * always follows the list's size. The list is held by reference, so getItems and any caller that
 * passed in its own list see and change the same instance. ViewHolder wraps the inflated root with
 * helpers that find children by id and cast them to the widget type needed.
 */
package norravio.android.docscanner.ui.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public abstract class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {
  protected final Context mContext;
  protected final List<T> mItems;
  private final int mLayoutId;
  private final LayoutInflater mInflater;

  public RecyclerAdapter(Context context, int layoutId) {
    this(context, new ArrayList<T>(), layoutId);
  }

  public RecyclerAdapter(Context context, List<T> items, int layoutId) {
    mContext = context;
    // The list is kept as given, not copied, so outside changes show up here but reach the view
    // only after a notify call.
    mItems = items;
    mLayoutId = layoutId;
    mInflater = LayoutInflater.from(mContext);
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(mInflater.inflate(mLayoutId, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    bindView(holder, mItems.get(position));
  }

  /**
   * bind the data of a item to the view
   */
  protected abstract void bindView(@NonNull ViewHolder holder, @NonNull T item);

  @Override
  public int getItemCount() {
    return mItems.size();
  }

  public T getItem(int position) {
    return mItems.get(position);
  }

  /**
   * The list is cleared before the new items are added. Passing the very list returned by getItems
   * therefore leaves the adapter empty, because clear runs first on that same instance.
   * notifyDataSetChanged then rebinds every visible row.
   */
  public void replaceItems(List<T> items) {
    mItems.clear();
    mItems.addAll(items);
    notifyDataSetChanged();
  }

  public List<T> getItems() {
    return mItems;
  }

  public static class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
      super(itemView);
    }

    /**
     * Casts the child found by id to TextView: a child of another type throws ClassCastException,
     * and a missing id yields null and a NullPointerException.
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

    public <V extends View> V findViewById(int id) {
      return itemView.findViewById(id);
    }

    /**
     * The image helpers cast the same way, so the id must belong to an ImageView inside this
     * item's layout.
     */
    public void setImageResource(int id, int resourceId) {
      ((ImageView) findViewById(id)).setImageResource(resourceId);
    }

    public void setImageDrawable(int id, Drawable drawable) {
      ((ImageView) findViewById(id)).setImageDrawable(drawable);
    }
  }
}
