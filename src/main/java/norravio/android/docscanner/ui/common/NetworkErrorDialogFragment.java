package norravio.android.docscanner.ui.common;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import norravio.android.docscanner.R;

/**
 * Tells the user that the server could not be reached. OK only closes the dialog.
 */
public class NetworkErrorDialogFragment extends DialogFragment {

  public static NetworkErrorDialogFragment newInstance() {
    return new NetworkErrorDialogFragment();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getContext())
        .setMessage(R.string.common_connection_error)
        .setPositiveButton(R.string.common_ok, null)
        .create();
  }
}
