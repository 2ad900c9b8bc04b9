/*
 * Lists admin reset actions and shows a progress spinner and then a completion prompt for them.
 * Tapping item 0 or 1 runs the matching reset, shows progress dialog 1, and three seconds later
 * replaces it with completion dialog 2, whose button closes the activity. That timer can fire
 * while the activity is paused, so showDialogOrDefer stores the id in pendingDialogId and onResume
 * shows it once the activity is back.
 */
package com.altaria.android.ims.call.admin;

import app.notification.ResourceRegistry;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.altaria.android.ims.call.BaseListActivity;
import com.altaria.android.ims.call.ResourceIds;

import app.util.DialogHelper;
import app.util.Logger;

import java.util.Arrays;
import java.util.List;

import oss.OssUtil;

public class Com9915Activity extends BaseListActivity {
	/**
	 * True only between onResume and onPause, and read by showDialogOrDefer to decide whether to
	 * show or defer.
	 */
	private boolean resumed = false;
	/**
	 * -1 means no dialog is waiting to be shown.
	 */
	private int pendingDialogId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int a = ResourceRegistry.LayoutIds.listLayout();
		int menuId = ResourceRegistry.MenuItemIds.listMenu();
		setListContent(a,menuId);
	}

	@Override
	protected void onPause()
	{
		// Cleared here so any show request arriving while paused is deferred.
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		resumed = true;
		super.onResume();
		// resumed is already true at this point, so showDialogOrDefer shows the pending dialog
		// instead of deferring it again, and then clears the id.
		int id = pendingDialogId;
		if(-1 != id)
		{
			showDialogOrDefer(id);
		}
	}

	@Override
	public void onViewInflated(View view)
	{
		int a = ResourceIds.ArrayIds.adminItems();
		String[] items = getResources().getStringArray(a);
		List<String> itemList = Arrays.asList(items);
		ArrayAdapter<String> aa =
			new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemList);
		setListAdapter(aa);
		ListView lv = getListView();
		AdapterView.OnItemClickListener il = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> aa, View view, int position, long id) {
				String itemStr = (String) aa.getItemAtPosition(position);
				Logger.debug("Com9915Activity", '[' + itemStr + "] is clicked.");
				// Positions past 1 return early, so no dialog is shown and no timer is posted.
				switch (position) {
					case 0: {
						OssUtil.resetAllSettings(Com9915Activity.this);
						break;
					}
					case 1: {
						OssUtil.resetDataAndRegistration(Com9915Activity.this);
						break;
					}
					default: {
						return;
					}
				}
				DialogHelper.show(Com9915Activity.this, 1, null);
				Handler handler = new Handler(Looper.getMainLooper());
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						DialogHelper.dismiss(Com9915Activity.this, 1);
						showDialogOrDefer(2);
					}
				};
				// After 3000 ms the progress dialog is dismissed, and dialog 2 is shown, or
				// deferred if the activity is paused by then.
				handler.postDelayed(runnable, 3000L);
			}
		};
		lv.setOnItemClickListener(il);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args, DialogHelper source)
	{
		switch (id) {
		case 1: {
			// Neither dialog can be cancelled, so the reset flow ends only through the completion
			// dialog's button.
			source.setCancelable(false);
			return createProgressDialog();
		}
		case 2: {
			source.setCancelable(false);
			return createCompletionDialog();
		}
		default: {
			return super.onCreateDialog(id, args, source);
		}
		}
	}

	private Dialog createProgressDialog()
	{
		ProgressDialog dialog = new ProgressDialog(this);
		int a = ProgressDialog.STYLE_SPINNER;
		dialog.setProgressStyle(a);
		int a2 = ResourceIds.StringIds.progressMessage();
		String text = getString(a2);
		dialog.setMessage(text);
		DialogInterface.OnKeyListener il= new CancelKeyListener();
		dialog.setOnKeyListener(il);
		return dialog;
	}

	private Dialog createCompletionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String messageString = "完了しました";
		builder.setMessage(messageString)
			.setPositiveButton(ResourceIds.StringIds.positiveButton(), new DialogInterface.OnClickListener() {
			 @Override
			 public void onClick(DialogInterface dialog, int id) {
			 	// Closes the activity once the user acknowledges completion.
			 	finish();
			 }
		 });
		AlertDialog alert = builder.create();
		return alert;
	}

	// Shows the dialog now, or keeps its id until the activity is resumed again
	private void showDialogOrDefer(int id) {
		if (resumed) {
			DialogHelper.show(this, id, null);
			// The pending id is cleared only when it matches the id shown, so showing some other
			// id leaves a deferred dialog in place.
			if (id == pendingDialogId) {
				pendingDialogId = -1;
			}
		} else {
			pendingDialogId = id;
			Logger.debug("Com9915Activity", "App is in background. Pending showDialog id: " + pendingDialogId);
		}
	}

	// Swallows back, menu and search presses so the progress dialog cannot be left
	private class CancelKeyListener implements DialogInterface.OnKeyListener
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			boolean b = false;
			// Only key-down events are consumed; the matching key-up falls through and returns
			// false.
			if(KeyEvent.ACTION_DOWN == event.getAction())
			{
				switch(keyCode)
				{
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_MENU:
				case KeyEvent.KEYCODE_SEARCH:
				{
					b = true;
					break;
				}
				default:
				{
					b = false;
					break;
				}}
			}
			return b;
		}
	}
}
