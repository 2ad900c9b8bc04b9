/*
 * Call-log screen that keeps call-log permission state current and applies a stored source filter
 * (all, provider or device) to the two MergedCallLogLoader adapters behind the recent and missed
 * tabs. It routes row clicks and context-menu choices to calling, adding a contact, deleting or
 * opening a detail activity. onViewCreated checks permissions and requests them if needed, runs
 * the base setup, then pushes callLogFilter into both loaders and the radio group. Only after that
 * does it attach the listener, so later radio changes go through onFilterChanged, which updates
 * the loaders and empty state, stores the new filter and reloads the checked tab. Rows carry their
 * CallLogCacheEntry as a view tag, set by CallItemBinder and read by the click and context-menu
 * handlers.
 */
package com.garrebex.voip.android.client;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.call.ContactHelper;
import app.util.Logger;
import app.util.NetworkActions;

import carrier.AppPermissions;

import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.client.BaseCallLogFragment;
import com.altaria.android.ims.call.client.CallLogBase;
import com.altaria.android.ims.call.provider.CallLogUris;

import dialer.CallLogContract;

import java.util.Map;

/**
 * 通話履歴画面を表すFragment
 *
 */
public class CommonCallLogFragment extends BaseCallLogFragment implements AppPermissions {

	/* ========================================
	 * Fragment Life Cycle
	 * ======================================== */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Runs before the base setup so callLogPermissionGranted is set first; this is the only
		// place that launches a request, while onResume only rechecks.
		checkAllPermissions(true);
		super.onViewCreated(view, savedInstanceState);
		// Runs after the base setup because it uses both adapters and findView. The listener is
		// attached below, so restoring the radio button here does not fire onFilterChanged.
		applyFilterSelection();
		// Add listener for filter
		RadioGroup filterTypeGroup = (RadioGroup)findView(ResourceIds.ViewIds.filterGroup());
		filterTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onFilterChanged(checkedId);
			}});
	}

	@Override
	public void onResume() {
		// Rechecks without requesting, so a permission granted in system settings is picked up
		// when the screen returns.
		checkAllPermissions(false);
		super.onResume();
	}

	/* ========================================
	 * Event Handlers for Permisssion
	 * ======================================== */
	private boolean callLogPermissionGranted = false;
	private boolean pendingRefresh = false;
	private boolean rationaleShown = false;

	/**
	 * Registered in a field initializer because AndroidX requires registerForActivityResult to be
	 * called before the fragment is created; the callback receives a map from permission name to
	 * granted flag.
	 */
	private final ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			new ActivityResultCallback<Map<String, Boolean>>() {
				@Override
				public void onActivityResult(Map<String, Boolean> result) {
					callLogPermissionGranted = NetworkActions.allGranted(result);
					Logger.verbose("CommonCallLogFragment", "callLogPermissionCheckLauncher isGranted: " + callLogPermissionGranted);

					// The VoIP logs are cleared only when the request result counts as granted.
					refreshIfPermitted();
				}
			});

	private boolean hasCallLogPermission2() {
		// Evaluated on every call rather than cached, so the click, filter and delete paths see
		// the live permission state.
		boolean ret = NetworkActions.hasPermissions(getActivity(), CALL_LOG_PERMISSIONS);

		Logger.debug("CommonCallLogFragment", "hasPermissionReadWriteCallLog: granted=[" + ret + "]");
		return ret;
	}

	// 保存しているフィルタをローダとラジオボタンに反映する
	private void applyFilterSelection() {
		// Both tabs get the same flags. The radio mapping is 1 to provider, 2 to mobile, and any
		// other value, including the default 3, to all.
		MergedCallLogLoader h = (MergedCallLogLoader)recentAdapter;
		h.setSourceFlags(callLogFilter);
		h = (MergedCallLogLoader)missedAdapter;
		h.setSourceFlags(callLogFilter);
		int id;
		switch (callLogFilter) {
			case 1:  id = ResourceIds.ViewIds.filterProvider(); break;
			case 2:  id = ResourceIds.ViewIds.filterMobile(); break;
			default: id = ResourceIds.ViewIds.filterAll();
		}
		((RadioButton)findView(id)).setChecked(true);
	}

	private void refreshIfPermitted() {
		if (callLogPermissionGranted) {
			clearVoipLogs();
		}
	}

	@Override
	protected boolean callFromEntry(int position) {
		// The row cursor is read with the system CallLog.Calls column names, so this path only
		// fits rows that come from the device log. A null row returns false without dialing.
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		if (cursor == null) {
			Logger.warn("CommonCallLogFragment", "startKeyPad cursor is null");
			return false;
		}
		String  number        = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
		String  name          = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
		int     numberType    = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE));
		String  numberLabel   = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL));
		CallLogBase.CallLogAdapter adapter = (CallLogBase.CallLogAdapter) getListAdapter();
		// 連絡先に登録されている番号なら連絡先の情報で上書きする
		Cursor c = adapter.queryContactByNumber(number);
		long phoneId = -1;
		if (c != null) {
			if (c.moveToFirst()) {
				CallLogBase.CallLogAdapter.NumberInfo di = adapter.readNumberInfo(c);
				name = di.name;
				numberType = di.numberType;
				numberLabel = di.numberLabel;
				phoneId = di.phoneId;
			}
			c.close();
		}
		// With a blank name the label is cleared. With a non-zero numberType the label is rebuilt
		// from the type, falling back to the default label string. Type 0 keeps whatever label the
		// row or contact supplied.
		if (name == null || name.trim().length() <= 0) {
			numberLabel = "";
		} else if (0 != numberType) {
			numberLabel = new ContactHelper(getActivity()).getTypeLabel(numberType);
			if (numberLabel == null || numberLabel.length() == 0)
				numberLabel = getString(ResourceIds.StringIds.defaultNumberLabel());
		}
		// openMainWithNumber always receives a non-null name.
		if (name == null)
			name = "";
		callLogService().openMainWithNumber(getActivity(), number, name, numberLabel, phoneId);
		return true;
	}

	/**
	 * The default 3 falls into the "all" branch of applyFilterSelection. The value is overwritten
	 * from the recent loader's sourceFlags on each filter change and is passed to the delete
	 * activity.
	 */
	protected int callLogFilter = 3;

	/* ========================================
	 * UI Event Handlers
	 * ======================================== */
	protected void onFilterChanged(int filterId) {
		// An unrecognised id leaves both loaders unchanged but still resets the empty text, stores
		// the filter and reloads.
		Logger.debug("CommonCallLogFragment", "changeFilterChecked: " + filterId);
		// フィルタリング 変更
		if (filterId == ResourceIds.ViewIds.filterAll()) {
			((MergedCallLogLoader)recentAdapter).useAllSources();
			((MergedCallLogLoader)missedAdapter).useAllSources();
			setEmptyState(3);
		} else if (filterId == ResourceIds.ViewIds.filterProvider()) {
			((MergedCallLogLoader)recentAdapter).useProviderOnly();
			((MergedCallLogLoader)missedAdapter).useProviderOnly();
			setEmptyState(1);
		} else if (filterId == ResourceIds.ViewIds.filterMobile()) {
			((MergedCallLogLoader)recentAdapter).useDeviceOnly();
			((MergedCallLogLoader)missedAdapter).useDeviceOnly();
			setEmptyState(2);
		}
		// The empty view shows the permission variant only for the mobile filter without call-log
		// permission; all and provider show the normal text.
		if (!hasCallLogPermission2() && filterId == ResourceIds.ViewIds.filterMobile())
			setEmptyText(true);
		else
			setEmptyText(false);
		// 記録
		callLogFilter = ((MergedCallLogLoader)recentAdapter).sourceFlags;
		// Re-running the tab handler with the currently checked tab makes the active list reload
		// under the new source flags.
		onTabChanged(((RadioGroup) findView(ResourceIds.ViewIds.tabGroupId())).getCheckedRadioButtonId());
	}

	protected void checkAllPermissions(boolean doRequest) {
		callLogPermissionGranted = hasCallLogPermission2();
		// The rationale check only logs; the request is launched either way, and only when
		// doRequest is true.
		if (!callLogPermissionGranted && doRequest) {
			FragmentActivity activity = getActivity();
			String[] permissions = CALL_LOG_PERMISSIONS;
			if (NetworkActions.shouldShowRationale(activity, permissions)) {
				Logger.verbose("CommonCallLogFragment", "shouldShowRequestPermissionRationale");
			}
			permissionLauncher.launch(permissions);
		}
		Logger.verbose("CommonCallLogFragment", "checkAllPermissionGranted doRequest: " + doRequest
				+ " call-log: " + callLogPermissionGranted);
	}

	/* ========================================
	 * Override Methods for Parent Class
	 * ======================================== */
	/**
	 * 各派生先で固有の ListView binder を返す
	 */
	@Override
	protected CallItemBinder createRowBinder() {
		return new CallItemBinder();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Logger.info("CommonCallLogFragment", "onContextItemSelected id: " + item.getItemId() + " group: " + item.getGroupId());

		// Group 200 is the group onCreateContextMenu uses; returning false lets other handlers see
		// items from other groups.
		if(200 != item.getGroupId()) {
			return false; // 他の派生先が処理する分野のコンテキストメニューをここでふさいでは行けない
		}

		int position = getContextPosition(item.getMenuInfo());
		if (position == -1) {
			Logger.warn("CommonCallLogFragment", "onContextItemSelected position is -1");
			return false;
		}

		View targetView = getContextTargetView(item.getMenuInfo());

		// A missing view or tag consumes the selection (true) but does nothing.
		if (targetView == null) {
			Logger.warn("CommonCallLogFragment", "onContextItemSelected targetView is null");
			return true;
		}
		MergedCallLogLoader.CallLogCacheEntry cache = (MergedCallLogLoader.CallLogCacheEntry) targetView.getTag();
		if (cache == null) {
			Logger.warn("CommonCallLogFragment", "onContextItemSelected cache is null");
			return true;
		}
		CallLogBase adapter;
		switch (item.getItemId()) {
			case 3: // 発信
				// Provider rows go through the base callFromEntry; device rows use this class's
				// override, which reads CallLog.Calls columns and merges contact data.
				if (cache.fromDeviceLog == false)	{
					super.callFromEntry(position);
				} else {
					callFromEntry(position);
				}
				break;
			case 5: // 連絡先に追加
				addContact(position);
				break;
			case 4: // 削除
				// Deletion picks the loader from currentTab (1 recent, 2 missed); any other tab
				// logs and consumes the event without deleting.
				switch (currentTab) {
					case 1:
						adapter = recentAdapter;
						break;
					case 2:
						adapter = missedAdapter;
						break;
					default:
						Logger.warn("CommonCallLogFragment", "Failed MENU_CLEAR checkedId: " + currentTab);
						return true;
				}
				((MergedCallLogLoader) adapter).deleteCallLog(cache.callId, cache.fromDeviceLog);
				break;
			default:
				// Other item ids in group 200 fall through to the base handler.
				return super.onContextItemSelected(item);

		}

		return true;
	}

	/**
	 * 各派生先で コンテキストメニューの選択肢を登録する
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		View targetView = getContextTargetView(menuInfo);
		if (targetView == null) {
			Logger.warn("CommonCallLogFragment", "onCreateContextMenu targetView is null");
			return;
		}

		MergedCallLogLoader.CallLogCacheEntry cache = (MergedCallLogLoader.CallLogCacheEntry) targetView.getTag();
		if (cache == null) {
			Logger.warn("CommonCallLogFragment", "onCreateContextMenu cache is null");
			return;
		}
		Logger.debug("CommonCallLogFragment", "cache: " + cache + " id: " + cache.callId + " isDeviceCallLog: " + cache.fromDeviceLog + " isCalled: " + cache.canCall);
		// A menu is built only on tabs 1 and 2. Call and add-contact appear only when canCall is
		// set, add-contact only without a linked contact, and delete always. The ids 3, 5 and 4
		// match the cases in onContextItemSelected.
		if (1 == currentTab
				|| 2 == currentTab) {
			if (cache.canCall == true)	{
				final boolean isRecentMode = (1 == currentTab);
				menu.add(200, 3, 0, isRecentMode ? ResourceIds.StringIds.menuCallRecent() : ResourceIds.StringIds.menuCallMissed());
				boolean hasContact = cache.hasContact;
				if (!hasContact) {
					menu.add(200, 5, 0, ResourceIds.StringIds.menuAddContact());
				}
			}
			menu.add(200, 4, 0, ResourceIds.StringIds.menuDelete());
			menu.setHeaderTitle(cache.displayName);
		}

		return;
	}

	/**
	 * 各派生先で ListViewをクリックした時の処理を行う
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Uri    uri;
		if (v==null) {
			Logger.warn("CommonCallLogFragment", "onListItemClick view is null");
			return;
		}
		MergedCallLogLoader.CallLogCacheEntry cache = (MergedCallLogLoader.CallLogCacheEntry) v.getTag();

		if (cache==null) {
			Logger.warn("CommonCallLogFragment", "onListItemClick cache is null");
			return;
		}
		// 端末の通話ログは権限がある場合のみ端末のプロバイダを参照する
		if (cache.fromDeviceLog && hasCallLogPermission2()) {
			// Device rows open the system call log only while permission is held. Otherwise, and
			// for provider rows, the same callId is appended to the app provider URI.
			uri = ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, cache.callId);
		} else {
			uri = ContentUris.withAppendedId(CallLogUris.CONTENT_URI, cache.callId);
		}
		// The builder is used only for the verbose log line below.
		StringBuilder builder = new StringBuilder();
		builder.append(" content uri:");         builder.append(uri.toString());
		builder.append(" isCallImpossibleNumber:"); builder.append(!cache.canCall);
		builder.append(" date:");                builder.append(cache.dateHeader); builder.append(cache.dateText);
		builder.append(" isDeviceLog:"); builder.append(cache.fromDeviceLog);
		boolean f = cache.fromDeviceLog;
		builder.append(" type:");
		if (f) {
			// The type name is looked up in the table that matches the row's source, since the two
			// logs number their call types separately.
			builder.append(cache.callType).append("=").append(CallLogContract.typeName(cache.callType));
		} else {
			builder.append(cache.callType).append("=").append(CallLogUris.CallTypes.toTypeName(cache.callType));
		}
		Logger.verbose("CommonCallLogFragment", "onListItemClick" + builder);
		// Rows that cannot be called are logged but do not open the detail screen.
		if (cache.canCall == false) {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_MAIN, uri, getActivity(), itemActivityClass());
		// The detail activity receives the tab and the row's source so it can read the same log.
		intent.putExtra("CURRENT_TAB", currentTab);
		intent.putExtra("extra_device_call_log", cache.fromDeviceLog);
		startActivity(intent);
	}

	/* ========================================
	 * Base Methods for Parent Objects
	 * ======================================== */
	@Override
	protected CallLogBase createAdapter(Context context, int callLogType, int type) {
		// Every adapter created through this hook is a MergedCallLogLoader, which the casts
		// throughout this class depend on.
		return new MergedCallLogLoader(context, callLogType, type);
	}

	@Override
	protected Intent deleteActivityIntent() {
		// The delete screen receives the current filter and the live permission state so it can
		// act on the same sources shown here.
		return new Intent(getActivity(), CommonCallLogDeleteActivity.class)
				.putExtra("extra_call_log_filter", callLogFilter)
				.putExtra("extra_call_log_permission", hasCallLogPermission2());
	}

	@Override
	protected Class<?> itemActivityClass() {
		return CommonCallLogItemActivity.class;
	}

	/* ========================================
	 * Inner Classes
	 * ======================================== */
	/**
	 * 複合名称ビンダ
	 *
	 */
	protected class CallItemBinder extends CallLogViewBinder {

		protected CallItemBinder() {
			super();
		}
		@Override
		public void onItemBound(View view, CallLogBase.CallItem cache) {
			// The tag is set after the base bind so the click and context-menu handlers can read
			// the row's cache entry.
			super.onItemBound(view, cache);
			// クリック時とコンテキストメニューで参照するためタグに保持する
			view.setTag(cache);
		}
	}
}
