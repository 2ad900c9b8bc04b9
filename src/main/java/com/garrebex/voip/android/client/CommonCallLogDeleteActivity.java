/*
 * Runs the screen for deleting entries from a merged call-log list that mixes rows from the app's
 * own provider with rows from the system call log. Check states live in two maps keyed by call id:
 * the inherited checkedItems holds app rows and deviceCheckMap holds device rows. The
 * fromDeviceLog flag on each row's cache entry picks the map for binding and clicks. Deletion
 * issues one query per non-empty map against the matching provider. Call-log permission is
 * checked, and requested if needed, before the base onCreate runs, and rechecked without a prompt
 * on each resume.
 */
package com.garrebex.voip.android.client;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.altaria.android.ims.call.ResourceIds.ViewIds;
import com.altaria.android.ims.call.client.CallLogBase;
import com.altaria.android.ims.call.client.CallLogDeleteActivity;
import com.altaria.android.ims.call.provider.AppContract;

import app.util.Logger;

import carrier.AppPermissions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CommonCallLogDeleteActivity extends com.altaria.android.ims.call.client.CallLogDeleteActivity {
	private static final String TAG = "CommonCallLogDeleteActivity";

	private static final int REQUEST_CODE_PERMISSION = 2001;

	/**
	 * Check state of device-log rows, keyed by call id, kept apart from checkedItems so each set
	 * can be deleted from its own provider; it is saved and restored under its own bundle key.
	 */
	protected final Map<Long, Boolean> deviceCheckMap = new HashMap<Long, Boolean>();

	/**
	 * Lock and flag together stop a second permission request from starting while one is pending;
	 * onRequestPermissionsResult always clears the flag.
	 */
	private Object permissionLock = new Object();
	private boolean permissionRequesting = false;
	protected boolean permissionGranted;

	@Override
	protected com.altaria.android.ims.call.client.CallLogBase createAdapter(Context context,
			int checkboxId, int noLayoutId) {
		// The adapter must be a MergedCallLogLoader, because setupAdapter, resetCheckedItems and
		// onListItemClick all cast to it or its entries.
		return new MergedCallLogLoader(context, checkboxId, noLayoutId);
	}

	@Override
	protected void setupAdapter() {
		super.setupAdapter();

		// Falls back to 3 when the launching intent has no filter extra.
		int sourceFlags = getIntent().getIntExtra("extra_call_log_filter", 3);
		((MergedCallLogLoader) callLogAdapter).setSourceFlags(sourceFlags);
	}

	@Override
	protected int deleteChecked(Iterator<Entry<Long, Boolean>> it) {
		// Builds one OR'ed placeholder clause per checked entry and skips unchecked ones; for
		// example, ids 5 and 9 checked give "_id=? OR _id=?" with args {"5","9"}, and with none
		// checked no query runs.
		StringBuilder selection = new StringBuilder();
		List<String> ids = new ArrayList<String>();
		boolean firstItem = true;
		for (Entry<Long, Boolean> ent : checkedItems.entrySet()) {
			if (ent.getValue()) {
				if (firstItem) {
					firstItem = false;
				} else {
					selection.append(" OR ");
				}
				selection.append("_id=?");
				ids.add(String.valueOf(ent.getKey()));
			}
		}
		int deleteCallCount = 0;
		if (ids.size() > 0) {
			String[] args = new String[ids.size()];
			Iterator<String> idIterator = ids.iterator();
			int i = 0;
			while (idIterator.hasNext()) {
				args[i] = idIterator.next();
				i++;
			}

			// delete calllog by app
			deleteCallCount = getContentResolver()
					.delete(AppContract.CallLogs.CONTENT_URI, selection.toString(), args);
			// On API 30 and later, a change notification is pushed to the adapter's content
			// observer after the delete.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				callLogAdapter.getContentObserver().dispatchChange(true,
						null);
			}
			Logger.debug(TAG, "onDeleteItems app log : " + deleteCallCount);
		}

		// The id list and selection are reset so app-log ids cannot leak into the device-log
		// query.
		ids.clear();
		boolean firstDeviceItem = true;
		selection = new StringBuilder();
		for (Entry<Long, Boolean> entry : deviceCheckMap.entrySet()) {
			if (entry.getValue()) {
				if (firstDeviceItem) {
					firstDeviceItem = false;
				} else {
					selection.append(" OR ");
				}
				selection.append("_id=?");
				ids.add(String.valueOf(entry.getKey()));
			}
		}

		// delete device call logs
		int deviceDeleteCount = 0;
		if (ids.size() > 0) {
			String[] deviceArg = new String[ids.size()];
			Iterator<String> idIterator = ids.iterator();
			int i = 0;
			while (idIterator.hasNext()) {
				deviceArg[i] = idIterator.next();
				i++;
			}

			// Device rows are removed from the system call-log provider, which needs the call-log
			// permissions checked in checkPermissions.
			deviceDeleteCount = getContentResolver()
					.delete(CallLog.Calls.CONTENT_URI, selection.toString(), deviceArg);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				callLogAdapter.getContentObserver().dispatchChange(true, null);
			}
			Logger.debug(TAG, "onDeleteItems device log : " + deviceDeleteCount);
		}

		// The result is the sum of rows removed from both providers, 0 when nothing was checked.
		return deleteCallCount + deviceDeleteCount;
	}

	@Override
	protected void resetCheckedItems() {
		// Both maps are rebuilt from the current cursor, with every row unchecked, so ids of rows
		// that no longer exist drop out.
		checkedItems.clear();
		deviceCheckMap.clear();

		Cursor c = ((MergedCallLogLoader) callLogAdapter).getCallLogs();
		int cnt = 0;
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					boolean isDeviceCallLog = MergedCallLogLoader.isDeviceLogRow(c);
					long callId = c.getLong(c.getColumnIndex("_id"));
					if (isDeviceCallLog) {
						deviceCheckMap.put(callId, false);
					} else {
						checkedItems.put(callId, false);
					}
					cnt++;
				} while (c.moveToNext());
			}
			// The cursor is closed here once the walk is done.
			c.close();
		}
		Logger.debug(TAG, "resetCheckMap cnt: " + cnt);
	}

	@Override
	protected void updateDeleteButton() {
		// The delete button is enabled only when at least one entry in either map is true; two
		// empty maps leave it disabled.
		boolean checkOn = false;

		Collection<Boolean> values = checkedItems.values();
		for (Boolean check : values) {
			checkOn |= check;
		}

		values = deviceCheckMap.values();
		for (Boolean check : values) {
			checkOn |= check;
		}

		View button = findViewById(ViewIds.deleteButton());
		button.setEnabled(checkOn);
	}

	/**
	 * Grants are true only if the first two entries of callLogPermissions are both granted; a
	 * request is made only when doRequest is set and no request is pending.
	 */
	protected void checkPermissions(boolean doRequest) {
		String[] permissions = AppPermissions.callLogPermissions;
		permissionGranted = ContextCompat.checkSelfPermission(this,
						permissions[0]) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat
				.checkSelfPermission(this, permissions[1])
				== PackageManager.PERMISSION_GRANTED;

		if (!permissionGranted) {
			if (doRequest) {
				synchronized (permissionLock) {
					Logger.info(TAG, "checkAllPermissionGranted: mDoing=[" + permissionRequesting + "]");

					if (!permissionRequesting) {
						ActivityCompat
								.requestPermissions(this, permissions,
										REQUEST_CODE_PERMISSION);
						permissionRequesting = true;
					}
				}
			}
		}

		Logger.debug(TAG, "checkAllPermissionGranted doRequest: " + doRequest
				+ " call-log: " + permissionGranted);
	}

	@Override
	protected CallLogDeleteActivity.ListItemBinder createAdapterListener() {
		return new DeleteLogAdapter();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int cnt = 0;
		Set<Long> keys = deviceCheckMap.keySet();
		// Writing a new value for each existing key is not a structural change to the HashMap, so
		// iterating its key set while calling put is allowed; the base class handles the change
		// after the device rows.
		for (Long k : keys) {
			deviceCheckMap.put(k, isChecked);
			cnt++;
		}
		Logger.debug(TAG, "onCheckedChanged cnt: " + cnt);

		super.onCheckedChanged(buttonView, isChecked);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Starts from the intent's flag, which checkPermissions then overwrites with the real
		// grant state; this all happens before super.onCreate.
		permissionGranted = getIntent().getBooleanExtra("extra_call_log_permission", false);
		Logger.info(TAG, "onCreate: isCallLogPermissionGranted=[" + permissionGranted + "]");

		checkPermissions(true);

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		deviceCheckMap.clear();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		Logger.info(TAG, "onRequestPermissionsResult: requestCode=[" + requestCode
				+ "], permissions.length=[" + permissions.length
				+ "], grantResult.length=[" + grantResults.length + "]");

		// Results for other request codes only clear the pending flag.
		if (requestCode != REQUEST_CODE_PERMISSION) {
			synchronized (permissionLock) {
				permissionRequesting = false;
			}
			return;
		}

		// The finally block clears the pending flag even if resetAdapter throws.
		try {
			boolean granted = true;

			if (grantResults.length > 0) {
				for (int i = 0; i < grantResults.length; ++i) {
					// DENY
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						granted = false;

						if (ActivityCompat.shouldShowRequestPermissionRationale(
								this, permissions[i])) {
							Logger.info(TAG,
									"onRequestPermissionsResult: " + permissions[i]
											+ " is denied.");
						} else {
							Logger.info(TAG,
									"onRequestPermissionsResult: " + permissions[i]
											+ " is PERMANENTLY denied.");
						}
					} else {  // GRANT
						Logger.info(TAG, "onRequestPermissionsResult: " + permissions[i]
								+ " is granted.");
					}
				}
			}

			// A single denied entry makes the whole result denied; on success the adapter is reset
			// so the list can load call-log rows.
			permissionGranted = granted;
			if (permissionGranted) {
				resetAdapter();
			}

		} finally {
			synchronized (permissionLock) {
				permissionRequesting = false;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(@NonNull Bundle inState) {
		super.onRestoreInstanceState(inState);
		// The device map is restored after the base class restores its state, then the button is
		// recomputed from both maps.
		restoreCheckedItems(inState, "save_state_key_check_map_device_values", deviceCheckMap);
		updateDeleteButton();
	}

	@Override
	protected void onResume() {
		// Rechecks without prompting, so a grant changed in settings while the screen was away is
		// picked up.
		checkPermissions(false);

		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveCheckedItems(outState, "save_state_key_check_map_device_values", deviceCheckMap);
	}

	@Override
	public void onListItemClick(ListView listView, View itemLayout, int position, long id) {
		// The checkbox is toggled first, and its new state is then stored in the map chosen by the
		// row's source, using the tag set in onItemBound.
		CheckBox checkView = itemLayout.findViewById(getCheckBoxId());
		checkView.toggle();

		MergedCallLogLoader.CallLogCacheEntry cacheEntry = (MergedCallLogLoader.CallLogCacheEntry)itemLayout.getTag();
		final Map<Long, Boolean> checkMap = cacheEntry.fromDeviceLog ? deviceCheckMap : checkedItems;
		checkMap.put(cacheEntry.callId, checkView.isChecked());
		updateDeleteButton();
	}

	/**
	 * Binds each list row and decides its checkbox state from the two check maps.
	 */
	protected class DeleteLogAdapter extends ListItemBinder {
		protected DeleteLogAdapter() {
			super();
		}

		@Override
		public void onItemBound(View itemLayout, CallLogBase.CallItem callItem) {
			TextView headerTextView = itemLayout.findViewById(ViewIds.nameText());
			TextView detailTextView = itemLayout.findViewById(ViewIds.typeText());
			TextView dateTextView = itemLayout.findViewById(ViewIds.dateText());
			TextView dateHeaderTextView = itemLayout.findViewById(ViewIds.dateHeaderText());
			ImageView typeIcon = itemLayout.findViewById(ViewIds.typeIcon());
			ImageView photoView = itemLayout.findViewById(ViewIds.photoIcon());
			CheckBox check = itemLayout.findViewById(ViewIds.itemCheckBox());

			typeIcon.setImageResource(callItem.typeIconRes);
			headerTextView.setTextColor(callItem.typeIconTint);
			detailTextView.setTextColor(callItem.typeIconTint);
			dateTextView.setTextColor(callItem.typeIconTint);

			headerTextView.setText(callItem.displayName);
			detailTextView.setText(callItem.subtitle);
			detailTextView.setVisibility(callItem.nameVisibility);
			photoView.setImageBitmap(callItem.photo);
			callItem.photoView = photoView;
			dateTextView.setText(callItem.typeLabel);
			dateHeaderTextView.setText(callItem.dateHeader);
			dateHeaderTextView.setVisibility(callItem.dateHeaderVisibility);

			// A row seen for the first time takes the state of the select-all box and is recorded
			// with it; a known row keeps its stored state. For example, with select-all on, a new
			// device row id 7 is put as true.
			CheckBox allCheck = CommonCallLogDeleteActivity.this.findViewById(ViewIds.checkAllBox());
			boolean isChecked = allCheck.isChecked();
			Boolean val;

			if (((MergedCallLogLoader.CallLogCacheEntry)callItem).fromDeviceLog) {
				val = deviceCheckMap.get(callItem.callId);
				if (val != null) {
					isChecked = val;
				} else {
					deviceCheckMap.put(callItem.callId, isChecked);
				}
			} else {
				val = checkedItems.get(callItem.callId);
				if (val != null) {
					isChecked = val;
				} else {
					checkedItems.put(callItem.callId, isChecked);
				}
			}

			check.setChecked(isChecked);

			// onListItemClick reads this tag and casts it to
			// MergedCallLogLoader.CallLogCacheEntry.
			itemLayout.setTag(callItem);
		}
	}
}
