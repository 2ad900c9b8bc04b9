/*
 * Describes a packet as a region of a byte array: the array, the index where the packet starts and
 * its byte count.
 */
package app.rtp;

/**
 * Holds a reference to the caller's array with no copy, so later writes to that array show
 * through.
 */
public abstract class PacketBuffer {
	protected byte[] buffer;
	protected int offset;
	protected int length;
	
	/**
	 * Takes the whole array as the packet, from index 0 to its full length.
	 */
	public PacketBuffer(byte[] buffer) {
		this.buffer = buffer;
		this.offset = 0;
		this.length = buffer.length;
	}
	
	public PacketBuffer(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		this.offset = offset;
		this.length = length;
	}
	
	public byte[] getBuffer() {
		return buffer;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getOffset() {
		return offset;
	}
	
	/**
	 * Reports only the length, not the content.
	 */
	@Override
	public String toString() {
		return "length=[" + getLength() + "]";
	}
}
