/*
 * Dialog that asks for a two-factor code from an authenticator app. It inflates its own layout and
 * links a help text. Pressing Enter or the authenticate button sends the typed text to
 * TwoFactorsPresenter for validation. A second button opens an installed authenticator app. The
 * presenter answers through showValidPasscodeUi, which posts a PasscodeMsg on EventBus, or through
 * showInvalidPasscodeError, which shows a toast.
 */
package norravio.android.docscanner.ui.login.passcodeauth;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import norravio.android.docscanner.R;
import norravio.android.sdk.ui.base.BaseDialogFragment;

import org.greenrobot.eventbus.EventBus;

public class TwoFactorsAuthDialogFragment extends BaseDialogFragment<TwoFactorsContract.Presenter>
        implements TwoFactorsContract.View {
    public TwoFactorsAuthDialogFragment() {
    }

    /**
     * Factory with no arguments; the dialog needs no extras because everything it shows comes from
     * resources.
     */
    public static TwoFactorsAuthDialogFragment newInstance() {
        return new TwoFactorsAuthDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is assigned here, before onCreateDialog, so every listener set up there
        // can use mPresenter.
        mPresenter = new TwoFactorsPresenter(this);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view is inflated with no parent because the AlertDialog builder attaches it later
        // through setView.
        final View twoFactorsAuthView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_two_factors_auth, null);

        TextView lostAuthenticatorView = twoFactorsAuthView.findViewById(R.id
                .text_two_factors_auth_lost_authenticator);
        // LinkMovementMethod makes the link in the HTML text clickable.
        lostAuthenticatorView.setMovementMethod(LinkMovementMethod.getInstance());
        // The URL is put into the resource's format string, and Html.fromHtml turns the result
        // into styled text with a link.
        lostAuthenticatorView.setText(Html.fromHtml(String.format(
                getString(R.string.module_two_factors_auth_lost_authenticator),
                "https://www.cloudsync.example/d/forget_pwd")));


        final EditText passcodeEdit = twoFactorsAuthView.findViewById(R.id
                .edit_two_factors_auth_passcode);
        passcodeEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter triggers validation, so one press validates once
                // rather than on both down and up.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent
                        .ACTION_DOWN) {
                    mPresenter.validatePasscode(passcodeEdit.getText().toString());
                }
                // Returning false leaves the key event unconsumed, so the EditText still gets its
                // normal key handling.
                return false;
            }
        });

        // Both buttons come from the inflated layout, not from the AlertDialog's own buttons, so
        // the layout must contain android.R.id.button1 and button2.
        final Button autoAuth =
                twoFactorsAuthView.findViewById(android.R.id.button2);
        autoAuth.setText(R.string.module_two_factors_auth_start_authenticator);

        final Button authButton =
                twoFactorsAuthView.findViewById(android.R.id.button1);
        authButton.setText(R.string.module_two_factors_auth_authenticate);

        autoAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAuthenticatorUi();
            }
        });
        authButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.validatePasscode(passcodeEdit.getText().toString());
            }
        });

        // getTheme passes the fragment's dialog theme to the builder.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), getTheme());
        builder.setView(twoFactorsAuthView).setTitle(R.string
                .module_two_factors_auth_please_enter_dynamic_passocde);

        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            // Forces the soft keyboard to show when the dialog opens, so the code can be typed at
            // once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        return dialog;
    }

    @Override
    public void showAuthenticatorUi() {
        // Try the authenticator2 package first, then fall back to the older package name.
        Intent appIntent = getActivity().getPackageManager()
                .getLaunchIntentForPackage
                        ("com.google.android.apps.authenticator2");
        // getLaunchIntentForPackage returns null when the package is not installed, which is the
        // signal to try the next name.
        if (appIntent == null) {
            appIntent = getActivity().getPackageManager()
                    .getLaunchIntentForPackage
                            ("com.google.android.apps.authenticator");
        }

        // If neither package can be launched, a toast tells the user no authenticator app was
        // found. The toast is skipped when the fragment is detached.
        if (appIntent != null) {
            startActivity(appIntent);
        } else if (getContext() != null) {
            Toast.makeText(getContext(),
                    R.string.module_two_factors_auth_google_authenticator_not_found,
                    Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void showInvalidPasscodeError() {
        // getContext is null after detach, so the error toast is then skipped.
        if (getContext() != null) {
            Toast.makeText(getContext(),
                    R.string.module_two_factors_auth_should_be_six_numbers,
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showValidPasscodeUi(final String passcode) {
        // A valid code leaves this dialog only as a PasscodeMsg on the default EventBus, which the
        // login flow can subscribe to.
        EventBus.getDefault().post(new PasscodeMsg(passcode));
    }
}
