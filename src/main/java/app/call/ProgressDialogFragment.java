/*
 * Shows a ProgressDialog inside a DialogFragment, carrying its message and cancelable flag as
 * fragment arguments so that they survive re-creation of the fragment.
 */
package app.call;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A fragment that wraps {@link android.app.ProgressDialog}.
 */
public class ProgressDialogFragment extends DialogFragment {

    public static final String TAG = "p";

    public static ProgressDialogFragment newInstance(String message, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // getArguments is null unless the fragment came from newInstance, so a direct constructor
        // call fails here.
        dialog.setMessage(getArguments().getString("message"));
        // Cancelability is set on the fragment rather than the dialog, and defaults to true when
        // the argument is absent.
        this.setCancelable(getArguments().getBoolean("cancelable", true));
        return dialog;
    }

}
