package pcall.network;

import static app.brabevik.NetworkMonitorTest.linkWith;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The screens follow the default network through this monitor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitorTest {

    @Test
    public void losingTheReplacedWifiKeepsTheNewOneConnected() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<NetworkMonitor.ConnectionState> changes = new ArrayList<>();
        NetworkMonitor monitor = new NetworkMonitor(app, new NetworkMonitor.Listener() {
            public void onCurrentNetworkState(NetworkMonitor.ConnectionState state) { }
            public void onNetworkStateChanged(NetworkMonitor.ConnectionState state) { changes.add(state); }
        });
        monitor.startMonitoring();
        shadowOf(Looper.getMainLooper()).idle();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);

        Network old = ShadowNetwork.newInstance(100), next = ShadowNetwork.newInstance(101);
        callback.onAvailable(old);
        callback.onCapabilitiesChanged(old, wifi);
        callback.onLinkPropertiesChanged(old, linkWith("192.168.1.10"));
        callback.onAvailable(next);
        callback.onCapabilitiesChanged(next, wifi);
        callback.onLinkPropertiesChanged(next, linkWith("192.168.2.10"));
        assertEquals(NetworkMonitor.ConnectionState.CONNECTED, changes.get(changes.size() - 1));

        callback.onLost(old);
        assertEquals(NetworkMonitor.ConnectionState.CONNECTED, changes.get(changes.size() - 1));
    }
}
