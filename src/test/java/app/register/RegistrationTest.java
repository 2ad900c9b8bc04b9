package app.register;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.oblafen.SipUri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import auth.AkaAuthenticator;
import enabler.EnablerInfoPreference;
import ims.info.ImsFramework;
import sip.core2.Fuser;
import sip.core2.ProfileRegistry;

/**
 * The IMS service's first job: the framework starts, sends REGISTER to the SIP server named in
 * the settings (sipp on loopback), answers its digest challenge and reaches the registered state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationTest {

    private Process registrar;
    private int registrarPort;
    private ImsFramework framework;

    @Before
    public void startRegistrar() throws Exception {
        ShadowLog.stream = System.out;
        app.util.Logger.setLevel(android.util.Log.VERBOSE);
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            registrarPort = probe.getLocalPort();
        }
        File scenario = new File("stubs/sipp/register.xml");
        registrar = new ProcessBuilder("sipp", "-sf", scenario.getAbsolutePath(), "-i", "127.0.0.1",
                "-p", String.valueOf(registrarPort), "-m", "1", "-timeout", "20s", "-nostdin", "-trace_err")
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "sipp-register.log"))
                .start();
        Thread.sleep(500);
    }

    @After
    public void stop() {
        registrar.destroy();
    }

    @Test
    public void registersWithDigestAuthentication() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AkaAuthenticator credentials = new AkaAuthenticator();
        credentials.setUsername("user");
        credentials.setRealm("secret");
        ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
        Map<String, Object> hostSettings = new HashMap<String, Object>();
        hostSettings.put("framework.core/327681", new SipUri(1, "user@127.0.0.1", -1));
        hostSettings.put("framework.core/131077", false);
        Fuser host = (Fuser) Proxy.newProxyInstance(Fuser.class.getClassLoader(), new Class<?>[] {Fuser.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getConfigValue": {
                        Object v = hostSettings.get(args[0] + "/" + args[1]);
                        if (v != null) return v;
                        if (!"framework".equals(args[0])) return null;
                        switch (((Integer) args[1] >> 16) & 0x0f) { case 1: return 0; case 2: return false; default: return null; }
                    }
                    case "schedule": return timers.schedule((Runnable) args[0], (Long) args[1], (TimeUnit) args[2]);
                    case "getAuthIdentity": return credentials.buildResponse((String) args[0], (String) args[1], (String) args[2], (Boolean) args[3]);
                    case "requestWakeLock": case "requestLimitedWakeLock": case "releaseWakeLock": return true;
                    default: return null;
                    }
                });
        framework = new ImsFramework(host, null, new EnablerInfoPreference(app));
        SipRegistrationEnabler core = SipRegistrationEnabler.create(framework);
        framework.setIntFor("framework", 65537, ProfileRegistry.SIP);
        framework.setStringFor("framework", 196617, "127.0.0.1");
        framework.setIntFor("framework", 65555, registrarPort);
        framework.setAddressFor("framework", 262147, InetAddress.getLoopbackAddress());
        framework.setStringFor("framework", 196612, "127.0.0.1");
        framework.setStringFor("framework", 196615, "user");
        framework.setPayloadFor("framework", 327681, new SipUri(1, "127.0.0.1", -1));
        int localPort;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            localPort = probe.getLocalPort();
        }
        framework.setString(196612, "127.0.0.1");
        framework.setIntFor("framework", 65552, localPort);
        framework.setIntFor("framework", 65553, localPort);
        framework.setIntFor("framework", 65554, localPort + 10);
        framework.setFlagFor("framework", 131073, true);
        framework.setIntFor("framework", 65539, 500);
        framework.setIntFor("framework", 65540, 4000);
        framework.setIntFor("framework", 65541, 5000);
        framework.setIntFor("framework", 65543, 32000);

        // The retry timer the service makes in initFramework; the registration's retry policy reads it.
        java.lang.reflect.Field retryTimer = com.altaria.android.ims.core.service.BasicIpphoneService.class.getDeclaredField("retryTimer");
        retryTimer.setAccessible(true);
        retryTimer.set(null, new app.notification.RetryTimerManager(framework, () -> 0L));
        framework.startFramework();

        for (int i = 0; i < 100 && core.getState() != 300; i++) {
            Thread.sleep(100);
        }
        assertEquals(300, core.getState());
        assertEquals(0, registrar.waitFor());
    }
}
