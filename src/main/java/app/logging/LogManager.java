/*
 * Controls a bound logging service and the log files left on storage. Registering receivers binds
 * the service through LogServiceConnection, whose callbacks store the binder proxy in logService,
 * attach serviceCallback and report connection state to the single StatusListener; primary-storage
 * media broadcasts and service status changes report it too. startLogging and stopLogging ask the
 * service to change state, poll its busy flag every 50 ms, then persist the enabled flag and log
 * level. sendReport runs LogZipTask, which zips the crash and logcat folders (optionally with a
 * password) and passes the archives to LogSendTask for sending.
 */
package app.logging;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.core.service.PugService;
import com.altaria.android.ims.core.service.PugServiceListener;

import app.device.DeviceEnvironment;
import app.util.FileUtils;
import app.util.LogLevels;
import app.util.Logger;
import app.util.ZipUtils;
import app.voip.bridge.ImsSettingsHandler;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import logcat.LogSendTask;
import logcat.LogcatRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Every method that reads settings depends on init having created an ImsSettingsHandler.
 */
public class LogManager {

    /**
     * Receives true while a service binder is held and false otherwise; the value does not say
     * whether logging is running.
     */
    public interface StatusListener {
        void onStatusChanged(boolean connected);
    }

    private class LogServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface turns the raw binder into the PugService proxy that the rest of
            // LogManager reads, so it is stored before listener registration and the status
            // report.
            logService = PugService.PugServiceStub.asInterface(service);
            Logger.info("LogManager", "onServiceConnected...");
            if (logService != null) {
                try {
                    // A failed registration is only logged; the binder is kept and the status is
                    // still reported as connected.
                    logService.setListener(serviceCallback);
                } catch (RemoteException ex) {
                    Logger.debug("LogManager",
                            "Failed to setListener. " + ex.getMessage());
                }
            }
            notifyStatus();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.info("LogManager", "onServiceDisconnected...");
            // Clearing the field first makes notifyStatus report disconnected, and makes
            // isLoggingActive and isServiceRecording return false.
            logService = null;
            notifyStatus();
        }
    }

    /**
     * Gives LogSendTask this manager's service controls, a progress dialog while zipping, a toast
     * for the outcome and the archives to send.
     */
    private class LogZipTask extends LogSendTask {

        private String password;
        private ProgressDialog progressDialog;

        protected LogZipTask(Context context) {
            super(context);
        }

        @Override
        protected void execute(String... name) {
            // Arguments arrive as subject, number, address, password (see sendReport); fewer than
            // four make this index throw.
            this.password = name[3];
            super.execute(name);
        }

        @Override
        protected boolean isLogging() {
            return LogManager.this.isLoggingActive();
        }

        @Override
        protected void startSendIntent(Intent intent) {
            // Dismisses the dialog shown in onPreExecute before the send intent is passed on, so
            // it does not stay above the send screen.
            progressDialog.dismiss();
            super.startSendIntent(intent);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Context context = this.context;
            // Non-cancelable dialog with the send-log message that stays up until startSendIntent
            // dismisses it.
            progressDialog = ProgressDialog.show(context, null,
                    context.getString(ResourceIds.StringIds.sendLogMessage()), false, false);
        }

        @Override
        protected void pauseLogging() {
            try {
                logService.isEnabled();
            } catch (RemoteException ex) {
                Logger.error("LogManager", "failed to pause logging", ex);
            }
        }

        @Override
        protected void resumeLogging() {
            try {
                // Skipped when no service is bound.
                if (logService != null) {
                    logService.isSuspended();
                }
            } catch (RemoteException ex) {
                Logger.error("LogManager", "failed to resume logging", ex);
            }
        }

        @Override
        protected void onResult(int status) {
            int res;
            // Status 0 counts as success; any other value selects the error message.
            if (status == 0) {
                res = ResourceIds.StringIds.sendLogMessage();
            } else {
                res = ResourceIds.StringIds.sendLogErrorMessage();
            }
            // Posting to mainHandler shows the toast on the main thread, whatever thread onResult
            // runs on.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(LogZipTask.this.context, res, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @Override
        protected File[] createZipFiles() {
            Logger.debug("LogManager", "making zip files");
            File crashLogDir = FileUtils.getStorageDir(this.context,
                    LogManager.this.settings.getStringResource(ResourceIds.StringIds.crashLogDir()));
            File crashFile = null;
            if (FileUtils.isNonEmptyDirectory(crashLogDir)) {
                try {
                    crashFile = FileUtils.getStorageDir(this.context,
                            LogManager.this.settings.getStringResource(ResourceIds.StringIds.crashLogZip()));
                    // An empty or null password selects the plain zip; otherwise the
                    // password-taking storage ZipUtils variant is used.
                    if (TextUtils.isEmpty(this.password)) {
                        ZipUtils.zipFolder(crashLogDir, crashFile);
                    } else {
                        app.storage.ZipUtils.zipFolder(crashLogDir, crashFile, this.password);
                    }
                } catch (IOException ex) {
                    Logger.error("LogManager", "failed to create crash zip file", ex);
                }
            }
            File logcatLogDir = FileUtils.getStorageDir(this.context,
                    LogManager.this.settings.getStringResource(ResourceIds.StringIds.logcatDir()));
            // Subclass hook runs before the logcat folder is checked and zipped.
            LogManager.this.onLogFileCreated(logcatLogDir,
                    LogManager.this.settings.getIntValue(ImsConstants.LABEL, PrefKeys.LOG_FILE_SIZE));
            String filter = LogManager.this.settings.getStringResource(ResourceIds.StringIds.logcatFilter());
            // filter and maxSize apply only to the logcat archive, not to the crash archive.
            long maxSize = LogManager.this.settings.getIntResource(
                    ResourceIds.StringIds.logcatMaxSize(), 10000);
            File logcatFile = null;
            if (FileUtils.isNonEmptyDirectory(logcatLogDir)) {
                try {
                    logcatFile = FileUtils.getStorageDir(this.context,
                            LogManager.this.settings.getStringResource(ResourceIds.StringIds.logcatZip()));
                    if (TextUtils.isEmpty(this.password)) {
                        ZipUtils.zipLogFolder(logcatLogDir, logcatFile, filter, maxSize);
                    } else {
                        app.storage.ZipUtils.zipLogFolder(logcatLogDir, logcatFile, this.password, filter, maxSize);
                    }
                } catch (IOException ex) {
                    Logger.error("LogManager", "failed to create logcat zip file", ex);
                }
            }
            // Returns the archives whose references were set, crash before logcat, or null when
            // neither was.
            if (crashFile == null) {
                if (logcatFile == null) {
                    return null;
                }
                return new File[]{logcatFile};
            } else if (logcatFile == null) {
                return new File[]{crashFile};
            } else {
                return new File[]{crashFile, logcatFile};
            }
        }
    }

    /**
     * Deletes both log folders and both archive files; being static, it needs only a context and
     * settings, not a manager instance.
     */
    public static void deleteLogFiles(Context context, ImsSettingsHandler settings) {
        FileUtils.deleteRecursively(
                FileUtils.getStorageDir(context, settings.getStringResource(ResourceIds.StringIds.crashLogDir())));
        FileUtils.deleteRecursively(
                FileUtils.getStorageDir(context, settings.getStringResource(ResourceIds.StringIds.crashLogZip())));
        FileUtils.deleteRecursively(
                FileUtils.getStorageDir(context, settings.getStringResource(ResourceIds.StringIds.logcatDir())));
        FileUtils.deleteRecursively(
                FileUtils.getStorageDir(context, settings.getStringResource(ResourceIds.StringIds.logcatZip())));
    }

    private Context context;
    private final Handler mainHandler;
    private final BroadcastReceiver mediaReceiver;
    private IntentFilter mediaFilter;
    private PugService logService;
    private final ServiceConnection serviceConnection;
    private StatusListener statusListener;
    private ImsSettingsHandler settings;
    private PugServiceListener serviceCallback;

    public LogManager(Context context) {
        // Handler on the main looper, used to show LogZipTask's result toast on the UI thread.
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.logService = null;
        this.serviceConnection = new LogServiceConnection();
        this.mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Logger.info("LogManager", "mmreceiver: action=[" + action + "]");
                // Events for other volumes are only logged; for primary storage only unmount and
                // scanner-finished refresh the status, and the other registered actions are
                // dropped silently.
                if (LogcatRecorder.isPrimaryStorage(context, intent.getData())) {
                    if ("android.intent.action.MEDIA_UNMOUNTED".equals(action)
                            || "android.intent.action.MEDIA_SCANNER_FINISHED".equals(action)) {
                        LogManager.this.notifyStatus();
                        return;
                    }
                    return;
                }
                Logger.warn("LogManager", "mmreceiver: Ignore the media event");
            }
        };
        // Binder stub handed to the service in onServiceConnected; each state change re-reports
        // connection state and ignores the state value passed in.
        this.serviceCallback = new PugServiceListener.PugServiceListenerStub() {
            @Override
            public void onStatusChanged(boolean state) {
                LogManager.this.notifyStatus();
            }
        };
        this.context = context;
        // init runs after context is assigned because it builds ImsSettingsHandler from it.
        init();
    }

    private void connectService() {
        Logger.debug("LogManager", "connectService");
        // The action is the device prefix plus IPugService, but setClass makes the intent explicit
        // to the class from getServiceClass.
        Intent intent = new Intent(DeviceEnvironment.actionPrefix + "IPugService");
        intent.setClass(this.context, getServiceClass());
        this.context.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void disconnectService() {
        if (logService != null) {
            Logger.debug("LogManager", "disconnectService");
            // Calls the callback directly because unbindService does not deliver
            // onServiceDisconnected; this clears logService and notifies the listener before
            // unbinding.
            this.serviceConnection.onServiceDisconnected(null);
            this.context.unbindService(this.serviceConnection);
        }
    }

    private void init() {
        try {
            settings = new ImsSettingsHandler(this.context);
        } catch (Exception ex) {
            // settings stay unset
        }
        this.mediaFilter = new IntentFilter();
        this.mediaFilter.addAction("android.intent.action.MEDIA_EJECT");
        this.mediaFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        this.mediaFilter.addAction("android.intent.action.MEDIA_UNMOUNTED");
        this.mediaFilter.addAction("android.intent.action.MEDIA_BAD_REMOVAL");
        this.mediaFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        this.mediaFilter.addAction("android.intent.action.MEDIA_SCANNER_STARTED");
        this.mediaFilter.addAction("android.intent.action.MEDIA_REMOVED");
        this.mediaFilter.addAction("android.intent.action.MEDIA_CHECKING");
        // Media broadcasts carry a file: data URI, so without this scheme none of the actions
        // above would match.
        this.mediaFilter.addDataScheme("file");
    }

    private void notifyStatus() {
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(this.logService != null);
        }
    }

    public void stopLogging() {
        Logger.info("LogManager", "stop logging");
        try {
            // Asks the service to stop, then blocks the calling thread in 50 ms steps until
            // isLoggingActive turns false; interruptions are swallowed, so the wait continues.
            logService.shutdown();
            while (isLoggingActive()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // intentional
                }
            }
            // Reached only if shutdown succeeded; on RemoteException the disabled flag is not
            // persisted, but status is still reported.
            setLoggingEnabled(false);
        } catch (RemoteException ex) {
            Logger.error("LogManager", "failed to stop logging", ex);
        }
        notifyStatus();
    }

    /**
     * Hook called from LogZipTask.createZipFiles with the logcat folder and the configured log
     * file size; empty here.
     */
    protected void onLogFileCreated(File logcatLogDir, int fileSize) {
    }

    public void clearLogs() {
        // Deletes on the calling thread; the status report afterwards reflects only the binder,
        // which deletion does not change.
        deleteLogFiles(this.context, this.settings);
        notifyStatus();
    }

    public void release() {
        disconnectService();
    }

    protected Class getServiceClass() {
        return null;
    }

    protected ImsSettingsHandler getSettings() {
        return this.settings;
    }

    public boolean hasLogFiles() {
        // Checks only the two log folders, not the archive files.
        boolean hasNativeLog = FileUtils.isNonEmptyDirectory(FileUtils.getStorageDir(this.context,
                this.settings.getStringResource(ResourceIds.StringIds.crashLogDir())));
        boolean hasLogcatLog = FileUtils.isNonEmptyDirectory(FileUtils.getStorageDir(this.context,
                this.settings.getStringResource(ResourceIds.StringIds.logcatDir())));
        return hasNativeLog || hasLogcatLog;
    }

    public boolean isLogEnabled() {
        return this.settings.getBoolean(ImsConstants.LABEL, PrefKeys.LOGGING_ENABLED);
    }

    public boolean isServiceRecording() {
        try {
            // Any failure, including no bound service, reads as false.
            return logService.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    public boolean isLoggingActive() {
        try {
            // Any exception, including a null logService, is reported as false, which also ends
            // the wait loop in stopLogging.
            return logService.isBusy();
        } catch (Exception ex) {
            return false;
        }
    }

    public void sendReport(String toNumber, String toAddress, String subject, String password) {
        // LogZipTask reads the password from the fourth position, so this argument order must be
        // kept.
        new LogZipTask(this.context).execute(subject, toNumber, toAddress, password);
    }

    public void setReceiversRegistered(boolean isRegistered) {
        if (isRegistered) {
            // Registering also binds the service if not yet bound, and unregistering also unbinds;
            // calls must pair, because unregistering a receiver that was never registered throws
            // IllegalArgumentException.
            this.context.registerReceiver(this.mediaReceiver, this.mediaFilter);
            if (logService == null) {
                connectService();
                return;
            }
            return;
        }
        this.context.unregisterReceiver(this.mediaReceiver);
        disconnectService();
    }

    public void saveLogState(boolean logEnabled) {
        String levelStr;
        if (logEnabled) {
            // Enabling restores the saved level string and disabling uses the app mode name;
            // either way the level is applied to Logger and written back, so an enabling call
            // rewrites the same value.
            levelStr = getSettings().getString("beagle", 1114113);
        } else {
            levelStr = ComApplication.getAppModeName(this.context);
        }
        Logger.setLevel(LogLevels.parseLogLevel(levelStr));
        getSettings().setString("beagle", 1114113, levelStr);
    }

    public void setLoggingEnabled(boolean isEnabled) {
        // The flag is persisted before saveLogState so the stored flag and the log level change in
        // one call.
        this.settings.setBoolean(ImsConstants.LABEL, PrefKeys.LOGGING_ENABLED, isEnabled);
        saveLogState(isEnabled);
    }

    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    public void startLogging() {
        Logger.info("LogManager", "start logging");
        try {
            // Same service call LogZipTask.resumeLogging makes; the loop below then waits for it
            // to take effect.
            logService.isSuspended();
            // Blocks the calling thread, polling every 50 ms with no timeout, until the service
            // reports busy. If the busy query fails, the wait ends without enabling logging.
            PugService service = logService;
            while (!service.isBusy()) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException ex) {
                    // intentional
                }
            }
            setLoggingEnabled(true);
        } catch (RemoteException ex) {
            Logger.error("LogManager", "failed to start logging", ex);
        }
        notifyStatus();
    }
}
