package norravio.android.docscanner.ui.login.passcodeauth;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import norravio.android.docscanner.util.Validator;
import norravio.android.sdk.ui.base.AbstractPresenter;
import norravio.android.sdk.util.schedulers.SchedulerProvider;

/**
 * Validates the passcode and runs the resend count down. The count down starts as soon as the
 * presenter is made: the passcode was just sent by the sign-in, so resending waits
 * {@link #COUNT_DOWN_SECONDS} seconds first.
 */
public class PasscodeAuthPresenter extends AbstractPresenter<PasscodeAuthContract.View>
        implements PasscodeAuthContract.Presenter {
    static final long COUNT_DOWN_SECONDS = 60;

    private Disposable mCountDown;

    public PasscodeAuthPresenter(@NonNull PasscodeAuthContract.View view) {
        this(view, null);
    }

    /**
     * The title, when given, goes to the view at once, so the view keeps it even when another
     * presenter replaces this one later.
     */
    public PasscodeAuthPresenter(@NonNull PasscodeAuthContract.View view, @Nullable String title) {
        super(view, SchedulerProvider.getInstance());
        if (title != null) {
            mView.setPasscodeTitle(title);
        }
        restartCountDownTimer();
    }

    @Override
    public void subscribe() {
    }

    /**
     * The count down goes on while the view is paused; only recyclerCountDownTimer stops it.
     */
    @Override
    public void unsubscribe() {
    }

    @Override
    public void validatePasscode(@NonNull String passcode) {
        if (Validator.isPasscode(passcode)) {
            mView.showValidPasscodeUi(passcode);
        } else {
            mView.showInvalidPasscodeUi();
        }
    }

    /**
     * Disables resend, then counts the seconds down and enables resend when none are left.
     */
    @Override
    public void restartCountDownTimer() {
        recyclerCountDownTimer();
        mView.setResendUi(false);
        mView.setLeftSecondsUi(COUNT_DOWN_SECONDS);
        mCountDown = Flowable.interval(1, 1, TimeUnit.SECONDS, mSchedulerProvider.computation())
                .take(COUNT_DOWN_SECONDS)
                .map(new Function<Long, Long>() {
                    @Override
                    public Long apply(Long tick) {
                        return COUNT_DOWN_SECONDS - 1 - tick;
                    }
                })
                .observeOn(mSchedulerProvider.ui())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long left) {
                        if (left > 0) {
                            mView.setLeftSecondsUi(left);
                        } else {
                            mView.setResendUi(true);
                        }
                    }
                });
    }

    @Override
    public void recyclerCountDownTimer() {
        if (mCountDown != null) {
            mCountDown.dispose();
            mCountDown = null;
        }
    }
}
