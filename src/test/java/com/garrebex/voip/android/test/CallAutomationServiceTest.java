package com.garrebex.voip.android.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.contacts.ui.ImsActions;

import extension.ExtensionCommand;
import extension.IExtensionService;
import extension.IExtensionServiceListener;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * In an incoming-call test run, the automation service answers a ringing call through the
 * extension service once the configured delay has passed, and only once per ring.
 */
@RunWith(RobolectricTestRunner.class)
public class CallAutomationServiceTest {

    private static class RecordingExtension extends IExtensionService.Stub {
        int acceptCount;

        @Override
        public void sendMessage(int command, Bundle params) {
            if (command == ExtensionCommand.ACCEPT_CALL.getCode()) {
                acceptCount++;
            }
        }

        @Override
        public void setExtensionListener(IExtensionServiceListener listener) {
        }

        @Override
        public Bundle request(int requestId, Bundle args) {
            return null;
        }
    }

    @Test
    public void ringingCallIsAnsweredAfterAcceptDelay() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingExtension extension = new RecordingExtension();
        Intent bind = new Intent("com.garrebex.voip.android.extension.IExtensionService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, "com.garrebex.voip.android.extension.ExtensionService"), extension);

        Intent start = new Intent(app, CallAutomationService.class)
                .putExtra("is_outgoing", false)
                .putExtra("delay_accept_call", 3);
        ServiceController<CallAutomationService> service =
                Robolectric.buildService(CallAutomationService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Two ring notices before the delay ends lead to a single answer.
        app.sendBroadcast(new Intent(ImsActions.ACTION_INCOMING_NOTIFICATION));
        app.sendBroadcast(new Intent(ImsActions.ACTION_INCOMING_NOTIFICATION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, extension.acceptCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, extension.acceptCount);
        service.destroy();
    }
}
