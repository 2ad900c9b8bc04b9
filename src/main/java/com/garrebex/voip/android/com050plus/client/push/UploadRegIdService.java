package com.garrebex.voip.android.com050plus.client.push;

import android.app.IntentService;
import android.content.Intent;

import com.garrebex.voip.android.client.http.HttpException;
import com.garrebex.voip.android.client.push.PushSettings;
import app.article.ContractEvent;
import app.util.Logger;

import java.util.HashMap;

import app.client.api.core.http.push.request.upload.RegIdUploadRequest;
import app.client.api.core.http.push.request.upload.UploadRequest;

/**
 * Upload the registration_id of Android Push Notification
 */
public class UploadRegIdService extends IntentService {
    public UploadRegIdService() {
        // The system needs this no-argument constructor to create the service.
        this("UploadRegIdService");
    }
    /**
     * Used to name the worker thread, important only for debugging.
     *
     * @param name the worker thread name.
     */
    public UploadRegIdService(String name) {
        super(name);
    }
    /**
     * パラメータを生成して返す。
     *
     * @return パラメータ
     */
    private HashMap<String, String> buildParams(String type) {
        HashMap<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("id", PushSettings.getRegistrationId(this));
        // This is the id saved as past in onRegistered, sent alongside the current one.
        params.put("past_id", PushSettings.getPastRegistrationId(this));
        return params;
    }
    /**
     * 登録IDのアップロードを行う。登録処理失敗時はリトライを行う。
     *
     * @param params パラメータ
     */
    private void sendWithRetry(HashMap<String, String> params) {
        int retry = PushSettings.getRetryCount(this);
        int interval = PushSettings.getRetryInterval(this);
        // Makes up to retry + 1 attempts, sleeping only between them. With retry 3 and interval 5
        // that is four attempts and 15 seconds of waiting; with retry 0 it is a single try.
        for(int i = 0; i <= retry; i++) {
            if (i != 0) {
                try {
                    // The interval is in seconds. An interrupt is ignored and the next attempt
                    // goes ahead.
                    Thread.sleep(interval * 1000);
                } catch(InterruptedException e) {
                    // ignore
                }
            }
            boolean b = sendRegistration(params);
            if(b) {
                break;
            }
        }
    }

    /**
     * 登録IDのアップロードを行う。
     *
     * @param params パラメータ
     */
    private boolean sendRegistration(HashMap<String, String> params) {
        UploadRequest req = new RegIdUploadRequest(this, params);
        try {
            req.execute();
            return true;
        } catch(HttpException e) {
            Logger.error("UploadRegIdService",
                    "Faield to send register registration-id. reason=["
                            + e.getReason() + "] ", e);
            return false;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String timingStr = intent.getStringExtra("push_timing");
        // Expects the enum name written by PushService.
        ContractEvent timing = ContractEvent.valueOf(timingStr);
        if (timing == null) {
            return;
        }
        HashMap<String, String> params = buildParams(timing.name());
        sendWithRetry(params);
    }
}
