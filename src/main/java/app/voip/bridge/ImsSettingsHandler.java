/*
 * Reads and writes settings items stored in SettingsDatabase, each addressed by an enabler id
 * string and an integer key. The static load helpers fetch an item and return its current value.
 * When the item is absent they log it and return a sentinel: false, -1 or null. getInt, getLong
 * and getString instead return the item's default value. getBoolean, getIntValue, getLongValue and
 * getStringValue hand off to the static loaders and so return current values. Each setter fetches
 * the item, changes it and writes it back with updateItem. The resource helpers read the app's
 * string resources and parse them.
 */
package app.voip.bridge;

import android.content.Context;
import android.database.ContentObserver;

import app.net.HeaderParseException;
import net.oblafen.AudioRoute;

import app.util.Logger;

import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ImsSettingsHandler implements SettingsContract, IntentActions {

    private final Context context;

    public ImsSettingsHandler(Context context) {
        this.context = context;
    }

    /**
     * An absent item returns false, so callers cannot tell a missing setting from one stored as
     * false.
     */
    public static boolean loadBoolean(Context context, String enablerInfo, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerInfo, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerInfo + "], keyId=[" + key + "]");
            return false;
        }
        return item.getBoolValue();
    }

    /**
     * The -1 returned for an absent item cannot be told apart from a stored -1.
     */
    public static int loadInt(Context context, String enablerInfo, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerInfo, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerInfo + "], keyId=[" + key + "]");
            return -1;
        }
        return item.getIntValue();
    }

    public static long loadLong(Context context, String enablerInfo, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerInfo, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerInfo + "], keyId=[" + key + "]");
            return -1;
        }
        return item.getLongValue();
    }

    /**
     * Returns null for an absent item as well as for any null the item itself holds.
     */
    public static String loadString(Context context, String enablerInfo, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerInfo, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerInfo + "], keyId=[" + key + "]");
            return null;
        }
        return item.getStringValue();
    }

    public void reload() {
        // Only hands off to SettingsDatabase.dumpItems; this object keeps no cached values that
        // would need refreshing.
        SettingsDatabase.dumpItems(context);
    }

    /**
     * An absent item yields null rather than an exception.
     */
    public InetAddress getAddress(String enablerId, int key) throws UnknownHostException {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerId + "], keyId=[" + key + "]");
            return null;
        }
        return item.getInetAddressValue();
    }

    public boolean getBooleanResource(int id) {
        // Boolean.valueOf is true only for the text "true" in any letter case; any other text,
        // including null, gives false. The resource text is not passed through decodeValue here,
        // unlike getStringResource.
        return Boolean.valueOf(context.getString(id));
    }

    public boolean getBoolean(String enablerId, int key) {
        return loadBoolean(context, enablerId, key);
    }

    public int getInt(String enablerId, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerId + "], keyId=[" + key + "]");
            return -1;
        }
        // Returns the item's default value, not its current one. If a key holds current value 5
        // and default 3, getInt gives 3 while getIntValue gives 5.
        return item.getDefaultIntValue();
    }

    public long getLong(String enablerId, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerId + "], keyId=[" + key + "]");
            return -1;
        }
        return item.getDefaultLongValue();
    }

    public String getString(String enablerId, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerId + "], keyId=[" + key + "]");
            return null;
        }
        return item.getDefaultStringValue();
    }

    /**
     * Returns the item's IMS URI value under the AudioRoute type; an absent item gives null.
     */
    public AudioRoute getRange(String enablerId, int key) throws HeaderParseException {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        if (item == null) {
            Logger.error("ImsSettingsHandler", "failed to load setting. enablerId=[" + enablerId + "], keyId=[" + key + "]");
            return null;
        }
        return item.getImsUriValue();
    }

    public int getIntResource(int id, int defValue) {
        try {
            // Parses the decoded resource text. For "42" this returns 42. For "abc", null text or
            // a missing resource, the exception is caught and defValue is returned.
            return Integer.valueOf(getStringResource(id));
        } catch (Exception e) {
            return defValue;
        }
    }

    public int getIntValue(String enablerId, int key) {
        return loadInt(context, enablerId, key);
    }

    public long getLongValue(String enablerId, int key) {
        return loadLong(context, enablerId, key);
    }

    public String getStringResource(int id) {
        // The raw resource string passes through SettingsDatabase.decodeValue, so getIntResource
        // parses decoded text.
        return SettingsDatabase.decodeValue(context.getString(id));
    }

    public String getStringValue(String enablerId, int key) {
        return loadString(context, enablerId, key);
    }

    public void save(ImsSettingsItem item) {
        SettingsDatabase.saveItem(context, item);
    }

    public void registerObserver(ContentObserver observer) {
        // CONTENT_URI is inherited from SettingsContract, which this class implements.
        SettingsDatabase.registerObserver(context, CONTENT_URI, observer);
    }

    public int getVersion() {
        // Each call runs resetAllItems and returns its int result, so reading this value also
        // resets the stored items.
        return SettingsDatabase.resetAllItems(context);
    }

    public int resetSetting(String enablerId, int key) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        // There is no null check here: an absent item throws NullPointerException, where the
        // getters would log instead.
        return SettingsDatabase.resetItem(context, item.getId());
    }

    public void unregisterObserver(ContentObserver observer) {
        SettingsDatabase.unregisterObserver(context, observer);
    }

    public int setBoolean(String enablerId, int key, boolean value) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        // The item is changed and then written back, and updateItem's result is returned. As in
        // resetSetting, an absent item throws NullPointerException.
        item.setBoolValue(value);
        return SettingsDatabase.updateItem(context, item);
    }

    public int setInt(String enablerId, int key, int value) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        item.setIntValue(value);
        return SettingsDatabase.updateItem(context, item);
    }

    public int setLong(String enablerId, int key, long value) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        item.setLongValue(value);
        return SettingsDatabase.updateItem(context, item);
    }

    public int setString(String enablerId, int key, String value) {
        ImsSettingsItem item = SettingsDatabase.getItem(context, enablerId, key);
        item.setStringValue(value);
        return SettingsDatabase.updateItem(context, item);
    }
}
