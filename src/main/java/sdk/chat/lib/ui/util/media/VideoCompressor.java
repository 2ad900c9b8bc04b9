package sdk.chat.lib.ui.util.media;

import android.content.Context;

import java.io.IOException;

import chat.core.lib.base.media.video.VideoConverter;
import jp.co.obbetec.mb050chatmodule.chat.activity.ChatDetailActivity;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Makes a recorded video fit the room's upload limit (see VideoConverter#fitToLimit).
 */
public class VideoCompressor {
    public interface CompressListener {
        void onCompressStarted();

        void onCompressCompleted(String path);

        void onCompressFailed();
    }

    private final Context context;
    private volatile boolean released;

    public VideoCompressor(Context context) {
        this.context = context;
    }

    public void compress(final String path, final CompressListener listener) {
        listener.onCompressStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String output = VideoConverter.fitToLimit(context, path, ChatDetailActivity.maxUploadSize.get());
                    if (!released) {
                        listener.onCompressCompleted(output);
                    }
                } catch (IOException e) {
                    Utilities.logException("VideoCompressor", e.getMessage(), e);
                    if (!released) {
                        listener.onCompressFailed();
                    }
                }
            }
        }, "VideoCompressor").start();
    }

    /**
     * A running compression no longer reports back.
     */
    public void release() {
        released = true;
    }
}
