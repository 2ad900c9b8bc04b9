package jp.co.obbetec.mb050chatmodule.chat.utils;

import android.os.Environment;

/**
 * Paths and operation names shared by the chat screens.
 */
public final class AppConstants {
    /** Folder of the media the chat saves; ends with '/'. */
    public static final String appDirectory = Environment.getExternalStorageDirectory() + "/"
            + Environment.DIRECTORY_DCIM + "/050plus/";
    /** Same folder, as the media screens name it. */
    public static final String mediaDirPath = appDirectory;

    /** Operations whose errors ErrorFactory describes. */
    public enum ActionType {
        SAVE_FILE, DELETE_MESSAGE
    }

    /** Operations whose errors ErrorFactory reports as a request result. */
    public enum Operation {
        SAVE_FILE
    }

    private AppConstants() {
    }
}
