/*
 * Builds a skinned dial pad: it inflates the layout, styles the twelve key buttons from stored
 * font and shadow values, and gives its views to BaseDialerFragment through the overridden
 * getters. A skin-changed flag held by OssUtil links the lifecycle methods: onCreateView sets it,
 * and onResume applies the skin colour, alpha and background image only while it is set, then
 * clears it. onViewCreated must finish filling keyButtons before getDialKeyView or applySkinColors
 * can reach the keys. updateButtons enables the plus, TEL and call buttons from the number held in
 * the dial field's tag.
 */
package app.dialpad.skin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.fragment.SkinButton;
import com.altaria.android.ims.call.ResourceIds;

import app.call.SipUriParser;
import app.dialer.BaseDialerFragment;
import ims.settings.SettingsDatabase;
import oss.OssUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinDialFragment extends BaseDialerFragment {
	private TextView dialField;
	private ImageButton plusButton;
	private TextView contactNameView;
	private SkinButton telButton;
	private SkinButton callButton;
	private TextView callText;
	private ImageView voipIcon;
	private SkinButton deleteButton;
	private ImageView deleteIcon;
	private ImageView backgroundView;

	/**
	 * Filled in keyButtonIds order by onViewCreated, so index i is the button for DIAL_KEYS[i];
	 * getDialKeyView depends on this order.
	 */
	private List<SkinButton> keyButtons = new ArrayList<SkinButton>(12);

	/**
	 * Sub-labels per key in keyButtonIds order; index 10 is the 0 key, so "+" appears under 0, and
	 * the star key (index 9) takes a string resource instead.
	 */
	private final static String[] keyLetters = new String[] { "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", "" };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Setting the flag on each new view makes the next onResume repaint the skin onto these
		// freshly inflated views.
		OssUtil.setSkinBackgroundChanged(getActivity(), true);
		return inflater.inflate(R.layout.act_sp21_skin, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// ---スキン設定値読み込み
		float num = Float.valueOf(SettingsDatabase.decodeValue(getString(R.string.defval_skin_number_font_size)));
		// Each value is a default string resource passed through SettingsDatabase.decodeValue; a
		// result that is not numeric makes valueOf throw NumberFormatException here.
		float alphabet = Float.valueOf(SettingsDatabase.decodeValue(getString(R.string.defval_skin_alphabet_font_size)));
		int shadowColor = Integer.valueOf(SettingsDatabase.decodeValue(getString(R.string.defval_skin_shadow_color)));
		float shadowX = Float.valueOf(SettingsDatabase.decodeValue(getString(R.string.defval_skin_shadow_x)));
		float shadowY = Float.valueOf(SettingsDatabase.decodeValue(getString(R.string.defval_skin_shadow_y)));
		float shadowRadius = Float.valueOf(SettingsDatabase.decodeValue(getString(R.string.defval_skin_shadow_radius)));

		// ---初期背景色
		backgroundView = view.findViewById(R.id.sp21_background);
		// Stays gray until applyBackground sets an image over it on resume.
		backgroundView.setBackgroundColor(Color.GRAY);

		// ---ダイアル番号
		dialField = view.findViewById(R.id.sp21_dial_field);

		// ---発信先表示
		contactNameView = view.findViewById(R.id.sp21_contactname);

		// ---＋
		plusButton = view.findViewById(R.id.sp21_btn_plus);
		dimButton(plusButton);
		// Both the image and the background are set to 128 of 255, so the plus button shows at
		// about half opacity.
		plusButton.getBackground().setAlpha(128);

		// ---TEL
		telButton = view.findViewById(R.id.sp21_btn_tel);
		telButton.setText(getString(R.string.sp21_tel));
		telButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

		// ---発信ボタン
		callButton = view.findViewById(R.id.sp21_btn_call);
		callText = view.findViewById(R.id.sp21_text_call);
		voipIcon = view.findViewById(R.id.sp21_icon_voip);

		// ---Delete
		deleteButton = view.findViewById(R.id.sp21_btn_delete);
		deleteIcon = view.findViewById(R.id.sp21_icon_delete);

		// ---ダイアルキー設定
		// The same i indexes keyButtonIds, DIAL_KEYS and keyLetters, so all three must
		// list the keys in the same order.
		for (int i = 0; i < keyButtonIds.length; i++) {
			SkinButton skinButton = view.findViewById(keyButtonIds[i]);
			skinButton.setMainText(String.valueOf(DIAL_KEYS[i][0]));
			skinButton.setSubText((DIAL_KEYS[i][0] == '*') ? getString(ResourceIds.StringIds.getStarKeySubTextId()) : keyLetters[i]);
			skinButton.setTextSizeAndRatio(TypedValue.COMPLEX_UNIT_DIP, num, alphabet);
			skinButton.setShadowLayer(shadowRadius, shadowX, shadowY, shadowColor);
			// Added after styling, so keyButtons grows in the same order as keyButtonIds.
			keyButtons.add(skinButton);

		}
		// ---ダイアルキーの高さを揃える
		// The heights are known only after the first layout pass, so they are read then.
		view.post(new Runnable() {
			public void run() {
				int maxHeight = 0;
				for (SkinButton skinButton : keyButtons) {
					if (skinButton.getHeight() > maxHeight) {
						maxHeight = skinButton.getHeight();
					}
				}
				// With no buttons, or none laid out yet, maxHeight stays 0 and every key gets that
				// height.
				setKeyHeights(maxHeight);
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		// Drops the image so the decoded background bitmap is no longer held by this view.
		backgroundView.setImageDrawable(null);
		clearBackground();
		// Needed because onViewCreated appends twelve buttons again for the next view; without
		// this the list would keep the old buttons at indexes 0 to 11.
		keyButtons.clear();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Runs once per view creation, on the first resume after it; later resumes skip the
		// repaint.
		if (OssUtil.isSkinBackgroundChanged(getActivity())) {
			// 背景画像がセットされたときのみ実行
			applySkinColors();
			OssUtil.setSkinBackgroundChanged(getActivity(), false); // 背景セット済み
		}
	}

	/**
	 * スキンで設定した色を適用する
	 */
	private void applySkinColors() {

		int color = OssUtil.getSkinColor(getActivity());
		int alpha = OssUtil.getSkinAlpha(getActivity());

		for (SkinButton sb : keyButtons) {
			sb.setTextColor(color);
			sb.setAlpha(alpha);
		}
		telButton.setTextColor(color);
		telButton.setAlpha(alpha);
		callButton.setAlpha(alpha);
		callText.setTextColor(color);
		voipIcon.setColorFilter(color, Mode.MULTIPLY);
		deleteButton.setAlpha(alpha);
		deleteIcon.setColorFilter(color, Mode.MULTIPLY);

		applyBackground();
	}

	/**
	 * 背景画像を適用する
	 */
	private void applyBackground() {
		File file = null;
		// Background type 1 picks the short image; any other value picks the long one.
		if (OssUtil.getSkinBackgroundType(getActivity()) != 1) {
			file = new File(getActivity().getFilesDir(), "backgournd_long.jpg");
		} else {
			file = new File(getActivity().getFilesDir(), "background_short.jpg");
		}

		Bitmap bitmap = loadBackground(file);
		backgroundView.setImageBitmap(bitmap);
	}

	/**
	 * 背景画像をロードする
	 */
	private Bitmap loadBackground(File file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Keeps the bitmap at the file's pixel size instead of scaling it for screen density.
		// decodeFile returns null when the file is absent or unreadable, which leaves the image
		// view empty.
		opts.inScaled = false;
		return BitmapFactory.decodeFile(file.getPath(), opts);
	}

	/**
	 * 背景を消す
	 */
	private void clearBackground() {
		backgroundView.setBackground(null);
	}

	/**
	 * 指定されたボタンを暗く表示する
	 *
	 * @param button 設定するボタン
	 */
	private void dimButton(ImageButton button) {
		button.setImageAlpha(128);
	}

	/**
	 * ダイアルキーの高さを揃える
	 *
	 * @param maxHeight 高さ
	 */
	private void setKeyHeights(int maxHeight) {
		// Looks each key up again by id on the current view rather than using keyButtons; both
		// refer to the same twelve buttons.
		for (int i = 0; i < keyButtonIds.length; i++) {
			SkinButton sb = getView().findViewById(keyButtonIds[i]);
			sb.setHeight(maxHeight);
		}
	}

	private final static int[] keyButtonIds = new int[] {
			R.id.sp21_btn_num_1, R.id.sp21_btn_num_2, R.id.sp21_btn_num_3,
			R.id.sp21_btn_num_4, R.id.sp21_btn_num_5, R.id.sp21_btn_num_6,
			R.id.sp21_btn_num_7, R.id.sp21_btn_num_8, R.id.sp21_btn_num_9,
			R.id.sp21_btn_num_star, R.id.sp21_btn_num_0, R.id.sp21_btn_num_pound,
	};

	@Override
	protected TextView getNumberField() {
		return dialField;
	}

	@Override
	protected View getBackgroundView() {
		return getView().findViewById(R.id.sp21_linear_number);
	}

	@Override
	protected TextView getNameField() {
		return contactNameView;
	}

	@Override
	protected View getDialKeyView(char keyChar) {
		// Maps a key character to its keyButtons index, matching keyButtonIds order: '1' gives 0,
		// '9' gives 8, '*' gives 9, '0' gives 10 and '#' gives 11. Any other character returns
		// null.
		int buttonIndex = 0;
		switch (keyChar) {
		case '1': {
			break;
		}
		case '2': {
			buttonIndex += 1;
			break;
		}
		case '3': {
			buttonIndex += 2;
			break;
		}
		case '4': {
			buttonIndex += 3;
			break;
		}
		case '5': {
			buttonIndex += 4;
			break;
		}
		case '6': {
			buttonIndex += 5;
			break;
		}
		case '7': {
			buttonIndex += 6;
			break;
		}
		case '8': {
			buttonIndex += 7;
			break;
		}
		case '9': {
			buttonIndex += 8;
			break;
		}
		case '*': {
			buttonIndex += 9;
			break;
		}
		case '0': {
			buttonIndex += 10;
			break;
		}
		case '#': {
			buttonIndex += 11;
			break;
		}
		default: {
			return null;
		}
		}
		return keyButtons.get(buttonIndex);
	}

	@Override
	protected View getCallButton() {
		return telButton;
	}

	@Override
	protected View getAddContactView() {
		return plusButton;
	}

	@Override
	protected TextView getToggleButton() {
		return callText;
	}

	@Override
	protected View getVoipView() {
		return callButton;
	}

	@Override
	protected View getDeleteButton() {
		return deleteButton;
	}

	@Override
	protected String extractNumber(String raw) {
		return SipUriParser.extractNumber(raw);
	}

	@Override
	public void updateButtons() {
		// The number comes from the field's tag, not its visible text, so an empty or null tag
		// counts as no number.
		String number = (String) dialField.getTag();

		if (TextUtils.isEmpty(number)) {
			plusButton.setEnabled(false);
		} else {
			plusButton.setEnabled(true);
		}

		// TEL is enabled only when calls can start, a number exists and isMicAllowed() is false.
		if (getCallHelper().canStartCall(getActivity()) && !TextUtils.isEmpty(number) && !isMicAllowed()) {
			telButton.setEnabled(true);
		} else {
			telButton.setEnabled(false);
		}

		// Because && binds tighter than ||, the call button is off when the number is empty, or
		// when the helper reports locked, dialing is not allowed and the number is not an
		// emergency number. For example, a locked state with an emergency number still enables it.
		if (TextUtils.isEmpty(number) || getCallHelper().isLocked(getActivity()) && !isDialAllowed() && !getCallHelper().isEmergencyNumber(number)) {
			callButton.setEnabled(false);
		} else {
			callButton.setEnabled(true);
		}
	}
}
