package norravio.android.sdk.ui.base;

import android.support.v4.app.Fragment;

/**
 * A fragment view: the presenter set by setPresenter is subscribed while the fragment is resumed.
 */
public class BaseFragment<P extends BasePresenter> extends Fragment implements BaseView<P> {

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
