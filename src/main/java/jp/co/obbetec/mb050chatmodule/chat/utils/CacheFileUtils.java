package jp.co.obbetec.mb050chatmodule.chat.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import chatmodule.sdk.base.core.data.callback.ResultCallback;

/**
 * The app's cache of downloaded chat media: images under cache/chat_images, videos under
 * cache/chat_videos, by the server's file name.
 */
public final class CacheFileUtils {
    private CacheFileUtils() {
    }

    /**
     * @param mediaKind 1 for images, 2 for videos
     */
    public static File getCacheDir(Context context, int mediaKind) {
        File dir = new File(context.getCacheDir(), mediaKind == 1 ? "chat_images" : "chat_videos");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * @return the file at path, or null when there is none
     */
    public static File getExistingFile(String path) {
        if (path == null || path.length() == 0) {
            return null;
        }
        File file = new File(path);
        return file.isFile() ? file : null;
    }

    /**
     * @return the cached copy of the server file, or null
     */
    public static File findCachedFile(Context context, int mediaKind, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return null;
        }
        File file = new File(getCacheDir(context, mediaKind), fileName);
        return file.isFile() ? file : null;
    }

    /**
     * Keeps a downloaded image in the cache. The callback, when given, hears the outcome.
     */
    public static void saveBitmap(Context context, String fileName, Bitmap bitmap, ResultCallback callback) {
        File file = new File(getCacheDir(context, 1), fileName);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            if (callback != null) {
                callback.onSuccess();
            }
        } catch (IOException e) {
            Utilities.logException("CacheFileUtils", e.getMessage(), e);
            if (callback != null) {
                callback.onError(e);
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing left to do
                }
            }
        }
    }
}
