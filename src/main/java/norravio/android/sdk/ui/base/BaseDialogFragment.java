package norravio.android.sdk.ui.base;

import android.support.v4.app.DialogFragment;

/**
 * A dialog fragment view: the presenter set by setPresenter is subscribed while the fragment is
 * resumed.
 */
public class BaseDialogFragment<P extends BasePresenter> extends DialogFragment
    implements BaseDialogView<P> {

  protected P mPresenter;

  @Override
  public void setPresenter(P presenter) {
    mPresenter = presenter;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (mPresenter != null) {
      mPresenter.subscribe();
    }
  }

  @Override
  public void onPause() {
    if (mPresenter != null) {
      mPresenter.unsubscribe();
    }
    super.onPause();
  }
}
