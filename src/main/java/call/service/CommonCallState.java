/*
 * State listener shared by the call service: startOutgoingCall checks capacity and the dialed
 * number before starting the outgoing screen. onInvited fills the incoming record from the SIP
 * call and, when push calls are on, prefers the latest push record.
 */
package call.service;

import android.app.Service;

import app.call.resolver.CallServiceResolver;
import app.call.service.CallStateListener;
import app.call.state.CallContext;
import app.sound.Call;
import app.sound.CallControl;
import app.util.Logger;

import com.garrebex.voip.android.client.push.call.PushCallUtils;

import com.altaria.android.ims.call.provider.CallLogUris.CallLogRecord;

import sip.core.SipAddress;

public class CommonCallState extends CallStateListener {

    public boolean startOutgoingCall(final CallContext callContext, final String number) {
        Logger.debug("CallActivity#StateCommon", "outgoingCall: " + number);

        CallControl callController = callContext.getCallControl();
        // The view must be a CallScreen, or this cast throws ClassCastException.
        CallScreen view = (CallScreen)callContext.getCallView();
        CallServiceResolver callIntentFactory = callContext.getCallIntentFactory();
        Service context = callContext.getParent();
        int callState = callController.getCallState();
        // Any call state above 0 rejects a new outgoing call.
        if (callState > 0) {
            Logger.warn("CallActivity#StateCommon",
                    "Max sessions are already online");
            return false;
        }
        // Record 2 receives the resolved number.
        CallLogRecord record = callContext.getCallById(2);
        String phone = resolveNumber(callContext, number);
        // A null or empty resolved number returns false. A number that isSupportedNumber rejects
        // moves to screen 7, clears the call state, starts the outgoing UI and returns true; a
        // supported number shows dialog 3 and returns false.
        if (phone != null && phone.length() != 0) {
            Logger.info("CallActivity#StateCommon",
                    "number=[" + phone + "]");
            record.setNumber(phone);
            if (!callIntentFactory.isSupportedNumber(context, record.getNumber())) {
                moveToScreen(callContext, 7);
                callContext.clearCallState();
                view.startOutgoingUi();
                return true;
            } else {
                Logger.warn("CallActivity#StateCommon", "Detour number");
                view.showDialog(3);
            }
        } else {
            Logger.error("CallActivity#StateCommon", "Failed to resolve URI.");
            return false;
        }
        return false;
    }

    @Override
    protected void onInvited(final CallContext callContext, final Call call) {
        SipAddress caller = call.getCaller();
        Logger.verbose("CallActivity#StateCommon", "onInvited: caller=[" + caller + "]");
        Service context = callContext.getParent();
        CallLogRecord record = callContext.getCallById(3);
        Logger.info("CallActivity#StateCommon",
                "onInvited: crecord=[" + record + "]");
        // Record 3 is updated from the caller and session info before the push lookup, which
        // matches on its number.
        updateCallRecord(callContext, caller, record, call.getSessionInfo());
        CallLogRecord recentRecord;
// プッシュ通知を使用したかどうか
        if (PushCallUtils.isPushCallEnabled(context)) {
// プッシュコールのコールログ取得
            recentRecord = PushCallUtils.getLatestPushCallRecord(
                    context, record.getNumber()
            );
        } else {
            recentRecord = null;
        }
// pushコールログ情報からコールログ情報に更新
        if (recentRecord != null) {
// 着信記録の名前を引き継ぐ
            recentRecord.setCachedName(record.getCachedName());
// 通話時間の更新
            recentRecord.setDuration(0L);
            // The push record takes the SIP record's cached name and a zero duration and becomes
            // the call entry; without a push record the SIP record is used.
            callContext.setPushCallEntry(recentRecord);
        } else {
// SIP本体の通知の情報で更新
            callContext.setCallEntry(record);
        }
    }
}
