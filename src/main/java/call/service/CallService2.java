/*
 * Call-control context for the call service: changeState swaps many requested states for
 * substitute states from holder classes before the base class applies them, and initialize enters
 * the idle state through that same path. It builds the incoming-call notification, using a compat
 * builder with custom RemoteViews below Android 12 and the platform CallStyle from Android 12 on.
 * It plays the configured ringtone with a fallback to the base ringtone and keeps a display name
 * and ringing flag that setCallInfo writes together. Factory methods supply the CallScreen, the
 * CommonCallState listener and the CallControl that the base class works with.
 */
package call.service;

import app.notification.ResourceRegistry;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.sound.Call;
import app.sound.CallControl;
import app.sound.SoundConfigProvider;

import app.util.DeviceProfile;
import app.util.Logger;
import app.util.SecureSettingsUtils;

import app.call.service.BaseCallService;

import app.call.state.ActiveAnswerState;
import app.call.state.BaseCallState;
import app.call.state.HoldActiveState;
import app.call.state.HoldFinishingState;
import app.call.state.HoldStartingState;
import app.call.state.IdleCallState;
import app.call.state.IncomingAnswerConfirmWaitingOnlineState;
import app.call.state.IncomingAnswerWaitingState;
import app.call.state.IncomingWaitingOnlineState;
import app.call.state.IncomingWaitingSessionState;
import app.call.state.OnlineActiveState;
import app.call.state.OutgoingBindingBusConnectedState;
import app.call.state.OutgoingBindingState;
import app.call.state.OutgoingBusConnectingState;
import app.call.state.OutgoingSessionStartingState;
import app.call.state.OutgoingWaitingAnswerState;
import app.call.state.OutgoingWaitingOnlineState;
import app.call.state.OutgoingWaitingSessionState;
import app.call.state.TerminateDisconnectingState;
import app.call.state.TerminateEndCardState;

import holder.HoldActiveHolder;
import holder.HoldFinishingHolder;
import holder.HoldStartingHolder;
import holder.OnlineActiveHolder;
import holder.OutgoingBindingBusConnectedHolder;
import holder.OutgoingBindingHolder;
import holder.OutgoingBusConnectingHolder;
import holder.OutgoingWaitingSessionHolder;
import holder.TerminateEndCardHolder;

import com.altaria.android.ims.call.ResourceIds;

import com.garrebex.voip.android.com050plus.R;

public class CallService2 extends BaseCallService implements CallController {

    /**
     * displayName and ringing are only written by setCallInfo, so they stay null and false until
     * it is called.
     */
    private String displayName;
    private boolean ringing;
    /**
     * State that was current just before the last changeState call, captured before any
     * substitution.
     */
    private BaseCallState previousState;

    /**
     * @param parent {@link Service} 呼制御サービス
     * @param handler {@link Handler} ハンドラ
     * @param callBack {@link CallServiceHandler.CallServiceCallback} コールサービスイベントコールバック
     *
     * コンストラクタ
     */
    public CallService2(final Service parent, final Handler handler, final CallServiceHandler.CallServiceCallback callBack){
        super(parent, handler, callBack);
    }


    /**
     *
     * 状態遷移処理
     *
     * @param state {@link BaseCallState} 状態
     */
    @Override
    public void changeState(final BaseCallState state){
        previousState = super.getState();
        BaseCallState newState = state;

        // The first matching instanceof branch wins, so if one state class extends another, this
        // order decides the substitute. Example: a requested HoldActiveState becomes
        // HoldActiveHolder.getOnlineActiveState(); TerminateDisconnectingState and any unlisted
        // state, such as the idle state from initialize, pass through unchanged.
        if (newState instanceof TerminateEndCardState) {
            newState = TerminateEndCardHolder.getTerminateDisconnectingState();
        } else if (newState instanceof TerminateDisconnectingState) {
            // 切断中状態はそのまま遷移する
        } else if (newState instanceof HoldFinishingState) {
            newState = HoldFinishingHolder.getOnlineActiveState();
        } else if (newState instanceof HoldActiveState) {
            newState = HoldActiveHolder.getOnlineActiveState();
        } else if (newState instanceof HoldStartingState) {
            newState = HoldStartingHolder.getOnlineActiveState();
        } else if (newState instanceof ActiveAnswerState) {
            newState = ActiveAnswerState.getOnlineActiveState();
        } else if (newState instanceof OnlineActiveState) {
            newState = OnlineActiveHolder.getOnlineActiveState();
        } else if (newState instanceof IncomingWaitingOnlineState) {
            newState = IncomingWaitingOnlineState.getInstance();
        } else if (newState instanceof IncomingAnswerConfirmWaitingOnlineState) {
            newState = IncomingAnswerConfirmWaitingOnlineState.getInstance();
        } else if (newState instanceof IncomingWaitingSessionState) {
            newState = IncomingWaitingSessionState.getInstance();
        } else if (newState instanceof IncomingAnswerWaitingState) {
            newState = callui.ErrorState0410.getInstance();
        } else if (newState instanceof OutgoingWaitingOnlineState) {
            newState = OutgoingWaitingOnlineState.getOutgoingSessionStartingState();
        } else if (newState instanceof OutgoingWaitingAnswerState) {
            newState = callui.DetourState0230.getOutgoingSessionStartingState();
        } else if (newState instanceof OutgoingSessionStartingState) {
            newState = callui.DetourState0220.getOutgoingSessionStartingState();
        } else if (newState instanceof OutgoingWaitingSessionState) {
            newState = OutgoingWaitingSessionHolder.getOutgoingBusConnectingState();
        } else if (newState instanceof OutgoingBusConnectingState) {
            newState = OutgoingBusConnectingHolder.getOutgoingBusConnectingState();
        } else if (newState instanceof OutgoingBindingBusConnectedState) {
            newState = OutgoingBindingBusConnectedHolder.getOutgoingBindingState();
        } else if (newState instanceof OutgoingBindingState) {
            newState = OutgoingBindingHolder.getOutgoingBindingState();
        }
        super.changeState(newState);
    }

