/*
 * Builds Android Notification objects with NotificationCompat.Builder, and each static method
 * picks its channel id from a ResourceRegistry string resource. The service channel is used by
 * createServiceNotification and createForegroundNotification, the sound channel by
 * createSoundNotification, and the general notification channel by the other three methods. Every
 * method creates a new builder, chains its setters, and on API 29 or newer turns off
 * system-generated contextual actions before build(). No state is kept between calls, so the
 * methods can be called in any order.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.garrebex.voip.android.com050plus.R;

/**
 * Builders for the app's notifications.
 */
public class NotificationHelper {

    /**
     * Create regular service notification.
     *
     * @return Notification object
     */
    public static Notification createServiceNotification(Context ctx) {
        // Uses the service channel; only the channel, the app's notification icon as small icon and
        // foreground behaviour are set.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ctx.getString(ResourceRegistry.StringIds.serviceChannelId()))
                .setSmallIcon(R.drawable.ic_notify_app);
        // Build.VERSION_CODES.Q is API 29, the same threshold the other methods write as the
        // literal 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // No system-generated contextual actions.
            b.setAllowSystemGeneratedContextualActions(false);
        }
        // FOREGROUND_SERVICE_IMMEDIATE asks the system to show the notification as soon as a
        // foreground service posts it, instead of letting the display be deferred.
        b.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
        return b.build();
    }

    /**
     * Create a regular notification.
     */
    public static Notification createNotification(
            final Context ctx,
            final int smallIconId,
            final CharSequence tikerText,
            final CharSequence title,
            final CharSequence text,
            final PendingIntent pendingInt,
            final int badgeNo,
            final int colorARGB,
            final int ledOnMS,
            final int ledOffMS,
            final int defaults // DEFAULT_***
    ) {
        // The timestamp is taken at call time, and setNumber is applied even when badgeNo is 0 or
        // negative, unlike createSummaryNotification. On API 26 and up the channel's settings
        // govern lights, sound and vibration, so colorARGB, ledOnMS, ledOffMS and defaults matter
        // mainly on older versions.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ctx.getString(ResourceRegistry.StringIds.notificationChannelId()))
                .setSmallIcon(smallIconId)
                .setTicker(tikerText)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(title)    // Set the title (first row)
                .setContentText(text)        // Set the text (second row)
                .setContentIntent(pendingInt)
                .setLights(colorARGB, ledOnMS, ledOffMS)
                .setDefaults(defaults)
                .setNumber(badgeNo);
        if (Build.VERSION.SDK_INT >= 29) {
            // No system-generated contextual actions.
            b.setAllowSystemGeneratedContextualActions(false);
        }
        return b.build();
    }

    /**
     * Create a regular notification with group.
     */
    public static Notification createGroupedNotification(
            final Context ctx,
            final int smallIconId,
            final CharSequence tikerText,
            final CharSequence title,
            final CharSequence text,
            final PendingIntent contentIntent,
            final PendingIntent deleteIntent,    // sent when the notification is dismissed
            final long when,
            final int colorARGB,
            final int ledOnMS,
            final int ledOffMS,
            final int defaults, // DEFAULT_***
            final String group
    ) {
        // Works like createNotification, but the caller supplies the timestamp. It also adds a
        // group key and a delete intent, and sets no badge number.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ctx.getString(ResourceRegistry.StringIds.notificationChannelId()))
                .setSmallIcon(smallIconId)
                .setTicker(tikerText)
                .setWhen(when)
                .setShowWhen(true)
                .setContentTitle(title)    // Set the title (first row)
                .setContentText(text)        // Set the text (second row)
                .setContentIntent(contentIntent)
                .setLights(colorARGB, ledOnMS, ledOffMS)
                .setDefaults(defaults)
                .setGroup(group)
                .setDeleteIntent(deleteIntent);
        if (Build.VERSION.SDK_INT >= 29) {
            // No system-generated contextual actions.
            b.setAllowSystemGeneratedContextualActions(false);
        }
        return b.build();
    }

    /**
     * Create foreground service notification.
     *
     * @return Notification object
     */
    public static Notification createForegroundNotification(
            final Context ctx,
            final int smallIconId,
            final CharSequence tickerText,
            final CharSequence title,
            final CharSequence text,
            final PendingIntent contentIntent
    ) {
        // Uses the service channel, like createServiceNotification. The ticker, text and content
        // intent may be null: buildServiceNotification passes null for all three and sets only a
        // title.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ctx.getString(ResourceRegistry.StringIds.serviceChannelId()))
                .setSmallIcon(smallIconId)
                .setTicker(tickerText)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(title)    // Set the title (first row)
                .setContentText(text)        // Set the text (second row)
                .setContentIntent(contentIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                ;
        if (Build.VERSION.SDK_INT >= 29) {
            // No system-generated contextual actions.
            b.setAllowSystemGeneratedContextualActions(false);
        }
        return b.build();
    }

    /**
     * Create a summary notification.
     */
    public static Notification createSummaryNotification(
            final Context ctx,
            final int smallIconId,
            final CharSequence tikerText,
            final CharSequence title,
            final CharSequence text,
            final PendingIntent pendingInt,
            final int badgeNo,
            final int colorARGB,
            final int ledOnMS,
            final int ledOffMS,
            final int defaults, // DEFAULT_***
            boolean summaryGroup,
            final String group
    ) {
        // When summaryGroup is true, this notification becomes the summary for the group key.
        // Notifications built by createGroupedNotification with the same group string are
        // collected under it.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ctx.getString(ResourceRegistry.StringIds.notificationChannelId()))
                .setSmallIcon(smallIconId)
                .setTicker(tikerText)
                .setContentTitle(title) // Set the title (first row)
                .setContentText(text) // Set the text (second row)
                .setContentIntent(pendingInt)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setLights(colorARGB, ledOnMS, ledOffMS)
                .setDefaults(defaults)
                .setGroupSummary(summaryGroup)
                .setGroup(group);
        // A badgeNo of 0 or less skips setNumber, so the builder keeps its default number.
        if (badgeNo > 0) {
            b.setNumber(badgeNo);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // No system-generated contextual actions.
            b.setAllowSystemGeneratedContextualActions(false);
        }
        return b.build();
    }

    /**
     * Create a regular notification with an optional sound.
     */
    public static Notification createSoundNotification(
            final Context ctx,
            final int smallIconId,
            final CharSequence tikerText,
            final CharSequence title,
            final CharSequence text,
            final PendingIntent pendingInt,
            final Uri soundUri
    ) {
        // Uses the sound channel. On API 26 and up the channel's own sound setting applies, so
        // setSound below mainly affects older versions.
        final NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, ctx.getString(ResourceRegistry.StringIds.soundChannelId()))
                .setSmallIcon(smallIconId)
                .setTicker(tikerText)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setContentTitle(title)    // Set the title (first row)
                .setContentText(text)        // Set the text (second row)
                .setContentIntent(pendingInt)
                ;
        // A null soundUri skips setSound, which leaves no explicit sound on the builder.
        if (soundUri != null) {
            b.setSound(soundUri);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            // No system-generated contextual actions.
            b.setAllowSystemGeneratedContextualActions(false);
        }
        return b.build();
    }

}
