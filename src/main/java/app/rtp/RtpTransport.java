/*
 * Sends RTP packets through one UDP socket and receives them on a background thread that reorders
 * them in a small jitter buffer before handing them to a listener. The sender stamps each outgoing
 * packet with the current time and the next sequence number. The receiver extends 16-bit sequence
 * numbers across wraps, stores each packet in a slot picked by sequence number modulo slot count,
 * and delivers packets in order, giving up on a missing one once later packets are far enough
 * ahead. setBufferControl must precede start, and connect must precede the first send; stop closes
 * the shared socket for both directions.
 */
package app.rtp;

import app.log2.LogSink;
import logging.LoggerFactory;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Random;

public class RtpTransport {

	private static final LogSink log = LoggerFactory.getLogger(RtpTransport.class);
	
    public static interface RtpPacketListener {
        public void onPacket(RtpPacket pkt);
    }
    
    private RtpSender sender;
    private RtpReceiver receiver;
    private RtpPacketListener listener;
    /**
     * Kept so the sender can address the datagram it builds on its first send.
     */
    private InetSocketAddress remoteAddress;
    private DatagramSocket socket;

    public RtpTransport(DatagramSocket socket) {
    	this.socket = socket;
    	sender = new RtpSender();
    	receiver = new RtpReceiver();
    }
    
    public long sendPacket(RtpPacket pkt, int nsend) {
    	try {
    		// A failure is logged and reported as 0; the counter starts at 0 or more and is
    		// pre-incremented, so a successful send never returns 0.
    		return sender.send2(pkt, nsend);
    	} catch (Exception e) {
    		log.logException("failed to send UDP packet", e);
    		return 0;
    	}	
    }
    
    public void setBufferControl(int pktSize, int packetCount) {
    	// The slot count is fixed at 10, so sequence numbers 10 apart share a slot, e.g. 13 and 23
    	// both use slot 3.
    	receiver.configureBuffers(pktSize, packetCount, 10);
    }
    
    public void setListener(RtpPacketListener listener) {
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
		if (null != receiver) {
			// After stop the receiver is null, so a later start does nothing.
			receiver.start();
		}
	}
	
