/*
 * Exposes one call service, named "spitz.call", to the session framework and attaches a
 * SimpleBridgeFilter to it as the request listener. The constructor builds the service record and
 * the one-entry name and service sets. dispatch must run before start or clear, since both do
 * nothing until it has created the filter. Lookups answer only for that single service, and the
 * default route is the service's own endpoint list.
 */
package app.voip.bridge;

import android.content.Context;

import sip.MethodList;

import sip.core2.ImsFramework;
import sip.core2.SessionConfig;
import sip.core2.SessionManager2;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers the VoIP call service and its request filter.
 *
 */
public class CallBridge implements SessionManager2 {
    /** The service record. */
    private SessionConfig service;
    /** The filter for incoming requests. */
    private SimpleBridgeFilter filter;
    /** context */
    private Context context;
    /**
     * set of SessionConfig.
     */
    private Set<SessionConfig> services;
    /**
     * name set of sessions.
     */
    private Set<String> serviceNames;

    /**
     * Constructs this instance with the context.
     * @param context Indicates the Context of the calling object.
     */
    public CallBridge(Context context) {
        // The service record gets sequence 1, priority 900 and an endpoint list of five codes. The
        // same object is the only member of services, so later changes to it show through
        // getSessions.
        this.context = context;
        this.service = new SessionConfig("spitz.call");
        this.service.setSequence(1);
        this.service.setCallId("VoIP Call");
        MethodList endpoint = new MethodList();
        endpoint.addCode(2);
        endpoint.addCode(4);
        endpoint.addCode(5);
        endpoint.addCode(3);
        endpoint.addCode(10);
        this.service.setEndpoint(endpoint);
        this.service.setPriority(900);
        this.serviceNames = new HashSet<String>();
        serviceNames.add("spitz.call");
        services = new HashSet<SessionConfig>();
        services.add(service);
    }

    @Override
    public void dispatch(ImsFramework session) {
        // Each call makes a new filter bound to the given framework and sets it as the service
        // listener; start and clear then act on that filter.
        this.filter = new SimpleBridgeFilter(session, context);
        this.service.setListener(filter);
    }
    @Override
    public SessionConfig findSession(String name) {
        // Only the exact name "spitz.call" matches; any other name, including null, gives null.
        return "spitz.call".equals(name) ? service : null;
    }
    @Override
    public void addListener(SessionManager2.SessionCallback listener) {
    }

    @Override
    public Set<String> getKeys() {
        return serviceNames;
    }
    @Override
    public String getName() {
        return null;
    }
    @Override
    public boolean contains(String name) {
        return false;
    }
    @Override
    public boolean removeSession(SessionConfig service) {
        return false;
    }
    @Override
    public void start() {
        if (null != filter) {
            filter.start();
        }
    }
    @Override
    public Set<SessionConfig> getSessions(boolean isClientServerRequest) {
        return services;
    }
    @Override
    public MethodList getDefaultRoute() {
        return service.getEndpoint();
    }
    @Override
    public String getAddress() {
        return null;
    }
    @Override
    public void clear() {
        if (null != filter) {
            filter.stop();
        }
    }
}
