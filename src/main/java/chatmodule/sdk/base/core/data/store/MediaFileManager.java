package chatmodule.sdk.base.core.data.store;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import chatmodule.sdk.base.core.data.callback.ResultCallback;
import jp.co.obbetec.mb050chatmodule.chat.utils.AppConstants;
import jp.co.obbetec.mb050chatmodule.chat.utils.CacheFileUtils;

/**
 * Saves chat media into the gallery folder (AppConstants.mediaDirPath), off the main thread.
 */
public final class MediaFileManager {
    private MediaFileManager() {
    }

    /**
     * @param fileName      the media's name, kept for the saved copy
     * @param cacheFilePath the downloaded file, or null to look in the media cache
     * @param mediaKind     1 for images, 2 for videos
     */
    public static void saveMedia(final Context context, final String fileName, final String cacheFilePath,
            final int mediaKind, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File source = CacheFileUtils.getExistingFile(cacheFilePath);
                if (source == null) {
                    source = CacheFileUtils.findCachedFile(context, mediaKind, fileName);
                }
                try {
                    if (source == null) {
                        throw new IOException("no downloaded file for " + fileName);
                    }
                    File saved = copyToGallery(source, fileName);
                    MediaScannerConnection.scanFile(context, new String[] { saved.getAbsolutePath() }, null, null);
                    callback.onSuccess();
                } catch (IOException e) {
                    callback.onError(e);
                }
            }
        }, "MediaFileManager_save").start();
    }

    /**
     * Copies the file into the gallery folder under the given name.
     */
    public static File copyToGallery(File source, String fileName) throws IOException {
        File dir = new File(AppConstants.mediaDirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File target = new File(dir, fileName);
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(target);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return target;
    }
}
