/*
 * Keeps the ResourceProvider accessors in static fields once register runs, and groups further ids
 * from the generated R class into static holder classes by kind: strings, icons, preference
 * screens, layouts, menus and view ids. register must run before any holder field is read, because
 * until then each holder is null. The nested classes need no setup, since their methods return R
 * constants directly. DrawableIds routes through Kinds, so a change in Kinds reaches both.
 */
package app.notification;

import com.garrebex.voip.android.com050plus.R;

/**
 * Every member is static, so callers use the class without creating an instance.
 */
public class ResourceRegistry {
    /**
     * The provider last passed to register. It stays null until the first call.
     */
    public static ResourceProvider sourceHolder;
    /**
     * Each holder below is set from sourceHolder in register and is null before that, so calling a
     * method through it then throws NullPointerException. In this holder, unusedIdA to unusedIdD
     * throw even after register has run.
     */
    public static ResourceProvider.UnusedIdSource unusedIdsHolder;
    public static ResourceProvider.MiscIdAccessor miscIdsHolder;
    public static ResourceProvider.ColorIdAccessor colorIdsHolder;
    public static ResourceProvider.StringIdAccessor stringIdsHolder;
    public static ResourceProvider.AnimIdAccessor animIdsHolder;
    public static ResourceProvider.DrawableIdAccessor drawableIdsHolder;
    public static ResourceProvider.NoIdAccessor noIdsHolder;

