package ims.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import sip.core2.ConfigBase;
import sip.core2.ConfigStore;

/**
 * Ids of the app's own settings (label {@link ImsConstants#LABEL}) in the settings database.
 * Bits 16-23 of an id carry the value type, as the framework config keys do: 0x01 int,
 * 0x02 boolean, 0x03 String, 0x07 long. The stored key name of an id is its constant name in
 * lower case (SIP_SERVER is "sip_server"), the same names the "pref_" preferences use.
 *
 * An instance is the framework's config handler for these settings (label LABEL): subclasses
 * name keys through describeValue, choose which values may be logged through isFeatureEnabled,
 * and hear writes through onEvent (before) and onUpdate (after).
 */
public abstract class PrefKeys extends ConfigBase {

    public static final String LABEL = ImsConstants.LABEL;

    // String settings
    public static final int ACCOUNT_NAME = 0x030001;
    public static final int ALTERNATE_AUTH_SERVER = 0x030002;
    public static final int API_SERVER = 0x030003;
    public static final int APP_SERVER = 0x030004;
    public static final int AP_VERSION = 0x030005;
    public static final int AUDIO_CODECS = 0x030006;
    public static final int AUTH_SERVER = 0x030007;
    public static final int AUTH_STATE = 0x030008;
    public static final int CALL_HOOK_MODE = 0x030009;
    public static final int CALL_STRING_SETTING = 0x03000a;
    public static final int CARD_INFO_URL = 0x03000b;
    public static final int CARRIER = 0x03000c;
    public static final int CARRIER_TYPE = 0x03000d;
    public static final int CONTRACT_STATE = 0x03000e;
    public static final int CUSTOMER_CONTROL_URL = 0x03000f;
    public static final int CUSTOMER_ID = 0x030010;
    public static final int DIRECT_CALL_SERVER = 0x030011;
    public static final int DIRECT_LINE_INFO = 0x030012;
    public static final int DIRECT_LINE_MODE = 0x030013;
    public static final int DIRECT_LINE_NUMBER = 0x030014;
    public static final int DISPLAY_NAME = 0x030015;
    public static final int DISPLAY_NUMBER = 0x030016;
    public static final int DOMAIN_NAME = 0x030017;
    public static final int DTMF_MODE = 0x030018;
    public static final int EMERGENCY_NUMBERS = 0x030019;
    public static final int FORWARD_CODE = 0x03001a;
    public static final int HOLD_CODE = 0x03001b;
    public static final int IF_VERSION = 0x03001c;
    public static final int INFORMATION_VERSION = 0x03001d;
    public static final int INIT_DONE_VERSION = 0x03001e;
    public static final int INQUIRY_SERVER = 0x03001f;
    public static final int IPV6_SERVER = 0x030020;
    public static final int KEY_FILTER_TAGS = 0x030021;
    public static final int KEY_LOG_LEVEL = 0x030022;
    public static final int KEY_SETTINGS = 0x030023;
    public static final int LAST_ERROR_CODE = 0x030024;
    public static final int LAST_RESPONSE_CODE = 0x030025;
    public static final int MULTI_CALL = 0x030026;
    public static final int NICKNAME = 0x030027;
    public static final int NOTICE_MESSAGE = 0x030028;
    public static final int NUMBER_DISPLAY_HOLD_TEXT = 0x030029;
    public static final int OSS_SERVER_ADDR = 0x03002a;
    public static final int OTP_SERVER = 0x03002b;
    public static final int OUTBOUND_PROXY = 0x03002c;
    public static final int OUTGOING_SWITCH_NUMBER = 0x03002d;
    public static final int OUTGOING_SWITCH_PREFIX = 0x03002e;
    public static final int PARK_CODE = 0x03002f;
    public static final int PHONEBOOK_ACCOUNT = 0x030030;
    public static final int PHONEBOOK_URL = 0x030031;
    public static final int PHONE_NUMBER = 0x030032;
    public static final int PICKUP_CODE = 0x030033;
    public static final int PING_REMOTE_ADDRESS = 0x030034;
    public static final int PLAN = 0x030035;
    public static final int PUSH_CALL_SERVER = 0x030036;
    public static final int PUSH_SETTING_TEXT_KEY = 0x030037;
    public static final int RECORDING_SERVER = 0x030038;
    public static final int REGISTRATION_ALLOW_LIST = 0x030039;
    public static final int REGISTRATION_DENY_LIST = 0x03003a;
    public static final int REMOTE_NUMBER = 0x03003b;
    public static final int RESTART_KEY_A = 0x03003c;
    public static final int RESTART_KEY_B = 0x03003d;
    public static final int RINGTONE = 0x03003e;
    public static final int SCREEN_AFTER_CLOSING_DIALOG = 0x03003f;
    public static final int SCREEN_AFTER_PW3 = 0x030040;
    public static final int SCREEN_AFTER_PW5 = 0x030041;
    public static final int SCREEN_ID = 0x030042;
    public static final int SECOND_KEY_SETTINGS = 0x030043;
    public static final int SECOND_LINE = 0x030044;
    public static final int SERVER_HOST = 0x030045;
    public static final int SERVICE_ID = 0x030046;
    public static final int SHARED_LINE_NUMBER = 0x030047;
    public static final int SIP_DOMAIN = 0x030048;
    public static final int SIP_SERVER = 0x030049;
    public static final int SIP_TRANSPORT = 0x03004a;
    public static final int SIP_USER = 0x03004b;
    public static final int SNAPSHOT_SERVER = 0x03004c;
    public static final int STUN_SERVER = 0x03004d;
    public static final int SUB_AUTH_SERVER = 0x03004e;
    public static final int S_TELNO = 0x03004f;
    public static final int TCALL_SERVER = 0x030050;
    public static final int TCALL_TELNOS = 0x030051;
    public static final int TELEPHONE_NUMBER = 0x030052;
    public static final int TEL_NUMBER = 0x030053;
    public static final int TRANSFER_CODE = 0x030054;
    public static final int URILINK_URI = 0x030055;
    public static final int USER_AGENT = 0x030056;
    public static final int VOICEMAIL_NUMBER = 0x030057;
    public static final int COM9921_FIRST_TEXT = 0x030058;
    public static final int COM9921_SECOND_TEXT = 0x030059;
    public static final int COM9921_THIRD_TEXT = 0x03005a;
    public static final int COM9922_FIRST_TEXT = 0x03005b;
    public static final int COM9922_SECOND_TEXT = 0x03005c;
    public static final int COM9923_TEXT = 0x03005d;

