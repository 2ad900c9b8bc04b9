package sip.core;

import java.util.List;
import java.util.Set;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;

/**
 * Message processor that also keeps sessions, registered URIs and local SIP addresses.
 */
public interface TransactionLayer extends TransactionHandler {

    public Set<SipSession2> getHandlers();

    /**
     * Removes a session.
     *
     * @param session session
     */
    public void removeSession(SipSession session);

    public void shutdown();

    public void clear();

    /**
     * Sets the service routes.
     *
     * @param addr list of SIP addresses
     */
    public void setRoutes(List<SipAddress> addr);

    public StackConfig getConfig();

    /**
     * Retrieves the service routes.
     *
     * @return list of SIP addresses
     */
    public List<SipAddress> getRoutes();

    public SipSession getSession(CompositeKey callId);

    public SipSession createClientSession(AudioRoute routing, SipAddress local, SipAddress remote);

    public void addHandler(SipSession2 session);

    public void setOutboundProxy(SipUri u);

    /**
     * Overload that takes the call ID from the caller instead of the other form's choice.
     */
    public SipSession createSessionWithId(AudioRoute routing, String callId, SipAddress local, SipAddress remote);

    public void setSecureOutboundProxy(SipUri u);

}
