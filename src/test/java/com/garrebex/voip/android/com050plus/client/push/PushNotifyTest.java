package com.garrebex.voip.android.com050plus.client.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;


import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.com050plus.service.ComFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.call.ComUtil;
import app.call.ConfirmDialogFragment;
import app.device.ObjectCache;
import app.jaltatix.CallServiceResolver;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.SpitzApplication;

import java.util.function.BooleanSupplier;

import push.standin.NoticeStandInServer;

/**
 * A notice push handed to the app's messaging service is shown as a notification whose tap opens
 * the app with the push data; a data-only push shows nothing. The notice is stored for the notice
 * list, which shows it and opens it with its contents fetched from the notice server.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotifyTest {

    private static Intent push(boolean withNotification) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "sender")
                .putExtra("item", "N1");
        if (withNotification) {
            intent.putExtra("gcm.notification.title", "Maintenance")
                    .putExtra("gcm.notification.body", "Tonight from 2 to 4");
        }
        return intent;
    }

    @Test
    public void noticePushIsShownAndItsTapOpensTheApp() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ComFirebaseMessagingService.class, push(true)).create().startCommand(0, 1);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(R.id.push_notify);
        assertEquals("Maintenance", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tonight from 2 to 4", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, n.number);

        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ConfirmPermissionActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("N1", tap.getStringExtra("item"));
        assertTrue(PushNotifyHelper.isPushNotifyIntent(tap));
        assertTrue(PushNotifyHelper.isAppFgPushNotifyIntent(tap));

        // a second notice while the first is shown raises the count on the same notification
        Robolectric.buildService(ComFirebaseMessagingService.class, push(true)).create().startCommand(0, 2);
        assertEquals(2, shadowOf(nm).getNotification(R.id.push_notify).number);

        PushNotifyHelper.cancelNotification(context);
        assertNull(shadowOf(nm).getNotification(R.id.push_notify));
    }

    @Test
    public void dataOnlyPushShowsNothing() {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ComFirebaseMessagingService.class, push(false)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        assertFalse(PushNotifyHelper.isPushNotifyIntent(null));
    }

    /** Runs the main looper until the loaders' background work has delivered. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @Config(application = LifecycleCallbacksSupportApplication.class)
    public void pushedNoticeIsListedAndOpens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ComFirebaseMessagingService.class, push(true)).create().startCommand(0, 1);
        NoticeStandInServer server = new NoticeStandInServer();
        server.publish("N1", "2026-12-01 10:00:00", "メンテナンス", "Maintenance", "今夜2時から4時", "Tonight from 2 to 4");
        server.start();

        SpitzApplication.setObject(3, Boolean.FALSE); // no call in progress
        ObjectCache.put(2, new CallServiceResolver()); // as the app puts it at its start
        // the app's setting items with their defaults: no account screen open
        FreshProcess.keys();
        new VoIPSettingsAdapter(context, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(context))).start();
        // the notice server's location points here
        ComUtil.updateStringSettingForCall(context, PrefKeys.PUSH_SETTING_TEXT_KEY,
                "http://127.0.0.1:" + server.getPort() + "/info");
        NotificationListActivity activity = Robolectric.setupActivity(NotificationListActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 0);
        idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ConfirmDialogFragment
                        && "Tonight from 2 to 4".equals(f.getArguments().getString("message"))));
        assertEquals("/info/050plus_pushinfo_N1.xml", server.getRequests().get(0));
        server.stop();
    }
}
