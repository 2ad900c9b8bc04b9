package com.garrebex.voip.android.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import app.call.state.CallAction;

import extension.CallStateInfo;
import extension.ExtensionCommand;
import extension.ExtensionServiceBinder;
import extension.IExtensionService;
import extension.IExtensionServiceListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A client binds the extension service by its action and reaches the call side, which has
 * registered its listener through ExtensionServiceBinder.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionServiceTest {

    private static class CallSide extends IExtensionServiceListener.Stub {
        int lastMessage = -1;
        CallAction lastAction;

        @Override
        public void onMessage(int id, Bundle bundle) {
            lastMessage = id;
            lastAction = (CallAction) bundle.getSerializable("obj");
        }

        @Override
        public Bundle onRequest(int id, Bundle bundle) {
            Bundle result = new Bundle();
            if (id == ExtensionCommand.GET_CALL_STATE.getCode()) {
                CallStateInfo state = new CallStateInfo();
                state.setNumber("0501234567");
                state.setMode(5);
                result.putSerializable("call_state", state);
            }
            return result;
        }
    }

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

        CallSide callSide = new CallSide();
        IExtensionService client = IExtensionService.Stub.asInterface(binder);
        // Before the call side has registered, there is no call state to give.
        assertNull(client.request(ExtensionCommand.GET_CALL_STATE.getCode(), null));

        ExtensionServiceBinder callSideBinder = new ExtensionServiceBinder(app);
        callSideBinder.setListener(callSide);
        callSideBinder.bind();
        shadowOf(Looper.getMainLooper()).idle();

        Bundle state = client.request(ExtensionCommand.GET_CALL_STATE.getCode(), null);
        assertEquals("0501234567", ((CallStateInfo) state.getSerializable("call_state")).getNumber());

        client.sendMessage(ExtensionCommand.END_CALL.getCode(), null);
        assertEquals(401, callSide.lastMessage);
        assertEquals(CallAction.ACTION_TERMINATE, callSide.lastAction.getX());
    }

    @Test
    public void holdTogglesAgainstTheCallSidesHoldState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.garrebex.voip.android.extension.IExtensionService").setPackage(app.getPackageName());
        IExtensionService client = IExtensionService.Stub.asInterface(
                Robolectric.buildService(ExtensionService.class, intent).create().get().onBind(intent));
        final boolean[] held = {true};
        CallSide callSide = new CallSide() {
            @Override
            public Bundle onRequest(int id, Bundle bundle) {
                Bundle result = new Bundle();
                result.putBoolean("hold", held[0]);
                return result;
            }
        };
        client.setExtensionListener(callSide);

        // A held call is released (position 2), a call not on hold is held (position 1).
        client.sendMessage(ExtensionCommand.HOLD.getCode(), null);
        assertEquals(CallAction.ACTION_HOLD, callSide.lastAction.getX());
        assertEquals(CallAction.POS_END, callSide.lastAction.getY());
        held[0] = false;
        client.sendMessage(ExtensionCommand.HOLD.getCode(), null);
        assertEquals(CallAction.POS_START, callSide.lastAction.getY());
    }
}
