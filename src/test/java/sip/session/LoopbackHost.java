package sip.session;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import net.oblafen.AudioRoute;
import sip.core.SipStack;
import sip.core.TransactionLayer;
import sip.core2.Fuser;
import sip.core2.ImsFramework;
import sip.core2.SipMessage;

/**
 * The host the SIP enablers run in for the tests: a SIP stack on UDP loopback, a framework on it
 * whose timers run on its executor, and the enablers' settings, read through the framework's
 * fuser as the IMS service's settings store does (unset ints 0, booleans false).
 */
public class LoopbackHost {

    private final Map<Integer, Object> settings = new HashMap<Integer, Object>();
    private final Map<Integer, Object> frameworkSettings = new HashMap<Integer, Object>();

    private TransactionLayer layer;

    public final SipStack stack = new SipStack() {
        {
            layer = getConnections();
        }
    };

    public final ImsFramework framework;

    public LoopbackHost() throws Exception {
        stack.openConnection(1, "127.0.0.1", 0, 1);
        Fuser fuser = (Fuser) Proxy.newProxyInstance(Fuser.class.getClassLoader(), new Class<?>[] {Fuser.class},
                (proxy, method, args) -> "getConfigValue".equals(method.getName())
                        ? value(settings, (Integer) args[1]) : null);
        framework = new ImsFramework(fuser, null) {
            public void onNotice(SipMessage notice) { }
            protected void onDestroy() { }
            public TransactionLayer getRegistry() { return layer; }
            public void setPayload(int key, AudioRoute value) { }
            public void setString(int key, String value) { }
            public void setAddress(int key, InetAddress value) { }
            public void setFlag(int key, boolean value) { }
            public void setInt(int key, int value) { }
            public AudioRoute getPayload(int id) { return null; }
            public String getString(int id) { return (String) value(frameworkSettings, id); }
            public int getInt(int id) { return (Integer) value(frameworkSettings, id); }
            public boolean isEnabled(int key) { return (Boolean) value(frameworkSettings, key); }
            public Object getObject(int key) { return null; }
            public boolean isActive() { return true; }
            public InetAddress getAddress(int key) { return InetAddress.getLoopbackAddress(); }
        };
        // timers on the framework's own executor
        framework.setFlagFor("framework", 131096, false);
    }

    private static Object value(Map<Integer, Object> values, int key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        switch ((key >> 16) & 0x0f) {
        case 1: return 0;
        case 2: return false;
        default: return null;
        }
    }

    /** The transaction layer the framework registers its enablers' handlers with. */
    public TransactionLayer layer() {
        return layer;
    }

    /** A setting of the enablers (such as "spitz.call"). */
    public void set(int key, Object value) {
        settings.put(key, value);
    }

    /** A setting of the framework itself. */
    public void setFramework(int key, Object value) {
        frameworkSettings.put(key, value);
    }

    public void close() {
        stack.reset();
    }
}
