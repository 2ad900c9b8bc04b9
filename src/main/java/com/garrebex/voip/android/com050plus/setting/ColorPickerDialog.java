/*
 * Dialog for picking an RGB colour with an HSVColorPicker, a hex text field and a SkinButton
 * preview that shows the colour as its text colour. Picker changes arrive through onColorChanged,
 * and typed hex arrives through onEditorAction and then setColor2; both store the colour and
 * refresh the preview and the field. Only the OK button reports the stored colour to the
 * OnColorSelectedListener, and Cancel discards it.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;

public class ColorPickerDialog extends Dialog implements HSVColorPicker.ColorChangeListener, OnEditorActionListener {
	public static interface OnColorSelectedListener {
		public void onColorSelected(int c);
	}

	/**
	 * Last colour set by the picker, the text field or setColor2; this is the value OK reports.
	 */
	private int color;
	private OnColorSelectedListener scl;
	private HSVColorPicker colorPicker;
	private SkinButton skinButton;
	private EditText editText;

	public ColorPickerDialog(Context context) {
		super(context);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.com0609_color_picker_dialog);
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

		skinButton = (SkinButton) findViewById(R.id.com0609_btn_skin);
		skinButton.setMainText("2");
		skinButton.setSubText("ABC");
		editText = (EditText) findViewById(R.id.com0609_edit_color);
		editText.setOnEditorActionListener(this);
		colorPicker = (HSVColorPicker) findViewById(R.id.com0609_color_picker);
		colorPicker.setOnColorChangeListener(this);
		findViewById(R.id.com0609_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (scl != null) {
					scl.onColorSelected(color);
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

	/**
	 * Formats only the red, green and blue channels as six lowercase hex digits and drops alpha;
	 * for example, Color.rgb(255, 128, 0) gives "ff8000".
	 */
	public static String toHexString(int color) {
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		return String.format("%02x%02x%02x", r, g, b);
	}

	@Override
	public void onColorChanged(HSVColorPicker cp, int c) {
		color = c;
		skinButton.setTextColor(color);
		editText.setText(toHexString(color));
	}

	/**
	 * Changes only the preview's opacity and leaves the stored colour as it is.
	 */
	public void setAlpha(int a) {
		skinButton.setAlpha(a);
	}

	/**
	 * Unlike onColorChanged, which is the picker reporting its own change, this also moves the
	 * picker to the new colour.
	 */
	public void setColor2(int c) {
		color = c;
		colorPicker.setColor(c);
		skinButton.setTextColor(color);
		editText.setText(toHexString(c));
	}

	public void setOnColorSelectedListener(OnColorSelectedListener l) {
		scl = l;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
			if (v.getId() == R.id.com0609_edit_color) {
				int c;

				try {
					// The field holds hex without '#', so one is prefixed here. parseColor accepts
					// 6 or 8 hex digits, such as "ff8000" or "80ff8000". It throws
					// IllegalArgumentException for anything else, and the current colour is then
					// kept.
					c = Color.parseColor("#" + v.getText().toString());
				} catch (IllegalArgumentException e) {
					c = color;
				}
				setColor2(c);
			}
		}

		// Returning false leaves the action unconsumed, so default handling still runs.
		return false;
	}
}
