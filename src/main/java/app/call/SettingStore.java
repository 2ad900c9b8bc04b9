package app.call;

import android.content.Context;
import android.text.TextUtils;

import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import sip.core2.PrefValueParser;
import sip.session.AmrModeset;
import sip.session.CallSettingNames;
import sip.session.DtmfMode;
import sip.session.PresenceStatus;
import sip.session.SdpMode;
import app.util.Logger;

/**
 * Reads setting defaults from string resources and stores setting items in the settings database.
 */
public class SettingStore {

    private Context context;

    private String prefName;

    private int mode;

    /**
     * Constructor.
     *
     * @param prefName name of the settings store
     */
    public SettingStore(Context context, String prefName, int mode) {
        this.context = context;
        this.prefName = prefName;
        this.mode = mode;
    }

    private boolean readBoolResource(int resId) {
        // Boolean resources are read as they are, without decodeValue. Anything other than "true"
        // (any case) gives false.
        return Boolean.valueOf(context.getString(resId));
    }

    /**
     * Reads a boolean from a string resource.
     */
    public static boolean readBoolResourceFrom(Context context, int resId) {
        return Boolean.valueOf(context.getString(resId));
    }

    private int readIntResource(int resId) {
        String str = readStringResource(resId);
        // The resource is decoded before parsing. Text that is not a number throws
        // NumberFormatException.
        return Integer.valueOf(str);
    }

    /**
     * Reads an int from a decoded string resource.
     */
    public static int readIntResourceFrom(Context context, int resId) {
        String str = readStringResourceFrom(context, resId);
        return Integer.valueOf(str);
    }

    private long readLongResource(int resId) {
        String str = readStringResource(resId);
        return Long.valueOf(str);
    }

    private String readStringResource(int resId) {
        return SettingsDatabase.decodeValue(context.getString(resId));
    }

    /**
     * Reads a decoded string resource.
     */
    public static String readStringResourceFrom(Context context, int resId) {
        return SettingsDatabase.decodeValue(context.getString(resId));
    }

    public boolean getBooleanSetting(int id) {
        return SettingsDatabase.getItem(context, prefName, id).getBoolValue();
    }

    public int getIntSetting(int id) {
        // Returns the item's default, not its current value. getIntValue returns the current
        // value.
        return SettingsDatabase.getItem(context, prefName, id).getDefaultIntValue();
    }

    public String getStringSetting(int id) {
        // Returns the item's default string. getStringValue returns the current one.
        return SettingsDatabase.getItem(context, prefName, id).getDefaultStringValue();
    }

    /**
     * Gets the int value.
     */
    public int getIntValue(int id) {
        return SettingsDatabase.getItem(context, prefName, id).getIntValue();
    }

    /**
     * Gets the long setting.
     */
    public long getLongSetting(int id) {
        return SettingsDatabase.getItem(context, prefName, id).getLongValue();
    }

    /**
     * Gets the string value.
     */
    public String getStringValue(int id) {
        return SettingsDatabase.getItem(context, prefName, id).getStringValue();
    }

    /**
     * Puts the boolean setting.
     */
    public void putSetting(int id, String name, boolean restartOnChanged, boolean defvalue) {
        ImsSettingsItem item;

        // Each put method saves a new item carrying its own type code, restart flag and default.
        item = new ImsSettingsItem.Builder(prefName, this.mode, id, name, 3)
                .setRestart(restartOnChanged).setDefaultBool(defvalue).build();

        SettingsDatabase.saveItem(context, item);
    }

    /**
     * Puts the bool setting with its default read from a resource.
     */
    public void putBooleanDefault(int id, boolean restartOnChanged, int defStrId) {
        boolean defvalue;
        switch (id) {
            case 131073:
                // this setting is true when its default resource reads "id"
                defvalue = "id".equalsIgnoreCase(readStringResource(defStrId));
                break;
            default:
                defvalue = readBoolResource(defStrId);
                break;
        }

        String name = CallSettingNames.getName(id);
        putSetting(id, name, restartOnChanged, defvalue);
    }

    /**
     * Puts the int setting.
     */
    public void putIntSetting(int id, String name, boolean restartOnChanged, int defvalue) {
        ImsSettingsItem item;
        item = new ImsSettingsItem.Builder(prefName, this.mode, id, name, 1)
                .setRestart(restartOnChanged).setDefaultInt(defvalue).build();

        SettingsDatabase.saveItem(context, item);
    }

