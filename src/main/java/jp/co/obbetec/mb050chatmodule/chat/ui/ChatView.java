package jp.co.obbetec.mb050chatmodule.chat.ui;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import java.io.File;

import chat.module.lib.core.ChatDrawables;
import jp.co.obbetec.mb050chatmodule.chat.data.MbUser;

/**
 * Popup that shows a picture large: a chat photo, or a member's contact photo with name and
 * number.
 */
public class ChatView extends Dialog {
    private final ImageView imageView;
    private final TextView textView;
    private final ProgressBar loadingView;

    private ChatView(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_profile_view);
        imageView = (ImageView) findViewById(R.id.chat_profile_image);
        textView = (TextView) findViewById(R.id.chat_profile_text);
        loadingView = (ProgressBar) findViewById(R.id.chat_profile_loading);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public static ChatView getInstance(Activity activity) {
        return new ChatView(activity);
    }

    private void showBitmap(Bitmap bitmap) {
        loadingView.setVisibility(View.GONE);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(ChatDrawables.anl_no_avatar);
        }
    }

    /**
     * Shows the member with this number: contact photo, name and number.
     */
    public void setUserData(String number) {
        MbUser user = new MbUser(number);
        user.loadAvatar();
        showBitmap(user.getAvatar());
        String name = user.getName();
        textView.setText(name == null || name.length() == 0 ? number : name + "\n" + number);
    }

    /**
     * Shows the picture file at full size.
     */
    public void setImagePath(String path) {
        textView.setText("");
        showBitmap(new File(path).isFile() ? BitmapFactory.decodeFile(path) : null);
    }

    /**
     * Shows a small copy of the picture file; anything that is no file is shown as a member's
     * number.
     */
    public void setThumbnailPath(String path) {
        if (!new File(path).isFile()) {
            setUserData(path);
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 4;
        textView.setText("");
        showBitmap(BitmapFactory.decodeFile(path, options));
    }

    /**
     * Shows the wait indicator until a picture is set.
     */
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }
}