    // int settings
    public static final int ALTERNATE_AUTH_RETRY_COUNT = 0x010001;
    public static final int ALTERNATE_AUTH_TIMEOUT = 0x010002;
    public static final int APP_SERVER_MAX_RETRIES = 0x010003;
    public static final int BADGE_COUNT = 0x010004;
    public static final int CALL_APP_LINK = 0x010005;
    public static final int CALL_APP_LINK_MODE = 0x010006;
    public static final int CALL_DURATION = 0x010007;
    public static final int CALL_MODE = 0x010008;
    public static final int CALL_VOLUME_LEVEL = 0x010009;
    public static final int CODEC = 0x01000a;
    public static final int CODEC_TYPE = 0x01000b;
    public static final int CONFIRM_STATE_TIMER = 0x01000c;
    public static final int CONTRACT_TYPE = 0x01000d;
    public static final int CRASH_LOG_MAX_FILES = 0x01000e;
    public static final int CUSTOM_CALL_MODE = 0x01000f;
    public static final int DELAY_ACCEPT_CALL = 0x010010;
    public static final int DELAY_CLOSE_OTOKU = 0x010011;
    public static final int DELAY_DIAL = 0x010012;
    public static final int DELAY_INITIAL = 0x010013;
    public static final int DELAY_START_CALL = 0x010014;
    public static final int DELAY_STOP_CALL = 0x010015;
    public static final int DIALOG_COUNT = 0x010016;
    public static final int DTMF_VOICE_CAPTURE = 0x010017;
    public static final int FIXED_DELAY = 0x010018;
    public static final int HEADSET_CHECK_INTERVAL = 0x010019;
    public static final int HEADSET_CHECK_MODE = 0x01001a;
    public static final int HEADSET_CHECK_TIMEOUT = 0x01001b;
    public static final int HTTP_REQUEST_TIMEOUT = 0x01001c;
    public static final int HTTP_RETRY_INTERVAL = 0x01001d;
    public static final int INCOMING_ASSIGN_INTERVAL = 0x01001e;
    public static final int INCOMING_ASSIGN_MODE = 0x01001f;
    public static final int INCOMING_ASSIGN_RETRY_COUNT = 0x010020;
    public static final int INCOMING_ASSIGN_TIMEOUT = 0x010021;
    public static final int INCOMING_SHARED_HOLD = 0x010022;
    public static final int INT_SETTING_1 = 0x010023;
    public static final int INT_SETTING_2 = 0x010024;
    public static final int INT_SETTING_3 = 0x010025;
    public static final int INT_SETTING_4 = 0x010026;
    public static final int INT_SETTING_5 = 0x010027;
    public static final int INT_SETTING_6 = 0x010028;
    public static final int IPV6_MODE = 0x010029;
    public static final int IPV6_PORT = 0x01002a;
    public static final int IPV6_RETRY_COUNT = 0x01002b;
    public static final int IPV6_RETRY_INTERVAL = 0x01002c;
    public static final int IPV6_TIMEOUT = 0x01002d;
    public static final int KEY_MAX_FILE_SIZE = 0x01002e;
    public static final int KEY_ROTATION_COUNT = 0x01002f;
    public static final int KEY_SETTINGS_MODE = 0x010030;
    public static final int KEY_TONE_LENGTH = 0x010031;
    public static final int KEY_TONE_VOLUME = 0x010032;
    public static final int KEY_VIBRATION_LENGTH = 0x010033;
    public static final int KEY_VIBRATION_STRENGTH = 0x010034;
    public static final int LAUNCH_COUNT = 0x010035;
    public static final int LOG_ENABLE_TIMEOUT = 0x010036;
    public static final int LOG_FILE_SIZE = 0x010037;
    public static final int LOG_LEVEL = 0x010038;
    public static final int MANAGEMENT_CONNECT_TIMEOUT = 0x010039;
    public static final int MANAGEMENT_READ_TIMEOUT = 0x01003a;
    public static final int MANAGEMENT_RETRY_COUNT = 0x01003b;
    public static final int MAX_CRASH_REPORTS = 0x01003c;
    public static final int MAX_DELAY = 0x01003d;
    public static final int MAX_TEST_COUNT = 0x01003e;
    public static final int MIN_DELAY = 0x01003f;
    public static final int MISSED_CALL_LOG = 0x010040;
    public static final int MONITOR_DEBUG_FIRST = 0x010041;
    public static final int MONITOR_DEBUG_FOURTH = 0x010042;
    public static final int MONITOR_DEBUG_SECOND = 0x010043;
    public static final int MONITOR_DEBUG_THIRD = 0x010044;
    public static final int NOTIFICATION_COUNT = 0x010045;
    public static final int NOTIFICATION_PRIORITY = 0x010046;
    public static final int NUMBER_DISPLAY_HOLD_TIME = 0x010047;
    public static final int OPERATOR_LED = 0x010048;
    public static final int OSS_SERVER_PORT = 0x010049;
    public static final int OUTGOING_SHARED_HOLD = 0x01004a;
    public static final int OUTGOING_SWITCH_MODE = 0x01004b;
    public static final int OUTGOING_SWITCH_TIMEOUT = 0x01004c;
    public static final int PRIVACY_POLICY_AGREEMENT_VERSION = 0x01004d;
    public static final int PUSH_ICON_KEY = 0x01004e;
    public static final int PUSH_MODE = 0x01004f;
    public static final int RECORDING_PROTECTION = 0x010050;
    public static final int RECORDING_SERVER_PORT = 0x010051;
    public static final int RECOVERY_INTERVAL = 0x010052;
    public static final int REGISTER_EXPIRES = 0x010053;
    public static final int REGISTRATION_INTERVAL = 0x010054;
    public static final int REGISTRATION_LIMIT_MODE = 0x010055;
    public static final int REMOTE_DEVICE_LINK = 0x010056;
    public static final int RETRY_COUNT = 0x010057;
    public static final int RTP_PORT_MAX = 0x010058;
    public static final int RTP_PORT_MIN = 0x010059;
    public static final int SECOND_KEY_SETTINGS_MODE = 0x01005a;
    public static final int SECOND_LINE_MODE = 0x01005b;
    public static final int SERIAL_KEY_TIMEOUT = 0x01005c;
    public static final int SERVER_PORT = 0x01005d;
    public static final int SESSION_HOLD = 0x01005e;
    public static final int SHARED_LINE_MAX_CALLS = 0x01005f;
    public static final int SIP_PORT = 0x010060;
    public static final int SNAPSHOT_MAX_RETRIES = 0x010061;
    public static final int SUB_AUTH_CONNECT_TIMEOUT = 0x010062;
    public static final int SUB_AUTH_PORT = 0x010063;
    public static final int SUB_AUTH_READ_TIMEOUT = 0x010064;
    public static final int SUB_AUTH_RETRY_COUNT = 0x010065;
    public static final int TCALL_PORT = 0x010066;
    public static final int TCALL_TIMER1 = 0x010067;
    public static final int TCALL_TIMER2 = 0x010068;
    public static final int TCALL_TIMER3 = 0x010069;
    public static final int TCP_RECOVERY_X1 = 0x01006a;
    public static final int TCP_RECOVERY_X2_1 = 0x01006b;
    public static final int TCP_RECOVERY_X2_2 = 0x01006c;
    public static final int TEXT_CHAT_LINK = 0x01006d;
    public static final int TIMER_Y = 0x01006e;
    public static final int VOICE_VOLUME_THRESHOLD = 0x01006f;
    public static final int COM9921_FIRST_NUMBER = 0x010070;
    public static final int COM9921_SECOND_NUMBER = 0x010071;
    public static final int COM9921_THIRD_NUMBER = 0x010072;
    public static final int COM9921_FOURTH_NUMBER = 0x010073;
    public static final int COM9921_FIFTH_NUMBER = 0x010074;
    public static final int COM9921_SIXTH_NUMBER = 0x010075;
    public static final int COM9922_FIRST_NUMBER = 0x010076;
    public static final int COM9922_SECOND_NUMBER = 0x010077;

