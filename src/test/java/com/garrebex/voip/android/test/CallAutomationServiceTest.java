package com.garrebex.voip.android.test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import app.contacts.ui.ImsActions;

import app.voip.bridge.IntentActions;
import com.altaria.android.ims.call.util.RegisterConnectionReceiver;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.client.CallActivity;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivity;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * In an incoming-call test run, the automation service answers a ringing call through the
 * extension service once the configured delay has passed, and only once per ring; in an outgoing
 * run it keys the number on the main screen's dialer and presses its call button.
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
    @Config(application = ComApplication.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void outgoingRunDialsTheNumberAndStartsTheCall() throws Exception {
        FreshProcess.begin();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
            shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
            // As the test-call screen starts it: a number, delays in seconds, one round.
            Intent start = new Intent(app, CallAutomationService.class)
                    .putExtra("is_outgoing", true)
                    .putExtra("remote_number", "03-1234-5678")
                    .putExtra("delay_initial", 1)
                    .putExtra("delay_dial", 1)
                    .putExtra("delay_start_call", 1)
                    .putExtra("max_test_count", 1);
            ServiceController<CallAutomationService> service =
                    Robolectric.buildService(CallAutomationService.class, start).create().startCommand(0, 1);
            // As behind the splash: the main screen opens once the application's settings task has ended.
            for (int i = 0; i < 100 && ((ComApplication) app).getPushStateStore().getProperty("prop_contract_state") == null; i++) {
                Thread.sleep(50);
            }
            Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(app).clearNextStartedActivities();
            // What the IMS service reports once registered on a connected network.
            new RegisterConnectionReceiver().onReceive(app,
                    new Intent(IntentActions.updateRegisteringAction).putExtra("registering", true));
            new RegisterConnectionReceiver().onReceive(app,
                    new Intent(IntentActions.connectionStateUpdatedAction).putExtra("network_connected", true));

            // The main screen starts a round: ten digits a second apart, then the call button.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals("03-1234-5678", ((TextView) main.findViewById(R.id.sp21_dial_field)).getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent call = shadowOf(app).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), call.getComponent().getClassName());
            assertEquals("tel:0312345678", call.getDataString());
            service.destroy();
        } finally {
            FreshProcess.end();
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
