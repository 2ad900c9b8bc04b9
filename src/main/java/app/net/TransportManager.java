/*
 * Owns the live acceptors and connectors. Acceptors created here go into an AcceptorRegistry.
 * Connectors, whether opened here or reported through onConnector, go into a ConnectorManager
 * pool, and closeAcceptor and closeConnector take them out again. Transport names match UDP, TCP
 * or TLS in any case. TLS uses a configured socket factory when one is set and otherwise falls
 * back to the TLS classes' own. Static helpers list the interface addresses and pick a local host
 * address.
 */
package app.net;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public abstract class TransportManager implements ConnectorListener{
	private static LogSink logger = LoggerFactory.getLogger(TransportManager.class);
	
	private ConnectorManager connectorPool;
	private SSLServerSocketFactory sslServerSocketFactory;
	private SSLSocketFactory sslSocketFactory;
	
	
	
	private boolean tlsEnabled=false;
	private String[] enabledCipherSuites=null;
	private int trafficClass=-1;
	private AcceptorRegistry acceptorRegistry= new AcceptorRegistry(this);
	
	
	protected TransportManager(){
		this(10,200,-1,120);
	}
	
	protected TransportManager(int maxPoolSize,int corePoolSize,int maxPending,long waitTimeoutInSeconds){
		// createSettings is abstract and is called during construction, so a subclass
		// implementation runs before that subclass's own fields are initialised.
		connectorPool=new ConnectorManager(maxPoolSize,corePoolSize,maxPending, waitTimeoutInSeconds,
				createSettings());
	}
	
	protected abstract HandlerFactory createSettings();
	
	
	/**
	 * Returns the TLS sockets whose handshake is currently in progress.
	 */
	public List<Socket> getTlsSockets(){
		// A copy, so handshakes starting or ending later do not change the returned list.
		return TlsConnector.getOpenSockets();
	}
	
	public SSLServerSocketFactory getSslServerSocketFactory() {
		return sslServerSocketFactory;
	}
	
	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}
	
	public void closeAcceptor(Acceptor acceptor){
		acceptor.close();
		acceptorRegistry.removeAcceptor(acceptor);
		String localAddress=acceptor.getHostAddress2();
		int localPort=acceptor.getPort();
		String protocol=acceptor.getTransportName();
		boolean anyAddress=false;
		try {
			anyAddress = InetAddress.getByName(localAddress).isAnyLocalAddress();
		} catch (UnknownHostException e1) {
            logger.logError("Failed to get host address, address=\"" + localAddress+"\"", e1);
			
		}
		
		List<Connector>connectors= connectorPool.getConnectors();
		for(Connector connector:connectors){
			String acceptorDeviceId=connector.getLocalAddress3().getHostAddress();
			int acceptorPort=connector.getLocalPort2();
			String acceptorProtocol=connector.getProtocol();
			if(localPort==acceptorPort&&protocol.equals(acceptorProtocol)){
				if(anyAddress||(!anyAddress&&localAddress.equals(acceptorDeviceId))){
					closeConnector(connector);					
				}
				
			}
		}
			
	}
	
	
	public static String getLocalHostAddress() {
        InetAddress localhostAddress = getFirstNonLoopbackAddress();
        if(localhostAddress == null) {
            try {
                return InetAddress.getLocalHost().getHostAddress();
            } catch(UnknownHostException e) {
                logger.logError("Failed to get local address", e);
                return "127.0.0.1";
            }
        } else
            return localhostAddress.getHostAddress();
    }
	
	public static Set<InetAddress> getAllLocalAddresses() {
		Set<InetAddress> addresses = new HashSet<InetAddress>();
		try {
			// Collects every address of every interface, loopback included. Duplicates collapse in
			// the set.
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			if(networkInterfaces!=null) {
				while(networkInterfaces.hasMoreElements()) {
					Enumeration<InetAddress> inetAddrList = networkInterfaces.nextElement().getInetAddresses();
					while(inetAddrList.hasMoreElements())
						addresses.add(inetAddrList.nextElement());
				}
			}
		} catch(IOException ex) {
			// When enumerating the interfaces throws, only the local host address is added. If
			// that lookup fails as well, the set comes back empty.
			try {
				addresses.add(InetAddress.getLocalHost());
			} catch(UnknownHostException e) {
				logger.logError("Failed to get local host address", e);
			}
		}

		return addresses;
	}
    
    public static InetAddress getFirstNonLoopbackAddress() {
        Set<InetAddress> addresses = getAllLocalAddresses();
        // HashSet iteration order is not defined, so with several non-loopback addresses the one
        // returned may differ between runs.
        for(InetAddress address : addresses) {
            if(address.isLoopbackAddress()) {
                continue;
            }
            return address;
        }
        return null;
    }
	
	
	public void closeConnector(Connector connector){
		connector.close();
		connectorPool.removeConnector(connector);
	}
	
	public void setEnabledCipherSuites(String[] enabledCipherSuites) {
		// A null array leaves the previous suites in place. A copy is stored, so later changes to
		// the caller's array have no effect.
		if (enabledCipherSuites != null)
		{
			this.enabledCipherSuites=(String[]) enabledCipherSuites.clone();
		}
	}
	
	public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}
	
	/**
	 * For TLS connectors, any value outside 0..255, including the default -1, leaves the socket's
	 * traffic class untouched.
	 */
	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}
	
	public void closeAllConnectors(){
		connectorPool.stop();
	}
	
	@Override
	public void onConnector(Connector connector) {
		if(logger.isDebugEnabled())
			
			logger.logInfo("accepts new connection,transport=["+connector.getProtocol()+
				"],local=["+
				connector.getLocalAddress3().getHostAddress()+":"+connector.getLocalPort2()+
				"],remote=["+connector.getRemoteAddress().getHostAddress()+":"+connector.getRemotePort()+"]");
	     // Called by acceptors whose handler is this manager, for example once per datagram from
	     // UdpAcceptor; each reported connector is pooled.
	     connectorPool.addConnector(connector);
	}
	
	/**
	 * create a server to accept incoming connections
	 */
	public Acceptor createAcceptor(String localHostAddress, int localPort, String transport) throws IOException {
		
		if(logger.isDebugEnabled())
			logger.logInfo("creating acceptor,address=["+localHostAddress+"],port=["+
		localPort+"],transport=["+transport+"]");

		AbstractAcceptor acceptor=null;

		// An unsupported name throws before anything is registered, so a failed call leaves the
		// registry unchanged.
		if("UDP".equalsIgnoreCase(transport))
			acceptor = UdpAcceptor.open(localHostAddress, localPort);

		else if("TCP".equalsIgnoreCase(transport))
			acceptor=TcpServer.openAt(localHostAddress, localPort);

		else if("TLS".equalsIgnoreCase(transport)){
			SSLServerSocketFactory sslServerSocketFactory=this.getSslServerSocketFactory();
			// A configured server socket factory takes precedence; otherwise TlsServer.openAt
			// receives the tlsEnabled flag.
			if(sslServerSocketFactory!=null)
				acceptor=TlsServer.open(sslServerSocketFactory, localHostAddress, localPort);
			else
				acceptor= TlsServer.openAt(tlsEnabled,localHostAddress, localPort);			
		}
		else
			throw new IllegalArgumentException("Unsupported transport: " + transport);
		
		acceptorRegistry.addAcceptor(acceptor);
		return acceptor;
	}
	
	
	/**
	 * Opens a connector of the given transport between the local and remote endpoints
	 * and adds it to the connector pool.
	 */
	public Connector createConnector(String localIpAddress2, int localPort, String remoteIpAddress, int remotePort,
			String transport, int connectTimeout) throws SocketException, UnknownHostException{
		InetSocketAddress localSocketAddress;
		// A null local IP binds the wildcard address, and port 0 lets the system choose the port.
		// A null remote IP likewise yields a wildcard address with the given remote port.
		if(localIpAddress2 == null)
			localSocketAddress = new InetSocketAddress(localPort);
		else
			localSocketAddress = new InetSocketAddress(localIpAddress2, localPort);
		
		    InetSocketAddress remoteSocketAddress = null;
			if(remoteIpAddress == null)
				remoteSocketAddress = new InetSocketAddress(remotePort);
			else
				remoteSocketAddress = new InetSocketAddress(remoteIpAddress, remotePort);
			
			Connector connector=null;
			if("UDP".equalsIgnoreCase(transport))
		    	connector=UdpConnector.open(localSocketAddress, remoteSocketAddress, 
						trafficClass);
			else if("TCP".equalsIgnoreCase(transport)){
				connector=TcpConnection.connect(localSocketAddress, remoteSocketAddress, connectTimeout, trafficClass);
			}
			else if("TLS".equalsIgnoreCase(transport)){				
				SSLSocketFactory sslSocketFactory=this.getSslSocketFactory();
				// Same precedence as in createAcceptor: the configured SSL socket factory first,
				// otherwise connectTls with tlsEnabled. Both routes pass on the enabled cipher
				// suites, the connect timeout and the traffic class.
				if(sslSocketFactory!=null)
					connector=TlsConnector.createSocket(
						sslSocketFactory, enabledCipherSuites, localSocketAddress,
						remoteSocketAddress,connectTimeout, trafficClass);
				else
					connector=TlsConnector.connectTls(tlsEnabled,enabledCipherSuites, localSocketAddress,
						remoteSocketAddress, connectTimeout, trafficClass);
				}
			
			else
				throw new IllegalArgumentException("Unsupported transport: " + transport);			
		
			connectorPool.addConnector(connector);
		
		return connector;
		
	}
	
	public List<Acceptor> getAcceptors(){
		return acceptorRegistry.getAcceptors();
	}
	
	public Connector getConnector(ConnectorKey connectorInfo){
		return connectorPool.getConnector(connectorInfo);
	}
	
	public List<Connector> getConnectors(){
		return connectorPool.getConnectors();
	}

}