    /**
     * 通知の作成
     *
     * @param context {@link Context} コンテキスト
     * @param iconId 通知アイコン
     * @param tickerText ステータスバーに表示する文字列
     * @param contentTitle 発着信画面のタイトル
     * @param contentText 通知領域のメッセージ
     * @param fullScreenIntent 発着信画面を表示するためのPendingintent
     * @param fromKeyguard フルスクリーン通知の優先度
     * @param acceptIntent 通話受諾のPendingintent
     * @param rejectIntent 通話拒否のPendingintent
     * @param bitmap ラージアイコンのビットマップ
     *
     * @return 発着信画面用通知
     */
    @Override
    public Notification createIncomingCallNotification(final Context context, final int iconId, final CharSequence tickerText, final CharSequence contentTitle,
                              final CharSequence contentText, final PendingIntent fullScreenIntent, final boolean fromKeyguard,
                              final int rssi, final CharSequence number, final PendingIntent acceptIntent, final int assignedCallId,
                              final CharSequence name, final PendingIntent rejectIntent, final Bitmap bitmap) {
        Notification notification = null;
        Logger.info("CallActivity#Call",
                "createIncomingCallNotification: iconId: " + iconId +
                        " ticker: " + tickerText +
                        " title: " + contentTitle +
                        " contextText: " + contentText +
                        " pendingIntent: " + fullScreenIntent +
                        " priority: " + fromKeyguard);

        // Below Android 12 (API 31), where Notification.CallStyle is unavailable, a custom layout
        // with its own accept and reject buttons is built instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {


            androidx.core.app.NotificationCompat.Builder builder =
                    new androidx.core.app.NotificationCompat.Builder(context,
                            context.getString(ResourceRegistry.StringIds.incomingCallChannelId()));

            RemoteViews notiview = new RemoteViews(context.getPackageName(),
                    ResourceIds.LayoutIds.incomingCallNotification());
            notiview.setOnClickPendingIntent(R.id.sp52_btn_accept, acceptIntent);
            notiview.setOnClickPendingIntent(R.id.sp52_btn_reject, rejectIntent);
            // The ticker is the ticker format string filled with contentText.
            String formatText = getParent().getString(ResourceIds.StringIds.incomingCallTickerFormat(), contentText);
            // ラージアイコン設定
            if(bitmap != null){
                Logger.info("CallActivity#Call", "createIncomingCallNotification:largeIcon.getByteCount()=[" + bitmap.getByteCount() + "]");
                notiview.setImageViewBitmap(R.id.ivLargeIcon, bitmap);
            }else{
                // Without a caller bitmap, the default large icon drawable is shown.
                notiview.setImageViewResource(R.id.ivLargeIcon,  ResourceIds.DrawableIds.defaultLargeIcon());
            }

            notiview.setTextViewText(R.id.tvTitle, getParent().getString(ResourceIds.StringIds.incomingCallTitle()));
            notiview.setTextViewText(R.id.tvMessage1, contentText);
            // The same RemoteViews serves as both heads-up and expanded content.
            builder.setCustomHeadsUpContentView(notiview);

            builder.setSmallIcon(iconId);
            builder.setTicker(formatText);
            builder.setOngoing(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            builder.setAutoCancel(true);
            builder.setCustomBigContentView(notiview);
            builder.setPriority(2);
            builder.setCategory("call");
            // fromKeyguard is passed as the high-priority flag of setFullScreenIntent, and the
            // same intent opens the screen on tap.
            builder.setFullScreenIntent(fullScreenIntent, fromKeyguard);
            builder.setContentIntent(fullScreenIntent);
            // setDefaults replaces rather than adds, so after both calls only the vibrate default
            // remains.
            builder.setDefaults(-1);
            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setAllowSystemGeneratedContextualActions(false);
            }
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
            notification = builder.build();
        } else {
            Notification.Builder builder = new Notification.Builder(context,
                    context.getString(ResourceRegistry.StringIds.incomingCallChannelId()));
            // From Android 12 the caller bitmap, or the default drawable, becomes the icon of a
            // Person named by contentText.
            Icon imagefile = bitmap != null ? Icon.createWithBitmap(bitmap) : Icon.createWithResource(context,  ResourceIds.DrawableIds.defaultLargeIcon());

            android.app.Person caller = new android.app.Person.Builder().setName(contentText).setIcon(imagefile).build();
            builder.setContentIntent(fullScreenIntent);
            builder.setContentText(getParent().getString(ResourceIds.StringIds.incomingCallTitle()));
            // forIncomingCall takes the decline intent before the answer intent, so the system's
            // reject button fires rejectIntent and its answer button fires acceptIntent.
            builder.setStyle(Notification.CallStyle.forIncomingCall(caller, rejectIntent, acceptIntent));
            builder.setSmallIcon(iconId);
            builder.setFullScreenIntent(fullScreenIntent, fromKeyguard);
            builder.setAllowSystemGeneratedContextualActions(false);
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
            builder.setCategory(Notification.CATEGORY_CALL);
            builder.setOngoing(true);
            builder.setAutoCancel(true);

            notification = builder.build();
        }

