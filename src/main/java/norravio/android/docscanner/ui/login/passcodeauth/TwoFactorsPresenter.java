/*
 * Validates a typed two-factor passcode and reports the result through one of two view callbacks.
 * The constructor registers itself with the view, so creating the presenter is enough to wire it.
 */
package norravio.android.docscanner.ui.login.passcodeauth;

import android.support.annotation.NonNull;

import norravio.android.docscanner.util.Validator;

/**
 * Checks the passcode typed into the two-factor dialog; it holds no timer and no requests.
 */
class TwoFactorsPresenter implements TwoFactorsContract.Presenter {
    private final TwoFactorsContract.View mView;

    TwoFactorsPresenter(@NonNull TwoFactorsContract.View view) {
        mView = view;
        mView.setPresenter(this);
    }

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public void validatePasscode(@NonNull String passcode) {
        // The passcode must be exactly six digits: "123456" goes to showValidPasscodeUi unchanged,
        // while "12345" or "12a456" shows the error.
        if (Validator.isPasscode(passcode)) {
            mView.showValidPasscodeUi(passcode);
        } else {
            mView.showInvalidPasscodeError();
        }
    }
}
