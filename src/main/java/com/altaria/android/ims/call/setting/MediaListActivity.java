/*
 * Lets the user pick one audio clip from the media store and returns its uri to the caller.
 * onCreate lists ringtone or music entries from internal storage (media_place 0) or external
 * storage (media_place 1) into a ListView. Tapping a row highlights it, enables OK and previews it
 * in a looping MediaPlayer. OK returns the selected uri with an optional title, Cancel returns a
 * cancelled result, and the player is stopped on pause and released on destroy. The items map,
 * filled as rows are bound, is the lookup both click handlers use for a position.
 */
package com.altaria.android.ims.call.setting;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.call.TemplateAdapter;
import app.util.AppUtils;
import app.util.Logger;

import carrier.AppPermissions;

import com.altaria.android.ims.call.BaseActivity;
import com.altaria.android.ims.call.ResourceIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private MediaAdapter adapter;
    private MediaPlayer player;
    /**
     * Position-to-item cache shared by MediaAdapter, onItemClick and onClick; an entry exists only
     * once its row has been bound by the adapter.
     */
    private final Map<Integer, MediaItem> items = new HashMap();

    /**
     * -1 until a row is tapped; MediaAdapter highlights the row at this position.
     */
    private int selectedPosition = -1;

    /**
     * Both queries keep rows flagged as ringtone or music and sort them by title_key.
     */
    private Cursor queryExternalAudio() {
        return getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id", "title", "mime_type", "is_ringtone", "is_music" }, "is_ringtone=1 OR is_music=1", null, "title_key");
    }

    private Cursor queryInternalAudio() {
        return getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[] { "_id", "title", "mime_type", "is_ringtone", "is_music" }, "is_ringtone=1 OR is_music=1", null, "title_key");
    }

    private void configurePlayerAudio() {
        this.player.setAudioAttributes(new AudioAttributes.Builder().setUsage(6).setContentType(2).setLegacyStreamType(2).build());
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.ViewIds.okButton()) {
            // OK is enabled only after onItemClick has set selectedPosition, so the lookup uses a
            // position that was tapped.
            MediaItem item = this.items.get(Integer.valueOf(this.selectedPosition));
            Uri uri = item.uri;
            String title = item.title;
            String resultTitle = item.omitTitle ? null : title;
            Intent intent = new Intent();
            intent.setData(uri);
            intent.putExtra("media_title", resultTitle);
            // -1 is RESULT_OK; the caller receives the uri as the intent data and the title under
            // media_title, which is null when omitTitle is set.
            setResult(-1, intent);
        } else {
            if (view.getId() != ResourceIds.ViewIds.cancelButton()) {
                return;
            }
            setResult(0);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without storage permission the activity finishes before setting up any view or the
        // player.
        if (!AppUtils.hasPermissions(this, AppPermissions.STORAGE)) {
            Logger.warn("MediaListActivity", "onCreate storage permission is not granted: finish.");
            finish();
            return;
        }
        setContentView(ResourceIds.LayoutIds.mediaListLayout());
        findViewById(ResourceIds.ViewIds.okButton()).setOnClickListener(this);
        findViewById(ResourceIds.ViewIds.okButton()).setEnabled(false);
        findViewById(ResourceIds.ViewIds.cancelButton()).setOnClickListener(this);
        this.player = new MediaPlayer();
        ArrayList arrayList = new ArrayList();
        // media_place 0, also the default, lists internal audio, 1 lists external audio, and any
        // other value leaves the list empty.
        int intExtra = getIntent().getIntExtra("media_place", 0);
        Cursor cursor = null;
        if (intExtra != 0) {
            if (intExtra == 1) {
                cursor = queryExternalAudio();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        MediaItem item = new MediaItem();
                        item.id = cursor.getLong(cursor.getColumnIndex("_id"));
                        item.title = cursor.getString(cursor.getColumnIndex("title"));
                        item.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                        // Each item's uri is the collection uri with its _id appended, which is
                        // what setDataSource and the result intent use.
                        item.uri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
                        arrayList.add(item);
                    } while (cursor.moveToNext());
                }
            }
        } else {
            cursor = queryInternalAudio();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    MediaItem item2 = new MediaItem();
                    item2.id = cursor.getLong(cursor.getColumnIndex("_id"));
                    item2.title = cursor.getString(cursor.getColumnIndex("title"));
                    item2.mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                    item2.uri = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, String.valueOf(item2.id));
                    arrayList.add(item2);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        this.adapter = new MediaAdapter(this, ResourceIds.LayoutIds.mediaListItemLayout(), arrayList);
        ListView listView = (ListView) findViewById(ResourceIds.ViewIds.mediaList());
        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(this);
        listView.setFastScrollEnabled(true);
    }

    @Override
    protected void onDestroy() {
        // player is null when onCreate finished early for missing permission; otherwise a playing
        // preview is stopped before the player is released.
        MediaPlayer mediaPlayer = this.player;
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                this.player.stop();
            }
            this.player.release();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // Selection and preview are independent: OK stays enabled and the row stays selected even
        // when playback fails.
        this.selectedPosition = i;
        findViewById(ResourceIds.ViewIds.okButton()).setEnabled(true);
        MediaItem item = this.items.get(Integer.valueOf(i));
        try {
            // setDataSource needs the player back in its idle state. A playing preview is stopped,
            // and the player is reset before the next one is loaded, also after a failed preview.
            if (this.player.isPlaying()) {
                this.player.stop();
            }
            this.player.reset();
            this.player.setDataSource(getApplicationContext(), item.uri);
            this.player.setLooping(true);
            configurePlayerAudio();
            this.player.prepare();
            this.player.start();
        } catch (Exception e) {
            Logger.error("MediaListActivity", "Media play failed.", e);
        }
        // Rebinding all visible rows moves the highlight to the new selection.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        // A preview does not go on playing once the activity is paused; onItemClick resets the
        // player again before the next preview.
        if (this.player.isPlaying()) {
            this.player.stop();
            this.player.reset();
        }
        super.onPause();
    }

    private class MediaAdapter extends TemplateAdapter {
        public MediaAdapter(Context context, int i, List<?> list) {
            super(context, i, list);
        }

        @Override
        public void bindView(int i, View view, Context context, Object obj) {
            TextView textView = (TextView) view.findViewById(ResourceIds.ViewIds.mediaTitle());
            TextView textView2 = (TextView) view.findViewById(ResourceIds.ViewIds.mediaMimeType());
            // The first bind of a position stores the adapter's item in items, and later binds
            // reuse that stored item.
            MediaItem item = (MediaItem) MediaListActivity.this.items.get(Integer.valueOf(i));
            if (item == null) {
                item = (MediaItem) obj;
                MediaListActivity.this.items.put(Integer.valueOf(i), item);
            }
            textView.setText(item.title);
            textView2.setText(item.mimeType);
            if (item.disabled) {
                view.setEnabled(false);
                view.findViewById(ResourceIds.ViewIds.mediaItemBackground()).setBackgroundColor(-3355444);
            } else {
                view.setEnabled(true);
                view.findViewById(ResourceIds.ViewIds.mediaItemBackground()).setBackgroundColor(0);
            }
            if (i == MediaListActivity.this.selectedPosition) {
                view.findViewById(ResourceIds.ViewIds.mediaItemBackground()).setBackgroundColor(-16711681);
            } else {
                view.findViewById(ResourceIds.ViewIds.mediaItemBackground()).setBackgroundColor(0);
            }
        }
    }

    /**
     * Holds one row's data; the defaults of -1, empty strings and a null uri stand until onCreate
     * fills them from the cursor.
     */
    private class MediaItem {

        long id = -1;

        String title = "";

        String mimeType = "";

        Uri uri = null;

        boolean disabled = false;

        // When set, no title is returned with the selected media.
        boolean omitTitle = false;

        public MediaItem() {
        }
    }
}