        return notification;
    }

    /**
     * @param callContext 呼制御コンテキスト
     */
    @Override
    public void onOutgoingStarted(final CallController callContext){
        // Sends event 100 on the passed context, not on this instance.
        callContext.sendEvent(100);
    }

    /**
     * @param callContext 呼制御コンテキスト
     */
    @Override
    public void onIncomingStarted(final CallController callContext){
        // Sends event 100 with 0 and a value read from the outgoing-ready-timer string resource,
        // run through SecureSettingsUtils.decrypt and parsed with Integer.valueOf; a result that
        // is not a decimal integer throws NumberFormatException.
        callContext.sendEventDelayed(100, 0, Integer.valueOf(SecureSettingsUtils.decrypt(callContext.getParent().getString(R.string.defval_outgoing_ready_timer))));
    }

    /**
     * アドレス帳情報更新
     */
    @Override
    public void refreshContactInfo(){
        // The name is resolved before the image, and the name is logged after both are stored.
        setResolveContactName(queryContactName());
        setResolvedImageUri(queryContactImage());
        Logger.debug("CallActivity#Call", "getContactNameAndImage: "
                + "getResolveContactName=[" + getResolveContactName() + "]");
    }

    /**
     *
     * 着信設定音鳴動
     *
     * @param playMode 再生モード
     *
     * @return 鳴動の可否
     */
    @Override
    public boolean playRingTone(final int playMode) {
        // Before Android 10 this returns false without trying either ringtone. Otherwise the
        // ringtone URI configured for the current call record is tried first, and a null URI or a
        // failed play falls back to the base implementation. Example: a URI is present and play
        // returns true, so the result is true and super is never called.
        if (!DeviceProfile.isAndroid10OrLater(getParent())) {
            return false;
        }
        Call call = getCall(playMode);
        Uri settingsRingtoneUri = getCallIntentFactory().getRingtoneUri(getParent(), getCallRecord());
        Logger.debug("CallActivity#Call", "playRingTone: " + "uri=[" + settingsRingtoneUri + "]");
        if (settingsRingtoneUri == null) {
            return super.playRingTone(playMode);
        }
        if (call.play(settingsRingtoneUri.toString())) {
            return true;
        }
        return super.playRingTone(playMode);
    }

    @Override
    public boolean isAvailable() {
        return super.isAvailable();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean canAnswer() {
        // Answering is allowed exactly when the call settings do not restrict it.
        return !getCallSettings().isAnswerRestricted();
    }

    @Override
    public boolean isRinging() {
        return ringing;
    }

    @Override
    public void setCallInfo(boolean ringing, String displayName) {
        this.ringing = ringing;
        this.displayName = displayName;
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Enters the idle state through this class's changeState, which passes it on unchanged and
        // records the prior state.
        changeState(IdleCallState.getInstance());
    }

    @Override
    protected CallScreen createCallUi(Activity activity) {
        // The screen is bound to this context and to the screen manager's listener.
        return new CallScreen(activity, this, getScreenManager().screenListener);
    }

    @Override
    protected CommonCallState createStateListener() {
        return new CommonCallState();
    }

    @Override
    protected CallControl createCallControl(Context context) {
        return CallControl.getInstance(context, new SoundConfigProvider());

    }

}
