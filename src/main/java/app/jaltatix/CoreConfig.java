/*
 * Gives every setting key a numeric id once, when the class is loaded, and then writes default
 * values into the ConfigStore that the constructor passes to PrefKeys. Ids are counted out
 * separately for each value type, and every put in initDefaults uses the method for the type whose
 * counter gave that key its id: putString, putBoolean, putInt or putLong. The static block runs
 * before any constructor, so the ids are set before initDefaults uses them. Many keys, such as the
 * ESIM_ and MIGRATION_ groups, get an id but no default here. The last four methods are the
 * overrides that PrefKeys calls back into.
 */
package app.jaltatix;

import logging.LoggerFactory;
import app.util.Logger;

import ims.ui.PrefKeys;
import sip.core2.ConfigStore;
import sip.core2.FrameworkException;

public class CoreConfig extends PrefKeys implements ConfigKeys
{
  // Numbered below like the other keys; PrefKeys holds fixed ids of the app's settings under these names.
  static int SERVER_PORT, PHONE_NUMBER, REGISTER_EXPIRES, LAUNCH_COUNT, KEEP_ALIVE_INTERVAL, DTMF_MODE, LOG_LEVEL;

  /**
   * Each counter starts at its type's first id, and each pre-increment hands out the next one.
   * Putting a new line between existing ones shifts the id of every later key of that type, so an
   * id that is already held elsewhere would no longer match the same key.
   */
  static
  {
    // Key ids are numbered per value type: 0x13xxxx strings, 0x12xxxx booleans, 0x11xxxx ints, 0x17xxxx longs
    int stringKey = 1245185;
    // Worked example: START_SERVICE_CODE takes the starting value 1245185 as is. DEVICE_ID then
    // gets ++stringKey = 1245186, and APP_VERSION gets 1245187. The boolean, int and long runs
    // count the same way from their own starting values.
    int booleanKey = 1179649;
    int intKey = 1114113;
    int longKey = 1507329;
    // The first key of each type takes the counter's value without ++, because pre-increment would
    // skip the starting id.
    START_SERVICE_CODE = stringKey;
    FIRST_LAUNCH_DONE = booleanKey;
    DEVICE_ID = ++stringKey;
    SERVER_PORT = intKey;
    AUTO_LOGIN = ++booleanKey;
    APP_VERSION = ++stringKey;
    SETTINGS_VERSION = ++stringKey;
    CONFIG_REFRESH_INTERVAL = ++intKey;
    LAST_UPDATE_TIME = longKey;
    UPDATE_CHECK_ENABLED = ++booleanKey;
    NOTIFICATION_ENABLED = ++booleanKey;
    PORTAL_URL = ++stringKey;
    CONNECT_TIMEOUT = ++intKey;
    READ_TIMEOUT = ++intKey;
    ACCESS_TOKEN = ++stringKey;
    REFRESH_TOKEN = ++stringKey;
    LOGGED_IN = ++booleanKey;
    USER_ID = ++stringKey;
    USER_PASSWORD = ++stringKey;
    USER_NAME = ++stringKey;
    USER_MAIL = ++stringKey;
    // PHONE_NUMBER is one of the fields declared in this class, and it takes a string id, so it
    // must be written with putString, as initDefaults does.
    PHONE_NUMBER = ++stringKey;
    PUSH_REGISTERED = ++booleanKey;
    PUSH_TOKEN = ++stringKey;
    TERMS_ACCEPTED = ++booleanKey;
    TERMS_VERSION = ++stringKey;
    TUTORIAL_SHOWN = ++booleanKey;
    HOME_SERVICE_CODE = ++stringKey;
    HOME_SHOWN = ++booleanKey;
    MAX_RETRY_COUNT = ++intKey;
    MAX_HISTORY_COUNT = ++intKey;
    SESSION_TIMEOUT = ++intKey;
    CONTRACT_ID = ++stringKey;
    CONTRACT_PLAN = ++stringKey;
    SERVICE_DOMAIN = ++stringKey;
    SERVICE_ACCOUNT = ++stringKey;
    AUDIO_CODEC = ++intKey;
    VIDEO_CODEC = ++intKey;
    SPEAKER_GAIN = ++intKey;
    MIC_GAIN = ++intKey;
    CARRIER_NAME = ++stringKey;
    RINGTONE_ENABLED = ++booleanKey;
    VIBRATION_ENABLED = ++booleanKey;
    CALL_LOG_ENABLED = ++booleanKey;
    LAST_SCREEN = ++stringKey;
    RESUME_SERVICE_CODE = ++stringKey;
    CONTACTS_SYNCED = ++booleanKey;
    RINGTONE_VOLUME = ++intKey;
    CALL_VOLUME = ++intKey;
    SPEAKER_VOLUME = ++intKey;
    NOTIFICATION_VOLUME = ++intKey;
    NOTICE_ID = ++stringKey;
    REGISTER_EXPIRES = ++intKey;
    LAUNCH_COUNT = ++intKey;
    PROXY_ENABLED = ++booleanKey;
    PROXY_HOST = ++stringKey;
    PROXY_PORT = ++intKey;
    PROXY_AUTH_ENABLED = ++booleanKey;
    KEEP_ALIVE_INTERVAL = ++intKey;
    RECONNECT_INTERVAL = ++intKey;
    RECONNECT_MARGIN = ++intKey;
    KEEP_ALIVE_ENABLED = ++booleanKey;
    RECONNECT_ENABLED = ++booleanKey;
    TRANSPORT_TYPE = ++intKey;
    API_ENABLED = ++booleanKey;
    API_HOST = ++stringKey;
    API_PORT = ++intKey;
    API_TLS_ENABLED = ++booleanKey;
    API_TIMEOUT = ++intKey;
    AUTH_PASSWORD = ++stringKey;
    AUTH_USER = ++stringKey;
    AUTH_REALM = ++stringKey;
    MAIL_PORT = ++intKey;
    MAIL_ENABLED = ++booleanKey;
    MAIL_USER = ++stringKey;
    POLLING_INTERVAL = ++intKey;
    POLLING_RETRY_COUNT = ++intKey;
    POLLING_BACKOFF = ++intKey;
    MAX_CONNECTION_COUNT = ++intKey;
    IDLE_TIMEOUT = ++intKey;
    VIDEO_WIDTH = ++intKey;
    VIDEO_HEIGHT = ++intKey;
    VIDEO_FRAME_RATE = ++intKey;
    VIDEO_BIT_RATE = ++intKey;
    MAIL_HOST = ++stringKey;
    MAIL_TLS_ENABLED = ++booleanKey;
    JITTER_BUFFER_MIN = ++intKey;
    JITTER_BUFFER_MAX = ++intKey;
    DEBUG_LOG_ENABLED = ++booleanKey;
    DTMF_DURATION = ++intKey;
    DTMF_MODE = ++intKey;
    RINGTONE_URI = ++stringKey;
    LOG_LEVEL = ++intKey;
    ESIM_INSTALLED = ++booleanKey;
    ESIM_ACTIVATED = ++booleanKey;
    // The long counter continues from 1507329, which LAST_UPDATE_TIME took, so LOG_UPLOAD_TIME
    // gets 1507330.
    LOG_UPLOAD_TIME = ++longKey;
    REPORT_TIME = ++longKey;
    LOG_UPLOAD_URL = ++stringKey;
    LOG_UPLOAD_MODE = ++intKey;
    LOG_UPLOAD_INTERVAL = ++intKey;
    REPORT_URL = ++stringKey;
    REPORT_INTERVAL = ++intKey;
    STATS_URL = ++stringKey;
    STATS_MODE = ++intKey;
    STATS_RETRY_COUNT = ++intKey;
    PREFIX_MODE = ++intKey;
    PREFIX_LENGTH = ++intKey;
    BACKUP_PATH = ++stringKey;
    CONSENT_TIME = ++longKey;
    CONTRACT_STATUS = ++intKey;
    SIM_ICCID = ++stringKey;
    ESIM_STATUS = ++intKey;
    ESIM_PROFILE_ID = ++stringKey;
    ESIM_ACTIVATION_CODE = ++stringKey;
    ESIM_SERVER_ADDRESS = ++stringKey;
    WIFI_CALLING_ENABLED = ++booleanKey;
    ROAMING_ENABLED = ++booleanKey;
    BOOT_MODE = ++intKey;
    MIGRATION_MODE = ++intKey;
    MIGRATION_STATUS = ++intKey;
    MIGRATION_RETRY_COUNT = ++intKey;
    PROTECTION_ENABLED = ++booleanKey;
    PROTECTION_CODE = ++stringKey;
    MONITOR_PERMITTED = ++booleanKey;
    LINE_MONITOR_PERMITTED = ++booleanKey;
    CONSENT_STATUS = ++intKey;
    CONSENT_GIVEN = ++booleanKey;
    CONSENT_VERSION = ++intKey;
    CONSENT_ID = ++stringKey;
    SETTINGS_SERVICE_CODE = ++stringKey;
    ESIM_INSTALL_MODE = ++intKey;
    TOGGLE_MODE = ++intKey;
    ESIM_RETRY_COUNT = ++intKey;
    TOGGLE_VISIBLE = ++booleanKey;
    TOGGLE_AUTO_MOVE = ++booleanKey;
    ESIM_DOWNLOAD_MESSAGE = ++stringKey;
    DEVICE_CHECK_MODE = ++intKey;
    DEVICE_CHECK_TIMEOUT = ++intKey;
    DEVICE_CHECK_RETRY_COUNT = ++intKey;
    NUMBER_ISSUE_MODULE = ++intKey;
    NUMBER_ISSUE_TIMEOUT = ++intKey;
    NUMBER_ISSUE_RETRY_COUNT = ++intKey;
    NUMBER_ISSUE_STATUS = ++intKey;
    ONE_CLICK_MAX_COUNT = ++intKey;
    ONE_CLICK_ISSUE_ENABLED = ++booleanKey;
  }

