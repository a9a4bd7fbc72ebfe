package norravio.android.sdk.ui.base;

import io.reactivex.disposables.CompositeDisposable;

import norravio.android.sdk.util.schedulers.BaseSchedulerProvider;

/**
 * Holds the view, the schedulers and the subscriptions. The constructor hands the presenter to the
 * view, so the view's setPresenter runs before the subclass constructor body.
 */
public abstract class AbstractPresenter<V extends BaseView<?>> implements BasePresenter {

  protected V mView;

  protected BaseSchedulerProvider mSchedulerProvider;

  protected CompositeDisposable mDisposable = new CompositeDisposable();

  @SuppressWarnings({"unchecked", "rawtypes"})
  public AbstractPresenter(V view, BaseSchedulerProvider schedulerProvider) {
    mView = view;
    mSchedulerProvider = schedulerProvider;
    ((BaseView) view).setPresenter(this);
  }

  /**
   * Drops every running subscription; the composite stays usable.
   */
  @Override
  public void unsubscribe() {
    mDisposable.clear();
  }
}
