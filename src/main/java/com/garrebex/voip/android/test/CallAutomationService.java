/*
 * Foreground service that drives the app's own screens to run repeated call tests, in outgoing or
 * incoming mode as chosen by the start intent. Activity lifecycle callbacks track the resumed
 * activity and start the flow: MainActivity starting begins an outgoing cycle, while CallActivity
 * starting or an incoming-notification broadcast schedules an accept. Steps run as ScheduledAction
 * runnables on the main-thread handler, and each step chooses and schedules the next, so the
 * dialer's digit, start and stop buttons get clicked in order. Only one step can be pending at a
 * time, held in scheduledAction, and the loop ends through stopSelf once the test count is used
 * up.
 */
package com.garrebex.voip.android.test;

import app.notification.ResourceRegistry;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.contacts.ui.ImsActions;
import app.util.Logger;

import com.garrebex.voip.android.client.MainActivity;
import com.altaria.android.ims.call.ResourceIds;
import com.altaria.android.ims.call.client.CallActivity;

import extension.ExtensionCommand;
import extension.ExtensionServiceBinder;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;

// Dev NOTE: 自動発着信テスト用サービス
// - 発信テストの場合: MainActivity が開始されたら発信を繰り返す
// - 着信テストの場合: CallActivity の開始または着信通知を受信したら応答する
public class CallAutomationService extends Service {

    private static final String TAG = "CallAutomationService";

    /**
     * The same ID is passed to startForeground and notify, so each status update replaces the
     * foreground notification.
     */
    private static final int NOTIFICATION_ID = 5;

    /**
     * Chooses which branch every step takes; read from the start intent and defaulting to true.
     */
    private boolean outgoing;

    /**
     * Holds only the characters left by filterDialNumber, dialed one per DIAL step.
     */
    private String remoteNumber;
    /**
     * All delays are in milliseconds, converted from the seconds given in the start intent.
     */
    private long initialDelay;
    private long dialActionDelay;
    private long startActionDelay;
    private long stopActionDelay;
    private long acceptActionDelay;
    private boolean showOtoku;
    private long closeOtokuDelay;
    /**
     * Zero or negative means no limit, as checked in hasRemainingTests.
     */
    private int maxTestCount;
    /**
     * Used when a step leaves its delay unset or the configured delay is not positive.
     */
    private static final long defaultActionDelay = 5 * 1000;
    /**
     * Index into remoteNumber of the next digit to press; it only advances when the button press
     * succeeded.
     */
    private int digitIndex = 0;
    /**
     * Cycles started so far, incremented by each outgoing NONE step.
     */
    private int testCount;

    /**
     * Weak so the service does not keep a paused activity alive; set on resume and cleared on
     * pause.
     */
    private WeakReference<Activity> foregroundActivityRef = null;
    private Handler handler;
    /**
     * The single pending step; null means nothing is queued, which lets scheduleNextAction accept
     * a new one.
     */
    private ScheduledAction scheduledAction = null;
    private CallReceiver callReceiver;
    private ActivityTracker lifecycleCallbacks = null;
    private NotificationManager notificationManager;
    private ExtensionServiceBinder controller;

    // Dev NOTE: テスト用のアクション
    enum CallAction {
        /**
         * NONE begins an outgoing cycle and also serves as the "go idle" step after an incoming
         * accept.
         */
        NONE, DIAL, START, STOP, CLOSE_OTOKU_DIALOG
    }

    // -------------------------------------------------------------------------
    // Method
    // -------------------------------------------------------------------------
    private synchronized void scheduleNextAction(CallAction nextAction, long delay) {
        Logger.trace(TAG, "scheduleNextAction, nextAction=[" + nextAction + "]" + ", delay=[" + delay + "]");
        if(nextAction == null) {
            return;
        }
        // A second request while one step is pending is dropped, so overlapping triggers such as
        // MainActivity restarting or a duplicate ringing event cannot start a parallel sequence.
        if(scheduledAction != null) {
            Logger.debug(TAG, "skip scheduleNextAction, nextAction=[" + scheduledAction.action + "] is already scheduled");
            return;
        }
        // The stop check happens only when a new cycle would begin, so a running cycle always
        // finishes its STOP step first.
        if(CallAction.NONE.equals(nextAction) && !hasRemainingTests()) {
            Logger.debug(TAG, "test is complete");
            stopSelf();
            return;
        }

        scheduledAction = new ScheduledAction(nextAction);
        handler.postDelayed(scheduledAction, delay);
    }

