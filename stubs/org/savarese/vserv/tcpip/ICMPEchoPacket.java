/*
 * Stand-in for the vserv-tcpip packet library (org.savarese.vserv.tcpip), which no registry
 * serves: an ICMP echo request or reply (8-byte header: type, code, checksum, identifier,
 * sequence number).
 */
package org.savarese.vserv.tcpip;

public class ICMPEchoPacket extends ICMPPacket {

	public static final int LENGTH_ECHO_HEADER = 8;

	public ICMPEchoPacket(int size) {
		super(size);
	}

	public int getICMPHeaderByteLength() {
		return LENGTH_ECHO_HEADER;
	}

	public void setIdentifier(int id) {
		_data_[_offset_ + 4] = (byte) ((id >> 8) & 0xFF);
		_data_[_offset_ + 5] = (byte) (id & 0xFF);
	}

	public int getIdentifier() {
		return ((_data_[_offset_ + 4] & 0xFF) << 8) | (_data_[_offset_ + 5] & 0xFF);
	}

	public void setSequenceNumber(int seq) {
		_data_[_offset_ + 6] = (byte) ((seq >> 8) & 0xFF);
		_data_[_offset_ + 7] = (byte) (seq & 0xFF);
	}

	public int getSequenceNumber() {
		return ((_data_[_offset_ + 6] & 0xFF) << 8) | (_data_[_offset_ + 7] & 0xFF);
	}
}
