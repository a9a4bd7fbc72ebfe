/*
 * Base dialog for entering a passcode that is sent to the user. Subclasses supply the content view
 * and title, and this class wires the authenticate and resend buttons to the presenter. The
 * presenter is created in onCreate. It drives the resend button through setResendUi and
 * setLeftSecondsUi. It reports validation results back through showValidPasscodeUi and
 * showInvalidPasscodeUi. Results leave the dialog as EventBus posts: a PasscodeMsg for a valid
 * passcode, and a SendPasscodeMsg when resending is disabled. The countdown timer is stopped in
 * onDestroy so it does not outlive the fragment.
 */
package norravio.android.docscanner.ui.login.passcodeauth;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import norravio.android.docscanner.R;
import norravio.android.docscanner.util.L;
import norravio.android.sdk.ui.base.BaseDialogFragment;

import org.greenrobot.eventbus.EventBus;

public abstract class PasscodeDialogFragment extends BaseDialogFragment<PasscodeAuthContract.Presenter>
        implements PasscodeAuthContract.View, View.OnClickListener {
    private static final String TAG = "CountDownDialogFragment";

    /**
     * The standard dialog button ids are reused, so a subclass layout must give its authenticate
     * and resend buttons these exact ids for onClick to route them.
     */
    private static final int BUTTON_AUTHENTICATE = android.R.id.button1;
    private static final int BUTTON_RESEND = android.R.id.button2;


    /**
     * Assigned in onCreateDialog; until then it is null, which the setters below check for.
     */
    private Button mResendButton;
    private EditText mPasscodeEdit;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new PasscodeAuthPresenter(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy so the presenter's countdown timer stops and cannot call back
        // into a destroyed fragment.
        mPresenter.recyclerCountDownTimer();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Context context = getContext();
        // The subclass view must contain button1, button2 and edit_passcode; findViewById returns
        // null for a missing id and the calls below would then fail.
        View sendPasscodeView = getContentView();

        final Button authButton = sendPasscodeView.findViewById(BUTTON_AUTHENTICATE);
        authButton.setOnClickListener(this);
        authButton.setText(R.string.module_passcode_authenticate);

        mResendButton = sendPasscodeView.findViewById(BUTTON_RESEND);
        mResendButton.setOnClickListener(this);

        mPasscodeEdit = sendPasscodeView.findViewById(R.id.edit_passcode);

        final AlertDialog passcodeDialog = new AlertDialog.Builder(context)
                .setView(sendPasscodeView)
                .setTitle(providerDialogTitle())
                .create();

        if(passcodeDialog.getWindow() != null) {
            // Keeps the soft keyboard visible while the dialog is shown, so the user can type the
            // passcode at once.
            passcodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        return passcodeDialog;
    }

    @Override
    public void onClick(final View v) {
        // Dispatches by view id; clicks from any other view fall through both cases and do
        // nothing.
        switch (v.getId()) {
            case BUTTON_AUTHENTICATE:
                mPresenter.validatePasscode(mPasscodeEdit.getText().toString());
                break;
            case BUTTON_RESEND:
                mPresenter.restartCountDownTimer();
                break;
        }
    }

    protected abstract View getContentView();

    protected abstract String providerDialogTitle();

    @Override
    public void setResendUi(final boolean enable) {
        // The presenter exists from onCreate, so it can call this before onCreateDialog has
        // assigned the button; the call is then ignored.
        if(mResendButton == null) {
            return;
        }

        mResendButton.setEnabled(enable);
        if(enable) {
            mResendButton.setText(R.string.module_passcode_resend);
        } else {
            // Disabling resend posts a SendPasscodeMsg so a subscribed screen can send the
            // passcode again while the countdown runs.
            EventBus.getDefault().post(new SendPasscodeMsg());
        }
    }

    @Override
    public void setLeftSecondsUi(final long seconds) {
        L.d(TAG, "setLeftSecondsUi: " + seconds);
        if(mResendButton != null) {
            // Formats the remaining count into the resend label; for example, 30 gives the
            // resend-in-seconds string filled with 30.
            mResendButton.setText(getString(
                    R.string.module_passcode_resend_in_seconds, seconds));
        }
    }

    @Override
    public void setPasscodeTitle(final String title) {

    }

    @Override
    public void showValidPasscodeUi(final String passcode) {
        // The passcode goes out as a PasscodeMsg to whatever EventBus subscriber handles login.
        EventBus.getDefault().post(new PasscodeMsg(passcode));
    }

    @Override
    public void showInvalidPasscodeUi() {
        // getContext is null once the fragment is detached, so no toast is shown then.
        if(getContext() != null) {
            Toast.makeText(getContext(),
                    R.string.module_passcode_should_be_six_numbers,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
