package com.garrebex.voip.android.com050plus.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.os.PowerManager;

import androidx.startup.InitializationProvider;

import app.call.NotificationUtil;
import app.push2.PushHelper;

import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.push.PushActivity;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the manifest's launcher opens the consent screen on a first run; once the policy is
 * accepted (and the permissions are there) the splash follows and, when the IMS service reports
 * ready, the main screen, which asks about push notices before the welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ComApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartPathTest {

    @After
    public void tearDown() throws Exception {
        FreshProcess.end();
    }

    @Test
    public void startsAtConsentThenMainScreenOnceAccepted() throws Exception {
        // A fresh process: no calling-state monitor yet from another test run in this JVM.
        FreshProcess.begin();
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's start-up provider with the process; it starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        RoleManager roles = (RoleManager) app.getSystemService(Context.ROLE_SERVICE);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_CALL_REDIRECTION);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION);

        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        assertEquals(ConfirmPermissionActivity.class.getName(), found.get(0).activityInfo.name);
        ActivityController<ConfirmPermissionActivity> consent = Robolectric.buildActivity(
                ConfirmPermissionActivity.class, main.setClassName(app, found.get(0).activityInfo.name)).setup();

        consent.get().findViewById(R.id.agree).performClick();
        ShadowLooper.idleMainLooper();
        // Full-screen notices are asked for on the way: the user opens their setting and comes back.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        consent.pause().resume();
        Intent next = nextStarted(app, MainActivityStarter.class);
        assertEquals(MainActivityStarter.class.getName(), next.getComponent().getClassName());

        Robolectric.buildActivity(MainActivityStarter.class, next).setup();
        // The splash starts the IMS service once the settings are in place; the service, on a
        // fresh settings store, reports ready from its own thread, and the splash stays 2 s at least.
        Intent service = null;
        for (int i = 0; i < 100 && service == null; i++) {
            Thread.sleep(100);
            service = shadowOf(app).getNextStartedService();
        }
        assertEquals(IpphoneService.class.getName(), service.getComponent().getClassName());
        ServiceController<IpphoneService> ims = Robolectric.buildService(IpphoneService.class, service)
                .create().startCommand(0, 1);
        next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            next = nextStarted(app, MainActivity.class);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity mainScreen = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(mainScreen.isFinishing());
        // A new install has missed no calls yet; one missed call is counted from there.
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notices).getNotification(4098));
        NotificationUtil.onMissedCall(app);
        assertEquals(1, shadowOf(notices).getNotification(4098).number);

        // The first start asks about push notices; once they are allowed the welcome screen follows,
        // and the answer is kept.
        ShadowLooper.idleMainLooper();
        IntentForResult asked = shadowOf(mainScreen).getNextStartedActivityForResult();
        assertEquals(PushActivity.class.getName(), asked.intent.getComponent().getClassName());
        Activity push = Robolectric.buildActivity(PushActivity.class, asked.intent).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(mainScreen).receiveResult(asked.intent, shadowOf(push).getResultCode(), null);
        assertEquals(WelcomeActivity.class.getName(), nextStarted(app, WelcomeActivity.class).getComponent().getClassName());
        assertTrue(PushHelper.isPushEnabled(app));
        assertTrue(PushHelper.isPushConfirmDone(app));
        ims.destroy();
    }

    @Test
    public void serviceRecreatedWithoutIntentAsksToBeKept() throws Exception {
        FreshProcess.begin();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        ComApplication.initSettings("StartPathTest", app);
        // The system recreates the killed sticky service (push off) and hands it no intent.
        ServiceController<IpphoneService> ims = Robolectric.buildService(IpphoneService.class).create();
        assertEquals(Service.START_STICKY, ims.get().onStartCommand(null, 0, 1));
        // The service's own thread sets the framework up before the service is stopped.
        for (int i = 0; i < 100 && ims.get().getFramework().getEnabler("framework.core") == null; i++) {
            Thread.sleep(100);
        }
        ims.destroy();
    }

    /** The next activity started of the given class; the ones before it are passed over. */
    private static Intent nextStarted(Application app, Class<?> activity) {
        Intent next = shadowOf(app).getNextStartedActivity();
        while (next != null && (next.getComponent() == null
                || !activity.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(app).getNextStartedActivity();
        }
        return next;
    }
}
