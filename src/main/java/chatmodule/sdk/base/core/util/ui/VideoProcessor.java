package chatmodule.sdk.base.core.util.ui;

import android.content.Context;

import java.io.IOException;

import chat.core.lib.base.media.video.VideoConverter;

/**
 * Makes a picked video fit the 10 MB upload limit (see VideoConverter#fitToLimit).
 */
public class VideoProcessor {
    public interface Listener {
        void onStarted();

        void onFailed(String message);

        void onCancelled();

        void onCompleted(String outputPath);
    }

    private static final long SIZE_LIMIT = 10L * 1024L * 1024L;

    private final Context context;
    private volatile boolean cancelled;
    private Listener listener;

    public VideoProcessor(Context context) {
        this.context = context;
    }

    public void process(final String path, final Listener listener) {
        this.listener = listener;
        cancelled = false;
        listener.onStarted();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String output = VideoConverter.fitToLimit(context, path, SIZE_LIMIT);
                    ChatUiUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                listener.onCompleted(output);
                            }
                        }
                    });
                } catch (final IOException e) {
                    ChatUiUtils.postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!cancelled) {
                                listener.onFailed(e.getMessage());
                            }
                        }
                    });
                }
            }
        }, "VideoProcessor").start();
    }

    /**
     * A running process no longer reports its result; the listener hears that it was cancelled.
     */
    public void cancel() {
        if (listener != null && !cancelled) {
            cancelled = true;
            listener.onCancelled();
        }
    }
}
