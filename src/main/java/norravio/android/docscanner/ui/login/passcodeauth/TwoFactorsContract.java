package norravio.android.docscanner.ui.login.passcodeauth;

import android.support.annotation.NonNull;

import norravio.android.sdk.ui.base.BaseDialogView;
import norravio.android.sdk.ui.base.BasePresenter;

/**
 * Package-private contract for the two-factor dialog. Unlike PasscodeAuthContract, it has no
 * resend button or count down.
 */
interface TwoFactorsContract {
    interface View extends BaseDialogView<Presenter> {
        void showAuthenticatorUi();

        void showInvalidPasscodeError();

        void showValidPasscodeUi(String passcode);
    }

    interface Presenter extends BasePresenter {
        /**
         * Validate passcode, if the passcode is six numbers, call back
         * {@link View#showValidPasscodeUi(String)}, otherwise, call back
         * {@link View#showInvalidPasscodeError()}.
         */
        void validatePasscode(@NonNull String passcode);
    }
}
