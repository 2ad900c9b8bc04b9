/*
 * Shows a dial-pad dialog whose number field grows with each key press; the delete key removes the
 * last character on a tap and clears the field on a long press. The constructor sets up an
 * untitled black window at the given size, loads the layout, and dims the number panel and the
 * disabled plus button. It then wires the twelve keys from three tables that share the same index.
 * setTextColor and setButtonAlpha each store one value and then apply both stored values to the
 * labels, icons and every key, so a later call keeps the earlier setting.
 */
package app.phone;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;

import ims.settings.SettingsDatabase;

public class DialPadDialog extends Dialog {

	private TextView dialField;
	private TextView callText;
	private ImageView voipIcon;
	private ImageView deleteIcon;
	private ImageButton plusButton;
	private ImageView backgroundView;
	private View numberPanel;

	private int width;
	private int height;
	private int textColor;
	private int buttonAlpha;

	/**
	 * Indexed in step with BUTTON_IDS and LETTER_LABELS; only element 0 of each entry becomes a
	 * key's main text, so the "+" in entry 10 is not read here.
	 */
	private static final String[][] NUMBER_KEYS = { { "1" }, { "2" }, { "3" },
			{ "4" }, { "5" }, { "6" }, { "7" }, { "8" }, { "9" }, { "*" },
			{ "0", "+" }, { "#" } };

	private static final int[] BUTTON_IDS = { R.id.sp21_btn_num_1,
			R.id.sp21_btn_num_2, R.id.sp21_btn_num_3, R.id.sp21_btn_num_4,
			R.id.sp21_btn_num_5, R.id.sp21_btn_num_6, R.id.sp21_btn_num_7,
			R.id.sp21_btn_num_8, R.id.sp21_btn_num_9, R.id.sp21_btn_num_star,
			R.id.sp21_btn_num_0, R.id.sp21_btn_num_pound };

	/**
	 * Sub-labels for each key: empty for 1, * and #, and "+" under the 0 key.
	 */
	private static final String[] LETTER_LABELS = { "", "ABC", "DEF", "GHI",
			"JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", "" };

	public DialPadDialog(Context context, int width, int height) {
		super(context);

		this.width = width;
		this.height = height;

		// requestFeature must come before setContentView, because Android rejects it once content
		// has been added.
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.getWindow()
				.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
		this.setContentView(R.layout.act_sp21_skin);
		this.getWindow().setLayout(width, height);

		backgroundView = (ImageView) findViewById(R.id.sp21_background);
		backgroundView.setBackgroundColor(Color.GRAY);
		
		// 数字キーパネルの背景を半透明にする
		numberPanel = findViewById(R.id.sp21_linear_number);
		// 128 out of 255 is about half opacity.
		numberPanel.getBackground().setAlpha( 128 );	
		numberPanel.setTag(false);
		
		// plusボタンを半透明にして無効化
		plusButton = (ImageButton)findViewById(R.id.sp21_btn_plus);
		// The image alpha and the background alpha are set separately, so both the icon and its
		// backdrop are dimmed.
		dimButton(plusButton);
		plusButton.getBackground().setAlpha( 128 );		
		plusButton.setEnabled(false);
		
		callText = (TextView) findViewById(R.id.sp21_text_call);
		voipIcon = (ImageView) findViewById(R.id.sp21_icon_voip);
		deleteIcon = (ImageView) findViewById(R.id.sp21_icon_delete);

		// 「電話」ボタン 初期状態
		SkinButton telButton = (SkinButton) findViewById(R.id.sp21_btn_tel);
		telButton.setText(getContext().getString(R.string.sp21_tel));
		// The tel button uses a fixed 16 dp, while the digit keys take their sizes from settings
		// defaults.
		int defSize = 16;
		telButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, defSize);
		dialField = (TextView) findViewById(R.id.sp21_dial_field);

