package chat.module.lib.core.ui.fragment;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.garrebex.voip.android.com050plus.R;

import jp.co.obbetec.mb050chatmodule.chat.data.NTVideo;

/**
 * One video of the video pager: it plays while its page is shown, and can be checked (one at a
 * time) and chosen.
 */
public class VideoPreviewFragment extends Fragment {
    public interface VideoPreviewListener {
        void openVideoConfirm();

        void onVideoSelected(boolean isSelected, int position);

        void finishWithSelection();

        void onVideoError(int fragmentPosition);
    }

    private VideoPreviewListener listener;
    private VideoView videoView;
    private CheckBox check;
    private View selectButton;
    private int position;
    private int selectedPosition;

    public static VideoPreviewFragment newInstance(NTVideo video, int position, int selectedPosition) {
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable("video", video);
        args.putInt("position", position);
        fragment.setArguments(args);
        fragment.selectedPosition = selectedPosition;
        return fragment;
    }

    public void setListener(VideoPreviewListener listener) {
        this.listener = listener;
    }

    /**
     * The page checked now, or -1.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        updateSelection();
    }

    private void updateSelection() {
        if (check != null) {
            check.setChecked(selectedPosition == position);
            selectButton.setEnabled(selectedPosition >= 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_video_page, container, false);
        NTVideo video = getArguments().getParcelable("video");
        position = getArguments().getInt("position");
        videoView = (VideoView) view.findViewById(R.id.chat_video_page_video);
        videoView.setVideoPath(video.getPath());
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (listener != null) {
                    listener.onVideoError(position);
                }
                return true;
            }
        });
        check = (CheckBox) view.findViewById(R.id.chat_video_page_check);
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onVideoSelected(check.isChecked(), position);
                }
            }
        });
        selectButton = view.findViewById(R.id.chat_video_page_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && selectedPosition >= 0) {
                    listener.openVideoConfirm();
                }
            }
        });
        view.findViewById(R.id.chat_video_page_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.finishWithSelection();
                }
            }
        });
        updateSelection();
        return view;
    }

    public void onPageShown() {
        if (videoView != null) {
            videoView.start();
        }
    }

    public void onPageHidden() {
        if (videoView != null) {
            videoView.pause();
        }
    }
}
