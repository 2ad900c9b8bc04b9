/*
 * Lets the user choose a sub-range of a recorded video file, preview it, and export only that
 * range. onCreate runs readIntentState, which reads the path, duration and saved selection, before
 * initViews, which wires the controls and loads the video. The play/pause button, export button
 * and range bar are driven by three PlaybackState objects applied through setState, and each state
 * rebinds the play/pause listener. Export checks the length, stops playback and hands the range to
 * VideoTrimmer. onTrimComplete then either returns the file as the result or sends an oversized
 * file through VideoConverter, and onExportComplete returns the converted path. This activity is
 * the listener for both.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import chat.module.lib.core.ChatDrawables;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chat.core.lib.base.media.video.VideoConverter;
import chat.core.lib.base.media.video.VideoTrimmer;

import java.io.File;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;
import jp.co.obbetec.mb050chatmodule.videotrimming.core.widget.RangeSeekBar;

/**
 * Activity for video editing
 */
public class VideoEditingActivity extends Activity implements VideoConverter.Listener {
    /**
     * Static, so every instance shares it. Set when an export starts; in this file the
     * direct-result branch of onTrimComplete and a failed conversion clear it.
     */
    public static boolean exporting = false;

    private VideoView videoView;
    private TextView startTimeView;
    private TextView endTimeView;
    private View playPauseButton;
    private View exportButton;
    private RangeSeekBar rangeSeekBar;

    /**
     * A new trimmer is created for each export; onDestroy releases it and onPause pauses it.
     */
    private VideoTrimmer videoTrimmer;
    private String videoFilePath;
    /**
     * True after the automatic pause at the end of the range, so the next play seeks back to
     * startVideoTime instead of continuing.
     */
    private boolean seekedToStart;

    /**
     * Start and end percentages of the video selection in the input video.
     */
    private long startPtus = 0;
    private long endPtus = 100;
    /**
     * Millisecond positions derived from the percentages in onRangeChanged; endVideoTime starts as
     * the full duration in readIntentState.
     */
    private int startVideoTime = 0;
    private int endVideoTime = 0;
    /**
     * Position reached by the brief play-then-pause in onPrepared; trimVideo uses it as the lower
     * bound of the start on platforms before Lollipop.
     */
    private int resumePosition = 0;

    /**
     * Read from the file in readIntentState; the labels and the export length check treat it as
     * milliseconds.
     */
    private long videoDuration;

    private BroadcastReceiver restartReceiver;

    /**
     * Set from the "call_from_record" extra; only when true does cancel delete the video file.
     */
    private boolean calledFromRecord = false;
    /**
     * Cleared once export starts and not set back in this class, so back stays ignored until the
     * activity finishes.
     */
    private boolean backAllowed = true;

    /**
     * playbackHandler is created in readIntentState on the calling thread, while mainHandler is
     * tied explicitly to the main looper.
     */
    private Handler playbackHandler;
    private Handler mainHandler;

    /**
     * Shared by the play and pause listeners, so a tap within 1000 ms of the last accepted tap on
     * either is ignored.
     */
    private long lastClickTime = 0;

    /**
     * Format for time duration of the selected video.
     */
    private NumberFormat timeFormat = new NumberFormat() {
        public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
            return format((long) value, buffer, field);
        }

        // For example, 95,500 gives 0 hours, then 1 minute, a remainder of 35,500 and 35 seconds,
        // so "01:35"; hours are computed but not printed, and fractional seconds are truncated.
        public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
            long vdHmin = value / 3600 / 1000;
            long vdRemHmin = value - vdHmin * 3600 * 1000;
            long vdMin = vdRemHmin / 60 / 1000;
            long vdRemMin = vdRemHmin - vdMin * 60 * 1000;
            long vdSec = vdRemMin / 1000;

            buffer.append(String.format("%02d:", vdMin));
            buffer.append(String.format("%02d", vdSec));

