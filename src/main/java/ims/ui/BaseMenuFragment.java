package ims.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import com.altaria.android.ims.call.CallFragment;

import app.util.DialogHelper;

/**
 * Abstract CallFragment base that makes itself the callback target of every DialogHelper child
 * fragment. It also gives no-op defaults for dialog creation, dialog dismissal and the three
 * MenuProvider callbacks, so subclasses override only what they use.
 */
public abstract class BaseMenuFragment extends CallFragment implements
		DialogHelper.DialogCallbacks, MenuProvider {

	/**
	 * requireView throws IllegalStateException before the view exists. T is inferred at the call
	 * site, so a wrong target type fails with ClassCastException there.
	 */
	public final <T extends View> T findView(int id) {
		return requireView().findViewById(id);
	}

	public boolean isHostFinishing() {
		// requireActivity throws if the fragment is not attached, so call this only while
		// attached.
		Activity activity = requireActivity();
		return activity.isFinishing();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		FragmentManager fm = getChildFragmentManager();
		// Registered on the child manager at attach time, so it sees DialogHelper children
		// attached after this point.
		fm.addFragmentOnAttachListener(new FragmentOnAttachListener() {
			@Override
			public void onAttachFragment(@NonNull FragmentManager fragmentManager,
					@NonNull Fragment childfragment) {
				if (childfragment instanceof DialogHelper) {
					((DialogHelper) childfragment)
							.setCallbacks(BaseMenuFragment.this);
				}
			}
		});
	}

	@Override
	public Dialog onDialogCreate(int dialogId, Bundle args,
			DialogHelper dlgHelper) {
		// Returning null means no dialog for any id unless a subclass overrides this.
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
		// false tells the menu host the item was not handled here.
		return false;
	}

}
