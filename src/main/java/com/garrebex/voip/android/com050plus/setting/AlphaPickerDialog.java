/*
 * Dialog for picking an opacity value from 0 to 100, kept in step across a text field, a seek bar
 * and a SkinButton preview. setAlphaValue is the one place that assigns the value: it clamps the
 * value and pushes it to all three views. Both Done/Enter in the field and a drag on the bar go
 * through setAlphaValue. The chosen value reaches the registered OnAlphaChangedListener only when
 * OK is pressed, and Cancel just dismisses.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;

public class AlphaPickerDialog extends Dialog implements OnEditorActionListener, OnSeekBarChangeListener {
	public static interface OnAlphaChangedListener {
		public void onAlphaChanged(int a);
	}

	/**
	 * Current value, kept within 0 to 100 because only setAlphaValue assigns it.
	 */
	private int alpha;
	private OnAlphaChangedListener sl;
	private SkinButton skinButton;
	private EditText editText;
	private SeekBar seekBar;

	public AlphaPickerDialog(Context context) {
		super(context);

		// The no-title feature has to be requested before setContentView, because the window
		// rejects feature requests once content is added.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.com0609_alpha_picker_dialog);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		skinButton = (SkinButton) findViewById(R.id.com0609_btn_skin);
		skinButton.setMainText("2");
		skinButton.setSubText("ABC");
		editText = (EditText) findViewById(R.id.com0609_edit_alpha);
		editText.setOnEditorActionListener(this);
		seekBar = (SeekBar) findViewById(R.id.com0609_seek_alpha);
		seekBar.setOnSeekBarChangeListener(this);
		findViewById(R.id.com0609_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, OK closes the dialog without reporting anything.
				if (sl != null) {
					sl.onAlphaChanged(alpha);
				}
				dismiss();
			}
		});
		findViewById(R.id.com0609_btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setAlphaValue(int a) {
		// Clamps out-of-range input: 150 becomes 100, and -5 becomes 0.
		alpha = Math.max(0, Math.min(100, a));
		skinButton.setAlpha(alpha);
		editText.setText(String.valueOf(alpha));
		seekBar.setProgress(a);
	}

	public void setTextColor(int color) {
		skinButton.setTextColor(color);
	}

	public void setOnAlphaChangedListener(OnAlphaChangedListener l) {
		sl = l;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			if (v.getId() == R.id.com0609_edit_alpha) {
				int a;

				try {
					// Text such as "12a" throws NumberFormatException and falls back to the
					// current value, which re-applies it and rewrites the field's text.
					a = Integer.valueOf(v.getText().toString());
				} catch (NumberFormatException e) {
					// 数値として読めない入力は現在値のまま
					a = alpha;
				}
				setAlphaValue(a);
			}
		}

		// Returning false leaves the action unconsumed, so the editor's default handling still
		// runs.
		return false;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// setAlphaValue calls seekBar.setProgress, which fires this callback again with fromUser
		// false; this check stops that from looping back.
		if (fromUser) {
			setAlphaValue(progress);
		}
	}

	@Override public void onStartTrackingTouch(SeekBar seekBar) {}
	@Override public void onStopTrackingTouch(SeekBar seekBar) {}
}