            return buffer;
        }

        @Override
        public Number parse(String string, ParsePosition position) {
            // Parsing is not supported; this class only calls format.
            return null;
        }
    };

    /**
     * State after starting video playback.
     */
    private PlaybackState playingState = new PlaybackState() {
        @Override
        public void apply() {
            // Auto-pause is scheduled for the time left until the range end; for example, with the
            // end at 8000 and the playhead at 3000 it fires after 5000 ms.
            seekedToStart = false;

            scheduleAutoPause(endVideoTime - videoView.getCurrentPosition());

            exportButton.setEnabled(true);

            playPauseButton.setBackgroundResource(ChatDrawables.icon_btn_pause);
            playPauseButton.setEnabled(true);

            rangeSeekBar.setEnabled(true);

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((System.currentTimeMillis() - lastClickTime) < 1000L) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    setState(pausedState);
                }
            });
        }
    };

    /**
     * State after pausing video playback.
     */
    private PlaybackState pausedState = new PlaybackState() {
        @Override
        public void apply() {
            if (videoView != null)
                videoView.pause();
            // Clears every pending runnable on playbackHandler, including a scheduled auto-pause
            // and the pause queued by onPrepared.
            playbackHandler.removeCallbacksAndMessages(null);

            exportButton.setEnabled(true);

            playPauseButton.setBackgroundResource(ChatDrawables.icon_btn_play);
            playPauseButton.setEnabled(true);

            rangeSeekBar.setEnabled(true);

            playPauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if ((System.currentTimeMillis() - lastClickTime) < 1000L) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    // After an auto-pause at the range end, play restarts from the range start;
                    // otherwise it resumes where it stopped.
                    if (seekedToStart)
                        videoView.seekTo(startVideoTime);
                    videoView.start();
                    setState(playingState);
                }
            });
        }
    };

    /**
     * State when user interface is disabled.
     */
    private PlaybackState disabledState = new PlaybackState() {
        // Disables every control and removes the play/pause listener; onRangeChanged ignores bar
        // changes while this state is current.
        @Override
        public void apply() {
            if (videoView != null)
                videoView.pause();

            exportButton.setEnabled(false);

            playPauseButton.setEnabled(false);

            rangeSeekBar.setEnabled(false);

            playPauseButton.setOnClickListener(null);
        }
    };

    /**
     * Interface for playback states.
     */
    private interface PlaybackState {
        /**
         * Switches playback state.
         */
        void apply();
    }

    /**
     * Set player listeners.
     */
    private void setupPlayerListeners() {
        // Clears any earlier prepared listener before the new one is installed.
        videoView.setOnPreparedListener(null);

        /**
         * Specify the single event listener for MediaPlayer.OnPreparedListener.
         */
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                /**
                 * Prepare player for playback.
                 */
                seekedToStart = false;
                if (videoView != null) {
                    // A start of 0 becomes 1 ms before seeking, and startVideoTime keeps that
                    // value afterwards.
                    startVideoTime = (startVideoTime == 0) ? 1 : startVideoTime;
                    /**
                     * Start playback from the specified start position (i.e. start_time)
                     */
                    videoView.seekTo(startVideoTime);

                    /**
                     * Start playback immediately.
                     */
                    videoView.start();
                    /**
                     * Enqueue the pause command.
                     */
                    playbackHandler.postDelayed(new Runnable() {
                        public void run() {
                            videoView.pause();
                            resumePosition = videoView.getCurrentPosition();
                        }
                    }, 100);
                }
            }
        });

        /**
         * Handle the playback errors.
         */
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call a completion listener.
                return true;
            }
        });
    }

    /**
     * Load the video from the file.
     */
    private void loadVideo() {
        // The view is looked up again on every load, so onResumeLoad can reload it; loading always
        // ends in the paused state.
        videoView = findViewById(ChatIds.previewVideoView);
        videoView.setVideoPath(videoFilePath);
        setupPlayerListeners();
        setState(pausedState);
    }

    /**
     * startPos is used as the delay in milliseconds, and any earlier pending runnables are removed
     * before posting.
     */
    private void scheduleAutoPause(int startPos) {
        playbackHandler.removeCallbacksAndMessages(null);

        playbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                videoView.pause();
                setState(pausedState);
                seekedToStart = true;
            }
        }, startPos);
    }

    /**
     * Convert the video file at 'filePath'.
     */
    private void convertVideo(String filePath) {
        // Any Throwable while creating or starting the converter clears the export flag and closes
        // the activity without setting a result.
        try {
            final VideoConverter videoConverter = new VideoConverter(this);
            videoConverter.convert(filePath, this);
        } catch (Throwable t) {
            Log.e("VideoProcess", "conversion failed", t);
            exporting = false;
            finish();
        }
    }

    /**
     * Trim and export the selected portion of the video.
     */
    private void trimVideo() {

        /**
         * Get start and end times in ms.
         */
        int startSecUnbounded = (int) (startPtus * videoDuration / 100);
        int endSecUnbounded = (int) (endPtus * videoDuration / 100);

        // Enforce a selection of at least 500 ms
        {
            // A selection shorter than 500 is widened, first by moving the end, then the start.
            // For example, with a duration of 20,000 at 99% and 100%, the values are 19,800 and
            // 20,000; the end would move to 20,300, is clamped back to 20,000, and the start drops
            // to 19,500.
            long milliDuration = endSecUnbounded - startSecUnbounded;
            if (milliDuration < 500) {
                endSecUnbounded += (int) (500 - milliDuration);
                if (endSecUnbounded > videoDuration) {
                    endSecUnbounded = (int) videoDuration;
                }

                if ((endSecUnbounded - startSecUnbounded) < 500) {
                    startSecUnbounded -= (int) (500 - (endSecUnbounded - startSecUnbounded));
                    if (startSecUnbounded < 0) {
                        startSecUnbounded = 0;
                    }

                }
            }
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startSecUnbounded = startSecUnbounded > resumePosition ? startSecUnbounded : resumePosition;
        }

        // Both bounds are scaled by 1000 before being passed to the trimmer.
        int startSec = startSecUnbounded * 1000;
        int endSec = endSecUnbounded * 1000;

        Log.e("VideoProcess", "start:" + startSec + " ;end:" + endSec);

        videoTrimmer = new VideoTrimmer(this);
        // The trimmer reports back through this activity's listener methods, starting with
        // onTrimComplete.
        videoTrimmer.trim(videoFilePath, startSec, endSec, this);
    }

    /**
     * Called when range seek bar value is changed. The new range value is based on percentage and
     * needs to be converted to the actual time range based on the player's duration.
     *
     * @param startPercent starting value of the range scaled from 0 to 100
     * @param endPercent   ending value of the range scaled from 0 to 100
     */
    private void onRangeChanged(long startPercent, long endPercent) {
        // While playing, a bar change only pauses and returns, so that event's values are not
        // applied; while disabled, changes are ignored.
        if (currentState == playingState) {
            setState(pausedState);
            return;
        } else if (currentState == disabledState) {

            return;
        }

        // For example, a duration of 20,000 with 25% and 75% gives 5,000 and 15,000.
        startVideoTime = (int) (videoDuration * startPercent / 100);
        endVideoTime = (int) (videoDuration * endPercent / 100);

        // The player seeks when the start moved or when the playhead is already past the new end;
        // if both ends moved in one event, only startPtus is stored here.
        if (startPercent != startPtus || videoView.getCurrentPosition() >= endVideoTime) {
            startPtus = startPercent;
            videoView.seekTo(startVideoTime);
        } else if (endPercent != endPtus) {
            endPtus = endPercent;
        }

        // The end label shows the selection length, end minus start, rather than an absolute time.
        updateDurationText(startVideoTime, endVideoTime);
    }

    private PlaybackState currentState;

    /**
     * currentState is assigned before apply, so checks made during apply already see the new
     * state.
     */
    private void setState(PlaybackState newState) {
        currentState = newState;
        newState.apply();
    }

    private void updateDurationText(final long startTime, final long endTime) {
        // Posting to the main looper keeps the label update on the UI thread, whatever thread
        // calls this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                endTimeView.setText(String.format("%s", timeFormat.format(endTime - startTime)));
            }
        });
    }

    /**
     * Must run before initViews, because the handlers, duration and selection it sets are used
     * there; the restart receiver is registered once and removed in onDestroy.
     */
    public void readIntentState(Bundle bundle) {
        playbackHandler = new Handler();

        if (restartReceiver == null) {
            restartReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent arg1) {
                    finish();
                }
            };
            IntentFilter filter =
                    new IntentFilter("jp.co.obbetec.mb050chatmodule.ChatDetailActivity.RESTART");
            registerReceiver(restartReceiver, filter);
        }

        mainHandler = new Handler(Looper.getMainLooper());

        Intent intent = getIntent();
        intent.getIntExtra("VideoSource", 0);

        videoFilePath = intent.getStringExtra("VideoFilePath");
        if (getIntent().getExtras() != null) {
            calledFromRecord = getIntent().getExtras().getBoolean("call_from_record", false);
        }
        // The duration comes from Utilities.getAudioDuration, applied to the video path.
        videoDuration = Utilities.getAudioDuration(this, videoFilePath);
        endVideoTime = (int) videoDuration;

        // restore the selection from the saved state
        if (bundle != null) {
            // A saved selection overrides the full-duration end set just above.
            startPtus = bundle.getLong("mStartPtus");
            endPtus = bundle.getLong("mEndPtus");
            startVideoTime = bundle.getInt("startVideoTime");
            endVideoTime = bundle.getInt("endVideoTime");
        }
    }

    /**
     * Needs setContentView and readIntentState to have run, because it reads the duration and ends
     * by loading the video.
     */
    public void initViews() {
        startTimeView = findViewById(ChatIds.duration_start);
        endTimeView = findViewById(ChatIds.duration_end);

        playPauseButton = findViewById(ChatIds.play_pause_button);

        exportButton = findViewById(ChatIds.export_button);

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exportButton.setEnabled(false);

                // Uses the same formula as trimVideo but before the 500 widening; for example, 40%
                // of 80,000 is 32,000, which exceeds 31,000, so the alert shows and OK re-enables
                // export.
                int startSecUnbounded = (int) (startPtus * videoDuration / 100);
                int endSecUnbounded = (int) (endPtus * videoDuration / 100);
                int timeLimit = 31000;

                if ((endSecUnbounded - startSecUnbounded) > timeLimit) {
                    new AlertDialog.Builder(VideoEditingActivity.this, ChatStyles.chat_alert_dialog)
                            .setTitle("")
                            .setMessage(ChatStrings.send_video_over_30s_alert)
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    exportButton.setEnabled(true);
                                }
                            })
                            .create()
                            .show();
                } else {
                    // The export flag is set and playback is stopped before trimming, and back
                    // presses are blocked afterwards.
                    exporting = true;
                    if (videoView != null) {
                        videoView.stopPlayback();
                        videoView.suspend();
                    }

                    trimVideo();
                    backAllowed = false;
                }
            }
        });

        findViewById(ChatIds.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discardAndFinish();
            }
        });

        // The start label is fixed at 00:00; only the end label is updated later, by
        // updateDurationText.
        startTimeView.setText(String.format("%s", timeFormat.format((long) 0)));
        endTimeView.setText(String.format("%s", timeFormat.format(videoDuration)));

        rangeSeekBar = (RangeSeekBar) findViewById(ChatIds.range_seek_bar);
        // With notifications while dragging, onRangeChanged runs repeatedly during a drag, not
        // only on release.
        rangeSeekBar.setNotifyWhileDragging(true);
        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener() {
            @Override
            public void onValuesChanged(RangeSeekBar bar, Object minValue, Object maxValue) {
                onRangeChanged(bar.getSelectedMinValue().longValue(), bar.getSelectedMaxValue().longValue());
            }
        });
        // The bar's public field is set directly to the video duration.
        rangeSeekBar.imageMaxValue = videoDuration;
        loadVideo();
    }

    /**
     * Deletes the video file only when this screen was opened from recording and a path is known;
     * a failed delete is logged and the activity still finishes.
     */
    void discardAndFinish() {
        if (!calledFromRecord || videoFilePath == null) {
            finish();
            return;
        }
        //the video recorded for this editing session is deleted on Cancel
        File file = new File(videoFilePath);
        if (file.exists()) {
            if (!file.delete()) {
                Log.w("Edit video", "Can not delete recorded file");
            }
        }

        finish();
    }

    @Override
    public void onResumeLoad() {
        // Reloads the video only when called off the main thread; a call on the main thread does
        // nothing.
        boolean isUiThread = Looper.myLooper() == Looper.getMainLooper();
        if (!isUiThread) {
            VideoEditingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadVideo();
                }
            });
        }
    }

    @Override
    public void onConversionCancelled() {
        exporting = false;
        finish();
    }

    @Override
    public void onTrimComplete(String path) {
        // A trimmed file over the size limit is converted, and the result is then set in
        // onExportComplete; the export flag stays set during conversion.
        if (!Utilities.isWithinSizeLimit(Utilities.getFileSize(path))) {
            convertVideo(path);
        } else {
            // The trimmed path is returned under "VIDEO_FILE_PATH", and the export flag is cleared
            // after finish.
            Intent output = new Intent();
            output.putExtra("VIDEO_FILE_PATH", path);
            setResult(RESULT_OK, output);
            finish();
            exporting = false;
        }
    }

    /**
     * Ignore back presses while the video is being trimmed.
     */
    @Override
    public void onBackPressed() {
        // backAllowed is false from the start of export onward.
        if (!backAllowed) {
            return;
        }
        discardAndFinish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView, and readIntentState must
        // precede initViews.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ChatLayouts.activity_edit_video);
        readIntentState(savedInstanceState);
        initViews();
    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered and nulled, so a repeated call skips it; the trimmer is
        // released, and playback is stopped only if it is still running.
        if (restartReceiver != null) {
            unregisterReceiver(restartReceiver);
            restartReceiver = null;
        }

        if (videoTrimmer != null) {
            videoTrimmer.release();
        }

        if (videoView != null) {
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses trimming as well as playback; pausedState also drops all pending playback
        // runnables.
        if (videoTrimmer != null) {
            videoTrimmer.pause();
        }
        // Pause playback session.
        setState(pausedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys match those that readIntentState reads back from the saved bundle.
        outState.putLong("mStartPtus", startPtus);
        outState.putLong("mEndPtus", endPtus);
        outState.putInt("startVideoTime", startVideoTime);
        outState.putInt("endVideoTime", endVideoTime);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onExportComplete(String path) {
        // Returns the converted file under the same key as the direct trim result.
        Intent output = new Intent();
        output.putExtra("VIDEO_FILE_PATH", path);
        setResult(RESULT_OK, output);
        finish();
    }

}
