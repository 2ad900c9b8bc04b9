/*
 * Static helpers for the app's OSS-driven setup and account flow. They read and write single
 * setting values through ComUtil, ImsSettingsHandler, SettingsDatabase and the default
 * SharedPreferences. They also validate and convert user text by Shift_JIS byte ranges and
 * half-width/full-width tables, pick the screen and Activity class shown at startup, and wipe
 * content providers and preference files on reset. The class holds no instance state; its shared
 * state is the static maps and prefix sets that the static initializer fills once at class load,
 * before any method reads them. In the full reset paths, loadOssSettingsFromPrefs copies the OSS
 * connection values out of the default preferences, resetSharedPreferences clears them, and
 * writeDefaultOssPrefs writes them back, so those values outlive the wipe.
 */
package oss;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import app.auth.AuthInfoProvider;
import app.auth.BasicOssHttpResponse;
import app.auth.PublishTicketResponse;
import app.auth.SipAccountInfo;
import app.auth.UserAuthState;
import app.call.ComUtil;
import app.jaltatix.ConfigKeys;
import app.contacts.ui.ImsActions;
import app.device.ObjectCache;
import app.oss.OssHttpException;
import app.prefs.AppSettings;
import app.state.PushStateStore;
import app.util.IntentExtras;
import app.util.Logger;
import app.voip.bridge.ImsServiceLauncher;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import carrier.CarrierType;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivity;
import com.garrebex.voip.android.com050plus.provider.PushContract;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract;
import com.garrebex.voip.android.com050plus.setting.AdministrationMenuActivity;
import com.garrebex.voip.android.com050plus.setting.InitialSettingIPPhoneActivity;
import com.garrebex.voip.android.com050plus.setting.LogParcelable;
import com.garrebex.voip.android.com050plus.setting.Pw1Activity;
import com.garrebex.voip.android.com050plus.setting.Pw3Activity;
import com.garrebex.voip.android.com050plus.setting.Pw5Activity;
import com.garrebex.voip.android.com050plus.setting.SettingIndexActivity;
import com.garrebex.voip.android.com050plus.setting.VerifyCustomerInformationActivity;
import com.garrebex.voip.android.com050plus.setting.WelcomeActivity;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.provider.AppContract;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import pcall.network.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class OssUtil implements ConfigKeys, IntentActions {

    /**
     * Keys are the code points that toFullWidthString folds to a hyphen instead of widening; every
     * value the static initializer puts here is U+2010. isMappedFromFullWidth and toHalfWidthChar
     * read this map. The capacity argument is only an initial size hint, and the map grows as its
     * four entries are added.
     */
    private static Map<Integer, Integer> fullToHalfMap = new HashMap<Integer, Integer>(1);
    /**
     * Maps half-width code points to the character toFullWidthChar returns. isConvertibleChar
     * tests these keys, so any entry added here also widens what isValidTextWithOption accepts
     * without a Shift_JIS test.
     */
    private static Map<Integer, Integer> halfToFullMap = new HashMap<Integer, Integer>(100);
    /**
     * Sets of five-character prefix strings, filled once by the static initializer from the
     * literal arrays below. Membership is an exact string match.
     */
    private static HashSet<String> groupAPrefixes;
    private static HashSet<String> groupBPrefixes;
    private static HashSet<String> groupCPrefixes;
    /**
     * Read once from the line.separator system property at class load. removeLineSeparators passes
     * this value to replaceAll as a regular expression, so any text assigned here is treated as a
     * pattern, not as literal text.
     */
    public static String lineSeparator;

    static {
        // The static block runs once when the class is first used, so every static method sees the
        // maps and sets already filled. No shown code adds to or removes from them afterwards.
        lineSeparator = System.getProperty("line.separator");
        groupAPrefixes = new HashSet<String>();
        {
            String[] prefixes = {
                    "44001",
                    "44002",
                    "44003",
                    "44009",
                    "44010",
                    "44011",
                    "44012",
                    "44013",
                    "44014",
                    "44015",
                    "44016",
                    "44017",
                    "44018",
                    "44019",
                    "44020",
                    "44021",
                    "44022",
                    "44023",
                    "44024",
                    "44025",
                    "44026",
                    "44027",
                    "44028",
                    "44029",
                    "44030",
                    "44031",
                    "44032",
                    "44033",
                    "44034",
                    "44035",
                    "44036",
                    "44037",
                    "44038",
                    "44039",
                    "44049",
                    "44058",
                    "44060",
                    "44061",
                    "44062",
                    "44063",
                    "44064",
                    "44065",
                    "44066",
                    "44067",
                    "44068",
                    "44069",
                    "44087",
                    "44099",
                    "44140",
                    "44141",
                    "44142",
                    "44143",
                    "44144",
                    "44145",
                    "44190",
                    "44191",
                    "44192",
                    "44193",
                    "44194",
                    "44198",
                    "44199",
            };
            addAllToSet(groupAPrefixes, prefixes);
        }

        groupBPrefixes = new HashSet<String>();
        {
            String[] prefixes = {
                    "44007",
                    "44008",
                    "44050",
                    "44051",
                    "44052",
                    "44053",
                    "44054",
                    "44055",
                    "44056",
                    "44070",
                    "44071",
                    "44072",
                    "44073",
                    "44074",
                    "44075",
                    "44076",
                    "44077",
                    "44078",
                    "44079",
                    "44088",
                    "44089",
                    "44170",
            };
            addAllToSet(groupBPrefixes, prefixes);
        }

        groupCPrefixes = new HashSet<String>();
        {
            String[] prefixes = {
                    "44004",
                    "44006",
                    "44040",
                    "44041",
                    "44042",
                    "44043",
                    "44044",
                    "44043",
                    "44044",
                    "44045",
                    "44046",
                    "44047",
                    "44048",
                    "44090",
                    "44092",
                    "44093",
                    "44094",
                    "44095",
                    "44096",
                    "44097",
                    "44098",
                    "44161",
                    "44162",
                    "44163",
                    "44164",
                    "44165",
            };
            addAllToSet(groupCPrefixes, prefixes);
        }

        // Pairs printable ASCII codes from 0x20 to 0x7E with their full-width forms, except where
        // a different mark is chosen. Space becomes the ideographic space U+3000, the double and
        // single quote become the right quotation marks U+201D and U+2019, and both hyphen and
        // tilde become U+2010. 0x60 has no row, so toFullWidthChar returns a backtick unchanged
        // and isConvertibleChar reports false for it.
        fillMap(halfToFullMap, new Integer[][]{
                {0x0020, 0x3000},
                {0x0021, 0xFF01},
                {0x0022, 0x201D},
                {0x0023, 0xFF03},
                {0x0024, 0xFF04},
                {0x0025, 0xFF05},
                {0x0026, 0xFF06},
                {0x0027, 0x2019},
                {0x0028, 0xFF08},
                {0x0029, 0xFF09},
                {0x002A, 0xFF0A},
                {0x002B, 0xFF0B},
                {0x002C, 0xFF0C},
                {0x002D, 0x2010},
                {0x002E, 0xFF0E},
                {0x002F, 0xFF0F},
                {0x0030, 0xFF10},
                {0x0031, 0xFF11},
                {0x0032, 0xFF12},
                {0x0033, 0xFF13},
                {0x0034, 0xFF14},
                {0x0035, 0xFF15},
                {0x0036, 0xFF16},
                {0x0037, 0xFF17},
                {0x0038, 0xFF18},
                {0x0039, 0xFF19},
                {0x003A, 0xFF1A},
                {0x003B, 0xFF1B},
                {0x003C, 0xFF1C},
                {0x003D, 0xFF1D},
                {0x003E, 0xFF1E},
                {0x003F, 0xFF1F},
                {0x0040, 0xFF20},
                {0x0041, 0xFF21},
                {0x0042, 0xFF22},
                {0x0043, 0xFF23},
                {0x0044, 0xFF24},
                {0x0045, 0xFF25},
                {0x0046, 0xFF26},
                {0x0047, 0xFF27},
                {0x0048, 0xFF28},
                {0x0049, 0xFF29},
                {0x004A, 0xFF2A},
                {0x004B, 0xFF2B},
                {0x004C, 0xFF2C},
                {0x004D, 0xFF2D},
                {0x004E, 0xFF2E},
                {0x004F, 0xFF2F},
                {0x0050, 0xFF30},
                {0x0051, 0xFF31},
                {0x0052, 0xFF32},
                {0x0053, 0xFF33},
                {0x0054, 0xFF34},
                {0x0055, 0xFF35},
                {0x0056, 0xFF36},
                {0x0057, 0xFF37},
                {0x0058, 0xFF38},
                {0x0059, 0xFF39},
                {0x005A, 0xFF3A},
                {0x005B, 0xFF3B},
                {0x005C, 0xFF3C},
                {0x005D, 0xFF3D},
                {0x005E, 0xFF3E},
                {0x005F, 0xFF3F},
                {0x0061, 0xFF41},
                {0x0062, 0xFF42},
                {0x0063, 0xFF43},
                {0x0064, 0xFF44},
                {0x0065, 0xFF45},
                {0x0066, 0xFF46},
                {0x0067, 0xFF47},
                {0x0068, 0xFF48},
                {0x0069, 0xFF49},
                {0x006A, 0xFF4A},
                {0x006B, 0xFF4B},
                {0x006C, 0xFF4C},
                {0x006D, 0xFF4D},
                {0x006E, 0xFF4E},
                {0x006F, 0xFF4F},
                {0x0070, 0xFF50},
                {0x0071, 0xFF51},
                {0x0072, 0xFF52},
                {0x0073, 0xFF53},
                {0x0074, 0xFF54},
                {0x0075, 0xFF55},
                {0x0076, 0xFF56},
                {0x0077, 0xFF57},
                {0x0078, 0xFF58},
                {0x0079, 0xFF59},
                {0x007A, 0xFF5A},
                {0x007B, 0xFF5B},
                {0x007C, 0xFF5C},
                {0x007D, 0xFF5D},
                {0x007E, 0x2010}, // tilde is mapped to hyphen
        });

        // full-width dashes and prolonged sound mark are all mapped to hyphen
        fillMap(fullToHalfMap, new Integer[][]{
                {0xFF0D, 0x2010},
                {0x2015, 0x2010},
                {0xFF5E, 0x2010},
                {0x30FC, 0x2010},
        });
    }

    private static final String TAG = "OssUtil";

    public static IpphoneServiceContract.ContractState getContractState(Context context) {
        // Turns the stored contract-state text into the enum with valueOf. That throws
        // IllegalArgumentException when the text is not an exact constant name and
        // NullPointerException when it is null. getContractStateName, hasContractState,
        // isContractedState and getScreenIdWhenStarting all pass that on.
        return IpphoneServiceContract.ContractState.valueOf(ComUtil.getStringSettingForCall(context, PrefKeys.CONTRACT_STATE));

    }


    public static boolean isDigitsOnly(String src) {
        // The pattern is compiled on each call. The anchors and "+" make an empty string return
        // false, and only ASCII 0 to 9 count, so a full-width digit such as "１" fails. A null src
        // makes matcher throw NullPointerException.
        Pattern pattern = Pattern.compile("^[0-9]+$");
        Matcher matcher = pattern.matcher(src);
        return matcher.matches();
    }

    private static void writeDefaultOssPrefs(Context context) {
        // Copies twelve OSS connection values from the settings store (label ImsConstants.LABEL)
        // into the default SharedPreferences under "pref_" keys. resetRegistration and
        // resetSettingAll call this right after resetSharedPreferences, so these values survive
        // the wipe. Strings and ints are written as text through SettingsDatabase.encodeValue; the
        // three booleans are written raw.
        ImsSettingsHandler settings = new ImsSettingsHandler(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();

        // prefix
        String oss_prefix = "pref_";

        // pref_oss_server_addr
        final int keyOssServerAddr = PrefKeys.OSS_SERVER_ADDR;
        String serverAddress = settings.getStringValue(ImsConstants.LABEL, keyOssServerAddr);
        String prefKey = oss_prefix + "oss_server_addr";
        String strEncodedValue = SettingsDatabase.encodeValue(serverAddress);
        edit.putString(prefKey, strEncodedValue);

        // pref_oss_server_port
        final int keyOssServerPort = PrefKeys.OSS_SERVER_PORT;
        // The int is written as decimal text and then encoded, because loadOssSettingsFromPrefs
        // reads it back with getString, decodes it and parses it. A value stored with putInt would
        // make that getString throw ClassCastException.
        int serverPort = settings.getIntValue(ImsConstants.LABEL, keyOssServerPort);
        prefKey = oss_prefix + "oss_server_port";
        strEncodedValue = SettingsDatabase.encodeValue(String.valueOf(serverPort));
        edit.putString(prefKey, strEncodedValue);

        // pref_is_secure
        final int keyIsSecure = PrefKeys.IS_SECURE;
        // Booleans go in with putBoolean to match the getBoolean reads in
        // loadOssSettingsFromPrefs. The two methods must use the same stored type for each key.
        boolean bIsSecure = settings.getBoolean(ImsConstants.LABEL, keyIsSecure);
        prefKey = oss_prefix + "is_secure";
        edit.putBoolean(prefKey, bIsSecure);

        // pref_ap_version
        final int keyOssApVersion = PrefKeys.AP_VERSION;
        String strAppVersion = settings.getStringValue(ImsConstants.LABEL, keyOssApVersion);
        prefKey = oss_prefix + "ap_version";
        strEncodedValue = SettingsDatabase.encodeValue(strAppVersion);
        edit.putString(prefKey, strEncodedValue);

        // pref_if_version
        final int kryOssIfVersion = PrefKeys.IF_VERSION;
        String strIfVersion = settings.getStringValue(ImsConstants.LABEL, kryOssIfVersion);
        prefKey = oss_prefix + "if_version";
        strEncodedValue = SettingsDatabase.encodeValue(strIfVersion);
        edit.putString(prefKey, strEncodedValue);

        // pref_timer_y
        final int keyOssTimerY = PrefKeys.TIMER_Y;
        int nOssTimerY = settings.getIntValue(ImsConstants.LABEL, keyOssTimerY);
        prefKey = oss_prefix + "timer_y";
        strEncodedValue = SettingsDatabase.encodeValue(String.valueOf(nOssTimerY));
        edit.putString(prefKey, strEncodedValue);

        // pref_use_oss
        final int keyUseOss = PrefKeys.USE_OSS;
        boolean bUseOss = settings.getBoolean(ImsConstants.LABEL, keyUseOss);
        prefKey = oss_prefix + "use_oss";
        edit.putBoolean(prefKey, bUseOss);

        // pref_is_check_cert
        final int keyIsCheckCert = PrefKeys.IS_CHECK_CERT;
        boolean bIsCheckCert = settings.getBoolean(ImsConstants.LABEL, keyIsCheckCert);
        prefKey = oss_prefix + "is_check_cert";
        edit.putBoolean(prefKey, bIsCheckCert);

        // pref_customer_control_url
        final int keyCustomerControlUrl = PrefKeys.CUSTOMER_CONTROL_URL;
        String strCustomerControlUrl = settings.getStringValue(ImsConstants.LABEL, keyCustomerControlUrl);
        prefKey = oss_prefix + "customer_control_url";
        strEncodedValue = SettingsDatabase.encodeValue(strCustomerControlUrl);
        edit.putString(prefKey, strEncodedValue);

        // pref_http_request_timeout
        final int keyHttpRequestTimeout = PrefKeys.HTTP_REQUEST_TIMEOUT;
        int nHttpRequestTimeout = settings.getIntValue(ImsConstants.LABEL, keyHttpRequestTimeout);
        prefKey = oss_prefix + "http_request_timeout";
        strEncodedValue = SettingsDatabase.encodeValue(String.valueOf(nHttpRequestTimeout));
        edit.putString(prefKey, strEncodedValue);

        // pref_http_retry_interval
        final int keyHttpRetryInterval = PrefKeys.HTTP_RETRY_INTERVAL;
        int nHttpRetryInterval = settings.getIntValue(ImsConstants.LABEL, keyHttpRetryInterval);
        prefKey = oss_prefix + "http_retry_interval";
        strEncodedValue = SettingsDatabase.encodeValue(String.valueOf(nHttpRetryInterval));
        edit.putString(prefKey, strEncodedValue);

        // pref_confirm_state_timer
        final int keyConfirmStateTimer = PrefKeys.CONFIRM_STATE_TIMER;
        int nConfirmStateTimer = settings.getIntValue(ImsConstants.LABEL, keyConfirmStateTimer);
        prefKey = oss_prefix + "confirm_state_timer";
        strEncodedValue = SettingsDatabase.encodeValue(String.valueOf(nConfirmStateTimer));
        edit.putString(prefKey, strEncodedValue);

        // commit writes synchronously, so the values are on disk before the reset method goes on.
        // The returned success flag is ignored.
        edit.commit();
    }

    public static String getContractStateName(Context pContext) {
        IpphoneServiceContract.ContractState contractState = getContractState(pContext);

        // Only CONTRACTED maps to "contract". Every other state, including AUTHORIZED and the
        // pre-contract states, maps to "nocontract"; both switch branches overwrite this starting
        // value.
        String strModeName = "nocontract";

        switch (contractState) {

            case CONTRACTED:
                strModeName = "contract";
                break;

            default:
                strModeName = "nocontract";
                break;
        }

        return strModeName;
    }

    public static boolean isSetupCompleted(Context context) {
        return ComUtil.getBooleanSettingForCall(context, PrefKeys.SETUP_COMPLETED);
    }

    private static void loadOssSettingsFromPrefs(Context context) {
        // Inverse of writeDefaultOssPrefs. It reads the twelve "pref_" keys from the default
        // SharedPreferences, falling back to the R.string.defval_* resources when a key is
        // missing, decodes each text value and stores it in the settings store under
        // ImsConstants.LABEL. The reset paths call it before resetSharedPreferences, while the
        // preferences still hold the values; called after the wipe, it would load only the
        // resource defaults.
        ImsSettingsHandler settings = new ImsSettingsHandler(context);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // prefix
        String oss_prefix = "pref_";
        String prefKey;

        String label = ImsConstants.LABEL;

        // OSS_SERVER_ADDR
        final int keyOssServerAddr = PrefKeys.OSS_SERVER_ADDR;
        prefKey = oss_prefix + "oss_server_addr";
        String strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_oss_server_addr));
        String strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        settings.setString(label, keyOssServerAddr, strDecodedValue);

        // OSS_SERVER_PORT
        final int keyOssServerPort = PrefKeys.OSS_SERVER_PORT;
        prefKey = oss_prefix + "oss_server_port";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_oss_server_port));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        // Integer.parseInt throws NumberFormatException when the decoded text is not a decimal
        // int, for example an empty string. That aborts the method, so the keys after this one are
        // not loaded.
        int nPort = Integer.parseInt(strDecodedValue);
        settings.setInt(label, keyOssServerPort, nPort);

        // IS_SECURE
        final int keyIsSecure = PrefKeys.IS_SECURE;
        prefKey = oss_prefix + "is_secure";
        // The default for a boolean key is the resource text parsed with Boolean.parseBoolean.
        // That gives true only for "true" in any letter case and false for any other text.
        boolean bIsSecure = pref.getBoolean(prefKey, Boolean.parseBoolean(context.getString(R.string.defval_oss_is_secure)));
        settings.setBoolean(label, keyIsSecure, bIsSecure);

        // AP_VERSION
        final int keyOssApVersion = PrefKeys.AP_VERSION;
        prefKey = oss_prefix + "ap_version";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_ap_version));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        settings.setString(label, keyOssApVersion, strDecodedValue);

        // IF_VERSION
        final int keyOssIfVersion = PrefKeys.IF_VERSION;
        prefKey = oss_prefix + "if_version";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_if_version));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        settings.setString(label, keyOssIfVersion, strDecodedValue);

        // OSS_TIMER_Y
        final int keyOssTimerY = PrefKeys.TIMER_Y;
        prefKey = oss_prefix + "timer_y";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_timer_y));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        int nOssTimerY = Integer.parseInt(strDecodedValue);
        settings.setInt(label, keyOssTimerY, nOssTimerY);

        // USE_OSS
        final int keyUseOss = PrefKeys.USE_OSS;
        prefKey = oss_prefix + "use_oss";
        boolean bUseOss = pref.getBoolean(prefKey, Boolean.parseBoolean(context.getString(R.string.defval_use_oss)));
        settings.setBoolean(label, keyUseOss, bUseOss);

        // IS_CHECK_CERT
        final int keyIsCheckCert = PrefKeys.IS_CHECK_CERT;
        prefKey = oss_prefix + "is_check_cert";
        boolean bIsCheckCert = pref.getBoolean(prefKey, Boolean.parseBoolean(context.getString(R.string.defval_oss_is_check_cert)));
        settings.setBoolean(label, keyIsCheckCert, bIsCheckCert);

        // CUSTOMER_CONTROL_URL
        final int keyCustomerControlUrl = PrefKeys.CUSTOMER_CONTROL_URL;
        prefKey = oss_prefix + "customer_control_url";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_customer_control_url));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        settings.setString(label, keyCustomerControlUrl, strDecodedValue);

        // HTTP_REQUEST_TIMEOUT
        final int keyHttpRequestTimeout = PrefKeys.HTTP_REQUEST_TIMEOUT;
        prefKey = oss_prefix + "http_request_timeout";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_http_req_timeout));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        int nHttpRequestTimeout = Integer.parseInt(strDecodedValue);
        settings.setInt(label, keyHttpRequestTimeout, nHttpRequestTimeout);

        // HTTP_RETRY_INTERVAL
        final int keyHttpRetryInterval = PrefKeys.HTTP_RETRY_INTERVAL;
        prefKey = oss_prefix + "http_retry_interval";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_http_retry_interval));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        int nHttpRetryInterval = Integer.parseInt(strDecodedValue);
        settings.setInt(label, keyHttpRetryInterval, nHttpRetryInterval);

        // CONFIRM_STATE_TIMER
        final int keyConfirmStateTimer = PrefKeys.CONFIRM_STATE_TIMER;
        prefKey = oss_prefix + "confirm_state_timer";
        strEncodedValue = pref.getString(prefKey, context.getString(R.string.defval_confirm_state_timer));
        strDecodedValue = SettingsDatabase.decodeValue(strEncodedValue);
        int nConfirmStateTimer = Integer.parseInt(strDecodedValue);
        settings.setInt(label, keyConfirmStateTimer, nConfirmStateTimer);
    }

    public static Calendar applyOffsetToCalendar(Context context, Calendar calLegal) {
        long lOffsetMSec;
        // Returns a new Calendar in the default zone, set to calLegal's instant plus the stored
        // delta; calLegal itself is left unchanged. For example, calLegal at 1,000,000 ms with a
        // stored delta of -5,000 gives 995,000 ms.
        Calendar calOffset = Calendar.getInstance();
        lOffsetMSec = calLegal.getTimeInMillis();
        calOffset.setTimeInMillis(addOffsetMillis(context, lOffsetMSec));
        return calOffset;
    }

    public static boolean isJapaneseLocale() {
        // Locale.JAPAN is language "ja" with country "JP". A default locale of plain "ja" with no
        // country, or "ja_JP" with a variant, does not count as Japanese here.
        Locale current = Locale.getDefault();
        return Locale.JAPAN.equals(current);
    }

    public static void sendOssBroadcast(Context pContext) {
        Intent intent = new Intent();
        // ossSendTimingKey comes from the implemented interfaces ConfigKeys or IntentActions. The
        // broadcast carries no extras and names no package or component, so it is delivered by
        // action alone.
        intent.setAction(ossSendTimingKey);
        pContext.sendBroadcast(intent);
    }

    public static long addOffsetMillis(Context context, long originMillis) {
        // Adds the stored signed delta with plain long addition, which wraps on overflow instead
        // of throwing. For example, origin 10,000 with delta 300 gives 10,300.
        long delta = getDeltaMillis(context);
        return originMillis + delta;
    }

    public static long getDeltaMillis(Context context) {
        // TIME_DELTA is the value updateTimeDelta writes. addOffsetMillis and
        // applyOffsetToCalendar add it to a time.
        return ComUtil.getLongSettingForCall(context, PrefKeys.TIME_DELTA);
    }

    public static String getCustomerControlUrl(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.CUSTOMER_CONTROL_URL);
    }

    public static void setServiceId(Context context, String strValue) {
        ComUtil.updateStringSettingForCall(context, PrefKeys.SERVICE_ID, strValue);
    }

    public static void setCustomerId(Context context, String strValue) {
        ComUtil.updateStringSettingForCall(context, PrefKeys.CUSTOMER_ID, strValue);
    }

    /**
     * @param ossSjisChar
     * @return true=範囲Aにマッチした場合
     */
    public static boolean isSjisRangeA(byte[] ossSjisChar) {
        // Returns true only for a two-byte array whose pair lies in one of three spans: lead 0x88
        // with trail 0x9F–0xFC, lead 0x89–0x97 with trail 0x40–0xFC, or lead 0x98 with trail
        // 0x40–0x72. Null, one-byte and longer arrays give false.
        boolean bRet = false;
        if ((ossSjisChar != null) && (ossSjisChar.length == 2)) {
            // Masking with 0xff turns Java's signed byte into 0 to 255; without it, 0x88 would
            // read as -120 and no lead-byte test could match. For example, {0x88, 0x9F} becomes
            // 136 and 159 and matches, while {0x88, 0x9E} does not.
            int byte1 = ossSjisChar[0] & 0xff;
            int byte2 = ossSjisChar[1] & 0xff;

            if (byte1 == 0x88) {
                // 889F -> 88FC
                if ((0x9f <= byte2) && (byte2 <= 0xfc)) {
                    bRet = true;
                }
            } else if ((0x89 <= byte1) && (byte1 <= 0x97)) {
                // 8940 -> 97FC
                if ((0x40 <= byte2) && (byte2 <= 0xfc)) {
                    bRet = true;
                }
            } else if (byte1 == 0x98) {
                // 9840 -> 9872
                if ((0x40 <= byte2) && (byte2 <= 0x72)) {
                    bRet = true;
                }
            } else {
                // out of range A
            }
        }
        return bRet;
    }

    /**
     * @param ossSjisChar
     * @return true=範囲Bにマッチした場合
     */
    public static boolean isSjisRangeB(byte[] ossSjisChar) {
        // Three spans: lead 0x98 with trail 0x9F–0xFC, lead 0x99–0xE9 with trail 0x40–0xFC, and
        // lead 0xEA with trail 0x40–0xA4. Range A stops at 0x98 0x72 and this one starts at 0x98
        // 0x9F, so no pair matches both.
        boolean bRet = false;
        if ((ossSjisChar != null) && (ossSjisChar.length == 2)) {
            int byte1 = ossSjisChar[0] & 0xff;
            int byte2 = ossSjisChar[1] & 0xff;

            if (byte1 == 0x98) {
                // 989F -> 98FC
                if ((0x9f <= byte2) && (byte2 <= 0xfc)) {
                    bRet = true;
                }
            } else if ((0x99 <= byte1) && (byte1 <= 0xe9)) {
                // 9940 -> E9FC
                if ((0x40 <= byte2) && (byte2 <= 0xfc)) {
                    bRet = true;
                }
            } else if (byte1 == 0xea) {
                // EA40 -> EAA4
                if ((0x40 <= byte2) && (byte2 <= 0xa4)) {
                    bRet = true;
                }
            } else {
                // out of range B
            }
        }
        return bRet;
    }

    /**
     * @param ossSjisChar
     * @return true=範囲Cにマッチした場合
     */
    public static boolean isSjisRangeC(byte[] ossSjisChar) {
        // A single span: lead 0x81 with trail 0x40–0x9E. Null or wrong-length input gives false.
        boolean bRet = false;

        if ((ossSjisChar != null) && (ossSjisChar.length == 2)) {
            int byte1 = ossSjisChar[0] & 0xff;
            int byte2 = ossSjisChar[1] & 0xff;

            // 8140 -> 819E
            if ((byte1 == 0x81) && (0x40 <= byte2) && (byte2 <= 0x9e)) bRet = true;
        }
        return bRet;
    }

    /**
     * @param ossSjisChar
     * @return true=範囲Dにマッチした場合
     */
    public static boolean isSjisRangeD(byte[] ossSjisChar) {
        // Only lead byte 0x81 can match, and only in the six trail spans listed below. Range D
        // begins at trail 0x9F, right after range C ends at 0x9E, so the two never overlap.
        boolean bRet = false;
        if ((ossSjisChar != null) && (ossSjisChar.length == 2)) {
            int byte1 = ossSjisChar[0] & 0xff;
            int byte2 = ossSjisChar[1] & 0xff;

            if (byte1 == 0x81) {
                // 819F -> 81AC
                if ((0x9f <= byte2) && (byte2 <= 0xac)) {
                    bRet = true;
                }
                // 81B8 -> 81BF
                else if ((0xb8 <= byte2) && (byte2 <= 0xbf)) {
                    bRet = true;
                }
                // 81C8 -> 81CE
                else if ((0xc8 <= byte2) && (byte2 <= 0xce)) {
                    bRet = true;
                }
                // 81DA -> 81E8
                else if ((0xda <= byte2) && (byte2 <= 0xe8)) {
                    bRet = true;
                }
                // 81F0 -> 81F7
                else if ((0xf0 <= byte2) && (byte2 <= 0xf7)) {
                    bRet = true;
                }
                // 81FC
                else if (byte2 == 0xfc) {
                    bRet = true;
                } else {
                    // out of range D
                }
            }
        }
        return bRet;
    }

    /**
     * Reads the PLAN item, writes only when the text differs, and logs either outcome. strPlan
     * must not be null, since strPlan.equals is called. A null stored value compares unequal and
     * is replaced.
     */
    public static void updatePlan(Context context, String strPlan) {
        String label = ImsConstants.LABEL;
        int key = PrefKeys.PLAN;
        // The PLAN item must exist, because item is used without a null check.
        ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        String before = item.getStringValue();
        if (!strPlan.equals(before)) {
            item.setStringValue(strPlan);
            SettingsDatabase.updateItem(context, item);
            Logger.info(TAG, "Plan is updated. [" + before + "]-->[" + strPlan + "]");
        } else {
            Logger.info(TAG, "Plan is NOT updated. [" + strPlan + "]");
        }
    }

    public static BaseRequest.ErrorLevel findResponseTypeByCode(int code) {
        // Compares the code with each ErrorLevel constant's getCode in a fixed order and returns
        // the first match. A code that no constant carries falls through to CRITICAL_ERROR, the
        // same result as matching CRITICAL_ERROR itself.
        if (BaseRequest.ErrorLevel.OK.getCode() == code) {
            return BaseRequest.ErrorLevel.OK;
        }

        if (BaseRequest.ErrorLevel.ERROR_RESP.getCode() == code) {
            return BaseRequest.ErrorLevel.ERROR_RESP;
        }

        if (BaseRequest.ErrorLevel.NO_RESP.getCode() == code) {
            return BaseRequest.ErrorLevel.NO_RESP;
        }

        if (BaseRequest.ErrorLevel.NO_HEADER.getCode() == code) {
            return BaseRequest.ErrorLevel.NO_HEADER;
        }

        if (BaseRequest.ErrorLevel.NO_COOKIE.getCode() == code) {
            return BaseRequest.ErrorLevel.NO_COOKIE;
        }

        if (BaseRequest.ErrorLevel.NO_BODY.getCode() == code) {
            return BaseRequest.ErrorLevel.NO_BODY;
        }

        if (BaseRequest.ErrorLevel.PROTOCOL_ERROR.getCode() == code) {
            return BaseRequest.ErrorLevel.PROTOCOL_ERROR;
        }

        if (BaseRequest.ErrorLevel.IO_ERROR.getCode() == code) {
            return BaseRequest.ErrorLevel.IO_ERROR;
        }

        if (BaseRequest.ErrorLevel.APP_ERROR.getCode() == code) {
            return BaseRequest.ErrorLevel.APP_ERROR;
        }

        if (BaseRequest.ErrorLevel.CRITICAL_ERROR.getCode() == code) {
            return BaseRequest.ErrorLevel.CRITICAL_ERROR;
        }
        return BaseRequest.ErrorLevel.CRITICAL_ERROR;
    }

    public static boolean isSjisRangeE(byte[] sjisChar) {

        // Only lead byte 0x82 can match, in three trail spans: 0x4F–0x58, 0x60–0x79 and 0x81–0x9A.
        // Null or wrong-length input gives false.
        boolean bRet = false;
        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x82) {
                // 824F -> 8258
                if ((0x4f <= byte2) && (byte2 <= 0x58)) {
                    bRet = true;
                }
                // 8260 -> 8279
                else if ((0x60 <= byte2) && (byte2 <= 0x79)) {
                    bRet = true;
                }
                // 8281 -> 829A
                else if ((0x81 <= byte2) && (byte2 <= 0x9a)) {
                    bRet = true;
                } else {
                    // out of range E
                }
            }
        }

        return bRet;
    }

    public static void setNoticeAccepted(Context pContext, boolean flag) {
        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.NOTICE_ACCEPTED, flag);
    }

    public static int getHttpRequestTimeout(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.HTTP_REQUEST_TIMEOUT);
    }

    public static boolean isSjisRangeF(byte[] sjisChar) {

        // Lead 0x82 with trail 0x9F–0xF1. Range E ends at trail 0x9A, so no pair matches both E
        // and F.
        boolean bRet = false;
        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x82) {
                // 829F -> 82F1
                if ((0x9f <= byte2) && (byte2 <= 0xf1)) {
                    bRet = true;
                } else {
                    // out of range F
                }
            }
        }

        return bRet;
    }

    public static boolean isSjisRangeG(byte[] sjisChar) {
        // Lead 0x83 with trail 0x40–0x96. Range H starts at trail 0x9F, so the two do not overlap.
        boolean bRet = false;
        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x83) {
                // 8340 -> 8396
                if ((0x40 <= byte2) && (byte2 <= 0x96)) {
                    bRet = true;
                } else {
                    // out of range G
                }
            }
        }

        return bRet;
    }

    public static boolean isSjisRangeH(byte[] sjisChar) {
        // Lead 0x83 in two trail spans, 0x9F–0xB6 and 0xBF–0xD6. Trails between them give false.
        boolean bRet = false;

        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x83) {
                // 839F -> 83B6
                if ((0x9f <= byte2) && (byte2 <= 0xb6)) {
                    bRet = true;
                }
                // 83BF -> 83D6
                else if ((0xbf <= byte2) && (byte2 <= 0xd6)) {
                    bRet = true;
                } else {
                    // out of range H
                }
            }
        }

        return bRet;
    }

    public static boolean isSjisRangeI(byte[] sjisChar) {
        // Lead 0x84 in two trail spans, 0x40–0x60 and 0x70–0x91. Null or wrong-length input gives
        // false.
        boolean bRet = false;

        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x84) {
                // 8440 -> 8460
                if ((0x40 <= byte2) && (byte2 <= 0x60)) {
                    bRet = true;
                }
                // 8470 -> 8491
                else if ((0x70 <= byte2) && (byte2 <= 0x91)) {
                    bRet = true;
                } else {
                    // out of range I
                }
            }
        }

        return bRet;
    }

    /**
     * Same compare-then-write pattern as updatePlan, for the CARRIER item. A null strCarrier
     * throws NullPointerException before anything is read or written.
     */
    public static void updateCarrier(Context context, String strCarrier) {
        String label = ImsConstants.LABEL;
        int key = PrefKeys.CARRIER;
        ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        String before = item.getStringValue();
        if (!strCarrier.equals(before)) {
            item.setStringValue(strCarrier);
            SettingsDatabase.updateItem(context, item);
            Logger.info(TAG, "Carrier is updated. [" + before + "]-->[" + strCarrier + "]");
        } else {
            Logger.info(TAG, "Carrier is NOT updated. [" + strCarrier + "]");
        }
    }

    /**
     * Compares by constant name, so a null newState throws NullPointerException at name(). Equal
     * names leave both the settings item and AppSettings untouched.
     */
    public static void updateContractState(Context context, IpphoneServiceContract.ContractState newState) {
        String label = ImsConstants.LABEL;
        int key = PrefKeys.CONTRACT_STATE;
        ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        String before = item.getStringValue();
        if (!newState.name().equals(before)) {
            item.setStringValue(newState.name());
            SettingsDatabase.updateItem(context, item);
            Logger.info(TAG, "ContractState is updated. [" + before + "]-->[" + newState + "]");
            // Runs after updateItem because getContractStateName reads the state back from the
            // settings. Called before the write, it would pass on the old name.
            AppSettings.setContractState(context, getContractStateName(context));
        } else {
            Logger.info(TAG, "ContractState is Not updated. [" + newState + "]");
        }
    }

    /**
     * Compares the longs directly and writes only when they differ. A zero delta stored over zero
     * logs "NOT updated" and changes nothing.
     */
    public static void updateTimeDelta(Context context, long delta) {
        String label = ImsConstants.LABEL;
        int key = PrefKeys.TIME_DELTA;
        ImsSettingsItem item = SettingsDatabase.getItem(context, label, key);
        long before = item.getLongValue();
        if (before != delta) {
            item.setLongValue(delta);
            SettingsDatabase.updateItem(context, item);
            Logger.info(TAG, "delta is updated. [" + before + "]-->[" + delta + "]");
        } else {
            Logger.info(TAG, "delta is NOT updated. [" + delta + "]");
        }
    }

    /**
     * The application must be a BaseComApplication whose getPushStateStore() returns an AppSettings, or
     * the casts throw ClassCastException.
     */
    private static AppSettings getAppComponent(Context context) {
        return (AppSettings) ((BaseComApplication) context.getApplicationContext()).getPushStateStore();
    }

    /**
     * Same first-match search over OssHttpException.IfId, checking NULL first and ID_3_25 last. An
     * unknown code also returns NULL, so a caller cannot tell an unknown code from one that
     * matches NULL.
     */
    public static OssHttpException.IfId findRegStateByCode(int code) {
        if (OssHttpException.IfId.NULL.getCode() == code) {
            return OssHttpException.IfId.NULL;
        }

        if (OssHttpException.IfId.ID_1.getCode() == code) {
            return OssHttpException.IfId.ID_1;
        }

        if (OssHttpException.IfId.ID_2.getCode() == code) {
            return OssHttpException.IfId.ID_2;
        }

        if (OssHttpException.IfId.ID_3.getCode() == code) {
            return OssHttpException.IfId.ID_3;
        }

        if (OssHttpException.IfId.ID_4.getCode() == code) {
            return OssHttpException.IfId.ID_4;
        }

        if (OssHttpException.IfId.ID_5.getCode() == code) {
            return OssHttpException.IfId.ID_5;
        }

        if (OssHttpException.IfId.ID_6.getCode() == code) {
            return OssHttpException.IfId.ID_6;
        }

        if (OssHttpException.IfId.ID_7.getCode() == code) {
            return OssHttpException.IfId.ID_7;
        }

        if (OssHttpException.IfId.ID_8.getCode() == code) {
            return OssHttpException.IfId.ID_8;
        }

        if (OssHttpException.IfId.ID_9.getCode() == code) {
            return OssHttpException.IfId.ID_9;
        }

        if (OssHttpException.IfId.ID_10.getCode() == code) {
            return OssHttpException.IfId.ID_10;
        }

        if (OssHttpException.IfId.ID_11.getCode() == code) {
            return OssHttpException.IfId.ID_11;
        }

        if (OssHttpException.IfId.ID_12.getCode() == code) {
            return OssHttpException.IfId.ID_12;
        }

        if (OssHttpException.IfId.ID_13.getCode() == code) {
            return OssHttpException.IfId.ID_13;
        }

        if (OssHttpException.IfId.ID_14.getCode() == code) {
            return OssHttpException.IfId.ID_14;
        }

        if (OssHttpException.IfId.ID_15.getCode() == code) {
            return OssHttpException.IfId.ID_15;
        }

        if (OssHttpException.IfId.ID_16.getCode() == code) {
            return OssHttpException.IfId.ID_16;
        }

        if (OssHttpException.IfId.ID_17.getCode() == code) {
            return OssHttpException.IfId.ID_17;
        }

        if (OssHttpException.IfId.ID_18.getCode() == code) {
            return OssHttpException.IfId.ID_18;
        }

        if (OssHttpException.IfId.ID_19.getCode() == code) {
            return OssHttpException.IfId.ID_19;
        }

        if (OssHttpException.IfId.ID_20.getCode() == code) {
            return OssHttpException.IfId.ID_20;
        }

        if (OssHttpException.IfId.ID_21.getCode() == code) {
            return OssHttpException.IfId.ID_21;
        }

        if (OssHttpException.IfId.ID_22.getCode() == code) {
            return OssHttpException.IfId.ID_22;
        }

        if (OssHttpException.IfId.ID_23.getCode() == code) {
            return OssHttpException.IfId.ID_23;
        }

        if (OssHttpException.IfId.ID_24.getCode() == code) {
            return OssHttpException.IfId.ID_24;
        }

        if (OssHttpException.IfId.ID_25.getCode() == code) {
            return OssHttpException.IfId.ID_25;
        }

        if (OssHttpException.IfId.ID_26.getCode() == code) {
            return OssHttpException.IfId.ID_26;
        }

        if (OssHttpException.IfId.ID_27.getCode() == code) {
            return OssHttpException.IfId.ID_27;
        }

        if (OssHttpException.IfId.ID_28.getCode() == code) {
            return OssHttpException.IfId.ID_28;
        }

        if (OssHttpException.IfId.ID_29.getCode() == code) {
            return OssHttpException.IfId.ID_29;
        }

        if (OssHttpException.IfId.ID_30.getCode() == code) {
            return OssHttpException.IfId.ID_30;
        }

        if (OssHttpException.IfId.ID_31.getCode() == code) {
            return OssHttpException.IfId.ID_31;
        }

        if (OssHttpException.IfId.ID_32.getCode() == code) {
            return OssHttpException.IfId.ID_32;
        }

        if (OssHttpException.IfId.ID_33.getCode() == code) {
            return OssHttpException.IfId.ID_33;
        }

        if (OssHttpException.IfId.ID_34.getCode() == code) {
            return OssHttpException.IfId.ID_34;
        }

        if (OssHttpException.IfId.ID_3_25.getCode() == code) {
            return OssHttpException.IfId.ID_3_25;
        }

        return OssHttpException.IfId.NULL;
    }

    /**
     * Matches by getLabel().equals(label), case-sensitive. A null label matches no constant and
     * returns NULL; a constant whose getLabel returned null would make its check throw
     * NullPointerException.
     */
    public static OssHttpException.IfId findRegStateByLabel(String label) {
        if (OssHttpException.IfId.NULL.getLabel().equals(label)) {
            return OssHttpException.IfId.NULL;
        }

        if (OssHttpException.IfId.ID_1.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_1;
        }

        if (OssHttpException.IfId.ID_2.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_2;
        }

        if (OssHttpException.IfId.ID_3.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_3;
        }

        if (OssHttpException.IfId.ID_4.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_4;
        }

        if (OssHttpException.IfId.ID_5.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_5;
        }

        if (OssHttpException.IfId.ID_6.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_6;
        }

        if (OssHttpException.IfId.ID_7.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_7;
        }

        if (OssHttpException.IfId.ID_8.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_8;
        }

        if (OssHttpException.IfId.ID_9.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_9;
        }

        if (OssHttpException.IfId.ID_10.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_10;
        }

        if (OssHttpException.IfId.ID_11.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_11;
        }

        if (OssHttpException.IfId.ID_12.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_12;
        }

        if (OssHttpException.IfId.ID_13.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_13;
        }

        if (OssHttpException.IfId.ID_14.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_14;
        }

        if (OssHttpException.IfId.ID_15.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_15;
        }

        if (OssHttpException.IfId.ID_16.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_16;
        }

        if (OssHttpException.IfId.ID_17.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_17;
        }

        if (OssHttpException.IfId.ID_18.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_18;
        }

        if (OssHttpException.IfId.ID_19.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_19;
        }

        if (OssHttpException.IfId.ID_20.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_20;
        }

        if (OssHttpException.IfId.ID_21.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_21;
        }

        if (OssHttpException.IfId.ID_22.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_22;
        }

        if (OssHttpException.IfId.ID_23.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_23;
        }

        if (OssHttpException.IfId.ID_24.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_24;
        }

        if (OssHttpException.IfId.ID_25.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_25;
        }

        if (OssHttpException.IfId.ID_26.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_26;
        }

        if (OssHttpException.IfId.ID_27.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_27;
        }

        if (OssHttpException.IfId.ID_28.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_28;
        }

        if (OssHttpException.IfId.ID_29.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_29;
        }

        if (OssHttpException.IfId.ID_30.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_30;
        }

        if (OssHttpException.IfId.ID_31.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_31;
        }

        if (OssHttpException.IfId.ID_32.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_32;
        }

        if (OssHttpException.IfId.ID_33.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_33;
        }

        if (OssHttpException.IfId.ID_34.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_34;
        }

        if (OssHttpException.IfId.ID_3_25.getLabel().equals(label)) {
            return OssHttpException.IfId.ID_3_25;
        }

        return OssHttpException.IfId.NULL;
    }

    public static void setCoreFrameworkFlag(Context context, boolean flag) {
        // Writes boolean entry 131076 under "framework.core" through setFrameworkCoreValue.
        // isCoreFrameworkFlagSet reads the same entry, so the two must use the same number.
        setFrameworkCoreValue(context, 131076, flag);
    }

    public static String getIfVersion(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.IF_VERSION);
    }

    public static void setGuideShown(Context pContext, boolean flag) {
        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.GUIDE_SHOWN, flag);
    }

    public static boolean isRegistrationRequired(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.REGISTRATION_REQUIRED);
    }

    private static String buildSipUri(AuthInfoProvider c, String sipDomain) {
        // Plain concatenation with no escaping: a value "abc" and domain "d" give "sip:abc@d". A
        // null domain gives "sip:abc@null".
        return "sip:" + c.getValue() + "@" + sipDomain;
    }

    public static boolean isValidEmail(String mailAddress) {
        boolean flag;
        String regexp = "^([0-9a-zA-Z][0-9a-zA-Z_\\-\\.]*@([0-9a-zA-Z_\\-]+\\.)+[0-9a-zA-Z]+)$";
        Pattern pattern = Pattern.compile(regexp);
        Matcher matcher = pattern.matcher(mailAddress);
        flag = matcher.matches();

        return flag;
    }

    public static String getMonthShortName(Context context, int month) {
        String monthName;
        // In a Japanese locale the number comes back as decimal text. Elsewhere, month indexes
        // R.array.month_short_string directly, so both branches use the number as given, and an
        // index outside the array throws ArrayIndexOutOfBoundsException.
        if (OssUtil.isJapaneseLocale() == true) {
            monthName = Integer.toString(month);
        } else {
            String[] monthArray = context.getResources().getStringArray(R.array.month_short_string);
            monthName = monthArray[month];
        }
        return monthName;
    }

    public static boolean needsCustomerVerification(Context pContext) {
        // Two independent checks, each comparing the stored current screen with a password screen
        // and reading the screen stored to follow it; either one can set the result. For example,
        // current screen COMPW5 with after-PW5 screen COM0215 gives true, whatever the after-PW3
        // screen holds. Both stored after-screens are always parsed, so an unparseable value in
        // either throws even when the current screen is neither.
        boolean bNeedsVerification = false;

        // Depends on PW3
        {
            ServiceCode screenIdAfterPw3 = getScreenAfterPw3(pContext);
            if ((getScreenId(pContext) == ServiceCode.COMPW3)
                    && ((screenIdAfterPw3 == ServiceCode.COM0209) || (screenIdAfterPw3 == ServiceCode.COM0215))) {
                bNeedsVerification = true;
            }
        }

        // Depends on PW5
        {
            ServiceCode screenIdAfterPw5 = getScreenAfterPw5(pContext);
            if ((getScreenId(pContext) == ServiceCode.COMPW5)
                    && ((screenIdAfterPw5 == ServiceCode.COM0209) || (screenIdAfterPw5 == ServiceCode.COM0215))) {
                bNeedsVerification = true;
            }
        }

        return bNeedsVerification;
    }

    public static void setPermissionRequested(Context pContext, boolean flag) {
        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.PERMISSION_REQUESTED, flag);
    }

    public static String getAccountName(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.ACCOUNT_NAME);
    }

    public static boolean isAcceptableSjisChar(char character) {

        // Encodes one char to Shift_JIS and judges the resulting byte pair. A char that encodes to
        // one byte is turned away by the length test below, and so is a char with no Shift_JIS
        // form, which getBytes replaces with a one-byte substitute. UnsupportedEncodingException
        // is logged and treated as not acceptable.
        String chara = String.valueOf(character);
        byte[] sjisChar = null;
        try {
            sjisChar = chara.getBytes("SJIS");
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Failed to String.getBytes(). ", e);
            return false;
        }

        if (sjisChar.length != 2) {
            // ignore this shift-jis code.
            return false;
        }

        // check symbol character.
        if (OssUtil.isSjisSymbolB(sjisChar)) {
            // Symbol list B is tested first because its pairs lie inside ranges that would
            // otherwise accept them. For example, 0x81 0x61 is in range C's 0x40–0x9E and 0x81
            // 0xCA is in range D's 0xC8–0xCE; 0x81 0x60 is also in list A, but B wins and rejects
            // it.
            return false;
        } else if (OssUtil.isSjisSymbolA(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisSymbolC(sjisChar)) {
            return true;
        }

        // check range character.
        if (OssUtil.isSjisRangeC(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeD(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeE(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeF(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeG(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeH(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeI(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeA(sjisChar)) {
            return true;
        } else if (OssUtil.isSjisRangeB(sjisChar)) {
            return true;
        } else {
            // nothing to do.
        }

        return false;
    }

    public static void setDeviceChanged(Context pContext, boolean flag) {

        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.DEVICE_CHANGED, flag);
    }

    public static int getHttpRetryInterval(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.HTTP_RETRY_INTERVAL);
    }

    public static boolean isAllAcceptableChars(String pString) {
        // Null or empty text is rejected outright. Otherwise the loop stops at the first char that
        // isAcceptableSjisChar rejects. It walks UTF-16 chars, so each half of a surrogate pair is
        // encoded alone, gets a one-byte substitute and is rejected.
        boolean bRet = true;

        if ((pString == null) || (pString.length() == 0)) return false;

        for (int charPos = 0; charPos < pString.length(); charPos++) {
            if (!isAcceptableSjisChar(pString.charAt(charPos))) {
                bRet = false;
                break;
            }
        }

        return bRet;
    }

    /**
     * Pushes four registration values from c into the settings store, writing each only when it
     * differs, and returns true if any write happened. c.getCount() must not be null, and the
     * stored value is one less than the count: a count of 3 is stored as 2.
     */
    public static boolean applyRegistrationSettings(Context context, AuthInfoProvider c) {
        ImsSettingsHandler s = new ImsSettingsHandler(context);
        boolean hasChange = false;

        if (setStringIfDifferent(s, "framework", 262147, c.getLabel())) {
            hasChange = true;
        }

        // The setter is the left operand of ||, so it always runs. Written as hasChange || set...,
        // short-circuiting would skip this write once an earlier value had changed.
        if (setIntIfDifferent(s, "framework", 65555,
                c.getCount().intValue() - 1)
                || hasChange) {
            hasChange = true;
        }

        if (setStringIfDifferent(s, ImsConstants.LABEL, PrefKeys.SIP_USER, c.getValue())
                || hasChange) {
            hasChange = true;
        }

        // The URI is built from the SIP_DOMAIN value read now, so the domain must already be
        // stored before this method is called.
        if (setStringIfDifferent(s, "framework.core", 327681,
                buildSipUri(c, s.getStringValue(ImsConstants.LABEL, PrefKeys.SIP_DOMAIN)))
                || hasChange) {
            hasChange = true;
        }

        // The application's AppSettings is refreshed and notified whether or not anything changed.
        PushStateStore settings = getAppComponent(context);
        settings.refresh(context);
        settings.notifyStateChanged(context);
        return hasChange;
    }

    /**
     * Writes the SIP id, the SIP password and the 050 number only where they differ, and returns
     * true if any of the three changed. Unlike applyRegistrationSettings, it does not refresh
     * AppSettings. A null field in k throws NullPointerException inside setStringIfDifferent.
     */
    public static boolean applyAccountInfo(Context context, SipAccountInfo k) {
        ImsSettingsHandler s = new ImsSettingsHandler(context);
        boolean hasChange = false;

        if (setStringIfDifferent(s, "framework", 196615, k.getSipId())) {
            hasChange = true;
        }

        if (setStringIfDifferent(s, "beagle", 1245186, k.getSipPwd())
                || hasChange) {
            hasChange = true;
        }

        // This last write also sits on the left of ||, so it runs even when an earlier one already
        // changed.
        return setStringIfDifferent(s, ImsConstants.LABEL, PrefKeys.SERVICE_ID, k.getTelNo050())
                || hasChange;
    }

    public static String getNoticeMessage(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.NOTICE_MESSAGE);
    }

    /**
     * On top of isAllAcceptableChars, this rejects any name that contains the ideographic space
     * U+3000 anywhere, checked before the per-char test.
     */
    public static boolean isAcceptableName(String pString) {
        if ((pString == null) || (pString.length() == 0)) {
            return false;
        } else if (pString.indexOf(0x3000) != -1) {
            return false;
        }

        return isAllAcceptableChars(pString);
    }

    public static void setCarrierChanged(Context pContext, boolean flag) {
        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.CARRIER_CHANGED, flag);
    }

    public static boolean isValidText(String pString) {
        // Same as isValidTextWithOption with the private-use span turned off, so such characters
        // must pass the Shift_JIS test.
        return isValidTextWithOption(pString, false);
    }

    public static void setSetupCompleted(Context pContext, boolean flag) {
        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.SETUP_COMPLETED, flag);
    }

    public static ServiceCode getScreenAfterPw3(Context pContext) {
        // Parsed with valueOf, so a stored text that is not a ServiceCode name throws
        // IllegalArgumentException. needsCustomerVerification and getScreenIdWhenStarting depend
        // on this.
        return ServiceCode.valueOf(ComUtil.getStringSettingForCall(pContext, PrefKeys.SCREEN_AFTER_PW3));
    }

    public static ServiceCode getScreenAfterPw5(Context pContext) {
        return ServiceCode.valueOf(ComUtil.getStringSettingForCall(pContext, PrefKeys.SCREEN_AFTER_PW5));
    }

    /**
     * Accepts only ASCII and full-width Latin letters, ASCII and full-width digits, ASCII and
     * ideographic space, ASCII and full-width full stop, and the seven dash and wave marks listed
     * below. It stops at the first other char. For example, "Ａb 1" passes and "a_b" fails on '_';
     * null or empty gives false.
     */
    public static boolean isValidNameChars(String pStr) {
        boolean iRet = true;

        if ((pStr == null) || (pStr.length() == 0)) return false;

        for (int i = 0; i < pStr.length(); i++) {

            char c = pStr.charAt(i);

            // check alphabet char.
            if (('A' <= c) && (c <= 'Z')) continue;
            else if (('a' <= c) && (c <= 'z')) continue;
            else if (('Ａ' <= c) && (c <= 'Ｚ')) continue;
            else if (('ａ' <= c) && (c <= 'ｚ')) continue;

                // check 0-9 char.
            else if (('0' <= c) && (c <= '9')) continue;
            else if (('０' <= c) && (c <= '９')) continue;
            else if ((c == ' ') // space character.
                    || (c == '　')) continue;
            else if ((c == '.') // dot character.
                    || (c == '．')) continue;
            else if ((c == '-') // hyphen character.
                    || (c == '‐') // hyphen character.
                    || (c == '~') // wave character.
                    || (c == '～') // wave character.
                    || (c == 'ー') // long-long-ku-on character.
                    || (c == '－') // minus character.
                    || (c == '―')) // em-sign character.
            {
                continue;
            } else {
                iRet = false;
                break;
            }
        }// end for.

        return iRet;
    }

    public static void setPhoneNumber(Context context, String strValue) {
        ComUtil.updateStringSettingForCall(context, PrefKeys.PHONE_NUMBER, strValue);
    }

    public static String getPhoneNumber(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.PHONE_NUMBER);
    }

    public static ServiceCode getScreenId(Context pContext) {
        // setScreenId(ServiceCode) stores a constant name that this valueOf can read.
        // setScreenId(String) stores raw text, which must also be a constant name, or this getter
        // throws.
        return ServiceCode.valueOf(ComUtil.getStringSettingForCall(pContext, PrefKeys.SCREEN_ID));
    }

    public static boolean isValidTextWithOption(String pString, boolean isInternalUseTarget) {
        boolean iRet = true;

        if ((pString == null) || (pString.length() == 0)) return false;

        // get char count.
        int charLen = pString.length();

        // check all characters.
        for (int i = 0; i < charLen; i++) {

            // Each char is accepted by the first rule that matches, in this order: the private-use
            // span (only with the option), any char isConvertibleChar knows, the full-width tilde,
            // and finally the Shift_JIS test. For example, "A～" passes because 'A' is a
            // halfToFullMap key and '～' hits the tilde rule; the Shift_JIS test alone would have
            // rejected 'A', since it encodes to one byte.
            char c = pString.charAt(i);

            // check internal character
            if (isInternalUseTarget) {
                // The private-use span U+E000 to U+E3BC is accepted only when isInternalUseTarget
                // is true. Otherwise such chars fall through to the later tests.
                if (('\uE000' <= c) && (c <= '\uE3BC')) continue;
            }

            // check convertible character.
            if (isConvertibleChar(c)) continue;

            // check wave character.
            if (c == '～') continue;

            if (!isAcceptableSjisChar(c)) {
                iRet = false;
                break;
            }

        }// end for.

        return iRet;
    }

    public static void setAccountName(Context context, String strValue) {
        ComUtil.updateStringSettingForCall(context, PrefKeys.ACCOUNT_NAME, strValue);
    }

    public static ServiceCode getScreenIdAfterClosingDialog(Context pContext) {
        String strScreenIdAfterToast;
        ServiceCode screenIdAfterToast;
        // setScreenIdAfterClosingDialog stores the constant name read here.
        // getScreenIdWhenStarting resets it to NONE right after reading it.
        strScreenIdAfterToast = ComUtil.getStringSettingForCall(pContext, PrefKeys.SCREEN_AFTER_CLOSING_DIALOG);
        screenIdAfterToast = ServiceCode.valueOf(strScreenIdAfterToast);
        return screenIdAfterToast;
    }

    public static boolean isKatakanaWithSpace(String pString) {
        // Builds a regex character class from the katakana span ァ to ヶ (U+30A1 to U+30F6), the
        // full-width space, and the one character decoded from the Shift_JIS byte pair below. "+"
        // requires at least one character, so an empty string gives false and a null string throws
        // NullPointerException. A decoding failure is logged and gives false.
        StringBuilder patternBuilder = new StringBuilder();
        String SPACE_CHAR = "　"; // Need full-width set.
        byte SJIS_BYTE_ONE = (byte) 0x81;
        byte SJIS_BYTE_TWO = (byte) 0x5b;
        try {
            return pString.matches(patternBuilder
                    .append("^[ァ-ヶ")
                    .append(SPACE_CHAR)
                    .append(new String(new byte[]{SJIS_BYTE_ONE, SJIS_BYTE_TWO}, "SJIS"))
                    .append("]+$").toString());
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Encoding erro occurred. ", e);
            return false;
        }
    }

    public static void setNoticeMessageFromResource(Context context, int resId) {
        // The resource is resolved in the current locale and stored as text. A resId that does not
        // exist throws Resources.NotFoundException before anything is stored.
        String strResValue = context.getString(resId);
        setNoticeMessage(context, strResValue);
    }

    /**
     * Picks the start screen from the previous screen, the stored contract state and the USE_OSS
     * flag. It reads further stored screen ids only on the branches that need them. A null
     * previousServiceId throws NullPointerException at the first range test.
     */
    public static ServiceCode getScreenIdWhenStarting(Context pContext, ServiceCode previousServiceId) {
        ServiceCode pDestServiceId;
        IpphoneServiceContract.ContractState contractState = getContractState(pContext);
        ServiceCode pPrevServiceId; // previous ServiceId.
        boolean bUsesOSS;

        pPrevServiceId = previousServiceId;
        bUsesOSS = isOssUsed(pContext);
        Logger.debug(TAG, "getScreenIdWhenStarting: "
                + "PreviousScreen=[" + pPrevServiceId + "],"
                + "ContractState=[" + contractState + "],"
                + "useOss=[" + bUsesOSS + "]");

        // For a previous screen in the 0200 range: without OSS the result is COM0601. When
        // contracted, it stays only on COM0216 and otherwise goes to COM0601. When not contracted,
        // the previous screen decides.
        if ((pPrevServiceId.isCom0200Range())) {
            if (!bUsesOSS) {
                pDestServiceId = ServiceCode.COM0601;
            } else {
                if (OssUtil.isContracted(contractState)) {
                    if (pPrevServiceId == ServiceCode.COM0216) {
                        pDestServiceId = pPrevServiceId;
                    } else {
                        pDestServiceId = ServiceCode.COM0601;
                    }
                } else {
                    // For a user who is not contracted, COM0209 and COM0210 may be sent on to a
                    // stored screen, and COM0215 stays where it is. Any other 0200-range screen
                    // goes back to COM0201.
                    switch (pPrevServiceId) {
                        case COM0209:
                        case COM0210: {
                            ServiceCode screenIdAfterClosing = getScreenIdAfterClosingDialog(pContext);
                            Logger.debug(TAG, "getScreenIdWhenStarting: "
                                    + "getScreenIdAfterClosingDialog returned " + "[" + screenIdAfterClosing + "]");

                            ServiceCode screenStateNone = ServiceCode.NONE;
                            // The stored screen is reset to NONE before it is used, so a redirect
                            // applies to one start only; unless it is set again, a later start
                            // from the same screen stays there. A stored NONE means no redirect.
                            setScreenIdAfterClosingDialog(pContext, screenStateNone);
                            if (screenIdAfterClosing != null && screenIdAfterClosing != screenStateNone) {
                                pDestServiceId = screenIdAfterClosing;
                            } else {
                                pDestServiceId = pPrevServiceId;
                            }
                            break;
                        }
                        case COM0215:
                            pDestServiceId = pPrevServiceId;
                            break;
                        default:
                            pDestServiceId = ServiceCode.COM0201;
                            break;
                    }
                }
            }
        } else {
            // Outside the 0200 range and without OSS, the result is always COM01XX, whatever the
            // contract state.
            if (!bUsesOSS) {
                pDestServiceId = ServiceCode.COM01XX;
            } else {
                // From PW3, the user stays on COMPW3 while the screen stored to follow it is
                // COM0209 or COM0215; otherwise the contract state decides. For example, with
                // after-PW3 COM0201, state AUTHORIZED gives COM0201 and state CONTRACTED gives
                // COM01XX.
                if (pPrevServiceId == ServiceCode.COMPW3) {
                    ServiceCode screenIdAfterPw3 = getScreenAfterPw3(pContext);
                    Logger.debug(TAG, "getScreenIdWhenStarting: "
                            + "getScreenAfterPw3 returned [" + screenIdAfterPw3 + "]");

                    if ((screenIdAfterPw3 == ServiceCode.COM0209)
                            || (screenIdAfterPw3 == ServiceCode.COM0215)) {
                        pDestServiceId = ServiceCode.COMPW3;
                    } else {
                        // NONE, AUTHORIZED and the two pre-contract states go to COM0201;
                        // CONTRACTED and any other state go to COM01XX. The same mapping appears
                        // in three places in this method.
                        switch (contractState) {
                            case NONE:
                            case AUTHORIZED:
                            case PRE_CONTRACT_NOT_AUTHORIZED:
                            case PRE_CONTRACT_AUTHORIZING:
                                pDestServiceId = ServiceCode.COM0201;
                                break;
                            default:
                                pDestServiceId = ServiceCode.COM01XX;
                                break;
                        }
                    }
                } else if (pPrevServiceId == ServiceCode.COMPW5) {
                    // Mirrors the PW3 branch for PW5, using the screen stored by
                    // setScreenAfterPw5.
                    ServiceCode screenIdAfterPw5 = getScreenAfterPw5(pContext);
                    Logger.debug(TAG, "getScreenIdWhenStarting: "
                            + "getScreenAfterPw5 returned [" + screenIdAfterPw5 + "]");

                    if ((screenIdAfterPw5 == ServiceCode.COM0209)
                            || (screenIdAfterPw5 == ServiceCode.COM0215)) {
                        pDestServiceId = ServiceCode.COMPW5;
                    } else {
                        switch (contractState) {
                            case NONE:
                            case AUTHORIZED:
                            case PRE_CONTRACT_NOT_AUTHORIZED:
                            case PRE_CONTRACT_AUTHORIZING:
                                pDestServiceId = ServiceCode.COM0201;
                                break;
                            default:
                                pDestServiceId = ServiceCode.COM01XX;
                                break;
                        }
                    }
                } else {
                    // A contracted user coming back from the administration screens goes to the settings index.
                    if (IpphoneServiceContract.ContractState.CONTRACTED == contractState
                            && (pPrevServiceId.isCom0700Range() || pPrevServiceId == ServiceCode.WEBVIEW_FROM_ADMIN)) {
                        pDestServiceId = ServiceCode.COM0601;
                    } else {
                        switch (contractState) {
                            case NONE:
                            case AUTHORIZED:
                            case PRE_CONTRACT_NOT_AUTHORIZED:
                            case PRE_CONTRACT_AUTHORIZING:
                                pDestServiceId = ServiceCode.COM0201;
                                break;
                            default:
                                pDestServiceId = ServiceCode.COM01XX;
                                break;
                        }
                    }
                }
            }
        }

        return pDestServiceId;

    }

    public static boolean isKatakana(String pString) {
        // Same pattern as isKatakanaWithSpace without the full-width space, so a string that
        // contains any space gives false.
        StringBuilder patternBuilder = new StringBuilder();
        byte SJIS_BYTE_ONE = (byte) 0x81;
        byte SJIS_BYTE_TWO = (byte) 0x5b;
        try {
            return pString.matches(patternBuilder
                    .append("^[ァ-ヶ")
                    .append(new String(new byte[]{SJIS_BYTE_ONE, SJIS_BYTE_TWO}, "SJIS"))
                    .append("]+$")
                    .toString());
        } catch (UnsupportedEncodingException e) {
            Logger.error(TAG, "Encoding erro occurred. ", e);
            return false;
        }
    }

    public static void setNoticeMessage(Context context, String strValue) {
        ComUtil.updateStringSettingForCall(context, PrefKeys.NOTICE_MESSAGE, strValue);
    }

    public static String getOssServerAddress(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.OSS_SERVER_ADDR);
    }

    public static boolean isSjisSymbolA(byte[] sjisChar) {
        // Matches exactly two pairs, 0x81 0x60 and 0x81 0x7C. isAcceptableSjisChar tests list B
        // first, and 0x81 0x60 is in B too, so only 0x81 0x7C is ever accepted through this list.
        boolean bRet = false;

        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x81) {
                // 8160
                if (byte2 == 0x60) bRet = true;
                // 817C
                else if (byte2 == 0x7c) bRet = true;
                else {
                    // out of range
                }
            }
        }

        return bRet;
    }

    public static boolean isSjisSymbolB(byte[] sjisChar) {
        // Five exact pairs, all with lead 0x81. A match here makes isAcceptableSjisChar reject the
        // char before any list or range could accept it.
        boolean bRet = false;

        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x81) {
                // 8160
                if (byte2 == 0x60) {
                    bRet = true;
                }
                // 8161
                else if (byte2 == 0x61) {
                    bRet = true;
                }
                // 8191
                else if (byte2 == 0x91) {
                    bRet = true;
                }
                // 8192
                else if (byte2 == 0x92) {
                    bRet = true;
                }
                // 81CA
                else if (byte2 == 0xca) {
                    bRet = true;
                } else {
                    // out of range
                }
            }
        }

        return bRet;
    }

    public static boolean isSjisSymbolC(byte[] sjisChar) {
        // Accepts spans under four lead bytes: 0x87, 0xEE, 0xFA and 0xFB. None of these falls in
        // range A or B.
        boolean bRet = false;

        if ((sjisChar != null) && (sjisChar.length == 2)) {
            int byte1 = sjisChar[0] & 0xff;
            int byte2 = sjisChar[1] & 0xff;

            if (byte1 == 0x87) {
                // 8740 -> 874B
                if ((0x40 <= byte2) && (byte2 <= 0x4b)) {
                    bRet = true;
                }
                // 8754 -> 875D
                else if ((0x54 <= byte2) && (byte2 <= 0x5d)) {
                    bRet = true;
                }
            } else if (byte1 == 0xee) {
                // EEEF -> EEF8
                if ((0xef <= byte2) && (byte2 <= 0xf8)) bRet = true;
            } else if (byte1 == 0xfa) {
                // FA40 -> FA53
                if ((0x40 <= byte2) && (byte2 <= 0x53)) {
                    bRet = true;
                }
                // FAB1
                else if (byte2 == 0xb1) {
                    bRet = true;
                }
            } else if (byte1 == 0xfb) {
                // FBFC
                if (byte2 == 0xfc) bRet = true;
            } else {
                // out of range
            }
        }

        return bRet;
    }

    public static void setAuthState(Context pContext, UserAuthState.AppStateCode state) {
        // A null state is stored as INVALID, so the setting always holds a constant name that
        // valueOf can read back.
        UserAuthState.AppStateCode storedState = state == null ? UserAuthState.AppStateCode.INVALID : state;
        ComUtil.updateStringSettingForCall(pContext, PrefKeys.AUTH_STATE, storedState.name());
    }

    public static void setLastErrorCode(Context context, BasicOssHttpResponse.ErrorCode errCode) {
        // A null code is stored as an empty string. Code that reads this setting must treat "" as
        // "no code", since valueOf("") would throw.
        if (errCode == null) {
            ComUtil.updateStringSettingForCall(context, PrefKeys.LAST_ERROR_CODE, "");
        } else {
            ComUtil.updateStringSettingForCall(context, PrefKeys.LAST_ERROR_CODE, errCode.name());
        }
    }

    public static int getOssServerPort(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.OSS_SERVER_PORT);
    }

    public static void setLastResponseCode(Context context, BasicOssHttpResponse.ResponseCode resCode) {
        String strLastResCode;
        // Same rule as setLastErrorCode: null becomes an empty string, and any other value its
        // constant name.
        if (resCode == null) {
            ComUtil.updateStringSettingForCall(context, PrefKeys.LAST_RESPONSE_CODE, "");
        } else {
            strLastResCode = resCode.name();
            ComUtil.updateStringSettingForCall(context, PrefKeys.LAST_RESPONSE_CODE, strLastResCode);
        }
    }

    public static boolean hasContractState(Context context) {
        IpphoneServiceContract.ContractState contractState;
        contractState = getContractState(context);
        // True for CONTRACTED, AUTHORIZED and the two pre-contract states, as decided by
        // isContractStateAllowed.
        return isContractStateAllowed(contractState);
    }

    public static int getNotificationCount(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.NOTIFICATION_COUNT);
    }

    public static int getBadgeCount(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.BADGE_COUNT);
    }

    public static boolean isContractStateAllowed(IpphoneServiceContract.ContractState contractState) {
        // Switching on a null enum throws NullPointerException. Every state not listed, NONE
        // included, gives false.
        boolean bAllowed = false;

        switch (contractState) {

            case CONTRACTED:
            case AUTHORIZED:
            case PRE_CONTRACT_NOT_AUTHORIZED:
            case PRE_CONTRACT_AUTHORIZING:
                bAllowed = true;
                break;

            default:
                bAllowed = false;
                break;
        }

        return bAllowed;
    }

    public static void setScreenAfterPw3(Context pContext, ServiceCode screenId) {
        // Stored by constant name for getScreenAfterPw3; a null screenId throws
        // NullPointerException.
        ComUtil.updateStringSettingForCall(pContext, PrefKeys.SCREEN_AFTER_PW3, screenId.name());
    }

    public static void handleInitSetResponse(Context pContext, BasicOssHttpResponse.ResultCode responseType) {
        // A null result and the five listed result codes leave the settings as they are. Any other
        // ResultCode runs resetSettingAll, which reloads the OSS values and clears the preference
        // files.
        boolean bNeedsToQuitSetting;
        Logger.debug(TAG, "abortInitSet responseType: " + responseType);

        if (responseType != null) {
            switch (responseType) {
                case NO_ERR:
                case EXCEPTIONAL_RESP_CD:
                case EXCEPTIONAL_ERR_CD:
                case NORMAL_RESP_CD:
                case NORMAL_ERR_CD:
                    bNeedsToQuitSetting = false;
                    break;

                default:
                    bNeedsToQuitSetting = true;
                    break;

            }
        } else {
            bNeedsToQuitSetting = false;
        }
        if (bNeedsToQuitSetting) {
            resetSettingAll(pContext);
        }
    }

    public static int getLaunchCount(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.LAUNCH_COUNT);
    }

    public static boolean isSecure(Context context) {
        return ComUtil.getBooleanSettingForCall(context, PrefKeys.IS_SECURE);
    }

    public static void setScreenAfterPw5(Context pContext, ServiceCode sreenIdAfterPw5) {
        ComUtil.updateStringSettingForCall(pContext, PrefKeys.SCREEN_AFTER_PW5, sreenIdAfterPw5.name());
    }

    private static void fillMap(Map<Integer, Integer> map, Integer[][] conversionTable) {
        // Each row's first element becomes the key and its second the value. A key that appears
        // twice keeps its last row, and every row needs at least two elements.
        for (Integer[] chars : conversionTable) {
            map.put(chars[0], chars[1]);
        }
    }

    public static int getRetryCount(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.RETRY_COUNT);
    }

    public static void setScreenId(Context context, String strStateId) {
        // Stores the text as given, without checking it. getScreenId will throw later unless the
        // text is a ServiceCode constant name.
        int key = PrefKeys.SCREEN_ID;
        ComUtil.updateStringSettingForCall(context, key, strStateId);
    }

    private static void addAllToSet(Set<String> set, String[] prefixes) {
        // Adds each array element in order; a null element would be stored as a null member.
        for (String prefix : prefixes) {
            set.add(prefix);
        }
    }

    public static Uri getUrilinkUri(Context pContext) {
        // A null or empty stored text gives a null Uri. setUrilinkUri stores "" for null, so a
        // null written there reads back as null here. Uri.parse does not validate the text.
        Uri pUri = null;
        String strUri;
        strUri = ComUtil.getStringSettingForCall(pContext, PrefKeys.URILINK_URI);
        if (!TextUtils.isEmpty(strUri)) {
            // Create a Uri object from address string.
            pUri = Uri.parse(strUri);
        }
        return pUri;
    }

    public static boolean isBlankString(String pString) {
        final String ESCAPED_SPACE = "[ 　]";
        final String CHAR_SP = "^";
        final String CHAR_MULTIPLE = "+$";

        return pString.matches(CHAR_SP + ESCAPED_SPACE + CHAR_MULTIPLE);
    }

    public static void setScreenId(Context pContext, ServiceCode strScreenId) {
        ComUtil.updateStringSettingForCall(pContext, PrefKeys.SCREEN_ID, strScreenId.name());
    }

    // Get FullWidth char from HalfWidth char.
    public static char toFullWidthChar(char c) {
        char toChar = c;

        // Looks in halfToFullMap first; four code points outside the map get fixed results in the
        // switch, and anything else is returned unchanged. For example, 'A' becomes 'Ａ', '~'
        // becomes U+2010, and 'あ' stays as it is.
        Integer code = halfToFullMap.get((int) c);
        if (code != null) {
            toChar = (char) (int) code;

        } else {
            switch (c) {

                case 0x00a5: // YEN sign
                    toChar = 0xffe5; // FULL-WIDTH YEN SIGN
                    break;

                case 0xff65: // HALFWIDTH KATAKANA MIDDLE DOT
                case 0x2022: // Bullet
                    toChar = 0x30fb; // Katakana middle dot
                    break;
                case 0xff70: // HALFWIDTH KATAKANA-HIRAGANA PROLONGED SOUND MARK
                    toChar = 0x2010; // hyphen
                    break;

                default:
                    break;
            }
        }

        return toChar;
    }

    public static int getDialogCount(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.DIALOG_COUNT);
    }

    // Return true if the char can be tested conversion.
    public static boolean isConvertibleChar(char c) {
        boolean convertible = false;

        // Gives true for exactly the chars toFullWidthChar has a rule for: the map keys and the
        // same four extra code points. Adding a case to only one of the two methods would make
        // isValidTextWithOption accept a char that is not converted, or the reverse.
        if (halfToFullMap.containsKey((int) c)) {
            convertible = true;
        } else {
            switch (c) {
                case 0x00a5: // YEN sign
                case 0xff65: // HALFWIDTH KATAKANA MIDDLE DOT
                case 0xff70: // HALFWIDTH KATAKANA-HIRAGANA PROLONGED SOUND MARK
                case 0x2022: // Bullet
                    convertible = true;
                    break;
            }
        }

        return convertible;
    }

    public static void setScreenIdAfterClosingDialog(Context context, ServiceCode pScreenIdAfterClosingDialog) {
        String strBasicScreenIdAfterClosingDialog;
        // Stored by constant name; a null argument throws NullPointerException. Passing NONE is
        // how a pending redirect is cleared.
        strBasicScreenIdAfterClosingDialog = pScreenIdAfterClosingDialog.name();
        ComUtil.updateStringSettingForCall(context, PrefKeys.SCREEN_AFTER_CLOSING_DIALOG, strBasicScreenIdAfterClosingDialog);
    }

    public static String toFullWidthString(String orgStr) {
        int len;
        char c;
        StringBuilder converted;

        if ((orgStr != null) && (0 < orgStr.length())) {
            len = orgStr.length();
            converted = new StringBuilder();

            for (int c_pos = 0; c_pos < len; c_pos++) {
                c = orgStr.charAt(c_pos);
                // The four chars in fullToHalfMap (full-width hyphen-minus, horizontal bar,
                // full-width tilde and prolonged sound mark) become U+2010 here; toFullWidthChar
                // would have left them unchanged. For example, "a－ー" becomes "ａ‐‐". Null or empty
                // input is returned as is.
                if (isMappedFromFullWidth(c)) {
                    converted.append(toHalfWidthChar(c));
                } else {
                    converted.append(toFullWidthChar(c));
                }
            }
            return converted.toString();

        } else {
            return orgStr;
        }
    }

    public static String getInformationVersion(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.INFORMATION_VERSION);
    }

    // Return true if the phone number matches
    // mobile phone's format.
    public static boolean isMobileNumber(String pString) {

        // check for mobile number pattern.
        return pString.matches("^0[89]0[0-9]{8}$");

    }

    public static void setRegistrationRequired(Context context, boolean flag) {
        ComUtil.updateBooleanSettingForCall(context, PrefKeys.REGISTRATION_REQUIRED, flag);
    }

    // Get HalfWidth char from FullWidth char.
    public static char toHalfWidthChar(char c) {

        // Only the four fullToHalfMap keys change, all to U+2010; everything else, including
        // full-width letters, comes back unchanged. So this method is not the inverse of
        // toFullWidthChar: 'Ａ' stays 'Ａ'.
        Integer code = fullToHalfMap.get((int) c);
        if (code == null) {
            return c;
        } else {
            return (char) (int) code;
        }
    }

    public static int getTimerY(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.TIMER_Y);
    }

    // Return true if the phone number matches
    // mobile phone or landline's format.
    public static boolean isPhoneNumber(String pString, boolean isJCAFilter) {

        // With the filter on, ten-digit numbers starting 050, 070, 080 or 090 are refused first.
        // Without that check, such a number would still pass as a landline, because
        // isLandlineNumber accepts any ten digits that start with 0 and a non-zero digit.
        // Eleven-digit numbers with those prefixes, and landline patterns, give true.
        if (isJCAFilter) {
            if (pString.matches("^0[5789]0[0-9]{7}$")) {
                return false;
            } else if ((pString.matches("^0[5789]0[0-9]{8}$")) || (isLandlineNumber(pString))) {
                // check for Mobile or Landline Number pattern.
                return true;
            } else {
                // not phone number.
                return false;
            }
        }

        // With the filter off, both eleven-digit 0[5789]0 numbers and ten-digit landline patterns
        // pass, so a ten-digit number starting 050 gives true. A null string throws
        // NullPointerException.
        if ((pString.matches("^0[5789]0[0-9]{8}$")) || (isLandlineNumber(pString))) {
            return true;
        }

        // else
        return false;
    }

    public static String toHalfWidthString(String orgStr) {
        int len;
        StringBuilder converted;

        // Applies toHalfWidthChar to each char, so only the four dash-like marks change, for
        // example "ー" to "‐". Null or empty input is returned as is.
        if ((orgStr != null) && (0 < orgStr.length())) {
            len = orgStr.length();
            converted = new StringBuilder();

            for (int c_pos = 0; c_pos < len; c_pos++) {
                converted.append(toHalfWidthChar(orgStr.charAt(c_pos)));
            }
            return converted.toString();

        } else {
            return orgStr;
        }
    }

    public static String getUrilinkSecretKey(Context pContext) {
        SharedPreferences preferenceManager = PreferenceManager.getDefaultSharedPreferences(pContext);
        final String PREF_PREFIX = "pref_";
        final String DEFVAL_SECRET_KEY = pContext.getString(R.string.defval_urilink_secret_key);
        String prefKey = PREF_PREFIX + "urilink_secret_key";
        // The resource default is also passed through decodeValue, so it is read in the same
        // encoded form as a stored value.
        String urilinkSecretKey = SettingsDatabase.decodeValue(preferenceManager
                .getString(prefKey, DEFVAL_SECRET_KEY));
        return urilinkSecretKey;
    }

    public static boolean isRestartPending(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.RESTART_PENDING);
    }

    public static void setNotificationCount(Context pContext, int value) {
        ComUtil.updateIntSettingForCall(pContext, PrefKeys.NOTIFICATION_COUNT, value);
    }

    public static boolean isCarrierChanged(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.CARRIER_CHANGED);
    }

    public static boolean consumeRestartPending(Context context) {
        // Returns the flag as it was before the call and clears it only when it was set. So a true
        // comes back once, until setRestartPending(true) is called again.
        boolean isOn = false;
        isOn = isRestartPending(context);
        if (isOn) {
            //set false
            setRestartPending(context, false);
        }
        return isOn;
    }

    public static void setBadgeCount(Context pContext, int value) {
        ComUtil.updateIntSettingForCall(pContext, PrefKeys.BADGE_COUNT, value);
    }

    public static String formatYearMonth(Calendar cal) {
        // Calendar.MONTH counts from zero, hence the +1, and the year is zero-padded to four
        // digits. For example, year 987 with MONTH 8 gives "098709".
        String ym = new StringBuilder(
                String.format("%04d", cal.get(Calendar.YEAR))).append(
                String.format("%02d", cal.get(Calendar.MONTH) + 1)).toString();

        return ym;
    }

    /**
     * Return true if the phone number matches
     * the 050 number format.
     *
     * @param pString
     * @return
     */
    public static boolean isSip050Number(String pString) {
        // Exactly eleven digits starting with 050; a ten-digit 050 number fails. A null string
        // throws NullPointerException.
        return pString.matches("^050[0-9]{8}$");
    }

    public static boolean isInitialSettingStarted(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.INITIAL_SETTING_STARTED);
    }

    public static void setLaunchCount(Context pContext, int value) {
        ComUtil.updateIntSettingForCall(pContext, PrefKeys.LAUNCH_COUNT, value);
    }

    /*
     * Return true if the phone number matches
     * Landline's format.
     * @param pString
     * @return
     */
    public static boolean isLandlineNumber(String pString) {
        // check for Landline Number pattern.
        return pString.matches("^0[1-9][0-9]{8}$");
    }

    /**
     * Return true if the string consists only of
     * characters which are not hankaku.
     *
     * @param pString
     * @return
     */
    public static boolean isNonHalfWidth(String pString) {
        // check for by using regular expression.
        return pString.matches("^[^ -~｡-ﾟ]+$");
    }

    public static void setRetryCount(Context pContext, int value) {
        ComUtil.updateIntSettingForCall(pContext, PrefKeys.RETRY_COUNT, value);
    }

    public static String escapeUriChars(String pString) {
        // Replaces only '?', '%', '\'' and '#' with lower-case percent escapes. Because '%' is
        // escaped too, text that is already escaped gets escaped again: "%3f" becomes "%253f". A
        // null string throws NullPointerException.
        StringBuilder escapedUrl = new StringBuilder(pString.length());
        char[] chars = pString.toCharArray();
        for (char c : chars) {
            switch (c) {
                case '?':
                    escapedUrl.append("%3f");
                    break;
                case '%':
                    escapedUrl.append("%25");
                    break;
                case '\'':
                    escapedUrl.append("%27");
                    break;
                case '#':
                    escapedUrl.append("%23");
                    break;
                default:
                    escapedUrl.append(c);
                    break;
            }
        }
        return escapedUrl.toString();
    }

    public static boolean isActiveOssScreen(Context pContext) {
        ServiceCode pScreenId = OssUtil.getScreenId(pContext);
        Logger.debug(TAG, "isActiveOssScreen: screenId=[" + pScreenId + "]");
        boolean bRet;
        // matched by the position of the screen id in its enum
        switch (pScreenId.ordinal()) {
            // These numbers are positions in ServiceCode's declaration order. Reordering
            // constants, or inserting one before these positions, changes which screens this
            // method treats as active.
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 56:
            case 58:
                bRet = true;
                break;

            default:
                bRet = false;
                break;
        }
        return bRet;
    }

    /**
     * Return true if the string contains
     * katakana's character only.
     */
    public static boolean isKatakanaOnly(String pString) {
        // check for by using regular expression.
        return pString.matches("^[ァ-ヶ]+$");
    }

    public static void setUrilinkUri(Context pContext, Uri mUri) {
        String pUri;
        // A null Uri is stored as an empty string, which getUrilinkUri turns back into null.
        if (mUri != null) {
            pUri = mUri.toString();
            ComUtil.updateStringSettingForCall(pContext, PrefKeys.URILINK_URI, pUri);
        } else {
            ComUtil.updateStringSettingForCall(pContext, PrefKeys.URILINK_URI, "");
        }
    }

    public static String buildQueryString(List<? extends NameValuePair> params, String charset) {
        // Joins URL-encoded name=value pairs with '&'. A null or empty value produces the bare
        // name with no '='. For example, ("a","1"), ("b","") and ("c d","x&y") in UTF-8 give
        // "a=1&b&c+d=x%26y". A null name throws NullPointerException inside URLEncoder.
        final StringBuilder sb = new StringBuilder();
        String key, value;
        for (NameValuePair param : params) {
            key = urlEncode(param.getName(), charset);
            value = param.getValue();
            if (value == null || value.length() == 0) {
                value = null;
            } else {
                value = urlEncode(value, charset);
            }
            // The separator goes before every pair after the first, bare names included, so no '&'
            // appears at either end.
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key);
            if (value == null) {
                continue;
            }
            sb.append('=');

            sb.append(value);
        } // end for
        return sb.toString();
    }

    private static String urlEncode(String input, String charset) {
        try {
            // A null charset falls back to ISO-8859-1. An unsupported charset name is rethrown as
            // IllegalArgumentException, so callers do not need to handle the checked exception.
            if (charset == null) {
                charset = "ISO-8859-1";
            }
            return URLEncoder.encode(input, charset);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static boolean isContractedOrAuthorized(IpphoneServiceContract.ContractState contractState) {

        boolean bAllowed = false;

        // Only CONTRACTED and AUTHORIZED give true; unlike isContractStateAllowed, the
        // pre-contract states give false. A null state throws NullPointerException.
        switch (contractState) {
            case CONTRACTED:
            case AUTHORIZED:
                bAllowed = true;
                break;

            default:
                bAllowed = false;
                break;
        }
        return bAllowed;
    }

    public static boolean isMappedFromFullWidth(char c) {
        // True only for the four keys in fullToHalfMap. toFullWidthString uses it to send those
        // chars through toHalfWidthChar.
        return fullToHalfMap.containsKey((int) c);
    }

    public static void setDialogCount(Context pContext, int value) {
        ComUtil.updateIntSettingForCall(pContext, PrefKeys.DIALOG_COUNT, value);
    }

    public static String formatWithHyphens(String src) {
        // The second index counts the first inserted hyphen, so "abcdefghijk" becomes
        // "abc-defg-hijk". A src shorter than seven chars throws StringIndexOutOfBoundsException.
        return new StringBuilder(src).insert(3, '-').insert(8, '-').toString();
    }

    public static boolean isNoticeAccepted(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.NOTICE_ACCEPTED);
    }

    public static String removeLineSeparators(String orgStr) {
        String retStr = orgStr;

        if ((retStr != null) && (0 < retStr.length())) {

            String regPattern = OssUtil.lineSeparator;
            // Removes every occurrence of the exact platform separator. Where it is "\n", "a\nb"
            // becomes "ab"; a lone "\r" is kept.
            retStr = retStr.replaceAll(regPattern, "");
        }

        return retStr;
    }

    public static boolean setOssConnected(Context context, boolean value) {
        int flagKey = PrefKeys.OSS_CONNECTED;
        // Returns whatever ComUtil reports for the update, unlike the other flag setters, which
        // drop that result.
        return ComUtil.updateBooleanSettingForCall(context, flagKey, value);
    }

    public static String formatAreaHyphen(String src) {
        // Inserts one hyphen after the third char, so "abcd" becomes "abc-d". A src shorter than
        // three chars throws StringIndexOutOfBoundsException.
        return new StringBuilder(src).insert(3, '-').toString();
    }

    public static boolean isCheckCert(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.IS_CHECK_CERT);
    }

    public static String removeSpaces(String pName) {
        StringBuffer nameBuffer = new StringBuffer();
        char ch = 0x00;


        // Null or empty input gives an empty string, never null. Only ASCII spaces and ideographic
        // spaces are dropped; tabs and other whitespace are kept.
        if ((pName == null) || (pName.length() == 0))
            return nameBuffer.toString();

        for (int charPos = 0; charPos < pName.length(); charPos++) {
            ch = pName.charAt(charPos);
            // check for space.
            if (ch == ' ') {
                continue;
            }
            if (ch == '　') {
                continue;
            }

            nameBuffer.append(ch);
        }// end for.

        return nameBuffer.toString();
    }

    public static void setRestartPending(Context context, boolean value) {
        int flagKey = PrefKeys.RESTART_PENDING;
        ComUtil.updateBooleanSettingForCall(context, flagKey, value);
    }

    public static String getServiceId(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.SERVICE_ID);
    }

    public static boolean isEnable070ZeroAbj(Context pContext) {
        // Read from a build resource, not from the stored settings, so only a rebuilt resource
        // changes it. parseBoolean gives true only for "true" in any letter case.
        String str070ZeroAbj = pContext.getString(R.string.defval_enable_070_0abj);
        return Boolean.parseBoolean(str070ZeroAbj);

    }

    public static void resetOssPreference0207(Context pContext) {
        SettingsDatabase.clearPreferences(pContext, "oss_preference_0207");
    }

    public static void setInitialSettingStarted(Context pContext, boolean flag) {
        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.INITIAL_SETTING_STARTED, flag);
    }

    public static String getApVersion(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.AP_VERSION);
    }

    public static boolean isContractedState(Context context) {
        IpphoneServiceContract.ContractState pContractState;
        boolean pContractedState;
        pContractState = getContractState(context);
        // Delegates to isContracted, so only CONTRACTED gives true.
        pContractedState = isContracted(pContractState);
        return pContractedState;
    }

    public static void resetOssPreference0607(Context pContext) {
        SettingsDatabase.clearPreferences(pContext, "oss_preference_0607");
    }

    public static void startMainActivityWithDialerTab(Context context) {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward and finishes the
        // activities above it. No FLAG_ACTIVITY_NEW_TASK is set, so the context is expected to be
        // an Activity.
        final Intent intent = new Intent(ImsActions.ACTION_CURRENT_TAB, null, context, MainActivity.class);
        intent.putExtra("EXTRA_TAB_TAG", "Dialer");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static String getAppVersionName(Context pContext) {
        String versionName = null;
        try {
            PackageManager pm = pContext.getPackageManager();
            String name = pContext.getPackageName();
            PackageInfo packageInfo = IntentExtras.getPackageInfo(pm, name, PackageManager.GET_META_DATA);
            // Reads the installed package's versionName. If the package cannot be found, it falls
            // back to the decoded R.string.defval_ap_version resource.
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = SettingsDatabase.decodeValue(pContext.getString(R.string.defval_ap_version));
        }

        return versionName;
    }

    public static boolean isContracted(IpphoneServiceContract.ContractState contractState) {

        boolean bAllowed = false;

        // Only CONTRACTED gives true; a null state throws NullPointerException.
        switch (contractState) {
            case CONTRACTED:
                bAllowed = true;
                break;

            default:
                bAllowed = false;
                break;
        }
        return bAllowed;
    }

    public static void resetAllSettings(Context pContext) {
        ImsSettingsHandler ossSettings = new ImsSettingsHandler(pContext);

        // The version is read only for the log line.
        int updated = ossSettings.getVersion();
        Logger.debug(TAG, "resetAllSetting: reset all setting items. updated=[" + updated + "]");

        Logger.debug(TAG, "reset application database");
        // Each delete passes null for the selection, so every row of these five tables is removed.
        pContext.getContentResolver().delete(AppContract.CallLogs.CONTENT_URI, null, null);
        pContext.getContentResolver().delete(AppContract.Favorites.CONTENT_URI, null, null);
        pContext.getContentResolver().delete(AppContract.CallValues.CONTENT_URI, null, null);
        pContext.getContentResolver().delete(AppContract.ContactGroups.CONTENT_URI, null, null);
        pContext.getContentResolver().delete(PushContract.NotificationsTable.NOTIFICATIONS_URI, null, null);

        Logger.debug(TAG, "resetAllSetting: reset shared preferences");
        // No writeDefaultOssPrefs follows here, so after this call the OSS connection keys are
        // gone from the default preferences. A later loadOssSettingsFromPrefs would fall back to
        // the resource defaults.
        resetSharedPreferences(pContext);

        SettingsDatabase.clearPreferences(pContext, "pref_my_affiliate");
        SettingsDatabase.clearPreferences(pContext, pContext.getPackageName() + "_push");
        SettingsDatabase.clearPreferences(pContext, "pref_advertising");
        SettingsDatabase.clearPreferences(pContext, pContext.getPackageName() + "_push_call");

        // The application's AppSettings is reset last, after the tables and preference files have
        // been cleared.
        getAppComponent(pContext).resetAll(pContext);
    }

    public static void startMainActivity(Context context) {
        final Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static int getUrilinkTimeout(Context pContext) {

        // The stored text is decoded and then parsed. NumberFormatException reaches the caller if
        // the decoded value is not a decimal int.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
        final String PREF_PREFIX = "pref_";
        final String DEFVAL_URILINK_TIMEOUT = pContext.getString(R.string.defval_initset_urilink_timeout);
        String prefKey = PREF_PREFIX + "initset_urilink_timeout";
        String strUrilinkTimeout = SettingsDatabase.decodeValue(pref.getString(prefKey, DEFVAL_URILINK_TIMEOUT));
        int urilinkTimeout = Integer.parseInt(strUrilinkTimeout);
        return urilinkTimeout;

    }

    public static boolean isCoreFrameworkFlagSet(Context context) {
        // Reads the same "framework.core" entry that setCoreFrameworkFlag writes.
        boolean flag = isFrameworkCoreEntry(context, 131076);
        return flag;
    }

    public static void resetValue1(Context pContext) {
        final float resetValue = 0.f;

        ContentValues values = new ContentValues();
        // With a null selection, the update sets value1 to 0 in every row of the CallValues table.
        values.put("value1", resetValue);
        pContext.getContentResolver().update(AppContract.CallValues.CONTENT_URI, values, null, null);

    }

    public static boolean openWebBrowser(Context pContext, String uri) {
        boolean bRet = true;
        // Any exception counts as failure: no app able to view the URI, or a null uri that makes
        // Uri.parse throw. The exception is logged as a warning and false is returned.
        try {
            Uri parse = Uri.parse(uri);
            Intent intent = new Intent(Intent.ACTION_VIEW, parse);
            pContext.startActivity(intent);
        } catch (Exception ex) {
            Logger.warnWithThrowable(TAG, "failed to start web browser. ", ex);
            bRet = false;
        }

        return bRet;
    }

    public static String getCustomerId(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.CUSTOMER_ID);
    }

    public static boolean isPushEnabled(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.PUSH_ENABLED);
    }

    public static void setPushEnabled(Context pContext, boolean flag) {
        ComUtil.updateBooleanSettingForCall(pContext, PrefKeys.PUSH_ENABLED, flag);
    }

    public static void resetSharedPreferences(Context pContext) {
        // Clears the default preferences and five named preference files. resetRegistration and
        // resetSettingAll rely on writeDefaultOssPrefs afterwards to put the OSS connection keys
        // back.
        SettingsDatabase.clearDefaultPreferences(pContext);
        SettingsDatabase.clearPreferences(pContext, "oss_preference");
        SettingsDatabase.clearPreferences(pContext, "oss_preference_0207");
        SettingsDatabase.clearPreferences(pContext, "oss_preference_0607");
        SettingsDatabase.clearPreferences(pContext, "enablerInfo");
        SettingsDatabase.clearPreferences(pContext, "sp01");
    }

    private static void setFrameworkCoreValue(Context context, int entry, boolean value) {
        ImsSettingsHandler ossSettings = new ImsSettingsHandler(context);
        final String label = "framework.core";
        // Both framework.core helpers build a fresh ImsSettingsHandler on each call instead of
        // keeping one.
        ossSettings.setBoolean(label, entry, value);
    }

    private static boolean isFrameworkCoreEntry(Context context, int entry) {
        boolean flag;
        ImsSettingsHandler ossSettings = new ImsSettingsHandler(context);
        final String label = "framework.core";
        flag = ossSettings.getBoolean(label, entry);
        return flag;
    }

    public static boolean isGuideShown(Context context) {
        boolean isFlagSet;
        int flagKey = PrefKeys.GUIDE_SHOWN;
        isFlagSet = ComUtil.getBooleanSettingForCall(context, flagKey);
        return isFlagSet;
    }

    public static void resetRegistrationAll(Context pContext) {
        // Full reset: resetRegistration with preferences cleared and the OSS keys written back.
        boolean bResetAll = true;
        resetRegistration(pContext, bResetAll);
    }

    private static boolean setIntIfDifferent(ImsSettingsHandler s, String label, int entry, int value) {
        // Writes only when the stored int differs and returns true only in that case, so callers
        // can combine the results to learn whether anything changed.
        final int current = s.getIntValue(label, entry);
        if (value != current) {
            s.setInt(label, entry, value);
            return true;
        } else {
            return false;
        }
    }

    public static String getCarrier(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.CARRIER);
    }

    public static boolean isPermissionRequested(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.PERMISSION_REQUESTED);
    }

    public static void resetRegistration(Context pContext, boolean bResetAll) {
        ImsSettingsHandler ossSettings = new ImsSettingsHandler(pContext);

        LogParcelable ossLog = new LogParcelable();
        // The LogParcelable loads its values from the store and saves them back to it.
        // getVersion's result is used only in the log line.
        ossLog.loadFrom(ossSettings);
        int updated = ossSettings.getVersion();
        ossLog.saveTo(ossSettings);

        Logger.debug(TAG, "resetRegistration: reset all setting items. updated=[" + updated + "]");

        Logger.debug(TAG, "resetRegistration: reset application database");
        pContext.getContentResolver().delete(AppContract.CallValues.CONTENT_URI, null, null);
        // Loads the OSS values from the preferences before the block below may clear them, so
        // writeDefaultOssPrefs has something to write back.
        loadOssSettingsFromPrefs(pContext);

        // With bResetAll false, the preferences are not cleared, so the values just loaded stay in
        // both places.
        if (bResetAll) {
            Logger.debug(TAG, "resetRegistration: reset shared preferences");
            resetSharedPreferences(pContext);

            // Write back the OSS settings to the shared preferences.
            writeDefaultOssPrefs(pContext);
        }

        //Note.reset push preference
        {
            SettingsDatabase.clearPreferences(pContext, pContext.getPackageName() + "_push_call");
        }

        // Runs on every path, after the push-call preferences are cleared.
        AppSettings settings = getAppComponent(pContext);
        settings.resetAll(pContext);
    }

    private static boolean setStringIfDifferent(ImsSettingsHandler s, String label, int entry, String value) {
        // A null value throws NullPointerException at value.equals. A null stored value compares
        // unequal, so it is replaced. The comparison is case-sensitive.
        final String current = s.getStringValue(label, entry);
        if (!value.equals(current)) {
            s.setString(label, entry, value);
            return true;
        } else {
            return false;
        }
    }

    public static String getPlan(Context pContext) {
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.PLAN);
    }

    public static boolean isWebApplicationEnabled(Context pContext) {
        // A build resource like isEnable070ZeroAbj, parsed with parseBoolean.
        String strWebApplicationEnabled = pContext.getString(R.string.defval_enable_web_application);
        return Boolean.parseBoolean(strWebApplicationEnabled);
    }

    public static void resetDataAndRegistration(Context pContext) {
        boolean resetAll = true;
        // Deletes call logs and notifications, then runs a full resetRegistration.
        resetDatabaseAndRegistration(pContext, resetAll);
    }

    public static boolean isOssUsed(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.USE_OSS);
    }

    public static CarrierType getOssPlan(Context pContext) {
        String strOssPlan = ComUtil.getStringSettingForCall(pContext, PrefKeys.CARRIER_TYPE);
        // CarrierType.valueOf throws IllegalArgumentException unless the stored CARRIER_TYPE text
        // is a constant name.
        CarrierType ossPlan = CarrierType.valueOf(strOssPlan);
        return ossPlan;
    }

    public static boolean isDeviceChanged(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.DEVICE_CHANGED);
    }

    public static void resetDatabaseAndRegistration(Context pContext, boolean isAll) {
        // Clears call logs and notifications here; resetRegistration then also clears CallValues,
        // so all three tables end up empty.
        pContext.getContentResolver().delete(AppContract.CallLogs.CONTENT_URI, null, null);
        pContext.getContentResolver().delete(PushContract.NotificationsTable.NOTIFICATIONS_URI, null, null);
        resetRegistration(pContext, isAll);
    }

    public static int getRegistrationInterval(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.REGISTRATION_INTERVAL);
    }

    public static void resetRegistrationByInitSetting(Context pContext, boolean isResetAll) {
        ImsSettingsHandler ossSettings = new ImsSettingsHandler(pContext);

        // The three tables are emptied only when isResetAll is false.
        if (!isResetAll) {
            Logger.debug(TAG, "resetRegistrationByInitSetting: reset application database");
            pContext.getContentResolver().delete(AppContract.CallLogs.CONTENT_URI, null, null);
            pContext.getContentResolver().delete(AppContract.CallValues.CONTENT_URI, null, null);
            pContext.getContentResolver().delete(PushContract.NotificationsTable.NOTIFICATIONS_URI, null, null);
        }

        // reset specific setting.
        ossSettings.resetSetting("framework", 196615);
        // Along with entry 196615 of "framework", this clears the same entries applyAccountInfo
        // and applyRegistrationSettings write for the SIP id, the SIP password and the SIP URI,
        // followed by SIP_USER and CONTRACT_STATE.
        ossSettings.resetSetting("beagle", 1245186);
        ossSettings.resetSetting("framework.core", 327681);

        // reset oss setting
        String label = ImsConstants.LABEL;
        ossSettings.resetSetting(label, PrefKeys.SIP_USER);
        ossSettings.resetSetting(label, PrefKeys.CONTRACT_STATE);

        final AppSettings appSettings = getAppComponent(pContext);
        appSettings.refresh(pContext);
        // Runs after CONTRACT_STATE has been reset, so the name passed on reflects the reset value
        // rather than the old state.
        AppSettings.setContractState(pContext, getContractStateName(pContext));

        Logger.debug(TAG, "resetRegistrationByInitSetting: reset shared preferences");

        // Clears three named files but not the default preferences, so the "pref_" OSS keys and
        // the other default-preference flags stay in place.
        SettingsDatabase.clearPreferences(pContext, "oss_preference");
        SettingsDatabase.clearPreferences(pContext, "oss_preference_0207");
        SettingsDatabase.clearPreferences(pContext, "sp01");
    }

    public static Class<? extends Activity> getActivityClassForScreen(ServiceCode screenId) {

        Class<? extends Activity> cls;

        // Returns null both for COM0101 and for any unlisted screen; only the unlisted case logs a
        // warning. Callers must check for null before starting an Activity. The four verification
        // codes share one Activity class.
        switch (screenId) {

            case COM0201:
                cls = WelcomeActivity.class;
                break;

            case COM0601:
                cls = SettingIndexActivity.class;
                break;

            case COM0209:
            case COM0210:
            case COM0215:
            case COM0216:
                cls = VerifyCustomerInformationActivity.class;
                break;

            case COMPW3:
                cls = Pw3Activity.class;
                break;

            case COMPW5:
                cls = Pw5Activity.class;
                break;

            case COMPW1:
                cls = Pw1Activity.class;
                break;

            case COM0701:
                cls = AdministrationMenuActivity.class;
                break;

            case COM01XX:
                cls = MainActivity.class;
                break;

            case COM0101:
                cls = null;
                break;

            case COM0607A:
                cls = InitialSettingIPPhoneActivity.class;
                break;

            default:
                cls = null;
                Logger.warn(TAG, "NOT supported \"" + screenId + "\".");
                break;
        }

        return cls;
    }

    public static boolean isAlphaOnly(String pString) {
        // check for by using regular expression.
        return pString.matches("^[a-zA-Z]+$");
    }

    public static void resetSettingAll(Context pContext) {
        // Same sequence as resetRegistration with bResetAll true, but it deletes no provider rows
        // and does not reset AppSettings.
        ImsSettingsHandler ossSettings = new ImsSettingsHandler(pContext);
        {
            LogParcelable ossLog = new LogParcelable();
            ossLog.loadFrom(ossSettings);
            int updated = ossSettings.getVersion();
            ossLog.saveTo(ossSettings);
            Logger.debug(TAG, "resetSetting: reset all setting items. updated=[" + updated + "]");
        }

        {
            // Must run before resetSharedPreferences below, which would otherwise leave only the
            // resource defaults to load.
            loadOssSettingsFromPrefs(pContext);
        }

        {
            Logger.debug(TAG, "resetSetting: reset shared preferences");
            resetSharedPreferences(pContext);
            // Write back the OSS settings to the shared preferences.
            writeDefaultOssPrefs(pContext);
        }

        //Note.reset push preference
        {
            SettingsDatabase.clearPreferences(pContext, pContext.getPackageName() + "_push_call");
        }
    }

    public static int getConfirmStateTimer(Context pContext) {
        return ComUtil.getIntSettingForCall(pContext, PrefKeys.CONFIRM_STATE_TIMER);
    }

    public static boolean isAlphanumeric(String pString) {
        // check for by using regular expression.
        return pString.matches("^[a-zA-Z0-9]+$");
    }

    public static void restartImsService(Context pContext) {
        Logger.debug(TAG, "re-starting ImsService...");
        // ObjectCache must hold an ImsServiceLauncher under key 1. Anything else causes
        // ClassCastException, and null causes NullPointerException at getRestartIntent.
        ImsServiceLauncher launcher = (ImsServiceLauncher) ObjectCache.get(1);
        Intent intent = launcher.getRestartIntent(pContext);
        launcher.startForegroundServiceCompat(pContext, intent);
    }

    public static boolean isOssConnected(Context pContext) {
        return ComUtil.getBooleanSettingForCall(pContext, PrefKeys.OSS_CONNECTED);
    }

    /**
     * The OSS password is kept encoded in the default preferences, like the URI link secret key.
     */
    public static String getStoredPassword(Context pContext) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
        return SettingsDatabase.decodeValue(pref.getString("pref_oss_pw", ""));
    }

    public static void setStoredPassword(Context pContext, String password) {
        // Writes the encoded form under the same key getStoredPassword reads, with a synchronous
        // commit.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(pContext);
        pref.edit().putString("pref_oss_pw", SettingsDatabase.encodeValue(password)).commit();
    }

    /**
     * Line state of the last ticket response, kept by constant name.
     */
    public static void setCancelState(Context pContext, PublishTicketResponse.CancelState state) {
        // Stored by constant name; a null state throws NullPointerException.
        getDefaultPrefs(pContext).edit().putString("pref_cancel_state", state.name()).commit();
    }

    /**
     * Whether the friend code may be entered at sign-up (from the ticket response).
     */
    public static boolean isFriendCodeEnabled(Context pContext) {
        // The default is false until setFriendCodeEnabled stores true.
        return getDefaultPrefs(pContext).getBoolean("pref_friend_code_enabled", false);
    }

    public static void setFriendCodeEnabled(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_friend_code_enabled", flag).commit();
    }

    /**
     * Set when the contract is found cancelled, cleared once the user has been told.
     */
    public static boolean hasNewCancellation(Context pContext) {
        // Reads false until setCancellationNoticeFlag(true) is called.
        return getDefaultPrefs(pContext).getBoolean("pref_new_cancellation", false);
    }

    public static void setCancellationNoticeFlag(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_new_cancellation", flag).commit();
    }

    /**
     * Set when a timing A could not be sent because a call was going on; it is sent after the call.
     */
    public static boolean hasPendingTimingA(Context pContext) {
        // Stays set until setPendingTimingA(false) clears it.
        return getDefaultPrefs(pContext).getBoolean("pref_pending_timing_a", false);
    }

    public static void setPendingTimingA(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_pending_timing_a", flag).commit();
    }

    public static boolean isRoaming(Context pContext) {
        // Returns false when the telephony service is unavailable; otherwise it reports the
        // current network roaming state.
        TelephonyManager tm = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.isNetworkRoaming();
    }

    /**
     * The last number dialed through the app.
     */
    public static void saveDialedNumber(Context pContext, String number) {
        // The number is stored as given; a null removes the key.
        getDefaultPrefs(pContext).edit().putString("pref_last_dialed_number", number).commit();
    }

    /**
     * Whether calls dialed in the phone app are taken over by this app.
     */
    public static boolean isPhoneCallEnabled(Context pContext) {
        return getDefaultPrefs(pContext).getBoolean("pref_phone_call_enabled", false);
    }

    public static void setPhoneCallEnabled(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_phone_call_enabled", flag).commit();
    }

    /**
     * Size of the main screen's fragment area, 0 until it has been measured.
     */
    public static int getScreenWidth(Context pContext) {
        // Width and height are stored as two separate keys, so each getter can return 0 on its
        // own.
        return getDefaultPrefs(pContext).getInt("pref_screen_width", 0);
    }

    public static void setScreenWidth(Context pContext, int width) {
        getDefaultPrefs(pContext).edit().putInt("pref_screen_width", width).commit();
    }

    public static int getScreenHeight(Context pContext) {
        return getDefaultPrefs(pContext).getInt("pref_screen_height", 0);
    }

    public static void setScreenHeight(Context pContext, int height) {
        getDefaultPrefs(pContext).edit().putInt("pref_screen_height", height).commit();
    }

    /**
     * Whether the dial pad is drawn with the user's skin.
     */
    public static boolean isSkinDialEnabled(Context pContext) {
        return getDefaultPrefs(pContext).getBoolean("pref_skin_dial_enabled", false);
    }

    public static void setSkinDialEnabled(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_skin_dial_enabled", flag).commit();
    }

    /** Text colour of the skin dial pad. */
    public static int getSkinColor(Context pContext) {
        // The default 0xFFFFFFFF is the int -1, which is opaque white in Android's ARGB colour
        // layout.
        return getDefaultPrefs(pContext).getInt("pref_skin_color", 0xFFFFFFFF);
    }

    public static void setSkinColor(Context pContext, int color) {
        getDefaultPrefs(pContext).edit().putInt("pref_skin_color", color).commit();
    }

    /** Alpha of the skin dial pad's buttons, 0 to 255. */
    public static int getSkinAlpha(Context pContext) {
        return getDefaultPrefs(pContext).getInt("pref_skin_alpha", 255);
    }

    public static void setSkinAlpha(Context pContext, int alpha) {
        // No range check is made, so a value outside 0 to 255 is stored as given.
        getDefaultPrefs(pContext).edit().putInt("pref_skin_alpha", alpha).commit();
    }

    /** The picture the skin background was made from, or null. */
    public static Uri getSkinImageUri(Context pContext) {
        String uri = getDefaultPrefs(pContext).getString("pref_skin_image_uri", null);
        // A missing key gives null rather than a Uri parsed from empty text.
        return uri != null ? Uri.parse(uri) : null;
    }

    public static void setSkinImageUri(Context pContext, Uri uri) {
        // SharedPreferences treats a null value as removing the key, so getSkinImageUri returns
        // null again afterwards.
        getDefaultPrefs(pContext).edit().putString("pref_skin_image_uri", uri != null ? uri.toString() : null).commit();
    }

    /** 0: the long background image, 1: the short one. */
    public static int getSkinBackgroundType(Context pContext) {
        // Any stored int other than 0 or 1 is returned as is.
        return getDefaultPrefs(pContext).getInt("pref_skin_background_type", 0);
    }

    public static void setSkinBackgroundType(Context pContext, int type) {
        getDefaultPrefs(pContext).edit().putInt("pref_skin_background_type", type).commit();
    }

    /** Set when the skin has changed and the dial pad must apply it again. */
    public static boolean isSkinBackgroundChanged(Context pContext) {
        return getDefaultPrefs(pContext).getBoolean("pref_skin_background_changed", false);
    }

    public static void setSkinBackgroundChanged(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_skin_background_changed", flag).commit();
    }

    /**
     * Set while the service is suspended (E2001). Returns true when the stored flag changed, so
     * clearing it tells whether a suspension has just ended.
     */
    public static boolean setSuspendFlag(Context pContext, boolean flag) {
        // Both getDefaultPrefs calls return the same default preference file. For example, stored
        // true with flag false returns true, while false with false returns false.
        boolean old = getDefaultPrefs(pContext).getBoolean("pref_suspended", false);
        getDefaultPrefs(pContext).edit().putBoolean("pref_suspended", flag).commit();
        return old != flag;
    }

    /** Set while the contract is to start at once after the initial setting. */
    public static boolean isEarlyStart(Context pContext) {
        // The default is false until setEarlyStart stores true.
        return getDefaultPrefs(pContext).getBoolean("pref_early_start", false);
    }

    public static void setEarlyStart(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_early_start", flag).commit();
    }

    /** Set when the user has put off the initial setting. */
    public static boolean isSetupSkipped(Context pContext) {
        // This class only reads this key; the default is false.
        return getDefaultPrefs(pContext).getBoolean("pref_setup_skipped", false);
    }

    public static boolean isFlagG1(Context pContext) {
        return getDefaultPrefs(pContext).getBoolean("pref_flag_g1", false);
    }

    public static void setFlagG1(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_flag_g1", flag).commit();
    }

    public static boolean isFlagH1(Context pContext) {
        return getDefaultPrefs(pContext).getBoolean("pref_flag_h1", false);
    }

    public static void setFlagH1(Context pContext, boolean flag) {
        getDefaultPrefs(pContext).edit().putBoolean("pref_flag_h1", flag).commit();
    }

    /** The friend code to pass on to other users. */
    public static String getStoredF0(Context pContext) {
        // Returns "" when no friend code has been stored.
        return getDefaultPrefs(pContext).getString("pref_friend_code", "");
    }

    /** The test call numbers, several separated by commas. */
    public static String getStoredJ1(Context pContext) {
        // Unlike the default-preference getters around it, this one reads TCALL_TELNOS through
        // ComUtil.
        return ComUtil.getStringSettingForCall(pContext, PrefKeys.TCALL_TELNOS);
    }

    /** The plan number (1 to 6) of the carrier plan in the contract; 0 when none. */
    public static int getIntT1(Context pContext) {
        // Returns 0 when the key is absent.
        return getDefaultPrefs(pContext).getInt("pref_int_t1", 0);
    }

    /** The SIP server given by the initial setting. */
    public static void setSipEndpoint(Context context, String endpoint) {
        // Writes entry 262147 of "framework", the same entry applyRegistrationSettings fills from
        // c.getLabel(). The change flag is discarded, and a null endpoint throws
        // NullPointerException.
        setStringIfDifferent(new ImsSettingsHandler(context), "framework", 262147, endpoint);
    }

    public static void setCustomerType(Context pContext, BasicOssHttpResponse.CustomerType type) {
        // Stored by constant name; a null type throws NullPointerException.
        getDefaultPrefs(pContext).edit().putString("pref_customer_type", type.name()).commit();
    }

    private static SharedPreferences getDefaultPrefs(Context pContext) {
        // All direct preference keys in this class live in this one default file, which
        // resetSharedPreferences clears through SettingsDatabase.clearDefaultPreferences.
        return PreferenceManager.getDefaultSharedPreferences(pContext);
    }

}// end of OssUtil
