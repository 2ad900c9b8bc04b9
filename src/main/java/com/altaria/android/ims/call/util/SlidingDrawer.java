package com.altaria.android.ims.call.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The in-call keypad drawer. Its handle shows whether the keypad is open: the keypad sets the
 * opened or closed state when the drawer has finished opening or closing.
 */
@SuppressWarnings("deprecation")
public class SlidingDrawer extends android.widget.SlidingDrawer {

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Marks the handle as open. */
	public void setOpenedState() {
		setHandleState(true);
	}

	/** Marks the handle as closed. */
	public void setClosedState() {
		setHandleState(false);
	}

	private void setHandleState(boolean opened) {
		View handle = getHandle();
		if (handle != null) {
			handle.setSelected(opened);
		}
	}
}
