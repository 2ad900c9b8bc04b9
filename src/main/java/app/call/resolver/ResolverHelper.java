package app.call.resolver;

import android.content.Context;

import com.altaria.android.ims.call.ResourceIds;

import ims.settings.SettingsDatabase;

import sip.core2.ProfileRegistry;

public class ResolverHelper {

    /**
     * The setting's key name comes from resources, and its stored value is turned into a profile
     * label.
     */
    public static int getLabel(Context cxt) {
        String networkString = cxt.getString(ResourceIds.StringIds.profileSettingKey());
        return ProfileRegistry.parseCode(SettingsDatabase.getValue(networkString));
    }
}
