package app.notification;

import com.garrebex.voip.android.com050plus.R;

/**
 * Static holders filled by register(); each stays null until assigned.
 */
public class ResourceRegistry {
    public static ResourceProvider sourceHolder;
    public static ResourceProvider.UnusedIdSource unusedIdsHolder;
    public static ResourceProvider.MiscIdAccessor miscIdsHolder;
    public static ResourceProvider.ColorIdAccessor colorIdsHolder;
    public static ResourceProvider.StringIdAccessor stringIdsHolder;
    public static ResourceProvider.AnimIdAccessor animIdsHolder;
    public static ResourceProvider.DrawableIdAccessor drawableIdsHolder;
    public static ResourceProvider.NoIdAccessor noIdsHolder;

    public static final void register(ResourceProvider provider) {
        // The provider is stored before any accessor is requested from it.
        sourceHolder = provider;
        unusedIdsHolder = provider.unusedSourceA();
        miscIdsHolder = provider.getMiscIds();
        colorIdsHolder = provider.getColorIds();
        stringIdsHolder = provider.getStringIds();
        animIdsHolder = provider.getAnimIds();
        drawableIdsHolder = provider.getDrawableIds();
        noIdsHolder = provider.getNoIds();
    }

    /** String ids by role: the notification channels and their group. */
    public static final class StringIds {
        private StringIds() {
        }

        public static int notificationGroupId() { return R.string.notification_group_id; }
        public static int notificationGroupName() { return R.string.notification_group_name; }
        public static int statusChannelId() { return R.string.status_channel_id; }
        public static int statusChannelName() { return R.string.status_channel_name; }
        public static int alertChannelId() { return R.string.alert_channel_id; }
        public static int alertChannelName() { return R.string.alert_channel_name; }
        public static int soundChannelId() { return R.string.sound_channel_id; }
        public static int soundChannelName() { return R.string.sound_channel_name; }
        public static int pushChannelId() { return R.string.push_channel_id; }
        public static int pushChannelName() { return R.string.push_channel_name; }
        /** The service's ongoing notification goes to the quiet status channel. */
        public static int serviceChannelId() { return R.string.status_channel_id; }
        /** Other notices go to the alert channel (lights, no sound). */
        public static int notificationChannelId() { return R.string.alert_channel_id; }
        /** Incoming calls go to the push channel. */
        public static int incomingCallChannelId() { return R.string.push_channel_id; }
    }
}
