/*
 * Listens for UDP datagrams on a non-blocking DatagramChannel. openChannel binds the channel,
 * registers it with a selector and builds the acceptor. start then launches one receive thread.
 * That thread copies each datagram into a byte array, wraps it with the sender's address as a
 * UdpConnector and passes it to the handler. The open and started flags are only touched under the
 * acceptor's lock, and close clears both and closes channel and selector, which ends the thread's
 * loop.
 */
package app.net;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;

public class UdpAcceptor extends AbstractAcceptor {
    private Selector selector;
    private ByteBuffer receiveBuffer;
    private boolean open;
    private boolean started;
    private DatagramChannel channel;
    private UdpReceiveTask receiveTask;
    private Thread acceptorThread;
    private static LogSink logger3 = LoggerFactory.getLogger(UdpAcceptor.class);



    protected UdpAcceptor(DatagramChannel channel,Selector selector,InetAddress inetaddress,int port)
    {
        super(inetaddress, port, "udp");
        // One buffer is reused for every datagram and only the receive thread touches it. Bytes
        // beyond its 65535 are dropped by receive.
        receiveBuffer=ByteBuffer.allocate(65535);
        open=true;
        started=false;
        receiveTask=new UdpReceiveTask();
        this.channel=channel;
        this.selector=selector;
    }

    private void startAcceptorThread()
    {
        synchronized(this)
        {
            // The null check under the lock keeps the acceptor to at most one receive thread.
            if(acceptorThread == null)
            {
                acceptorThread = new Thread(receiveTask, "UDP Acceptor[" + this + "]");
                acceptorThread.start();
            }
        }
        
    }

   

    @Override
    public String getTransportName()
    {
        return "udp";
    }

    @Override
    public int getTransportType()
    {
        return 1;
    }

    @Override
    public synchronized void close()
    {logger3.logDebug("closing datagram channel"+ "IP address = \"" +
    		getHostAddress2()+
    		"\", port = \"" + getPort() + "\"");
        // Only the first call closes anything, and later calls just log. Clearing started and open
        // makes the receive loop exit on its next check.
        if(open) {
            started=false;
            open = false;
            closeChannel(channel);
            closeSelector(selector);
        } else
        if(logger3.isDebugEnabled())
            logger3.logInfo("datagram channel already closed,address=[" + this.toString() +"]");
    }

    @Override
    public Connector createConnector(String remoteAddress, int remotePort)
    {
        try
        {
           
            InetAddress localAddress=this.getLocalAddress2();
            if(localAddress.isAnyLocalAddress()){
            	 return new UdpConnector(channel, InetAddress.getByName(getLocalHostAddress()), this.getPort(),
                         InetAddress.getByName(remoteAddress), remotePort);
                
            }
               
            return new UdpConnector(channel, localAddress, this.getPort(),
                    InetAddress.getByName(remoteAddress), remotePort);
        }
        catch(UnknownHostException uhex)
        {
            // An unresolvable name is logged and yields null rather than an exception.
            logger3.logError("Failed to get UDP connector", uhex);
        }
        return null;
    }

    @Override
    public synchronized void start() {
        // Repeated calls only log. The first call starts the thread and then sets started, which
        // the thread polls once a second until it is true.
        if(acceptorThread == null) {
        	startAcceptorThread();
            if(logger3.isDebugEnabled())
                logger3.logInfo("acceptor started,address=[" + this.toString() +"] ");
            started=true;
        } else
        if(logger3.isDebugEnabled())
            logger3.logInfo("acceptor already started,address=[" + this.toString() +"]");
    }
    
    private String getLocalHostAddress(){
    	return TransportManager.getLocalHostAddress();
    }
    
    /**
     * Synchronized, like isClosed, so the receive thread sees the flags as last written by start
     * and close.
     */
    private synchronized boolean isStarted(){
    	return started;
    }
    
    private static InetSocketAddress createSocketAddress(String localIpAddress2, int localPort)
    {
        if(localIpAddress2 == null)
            return new InetSocketAddress(localPort);
        else
            return new InetSocketAddress(localIpAddress2, localPort);
    }




    private class UdpReceiveTask implements Runnable {