    // boolean settings
    public static final int ACCESSORY_CONFIGURABLE = 0x020001;
    public static final int ACCESSORY_ENABLED = 0x020002;
    public static final int ALLOW_IPV6 = 0x020003;
    public static final int ALTERNATE_AUTH = 0x020004;
    public static final int ANSWER_FROM_NOTIFICATION = 0x020005;
    public static final int AUTO_ANSWER = 0x020006;
    public static final int BOOL_SETTING_1 = 0x020007;
    public static final int BOOL_SETTING_2 = 0x020008;
    public static final int BOOL_SETTING_3 = 0x020009;
    public static final int CALL_LOCK = 0x02000a;
    public static final int CALL_SETTINGS_ENABLED = 0x02000b;
    public static final int CALL_TRANSFER = 0x02000c;
    public static final int CARRIER_CHANGED = 0x02000d;
    public static final int CUSTOM_CALL = 0x02000e;
    public static final int DEVICE_CHANGED = 0x02000f;
    public static final int ECHO_CANCEL = 0x020010;
    public static final int FEATURE_ENABLED = 0x020011;
    public static final int FLAG_ONE = 0x020012;
    public static final int FLAG_TWO = 0x020013;
    public static final int GUIDE_SHOWN = 0x020014;
    public static final int HOLD_FROM_NOTIFICATION = 0x020015;
    public static final int INCOMING_NETWORK_MONITOR = 0x020016;
    public static final int INCOMING_SLOT = 0x020017;
    public static final int INITIAL_SETTING_STARTED = 0x020018;
    public static final int IPV6_FALLBACK = 0x020019;
    public static final int IS_CHECK_CERT = 0x02001a;
    public static final int IS_SECURE = 0x02001b;
    public static final int KEY_TONE = 0x02001c;
    public static final int KEY_VIBRATION = 0x02001d;
    public static final int LOGGING_ENABLED = 0x02001e;
    public static final int MONITOR_ALARM = 0x02001f;
    public static final int MONITOR_CHECK = 0x020020;
    public static final int MONITOR_INCOMING = 0x020021;
    public static final int NETWORK_MONITOR = 0x020022;
    public static final int NETWORK_MONITOR_ALARM = 0x020023;
    public static final int NOTICE_ACCEPTED = 0x020024;
    public static final int NUMBER_DISPLAY_HOLD = 0x020025;
    public static final int OSS_CONNECTED = 0x020026;
    public static final int OSS_USED_KEY = 0x020027;
    public static final int OUTGOING_SLOT = 0x020028;
    public static final int PERMISSION_REQUESTED = 0x020029;
    public static final int PUSH_CALL_AUTO_SETUP = 0x02002a;
    public static final int PUSH_CALL_NOTIFY = 0x02002b;
    public static final int PUSH_ENABLED = 0x02002c;
    public static final int REGISTRATION_LIMIT_ENABLED = 0x02002d;
    public static final int REGISTRATION_REQUIRED = 0x02002e;
    public static final int REJECT_FROM_NOTIFICATION = 0x02002f;
    public static final int RESTART_PENDING = 0x020030;
    public static final int SERIAL_KEY_TIMEOUT_FOR_INPUT = 0x020031;
    public static final int SERVICE_ENABLED = 0x020032;
    public static final int SETTINGS_READY = 0x020033;
    public static final int SETUP_COMPLETED = 0x020034;
    public static final int SHARED_LINE_ENABLED = 0x020035;
    public static final int SIP_CHANNEL_EXTENSION = 0x020036;
    public static final int SIP_CHANNEL_EXTENSION_SECURE = 0x020037;
    public static final int SIP_SERVER_SECURE = 0x020038;
    public static final int SLIDE_END_CALL_BUTTON = 0x020039;
    public static final int STANDARD_AUTH = 0x02003a;
    public static final int STAY_RESIDENT = 0x02003b;
    public static final int THREE_WAY_CALL = 0x02003c;
    public static final int USE_EMERGENCY_CALL = 0x02003d;
    public static final int USE_FEATURE_CODES = 0x02003e;
    public static final int USE_OSS = 0x02003f;
    public static final int USE_OUTBOUND_PROXY = 0x020040;
    public static final int USE_PHONEBOOK = 0x020041;
    public static final int USE_SESSION_TIMER = 0x020042;
    public static final int USE_SPEECH_ANALYSIS_SERVER = 0x020043;
    public static final int USE_VOICEMAIL = 0x020044;
    public static final int VIBRATION = 0x020045;
    public static final int VOICED_MARK_READING = 0x020046;
    public static final int VOICE_VOLUME_CHECK = 0x020047;
    public static final int COM9923_FIRST_FLAG = 0x020048;
    public static final int COM9923_SECOND_FLAG = 0x020049;