    /**
     * Puts the int setting with its default parsed from a resource.
     */
    public void putIntDefault(int id, boolean restartOnChanged, int defStrId) {
        int defvalue;
        switch (id) {
            // These ids store parsed codes instead of plain numbers, so their resources hold names
            // for the matching parser, not integers.
            case 65538:
                defvalue = PresenceStatus.parsePresence(readStringResource(defStrId));
                break;
            case 65539:
            case 65540:
            case 65541:
                defvalue = PrefValueParser.parseValue(readStringResource(defStrId));
                break;
            case 65564:
                defvalue = DtmfMode.parseMode(readStringResource(defStrId));
                break;
            case 65567:
            case 65568:
                defvalue = AmrModeset.toConfigValue(readStringResource(defStrId));
                break;
            case 65586:
                defvalue = SdpMode.parseSdpMode(readStringResource(defStrId));
                break;
            // Only the default branch catches NumberFormatException. A failure inside the parsers
            // above propagates.
            default:
                // a default that is not a number falls back to -1
                try {
                    defvalue = readIntResource(defStrId);
                } catch (NumberFormatException ex) {
                    String val = readStringResource(defStrId);
                    // An empty resource becomes -1 silently. Only non-empty text that is not a
                    // number is logged.
                    if (!TextUtils.isEmpty(val)) {
                        Logger.warn("SettingUtils", "failed to parse defval. defval=[" + val + "]", ex);
                    }
                    defvalue = -1;
                }
                break;
        }
        String name = CallSettingNames.getName(id);

        putIntSetting(id, name, restartOnChanged, defvalue);
    }

    /**
     * Puts the long setting.
     */
    public void putLongSetting(int id, String name, boolean restartOnChanged, long defvalue) {
        ImsSettingsItem item;
        item = new ImsSettingsItem.Builder(prefName, this.mode, id, name, 2)
                .setRestart(restartOnChanged).setDefaultLong(defvalue).build();

        SettingsDatabase.saveItem(context, item);
    }

    /**
     * Puts the long setting with its default read from a resource.
     */
    public void putLongDefault(int id, boolean restartOnChanged, int defStrId) {
        // There is no fallback here. A resource that is not a number throws NumberFormatException
        // to the caller.
        long defvalue = readLongResource(defStrId);

        String name = CallSettingNames.getName(id);
        putLongSetting(id, name, restartOnChanged, defvalue);
    }

    /**
     * Puts the string setting.
     */
    public void putStringSetting(int id, String name, boolean restartOnChanged, String defvalue) {
        ImsSettingsItem item;
        item = new ImsSettingsItem.Builder(prefName, this.mode, id, name,
                11).setRestart(restartOnChanged).setDefaultString(defvalue)
                .build();

        SettingsDatabase.saveItem(context, item);
    }

    /**
     * Puts the string setting with its default read from a resource.
     */
    public void putStringDefault(int id, boolean restartOnChanged, int defStrId) {
        String defvalue = readStringResource(defStrId);

        String name = CallSettingNames.getName(id);
        putStringSetting(id, name, restartOnChanged, defvalue);
    }

    /**
     * Sets the the setting flag [id] to the value [attribute].
     */
    public void setSettingFlag(int id, boolean attribute) {
        // This is a read, modify and write of the stored item, so its other attributes are kept.
        // Two calls on the same id at the same time may overwrite each other.
        ImsSettingsItem item = SettingsDatabase.getItem(context, this.prefName, id);
        item.setBoolValue(attribute);
        SettingsDatabase.updateItem(context, item);
    }

    /**
     * Sets the the setting int [id] to the value [attribute].
     */
    public void setSettingInt(int id, int attribute) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, this.prefName, id);
        item.setIntValue(attribute);
        SettingsDatabase.updateItem(context, item);
    }

    /**
     * Sets the the setting long [id] to the value [attribute].
     */
    public void setSettingLong(int id, long attribute) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, this.prefName, id);
        item.setLongValue(attribute);
        SettingsDatabase.updateItem(context, item);
    }

    /**
     * Sets the the setting string [id] to the value [attribute].
     */
    public void setSettingString(int id, String attribute) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, this.prefName, id);
        item.setStringValue(attribute);
        SettingsDatabase.updateItem(context, item);
    }

}
