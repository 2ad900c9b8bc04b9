package com.altaria.android.ims.call.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ListView;

import androidx.preference.PreferenceFragmentCompat;

import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.util.RadioButtonPreference;

import app.notification.ResourceProvider;
import app.notification.ResourceRegistry;
import carrier.AppPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Choosing a ringtone on external storage opens the media list, and the picked media becomes
 * the ringtone the app plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RingtoneSettingActivityTest {

    /** Stands in for the phone's media store: two ringtones, ids 1 and 2. */
    public static class Ringtones extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {1L, "Bells", "audio/ogg", 1, 0});
            c.addRow(new Object[] {2L, "Chimes", "audio/ogg", 1, 0});
            return c;
        }
        @Override
        public String getType(Uri uri) {
            return null;
        }
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void externalPickBecomesTheRingtone() {
        Application app = RuntimeEnvironment.getApplication();
        ResourceRegistry.register(new ResourceProvider());
        shadowOf(app).grantPermissions(AppPermissions.STORAGE_PERMISSIONS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertNull(RingtoneSettingActivity.getSelectedRingtoneUri(app));

        RingtoneSettingActivity activity = Robolectric.buildActivity(RingtoneSettingActivity.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        RadioButtonPreference external = screen.findPreference("pref_ringtone_external");
        assertTrue(((RadioButtonPreference) screen.findPreference("pref_ringtone_default")).isChecked());

        external.performClick();

        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaListActivity.class.getName(), list.getComponent().getClassName());
        Uri picked = Uri.parse("content://media/external/audio/media/7");
        shadowOf(activity).receiveResult(list, Activity.RESULT_OK,
                new Intent().setData(picked).putExtra("media_title", "Bells"));

        assertEquals("Bells", external.getSummary().toString());
        assertEquals(picked, RingtoneSettingActivity.getSelectedRingtoneUri(app));
    }

    @Test
    @Config(application = LifecycleCallbacksSupportApplication.class)
    public void anotherRingtonePlaysAfterOneFailedToPlay() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(AppPermissions.STORAGE_PERMISSIONS);
        Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        broken.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "1")), broken);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
                Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "2")), new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
            players.add(player);
        });
        MediaListActivity screen = Robolectric.buildActivity(MediaListActivity.class).setup().get();
        ListView list = screen.findViewById(ResourceIds.ViewIds.mediaList());
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        // Bells fails as it starts; Chimes, tapped next, plays.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(players.get(0).isPlaying());
    }
}