    // long settings
    public static final int FIRST_SEEN_TIME = 0x070001;
    public static final int KEEP_ALIVE_INTERVAL = 0x070002;
    public static final int LAST_SEEN_TIME = 0x070003;
    public static final int SIP_CHANNEL_SECURE_TIMEOUT = 0x070004;
    public static final int SIP_CHANNEL_TIMEOUT = 0x070005;
    public static final int SNAPSHOT_INTERVAL = 0x070006;
    public static final int TIME_DELTA = 0x070007;
    public static final int TIME_ONE = 0x070008;
    public static final int TIME_TWO = 0x070009;
    public static final int COM9922_LONG_VALUE = 0x07000a;

    /*
     * Ids of the settings that CoreConfig keeps (0x13xxxx strings, 0x12xxxx booleans, 0x11xxxx
     * ints, 0x17xxxx longs): not fixed here, CoreConfig numbers them in its static block.
     */
    // String keys of CoreConfig
    public static int START_SERVICE_CODE, DEVICE_ID, APP_VERSION, SETTINGS_VERSION, PORTAL_URL,
            ACCESS_TOKEN, REFRESH_TOKEN, USER_ID, USER_PASSWORD, USER_NAME, USER_MAIL, PUSH_TOKEN,
            TERMS_VERSION, HOME_SERVICE_CODE, CONTRACT_ID, CONTRACT_PLAN, SERVICE_DOMAIN,
            SERVICE_ACCOUNT, CARRIER_NAME, LAST_SCREEN, RESUME_SERVICE_CODE, NOTICE_ID, PROXY_HOST,
            API_HOST, AUTH_PASSWORD, AUTH_USER, AUTH_REALM, MAIL_USER, MAIL_HOST, RINGTONE_URI,
            LOG_UPLOAD_URL, REPORT_URL, STATS_URL, BACKUP_PATH, SIM_ICCID, ESIM_PROFILE_ID,
            ESIM_ACTIVATION_CODE, ESIM_SERVER_ADDRESS, PROTECTION_CODE, CONSENT_ID,
            SETTINGS_SERVICE_CODE, ESIM_DOWNLOAD_MESSAGE;
    // boolean keys of CoreConfig
    public static int FIRST_LAUNCH_DONE, AUTO_LOGIN, UPDATE_CHECK_ENABLED, NOTIFICATION_ENABLED,
            LOGGED_IN, PUSH_REGISTERED, TERMS_ACCEPTED, TUTORIAL_SHOWN, HOME_SHOWN,
            RINGTONE_ENABLED, VIBRATION_ENABLED, CALL_LOG_ENABLED, CONTACTS_SYNCED, PROXY_ENABLED,
            PROXY_AUTH_ENABLED, KEEP_ALIVE_ENABLED, RECONNECT_ENABLED, API_ENABLED, API_TLS_ENABLED,
            MAIL_ENABLED, MAIL_TLS_ENABLED, DEBUG_LOG_ENABLED, ESIM_INSTALLED, ESIM_ACTIVATED,
            WIFI_CALLING_ENABLED, ROAMING_ENABLED, PROTECTION_ENABLED, MONITOR_PERMITTED,
            LINE_MONITOR_PERMITTED, CONSENT_GIVEN, TOGGLE_VISIBLE, TOGGLE_AUTO_MOVE,
            ONE_CLICK_ISSUE_ENABLED;
    // int keys of CoreConfig
    public static int CONFIG_REFRESH_INTERVAL, CONNECT_TIMEOUT, READ_TIMEOUT, MAX_RETRY_COUNT,
            MAX_HISTORY_COUNT, SESSION_TIMEOUT, AUDIO_CODEC, VIDEO_CODEC, SPEAKER_GAIN, MIC_GAIN,
            RINGTONE_VOLUME, CALL_VOLUME, SPEAKER_VOLUME, NOTIFICATION_VOLUME, PROXY_PORT,
            RECONNECT_INTERVAL, RECONNECT_MARGIN, TRANSPORT_TYPE, API_PORT, API_TIMEOUT, MAIL_PORT,
            POLLING_INTERVAL, POLLING_RETRY_COUNT, POLLING_BACKOFF, MAX_CONNECTION_COUNT,
            IDLE_TIMEOUT, VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FRAME_RATE, VIDEO_BIT_RATE,
            JITTER_BUFFER_MIN, JITTER_BUFFER_MAX, DTMF_DURATION, LOG_UPLOAD_MODE,
            LOG_UPLOAD_INTERVAL, REPORT_INTERVAL, STATS_MODE, STATS_RETRY_COUNT, PREFIX_MODE,
            PREFIX_LENGTH, CONTRACT_STATUS, ESIM_STATUS, BOOT_MODE, MIGRATION_MODE,
            MIGRATION_STATUS, MIGRATION_RETRY_COUNT, CONSENT_STATUS, CONSENT_VERSION,
            ESIM_INSTALL_MODE, TOGGLE_MODE, ESIM_RETRY_COUNT, DEVICE_CHECK_MODE,
            DEVICE_CHECK_TIMEOUT, DEVICE_CHECK_RETRY_COUNT, NUMBER_ISSUE_MODULE,
            NUMBER_ISSUE_TIMEOUT, NUMBER_ISSUE_RETRY_COUNT, NUMBER_ISSUE_STATUS,
            ONE_CLICK_MAX_COUNT;
    // long keys of CoreConfig
    public static int LAST_UPDATE_TIME, LOG_UPLOAD_TIME, REPORT_TIME, CONSENT_TIME;

