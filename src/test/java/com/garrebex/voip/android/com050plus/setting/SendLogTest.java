package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Patterns;

import androidx.fragment.app.FragmentActivity;

import app.call.CallingStateMonitor;
import app.call.resolver.PlainResolver;
import app.crash.CrashHandler;
import app.device.DeviceEnvironment;
import app.device.ObjectCache;
import app.jaltatix.CoreConfig;
import app.jaltatix.VoIPSettingsAdapter;
import app.phone.PhoneServiceConfig;
import app.ui.DialerFragment;
import app.voip.bridge.ImsSettingsHandler;
import com.altaria.android.ims.call.BaseComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.LifecycleCallbacksSupportApplication;
import com.garrebex.voip.android.com050plus.R;
import ims.settings.ImsSettingsItem;
import ims.settings.SettingsDatabase;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import logcat.LogSendTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The send-log jobs on the settings that the first start creates: the dialer's monthly service
 * code turns the service on and opens send-log, logging is switched on, and a crash report
 * written with storage mounted or not is zipped and handed to a mail app for the log address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LifecycleCallbacksSupportApplication.class)
public class SendLogTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        FreshProcess.keys();
        new VoIPSettingsAdapter(context, new CoreConfig(ImsConstants.LABEL,
                new BaseComApplication.SettingsAccessor(context))).start();
        // the log level, as ComApplication saves it
        SettingsDatabase.saveItem(context, new ImsSettingsItem.Builder("beagle", 1, 1114113, "I_LOG_LEVEL", 11)
                .setDefaultString("Info").build());
        try {
            CallingStateMonitor.getInstance();
        } catch (RuntimeException notYet) {
            CallingStateMonitor.init((Application) context);
        }
    }

    @After
    public void tearDown() throws Exception {
        FreshProcess.end();
    }

    @Test
    public void serviceCodeTurnsTheServiceOnAndOpensSendLog() {
        ObjectCache.put(2, new PlainResolver());
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DialerFragment tab = new DialerFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        String code = String.format("*#*#%04d#*#*", (now.get(Calendar.YEAR) % 100 * 12 + month) * 3003 * month % 10000);

        tab.onNumberChanged(code);

        assertTrue(LogEnableReceiver.isLogEnabled(context));
        assertEquals(SendLogActivity.class.getName(),
                shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggingIsSwitchedOn() {
        new PhoneServiceConfig(context).setLoggingEnabled(true);

        assertTrue(new ImsSettingsHandler(context).getBoolean(ImsConstants.LABEL, PrefKeys.LOGGING_ENABLED));
    }

    @Test
    public void loggingCanBeStartedBeforeAnyLogExists() {
        SendLogActivity screen = Robolectric.buildActivity(SendLogActivity.class).setup().get();
        // the recorder is ready; logging is off and no log has been written yet
        screen.onStatusChanged(true);
        assertTrue(screen.findViewById(R.id.com0613_btn_log_start).isEnabled());
    }

    @Test
    public void resultComesOnTheMainThread() throws Exception {
        ArrayList<Boolean> onMain = new ArrayList<>();
        new LogSendTask(context) {
            { execute("subject", "text", "log@example.com", ""); }
            protected boolean isLogging() { return false; }
            protected void pauseLogging() { }
            protected void resumeLogging() { }
            protected File[] createZipFiles() { return null; }
            protected void onResult(int status) { onMain.add(Looper.myLooper() == Looper.getMainLooper()); }
        };
        for (int i = 0; i < 100 && onMain.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList(true), onMain);
    }

    @Test
    public void crashReportsAreSentWithStorageMountedOrNot() throws Exception {
        Object environment = ObjectCache.get(10);
        // as ComApplication puts it
        ObjectCache.put(10, new DeviceEnvironment());
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            for (String state : new String[]{Environment.MEDIA_MOUNTED, Environment.MEDIA_UNMOUNTED}) {
                ShadowEnvironment.setExternalStorageState(state);
                // as the IMS service installs it; a thread then dies of an exception
                CrashHandler.install(context, new CrashHandler.ReportConfigBuilder()
                        .setFolder(context.getString(R.string.defval_crash_folder))
                        .setPrefix(context.getString(R.string.defval_crash_prefix))
                        .setSuffix(context.getString(R.string.defval_crash_suffix)).setMaxFiles(5).build());
                Thread crashing = new Thread(() -> {
                    throw new IllegalStateException("crash");
                });
                crashing.setUncaughtExceptionHandler(Thread.getDefaultUncaughtExceptionHandler());
                crashing.start();
                crashing.join();

                // Send logs, OK in its dialog
                SendLogActivity screen = Robolectric.buildActivity(SendLogActivity.class).setup().get();
                screen.findViewById(R.id.com0613_btn_log_send).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                Intent chooser = null;
                for (int i = 0; i < 100 && chooser == null; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                    chooser = shadowOf((Application) context).getNextStartedActivity();
                }
                Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(state, Intent.ACTION_SEND_MULTIPLE, mail.getAction());
                ArrayList<Uri> zips = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                assertEquals(1, zips.size());
                assertTrue(Patterns.EMAIL_ADDRESS.matcher(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]).matches());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            ObjectCache.put(10, environment);
        }
    }
}
