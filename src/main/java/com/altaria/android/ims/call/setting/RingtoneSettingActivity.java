/*
 * Lets the user choose a ringtone source from three radio entries: the system default, a pick from
 * an internal media list, or a pick from external storage. It keeps the choice, plus each pick's
 * title and URI, in the default SharedPreferences. onHostReady fills the summaries from those
 * titles, attaches this activity as listener, checks the stored selection and registers
 * storageReceiver, which onDestroy unregisters. The internal and external entries open
 * MediaListActivity through separate result launchers that both end in onMediaPicked, and the
 * external path first passes the storage permission check. The default entry toggles a looped
 * preview in the shared MediaPlayer, and static getSelectedRingtoneUri reads the stored choice
 * without an instance.
 */
package com.altaria.android.ims.call.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.altaria.android.ims.call.BasePreferenceActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.util.RadioButtonPreference;

import app.permission.PermissionDialogFragment;
import app.util.Logger;

import carrier.AppPermissions;

public class RingtoneSettingActivity extends BasePreferenceActivity
        implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener,
        AppPermissions {
    private static final String LOG_TAG = "RingtoneSettingActivity";

    /**
     * Default SharedPreferences, set in onCreate; holds select_ringtone and the title and URI
     * saved for the internal and external picks.
     */
    private SharedPreferences preferences;
    /**
     * Created in onCreate and released in onDestroy; it only previews the default ringtone, and it
     * is reset after each stop in onPause and onPreferenceClick so the next preview can set its
     * data source again.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Keeps the external entry enabled only while storage is mounted; a bad removal disables it
     * just like an unmount. It is registered in onHostReady and unregistered in onDestroy.
     */
    private BroadcastReceiver storageReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Logger.debug(LOG_TAG, "onReceive: Action=[" + intent.getAction() + "]");
                    if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                        RingtoneSettingActivity.this.findPreferenceByKey("pref_ringtone_external").setEnabled(true);
                    } else {
                        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                            RingtoneSettingActivity.this.findPreferenceByKey("pref_ringtone_external").setEnabled(false);
                        } else {
                            if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(intent.getAction())) {
                                RingtoneSettingActivity.this.findPreferenceByKey("pref_ringtone_external").setEnabled(false);
                            }
                        }
                    }
                }
            };
    /**
     * Launchers are created as field initializers because registerForActivityResult must be called
     * before the activity reaches STARTED; event id 0 tells onMediaPicked the pick came from the
     * internal list.
     */
    private ActivityResultLauncher<Intent> internalMediaLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            RingtoneSettingActivity.this
                                    .onMediaPicked(0, result.getResultCode(), result.getData());
                        }
                    });
    /**
     * Works like the internal launcher, but event id 1 routes the result to the external entry and
     * its stored keys.
     */
    private ActivityResultLauncher<Intent> externalMediaLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            RingtoneSettingActivity.this
                                    .onMediaPicked(1, result.getResultCode(), result.getData());
                        }
                    });

    /**
     * Together with permissionRequestPending this keeps at most one storage permission request
     * open: the flag is set when checkStoragePermission asks and cleared on both paths of
     * onRequestPermissionsResult, so repeated clicks while the system dialog is showing are
     * ignored.
     */
    private Object permissionLock = new Object();
    private boolean permissionRequestPending = false;

    /**
     * Asks RingtoneManager for the Ringtone behind the default URI and uses its title; when none
     * is returned, the default media title string is shown instead.
     */
    private String getDefaultRingtoneTitle() {
        String mediaTitle;

        Ringtone ringtone = RingtoneManager.getRingtone(this, getDefaultRingtoneUri());
        if (ringtone != null) {
            mediaTitle = ringtone.getTitle(this);
        } else {
            mediaTitle = getString(ResourceIds.StringIds.defaultMediaTitle());
        }
        return mediaTitle;
    }

    private static Uri getDefaultRingtoneUri() {
        return RingtoneManager.getDefaultUri(1);
    }

    /**
     * Shows the default media title when no external title is stored, including after a pick that
     * returned no title.
     */
    private String getExternalMediaTitle() {
        String mediaTitle =
                preferences.getString(
                        "external_media_title", getString(ResourceIds.StringIds.defaultMediaTitle()));
        return mediaTitle;
    }

    /**
     * Returns null until onMediaPicked has stored an external URI, otherwise the stored string
     * parsed back into a Uri.
     */
    private static Uri getExternalMediaUri(SharedPreferences preferences, Context context) {
        Uri result = null;
        String uritString = preferences.getString("external_media_uri", null);
        if (uritString != null) {
            result = Uri.parse(uritString);
        }
        return result;
    }

    /**
     * Uses the same fallback as the external title, for the internal pick.
     */
    private String getInternalMediaTitle() {
        String mediaTitle =
                preferences.getString(
                        "internal_media_title", getString(ResourceIds.StringIds.defaultMediaTitle()));
        return mediaTitle;
    }

    private static Uri getInternalMediaUri(SharedPreferences preferences, Context context) {
        Uri result = null;
        String uritString = preferences.getString("internal_media_uri", null);
        if (uritString != null) {
            result = Uri.parse(uritString);
        }
        return result;
    }

    /**
     * pref_ringtone_default is the fallback when no choice was ever saved; onHostReady checks the
     * radio button with this key.
     */
    private String getSelectedRingtoneKey() {
        return this.preferences.getString("select_ringtone", "pref_ringtone_default");
    }

    /**
     * Maps the stored key to 0, 1 or 2 and returns null for the default choice, so callers get
     * null both for the system default and whenever no usable URI exists. For example, internal
     * chosen but never picked gives null, external chosen with a stored URI but no storage
     * permission also gives null, and an unknown key stays at 0 and gives null.
     */
    public static Uri getSelectedRingtoneUri(Context context) {
        Uri uri = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String actualSelectedKey =
                preferences.getString("select_ringtone", "pref_ringtone_default");
        int selected = 0;
        if ("pref_ringtone_default".equals(actualSelectedKey)) selected = 0;
        else {
            if ("pref_ringtone_internal".equals(actualSelectedKey)) selected = 1;
            else {
                if ("pref_ringtone_external".equals(actualSelectedKey)) {
                    selected = 2;
                }
            }
        }
        switch (selected) {
            case 0:
                break;
            case 1:
                uri = getInternalMediaUri(preferences, context);
                break;
            case 2:
                if (hasStoragePermission(context)) {
                    uri = getExternalMediaUri(preferences, context);
                }
                break;
        }

        return uri;
    }

    /**
     * Checks only STORAGE_PERMISSIONS[0]; 0 is PackageManager.PERMISSION_GRANTED. Being static, it
     * serves getSelectedRingtoneUri with any Context.
     */
    private static boolean hasStoragePermission(Context context) {
        boolean granted = ContextCompat.checkSelfPermission(context, STORAGE_PERMISSIONS[0]) == 0;

        Logger.debug(LOG_TAG, "hasStoragePermissions: granted = [" + granted + "]");
        return granted;
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED; it sets only the initial
     * enabled state of the external entry, which storageReceiver then keeps current.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * resultCode -1 is Activity.RESULT_OK, so a cancelled pick changes nothing. MediaListActivity
     * returns the picked URI as intent data and its title in the media_title extra; both are saved
     * so the summary and getSelectedRingtoneUri see them after a restart. A pick does not change
     * select_ringtone, which only onPreferenceChange writes.
     */
    private void onMediaPicked(int eventId, int resultCode, Intent data) {
        Logger.debug(
                LOG_TAG,
                new StringBuilder()
                        .append("requestCode:")
                        .append(eventId)
                        .append("resultCode:")
                        .append(resultCode)
                        .toString());
        if ((eventId == 0) && (resultCode == -1)) {
            Logger.debug(LOG_TAG, "Uri:" + data.getData());
            String mediaTitle = data.getStringExtra("media_title");
            Preference pref = findPreferenceByKey("pref_ringtone_internal");
            if (mediaTitle != null) {
                pref.setSummary(mediaTitle);
            } else {
                pref.setSummary(getString(ResourceIds.StringIds.defaultMediaTitle()));
            }
            // A null title is stored too; putString with null removes the key, so
            // getInternalMediaTitle later falls back to the default title. The title and URI go in
            // two separate commits.
            this.preferences.edit().putString("internal_media_title", mediaTitle).commit();
            this.preferences
                    .edit()
                    .putString("internal_media_uri", data.getDataString())
                    .commit();
        }
        if ((eventId == 1) && (resultCode == -1)) {
            Logger.debug(LOG_TAG, "Uri:" + data.getData());
            String mediaTitle = data.getStringExtra("media_title");
            Preference pref = findPreferenceByKey("pref_ringtone_external");
            if (mediaTitle != null) {
                pref.setSummary(mediaTitle);
            } else {
                pref.setSummary(getString(ResourceIds.StringIds.defaultMediaTitle()));
            }
            this.preferences.edit().putString("external_media_title", mediaTitle).commit();
            this.preferences
                    .edit()
                    .putString("external_media_uri", data.getDataString())
                    .commit();
        }
    }

    // Play through the ringtone stream.
    private void configureMediaPlayer() {
        // These attributes must be set before prepare, as onPreferenceClick does, since
        // MediaPlayer applies them only from a later prepare on.
        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setUsage(6)
                        .setContentType(2)
                        .setLegacyStreamType(2)
                        .build();

        this.mediaPlayer.setAudioAttributes(audioAttributes);
    }

    /**
     * Reached only once the storage permission is granted, either directly from
     * checkStoragePermission or from the permission result; media_place 1 is the value the
     * external entry sends, against 0 for the internal one.
     */
    private void openMediaList() {
        Intent intent = new Intent(this, MediaListActivity.class);
        intent.putExtra("media_place", 1);
        this.externalMediaLauncher.launch(intent);
    }

    /**
     * On denial this shows a PermissionDialogFragment with the storage permission message.
     * commitAllowingStateLoss is used because this runs from the permission callback, which may
     * arrive after the activity state has been saved, when a plain commit would throw.
     */
    private void onStoragePermissionChecked(boolean granted) {
        if (granted) {
            openMediaList();
        } else {
            PermissionDialogFragment dialogFragment =
                    PermissionDialogFragment.newInstance(
                            "StoragePermission", ResourceIds.StringIds.storagePermissionMessage());

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(dialogFragment, null);
            transaction.commitAllowingStateLoss();
        }
    }

    private void requestStoragePermission() {
        checkStoragePermission();
    }

    /**
     * A granted permission opens the list at once. Otherwise the request goes out with code 5000,
     * which onRequestPermissionsResult matches, and only if no request is already pending.
     */
    protected void checkStoragePermission() {
        Logger.debug(LOG_TAG, "checkStoragePermission: start");

        boolean granted = ContextCompat.checkSelfPermission(this, STORAGE_PERMISSIONS[0]) == 0;
        if (granted) {
            openMediaList();
            return;
        }
        synchronized (this.permissionLock) {
            Logger.debug(
                    LOG_TAG,
                    "checkStoragePermission: mDoing=[" + this.permissionRequestPending + "]");

            if (!this.permissionRequestPending) {
                ActivityCompat.requestPermissions(this, STORAGE_PERMISSIONS, 5000);
                this.permissionRequestPending = true;
            }
        }
    }

    @Override
    public void onHostReady() {
        findPreferenceByKey("pref_ringtone_internal").setSummary(getInternalMediaTitle());
        // The internal entry is usable only when the system has an actual default ringtone;
        // otherwise it is disabled and gets no listeners, though its summary is still set.
        if (RingtoneManager.getActualDefaultRingtoneUri(this, 1) != null) {
            findPreferenceByKey("pref_ringtone_internal").setOnPreferenceClickListener(this);
            findPreferenceByKey("pref_ringtone_internal").setOnPreferenceChangeListener(this);
        } else {
            findPreferenceByKey("pref_ringtone_internal").setEnabled(false);
        }
        findPreferenceByKey("pref_ringtone_external").setSummary(getExternalMediaTitle());
        findPreferenceByKey("pref_ringtone_external").setOnPreferenceClickListener(this);
        findPreferenceByKey("pref_ringtone_external").setOnPreferenceChangeListener(this);
        // This sets the initial state only; later mount changes reach storageReceiver.
        findPreferenceByKey("pref_ringtone_external").setEnabled(isExternalStorageMounted());
        findPreferenceByKey("pref_ringtone_default").setSummary(getDefaultRingtoneTitle());
        findPreferenceByKey("pref_ringtone_default").setOnPreferenceClickListener(this);
        findPreferenceByKey("pref_ringtone_default").setOnPreferenceChangeListener(this);
        // The cast expects all three keys to be RadioButtonPreference; the saved key decides which
        // one starts checked.
        RadioButtonPreference rbp = (RadioButtonPreference) findPreferenceByKey(getSelectedRingtoneKey());
        rbp.check();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file URI as data, and a filter without a data scheme would not
        // match intents that have data.
        intentFilter.addDataScheme("file");
        registerReceiver(this.storageReceiver, intentFilter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setPreferenceFragment(ResourceIds.LayoutResources.ringtoneSetting());
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.mediaPlayer = new MediaPlayer();

        Logger.verbose(
                LOG_TAG,
                "getActualDefaultRingtoneUri:"
                        + RingtoneManager.getActualDefaultRingtoneUri(this, 1));
    }

    /**
     * Stops a preview that is still playing and releases the player, then unregisters the receiver
     * that onHostReady registered.
     */
    protected void onDestroy() {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }
        this.mediaPlayer.release();
        unregisterReceiver(this.storageReceiver);

        super.onDestroy();
    }

    /**
     * Stops a running preview when the screen leaves the foreground; reset returns the player to
     * its idle state so a later click can load the default URI again.
     */
    protected void onPause() {
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();

            this.mediaPlayer.reset();
        }
        super.onPause();
    }

    /**
     * Saves the key only when the radio button is checked at this point, and returns false so the
     * framework does not persist newValue itself; select_ringtone stays the only stored selection.
     */
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        RadioButtonPreference rbp = (RadioButtonPreference) preference;
        if (rbp.isChecked()) {
            this.preferences.edit().putString("select_ringtone", preference.getKey()).commit();
        }
        return false;
    }

    /**
     * Internal opens the list right away, external goes through the permission check, and default
     * toggles a looped preview. A click while playing stops and resets the player; otherwise the
     * default URI is loaded, configured and started with a blocking prepare. Any player exception
     * is only logged.
     */
    public boolean onPreferenceClick(Preference preference) {
        if ("pref_ringtone_internal".equals(preference.getKey())) {
            Intent intent = new Intent(this, MediaListActivity.class);
            intent.putExtra("media_place", 0);
            this.internalMediaLauncher.launch(intent);
        } else {
            if ("pref_ringtone_external".equals(preference.getKey())) {
                requestStoragePermission();
            } else {
                if ("pref_ringtone_default".equals(preference.getKey())) {
                    try {
                        if (this.mediaPlayer.isPlaying()) {
                            this.mediaPlayer.stop();
                            this.mediaPlayer.reset();
                        } else {
                            Uri defaultRingtoneUri = getDefaultRingtoneUri();
                            if (defaultRingtoneUri != null) {
                                this.mediaPlayer.setDataSource(
                                        getApplicationContext(), defaultRingtoneUri);
                                this.mediaPlayer.setLooping(true);
                                configureMediaPlayer();
                                this.mediaPlayer.prepare();
                                this.mediaPlayer.start();
                            }
                        }
                    } catch (Exception e) {
                        Logger.warn(LOG_TAG, "Play default ringtone", e);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any other request code only clears the pending flag. For 5000, a single entry of -1
     * (PackageManager.PERMISSION_DENIED) makes granted false; for example, results {0, -1} open
     * the permission dialog instead of the list.
     */
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        Logger.debug(
                LOG_TAG,
                "onRequestPermissionsResult: requestCode=["
                        + requestCode
                        + "], permissions.length=["
                        + permissions.length
                        + "], grantResult.length=["
                        + grantResult.length
                        + "]");
        if (requestCode != 5000) {
            synchronized (this.permissionLock) {
                this.permissionRequestPending = false;
            }
            return;
        }
        try {
            boolean granted = true;
            if (grantResult.length > 0) {
                for (int i = 0; i < grantResult.length; i++)
                    if (grantResult[i] == -1) {
                        granted = false;
                        // When shouldShowRequestPermissionRationale returns false after a denial,
                        // it is logged as a permanent denial; this only changes the log text.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]))
                            Logger.debug(
                                    LOG_TAG,
                                    "onRequestPermissionsResult: " + permissions[i] + " is denied.");
                        else Logger.debug(LOG_TAG,
                                "onRequestPermissionsResult: " + permissions[i] + " is PERMANENTLY denied.");
                    } else {
                        Logger.debug(
                                LOG_TAG,
                                "onRequestPermissionsResult: "
                                        + permissions[i]
                                        + " is granted.");
                    }
            }
            onStoragePermissionChecked(granted);
        } finally {
            // The flag is cleared in finally so a later click can request again even if
            // onStoragePermissionChecked throws.
            synchronized (this.permissionLock) {
                this.permissionRequestPending = false;
            }
        }
    }
}
