package ims.info;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import net.oblafen.AudioRoute;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import enabler.EnablerInfoPreference;
import sip.core2.Fuser;
import sip.core2.SessionConfig;

/**
 * The IMS framework's information, which the call service reads over the bus: the addresses and
 * the home domain that the framework's settings hold when the service sets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameworkInfoTest {

    @Test
    public void informationFollowsTheAddressesAndIdentitySet() throws Exception {
        // A host with no stored framework settings.
        Fuser host = (Fuser) Proxy.newProxyInstance(Fuser.class.getClassLoader(), new Class<?>[] {Fuser.class},
                (proxy, method, args) -> null);
        ImsFramework framework = new ImsFramework(host, null,
                new EnablerInfoPreference(RuntimeEnvironment.getApplication()));
        InetAddress local = InetAddress.getByName("127.0.0.1");
        InetAddress proxyAddress = InetAddress.getByName("127.0.0.2");
        AudioRoute identity = AudioRoute.parse("sip:127.0.0.1");
        framework.setAddressFor("framework", 262145, local);
        framework.setAddressFor("framework", 262147, proxyAddress);
        framework.setPayloadFor("framework", 327681, identity);

        // the local address (the call's media address), the P-CSCF and the callee's domain
        assertEquals(local, framework.getAddress(262145));
        assertEquals(proxyAddress, framework.getAddress(262147));
        assertEquals(identity, framework.getPayload(327682));
    }

    @Test
    public void everyWatchedEnablerChangeReachesTheCallback() throws Exception {
        EnablerInfoPreference enablers = new EnablerInfoPreference(RuntimeEnvironment.getApplication());
        List<String> updates = new ArrayList<>();
        enablers.addListener(session -> updates.add(session.getKey() + "@" + session.getPriority()));
        enablers.clear();

        // Each save changes only the order, so both store the same change flags.
        SessionConfig enabler = new SessionConfig("voice");
        enabler.setPriority(1);
        enablers.removeSession(enabler);
        enabler.setPriority(2);
        enablers.removeSession(enabler);

        assertEquals(List.of("voice@1", "voice@2"), updates);
    }
}
