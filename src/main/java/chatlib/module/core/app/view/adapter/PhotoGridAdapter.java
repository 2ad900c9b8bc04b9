package chatlib.module.core.app.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garrebex.voip.android.com050plus.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

import java.util.ArrayList;

import chatmodule.sdk.base.core.util.ui.ChatUiUtils;
import jp.co.obbetec.mb050chatmodule.chat.data.NTPhoto;

/**
 * The device's photos in a grid of three columns, each with a check box.
 */
public class PhotoGridAdapter extends BaseAdapter {
    public interface OnPhotoItemListener {
        void onItemClick(int position);

        /**
         * @param rowTag         the tag of the checked cell
         * @param imagesPosition index of the photo in the list
         */
        void onItemCheckChanged(boolean isChecked, String rowTag, int imagesPosition);
    }

    private static final int COLUMNS = 3;

    private final Activity activity;
    private final int layoutId;
    private final ArrayList<NTPhoto> photos;
    private final int cellSize;
    private final OnPhotoItemListener listener;

    public PhotoGridAdapter(Activity activity, int layoutId, ArrayList<NTPhoto> photos, int screenWidth,
            OnPhotoItemListener listener) {
        this.activity = activity;
        this.layoutId = layoutId;
        this.photos = photos;
        this.cellSize = screenWidth / COLUMNS;
        this.listener = listener;
        ChatUiUtils.ensureImageLoader(activity);
    }

    public int getSelectedCount() {
        int count = 0;
        for (NTPhoto photo : photos) {
            if (photo.getSelected()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public NTPhoto getItem(int position) {
        return photos.get(position);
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
        ImageLoader.getInstance().displayImage("file://" + photos.get(position).getPath(), new ImageViewAware(image));
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(position);
            }
        });
        final CheckBox check = (CheckBox) cell.findViewById(R.id.photolist_item_check);
        check.setOnCheckedChangeListener(null);
        check.setChecked(photos.get(position).getSelected());
        check.setTag(String.valueOf(position));
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemCheckChanged(check.isChecked(), (String) check.getTag(), position);
            }
        });
        return cell;
    }
}
