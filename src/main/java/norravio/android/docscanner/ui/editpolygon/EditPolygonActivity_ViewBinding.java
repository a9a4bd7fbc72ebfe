/*
 * Connects EditPolygonActivity's annotated fields and its click handler to views in a layout. The
 * one-argument constructor uses the window's decor view as the root. The two-argument constructor
 * finds each required view by id, assigns three fields, and attaches debounced click listeners to
 * two buttons, both of which call onViewClicked. unbind undoes this once, and a second call throws
 * IllegalStateException.
 */
package norravio.android.docscanner.ui.editpolygon;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import net.syvodor.snap.ui.EditPolygonImageView;
import net.syvodor.snap.ui.MagnifierView;

import norravio.android.docscanner.R;
import norravio.android.docscanner.widget.NavigationView;

public class EditPolygonActivity_ViewBinding implements Unbinder {
  private EditPolygonActivity target;

  /**
   * The two buttons are kept so unbind can remove their listeners.
   */
  private View view2131296297;
  private View view2131296295;

  @UiThread
  public EditPolygonActivity_ViewBinding(EditPolygonActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public EditPolygonActivity_ViewBinding(final EditPolygonActivity target, View source) {
    this.target = target;

    View view;
    // The description string names the field in the error raised when the view is missing or has
    // another type.
    target.mNavigationView = Utils.findRequiredViewAsType(source,
        R.id.navigation_view, "field 'mNavigationView'", NavigationView.class);
    target.editPolygonView = Utils.findRequiredViewAsType(source,
        R.id.polygon_edit_polygon_polygon, "field 'editPolygonView'", EditPolygonImageView.class);
    target.magnifierView = Utils.findRequiredViewAsType(source,
        R.id.magnifier_edit_polygon_magnifier, "field 'magnifierView'", MagnifierView.class);
    view = Utils.findRequiredView(source, R.id.btn_edit_polygon_select_all, "method 'onViewClicked'");
    view2131296297 = view;
    // The debouncing listener drops a click that arrives too soon after another. Both buttons
    // route to onViewClicked, which branches on the view id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_edit_polygon_detect_document, "method 'onViewClicked'");
    view2131296295 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onViewClicked(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditPolygonActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared first, so any later unbind call fails the null check above.
    this.target = null;

    target.mNavigationView = null;
    target.editPolygonView = null;
    target.magnifierView = null;

    view2131296297.setOnClickListener(null);
    view2131296297 = null;
    view2131296295.setOnClickListener(null);
    view2131296295 = null;
  }
}