    /**
     * Plain static writes with no locking, so another thread is not guaranteed to see the new
     * holders at once. Calling register again replaces every holder with fresh accessors from the
     * new provider.
     */
    public static final void register(ResourceProvider provider) {
        // sourceHolder is written first. A null provider leaves it null, then throws
        // NullPointerException on the next line, and the other holders keep their old values.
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
        /**
         * The private constructor keeps code outside ResourceRegistry from creating instances; the
         * class is only a set of static lookups.
         */
        private StringIds() {
        }

        /**
         * The group and each channel come as an id string plus a separate display-name string, so
         * creating one needs both ids of its pair.
         */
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
        /**
         * Two separate summary strings for one flag. Whoever shows the flag picks the on id or the
         * off id.
         */
        public static int staticFlagOnSummary() { return R.string.static_flag_on_summary; }
        public static int staticFlagOffSummary() { return R.string.static_flag_off_summary; }
        /** Defaults of the IMS settings, written by ImsSettingsAdapter at first start. */
        public static int acceptAnyRealm() { return R.string.def_accept_any_realm; }
        /**
         * Every default in this run is a string resource, even for ports, timers and flags.
         * Readers of these ids therefore get text and must convert it themselves.
         */
        public static int appAccessMode() { return R.string.def_app_access_mode; }
        public static int appDigestPasswd() { return R.string.def_app_digest_passwd; }
        public static int appDisplay() { return R.string.def_app_display; }
        public static int appLocalAddr() { return R.string.def_app_local_addr; }
        public static int appMilenageK() { return R.string.def_app_milenage_k; }
        public static int appMilenageOp() { return R.string.def_app_milenage_op; }
        public static int appSipTimer() { return R.string.def_app_sip_timer; }
        public static int appStaticFlag() { return R.string.def_app_static_flag; }
        public static int authRegOnly() { return R.string.def_auth_reg_only; }
        public static int autoBoot() { return R.string.def_auto_boot; }
        public static int batterySaveMode() { return R.string.def_battery_save_mode; }
        public static int clearReg() { return R.string.def_clear_reg; }
        public static int daemonRecovery() { return R.string.def_daemon_recovery; }
        public static int daemonWait() { return R.string.def_daemon_wait; }
        public static int defValHash() { return R.string.def_val_hash; }
        public static int defaultRetry() { return R.string.def_default_retry; }
        public static int delayRetransInvite() { return R.string.def_delay_retrans_invite; }
        public static int enableAuth() { return R.string.def_enable_auth; }
        public static int enableNwprof() { return R.string.def_enable_nwprof; }
        public static int enablePushCall() { return R.string.def_enable_push_call; }
        public static int enableSipOutbound() { return R.string.def_enable_sip_outbound; }
        public static int enableStaleCheck() { return R.string.def_enable_stale_check; }
        public static int enableUdpPing() { return R.string.def_enable_udp_ping; }
        public static int extraFlag() { return R.string.def_extra_flag; }
        public static int flowRecoverBase() { return R.string.def_flow_recover_base; }
        public static int flowRecoverMax() { return R.string.def_flow_recover_max; }
        public static int forceSipOutbound() { return R.string.def_force_sip_outbound; }
        public static int globalLocation() { return R.string.def_global_location; }
        public static int homeDomain() { return R.string.def_home_domain; }
        public static int ipHeaderTos() { return R.string.def_ip_header_tos; }
        public static int logLevel() { return R.string.def_log_level; }
        public static int ngnHgwTelnum() { return R.string.def_ngn_hgw_telnum; }
        public static int ngnHttpAddr() { return R.string.def_ngn_http_addr; }
        public static int ngnHttpPort() { return R.string.def_ngn_http_port; }
        public static int ngnMode() { return R.string.def_ngn_mode; }
        public static int ngnTerminalType() { return R.string.def_ngn_terminal_type; }
        public static int noBlankAuth() { return R.string.def_no_blank_auth; }
        public static int noOutboundTags() { return R.string.def_no_outbound_tags; }
        /**
         * Ping interval and pong expiry come in pairs for nwprof1 to nwprof8. They are separate
         * from pingInterval and pongExpires further down, which carry no profile number.
         */
        public static int nwprof1PingInterval() { return R.string.def_nwprof1_ping_interval; }
        public static int nwprof1PongExpires() { return R.string.def_nwprof1_pong_expires; }
        public static int nwprof2PingInterval() { return R.string.def_nwprof2_ping_interval; }
        public static int nwprof2PongExpires() { return R.string.def_nwprof2_pong_expires; }
        public static int nwprof3PingInterval() { return R.string.def_nwprof3_ping_interval; }
        public static int nwprof3PongExpires() { return R.string.def_nwprof3_pong_expires; }
        public static int nwprof4PingInterval() { return R.string.def_nwprof4_ping_interval; }
        public static int nwprof4PongExpires() { return R.string.def_nwprof4_pong_expires; }
        public static int nwprof5PingInterval() { return R.string.def_nwprof5_ping_interval; }
        public static int nwprof5PongExpires() { return R.string.def_nwprof5_pong_expires; }
        public static int nwprof6PingInterval() { return R.string.def_nwprof6_ping_interval; }
        public static int nwprof6PongExpires() { return R.string.def_nwprof6_pong_expires; }
        public static int nwprof7PingInterval() { return R.string.def_nwprof7_ping_interval; }
        public static int nwprof7PongExpires() { return R.string.def_nwprof7_pong_expires; }
        public static int nwprof8PingInterval() { return R.string.def_nwprof8_ping_interval; }
        public static int nwprof8PongExpires() { return R.string.def_nwprof8_pong_expires; }
        public static int optionsReqTimeout() { return R.string.def_options_req_timeout; }
        public static int pathTag() { return R.string.def_path_tag; }
        public static int pauthInvOnly() { return R.string.def_pauth_inv_only; }
        public static int pcscfIpv4Addr() { return R.string.def_pcscf_ipv4_addr; }
        public static int pcscfPort() { return R.string.def_pcscf_port; }
        public static int pingInterval() { return R.string.def_ping_interval; }
        public static int pingMode() { return R.string.def_ping_mode; }
        public static int pongExpires() { return R.string.def_pong_expires; }
        public static int prefTag() { return R.string.def_pref_tag; }
        public static int privateUid() { return R.string.def_private_uid; }
        public static int publicUid() { return R.string.def_public_uid; }
        public static int quickFlowRecovery() { return R.string.def_quick_flow_recovery; }
        public static int quickFlowRecoveryTimer() { return R.string.def_quick_flow_recovery_timer; }
        public static int randomUsrinfo() { return R.string.def_random_usrinfo; }
        public static int regExpires() { return R.string.def_reg_expires; }
        public static int regInfoMode() { return R.string.def_reg_info_mode; }
        /**
         * ResourceProvider.StringIdAccessor.getRegRecoveryGuardDefault calls this method, so both
         * paths give the same id.
         */
        public static int regRecoveryGuardTimer() { return R.string.def_reg_recovery_guard_timer; }
        public static int retransmission2xxTimeout() { return R.string.def_retransmission2xx_timeout; }
        public static int sharedCredential() { return R.string.def_shared_credential; }
        public static int sipLastPort() { return R.string.def_sip_last_port; }
        public static int sipMaxPort() { return R.string.def_sip_max_port; }
        public static int sipMinPort() { return R.string.def_sip_min_port; }
        public static int specMode() { return R.string.def_spec_mode; }
        public static int tcpConnectTimeout() { return R.string.def_tcp_connect_timeout; }
        public static int tcpThreshold() { return R.string.def_tcp_threshold; }
        public static int terminalProduct() { return R.string.def_terminal_product; }
        /**
         * getCipherSuiteDefault in ResourceProvider.StringIdAccessor calls this method, so both
         * paths return the same cipher-suite id.
         */
        public static int tlsCipherSuite() { return R.string.def_tls_cipher_suite; }
        public static int tlsConfirmServerCert() { return R.string.def_tls_confirm_server_cert; }
        public static int tlsConfirmServerCertCn() { return R.string.def_tls_confirm_server_cert_cn; }
        public static int tlsTransport3g() { return R.string.def_tls_transport3g; }
        public static int tlsTransportWifi() { return R.string.def_tls_transport_wifi; }
        public static int udpPingInterval() { return R.string.def_udp_ping_interval; }
        public static int useAllow() { return R.string.def_use_allow; }
        public static int useExpires() { return R.string.def_use_expires; }
        public static int useUdp3g() { return R.string.def_use_udp3g; }
        public static int wifiLock() { return R.string.def_wifi_lock; }
        /** Idle timeout (seconds) of the service's session timer. */
        public static int getResourceId() { return R.string.def_idle_timeout; }
        /**
         * A title and text pair held here as statics. It is separate from the per-state titles and
         * texts in ResourceProvider.StringIdAccessor.
         */
        public static int getDefaultTitle() { return R.string.ims_default_title; }
        public static int getDefaultText() { return R.string.ims_default_text; }
        /** Defaults of the settings ComApplication registers in the service process. */
        public static int defaultLogLevel() { return R.string.default_log_level; }
        /**
         * Separate string ids for the plain, TCP and TLS port defaults, so each port is read and
         * parsed on its own.
         */
        public static int sipPort() { return R.string.sip_port; }
        public static int sipTcpPort() { return R.string.sip_tcp_port; }
        public static int sipTlsPort() { return R.string.sip_tls_port; }
        public static int pseudoUri() { return R.string.pseudo_uri; }
        public static int realm() { return R.string.realm; }
        public static int authPassword() { return R.string.auth_password; }
        public static int configurationUrl() { return R.string.configuration_url; }
        public static int sipscHost() { return R.string.sipsc_host; }
        public static int reImsRegisterTimer() { return R.string.re_ims_register_timer; }
        public static int v7HeaderVisible() { return R.string.v7_header_visible; }
        public static int v5HeaderVisible() { return R.string.v5_header_visible; }
        public static int telPrefixRemove() { return R.string.tel_prefix_remove; }
        public static int policyServerAddr() { return R.string.policy_server_addr; }
        public static int uaInfo() { return R.string.ua_info; }
        public static int referToHeader() { return R.string.refer_to_header; }
        public static int bcfUrl() { return R.string.bcf_url; }
        public static int targetDomain() { return R.string.target_domain; }
        public static int alternativeHostAndPort() { return R.string.alternative_host_and_port; }
    }

