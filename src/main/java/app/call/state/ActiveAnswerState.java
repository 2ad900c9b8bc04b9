/*
 * Lazily creates one shared state object, code 0605, for an online active call that is waiting for
 * answer confirmation. For each intent it runs the parent state's handling and then turns hold off
 * on the call screen. It forwards every event to the session's flow controller as a connected-call
 * notification.
 */
package app.call.state;

import android.content.Intent;

import app.util.Logger;
import callui.CallStateHandler;

/**
 * 通話状態のアンサー待ち状態を表すクラスです。
 */
public class ActiveAnswerState extends OnlineActiveState {
    private static final String LOG_TAG = "CallActivity#State0605";

    private static ActiveAnswerState instance;

    public static BaseCallState getOnlineActiveState() {
        if (instance == null) {
            instance = new ActiveAnswerState();
            Logger.debug(LOG_TAG, "create");
        }
        return instance;
    }

    @Override
    public String getStateCode() {
        return "0605";
    }

    @Override
    public String getStateName() {
        return "Online - Active & Answer confirm";
    }

    @Override
    public String getLogTag() {
        return LOG_TAG;
    }

    @Override
    public void handleIntent(CallContext session, Intent intent) {
        super.handleIntent(session, intent);
        // The call view is null when no activity is bound, so the hold change is skipped in that
        // case.
        CallUi ui = session.getCallView();
        if (ui != null) {
            ui.setHoldEnabled(false);
        }
    }

    @Override
    public void dispatchEvent(CallContext session, int event) {
        // The flow controller must be a CallStateHandler here, otherwise the cast throws
        // ClassCastException.
        CallStateHandler flowController = (CallStateHandler) session.getFlowController();
        flowController.onCallConnected(session, event);
    }

}
