/*
 * Reads one IMS setting through SettingsDatabase and returns it as a boxed Java value chosen by
 * the item's data type. getConfig yields null in each failure case: no item found, a bad IMS URI,
 * an unresolvable address, or an unknown type. Each case is logged, so callers see null but cannot
 * tell which case it was. A static caching flag can be set and read, and nothing else in this
 * class reads it.
 */
package ims.settings;

import android.content.Context;

import app.net.HeaderParseException;
import app.util.Logger;

import java.net.UnknownHostException;

public class ConfigUtils {
	public static boolean isCaching() {
		return ConfigUtils.caching;
	}
	/**
	 * Logs the new state only when debug logging is enabled, then stores it.
	 */
	public static void setCaching(final boolean caching) {
		if (Logger.isDebugEnabled()) {
			Logger.debug("ConfigUtils", "Content Provider caching " + (caching ? "enabled" : "disabled"));
		}
		ConfigUtils.caching = caching;
	}
	/**
	 * Result type follows the item's type: INT gives an Integer, LONG a Long, BOOL a Boolean,
	 * STRING and URI a String, IMS_URI an AudioRoute, INET_ADDR an InetAddress.
	 */
	public static Object getConfig(final Context context, final String enablerid, final int key) {
		final ImsSettingsItem item = getItem(context, enablerid, key);
		if (Logger.isDebugEnabled()) {
			Logger.debug("ConfigUtils", "getConfig,enablerid=[" + enablerid + "],key=[" + key + "],item=[" + item + "]");
		}
		if (item == null) {
			if (Logger.isDebugEnabled()) {
				Logger.debug("ConfigUtils", "getConfig,no item found,enablerid=[" + enablerid + "],key=[" + key + "]");
			}
			return null;
		}
		switch (item.getDataType()) {
		case SettingsContract.DataTypes.INT:  return item.getIntValue();
		case SettingsContract.DataTypes.LONG: return item.getLongValue();
		case SettingsContract.DataTypes.BOOL: return item.getBoolValue();
		case SettingsContract.DataTypes.STRING:
		case SettingsContract.DataTypes.URI:
			return item.getStringValue();
		case SettingsContract.DataTypes.IMS_URI:
			// A parse failure is logged and turned into null rather than thrown, so the caller
			// sees the same null as for a missing item.
			try {
				return item.getImsUriValue();
			} catch (final HeaderParseException e) {
				Logger.error("ConfigUtils", "failed to get uri value,enablerid=[" + enablerid + "],key=[" + key + "],item=[" + item + "]", e);
				return null;
			}
        case SettingsContract.DataTypes.INET_ADDR:
            try {
                // Can also return null without an exception when the stored text is empty (see
                // ImsSettingsItem.getInetAddressValue).
                return item.getInetAddressValue();
            } catch (final UnknownHostException e) {
                Logger.error("ConfigUtils", "failed to get address value,enablerid=[" + enablerid + "],key=[" + key + "],item=[" + item + "]", e);
                return null;
            }
		// Reached for INVALID (-1) or any number not listed in SettingsContract.DataTypes.
		default:
			Logger.warn("ConfigUtils", "unknown data type,enablerid=[" + enablerid + "],key=[" + key + "],item=[" + item + "]");
			return null;
		}
	}

	private static ImsSettingsItem getItem(final Context context, final String enablerid, final int keyid) {
		return SettingsDatabase.getItem(context, enablerid, keyid);
	}

	/**
	 * Starts false; setCaching is the only writer.
	 */
	private static boolean caching = false;
}
