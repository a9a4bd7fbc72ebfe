/*
 * Shows a confirmation dialog whose title, message, button labels, caller-chosen id and optional
 * extra bundle travel in the fragment arguments, so they survive the fragment being recreated.
 * onCreate reads the id and bundle into fields, and onCreateDialog builds a two-button alert from
 * the rest. Either button posts an OKCancelMsg to the default EventBus. Subscribers tell dialogs
 * apart by dialogId and tell the buttons apart by which.
 */
package norravio.android.docscanner.ui.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

public class OKCancelDialogFragment extends DialogFragment {
  private static final String KEY_TITLE = "key.TITLE";
  private static final String KEY_MESSAGE = "key.MESSAGE";
  private static final String KEY_POSITIVE_TEXT = "key.POSITIVE_TEXT";
  private static final String KEY_NEGATIVE_TEXT = "key.NEGATIVE_TEXT";
  private static final String KEY_DIALOG_ID = "key.DIALOG_ID";
  private static final String KEY_OPTIONS = "key.OPTIONS";

  private int mDialogId;
  private Bundle mOptions;

  /**
   * options may be null; it is then stored and delivered as null, so subscribers must check
   * msg.options before using it.
   */
  public static OKCancelDialogFragment newInstance(String title, String message,
      String positiveText, String negativeText, int dialogId, @Nullable Bundle options) {
    Bundle args = new Bundle();
    args.putString(KEY_TITLE, title);
    args.putString(KEY_MESSAGE, message);
    args.putString(KEY_POSITIVE_TEXT, positiveText);
    args.putString(KEY_NEGATIVE_TEXT, negativeText);
    args.putInt(KEY_DIALOG_ID, dialogId);
    args.putBundle(KEY_OPTIONS, options);
    OKCancelDialogFragment fragment = new OKCancelDialogFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments are required. An instance built with the constructor instead of newInstance fails
    // here at creation rather than later, when a button is pressed.
    if (getArguments() == null) {
      throw new NullPointerException();
    }
    mDialogId = getArguments().getInt(KEY_DIALOG_ID);
    mOptions = getArguments().getBundle(KEY_OPTIONS);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Relies on onCreate having already filled mDialogId and mOptions, which the fragment
    // lifecycle guarantees by calling onCreate before onCreateDialog.
    return new AlertDialog.Builder(getContext())
        .setTitle(getArguments().getString(KEY_TITLE))
        .setMessage(getArguments().getString(KEY_MESSAGE))
        .setPositiveButton(getArguments().getString(KEY_POSITIVE_TEXT),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // Both listeners post the same message. Only which differs:
                // DialogInterface.BUTTON_POSITIVE here and BUTTON_NEGATIVE for the other button.
                EventBus.getDefault()
                    .post(new OKCancelMsg(which, mDialogId, mOptions));
              }
            })
        .setNegativeButton(getArguments().getString(KEY_NEGATIVE_TEXT),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                EventBus.getDefault()
                    .post(new OKCancelMsg(which, mDialogId, mOptions));
              }
            })
        .create();
  }

  /**
   * Event posted once per button press. The private constructor means only this fragment creates
   * these messages.
   */
  public static class OKCancelMsg {
    public final int which;
    public final int dialogId;
    public final Bundle options;

    private OKCancelMsg(int which, int dialogId, Bundle options) {
      this.which = which;
      this.dialogId = dialogId;
      this.options = options;
    }
  }
}
