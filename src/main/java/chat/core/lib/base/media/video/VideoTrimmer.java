package chat.core.lib.base.media.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.obbetec.mb050chatmodule.chat.utils.AppConstants;
import jp.co.obbetec.mb050chatmodule.chat.utils.Utilities;

/**
 * Cuts a part out of a video without re-encoding it: the samples between start and end are
 * copied into a new MP4 file in the chat's media folder.
 */
public class VideoTrimmer {
    private final Context context;
    private Thread worker;
    private volatile boolean cancelled;
    private VideoConverter.Listener listener;

    public VideoTrimmer(Context context) {
        this.context = context;
    }

    /**
     * Trims in the background; the listener gets the new file, or hears that it was cancelled.
     */
    public void trim(final String path, final int startMs, final int endMs, final VideoConverter.Listener listener) {
        cancelled = false;
        this.listener = listener;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String output = newOutputPath();
                    trimToFile(path, output, startMs * 1000L, endMs * 1000L);
                    if (!cancelled) {
                        listener.onTrimComplete(output);
                    }
                } catch (IOException e) {
                    Utilities.logException("VideoTrimmer", e.getMessage(), e);
                    listener.onConversionCancelled();
                }
            }
        }, "VideoTrimmer");
        worker.start();
    }

    /**
     * Stops a running trim; the listener is told to load its video again.
     */
    public void pause() {
        if (worker != null && worker.isAlive()) {
            cancelled = true;
            listener.onResumeLoad();
        }
    }

    public void release() {
        cancelled = true;
        worker = null;
    }

    static String newOutputPath() {
        File dir = new File(AppConstants.appDirectory);
        dir.mkdirs();
        return new File(dir, Utilities.createTimestampedName("mp4")).getAbsolutePath();
    }

    /**
     * Copies the samples of every track between startUs and endUs (microseconds) into dst.
     */
    public static void trimToFile(String src, String dst, long startUs, long endUs) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        try {
            extractor.setDataSource(src);
            muxer = new MediaMuxer(dst, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] outTracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                extractor.selectTrack(i);
                outTracks[i] = muxer.addTrack(format);
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
            }
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            muxer.start();
            while (true) {
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0 || extractor.getSampleTime() > endUs) {
                    break;
                }
                info.offset = 0;
                info.presentationTimeUs = Math.max(0, extractor.getSampleTime() - startUs);
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                muxer.writeSampleData(outTracks[extractor.getSampleTrackIndex()], buffer, info);
                extractor.advance();
            }
            muxer.stop();
        } catch (IllegalStateException | IllegalArgumentException e) {
            throw new IOException("cannot trim " + src, e);
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (IllegalStateException ignored) {
                    // never started
                }
            }
        }
    }
}
