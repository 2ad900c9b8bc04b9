/*
 * Runs a one-off test call: it plays an opening guidance recording, streams media to a configured
 * server for a configured number of seconds, plays a closing recording and then closes. onCreate
 * checks that the phone is idle and a network is connected. It then moves a SoundControl to IDLE,
 * registers shutdown, phone-state and network listeners, and posts prepareCall 250 ms later.
 * prepareCall resolves the server and moves SoundControl through PREPARED and GUIDANCE_START. From
 * there, playback callbacks and a StopGuidanceTask on the shared Timer move it to MEDIA_CALL,
 * GUIDANCE_STOP and DONE. Failure paths and both end-call buttons reach finishWithError, which
 * shows the ending screen and either finishes or shows an error dialog; dialogs asked for while
 * paused are shown on the next onResume.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrebex.voip.android.com050plus.R;
import com.altaria.android.ims.call.ComApplication;

import app.voip.bridge.ImsSettingsHandler;

import app.brabevik.CellularNetworkState;
import app.brabevik.MobileNetworkState;
import app.brabevik.NetworkInfo;
import app.brabevik.NetworkInfoUtils;
import app.brabevik.NetworkState;
import app.brabevik.WifiNetworkState;

import app.util.AddressHelper;
import app.util.DeviceProfile;
import app.util.DialogHelper;
import app.util.Logger;
import app.util.TelephonyUtils;
import app.util.WakeLockManager;

import app.call.CallLabelLookup;
import app.call.state.BlankDialog;
import app.jaltatix.ConfigKeys;
import app.sound.EsoundManager;
import app.sound.SoundEngineSession;

import dialer.ActionCallback;

import ims.ui.ImsConstants;
import ims.ui.PrefKeys;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

import sip.session.MediaSession;

import pcall.network.NetworkMonitor;

/**
 * UI and lifecycle work runs on the main thread, but the Timer tasks and some SoundControl
 * callbacks can run elsewhere, so they reach the views only through handler or finishWithError.
 */
public class NonMemberTestCallActivity extends BasicTestCallActivity {

