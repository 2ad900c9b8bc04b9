/*
 * Message handler that creates the CallService2 context, keeps a reference to it, and checks one
 * event before normal dispatch.
 */
package call.service;

import android.app.Service;
import android.os.Message;

import app.call.state.BaseCallState;
import app.call.state.CallHandler;

public class CallServiceHandler extends CallHandler {

    private CallService2 callService;

    /**
     * @param parent {@link Service} 親サービス
     *
     * コンストラクタ
     */
    public CallServiceHandler(final Service parent) {
        super(parent);
    }

    /**
     * 呼制御コンテキストの生成
     *
     * @param parent {@link Service} 親サービス
     *
     * @return 生成した呼制御コンテキスト
     */
    @Override
    protected CallService2 createContext(Service parent) {
        return callService = new CallService2(parent, this, new CallServiceCallback());
    }

    @Override
    protected void dispatchEvent(BaseCallState callState, Message msg) {
        // For event 502 whose obj is false, onAcceptFailed runs before the regular dispatch; obj
        // must be a non-null Boolean, or the cast and unboxing throw.
        if (502 == msg.what) {
            if (!(Boolean) msg.obj) {
                callState.onAcceptFailed(callService);
            }
        }
        super.dispatchEvent(callState, msg);
    }

    public class CallServiceCallback extends CallListeners {

    }
}
