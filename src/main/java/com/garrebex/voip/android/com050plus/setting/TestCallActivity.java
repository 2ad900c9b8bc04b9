/*
 * Runs a single test outgoing call screen that moves through three views: dialing (SP51), talking
 * (SP53) and ended (SP54). onCreate checks the intent action and sets up call control. It connects
 * the framework bus right away if the service is ready, or after a ready broadcast, and starts a
 * ready timer. When registration is reported, the timer is cancelled and setupCall runs 250 ms
 * later. setupCall resolves the tel URI, places the call and starts the SDT timer. Call events,
 * the two buttons and calling-state changes all reach terminateCall on the main thread through the
 * one-shot terminateEnabled gate. terminateCall maps the recorded cause to a result and then
 * chooses the dialog, busy tone and auto-close delay.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garrebex.voip.android.client.push.call.PushCallUtils;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivityStarter;
import com.altaria.android.ims.call.SpitzApplication;
import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;
import com.altaria.android.ims.call.ResourceIds.ViewIds;

import app.contacts.ui.ImsActions;
import sip.core.SipAddress;
import app.bus.BusException;
import app.call.CallLabelLookup;
import app.call.CallingStateMonitor;
import app.call.SipUriParser;
import app.jaltatix.ConfigKeys;
import app.device.DeviceEnvironment;
import app.call.state.BlankDialog;
import app.voip.bridge.ImsServiceLauncher;
import app.net.HeaderParseException;
import app.call.resolver.CallServiceResolver;
import sip.session.CauseText;
import app.sound.Call;
import app.sound.CallControl;
import app.sound.CallControlFactory;
import sip.session.ConnectionState;
import sip.core2.RegistrationState;
import dialer.ActionCallback;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;
import net.oblafen.TelUri;
import app.util.DeviceProfile;
import app.util.DialogHelper;
import app.util.Logger;
import app.util.SecureSettingsUtils;
import app.util.WakeLockManager;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * テスト発信画面
 * SP_51: 発信中、SP_53: 通話中、SP_54: 終了
 */
