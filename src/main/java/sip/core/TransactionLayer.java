package sip.core;

import java.util.List;
import java.util.Set;
import net.oblafen.AudioRoute;
import net.oblafen.SipUri;

/**
 * Message processor that also keeps sessions, registered URIs and local SIP addresses.
 */
public interface TransactionLayer extends MessageProcessor {

    public Set<SessionEntry> getSessions();

    /**
     * Adds a session.
     *
     * @param session session
     */
    public void addSession(SipSession session);

    public void stop();

    public void clear();

    /**
     * Sets the addresses.
     *
     * @param addr list of SIP addresses
     */
    public void setAddresses(List<SipAddress> addr);

    public StackConfig getStack();

    /**
     * Retrieves the addresses.
     *
     * @return list of SIP addresses
     */
    public List<SipAddress> getAddresses();

    public SipSession findSession(CompositeKey callId);

    public SipSession createSession(AudioRoute routing, SipAddress local, SipAddress remote);

    public void registerSession(SessionEntry session);

    public void addUri(SipUri u);

    /**
     * Overload that takes the call ID from the caller instead of the other form's choice.
     */
    public SipSession createSession(AudioRoute routing, String callId, SipAddress local, SipAddress remote);

    public void removeUri(SipUri u);

}
