package app.call;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.preference.EditTextPreferenceDialogFragmentCompat;

/**
 * The edit dialog of a password preference: the text is entered and shown masked.
 */
public class PasswordDialogFragment extends EditTextPreferenceDialogFragmentCompat {

	public static PasswordDialogFragment newInstance(String key) {
		PasswordDialogFragment fragment = new PasswordDialogFragment();
		Bundle args = new Bundle(1);
		args.putString(ARG_KEY, key);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		EditText editText = view.findViewById(android.R.id.edit);
		if (editText != null) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
}
