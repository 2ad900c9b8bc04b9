/*
 * Writes default values for the app's settings items into a settings database, and copies a chosen
 * subset of the stored values into a CoreConfig. start writes every default once. It is gated by
 * an init-done marker, which it compares against a resource string and stores only after all other
 * writes have returned. stop then takes one of two paths: it clears the config and copies back
 * three items, or it runs loadAllSettings. loadAllSettings copies those three items on every call
 * and a longer list only on its first call per instance. Most defaults come from string resources,
 * parsed as boolean, int, long or text, and each write stores a restart flag beside its default.
 */
package app.jaltatix;

import android.content.Context;
import android.text.TextUtils;

import com.altaria.android.ims.call.ResourceIds;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract;

import ims.CallResult;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import i5.ConfigPolicy;
import carrier.CarrierType;
import checks.SettingsChecker;
import app.notification.ResourceRegistry;
import app.util.DeviceProfile;
import app.util.Logger;

import sip.core2.FrameworkException;

import ims.ui.ImsConstants;
import ims.ui.ImsController;
import ims.ui.PrefKeys;

/**
 * 設定項目を、
 * CoreConfigに保存しているVoIP向け機能設定値へ反映させるクラス
 *
 */

public class VoIPSettingsAdapter extends ImsController
        implements ConfigKeys {

    /* ========== Private Member Variables ========== */

    /** コンテキスト */
    private final Context context;

    /** VoIP向け機能設定値の保存先 */
    private final CoreConfig config;

    /** 設定項目の反映有無 */
    private boolean loaded;

    /* ========== Public Methods ========== */

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param config CoreConfig
     */
    public VoIPSettingsAdapter(Context context, CoreConfig config) {
        // The base controller and this class hold the same context and config. This class uses its
        // own references for resource reads, database writes and config updates.
        super(context, config);
        this.context = context;
        this.config = config;
    }

    /**
     * リソースから設定項目の初期値を読み込む
     *
     * @return 設定項目の初期値
     */
    private boolean readBoolean(int keyId) {
        // Boolean.valueOf yields true only for the text "true" in any letter case, and any other
        // resource text becomes false. Unlike the int, long and string readers, this parses the
        // resource text as read, without SettingsDatabase.decodeValue.
        return Boolean.valueOf(context.getString(keyId));
    }

    private int readInt(int keyId) {
        // The resource text is decoded first and then parsed. Text that is not a decimal int, such
        // as "12a", throws NumberFormatException, which no write helper catches, so it ends
        // start() before the init-done marker is stored.
        return Integer.valueOf(readString(keyId));
    }

    private long readLong(int keyId) {
        // Parses the same way as readInt but into a long, so a value beyond the int range such as
        // 3000000000 is kept. Unparsable text throws NumberFormatException out of start() in the
        // same way.
        return Long.valueOf(readString(keyId));
    }

    private String readString(int keyId) {
        // Both isInitDone and markInitDone get the marker through here, so the expected marker and
        // the stored marker are in the same decoded form when compared.
        return SettingsDatabase.decodeValue(context.getString(keyId));
    }

    /**
     * 設定項目を書き込む
     *
     */
    private void writeBooleanSetting(int keyId, boolean stop, int resId) {
        // Reads the boolean default from resource resId and stores it under keyId. The stop
        // argument becomes the item's restart flag.
        writeBoolean(keyId, stop, readBoolean(resId));
    }

    private void writeBoolean(int keyId, boolean stop, boolean def) {
        // Booleans are built with type code 3, ints with 1, longs with 2 and strings with 11, each
        // paired with its own default setter. The load methods later read each item back with the
        // getter of the same kind.
        ImsSettingsItem item = new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, keyId, PrefKeys.getName(keyId), 3)
                .setRestart(stop)
                .setDefaultBool(def)
                .build();
        // If a later save in start throws, the earlier items stay saved and the init-done marker
        // stays unwritten, so the next start writes every default again.
        SettingsDatabase.saveItem(context, item);
    }

    private void writeIntSetting(int keyId, boolean stop, int resId) {
        // The int counterpart of writeBooleanSetting: readInt decodes and parses the resource text
        // before the item is built.
        writeInt(keyId, stop, readInt(resId));
    }

    private void writeInt(int keyId, boolean stop, int def) {
        // The same builder call as the boolean writer, except for type code 1 and an int default.
        ImsSettingsItem item = new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, keyId, PrefKeys.getName(keyId), 1)
                .setRestart(stop)
                .setDefaultInt(def)
                .build();
        SettingsDatabase.saveItem(context, item);
    }

    private void writeLongSetting(int keyId, boolean stop, int resId) {
        // The long counterpart: the resource text is decoded and parsed by readLong.
        writeLong(keyId, stop, readLong(resId));
    }

    private void writeLong(int keyId, boolean stop, long def) {
        // Type code 2 with a long default; used for interval and timeout items that start routes
        // through the long path.
        ImsSettingsItem item = new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, keyId, PrefKeys.getName(keyId), 2)
                .setRestart(stop)
                .setDefaultLong(def)
                .build();
        SettingsDatabase.saveItem(context, item);
    }

    private void writeStringSetting(int keyId, boolean stop, int resId) {
        // The text counterpart: the stored default is the decoded resource text.
        writeString(keyId, stop, readString(resId));
    }

    private void writeString(int keyId, boolean stop, String def) {
        // start passes values here directly as well: null for text-kind keys in its account-item
        // loop, "" for the texts in the loop after it, and enum constant names for state items.
        ImsSettingsItem item = new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, keyId, PrefKeys.getName(keyId), 11)
                .setRestart(stop)
                .setDefaultString(def)
                .build();
        SettingsDatabase.saveItem(context, item);
    }

    /**
     * 設定項目の初期化済かのチェック
     * (保存済の印がリソースの値と一致すれば初期化済)
     *
     * @return 初期化済有無
     */
    private boolean isInitDone() {
        try {
            // The expected marker comes from a resource. If the stored marker differs from the
            // resource in the running build, the check fails and start writes every default again.
            String defval = readString(ResourceIds.StringIds.initDoneVersion());
            // getItem can return null, as the load methods check. Here a null result makes
            // getStringValue throw, and the catch below turns that into false.
            String settings = SettingsDatabase.getItem(context, ImsConstants.LABEL, PrefKeys.INIT_DONE_VERSION).getStringValue();
            boolean done = SettingsChecker.matches(defval, settings, false);
            Logger.debug("VoIPSettingsAdapter", "isInitDone: done=[" + done + "]");
            Logger.verbose("VoIPSettingsAdapter", "isInitDone: defval.xml=[" + defval + "], settings=[" + settings + "]");
            return done;
        } catch (Exception root) {
            Logger.debug("VoIPSettingsAdapter", "isInitDone got exception: done=[false]");
            return false;
        }
    }

    /**
     * 設定項目値をVoIP向け機能設定値へ反映する
     *
     * @param keyId 設定項目ID
     */
    private void loadBooleanSetting(int keyId) {
        // Looks the item up under the same label the write helpers use, so only items saved under
        // ImsConstants.LABEL are found.
        ImsSettingsItem item = SettingsDatabase.getItem(context, ImsConstants.LABEL, keyId);
        // A missing item leaves the config value unchanged and only logs a warning; nothing is
        // created here.
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter", "setting item not found. keyName=[" + PrefKeys.getName(keyId) + "]");
            return;
        }

        try {
            boolean value = item.getBoolValue();
            // Writes to config only when the stored value differs, so repeated loads of unchanged
            // settings make no setBoolean calls.
            if (value != config.getBoolean(keyId)) {
                config.setBoolean(keyId, value);
                Logger.debug("VoIPSettingsAdapter", "update setting. keyName=[" + PrefKeys.getName(keyId) +
                        "], value=[" + value + "]");
            }
        } catch (FrameworkException root) {
            Logger.error("VoIPSettingsAdapter", "failed to load setting. keyName=[" + PrefKeys.getName(keyId) +
                    "]", root);
        }
    }

    private void loadIntSetting(int keyId) {
        // The same flow as loadBooleanSetting, with int values compared by != on primitives, so a
        // stored 0 against a config value of 0 writes nothing.
        ImsSettingsItem item = SettingsDatabase.getItem(context, ImsConstants.LABEL, keyId);
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter", "setting item not found. keyName=[" + PrefKeys.getName(keyId) + "]");
            return;
        }

        try {
            int value = item.getIntValue();
            if (value != config.getInt(keyId)) {
                config.setInt(keyId, value);
                Logger.debug("VoIPSettingsAdapter", "update setting. keyName=[" + PrefKeys.getName(keyId) +
                        "], value=[" + value + "]");
            }
        } catch (FrameworkException root) {
            Logger.error("VoIPSettingsAdapter", "failed to load setting. keyName=[" + PrefKeys.getName(keyId) +
                    "]", root);
        }
    }

    private void loadLongSetting(int keyId) {
        // The same flow with long values; a changed value is logged at verbose level rather than
        // debug.
        ImsSettingsItem item = SettingsDatabase.getItem(context, ImsConstants.LABEL, keyId);
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter", "setting item not found. keyName=[" + PrefKeys.getName(keyId) + "]");
            return;
        }

        try {
            long value = item.getLongValue();
            if (value != config.getLong(keyId)) {
                config.setLong(keyId, value);
                Logger.verbose("VoIPSettingsAdapter", "update setting. keyName=[" + PrefKeys.getName(keyId) +
                        "], value=[" + value + "]");
            }
        } catch (FrameworkException root) {
            Logger.error("VoIPSettingsAdapter", "failed to load setting. keyName=[" + PrefKeys.getName(keyId) +
                    "]", root);
        }
    }

    private void loadStringSetting(int keyId) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, ImsConstants.LABEL, keyId);
        if (item == null) {
            Logger.warn("VoIPSettingsAdapter", "setting item not found. keyName=[" + PrefKeys.getName(keyId) + "]");
            return;
        }

        try {
            String value = item.getStringValue();
            // TextUtils.equals treats two nulls as equal and null versus "" as different. A stored
            // null against a null config value writes nothing, while a stored "" over a null
            // config value does write.
            if (!TextUtils.equals(value, config.getString(keyId))) {
                config.setString(keyId, value);
                // Only the key name is logged here, not the text value.
                Logger.verbose("VoIPSettingsAdapter", "load setting. keyName=[" + PrefKeys.getName(keyId) +
                        "]");
            }
        } catch (FrameworkException root) {
            Logger.error("VoIPSettingsAdapter", "failed to load setting. keyName=[" + PrefKeys.getName(keyId) +
                    "]", root);
        }
    }

    /**
     * 初期化済の印を保存する
     *
     */
    private void markInitDone() {
        Logger.debug("VoIPSettingsAdapter", "setInitDone");
        // Runs only at the end of start, with restart false. It stores the same decoded resource
        // marker that isInitDone later compares.
        writeStringSetting(PrefKeys.INIT_DONE_VERSION, false, ResourceIds.StringIds.initDoneVersion());
    }

    /**
     * 設定項目の初期値を保存する
     *
     */
    @Override
    public void start() {
        // Once the marker matches, no default is written on any later start. Only a marker
        // resource that differs from the stored one makes this method write the defaults again.
        if (isInitDone()) {
            Logger.info("VoIPSettingsAdapter", "skip initSettings");
            return;
        }

        Logger.debug("VoIPSettingsAdapter", "initSettings");
        //CHECKSTYLE:OFF
        writeStringSetting(PrefKeys.SIP_SERVER, false, ResourceIds.StringIds.sipServer());
        writeBooleanSetting(PrefKeys.SIP_SERVER_SECURE, false, ResourceIds.StringIds.sipServerSecure());
        writeStringSetting(PrefKeys.SIP_DOMAIN, false, ResourceIds.StringIds.sipDomain());
        // An int item: the port resource must decode to decimal text, which readInt parses, for
        // example "5060" becomes the int 5060.
        writeIntSetting(PrefKeys.SIP_PORT, false, ResourceIds.StringIds.sipPort());
        writeBooleanSetting(PrefKeys.USE_OUTBOUND_PROXY, false, ResourceIds.StringIds.useOutboundProxy());
        writeStringSetting(PrefKeys.OUTBOUND_PROXY, false, ResourceIds.StringIds.outboundProxy());
        writeStringSetting(PrefKeys.SIP_TRANSPORT, false, ResourceIds.StringIds.sipTransport());
        writeStringSetting(PrefKeys.USER_AGENT, false, ResourceIds.StringIds.userAgent());
        writeIntSetting(PrefKeys.REGISTER_EXPIRES, false, ResourceIds.StringIds.registerExpires());
        // Goes through the long path, so its resource text is parsed by readLong and stored with
        // type code 2.
        writeLongSetting(PrefKeys.KEEP_ALIVE_INTERVAL, false, ResourceIds.StringIds.keepAliveInterval());
        writeBooleanSetting(PrefKeys.USE_SESSION_TIMER, false, ResourceIds.StringIds.useSessionTimer());
        writeStringSetting(PrefKeys.AUDIO_CODECS, false, ResourceIds.StringIds.audioCodecs());
        writeIntSetting(PrefKeys.RTP_PORT_MIN, false, ResourceIds.StringIds.rtpPortMin());
        writeIntSetting(PrefKeys.RTP_PORT_MAX, false, ResourceIds.StringIds.rtpPortMax());
        writeStringSetting(PrefKeys.DTMF_MODE, false, ResourceIds.StringIds.dtmfMode());
        writeStringSetting(PrefKeys.STUN_SERVER, false, ResourceIds.StringIds.stunServer());
        writeBooleanSetting(PrefKeys.ECHO_CANCEL, false, ResourceIds.StringIds.echoCancel());
        writeStringSetting(PrefKeys.TRANSFER_CODE, false, ResourceIds.StringIds.transferCode());
        writeStringSetting(PrefKeys.PICKUP_CODE, false, ResourceIds.StringIds.pickupCode());
        writeStringSetting(PrefKeys.PARK_CODE, false, ResourceIds.StringIds.parkCode());
        writeStringSetting(PrefKeys.FORWARD_CODE, false, ResourceIds.StringIds.forwardCode());
        writeStringSetting(PrefKeys.HOLD_CODE, false, ResourceIds.StringIds.holdCode());
        writeBooleanSetting(PrefKeys.USE_FEATURE_CODES, false, ResourceIds.StringIds.useFeatureCodes());
        writeStringSetting(PrefKeys.VOICEMAIL_NUMBER, false, ResourceIds.StringIds.voicemailNumber());
        writeBooleanSetting(PrefKeys.USE_VOICEMAIL, false, ResourceIds.StringIds.useVoicemail());
        writeStringSetting(PrefKeys.EMERGENCY_NUMBERS, false, ResourceIds.StringIds.emergencyNumbers());
        writeBooleanSetting(PrefKeys.USE_EMERGENCY_CALL, false, ResourceIds.StringIds.useEmergencyCall());
        writeStringSetting(PrefKeys.PHONEBOOK_URL, false, ResourceIds.StringIds.phonebookUrl());
        writeStringSetting(PrefKeys.PHONEBOOK_ACCOUNT, false, ResourceIds.StringIds.phonebookAccount());
        writeBooleanSetting(PrefKeys.USE_PHONEBOOK, false, ResourceIds.StringIds.usePhonebook());
        writeStringSetting(PrefKeys.RINGTONE, false, ResourceIds.StringIds.ringtone());
        writeStringSetting(PrefKeys.DISPLAY_NAME, false, ResourceIds.StringIds.displayName());
        writeIntSetting(PrefKeys.LOG_LEVEL, false, ResourceIds.StringIds.logLevel());

        writeBooleanSetting(PrefKeys.STAY_RESIDENT, false, ResourceIds.StringIds.stayResident());
        writeBooleanSetting(PrefKeys.ANSWER_FROM_NOTIFICATION, false, ResourceIds.StringIds.answerFromNotification());
        writeBooleanSetting(PrefKeys.REJECT_FROM_NOTIFICATION, false, ResourceIds.StringIds.rejectFromNotification());
        writeBooleanSetting(PrefKeys.HOLD_FROM_NOTIFICATION, false, ResourceIds.StringIds.holdFromNotification());
        writeIntSetting(PrefKeys.NOTIFICATION_PRIORITY, false, ResourceIds.StringIds.notificationPriority());
        // network monitoring (MonitoringSettingActivity, MonitoringDebugSettingActivity, NetworkMonitor)
        writeBooleanSetting(PrefKeys.MONITOR_CHECK, false, R.string.defval_monitor_check);
        writeBooleanSetting(PrefKeys.MONITOR_ALARM, false, R.string.defval_monitor_alarm);
        writeBooleanSetting(PrefKeys.MONITOR_INCOMING, false, R.string.defval_monitor_incoming);
        // These four monitoring values, like the three before them, take their resource ids from
        // R.string rather than ResourceIds.
        writeIntSetting(PrefKeys.MONITOR_DEBUG_FIRST, false, R.string.defval_monitor_debug_first);
        writeIntSetting(PrefKeys.MONITOR_DEBUG_SECOND, false, R.string.defval_monitor_debug_second);
        writeIntSetting(PrefKeys.MONITOR_DEBUG_THIRD, false, R.string.defval_monitor_debug_third);
        writeIntSetting(PrefKeys.MONITOR_DEBUG_FOURTH, false, R.string.defval_monitor_debug_fourth);
        // These three are the only items here with restart true. They are also the three that
        // loadAllSettings and clearAndLoadSettings copy into config on every call.
        writeStringSetting(PrefKeys.MULTI_CALL, true, ResourceIds.StringIds.multiCall());
        writeStringSetting(PrefKeys.AUTH_SERVER, true, ResourceIds.StringIds.authServer());
        writeStringSetting(PrefKeys.API_SERVER, true, ResourceIds.StringIds.apiServer());
        writeStringSetting(PrefKeys.SUB_AUTH_SERVER, false, ResourceIds.StringIds.subAuthServer());
        writeIntSetting(PrefKeys.SUB_AUTH_PORT, false, ResourceIds.StringIds.subAuthPort());
        writeIntSetting(PrefKeys.SUB_AUTH_CONNECT_TIMEOUT, false, ResourceIds.StringIds.subAuthConnectTimeout());
        writeIntSetting(PrefKeys.SUB_AUTH_READ_TIMEOUT, false, ResourceIds.StringIds.subAuthReadTimeout());
        writeIntSetting(PrefKeys.SUB_AUTH_RETRY_COUNT, false, ResourceIds.StringIds.subAuthRetryCount());
        writeStringSetting(PrefKeys.INQUIRY_SERVER, false, ResourceIds.StringIds.inquiryServer());
        writeIntSetting(PrefKeys.MANAGEMENT_CONNECT_TIMEOUT, false, ResourceIds.StringIds.managementConnectTimeout());
        writeIntSetting(PrefKeys.MANAGEMENT_READ_TIMEOUT, false, ResourceIds.StringIds.managementReadTimeout());
        writeIntSetting(PrefKeys.MANAGEMENT_RETRY_COUNT, false, ResourceIds.StringIds.managementRetryCount());

        writeBooleanSetting(PrefKeys.SHARED_LINE_ENABLED, false, ResourceIds.StringIds.sharedLineEnabled());
        writeStringSetting(PrefKeys.SHARED_LINE_NUMBER, false, ResourceIds.StringIds.sharedLineNumber());
        writeIntSetting(PrefKeys.SHARED_LINE_MAX_CALLS, false, ResourceIds.StringIds.sharedLineMaxCalls());
        writeBooleanSetting(PrefKeys.THREE_WAY_CALL, false, ResourceIds.StringIds.threeWayCall());
        writeIntSetting(PrefKeys.HEADSET_CHECK_MODE, false, ResourceIds.StringIds.headsetCheckMode());
        writeIntSetting(PrefKeys.HEADSET_CHECK_INTERVAL, false, ResourceIds.StringIds.headsetCheckInterval());
        writeIntSetting(PrefKeys.HEADSET_CHECK_TIMEOUT, false, ResourceIds.StringIds.headsetCheckTimeout());
        writeBooleanSetting(PrefKeys.USE_SPEECH_ANALYSIS_SERVER, false, ResourceIds.StringIds.useSpeechAnalysisServer());
        writeBooleanSetting(PrefKeys.VOICE_VOLUME_CHECK, false, ResourceIds.StringIds.voiceVolumeCheck());
        writeIntSetting(PrefKeys.VOICE_VOLUME_THRESHOLD, false, ResourceIds.StringIds.voiceVolumeThreshold());
        writeBooleanSetting(PrefKeys.NUMBER_DISPLAY_HOLD, false, ResourceIds.StringIds.numberDisplayHold());
        writeStringSetting(PrefKeys.NUMBER_DISPLAY_HOLD_TEXT, false, ResourceIds.StringIds.numberDisplayHoldText());
        writeIntSetting(PrefKeys.NUMBER_DISPLAY_HOLD_TIME, false, ResourceIds.StringIds.numberDisplayHoldTime());
        writeBooleanSetting(PrefKeys.CUSTOM_CALL, false, ResourceIds.StringIds.customCall());
        writeIntSetting(PrefKeys.CUSTOM_CALL_MODE, false, ResourceIds.StringIds.customCallMode());
        writeStringSetting(PrefKeys.DIRECT_CALL_SERVER, false, ResourceIds.StringIds.directCallServer());
        writeStringSetting(PrefKeys.REGISTRATION_ALLOW_LIST, false, ResourceIds.StringIds.registrationAllowList());
        writeStringSetting(PrefKeys.REGISTRATION_DENY_LIST, false, ResourceIds.StringIds.registrationDenyList());
        writeIntSetting(PrefKeys.REGISTRATION_LIMIT_MODE, false, ResourceIds.StringIds.registrationLimitMode());
        writeBooleanSetting(PrefKeys.REGISTRATION_LIMIT_ENABLED, false, ResourceIds.StringIds.registrationLimitEnabled());
        writeStringSetting(PrefKeys.RECORDING_SERVER, false, ResourceIds.StringIds.recordingServer());
        writeIntSetting(PrefKeys.RECORDING_SERVER_PORT, false, ResourceIds.StringIds.recordingServerPort());
        writeIntSetting(PrefKeys.RECORDING_PROTECTION, false, ResourceIds.StringIds.recordingProtection());
        writeIntSetting(PrefKeys.CALL_VOLUME_LEVEL, false, ResourceIds.StringIds.callVolumeLevel());
        writeIntSetting(PrefKeys.SESSION_HOLD, false, ResourceIds.StringIds.sessionHold());
        writeIntSetting(PrefKeys.OUTGOING_SWITCH_MODE, false, ResourceIds.StringIds.outgoingSwitchMode());
        writeIntSetting(PrefKeys.OUTGOING_SWITCH_TIMEOUT, false, ResourceIds.StringIds.outgoingSwitchTimeout());
        writeStringSetting(PrefKeys.OUTGOING_SWITCH_NUMBER, false, ResourceIds.StringIds.outgoingSwitchNumber());
        writeStringSetting(PrefKeys.OUTGOING_SWITCH_PREFIX, false, ResourceIds.StringIds.outgoingSwitchPrefix());
        writeBooleanSetting(PrefKeys.SIP_CHANNEL_EXTENSION, false, ResourceIds.StringIds.sipChannelExtension());
        writeBooleanSetting(PrefKeys.SIP_CHANNEL_EXTENSION_SECURE, false, ResourceIds.StringIds.sipChannelExtensionSecure());
        // Both channel timeouts use the long writer, unlike the int timeouts around them.
        writeLongSetting(PrefKeys.SIP_CHANNEL_TIMEOUT, false, ResourceIds.StringIds.sipChannelTimeout());
        writeLongSetting(PrefKeys.SIP_CHANNEL_SECURE_TIMEOUT, false, ResourceIds.StringIds.sipChannelSecureTimeout());
        writeBooleanSetting(PrefKeys.ALLOW_IPV6, false, ResourceIds.StringIds.allowIpv6());
        writeIntSetting(PrefKeys.IPV6_MODE, false, ResourceIds.StringIds.ipv6Mode());
        writeIntSetting(PrefKeys.IPV6_TIMEOUT, false, ResourceIds.StringIds.ipv6Timeout());
        writeBooleanSetting(PrefKeys.IPV6_FALLBACK, false, ResourceIds.StringIds.ipv6Fallback());
        writeIntSetting(PrefKeys.IPV6_RETRY_COUNT, false, ResourceIds.StringIds.ipv6RetryCount());
        writeIntSetting(PrefKeys.IPV6_RETRY_INTERVAL, false, ResourceIds.StringIds.ipv6RetryInterval());
        writeStringSetting(PrefKeys.IPV6_SERVER, false, ResourceIds.StringIds.ipv6Server());
        writeIntSetting(PrefKeys.IPV6_PORT, false, ResourceIds.StringIds.ipv6Port());
        writeStringSetting(PrefKeys.KEY_SETTINGS, false, ResourceIds.StringIds.keySettings());
        writeIntSetting(PrefKeys.KEY_SETTINGS_MODE, false, ResourceIds.StringIds.keySettingsMode());
        writeStringSetting(PrefKeys.SECOND_KEY_SETTINGS, false, ResourceIds.StringIds.secondKeySettings());
        writeIntSetting(PrefKeys.SECOND_KEY_SETTINGS_MODE, false, ResourceIds.StringIds.secondKeySettingsMode());
        writeStringSetting(PrefKeys.SECOND_LINE, false, ResourceIds.StringIds.secondLine());
        writeIntSetting(PrefKeys.SECOND_LINE_MODE, false, ResourceIds.StringIds.secondLineMode());
        writeIntSetting(PrefKeys.REMOTE_DEVICE_LINK, false, ResourceIds.StringIds.remoteDeviceLink());
        writeIntSetting(PrefKeys.CALL_APP_LINK, false, ResourceIds.StringIds.callAppLink());
        writeIntSetting(PrefKeys.CALL_APP_LINK_MODE, false, ResourceIds.StringIds.callAppLinkMode());
        writeStringSetting(PrefKeys.SNAPSHOT_SERVER, false, ResourceIds.StringIds.snapshotServer());
        writeLongSetting(PrefKeys.SNAPSHOT_INTERVAL, false, ResourceIds.StringIds.snapshotInterval());
        writeIntSetting(PrefKeys.SNAPSHOT_MAX_RETRIES, false, ResourceIds.StringIds.snapshotMaxRetries());
        writeStringSetting(PrefKeys.APP_SERVER, false, ResourceIds.StringIds.appServer());
        writeIntSetting(PrefKeys.APP_SERVER_MAX_RETRIES, false, ResourceIds.StringIds.appServerMaxRetries());
        writeStringSetting(PrefKeys.DIRECT_LINE_INFO, false, ResourceIds.StringIds.directLineInfo());
        writeStringSetting(PrefKeys.DIRECT_LINE_NUMBER, false, ResourceIds.StringIds.directLineNumber());
        // Exactly one DIRECT_LINE_MODE default is written: the fallback resource when
        // DeviceProfile.isUncatchableNewOutgoingCall returns true, the regular one otherwise.
        if (DeviceProfile.isUncatchableNewOutgoingCall(context)) {
            writeStringSetting(PrefKeys.DIRECT_LINE_MODE, false, ResourceIds.StringIds.directLineModeFallback());
        } else {
            writeStringSetting(PrefKeys.DIRECT_LINE_MODE, false, ResourceIds.StringIds.directLineMode());
        }
        writeBooleanSetting(PrefKeys.KEY_TONE, false, ResourceIds.StringIds.keyTone());
        writeBooleanSetting(PrefKeys.KEY_VIBRATION, false, ResourceIds.StringIds.keyVibration());
        writeIntSetting(PrefKeys.KEY_TONE_VOLUME, false, ResourceIds.StringIds.keyToneVolume());
        writeIntSetting(PrefKeys.KEY_TONE_LENGTH, false, ResourceIds.StringIds.keyToneLength());
        writeIntSetting(PrefKeys.KEY_VIBRATION_LENGTH, false, ResourceIds.StringIds.keyVibrationLength());
        writeIntSetting(PrefKeys.KEY_VIBRATION_STRENGTH, false, ResourceIds.StringIds.keyVibrationStrength());
        writeBooleanSetting(PrefKeys.VOICED_MARK_READING, false, ResourceIds.StringIds.voicedMarkReading());
        writeIntSetting(PrefKeys.SERIAL_KEY_TIMEOUT, false, ResourceIds.StringIds.serialKeyTimeout());
        writeBooleanSetting(PrefKeys.SERIAL_KEY_TIMEOUT_FOR_INPUT, false, ResourceIds.StringIds.serialKeyTimeoutForInput());
        writeIntSetting(PrefKeys.TEXT_CHAT_LINK, false, ResourceIds.StringIds.textChatLink());
        writeStringSetting(PrefKeys.OTP_SERVER, false, ResourceIds.StringIds.otpServer());
        writeBooleanSetting(PrefKeys.ACCESSORY_ENABLED, false, ResourceIds.StringIds.accessoryEnabled());
        writeBooleanSetting(PrefKeys.ACCESSORY_CONFIGURABLE, false, ResourceIds.StringIds.accessoryConfigurable());
        writeIntSetting(PrefKeys.DTMF_VOICE_CAPTURE, false, ResourceIds.StringIds.dtmfVoiceCapture());
        // When DeviceProfile.isEnableSlideEndCallButton returns true, the default is fixed at true
        // whatever the resource says. Otherwise it comes from the resource.
        if (DeviceProfile.isEnableSlideEndCallButton(context)) {
            writeBoolean(PrefKeys.SLIDE_END_CALL_BUTTON, false, true);
        } else {
            writeBooleanSetting(PrefKeys.SLIDE_END_CALL_BUTTON, false, ResourceIds.StringIds.slideEndCallButton());
        }
        writeIntSetting(PrefKeys.OUTGOING_SHARED_HOLD, false, ResourceIds.StringIds.outgoingSharedHold());
        writeIntSetting(PrefKeys.INCOMING_SHARED_HOLD, false, ResourceIds.StringIds.incomingSharedHold());
        // 互いに反対の値を保存する
        boolean isAlternateAuth = readBoolean(ResourceIds.StringIds.alternateAuth());
        writeBoolean(PrefKeys.ALTERNATE_AUTH, false, isAlternateAuth);
        writeBoolean(PrefKeys.STANDARD_AUTH, false, !isAlternateAuth);
        writeStringSetting(PrefKeys.ALTERNATE_AUTH_SERVER, false, ResourceIds.StringIds.alternateAuthServer());
        writeIntSetting(PrefKeys.ALTERNATE_AUTH_TIMEOUT, false, ResourceIds.StringIds.alternateAuthTimeout());
        writeIntSetting(PrefKeys.ALTERNATE_AUTH_RETRY_COUNT, false, ResourceIds.StringIds.alternateAuthRetryCount());
        writeIntSetting(PrefKeys.INCOMING_ASSIGN_MODE, false, ResourceIds.StringIds.incomingAssignMode());
        writeIntSetting(PrefKeys.INCOMING_ASSIGN_TIMEOUT, false, ResourceIds.StringIds.incomingAssignTimeout());
        writeIntSetting(PrefKeys.INCOMING_ASSIGN_RETRY_COUNT, false, ResourceIds.StringIds.incomingAssignRetryCount());
        writeIntSetting(PrefKeys.INCOMING_ASSIGN_INTERVAL, false, ResourceIds.StringIds.incomingAssignInterval());
        writeIntSetting(PrefKeys.MISSED_CALL_LOG, false, ResourceIds.StringIds.missedCallLog());
        writeIntSetting(PrefKeys.OPERATOR_LED, false, ResourceIds.StringIds.operatorLed());
        writeBooleanSetting(PrefKeys.CALL_TRANSFER, false, ResourceIds.StringIds.callTransfer());
        writeStringSetting(PrefKeys.CALL_HOOK_MODE, false, ResourceIds.StringIds.defaultCallHookModeId());
        // OSS (account server) settings and the contract state, which OssUtil reads and updates
        writeStringSetting(PrefKeys.OSS_SERVER_ADDR, false, R.string.defval_oss_server_addr);
        writeIntSetting(PrefKeys.OSS_SERVER_PORT, false, R.string.defval_oss_server_port);
        writeBooleanSetting(PrefKeys.IS_SECURE, false, R.string.defval_oss_is_secure);
        writeBooleanSetting(PrefKeys.IS_CHECK_CERT, false, R.string.defval_oss_is_check_cert);
        writeBooleanSetting(PrefKeys.USE_OSS, false, R.string.defval_use_oss);
        writeStringSetting(PrefKeys.AP_VERSION, false, R.string.defval_ap_version);
        writeStringSetting(PrefKeys.IF_VERSION, false, R.string.defval_if_version);
        writeIntSetting(PrefKeys.TIMER_Y, false, R.string.defval_timer_y);
        writeStringSetting(PrefKeys.CUSTOMER_CONTROL_URL, false, R.string.defval_customer_control_url);
        writeStringSetting(PrefKeys.CARD_INFO_URL, false, R.string.defval_card_info_url);
        writeIntSetting(PrefKeys.HTTP_REQUEST_TIMEOUT, false, R.string.defval_http_req_timeout);
        writeIntSetting(PrefKeys.HTTP_RETRY_INTERVAL, false, R.string.defval_http_retry_interval);
        writeIntSetting(PrefKeys.CONFIRM_STATE_TIMER, false, R.string.defval_confirm_state_timer);
        // Stored as the enum constant's name, so a reader can turn the text back into the constant
        // with ContractState.valueOf.
        writeString(PrefKeys.CONTRACT_STATE, false, IpphoneServiceContract.ContractState.NONE.name());
        // The account's state items the OSS screens and OssUtil keep, empty until the server's
        // answers fill them; the type is in the key (1 int, 2 boolean, 3 text, 7 long)
        for (int keyId : new int[] {
                PrefKeys.ACCOUNT_NAME, PrefKeys.AUTH_STATE, PrefKeys.BADGE_COUNT,
                PrefKeys.CARRIER_CHANGED, PrefKeys.CODEC_TYPE,
                PrefKeys.CUSTOMER_ID, PrefKeys.DEVICE_CHANGED, PrefKeys.DIALOG_COUNT,
                PrefKeys.FLAG_ONE, PrefKeys.FLAG_TWO, PrefKeys.GUIDE_SHOWN,
                PrefKeys.INCOMING_NETWORK_MONITOR, PrefKeys.INFORMATION_VERSION,
                PrefKeys.INITIAL_SETTING_STARTED, PrefKeys.LAST_ERROR_CODE,
                PrefKeys.LAST_RESPONSE_CODE, PrefKeys.LAUNCH_COUNT, PrefKeys.NETWORK_MONITOR,
                PrefKeys.NETWORK_MONITOR_ALARM, PrefKeys.NOTICE_ACCEPTED,
                PrefKeys.NOTICE_MESSAGE, PrefKeys.NOTIFICATION_COUNT, PrefKeys.OSS_CONNECTED,
                PrefKeys.PERMISSION_REQUESTED, PrefKeys.PHONE_NUMBER,
                PrefKeys.PING_REMOTE_ADDRESS, PrefKeys.PUSH_ENABLED,
                PrefKeys.PUSH_ICON_KEY, PrefKeys.PUSH_SETTING_TEXT_KEY,
                PrefKeys.REGISTRATION_INTERVAL, PrefKeys.REGISTRATION_REQUIRED,
                PrefKeys.REMOTE_NUMBER, PrefKeys.RESTART_PENDING, PrefKeys.RETRY_COUNT,
                PrefKeys.SERVICE_ID, PrefKeys.SETUP_COMPLETED, PrefKeys.SIP_USER,
                PrefKeys.TCALL_SERVER, PrefKeys.TCALL_PORT, PrefKeys.TCALL_TIMER1,
                PrefKeys.TCALL_TIMER2, PrefKeys.TCALL_TIMER3,
                PrefKeys.TIME_DELTA, PrefKeys.TIME_ONE,
                PrefKeys.TIME_TWO, PrefKeys.URILINK_URI,
                PrefKeys.COM9921_FIRST_NUMBER, PrefKeys.COM9921_SECOND_NUMBER,
                PrefKeys.COM9921_THIRD_NUMBER, PrefKeys.COM9921_FOURTH_NUMBER,
                PrefKeys.COM9921_FIFTH_NUMBER, PrefKeys.COM9921_SIXTH_NUMBER,
                PrefKeys.COM9922_LONG_VALUE, PrefKeys.COM9922_FIRST_NUMBER,
                PrefKeys.COM9922_SECOND_NUMBER, PrefKeys.COM9923_FIRST_FLAG,
                PrefKeys.COM9923_SECOND_FLAG, CallResult.IP_PRECEDENCE_KEY,
                CallResult.DTMF_INTERVAL_KEY, CallResult.DTMF_DELAY_KEY }) {
            // The key's upper 16 bits choose the default. For example, a key of 0x20005 shifts to
            // 2 and is stored as boolean false. A key whose upper bits are 3, or any value other
            // than 1, 2 or 7, falls to the default branch and is stored as text null.
            switch (keyId >> 16) {
                case 1: writeInt(keyId, false, 0); break;
                case 2: writeBoolean(keyId, false, false); break;
                case 7: writeLong(keyId, false, 0L); break;
                default: writeString(keyId, false, null); break;
            }
        }
        // The texts the screens call equals on start empty, not null (no carrier or plan chosen)
        for (int keyId : new int[] {
                PrefKeys.CARRIER, PrefKeys.PLAN,
                PrefKeys.COM9921_FIRST_TEXT, PrefKeys.COM9921_SECOND_TEXT,
                PrefKeys.COM9921_THIRD_TEXT, PrefKeys.COM9922_FIRST_TEXT,
                PrefKeys.COM9922_SECOND_TEXT, PrefKeys.COM9923_TEXT }) {
            // Each of these keys gets a text item whose default is "" rather than null, all with
            // restart false.
            writeString(keyId, false, "");
        }
        // The send-log service code and log recording (off; the code opens them for a day, in ms),
        // the log recorder's files, level and tags (none: all), the crash reports kept, and the
        // test call: the non-member call's server (this machine), port and length (seconds), the
        // member call's numbers (comma-separated)
        writeBoolean(PrefKeys.SERVICE_ENABLED, false, false);
        writeBoolean(PrefKeys.LOGGING_ENABLED, false, false);
        writeLong(PrefKeys.FIRST_SEEN_TIME, false, 0L);
        // 86400000 is 24 × 60 × 60 × 1000, so the window from FIRST_SEEN_TIME's 0 to this value
        // spans exactly one day in milliseconds.
        writeLong(PrefKeys.LAST_SEEN_TIME, false, 86400000L);
        writeIntSetting(PrefKeys.KEY_MAX_FILE_SIZE, false, ResourceIds.StringIds.logcatMaxSize());
        // A literal default rather than a resource value, like most defaults from here to the end
        // of the test-call group.
        writeInt(PrefKeys.KEY_ROTATION_COUNT, false, 3);
        writeStringSetting(PrefKeys.KEY_LOG_LEVEL, false, R.string.default_log_level);
        writeString(PrefKeys.KEY_FILTER_TAGS, false, "");
        writeIntSetting(PrefKeys.CRASH_LOG_MAX_FILES, false, ResourceIds.StringIds.crashLogMaxFiles());
        writeIntSetting(PrefKeys.MAX_CRASH_REPORTS, false, ResourceIds.StringIds.crashMaxReports());
        // Literal defaults for the test call; changing them needs no resource edit, only this
        // code.
        writeString(PrefKeys.SERVER_HOST, false, "127.0.0.1");
        writeInt(PrefKeys.SERVER_PORT, false, 5004);
        writeInt(PrefKeys.CALL_DURATION, false, 30);
        writeString(PrefKeys.TCALL_TELNOS, false, "0300000000");
        // The call test's direction and delays (seconds), as CallAutomationService takes them
        // when no value is given; a test count of 0 means unlimited
        writeBoolean(PrefKeys.OUTGOING_SLOT, false, true);
        writeBoolean(PrefKeys.INCOMING_SLOT, false, false);
        // Each delay is stored as an int item with restart false; the order of these writes does
        // not matter, since none reads another.
        writeInt(PrefKeys.DELAY_INITIAL, false, 5);
        writeInt(PrefKeys.DELAY_DIAL, false, 1);
        writeInt(PrefKeys.DELAY_START_CALL, false, 5);
        writeInt(PrefKeys.DELAY_STOP_CALL, false, 30);
        writeInt(PrefKeys.DELAY_ACCEPT_CALL, false, 5);
        writeInt(PrefKeys.DELAY_CLOSE_OTOKU, false, 5);
        writeInt(PrefKeys.MAX_TEST_COUNT, false, 0);
        // The screen to open on start (none yet) and the service recovery interval (minutes)
        writeString(PrefKeys.SCREEN_ID, false, ServiceCode.NONE.name());
        writeString(PrefKeys.SCREEN_AFTER_CLOSING_DIALOG, false, ServiceCode.NONE.name());
        writeString(PrefKeys.SCREEN_AFTER_PW3, false, ServiceCode.NONE.name());
        writeString(PrefKeys.SCREEN_AFTER_PW5, false, ServiceCode.NONE.name());
        // No carrier type from the server yet
        writeString(PrefKeys.CARRIER_TYPE, false, CarrierType.NONE.name());
        // The one item in this group read from a resource; its text is parsed by readInt, so a
        // non-numeric value ends start here.
        writeIntSetting(PrefKeys.RECOVERY_INTERVAL, false, ResourceIds.StringIds.recoveryIntervalMinutesId());
        // The SIP items the Other settings screen keeps (IP header TOS, INVITE wait timer), as the
        // IMS service's initSettings creates them, before that service has ever run
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("framework", 2, 65567, "I_IP_HEADER_TOS", 1)
                .setRestart(true).setDefaultInt(readInt(ResourceRegistry.StringIds.ipHeaderTos())).build());
        // Unlike the item above, this one has restart false.
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("framework.core", 2, 65554, "I_DAEMON_WAIT", 1)
                .setRestart(false).setDefaultInt(readInt(ResourceRegistry.StringIds.daemonWait())).build());
        // CHECKSTYLE:ON
        markInitDone();
    }

    /**
     * 設定項目値をVoIP向け機能設定値へ反映する
     *
     */
    @Override
    public void stop() {
        // ConfigPolicy.shouldClearConfig chooses the path. The clear path copies back only the
        // three always-copied items and leaves the loaded flag as it is.
        if (ConfigPolicy.shouldClearConfig()) {
            clearAndLoadSettings();
        } else {
            // The other path copies the full list on the first call and the three always-copied
            // items on every call.
            loadAllSettings();
        }
    }

    /**
     * 設定項目値をVoIP向け機能設定値へ反映する
     *
     */
    public void loadAllSettings() {
        try {
            // The client is opened before any read and closed in the finally block, so the early
            // return below still closes it.
            SettingsDatabase.openClient(context);

            // 常時反映する
            loadStringSetting(PrefKeys.MULTI_CALL);
            loadStringSetting(PrefKeys.AUTH_SERVER);
            loadStringSetting(PrefKeys.API_SERVER);

            // Only the first call on an instance gets past here. The flag is set before the
            // copies, so if one of them throws an unchecked exception, the items after it are not
            // retried on later calls.
            if (loaded) {
                return;
            }
            loaded = true;

            // Only the keys listed here reach config. Many items that start writes, such as
            // SESSION_HOLD, the IPV6 and SIP_CHANNEL items, SECOND_LINE_MODE, and the monitoring,
            // OSS and test-call items, are not copied by this class.
            loadStringSetting(PrefKeys.SIP_SERVER);
            loadBooleanSetting(PrefKeys.SIP_SERVER_SECURE);
            loadStringSetting(PrefKeys.SIP_DOMAIN);
            loadIntSetting(PrefKeys.SIP_PORT);
            loadBooleanSetting(PrefKeys.USE_OUTBOUND_PROXY);
            loadStringSetting(PrefKeys.OUTBOUND_PROXY);
            loadStringSetting(PrefKeys.SIP_TRANSPORT);
            loadStringSetting(PrefKeys.USER_AGENT);
            loadIntSetting(PrefKeys.REGISTER_EXPIRES);
            loadLongSetting(PrefKeys.KEEP_ALIVE_INTERVAL);
            loadBooleanSetting(PrefKeys.USE_SESSION_TIMER);
            loadStringSetting(PrefKeys.AUDIO_CODECS);
            loadIntSetting(PrefKeys.RTP_PORT_MIN);
            loadIntSetting(PrefKeys.RTP_PORT_MAX);
            loadStringSetting(PrefKeys.DTMF_MODE);
            loadStringSetting(PrefKeys.STUN_SERVER);
            loadBooleanSetting(PrefKeys.ECHO_CANCEL);
            loadStringSetting(PrefKeys.TRANSFER_CODE);
            loadStringSetting(PrefKeys.PICKUP_CODE);
            loadStringSetting(PrefKeys.PARK_CODE);
            loadStringSetting(PrefKeys.FORWARD_CODE);
            loadStringSetting(PrefKeys.HOLD_CODE);
            loadBooleanSetting(PrefKeys.USE_FEATURE_CODES);
            loadStringSetting(PrefKeys.VOICEMAIL_NUMBER);
            loadBooleanSetting(PrefKeys.USE_VOICEMAIL);
            loadStringSetting(PrefKeys.EMERGENCY_NUMBERS);
            loadBooleanSetting(PrefKeys.USE_EMERGENCY_CALL);
            loadStringSetting(PrefKeys.PHONEBOOK_URL);
            loadStringSetting(PrefKeys.PHONEBOOK_ACCOUNT);
            loadBooleanSetting(PrefKeys.USE_PHONEBOOK);
            loadStringSetting(PrefKeys.RINGTONE);
            loadStringSetting(PrefKeys.DISPLAY_NAME);
            loadIntSetting(PrefKeys.LOG_LEVEL);
            loadBooleanSetting(PrefKeys.STAY_RESIDENT);
            loadBooleanSetting(PrefKeys.ANSWER_FROM_NOTIFICATION);
            loadBooleanSetting(PrefKeys.REJECT_FROM_NOTIFICATION);
            loadBooleanSetting(PrefKeys.HOLD_FROM_NOTIFICATION);
            loadIntSetting(PrefKeys.NOTIFICATION_PRIORITY);
            loadStringSetting(PrefKeys.SUB_AUTH_SERVER);
            loadIntSetting(PrefKeys.SUB_AUTH_PORT);
            loadIntSetting(PrefKeys.SUB_AUTH_CONNECT_TIMEOUT);
            loadIntSetting(PrefKeys.SUB_AUTH_READ_TIMEOUT);
            loadIntSetting(PrefKeys.SUB_AUTH_RETRY_COUNT);
            loadStringSetting(PrefKeys.INQUIRY_SERVER);
            loadIntSetting(PrefKeys.MANAGEMENT_CONNECT_TIMEOUT);
            loadIntSetting(PrefKeys.MANAGEMENT_READ_TIMEOUT);
            loadIntSetting(PrefKeys.MANAGEMENT_RETRY_COUNT);
            loadBooleanSetting(PrefKeys.SHARED_LINE_ENABLED);
            loadStringSetting(PrefKeys.SHARED_LINE_NUMBER);
            loadIntSetting(PrefKeys.SHARED_LINE_MAX_CALLS);
            loadBooleanSetting(PrefKeys.THREE_WAY_CALL);
            loadIntSetting(PrefKeys.HEADSET_CHECK_MODE);
            loadIntSetting(PrefKeys.HEADSET_CHECK_INTERVAL);
            loadIntSetting(PrefKeys.HEADSET_CHECK_TIMEOUT);
            loadBooleanSetting(PrefKeys.USE_SPEECH_ANALYSIS_SERVER);
            loadBooleanSetting(PrefKeys.VOICE_VOLUME_CHECK);
            loadIntSetting(PrefKeys.VOICE_VOLUME_THRESHOLD);
            loadBooleanSetting(PrefKeys.NUMBER_DISPLAY_HOLD);
            loadStringSetting(PrefKeys.NUMBER_DISPLAY_HOLD_TEXT);
            loadIntSetting(PrefKeys.NUMBER_DISPLAY_HOLD_TIME);
            loadBooleanSetting(PrefKeys.CUSTOM_CALL);
            loadIntSetting(PrefKeys.CUSTOM_CALL_MODE);
            loadStringSetting(PrefKeys.DIRECT_CALL_SERVER);
            loadStringSetting(PrefKeys.REGISTRATION_ALLOW_LIST);
            loadStringSetting(PrefKeys.REGISTRATION_DENY_LIST);
            loadIntSetting(PrefKeys.REGISTRATION_LIMIT_MODE);
            loadBooleanSetting(PrefKeys.REGISTRATION_LIMIT_ENABLED);
            loadStringSetting(PrefKeys.RECORDING_SERVER);
            loadIntSetting(PrefKeys.RECORDING_SERVER_PORT);
            loadIntSetting(PrefKeys.RECORDING_PROTECTION);
            loadIntSetting(PrefKeys.CALL_VOLUME_LEVEL);
            loadStringSetting(PrefKeys.KEY_SETTINGS);
            loadIntSetting(PrefKeys.KEY_SETTINGS_MODE);
            loadStringSetting(PrefKeys.SECOND_KEY_SETTINGS);
            loadIntSetting(PrefKeys.SECOND_KEY_SETTINGS_MODE);
            loadStringSetting(PrefKeys.SECOND_LINE);
            loadStringSetting(PrefKeys.DIRECT_LINE_INFO);
            loadStringSetting(PrefKeys.DIRECT_LINE_NUMBER);
            loadStringSetting(PrefKeys.DIRECT_LINE_MODE);
        } finally {
            // Paired with openClient above; it runs after success, after the early return, and
            // after an exception.
            SettingsDatabase.closeThreadClient(context);
        }
    }

    /**
     * 設定値をCoreConfigから削除→VoIP向け機能設定値へ反映する
     *
     */
    public void clearAndLoadSettings() {
        // Empties the config first. Afterwards only the three items below get values copied from
        // the database here, and unlike loadAllSettings, no settings client is opened around these
        // reads.
        config.clear();

        // 常時反映する
        loadStringSetting(PrefKeys.MULTI_CALL);
        loadStringSetting(PrefKeys.AUTH_SERVER);
        loadStringSetting(PrefKeys.API_SERVER);
    }
}
