/*
 * Shows a two-item copy/paste list for a host that implements ClipboardCallback: copy puts the
 * host's text on the system clipboard as plain text, and paste gives the host the text of the last
 * clipboard item. The callback is set from outside after attach, and while it is null both choices
 * do nothing.
 */
package app.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.altaria.android.ims.call.ResourceIds;

public class ClipboardDialogFragment extends DialogFragment {

    private ClipboardCallback callback;

    private ClipboardCallback getCallback() {

        return this.callback;
    }

    public void setCallback(ClipboardCallback callback) {

        this.callback = callback;
    }

    private void copyText(ClipboardManager clipboard) {

        ClipboardCallback cb = getCallback();
        if (cb != null) {

            ClipData clip = ClipData.newPlainText("copy_data_tag", cb.getText2());
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * A missing clip, an empty clip or a last item without text all paste an empty string, which
     * the host still receives.
     */
    private void pasteText(ClipboardManager clipboard) {

        ClipboardCallback cb = getCallback();
        if (cb == null) {
            return;
        }

        ClipData clip = clipboard.getPrimaryClip();

        // Use the last clipboard item, or an empty string if there is none.
        CharSequence pasted = "";
        if ((clip != null) && (clip.getItemCount() > 0)) {

            ClipData.Item item = clip.getItemAt(clip.getItemCount() - 1);
            if (item.getText() != null) {

                pasted = item.getText();
            }
        }

        cb.setText(pasted.toString());
    }

    /**
     * Item order matters: index 0 is copy and index 1 is paste, matching the switch in the click
     * listener.
     */
    protected Dialog createDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        String copyLabel = getString(ResourceIds.StringIds.copyLabel());
        String pasteLabel = getString(ResourceIds.StringIds.pasteLabel());

        String[] options = {copyLabel, pasteLabel};

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The clipboard service is looked up on every click, so an attached activity is
                // needed.
                ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService("clipboard");

                switch (which) {

                    case 0:
                        copyText(clipboard);
                        break;

                    case 1:
                        pasteText(clipboard);
                        break;
                }
            }
        };

        builder.setItems(options, listener);

        return builder.create();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return createDialog();
    }

    public interface ClipboardCallback {

        String getText2();

        void setText(String text);
    }
}