    public void stop() {
        log.logDebug("stop");
        
        if (null != receiver) {
            log.logDebug("stopping udp");
            synchronized (receiver) {
                try {
                    // Closing the socket makes the blocked receive end with an exception, so the
                    // join can return.
                    receiver.shutdown();
                    receiver.join();
                } catch (Exception e) {
                    log.logCritical("got exception", e);
                }

            }
            receiver = null;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
	
	private class RtpSender {
    	private DatagramPacket packet;
    	/**
    	 * The counter runs on as a long; only its low 16 bits reach the header, e.g. 65536 is sent
    	 * as 0 but returned as 65536.
    	 */
    	private long sequence = 0;

    	public RtpSender() {
    		initSequence();
    	}
    	
    	private void initSequence() {
    		Random r = new Random(System.currentTimeMillis());
    		// The first sequence number is random in 0 to 65535.
    		sequence = r.nextLong() & 0xffff;
    	}

        /**
         * Synchronized so concurrent senders get distinct sequence numbers and do not swap data in
         * the shared datagram mid-send.
         */
        public synchronized long send2(RtpPacket pkt, int nsend) 
        	throws IOException {
            pkt.setTimestampToNow();
            pkt.setSequenceNumber(++sequence);
            
            if (packet == null) {
            	// The address is set only when the datagram is built; later sends change just the
            	// data and keep that address.
            	packet = new DatagramPacket(
            			pkt.getBuffer(), 
            			pkt.getOffset(), 
            			pkt.getLength(), 
            			remoteAddress);
            } else {
            	packet.setData(pkt.getBuffer(), pkt.getOffset(), pkt.getLength());
            }
            
            socket.send(packet);
            // Every copy carries the same sequence number and timestamp; nsend of 0 or less still
            // sends once.
            if (nsend > 1) {
            	for (int i = 1; i < nsend; i++) {
                    socket.send(packet);
            	}
            }
            return sequence;
        }
	}
    
	/**
	 * One jitter-buffer entry; ready means it holds a packet not yet delivered.
	 */
	private final static class JitterSlot {
		private RtpPacket packet;
		private boolean ready;
		private long seq;
	}
	
	/**
	 * Run, writePacket, isReadable and readPacket all work on the receive thread; configureBuffers
	 * is called beforehand from outside.
	 */
	private class RtpReceiver extends Thread {
		private int packetSize;
		private int bufferCount;
		private int samplesPerPacket;
		/**
		 * A multiple of 65536 added to each 16-bit number; maxSeq is the highest extended number
		 * seen, -1 before any.
		 */
		private long seqBase = 0;
		private long maxSeq = -1;
		private JitterSlot[] slots;
		private int slotCount;
		/**
		 * Both cursors stay -1 until the first packet sets them.
		 */
		private long writeSeq = -1;
		private long readSeq = -1;
		private int receivedCount = 0;
		private int skippedCount = 0;
		private int writtenCount = 0;
		
		public RtpReceiver() {
			packetSize = 2048;
			bufferCount = 1;
		}
		
		// extends the 16-bit RTP sequence number across wrap-arounds
		private long extendSequence(RtpPacket pkt) {
			// Only a fall of more than half the 16-bit range counts as a wrap. With base 0 and max
			// 65535, an incoming 3 becomes 65539, while a late or repeated 65534 stays 65534. A
			// number more than half the range above the highest is a late one from before the last
			// wrap: with base 65536 and max 65539, an incoming 65534 becomes 65534.
			long seq = seqBase + pkt.getSequenceNumber();
			if (maxSeq - seq > 32768) {
				log.logInfo("increment upper seq: orig=[" + pkt.getSequenceNumber() + "]");
				seqBase += 65536;
				seq += 65536;
			} else if (maxSeq >= 0 && seq - maxSeq > 32768) {
				seq -= 65536;
			}
			if (seq > maxSeq) maxSeq = seq;
			return seq;
		}
		
		private boolean isReadable() {
			// The slot for the next sequence number to deliver.
			int slotIdx = (int) (readSeq % slotCount);
			JitterSlot slot = slots[slotIdx];
			if (slot.ready) {
				return true;
			} else {
				long diff = writeSeq - readSeq;
				// A missing packet is given up only once the writer is more than two ahead. For
				// example, readSeq 10 with writeSeq 13 skips 10 and goes on to check 11.
				if (diff > 2) {
					log.logInfo("isReadable: skip lost packet. " 
							+ "lost=[" + readSeq + "], wseq=[" + writeSeq + "], rseq=[" + (readSeq + 1) + "]");
					readSeq++;
					// Only the following slot is checked after a skip; run calls again, so a
					// longer gap is skipped one number per call while the writer stays more than
					// two ahead.
					return slots[(int) (readSeq % slotCount)].ready;
				} else {
					// empty receive buffer
				}
			}
			return false;
		}
		
		private RtpPacket readPacket() {
			int slotIdx = (int) (readSeq % slotCount);
			JitterSlot slot = slots[slotIdx];
			RtpPacket pkt = slot.packet;
			// Cleared so the slot counts as empty until a later packet lands in it.
			slot.ready = false;
			readSeq++;
			return pkt;
		}
		
		private void writePacket(RtpPacket pkt) {
			long seq = extendSequence(pkt);
			// The first packet only fixes where both cursors start and is not stored, so delivery
			// begins with a later packet, after the skip rule passes that first number.
			if (writeSeq < 0) {
				log.logInfo("writePacket: initial packet. seq=[" + seq + "]");
				writeSeq = seq;
				readSeq = writeSeq;
			} else {
				// A number below the read cursor was already delivered or skipped, so the packet
				// is dropped and counted.
				if (seq < readSeq) {
					skippedCount++;
					log.logInfo("writePacket: skip write packet." 
							+ " seq=[" + seq + "]"
							+ ", rseq=[" + readSeq + "]"
							+ ", wseq=[" + writeSeq + "]");
				} else {
					writtenCount++;
					writeSeq = seq;
					// With 10 slots, extended number 65539 goes to slot 9.
					int slotIdx = (int) (writeSeq % slotCount);
					JitterSlot slot = slots[slotIdx];
					slot.packet = pkt;
					slot.ready = true;
					slot.seq = writeSeq;
				}
			}
			receivedCount++;
			// Counts cover every packet, written or skipped, and reset after each block of 100.
			if (receivedCount >= 100) {
				log.logInfo("writePacket: ntotal=[" + receivedCount + "]"
						+ ", nskip=[" + skippedCount + "]"
						+ ", nwrite=[" + writtenCount + "]");
				receivedCount = 0;
				skippedCount = 0;
				writtenCount = 0;
			}
		}

        public void shutdown() {
            if (null != socket && !socket.isClosed()) {
                // Closed first: disconnecting while receive() blocks waits for it on the JDK.
                socket.close();
                socket.disconnect();
            }
        }
        
    	public void configureBuffers(int pktSize, int packetCount, int nslots) {
    		log.logNotice("setBufferControl: samples=[" + pktSize + "]"
    				+ ", buffers=[" + packetCount + "]"
    				+ ", nslots=[" + nslots + "]");
    		samplesPerPacket = pktSize;
    		// Adds the 12-byte fixed RTP header to the payload size.
    		packetSize = samplesPerPacket + 12;
    		bufferCount = packetCount;
    		slotCount = nslots;
    		// Slots exist only after this call, and isReadable indexes them from the first packet
    		// on.
    		slots = new JitterSlot[nslots];
    		for (int i=0; i<nslots; i++) {
    			slots[i] = new JitterSlot();
        		slots[i].ready = false;
    		}
    	}
        
        @Override
        public void run() {
            log.logDebug("UdpReceiver.run");
    		// 16 spare bytes over the expected packet size.
    		int capacity = packetSize + 16;
    		byte[] buffer = new byte[capacity];
            DatagramPacket datagram = new DatagramPacket(buffer, capacity);
    		try {
				while (true) {
		    		// Blocks until a datagram arrives; closing the socket ends it with an
		    		// exception, caught below, which ends the thread.
		    		socket.receive(datagram);
		    		if (!socket.isClosed()) {
		    			// Each packet wraps its own copy of the receive array, so a packet held in
		    			// the jitter buffer keeps its bytes when the next datagram arrives.
		    			RtpPacket pkt = new RtpPacket(
		    					datagram.getData().clone(), 
		    					datagram.getOffset(), 
		    					datagram.getLength());
		    			writePacket(pkt);
		    			// Delivers every packet that became ready, in sequence order, on this
		    			// thread.
		    			while (isReadable()) {
			    			listener.onPacket(readPacket());
		    			}
		    		} else {
		    			log.logDebug("UdpReceiver.run: closed");
		    			break;
		    		}
				}
			} catch (IOException e) {
				log.logCritical("ioe", e);
			}
            log.logDebug("UdpReceiver.run: done");
    	}

	}
	
}
