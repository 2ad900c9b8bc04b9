package dialer;

import android.content.Context;

import app.call.ComUtil;

import ims.ui.PrefKeys;

public class CallSettingsHelper {

    /**
     * Reads the slide end-call button flag (the one the advanced settings screen sets) through
     * ComUtil for this context; nothing is cached here.
     */
    public static boolean isFeatureEnabled(Context context) {
        return ComUtil.getBooleanSettingForCall(context, PrefKeys.SLIDE_END_CALL_BUTTON);
    }
}
