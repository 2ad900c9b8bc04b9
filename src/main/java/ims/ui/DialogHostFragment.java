package ims.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import app.util.DialogHelper;

/**
 * Plain Fragment that only makes itself the callback target of DialogHelper children. It creates
 * no dialog and ignores dismissals, so subclasses override these two callbacks.
 */
public class DialogHostFragment extends Fragment implements
		DialogHelper.DialogCallbacks {

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		FragmentManager fm = getChildFragmentManager();
		fm.addFragmentOnAttachListener(new FragmentOnAttachListener() {
			@Override
			public void onAttachFragment(@NonNull FragmentManager fragmentManager,
										 @NonNull Fragment	childfragment) {
				if (childfragment instanceof DialogHelper) {
					((DialogHelper) childfragment).setCallbacks(DialogHostFragment.this);
				}
			}
		});
	}

	@Override
	public Dialog onDialogCreate(int dialogId, Bundle args,	DialogHelper dlgHelper) {
		return null;
	}

	@Override
	public void onDialogDismissed(int dialogId, Dialog dialog, Bundle args,	DialogHelper dlgHelper) {
	}

}
