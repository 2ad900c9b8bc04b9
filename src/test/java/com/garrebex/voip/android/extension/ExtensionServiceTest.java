package com.garrebex.voip.android.extension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import app.call.state.CallAction;
import app.call.state.CallController;
import app.call.state.CallFlowTest;
import app.device.ObjectCache;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;

import extension.CallStateInfo;
import extension.ExtensionCommand;
import extension.IExtensionService;
import extension.IExtensionServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A client binds the extension service by its action and reaches the call side, which the call
 * service's controller registers with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class ExtensionServiceTest {

    @Test
    public void boundClientGetsCallStateAndEndsCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.garrebex.voip.android.extension.IExtensionService").setPackage(app.getPackageName());
        // The manifest declares the service for its action.
        assertEquals(ExtensionService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        IBinder binder = Robolectric.buildService(ExtensionService.class, intent).create().get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, ExtensionService.class), binder);
        IExtensionService client = IExtensionService.Stub.asInterface(binder);

        // The call service starts and its controller binds the extension service; then the user dials.
        CallFlowTest call = new CallFlowTest();
        call.setUp();
        try {
            call.dialOut();
            CallController controller = (CallController) ObjectCache.get(16);
            Bundle state = client.request(ExtensionCommand.GET_CALL_STATE.getCode(), null);
            assertEquals(3, ((CallStateInfo) state.getSerializable("call_state")).getMode());

            client.sendMessage(ExtensionCommand.END_CALL.getCode(), null);
            // the ringing call is cancelled, as the cancel button does
            call.until(() -> controller.getCallResult().getCause() == 487);
        } finally {
            call.tearDown();
        }
    }

    @Test
    public void holdTogglesAgainstTheCallSidesHoldState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.garrebex.voip.android.extension.IExtensionService").setPackage(app.getPackageName());
        IExtensionService client = IExtensionService.Stub.asInterface(
                Robolectric.buildService(ExtensionService.class, intent).create().get().onBind(intent));
        final boolean[] held = {true};
        final CallAction[] sent = new CallAction[1];
        client.setExtensionListener(new IExtensionServiceListener.Stub() {
            @Override
            public void onMessage(int id, Bundle bundle) {
                sent[0] = (CallAction) bundle.getSerializable("obj");
            }

            @Override
            public Bundle onRequest(int id, Bundle bundle) {
                Bundle result = new Bundle();
                result.putBoolean("hold", held[0]);
                return result;
            }
        });

        // A held call is released (position 2), a call not on hold is held (position 1).
        client.sendMessage(ExtensionCommand.HOLD.getCode(), null);
        assertEquals(CallAction.ACTION_HOLD, sent[0].getX());
        assertEquals(CallAction.POS_END, sent[0].getY());
        held[0] = false;
        client.sendMessage(ExtensionCommand.HOLD.getCode(), null);
        assertEquals(CallAction.POS_START, sent[0].getY());
    }
}
