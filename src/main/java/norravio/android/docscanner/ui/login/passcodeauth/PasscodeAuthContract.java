package norravio.android.docscanner.ui.login.passcodeauth;

import android.support.annotation.NonNull;

import norravio.android.sdk.ui.base.BaseDialogView;
import norravio.android.sdk.ui.base.BasePresenter;

/**
 * Pairs the passcode dialog view with the presenter that validates typed input and drives the
 * resend count down.
 */
public interface PasscodeAuthContract {
    interface View extends BaseDialogView<Presenter> {
        /**
         * Enables or disables the resend {@link android.widget.Button}.
         * While it is disabled, the user has to wait for the count down
         * timer; once enabled, the user can click it to resend passcode.
         *
         * @param enable true if passcode can be resent,
         *               false otherwise.
         */
        void setResendUi(boolean enable);

        /**
         * Show how many seconds left to resend passcode.
         *
         * @param seconds left to resend.
         */
        void setLeftSecondsUi(long seconds);

        /**
         * Receives a passcode that passed validation; the fragment implementation posts it to
         * EventBus as a PasscodeMsg.
         */
        void showValidPasscodeUi(String passcode);

        /**
         * Called when validation fails; the fragment shows a toast only while attached to a
         * context.
         */
        void showInvalidPasscodeUi();

        void setPasscodeTitle(String title);
    }

    interface Presenter extends BasePresenter {
        /**
         * Validate passcode, if the passcode is six numbers, call back
         * {@link View#showValidPasscodeUi(String)}, otherwise, call back
         * {@link View#showInvalidPasscodeUi()} to tell user the passcode is
         * wrong.
         *
         * @param passcode that have typed by user.
         */
        void validatePasscode(@NonNull String passcode);

        /**
         * Called when user clicks the resend {@link android.widget.Button};
         * restarts the count down timer.
         */
        void restartCountDownTimer();

        /**
         * Stops the count down timer.
         */
        void recyclerCountDownTimer();
    }
}
