package com.altaria.android.ims.call.admin;

import com.garrebex.voip.android.com050plus.R;

/**
 * Call preference menu of the settings list: codec, control plane, user plane and sound engine
 * screens, listed as the admin menu lists its screens.
 */
public class CallPreferenceActivity extends Com9901CActivity {

	@Override
	protected Class<?>[] screens() {
		return new Class<?>[] {
			CodecMobilePrefActivity.class,
			CodecWifiPrefActivity.class,
			ControlPlanePrefActivity.class,
			UserPlanePrefActivity.class,
			ESoundPrefActivity.class,
		};
	}

	@Override
	protected int namesId() {
		return R.array.call_preference_items;
	}
}
