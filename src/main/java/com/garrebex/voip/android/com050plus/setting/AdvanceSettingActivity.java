/*
 * Builds an advanced call settings screen in which each row pairs a check box with a button.
 * Tapping the button toggles the box and saves the new value; the four numeric-key rows also push
 * it to CallControl. The call hook row opens a chooser. Picking any mode other than unhook either
 * asks for the call redirection role through roleRequestLauncher or, where that role is
 * unavailable, reverts to unhook mode and shows a notice. Dialogs are requested by integer code
 * through DialogHelper.show and built in onCreateDialog. A refused role in the launcher callback
 * leads to the same revert-and-notice path.
 */
package com.garrebex.voip.android.com050plus.setting;

import app.outgoingcall.OutgoingCallUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ResourceIds;

import app.util.DialogHelper;

import app.util.Logger;

import ims.ui.PrefKeys;

import app.jaltatix.ConfigKeys;

import app.call.SettingStore;

import app.call.ComUtil;

import app.sound.CallControl;

import voip.settings.VoipSettings;

public class AdvanceSettingActivity extends BasicOssActivity {

	/**
	 * Created in onCreate and read and written by the four numeric-key check box rows; it is null
	 * until onCreate runs.
	 */
	private SettingStore callSettings;

	private final String logTag = "AdvanceSettingActivity";

	@Override
	protected ConfigKeys.ServiceCode getStateListener() {
		return ConfigKeys.ServiceCode.COM0616;
	}

