/*
 * Provides a slide-to-end-call control built on SeekBar. A gesture must start on the thumb, and
 * dragging hides a title label. Releasing past 95 completes the slide and fires the end-call
 * callback; otherwise the bar snaps back to 0 and the title is shown again.
 */
package com.garrebex.voip.android.client;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import dialer.ActionCallback;
import dialer.CallControl;

public class SlideEndCallButton extends SeekBar implements CallControl {
	private CharSequence titleText;
	/**
	 * Label whose text is saved by setTitleView, cleared while dragging and put back after an
	 * unfinished slide.
	 */
	private TextView titleView;
	private Drawable thumb;
	private ActionCallback endCallListener;
	private boolean titleShown;

	public SlideEndCallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideEndCallButton(Context context, AttributeSet attrs,
			int defaultStyle) {
		super(context, attrs, defaultStyle);
	}

	private void hideTitle() {
		if (titleShown) {
			// Text is cleared only when the title is currently shown.
			titleView.setText(null);
		}
		titleShown = false;
	}

	private void notifyEndCall() {
		if (endCallListener != null) {
			endCallListener.onAction();
		}
	}

	private void showTitle() {
		titleView.setText(titleText);
		titleShown = true;
	}

	@Override
	public void onCallEnded() {
		setProgress(100);
		notifyEndCall();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning false on a touch that starts off the thumb means the view receives no
			// further events of that gesture.
			if (thumb.getBounds()
					.contains((int) event.getX(), (int) event.getY()) == false) {
				return false;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Release at progress 96 snaps to 100 and ends the call; release at 95 returns to 0
			// and shows the title. The base class never sees this event.
			if (getProgress() > 95) {
				setProgress(100);
				notifyEndCall();
			} else {
				setProgress(0);
				showTitle();
			}
			return true;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			hideTitle();
		}

		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void setOnEndCallListener(ActionCallback listener) {
		endCallListener = listener;
	}

	@Override
	public void setThumb(Drawable thumb) {
		super.setThumb(thumb);
		// The drawable is kept so onTouchEvent can test touches against its bounds.
		this.thumb = thumb;
		setThumbOffset(0);
	}

	public void setTitleView(TextView view) {
		titleView = view;
		// The label's current text is captured once and reused by showTitle.
		titleText = view.getText();
		titleShown = true;
	}
}
