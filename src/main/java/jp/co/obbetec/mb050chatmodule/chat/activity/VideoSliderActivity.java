/*
 * Shows a swipeable pager of video previews built from the list returned by Utilities.getVideos
 * and lets the user select at most one of them. currentPosition holds the page on screen and
 * selectedPosition holds the selected index, or -1 for none. restoreVideoState must run before
 * setupViewPager, because the adapter reads both the list and currentPosition. Fragments report
 * changes through the listener methods, which update each NTVideo flag and refresh the pager.
 * Confirming opens ConfirmVideoViewActivity with request 400, and an OK result passes the chosen
 * path back to the caller.
 */
package jp.co.obbetec.mb050chatmodule.chat.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import chat.module.lib.core.ChatIds;
import chat.module.lib.core.ChatLayouts;
import chat.module.lib.core.ChatStrings;
import chat.module.lib.core.ChatStyles;
import chat.module.lib.core.ui.fragment.VideoPreviewFragment;

import java.util.ArrayList;

import jp.co.obbetec.mb050chatmodule.chat.data.NTVideo;
import jp.co.obbetec.mb050chatmodule.chat.utils.CustomApplication;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Activity for video selection
 * 
 *
 */
public class VideoSliderActivity extends BaseActivity implements VideoPreviewFragment.VideoPreviewListener
{

	/**
	 * Also used as the key passed to CustomApplication.closeActivity when a confirmed video is
	 * returned.
	 */
	public static final String TAG = VideoSliderActivity.class.getName();

