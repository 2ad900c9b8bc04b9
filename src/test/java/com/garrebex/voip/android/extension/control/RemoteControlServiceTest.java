package com.garrebex.voip.android.extension.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import extension.CallStateInfo;
import extension.ExtensionCommand;
import extension.IExtensionService;
import extension.IExtensionServiceListener;

import media.ButtonIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The control screen starts the remote control service for a ringing call, and a media button
 * press is turned into a command to the extension service.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlServiceTest {

    private static class RecordingExtension extends IExtensionService.Stub {
        int lastCommand = -1;

        @Override
        public void sendMessage(int command, Bundle params) {
            lastCommand = command;
        }

        @Override
        public void setExtensionListener(IExtensionServiceListener listener) {
        }

        @Override
        public Bundle request(int requestId, Bundle args) {
            return null;
        }
    }

    private static Intent keyPress(int keyCode) {
        return new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void mediaButtonsAnswerThenRejectIncomingCallThroughExtensionService() {
        Application app = RuntimeEnvironment.getApplication();
        RecordingExtension extension = new RecordingExtension();
        Intent bind = new Intent("com.garrebex.voip.android.extension.IExtensionService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, "com.garrebex.voip.android.extension.ExtensionService"), extension);

        // The control screen's start button reports an incoming call (mode 4).
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(ButtonIds.start).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.garrebex.voip.android.extension.action.START", start.getAction());
        assertEquals(4, ((CallStateInfo) start.getSerializableExtra("call_state")).getMode());
        ServiceController<RemoteControlService> service =
                Robolectric.buildService(RemoteControlService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The service's own bind to the extension service is queued too.
        shadowOf(app).clearStartedServices();

        // A key release is ignored; a press of play/pause is handed on and accepts the call.
        new MediaActionReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        assertNull(shadowOf(app).getNextStartedService());
        new MediaActionReceiver().onReceive(app, keyPress(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertEquals(ExtensionCommand.ACCEPT_CALL.getCode(), extension.lastCommand);

        // "Next" while it still rings rejects it.
        new MediaActionReceiver().onReceive(app, keyPress(KeyEvent.KEYCODE_MEDIA_NEXT));
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        assertEquals(ExtensionCommand.REJECT_CALL.getCode(), extension.lastCommand);
        service.destroy();
    }
}
