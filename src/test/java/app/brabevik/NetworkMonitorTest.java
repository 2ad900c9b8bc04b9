package app.brabevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.oblafen.AudioRoute;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import sip.core.TransactionLayer;
import sip.core2.Fuser;
import sip.core2.ImsFramework;
import sip.core2.SipMessage;

/**
 * The service follows the default network through NetworkMonitor: a new Wi-Fi connection and a
 * change of its address reach the service's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitorTest {

    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private ConnectivityManager.NetworkCallback callback;
    private final Network wifi = ShadowNetwork.newInstance(100);
    private NetworkCapabilities capabilities;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Fuser host = (Fuser) Proxy.newProxyInstance(Fuser.class.getClassLoader(), new Class<?>[] {Fuser.class},
                (proxy, method, args) -> null);
        ImsFramework framework = new ImsFramework(host, null) {
            public void onNotice(SipMessage notice) { }
            protected void onDestroy() { }
            public TransactionLayer getRegistry() { return null; }
            public void setPayload(int key, AudioRoute value) { }
            public void setString(int key, String value) { }
            public void setAddress(int key, InetAddress value) { }
            public void setFlag(int key, boolean value) { }
            public void setInt(int key, int value) { }
            public AudioRoute getPayload(int id) { return null; }
            public String getString(int id) { return null; }
            public int getInt(int id) { return 0; }
            public boolean isEnabled(int key) { return false; }
            public Object getObject(int key) { return null; }
            public boolean isActive() { return true; }
            public InetAddress getAddress(int key) { return null; }
        };
        NetworkMonitor monitor = new NetworkMonitor(app, framework, new NetworkMonitor.ConnectivityListener() {
            public void onConnected(NetworkState nstat) { events.add("connected " + nstat.getLocalAddress()); }
            public void onDisconnected(NetworkState pstat) { events.add("disconnected"); }
            public void onChanged(NetworkState pstat, NetworkState nstat) {
                events.add("changed " + pstat.getLocalAddress() + " -> " + nstat.getLocalAddress());
            }
        });
        monitor.start3();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
    }

    public static LinkProperties linkWith(String address) throws Exception {
        LinkProperties properties = new LinkProperties();
        LinkAddress linkAddress = ReflectionHelpers.callConstructor(LinkAddress.class,
                ClassParameter.from(InetAddress.class, InetAddress.getByName(address)),
                ClassParameter.from(int.class, 24));
        ReflectionHelpers.callInstanceMethod(properties, "addLinkAddress",
                ClassParameter.from(LinkAddress.class, linkAddress));
        return properties;
    }

    @Test
    public void wifiConnectionAndAddressChangeReachTheService() throws Exception {
        callback.onAvailable(wifi);
        callback.onCapabilitiesChanged(wifi, capabilities);
        callback.onLinkPropertiesChanged(wifi, linkWith("192.168.1.10"));
        assertEquals("connected 192.168.1.10", events.poll(5, TimeUnit.SECONDS));

        callback.onLinkPropertiesChanged(wifi, linkWith("192.168.1.20"));
        assertEquals("changed 192.168.1.10 -> 192.168.1.20", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void losingTheReplacedWifiKeepsTheNewOne() throws Exception {
        Network next = ShadowNetwork.newInstance(101);
        callback.onAvailable(wifi);
        callback.onCapabilitiesChanged(wifi, capabilities);
        callback.onLinkPropertiesChanged(wifi, linkWith("192.168.1.10"));
        assertEquals("connected 192.168.1.10", events.poll(5, TimeUnit.SECONDS));
        callback.onAvailable(next);
        callback.onCapabilitiesChanged(next, capabilities);
        callback.onLinkPropertiesChanged(next, linkWith("192.168.2.10"));
        assertEquals("connected 192.168.2.10", events.poll(5, TimeUnit.SECONDS));

        // The old Wi-Fi is lost after the new one took over; the new one's address change
        // is still a change of a connected network.
        callback.onLost(wifi);
        callback.onLinkPropertiesChanged(next, linkWith("192.168.2.20"));
        assertEquals("changed 192.168.2.10 -> 192.168.2.20", events.poll(5, TimeUnit.SECONDS));
    }
}
