package com.garrebex.voip.android.com050plus.service;

import ims.settings.SettingsDatabase;

/**
 * Prepares the service process before it acts on a start request: settings that the UI process
 * may have written since (contract state, OSS flags) are read afresh, not from the cache.
 */
final class AppInit {
    private AppInit() {
    }

    static void init() {
        SettingsDatabase.clearNonReadonlyCache();
    }
}
