package app.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import androidx.startup.InitializationProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.jaltatix.ImsServiceResolver;
import app.voip.bridge.ImsSettingsHandler;
import app.voip.bridge.IntentActions;
import com.altaria.android.ims.call.ComApplication;
import com.altaria.android.ims.call.FreshProcess;
import com.garrebex.voip.android.com050plus.client.MainActivityStarter;
import com.garrebex.voip.android.com050plus.service.IpphoneService;
import com.garrebex.voip.android.com050plus.service.IpphoneServiceContract.ContractState;
import enabler.NoticeUtils;
import ims.ui.ImsConstants;
import ims.ui.PrefKeys;
import oss.OssUtil;
import sip.core2.VersionUtil;

/**
 * The IMS service's first job: with an account in the settings and a contract, the service
 * starts the framework, sends REGISTER to the SIP server named in the settings (sipp on
 * loopback), answers its digest challenge and reports the registered state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ComApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class RegistrationTest {

    private Process registrar;
    private int registrarPort;

    @Before
    public void startRegistrar() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            registrarPort = probe.getLocalPort();
        }
        registrar = sipp(new File("stubs/sipp/register.xml"));
        Thread.sleep(500);
    }

    private Process sipp(File scenario) throws Exception {
        return new ProcessBuilder("sipp", "-sf", scenario.getAbsolutePath(), "-i", "127.0.0.1",
                "-p", String.valueOf(registrarPort), "-m", "1", "-timeout", "20s", "-nostdin", "-trace_err")
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "sipp-register.log"))
                .start();
    }

    @After
    public void stop() throws Exception {
        registrar.destroy();
        FreshProcess.end();
    }

    @Test
    public void registersWithDigestAuthentication() throws Exception {
        ServiceController<IpphoneService> ims = start("secret");
        Application app = RuntimeEnvironment.getApplication();
        boolean registered = false;
        for (int i = 0; i < 100 && !registered; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            registered = sent(app, IntentActions.updateRegisteringAction, "registering");
        }
        assertTrue(registered);
        assertEquals(0, registrar.waitFor());
        ims.destroy();
    }

    @Test
    public void registersWhenTheOkNamesNoContact() throws Exception {
        // The registrar's 200 names no Contact; the registration then lasts as its Expires header says.
        registrar.destroy();
        registrar.waitFor();
        File scenario = File.createTempFile("register-nocontact", ".xml");
        Files.write(scenario.toPath(), new String(Files.readAllBytes(Paths.get("stubs/sipp/register.xml")),
                StandardCharsets.ISO_8859_1).replaceAll("\\s*\\[last_Contact:\\];expires=3600", "")
                .getBytes(StandardCharsets.ISO_8859_1));
        registrar = sipp(scenario);
        Thread.sleep(500);
        registersWithDigestAuthentication();
    }

    @Test
    public void refusedRegistrationNoticeCrossesTheBusWhole() throws Exception {
        ServiceController<IpphoneService> ims = start("wrong");
        Application app = RuntimeEnvironment.getApplication();
        // sipp answers the authenticated REGISTER 403; the framework's notice of it goes on the bus,
        // whose receivers run on the main looper.
        assertEquals(0, registrar.waitFor());
        VersionUtil refused = null;
        for (int i = 0; i < 50 && refused == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (Intent intent : shadowOf(app).getBroadcastIntents()) {
                if (NoticeUtils.NOTICE_ACTION.equals(intent.getAction()) && intent.getIntExtra("type", -1) == 1) {
                    refused = (VersionUtil) NoticeUtils.parseNotice(intent);
                }
            }
        }
        assertEquals(2, refused.getUpdateType());
        assertEquals(-1, refused.getCause().getType());
        ims.destroy();
    }

    /** The IMS service started with the account (and the given password) pointed at sipp, on Wi-Fi. */
    private ServiceController<IpphoneService> start(String password) throws Exception {
        // A fresh process: no calling-state monitor yet from another test run in this JVM.
        FreshProcess.begin();
        Application app = RuntimeEnvironment.getApplication();
        // Android creates the manifest's start-up provider with the process; it starts WorkManager.
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // The splash's start: the app's settings are in place before the service starts.
        ComApplication.initSettings("RegistrationTest", app);
        // A first start without a contract: the service defines its settings and reports ready.
        Intent start = new ImsServiceResolver(app).getStartIntent(app);
        ServiceController<IpphoneService> ims = Robolectric.buildService(IpphoneService.class, start)
                .create().startCommand(0, 1);
        for (int i = 0; i < 100 && !sent(app, MainActivityStarter.ACTION_READY_TO_START, null); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        // The account as the initial setting stores it, the SIP server (P-CSCF) pointed at sipp, the
        // static local address at loopback and the contract; then the start again.
        ImsSettingsHandler settings = new ImsSettingsHandler(app);
        settings.setString("framework", 196615, "user");
        settings.setString("beagle", 1245186, password);
        settings.setString(ImsConstants.LABEL, PrefKeys.SERVICE_ID, "05012345678");
        settings.setString("framework", 262147, "127.0.0.1");
        settings.setInt("framework", 65555, registrarPort);
        settings.setBoolean("beagle", 1179649, true);
        settings.setString("beagle", 1310721, "127.0.0.1");
        OssUtil.updateContractState(app, ContractState.CONTRACTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        int watchers = shadowOf(cm).getNetworkCallbacks().size();
        ims.withIntent(start).startCommand(0, 2);
        // The service watches the network once started; the device then joins a Wi-Fi network (its
        // address is the emulator's, never contacted: SIP runs on this machine).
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
        return ims;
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
