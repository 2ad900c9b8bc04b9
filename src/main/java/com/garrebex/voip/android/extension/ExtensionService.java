/*
 * Exposes a bound interface through which another app can place calls, send call controls and
 * query contact and call data. Placing a call and the data queries are served locally through
 * CallDataHelper. Call controls and call or hold state queries go to one listener, which the
 * client registers with setExtensionListener. HOLD uses both paths: it asks the listener for the
 * hold state through request, then sends back a matching action. Binding succeeds only with the
 * expected action string.
 */
package com.garrebex.voip.android.extension;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.call.service.CallDataHelper;
import app.call.state.CallAction;
import app.util.IntentExtras;
import app.util.Logger;

import extension.CallLogEntry;
import extension.ExtensionCommand;
import extension.IExtensionService;
import extension.IExtensionServiceListener;

public class ExtensionService extends Service {
    private String tag = "ExtensionService";
    /**
     * The single listener registered by the client, replaced by each new registration. While it is
     * null, every command except START_CALL is dropped and the state requests return null.
     */
    private IExtensionServiceListener callback;

    private final IExtensionService.Stub binder = new IExtensionService.Stub() {

        @Override
        public void setExtensionListener(IExtensionServiceListener listener) {
            callback = listener;
        }

        @Override
        public void sendMessage(int command, Bundle params) throws RemoteException {
            // START_CALL is handled here by placing the call from the bundle fields. The other
            // commands each become message 401 to the listener, with a CallAction stored under
            // "obj".
            switch (ExtensionCommand.fromCode(command)) {
                case START_CALL:
                    String phone = params.getString("number");
                    String name = params.getString("name");
                    // phone_id falls back to -1 when the bundle lacks it.
                    long id = params.getLong("phone_id", -1);
                    CallDataHelper.placeCall(getApplicationContext(), phone, name, id);
                    break;
                case END_CALL:
                    if (callback != null) {
                        Bundle paramEnd = new Bundle();
                        paramEnd.putSerializable("obj", new CallAction(4));
                        callback.onMessage(401, paramEnd);
                    }
                    break;
                case HOLD:
                    if (callback != null) {
                        // The hold state comes from the listener itself through request, so HOLD
                        // only acts if the listener answers GET_HOLD_STATE.
                        Bundle result = request(ExtensionCommand.GET_HOLD_STATE.getCode(), null);
                        // A null answer means there is no state to toggle, so nothing is sent.
                        if (result == null) return;

                        boolean hold = result.getBoolean("hold", false);
                        // The action value follows the current state: 2 when the call is held, 1
                        // otherwise.
                        int action = hold ? 2 : 1;
                        // the hold state bundle is reused to carry the action
                        result.putSerializable("obj", new CallAction(8, action));
                        callback.onMessage(401, result);
                    }
                    break;
                case CANCEL_CALL:
                    if (callback != null) {
                        Bundle paramCancel = new Bundle();
                        paramCancel.putSerializable("obj", new CallAction(1));
                        callback.onMessage(401, paramCancel);
                    }
                    break;
                case ACCEPT_CALL:
                    if (callback != null) {
                        Bundle paramAccept = new Bundle();
                        paramAccept.putSerializable("obj", new CallAction(2));
                        callback.onMessage(401, paramAccept);
                    }
                    break;
                case REJECT_CALL:
                    if (callback != null) {
                        Bundle paramReject = new Bundle();
                        paramReject.putSerializable("obj", new CallAction(3));
                        callback.onMessage(401, paramReject);
                    }
                    break;
            }
        }

        @Override
        public Bundle request(int command, Bundle params) throws RemoteException {
            // Contact, call log and favorite lists come from CallDataHelper, while call and hold
            // state are forwarded to the listener. Any other command, or a state request with no
            // listener, ends in null.
            switch (ExtensionCommand.fromCode(command)) {
                case GET_CONTACT_LIST:
                    return CallDataHelper.getContactList(getApplicationContext());
                case GET_CONTACT_INFO:
                    // GET_CONTACT_INFO expects a CallLogEntry under "call_log" in params.
                    CallLogEntry entry = IntentExtras.get(params, "call_log", CallLogEntry.class);
                    return CallDataHelper.getContactInfo(getApplicationContext(), entry);
                case GET_CALL_LOG_LIST:
                    return CallDataHelper.getCallLog(getApplicationContext());
                case GET_FAVORITE_LIST:
                    return CallDataHelper.getFavoriteList(getApplicationContext());
                case GET_CALL_STATE:
                    if (callback != null) {
                        return callback.onRequest(command, params);
                    }
                    break;
                case GET_HOLD_STATE:
                    if (callback != null) {
                        return callback.onRequest(command, params);
                    }
                    break;
            }
            return null;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Logger.i(tag, "onBind");
        // Only an intent with this exact action gets the binder. Any other bind returns null, so
        // that client receives no interface.
        if ("com.garrebex.voip.android.extension.IExtensionService".equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    public void onCreate() {
        Logger.i(tag, "onCreate");
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        Logger.i(tag, "onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
