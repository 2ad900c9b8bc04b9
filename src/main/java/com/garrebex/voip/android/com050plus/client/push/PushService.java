package com.garrebex.voip.android.com050plus.client.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.garrebex.voip.android.client.push.PushSettings;
import com.garrebex.voip.android.client.push.call.PushCallHandler;
import com.altaria.android.ims.chat.ChatManager;
import com.altaria.android.ims.chat.ChatRoomOpener;
import app.article.ContractEvent;
import app.call.ComUtil;
import app.util.Logger;

/**
 * リフレッシュトークン用に使うサービス
 */

public class PushService extends Service {

    private static final String TAG = PushService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "onStartCommand");

        registerToken();
        // The service may be restarted after being killed, but a redelivered onStartCommand is not
        // guaranteed.
        return START_STICKY_COMPATIBILITY;
    }

    // トークンを取得して登録IDのアップロードサービスを起動
    private void registerToken() {
        PushCallHandler.fetchToken(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // On failure, the stored registration id is still sent with the login info. No
                // upload is started.
                if (task.getException() != null) {
                    Exception e = task.getException();
                    Logger.warn(TAG, "Failed to getToken: " + e.getMessage());
                    ChatRoomOpener mManager = ChatManager.getInstance().getRoomOpener();
                    mManager.sendLoginInfo(PushSettings.getRegistrationId(getApplicationContext()),
                            ComUtil.getCallStringSetting(getApplicationContext()),
                            ComUtil.getFrameworkStringSetting(getApplicationContext()),
                            ComUtil.getBeagleStringSetting(getApplicationContext()));
                    stopSelf();
                    return;
                }
                String newToken = task.getResult().getToken();
                Logger.debug(TAG, "onRegisterSuccess.");
                // This runs before the login info is sent. That call reads the id back from
                // PushSettings rather than using newToken.
                PushCallHandler.onTokenReceived(PushService.this, newToken);
                // リフレッシュされたログイン情報を送信
                ChatRoomOpener mManager = ChatManager.getInstance().getRoomOpener();
                mManager.sendLoginInfo(PushSettings.getRegistrationId(getApplicationContext()),
                        ComUtil.getCallStringSetting(getApplicationContext()),
                        ComUtil.getFrameworkStringSetting(getApplicationContext()),
                        ComUtil.getBeagleStringSetting(getApplicationContext()));
                startUploadService();
            }
        });
    }

    /**
     * 登録IDのアップロードを行うサービスの起動。
     */
    private void startUploadService() {
        // サービス起動
        Intent intent = new Intent(this, UploadRegIdService.class);
        // The timing is passed by enum constant name. UploadRegIdService parses it with
        // ContractEvent.valueOf, so it must match exactly.
        intent.putExtra("push_timing", ContractEvent.APPLICATION_UPDATE.name());
        startService(intent);
        // Stops once the upload has been handed to UploadRegIdService.
        stopSelf();
    }
}
