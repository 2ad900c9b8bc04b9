/*
 * A call controller that binds to an extension service when created and answers it through
 * serviceStub. Requests for call or hold state return Bundles from CallDataHelper, and other
 * request codes return null. Commands from the extension are turned into Messages posted to the
 * controller's handler. cleanupCall unbinds the extension before the parent cleanup runs.
 */
package app.call.service;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.call.state.CallAction;
import app.call.state.CallController;
import app.call.state.CallHandler;
import app.util.IntentExtras;

import extension.ExtensionCommand;
import extension.ExtensionServiceBinder;
import extension.IExtensionServiceListener;

public class CallService2 extends CallController  {
    private ExtensionServiceBinder notifier;

    public CallService2(
            final Service service, final Handler handler, final CallHandler.CallListeners listeners
    ) {
        super(service, handler, listeners);

        notifier = new ExtensionServiceBinder(service);
        // The field initializer for serviceStub runs right after the super constructor, so the
        // listener is already set when it is passed here.
        notifier.setListener(serviceStub);
        notifier.bind();
    }

    @Override
    public void cleanupCall(){
        // Unbinding before super.cleanupCall() stops extension callbacks before the call is
        // cleaned up.
        notifier.unbind();
        super.cleanupCall();
    }

    private IExtensionServiceListener.Stub serviceStub = new IExtensionServiceListener.Stub() {
        @Override
        public Bundle onRequest(final int request, final Bundle params){
            switch(ExtensionCommand.fromCode(request)){
                case GET_CALL_STATE :   return CallDataHelper.getCallState(CallService2.this);
                case GET_HOLD_STATE :   return CallDataHelper.getHoldState(CallService2.this);
                default:                return null;
            }
        }

        @Override
        public void onMessage(final int command, final Bundle params) {
            final int arg1 = params.getInt("arg1", -1);
            final int arg2 = params.getInt("arg2", -1);
            final CallAction obj = IntentExtras.getSerializable(params, "obj", CallAction.class);

            final Message msg;
            // && binds tighter than ||: with no args the Message carries only obj or nothing, with
            // args but no obj it carries the args, and otherwise it carries all three; a lone arg1
            // of 2 with no obj gives arg1 2 and arg2 -1.
            if(arg1 == -1 && arg2 == -1 || obj == null) {
                if(arg1 == -1 && arg2 == -1) {
                    if(obj != null) {
                        msg = getHandler().obtainMessage(command, obj);
                    } else {
                        msg = getHandler().obtainMessage(command);
                    }
                } else {
                    msg = getHandler().obtainMessage(command, arg1, arg2);
                }
            } else {
                msg = getHandler().obtainMessage(command, arg1, arg2, obj);
            }
            getHandler().sendMessage(msg);
        }
    };
}
