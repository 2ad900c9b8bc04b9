package logcat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.device.DeviceEnvironment;
import app.util.AppUtils;
import app.util.Logger;

import java.io.File;
import java.util.ArrayList;

/**
 * Zips the log files on a worker thread, with recording paused meanwhile, and hands them to a
 * mail app. execute takes the subject, the mail text, the mail address and the zip password.
 */
public abstract class LogSendTask {
    protected final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected LogSendTask(Context context) {
        this.context = context;
    }

    /**
     * onPreExecute runs on the calling thread; the send intent is started on the main thread
     * (null when no zip was made), then onResult gets 0 for success or 1 for failure there too.
     */
    protected void execute(String... args) {
        onPreExecute();
        final String subject = args[0];
        final String text = args[1];
        final String address = args[2];
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = 1;
                Intent intent = null;
                boolean logging = isLogging();
                if (logging) {
                    pauseLogging();
                }
                try {
                    File[] files = createZipFiles();
                    if (files != null) {
                        intent = createSendIntent(subject, text, address, files);
                        status = 0;
                    }
                } catch (Exception ex) {
                    Logger.error("LogSendTask", "failed to prepare log files", ex);
                } finally {
                    if (logging) {
                        resumeLogging();
                    }
                }
                final Intent sendIntent = intent;
                final int result = status;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startSendIntent(sendIntent);
                        onResult(result);
                    }
                });
            }
        }, "LogSendTask").start();
    }

    private Intent createSendIntent(String subject, String text, String address, File[] files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(FileProvider.getUriForFile(context, DeviceEnvironment.FILE_PROVIDER_AUTHORITY, file));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("application/zip");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    protected void onPreExecute() {
    }

    protected void startSendIntent(Intent intent) {
        if (intent != null) {
            AppUtils.startActivitySafely(context, Intent.createChooser(intent, null));
        }
    }

    protected abstract boolean isLogging();

    protected abstract void pauseLogging();

    protected abstract void resumeLogging();

    protected abstract File[] createZipFiles();

    protected abstract void onResult(int status);
}
