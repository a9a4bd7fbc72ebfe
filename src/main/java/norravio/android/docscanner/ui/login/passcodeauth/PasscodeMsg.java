package norravio.android.docscanner.ui.login.passcodeauth;

/**
 * Posted on the default EventBus with a passcode that passed validation; the sign-in screen
 * retries the sign-in with it.
 */
public class PasscodeMsg {
    public final String passcode;

    public PasscodeMsg(String passcode) {
        this.passcode = passcode;
    }
}
