/*
 * Lets the user mark call log entries of one tab and delete them. checkedItems maps record ids to
 * checked flags: it is filled with false for every id from CallLogStore, changed by row clicks and
 * the select-all box, saved to the instance Bundle as a string, and read to enable the delete
 * button. Confirming the dialog deletes all checked ids in one content-resolver call. It then
 * refreshes the list, resets every mark from the store and disables the button again. The tab
 * number comes from the CURRENT_TAB extra and is passed to the adapter and to title lookups.
 */
package com.altaria.android.ims.call.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.AppContract;
import com.altaria.android.ims.call.provider.CallLogStore;
import com.altaria.android.ims.call.ResourceIds.DrawableIds;
import com.altaria.android.ims.call.ResourceIds.LayoutIds;
import com.altaria.android.ims.call.ResourceIds.MenuIds;
import com.altaria.android.ims.call.ResourceIds.StringIds;
import com.altaria.android.ims.call.ResourceIds.ViewIds;

import app.device.ObjectCache;
import app.call.PhoneNumberFormat;
import app.call.resolver.CallServiceResolver;
import app.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 発着信履歴の削除設定画面のActivity。
 * 
 *
 */
public class CallLogDeleteActivity extends BaseListActivity
	implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	/**
	 * Static, so a newly created instance overwrites it for all instances; -1 when the extra is
	 * missing.
	 */
	protected static int currentTab = -1;
	
	protected CallLogBase callLogAdapter;
	
	/**
	 * Entries are added by resetCheckedItems, by restore, or on first bind of a row, so select-all
	 * only reaches ids already present.
	 */
	protected final Map<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setListContentWithTitle(LayoutIds.callLogDelete(), ViewIds.contentRoot()
				, DrawableIds.headerIcon(), StringIds.callLogDeleteLabel(), MenuIds.deleteMenu());
		
		Intent intent = getIntent();
		currentTab = intent.getIntExtra("CURRENT_TAB", -1);
		setTitle(getTabTitleRes());

		PhoneNumberFormat.init(this);
	}
	
	protected CallServiceResolver getCallController() {
		return (CallServiceResolver) SpitzApplication.getObject(2);
	}
	
	protected CallLogBase createAdapter(Context context, int layout, int currentTab) {
		return new CallLogBase(context, layout, currentTab);
	}

	protected ListItemBinder createAdapterListener() {
		return new ListItemBinder();
	}
	
	protected int getCheckBoxId() {
		return ViewIds.itemCheckBox();
	}
	
	protected int getTitleRes() {
		int res;
		// Tabs 1 and 2 share one dialog title; any other tab gives -1.
		switch (currentTab) {
		case 1:
		case 2:
			res = StringIds.deleteDialogTitle();
			break;
		default:
			res = -1;
			break;
		}
		return res;
	}
	
	protected int getTabTitleRes() {
		int res;
		switch (currentTab) {
		case 2:
			res = StringIds.secondTabDeleteTitle();
			break;
		case 1:
			res = StringIds.firstTabDeleteTitle();
			break;
		default:
			res = -1;
			break;
		}
		return res;
	}

	protected List<Long> loadIds() {
		CallLogStore callStore = (CallLogStore) ObjectCache.get(9);
		return callStore.getRecordIds(this, currentTab);
	}

	protected void setupAdapter() {
		callLogAdapter = createAdapter(this, LayoutIds.callLogDeleteItem(), currentTab);
		callLogAdapter.setItemListener(createAdapterListener());

		setListAdapter(callLogAdapter.getAdapter());
	}
	
	protected void refreshAdapter() {
		callLogAdapter.getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Builds one OR selection from the checked entries; {5:true, 7:false, 9:true} gives "_id=? OR
	 * _id=?" with arguments "5","9". The result is the resolver's deleted-row count, and 0 is
	 * returned with no query when nothing is checked.
	 */
	protected int deleteChecked(Iterator<Map.Entry<Long, Boolean>> itr) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		List<String> argList = new ArrayList<String>();
		while (itr.hasNext()) {
			Map.Entry<Long, Boolean> entry = itr.next();
			Boolean checked = entry.getValue();
			if (checked) {
				if (first) {
					first = false;
				} else {
					// " OR " goes before every term but the first, so the selection never starts
					// or ends with OR.
					sb.append(" OR ");
				}
				sb.append("_id=?");
				argList.add(String.valueOf(entry.getKey()));
			}
		}

		if (argList.size() == 0) {
			return 0;
		}
		String[] values = new String[argList.size()];
		int index = 0;
		for (String arg : argList) {
			values[index++] = arg;
		}

		return getContentResolver().delete(AppContract.CallLogs.CONTENT_URI
				, sb.toString(), values);
	}

	protected void resetAdapter() {
		// The old adapter is deactivated and released before setupAdapter replaces it on the list.
		if (callLogAdapter != null) {
			callLogAdapter.setActive(false);
			callLogAdapter.release();
			callLogAdapter = null;
		}

		setupAdapter();
	}

	protected void resetCheckedItems() {
		List<Long> callIds = loadIds();
		// Clearing first drops ids no longer in the store; each remaining id starts unchecked.
		checkedItems.clear();
		for (long callId : callIds) {
			checkedItems.put(callId, false);
		}
	}
	
	/**
	 * Parses the "id:flag," string from saveCheckedItems into values without clearing it first.
	 * "12:true,15:false," yields 12→true and 15→false, since split drops the trailing empty piece.
	 */
	protected void restoreCheckedItems(Bundle bundle, String key, Map<Long, Boolean> values) {
		if (bundle == null || values == null) {
			return;
		}
		
		String checkList = bundle.getString(key);
		if (checkList == null) {
			return;
		}
		
		String[] lines = checkList.split(",");
		if (lines == null) {
			return;
		}
		
		// callId:checked形式で抽出
		for (String line : lines) {
			if (line == null) {
				continue;
			}
			
			String[] datas = line.split(":");
			long callId = -1L;
			try {
				// A non-numeric id leaves -1, and that entry is skipped below.
				callId = Long.parseLong(datas[0]);
			} catch (Exception e) {
				callId = -1L;
			}
			boolean checked;
			try {
				// A missing flag throws and falls back to false; any text other than "true",
				// ignoring case, parses as false.
				checked = Boolean.parseBoolean(datas[1]);
			} catch (Exception e) {
				checked = false;
			}
			if (callId != -1) {
				values.put(callId, checked);
			}
		}
	}
	
	protected void saveCheckedItems(Bundle bundle, String key, Map<Long, Boolean> values) {
		if (bundle == null || values == null) {
			return;
		}
		
		// 「callId:checked,」でつないだ文字列を直列化して保存する
		StringBuilder sb = new StringBuilder();
		// Example: {12:true, 15:false} becomes "12:true,15:false," in HashMap iteration order;
		// restore does not depend on that order.
		Iterator<Map.Entry<Long, Boolean>> itr = values.entrySet().iterator();
		while (itr.hasNext()) {
			Map.Entry<Long, Boolean> entry = itr.next();
			sb.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
		}
		bundle.putString(key, sb.toString());
	}

	/**
	 * Enabled as soon as one flag is true; an empty map leaves the button disabled.
	 */
	protected void updateDeleteButton() {
		boolean enabled = false;
		Iterator<Boolean> itr = checkedItems.values().iterator();
		while (itr.hasNext()) {
			boolean v = itr.next().booleanValue();
			if (v) {
				enabled = true;
				break;
			}
		}
		findViewById(ViewIds.deleteButton()).setEnabled(enabled);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		saveCheckedItems(outState, "save_state_key_check_map_values", checkedItems);
	}
	
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// チェック状態を復元
		restoreCheckedItems(savedInstanceState
				, "save_state_key_check_map_values", checkedItems);
		// Restored flags merge into the map, so the button must be recomputed from them.
		updateDeleteButton();
	}

	@Override
	protected void onResume() {
		getCallController().onNumberDialed(this, getCallController().toDisplayString(this));

		super.onResume();
		if (callLogAdapter != null) {
			// The adapter is marked active before reloadIfActive, so the reload is not skipped;
			// onPause turns it inactive again.
			callLogAdapter.setActive(true);
			callLogAdapter.reloadIfActive();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (callLogAdapter != null) {
			callLogAdapter.setActive(false);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (callLogAdapter != null) {
			callLogAdapter.release();
		}
		checkedItems.clear();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed so it has no effect on this screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onViewInflated(View root) {
		findViewById(ViewIds.deleteButton()).setOnClickListener(this);
		// Disabled until updateDeleteButton finds a checked entry.
		findViewById(ViewIds.deleteButton()).setEnabled(false);
		findViewById(ViewIds.cancelButton()).setOnClickListener(this);

		CheckBox allCheck = (CheckBox) findViewById(ViewIds.checkAllBox());
		allCheck.setOnCheckedChangeListener(this);
		
		// The adapter is set before resetCheckedItems so the list and the map are built from the
		// same store.
		setupAdapter();

		resetCheckedItems();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		CheckBox cb = (CheckBox) v.findViewById(getCheckBoxId());
		// Toggling the row's box here and storing the new state keeps the view and the map in
		// step, keyed by the list's item id.
		cb.toggle();

		checkedItems.put(id, cb.isChecked());

		updateDeleteButton();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		Iterator<Long> itr = checkedItems.keySet().iterator();
		while (itr.hasNext()) {
			// Only ids already in the map are changed; refreshAdapter then rebinds rows so their
			// boxes read the new flags.
			long id = itr.next();
			checkedItems.put(id, isChecked);
		}
		refreshAdapter();
		
		updateDeleteButton();
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == ViewIds.deleteButton()) {
			// Dialog 0 comes back through createDialog as the delete confirmation.
			DialogHelper.show(this, 0, null);
		} else if (id == ViewIds.cancelButton()) {
			finish();
		}
	}
	
	@Override
	public Dialog createDialog(int dialogId, Bundle args, DialogHelper helper) {
		Dialog dialog = null;

		switch(dialogId) {
		case 0:
			dialog = createDeleteDialog();
			break;
		default:
			dialog = super.createDialog(dialogId, args, helper);
			break;
		}
		return dialog;
	}
	
	private Dialog createDeleteDialog() {
		return new AlertDialog.Builder(this)
		.setTitle(getTitleRes())
		.setMessage(StringIds.deleteConfirmMessage())
		.setPositiveButton(StringIds.deleteLabel()
		, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletes every entry with a true flag, then reloads ids from the store so deleted
				// ids leave the map and the button turns off.
				deleteChecked(checkedItems.entrySet().iterator());
				
				refreshAdapter();
				resetCheckedItems();
				updateDeleteButton();
			}
		})
		.setNeutralButton(StringIds.cancelLabel(), null)
		.create();
	}

	public class ListItemBinder implements CallLogBase.ItemListener {
		protected ListItemBinder() {
		}
		
		@Override
		public void onItemBound(View view, CallLogBase.CallItem itemValues) {
			TextView nameText = (TextView) view.findViewById(ViewIds.nameText());
			TextView dateText = (TextView) view.findViewById(ViewIds.dateText());
			TextView typeText = (TextView) view.findViewById(ViewIds.typeText());
			TextView dateHeaderText = (TextView) view.findViewById(ViewIds.dateHeaderText());
			ImageView typeIcon = (ImageView) view.findViewById(ViewIds.typeIcon());
			ImageView photoIcon = (ImageView) view.findViewById(ViewIds.photoIcon());
			// A CheckBox cast to CompoundButton; only setChecked is used.
			CompoundButton checkButton = (CheckBox) view.findViewById(ViewIds.itemCheckBox());
			TextView durationText = (TextView) view.findViewById(ViewIds.durationText());

			typeIcon.setImageResource(itemValues.typeIconRes);
			nameText.setTextColor(itemValues.typeIconTint);
			dateText.setTextColor(itemValues.typeIconTint);
			typeText.setTextColor(itemValues.typeIconTint);
			nameText.setText(itemValues.displayName);
			dateText.setText(itemValues.subtitle);
			dateText.setVisibility(itemValues.nameVisibility);
			photoIcon.setImageBitmap(itemValues.photo);
			itemValues.photoView = photoIcon;

			typeText.setText(itemValues.typeLabel);
			dateHeaderText.setText(itemValues.dateHeader);
			dateHeaderText.setVisibility(itemValues.dateHeaderVisibility);
			// The layout may lack this view, so the duration is set only when it exists.
			if (durationText != null) {
				durationText.setText(itemValues.detailText);
				durationText.setTextColor(itemValues.typeIconTint);
			}

			// A row bound for the first time is registered as unchecked, so later select-all and
			// save calls include it.
			if (checkedItems.get(itemValues.callId) == null) {
				checkedItems.put(itemValues.callId, false);
			}
			Boolean checked = checkedItems.get(itemValues.callId);
			// Rows are reused, so the box is always set from the map and never left showing a
			// stale state.
			checkButton.setChecked(checked.booleanValue());
		}
	}
}