public class TestCallActivity extends BasicTestCallActivity implements
        Call.CallAdapter, CallControl.CallEventListener {

    /**
     * Sent with EXTRA_TEST_CALLING true at the end of bus setup in onCreate, and with false when
     * cleanup tears the call down.
     */
    public static final String ACTION_TEST_CALL = DeviceEnvironment.BROADCAST_ACTION_PREFIX
            + "TEST_CALL_ACTIVE";
    public static final String EXTRA_TEST_CALLING = DeviceEnvironment.PACKAGE_NAME
            + ".extra.TEST_CALL_ACTIVE";
    public static final String ACTION_SCREEN_STATE = DeviceEnvironment.BROADCAST_ACTION_PREFIX
            + "SCREEN_STATE";
    public static final String EXTRA_SCREEN_ON = DeviceEnvironment.PACKAGE_NAME
            + ".extra.SCREEN_ON";

    /**
     * Static, so every instance sees it. It is set true in onCreate just before the layout is
     * loaded and set false by cleanup. setupCall, the onEstablished UI update and cleanup's
     * teardown all run only while it is true.
     */
    public static boolean isActive = false;

    /**
     * 通話記録
     */
    protected CallLogRecord callRecord;
    // タイマー
    private Timer timer;
    // SensorManager
    private SensorManager sensorManager;
    // SDT 再生タイマー
    private Timer sdtTimer;
    // 表示中の画面
    private int screen;
    /**
     * These values also index SCREEN_VIEW_IDS, so their order must match that array.
     */
    private static final int SCREEN_SP51 = 0;
    private static final int SCREEN_SP53 = 1;
    private static final int SCREEN_SP54 = 2;

    /**
     * setScreen indexes this array with both the old and the new screen value, so only 0, 1 and 2
     * are valid.
     */
    protected static final int[] SCREEN_VIEW_IDS = { R.id.sp51_test,
            R.id.sp53_test, R.id.sp54_test };
    /**
     * Set true in onResume and false in onPause. requestDialog defers dialogs while it is false.
     */
    private boolean inForeground = false;
    /**
     * -1 means no deferred dialog. Only the most recent deferred request is kept, together with
     * its args.
     */
    private int pendingDialogId = -1;
    private Bundle pendingDialogArgs = null;
    /**
     * Timer tasks and call callbacks post their work here, so screen changes and the gate flags
     * are handled on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean initialized = false;
    private WakeLockManager keyGuard = null;
    /**
     * Set true by terminateCall. The delayed busy-tone stop, the auto-close runnable,
     * onEstablished and onPause all check it. cleanup resets it to false so those runnables do
     * nothing after teardown.
     */
    private boolean callEnded = false;
    /**
     * One-shot gate. setScreen opens it for SP51 and SP53. Every path that ends the call clears it
     * before calling terminateCall, so each opening leads to at most one terminateCall.
     */
    private volatile boolean terminateEnabled = false;
    private CallServiceResolver resolver = null;
    private ImsServiceLauncher imsLauncher = null;

    /**
     * Holds the last cause and phrase written by the failure, termination and button handlers.
     * terminateCall turns them into a result code through getResult.
     */
    private class CallOutcome {
        int cause;
        String phrase;

        int getCause() {
            return cause;
        }

        String getPhrase() {
            return phrase;
        }

        void setCause(int cause) {
            this.cause = cause;
        }

        void setPhrase(String phrase) {
            this.phrase = phrase;
        }

        /**
         * A record with a positive duration always counts as 1, whatever the cause. For example, a
         * call that talked 5 s and then got 487 still gives 1. Otherwise the cause decides: 0
         * gives 1, 486 or 600 gives 6, 487 gives 3, 400 or 500 gives 5.
         */
        public int getResult(CallLogRecord call) {
            // 開始イベントがあったかどうか(着信事由、応答事由が正常かどうか)
            if (call != null && call.getDuration() > 0L) {
                // 開始イベントがあった場合は「発着信」とする
                return 1;
            }
            Logger.info("TestCallActivity",
                    "Result:reason = " + phrase + ", cause = " + cause);
            switch (cause) {
            case 0:
                // Complete Call
                return 1;
            case 486:
            case 600:
                // Busy Here
                // Busy Everywhere
                return 6;
            case 487:
                // Request Terminated
                return 3;
            case 400:
            case 500:
                // Bad Request
                // Server Internal Error
                return 5;
            }
            // Any other cause gives 4. This includes -3 from unregistration and -2 from a hangup
            // IOException.
            return 4;
        }
    };

    private CallOutcome callOutcome;
    private CallControl callControl;
    private Call call;
    private CallingStateMonitor callingStateMonitor;
    private Intent startIntent;

    /**
     * Packs the title and message under the keys that onCreateDialog reads for dialog 12. A null
     * title produces a dialog without a title.
     */
    private void showErrorDialog(String title, String message) {
        Bundle args = new Bundle();
        args.putString("error_title", title);
        args.putString("error_message", message);
        requestDialog(12, args);
    }

    /**
     * The call is placed only when both the registration state and the connection state equal 1. A
     * failed check or a thrown exception sets screen to SP54 directly, without setScreen, and the
     * method returns false. makeCall errors are caught by the outer handlers and also return
     * false.
     */
    private boolean placeCall(AudioRoute uri, boolean privacy) {
        try {
            Logger.debug("TestCallActivity", "makeCall uri=[" + uri
                    + "], isAnonymous=[" + privacy + "], screen=[" + screen
                    + "]");
            // Assigned first so the checks below can overwrite it. The value left afterwards
            // decides whether the call is placed.
            screen = SCREEN_SP51;
            try {
                int state = callControl.getTerminalState();
                Logger.debug("TestCallActivity",
                        "terminal state=[" + RegistrationState.getName(state) + "]");
                if (state != 1) {
                    Logger.info("TestCallActivity", "No active registration.");
                    screen = SCREEN_SP54;
                }
                int connectionState = callControl.getConnectionState();
                Logger.debug("TestCallActivity",
                        "connection state=[" + ConnectionState.describeState(connectionState)
                                + "]");
                if (connectionState != 1) {
                    Logger.info("TestCallActivity", "Terminal is not connected.");
                    screen = SCREEN_SP54;
                }
            } catch (Exception e) {
                Logger.info("TestCallActivity", "IMS service is not ready");
                Logger.debugException("TestCallActivity", "Internal bus error", e);
                screen = SCREEN_SP54;
            }
            // Reached with SP51 only when both checks passed. The view switches first, then
            // makeCall runs with this activity as the call adapter.
            if (screen == SCREEN_SP51) {
                setScreen(screen);
                call = callControl.makeCall(uri, privacy, this);
                return true;
            }
            return false;
        } catch (BusException e) {
            Logger.warnException("TestCallActivity", "failed to connect beagle", e);
            return false;
        } catch (IOException e) {
            Logger.warnException("TestCallActivity", "failed to send INVITE", e);
            return false;
        } catch (RuntimeException e) {
            Logger.warnException("TestCallActivity", "failed to send INVITE", e);
            return false;
        }
    }

    /**
     * In the foreground the dialog is shown at once, and a matching pending request is cleared so
     * onResume won't show it again. In the background the id and args replace any earlier pending
     * request.
     */
    private void requestDialog(int id, Bundle args) {
        if (this.inForeground) {
            DialogHelper.showDialog(this, id, args);
            if (id == this.pendingDialogId) {
                this.pendingDialogId = -1;
                this.pendingDialogArgs = null;
            }
        } else {
            this.pendingDialogId = id;
            this.pendingDialogArgs = args;
            Logger.info("TestCallActivity",
                    "App is in background. Pending showDialog id: "
                            + this.pendingDialogId);
        }
    }

    /**
     * Dialog 11 shows the invalid-call message. Closing or cancelling it finishes the activity.
     */
    private void showCallFailedDialog() {
        requestDialog(11, null);
    }

    /**
     * 着信ヘッダ表示をリセットする。
     *
     */
    private void resetCallerView(int screen) {
        // Restores the caller header to the default image, an empty display line and the fixed
        // label.
        ImageView image = (ImageView) findViewById(R.id.sp50_test_photo);
        image.setImageResource(R.drawable.d_2_1_user_img);
        TextView display = (TextView) findViewById(R.id.sp50_test_display);
        display.setText("");
        TextView name = (TextView) findViewById(R.id.sp50_test_name);
        name.setText(R.string.com0604_label);
    }

    /**
     * スクリーンロック抑制の取得
     */
    private void startKeyGuard() {
        // Obtains the WakeLockManager only on the first call. It acquires tag 1 only when that tag
        // isn't already held, so repeated calls from onCreate and onResume don't stack.
        Logger.debug("TestCallActivity", "startKeyGuard");
        if (!hasKeyGuard()) {
            keyGuard = WakeLockManager.getInstance(this);
        }
        if (!this.keyGuard.isHeld("TestCallActivity", 1)) {
            this.keyGuard.acquire("TestCallActivity", 1);
        }
    }

    /**
     * True once startKeyGuard has run. onResume uses it so it re-acquires only what onCreate
     * already obtained.
     */
    protected boolean hasKeyGuard() {
        if (this.keyGuard != null) {
            return true;
        }
        return false;
    }

    /**
     * 発信をスケジューリングする。
     *
     */
    private void scheduleOutgoingCall() {
        Logger.notice("TestCallActivity", "outgoing call");
        // CancelRunnable removes this same runnable, so a cancel within the 250 ms window stops
        // the call from being placed.
        mainHandler.postDelayed(startCallRunnable, 250);
    }

    /**
     * Kept in a field so that removeCallbacks can match the exact instance that was posted.
     */
    private Runnable startCallRunnable = new Runnable() {
        @Override
        public void run() {
            setupCall(startIntent);
        }
    };

    /**
     * タイマーを開始
     */
    private void startReadyTimer() {
        int timeout;
        // The delay comes from an encrypted string resource. It is decrypted and parsed as an
        // integer, which Timer.schedule uses as milliseconds. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        String waitString = SecureSettingsUtils
                .decrypt(getString(R.string.defval_outgoing_ready_timer));
        timeout = Integer.valueOf(waitString);
        // If this task fires before registration arrives, dialog 11 is shown. The task clears the
        // field itself, so a later onRegistered finds null and does not schedule the call.
        readyTimerTask = new TimerTask() {
            @Override
            public void run() {
                readyTimerTask = null;
                // 処理をメインスレッドで実行させる。
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.warn("TestCallActivity",
                                "Failed to outgoing call: Not registered.");
                        showCallFailedDialog();
                    }
                });
            }
        };
        // Shares the activity's single Timer with the duration timer.
        timer.schedule(readyTimerTask, timeout);
    }

    /**
     * SDT を開始する。
     */
    private void startSdt() {
        // Stopping first ensures only one SDT timer exists at a time.
        stopSdt();
        Logger.notice("TestCallActivity", "Start SDT");
        // A fresh Timer is needed each time because stopSdt cancels the previous one, and a
        // cancelled java.util.Timer cannot schedule tasks again.
        sdtTimer = new Timer();
        sdtTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // メインスレッドでの実行を要求する。
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // タイマータスクを廃棄した後で実行される場合を考慮する。
                        if (null != sdtTimer) {
                            Logger.notice("TestCallActivity", "Play SDT");
                            call.playSdt();
                        }
                    }
                });
            }
        }, callControl.getIntConfig(65585));
    }

    /**
     * Releases the lock only if it was obtained and is still held, so repeated calls after the
     * first do nothing.
     */
    private void stopKeyGuard() {
        Logger.debug("TestCallActivity", "stopKeyGuard");
        if (hasKeyGuard()
                && this.keyGuard.isHeld("TestCallActivity", 1)) {
            this.keyGuard.release("TestCallActivity", 1);
        }
    }

    /**
     * SDT を停止する。
     */
    private void stopSdt() {
        // Clearing the field makes any already-posted play runnable skip playSdt. The call is then
        // told to stop SDT.
        if (null != sdtTimer) {
            Logger.notice("TestCallActivity", "Stop SDT");
            sdtTimer.cancel();
            sdtTimer = null;
            call.stopSdt();
        }
    }

    /**
     * 通話を終了する。
     */
    private synchronized void terminateCall() {
        // Stops SDT and the shared timer before computing the result, so no more duration ticks
        // change the record. It then shows SP54, marks the call ended and releases the screen
        // lock.
        stopSdt();
        cancelTimer();
        int reason = callOutcome.getResult(callRecord);

        Logger.info("TestCallActivity", "terminateCall: result=[" + reason + "]");
        setScreen(SCREEN_SP54);
        this.callEnded = true;
        stopKeyGuard();

        // -1 means unused. Only positive values schedule a busy-tone stop or an auto-close.
        int tone = -1;
        int delay = -1;
        switch (reason) {
        case 1:
            delay = callControl.getIntConfig(1114115);
            break;
        case 2:
            delay = callControl.getIntConfig(1114116);
            break;
        case 3:
            delay = callControl.getIntConfig(1114118);
            break;
        case 4:
            // Result 4 uses the same config value for both the tone length and the auto-close
            // delay.
            delay = tone = callControl.getIntConfig(1114117);
            break;
        case 5:
            // Results 5 and 6 leave delay at -1, so the screen stays until the error dialog's
            // close or cancel finishes it. For example, a 500 response shows "SIP Error" with the
            // text "500" plus the phrase.
            showErrorDialog("SIP Error", callOutcome.getCause() + " "
                    + callOutcome.getPhrase());
            tone = callControl.getIntConfig(1114117);
            break;
        case 6:
            showErrorDialog(null, getString(R.string.com0604_txt02));
            tone = callControl.getIntConfig(1114117);
            break;
        }
        // The tone stops after tone ms, but only if the call is still marked ended. After cleanup
        // resets the flag, cleanup has already stopped the tone itself.
        if (tone > 0) {
            Logger.info("TestCallActivity", "start busy tone");
            if (null != call) {
                call.playBusyTone();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (callEnded) {
                            Logger.info("TestCallActivity", "stop busy tone");
                            call.stopBusyTone();
                        }
                    }
                }, tone);
            }
        }
        Logger.info("TestCallActivity",
                "terminateCall: auto close delay=[" + delay + "]");
        // For example, cancelling while dialing sets cause 487, which gives result 3 and uses that
        // result's delay. If the config value is zero or negative, the screen stays open until the
        // user or onPause closes it.
        if (delay > 0) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (callEnded) {
                        Logger.notice("TestCallActivity", "auto close");
                        finish();
                    }
                }
            }, delay);
        }
    }

    /**
     * タイマーを停止する。
     *
     */
    private void stopTimer() {
        // Cancels the whole shared Timer, which stops the duration ticks and any pending ready
        // task.
        cancelTimer();
    }

    /**
     * Hides the view of the current screen and shows the new one in front, then records the new
     * value and schedules a layout check. Screens other than SP53 reset the caller header. SP51
     * and SP53 enable their button and open the terminate gate. SP54 hides the state icon and the
     * duration.
     */
    private void setScreen(int screenId) {
        if (screenId != SCREEN_SP53) {
            resetCallerView(screenId);
        }
        FrameLayout imsFrame = (FrameLayout) findViewById(R.id.sp50_test_frame);
        TextView state = (TextView) findViewById(R.id.sp50_test_state);
        ImageView stateIcon = (ImageView) findViewById(R.id.sp50_test_state_icon);

        // Uses the screen value from before this call. When placeCall has already set screen to
        // SP51, the view hidden here is the same one shown below.
        View hideView = findViewById(SCREEN_VIEW_IDS[screen]);
        if (hideView != null) {
            hideView.setVisibility(View.INVISIBLE);
        }

        switch (screenId) {
        case SCREEN_SP51:
            Logger.notice("TestCallActivity",
                    "update SCREEN_SP51 (" + screenId + ")");
            // 「発信中」表示
            state.setText(R.string.sp51_stat);
            stateIcon.setImageResource(R.drawable.sp50_icon_outgoing);
            // Tells the resolver the activity has resumed whenever the dialing view is shown.
            notifyActivityResumed();
            findViewById(R.id.sp51_btn_cancel).setEnabled(true);
            terminateEnabled = true;
            break;
        case SCREEN_SP53:
            Logger.notice("TestCallActivity",
                    "update SCREEN_SP53 (" + screenId + ")");
            // 空欄にしておく。
            state.setText("");
            stateIcon.setImageResource(R.drawable.d_2_1_talking_icon);
            findViewById(R.id.sp53_btn_terminate).setEnabled(true);
            terminateEnabled = true;
            break;
        case SCREEN_SP54:
            Logger.notice("TestCallActivity",
                    "update SCREEN_SP54 (" + screenId + ")");
            state.setText(R.string.sp54_stat);
            stateIcon.setVisibility(View.INVISIBLE);
            findViewById(R.id.sp50_test_duration).setVisibility(View.INVISIBLE);
            break;
        default:
            Logger.notice("TestCallActivity",
                    "update SCREEN_??? (" + screenId + ")");
            break;
        }
        // screenId must be 0, 1 or 2, because it indexes SCREEN_VIEW_IDS.
        View showView = findViewById(SCREEN_VIEW_IDS[screenId]);
        showView.setVisibility(View.VISIBLE);
        imsFrame.bringChildToFront(showView);
        screen = screenId;
        checkOnLayoutChange();
    }

    /**
     * マルチウィンドウモード切替時のレイアウト調整
     *
     * @param isInMultiWindowMode
     *            true:マルチウィンドウモードが有効 false: マルチウィンドウモードが無効
     */
    private void adjustLayoutOnMultiWindowModeChange(
            boolean isInMultiWindowMode) {
        // Returns early if any view or the layout params are missing. Otherwise it sets the call
        // area height to 0 in multi-window mode, or to the content height minus the control
        // height. For example, content 1920 px and control 600 px give 1320 px.
        Logger.debug("TestCallActivity",
                "adjustLayoutOnMultiWindowModeChange isInMultiWindowMode: "
                        + isInMultiWindowMode);

        // Viewの取得とnullチェック
        View content = findViewById(android.R.id.content);
        View call = findViewById(R.id.sp50_test_layout_call);
        ViewGroup.LayoutParams params = call != null ? call
                .getLayoutParams() : null;
        View control = findViewById(R.id.sp50_test_layout_control);
        if (content == null || call == null || params == null
                || control == null) {
            return;
        }

        // レイアウトを再作成
        params.height = isInMultiWindowMode ? 0 : content.getHeight()
                - control.getHeight();
        call.setLayoutParams(params);
    }

    /**
     * Cancels only the task and not the Timer, so the Timer can still run the duration ticks.
     */
    private void cancelReadyTimer() {
        if (readyTimerTask != null) {
            readyTimerTask.cancel();
            readyTimerTask = null;
        }
    }

    /**
     * Non-null while the screen waits for registration. onRegistered and onUnregisteringChanged
     * both check it.
     */
    private TimerTask readyTimerTask;

    /**
     * Adds a listener that removes itself on the first layout change and then runs
     * doOnLayoutChange, so the sizes are read after the new layout is done. Each call adds one
     * more one-shot listener.
     */
    private void checkOnLayoutChange() {
        Logger.debug("TestCallActivity", "checkOnLayoutChange");

        // レイアウトの変化を要求
        final View content = findViewById(android.R.id.content);
        if (content != null) {
            content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top,
                        int right, int bottom, int oldLeft, int oldTop,
                        int oldRight, int oldBottom) {
                    // リスナーを削除
                    content.removeOnLayoutChangeListener(this);
                    // リスナーの処理を実行
                    doOnLayoutChange();
                }
            });
        }
    }

    /**
     * May run twice, from onPause when finishing and again from onDestroy. Receivers and the
     * listener are removed each time. The call teardown is guarded by the static isActive flag, so
     * it runs only once.
     */
    private synchronized void cleanup() {
        Logger.info("TestCallActivity", "cleanup");
        if (this.readyReceiver != null) {
            unregisterReceiver(readyReceiver);
            readyReceiver = null;
        }
        if (this.shutdownReceiver != null) {
            unregisterReceiver(this.shutdownReceiver);
            this.shutdownReceiver = null;
        }
        if (callingStateMonitor != null) {
            callingStateMonitor.unregisterListener(callingStateListener);
            callingStateMonitor = null;
        }
        if (!isActive) {
            Logger.info("TestCallActivity", "ignore cleanup");
            return;
        }
        // Cleared so that any pending busy-tone stop or auto-close runnable does nothing.
        this.callEnded = false;
        stopSdt();
        if (call != null) {
            call.stopBusyTone();
        }
        // The timer is cancelled here only while dialing or talking. On SP54, terminateCall has
        // already cancelled it.
        if (screen == SCREEN_SP51 || screen == SCREEN_SP53) {
            stopTimer();
        }
        if (callControl != null) {
            callControl.onDestroy();
            callControl.shutdownCallService();
        }
        stopKeyGuard();
        isActive = false;
        // Mirrors the true broadcast from onCreate so receivers see the test call end.
        sendBroadcast(new Intent(ACTION_TEST_CALL).putExtra(EXTRA_TEST_CALLING, false));
        terminateEnabled = false;
        // Undoes the screen-state notification that onCreate sent to the resolver.
        resolver.onScreenStateChanged(this, false);
        Logger.info("TestCallActivity", "cleanup finish");
    }

    /**
     * 通話時間を更新する。
     *
     */
    private void updateDuration() {
        // Runs once per second on the main thread. The record recomputes its duration, then the
        // label shows the new value.
        callRecord.updateDuration();
        updateDurationText();
    }

    /**
     * レイアウトが変化した際の処理を実行
     */
    private void doOnLayoutChange() {
        Logger.debug("TestCallActivity", "doOnLayoutChange");
        // Passes the current multi-window state, so the layout rule matches the window as it is
        // now.
        adjustLayoutOnMultiWindowModeChange(isInMultiWindowMode());
    }

    public void onHoldChanged(Call call) {
    }

    public void onReInvited(Call call) {
    }

    @Override
    public void onBusDisconnected() {
    }

    @Override
    public void onBluetoothConnected(boolean available) {
    }

    public synchronized void onCalling(Call call) {
    }

    public void onRinging(Call call) {
    }

    @Override
    public void onInvited(Call call) {
    }

    @Override
    public void onBusConnected() {
    }

    @Override
    public void onEstablished(Call call) {
        // Stops SDT and overwrites the record date with the answer time. The screen switch is
        // posted to the main thread and skipped if cleanup has run or the call already ended, for
        // example when a cancel raced with the answer.
        Logger.info("TestCallActivity", "onEstablished");
        stopSdt();

        callRecord.setDate(System.currentTimeMillis());

        Logger.info("TestCallActivity",
                "setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)");
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isActive) {
                    if (callEnded) {
                        Logger.debug("TestCallActivity",
                                "onEstablished abort: terminated");
                    } else {
                        startDurationTimer();
                        setScreen(SCREEN_SP53);
                    }
                }
            }
        });
    }

    @Override
    public void onHold(Call call) {
    }

    @Override
    public void onAccepted(Call call) {
    }

    public void onMuteChanged(Call call, boolean muted) {
    }

    public void onUpdated(Call call) {
    }

    public void onConnected(Call call) {
    }

    public void onReleased(Call call) {
    }

    @Override
    public void onStarting(Call call, int cause, String reason) {
        // Only stops SDT. The cause and reason are logged but not stored in the outcome.
        Logger.info("TestCallActivity", "onStarting: cause=[" + cause
                + "], phrasae=[" + reason + "]");
        stopSdt();
    }

    /**
     * 発信失敗を受けて通話を終了する。
     */
    public void handleFailed(int cause, String reason) {
        // Stores both the cause and the phrase, then posts a gated terminateCall. If a cancel
        // already closed the gate, the event is only logged. For example, cause 486 gives result
        // 6, which shows the busy dialog and plays the tone.
        Logger.info("TestCallActivity", "onFailed. cause=[" + cause + "/"
                + CauseText.describeCause(cause) + "], phrase=[" + reason + "]");
        callOutcome.setCause(cause);
        callOutcome.setPhrase(reason);
        // 処理をメインスレッドで実行させる。
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (terminateEnabled) {
                    terminateEnabled = false;
                    terminateCall();
                } else {
                    Logger.info("TestCallActivity", "onFailed: Invalid");
                }
            }
        });
    }

    @Override
    public void onFailed(Call call, int cause, String reason) {
        handleFailed(cause, reason);
    }

    public void onTransferred(Call call) {
    }

    public void onRedirected(Call call) {
    }

    @Override
    public void onTerminated(Call call, int cause, int reason) {
        // Stores only the cause, so the phrase keeps any earlier value. After a talk, the positive
        // duration gives result 1 whatever the cause.
        Logger.info("TestCallActivity",
                "onTerminated: cause=[" + CauseText.describeCause(cause) + "]");
        callOutcome.setCause(cause);
        // 処理をメインスレッドで実行させる。
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (terminateEnabled) {
                    terminateEnabled = false;
                    terminateCall();
                } else {
                    Logger.info("TestCallActivity", "onTerminated: Invalid");
                }
            }
        });
    }

    @Override
    public boolean onReceivingInvite(SipAddress from) {
        // Returns true for every address.
        return true;
    }

    /**
     * Acts only while the ready timer is pending, that is, on the first registration during
     * startup. That registration replaces the timeout with the delayed call start. Later
     * re-registrations are ignored.
     */
    public void onRegistered() {
        Logger.info("TestCallActivity", "onRegistered");
        if (readyTimerTask != null) {
            cancelReadyTimer();
            scheduleOutgoingCall();
        }
    }

    @Override
    public void onRouteChanged(int type) {
    }

    /**
     * Non-null only while registered. cleanup unregisters it and clears the field.
     */
    private BroadcastReceiver shutdownReceiver = null;

    private BroadcastReceiver readyReceiver = null;

    @Override
    public synchronized void onCreate(Bundle savedInstanceState) {

        // The order of steps matters. The action is checked first, then call control is set up,
        // then the bus is connected now or deferred, and finally the dialing screen is shown.
        Logger.notice("TestCallActivity", "onCreate[" + getTaskId() + "]");
        Logger.debug("TestCallActivity",
                "onCreate. version_code=[" + Build.VERSION.SDK_INT + "]");

        // スーパークラスの実行
        super.onCreate(savedInstanceState);

        if (isInMultiWindowMode()) {
            // マルチウィンドウモード有効時
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            // マルチウィンドウモード無効時
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Intentのチェック
        startIntent = getIntent();
        String action = startIntent.getAction();
        // Any other action finishes at once, before isActive is set or any receiver is registered.
        if (!ImsActions.ACTION_IMS_CALL.equals(action)) {
            Logger.notice("TestCallActivity",
                    "Unknown action: action=[" + action + "]");
            finish();
            return;
        }

        // The screen-state true sent here is undone on the setup failure path below and otherwise
        // in cleanup.
        resolver = (CallServiceResolver) SpitzApplication.getObject(2);
        resolver.onScreenStateChanged(this, true);
        imsLauncher = (ImsServiceLauncher) SpitzApplication.getObject(1);
        callControl = CallControl.getInstance(this, new CallControlFactory());
        try {
            // If test-call setup throws, the screen-state notification is undone and the activity
            // finishes before any other state is set.
            callControl.onCreateTestCall(this, mainHandler);
        } catch (Exception e) {
            Logger.notice("TestCallActivity",
                    "onCreateTestCall Exception=[" + e.toString() + "]");
            resolver.onScreenStateChanged(this, false);
            finish();
            return;
        }
        callingStateMonitor = CallingStateMonitor.getInstance();

        // The service counts as ready only when push calling is disabled and the launcher reports
        // ready. Otherwise the bus is connected and the listener registered when the ready
        // broadcast arrives, after the foreground service is started.
        boolean serviceReady = !PushCallUtils.isPushCallEnabled(this)
                && imsLauncher.isReady(this);
        if (!serviceReady) {
            readyReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (MainActivityStarter.ACTION_READY_TO_START.equals(intent
                            .getAction())) {
                        Logger.notice("TestCallActivity", "Ready to start");
                        callControl.connectFrameworkBus();
                        callingStateMonitor.registerListener(callingStateListener);
                    }
                }
            };
            registerReceiver(readyReceiver, new IntentFilter(
                    MainActivityStarter.ACTION_READY_TO_START));
            imsLauncher.startForegroundServiceCompat(this,
                    imsLauncher.getStartIntent(this));
            ((SpitzApplication) getApplication()).onStarted();
        }

        // The Timer must exist before startReadyTimer and any duration ticks schedule on it.
        timer = new Timer();
        isActive = true;
        sendBroadcast(new Intent(ACTION_TEST_CALL).putExtra(EXTRA_TEST_CALLING, true));

        // 画面定義XMLの読み込み
        setContentView(R.layout.act_sp50_test);
        setupButtons();

        callControl.setListener(this);
        new SipUriParser(callControl);

        callOutcome = new CallOutcome();
        this.callEnded = false;
        sensorManager = null;
        // スクリーンロック禁止
        startKeyGuard();
        // Finishes the activity on device shutdown, which leads to cleanup through onPause and
        // onDestroy.
        shutdownReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                    Logger.info("TestCallActivity", "Shutdown...");
                    finish();
                }
            }
        };
        this.registerReceiver(shutdownReceiver, new IntentFilter(
                Intent.ACTION_SHUTDOWN));

        // Routes the volume keys to the voice-call stream while dialing, and again in
        // onEstablished.
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        // 発信待ちタイマーを起動する
        startReadyTimer();

        // onRegistered acts only while readyTimerTask is set, so the ready timer was started
        // before the listener is registered here.
        if (serviceReady) {
            Logger.notice("TestCallActivity", "Service is Ready");
            callControl.connectFrameworkBus();
            callingStateMonitor.registerListener(callingStateListener);
        }
        // Opens the terminate gate, so a cancel during the registration wait still goes through
        // terminateCall.
        setScreen(SCREEN_SP51);
        Logger.notice("TestCallActivity", "onCreate finish");
    }

    /**
     * Turns calling-state monitor events into cancel or terminate actions on the main thread.
     */
    private class CallingStateListener implements
            CallingStateMonitor.CallStateListener {

        /**
         * Posts a terminateCall that runs only if the gate is still open, and closes the gate
         * first.
         */
        private void terminate() {
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (terminateEnabled) {
                        terminateEnabled = false;
                        terminateCall();
                    } else {
                        Logger.info("TestCallActivity",
                                "terminate: Invalid");
                    }
                }
            });

        }


        @Override
        public void onDeviceCallActiveChanged(boolean active) {
            // When a device call becomes active, the test call is cancelled while dialing or hung
            // up while talking. On SP54 the event is ignored.
            Logger.info("TestCallActivity", "onCallActiveChanged. active=[" + active
                    + "]");

            if (active) {
                switch (screen) {
                case SCREEN_SP51:
                        mainHandler.post(new CancelRunnable());
                    break;
                case SCREEN_SP53:
                    mainHandler.post(new TerminateRunnable());
                    break;
                }
            }
        }

        @Override
        public void onUnregisteringChanged(boolean unregistering) {
            Logger.info("TestCallActivity", "onUnregisteredChanged. unreg=["
                    + unregistering + "]");
            // Unregistering while the ready timer is pending is ignored because the screen is
            // still waiting. Otherwise cause -3 gives result 4, with a busy tone and auto-close.
            if (unregistering) {
                if (readyTimerTask != null) {
                    return;
                }
                Logger.info("TestCallActivity", "Unregistered. Terminate call.");
                callOutcome.setCause(-3);
                terminate();
            } else {
                // Registration regained goes through onRegistered, which starts the call only
                // during the initial wait.
                onRegistered();
            }
        }

        @Override
        public void onCallActiveChanged(boolean callable) {
            Logger.info("TestCallActivity", "CallingStateMonitor.onChanged. callable=["
                    + callable + "]");
            if (!callable) {
                switch (screen) {
                case SCREEN_SP51:
                case SCREEN_SP53:
                    // Acts only while dialing or talking when the phone is not idle. It sets cause 486
                    // (result 6), and terminate runs only if terminateEnabled is still set.
                    if (!callingStateMonitor.isPhoneIdle()) {
                        Logger.info("TestCallActivity",
                                "Calling state is busy. Terminate call.");
                        callOutcome.setCause(486);
                        terminate();
                    }
                    break;
                default:
                    break;
                }
            }
        }
    };

    /**
     * Kept as one instance so cleanup can unregister the same listener that was registered.
     */
    private final CallingStateListener callingStateListener = new CallingStateListener();

    @Override
    protected void onDestroy() {
        Logger.notice("TestCallActivity", "onDestroy[" + getTaskId() + "]");
        super.onDestroy();
        // Runs after super.onDestroy. If onPause already cleaned up, this only finds receivers and
        // listeners already cleared.
        cleanup();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
            @NonNull Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);

        // Uses the same orientation rule as onCreate: free rotation in multi-window mode, portrait
        // otherwise.
        setRequestedOrientation(
                isInMultiWindowMode() ? ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // レイアウトの変化をチェック/レイアウト作成
        checkOnLayoutChange();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.notice("TestCallActivity", "onNewIntent[" + getTaskId() + "]");
        super.onNewIntent(intent);
    }

    protected void notifyActivityResumed() {
        resolver.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        // inForeground is cleared first so dialogs requested from here on are deferred. With the
        // proximity method the lock stays held. An ended call that isn't finishing is cleaned up
        // and finished, so leaving the ended screen closes it.
        this.inForeground = false;
        Logger.notice("TestCallActivity", "onPause[" + getTaskId() + "]");
        super.onPause();

        // ProximityMethod利用でない場合はスクリーンロック抑制を解除する
        if (!DeviceProfile.isProximityMethodCall(this)) {
            stopKeyGuard();
        }

        if (isFinishing()) {
            // Activity終了
            cleanup();
        } else if (this.callEnded) {
            Logger.info("TestCallActivity", "onPause finish");
            cleanup();
            finish();
        }
    }

    @Override
    protected void onRestart() {
        Logger.debug("TestCallActivity", "onRestart");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The flag is set before the pending dialog is replayed, so requestDialog shows it instead
        // of deferring it again.
        this.inForeground = true;
        Logger.notice("TestCallActivity", "onResume[" + getTaskId() + "]");
        super.onResume();
        if (null != this.callControl) {
            this.callControl.startAudio();
        }
        // Re-acquires the lock only if onCreate obtained a manager, since onPause or a focus loss
        // may have released it.
        if (hasKeyGuard()) {
            startKeyGuard();
        }

        // requestDialog clears the pending id because it matches, so the dialog is shown once.
        if (-1 != this.pendingDialogId) {
            requestDialog(this.pendingDialogId, this.pendingDialogArgs);
        }
    }

    @Override
    protected void onStart() {
        Logger.debug("TestCallActivity", "onStart");
        super.onStart();
    }

    @Override
    protected void onStop() {
        Logger.debug("TestCallActivity", "onStop");
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // With the proximity method the lock is released on focus loss instead of in onPause.
        Logger.notice("TestCallActivity", "onWindowFocusChanged[" + getTaskId()
                + "], hasFocus: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);

        // focusが外れた場合、ProximityMethodを利用の場合ロックを解除する
        if (DeviceProfile.isProximityMethodCall(this) && !hasFocus) {
            stopKeyGuard();
        }
    }

    @Override
    public void onReady() {
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper helper) {
        // Id 0 is a blank dialog, 11 is the invalid-call notice and 12 is the error dialog with an
        // optional title. In 11 and 12, both close and cancel finish the activity. Other ids go to
        // the base class.
        Dialog dialog;
        switch (id) {
        case 0:
            dialog = new BlankDialog(this);
            break;
        case 11:
            dialog = new AlertDialog.Builder(this)
                    .setNeutralButton(R.string.common_close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface di, int which) {
                                    finish();
                                }
                            })
                    .setMessage(getString(R.string.sp50_invalid_call)).create();
            helper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    finish();
                }
            });
            break;
        case 12:
            // args is non-null here because showErrorDialog always passes a bundle for id 12.
            String title = args.getString("error_title");
            String message = args.getString("error_message");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            if (title != null) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            builder.setPositiveButton(R.string.common_close,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int which) {
                            finish();
                        }
                    });
            helper.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    finish();
                }
            });
            dialog = builder.create();
            break;
        default:
            dialog = super.onCreateDialog(id, args, helper);
            break;
        }
        return dialog;
    }

    /**
     * The raw tel number is stored on the record before normalization, so the record keeps what
     * was dialed even when normalization rejects it. Returns null if the data is not a tel URI or
     * the number is illegal.
     */
    protected AudioRoute resolveCallee(String data, CallLogRecord call) {
        String number = parseCalleeNumber(data);
        if (number == null) {
            Logger.error("TestCallActivity", "Failed to resolve URI.");
            return null;
        }
        Logger.notice("TestCallActivity", "number=[" + number + "]");
        call.setNumber(number);
        String phoneNumber = normalizeNumber(number);
        if (phoneNumber == null) {
            Logger.warn("TestCallActivity", "Illegal phone number.");
            return null;
        }
        SipUri uri = callControl.createUri(phoneNumber);
        Logger.notice("TestCallActivity", "uri=[" + uri + "]");
        return uri;
    }

    protected String normalizeNumber(String trueNumber) {
        // Decodes %2B and %23 and removes runs of - . ( ). For example, "%2B81-90(1234)5678"
        // becomes "+819012345678", which passes the global check. Strings with spaces match
        // neither pattern and give null.
        trueNumber = trueNumber.replace("%2B", "+").replace("%23", "#")
                .replaceAll("[-.()]+", "");
        Logger.notice("TestCallActivity", "Removed visual-separator [" + trueNumber
                + "]");
        if (trueNumber.matches("[*#0-9a-fA-F]+")) {
            Logger.notice("TestCallActivity", "Phone number is local");
        } else {
            if (trueNumber.matches("^[+][0-9]+")) {
                Logger.notice("TestCallActivity", "Phone number is global");
            } else {
                Logger.notice("TestCallActivity", "Phone number is illegal");
                return null;
            }
        }
        // Only numbers that pass one of the two patterns reach the resolver's normalization.
        return resolver.normalizeNumber(trueNumber);
    }

    /**
     * Returns null when parsing throws either exception, and also for URIs that are not tel, such
     * as sip URIs.
     */
    protected String parseCalleeNumber(String data) {
        AudioRoute uri;
        try {
            uri = AudioRoute.parse(data);
        } catch (IllegalArgumentException e) {
            Logger.warnException("TestCallActivity", "failed to parse URI. data=[" + data
                    + "]", e);
            return null;
        } catch (HeaderParseException e) {
            Logger.warnException("TestCallActivity", "failed to parse URI. data=[" + data
                    + "]", e);
            return null;
        }
        if (uri.isTelUri()) {
            TelUri tel = (TelUri) uri;
            return tel.getNumber();
        }
        return null;
    }

    protected void setupButtons() {
        // Both callbacks post runnables, so the cancel and terminate logic runs on the main thread
        // like the other end paths.
        setupDefaultEndCall(new ActionCallback() {
            @Override
            public void onAction() {
                Logger.info("TestCallActivity", "onClick: cancel");
                mainHandler.post(new CancelRunnable());
            }
        });
        setupAltEndCall(new ActionCallback() {
            @Override
            public void onAction() {
                Logger.info("TestCallActivity", "onClick: terminate");
                mainHandler.post(new TerminateRunnable());
            }
        });
    }

    protected void setupCall(Intent data) {
        // Returns early if cleanup ran during the 250 ms delay.
        if (!isActive) {
            Logger.info("TestCallActivity",
                    "Failed to setupCall: isActive: false");
            return;
        }

        Uri host = data.getData();
        Logger.notice("TestCallActivity", "outgoing call. data=[" + host + "]");

        callRecord = new CallLogRecord(2);
        // The setup time is stamped here and replaced with the answer time in onEstablished.
        callRecord.setDate(System.currentTimeMillis());
        AudioRoute uri = resolveCallee(host.toString(), callRecord);
        Logger.info("TestCallActivity", "outgoing call. callee=[" + uri + "]");
        final boolean privacy = false;
        // A callee that cannot be resolved, or a monitor that reports not-calling, shows dialog 11
        // without placing the call.
        if (uri == null || callingStateMonitor.isNotCalling()) {
            Logger.warn("TestCallActivity", "Failed to outgoing call.");
            showCallFailedDialog();
            return;
        }
        // When placeCall returns false, dialog 11 is shown. On success audio resumes and SDT
        // starts.
        if (!placeCall(uri, privacy)) {
            Logger.warn("TestCallActivity", "Failed to make call.");
            showCallFailedDialog();
            return;
        } else {
            callControl.resumeAudio();
        }
        startSdt();

        Logger.notice("TestCallActivity", "outgoing call. call=[" + callRecord
                + "], privacy=[" + privacy + "]");
        screen = SCREEN_SP51;
    }

    /**
     * Resets the duration to 0 and shows it. It then ticks every 1000 ms, starting after 1000 ms,
     * on the shared Timer, and each tick posts updateDuration to the main thread. The ticks end
     * when terminateCall or cleanup cancels the Timer.
     */
    protected void startDurationTimer() {
        callRecord.setDuration(0L);
        updateDurationText();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDuration();
                    }
                });
            }
        }, 1000, 1000);
    }

    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0604C;
    }

    protected void updateDurationText() {
        // The text comes from the record's current duration, formatted by CallLabelLookup.
        TextView duration = (TextView) findViewById(R.id.sp50_test_duration);
        duration.setText(CallLabelLookup.getLocalizedCallLabel(this,
                callRecord.getDuration()));
    }

    /**
     * Cancels the whole Timer, so nothing can be scheduled on it afterwards.
     */
    protected void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Used by the cancel button and by a device call becoming active while dialing. It first
     * removes the ready timer and any pending start so no call gets placed. If the gate is open it
     * sets cause 487, hangs up any call, disables the cancel button and terminates. An IOException
     * from hangup sets cause -2 with its message, which gives result 4.
     */
    private class CancelRunnable implements Runnable {
        @Override
        public void run() {
            Logger.notice("TestCallActivity", "sp51Cancel: cancel run");
            cancelReadyTimer();
            mainHandler.removeCallbacks(startCallRunnable);
            
            if (terminateEnabled) {
                try {
                    terminateEnabled = false;
                    callOutcome.setCause(487);
                    Logger.debug("TestCallActivity", "sp51Cancel: cancel");
                    if (call != null) {
                        call.hangup();
                    }
                    findViewById(ViewIds.getCancelButtonId()).setEnabled(false);
                    terminateCall();
                } catch (IOException e) {
                    callOutcome.setCause(-2);
                    callOutcome.setPhrase(e.getMessage());
                    terminateCall();
                }
            } else {
                // With the gate already closed, only the button is disabled, so repeated taps do
                // nothing further.
                Logger.debug("TestCallActivity", "sp51Cancel: cancel Invlid");
                findViewById(ViewIds.getCancelButtonId()).setEnabled(false);
            }
            Logger.notice("TestCallActivity", "sp51Cancel: cancel end");
        }
    }

    /**
     * Sets cause 0 before hanging up. A talked call gives result 1 from its duration. A hangup
     * IOException sets cause -2, which gives result 4 if no duration was recorded.
     */
    private class TerminateRunnable implements Runnable {
        @Override
        public void run() {
            Logger.notice("TestCallActivity", "sp53Terminate: terminate run");
            if (terminateEnabled) {
                try {
                    terminateEnabled = false;
                    callOutcome.setCause(0);
                    call.hangup();
                    findViewById(ViewIds.getTerminateButtonId()).setEnabled(false);
                    terminateCall();
                } catch (IOException e) {
                    callOutcome.setCause(-2);
                    callOutcome.setPhrase(e.getMessage());
                    terminateCall();
                }
            } else {
                Logger.debug("TestCallActivity", "sp53Terminate: terminate Invlid");
                findViewById(ViewIds.getTerminateButtonId()).setEnabled(false);
            }
            Logger.notice("TestCallActivity", "sp53Terminate: terminate end");
        }
    }
}
