package norravio.android.docscanner.ui.common;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * A spinner the user can't cancel. Callers find it by tag; showing it again while it is shown
 * does nothing, and dismiss removes it.
 */
public class ProgressDialogFragment extends DialogFragment {

    private boolean mShowRequested;

    public static ProgressDialogFragment newInstance() {
        return new ProgressDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getContext());
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Adding the same fragment twice throws, so a dialog already shown (or on its way) stays.
        if (mShowRequested || isAdded()) {
            return;
        }
        mShowRequested = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        mShowRequested = false;
        // May come from a load finishing while the screen is stopped.
        super.dismissAllowingStateLoss();
    }
}
