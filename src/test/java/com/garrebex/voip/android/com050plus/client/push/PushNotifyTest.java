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

import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.ConfirmPermissionActivity;
import com.garrebex.voip.android.com050plus.service.ComFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A notice push handed to the app's messaging service is shown as a notification whose tap opens
 * the app with the push data; a data-only push shows nothing.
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
}
