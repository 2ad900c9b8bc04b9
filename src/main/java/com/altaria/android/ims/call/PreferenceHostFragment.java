package com.altaria.android.ims.call;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceFragmentCompat;

/**
 * Shows the preference screen whose XML id BasePreferenceActivity passes as "preference_resource",
 * and tells its host activity when the screen is ready, when the view is inflated and when a
 * preference wants a dialog.
 */
public class PreferenceHostFragment extends PreferenceFragmentCompat {

    private static final String DIALOG_TAG = "PreferenceHostFragment.DIALOG";

    /** Implemented by the activity that hosts the fragment. */
    public interface PreferenceHostListener {
        void onHostReady();

        PreferenceDialogFragmentCompat onCreatePreferenceDialog(Preference preference);

        void onViewInflated(View rootView);
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle savedInstanceState, @Nullable String rootKey) {
        int resId = getArguments() != null ? getArguments().getInt("preference_resource") : 0;
        if (resId != 0) {
            setPreferencesFromResource(resId, rootKey);
        }
        if (getActivity() instanceof PreferenceHostListener) {
            ((PreferenceHostListener) getActivity()).onHostReady();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof PreferenceHostListener) {
            ((PreferenceHostListener) getActivity()).onViewInflated(view);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onDisplayPreferenceDialog(@NonNull Preference preference) {
        PreferenceDialogFragmentCompat dialog = null;
        if (getActivity() instanceof PreferenceHostListener) {
            dialog = ((PreferenceHostListener) getActivity()).onCreatePreferenceDialog(preference);
        }
        if (dialog == null) {
            super.onDisplayPreferenceDialog(preference);
            return;
        }
        if (getParentFragmentManager().findFragmentByTag(DIALOG_TAG) != null) {
            return;
        }
        dialog.setTargetFragment(this, 0);
        ((DialogFragment) dialog).show(getParentFragmentManager(), DIALOG_TAG);
    }
}
