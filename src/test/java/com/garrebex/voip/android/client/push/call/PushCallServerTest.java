package com.garrebex.voip.android.client.push.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.altaria.android.ims.call.setting.PushCallActivity;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.service.ComFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.device.ObjectCache;
import app.jaltatix.CallServiceResolver;
import app.push2.PushHelper;
import app.voip.bridge.ImsServiceLauncher;
import app.util.SecureSettingsUtils;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsContract;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import push.standin.PushCallStandInServer;

/**
 * The push-call server is told the device's push registration id and the account's push-call
 * setting: when Firebase hands the app a new token, and when the user turns push calls on.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallServerTest {

    private PushCallStandInServer server;
    private WorkManagerImpl previousWorkManager;

    private static void define(Context context, String enabler, int key, int type, Object value) {
        ImsSettingsItem.Builder item = new ImsSettingsItem.Builder(enabler, SettingsContract.KeyTypes.APPLICATION,
                key, Integer.toString(key), type);
        if (value instanceof Boolean) {
            item.setDefaultBool((Boolean) value);
        } else {
            item.setDefaultString((String) value);
        }
        SettingsDatabase.saveItem(context, item.build());
    }

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FreshProcess.keys();
        // the stand-in shares the app's key and IV, as the app reads them
        server = new PushCallStandInServer(SecureSettingsUtils.decrypt(context.getString(R.string.aes_key)),
                SecureSettingsUtils.decrypt(context.getString(R.string.aes_iv)));
        // at the address that the app takes with no push-call server setting
        server.start(URI.create("http://" + PushCallUtils.getPushCallServerOrDefault(context)).getPort());
        // a signed-in account (SIP id, password, 050 number as sign-in stores them) with push calls
        // on
        int string = SettingsContract.DataTypes.STRING;
        define(context, "framework", 131098, SettingsContract.DataTypes.BOOL, true);
        define(context, "framework", 196615, string, "sipuser");
        define(context, "beagle", 1245186, string, "sippass");
        define(context, ImsConstants.LABEL, PrefKeys.SERVICE_ID, string, "05011112222");
        define(context, "framework", 196613, string, "device-uuid");
        define(context, "framework", 262147, string, "fcp.example");
        ObjectCache.put(2, new CallServiceResolver()); // as the app puts it at its start
        // WorkManager, as the manifest's start-up provider makes it with the process
        previousWorkManager = WorkManagerImpl.getInstance();
        Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(context, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    @After
    public void tearDown() throws Exception {
        WorkManagerImpl.setDelegate(previousWorkManager);
        server.stop();
    }

    /** Runs the main looper until the background work has reached the server. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void newTokenIsUploadedToThePushCallServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.buildService(ComFirebaseMessagingService.class,
                new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-2"))
                .create().startCommand(0, 1);

        idleUntil(() -> server.getRequests().size() == 2);
        List<JSONObject> requests = server.getRequests();
        JSONObject register = requests.get(0);
        assertEquals("register", register.getString("method"));
        assertEquals("token-2", register.getString("pushid"));
        assertEquals("on", register.getString("pushflag"));
        assertEquals("device-uuid", register.getString("uuid"));
        assertEquals("get", requests.get(1).getString("method"));
        assertEquals("token-2", server.getRegistration("sipuser").pushId);
        // the id is kept as the one the server has
        assertEquals("token-2", PushHelper.getRegistrationId(context));
    }

    @Test
    @Config(application = LifecycleCallbacksSupportApplication.class)
    public void turningPushCallsOnAndOffTellsTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        define(context, "framework", 131098, SettingsContract.DataTypes.BOOL, false);
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder(ImsConstants.LABEL, 1, PrefKeys.RECOVERY_INTERVAL,
                "recovery_interval", SettingsContract.DataTypes.INT).setDefaultInt(5).build());
        Intent intent = new Intent(context, PushCallActivity.class)
                .putExtra("push_call_timing", "CHANGE_PUSH_CALL_OFF_TO_ON");
        PushCallActivity activity = Robolectric.buildActivity(PushCallActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        idleUntil(activity::isFinishing);
        String token = PushHelper.getRegistrationId(context);
        JSONObject register = server.getRequests().get(0);
        assertEquals("on", register.getString("pushflag"));
        assertEquals(token, server.getRegistration("sipuser").pushId);
        assertEquals("get", server.getRequests().get(1).getString("method"));
        assertTrue(PushCallUtils.isPushCallEnabled(context));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        ObjectCache.put(1, new ImsServiceLauncher(context)); // as the app puts it at its start
        PushCallActivity off = Robolectric.buildActivity(PushCallActivity.class, new Intent(context, PushCallActivity.class)
                .putExtra("push_call_timing", "CHANGE_PUSH_CALL_ON_TO_OFF")).setup().get();
        idleUntil(off::isFinishing);
        assertEquals("off", server.getRegistration("sipuser").pushFlag);
        assertFalse(PushCallUtils.isPushCallEnabled(context));
    }
}
