/*
 * Gives every activity of the app short toasts, from text or from a string resource, through
 * ToastUtils.
 */
package norravio.android.docscanner.ui.base;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;

import norravio.android.docscanner.util.ToastUtils;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    public void showToast(@Nullable String message) {
        ToastUtils.showShort(this, message);
    }

    public void showToast(@StringRes int resId) {
        ToastUtils.showShort(this, resId);
    }
}
