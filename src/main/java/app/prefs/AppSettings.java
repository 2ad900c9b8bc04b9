/*
 * Adds side effects to the push-state settings store. Static helpers write contract and
 * push-notify properties into the store owned by the application object. setLogEnabled mirrors the
 * log switch to LogEnableReceiver and arms or cancels its timeout. init copies a validated ping
 * remote address into the IMS settings after the base initialisation, then checks the UI settings.
 */
package app.prefs;

import android.content.Context;

import app.util.Logger;

import app.voip.bridge.ImsSettingsHandler;

import com.garrebex.voip.android.com050plus.setting.LogEnableReceiver;
import com.garrebex.voip.android.com050plus.setting.OtherSettingActivity;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.ComApplication;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import app.state.PushStateStore;

public class AppSettings extends PushStateStore {

    public static void setContractCancelled(Context context) {
        // Reaches the shared store through the application context, so the application must be a
        // BaseComApplication or the cast fails; commit then saves the change.
        PushStateStore props = ((BaseComApplication) context.getApplicationContext()).getPushStateStore();
        props.setProperty("prop_contract_state", "cancellation");
        props.commit(context);
    }

    public static void setContractState(Context context, String status) {
        PushStateStore props = ((BaseComApplication) context.getApplicationContext()).getPushStateStore();
        // Only sets the property here; commit is not called in this method.
        props.setProperty("prop_contract_state", status);
    }

    public static void setPushNotifyEnabled(Context context, boolean enabled) {
        PushStateStore props = ((ComApplication) context.getApplicationContext()).getPushStateStore();
        // Stored as the string ON or OFF rather than as a boolean.
        props.setProperty("prop_enable_pushnotify", enabled ? "ON" : "OFF");
    }

    public AppSettings(Context context) {
        super(context);
    }

    @Override
    public void setLogEnabled(Context context, boolean enable) {
        // The base state is updated first; enabling schedules a timeout while disabling cancels
        // the pending alarm.
        super.setLogEnabled(context, enable);
        LogEnableReceiver.setLogEnabled(context, enable);
        if (enable) {
            LogEnableReceiver.scheduleTimeout(context);
        } else {
            LogEnableReceiver.cancelAlarm(context);
        }
    }

    @Override
    public void init(Context context) {
        // Runs the base initialisation before paramStore is read below.
        super.init(context);

        final String group = ImsConstants.LABEL;

        // PING送信先アドレス
        if (validateParam("param_es_ping_remote_address", group, PrefKeys.PING_REMOTE_ADDRESS, 11)) {
            String address = paramStore.getString("param_es_ping_remote_address");
            Logger.debug("FaEventLogger", "pingRemoteAddress: " + address);
            ImsSettingsHandler imsSettingsHandler = new ImsSettingsHandler(context.getApplicationContext());
            imsSettingsHandler.setString(group, PrefKeys.PING_REMOTE_ADDRESS, address);
        }

        OtherSettingActivity.checkValidUiSettings(context);
    }
}
