/*
 * Edits call-audio settings: a noise-reduction toggle and the microphone and speaker gains, each
 * stored in a SettingStore and synced to CallControl when changed. onCreate derives the gain range
 * from two string resources, labels the buttons with the current values, and opens dialog 1 (mic)
 * or 2 (speaker) from the gain buttons. Each dialog wraps a seek bar whose progress is the gain
 * minus gainMin. onPrepareDialog reloads the stored value whenever a dialog opens, and OK saves
 * the bar's value and relabels the matching button. While the user drags, a toast shows the signed
 * gain after a 50 ms pause.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.BaseActivity;

import call.DialogUtils;
import app.call.SettingStore;
import app.sound.CallControl;
import app.util.DialogHelper;
import app.util.Logger;

import java.text.MessageFormat;

public class VolumeSettingActivity extends BaseActivity {

    /** Seek bar max (gain range) */
    private static int gainMax;
    /** Gain Min */
    private static int gainMin;

    /** seek bar (mic) */
    private SeekBar micSeekBar;
    /** seek bar (spk) */
    private SeekBar spkSeekBar;
    /** progress bar */
    private int pendingProgress;
    /** handler */
    private Handler handler;
    /** toast */
    private Toast toast;
    /** mic updater */
    private Runnable micUpdater;
    /** spk updater */
    private Runnable spkUpdater;

    /** setting data table */
    private SettingStore mputil;


    /**
     * {@inheritDoc}
     * 
     * @see com.altaria.android.ims.call.BaseActivity#onCreateDialog
     */
    @Override
    public Dialog onCreateDialog(final int id, Bundle arg, final DialogHelper dh) {
        // Ids 1 and 2 build the mic and speaker dialogs; every other id goes to the base activity.
        if (id == 2) {
            return this.createVolumeDialog(2, dh);
        } else if(id == 1) {
            return this.createVolumeDialog(1, dh);
        } else {
            return super.onCreateDialog(id, arg, dh);
        }
    }

    /**
     * The seek bar created here is stored in micSeekBar or spkSeekBar, which onPrepareDialog and
     * the OK handler read. The layout is the min icon, the bar taking the spare width through
     * weight 1, then the max icon.
     */
    private Dialog createVolumeDialog(final int id, DialogHelper dh)  {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(0, 20, 0, 20);
        // An empty toast is made up front so the updaters and dialog handlers always have one to
        // cancel.
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    
        ImageView viewMin = new ImageView(this);
        ImageView viewMax = new ImageView(this);
        viewMin.setImageResource((id == 1)?R.drawable.config_mic_min:R.drawable.config_spk_min);
        viewMax.setImageResource((id == 1)?R.drawable.config_mic_max:R.drawable.config_spk_max);
    
        layout.addView(viewMin);
    
        SeekBar seekBar;
        if (id == 1) {
            micSeekBar = new SeekBar(this);
            // Progress runs from 0 to gainMax, the whole gain span, and the gain is progress +
            // gainMin.
            micSeekBar.setMax(gainMax);
            micSeekBar.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            micUpdater = new Runnable() {
                public void run() {
                    toast.cancel();
                    // E.g. with gainMin -6, progress 8 shows "+2", progress 6 shows "0" and
                    // progress 2 shows "-4".
                    int volume = pendingProgress + gainMin;
                    toast = Toast.makeText(
                            VolumeSettingActivity.this,
                            (volume > 0) ? "+" + String.valueOf(volume) : String
                                    .valueOf(volume), Toast.LENGTH_SHORT);
                    toast.show();
                }
            };
            micSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    // Only user drags count. Each drag records the position, removes any pending
                    // post and re-posts the updater 50 ms later, so the toast redraws only once
                    // the thumb rests; pendingProgress is shared by both bars.
                    if (fromUser) {
                        pendingProgress = progress;
                        handler.removeCallbacks(micUpdater);
                        handler.postDelayed(micUpdater, 50);
                    }
                }
    
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
    
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            seekBar = micSeekBar;
        } else {
            spkSeekBar = new SeekBar(this);
            // Same as the mic branch, but wired to spkSeekBar and spkUpdater.
            spkSeekBar.setMax(gainMax);
            spkSeekBar.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            spkUpdater = new Runnable() {
                public void run() {
                    toast.cancel();
                    int volume = pendingProgress + gainMin;
                    toast = Toast.makeText(
                            VolumeSettingActivity.this,
                            (volume > 0) ? "+" + String.valueOf(volume) : String
                                    .valueOf(volume), Toast.LENGTH_SHORT);
                    toast.show();
                }
            };
            spkSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress,
                        boolean fromUser) {
                    if (fromUser) {
                        pendingProgress = progress;
                        handler.removeCallbacks(spkUpdater);
                        handler.postDelayed(spkUpdater, 50);
                    }
                }
    
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
    
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            seekBar = spkSeekBar;
        }
        layout.addView(seekBar);
        layout.addView(viewMax);
    
        AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
                (id == 1) ? R.string.com0615_txt07 : R.string.com0615_txt08)
                .setPositiveButton(R.string.common_ok,
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Button text;
                                // The gain comes from the bar's current progress, not from
                                // pendingProgress.
                                int value = ((id == 1) ? micSeekBar : spkSeekBar).getProgress() + gainMin;
                                if (id == 1) {
                                    // The mic branch writes key 65583 and the speaker branch
                                    // writes 65584; every write is mirrored into CallControl.
                                    mputil.setSettingInt(65583, value);
                                    CallControl.syncIntConfig(65583, value);
                                    text = (Button) findViewById(R.id.com0615_btn02);
                                    // If the value matches getIntSetting for the key, the label
                                    // uses the com0615_btn09_def pattern; otherwise it shows the
                                    // signed number, as onCreate does.
                                    if (value == mputil
                                            .getIntSetting(65583)) {
                                        text.setText(MessageFormat
                                                .format(getString(R.string.com0615_btn09_def),
                                                        String.valueOf(value)));
                                    } else {
                                        text.setText((value > 0) ? "+"
                                                + String.valueOf(value)
                                                : String.valueOf(value));
                                    }
                                } else {
                                    mputil.setSettingInt(65584, value);
                                    CallControl.syncIntConfig(65584, value);
                                    text = (Button) findViewById(R.id.com0615_btn03);
                                    if (value == mputil
                                            .getIntSetting(65584)) {
                                        text.setText(MessageFormat
                                                .format(getString(R.string.com0615_btn09_def),
                                                        String.valueOf(value)));
                                    } else {
                                        text.setText((value > 0) ? "+"
                                                + String.valueOf(value)
                                                : String.valueOf(value));
                                    }
                                }
                                // OK, the neutral button and a cancel all dismiss the toast.
                                toast.cancel();
                            }
                        })
                .setNeutralButton(R.string.com0615_cancel,
                        new Dialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                toast.cancel();
                            }
                        }).setView(layout).create();
    
        // The cancel listener is registered through the DialogHelper rather than on the dialog
        // itself.
        dh.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                toast.cancel();
            }
        });
        return alertDialog;
    }


    /**
     * 雑音抑制のON／OFF状態をストアから取得する。
     * 
     * @return 雑音抑制をON：true、雑音抑制をOFF：false
     */
    private boolean isNoiseReductionOn() {
        // Any non-zero stored value counts as on.
        return mputil.getIntValue(1114129)!=0?true:false;
    }

    /**
     * 雑音抑制のON／OFF状態をストアに保存する。
     * 
     * @param isOn
     *            雑音抑制を行う場合はtrueを設定する。
     */
    private void setNoiseReductionOn(boolean isOn) {
        // Stored as 1 or 0 and synced to CallControl at once.
        int value = (isOn ? 1 : 0);
        mputil.setSettingInt(1114129, value);
        CallControl.syncIntConfig(1114129, value);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args, DialogHelper dh) {
        Logger.info("VolumeSettingActivity", "dialog");
        switch (id) {
        case 1:  // mic
            // Reset from the stored gain every time the dialog opens, so a drag left by cancelling
            // is not shown; e.g. stored -2 with gainMin -6 gives progress 4. This call is not from
            // the user, so no toast fires.
            micSeekBar.setProgress(
                    mputil.getIntValue(65583)
                    - gainMin);
            break;
        case 2:  // speaker
            spkSeekBar.setProgress(
                    mputil.getIntValue(65584)
                    - gainMin);
            break;
        default:
            break;
        }

        super.onPrepareDialog(id, dialog, args, dh);
        DialogUtils.prepare(this, dialog);
    }


    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.debug("VolumeSettingActivity", "onCreate");
        super.onCreate(savedInstanceState);
        this.mputil = new SettingStore(this,
                "spitz.call", 2);

        // Main-looper handler, so the delayed toast runnables run on the UI thread.
        this.handler = new Handler(Looper.getMainLooper());

        // gainMax is the max resource minus the min resource, and gainMin works out to the min
        // resource because -(max - min - max) = min. E.g. resources 6 and -6 give gainMax 12 and
        // gainMin -6. Both fields are static, so all instances share the values from the latest
        // onCreate, and both must be set before any dialog is built.
        gainMax = Integer.valueOf(this.getString(R.string.com0615_gain_max))
                - Integer.valueOf(this.getString(R.string.com0615_gain_min));
        gainMin = -(gainMax - Integer.valueOf(this
                .getString(R.string.com0615_gain_max)));

        // ディスプレイオブジェクト設定
        setContentView(R.layout.com0615);

        CheckBox chkbox1 = (CheckBox) findViewById(R.id.com0615_checkbox01);
        chkbox1.setChecked(isNoiseReductionOn());
        Button btn = (Button) findViewById(R.id.com0615_btn01);
        btn.setOnClickListener(new View.OnClickListener() {
            /*
             * (非 Javadoc)
             * 
             * @see android.view.View.OnClickListener#onClick(android.view.View)
             */
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox) findViewById(R.id.com0615_checkbox01);
                // The button toggles the checkbox itself, saves the new state and disables the mic
                // gain button while noise reduction is on.
                cb.toggle();
                setNoiseReductionOn(cb.isChecked());
                findViewById(R.id.com0615_btn02).setEnabled(!cb.isChecked());
            }
        });

        btn = (Button) findViewById(R.id.com0615_btn02);
        // At start the mic button is enabled only while noise reduction is off.
        btn.setEnabled(!isNoiseReductionOn());
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showDialog(VolumeSettingActivity.this, 1, null);
            }
        });
        int value = mputil
                .getIntSetting(65583);
        // The stored value is compared with getIntSetting to choose between the default pattern
        // and the signed number.
        int mic_value = mputil
                .getIntValue(65583);
        btn.setText(mic_value == value ?
                MessageFormat.format(getString(R.string.com0615_btn09_def), String.valueOf(mic_value))
                : (mic_value > 0) ? "+" + String.valueOf(mic_value) : String.valueOf(mic_value));

        btn = (Button) findViewById(R.id.com0615_btn03);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showDialog(VolumeSettingActivity.this, 2, null);
            }
        });
        value = mputil
                .getIntSetting(65584);
        // mic_value is reused here for the speaker gain.
        mic_value = mputil
                .getIntValue(65584);
        btn.setText(mic_value == value ?
                MessageFormat.format(getString(R.string.com0615_btn09_def), String.valueOf(mic_value))
                : (mic_value > 0) ? "+" + String.valueOf(mic_value) : String.valueOf(mic_value));
    }


    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onDestroy ()
     */
    @Override
    protected void onDestroy() {
        // The lifecycle overrides here only log and then delegate to the superclass.
        Logger.debug("VolumeSettingActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onPause ()
     */
    @Override
    protected void onPause() {
        Logger.debug("VolumeSettingActivity", "onPause");
        super.onPause();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onRestart ()
     */
    @Override
    protected void onRestart() {
        Logger.debug("VolumeSettingActivity", "onRestart");
        super.onRestart();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onResume ()
     */
    @Override
    protected void onResume() {
        Logger.debug("VolumeSettingActivity", "onResume");
        super.onResume();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onStart ()
     */
    @Override
    protected void onStart() {
        Logger.debug("VolumeSettingActivity", "onStart");
        super.onStart();
    }

    /**
     * {@inheritDoc}
     * 
     * @see android.app.Activity#onStop ()
     */
    @Override
    protected void onStop() {
        // Log-only, like the other lifecycle overrides.
        Logger.debug("VolumeSettingActivity", "onStop");
        super.onStop();
    }
}
