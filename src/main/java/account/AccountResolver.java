package account;

import android.content.Context;
import android.text.TextUtils;

import ims.settings.ConfigUtils;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import sip.core2.ProfileRegistry;

/**
 * The SIP account the settings describe: its profile code (ProfileRegistry code of the engine
 * profile, -1 when none is set) and whether its user and domain are filled in. The code is kept
 * until a settings screen or a service reports a change (update, refresh, release, notifyPaused).
 */
public final class AccountResolver {

    /** "framework" key of the engine profile name, e.g. "ims" or "ims_2". */
    private static final int KEY_PROFILE = 65537;

    private static volatile Integer account;

    private AccountResolver() {
    }

    public static int getAccount(Context context) {
        Integer current = account;
        if (current == null) {
            Object spec = ConfigUtils.getConfig(context, "framework", KEY_PROFILE);
            current = (spec instanceof String) ? ProfileRegistry.parseCode((String) spec) : -1;
            account = current;
        }
        return current;
    }

    public static int resolve(Context context) {
        return getAccount(context);
    }

    /** Reads the account again from the settings. */
    public static int resolveAccount(Context context) {
        release(context);
        return getAccount(context);
    }

    /** Drops the kept account, so the next read takes the changed settings. */
    public static void release(Context context) {
        account = null;
    }

    public static void update(Context context) {
        release(context);
    }

    public static void refresh(Context context) {
        release(context);
    }

    public static void notifyPaused(Context context) {
        release(context);
    }

    /** A SIP user is set. */
    public static boolean hasAccount(Context context) {
        return !TextUtils.isEmpty(getString(context, PrefKeys.SIP_USER));
    }

    /** A SIP user and domain are set and the profile is known. */
    public static boolean isAccountReady(Context context) {
        return hasAccount(context)
                && !TextUtils.isEmpty(getString(context, PrefKeys.SIP_DOMAIN))
                && getAccount(context) != -1;
    }

    public static boolean isAccountAvailable(Context context) {
        return isAccountReady(context);
    }

    public static boolean isRegistered(Context context) {
        return isAccountReady(context);
    }

    private static String getString(Context context, int key) {
        Object value = ConfigUtils.getConfig(context, ImsConstants.LABEL, key);
        return (value instanceof String) ? (String) value : null;
    }
}
