/*
 * Shows a local video file for confirmation and returns a result to the activity that started it.
 * onCreate reads the path, URI, title and a from-preview flag from the launching intent, and
 * finishes at once when the path is empty; otherwise setUpViews wires the player and four buttons.
 * Send either returns the file unchanged or, when it is over the size limit, hands it to a
 * VideoProcessor whose onCompleted returns the processed path. Trim opens VideoEditingActivity
 * with request code 100, and onActivityResult passes the path it returns back up. A registered
 * broadcast closes the screen from outside.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import chat.module.lib.core.ChatDrawables;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chatmodule.sdk.base.core.util.ui.VideoProcessor;

import jp.co.obbetec.mb050chatmodule.chat.utils.CustomApplication;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

public class ConfirmVideoViewActivity extends Activity implements VideoProcessor.Listener {

    private static final String TAG = ConfirmVideoViewActivity.class.getSimpleName();
    /**
     * Finishes this activity when the chat detail restart broadcast arrives; it is created and
     * registered in onCreate, and unregistered and cleared in onDestroy.
     */
    private BroadcastReceiver restartReceiver;

    private Context context;

    VideoView videoView;
    ImageView playPauseButton;
    TextView cancelButton;
    TextView sendButton;
    TextView trimmingButton;

    String videoTitle;
    String videoFilePath;
    Uri videoUri;
    /**
     * True only when the launching intent carried FROM_PREVIEW_SCREEN equal to 1; onCompleted uses
     * it to decide whether the processed path is also sent as a local broadcast.
     */
    boolean fromPreviewScreen;
    /**
     * Flipped by togglePlayback on every call; while it is true the next toggle pauses, and the
     * button shows the pause icon.
     */
    boolean paused;

    /**
     * Set on the trim tap so repeated taps launch the editor only once; every onResume clears it,
     * including the one after the editor returns.
     */
    boolean trimming = false;

    /**
     * Kept so onPause can cancel a conversion that is still running and drop the reference.
     */
    private VideoProcessor videoProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ChatLayouts.activity_confirm_video_view);
        context = this;

        if (restartReceiver == null) {
            restartReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            IntentFilter restartFilter = new IntentFilter("jp.co.obbetec.mb050chatmodule.ChatDetailActivity.RESTART");
            registerReceiver(restartReceiver, restartFilter);
        }

        Intent intent = getIntent();
        if (intent != null) {
            videoTitle = intent.getStringExtra("VIDEO_TITLE");
            videoFilePath = intent.getStringExtra("VIDEO_FILE_PATH");
            videoUri = Uri.parse(intent.getStringExtra("VIDEO_URI"));
            // A missing extra or any value other than 1 gives false: 1 gives true, 0 or 2 give
            // false.
            fromPreviewScreen = (intent.getIntExtra("FROM_PREVIEW_SCREEN", 0) == 1);

            // Without a file path there is nothing to play or return, so control falls through to
            // finish() with no result set.
            if (!TextUtils.isEmpty(videoFilePath)) {
                setUpViews();
                return;
            }
        }

        finish();
    }

    private void setUpViews() {
        videoView = (VideoView) findViewById(ChatIds.previewVideoView);
        playPauseButton = (ImageView) findViewById(ChatIds.play_pause_button);
        cancelButton = (TextView) findViewById(ChatIds.cancel_button);
        sendButton = (TextView) findViewById(ChatIds.send_button);
        trimmingButton = (TextView) findViewById(ChatIds.trimming_button);

        if (videoTitle != null) {
            setTitle(videoTitle);
        }

        Log.e("PATH(1)", "path:" + videoFilePath);
        // The plain filesystem path is turned into a file URI for the player.
        videoView.setVideoPath("file://" + videoFilePath);

        videoView.setOnPreparedListener(null);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Starting and then pausing 100 ms later leaves the player stopped near the
                // beginning with a frame on screen; the paused flag is not touched, so the first
                // play tap still takes the start branch.
                videoView.seekTo(0);
                videoView.start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        videoView.pause();
                    }
                }, 100);

            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e("onError(2)", "what:" + what + " ;extra: " + extra);

                android.app.AlertDialog dialog = new AlertDialog.Builder(context, ChatStyles.chat_alert_dialog)
                        .setTitle("")
                        .setMessage(ChatStrings.can_not_play_video)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create();
                dialog.show();

                // Returning true marks the error as handled, so the player does not also call its
                // completion listener; the dialog's OK button closes the screen.
                return true;
            }
        });

        // Starts false so the first play/pause tap takes the start-or-resume branch.
        paused = false;

        playPauseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Playback is stopped and suspended before closing; no result is set, so the
                // caller receives RESULT_CANCELED.
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.suspend();
                }
                finish();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Durations are in milliseconds: a 30,500 ms clip goes on to be sent, while a
                // 31,200 ms clip shows the over-30-seconds alert and leaves the screen open,
                // because its OK button only closes the dialog.
                long duration = videoView != null ? videoView.getDuration() : Utilities.getVideoDuration(context, videoFilePath);
                if(duration > 31000L) {
                    AlertDialog dialog = new AlertDialog.Builder(context, ChatStyles.chat_alert_dialog)
                            .setTitle("")
                            .setMessage(ChatStrings.send_video_over_30s_alert)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).create();
                    dialog.show();

                } else {
                    CustomApplication.notifyScreenAction(TAG);

                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView.suspend();
                    }

                    // A file over the size limit is converted first and its result arrives through
                    // onCompleted; a file within the limit is returned at once with both its URI
                    // and its path.
                    if (!Utilities.isWithinSizeLimit(Utilities.getFileSize(videoFilePath))) {
                        processVideo(videoFilePath);
                    } else {
                        Intent data = new Intent();
                        data.putExtra("VIDEO_URI", videoUri.toString());
                        data.putExtra("VIDEO_FILE_PATH", videoFilePath);
                        setResult(Activity.RESULT_OK, data);
                        finish();
                    }
                }
            }
        });

        // Editor start
        trimmingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!trimming) {
                    trimming = true;

                    // Setting paused to true makes togglePlayback take its pause branch and flip
                    // the flag back to false, so the button shows the play icon when the user
                    // returns.
                    if (videoView != null) {
                        paused = true;
                        togglePlayback();
                        videoView.stopPlayback();
                    }

                    Intent intent = new Intent(context, VideoEditingActivity.class);
                    intent.putExtra("VideoSource", 1);
                    intent.putExtra("VideoFilePath", videoFilePath);
                    // Request code 100 is the one onActivityResult matches to forward the edited
                    // file's path.
                    startActivityForResult(intent, 100);
                }
            }
        });
    }

    private void processVideo(String filePath) {
        try {
            videoProcessor = new VideoProcessor(this);
            videoProcessor.process(filePath, this);
        } catch (Throwable thr) {
            // No op
        }
    }

    /**
     * Uses the paused flag, not the player state, to pick the action: true pauses, false starts
     * when nothing is playing and otherwise calls resume. Example: a first tap starts playback,
     * sets the flag to true and shows the pause icon; a second tap pauses, sets it to false and
     * shows the play icon.
     */
    private void togglePlayback() {
        if (paused) {
            videoView.pause();
        } else {
            if (!videoView.isPlaying()) {
                videoView.start();
            } else {
                videoView.resume();
            }
        }

        paused = !paused;
        playPauseButton.setImageResource(paused ? ChatDrawables.icon_btn_pause : ChatDrawables.icon_btn_play);
    }

    @Override
    public void onStarted() {
        // No op
    }

    @Override
    public void onFailed(String s) {
        // No op
    }

    @Override
    public void onCancelled() {
        // No op
    }

    /**
     * Called with the path of the converted file. From the preview screen the path also goes out
     * as a local SEND_VIDEO_BROADCAST; in both cases it is set as the result under
     * VIDEO_FILE_PATH, without the VIDEO_URI extra that the direct send includes, and the screen
     * closes.
     */
    @Override
    public void onCompleted(String outputPath) {
        Intent data;
        if (fromPreviewScreen) {
            data = new Intent("SEND_VIDEO_BROADCAST");
            data.putExtra("VIDEO_FILE_PATH", outputPath);
            LocalBroadcastManager.getInstance(context).sendBroadcast(data);
        } else {
            data = new Intent();
            data.putExtra("VIDEO_FILE_PATH", outputPath);
        }

        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the editor (request 100) ends this screen; a cancelled
        // edit leaves it open, and onResume clears the trimming flag so Trim works again.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 100:
                    Intent intent = new Intent();
                    intent.putExtra("VIDEO_FILE_PATH", data.getStringExtra("VIDEO_FILE_PATH"));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {

        // Same teardown as Cancel; finishing without a result reports RESULT_CANCELED.
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.suspend();
        }

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Leaving the screen, even briefly, cancels a running conversion and forgets it, so a
        // later tap on Send creates a new processor and starts again.
        if (videoProcessor != null) {
            videoProcessor.cancel();
            videoProcessor = null;
        }
    }

    @Override
    protected void onDestroy() {
        if (restartReceiver != null) {
            unregisterReceiver(restartReceiver);
            restartReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trimming = false;

        // disable sending for videos over 30s
        boolean more30s = Utilities.getVideoDuration(context, videoFilePath) >= 31000L;
        // Runs on every resume, including after returning from the editor, so the button follows
        // the current file's length: 31,000 ms or more disables it and greys it out, anything
        // shorter enables it in white.
        if (more30s) {
            sendButton.setEnabled(false);
            sendButton.setTextColor(Color.DKGRAY);
        } else {
            sendButton.setEnabled(true);
            sendButton.setTextColor(Color.WHITE);
        }

    }
}
