/*
 * Receives datagrams on one UDP socket on a background thread and passes each to a listener as an
 * inbound packet. A caller sets the listener, connects the socket to the remote address, then
 * starts the thread; stop closes the socket and waits for the thread to end. The listener must be
 * set before start, as the thread calls it without a null check.
 */
package app.rtp;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpHandler {

	private static final LogSink log = LoggerFactory.getLogger(UdpHandler.class);
	
    public static interface UdpPacketListener {
        public void onPacket(InboundPacket pkt);
    }
    
    private DatagramSocket socket;
    private ReceiveThread receiveThread;
    private UdpPacketListener listener;
    private InetSocketAddress remoteAddress;
    private Counter counter;

    public UdpHandler(DatagramSocket socket) {
    	this.socket = socket;
    	counter = new Counter();
    	receiveThread = new ReceiveThread();
    }
    
    public void setListener(UdpPacketListener listener) {
    	this.listener = listener;
    }
    
	public void connect(InetSocketAddress remoteAddress) {
		try {
			this.remoteAddress = remoteAddress;
			socket.connect(remoteAddress);
		} catch (SocketException e) {
			// sneakyThrow throws the SocketException itself, unchecked; this throw only ends the
			// branch.
			throw sneakyThrow(e);
		}
	}
	
	public void start() {
        log.logDebug("start");
		if (null != receiveThread) {
			// A stopped handler has no thread, so start after stop does nothing.
			receiveThread.start();
		}
	}
	
    public void stop() {
        log.logDebug("stop");
        
        if (null != receiveThread) {
            log.logDebug("stopping udp");
            synchronized (receiveThread) {
                try {
                    // Closing the socket ends the blocked receive, which lets the join return; the
                    // thread is then dropped.
                    receiveThread.shutdown();
                    receiveThread.join();
                } catch (Exception e) {
                    log.logCritical("got exception", e);
                }

            }
            receiveThread = null;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
	
	private class ReceiveThread extends Thread {
		
		public ReceiveThread() {
		}
	
        public void shutdown() {
            if (null != socket && !socket.isClosed()) {
                // Closed first: disconnecting while receive() blocks waits for it on the JDK.
                socket.close();
                socket.disconnect();
            }
        }
	
        @Override
        public void run() {
            log.logDebug("UdpHandler.run");
    		byte[] buffer = new byte[8192];
            // One 8192-byte array is reused for every receive.
            DatagramPacket pkt = new DatagramPacket(buffer, 8192);
    		try {
				while (true) {
		    		socket.receive(pkt);
		    		if (!socket.isClosed()) {
		    			// The packet wraps the shared receive array, which the next datagram
		    			// overwrites, so the listener must use the bytes before it returns.
		    			InboundPacket rtcpPkt = new InboundPacket(pkt.getData(), pkt.getOffset(), pkt.getLength());
		    			listener.onPacket(rtcpPkt);
		    		} else {
		    			log.logDebug("UdpHandler.run: closed");
		    			break;
		    		}
				}
			} catch (IOException e) {
				log.logCritical("ioe", e);
			}
            log.logDebug("UdpHandler.run: done");
    	}
	}
	
	private class Counter {
		private long count = 0;
		
		public Counter() {
		}
	}
	
}
