package norravio.android.sdk.ui.base;

/**
 * The view calls subscribe when it shows and unsubscribe when it hides.
 */
public interface BasePresenter {

  void subscribe();

  void unsubscribe();
}
