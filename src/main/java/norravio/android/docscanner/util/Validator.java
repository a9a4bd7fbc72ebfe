package norravio.android.docscanner.util;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Checks for what the user types on the sign-in screens. The length limits are public so the
 * screens can tell a too short or too long value apart from a malformed one.
 */
public final class Validator {
    public static final int EMAIL_MIN_LENGTH = 6;
    public static final int EMAIL_MAX_LENGTH = 64;
    public static final int PASSWORD_MIN_LENGTH = 6;
    public static final int PASSWORD_MAX_LENGTH = 32;

    private static final Pattern PASSCODE = Pattern.compile("\\d{6}");

    private Validator() {
    }

    /**
     * True if the email is within the length limits and looks like an email address.
     */
    public static boolean validateEmail(String email) {
        return email != null
                && email.length() >= EMAIL_MIN_LENGTH
                && email.length() <= EMAIL_MAX_LENGTH
                && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * True if the password is within the length limits; any characters are allowed.
     */
    public static boolean validatePassword(String password) {
        return password != null
                && password.length() >= PASSWORD_MIN_LENGTH
                && password.length() <= PASSWORD_MAX_LENGTH;
    }

    /**
     * True if the passcode is exactly six digits.
     */
    public static boolean isPasscode(String passcode) {
        return passcode != null && PASSCODE.matcher(passcode).matches();
    }
}
