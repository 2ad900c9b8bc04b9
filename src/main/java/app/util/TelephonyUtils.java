/*
 * Wraps TelephonyManager and TelecomManager queries and listener registration behind
 * READ_PHONE_STATE checks and SDK-level branches. A single TelephonyManager is cached statically,
 * set by init or by the first call that needs it. Each register method stores the platform
 * listener it creates inside the caller's callback object, so the matching unregister call must
 * receive that same object to remove it. Without the permission, queries return 0, false or null
 * and registration returns false.
 */
package app.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

public class TelephonyUtils {
    /**
     * Set only by init; getNetworkType reads this and the tm field directly, so init must run
     * before that method.
     */
    private static Context appContext;
    private static TelephonyManager tm;

    public static void init(Application context) {
        appContext = context;
        tm = getTelephonyManager(context);
    }

    /**
     * Lazily caches the service; once it is set, later contexts are ignored and the first manager
     * is reused.
     */
    private static TelephonyManager getTelephonyManager(Context context) {
        if(tm == null) {
            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return tm;
    }

    public static int getCallState(Context context) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context,
                                        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        // Stays 0 when READ_PHONE_STATE is denied, the same value as
        // TelephonyManager.CALL_STATE_IDLE.
        int callState = 0;

        if(hasPermission) {
            int sdk = Build.VERSION.SDK_INT;
            TelephonyManager tm = getTelephonyManager(context);

            // From API 31 the subscription-scoped call is used; older releases use getCallState.
            if (sdk >= 31) {
                callState = tm.getCallStateForSubscription();
            } else {
                callState = tm.getCallState();
            }
        }

        Logger.d("TelephonyUtils","getCallStateCompat callState: " + callState + " hasPermission: " + hasPermission);
        return callState;
    }

    public static String getDeviceId(Context context) {
        // Returns null on every call and ignores the context.
        return  null;
    }

    public static boolean isInCall2(Context context) {
        boolean hasPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        boolean inCall = false;

        if(hasPermission) {
            // Asks TelecomManager, through the application context, whether any call is in
            // progress; the permission check above guards this call.
            TelecomManager tm = (TelecomManager) context.getApplicationContext()
                    .getSystemService(Context.TELECOM_SERVICE);
            inCall = tm.isInCall();
        }
        Logger.d("TelephonyUtils","isInCall: " + inCall + " hasPermission: " + hasPermission);
        return inCall;
    }

    /**
     * Delivers the current state once, synchronously, with a null incoming number; a null callback
     * just skips the delivery.
     */
    @SuppressLint("MissingPermission")
    public static void requestCallState(Context context, CallStateCallback callback) {
        int callState = getCallState(context);
        if (callback != null) {
            callback.onCallState(callState, null);
        }
    }

    /**
     * Returns false without registering when the callback is null or the permission is missing;
     * otherwise returns true.
     */
    public static boolean registerCallStateListener(Context context, CallStateCallback callback) {
        boolean registered = false;
        // TelephonyCallback and PhoneStateListener have a field named callback, which hides the
        // parameter inside the listeners below.
        final CallStateCallback stateCallback = callback;
        if (callback != null && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                // The listener is kept in the callback's private field so
                // unregisterCallStateListener can find and remove it later.
                callback.telephonyCallback = new CallStateCallbackApi31() {
                    @Override
                    public void onCallStateChanged(int state) {
                        stateCallback.onCallState(state, null);
                    }
                };

                // Events are delivered on the main thread through the context's main executor.
                Executor executor = context.getMainExecutor();
                getTelephonyManager(context).registerTelephonyCallback(executor, callback.telephonyCallback);
            } else {
                // Below API 31 the deprecated PhoneStateListener path is used, which also supplies
                // the incoming number.
                callback.phoneStateListener = new PhoneStateListener() {
                        @SuppressWarnings("deprecation")
                        @Override
                        public void onCallStateChanged(int state, String incomingNumber) {
                            stateCallback.onCallState(state, incomingNumber);
                        }
                };
                getTelephonyManager(context).listen(callback.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }

            registered = true;
            Logger.d("TelephonyUtils", "registerCallStateListener");
        }

        return registered;
    }

