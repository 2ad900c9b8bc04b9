/*
 * Runs push-call registration as background work through WorkManager. enqueueTiming packs a timing
 * string into the input data and enqueues one unique job; doWork later fetches the current FCM
 * registration token, runs the change check with it and sends the registration for that timing.
 * Because the unique work name is TAG with REPLACE, a newer enqueue replaces a waiting one. doWork
 * returns success as soon as the token fetch has started; the fetch finishes later in the
 * listener, where a failure is only logged and no retry is requested.
 */
package com.garrebex.voip.android.com050plus.service;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.util.Logger;
import com.garrebex.voip.android.client.push.call.PushCallUtils;

/**
 * FCMPushCallServiceクラス
 * 
 * FCMのRegistration IDを非同期に取得して、Push Callサーバーへ登録する。
 *
 */
public class FCMPushCallService extends Worker {
    private static final String TAG = "FCMPushCallService";
    /**
     * Key of the timing string in the work input data; written by enqueueTiming and read back in
     * doWork.
     */
    private static final String INPUT_TIMING = "push_call_timing";

    public FCMPushCallService(@NonNull Context context,
            @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueTiming(Context context, final String timing) {
        WorkManager w = WorkManager.getInstance(context.getApplicationContext());
        Data input = new Data.Builder().putString(INPUT_TIMING, timing).build();
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(FCMPushCallService.class)
                .setInputData(input).addTag(TAG)
                .build();
        // Example: enqueueing timing A and then timing B before A has run cancels A, so only B is
        // sent.
        w.enqueueUniqueWork(TAG, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        if (input == null) {
            Logger.w(TAG, "Error on handleWork: intent is null.");
            return Result.failure();
        }

        // getString gives null when the key is absent; the value goes to sendWithTiming unchanged.
        final String timing = input.getString(INPUT_TIMING);
        Logger.d(TAG, "doWork timing=["+timing+"]");
        PushCallUtils.fetchRegistrationId(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On a failed fetch nothing is sent and the work is not rescheduled.
                if (task.getException() != null) {
                    Logger.w(TAG, "Failed to getToken: "+task.getException().getMessage());
                    return;
                }
                String token = task.getResult();
                // Same order as in onNewToken: the change check sees the token before the
                // registration is sent.
                PushCallUtils.checkRegistrationIdChanged(getApplicationContext(), token);
                PushCallUtils.sendWithTiming(getApplicationContext(), timing);
            }
        });

        // Reached before the listener has run, so this result says nothing about whether the send
        // happened.
        return Result.success();
    }
}
