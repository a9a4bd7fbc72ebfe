/*
 * Shows a short toast from either a string or a string resource. Both overloads return quietly
 * when the context is null, so callers need not check it first.
 */
package norravio.android.docscanner.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Short toasts; a null context shows nothing.
 */
public class ToastUtils {

    public static void showShort(@Nullable Context context, @Nullable String message) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showShort(@Nullable Context context, @StringRes int resId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
