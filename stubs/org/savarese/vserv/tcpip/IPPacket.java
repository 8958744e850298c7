/*
 * Stand-in for the vserv-tcpip packet library (org.savarese.vserv.tcpip), which no registry
 * serves: an IPv4 packet over a byte array it adopts. Only the members the ping code calls.
 */
package org.savarese.vserv.tcpip;

public class IPPacket {

	protected byte[] _data_;

	public IPPacket(int size) {
		setData(new byte[size]);
	}

	/**
	 * Adopts the array (no copy); the packet reads and writes it in place.
	 */
	public void setData(byte[] data) {
		_data_ = data;
	}

	/**
	 * Copies the packet bytes into dst, as many as fit.
	 */
	public void getData(byte[] dst) {
		System.arraycopy(_data_, 0, dst, 0, Math.min(_data_.length, dst.length));
	}

	/**
	 * Header length in 32-bit words, the low nibble of the first byte.
	 */
	public void setIPHeaderLength(int words) {
		_data_[0] = (byte) ((_data_[0] & 0xF0) | (words & 0x0F));
	}

	public int getIPHeaderByteLength() {
		return (_data_[0] & 0x0F) << 2;
	}

	public void setIPPacketLength(int length) {
		_data_[2] = (byte) ((length >> 8) & 0xFF);
		_data_[3] = (byte) (length & 0xFF);
	}

	public int getIPPacketLength() {
		return ((_data_[2] & 0xFF) << 8) | (_data_[3] & 0xFF);
	}

	/**
	 * Internet checksum of the bytes start..end (end exclusive), with the 16-bit field at
	 * checksumOffset taken as zero and virtualHeaderTotal (a pseudo-header sum) added; when update
	 * is true the result is written into that field.
	 */
	protected final int _computeChecksum_(int startOffset, int checksumOffset, int length, int virtualHeaderTotal, boolean update) {
		long total = virtualHeaderTotal & 0xFFFFFFFFL;
		int i = startOffset;
		while (i + 1 < length) {
			if (i != checksumOffset) {
				total += ((_data_[i] & 0xFF) << 8) | (_data_[i + 1] & 0xFF);
			}
			i += 2;
		}
		if (i < length) {
			// An odd last byte is padded with a zero byte.
			total += (_data_[i] & 0xFF) << 8;
		}
		while ((total >> 16) != 0) {
			total = (total & 0xFFFF) + (total >> 16);
		}
		int checksum = (int) (~total & 0xFFFF);
		if (update) {
			_data_[checksumOffset] = (byte) ((checksum >> 8) & 0xFF);
			_data_[checksumOffset + 1] = (byte) (checksum & 0xFF);
		}
		return checksum;
	}
}
