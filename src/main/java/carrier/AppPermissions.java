package carrier;

import android.Manifest;
import android.os.Build;

/**
 * The runtime permissions the app asks for, grouped by the feature that needs them. Screens
 * implement this to use the names directly.
 */
public interface AppPermissions {

    String[] CONTACT_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.GET_ACCOUNTS,
    };

    String[] READ_CONTACTS_PERMISSIONS = CONTACT_PERMISSIONS;

    /** A contact's page: the first three must be granted. */
    String[] REQUIRED_PERMISSIONS = CONTACT_PERMISSIONS;

    String[] CALL_PHONE_PERMISSIONS = {Manifest.permission.CALL_PHONE};

    String[] MICROPHONE_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};

    /** The merged call log reads the device's log: both must be granted. */
    String[] READ_CALL_LOG_PERMISSIONS = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
    };

    String[] CALL_LOG_PERMISSIONS = {
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG,
    };

    String[] callLogPermissions = CALL_LOG_PERMISSIONS;

    String[] phoneStatePermissions = {Manifest.permission.READ_PHONE_STATE};

    String[] startupPermissions = phoneStatePermissions;

    /** Reading the device's own phone numbers, asked together with the consent. */
    String[] ADDITIONAL_PERMISSIONS = {Manifest.permission.READ_PHONE_NUMBERS};

    /** Ringtone and media files: audio media from Android 13, external storage before. */
    String[] STORAGE_PERMISSIONS = {
            Build.VERSION.SDK_INT >= 33
                    ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    String[] STORAGE = STORAGE_PERMISSIONS;

    String[] FOREGROUND_LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    /** Granted first, before background location may be asked for. */
    String[] BACKGROUND_LOCATION_PERMISSION = {Manifest.permission.ACCESS_FINE_LOCATION};

    String[] BACKGROUND_LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_BACKGROUND_LOCATION};

    String[] NOTIFICATION_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};
}
