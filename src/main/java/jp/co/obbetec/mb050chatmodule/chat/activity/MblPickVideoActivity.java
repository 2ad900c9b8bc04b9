/*
 * Shows the device's videos in a grid and lets the user mark at most one of them, then hands the
 * chosen file back to the caller. Tapping a tile opens VideoSliderActivity under request 100, and
 * the select button opens ConfirmVideoViewActivity under request 200 for the marked video. An OK
 * result from either child is forwarded to this activity's caller and this screen finishes. The
 * selected flag on each NTVideo in the shared videos list is read by the adapter, the select
 * button state and the saved-state index. initData must run before initViews because the adapter
 * and the button state are both built from that list.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import tracker.ActivityTracker;
import chatlib.module.core.app.view.adapter.VideoGridAdapter;

import java.util.ArrayList;

import jp.co.obbetec.mb050chatmodule.chat.data.NTVideo;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

public class MblPickVideoActivity extends MblDataInputActivity  implements VideoGridAdapter.OnVideoItemListener{
    /**
     * Blocks a second child launch from repeated taps. It is set when a child activity is started
     * and cleared in onResume when this screen comes back to the foreground.
     */
    boolean launching = false;
    private TextView selectButtonText;
    private ArrayList<NTVideo> videos;
    private VideoGridAdapter adapter;
    private View cancelButton;
    private View selectButton;
    private Context context;

    /**
     * Registered in onCreate for two local broadcast actions and unregistered in onDestroy;
     * onReceive only writes a log line.
     */
    private BroadcastReceiver videoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("onReceive", "sendVideoMessageReceiver");

        }
    };

    static {
        ActivityTracker.register(MblPickVideoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ChatLayouts.mbl_video_picker_layout);
        initData(savedInstanceState);
        initViews();
        // The same receiver object is registered under both actions, so the single
        // unregisterReceiver call in onDestroy removes both registrations.
        final IntentFilter videoIntentFilter = new IntentFilter("SEND_VIDEO_BROADCAST");
        final IntentFilter trimmedVideoIntentFilter = new IntentFilter("TRIMMED_VIDEO_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(
                videoReceiver,
                videoIntentFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(
                videoReceiver,
                trimmedVideoIntentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        launching = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(videoReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Stores the index of the marked video. If none is marked, the key is absent and initData
        // falls back to -1. If several were marked, the last index wins.
        for (int i=0; i < videos.size(); i++) {
            if (videos.get(i).getSelected()) {
                outState.putInt("selectedPosition", i);
            }
        }
        super.onSaveInstanceState(outState);
    }

    public int getScreenWidth(final Activity activity) {
        int screenWidth = 0;
        // Above API level 13 the width comes from Display.getSize. Otherwise it is read with the
        // older getWidth call, and the getHeight result is not used.
        if (Build.VERSION.SDK_INT > 13) {
            Display display = activity.getWindowManager().getDefaultDisplay();

            @SuppressLint("NewApi") Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            screenWidth = display.getWidth();  // deprecated
            display.getHeight();
        }
        return screenWidth;
    }

    /**
     * Loads the video list fresh from the device. After a restore, it marks only the entry at the
     * saved index and clears all others, so a saved -1 leaves nothing selected. The index is
     * applied to the newly loaded list, so it names the same video only if the device list comes
     * back in the same order.
     */
    public void initData(Bundle savedInstanceState) {
        context = this;
        videos = Utilities.getVideos(this);  //デバイスからVideoを抽出
        if (savedInstanceState != null) {
            int position = savedInstanceState.getInt("selectedPosition", -1);
            for (int i=0; i < videos.size(); i++) {
                videos.get(i).setSelected(i == position);
            }
        }
    }

    /**
     * The adapter is built over videos together with the screen width, so videos must already be
     * loaded by initData.
     */
    public void initViews() {
        GridView gridView = (GridView) findViewById(ChatIds.image_gridview);

        adapter = new VideoGridAdapter(this, ChatLayouts.photolist_item, videos, getScreenWidth(this), this);
        gridView.setAdapter(adapter);

        cancelButton = findViewById(ChatIds.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });

        selectButton = findViewById(ChatIds.select_button);
        selectButtonText = findViewById(ChatIds.select_button_text);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Launches the confirm screen with request code 200 for each marked video. Because
                // onVideoCheckChanged keeps at most one marked, this normally starts one activity.
                // When nothing is marked, updateSelectButton keeps the button disabled.
                if (!launching) {
                    launching = true;
                    for (int i = 0; i < videos.size(); i++) {
                        if (videos.get(i).getSelected()) {
                            //遷移
                            final String path = videos.get(i).getPath();
                            final Uri uri = Utilities.fileToUri(path);
                            final Intent intent = new Intent(context, ConfirmVideoViewActivity.class);
                            intent.putExtra("VIDEO_FILE_PATH", path);
                            intent.putExtra("VIDEO_URI", uri.toString());
                            startActivityForResult(intent, 200);
                        }
                    }
                }
            }
        });
        updateSelectButton();
    }

    /**
     * Starts from disabled and dark gray and switches to enabled and white if any video is marked.
     * It is called after every selection change so the button always matches the list.
     */
    private void updateSelectButton() {
        selectButton.setEnabled(false);
        selectButtonText.setTextColor(Color.DKGRAY);
        for (int i=0; i < videos.size(); i++) {
            if (videos.get(i).getSelected()) {
                selectButton.setEnabled(true);
                selectButtonText.setTextColor(Color.WHITE);
            }
        }


    }

    @Override
    public void onVideoCheckChanged(int position, boolean checked) {
        // Checking a tile marks it and clears every other entry; unchecking clears them all. For
        // example, with videos 0 to 3 and video 2 marked, checking 1 leaves only 1 marked.
        // notifyDataSetChanged then redraws every tile's check state.
        if (checked) {
            for (int i=0; i < videos.size(); i++) {
                videos.get(i).setSelected(i == position);
            }
        } else {
            for (int i=0; i < videos.size(); i++) {
                videos.get(i).setSelected(false);
            }
        }

        adapter.notifyDataSetChanged();
        updateSelectButton();
    }

    @Override
    public void onVideoClick(int position) {
        // Opens the slider at the tapped video under request 100. The intent also carries the path
        // of the currently marked video, if there is one.
        if (!launching) {
            launching = true;
            final Uri uri = Utilities.fileToUri(videos.get(position).getPath());
            final Intent intent = new Intent(context, VideoSliderActivity.class);
            intent.putExtra("VIDEO_FILE_PATH", videos.get(position).getPath());
            intent.putExtra("VIDEO_URI", uri.toString());
            for (int i = 0; i < videos.size(); i++) {
                if (videos.get(i).getSelected()) {
                    intent.putExtra("VIDE0_SELECTED_PATH", videos.get(i).getPath());
                }
            }
            startActivityForResult(intent, 100);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On OK from the slider (100), only the file path is returned to the caller. On OK from
        // the confirm screen (200), the URI and path are returned, and REQ_TRIMMING is added only
        // when the child set it to 1. In both cases this screen finishes afterwards.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 100) {
                final Intent intent = new Intent();
                final String path = data.getStringExtra("VIDEO_FILE_PATH");
                intent.putExtra("VIDEO_FILE_PATH", path);
                setResult(RESULT_OK, intent);
                finish();
            } else if (requestCode == 200) {
                // If the confirm screen returned no data intent, the exception is caught, no
                // result is set and this screen stays open.
                try {
                    final String uriStr = data.getStringExtra("VIDEO_URI");
                    final String path = data.getStringExtra("VIDEO_FILE_PATH");
                    final Intent intent = new Intent();
                    intent.putExtra("VIDEO_URI", uriStr);
                    intent.putExtra("VIDEO_FILE_PATH", path);

                    int reqFlag = data.getIntExtra("REQ_TRIMMING", 0);
                    if (reqFlag == 1) {
                        intent.putExtra("REQ_TRIMMING", 1);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancel from the slider restores the selection from the child's selectedPosition
            // extra: -1 clears everything, and any other index marks just that video. A cancel
            // from the confirm screen leaves the selection unchanged.
            if (requestCode == 100) {
                try {
                    final int pos = data.getIntExtra("selectedPosition", -1);
                    for (int i=0; i < videos.size(); i++) {
                        videos.get(i).setSelected(false);
                        if (pos >= 0) {
                            if (i == pos) {
                                videos.get(i).setSelected(true);
                            }
                        }
                    }
                    // Redraws the grid and the button state after the list flags were rewritten;
                    // if data was null, the catch leaves the previous selection in place.
                    adapter.notifyDataSetChanged();
                    updateSelectButton();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