		// 「削除」ボタン
		SkinButton deleteButton = (SkinButton) findViewById(R.id.sp21_btn_delete);

		
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String current = dialField.getText().toString();
				// Empty text is left as it is, so the length never goes below zero; for example,
				// "0901" becomes "090".
				if (!TextUtils.isEmpty(current)) {
					StringBuilder sb = new StringBuilder(current);
					sb.setLength(sb.length() - 1);
					dialField.setText(sb.toString());
				}
			}
		});

		
		deleteButton
				.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						dialField.setText("");
						// Returning true consumes the long press, so the normal click, which would
						// remove one more character, does not fire as well.
						return true;
					}
				});

		// Index i links each button ID to the same slot in NUMBER_KEYS and LETTER_LABELS.
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			setupDigitButton(BUTTON_IDS[i], i);
		}
	}

	private void setupDigitButton(int resId, final int index) {
		// The six style values are decoded from string resources and parsed again for each key; a
		// value that does not parse throws NumberFormatException during construction.
		float mainFontSize = Float.valueOf(SettingsDatabase.decodeValue(getContext().getString(
				R.string.defval_skin_number_font_size)));
		float subFontSize = Float.valueOf(SettingsDatabase.decodeValue(getContext().getString(
				R.string.defval_skin_alphabet_font_size)));
		int shadowColor = Integer.valueOf(SettingsDatabase.decodeValue(getContext().getString(
				R.string.defval_skin_shadow_color)));
		float shadowX = Float.valueOf(SettingsDatabase.decodeValue(getContext().getString(
				R.string.defval_skin_shadow_x)));
		float shadowY = Float.valueOf(SettingsDatabase.decodeValue(getContext().getString(
				R.string.defval_skin_shadow_y)));
		float shadowRadius = Float.valueOf(SettingsDatabase.decodeValue(getContext().getString(
				R.string.defval_skin_shadow_radius)));

		SkinButton btn = (SkinButton) findViewById(resId);
		btn.setMainText(NUMBER_KEYS[index][0]);
		btn.setSubText(LETTER_LABELS[index]);
		btn.setTextSizeAndRatio(TypedValue.COMPLEX_UNIT_DIP, mainFontSize,
				subFontSize);
		btn.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);

		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The digit is read back from the pressed key's own main text; for example, "03"
				// followed by a press on 5 gives "035".
				String digit = ((SkinButton) v).getMainText().toString();
				String current = dialField.getText().toString();
				String newText = TextUtils.isEmpty(current) ? digit : current
						+ digit;
				dialField.setText(newText);
			}
		});
	}

	private void applyButtonStyle(SkinButton btn) {
		btn.setTextColor(textColor);
		btn.setAlpha(buttonAlpha);
	}

	/**
	 * If setTextColor runs before any setButtonAlpha call, buttonAlpha is still its default of 0
	 * and is applied as that.
	 */
	private void applyColors() {
		callText.setTextColor(textColor);
		// MULTIPLY tints each icon by multiplying its pixels with textColor.
		voipIcon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
		deleteIcon.setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
		for (int resId : BUTTON_IDS) {
			applyButtonStyle((SkinButton) findViewById(resId));
		}
		applyButtonStyle((SkinButton) findViewById(R.id.sp21_btn_tel));
		applyButtonStyle((SkinButton) findViewById(R.id.sp21_btn_call));
		applyButtonStyle((SkinButton) findViewById(R.id.sp21_btn_delete));
	}

	public void setBackgroundImage(Bitmap bitmap) {
		// The bitmap is drawn as the image over the gray background color set in the constructor.
		backgroundView.setImageBitmap(bitmap);
	}

	public void setTextColor(int color) {
		textColor = color;
		applyColors();
	}

	public void setButtonAlpha(int alpha) {
		buttonAlpha = alpha;
		applyColors();
	}
	
	private void dimButton(ImageButton btn)
	{
		btn.setImageAlpha(128);
	}

}
