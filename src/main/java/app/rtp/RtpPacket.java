/*
 * Builds and reads the fixed 12-byte RTP header in place, starting at the packet's offset in its
 * array. initHeader writes the first byte, the payload type and the SSRC; the sender later fills
 * in the sequence number and timestamp just before each send.
 */
package app.rtp;

public class RtpPacket extends PacketBuffer {
    
	public RtpPacket(byte[] buffer) {
		super(buffer);
	}
	
	public RtpPacket(byte[] buffer, int offset, int length) {
		super(buffer, offset, length);
	}

	private void setHeaderFlags(boolean padding, boolean extension, int csrcCount, boolean marker) {
    	// 128 puts the value 2 in the top two bits; padding adds 32 and extension 16, so with
    	// neither set the byte is 0x80.
    	int flags = 128;
    	if (padding) {
    		flags |= 32;
    	}
    	if (extension) {
    		flags |= 16;
    	}
    	
    	// Only the low four bits of the CSRC count are kept, e.g. 18 becomes 2.
    	flags += (csrcCount & 0x0f);
    	buffer[offset] = (byte) (flags & 0xff);
    	
    	if (marker) {
    		buffer[offset] |= 0x80;
    	}
    }
    
    private void setPayloadType(
        long payloadType) {
    	// Keeps the low seven bits and combines them with byte 1 by OR, e.g. 200 becomes 72.
    	buffer[offset + 1] |= (byte) (payloadType & 0x7f);
    }
    
    private void setSsrc(
        long ssrc) {
        // Big-endian over bytes 8 to 11; only the low 32 bits of the long are written.
        buffer[offset + 8] = (byte) ((ssrc >> 24) & 0xff);
        buffer[offset + 9] = (byte) ((ssrc >> 16) & 0xff);
        buffer[offset + 10] = (byte) ((ssrc >> 8) & 0xff);
        buffer[offset + 11] = (byte) (ssrc & 0xff);
    }
    
    public long getSequenceNumber() {
    	// Reads bytes 2 and 3 big-endian, giving 0 to 65535.
    	return (((buffer[offset + 2] & 0xff) << 8) + (buffer[offset + 3] & 0xff));
    }
    
    public void initHeader(int pt, long ssrc) {
        setHeaderFlags(false, false, 0, false);
        setPayloadType(pt);
        setSsrc(ssrc);
        setSsrc(ssrc);
    }
    
    public void setSequenceNumber(long seq) {
        // Only the low 16 bits are written, e.g. 65537 is stored as 1.
        buffer[offset + 2] = (byte) ((seq >> 8) & 0xff);
        buffer[offset + 3] = (byte) (seq & 0xff);
    }
    
    public void setTimestampToNow() {
        // Writes the low 32 bits of the current wall-clock millisecond count.
        setTimestamp(System.currentTimeMillis());
    }
    
    public void setTimestamp(
        long l) {
        buffer[offset + 4] = (byte) ((l >> 24) & 0xff);
        buffer[offset + 5] = (byte) ((l >> 16) & 0xff);
        buffer[offset + 6] = (byte) ((l >> 8) & 0xff);
        buffer[offset + 7] = (byte) (l & 0xff);
    }
    
}
