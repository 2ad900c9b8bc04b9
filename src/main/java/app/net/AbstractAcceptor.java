/*
 * Shared base for listening endpoints. It keeps the bound address and port and builds an
 * "address:port;protocol" text once in the constructor. That text drives equality, hashing and
 * toString. Subclasses supply the transport name, type, start and close, and read back the handler
 * set here when traffic arrives.
 */
package app.net;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.net.InetAddress;

public abstract class AbstractAcceptor
        implements Acceptor {
    
    private InetAddress localAddress;
  
    private int port;
    
    private String endpointText;

    private static LogSink logger = LoggerFactory.getLogger(AbstractAcceptor.class);
        private ConnectorListener handler;

    protected AbstractAcceptor(InetAddress localAddress, int port, String protocol) {
        this.localAddress = localAddress;
        this.port = port;
        endpointText = buildEndpointText(localAddress.getHostAddress(), port, protocol);
    }

    @Override
	public int getPort() {
        return port;
    }

    @Override
	public String getHostAddress2() {
        return localAddress.getHostAddress();
    }

    /**
     * equals and hashCode both use endpointText, so acceptors with the same address, port and
     * protocol are interchangeable as set or map keys.
     */
    @Override
	public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AbstractAcceptor))
            return false;
        if (this == obj)
            return true;
        else
            return endpointText.equals(((AbstractAcceptor) obj).endpointText);
    }

    @Override
	public void setHandler(ConnectorListener handler) {
        this.handler = handler;
    }

    @Override
    public InetAddress getLocalAddress2() {
        return localAddress;
    }

    protected String buildEndpointText(String localHostAddress, int localPort, String protocol) {
        return localHostAddress + ":" + localPort + ";" + protocol;
    }

    @Override
    public int hashCode() {
        return endpointText.hashCode();
    }

    public ConnectorListener getHandler() {
        return handler;
    }

    /**
     * An interruption ends the sleep early and is only logged, and then only at debug level.
     */
    protected void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        	if(AbstractAcceptor.logger.isDebugEnabled())
        		AbstractAcceptor.logger.logWarning("Failed to sleep", ex);
        }
    }

    /**
     * The default yields no connector; UdpAcceptor overrides it.
     */
    @Override
	public Connector createConnector(String remoteHostAddress,int remotePort) {
        return null;
    }

    @Override
	public String toString() {
        return endpointText;
    }

}
