/*
 * A clickable, centred TextView that shows a main text and, on a second line, a sub text at a
 * smaller relative size. Every setter rebuilds the whole spannable from mainText, subText,
 * textSize and sizeRatio.
 */
package com.garrebex.voip.android.com050plus.client.fragment;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class SkinButton extends TextView {
	private RelativeSizeSpan sizeSpan;
	private SpannableStringBuilder spanBuilder = new SpannableStringBuilder();
	private float sizeRatio;
	private float textSize;
	private CharSequence mainText;
	private CharSequence subText;

	public SkinButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.buttonStyle);
	}

	public SkinButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setClickable(true);
		setFocusable(true);
		setGravity(Gravity.CENTER);
		setIncludeFontPadding(false);

		textSize = getTextSize();
		// By default the sub text is half the main size; getTextSize returns pixels.
		sizeRatio = textSize/2;
	}

	private void updateSpannedText() {
		// The proportion is sizeRatio divided by textSize, so sizeRatio works as the sub text's
		// size in the same unit; for example, 20 and 10 give 0.5.
		sizeSpan = new RelativeSizeSpan(sizeRatio/textSize);
		spanBuilder.clear();
		spanBuilder.clearSpans();

		int spanStart = 0;
		int spanEnd = 0;
		if (mainText != null) {
			spanBuilder.append(mainText);
			spanEnd = mainText.length();
		}

		// Add line break
		spanBuilder.append("\n");
		// The span starts after the newline, so only the sub text is scaled.
		spanStart = spanEnd + 1;

		// Add sub text. Can't be empty.
		spanBuilder.append(!TextUtils.isEmpty(subText) ? subText : " ");

		// Set size span
		spanBuilder.setSpan(sizeSpan, spanStart, spanBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		setText(spanBuilder);
	}

	/**
	 * textSize stores the caller's value in the caller's unit, not pixels, so ratio must use that
	 * same unit.
	 */
	public void setTextSizeAndRatio(int unit, float size, float ratio) {
		setTextSize(unit, size);
		textSize = size;
		sizeRatio = ratio;
		updateSpannedText();
	}

	public CharSequence getMainText() {
		return mainText;
	}

	public CharSequence getSubText() {
		return subText;
	}

	/**
	 * alpha is a transparency percentage clamped to 0–100 and applied only to the background. 0
	 * gives 255 (opaque), 100 gives 0, and 40 gives 255 − 102 = 153.
	 */
	public void setAlpha(int alpha) {
		alpha = Math.min(100, Math.max(0, alpha));
		getBackground().setAlpha(255 - (int)(255 * (float)alpha / 100));
		invalidate();
	}

	public void setMainText(CharSequence text) {
		mainText = text;
		updateSpannedText();
	}

	public void setSubText(CharSequence text) {
		subText = text;
		updateSpannedText();
	}
}