    /** Notification icons of the IMS service by the state they show. */
    public static final class Kinds {
        /**
         * The private constructor keeps Kinds as a static lookup from names to drawable ids.
         */
        private Kinds() {
        }

        /**
         * Returns the same drawable as ResourceProvider.UnusedIdSource.defaultIcon0, and
         * DrawableIds.getDefaultIcon routes through it.
         */
        public static int idle() { return R.drawable.ic_ims_ready; }
        /**
         * Returns the same drawable as defaultIcon2 in ResourceProvider.UnusedIdSource.
         */
        public static int standby() { return R.drawable.ic_ims_connecting; }
    }

    /**
     * Because this class is nested, the name DrawableIds means this class inside ResourceRegistry.
     * The plain DrawableIds used in ResourceProvider is a different class.
     */
    public static final class DrawableIds {
        private DrawableIds() {
        }

        /**
         * Delegates to Kinds.idle, so changing idle changes the default icon too.
         */
        public static int getDefaultIcon() { return Kinds.idle(); }
    }

    /** The preference screens (res/xml) of the IMS settings. */
    public static final class PrefScreenIds {
        private PrefScreenIds() {
        }

        /**
         * Only the network and stack screens are served statically here. The auth, core and hgw
         * screens come from the PreferenceScreens instance below.
         */
        public static int networkPreferences() { return R.xml.ims_network_prefs; }
        public static int stackPreferences() { return R.xml.ims_stack_prefs; }
    }

    /** Layouts of the list screens (settings index, IMS settings, admin list). */
    public static final class LayoutIds {
        /**
         * This class shadows app.notification.LayoutIds inside ResourceRegistry. Code elsewhere
         * must write ResourceRegistry.LayoutIds to reach these layouts.
         */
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

        /**
         * The single options menu resource held here, returned as a plain R.menu constant.
         */
        public static int imsPreferenceMenu() { return R.menu.ims_preference_menu; }
    }

    /** Menu item ids, and the containers that hold the lists of the list screens. */
    public static final class MenuItemIds {
        private MenuItemIds() {
        }

        public static int preferenceList() { return R.id.preference_list; }
        public static int settingIndex() { return R.id.setting_index; }
        public static int listMenu() { return R.id.list_menu; }
        /**
         * menuStart, menuStop and menuShutdown are distinct ids, so a menu handler can tell the
         * three items apart by comparing the selected item's id.
         */
        public static int menuStart() { return R.id.menu_start; }
        public static int menuStop() { return R.id.menu_stop; }
        public static int menuShutdown() { return R.id.menu_shutdown; }
    }

    /** The same screens, asked for by the screen that shows them. */
    public static final PreferenceScreens preferenceScreens = new PreferenceScreens();

    /**
     * Has no fields and a public default constructor. The shared preferenceScreens instance is
     * final and built when the class initializes, and any other instance returns the same ids.
     */
    public static final class PreferenceScreens {
        /**
         * These are instance methods rather than static ones, so callers go through
         * preferenceScreens or an instance of their own.
         */
        public int getAuthScreenId() { return R.xml.ims_auth_prefs; }
        public int getCorePrefScreenId() { return R.xml.ims_core_prefs; }
        public int getHgwScreenId() { return R.xml.ims_hgw_prefs; }
    }
}
