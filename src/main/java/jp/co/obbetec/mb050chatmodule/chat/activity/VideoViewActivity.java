/*
 * Previews one video file named in the launch extras. It shows the first frame, lets the user
 * toggle play and pause, and offers cancel and select. Select releases the player and opens
 * ConfirmVideoViewActivity with request 400. A confirmed result returns the video URI and, if the
 * confirm page asked for it, the REQ_TRIMMING flag. Playback errors show a dialog that closes the
 * screen.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import chat.module.lib.core.ChatDrawables;
import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;

/**
 * Activity for video preview 
 * 
 *
 */
public class VideoViewActivity extends Activity
{
	VideoView videoView;
	ImageView playPauseButton;
	TextView cancelButton;
	TextView selectButton;
	String videoFilePath;
	Uri videoUri;
	boolean playing;
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ChatLayouts.activity_video_view);
		context = this;
		Intent intent = getIntent();
		if (intent != null)
		{
			videoFilePath = intent.getStringExtra("VIDEO_FILE_PATH");
			videoUri = Uri.parse(intent.getStringExtra("VIDEO_URI"));
			// A missing or empty path closes the screen before any view is wired.
			if (!TextUtils.isEmpty(videoFilePath))
			{
				initViews();
			}
			else
			{
				finish();
			}

		}
		else
		{
			finish();
		}
	}

	//set buttons events and handlers for video
	private void initViews()
	{
		videoView = (VideoView) findViewById(ChatIds.previewVideoView);
		playPauseButton = (ImageView) findViewById(ChatIds.play_pause_button);
		cancelButton = (TextView) findViewById(ChatIds.cancel_button);
		selectButton = (TextView) findViewById(ChatIds.select_button);
		// The extra is a plain filesystem path, so the file scheme is prepended.
		videoView.setVideoPath("file://" + videoFilePath);
		videoView.setOnPreparedListener(null);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{

			@Override
			public void onPrepared(MediaPlayer mp)
			{
				if (videoView != null)
				{
					// Starting and then pausing after 100 ms renders the first frame instead of a
					// blank view, while playing stays false.
					videoView.seekTo(0);
					videoView.start();
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							videoView.pause();
						}
					}, 100);
				}
			}
		});

		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{

				new AlertDialog.Builder(context, ChatStyles.chat_alert_dialog)
						.setTitle("")
						.setMessage(ChatStrings.can_not_play_video)
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								finish();
							}
						}).create().show();
				// Returning true marks the error as handled, leaving the dialog as the only
				// response.
				return true;
			}
		});

		playing = false;

		playPauseButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				togglePlayPause();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		selectButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Releases the player before leaving and nulls the field so the prepared callback
				// skips a released view.
				if (videoView != null)
				{
					videoView.stopPlayback();
					videoView.suspend();
					videoView = null;
				}
				Intent intent = new Intent(context, ConfirmVideoViewActivity.class);
				intent.putExtra("VIDEO_FILE_PATH", videoFilePath);
				intent.putExtra("VIDEO_URI", videoUri.toString());
				intent.putExtra("FROM_PREVIEW_SCREEN", 1);
				startActivityForResult(intent, 400);
			}
		});
	}

	/**
	 * toggle pause play buttons
	 */
	private void togglePlayPause()
	{
		// playing tracks the button state; after the first-frame pause isPlaying is false, so the
		// first tap calls start.
		if (playing)
		{
			videoView.pause();
		}
		else
		{
			if (!videoView.isPlaying())
			{
				videoView.start();
			}
			else
			{
				videoView.resume();
			}

		}
		playing = !playing;
		playPauseButton.setImageResource(playing ? ChatDrawables.icon_btn_pause : ChatDrawables.icon_btn_play);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if ((resultCode == Activity.RESULT_OK) && (requestCode == 400))
		{
			Intent intent = new Intent();
			intent.putExtra("VIDEO_URI", videoUri.toString());
			// REQ_TRIMMING is forwarded only when the confirm page set it to 1.
			if (data.getIntExtra("REQ_TRIMMING", 0) == 1)
				intent.putExtra("REQ_TRIMMING",1);
			setResult(RESULT_OK, intent);
			finish();
		}
		else if (requestCode == 400)
		{
			// Any non-OK result from the confirm page also closes this preview.
			finish();
		}
	}
}