  /**
   * paramString and storage go straight to PrefKeys. The logger is set next, and then the defaults
   * are written.
   */
  public CoreConfig(String paramString, ConfigStore storage)
  {
    super(paramString, storage);
    logger = LoggerFactory.getLogger(CoreConfig.class);
    try
    {
      // If initDefaults throws, it stops at the failing put. Keys written before that put keep
      // their values, and every later key in the list gets no default.
      initDefaults();
    }
    catch (FrameworkException localFrameworkException)
    {
      // The failure is logged, not rethrown, so construction always completes, even if some
      // defaults are missing.
      Logger.d("VoIPConfig", "failed to init CoreConfig", localFrameworkException);
    }
  }

  /**
   * Writes a fixed value for each listed key in source order. Putting a key twice, or putting it
   * again later, leaves whatever the store keeps for the last call. A default of null or "" is
   * passed unchanged to the put method.
   */
  private void initDefaults() throws FrameworkException
  {
    // Stores the name of the ServiceCode constant as a string, so a lookup by constant name gives
    // ServiceCode.NONE.
    putString(START_SERVICE_CODE, "NONE");
    putBoolean(FIRST_LAUNCH_DONE, false);
    putString(DEVICE_ID, null);
    putInt(SERVER_PORT, 443);
    putBoolean(AUTO_LOGIN, true);
    putString(APP_VERSION, "1.0.0");
    putString(SETTINGS_VERSION, "1.0.0");
    putInt(CONFIG_REFRESH_INTERVAL, 86400);
    putLong(LAST_UPDATE_TIME, 0L);
    putBoolean(UPDATE_CHECK_ENABLED, true);
    putString(PORTAL_URL, "https://portal.example/smt/");
    putInt(CONNECT_TIMEOUT, 60);
    putInt(READ_TIMEOUT, 600);
    putString(ACCESS_TOKEN, null);
    putString(REFRESH_TOKEN, null);
    putBoolean(LOGGED_IN, false);
    putString(USER_ID, null);
    putString(USER_PASSWORD, null);
    putString(USER_NAME, null);
    putString(USER_MAIL, null);
    putString(PHONE_NUMBER, "");
    putBoolean(PUSH_REGISTERED, false);
    putString(PUSH_TOKEN, null);
    putBoolean(TERMS_ACCEPTED, false);
    putBoolean(TUTORIAL_SHOWN, false);
    putString(TERMS_VERSION, null);
    putBoolean(TUTORIAL_SHOWN, false);
    // HOME_SERVICE_CODE and SETTINGS_SERVICE_CODE hold ServiceCode names as text. COM0701 falls in
    // isCom0700Range and COM0215 in isCom0200Range.
    putString(HOME_SERVICE_CODE, "COM0701");
    putString(SETTINGS_SERVICE_CODE, "COM0215");
    putBoolean(HOME_SHOWN, false);
    putString(RESUME_SERVICE_CODE, "NONE");
    putInt(LAUNCH_COUNT, 0);
    putBoolean(NOTIFICATION_ENABLED, true);
    putBoolean(RINGTONE_ENABLED, true);
    putBoolean(VIBRATION_ENABLED, true);
    putBoolean(CALL_LOG_ENABLED, true);
    putString(CONTRACT_PLAN, null);
    putInt(REGISTER_EXPIRES, 120);
    putInt(MAX_RETRY_COUNT, 8);
    putInt(MAX_HISTORY_COUNT, 8);
    putInt(SESSION_TIMEOUT, 600);
    putString(CONTRACT_ID, null);
    putString(CARRIER_NAME, null);
    putString(SERVICE_DOMAIN, "voip.example");
    putString(SERVICE_ACCOUNT, null);
    putInt(AUDIO_CODEC, -1);
    putInt(VIDEO_CODEC, -1);
    putInt(SPEAKER_GAIN, -1);
    putInt(MIC_GAIN, -1);
    putString(LAST_SCREEN, null);
    putBoolean(PROXY_ENABLED, false);
    putString(PROXY_HOST, "proxy.example");
    putInt(PROXY_PORT, 8080);
    putBoolean(PROXY_AUTH_ENABLED, false);
    putInt(KEEP_ALIVE_INTERVAL, 60);
    putInt(RECONNECT_INTERVAL, 180);
    putInt(RECONNECT_MARGIN, 57);
    putBoolean(KEEP_ALIVE_ENABLED, true);
    putBoolean(RECONNECT_ENABLED, true);
    putInt(TRANSPORT_TYPE, 1);
    putBoolean(API_ENABLED, true);
    putString(API_HOST, "api.example");
    putInt(API_PORT, 443);
    putBoolean(API_TLS_ENABLED, true);
    putInt(API_TIMEOUT, 60);
    putString(AUTH_PASSWORD, "YOUR_AUTH_PASSWORD");
    putString(AUTH_USER, "YOUR_AUTH_USER");
    putString(AUTH_REALM, "050plus");
    putInt(MAIL_PORT, 110);
    putBoolean(MAIL_ENABLED, false);
    putString(MAIL_USER, "050plus");
    putInt(POLLING_INTERVAL, 20);
    putInt(MAX_CONNECTION_COUNT, 5);
    // Written as a product; the stored int is 30 × 60 = 1800.
    putInt(IDLE_TIMEOUT, 30 * 60);
    
    // The URL and interval keys below are written in pairs, while keys such as LOG_UPLOAD_MODE and
    // REPORT_TIME get ids but no value here.
    putString(LOG_UPLOAD_URL, "");
    putInt(LOG_UPLOAD_INTERVAL, 300);
    putString(REPORT_URL, "");
    putInt(REPORT_INTERVAL, 300);
    putString(STATS_URL, "");
    putInt(STATS_MODE, 1);
    putInt(STATS_RETRY_COUNT, 3);
    putString(PROTECTION_CODE, "");
    putBoolean(MONITOR_PERMITTED, false);
    putBoolean(LINE_MONITOR_PERMITTED, false);
  }

  /**
   * Returns false for every key, whatever string is passed, so any PrefKeys code that asks this
   * method sees every feature as off.
   */
  @Override
  protected boolean isFeatureEnabled(String key)
  {
    return false;
  }

  /**
   * Hands the key id to the static PrefKeys.describeKey, so the text depends only on the id and
   * not on the stored value.
   */
  @Override
  public String describeValue(int key)
  {
    return PrefKeys.describeKey(key);
  }

  /**
   * Change notifications from PrefKeys have no effect in this class.
   */
  @Override
  public void onUpdate(int key, Object value)
  {
  }

  /**
   * Event callbacks likewise do nothing here, whatever the key or value.
   */
  @Override
  public void onEvent(int key, Object value)
  {
  }

}
