package com.garrebex.voip.android.com050plus.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import app.device.DeviceEnvironment;
import app.jaltatix.ImsServiceResolver;
import app.sound.CallControl;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.altaria.android.ims.call.ResourceIds;
import com.garrebex.voip.android.com050plus.R;
import com.garrebex.voip.android.com050plus.client.MainActivityStarter;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract.ContractState;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import oss.OssUtil;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The member's test call: registered, with a contract, the test-call screen dials the test number
 * of the first-start settings through the IMS service to the test-call line (sipp on loopback),
 * talks, and ends on its result screen when the user ends the call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ComApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MemberTestCallTest {

    private Process line;
    private int linePort;
    /** The call side a process holds once, kept from the tests before and given back after. */
    private Object callControl;

    @Before
    public void startLine() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            linePort = probe.getLocalPort();
        }
        // two calls: the registration and the test call
        line = new ProcessBuilder("sipp", "-sf", new File("stubs/sipp/testcall.xml").getAbsolutePath(),
                "-i", "127.0.0.1", "-p", String.valueOf(linePort), "-m", "2", "-timeout", "60s", "-nostdin")
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "sipp-testcall.log"))
                .start();
        Thread.sleep(500);
        callControl = ReflectionHelpers.getStaticField(CallControl.class, "instance");
        ReflectionHelpers.setStaticField(CallControl.class, "instance", null);
    }

    @After
    public void stop() throws Exception {
        line.destroy();
        FreshProcess.end();
        ReflectionHelpers.setStaticField(CallControl.class, "instance", callControl);
    }

    /** The IMS service runs in its own process: Android hands the app's calls over in parcels. */
    private static final class OtherProcess extends Binder {
        private final IBinder service;

        OtherProcess(IBinder service) {
            this.service = service;
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            return null;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return service.transact(code, data, reply, flags);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void testCallReachesTheLineAndEndsOnTheResultScreen() throws Exception {
        FreshProcess.begin();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComApplication.initSettings("MemberTestCallTest", app);
        Intent start = new ImsServiceResolver(app).getStartIntent(app);
        ServiceController<IpphoneService> ims = Robolectric.buildService(IpphoneService.class, start)
                .create().startCommand(0, 1);
        waitFor(() -> sent(app, MainActivityStarter.ACTION_READY_TO_START, null));
        // the account and contract as the initial setting stores them, the SIP server at the line
        ImsSettingsHandler settings = new ImsSettingsHandler(app);
        settings.setString("framework", 196615, "user");
        settings.setString("beagle", 1245186, "secret");
        settings.setString("framework.core", 327681, "sip:user@127.0.0.1");
        settings.setString(ImsConstants.LABEL, PrefKeys.SERVICE_ID, "05012345678");
        settings.setString("framework", 262147, "127.0.0.1");
        settings.setInt("framework", 65555, linePort);
        settings.setBoolean("beagle", 1179649, true);
        settings.setString("beagle", 1310721, "127.0.0.1");
        OssUtil.updateContractState(app, ContractState.CONTRACTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int watchers = shadowOf(cm).getNetworkCallbacks().size();
        ims.withIntent(start).startCommand(0, 2);
        for (int i = 0; i < 100 && shadowOf(cm).getNetworkCallbacks().size() == watchers; i++) {
            Thread.sleep(100);
        }
        Network wifi = ShadowNetwork.newInstance(100);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        LinkProperties link = new LinkProperties();
        ReflectionHelpers.callInstanceMethod(link, "addLinkAddress", ClassParameter.from(LinkAddress.class,
                ReflectionHelpers.callConstructor(LinkAddress.class,
                        ClassParameter.from(InetAddress.class, InetAddress.getByName("10.0.2.15")),
                        ClassParameter.from(int.class, 24))));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(wifi);
            callback.onCapabilitiesChanged(wifi, capabilities);
            callback.onLinkPropertiesChanged(wifi, link);
        }
        waitFor(() -> sent(app, IntentActions.updateRegisteringAction, "registering"));
        assertTrue(sent(app, IntentActions.updateRegisteringAction, "registering"));
        Intent bus = new DeviceEnvironment().createPrimaryIntent(app).setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bus, new ComponentName(app, IpphoneService.class),
                new OtherProcess(ims.get().onBind(bus)));

        TestCallStarterActivity starter = Robolectric.buildActivity(TestCallStarterActivity.class).setup().get();
        starter.findViewById(R.id.com0604_btn01).performClick();
        Intent dial = shadowOf(starter).getNextStartedActivity();
        assertEquals(TestCallActivity.class.getName(), dial.getComponent().getClassName());
        ActivityController<TestCallActivity> call = Robolectric.buildActivity(TestCallActivity.class, dial).setup();
        // the screen starts the service again and waits for its ready notice
        Intent again;
        while ((again = shadowOf(app).getNextStartedService()) != null) {
            if (again.getComponent() != null
                    && IpphoneService.class.getName().equals(again.getComponent().getClassName())) {
                ims.withIntent(again).startCommand(0, 3);
            }
        }
        TextView state = call.get().findViewById(R.id.sp50_test_state);
        // answered: the talking screen clears the state text
        waitFor(() -> state.getText().length() == 0);
        assertEquals("", state.getText().toString());

        call.get().findViewById(ResourceIds.ViewIds.getAltEndCallStubId()).performClick();
        waitFor(() -> !line.isAlive());
        ShadowLooper.idleMainLooper();

        assertEquals(app.getString(R.string.sp54_stat), state.getText().toString());
        assertEquals(0, line.exitValue());
        call.pause().stop().destroy();
        ims.destroy();
    }

    /** Whether a broadcast of the action went out (with the flag extra on, when one is named). */
    private static boolean sent(Application app, String action, String flag) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction()) && (flag == null || intent.getBooleanExtra(flag, false))) {
                return true;
            }
        }
        return false;
    }
}
