package dialer;

import android.content.Context;

import app.call.ComUtil;

import ims.ui.PrefKeys;

public class CallSettingsHelper {

    /**
     * Reads the CALL_SETTINGS_ENABLED flag through ComUtil for this context; nothing is cached
     * here.
     */
    public static boolean isFeatureEnabled(Context context) {
        return ComUtil.getBooleanSettingForCall(context, PrefKeys.CALL_SETTINGS_ENABLED);
    }
}
