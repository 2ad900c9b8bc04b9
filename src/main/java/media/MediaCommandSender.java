package media;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.util.Logger;

import extension.CallStateInfo;

/**
 * Drives the remote control service: the call state starts or stops it, and media button
 * presses are handed to it as key codes.
 */
public class MediaCommandSender {
    private static final String TAG = "MediaCommandSender";
    private static final String ACTION_START = "com.garrebex.voip.android.extension.action.START";
    private static final String ACTION_STOP = "com.garrebex.voip.android.extension.action.STOP";

    /**
     * Mode 0 stops the service; any other mode starts it with the call state.
     */
    public static void sendCommand(Context context, int mode, CallStateInfo callState) {
        Logger.debug(TAG, "sendCommand: mode=[" + modeName(mode) + "], callState=[" + callState + "]");
        Intent intent;
        if (mode == 0) {
            intent = new Intent(ACTION_STOP);
        } else {
            intent = new Intent(ACTION_START);
            intent.putExtra("call_state", callState);
        }
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Passes the key code of a media button press on to the service; key releases and repeats
     * are ignored.
     */
    public static void handleIntent(Context context, Intent intent, String from) {
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Logger.debug(TAG, from + ": event=[" + event + "]");
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return;
        }
        Intent service = new Intent(Intent.ACTION_MEDIA_BUTTON);
        service.setPackage(context.getPackageName());
        service.putExtra("key_code", event.getKeyCode());
        context.startService(service);
    }

    public static String modeName(int mode) {
        switch (mode) {
            case 0:
                return "NONE";
            case 3:
                return "OUTGOING";
            case 4:
                return "INCOMING";
            case 5:
                return "TALKING";
            default:
                return "UNKNOWN(" + mode + ")";
        }
    }
}
