/*
 * Alert dialog fragment that shows a permission message with a settings button and a cancel
 * button. The factory methods store the fragment tag and message id in the arguments and choose
 * the settings listener. When no custom listener is given, the settings button opens this app's
 * details page in system settings. onCreateDialog builds the dialog, passes it to
 * DialogHelper.showAlertDialog, and returns it.
 */
package app.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;

import app.util.DialogHelper;
import app.util.Logger;

import com.altaria.android.ims.call.ResourceIds;

public class PermissionDialogFragment extends DialogFragment {

  public interface SettingsListener {
    public void onSettingsRequested();
  }

  public final static String FRAGMENT_TAG = "fragment_tag";
  public final static String MESSAGE_ID = "message_id";

  /**
   * Reads the package name from the host activity only when tapped, so the fragment must still be
   * attached. NEW_TASK starts the settings screen in its own task.
   */
  private final SettingsListener defaultListener = new SettingsListener() {
    @Override
    public void onSettingsRequested() {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getActivity().getPackageName()));
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getActivity().startActivity(intent);
    }

  };

  /**
   * Starts as the default settings action; the factory methods may replace it and never leave it null.
   */
  private SettingsListener listener = defaultListener;

  public static PermissionDialogFragment newInstance(final String fragmentTag, final int messageId) {
    return newInstanceWithListener(fragmentTag, messageId, null);
  }

  public static PermissionDialogFragment newInstanceWithListener(final String fragmentTag, final int messageId,
      SettingsListener listener) {
    PermissionDialogFragment fragment = new PermissionDialogFragment();
    fragment.setListener(listener);
    Bundle args = new Bundle();
    args.putString(FRAGMENT_TAG, fragmentTag);
    args.putInt(MESSAGE_ID, messageId);
    fragment.setArguments(args);
    return fragment;
  }

  private void setListener(SettingsListener listener) {
    // A null listener maps to the default, which keeps the field non-null.
    this.listener = listener == null ? defaultListener: listener;
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    Logger.log("PermissionDialogFragment", "onCreateDialog tag:" + this.getTag());
    // Reads the string resource id stored by the factory method.
    int messageId = getArguments().getInt(MESSAGE_ID);
    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(messageId)
        .setPositiveButton(ResourceIds.StringIds.settingsButton(), new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {
            // Looks up the listener at click time, so the one chosen by the factory is used.
            listener.onSettingsRequested();
          }
        }).setNegativeButton(android.R.string.cancel, null).create();
    DialogHelper.showAlertDialog(getActivity(), dialog);
    return dialog;
  }

}