        @Override
        public void run()
        {
            logger3.logDebug("Accepting UDP connection on [" +
            		UdpAcceptor.this+ "]");
            // Loops until isClosed is true. An error from selecting closes the acceptor, so the
            // next pass exits; after close, the selector error is caught and the loop simply ends.
            do
            {
                if(isClosed())
                    break;
               
                if(isStarted()){
	                try
	                {
	                    selectAndDispatch();
	                }
	                catch(Throwable ioex)
	                {
						logger3.logError("Connection interrupted", ioex);
	                	
	                    if(!isClosed())
	                        close();
	                }
                }
            else
            	sleepQuietly(1000L);
             
            } while(true);
            logger3.logDebug("UDP acceptor terminated,datagram=["+UdpAcceptor.this+"]");
        }

        private void selectAndDispatch() throws IOException
        {
        	
            // The two-second timeout makes the thread recheck the closed flag even when no
            // datagrams arrive.
            if(selector.select(2000L) > 0) {
                Set<SelectionKey> keys = selector.selectedKeys();
                Iterator<SelectionKey> iterator = keys.iterator();
                while(iterator.hasNext()) {
                    SelectionKey key = iterator.next();
                    // The selector never clears its selected set, so a key left in it would be
                    // handled again.
                    iterator.remove();
                    receiveDatagram(key);
                }
            }
        }

        private void receiveDatagram(SelectionKey key)
        {
            try
            {
                DatagramChannel channel = (DatagramChannel)key.channel();
                SocketAddress remoteAddress = channel.receive(receiveBuffer);
                // In non-blocking mode, receive returns null when no datagram is waiting.
                if(remoteAddress == null)
                    return;
                if(logger3.isDebugEnabled())
                    logger3.logInfo("UDP connection received,remote=["+ remoteAddress+"]");
               
                // position equals the bytes just received, for example 512 for a 512-byte
                // datagram. flip, get and clear copy exactly those bytes and reset the buffer.
                byte data[] = new byte[receiveBuffer.position()];
                ((Buffer) receiveBuffer).flip();
                receiveBuffer.get(data);
               
                ((Buffer) receiveBuffer).clear();
                ConnectorListener listener = getHandler();
                // Without a handler the datagram is dropped. Errors are logged per datagram and do
                // not stop the loop.
                if(listener != null)
                    listener.onConnector(UdpConnector.wrap(channel, remoteAddress, data));
            }
            catch(Throwable ioex)
            {
                logger3.logError("Failed to reveive data from connection", ioex);
            }
        }

        private UdpReceiveTask()
        {
        }
    }
	
	private static void closeChannel(DatagramChannel channel)  
    {  
        if(channel != null)
            try
            {
                channel.close();
            }
            catch(Exception ex)
            {
                if(logger3.isDebugEnabled())
                    logger3.logWarning("Failed to close datagram channel", ex);
                
            }
    }

    private static void closeSelector(Selector selector)
    {
        if(selector != null)
            try
            {
                selector.close();
            }
            catch(Exception ex)
            {
                if(logger3.isDebugEnabled())
                    logger3.logWarning("Failed to close selector", ex);
            }
    }
    
    public static UdpAcceptor open(String localHostAddress,int localPort) throws IOException 
    { 
        InetSocketAddress socketAddress = createSocketAddress(localHostAddress, localPort);
        return openChannel(socketAddress);
    }

	public static UdpAcceptor openChannel(InetSocketAddress socketAddress) throws IOException {
        logger3.logDebug("opening datagram channel, IP address = \""+ 
        	socketAddress.getAddress().getHostAddress()+
        	"\", port = \"" + socketAddress.getPort() + "\"");
        DatagramChannel channel = DatagramChannel.open();
        channel.configureBlocking(false);

        // Port 0 lets the system pick a port. The address and port read back below are what the
        // acceptor reports, for example 0 becoming 50321.
        channel.socket().bind(socketAddress);

        Selector selector = Selector.open();
        // Registering requires the non-blocking mode set above; register throws for a blocking
        // channel.
        channel.register(selector, SelectionKey.OP_READ);

        InetAddress localInetAddress = channel.socket().getLocalAddress();
        int localPort = channel.socket().getLocalPort();

        logger3.logDebug("datagram channel bound,IP address = \""+
        		localInetAddress + "\", port = \"" + localPort +
                "\"");
        return new UdpAcceptor(channel, selector, localInetAddress, localPort);
    }
    
    public synchronized boolean isClosed()
    {
        return !open;
    }

}
