package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.garrebex.voip.android.com050plus.R;

import app.call.SettingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The volume settings: the noise reduction switch and the speaker gain chosen in its dialog are
 * stored in the call settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class VolumeSettingActivityTest {

    @Test
    public void noiseReductionAndGainAreStored() {
        SettingStore store = new SettingStore(RuntimeEnvironment.getApplication(), "spitz.call", 2);
        store.putIntSetting(65583, "I_MIC_GAIN", false, 0);
        store.putIntSetting(65584, "I_SPK_GAIN", false, 0);
        store.putIntSetting(1114129, "I_NOISE_REDUCTION", false, 0);
        VolumeSettingActivity activity = Robolectric.buildActivity(VolumeSettingActivity.class).setup().get();

        activity.findViewById(R.id.com0615_btn01).performClick();
        assertEquals(1, store.getIntValue(1114129));
        // the mic gain is not offered while noise reduction is on
        assertFalse(activity.findViewById(R.id.com0615_btn02).isEnabled());

        activity.findViewById(R.id.com0615_btn03).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = findSeekBar(dialog.getWindow().getDecorView());
        bar.setProgress(13);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, store.getIntValue(65584));
        assertEquals("+3", ((Button) activity.findViewById(R.id.com0615_btn03)).getText().toString());
    }

    private static SeekBar findSeekBar(View view) {
        if (view instanceof SeekBar) {
            return (SeekBar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                SeekBar found = findSeekBar(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
