package app.net;

import java.util.ArrayList;
import java.util.List;

/**
 * The open acceptors of a transport manager. Handlers are set by the owner, not here.
 */
public class AcceptorRegistry {

    private final ConnectorListener owner;
    private final List<Acceptor> acceptors = new ArrayList<Acceptor>();

    public AcceptorRegistry(ConnectorListener listener) {
        this.owner = listener;
    }

    public synchronized void addAcceptor(Acceptor acceptor) {
        acceptors.add(acceptor);
    }

    public ConnectorListener getOwner() {
        return owner;
    }

    public synchronized void removeAcceptor(Acceptor acceptor) {
        acceptors.remove(acceptor);
    }

    /**
     * A copy, so callers may close acceptors while iterating.
     */
    public synchronized List<Acceptor> getAcceptors() {
        return new ArrayList<Acceptor>(acceptors);
    }
}