    /**
     * Indexed by screen id: 0 is the outgoing screen, 1 the talking screen and 2 the ending
     * screen. The order must match the cases in updateScreen.
     */
    protected static final int[] screenIds = new int[]{
            R.id.sp51_test,
            R.id.sp53_test,
            R.id.sp54_test
    };
    /**
     * Set true at the start of onCreate and false at the end of onDestroy; being static, it can be
     * read without an instance of this activity.
     */
    public static boolean isActive = false;
    private static final String TAG = "NonMemberTestCallActivity";
    /**
     * Shared source for the random local RTP port and the random media key bytes.
     */
    private static final SecureRandom random = new SecureRandom();
    /**
     * Entry 0 is played on entering GUIDANCE_START and entry 1 on entering GUIDANCE_STOP. Because
     * the array is static, the file set by copyGuidanceFile stays in place from one activity
     * instance to the next.
     */
    private static GuidanceFile[] guidanceFiles = new GuidanceFile[]{
            new GuidanceFile(R.raw.tcall_a1, "tcall_a1.wav"),
            new GuidanceFile(R.raw.tcall_a2, "tcall_a2.wav")
    };
    /**
     * Slot 0 is set after shutdownReceiver is registered, and slot 1 only when the call state
     * listener registration returns true. releaseResources reads these so it unregisters only what
     * was registered, for example after onCreate returned early. Slots 2 and 3 are never set here.
     */
    private final boolean[] registeredFlags = new boolean[]{
            false,//shutdownReceiver
            false,//phoneStateListener
            false,
            false
    };
    /**
     * True between onResume and onPause; showDialogOrDefer uses it to decide between showing a
     * dialog now and keeping it for later.
     */
    private boolean inForeground2 = false;
    /**
     * -1 means no dialog is waiting; any other value is a dialog id to show on the next onResume.
     */
    private int pendingDialogId2 = -1;
    private Bundle pendingDialogArgs = null;
    /**
     * Index into screenIds of the screen now shown; updateScreen hides that view before showing
     * the new one.
     */
    private int screenId2;
    /**
     * elapsedRealtime value taken when the call starts, so the duration keeps counting across deep
     * sleep and clock changes.
     */
    private long callStartTime;
    private CallConfig callConfig;
    private SensorManager sensorManager;
    /**
     * One Timer runs both the duration ticks and the end-of-call task. It is created in onCreate
     * only after the idle and network checks pass, and cancelled in onDestroy.
     */
    private Timer callTimer;
    private DurationTask durationTask;
    private StopGuidanceTask stopGuidanceTask;
    private SoundControl soundControl;
    /**
     * Bound to the main looper, so Runnables posted from Timer threads or callbacks touch views on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private NetworkMonitor networkMonitor;
    private NetworkState networkState;
    /**
     * Stays null until the first startKeyGuard; hasKeyGuard tests this before any release or
     * reacquire.
     */
    private WakeLockManager keyGuard = null;
    private NetworkMonitor.Listener networkListener;
    /**
     * Terminates the test call when the device shuts down.
     */
    private final BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
                Logger.info(TAG, "Shutdown...");
                try {
                    // Moving to DONE only resets the engine session. The finally block makes sure
                    // the activity still ends even if that throws.
                    NonMemberTestCallActivity.this.soundControl.transitionTo(CallState.DONE);
                } catch (Throwable e) {
                    Logger.warnException(TAG, "shutdownReceiver: failed to terminate test call", e);
                } finally {
                    finishWithError(ErrorType.NONE);
                }
            }
        }
    };
    /**
     * An off-hook state means a phone call is active on the device, so the test call is ended.
     * Idle and ringing leave it running.
     */
    private TelephonyUtils.CallStateCallback phoneStateListener = new TelephonyUtils.CallStateCallback() {

        private String stateName(int callState) {

            switch(callState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    return "CALL_STATE_IDLE";
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    return "CALL_STATE_OFFHOOK";
                case TelephonyManager.CALL_STATE_RINGING:
                    return "CALL_STATE_RINGING";
                default:
                    return "UNKNOWN_STATE(" + callState + ")";
            }
        }

        @Override
        public void onCallState(int state, String number) {
            Logger.verbose(TAG, "phoneStateListener: state=[" + stateName(state) + "], number=[" + number + "]");

            switch(state) {
                case TelephonyManager.CALL_STATE_IDLE:
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.debug(TAG, "phoneStateListener: ignore event. state=[CALL_STATE_IDLE]");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.debug(TAG, "phoneStateListener: terminate test call. state=[" + stateName(state) + "]");
                    try {
                        NonMemberTestCallActivity.this.soundControl.transitionTo(CallState.DONE);
                    } catch (Throwable e) {
                        Logger.warnException(TAG, "phoneStateListener: failed to terminate test call", e);
                    } finally {
                        finishWithError(ErrorType.NONE);
                    }
                    break;
                default:
                    Logger.warn(TAG, "phoneStateListener: unknown state=[" + stateName(state) + "]");
                    break;
            }
        }
    };

    /**
     * Registration order matters for cleanup: each registration sets its flag only when it
     * succeeds, and releaseResources undoes them in reverse order. The wake lock is taken before
     * the current call state is requested through TelephonyUtils.
     */
    private void setupListeners() {

        registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));
        registeredFlags[0] = true;
        if(TelephonyUtils.registerCallStateListener(this, phoneStateListener)) {
            registeredFlags[1] = true;
        }
        registerNetworkCallback();
        sensorManager = null;

        startKeyGuard();
        TelephonyUtils.requestCallState(this, phoneStateListener);
    }

    /**
     * Only one dialog can wait. A second request while in the background replaces the first; for
     * example, two errors while paused leave only the second to show on resume. Showing the
     * waiting id clears it so onResume does not show it again.
     */
    private void showDialogOrDefer(int id, Bundle args) {

        if(inForeground2) {
            DialogHelper.showDialog(this, id, args);
            if(id == pendingDialogId2) {
                pendingDialogId2 = -1;
                pendingDialogArgs = null;
            }
        } else {
            pendingDialogId2 = id;
            pendingDialogArgs = args;
            Logger.info(TAG, "App is in background. Pending showDialog id: " + pendingDialogId2);
        }
    }

    /**
     * Dialog id 11 is built in onCreateDialog, which reads the message resource back from the same
     * bundle key.
     */
    private void showErrorDialog(int resId) {

        Bundle args = new Bundle();
        args.putInt("error_message_resource_id", resId);
        showDialogOrDefer(11, args);
    }

    /**
     * Resets the caller picture, number text and name label that the talking screen (id 1) leaves
     * as they are.
     */
    private void showDefaultDisplay(int screenId) {

        ((ImageView) findViewById(R.id.sp50_test_photo)).setImageResource(R.drawable.d_2_1_user_img);
        ((TextView) findViewById(R.id.sp50_test_display)).setText("");
        ((TextView) findViewById(R.id.sp50_test_name)).setText(R.string.com0604_label);
    }

    /**
     * Called from onDestroy. Each unregister is guarded by its flag and the flag is cleared, so a
     * second call does nothing for those two.
     */
    private void releaseResources() {
        stopKeyGuard();
        removeNetworkListener();
        if(registeredFlags[1]) {
            TelephonyUtils.unregisterCallStateListener(this, phoneStateListener);
            registeredFlags[1] = false;
        }
        if(registeredFlags[0]) {
            unregisterReceiver(shutdownReceiver);
            registeredFlags[0] = false;
        }
    }

    /**
     * Entering GUIDANCE_START plays guidance file 0; playing it to the end leads onFinished to
     * start the media phase. If playback cannot start, the activity ends with the generic error
     * instead of the talking screen.
     */
    private void startCall() {
        Logger.debug(TAG, "startCall");
        try {
            soundControl.transitionTo(CallState.GUIDANCE_START);
        } catch(IOException e) {
            Logger.errorException(TAG, "failed to start test call", e);
            finishWithError(ErrorType.OTHERS);
            return;
        }
        scheduleDurationUpdate();
        updateScreen(1);
    }

    /**
     * The text shows zero at once, then the timer updates it first after 1000 ms and every 1000 ms
     * after that.
     */
    private void scheduleDurationUpdate() {
        callStartTime = SystemClock.elapsedRealtime();
        updateDurationText();
        durationTask = new DurationTask();
        callTimer.schedule(durationTask, 1000L, 1000L);
    }

    /**
     * The manager is fetched once and kept. The hold check stops the lock for this tag from being
     * acquired twice when onResume calls this again.
     */
    private void startKeyGuard() {
        Logger.debug(TAG, "startKeyGuard");
        if(!this.hasKeyGuard()) {
            this.keyGuard = WakeLockManager.getInstance(this);
        }

        if(!this.keyGuard.isHeld("NonMemberTestCallActivity", 1)) {
            this.keyGuard.acquire("NonMemberTestCallActivity", 1);
        }
    }

    /**
     * Cancels only the current tick task; the Timer itself stays usable for StopGuidanceTask.
     */
    private void cancelDurationTimer() {
        if(this.durationTask != null) {
            this.durationTask.cancel();
            this.durationTask = null;
        }
    }

    /**
     * Releases only if a manager was obtained and this tag still holds the lock, so calls from
     * onPause, focus loss and finishWithError can overlap.
     */
    private void stopKeyGuard() {
        Logger.debug(TAG, "stopKeyGuard");
        if(this.hasKeyGuard() && this.keyGuard.isHeld("NonMemberTestCallActivity", 1)) {
            this.keyGuard.release("NonMemberTestCallActivity", 1);
        }
    }

    /**
     * id must be 0, 1 or 2, since screenIds[id] has three entries. Screen 1 keeps the current name
     * and picture; other screens reset them first. The previous screen's view is hidden before the
     * new one is shown and moved to the front of the frame.
     */
    private void updateScreen(int id) {
        if(id == 1) {
        } else {
            this.showDefaultDisplay(id);
        }

        FrameLayout frame = (FrameLayout) findViewById(R.id.sp50_test_frame);
        TextView state = (TextView) findViewById(R.id.sp50_test_state);
        ImageView stateIcon = (ImageView) findViewById(R.id.sp50_test_state_icon);

        View oldTest = findViewById(screenIds[this.screenId2]);
        if(oldTest != null) {
            oldTest.setVisibility(View.INVISIBLE);
        }

        switch(id) {
            case 0: {
                Logger.verbose(TAG, "update SCREEN_SP51 (" + id + ")");
                state.setText(R.string.sp51_stat);
                stateIcon.setImageResource(R.drawable.sp50_icon_outgoing);
                findViewById(R.id.sp51_btn_cancel).setEnabled(true);
                break;
            }
            case 1: {
                Logger.verbose(TAG, "update SCREEN_SP53 (" + id + ")");
                state.setText("");
                stateIcon.setImageResource(R.drawable.d_2_1_talking_icon);
                findViewById(R.id.sp53_btn_terminate).setEnabled(true);
                break;
            }
            case 2: {
                Logger.verbose(TAG, "update SCREEN_SP54 (" + id + ")");
                state.setText(R.string.sp54_stat);
                stateIcon.setVisibility(View.INVISIBLE);
                // The ending screen hides the state icon and the duration text.
                findViewById(R.id.sp50_test_duration).setVisibility(View.INVISIBLE);
                break;
            }
            default: {
                Logger.verbose(TAG, "update SCREEN_??? (" + id + ")");
                break;
            }
        }

        View newTest = findViewById(screenIds[id]);
        newTest.setVisibility(View.VISIBLE);
        frame.bringChildToFront(newTest);

        // Stored so the next call hides this view.
        this.screenId2 = id;
    }

    private void removeNetworkListener() {
        if(networkMonitor != null) networkMonitor.removeListener(networkListener);
    }

    private void updateDuration() {
        updateDurationText();
    }

    /**
     * Posting to the main handler lets Timer threads and playback callbacks call this. The lock
     * covers only the post, so several calls queue several runs. For example, NETWORK stops the
     * timer and wake lock, shows screen 2 and the network error dialog, and NONE finishes the
     * activity at once.
     */
    private synchronized void finishWithError(ErrorType error) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                cancelDurationTimer();
                stopKeyGuard();

                updateScreen(2);
                switch(error) {
                    case NONE:
                        finish();
                        break;
                    case NETWORK:
                        showErrorDialog(R.string.com0604c_error_network);
                        break;
                    case NOLINK:
                        showErrorDialog(R.string.com0604c_error_coverage);
                        break;
                    case OTHERS:
                        showErrorDialog(R.string.com0604c_error_others);
                        break;
                    default:
                        break; // will not happen
                }
            }
        });
    }

    /**
     * Returns null when no network info is available, when no local address is found for the
     * server host, or when the type is not Wi-Fi, mobile or WiMAX. callConfig must already exist,
     * since the server host comes from it. For example, TYPE_WIFI with an address gives a
     * WifiNetworkState.
     */
    private NetworkState getNetworkState() {
        NetworkState nstat = null;
        NetworkInfo ninfo = NetworkInfoUtils.getNetworkInfo(this);
        if(ninfo == null) {
            return null;
        }

        String localAddress = NetworkInfoUtils.getLocalAddress(ninfo.getName(), ninfo.getType(), callConfig.getServerHost());
        switch(ninfo.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                if(localAddress != null) {
                    nstat = new WifiNetworkState(ninfo, localAddress);
                }
                break;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                if(localAddress != null) {
                    nstat = new CellularNetworkState(ninfo, localAddress, tm);
                }
                break;
            case ConnectivityManager.TYPE_WIMAX:
                if(localAddress != null) {
                    nstat = new MobileNetworkState(ninfo, localAddress);
                }
                break;
            default:
                Logger.warn(TAG, "invalid network info");
                break;
        }

        Logger.verbose(TAG, "getNetworkState: nstat=[" + nstat + "]");
        return nstat;
    }

    /**
     * stop first ends whatever is playing or streaming for the current state and then moves to
     * DONE; the finally block reports the network error even if that fails.
     */
    private void onNetworkDisconnected() {
        Logger.debug(TAG, "connectivityReceiver: network is disconnected");
        try {
            soundControl.stop();
        } catch(Throwable e) {
            Logger.warnException(TAG, "connectivityReceiver: failed to terminate test call", e);
        } finally {
            finishWithError(ErrorType.NETWORK);
        }
    }

    /**
     * The resolved address must be stored before the media phase, because configureMedia reads it
     * back from callConfig. An unresolvable host or a failed engine prepare ends with the network
     * error. An IllegalStateException, thrown when SoundControl is not in IDLE, is logged and the
     * method returns without starting the call.
     */
    private void prepareCall() {
        Logger.debug(TAG, "prepareCall");
        try {
            InetAddress serverAddress = AddressHelper.resolve(callConfig.getServerHost());
            callConfig.setServerAddress(serverAddress);
            soundControl.transitionTo(CallState.PREPARED);
        } catch(UnknownHostException e) {
            Logger.warn(TAG, "failed to resolve server address");
            finishWithError(ErrorType.NETWORK);
            return;
        } catch(IOException e) {
            Logger.warn(TAG, "failed to prepare sound engine");
            finishWithError(ErrorType.NETWORK);
            return;
        } catch(IllegalStateException e) {
            Logger.warnException(TAG, "failed to update session state", e);
            return;
        }

        startCall();
    }

    /**
     * The label comes from the milliseconds elapsed since callStartTime; for example, 65000 ms
     * passed to CallLabelLookup for the localized text.
     */
    private void updateDurationText() {
        long now = SystemClock.elapsedRealtime();
        ((TextView) findViewById(R.id.sp50_test_duration)).setText(CallLabelLookup.getLocalizedCallLabel(this, now - callStartTime));
    }

    /**
     * Each button disables itself before ending so repeated taps are ignored. The cancel button
     * belongs to the outgoing screen and the terminate button to the talking screen.
     */
    private void setupButtonListeners() {

        setupDefaultEndCall(new ActionCallback() {
            @Override
            public void onAction() {
                try {
                    Logger.debug(TAG, "onClick:cancel");
                    findViewById(R.id.sp51_btn_cancel).setEnabled(false);
                    finishWithError(ErrorType.NONE);
                } catch(Exception e) {
                    finishWithError(ErrorType.OTHERS);
                }
            }
        });
        setupAltEndCall(new ActionCallback() {
            @Override
            public void onAction() {
                try {
                    Logger.info(TAG, "onClick:terminate");
                    findViewById(R.id.sp53_btn_terminate).setEnabled(false);
                    finishWithError(ErrorType.NONE);
                } catch(Exception e) {
                    finishWithError(ErrorType.OTHERS);
                }
            }
        });
    }

    /**
     * Both the change callback and the current-state callback treat DISCONNECTED the same way. The
     * monitor comes from the application object, and the listener is kept in a field so
     * removeNetworkListener can remove the same instance.
     */
    private void registerNetworkCallback() {
        networkListener = new NetworkMonitor.Listener() {
            @Override
            public void onNetworkStateChanged(NetworkMonitor.ConnectionState state) {
                if(NetworkMonitor.ConnectionState.DISCONNECTED == state) {
                    NonMemberTestCallActivity.this.onNetworkDisconnected();
                }
            }

            @Override
            public void onCurrentNetworkState(NetworkMonitor.ConnectionState state) {
                if(NetworkMonitor.ConnectionState.DISCONNECTED == state) {
                    NonMemberTestCallActivity.this.onNetworkDisconnected();
                }
            }
        };

        networkMonitor = ((ComApplication) getApplication()).getSessionManager();
        networkMonitor.addListener(networkListener);
    }

    /**
     * Tells the base class which service code this screen uses.
     */
    @Override
    protected ConfigKeys.ServiceCode getStateListener() {
        return ConfigKeys.ServiceCode.COM0604C_FREE;
    }

    /**
     * Each early exit posts finishWithError after 250 ms and returns before callTimer,
     * SoundControl and the listeners exist. onDestroy and releaseResources check for those null or
     * unregistered members.
     */
    @Override
    protected synchronized void onCreate(final Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate[" + this.getTaskId() + "]");
        Logger.debug(TAG, "onCreate. version_code=[" + Build.VERSION.SDK_INT + "]");
        super.onCreate(savedInstanceState);

        NonMemberTestCallActivity.isActive = true;
        setContentView(R.layout.act_sp50_test);
        setupButtonListeners();

        if(TelephonyUtils.getCallState(this) != TelephonyManager.CALL_STATE_IDLE) {
            Logger.info(TAG, "failed to start non-member test call. call state is not idle.");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishWithError(ErrorType.OTHERS);
                }
            }, 250L);
            return;
        }

        // callConfig must exist before getNetworkState, which reads the server host from it.
        callConfig = new CallConfig();
        networkState = getNetworkState();
        if(networkState == null || !networkState.isConnected()) {
            Logger.info(TAG, "failed to start non-member test call. network disconnected.");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishWithError(ErrorType.NOLINK);
                }
            }, 250L);
            return;
        }

        // Created before SoundControl so that StopGuidanceTask and DurationTask have a timer to
        // run on.
        callTimer = new Timer();
        try {
            soundControl = new SoundControl();
            // FIXME: SoundControl.transitionTo() internally calls SoundControl.initialize().
            // It loads sound guidance files with IO operations. So, move the call to onResume() or other method ???
            soundControl.transitionTo(CallState.IDLE);
        } catch(IOException e) {
            Logger.info(TAG, "failed to init esound");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishWithError(ErrorType.OTHERS);
                }
            }, 250L);
            return;
        }

        setupListeners();
        Logger.verbose(TAG, "outgoing test call");
        // The delay lets onCreate finish and the outgoing screen appear before name lookup and
        // engine preparation begin.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                prepareCall();
            }
        }, 250L);

        // screenId2 is set first because updateScreen hides the view at that index before showing
        // the new one.
        this.screenId2 = 0;
        updateScreen(this.screenId2);

        Logger.verbose(TAG, "onCreate done");
    }

    /**
     * The end-of-call task and the Timer are cancelled before sound is stopped, so no task can
     * advance the state during teardown. The listeners and wake lock are released last.
     */
    @Override
    protected void onDestroy() {
        Logger.verbose(TAG, "onDestroy[" + this.getTaskId() + "]");
        super.onDestroy();

        if(this.stopGuidanceTask != null) {
            stopGuidanceTask.cancel();
            stopGuidanceTask = null;
        }
        if(callTimer != null) {
            callTimer.cancel();
        }

        try {
            if(soundControl != null) {
                soundControl.stop();
                soundControl = null;
            }
        } catch(Exception e) {
            Logger.errorException(TAG, "failed to stop sound control", e);
        }

        releaseResources();
        NonMemberTestCallActivity.isActive = false;
    }

    /**
     * On devices that do not use the proximity method, the wake lock is released here; the others
     * release it on focus loss in onWindowFocusChanged.
     */
    @Override
    protected void onPause() {
        inForeground2 = false;
        Logger.verbose(TAG, "onPause[" + this.getTaskId() + "]");
        super.onPause();
        if(!DeviceProfile.isProximityMethodCall(this)) {
            this.stopKeyGuard();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug(TAG, "onRestart");
    }

    /**
     * The wake lock is taken again only if one was obtained before. A dialog held back while
     * paused is shown now, which also clears it.
     */
    @Override
    protected void onResume() {
        inForeground2 = true;
        Logger.verbose(TAG, "onResume[" + this.getTaskId() + "]");
        super.onResume();

        if(soundControl != null) {
            soundControl.resume();
        }

        if(this.hasKeyGuard()) {
            this.startKeyGuard();
        }

        if(-1 != pendingDialogId2) {
            showDialogOrDefer(pendingDialogId2, pendingDialogArgs);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Logger.verbose(TAG, "onWindowFocusChanged[" + this.getTaskId() + "], hasFocus: " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // For proximity-method devices, losing window focus takes the place of onPause as the
        // point at which the wake lock is released.
        if(DeviceProfile.isProximityMethodCall(this) && !hasFocus) {
            this.stopKeyGuard();
        }
    }

    protected boolean hasKeyGuard() {
        return (this.keyGuard != null);
    }

    /**
     * Id 0 is a blank placeholder. Id 11 is the error dialog whose message comes from the bundle;
     * closing it or cancelling it finishes the activity. Other ids go to the base class.
     */
    @Override
    public Dialog onCreateDialog(int id, Bundle args, DialogHelper state) {
        Dialog dialog;

        switch(id) {
            case 0: {
                dialog = new BlankDialog(this);
                break;
            }
            case 11: {
                final int msgId = args.getInt("error_message_resource_id");
                dialog =
                        new AlertDialog.Builder(this)
                                .setMessage(getString(msgId))
                                .setPositiveButton(R.string.common_close, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        NonMemberTestCallActivity.this.finish();
                                    }
                                })
                                .create();

                state.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        NonMemberTestCallActivity.this.finish();
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id, args, state);
            }
        }

        return dialog;
    }

    /**
     * Allowed steps, enforced in transitionTo: INVAL to IDLE, IDLE to PREPARED, PREPARED to
     * GUIDANCE_START, GUIDANCE_START to MEDIA_CALL, and MEDIA_CALL to GUIDANCE_STOP. DONE can be
     * entered from any state, and INVAL can never be entered.
     */
    enum CallState {
        INVAL,
        IDLE,
        PREPARED,
        GUIDANCE_START,
        MEDIA_CALL,
        GUIDANCE_STOP,
        DONE
    }

    /**
     * NONE finishes without a dialog; each other value picks the error message shown by
     * finishWithError.
     */
    enum ErrorType {
        NONE,
        NOLINK,
        NETWORK,
        OTHERS
    }

    /**
     * Pairs a raw resource with a file name under the app files directory. file stays null until
     * copyGuidanceFile runs and is set to null when the resource id is not positive.
     */
    private static final class GuidanceFile {
        final int resId;
        final String fileName;
        File file;

        private GuidanceFile(int resId, String fileName) {
            this.resId = resId;
            this.fileName = fileName;
        }

        File getFile() {
            return file;
        }

        String getFileName() {
            return fileName;
        }

        int getResId() {
            return resId;
        }

        void setFile(File file) {
            this.file = file;
        }
    }

    /**
     * Reads call settings through ImsSettingsHandler, mostly from the "spitz.call" group by
     * numeric key. Some flags are fixed to false, and serverAddress is set only by prepareCall.
     */
    private class CallConfig {
        private final ImsSettingsHandler settings = new ImsSettingsHandler(NonMemberTestCallActivity.this);
        private InetAddress serverAddress;

        CallConfig() {

        }

        int getLocalPort() {
            return this.settings.getIntValue("spitz.call", 1114130);
        }

        boolean isSpeakerphoneEnabled() {
            return false;
        }

        int getCodecType() {
            return this.settings.getIntValue(ImsConstants.LABEL, PrefKeys.CODEC_TYPE);
        }

        int getJitterBufferSize() {
            return this.settings.getIntValue("spitz.call", 65558);
        }

        int getRtpPort() {
            return this.settings.getIntValue("spitz.call", 65557);
        }

        int getPacketTime() {
            return this.settings.getIntValue("spitz.call", 65583);
        }

        int getRtcpPort() {
            return this.settings.getIntValue("spitz.call", 65556);
        }

        /**
         * The result lies in min to max minus 1. For example, min 10000 and max 10002 give 10000
         * or 10001. If max is not greater than min, Random.nextInt throws
         * IllegalArgumentException.
         */
        int getRandomPort() {
            int min = this.settings.getIntValue("spitz.call", 65549);
            int max = this.settings.getIntValue("spitz.call", 65550);
            return min + NonMemberTestCallActivity.random.nextInt(max - min);
        }

        int getSampleRate() {
            return this.settings.getIntValue("spitz.call", 65559);
        }

        int getBitRate() {
            return this.settings.getIntValue("spitz.call", 65560);
        }

        InetAddress getServerAddress() {
            return serverAddress;
        }

        int getServerPort() {
            return this.settings.getIntValue(ImsConstants.LABEL, PrefKeys.SERVER_PORT);
        }

        String getServerHost() {
            return this.settings.getStringValue(ImsConstants.LABEL, PrefKeys.SERVER_HOST);
        }

        int getTimeout() {
            return this.settings.getIntValue("spitz.call", 65584);
        }

        /**
         * In seconds; startMediaCall multiplies by 1000L before scheduling, which keeps the value
         * in long range.
         */
        int getCallDurationSeconds() {
            return this.settings.getIntValue(ImsConstants.LABEL, PrefKeys.CALL_DURATION);
        }

        boolean isEchoCanceller() {
            return this.settings.getBoolean("spitz.call", 131090);
        }

        boolean isAgcEnabled() {
            return this.settings.getBoolean("spitz.call", 131097);
        }

        boolean isHalfDuplex() {
            return false;
        }

        boolean isDtmfEnabled() {
            return false;
        }

        boolean isNoiseReduction() {
            return this.settings.getBoolean("spitz.call", 131098);
        }

        int getRtpPayload() {
            return this.settings.getIntValue("spitz.call", 1114129);
        }

        boolean isVadEnabled() {
            return this.settings.getBoolean("spitz.call", 131094);
        }

        boolean isSpeakerEnabled() {
            return this.settings.getBoolean("spitz.call", 131075);
        }

        void setServerAddress(InetAddress serverAddress) {
            this.serverAddress = serverAddress;
        }
    }

    /**
     * Runs on the Timer thread, so the view update is posted to the main handler.
     */
    private class DurationTask extends TimerTask {
        @Override
        public void run() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateDuration();
                }
            });
        }
    }

    /**
     * Fires once, after the configured call duration, and plays the closing guidance. The move to
     * DONE then comes from onFinished when that playback ends.
     */
    private class StopGuidanceTask extends TimerTask {
        @Override
        public void run() {
            Logger.verbose(TAG, "StopCallTask");
            try {
                soundControl.transitionTo(CallState.GUIDANCE_STOP);
            } catch(IOException e) {
                Logger.warnException(TAG, "failed to play guidance", e);
                finishWithError(ErrorType.OTHERS);
            }
        }
    }

    /**
     * Owns the engine session and the call state. Its transition and callback methods are
     * synchronized, so a playback callback and a Timer task cannot change the state at the same
     * time.
     */
    private class SoundControl implements EsoundManager.PlaybackListener, MediaSession.ToneListener {
        private SoundEngineSession engineSession;
        private CallState state = CallState.INVAL;

        private SoundControl() {

        }

        /**
         * Fills the media configuration from callConfig and starts media on the engine session;
         * receive port 3 and mode 5 are fixed. When callConfig.isEchoCanceller() returns true,
         * secure mode is set and one new 30-byte random key is used as both the local and the
         * remote key.
         */
        private void configureMedia() throws SocketException {
            MediaSession.MediaConfig config = new MediaSession.MediaConfig();
            config.setLocalAddress(callConfig.getServerAddress());
            config.setMinFrames(callConfig.getServerPort());
            config.setRxPort(3);
            config.setMode(5);
            config.setPtimeMs(callConfig.getRtcpPort());
            config.setKeepAliveSec(callConfig.getRtpPort());
            config.setSecure(callConfig.isEchoCanceller());
            if(callConfig.isEchoCanceller()) {
                byte[] keyData = new byte[30];
                NonMemberTestCallActivity.random.nextBytes(keyData);
                MediaSession.Payload key = new MediaSession.Payload(3, keyData);
                config.setLocalKey(key);
                config.setRemoteKey(key);
            }
            config.setPollIntervalMs(callConfig.getJitterBufferSize());
            config.setMaxDelay(callConfig.getSampleRate());
            config.setMinDelay(callConfig.getBitRate());
            config.setTxPort(callConfig.getCodecType());
            engineSession.startMedia(config);
        }

        /**
         * Both guidance files are copied before the engine session is created. The session is
         * given the main handler.
         */
        private synchronized void initialize() {
            Logger.verbose(TAG, "SoundControl.initialize");
            copyGuidanceFile(guidanceFiles[0]);
            copyGuidanceFile(guidanceFiles[1]);
            engineSession = new SoundEngineSession(NonMemberTestCallActivity.this, handler);
        }

        /**
         * Returns false without playing when the guidance file was never set. This object is the
         * playback listener, so onFinished or onError drives the next step.
         */
        private synchronized boolean playGuidance(int index) throws IOException {
            GuidanceFile file = guidanceFiles[index];
            if(file.getFile() != null) {
                engineSession.play(file.getFile(), false, false, this);
                return true;
            } else {
                Logger.warn(TAG, "playGuidance: guidance file not found");
                return false;
            }
        }

        /**
         * Media starts first, and the closing task is scheduled only if that succeeds. A
         * SocketException ends the call with the network error and leaves no stop task scheduled.
         */
        private void startMediaCall() {
            try {
                configureMedia();
                stopGuidanceTask = new NonMemberTestCallActivity.StopGuidanceTask();
                callTimer.schedule(stopGuidanceTask, callConfig.getCallDurationSeconds() * 1000L);
            } catch(SocketException e) {
                Logger.warnException(TAG, "SoundControl.onPlayDone", e);
                finishWithError(ErrorType.NETWORK);
            }
        }

        /**
         * Volume keys are routed to the voice call stream for the rest of the activity. The RTP
         * endpoint uses the local address from networkState and a random port from callConfig. The
         * listener is set before prepare.
         */
        private synchronized void prepareMedia() throws IOException {
            Logger.verbose(TAG, "SoundControl.prepare");
            Logger.debug(TAG, "setVolumeControlStream(STREAM_VOICE_CALL)");
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            MediaSession.RtpConfig rtpConfig = new MediaSession.RtpConfig();
            rtpConfig.setAddress(AddressHelper.resolve(networkState.getLocalAddress()));
            rtpConfig.setPort(callConfig.getRandomPort());
            rtpConfig.setActive(callConfig.isSpeakerEnabled());
            rtpConfig.setFrameSize(callConfig.getPacketTime());

            rtpConfig.setBitrate(callConfig.getTimeout());
            rtpConfig.setDtmf(callConfig.isAgcEnabled());
            rtpConfig.setVad(callConfig.isNoiseReduction());
            rtpConfig.setRtcp(callConfig.isVadEnabled());
            rtpConfig.setTxLevel(callConfig.getRtpPayload());
            rtpConfig.setPayloadType(callConfig.getLocalPort());

            rtpConfig.setCng(callConfig.isHalfDuplex());

            rtpConfig.setEcho(callConfig.isDtmfEnabled());
            rtpConfig.setEnabled(callConfig.isSpeakerphoneEnabled());
            engineSession.setRtpConfig(rtpConfig);
            engineSession.setListener(this);
            engineSession.prepare();
        }

        /**
         * An existing copy is kept when its length matches the raw resource and deleted and copied
         * again otherwise. For example, a 48000-byte resource and a 48000-byte file are skipped,
         * while a 40000-byte file is replaced. The copy runs in 4096-byte chunks, and both streams
         * are closed in finally even after a failed read or write.
         */
        private void copyGuidanceFile(GuidanceFile guidance) {
            int resId = guidance.getResId();
            if(resId <= 0) {
                Logger.warn(TAG, "resId not found. file=[" + guidance.getFileName() + "]");
                guidance.setFile(null);
                return;
            }

            File outFile = new File(getFilesDir(), guidance.getFileName());
            guidance.setFile(outFile);
            if(outFile.exists()) {
                long size = getResources().openRawResourceFd(guidance.getResId()).getLength();
                if(size == outFile.length()) {
                    Logger.verbose(TAG, "skip copying sound file. file=[" + guidance.getFileName() + "], size=[" + outFile.length() + "]");
                    return;
                } else {
                    Logger.info(TAG, "sound file is updated. file=[" + guidance.getFileName() + "], size=[" + size + "]->[" + outFile.length() + "]");
                    outFile.delete();
                }
            }

            InputStream is = null;
            OutputStream os = null;

            int total = 0;
            try {
                is = getResources().openRawResource(guidance.getResId());
                os = new FileOutputStream(outFile);
                byte[] buf = new byte[4096];
                while(true) {
                    int len = is.read(buf);
                    if(len <= 0) {
                        break;
                    }
                    os.write(buf, 0, len);
                    total += len;
                }
            } catch(IOException e) {
                Logger.warnException(TAG, "failed to load sound file. file=[" + guidance.getFileName() + "]", e);
            } finally {
                Logger.info(TAG, "sound file: file copy done. file=[" + guidance.getFileName() + "], total=[" + total + "]");

                if(is != null) {
                    try {
                        is.close();
                    } catch(IOException e) {}
                }

                if(os != null) {
                    try {
                        os.close();
                    } catch(IOException e) {}
                }
            }
        }

        /**
         * End of the opening guidance starts the media phase, and end of the closing guidance
         * shuts down and finishes normally. Playback end in any other state is ignored.
         */
        @Override
        public synchronized void onFinished() {
            Logger.verbose(TAG, "SoundControl.onPlayDone");
            switch(state) {
                case GUIDANCE_START: {
                    try {
                        transitionTo(CallState.MEDIA_CALL);
                    } catch(IOException e) {
                        Logger.warnException(TAG, "failed to snd/rcv media", e);
                        finishWithError(ErrorType.NETWORK);
                    }
                    break;
                }
                case GUIDANCE_STOP: {
                    try {
                        transitionTo(CallState.DONE);
                    } catch(IOException e) {
                        Logger.warnException(TAG, "failed to snd/rcv media", e);
                    } finally {
                        finishWithError(ErrorType.NONE);
                    }
                    break;
                }
                default:
                    // do nothing
            }
        }

        @Override
        public void onMuteChanged(boolean mute) {
            Logger.info(TAG, "onBluetoothConnected: connected=[" + mute + "]");
        }

        @Override
        public void onToneReceived(int key) {
            Logger.info(TAG, "onRouteChanged: route=[" + MediaSession.AudioRouteNames.nameOf(key) + "]");
        }

        /**
         * A playback error during either guidance ends the call with the generic error, whether or
         * not the move to DONE succeeds.
         */
        @Override
        public synchronized void onError() {
            Logger.verbose(TAG, "SoundControl.onPlayStopped");
            switch(state) {
                case GUIDANCE_START:
                case GUIDANCE_STOP: {
                    try {
                        transitionTo(CallState.DONE);
                        finishWithError(ErrorType.OTHERS);
                    } catch(IOException e) {
                        finishWithError(ErrorType.OTHERS);
                    }
                    break;
                }
            }
        }

        /**
         * Setting the session to null makes resume skip it afterwards, and also makes a second
         * shutdown do nothing.
         */
        synchronized void shutdown() {
            Logger.verbose(TAG, "SoundControl.shutdown");
            if(engineSession != null) {
                engineSession.resetState();
                engineSession = null;
            }
        }

        /**
         * Each target state requires one exact current state, otherwise an IllegalStateException
         * is thrown. The state is updated only after the step's action returns, so an IOException
         * leaves it unchanged. For example, from PREPARED, GUIDANCE_START plays file 0 and then
         * stores GUIDANCE_START, while MEDIA_CALL from PREPARED throws.
         */
        synchronized void transitionTo(CallState next) throws IOException {
            switch(next) {
                case INVAL: {
                    String message = "unexpected state. [" + state.name() + "]->[" + next.name() + "]";
                    Logger.error(TAG, message);
                    throw new IllegalStateException(message);
                }
                case IDLE: {
                    if(state != CallState.INVAL) {
                        String message = "unexpected state. [" + state.name() + "]->[" + next.name() + "]";
                        Logger.error(TAG, message);
                        throw new IllegalStateException(message);
                    }
                    initialize();
                    break;
                }
                case GUIDANCE_START: {
                    if(state != CallState.PREPARED) {
                        String message = "unexpected state. [" + state.name() + "]->[" + next.name() + "]";
                        Logger.error(TAG, message);
                        throw new IllegalStateException(message);
                    }
                    playGuidance(0);
                    break;
                }
                case MEDIA_CALL: {
                    if(state != CallState.GUIDANCE_START) {
                        String message = "unexpected state. [" + state.name() + "]->[" + next.name() + "]";
                        Logger.error(TAG, message);
                        throw new IllegalStateException(message);
                    }
                    startMediaCall();
                    break;
                }
                case GUIDANCE_STOP: {
                    if(state != CallState.MEDIA_CALL) {
                        String message = "unexpected state. [" + state.name() + "]->[" + next.name() + "]";
                        Logger.error(TAG, message);
                        throw new IllegalStateException(message);
                    }
                    playGuidance(1);
                    break;
                }
                case PREPARED: {
                    if(state != CallState.IDLE) {
                        String message = "unexpected state. [" + state.name() + "]->[" + next.name() + "]";
                        Logger.error(TAG, message);
                        throw new IllegalStateException(message);
                    }
                    prepareMedia();
                    break;
                }
                case DONE: {
                    shutdown();
                    break;
                }
                default:
                    break;
            }
            Logger.verbose(TAG, "update state. [" + state.name() + "]->[" + next.name() + "]");
            this.state = next;
        }

        /**
         * Does nothing before initialize or after shutdown, when there is no session.
         */
        void resume() {
            if(engineSession != null) {
                engineSession.resume();
            }
        }

        /**
         * Stops playback during either guidance and stops media during the media phase; other
         * states have nothing to stop. It always ends by moving to DONE.
         */
        synchronized void stop() throws IOException {
            Logger.verbose(TAG, "SoundControl.stop");
            switch(state) {
                case GUIDANCE_START: {
                    engineSession.stopPlayback();
                    break;
                }
                case MEDIA_CALL: {
                    engineSession.stopMedia();
                    break;
                }
                case GUIDANCE_STOP: {
                    engineSession.stopPlayback();
                    break;
                }
                default:
                    break;
            }

            transitionTo(CallState.DONE);
        }
    }
}
