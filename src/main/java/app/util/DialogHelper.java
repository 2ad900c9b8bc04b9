package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Shows plain dialogs safely, and runs numbered dialogs as fragments: the host (an activity or a
 * fragment implementing {@link DialogCallbacks}) creates the dialog for an id and hears when it is
 * dismissed. The fragment survives rotation; the host links itself again through setCallbacks.
 */
public class DialogHelper extends DialogFragment {

    /**
     * The host of numbered dialogs. Hosts written against other names of the same callbacks
     * (onCreateDialog, onDialogCreate, onPrepareDialog) are reached through the defaults.
     */
    public interface DialogCallbacks {
        default Dialog createDialog(int dialogId, Bundle args, DialogHelper helper) {
            return onCreateDialog(dialogId, args, helper);
        }

        default Dialog onCreateDialog(int dialogId, Bundle args, DialogHelper helper) {
            return onDialogCreate(dialogId, args, helper);
        }

        default Dialog onDialogCreate(int dialogId, Bundle args, DialogHelper helper) {
            return null;
        }

        default void prepareDialog(int dialogId, Dialog dialog, Bundle args, DialogHelper helper) {
            onPrepareDialog(dialogId, dialog, args, helper);
        }

        default void onPrepareDialog(int dialogId, Dialog dialog, Bundle args, DialogHelper helper) {
        }

        default void onDialogDismissed(int dialogId, Dialog dialog, Bundle args, DialogHelper helper) {
        }
    }

    /** A numbered dialog's fragment tag is its host's class name and the id, e.g. "CallActivity:dialog:9". */
    private static final String TAG_INFIX = ":dialog:";
    private static final String ARG_ID = "dialog_id";
    private static final String ARG_ARGS = "dialog_args";

    private DialogCallbacks callbacks;
    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;

    public static void showAlertDialog(final Context context, final AlertDialog dialog) {
        showDialog(context, dialog);
    }

    /** Shows the dialog unless the activity it belongs to is finishing. */
    public static void showDialog(final Context context, final Dialog dialog) {
        if (dialog == null || isFinishing(context)) {
            return;
        }
        dialog.show();
    }

    /**
     * Callers pass a dialog they have just shown: it stays until its buttons close it, and is
     * dismissed here only when the activity it belongs to is finishing.
     */
    public static void dismissDialog(final Context context, final Dialog dialog) {
        if (dialog != null && dialog.isShowing() && isFinishing(context)) {
            dialog.dismiss();
        }
    }

    /** As dismissDialog: a shown dialog is cancelled only when its activity is finishing. */
    public static void cancelDialog(final Context context, final Dialog dialog) {
        if (dialog != null && dialog.isShowing() && isFinishing(context)) {
            dialog.cancel();
        }
    }

    public static void showDialog(FragmentActivity activity, int dialogId, Bundle args) {
        show(activity.getSupportFragmentManager(), tag(activity, dialogId), dialogId, args);
    }

    public static void show(FragmentActivity activity, int dialogId, Bundle args) {
        showDialog(activity, dialogId, args);
    }

    public static void launchDialog(FragmentActivity activity, int dialogId) {
        showDialog(activity, dialogId, null);
    }

    public static void showDialog(Fragment fragment, int dialogId, Bundle args) {
        show(fragment.getChildFragmentManager(), tag(fragment, dialogId), dialogId, args);
    }

    public static void show(Fragment fragment, int dialogId, Bundle args) {
        showDialog(fragment, dialogId, args);
    }

    public static void dismissDialog(FragmentActivity activity, int dialogId) {
        dismiss(activity.getSupportFragmentManager(), tag(activity, dialogId));
    }

    public static void dismiss(FragmentActivity activity, int dialogId) {
        dismissDialog(activity, dialogId);
    }

    public static void dismissDialog(Fragment fragment, int dialogId) {
        dismiss(fragment.getChildFragmentManager(), tag(fragment, dialogId));
    }

    public static void dismiss(Fragment fragment, int dialogId) {
        dismissDialog(fragment, dialogId);
    }

    public static boolean isDialogShowing(FragmentActivity activity, int dialogId) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag(activity, dialogId)) != null;
    }

    public static boolean isShowing(FragmentActivity activity, int dialogId) {
        return isDialogShowing(activity, dialogId);
    }

    public static boolean isDialogShowing(Fragment fragment, int dialogId) {
        return fragment.getChildFragmentManager().findFragmentByTag(tag(fragment, dialogId)) != null;
    }

    public static boolean isShowing(Fragment fragment, int dialogId) {
        return isDialogShowing(fragment, dialogId);
    }

    /** One dialog per id: a request for an id already shown is ignored. */
    private static void show(FragmentManager fm, String tag, int dialogId, Bundle args) {
        if (fm.isStateSaved() || fm.findFragmentByTag(tag) != null) {
            return;
        }
        DialogHelper helper = new DialogHelper();
        Bundle arguments = new Bundle();
        arguments.putInt(ARG_ID, dialogId);
        arguments.putBundle(ARG_ARGS, args);
        helper.setArguments(arguments);
        helper.show(fm, tag);
    }

    private static String tag(Object host, int dialogId) {
        return host.getClass().getSimpleName() + TAG_INFIX + dialogId;
    }

    private static void dismiss(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment instanceof DialogHelper) {
            ((DialogHelper) fragment).dismissAllowingStateLoss();
        }
    }

    private static boolean isFinishing(Context context) {
        return (context instanceof Activity) && ((Activity) context).isFinishing();
    }

    public void setCallbacks(DialogCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        setOnCancelListener(listener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        setOnDismissListener(listener);
    }

    public int getDialogId() {
        return requireArguments().getInt(ARG_ID);
    }

    private Bundle getDialogArgs() {
        return requireArguments().getBundle(ARG_ARGS);
    }

    /** The callbacks set by the host, else the parent fragment or the activity that implements them. */
    private DialogCallbacks getCallbacks() {
        if (callbacks != null) {
            return callbacks;
        }
        if (getParentFragment() instanceof DialogCallbacks) {
            return (DialogCallbacks) getParentFragment();
        }
        if (getActivity() instanceof DialogCallbacks) {
            return (DialogCallbacks) getActivity();
        }
        return null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogCallbacks host = getCallbacks();
        Dialog dialog = (host != null) ? host.createDialog(getDialogId(), getDialogArgs(), this) : null;
        if (dialog == null) {
            // The host has no dialog for this id.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        DialogCallbacks host = getCallbacks();
        if (host != null && getDialog() != null) {
            host.prepareDialog(getDialogId(), getDialog(), getDialogArgs(), this);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
        DialogCallbacks host = getCallbacks();
        if (host != null && getArguments() != null) {
            host.onDialogDismissed(getDialogId(), getDialog(), getDialogArgs(), this);
        }
    }
}
