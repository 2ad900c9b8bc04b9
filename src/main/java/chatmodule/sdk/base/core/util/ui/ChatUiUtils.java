package chatmodule.sdk.base.core.util.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * UI helpers of the chat screens: the main thread, the one wait dialog, objects handed between
 * screens by name, and the image loader.
 */
public final class ChatUiUtils {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, Object> registeredObjects = new HashMap<String, Object>();
    private static ProgressDialog progressDialog;

    private ChatUiUtils() {
    }

    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * @return the object handed over under this name, or null
     */
    public static synchronized Object getRegisteredObject(String name) {
        return name == null ? null : registeredObjects.get(name);
    }

    /**
     * Shows the wait dialog, replacing one still shown.
     */
    public static synchronized ProgressDialog showProgressDialog(Context context, String message, boolean indeterminate,
            boolean cancelable) {
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(context, null, message, indeterminate, cancelable);
        return progressDialog;
    }

    public static synchronized void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone
            }
        }
        progressDialog = null;
    }

    public static synchronized ProgressDialog getProgressDialog() {
        return progressDialog;
    }

    /**
     * Sets up the image loader once, with its defaults.
     */
    public static synchronized void ensureImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
