package norravio.android.docscanner.ui.login.passcodeauth;

/**
 * Posted when {@link PasscodeAuthContract.View#setResendUi(boolean)} is called with
 * <code>false</code>; passcode UI that accepts SendPasscodeMsg may send passcode again.
 */
public class SendPasscodeMsg {
}
