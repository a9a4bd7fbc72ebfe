package norravio.android.docscanner.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

/**
 * Starting activities safely.
 */
public class ContextUtils {

    private static final String TAG = "ContextUtils";

    /**
     * Starts the intent, or shows notFoundMessage as a toast when no activity can take it. For a
     * chooser, the intent it offers is the one that must resolve. A null context does nothing.
     */
    public static void startActivity(@Nullable Context context, Intent intent, String notFoundMessage) {
        if (context == null) {
            return;
        }
        Intent target = intent;
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (offered != null) {
                target = offered;
            }
        }
        if (target.resolveActivity(context.getPackageManager()) == null) {
            ToastUtils.showShort(context, notFoundMessage);
            return;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            L.e(TAG, "startActivity: ", e);
            ToastUtils.showShort(context, notFoundMessage);
        }
    }
}
