package com.garrebex.voip.android.com050plus.client.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.garrebex.voip.android.client.push.GCMBaseIntentService;
import com.garrebex.voip.android.client.push.PushSettings;
import com.garrebex.voip.android.client.push.call.PushCallHandler;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.provider.ItemStore;
import com.altaria.android.ims.chat.ChatManager;
import com.altaria.android.ims.chat.ChatRoomOpener;
import app.call.ComUtil;
import app.notification.NotificationHelper;
import app.util.Logger;

/**
 * Receives push notifications
 */
public class PushIntentService extends GCMBaseIntentService {

    /** 未読件数 */
    private static int unreadCount = 0;


    @Override
    protected void onDeletedMessages(Context context, int total) {
        // Only logged; stored items and the unread count are not touched here.
        Logger.info("PushIntentService", "Received deleted messages notification");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Logger.info("PushIntentService", "Received error: " + errorId);
        // Saves the error with code 0; onRecoverableError stores its errors the same way.
        PushSettings.saveError(context, 0, errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Logger.info("PushIntentService", "Received message");

        //[FCM]インテントを受け取り、要求を処理
        ChatManager.getInstance().getRoomOpener().handlePushIntent(intent);
        // Both handlers run before the push-enabled check, so room-open and call pushes are
        // handled even when push is disabled. Only the item notification below depends on that
        // setting.
        PushCallHandler.handleMessage(context, intent);

        boolean pushEnabled = PushSettings.isPushEnabled(context);
        if (!pushEnabled) {
            Logger.warn("PushIntentService", "Push is disabled.");
            return;
        }

        //[FCM]受け取った通知の内容によって、通知の表示を制御
        Bundle extras = intent.getExtras();
        // Every extra is logged, but only the "item" key is stored. A notification is posted for
        // each item that ItemStore accepts, meaning storeItem returned non-null.
        for(String key : extras.keySet()) {
            String value = extras.getString(key);
            Logger.info("PushIntentService", "Message: key=[" + key + "], value=[" + value + "]");
            if(!"item".equals(key)) {
                continue;
            }
            if(ItemStore.storeItem(context, value) != null) {
                showNotification(context, R.string.push_notify_info);
            }
        }
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Logger.info("PushIntentService", "Received recoverable error: " + errorId);
        PushSettings.saveError(context, 0, errorId);
        // Records the error the same way as onError, then returns false.
        return false;
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Logger.info("PushIntentService", "Device registered: regId = " + registrationId);
        // The previous id must be read before it is overwritten below. It is saved as the past id
        // and passed to PushCallHandler.onRegistered.
        String pastRegistrationId = PushSettings.getRegistrationId(context);
        Logger.info("PushIntentService", "past registered: regId = " + pastRegistrationId);
        PushSettings.setPastRegistrationId(context, pastRegistrationId);
        PushSettings.setRegistrationId(context, registrationId);

        // リフレッシュされたログイン情報を送信
        ChatRoomOpener mManager = ChatManager.getInstance().getRoomOpener();
        mManager.sendLoginInfo(registrationId,
                ComUtil.getCallStringSetting(context),
                ComUtil.getFrameworkStringSetting(context),
                ComUtil.getBeagleStringSetting(context));
        PushCallHandler.onRegistered(context, registrationId, pastRegistrationId);

        // Status is set only after the login info and the call handler have received the new id.
        PushSettings.setStatus(context, 1);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        Logger.info("PushIntentService", "Device unregistered");
        // Status is updated before the call handler is told of the unregistration.
        PushSettings.setStatus(context, 2);
        PushCallHandler.onUnregistered(context, registrationId);
    }
    /**
     * 通知メッセージの表示。
     *
     * @param context コンテキスト
     * @param message 通知メッセージに表示する内容
     */
    private static void showNotification(Context context, int message) {
        // unreadCount is static. It lives as long as the process does, not one notification.
        boolean shown = isNotificationShown(context);
        Logger.debug("PushIntentService", "showNotification: exists=[" + shown + "]");

        if(shown) {
            int dbCount = ItemStore.getCount(context);
            // While a notification is shown, the count grows by at most one per call and never
            // passes the stored item count. For example, with unreadCount 3: dbCount 5 gives 4,
            // and dbCount 3 leaves it at 3.
            if(dbCount > unreadCount) {
                unreadCount++;
            }
        } else {
            // No notification is present, so counting restarts at this item.
            unreadCount = 1;
        }

        NotificationManager nm = (NotificationManager)
                context.getSystemService(NOTIFICATION_SERVICE);
        Notification n = NotificationHelper.createSoundNotification(context,
                R.drawable.ic_notify_app,
                context.getString(message),
                context.getString(R.string.app_voip),
                context.getString(message),
                createContentIntent(context),
                Settings.System.DEFAULT_NOTIFICATION_URI);
        n.number = unreadCount;
        // Every call uses the same id, so the single notification is replaced rather than stacked.
        nm.notify(R.id.push_notify, n);
    }
    /**
     * 通知メッセージがすでに表示されているかどうかのチェック。
     *
     * @param context コンテキスト
     * @return メッセージが表示されている場合は true、それ以外は false
     */
    private static boolean isNotificationShown(Context context) {
        Intent i = new Intent(PushSettings.NOTIFICATION_ACTION);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists. Matching uses the
        // action and request code 0, so this Intent must stay in step with createContentIntent.
        PendingIntent intent = PendingIntent.getActivity(
                context, 0, i, PendingIntent.FLAG_NO_CREATE);
        return intent != null;
    }
    /**
     * 通知メッセージのIntentを生成。
     *
     * @param context コンテキスト
     * @return 生成したIntent
     */
    private static PendingIntent createContentIntent(Context context) {
        Intent i = new Intent(PushSettings.NOTIFICATION_ACTION);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses the existing PendingIntent, which isNotificationShown then
        // finds.
        return PendingIntent.getActivity(
                context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
