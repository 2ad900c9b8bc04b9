package com.garrebex.voip.android.com050plus.setting;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.garrebex.voip.android.client.SlideEndCallButton;
import com.altaria.android.ims.call.ResourceIds;

import dialer.ActionCallback;
import dialer.CallControl;
import dialer.CallSettingsHelper;

/**
 * Base class for test call activities.
 */
public abstract class BasicTestCallActivity extends BasicOssActivity {
	/**
	 * Attach and initialize endCallButton view.
	 *
	 * @param id resource ID of ViewStub
	 * @param slideLabelId resource ID of the TextView used as slide label
	 * @param hideViewId resource ID of View to hide in slideEndCall mode
	 * @param showViewId resource ID of View to show in slideEndCall mode
	 * @param listener action handler
	 */
	private void inflateEndCallView(int id, int slideLabelId, final int hideViewId,
			final int showViewId, ActionCallback listener) {
		// Read once, so the chosen layout and the later SlideEndCallButton cast always agree.
		boolean isSlideEnd = CallSettingsHelper.isFeatureEnabled(this);
		int endCallLayoutResId = isSlideEnd ? ResourceIds.LayoutIds.slideEndCallLayout() : ResourceIds.LayoutIds.endCallLayout();
		// The stub is removed from the hierarchy on inflate. The lookup at the same ID below finds
		// the inflated root only if that root carries this ID, and the cast requires it to
		// implement CallControl.
		ViewStub stubEndCallButton = (ViewStub)findViewById(id);
		stubEndCallButton.setLayoutResource(endCallLayoutResId);
		stubEndCallButton.inflate();
		View button = findViewById(id);
		CallControl control = (CallControl)button;
		control.setOnEndCallListener(listener);
		if (isSlideEnd) {
			View hideView = findViewById(hideViewId);
			if (hideView != null){
				hideView.setVisibility(View.GONE);
			}
			View showView = findViewById(showViewId);
			if (showView != null){
				showView.setVisibility(View.VISIBLE);
			}
			// Valid only because the slide layout is the one inflated when isSlideEnd is true.
			SlideEndCallButton endCallButton = (SlideEndCallButton)button;
			TextView label = (TextView) findViewById(slideLabelId);
			if (label != null) {
				endCallButton.setTitleView(label);
			}
		}
	}

	/**
	 * Attach and initialize the default endCallButton view.
	 *
	 * @param listener action handler
	 */
	protected void setupDefaultEndCall(ActionCallback listener) {
		inflateEndCallView(ResourceIds.ViewIds.getEndCallStubId(), ResourceIds.ViewIds.getSlideLabelId(),
				ResourceIds.ViewIds.getHideViewId(), ResourceIds.ViewIds.getShowViewId(), listener);
	}

	/**
	 * Attach and initialize the alternative endCallButton view.
	 *
	 * @param listener action handler
	 */
	protected void setupAltEndCall(ActionCallback listener) {
		inflateEndCallView(ResourceIds.ViewIds.getAltEndCallStubId(), ResourceIds.ViewIds.getAltSlideLabelId(),
				ResourceIds.ViewIds.getAltHideViewId(), ResourceIds.ViewIds.getAltShowViewId(), listener);
	}
}