    // Dev NOTE: テスト用に数字と * # + 以外を除去した番号にする
    private String filterDialNumber(String number) {
        // Null and empty input are returned unchanged.
        if (number == null || number.length() < 1) return number;
        char[] chars = number.toCharArray();
        StringBuilder sb = new StringBuilder();
        // For example "+12-34 #5" keeps "+", digits, "#" and drops spaces and dashes, giving
        // "+1234#5".
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case '*':
                case '#':
                case '+':
                    sb.append(chars[i]);
                    break;
                default:
                    break;
            }
        }

        return sb.toString();
    }

    private synchronized void cancelNextAction() {
        Logger.trace(TAG, "cancelNextAction");
        // Removing the callback before clearing the field keeps a step from running after it was
        // cancelled.
        if(scheduledAction != null) {
            handler.removeCallbacks(scheduledAction);
            scheduledAction = null;
        }
    }

    private boolean hasRemainingTests() {
        // For example with maxTestCount 3, counts 0 to 2 leave tests remaining and 3 ends them;
        // with 0 the check is always true.
        return maxTestCount <= 0 || testCount < maxTestCount;
    }

    private Notification buildNotification(String message) {
        // The channel ID comes from a resource string and must name an existing channel on API
        // levels that require one.
        String channelId = getString(ResourceRegistry.StringIds.notificationChannelId());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(ResourceIds.DrawableIds.notificationIcon())
                .setTicker(message)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setOngoing(true)
                .setContentTitle(getString(ResourceIds.StringIds.notificationTitle()))
                .setContentText(message);
        // The builder call is limited to Android 10 and later, where the platform API exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setAllowSystemGeneratedContextualActions(false);
        }
        return builder.build();
    }

    private void updateNotification() {
        String message;
        if(outgoing) {
            // The pattern is filled with number, current count and maximum in that order.
            message = MessageFormat.format(getString(ResourceIds.StringIds.outgoingTestStatus()), remoteNumber, testCount, maxTestCount);
        } else {
            message = getString(ResourceIds.StringIds.incomingTestStatus());
        }
        notificationManager.notify(NOTIFICATION_ID, buildNotification(message));
    }

    private void handleRinging() {
        Logger.trace(TAG, "onRinging");
        // Incoming calls are accepted through the START step after the configured accept delay.
        scheduleNextAction(CallAction.START, acceptActionDelay);
    }

    private void scheduleDefaultAction(CallAction nextAction) {
        scheduleNextAction(nextAction, defaultActionDelay);
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Logger.trace(TAG, "onCreate");
        super.onCreate();

        // Registered at creation so activity starts are seen before any test step can be
        // scheduled.
        lifecycleCallbacks = new ActivityTracker();
        getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
        // Main looper so the scheduled view clicks run on the UI thread, where views must be
        // touched.
        handler = new Handler(Looper.getMainLooper());
        controller = new ExtensionServiceBinder(getApplicationContext());
        // Bound here so clickAcceptCallButton can send commands through it later.
        controller.bind();

        IntentFilter filter = new IntentFilter(ImsActions.ACTION_INCOMING_NOTIFICATION);
        callReceiver = new CallReceiver();
        registerReceiver(callReceiver, filter);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Started with an empty message; onStartCommand replaces it once the test settings are
        // known.
        startForeground(NOTIFICATION_ID, buildNotification(""));
    }

    @Override
    public void onDestroy() {
        Logger.trace(TAG, "onDestroy");
        super.onDestroy();

        // Cancelled first so no queued step runs against a destroyed service.
        cancelNextAction();

        if (lifecycleCallbacks != null) {
            getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        }
        if (controller != null) {
            controller.unbind();
        }
        if (callReceiver != null) {
            unregisterReceiver(callReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.trace(TAG, "onStartCommand");

        // A new start command abandons any step in flight; the next cycle only begins on the next
        // MainActivity start or ringing event.
        if(scheduledAction != null) {
            Logger.debug(TAG, "service is already running, cancel next action");
            cancelNextAction();
        }

        // A null intent keeps the settings from the previous start unchanged.
        if(intent != null) {
            outgoing = intent.getBooleanExtra("is_outgoing", true);
            if(outgoing) {
                remoteNumber = intent.getStringExtra("remote_number");
                remoteNumber = filterDialNumber(remoteNumber);

                // Casting to long before multiplying keeps large second values from overflowing
                // int; the default 5 becomes 5000 ms.
                initialDelay = ((long) intent.getIntExtra("delay_initial", 5)) * 1000;
                dialActionDelay = ((long) intent.getIntExtra("delay_dial", 1)) * 1000;
                startActionDelay = ((long) intent.getIntExtra("delay_start_call", 5)) * 1000;
                stopActionDelay = ((long) intent.getIntExtra("delay_stop_call", 30)) * 1000;
                closeOtokuDelay = ((long) intent.getIntExtra("delay_close_otoku", 5)) * 1000;
                showOtoku = intent.getBooleanExtra("show_otoku", false);
                maxTestCount = intent.getIntExtra("max_test_count", 0); // <= 0: means unlimited

                Logger.debug(TAG, "mRemoteNumber=[" + remoteNumber + "], mInitialDelay=[" + initialDelay + "]" + ", mDialActionDelay=[" + dialActionDelay + "]"
                        + ", mStartActionDelay=[" + startActionDelay + "]" + ", mStopActionDelay=[" + stopActionDelay + "]"
                        + ", mCloseOtokuDialogActionDelay=[" + closeOtokuDelay + "], mShowOtoku=[" + showOtoku + "], mMaxTestCount=[" + maxTestCount + "]");

                // Restarting an outgoing run resets progress, so the count starts again from zero.
                digitIndex = 0;
                testCount = 0;
            } else {
                acceptActionDelay = ((long) intent.getIntExtra("delay_accept_call", 5)) * 1000;

                Logger.debug(TAG, "mAcceptActionDelay=[" + acceptActionDelay + "]");
            }
            // Updated only when settings were read, so a null intent leaves the notification as it
            // was.
            updateNotification();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // -------------------------------------------------------------------------
    // Class
    // -------------------------------------------------------------------------
    private class ScheduledAction implements Runnable {
        /**
         * The step this runnable performs when the handler fires it.
         */
        private final CallAction action;

        public ScheduledAction(CallAction action) {
            this.action = action;
        }

        @Override
        public void run() {
            // Cleared first so the scheduleNextAction call at the end of this step is not rejected
            // as a duplicate.
            scheduledAction = null;
            CallAction nextAction = null;
            // The value -1 marks "not set", which makes the end of run fall back to the default
            // delay.
            long delay = -1;
            switch (action) {
                case NONE:
                    if(outgoing) {
                        // Each outgoing cycle dials from the first digit and counts one more test
                        // before falling through to dial it.
                        digitIndex = 0;
                        testCount += 1;
                        updateNotification();
                    }
                    // fall through: 最初の桁をダイアルする
                case DIAL:
                    // Incoming mode does nothing here, so NONE after an accept leaves no next step
                    // and the service waits for the next ringing event.
                    if(!outgoing) {
                        break;
                    }

                    // If the button is missing or disabled the index stays, so the same digit is
                    // tried again after dialActionDelay.
                    if(clickNumberButton()) {
                        digitIndex += 1;
                    }

                    // Keeps dialing until currentNumberDigit runs past the end, then moves on to
                    // pressing start.
                    if(currentNumberDigit() != null) {
                        nextAction = CallAction.DIAL;
                        delay = dialActionDelay;
                    } else {
                        nextAction = CallAction.START;
                        delay = startActionDelay;
                    }
                    break;
                case START:
                    if(outgoing) {
                        // A failed press retries START after startActionDelay until the call
                        // button is available.
                        if(clickStartCallButton()) {
                            nextAction = CallAction.STOP;
                            delay = stopActionDelay;
                        } else {
                            nextAction = CallAction.START;
                            delay = startActionDelay;
                        }
                    } else {
                        // Incoming accept does not depend on a view; the command goes through the
                        // bound controller.
                        clickAcceptCallButton();
                        // No delay is set, so NONE is scheduled after the 5 s default.
                        nextAction = CallAction.NONE;
                    }
                    break;
                case STOP:
                    if(outgoing) {
                        if(clickStopCallButton()) {
                            // With showOtoku the dialog-closing step runs before the next cycle;
                            // otherwise NONE begins the next cycle after initialDelay.
                            if(showOtoku) {
                                nextAction = CallAction.CLOSE_OTOKU_DIALOG;
                                delay = closeOtokuDelay;
                            } else {
                                nextAction = CallAction.NONE;
                                delay = initialDelay;
                            }
                        } else {
                            nextAction = CallAction.STOP;
                            delay = stopActionDelay;
                        }
                    }
                    break;
                case CLOSE_OTOKU_DIALOG:
                    if(outgoing) {
                        // Retries after closeOtokuDelay until the dialog's close button is found
                        // and clicked.
                        if(closeOtokuDialog()) {
                            nextAction = CallAction.NONE;
                            delay = initialDelay;
                        } else {
                            nextAction = CallAction.CLOSE_OTOKU_DIALOG;
                            delay = closeOtokuDelay;
                        }
                    }
                    break;
                default:
                    Logger.warn(TAG, "unknown action, action=[" + action + "]");
                    break;
            }
            if(nextAction != null) {
                // For example a start intent with delay_dial 0 gives dialActionDelay 0, so the
                // DIAL step falls back to 5000 ms.
                if(delay > 0) {
                    scheduleNextAction(nextAction, delay);
                } else {
                    scheduleDefaultAction(nextAction);
                }
            }
        }

        // Dev NOTE: 着信を検知したらAcceptする
        private void clickAcceptCallButton() {
            Logger.trace(TAG, "clickAcceptCallButton");
            controller.sendMessage(ExtensionCommand.ACCEPT_CALL.getCode(), null);
        }

        private boolean clickNumberButton() {
            // Returns false when every digit has been dialed, which leaves digitIndex unchanged.
            String number = currentNumberDigit();
            Logger.trace(TAG, "clickNumberButton, number=[" + number + "]");
            if (number == null) {
                return false;
            }

            // Dev NOTE: 0~9までの数字、*、#、+ のみ受け付ける
            int viewId = -1;
            switch (number) {
                case "0":
                    viewId = ResourceIds.ViewIds.digit0Button();
                    break;
                case "1":
                    viewId = ResourceIds.ViewIds.digit1Button();
                    break;
                case "2":
                    viewId = ResourceIds.ViewIds.digit2Button();
                    break;
                case "3":
                    viewId = ResourceIds.ViewIds.digit3Button();
                    break;
                case "4":
                    viewId = ResourceIds.ViewIds.digit4Button();
                    break;
                case "5":
                    viewId = ResourceIds.ViewIds.digit5Button();
                    break;
                case "6":
                    viewId = ResourceIds.ViewIds.digit6Button();
                    break;
                case "7":
                    viewId = ResourceIds.ViewIds.digit7Button();
                    break;
                case "8":
                    viewId = ResourceIds.ViewIds.digit8Button();
                    break;
                case "9":
                    viewId = ResourceIds.ViewIds.digit9Button();
                    break;
                case "*":
                    viewId = ResourceIds.ViewIds.starButton();
                    break;
                case "#":
                    viewId = ResourceIds.ViewIds.poundButton();
                    break;
                case "+":
                    // A "+" is entered by long-pressing the 0 key rather than by a separate
                    // button.
                    return longClickViewById(ResourceIds.ViewIds.digit0Button());
                default:
                    break;
            }

            // The default branch leaves viewId at -1, which clickViewById rejects and reports as a
            // failed press.
            return clickViewById(viewId);
        }

        private boolean clickStartCallButton() {
            Logger.trace(TAG, "clickStartCallButton");
            return clickViewById(ResourceIds.ViewIds.startCallButton());
        }

        private boolean clickStopCallButton() {
            Logger.trace(TAG, "clickStopCallButton");
            return clickViewById(ResourceIds.ViewIds.stopCallButton());
        }

        private boolean closeOtokuDialog() {
            Logger.trace(TAG, "closeOtokuDialog");
            // The dialog is found by its fragment tag in the current activity, then its close
            // button by view ID.
            return clickDialogButton("CallActivity:dialog:9", ResourceIds.ViewIds.otokuDialogCloseButton());
        }

        private View findViewInActivity(int viewId) {
            Activity activity = currentActivity();
            if (activity != null) {
                return activity.findViewById(viewId);
            }

            return null;
        }

        private String currentNumberDigit() {
            String number = null;
            // Returns a one-character string for the digit at digitIndex, or null when the index
            // is past the end or the number is missing.
            if(remoteNumber != null && remoteNumber.length() >= 1 && digitIndex < remoteNumber.length()) {
                number = remoteNumber.substring(digitIndex, digitIndex + 1);
            }
            return number;
        }

        private Activity currentActivity() {
            Activity activity = null;
            if(foregroundActivityRef != null) {
                activity= foregroundActivityRef.get();
            }
            return activity;
        }

        private boolean clickViewById(int viewId) {
            // IDs that are not positive are rejected without a lookup; success means an enabled
            // view was found, whatever performClick returns.
            if(viewId > 0) {
                View view = findViewInActivity(viewId);
                if (view != null && view.isEnabled()) {
                    view.performClick();
                    return true;
                }
            }
            return false;
        }

        private boolean clickDialogButton(String tag, int viewId) {
            // Only a FragmentActivity can hold the tagged DialogFragment, and the result here is
            // performClick's own return value.
            if(viewId > 0) {
                Activity activity = currentActivity();
                if (activity instanceof FragmentActivity) {
                    FragmentActivity fa = (FragmentActivity) activity;
                    DialogFragment df = (DialogFragment) fa.getSupportFragmentManager().findFragmentByTag(tag);
                    if (df != null) {
                        Dialog dialog = df.getDialog();
                        if (dialog != null) {
                            View view = dialog.findViewById(viewId);
                            if (view != null && view.isEnabled()) {
                                return view.performClick();
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Same lookup and enabled check as clickViewById, but performs a long press.
         */
        private boolean longClickViewById(int viewId) {
            if(viewId > 0) {
                View view = findViewInActivity(viewId);
                if (view != null && view.isEnabled()) {
                    view.performLongClick();
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Starts test steps when the relevant screens start and keeps foregroundActivityRef pointing
     * at the resumed activity.
     */
    private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(@NonNull Activity activity) {
            Logger.trace(TAG, "onActivityStarted, activity=[" + activity + "]");
            // Only the mode-matching screen acts: CallActivity for incoming, MainActivity for
            // outgoing.
            if(activity instanceof CallActivity) {
                if(!outgoing) {
                    handleRinging();
                }
            } else if(activity instanceof MainActivity) {
                if(outgoing) {
                    // If a step is already pending this is ignored, so returning to MainActivity
                    // mid-cycle does not restart dialing.
                    scheduleNextAction(CallAction.NONE, initialDelay);
                }
            }
        }

        @Override
        public void onActivityResumed(@NonNull Activity activity) {
            Logger.trace(TAG, "onActivityResumed, activity=[" + activity + "]");
            // Replaced on every resume so view lookups always target the newest resumed activity.
            foregroundActivityRef = new WeakReference<>(activity);
        }

        @Override
        public void onActivityPaused(@NonNull Activity activity) {
            Logger.trace(TAG, "onActivityPaused, activity=[" + activity + "]");
            // Clears only when the paused activity is the tracked one, so a later resume of
            // another activity is not wiped out.
            if (foregroundActivityRef != null && activity == foregroundActivityRef.get()) {
                foregroundActivityRef.clear();
                Logger.debug(TAG, "onActivityPaused, activity=[" + activity + "] ref is cleared");
            }
        }

        @Override
        public void onActivityStopped(@NonNull Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(@NonNull Activity activity) {

        }
    }

    private class CallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast matching the registered filter counts as ringing; if CallActivity
            // already queued START, this call is skipped as a duplicate.
            handleRinging();
        }
    }
}
