package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import app.contacts.ui.ImsActions;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.client.MainActivity;
import ims.ui.ImsConstants;
import oss.OssUtil;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The non-member test call on the settings of a first start: it takes its server from them, plays
 * the opening guidance and then starts its media; ended, it ends its sound session.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ComApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NonMemberTestCallTest {

    @After
    public void tearDown() throws Exception {
        FreshProcess.end();
    }

    @Test
    public void callReachesItsMediaAndItsEndEndsItsSound() throws Exception {
        FreshProcess.begin();
        Application app = RuntimeEnvironment.getApplication();
        new VoIPSettingsAdapter(app, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(app))).start();
        MainActivity.initSettings(app);
        // the device is on Wi-Fi
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);

        ActivityController<NonMemberTestCallActivity> call = Robolectric.buildActivity(NonMemberTestCallActivity.class,
                new Intent(ImsActions.ACTION_IMS_CALL, Uri.parse("tel:" + OssUtil.getStoredJ1(app)))).setup();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (int i = 0; i < 60 && audio.getMode() != AudioManager.MODE_IN_COMMUNICATION; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }

        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        // the user ends it: its sound session ends and the audio mode is back to normal
        call.get().findViewById(ResourceIds.ViewIds.getAltEndCallStubId()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        call.pause().stop().destroy();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }
}
