package app.util;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.List;

/**
 * Typed reads of intent and bundle extras, and package queries, on every API level: from
 * Android 13 (API 33) through the typed platform calls, before it by the old calls and a checked
 * cast. A value of another class reads as null.
 */
public final class IntentExtras {

    private IntentExtras() {
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    public static <T extends Serializable> T getSerializable(Bundle bundle, String key, Class<T> clazz) {
        if (bundle == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return bundle.getSerializable(key, clazz);
        }
        Serializable value = bundle.getSerializable(key);
        return clazz.isInstance(value) ? (T) value : null;
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    public static <T extends Serializable> T getSerializable(Intent intent, String key, Class<T> clazz) {
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getSerializableExtra(key, clazz);
        }
        Serializable value = intent.getSerializableExtra(key);
        return clazz.isInstance(value) ? (T) value : null;
    }

    public static <T extends Serializable> T getSerializableExtra(Intent intent, String key, Class<T> clazz) {
        return getSerializable(intent, key, clazz);
    }

    public static <T extends Serializable> T getExtra(Intent intent, String key, Class<T> clazz) {
        return getSerializable(intent, key, clazz);
    }

    public static <T extends Serializable> T get(Intent intent, String key, Class<T> clazz) {
        return getSerializable(intent, key, clazz);
    }

    public static <T extends Serializable> T get(Bundle bundle, String key, Class<T> clazz) {
        return getSerializable(bundle, key, clazz);
    }

    @SuppressWarnings({"deprecation", "unchecked"})
    public static <T extends Parcelable> T getParcelableExtra(Intent intent, String key, Class<T> clazz) {
        if (intent == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(key, clazz);
        }
        Parcelable value = intent.getParcelableExtra(key);
        return clazz.isInstance(value) ? (T) value : null;
    }

    public static <T extends Parcelable> T getParcelable(Intent intent, String key, Class<T> clazz) {
        return getParcelableExtra(intent, key, clazz);
    }

    @SuppressWarnings("deprecation")
    public static PackageInfo getPackageInfo(PackageManager pm, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags));
        }
        return pm.getPackageInfo(packageName, flags);
    }

    @SuppressWarnings("deprecation")
    public static List<ResolveInfo> queryIntentActivities(PackageManager pm, Intent intent, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(flags));
        }
        return pm.queryIntentActivities(intent, flags);
    }

    public static List<ResolveInfo> queryActivities(PackageManager pm, Intent intent, int flags) {
        return queryIntentActivities(pm, intent, flags);
    }
}
