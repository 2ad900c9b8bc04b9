/*
 * Shows details of one call-log item, switching to system call-log types when the intent marks it
 * as a device entry. For such entries the item id and the call-type icons come from the
 * CallLog.Calls type constants instead of the base logic. The screen closes during onCreate if the
 * device log is requested without both call-log permissions granted.
 */
package com.garrebex.voip.android.client;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;
import com.altaria.android.ims.call.client.CallLogItemActivity;

import app.util.Logger;

import carrier.AppPermissions;

public class CommonCallLogItemActivity extends CallLogItemActivity {
	private static final String TAG = "CommonCallLogItemActivity";

	private boolean deviceCallLog;

	/**
	 * Confirm CallLog permission.
	 *
	 * @return True if permission granted.
	 */
	private boolean hasCallLogPermissions() {
		String[] permissions = AppPermissions.callLogPermissions;
		boolean permissionGranted = ContextCompat
				.checkSelfPermission(this, permissions[0])
				== PackageManager.PERMISSION_GRANTED
				&& ContextCompat
				.checkSelfPermission(this, permissions[1])
				== PackageManager.PERMISSION_GRANTED;
		Logger.info(TAG, "hasPermissionReadCallLogs: granted=[" + permissionGranted + "]");
		return permissionGranted;
	}

	@Override
	protected long getItemId() {
		// A device entry yields its id only for incoming, outgoing or missed types; any other type
		// gives 0.
		if (!deviceCallLog) {
			return super.getItemId();
		}

		switch (callItem.getType()) {
			case CallLog.Calls.INCOMING_TYPE:
			case CallLog.Calls.OUTGOING_TYPE:
			case CallLog.Calls.MISSED_TYPE:
				return callItem.getId();
		}
		return 0;
	}

	@Override
	protected void updateTypeIcons() {
		if (!deviceCallLog) {
			super.updateTypeIcons();
			return;
		}

		ImageView iconView = findViewById(ViewIds.callTypeIcon());
		ImageView typeView = findViewById(ViewIds.callTypeBadge());
		LinearLayout detailLayout = findViewById(ViewIds.callTypeLayout());
		int iconId;

		switch (callItem.getType()) {
			case CallLog.Calls.INCOMING_TYPE:
				iconId = DrawableIds.callTypeIconDefault();
				break;

			case CallLog.Calls.OUTGOING_TYPE:
				iconId = DrawableIds.callTypeIconOutgoing();
				break;

			// A missed call shows the blocked icon, hides the badge and hidden-icon view, and
			// returns early so the shared badge below is not applied.
			case CallLog.Calls.MISSED_TYPE:
				iconView.setImageResource(DrawableIds.callTypeIconBlocked());
				typeView.setVisibility(View.INVISIBLE);
				detailLayout.setVisibility(View.VISIBLE);
				findViewById(ViewIds.iconHiddenId()).setVisibility(View.INVISIBLE);
				return;

			default:
				iconId = DrawableIds.callTypeIconDefault();
		}

		iconView.setImageResource(iconId);
		typeView.setImageResource(DrawableIds.callTypeBadge());
		detailLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		deviceCallLog = getIntent().getBooleanExtra("extra_device_call_log", false);

		// finish() only schedules the close, so super.onCreate still runs as the activity
		// lifecycle requires.
		if (deviceCallLog && !hasCallLogPermissions()) {
			/* Call-log permission is denied. Close the call-log item screen. */
			finish();
		}

		super.onCreate(savedInstanceState);
	}
}
