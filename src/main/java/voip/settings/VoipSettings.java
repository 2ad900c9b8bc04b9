/*
 * Static accessors for call settings. Most read or write one flag or number through ComUtil for
 * the given context on every call, and nothing is cached here. Two methods build EsEngineJni
 * socket descriptors from a fresh CallConfig, one for the local side and one for the remote side.
 * A few methods read flags from string resources instead.
 */
package voip.settings;

import android.content.Context;

import com.oki.esound.EsEngineJni;

import app.call.ComUtil;
import app.call.CallConfig;
import app.call.SettingStore;

import app.device.DeviceEnvironment;

import app.util.Logger;

import com.altaria.android.ims.call.ResourceIds;

import ims.ui.PrefKeys;

public class VoipSettings {
	public static final String TAG = "a";

	/**
	 * Both action strings are the device action prefix, plus NETWORK_MONITOR_, plus a suffix, so
	 * they change with DeviceEnvironment.actionPrefix.
	 */
	public static final String ACTION_PREFIX = DeviceEnvironment.actionPrefix
			+ "NETWORK_MONITOR_";

	public static final String ACTION_STATE_CHANGED = ACTION_PREFIX
			+ "STATE_CHANGED";
	public static final String ACTION_NOTIFICATION_CHANGED = ACTION_PREFIX
			+ "NOTIFICATION_CHANGED";

	/**
	 * Each int getter looks up its own PrefKeys entry, and the value comes from ComUtil on every
	 * call.
	 */
	public static int getIntSetting1(Context context) {
		return ComUtil.getIntSettingForCall(context, PrefKeys.INT_SETTING_1);
	}

	public static int getIntSetting2(Context context) {
		return ComUtil.getIntSettingForCall(context, PrefKeys.INT_SETTING_2);
	}

	public static int getIntSetting3(Context context) {
		return ComUtil.getIntSettingForCall(context, PrefKeys.INT_SETTING_3);
	}

	public static int getIntSetting4(Context context) {
		return ComUtil.getIntSettingForCall(context, PrefKeys.INT_SETTING_4);
	}

	public static int getIntSetting5(Context context) {
		return ComUtil.getIntSettingForCall(context, PrefKeys.INT_SETTING_5);
	}

	public static int getIntSetting6(Context context) {
		return ComUtil.getIntSettingForCall(context, PrefKeys.INT_SETTING_6);
	}

	public static EsEngineJni.SocketInfo getLocalSocketInfo(Context context){
		CallConfig info = new CallConfig(context);

		EsEngineJni jni = new EsEngineJni();
		EsEngineJni.SocketInfo socketInfo = jni.new SocketInfo();
		// A null local address leaves ipAddr null; otherwise ipAddr holds the address string's
		// bytes in the platform default charset. The RTP and RTCP ports are taken from getTimeout
		// and getOptions.
		socketInfo.ipAddr = info.getLocalAddress() == null ? null : info.getLocalAddress().getBytes();
		socketInfo.rtpPort = info.getTimeout();
		socketInfo.rtcpPort = info.getOptions();
		
		Logger.verbose(
			TAG, "getLocalSocketInfo, ipAddr=[" + info.getLocalAddress() + 
			"], rtpPort=[" + socketInfo.rtpPort + "], rtcpPort=[" + 
			socketInfo.rtcpPort + "]");
			
		return socketInfo;
	}
	
	public static EsEngineJni.SocketInfo getRemoteSocketInfo(Context context){
		CallConfig info = new CallConfig(context);
		EsEngineJni jni = new EsEngineJni();
		EsEngineJni.SocketInfo socketInfo = jni.new SocketInfo();
		// Built the same way as the local side, but from getHost, getPort and getProtocol; a null
		// host leaves ipAddr null.
		socketInfo.ipAddr = info.getHost() == null ? null : info.getHost().getBytes();
		socketInfo.rtpPort = info.getPort();
		socketInfo.rtcpPort = info.getProtocol();
		
		Logger.verbose(
			TAG, "getRemoteSocketInfo, ipAddr=[" + info.getHost() + 
			"], rtpPort=[" + socketInfo.rtpPort + "], rtcpPort=[" + 
			socketInfo.rtcpPort + "]");
			
		return socketInfo;
	}
	
	public static boolean isSetting1(Context context) {
		return ComUtil.getBooleanSettingForCall(context, PrefKeys.BOOL_SETTING_1);
	}

	public static boolean isSetting2(Context context) {
		return ComUtil.getBooleanSettingForCall(context, PrefKeys.BOOL_SETTING_2);
	}

	public static boolean isSetting3(Context context) {
		return ComUtil.getBooleanSettingForCall(context, PrefKeys.BOOL_SETTING_3);
	}

	public static boolean isIncomingMonitorEnabled(Context context) {
		return ComUtil.getBooleanSettingForCall(context, PrefKeys.INCOMING_NETWORK_MONITOR);
	}

	public static boolean isSpitzCallEnabled(Context context) {
		// Unlike the other flags, this one is read from its own SettingStore instead of through
		// ComUtil.
		SettingStore settingStore = new SettingStore(context, "spitz.call", 2);

		return settingStore.getBooleanSetting(131095);
	}

	/**
	 * Returns true if the settings are not initialized yet.
	 */
	public static boolean isSettingsReady(Context context) {
		// If the read throws NullPointerException, the error is logged and true is returned, so
		// callers treat the settings as ready.
		try {
			return ComUtil.getBooleanSettingForCall(context, PrefKeys.SETTINGS_READY);
		} catch (NullPointerException npe) {
			Logger.error(TAG, "Not finished　VoIPSettingsAdapter#initSettings()", npe);
			return true;
		}
	}


	/**
	 * Both setters return ComUtil's update result, not the new value.
	 */
	public static boolean setSetting3(Context context, boolean isSetting3) {
		return ComUtil.updateBooleanSettingForCall(context, PrefKeys.BOOL_SETTING_3, isSetting3);
	}

	/**
	 * @param context
	 * @param isSettingsReady
	 * @return completed
	 */
	public static boolean setSettingsReady(Context context, boolean isSettingsReady) {
		return ComUtil.updateBooleanSettingForCall(context, PrefKeys.SETTINGS_READY, isSettingsReady);
	}

	public static boolean isResourceFlag1(Context context) {
		// parseBoolean yields true only for the text true in any letter case; any other resource
		// text gives false.
		return Boolean.parseBoolean(context.getString(ResourceIds.StringIds.getResourceFlag1Id()));
	}

	public static boolean isResourceFlagOrDefault(Context context) {
		// A resource id of zero or less skips the lookup and defaults to true.
		if (ResourceIds.StringIds.getResourceFlagId() > 0) {
			return Boolean.parseBoolean(context.getString(ResourceIds.StringIds.getResourceFlagId()));
		}
		return true;
	}


}
