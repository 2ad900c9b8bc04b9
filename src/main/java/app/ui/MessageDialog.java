/*
 * Builds an alert dialog that shows its message in its own padded TextView inside a vertical
 * layout, not in the standard message area. The constructor installs that view and a neutral Close
 * button and makes the hosting DialogFragment non-cancelable. The builder forwards to one dialog
 * it creates up front, so the message and close listener can be set in any order before build.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garrebex.voip.android.com050plus.R;

public class MessageDialog extends AlertDialog {

    public static class MessageDialogBuilder {
        private Context context;
        private final MessageDialog dialog;

        public MessageDialogBuilder(Context context, DialogFragment dialogFragment) {
            this.context = context;
            dialog = new MessageDialog(context, dialogFragment);
        }

        public MessageDialog build() {
            return this.dialog;
        }

        public MessageDialogBuilder setCloseListener(OnClickListener onClickListener2) {
            this.dialog.setCloseButton(onClickListener2);
            return this;
        }

        public MessageDialogBuilder setMessageResource(int resourceId) {
            return setMessage(this.context.getText(resourceId));
        }

        public MessageDialogBuilder setMessage(CharSequence charSequence) {
            this.dialog.setMessage(charSequence);
            return this;
        }
    }

    private Context context;
    private TextView messageView;

    public MessageDialog(Context context, DialogFragment dialogFragment) {
        super(context);
        this.context = context;
        LinearLayout merged = new LinearLayout(context);
        merged.setOrientation(LinearLayout.VERTICAL);
        messageView = new TextView(context);
        messageView.setPadding(5, 5, 5, 5);
        messageView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        merged.addView(messageView);
        setView(merged);
        // Adds the Close button with no listener, so the dialog can still be dismissed when no
        // listener is given; setCloseListener replaces it in the same neutral slot.
        setCloseButton(null);
        dialogFragment.setCancelable(false);
    }

    public void setCloseButton(OnClickListener onClickListener) {
        setButton(AlertDialog.BUTTON_NEUTRAL, this.context.getText(R.string.common_close),
                onClickListener);
    }

    /**
     * Sends the text to messageView rather than the built-in message area, so the layout installed
     * by the constructor shows it.
     */
    @Override
    public void setMessage(CharSequence charSequence) {
        this.messageView.setText(charSequence);
    }

    public void setMessageResource(int charSequenceResourceId) {
        setMessage(this.context.getText(charSequenceResourceId));
    }
}
