package norravio.android.docscanner.ui.previewpages;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import norravio.android.docscanner.R;
import norravio.android.docscanner.widget.NavigationView;

/**
 * Binds PreviewPagesActivity's annotated view fields by id and routes taps on the delete icon to
 * onViewClicked. Binding happens in the constructor. unbind clears the fields and the listener,
 * and it may run only once per binding.
 */
public class PreviewPagesActivity_ViewBinding implements Unbinder {
  private PreviewPagesActivity target;

  private View deleteIvView;

  @UiThread
  public PreviewPagesActivity_ViewBinding(PreviewPagesActivity target) {
    // Uses the window's decor view as the root to search, so binding must happen after
    // setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PreviewPagesActivity_ViewBinding(final PreviewPagesActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails with the field name in its message when the id is missing or
    // the view has another type.
    target.mNavigationView = Utils.findRequiredViewAsType(source, R.id.navigation_view, "field 'mNavigationView'", NavigationView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_preview_pages_content, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.iv_preview_pages_delete, "field 'mDeleteIv' and method 'onViewClicked'");
    target.mDeleteIv = Utils.castView(view, R.id.iv_preview_pages_delete, "field 'mDeleteIv'", ImageView.class);
    // Keeps the delete view so unbind can detach its listener after the activity's field is
    // cleared.
    deleteIvView = view;
    // DebouncingOnClickListener ignores a second click that arrives before the first has finished
    // posting, so quick double taps open one delete dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PreviewPagesActivity target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNavigationView = null;
    target.mRecyclerView = null;
    target.mDeleteIv = null;

    // The listener is removed so the view no longer holds a path back to the activity.
    deleteIvView.setOnClickListener(null);
    deleteIvView = null;
  }
}
