/*
 * Shows a confirmation AlertDialog. Its title, message, cancelability and up to three button
 * labels travel in the fragment arguments, while one shared click listener is kept in a field.
 */
package app.call;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;

public class ConfirmDialogFragment extends DialogFragment {
    public static final String TAG = "a";
    private DialogInterface.OnClickListener clickListener;

    /**
     * The strings go into the arguments bundle, so they survive fragment recreation; the listener
     * does not. After the system recreates the fragment, clickListener is null until
     * setClickListener is called again.
     */
    public static ConfirmDialogFragment newInstance(
            DialogInterface.OnClickListener clickListener,
            String title,
            String message,
            boolean cancelable,
            String positiveText,
            String neutralText,
            String negativeText
    ) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);
        args.putString("positive_text", positiveText);
        args.putString("neutral_text", neutralText);
        args.putString("negative_text", negativeText);
        fragment.setArguments(args);
        fragment.setClickListener(clickListener);
        return fragment;
    }

    public void setClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getArguments().getString("title"));
        builder.setMessage(getArguments().getString("message"));

        // Set on the fragment rather than the builder, so it governs back presses and outside taps
        // for the hosted dialog; it defaults to true when the key is absent.
        setCancelable(getArguments().getBoolean("cancelable", true));

        String positiveText = getArguments().getString("positive_text");
        // A null or empty label leaves that button out. All shown buttons share clickListener,
        // which tells them apart by its which argument (BUTTON_POSITIVE, BUTTON_NEUTRAL or
        // BUTTON_NEGATIVE).
        if (!TextUtils.isEmpty(positiveText)) {
            builder.setPositiveButton(positiveText, clickListener);
        }

        String neutralText = getArguments().getString("neutral_text");
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, clickListener);
        }

        String negativeText = getArguments().getString("negative_text");
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, clickListener);
        }

        return builder.create();
    }
}