	ViewPager viewPager;
	ArrayList<NTVideo> videos;
	/**
	 * Index of the page on screen; updated by the page listener and compared in onVideoError.
	 */
	public int currentPosition = 0;
	/**
	 * Index of the single selected video, or -1 when nothing is selected.
	 */
	public int selectedPosition = -1;
	VideoPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ChatLayouts.videoselect_slider_layout);
		// Fills videos and the positions first, because setupViewPager builds the adapter and
		// jumps to currentPosition.
		restoreVideoState(savedInstanceState);
		setupViewPager();
	}

	      @Override
       protected void onSaveInstanceState(Bundle outState)
	       {
			// Only the two indices are saved; the list itself is reloaded from Utilities in
			// restoreVideoState.
			outState.putInt("currentPosition",currentPosition);
			outState.putInt("selectedPosition",selectedPosition);
			super.onSaveInstanceState(outState);
		}


	/**
	 * restore previous states
	 * @param savedInstanceState
	 */
	public void restoreVideoState(Bundle savedInstanceState)
	{
		videos = Utilities.getVideos(VideoSliderActivity.this);
		if (savedInstanceState != null)
		{
			// Falls back to 0 and -1 when the keys are absent.
			currentPosition = savedInstanceState.getInt("currentPosition", 0);
			selectedPosition = savedInstanceState.getInt("selectedPosition", -1);
			for (int i = 0; i < videos.size(); i++)
			{
				// The list is freshly reloaded, so every flag is reset to match the saved
				// selectedPosition.
				videos.get(i).setSelected(i == selectedPosition ? true : false);
			}
		}
		else
		{
			// If the extras are missing or a lookup throws, the exception is only printed and the
			// positions keep the values set so far.
			try
			{
				String videoFilePath = getIntent().getExtras().getString("VIDEO_FILE_PATH");
				String videoSelectedPath = getIntent().getExtras().getString("VIDE0_SELECTED_PATH");
				for (int i = 0; i < videos.size(); i++)
				{
					// When several videos share a path the last match wins; with matches at 2 and
					// 5, currentPosition ends as 5.
					if (videos.get(i).getPath().equals(videoFilePath))
					{
						currentPosition = i;
					}
					if (videos.get(i).getPath().equals(videoSelectedPath))
					{
						selectedPosition = i;
						videos.get(i).setSelected(true);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	}

	/**
	 * init view pager setting
	 */
	public void setupViewPager()
	{
		viewPager = (ViewPager) findViewById(ChatIds.viewPager);
		pagerAdapter = new VideoPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// currentPosition already holds this index, so the page listener can be attached
		// afterwards.
		viewPager.setCurrentItem(currentPosition);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{

			@Override
			public void onPageSelected(int position)
			{
				// Keeps currentPosition in step with the visible page so onVideoError can tell
				// which fragment is on screen.
				currentPosition = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});
	}

	//opens the video confirm page
	@Override
	public void openVideoConfirm()
	{
		// Expects a selection to exist, since selectedPosition is used directly as the list index.
		Uri videoUri = Utilities.fileToUri(videos.get(selectedPosition).getPath());
		Intent intent = new Intent(VideoSliderActivity.this, ConfirmVideoViewActivity.class);
		intent.putExtra("VIDEO_FILE_PATH", videos.get(selectedPosition).getPath());
		intent.putExtra("VIDEO_URI", videoUri.toString());
		intent.putExtra("FROM_PREVIEW_SCREEN", 1);
		// Request code 400 is matched in onActivityResult.
		startActivityForResult(intent, 400);
	}

	//video selected from fragment
	@Override
	public void onVideoSelected(boolean isSelected, int position)
	{
		Log.e("IsSelected", isSelected + ";" + position);
		if (isSelected)
		{
			// Keeps the selection single: with video 2 selected, selecting 4 clears 2, sets
			// selectedPosition to 4 and flags 4.
			if (selectedPosition != -1)
			{
				videos.get(selectedPosition).setSelected(false);
			}
			selectedPosition = position;
			videos.get(selectedPosition).setSelected(true);
		}
		else
		{
			// Deselecting clears the given page's flag and leaves nothing selected.
			videos.get(position).setSelected(false);
			selectedPosition = -1;
		}
		// Makes the pager call getItemPosition on each live fragment, which pushes the new
		// selectedPosition into it.
		pagerAdapter.notifyDataSetChanged();
	}

	//result from the video confirm page
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves the user in the slider.
		if ((resultCode == RESULT_OK) && (requestCode == 400))
		{
			Intent intent = new Intent();
			intent.putExtra("VIDEO_FILE_PATH", data.getStringExtra("VIDEO_FILE_PATH"));
			setResult(RESULT_OK, intent);
			CustomApplication.closeActivity(TAG);
			finish();
		}
	}

	@Override
	public void onBackPressed()
	{
		finishWithSelection();
	}

	@Override
	public void finishWithSelection()
	{
		Intent intent = new Intent();
		// The caller gets RESULT_CANCELED together with the current selection index, which may be
		// -1.
		intent.putExtra("selectedPosition", selectedPosition);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Pager adapter for the video previews
	 * 
	 *
	 */
	public class VideoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * The fragment last made the primary page, used to send hidden and shown events.
		 */
		private VideoPreviewFragment fragment;

		public VideoPreviewFragment getCurrentFragment()
		{
			return fragment;
		}

		public VideoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			// Each fragment receives its own index and the selection as it stands when the
			// fragment is created.
			VideoPreviewFragment videoPreviewFragment = VideoPreviewFragment.newInstance(videos.get(position), position, selectedPosition);
			videoPreviewFragment.setListener(VideoSliderActivity.this);
			return videoPreviewFragment;
		}

		@Override
		public int getCount()
		{
			return videos.size();
		}

		@Override
		public int getItemPosition(Object object)
		{
			VideoPreviewFragment fragment = (VideoPreviewFragment) object;
			if (fragment != null)
			{
				fragment.setSelectedPosition(selectedPosition);
			}
			// The inherited result keeps existing fragments, so they are updated in place instead
			// of being rebuilt.
			return super.getItemPosition(object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			// The pager calls this repeatedly; the check fires onPageHidden and onPageShown only
			// when the primary page really changes.
			if (getCurrentFragment() != object)
			{
				if (getCurrentFragment() != null)
					getCurrentFragment().onPageHidden();
				fragment = ((VideoPreviewFragment) object);
				fragment.onPageShown();
			}
			super.setPrimaryItem(container, position, object);
		}
	}

	@Override
	public void onVideoError(int fragmentPosition)
	{
		Log.e("onVideoError", "fragmentPosition :"+fragmentPosition+";currentPosition:"+currentPosition);
		// Errors from preloaded neighbour pages are ignored; only the visible page shows the
		// dialog, and its button closes the activity.
		if (fragmentPosition == currentPosition)
		{
			new AlertDialog.Builder(this, ChatStyles.chat_alert_dialog)
					.setTitle("")
					.setMessage(ChatStrings.can_not_play_video)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							finish();
						}
					}).create().show();


		}
	}
}
