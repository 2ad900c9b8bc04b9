package sdk.chat.lib.ui.chat.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import chat.core.lib.base.settings.prefs.ChatPreferences;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatDetailActivity;
import jp.co.obbetec.mb050chatmodule.chat.activity.ImageFullScreenActivity;
import jp.co.obbetec.mb050chatmodule.chat.data.ChatMessage;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Rows of a chat room: the account's messages on the right, the others' on the left with the
 * sender's name. Links in texts open through the room; a photo opens full screen; a long press
 * offers the message's menu and a tap on an unsent message offers to send it again.
 */
public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {
    private final ChatDetailActivity activity;
    private final int layoutId;
    private final Map<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();
    private final Map<String, String> names = new HashMap<String, String>();
    private String myUserId;
    private boolean active = true;

    public ChatMessageAdapter(ChatDetailActivity activity, int layoutId, List<ChatMessage> messages) {
        super(activity, layoutId, messages);
        this.activity = activity;
        this.layoutId = layoutId;
        reloadSettings();
    }

    /**
     * Reads again who the account is.
     */
    public void reloadSettings() {
        myUserId = ChatPreferences.getCurrentUser().getUserId();
    }

    /**
     * While inactive, rows do not react to taps.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void pause() {
        setActive(false);
    }

    public void resume() {
        setActive(true);
    }

    /**
     * Forgets the pictures and names shown so far.
     */
    public void clearCache() {
        thumbnails.clear();
        names.clear();
    }

    public void release(Activity owner) {
        clearCache();
    }

    private String senderName(String senderId) {
        if (!names.containsKey(senderId)) {
            String name = Utilities.queryDisplayName(senderId);
            names.put(senderId, name == null || name.length() == 0 ? Utilities.fixIntPrefix(senderId) : name);
        }
        return names.get(senderId);
    }

    private Bitmap thumbnail(String path) {
        if (!thumbnails.containsKey(path)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            thumbnails.put(path, new File(path).isFile() ? BitmapFactory.decodeFile(path, options) : null);
        }
        return thumbnails.get(path);
    }

    /**
     * The text with its numbers and web addresses as links that open through the room.
     */
    private CharSequence linkedText(String body) {
        Spanned html = Html.fromHtml(Utilities.linkifyText(body));
        SpannableStringBuilder text = new SpannableStringBuilder(html);
        for (final URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (active) {
                        activity.openUri(span.getURL());
                    }
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(layoutId, parent, false);
        final ChatMessage message = getItem(position);
        boolean mine = message.getSenderId() != null && message.getSenderId().equals(myUserId);
        boolean media = "image".equals(message.getType()) || "video".equals(message.getType());

        ((LinearLayout) row.findViewById(R.id.chat_row_container)).setGravity(mine ? Gravity.END : Gravity.START);
        TextView sender = (TextView) row.findViewById(R.id.chat_row_sender);
        sender.setVisibility(mine ? View.GONE : View.VISIBLE);
        sender.setText(mine ? "" : senderName(message.getSenderId()));

        TextView body = (TextView) row.findViewById(R.id.chat_row_body);
        ImageView image = (ImageView) row.findViewById(R.id.chat_row_image);
        String path = message.getAttachment();
        if (media && path != null) {
            body.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            Bitmap bitmap = "image".equals(message.getType()) ? thumbnail(path) : null;
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setImageResource(chat.module.lib.core.ChatDrawables.icon_btn_play);
            }
        } else {
            image.setVisibility(View.GONE);
            body.setVisibility(View.VISIBLE);
            body.setText(message.getBody() == null ? "" : linkedText(message.getBody()));
            body.setMovementMethod(LinkMovementMethod.getInstance());
        }

        ((TextView) row.findViewById(R.id.chat_row_time)).setText(
                message.getTime() == 0 ? "" : Utilities.formatDateTime(message.getTime()));
        TextView status = (TextView) row.findViewById(R.id.chat_row_status);
        status.setVisibility(mine && message.status != 10 ? View.VISIBLE : View.GONE);
        status.setText(message.status == 12 ? R.string.chat_row_sending : R.string.chat_row_not_sent);

        View.OnLongClickListener menu = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!active) {
                    return false;
                }
                if ("image".equals(message.getType()) || "video".equals(message.getType())) {
                    activity.showMessageMenu(message, null);
                } else {
                    activity.showTextMenu(message);
                }
                return true;
            }
        };
        body.setOnLongClickListener(menu);
        image.setOnLongClickListener(menu);
        View.OnClickListener tap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!active) {
                    return;
                }
                if (message.status != 10 && message.status != 12) {
                    activity.showResendDialog(message);
                } else if ("image".equals(message.getType())) {
                    activity.startActivity(new Intent(activity, ImageFullScreenActivity.class)
                            .putExtra("ImageFilename", message.getFileName())
                            .putExtra("ImageCacheFilePath", message.getAttachment()));
                }
            }
        };
        row.setOnClickListener(tap);
        image.setOnClickListener(tap);
        return row;
    }
}
