package chat.core.lib.base.media.video;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Makes a video small enough to send: it keeps the beginning of the video that fits the upload
 * limit of 10 MB.
 */
public class VideoConverter {
    public interface Listener {
        /** The screen should load its video again. */
        void onResumeLoad();

        void onConversionCancelled();

        void onTrimComplete(String path);

        void onExportComplete(String path);
    }

    /** The upload limit of a video, in bytes. */
    static final long SIZE_LIMIT = 10L * 1024L * 1024L;

    private final Context context;

    public VideoConverter(Context context) {
        this.context = context;
    }

    public void convert(final String path, final Listener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onExportComplete(fitToLimit(context, path, SIZE_LIMIT));
                } catch (IOException e) {
                    Utilities.logException("VideoConverter", e.getMessage(), e);
                    listener.onConversionCancelled();
                }
            }
        }, "VideoConverter").start();
    }

    /**
     * Writes the leading part of the video whose share of the file fits the limit, with 5 %
     * room: a 20 MB video of 60 s keeps its first 28.5 s for a 10 MB limit.
     *
     * @return the new file, or the given one when it already fits
     */
    public static String fitToLimit(Context context, String path, long limit) throws IOException {
        long size = new File(path).length();
        if (size <= limit) {
            return path;
        }
        long durationMs = Utilities.getVideoDuration(context, Utilities.fileToUri(path).toString());
        if (durationMs <= 0) {
            throw new IOException("unknown duration of " + path);
        }
        long keepMs = (long) (durationMs * (double) limit / size * 0.95);
        String output = VideoTrimmer.newOutputPath();
        VideoTrimmer.trimToFile(path, output, 0, keepMs * 1000L);
        return output;
    }
}
