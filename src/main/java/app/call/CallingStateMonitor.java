/*
 * Derives one callActive flag that is true only while VoIP reports registered, the telephony call
 * state is idle and the network is connected. A broadcast receiver and a telephony callback both
 * lock on a shared monitor and feed private setters. Each setter stores its flag and either
 * recomputes callActive through updateCallState or notifies listeners directly. init creates the
 * single instance from the Application, getInstance returns it afterwards, and stop tears down the
 * receiver and the telephony callback. A listener registered later can get a snapshot of the
 * current state, posted to the main thread.
 */
package app.call;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.util.Logger;
import app.util.TelephonyUtils;
import app.voip.bridge.IntentActions;

import java.util.HashSet;
import java.util.Set;

public class CallingStateMonitor implements IntentActions {

    /**
     * Set once by init; getInstance throws until then and init throws if called again.
     */
    private static CallingStateMonitor instance;

    private Application app;
    private Handler mainHandler;
    private Set<CallStateListener> listeners = new HashSet<>();
    /**
     * Last computed value of voipRegistered && phoneIdle && connected; stays at its default false
     * until both registration and idle state have been reported at least once.
     */
    private volatile boolean callActive;
    private volatile boolean voipRegistered = false;
    /**
     * Starts true so that the constructor's setUnregistering(true) changes nothing and fires no
     * callback.
     */
    private volatile boolean unregistering = true;
    /**
     * registrationUpdated and idleUpdated gate updateCallState. The constructor's
     * setVoipRegistered(false) already sets registrationUpdated, so in practice the first
     * telephony call-state report is what opens the gate.
     */
    private volatile boolean registrationUpdated;
    private volatile boolean idleUpdated;
    /**
     * False until the first notification, so the first evaluation notifies listeners even when
     * callActive stays false.
     */
    private volatile boolean callStateUpdated;
    private volatile boolean phoneIdle = true;
    private volatile boolean deviceCallActive = false;
    private volatile boolean connected = true;
    /**
     * Prevents registering the telephony callback twice; only registerTelephonyListener and stop
     * touch it, and neither takes the lock.
     */
    private boolean telephonyListening = false;


    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (lock) {
                Logger.debug("CallingStateMonitor", "onReceive. intent=[" + intent + "]");
                // A registration broadcast always sets the registered and unregistering flags
                // together, in opposite senses; a missing "registering" extra counts as not
                // registering.
                if (updateRegisteringAction.equals(intent.getAction())) {
                    if (intent.getBooleanExtra("registering", false)) {
                        Logger.info("CallingStateMonitor", "VoIP is active");
                        setVoipRegistered(true);
                        setUnregistering(false);
                    } else {
                        Logger.info("CallingStateMonitor", "VoIP is inactive");
                        setVoipRegistered(false);
                        setUnregistering(true);
                    }
                } else if (connectionStateUpdatedAction.equals(intent.getAction())) {
                    // A missing network_connected extra counts as disconnected, which forces
                    // callActive false.
                    if (intent.getBooleanExtra("network_connected", false)) {
                        Logger.info("CallingStateMonitor", "network connected");
                        setConnected(true);
                    } else {
                        Logger.info("CallingStateMonitor", "network disconnected");
                        setConnected(false);
                    }
                }
            }

        }


    };
    private final TelephonyUtils.CallStateCallback phoneStateListener = new TelephonyUtils.CallStateCallback() {
        @Override
        public void onCallState(int state, String incomingNumber) {
            synchronized (lock) {
                Logger.verbose("CallingStateMonitor", "PhoneStateListener.onCallStateChanged: " + state + ", '" + incomingNumber + "'");
                // Any state other than idle, ringing included, counts as busy. The idle update
                // runs first, so any change to callActive is reported before the device-call
                // change for the same event.
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    Logger.verbose("CallingStateMonitor", "call state is idle");
                    setPhoneIdle(true);
                } else {
                    Logger.verbose("CallingStateMonitor", "call state is busy");
                    setPhoneIdle(false);
                }
                // Only off-hook marks a device call active; ringing leaves it inactive.
                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    Logger.verbose("CallingStateMonitor", "device call state is active");
                    setDeviceCallActive(true);
                } else {
                    Logger.verbose("CallingStateMonitor", "device call state is inactive");
                    setDeviceCallActive(false);
                }
            }
        }
    };
    /**
     * Assigned in the constructor before any receiver or telephony callback is registered; both
     * callbacks synchronize on it, so it must exist before either can run.
     */
    private Object lock;

    private CallingStateMonitor(Application app) {
        Logger.debug("CallingStateMonitor", "<new>");
        this.app = app;

        // Main-thread handler used only by dispatchState to deliver registration snapshots.
        mainHandler = new Handler(app.getMainLooper());

        registrationUpdated = false;
        idleUpdated = false;
        callStateUpdated = false;
        lock = new Object();

        // Receivers are registered only on API 33 and below, and as not exported, so other apps'
        // broadcasts cannot reach them; one receiver object serves both actions. On later releases
        // this class registers neither, and getCallReceiver exposes the receiver.
        if (Build.VERSION.SDK_INT <= 33) {
            ContextCompat.registerReceiver(app, callReceiver, new IntentFilter(updateRegisteringAction),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(app, callReceiver, new IntentFilter(connectionStateUpdatedAction),
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }




        TelephonyUtils.requestCallState(app, phoneStateListener);

        registerTelephonyListener();


        // Reset the registration state and ask for the current one
        setVoipRegistered(false);
        setUnregistering(true);
        app.sendBroadcast(new Intent(requestUpdateRegisteringAction));
    }

    /**
     * Unlike setUnregistering there is no change check: every call marks registration as reported
     * and recomputes callActive.
     */
    private void setVoipRegistered(boolean registered) {
        Logger.debug("CallingStateMonitor", "updated registration state. [" + voipRegistered + "]->[" + registered + "]");
        this.voipRegistered = registered;
        registrationUpdated = true;
        updateCallState();
    }

    private void setUnregistering(boolean unregistering) {
        Logger.debug("CallingStateMonitor", "updated unregistering state. [" + this.unregistering + "]->[" + unregistering + "]");
        // Listeners are notified only on an actual change. The catch sits outside the loop, so an
        // exception from one listener ends this pass and the remaining listeners miss the update.
        if (this.unregistering == unregistering) return;
        this.unregistering = unregistering;
        try {
            for (CallStateListener listener : listeners) {
                listener.onUnregisteringChanged(this.unregistering);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Posts instead of calling directly, so the snapshot arrives on the main thread after
     * registration returns. The values are read when the runnable runs, not when it was posted; a
     * listener removed in between gets nothing, and all three callbacks fire whether or not
     * anything changed.
     */
    private void dispatchState(final CallStateListener listener) {
        if (listener == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onCallActiveChanged(callActive);
                    listener.onDeviceCallActiveChanged(deviceCallActive);
                    listener.onUnregisteringChanged(unregistering);
                }
            }
        });
    }

    public static CallingStateMonitor getInstance() {
        if (instance == null) throw new RuntimeException("Not constructed in Application class");
        return instance;
    }

    public static void init(Application app) {
        if (instance != null) throw new RuntimeException("Already constructed");
        instance = new CallingStateMonitor(app);
    }

    /**
     * Example: registered and connected, and the phone goes off-hook. phoneIdle becomes false, so
     * callActiveNew is false; it differs from the previous true, and each listener gets
     * onCallActiveChanged(false). A later idle report flips it back to true.
     */
    private void updateCallState() {
        boolean callActiveNew = voipRegistered && phoneIdle && connected;

        if (registrationUpdated && idleUpdated) {
            // Notify only on the first evaluation or when the calling state changes
            if (!callStateUpdated || callActive != callActiveNew) {
                callStateUpdated = true;
                Logger.info("CallingStateMonitor", "updated calling state. [" + callActive + "]->[" + callActiveNew + "]");
                callActive = callActiveNew;
                try {
                    for (CallStateListener listener : listeners) {
                        listener.onCallActiveChanged(callActive);
                    }
                } catch (Exception e) {
                    // consume exception
                }
            }
        }
    }

    /**
     * Notifies on every telephony report, even when the value is unchanged, and has no effect on
     * callActive.
     */
    private void setDeviceCallActive(boolean active) {
        Logger.debug("CallingStateMonitor", "updated device phone active state. [" + deviceCallActive + "]->[" + active + "]");
        deviceCallActive = active;
        try {
            for (CallStateListener listener : listeners) {
                listener.onDeviceCallActiveChanged(deviceCallActive);
            }
        } catch (Exception e) {
            // consume exception
        }
    }

    /**
     * Connection changes set no gating flag, so before both gates are open they only update the
     * stored value.
     */
    private void setConnected(boolean con) {
        Logger.debug("CallingStateMonitor", "updated connection state. [" + connected + "]->[" + con + "]");
        connected = con;
        updateCallState();
    }

    private void setPhoneIdle(boolean idle) {
        Logger.debug("CallingStateMonitor", "updated phone idle state. [" + phoneIdle + "]->[" + idle + "]");
        phoneIdle = idle;
        idleUpdated = true;
        updateCallState();
    }

    /**
     * The telephony callback is removed before the receiver. A single unregisterReceiver call
     * removes the receiver from both filters. If it throws "Receiver not registered", the method
     * returns early and leaves callReceiver and app set; any other IllegalArgumentException is
     * swallowed and teardown continues.
     */
    public void stop() {
        Logger.debug("CallingStateMonitor", "stop");
        if (telephonyListening) {
            TelephonyUtils.unregisterCallStateListener(app, phoneStateListener);
            telephonyListening = false;
        }
        if (Build.VERSION.SDK_INT <= 33) {


            if (app != null) {
                try {

                    app.unregisterReceiver(callReceiver);
                } catch (IllegalArgumentException e) {
                    if (e.getMessage().contains("Receiver not registered")) {
                        Logger.warn("CallingStateMonitor", "Receiver not registered exception.");
                        return;
                    }

                }
            } else {
                Logger.warn("CallingStateMonitor", "context is null !!!!!!!!");
            }
            callReceiver = null;
        }
        app = null;
    }

    /**
     * A null listener is ignored. A snapshot still pending for this listener is dropped, because
     * dispatchState checks membership again when it runs.
     */
    public void unregisterListener(CallStateListener listener) {

        if (listener != null) {
            listeners.remove((listener));
        }

        Logger.verbose("CallingStateMonitor", "unregisterListener: " + listener);
    }

    public BroadcastReceiver getCallReceiver() {
        return callReceiver;
    }

    /**
     * True whenever callActive is false, including before the first evaluation.
     */
    public boolean isNotCalling() {
        return !isCallActive();
    }

    public boolean isDeviceCallActive() {
        return deviceCallActive;
    }

    public boolean isPhoneIdle() {
        return phoneIdle;
    }

    public boolean isCallActive() {
        return callActive;
    }

    public boolean isUnregistering() {
        return unregistering;
    }


    /**
     * Registers the telephony callback at most once. On success it also requests the current call
     * state, so phoneIdle and the idle gate are filled without waiting for a change. On failure
     * telephonyListening stays false and a later call tries again.
     */
    public void registerTelephonyListener() {
        if (!telephonyListening) {
            if (TelephonyUtils.registerCallStateListener(app, phoneStateListener)) {
                telephonyListening = true;
                TelephonyUtils.requestCallState(app, phoneStateListener);
            }

            Logger.debug("CallingStateMonitor", "registerTelephonyListener registered: " + telephonyListening);
        }
    }

    public void registerListener(CallStateListener listener) {
        registerListenerAndNotify(listener, true);
    }

    /**
     * A null listener is not stored, and dispatchState ignores it. The set ignores a duplicate
     * listener, but asking for a callback still posts another snapshot to it.
     */
    public void registerListenerAndNotify(CallStateListener listener, boolean doCallbackOnRegister) {
        if (listener != null) {
            listeners.add(listener);
        }
        Logger.verbose("CallingStateMonitor", "registerListener: " + listener + " listeners: " + listeners.size() + " doCallbackOnRegister: " + doCallbackOnRegister);
        if (doCallbackOnRegister) {
            dispatchState(listener);
        }
    }

    /**
     * Notifications from the setters run on the thread that delivered the broadcast or telephony
     * callback, with the lock held; registration snapshots run on the main thread.
     */
    public interface CallStateListener {
        void onCallActiveChanged(boolean active);

        void onDeviceCallActiveChanged(boolean active);
        
        void onUnregisteringChanged(boolean unregistering);
    }

    public interface Availability {
        public boolean isAvailable();

        public boolean isSuppressed();
    }


}
