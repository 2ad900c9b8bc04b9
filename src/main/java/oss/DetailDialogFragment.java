package oss;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * タイトルと本文を表示し、OKで閉じるダイアログ。
 */
public class DetailDialogFragment extends DialogFragment {
    public static final String TAG = "DetailDialogFragment";

    public static DetailDialogFragment newInstance(Context context, String title, String message) {
        DetailDialogFragment fragment = new DetailDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setMessage(getArguments().getString("message"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
