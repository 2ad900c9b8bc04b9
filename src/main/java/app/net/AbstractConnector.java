/*
 * Base for a single connection. The constructor rejects a null transport and packs the transport
 * and both endpoints into a ConnectorId. Every address and port getter reads from that
 * ConnectorId, and getId returns it as the connector's key. close here only sets a flag, so
 * subclasses release their sockets first and then call it.
 */
package app.net;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.net.InetAddress;

public abstract class AbstractConnector implements Connector{
	
	private ConnectorId connectorInfo;
	private static LogSink logger = LoggerFactory.getLogger(AbstractConnector.class);
	private boolean hasRemoteAddress=false;
	private boolean closed=false;
	
	protected AbstractConnector(String transport, InetAddress localAddress,int localPort,
			InetAddress remoteAddress,int remotePort){
      if(transport==null)
    	  throw new IllegalArgumentException("transport name is not specified");
      
		this.connectorInfo=createConnectorInfo(transport,localAddress,localPort,
				remoteAddress,remotePort);
		
		 if(remoteAddress!=null)
	          hasRemoteAddress=true;
		 
		 if(logger.isDebugEnabled())
			 logger.logInfo("creating connector["+connectorInfo+"]");
		 
	}
	@Override
	public InetAddress getLocalAddress3() {
		return this.connectorInfo.getLocalAddress();
	}

	@Override
	public void close(){
		closed=true;
	}
	@Override
	public int getLocalPort2() {
		return  this.connectorInfo.getLocalPort();
	}

	@Override
	public ConnectorKey getId() {
		return connectorInfo;
	}

	@Override
	public int getRemotePort() {
		return connectorInfo.getRemotePort();
	}

	@Override
	public InetAddress getRemoteAddress() {
		return connectorInfo.getRemoteAddress();
	}

	@Override
	public boolean isClosed() {
		return closed;
	}
	
	/**
	 * This is called from the constructor, so an override runs before any subclass fields are set
	 * and may use only its arguments.
	 */
	protected ConnectorId createConnectorInfo(String transport, InetAddress localAddress,int localPort,
            InetAddress remoteAddress,int remotePort) {
		return new ConnectorId(transport, localAddress, 
				localPort, remoteAddress, remotePort);	
	}
	

	public String getLocalEndpoint() {
		if(getLocalAddress3()==null)
			return "null:-1";
			
		return getLocalAddress3().getHostAddress()+":"+getLocalPort2();
	}
	
	public String getRemoteEndpoint(){
		if(getRemoteAddress()==null)
			return "null:-1";
		
		return getRemoteAddress().getHostAddress()+":"+getRemotePort();
	}
}
