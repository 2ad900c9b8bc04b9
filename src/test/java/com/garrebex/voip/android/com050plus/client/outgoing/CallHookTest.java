package com.garrebex.voip.android.com050plus.client.outgoing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.CallRedirectionService;
import android.telecom.PhoneAccountHandle;

import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import app.outgoingcall.OutgoingCallUtils;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.client.CallActivity;
import com.android.internal.telecom.ICallRedirectionAdapter;
import com.android.internal.telecom.ICallRedirectionService;
import com.garrebex.voip.android.com050plus.R;
import ims.ui.ImsConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * Calls dialled in the phone app, with "take calls from the phone app" on: in the hook mode
 * chosen on the advanced settings the system call is cancelled (ordered broadcast and call
 * redirection alike) and offered to the app's call screen as ACTION_CALL; otherwise it goes on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class CallHookTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dialledCallsAreTakenInTheHookModeOnly() throws Exception {
        // The app's setting items with their defaults, as at the first start.
        FreshProcess.keys();
        new VoIPSettingsAdapter(app, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(app))).start();
        OutgoingCallUtils.setPhoneCallEnabled(app, true);
        // the default mode lets the system call go on
        assertEquals("05011112222", broadcast("05011112222"));
        assertEquals("placeCallUnmodified", redirect("0312345678"));

        // "Hook outgoing calls" chosen, stored as the advanced settings screen stores it
        OutgoingCallUtils.setCallHookMode(app, app.getResources().getStringArray(R.array.com0616_call_hook_mode_vals)[1]);
        assertNull(broadcast("05011112222"));
        assertOfferedToCallScreen("tel:05011112222");
        assertEquals("cancelCall", redirect("0312345678"));
        assertOfferedToCallScreen("tel:0312345678");

        OutgoingCallUtils.setPhoneCallEnabled(app, false);
        assertEquals("05011112222", broadcast("05011112222"));
        assertEquals("placeCallUnmodified", redirect("0312345678"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** NEW_OUTGOING_CALL as Android orders it; the number the call goes on with, null if cancelled. */
    private String broadcast(String number) {
        final String[] result = new String[1];
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return result[0];
    }

    /** The call redirection service as Telecom binds and calls it; Telecom's answer. */
    private String redirect(String number) throws Exception {
        final String[] answer = new String[1];
        ICallRedirectionService service = ICallRedirectionService.Stub.asInterface(Robolectric
                .buildService(ComCallRedirectionService.class).create().get()
                .onBind(new Intent(CallRedirectionService.SERVICE_INTERFACE)));
        service.placeCall(new ICallRedirectionAdapter.Stub() {
            @Override
            public void cancelCall() {
                answer[0] = "cancelCall";
            }

            @Override
            public void placeCallUnmodified() {
                answer[0] = "placeCallUnmodified";
            }

            @Override
            public void redirectCall(Uri handle, PhoneAccountHandle account, boolean confirm) {
                answer[0] = "redirectCall";
            }
        }, Uri.parse("tel:" + number), null, true);
        ShadowLooper.idleMainLooper();
        return answer[0];
    }

    private void assertOfferedToCallScreen(String uri) {
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getDataString());
        assertEquals(CallActivity.class.getName(),
                app.getPackageManager().resolveActivity(call, 0).activityInfo.name);
        // as OutgoingCallService does when it ends
        OutgoingCallUtils.setActionCallByApp(app, false);
    }
}
