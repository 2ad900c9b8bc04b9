/*
 * Joins an RTP transport and a plain UDP handler, each on its own socket, behind one object.
 * Packets from each are passed to a single endpoint listener, split into RTP and RTCP callbacks. A
 * caller sets the listener and buffer control, connects both sockets to the remote party, then
 * starts both receive threads. stop ends both threads and closes both sockets.
 */
package app.rtp;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class RtpEndpoint implements RtpTransport.RtpPacketListener, UdpHandler.UdpPacketListener {

	private static final LogSink log = LoggerFactory.getLogger(RtpEndpoint.class);
	
    public static interface EndpointListener {
        public void onRtcpPacket(InboundPacket pkt);
        public void onRtpPacket(RtpPacket pkt);
    }
    
    private RtpTransport rtp;
    private UdpHandler rtcp;
    private EndpointListener listener;

    /**
     * Registers itself as listener on both halves, so the two onPacket overloads below receive
     * everything.
     */
    public RtpEndpoint(DatagramSocket rtpSocket, DatagramSocket rtcpSocket) {
    	rtp = new RtpTransport(rtpSocket);
    	rtp.setListener(this);
    	
    	rtcp = new UdpHandler(rtcpSocket);
    	rtcp.setListener(this);
    }
    
	/**
	 * Called on the UDP handler's receive thread for each datagram on the RTCP socket; dropped if
	 * no endpoint listener is set.
	 */
	@Override
	public void onPacket(InboundPacket pkt) {
		if (listener != null) {
			listener.onRtcpPacket(pkt);
		}
	}

	/**
	 * Called on the RTP receive thread for each packet the jitter buffer releases in order.
	 */
	@Override
	public void onPacket(RtpPacket pkt) {
		if (listener != null) {
			listener.onRtpPacket(pkt);
		}
	}
	
    /**
     * Returns the sequence counter used for the packet, or 0 if sending failed.
     */
    public long sendPacket(RtpPacket pkt, int nsend) {
    	return rtp.sendPacket(pkt, nsend);
    }

	/**
	 * Must come before start, since the receive buffer size is read when the thread begins.
	 */
	public void setBufferControl(int pktSize, int packetCount) {
    	log.logInfo("setBufferControl: samples/packet=[" + pktSize + "]"
    			+ ", # of packets=[" + packetCount + "]");
    	rtp.setBufferControl(pktSize, packetCount);
	}

    public void setListener(EndpointListener listener) {
    	this.listener = listener;
    }
    
	/**
	 * The RTP and RTCP ports may differ; each socket is connected to its own port on the same
	 * host.
	 */
	public void setRemoteAddress(InetAddress addr, int rtpSrcPort, int rtcpSrcPort) {
		log.logInfo("setRemoteParty: addr=[" + addr + "], rtp=[" + rtpSrcPort + "], rtcp=[" + rtcpSrcPort + "]");
		rtp.connect(new InetSocketAddress(addr, rtpSrcPort));
		rtcp.connect(new InetSocketAddress(addr, rtcpSrcPort));
	}
	
	public void start() {
		log.logInfo("start");
		rtp.start();
		rtcp.start();
	}
	
	public void stop() {
		log.logInfo("stop");
		rtp.stop();
		rtcp.stop();
	}

}
