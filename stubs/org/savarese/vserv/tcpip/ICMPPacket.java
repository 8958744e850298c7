/*
 * Stand-in for the vserv-tcpip packet library (org.savarese.vserv.tcpip), which no registry
 * serves: an ICMP message inside an IPv4 packet; the ICMP part starts after the IP header.
 */
package org.savarese.vserv.tcpip;

public abstract class ICMPPacket extends IPPacket {

	/**
	 * Offset of the ICMP message in the array, the IP header length.
	 */
	protected int _offset_;

	public ICMPPacket(int size) {
		super(size);
	}

	public void setData(byte[] data) {
		super.setData(data);
		_offset_ = getIPHeaderByteLength();
	}

	public void setIPHeaderLength(int words) {
		super.setIPHeaderLength(words);
		_offset_ = getIPHeaderByteLength();
	}

	public abstract int getICMPHeaderByteLength();

	/**
	 * Sets the IP packet length to hold the headers and this many data bytes.
	 */
	public void setICMPDataByteLength(int length) {
		setIPPacketLength(_offset_ + getICMPHeaderByteLength() + length);
	}

	public int getICMPPacketByteLength() {
		return getIPPacketLength() - _offset_;
	}

	public void setType(int type) {
		_data_[_offset_] = (byte) (type & 0xFF);
	}

	public void setCode(int code) {
		_data_[_offset_ + 1] = (byte) (code & 0xFF);
	}

	/**
	 * Computes the checksum of the ICMP message and stores it in its checksum field.
	 */
	public int computeICMPChecksum() {
		return _computeChecksum_(_offset_, _offset_ + 2, getIPPacketLength(), 0, true);
	}
}
