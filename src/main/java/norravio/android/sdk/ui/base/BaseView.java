/*
 * AbstractPresenter's constructor calls setPresenter to link itself to this view.
 */
package norravio.android.sdk.ui.base;

public interface BaseView<P extends BasePresenter> {

  void setPresenter(P presenter);
}
