/*
 * Performs a version check while holding a partial wake lock. Input "action" 1 runs
 * VersionChecker.checkVersion, lets the named trigger evaluate any contents returned, and
 * schedules the next check; any other or missing action only takes and releases the lock. doWork
 * returns success whenever it completes.
 */
package com.garrebex.voip.android.com050plus.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.update.UpdateXmlContents;
import app.util.Logger;
import app.util.WakeLockManager;

/*
 * バージョンチェックをWakeLock保持中に実行するWorker。
 */
public class VersionCheckService extends Worker {

    private static final String TAG = "VersionCheckService";
    /**
     * Non-null exactly while the lock is held; acquire and release test it, so repeated calls do
     * nothing.
     */
    private WakeLockManager wakeLock = null;

    public VersionCheckService(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    private void acquireWakeLock(Context context) {
        if ( wakeLock != null ) {
            // Already acquired.
            return;
        }

        wakeLock = WakeLockManager.getInstance(context);
        wakeLock.acquire(TAG, 0);
        Logger.v(TAG, "acquired PARTIAL_WAKE_LOCK");
    }

    private void releaseWakeLock() {
        if (wakeLock == null) {
            // Already released. 
            return;
        }

        wakeLock.release(TAG, 0);
        wakeLock = null;
        Logger.v(TAG, "released PARTIAL_WAKE_LOCK");
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.v(TAG, "doWork");
        Context context = getApplicationContext();
        
        this.acquireWakeLock(context);

        Data inputData = getInputData();
        // A missing key yields Integer.MIN_VALUE, which falls to the default branch.
        int action = inputData.getInt("action", Integer.MIN_VALUE);
        switch(action) {
            case 1:
                VersionChecker checker = new VersionChecker(context);
                UpdateXmlContents uc = checker.checkVersion();
                // A null result means no contents came back, and no trigger is evaluated.
                if ( uc != null ) {
                    Logger.v(TAG, uc.toString());
                    VersionChecker.VersionCheckTrigger trigger =
                            VersionChecker.VersionCheckTrigger.valueOf(inputData.getString("trigger"));
                    trigger.isUpdateRequired(getApplicationContext(), uc);
                }
                // The next check is scheduled whether or not contents came back.
                VersionChecker.scheduleNextCheck(context);
                break;

            default:
                break;
        }

        // Released before returning so the lock is not held past this run.
        this.releaseWakeLock();

        return Result.success();
    }

}
