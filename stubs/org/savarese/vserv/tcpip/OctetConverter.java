/*
 * Stand-in for the vserv-tcpip packet library (org.savarese.vserv.tcpip), which no registry
 * serves: big-endian conversion of a long to and from 8 bytes of an array.
 */
package org.savarese.vserv.tcpip;

public final class OctetConverter {

	private OctetConverter() {
	}

	public static long octetsToLong(byte[] octets, int offset) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = (value << 8) | (octets[offset + i] & 0xFF);
		}
		return value;
	}

	public static void longToOctets(long value, byte[] octets, int offset) {
		for (int i = 7; i >= 0; i--) {
			octets[offset + i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
	}
}
