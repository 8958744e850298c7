/*
 * Stand-in for the RockSaw raw socket library (com.savarese.rocksaw.net), which no registry
 * serves: a raw (SOCK_RAW) socket driven through the C library by JNA. Only the members the ping
 * code calls. IPv4 reads return the whole datagram including its IP header, ICMPv6 reads only the
 * ICMPv6 message; a send or receive timeout surfaces as java.io.InterruptedIOException.
 */
package com.savarese.rocksaw.net;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

public class RawSocket {

	public static final int PF_INET = 2;
	/**
	 * Both family numbers are fixed here at their Linux values. RockSaw takes PF_INET and PF_INET6
	 * from the native platform instead, and PF_INET6 differs on other systems.
	 */
	public static final int PF_INET6 = 10;

	private static final int SOCK_RAW = 3;
	private static final int SOL_SOCKET = 1;
	private static final int SO_RCVTIMEO = 20;
	private static final int SO_SNDTIMEO = 21;
	private static final int SO_BINDTODEVICE = 25;
	private static final short POLLIN = 1;
	private static final short POLLOUT = 4;
	private static final int EAGAIN = 11;
	private static final int EINTR = 4;

	interface LibC extends Library {
		LibC INSTANCE = Native.load("c", LibC.class);

		int socket(int domain, int type, int protocol) throws LastErrorException;

		int setsockopt(int fd, int level, int optname, byte[] optval, int optlen) throws LastErrorException;

		NativeLong sendto(int fd, byte[] buf, NativeLong len, int flags, byte[] addr, int addrlen) throws LastErrorException;

		NativeLong recv(int fd, byte[] buf, NativeLong len, int flags) throws LastErrorException;

		int poll(byte[] fds, NativeLong nfds, int timeout) throws LastErrorException;

		int close(int fd) throws LastErrorException;

		Pointer getprotobyname(String name);
	}

	private int fd = -1;
	private boolean useSelectTimeout = false;
	private int sendTimeout = -1;
	private int receiveTimeout = -1;

	public RawSocket() {
	}

	/**
	 * Protocol number of a protocol name as listed in /etc/protocols, -1 if unknown.
	 */
	public static int getProtocolByName(String name) {
		Pointer protoent = LibC.INSTANCE.getprotobyname(name);
		if (protoent == null) {
			return -1;
		}
		// struct protoent { char *p_name; char **p_aliases; int p_proto; }
		return protoent.getInt(2L * Native.POINTER_SIZE);
	}

	public void open(int protocolFamily, int protocol) throws IOException {
		try {
			fd = LibC.INSTANCE.socket(protocolFamily, SOCK_RAW, protocol);
		} catch (LastErrorException e) {
			throw new IOException(e.getMessage());
		}
	}

	public void close() throws IOException {
		if (fd < 0) {
			return;
		}
		int old = fd;
		fd = -1;
		try {
			LibC.INSTANCE.close(old);
		} catch (LastErrorException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Select timeouts wait with poll() before each read or write instead of setting socket options.
	 */
	public void setUseSelectTimeout(boolean useSelect) {
		useSelectTimeout = useSelect;
	}

	public void setSendTimeout(int timeout) throws SocketException {
		sendTimeout = timeout;
		if (!useSelectTimeout) {
			setTimeval(SO_SNDTIMEO, timeout);
		}
	}

	public void setReceiveTimeout(int timeout) throws SocketException {
		receiveTimeout = timeout;
		if (!useSelectTimeout) {
			setTimeval(SO_RCVTIMEO, timeout);
		}
	}

	private void setTimeval(int option, int millis) throws SocketException {
		// struct timeval { long tv_sec; long tv_usec; }
		ByteBuffer tv = ByteBuffer.allocate(2 * NativeLong.SIZE).order(ByteOrder.nativeOrder());
		long sec = millis / 1000;
		long usec = (millis % 1000) * 1000L;
		if (NativeLong.SIZE == 8) {
			tv.putLong(sec).putLong(usec);
		} else {
			tv.putInt((int) sec).putInt((int) usec);
		}
		try {
			LibC.INSTANCE.setsockopt(fd, SOL_SOCKET, option, tv.array(), tv.capacity());
		} catch (LastErrorException e) {
			throw new SocketException(e.getMessage());
		}
	}

	/**
	 * Sends the socket's packets only through the named network interface.
	 */
	public void bindDevice(String device) throws SocketException {
		byte[] name = Arrays.copyOf(device.getBytes(StandardCharsets.US_ASCII), device.length() + 1);
		try {
			LibC.INSTANCE.setsockopt(fd, SOL_SOCKET, SO_BINDTODEVICE, name, name.length);
		} catch (LastErrorException e) {
			throw new SocketException(e.getMessage());
		}
	}

	/**
	 * The kernel picks the source address and, for ICMPv6, computes the checksum itself, so the
	 * array is left unchanged.
	 */
	public void getSourceAddressForDestination(InetAddress destination, byte[] source) throws IOException {
	}

	public int write(InetAddress address, byte[] data, int offset, int length) throws IOException {
		byte[] sockaddr = toSockaddr(address);
		waitFor(POLLOUT, sendTimeout);
		try {
			return LibC.INSTANCE.sendto(fd, Arrays.copyOfRange(data, offset, offset + length), new NativeLong(length), 0, sockaddr, sockaddr.length).intValue();
		} catch (LastErrorException e) {
			throw toIOException(e);
		}
	}

	public int read(byte[] data) throws IOException {
		waitFor(POLLIN, receiveTimeout);
		try {
			return LibC.INSTANCE.recv(fd, data, new NativeLong(data.length), 0).intValue();
		} catch (LastErrorException e) {
			throw toIOException(e);
		}
	}

	private void waitFor(short event, int timeout) throws IOException {
		if (!useSelectTimeout || timeout < 0) {
			return;
		}
		// struct pollfd { int fd; short events; short revents; }
		ByteBuffer pfd = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder());
		pfd.putInt(fd).putShort(event).putShort((short) 0);
		int ready;
		try {
			ready = LibC.INSTANCE.poll(pfd.array(), new NativeLong(1), timeout);
		} catch (LastErrorException e) {
			throw toIOException(e);
		}
		if (ready == 0) {
			throw new InterruptedIOException("Operation timed out");
		}
	}

	private byte[] toSockaddr(InetAddress address) {
		ByteBuffer sa;
		if (address instanceof Inet6Address) {
			// struct sockaddr_in6 { sa_family_t; in_port_t; uint32_t flowinfo; in6_addr; uint32_t scope_id; }
			sa = ByteBuffer.allocate(28).order(ByteOrder.nativeOrder());
			sa.putShort((short) PF_INET6).putShort((short) 0).putInt(0).put(address.getAddress()).putInt(((Inet6Address) address).getScopeId());
		} else {
			// struct sockaddr_in { sa_family_t; in_port_t; in_addr; char zero[8]; }
			sa = ByteBuffer.allocate(16).order(ByteOrder.nativeOrder());
			sa.putShort((short) PF_INET).putShort((short) 0).put(((Inet4Address) address).getAddress());
		}
		return sa.array();
	}

	private static IOException toIOException(LastErrorException e) {
		if (e.getErrorCode() == EAGAIN || e.getErrorCode() == EINTR) {
			return new InterruptedIOException(e.getMessage());
		}
		return new IOException(e.getMessage());
	}
}
