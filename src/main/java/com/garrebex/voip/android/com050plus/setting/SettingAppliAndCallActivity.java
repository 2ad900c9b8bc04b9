/*
 * Builds the call and app settings screen: onCreate reads each setting from its store into a
 * button label or checkbox and wires each row to change it. A row either toggles its checkbox and
 * writes the new value straight back, shows a DialogHelper dialog (ids 10, 11, 13) built in
 * onCreateDialog, or starts another activity. Push and push-call changes go through PushActivity
 * and PushCallActivity via result launchers, and handleActivityResult updates the screen only when
 * they return RESULT_OK. onResume refreshes the carrier label with the resolver that onCreate sets
 * up.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.push.PushActivity;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.setting.PushCallActivity;

import app.util.DialogHelper;
import app.util.Logger;

import app.article.ContractEvent;
import app.call.SettingStore;
import app.call.resolver.CallServiceResolver;
import app.events.SystemEvent;
import app.outgoingcall.OutgoingCallUtils;
import app.push2.PushHelper;
import app.sound.CallControl;
import app.ui.MessageDialog;

import carrier.CarrierType;
import voip.settings.VoipSettings;

import oss.OssUtil;

import account.AccountResolver;

import java.text.MessageFormat;
import java.util.ArrayList;

import app.jaltatix.ConfigKeys;

public class SettingAppliAndCallActivity extends BasicOssActivity {

  private static final String TAG = "SettingAppliAndCallActivity";

  /**
   * Created in onCreate. It holds the boolean under key 131073 (call mode row) and the int under
   * key 65587 (hold row, values 0 to 3).
   */
  private SettingStore settingStore;
  /**
   * Null until buildVolumeDialog runs. onPrepareDialog for id 11 sets its progress, so that dialog
   * must have been built first.
   */
  private SeekBar volumeSeekBar;
  private AudioManager audioManager;

  /**
   * Set in onCreate and used only by updateCarrierLabel to look up carrier and plan names.
   */
  private CallServiceResolver callServiceResolver = null;

  /**
   * AndroidX requires launchers to be registered before the activity starts, hence the field
   * initializers. The request code is only a local tag that tells handleActivityResult which
   * launcher answered.
   */
  private ActivityResultLauncher<Intent> pushSettingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
    @Override
    public void onActivityResult(ActivityResult o) {
      int requestCode = 0;
      handleActivityResult(requestCode, o.getResultCode(), o.getData());
    }
  });

  private ActivityResultLauncher<Intent> pushCallLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
    @Override
    public void onActivityResult(ActivityResult o) {
      int requestCode = 1;
      handleActivityResult(requestCode, o.getResultCode(), o.getData());
    }
  });

  /**
   * Code 0 is the push setting result and code 1 the push-call result. Any other result code
   * leaves the screen untouched.
   */
  private void handleActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 0) {
      if (resultCode == RESULT_OK) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_check_push_enabled);
        // The push click handler never flips the checkbox itself, so it changes only here, once
        // PushActivity reports RESULT_OK.
        checkBox.toggle();
      }
    } else if (requestCode == 1) {
      if (resultCode == RESULT_OK) {
        Button b = (Button) findViewById(R.id.com0602_btn_push_call);
        // The label is re-read from PushCallUtils rather than flipped, so it shows whatever state
        // PushCallActivity left behind.
        boolean enabled = PushCallUtils.isPushCallEnabled(SettingAppliAndCallActivity.this);
        b.setText(enabled ? R.string.com0602_btn_push_call_enabled : R.string.com0602_btn_push_call_disabled);
      }
    }
  }

  @Override
  protected ConfigKeys.ServiceCode getStateListener() {
    return ConfigKeys.ServiceCode.COM0602;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Logger.log(TAG, "onCreate");
    super.onCreate(savedInstanceState);

    // The voice-call stream of this AudioManager is what the volume dialog reads and sets.
    audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    settingStore = new SettingStore(this, "spitz.call", 2);

    setContentView(R.layout.com0602);
    disableBackKey();

    // Resolve CallService with Factory method
    callServiceResolver = (CallServiceResolver) SpitzApplication.getObject(2);

    // The label follows the key 131073 flag: false shows btn01_1 and true shows btn01_2. This
    // matches index 0 and 1 of buildCallModeDialog.
    Button mode = (Button) findViewById(R.id.com0602_btn01);
    mode.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        // DialogHelper routes id 10 to onCreateDialog, which returns buildCallModeDialog.
        DialogHelper.showDialog(SettingAppliAndCallActivity.this, 10, null);
      }
    });
    mode.setText(settingStore.getBooleanSetting(131073) ? R.string.com0602_btn01_2 : R.string.com0602_btn01_1);

    Button mode2 = (Button) findViewById(R.id.com0602_btn_push_call);
    mode2.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        DialogHelper.showDialog(SettingAppliAndCallActivity.this, 13, null);
      }
    });
    mode2.setText(PushCallUtils.isPushCallEnabled(this) ? R.string.com0602_btn_push_call_enabled : R.string.com0602_btn_push_call_disabled);
    // Without an available account the push-call row cannot be opened, but its label still reports
    // the stored state.
    mode2.setEnabled(AccountResolver.isAccountAvailable(this));

    Button volume = (Button) findViewById(R.id.com0602_btn02);
    volume.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Id 11 is built by buildVolumeDialog, and onPrepareDialog re-reads the current volume
        // each time it is shown.
        DialogHelper.showDialog(SettingAppliAndCallActivity.this, 11, null);
      }
    });

    Button advButton = (Button) findViewById(R.id.com0602_advance_btn);
    advButton.setOnClickListener( new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingAppliAndCallActivity.this, AdvanceSettingActivity.class);
        startActivity(intent);
      }
    });

    Button sound = (Button) findViewById(R.id.com0602_btn03);
    sound.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingAppliAndCallActivity.this, SoundSettingActivity.class);
        startActivity(intent);
      }
    });

    CheckBox checkBoxH2 = (CheckBox) findViewById(R.id.com0602_checkbox08);
    checkBoxH2.setChecked(OssUtil.isSkinDialEnabled(this));

    Button btn08 = (Button) findViewById(R.id.com0602_btn13);
    btn08.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Every toggle row follows this order: flip the checkbox first, then persist
        // checkbox.isChecked(). The stored value is therefore the new state.
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_checkbox08);
        checkBox.toggle();
        OssUtil.setSkinDialEnabled(SettingAppliAndCallActivity.this, checkBox.isChecked());

        Button button = (Button) findViewById(R.id.com0602_btn14);
        // btn14 is enabled exactly when skin dial is on, both after this toggle and when the
        // screen opens.
        button.setEnabled(checkBox.isChecked());
      }
    });

    Button btn09 = (Button) findViewById(R.id.com0602_btn14);
    btn09.setEnabled(OssUtil.isSkinDialEnabled(this));
    btn09.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(SettingAppliAndCallActivity.this, SettingSkinActivity.class);
        startActivity(intent);
      }
    });

    CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_checkbox04);
    checkBox.setChecked(OssUtil.isFlagG1(this));

    Button btn04 = (Button) findViewById(R.id.com0602_btn04);
    btn04.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_checkbox04);
        checkBox.toggle();
        OssUtil.setFlagG1(SettingAppliAndCallActivity.this, checkBox.isChecked());
      }
    });

    CheckBox checkBox2 = (CheckBox) findViewById(R.id.com0602_checkbox05);
    checkBox2.setChecked(OutgoingCallUtils.isPhoneCallEnabled(this));

    Button btn05 = (Button) findViewById(R.id.com0602_btn05);
    btn05.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_checkbox05);
        checkBox.toggle();
        OutgoingCallUtils.setPhoneCallEnabled(SettingAppliAndCallActivity.this, checkBox.isChecked());
      }
    });

    CheckBox checkBox3 = (CheckBox) findViewById(R.id.com0602_check_push_enabled);
    checkBox3.setChecked(PushHelper.isPushEnabled(this));

    Button btnPush = (Button) findViewById(R.id.com0602_btn_push_enabled);
    btnPush.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_check_push_enabled);
        Intent intent = new Intent(SettingAppliAndCallActivity.this, PushActivity.class);
        // The timing names the change being requested: a checked box asks for ON_TO_OFF and an
        // unchecked one for OFF_TO_ON. The box itself waits for handleActivityResult.
        intent.putExtra("push_timing", (checkBox.isChecked() ? ContractEvent.CHANGE_SETTING_ON_TO_OFF
                : ContractEvent.CHANGE_SETTING_OFF_TO_ON).name());
        pushSettingLauncher.launch(intent);
      }
    });

    TextView pushdest = (TextView) findViewById(R.id.com0602_text_push_description);
    // An empty description would leave a blank row, so it is hidden.
    if (TextUtils.isEmpty(pushdest.getText())) {
      pushdest.setVisibility(View.GONE);
    }

    if (!PushHelper.isPushSupported(this)) {
      // When push is unsupported, the checkbox's parent row, its header and its description are
      // all removed from the layout.
      ViewGroup vg = (ViewGroup) findViewById(R.id.com0602_check_push_enabled).getParent();
      vg.setVisibility(View.GONE);
      findViewById(R.id.com0602_text_push).setVisibility(View.GONE);
      findViewById(R.id.com0602_text_push_description).setVisibility(View.GONE);
    }

    CheckBox checkBox4 = (CheckBox) findViewById(R.id.com0602_checkbox06);
    checkBox4.setChecked(OssUtil.isFlagH1(this));

    Button btn06 = (Button) findViewById(R.id.com0602_btn06);
    btn06.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_checkbox06);
        checkBox.toggle();
        OssUtil.setFlagH1(SettingAppliAndCallActivity.this, checkBox.isChecked());
      }
    });

    CheckBox checkBox5 = (CheckBox) findViewById(R.id.com0602_checkbox11);
    checkBox5.setChecked(OssUtil.isCoreFrameworkFlagSet(this));

    Button btn11 = (Button) findViewById(R.id.com0602_btn11);
    btn11.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_checkbox11);
        checkBox.toggle();
        OssUtil.setCoreFrameworkFlag(SettingAppliAndCallActivity.this, checkBox.isChecked());
      }
    });

    int pos = settingStore.getIntValue(65587);
    CheckBox checkBoxHold = (CheckBox) findViewById(R.id.com0602_checkbox07);
    // Odd values (1, 3) show the box checked and even values (0, 2) unchecked. Any other value
    // leaves the layout's default state.
    switch (pos) {
    case 0:
      checkBoxHold.setChecked(false);
      break;
    case 1:
      checkBoxHold.setChecked(true);
      break;
    case 2:
      checkBoxHold.setChecked(false);
      break;
    case 3:
      checkBoxHold.setChecked(true);
      break;
    }

    Button btn07 = (Button) findViewById(R.id.com0602_btn07);
    btn07.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CheckBox checkBox = (CheckBox) findViewById(R.id.com0602_checkbox07);
        checkBox.toggle();

        // The new value swaps within each pair: 0 to 1, 1 to 0, 2 to 3 and 3 to 2. For example,
        // stored 2 becomes 3, which onCreate would show as checked. Values outside 0 to 3 are
        // written back unchanged.
        int state = settingStore.getIntValue(65587);
        int newState = state;
        switch (state) {
          case 0:
              newState = 1;
              break;
          case 1:
              newState = 0;
              break;
          case 2:
              newState = 3;
              break;
          case 3:
              newState = 2;
              break;
        }

        // The value is stored first and then pushed to CallControl under the same key, so both
        // hold the same value.
        settingStore.setSettingInt(65587, newState);
        CallControl.syncIntConfig(65587, newState);
      }
    });

    // The whole row area07 is hidden when VoipSettings.isResourceFlagOrDefault returns true.
    if (VoipSettings.isResourceFlagOrDefault(this)) {
      findViewById(R.id.com0602_area07).setVisibility(View.GONE);
    }

    Button btn08_select_carrier = (Button) findViewById(R.id.com0602_btn08);
    btn08_select_carrier.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Logger.log(TAG, "onClick");

        Intent intent = new Intent(SettingAppliAndCallActivity.this, SelectCarrierActivity.class);
        // false tells SelectCarrierActivity this is not the first choice. The new carrier shows up
        // here through onResume.
        intent.putExtra("key_is_first_choice", false);
        startActivity(intent);
      }

    });

    Button btn08_outgoingvolume = (Button) findViewById(R.id.com0602_btn09);
    btn08_outgoingvolume.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Logger.log(TAG, "onClick");
        Intent intent = new Intent(SettingAppliAndCallActivity.this, VolumeSettingActivity.class);
        startActivity(intent);
      }
    });
  }

  @Override
  protected void onDestroy() {
    Logger.log(TAG, "onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    Logger.log(TAG, "onPause");
    super.onPause();
  }

  @Override
  protected void onRestart() {
    Logger.log(TAG, "onRestart");
    super.onRestart();
  }

  @Override
  protected void onResume() {
    Logger.log(TAG, "onResume");
    super.onResume();
    // Runs on the first display and after returning from SelectCarrierActivity, so the carrier
    // button shows the stored carrier and plan.
    updateCarrierLabel();
  }

  @Override
  protected void onStart() {
    Logger.log(TAG, "onStart");
    super.onStart();
  }

  @Override
  protected void onStop() {
    Logger.log(TAG, "onStop");
    super.onStop();
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args, DialogHelper helper) {
    // Ids 10, 11 and 13 come from this screen's buttons. Id 12 shows a message, and any other id
    // is left to the base class.
    switch (id) {
      case 10: {
        return buildCallModeDialog();
      }
      case 13:
        return buildPushCallDialog();
      case 11:
        return buildVolumeDialog();
      case 12:
        // Id 12 needs a non-null args bundle whose "message" int is a string resource id.
        return new MessageDialog.MessageDialogBuilder(this, helper).setMessageResource(args.getInt("message"))
            .setCloseListener(null).build();
    }
    return super.onCreateDialog(id, args, helper);
  }

  @Override
  public void onPrepareDialog(int id, Dialog dialog, Bundle args, DialogHelper helper) {
    Logger.debug(TAG, "dialog");
    switch (id) {
      case 11:
        // The bar position is the stream volume plus one. For example, volume 0 sets progress 1,
        // which keeps the bar away from the reserved zero position.
        volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) + 1);
    }
    super.onPrepareDialog(id, dialog, args, helper);
  }

  private Dialog buildCallModeDialog() {
    // Label order fixes the meaning of idx: 0 stores false and 1 stores true under key 131073.
    final String[] labels = new String[] { getString(R.string.com0602_btn01_1), getString(R.string.com0602_btn01_2) };

    return new AlertDialog.Builder(this).setTitle(R.string.com0602_select).setItems(labels, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface di, int idx) {
        Button button = (Button) findViewById(R.id.com0602_btn01);
        button.setText(labels[idx]);

        if (idx == 0) {
          settingStore.setSettingFlag(131073, false);
        } else {
          settingStore.setSettingFlag(131073, true);
        }

        // The flag is stored first and then synced to CallControl with the same value.
        CallControl.syncBoolConfig(131073,
            idx == 0 ? false : true);
      }
    }).create();
  }

  private Dialog buildVolumeDialog() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setPadding(20, 20, 20, 20);

    TextView label = new TextView(this);
    label.setText(R.string.com0602_volume_notify);
    layout.addView(label);

    // Progress is the stream volume plus one; zero is never selectable
    volumeSeekBar = new SeekBar(this);
    // One extra step on top gives room for the shift by one. For example, a stream maximum of 5
    // makes the bar run 0 to 6, where progress 1 means volume 0 and progress 6 means volume 5.
    volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) + 1);
    volumeSeekBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar arg0) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar arg0) {
      }

      @Override
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        // Snapping 0 back to 1 keeps the volume computed at OK from going below zero. The nested
        // callback with value 1 does nothing further.
        if (value == 0) {
          bar.setProgress(1);
        }
      }
    });
    layout.addView(volumeSeekBar);

    // Only OK applies the volume. The neutral button has a null listener, so it just closes the
    // dialog and leaves the stream as it was.
    return new AlertDialog.Builder(this).setTitle(R.string.com0602_volume)
        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int button) {
            // The shift by one is removed here. Flags 0 means AudioManager shows no volume UI of
            // its own.
            int volume = volumeSeekBar.getProgress() - 1;
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
          }
        }).setNeutralButton(R.string.com0602_cancel, null).setView(layout).create();
  }

  private Dialog buildPushCallDialog() {
    final String[] labels = new String[] { getString(R.string.com0602_btn_push_call_enabled),
        getString(R.string.com0602_btn_push_call_disabled) };
    return new AlertDialog.Builder(this).setTitle(R.string.com0602_push_call).setItems(labels,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // e stays null when the choice matches the current state, so no activity starts. For
            // example, choosing index 0 while push call is already enabled does nothing.
            SystemEvent e = null;
            boolean enabled = PushCallUtils.isPushCallEnabled(SettingAppliAndCallActivity.this);
            if (which == 0) {
              if (!enabled) {
                e = SystemEvent.CHANGE_PUSH_CALL_OFF_TO_ON;
              }
            } else {
              if (enabled) {
                e = SystemEvent.CHANGE_PUSH_CALL_ON_TO_OFF;
              }
            }
            if (e != null) {
              Intent intent = new Intent(SettingAppliAndCallActivity.this, PushCallActivity.class)
                      .putExtra("push_call_timing", e.name());
              // The result comes back to handleActivityResult with code 1, which re-reads the
              // push-call state for the button label.
              pushCallLauncher.launch(intent);
            }
          }
        }).create();
  }

  /**
   * Builds the carrier label from OssUtil.getCarrier and getPlan, and both must be non-null.
   * OTHER, or any code not found in the lookups, shows the generic carrier label.
   */
  private void updateCarrierLabel() {
    Button button = (Button) findViewById(R.id.com0602_btn08);

    String fmt = getString(R.string.com0602_carrier_format);
    String code1 = OssUtil.getCarrier(this);
    String code2 = OssUtil.getPlan(this);

    int resId1;
    int resId2;
    // The OTHER carrier skips both lookups and leaves both ids at 0.
    if (!code1.equals(CarrierType.OTHER.name())) {
      resId1 = 0;
      // Each row pairs a carrier code at [0] with a string resource name at [1]. The name becomes
      // an id through getIdentifier, and the last matching row wins. The id stays 0 if nothing
      // matches or the name has no resource.
      ArrayList<String[]> list = callServiceResolver.getHistory(this);
      for (int i = 0; i < list.size(); i++) {
        String[] strings = (String[]) list.get(i);
        if (code1.equals(strings[0])) {
          resId1 = getResources().getIdentifier(strings[1], "string", getPackageName());
        }
      }
      resId2 = 0;
      // The plan rows are fetched for carrier code1 and matched against code2 in the same way.
      list = callServiceResolver.queryContacts(this, code1);
      for (int i = 0; i < list.size(); i++) {
        String[] strings = (String[]) list.get(i);
        if (code2.equals(strings[0])) {
          resId2 = getResources().getIdentifier(strings[1], "string", getPackageName());
        }
      }
    } else {
      resId1 = 0;
      resId2 = 0;
    }

    // A 0 from either lookup falls back to the generic label. Otherwise the two resolved strings
    // fill {0} and {1} of the format resource.
    if (resId1 == 0 || resId2 == 0) {
      button.setText(R.string.com0602_other_carrier);
    } else {
      button.setText(MessageFormat.format(fmt, getString(resId1), getString(resId2)));
    }
  }
}
