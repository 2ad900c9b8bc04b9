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
        /** Titles of the IMS settings screens. */
        public static int authSettingsTitle() { return R.string.auth_settings_title; }
        public static int coreSettingsTitle() { return R.string.core_settings_title; }
        public static int hgwSettingsTitle() { return R.string.hgw_settings_title; }
        public static int networkSettingsTitle() { return R.string.network_settings_title; }
        public static int stackSettingsTitle() { return R.string.stack_settings_title; }
        public static int tlsSettingsTitle() { return R.string.tls_settings_title; }
        public static int userSettingsTitle() { return R.string.user_settings_title; }
        public static int staticFlagOnSummary() { return R.string.static_flag_on_summary; }
        public static int staticFlagOffSummary() { return R.string.static_flag_off_summary; }
    }

    /** The preference screens (res/xml) of the IMS settings. */
    public static final class PrefScreenIds {
        private PrefScreenIds() {
        }

        public static int networkPreferences() { return R.xml.ims_network_prefs; }
        public static int stackPreferences() { return R.xml.ims_stack_prefs; }
        public static int tlsPreferences() { return R.xml.ims_tls_prefs; }
        public static int userPreferences() { return R.xml.ims_user_prefs; }
    }

    /** Layouts of the list screens (settings index, IMS settings, admin list). */
    public static final class LayoutIds {
        private LayoutIds() {
        }

        public static int imsPreferenceLayout() { return R.layout.ims_preference_layout; }
        public static int settingList() { return R.layout.setting_list; }
        public static int listLayout() { return R.layout.list_layout; }
    }

    /** Options menus. */
    public static final class MenuIds {
        private MenuIds() {
        }

        public static int imsPreferenceMenu() { return R.menu.ims_preference_menu; }
    }

    /** Menu item ids, and the containers that hold the lists of the list screens. */
    public static final class MenuItemIds {
        private MenuItemIds() {
        }

        public static int preferenceList() { return R.id.preference_list; }
        public static int settingIndex() { return R.id.setting_index; }
        public static int listMenu() { return R.id.list_menu; }
        public static int menuStart() { return R.id.menu_start; }
        public static int menuStop() { return R.id.menu_stop; }
        public static int menuShutdown() { return R.id.menu_shutdown; }
    }

    /** The same screens, asked for by the screen that shows them. */
    public static final PreferenceScreens preferenceScreens = new PreferenceScreens();

    public static final class PreferenceScreens {
        public int getAuthScreenId() { return R.xml.ims_auth_prefs; }
        public int getCorePrefScreenId() { return R.xml.ims_core_prefs; }
        public int getHgwScreenId() { return R.xml.ims_hgw_prefs; }
    }
}