	private Dialog createCallHookModeDialog() {
		// Shows the entries from com0616_call_hook_mode_entries, and the tapped position indexes
		// com0616_call_hook_mode_vals, so both arrays must keep the same length and matching
		// order.
		Dialog dialog = new AlertDialog.Builder(AdvanceSettingActivity.this).setTitle(R.string.com0616_spinner_prompt_call_hook).setItems(R.array.com0616_call_hook_mode_entries, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Context context = AdvanceSettingActivity.this;
				String[] ary = context.getResources().getStringArray(R.array.com0616_call_hook_mode_vals);
				String mode = ary[which];

				// The chosen mode is saved before any role check, so the stored value is the
				// user's pick until a fallback overwrites it; the app-originated call flag is
				// cleared on every pick.
				OutgoingCallUtils.setCallHookMode(context, mode);
				OutgoingCallUtils.setActionCallByApp(AdvanceSettingActivity.this, false);
				Button btn = findViewById(R.id.com0616_btn_call_hook);
				btn.setText(context.getResources().getStringArray(R.array.com0616_call_hook_mode_entries)[which]);

				Logger.info(logTag, "call hook mode changed. mode=[" + mode + "]");

				// Only non-unhook modes need the call redirection role. If the role is available
				// and already held, nothing more happens; if it is not held, the system request
				// runs and its answer arrives in roleRequestLauncher.
				if (!getString(ResourceIds.StringIds.unhookModeValue()).equals(mode)) {
					if (OutgoingCallUtils.isCallRedirectionRoleAvailable(AdvanceSettingActivity.this)) {
						if (!OutgoingCallUtils.isCallRedirectionRoleHeld(AdvanceSettingActivity.this)) {
							OutgoingCallUtils.requestCallRedirectionRole(AdvanceSettingActivity.this, roleRequestLauncher);
						}
					} else {
						// The notice is requested first so that currentCallHookModeEntry still
						// reads the just-saved mode; calling fallbackToUnhookMode first would make
						// the notice name unhook mode instead of the user's choice.
						showForceUnhookDialog();
						fallbackToUnhookMode(false);
					}
				}
			}
		}).create();
		return dialog;
	}

	/**
	 * selectedCallHookMode is formatted into com0616_msg_force_call_unhook and is null when the
	 * stored mode matched no entry.
	 */
	private Dialog createForceUnhookDialog(String selectedCallHookMode) {
		// Tells the user that the selected call hook mode was replaced by unhook mode.
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle("")
			.setMessage(getString(R.string.com0616_msg_force_call_unhook, selectedCallHookMode))
			.setPositiveButton(ResourceIds.StringIds.positiveButtonText(), null)
			.create();
		return dialog;
	}

	/**
	 * The prompt for dialog code 12; only the OK button has a listener, and only it opens
	 * OtherSettingActivity.
	 */
	private Dialog createOtherSettingsDialog() {
		Dialog dialog = new AlertDialog.Builder(this).setMessage(R.string.com0616_settings_other_settings_dlg).setPositiveButton(R.string.common_ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent newIntent = new Intent(AdvanceSettingActivity.this, OtherSettingActivity.class);
					startActivity(newIntent);
				}
			}).create();
		return dialog;
	}

	/**
	 * Stores unhook as the hook mode, then relabels the call hook button with the entry whose
	 * value equals the unhook value. The flag is only logged. If the arrays are missing or differ
	 * in length, the mode is still saved but the label stays as it was.
	 */
	private void fallbackToUnhookMode(boolean isCallRedirectionAvailable) {
		Logger.debug("AdvanceSettingActivity", "fallbackCallHookModeToUnhook. isCallRedirectionAvailable: " + isCallRedirectionAvailable);
		OutgoingCallUtils.setCallHookMode(this, getString(ResourceIds.StringIds.unhookModeValue()));
		final String[] name = getResources().getStringArray(R.array.com0616_call_hook_mode_entries);
		final String[] value = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);
		if (name == null || value == null || name.length != value.length) {
			return;
		}
		for (int i = 0; i < value.length; i++) {
			if (getString(ResourceIds.StringIds.unhookModeValue()).equals(value[i])) {
				Button btn = findViewById(R.id.com0616_btn_call_hook);
				btn.setText(name[i]);
				break;
			}
		}
	}

	/**
	 * Returns the position of target in the value array, or 0 when nothing matches, so an unknown
	 * or null stored mode shows as the first entry. Example: values {a, b, c} with target c gives
	 * 2, and target x gives 0.
	 */
	private int indexOfCallHookMode(String target) {
		String[] values = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(target)) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Maps the stored mode back to its display name for the force-unhook notice; returns null when
	 * the arrays are inconsistent or no value matches.
	 */
	private String currentCallHookModeEntry() {
		String current = OutgoingCallUtils.getCallHookMode(this);
		final String[] names = getResources().getStringArray(R.array.com0616_call_hook_mode_entries);
		final String[] values = getResources().getStringArray(R.array.com0616_call_hook_mode_vals);
		if (names == null || values == null || names.length != values.length) {
			return null;
		}
		for (int i = 0; i < values.length; i++) {
			if (current.equals(values[i])) {
				return names[i];
			}
		}
		return null;
	}

	/**
	 * Registered as a field initializer so registration happens while the activity is constructed,
	 * before it starts, as the Activity Result API requires; every result is forwarded with
	 * request code 1.
	 */
	private ActivityResultLauncher<Intent> roleRequestLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				handleRoleResult(1, result.getResultCode(), result.getData());
			}
		}
	);

	private void handleRoleResult(int requestCode, int resultCode, @Nullable Intent data) {
		// Only the role state after the request is checked, not resultCode or data. If the role is
		// still not held, the notice is shown, again before the fallback so that it names the mode
		// the user picked.
		if (1 == requestCode && !OutgoingCallUtils.isCallRedirectionRoleHeld(AdvanceSettingActivity.this)) {
			showForceUnhookDialog();
			Logger.warn(logTag, "User denied 'Call redirection role'. Fallback to unhook mode.");
			fallbackToUnhookMode(true);
		}
	}
	
	/**
	 * Captures the current mode's display name under selected_call_hook_mode; onCreateDialog reads
	 * it back for code 11 when building the notice.
	 */
	private void showForceUnhookDialog() {
		String callHookMode = currentCallHookModeEntry();
		Bundle args = new Bundle();
		args.putString("selected_call_hook_mode", callHookMode);
		DialogHelper.show(AdvanceSettingActivity.this, 11, args);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned before the check box rows below read their initial state from it.
		callSettings = new SettingStore(this, "spitz.call", 2);
		setContentView(R.layout.com0616);

		// Each row below follows one pattern: the box is seeded from storage, and its button
		// toggles the box and saves the new state, so the box holds the current value between
		// taps.
		CheckBox chkRnb = (CheckBox) findViewById(R.id.com0616_checkbox_ear_echo);
		chkRnb.setChecked(callSettings.getBooleanSetting(131097));
		Button btnRnb = findViewById(R.id.com0616_btn_ear_echo);
		btnRnb.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = findViewById(R.id.com0616_checkbox_ear_echo);
				check.toggle();
				// Written both to storage and to CallControl, so the call code receives the change
				// directly; the other three numeric-key rows do the same.
				callSettings.setSettingFlag(131097, check.isChecked());
				CallControl.syncBoolConfig(131097, check.isChecked());
			}
		});

		CheckBox chkLnb = (CheckBox) findViewById(R.id.com0616_checkbox_spk_echo);
		chkLnb.setChecked(callSettings.getBooleanSetting(131098));
		Button btnLnb = findViewById(R.id.com0616_btn_spk_echo);
		btnLnb.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = findViewById(R.id.com0616_checkbox_spk_echo);
				check.toggle();
				callSettings.setSettingFlag(131098, check.isChecked());
				CallControl.syncBoolConfig(131098, check.isChecked());
			}
		});

		// Expand send buffer
		CheckBox chkBuf = (CheckBox) findViewById(R.id.com0616_checkbox_send_buffer);
		chkBuf.setChecked(callSettings.getBooleanSetting(131095));
		Button btnBuf = findViewById(R.id.com0616_btn_send_buffer);
		btnBuf.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = findViewById(R.id.com0616_checkbox_send_buffer);
				check.toggle();
				callSettings.setSettingFlag(131095, check.isChecked());
				CallControl.syncBoolConfig(131095, check.isChecked());
			}
		});

		// Expand receive buffer
		CheckBox chkRcvExp = (CheckBox) findViewById(R.id.com0616_checkbox_receive_buffer);
		chkRcvExp.setChecked(callSettings.getBooleanSetting(131096));
		Button btnRcvExp = findViewById(R.id.com0616_btn_receive_buffer);
		btnRcvExp.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = findViewById(R.id.com0616_checkbox_receive_buffer);
				check.toggle();
				callSettings.setSettingFlag(131096, check.isChecked());
				CallControl.syncBoolConfig(131096, check.isChecked());
			}
		});

		CheckBox chkMon = (CheckBox) findViewById(R.id.com0616_checkbox_monitor_check);
		chkMon.setChecked(ComUtil.getBooleanSettingForCall(this, PrefKeys.NETWORK_MONITOR));
		Button btnMon = findViewById(R.id.com0616_btn_monitor_check);
		btnMon.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = findViewById(R.id.com0616_checkbox_monitor_check);
				check.toggle();
				ComUtil.updateBooleanSettingForCall(AdvanceSettingActivity.this, PrefKeys.NETWORK_MONITOR, check.isChecked());
				// The alarm row is enabled only while network monitoring is on.
				findViewById(R.id.com0616_checkbox_monitor_alarm).setEnabled(check.isChecked());
				findViewById(R.id.com0616_btn_monitor_alarm).setEnabled(check.isChecked());
				Logger.info(logTag, "NetworkMonitor " + (check.isChecked() ? "ON" : "OFF"));
			}
		});

		CheckBox chkAlm = (CheckBox) findViewById(R.id.com0616_checkbox_monitor_alarm);
		chkAlm.setChecked(ComUtil.getBooleanSettingForCall(this, PrefKeys.NETWORK_MONITOR_ALARM));
		Button btnAlm = findViewById(R.id.com0616_btn_monitor_alarm);
		btnAlm.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = findViewById(R.id.com0616_checkbox_monitor_alarm);
				check.toggle();
				ComUtil.updateBooleanSettingForCall(AdvanceSettingActivity.this, PrefKeys.NETWORK_MONITOR_ALARM, check.isChecked());
			}
		});

		// When this flag check is false, the whole monitoring area is hidden, including the alarm
		// row; its handlers are still attached.
		if (!VoipSettings.isResourceFlagOrDefault(this)) {
			findViewById(R.id.com0616_area_monitor).setVisibility(View.GONE);
		}

		CheckBox chkIncoming = (CheckBox) findViewById(R.id.com0616_checkbox_monitor_incoming_check);
		chkIncoming.setChecked(ComUtil.getBooleanSettingForCall(this, PrefKeys.INCOMING_NETWORK_MONITOR));
		Button btnIncoming = findViewById(R.id.com0616_btn_monitor_incoming_check);
		btnIncoming.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox check = findViewById(R.id.com0616_checkbox_monitor_incoming_check);
				check.toggle();
				ComUtil.updateBooleanSettingForCall(AdvanceSettingActivity.this, PrefKeys.INCOMING_NETWORK_MONITOR, check.isChecked());
				Logger.info(logTag, "NetworkMonitor(incoming) " + (check.isChecked() ? "ON" : "OFF"));
			}
		});

		// The incoming monitor area is hidden in the same way, governed by a separate flag check.
		if (!VoipSettings.isResourceFlag1(this)) {
			findViewById(R.id.com0616_area_incoming_monitor).setVisibility(View.GONE);
		}
		
		Button btnCallHook = findViewById(R.id.com0616_btn_call_hook);
		// The label comes from the entry at the stored mode's index, so an unrecognized mode is
		// labelled with entry 0.
		int idx = indexOfCallHookMode(OutgoingCallUtils.getCallHookMode(this));
		btnCallHook.setText(getResources().getStringArray(R.array.com0616_call_hook_mode_entries)[idx]);
		btnCallHook.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.show(AdvanceSettingActivity.this, 10, null);
			}
		});

        CheckBox chkSlideEndCall = (CheckBox) findViewById(R.id.com0616_checkbox_enable_slide_end_call_check);
        chkSlideEndCall.setChecked(ComUtil.getBooleanSettingForCall(this, PrefKeys.SLIDE_END_CALL_BUTTON));
        Button btnSlideEndCall = findViewById(R.id.com0616_btn_enable_slide_end_call_check);
        btnSlideEndCall.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = findViewById(R.id.com0616_checkbox_enable_slide_end_call_check);
                check.toggle();
                ComUtil.updateBooleanSettingForCall(AdvanceSettingActivity.this, PrefKeys.SLIDE_END_CALL_BUTTON, check.isChecked());
                Logger.info(logTag, "SlideEndCallButton  " + (check.isChecked() ? "ON" : "OFF"));
            }
        });
		
		// その他の設定
		Button btnOthers = findViewById(R.id.com0616_btn_other_settings);
		btnOthers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogHelper.show(AdvanceSettingActivity.this, 12, null);
			}
		});
		// The button is hidden when neither state array from OtherSettingActivity contains a true
		// value.
		Boolean[] other1 = OtherSettingActivity.getSipStates(this);
		Boolean[] other2 = OtherSettingActivity.getCallServiceStates(this);
		if (!OtherSettingActivity.anyTrue(other1) && !OtherSettingActivity.anyTrue(other2)) {
			btnOthers.setVisibility(View.GONE);
		}

		disableBackKey();
	}
	
	/**
	 * Builds the dialogs requested through DialogHelper.show: 10 is the hook mode chooser, 11 the
	 * force-unhook notice and 12 the other-settings prompt; any other code goes to the superclass.
	 */
	@Override
	public Dialog onCreateDialog(int code, Bundle args, DialogHelper parent) {
		Dialog dialog = null;
		switch (code) {
			case 10:
				dialog = createCallHookModeDialog();
				break;
			case 11:
				// Made non-cancelable through the helper, so the user must press the positive
				// button; args is non-null here because showForceUnhookDialog always supplies it.
				parent.setCancelable(false);
				dialog = createForceUnhookDialog(args.getString("selected_call_hook_mode"));
				break;
			case 12:
				dialog = createOtherSettingsDialog();
				break;
			default:
				dialog = super.onCreateDialog(code, args, parent);
				break;
		}
		return dialog;
	}
}
