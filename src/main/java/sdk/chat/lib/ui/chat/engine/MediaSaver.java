package sdk.chat.lib.ui.chat.engine;

import android.app.Activity;

import java.io.File;

import chatmodule.sdk.base.core.data.callback.ResultCallback;
import chatmodule.sdk.base.core.data.store.MediaFileManager;
import sdk.chat.lib.ui.chat.listener.MediaSaveCallback;

/**
 * Saves the media of a chat message into the gallery folder.
 */
public final class MediaSaver {
    private MediaSaver() {
    }

    /**
     * @param mediaUrl  the media as the message names it; a local file is saved directly
     * @param mediaKind 1 for an image, 2 for a video
     */
    public static void save(Activity activity, String mediaUrl, String fileName, int mediaKind,
            final MediaSaveCallback callback) {
        String localPath = mediaUrl != null && new File(mediaUrl).isFile() ? mediaUrl : null;
        MediaFileManager.saveMedia(activity, fileName, localPath, mediaKind, new ResultCallback() {
            @Override
            public void onSuccess() {
                callback.onSaved();
            }

            @Override
            public void onError(Object error) {
                callback.onError(error);
            }
        });
    }
}
