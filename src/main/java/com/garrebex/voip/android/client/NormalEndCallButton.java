/*
 * Provides an image-button call control whose clicks, including the one simulated when a call
 * ends, also fire the registered end-call callback.
 */
package com.garrebex.voip.android.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import dialer.ActionCallback;
import dialer.CallControl;

public class NormalEndCallButton extends ImageButton implements CallControl {
	private ActionCallback endCallListener;

	public NormalEndCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NormalEndCallButton(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	@Override
	public void onCallEnded() {
		// A simulated click runs the normal click listener and also notifies the end-call
		// callback.
		performClick();
	}

	@Override
	public boolean performClick() {
		boolean ret = super.performClick();

		if (endCallListener != null) {
			// The callback runs after the base click handling, whatever it returns.
			endCallListener.onAction();
		}

		return ret;
	}

	@Override
	public void setOnEndCallListener(ActionCallback listener) {
		endCallListener = listener;
	}
}
