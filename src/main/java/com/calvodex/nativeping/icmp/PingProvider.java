/*
 * Wraps one raw socket for ICMP or ICMPv6. open creates it with send and receive timeouts, and
 * send writes a prepared packet. read blocks for one packet, takes out its identifier and sequence
 * number and passes them to every registered listener before returning the packet. open must come
 * before send or read, and close ends use of the socket.
 */
package com.calvodex.nativeping.icmp;

import com.calvodex.eum.util.Util;
import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import org.savarese.vserv.tcpip.ICMPEchoPacket;

public class PingProvider {    
  
	RawSocket socket;
	
	/**
	 * Milliseconds. It is static and shared, used for the socket timeouts in open and for
	 * NativePing's reply wait, so change it before open.
	 */
	public static  int timeout = 10000;
	
	public static final int RECEIVED_PACKET_SIZE = 20+( 8 + 56 );
	
	public static final int ICMP_DATA_LENGTH = 56;
	
	/**
	 * IPv4 header length in 32-bit words: 5 × 4 = 20 bytes, the 20 in RECEIVED_PACKET_SIZE.
	 */
	public static final int IP_HEADER = 5;
	
	boolean readPacket = false;
	
	List<PingResponseListener> responseListener = new ArrayList(); 

	public void send(InetAddress address, byte[] data, int offset, int length) throws IOException {
	    String osName = System.getProperty("os.name");
	    String intfName = null;
	    
	    // On Linux, an IPv6 link-local destination does not name an interface, so the socket is
	    // bound to the one given by Util before writing.
	    if(osName.startsWith("Linux")) {
	    	if(address instanceof Inet6Address) {
	    		if (address.isLinkLocalAddress()) {
	    			intfName = Util.getNetworkInterfaceName();
	    		}
	    	}
	    }
	    
	    if(intfName != null) {
	    	socket.bindDevice(intfName);
	    }
	    
		socket.write(address, data, offset, length); 					

    }
	
	/**
	 * Opens a RawSocket
	 * 
	 * @param protocolFamily RawSocket.PF_INET for IPv4 ICMP packets
	 * @param protocol the protocol number
	 * @throws IOException
	 */
	public void open(int protocolFamily, int protocol) throws IOException {
		socket = new RawSocket();
		socket.open(protocolFamily, protocol);
		// If the socket rejects these timeout options, select-based timeouts are turned on and the
		// same values are set again.
		try {
			socket.setSendTimeout(timeout);
			socket.setReceiveTimeout(timeout);
		} 
		catch( SocketException se )
	    {
	      socket.setUseSelectTimeout(true);
	      socket.setSendTimeout(timeout);
	      socket.setReceiveTimeout(timeout);
	    }
		readPacket= true;
	}

	public void close()throws IOException {
		socket.close();
		readPacket= false;
    }
	
	public ICMPEchoPacket read()throws IOException {
		ICMPEchoPacket responsePckt = new ICMPEchoPacket(1);
		byte[] receivedData = new byte[RECEIVED_PACKET_SIZE]; 
		responsePckt.setData(receivedData);
		responsePckt.setIPHeaderLength( IP_HEADER );
		responsePckt.setICMPDataByteLength( ICMP_DATA_LENGTH );  
		// Blocks until a packet arrives or the receive timeout ends; the arrival time is taken
		// right after.
		socket.read(receivedData);
		responsePckt.setData( receivedData ); 
		long receivedTime = System.nanoTime(); 		
		int identifierCnt = responsePckt.getIdentifier();
		int sequenceCnt = responsePckt.getSequenceNumber();
	    
	    // An IPv6 raw socket returns no IP header, so byte 0 is the ICMPv6 type. 129 (echo reply)
	    // means the identifier and sequence number are at offsets 4 and 6.
	    if (receivedData[0] == (byte) 129)
	    {
	      // Sequence and identifier is not in the expected place for ICMPv6 packets.
	      identifierCnt = PingUtil.getInstance().OctetsToInt( receivedData, 4 );
	      sequenceCnt = PingUtil.getInstance().OctetsToInt( receivedData, 6 );
	     }
		
		// Listeners run on the reading thread before read returns.
		for(PingResponseListener listener: responseListener) {
			listener.notifyPingResponse(responsePckt, receivedTime,identifierCnt,sequenceCnt);
		}
		return responsePckt;
	}
	
	
	public void addPingResponseListener(PingResponseListener listener) {
		 responseListener.add(listener);		 
	}
	
	public void getSourceAddressForDestination(InetAddress destination, byte[] source) throws IOException
	{
	    socket.getSourceAddressForDestination( destination, source );
	}
	
	
}