    public static boolean unregisterCallStateListener(Context context, CallStateCallback callback) {
        boolean unregistered = false;

        boolean hasPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        // Returns true whenever the callback is non-null and the permission is granted, even if no
        // listener was stored in it.
        if (callback != null && hasPermission){
            int sdk = Build.VERSION.SDK_INT;
            TelephonyManager tm = getTelephonyManager(context);

            // This branch matches the SDK branch taken at registration, since only that field was
            // filled.
            if (sdk >= Build.VERSION_CODES.S) {
                if (callback.telephonyCallback != null) {
                    tm.unregisterTelephonyCallback(callback.telephonyCallback);
                }
            } else if (callback.phoneStateListener != null) {
                // LISTEN_NONE stops all events for this listener.
                tm.listen(callback.phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }

            unregistered = true;
            Logger.d("TelephonyUtils", "unregisterCallStateListener");
        }
        return unregistered;
    }

    /**
     * Returns 0 without the permission, the value of TelephonyManager.NETWORK_TYPE_UNKNOWN; from
     * API 30 the data network type is read.
     */
    public static int getNetworkType() {
        int networkType = 0;
        boolean hasPermission = ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        if(hasPermission) {
            if( Build.VERSION.SDK_INT >= 30) {
                networkType = tm.getDataNetworkType();
            } else {
                networkType = tm.getNetworkType();
            }
        }
        return networkType;
    }

    public static boolean registerDisplayInfoListener(Context context, DisplayInfoCallback callback) {
        boolean registered = false;
        final DisplayInfoCallback displayCallback = callback;

        if (callback != null && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

            int sdk = Build.VERSION.SDK_INT;

            // API 31 and up use a TelephonyCallback on the main executor; API 30 uses a
            // PhoneStateListener with LISTEN_DISPLAY_INFO_CHANGED.
            if (sdk >= Build.VERSION_CODES.S) {
                callback.telephonyCallback = new DisplayInfoCallbackApi31() {
                    @Override
                    public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo telephonyDisplayInfo) {
                        displayCallback.onDisplayInfo(telephonyDisplayInfo);
                    }
                };

                Executor executor = context.getMainExecutor();
                TelephonyManager tm = getTelephonyManager(context);
                tm.registerTelephonyCallback(executor, callback.telephonyCallback);

                registered = true;
            } else if((sdk >= Build.VERSION_CODES.R)) {
                callback.phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onDisplayInfoChanged(@NonNull TelephonyDisplayInfo displayInfo) {
                        displayCallback.onDisplayInfo(displayInfo);
                    }
                };
                getTelephonyManager(context).listen(callback.phoneStateListener, PhoneStateListener.LISTEN_DISPLAY_INFO_CHANGED);
                registered = true;
            }
            Logger.d("TelephonyUtils", "registerDisplayInfoListener");
        }
        return registered;
    }

    public static boolean unregisterDisplayInfoListener(Context context, DisplayInfoCallback callback) {
        boolean unregistered = false;

        boolean hasPermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

        // Unlike unregisterCallStateListener, unregistered becomes true only when a stored
        // listener is actually removed.
        if (callback != null && hasPermission) {
            int sdk = Build.VERSION.SDK_INT;

            if (sdk >= Build.VERSION_CODES.S) {
                if (callback.telephonyCallback != null) {
                    TelephonyManager tm = getTelephonyManager(context);
                    tm.unregisterTelephonyCallback(callback.telephonyCallback);
                    unregistered = true;
                }
            } else if ((sdk >= Build.VERSION_CODES.R)) {
                if (callback.phoneStateListener != null) {
                    getTelephonyManager(context).listen(callback.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    unregistered = true;
                }
            }

            Logger.d("TelephonyUtils", "unregisterDisplayInfoListener");
        }
        return unregistered;
    }

    public static String getSubscriberId2(Context context) {
        // The subscriber ID is read only below API 29 and with the permission; every other case
        // returns null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            boolean hasPermission = ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;

            if (hasPermission) {
                return getTelephonyManager(context).getSubscriberId();
            }
        }
        return null;
    }

    /**
     * Holds the platform listener created at registration. The fields are private but reachable
     * from TelephonyUtils because the class is nested in it.
     */
    public static abstract class CallStateCallback {
        private CallStateCallbackApi31 telephonyCallback = null;
        private PhoneStateListener phoneStateListener = null;

        public abstract void onCallState(int state, String incomingNumber);
    }

    /**
     * Joins the TelephonyCallback base class and the call-state listener interface, so a single
     * anonymous instance can be passed to registerTelephonyCallback.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static abstract class CallStateCallbackApi31 extends TelephonyCallback implements TelephonyCallback.CallStateListener {
    }

    /**
     * Marked for API 30 because onDisplayInfo takes a TelephonyDisplayInfo, which exists from that
     * level.
     */
    @RequiresApi(api = Build.VERSION_CODES.R)
    public static abstract class DisplayInfoCallback {
        private DisplayInfoCallbackApi31 telephonyCallback = null;
        private PhoneStateListener phoneStateListener = null;

        public abstract void onDisplayInfo(@NonNull TelephonyDisplayInfo telephonyDisplayInfo);
    }

    /**
     * The same pairing as CallStateCallbackApi31, used for display-info events.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    private static abstract class DisplayInfoCallbackApi31 extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    }

    /**
     * Maps an override network type code to its constant name: for example, 3 gives
     * "OVERRIDE_NETWORK_TYPE_NR_NSA", while 0 and any code outside 1 to 5 give
     * "OVERRIDE_NETWORK_TYPE_NONE".
     */
    public static String getOverrideNetworkTypeName(int networkTypeCode) {
        String networkTypeName =  "OVERRIDE_NETWORK_TYPE_NONE";
        switch (networkTypeCode) {
            case 1:
                networkTypeName = "OVERRIDE_NETWORK_TYPE_LTE_CA";
                break;
            case 2:
                networkTypeName = "OVERRIDE_NETWORK_TYPE_LTE_ADVANCED_PRO";
                break;
            case 3:
                networkTypeName = "OVERRIDE_NETWORK_TYPE_NR_NSA";
                break;
            case 4:
                networkTypeName = "OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE";
                break;
            case 5:
                networkTypeName = "OVERRIDE_NETWORK_TYPE_NR_ADVANCED";
                break;
            }
            return networkTypeName;
    }
}