    /** The lock flag of calls, read as a boolean setting. */
    public static final int callLockKey = CALL_LOCK;

    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        for (Field field : PrefKeys.class.getFields()) {
            String name = field.getName();
            if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())
                    && Modifier.isFinal(field.getModifiers()) && name.equals(name.toUpperCase())) {
                try {
                    NAMES.put(field.getInt(null), name.toLowerCase());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Stored key name of a setting id, or null for an id that is not one of these settings. */
    public static String getName(int key) {
        return NAMES.get(key);
    }

    /** Key name for logs; an unknown id shows as hex. */
    public static String describeKey(int key) {
        String name = getName(key);
        return (name != null) ? name : "0x" + Integer.toHexString(key);
    }

    protected PrefKeys(String id, ConfigStore store) {
        super(id, store);
    }

    /** Whether the value of the named key may be written to the log. */
    protected boolean isFeatureEnabled(String key) {
        return true;
    }

    public abstract String describeValue(int key);

    public abstract void onUpdate(int key, Object value);

    public abstract void onEvent(int key, Object value);

    @Override
    protected boolean isKeyLoggable(String key) {
        return isFeatureEnabled(key);
    }

    @Override
    public String getKeyName(int key) {
        return describeValue(key);
    }

    @Override
    public void onSet(int key, Object value) {
        onUpdate(key, value);
    }

    @Override
    public void onBeforeSet(int key, Object value) {
        onEvent(key, value);
    }

    @Override
    public void setBoolean(int key, boolean value) {
        super.setBoolean(key, value);
    }

    @Override
    public void setInt(int key, int value) {
        super.setInt(key, value);
    }

    @Override
    public void setLong(int key, long value) {
        super.setLong(key, value);
    }

    @Override
    public void setString(int key, String value) {
        super.setString(key, value);
    }
}
