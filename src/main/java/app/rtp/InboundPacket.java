/*
 * Wraps the bytes of one received UDP datagram as a packet buffer view.
 */
package app.rtp;

public class InboundPacket extends PacketBuffer {

	public InboundPacket(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

}
