/*
 * Builds a progress dialog preset with the common wait message and makes the hosting
 * DialogFragment non-cancelable, so the user cannot cancel the wait.
 */
package app.ui;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.fragment.app.DialogFragment;

import com.garrebex.voip.android.com050plus.R;

public class WaitDialog extends ProgressDialog {

    public static class WaitDialogBuilder {
        private final WaitDialog dialog;

        public WaitDialogBuilder(Context context, DialogFragment dfg) {
            dialog = new WaitDialog(context, dfg);
        }

        /**
         * Returns the same dialog instance, created in the constructor, on every call.
         */
        public WaitDialog build() {
            return dialog;
        }
    }

    public WaitDialog(Context context, DialogFragment dfg) {
        super(context);
        setMessage(context.getString(R.string.com0000_common_wait));
        setIndeterminate(false);
        dfg.setCancelable(false);
    }
}
