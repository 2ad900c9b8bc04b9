package chatlib.module.core.app.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.Fragment;

import com.garrebex.voip.android.com050plus.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import chatmodule.sdk.base.core.util.ui.ChatUiUtils;
import jp.co.obbetec.mb050chatmodule.chat.data.NTPhoto;
import uk.co.senab.photoview.PhotoView;

/**
 * One photo of the photo pager, zoomable, with its check box.
 */
public class PhotoPageFragment extends Fragment {
    public interface OnPhotoCheckListener {
        void onPhotoChecked(boolean checked, int position);
    }

    private OnPhotoCheckListener listener;

    public static PhotoPageFragment newInstance(NTPhoto photo, int position) {
        PhotoPageFragment fragment = new PhotoPageFragment();
        Bundle args = new Bundle();
        args.putParcelable("photo", photo);
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnPhotoCheckListener(OnPhotoCheckListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_photo_page, container, false);
        final NTPhoto photo = getArguments().getParcelable("photo");
        final int position = getArguments().getInt("position");
        ChatUiUtils.ensureImageLoader(getActivity());
        ImageLoader.getInstance().displayImage("file://" + photo.getPath(),
                (PhotoView) view.findViewById(R.id.chat_photo_page_image));
        final CheckBox check = (CheckBox) view.findViewById(R.id.chat_photo_page_check);
        check.setChecked(photo.getSelected());
        check.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPhotoChecked(check.isChecked(), position);
                }
            }
        });
        return view;
    }
}
