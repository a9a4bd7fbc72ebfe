package norravio.android.docscanner.ui.login.passcodeauth;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import norravio.android.docscanner.R;

/**
 * The SMS / WeChat passcode screen. Shown with show() it is a dialog; put into a container it
 * shows the same content as a plain fragment, with the title on top.
 */
public class PasscodeFragment extends PasscodeDialogFragment {
    private static final String KEY_TITLE = "key.TITLE";

    private String mTitle;
    private boolean mResendEnabled;
    private long mLeftSeconds = -1;
    private View mContentView;
    private ViewGroup mContainer;

    public PasscodeFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && mTitle == null) {
            mTitle = savedInstanceState.getString(KEY_TITLE);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_TITLE, mTitle);
    }

    @Override
    public void setPresenter(PasscodeAuthContract.Presenter presenter) {
        // The presenter being replaced stops its count down, so only one timer drives this view.
        if (mPresenter != null && mPresenter != presenter) {
            mPresenter.recyclerCountDownTimer();
        }
        super.setPresenter(presenter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        // Embedded: onCreateDialog builds and wires the content view as for the dialog; that
        // dialog is never shown, its content view becomes this fragment's view.
        mContainer = container;
        onCreateDialog(savedInstanceState);
        mContainer = null;
        return mContentView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout starts with resend disabled; a view built after the count down ended
        // enables it again, one built during it shows the seconds left.
        if (mResendEnabled) {
            super.setResendUi(true);
        } else if (mLeftSeconds >= 0) {
            super.setLeftSecondsUi(mLeftSeconds);
        }
        return dialog;
    }

    @Override
    protected View getContentView() {
        mContentView = LayoutInflater.from(getContext())
                .inflate(R.layout.fragment_passcode, mContainer, false);
        TextView titleView = mContentView.findViewById(R.id.tv_passcode_title);
        // A dialog shows the title in its own title bar.
        titleView.setVisibility(getShowsDialog() ? View.GONE : View.VISIBLE);
        titleView.setText(mTitle);
        return mContentView;
    }

    @Override
    protected String providerDialogTitle() {
        return mTitle;
    }

    @Override
    public void setResendUi(boolean enable) {
        mResendEnabled = enable;
        super.setResendUi(enable);
    }

    @Override
    public void setLeftSecondsUi(long seconds) {
        mLeftSeconds = seconds;
        super.setLeftSecondsUi(seconds);
    }

    @Override
    public void setPasscodeTitle(String title) {
        mTitle = title;
        if (mContentView != null) {
            ((TextView) mContentView.findViewById(R.id.tv_passcode_title)).setText(title);
        }
        if (getDialog() != null) {
            getDialog().setTitle(title);
        }
    }
}
