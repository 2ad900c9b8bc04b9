package ims.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

import com.altaria.android.ims.call.CallPaneFragment;

import app.util.DialogHelper;

/**
 * Abstract CallPaneFragment base for settings screens. Like BaseMenuFragment, it links
 * DialogHelper children to itself as their callbacks and supplies empty dialog and menu defaults.
 * It adds helpers for finding views, the content resolver and named shared preferences.
 */
public abstract class BaseSettingsFragment extends CallPaneFragment implements
		DialogHelper.DialogCallbacks, MenuProvider {

	public final <T extends View> T findView(int id) {
		return requireView().findViewById(id);
	}
	public ContentResolver getResolver() {
		// getContext() returns null when detached, so unlike getPrefs this has no guarded accessor
		// and must only be called while attached.
		return getContext().getContentResolver();
	}
	public SharedPreferences getPrefs(String name, int mode) {
		// Name and mode go straight to the host activity's getSharedPreferences; requireActivity
		// throws if the fragment is detached.
		return requireActivity().getSharedPreferences(name, mode);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		FragmentManager fm = getChildFragmentManager();
		// Every DialogHelper child attached after this point reports its dialog events to this
		// fragment; other children are ignored.
		fm.addFragmentOnAttachListener(new FragmentOnAttachListener() {
			@Override
			public void onAttachFragment(@NonNull FragmentManager fragmentManager,
										 @NonNull Fragment childFragment) {
				if (childFragment instanceof DialogHelper) {
					((DialogHelper) childFragment)
							.setCallbacks(BaseSettingsFragment.this);
				}
			}
		});
	}

	@Override
	public Dialog onDialogCreate(int dialogId, Bundle args,
			DialogHelper dlgHelper) {
		// No dialog is produced by default; subclasses return one for their own ids.
		return null;
	}

	@Override
	public void onDialogDismissed(int dialogId, Dialog dialog, Bundle args,
			DialogHelper dlgHelper) {
	}


	@Override
	public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) { }
	@Override
	public void onPrepareMenu(@NonNull Menu menu) { }
	@Override
	public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
		// false reports the item as unhandled, so other menu handlers can still act on it.
		return false;
	}

}
