package chatlib.module.core.app.view.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garrebex.voip.android.com050plus.R;

import java.util.ArrayList;

import chat.module.lib.core.ChatDrawables;
import jp.co.obbetec.mb050chatmodule.chat.data.NTVideo;

/**
 * The device's videos in a grid of three columns, each with a check box.
 */
public class VideoGridAdapter extends BaseAdapter {
    public interface OnVideoItemListener {
        void onVideoCheckChanged(int position, boolean checked);

        void onVideoClick(int position);
    }

    private static final int COLUMNS = 3;

    private final Activity activity;
    private final int layoutId;
    private final ArrayList<NTVideo> videos;
    private final int cellSize;
    private final OnVideoItemListener listener;

    public VideoGridAdapter(Activity activity, int layoutId, ArrayList<NTVideo> videos, int screenWidth,
            OnVideoItemListener listener) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.videos = videos;
        this.cellSize = screenWidth / COLUMNS;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public NTVideo getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View cell = convertView != null ? convertView : LayoutInflater.from(activity).inflate(layoutId, parent, false);
        cell.setMinimumHeight(cellSize);
        ImageView image = (ImageView) cell.findViewById(R.id.photolist_item_image);
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videos.get(position).getPath(),
                MediaStore.Video.Thumbnails.MINI_KIND);
        if (thumbnail != null) {
            image.setImageBitmap(thumbnail);
        } else {
            image.setImageResource(ChatDrawables.icon_btn_play);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoClick(position);
            }
        });
        final CheckBox check = (CheckBox) cell.findViewById(R.id.photolist_item_check);
        check.setChecked(videos.get(position).getSelected());
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onVideoCheckChanged(position, check.isChecked());
            }
        });
        return cell;
    }
}
