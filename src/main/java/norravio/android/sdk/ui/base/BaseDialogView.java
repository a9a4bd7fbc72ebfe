package norravio.android.sdk.ui.base;

/**
 * The view side of a dialog. It is a BaseView, so an AbstractPresenter can drive it too.
 */
public interface BaseDialogView<P extends BasePresenter> extends BaseView<P> {

  @Override
  void setPresenter(P presenter);
}
