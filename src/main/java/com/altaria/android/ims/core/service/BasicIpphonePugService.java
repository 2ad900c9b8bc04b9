/*
 * Adds a logcat recorder, reached through a binder, and crash log settings to the IP phone
 * service. onCreate builds the binder. initFramework installs the crash handler, creates the
 * settings observer and the record controller, and can start recording at launch through that
 * binder. Clients that bind with the IPugService action get the binder, whose methods start,
 * pause, resume, stop or query one static recorder and report status to a single listener. Each
 * non-alarm onStartProcess re-reads settings, reapplies the crash log file limit and re-registers
 * the observer, which reapplies the limit whenever settings change.
 */
package com.altaria.android.ims.core.service;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.altaria.android.ims.call.ResourceIds;

import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import app.crash.CrashHandler;
import app.device.DeviceEnvironment;
import logcat.LogcatRecorder;
import app.logging.LogManager;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import ims.settings.ConfigUtils;
import ims.settings.SettingsDatabase;
import sip.core2.DialogMessage;
import app.storage.AppConfigProvider;
import app.util.Logger;

/**
 * The recorder field is static, so all instances and binders share it; onDestroy stops it but
 * keeps the reference, so a later getRecorder reuses the same object.
 */
public class BasicIpphonePugService 
    extends BasicIpphoneService {

  /**
   * record state controller.
   */
  private LogManager recordController;
  
  /**
   * log recorder shared by the binder.
   */
  private static LogcatRecorder recorder;

  /**
   * handler passed to the observer and the recorder.
   */
  private Handler handler = null;
  
  /**
   * binder object.
   */
  private IBinder binder = null;

  /**
   * settings manager
   */
  private ImsSettingsHandler pugManager = new ImsSettingsHandler(this);
  
  /**
   * settings observer
   */
  private ConfigObserver observer;

  /**
   * @return true when recording should be started on launch.
   */
  protected boolean isPugReady() {
    // Reads the controller's log-enabled flag, so recordController must already exist;
    // initFramework creates it just before calling this.
    if(recordController.isLogEnabled()) {
      return true;
    }
    
    return false;
  }

  /**
   * Installs the crash handler with the configured folder, file name parts
   * and maximum number of crash log files.
   */
  private void initNotification() {
    CrashHandler.ReportConfigBuilder configBuilder = new CrashHandler.ReportConfigBuilder();
    // The resource value, with 10 passed as its fallback, is the default; the preference read
    // below overrides it.
    int numOfCrashLog = pugManager
        .getIntResource(ResourceIds.StringIds.crashLogMaxFiles(), 10);
    // If reading the preference throws, the resource value from above is used unchanged.
    try {
      numOfCrashLog = pugManager.getIntValue(
          ImsConstants.LABEL, PrefKeys.CRASH_LOG_MAX_FILES);
    }
    catch(Exception e) {
      // keep the default value.
    }
    // Folder, prefix and suffix come only from string resources; the file count is the only value
    // a preference can change here.
    configBuilder.setFolder(pugManager
            .getStringResource(ResourceIds.StringIds.crashLogFolder()))
        .setPrefix(
            pugManager.getStringResource(ResourceIds.StringIds
                .crashLogPrefix()))
        .setSuffix(
            pugManager.getStringResource(ResourceIds.StringIds
                .crashLogSuffix())).setMaxFiles(numOfCrashLog);
    CrashHandler.install(this, configBuilder.build());
  }

  /**
   * Applies the current maximum number of crash log files.
   */
  private void updateNotification() {
    // if caching setting is enabled, force update cache.
    if (ConfigUtils.isCaching()) {
      // With caching on, the cached entry is dropped so the read below goes to storage and sees
      // values written elsewhere.
      SettingsDatabase.removeFromCache(ImsConstants.LABEL,
          PrefKeys.CRASH_LOG_MAX_FILES);
    }

    // Unlike initNotification there is no fallback here, so a failing read propagates;
    // ConfigObserver swallows it but onStartProcess does not.
    int numOfCrashLog = this.pugManager.getIntValue(
        ImsConstants.LABEL, PrefKeys.CRASH_LOG_MAX_FILES);
    CrashHandler.setMaxFiles(numOfCrashLog);
  }

  public IBinder getBinder() {
    return binder;
  }
  
  public Handler getHandler() {
    // Returns the inherited mainHandler, not the handler field of this class.
    return mainHandler;
  }

  @Override
  public void onDialogState(DialogMessage message) {
    Logger.verbose("BasicIpphonePugService", "onDialogState: notice=[" + 
        message + "]");
    super.onDialogState(message);
  }

  @Override
  public void initFramework() {
    Logger.verbose("BasicIpphonePugService", "onCreateProcess: start");
    super.initFramework();
    
    // initialize notification and setting observer
    initNotification();
    // The observer is only created here; it is registered in onStartProcess.
    observer = new ConfigObserver(handler);
    
    // create the record controller
    recordController = new LogManager(this);
    
    // start recording if the controller is ready.
    if(isPugReady() && binder != null) {
      // isSuspended on this binder calls startRecord on the recorder, so this starts recording at
      // launch; initFramework skips it while onCreate has not yet set the binder.
      try {
        ((PugServiceBinder)binder).isSuspended();
      }
      catch(RemoteException e) {
        // Only logged; the saved log state below is still set to true after this failure or after
        // a false start result.
        Logger.info("BasicIpphonePugService", 
            "Failed to PugServiceBinder.startRecord. " + e.getMessage());
      }

      // remember that recording was started.
      recordController.saveLogState(true);
    }
    Logger.verbose("BasicIpphonePugService", "onCreateProcess: end");
  }
  
  @Override
  public IBinder onBind(Intent intent) {
    // Level 2 or lower enables verbose output; the check avoids building the message string
    // otherwise.
    if(Logger.getLevel() <= 2) {
      String action = "";
      if(intent != null) {
        action = "onBind: action=[" + intent.getAction() + "]";
      }
      else {
        action = "onBind";
      }
      Logger.verbose("BasicIpphonePugService", action);
    }
    
    // Only the IPugService action gets this binder; every other action is handled by the base
    // service.
    if((DeviceEnvironment.actionPrefix + "IPugService")
        .equals(intent.getAction())) {
      return binder;
    }
    return super.onBind(intent);
  }

  @Override
  public void onCreate() {
    Logger.verbose("BasicIpphonePugService", "onCreate");
    super.onCreate();
    
    binder = new PugServiceBinder();
  }

  @Override
  public void onDestroy() {
    Logger.verbose("BasicIpphonePugService", "onDestory");
    if(observer != null) {
      // Stops settings callbacks before the base service tears down.
      pugManager.unregisterObserver(observer);
    }
    if(recorder != null) {
      // The recorder is stopped only if some binder call created it.
      recorder.stopRecord();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.info("BasicIpphonePugService", "onStartCommand: " + 
        (intent != null ? "action=[" + intent.getAction() + 
            "], flags=["
        + flags + "], startId=[" + startId + "]" :
          "intent=null, flags=[" + flags + "], startId=[" + startId + "]"));
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    if(Logger.getLevel() <= 2) {
      String action = "";
      if(intent != null) {
        action = "onUnbind: action=[" + intent.getAction() + "]";
      }
      else {
        action = "onUnbind";
      }
      Logger.verbose("BasicIpphonePugService", action);
    }
   
    // For an IPugService client, unbinding resumes recording if a recorder exists. Returning false
    // tells Android not to call onRebind on a later bind.
    if((DeviceEnvironment.actionPrefix + "IPugService")
        .equals(intent.getAction())) {
      // resume recording when the client unbinds.
      if(recorder != null) {
        recorder.resumeRecord();
      }
      return false;
    }

    return super.onUnbind(intent);
  }
  
  @Override
  public int onStartProcess(Intent intent, int flags, int startId) {
    Logger.info("BasicIpphonePugService", "onStartProcess: start");
    if(Logger.getLevel() <= 2) {
      Logger.verbose("BasicIpphonePugService", intent != null ? 
          "onStartProcess: action=[" + intent.getAction() + "], flags=["
              + flags + "], startId=[" + startId + "]"
          : "onStartProcess: intent=[null], flags=[" + flags
              + "], startId=[" + startId + "]");
    }
    
    // A null intent is treated as the start service action, so it takes the full refresh path
    // below.
    String action = intent != null ? intent.getAction() :
      IntentActions.startServiceAction;
    
    // Alarm intents skip the settings refresh and observer re-registration.
    if(IntentActions.alarmAction.equals(action)) {
      return super.onStartProcess(intent, flags, startId);
    }
    
    // initialize applications: settings the UI process may have written are read afresh
    SettingsDatabase.clearNonReadonlyCache();
    
    // update notification settings
    updateNotification();
    
    // set setting observer
    pugManager.unregisterObserver(observer);
    // Unregistering first means repeated calls leave the observer registered exactly once.
    pugManager.registerObserver(observer);
    
    return super.onStartProcess(intent, flags, startId);
  }
  
  private class ConfigObserver extends ContentObserver {
    public ConfigObserver(Handler handler) {
      super(handler);
    }

    @Override
    public void onChange(boolean self) {
      try {
        // Any exception is swallowed so a bad stored value cannot break the content observer
        // callback.
        updateNotification();
      }
      catch (Exception e) {
      }
    }
  }
  
  public class PugServiceBinder
      extends PugService.PugServiceStub {
    /**
     * One listener per binder; setListener replaces it, and null turns notifications off.
     */
    private PugServiceListener listener = null;
  
    
    /**
     * @return recorder, created on first use
     */
    private LogcatRecorder getRecorder() {
      // Created lazily and stored in the outer static field, so all binders share one recorder.
      if (recorder == null) {
        AppConfigProvider provider = new AppConfigProvider(BasicIpphonePugService.this);
        recorder = new LogcatRecorder(provider, BasicIpphonePugService.this, handler);
      }

      return recorder;
    }

    @Override
    public boolean isEnabled()
        throws RemoteException {

      // Pauses recording; the listener receives the inverse, so a successful pause reports false
      // and a failed pause reports true.
      boolean success = getRecorder().pauseRecord();
      
      Logger.verbose("BasicIpphonePugService", "pauseRecord=[" + success + "]");
      
      // notify status to client
      if (listener != null) {
        listener.onStatusChanged(!success);
      }
      
      return success;
    }

    @Override
    public boolean isRegistered()
        throws RemoteException {

      // Resumes recording; the listener receives the resume result unchanged.
      boolean success = getRecorder().resumeRecord();
      
      Logger.verbose("BasicIpphonePugService", "resumeRecord=[" + success + "]");
      // notify status to client
      if (listener != null) {
        listener.onStatusChanged(success);
      }

      return success;
    }

    @Override
    public boolean isBusy() {
      
      // Only queries the recorder's state, with no listener notification.
      boolean success = getRecorder().isRecording();
      
      Logger.verbose("BasicIpphonePugService", "isRecording=[" + success + "]");
      
      return success;
    }

    @Override
    public boolean isConnected() {
      
      // Reports whether external media is mounted, with no listener notification.
      boolean success = getRecorder().isMediaMounted();
      
      Logger.verbose("BasicIpphonePugService", "isReady=[" + success + "]");
      
      return success;
    }

    @Override
    public boolean isSuspended()
        throws RemoteException {

      // Starts recording and passes the start result to the listener; initFramework uses this call
      // at launch.
      boolean success = getRecorder().startRecord();
      
      Logger.verbose("BasicIpphonePugService", "startRecord=[" + success + "]");

      // notify status to client
      if (listener != null) {
        listener.onStatusChanged(success);
      }
      
      return success;
    }

    @Override
    public void shutdown()
        throws RemoteException {
      Logger.verbose("BasicIpphonePugService", "stopRecord");
      
      // Stops recording; the listener always receives false, whatever the stop did.
      getRecorder().stopRecord();
      
      // notify status to client
      if (listener != null) {
        listener.onStatusChanged(false);
      }
    }

    @Override
    public void setListener(PugServiceListener listener) {
      // Replaces any earlier listener; later status changes go only to this one.
      this.listener = listener;
      
      Logger.verbose("BasicIpphonePugService", "setListener=[" + listener + "]");
    }
  }
}
