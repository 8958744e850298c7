/*
 * Adapts NativePing to ICMPv6: it opens an IPv6 raw socket for protocol 58 and sends type 128 echo
 * requests. The inherited send path calls the three overridden hooks. They place the identifier,
 * the sequence number and the timestamp at ICMPv6 offsets in the shared buffer. They also compute
 * the checksum over an IPv6 pseudo-header built from the destination and the local source address
 * the socket would use.
 */
package com.calvodex.nativeping.icmp;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.InetAddress;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.ICMPPacket;
import org.savarese.vserv.tcpip.IPPacket;

public class NativePing6 extends NativePing 
{
  protected static final int IPPROTO_ICMPV6 = 58;
  protected static final int ICMPV6_TYPE_ECHO_REQUEST = 128;
  protected static final int ICMPV6_TYPE_ECHO_REPLY = 129;   
  private ICMPv6ChecksumCalculator icmpv6Checksum;
  private byte[] localAddress;
  public NativePing6() throws IOException
  {
    // Runs after NativePing's constructor and assigns a new IPv6 provider in place of the one set
    // there.
    try {
        requestType = ICMPV6_TYPE_ECHO_REQUEST;
        responseType = ICMPV6_TYPE_ECHO_REPLY;
        localAddress = new byte[16];
        this.provider = new PingProvider();
        this.provider.open(RawSocket.PF_INET6, IPPROTO_ICMPV6);
        this.icmpv6Checksum = new ICMPv6ChecksumCalculator();
        provider.addPingResponseListener(this);
    } catch (IOException e) {
        EUMLog.log("DEBUG","Exception while creating NativePing6 object");
        EUMLog.log("DEBUG",Util.getStackTrace(e));
        throw e;
    }
  }
  
  @Override
  protected void computeSendChecksum(InetAddress host,ICMPEchoPacket requestPacket, byte[] requestData) throws IOException
  { 
	  // localAddress and icmpv6Checksum are reused on every send, so the source-address lookup and
	  // the checksum over it run as one step under the provider's monitor.
	  synchronized (provider)
	  {
	    provider.getSourceAddressForDestination(host, localAddress);
	    icmpv6Checksum.computeChecksum( requestData, requestPacket, host.getAddress(), localAddress  );
	  }
  }
  
  @Override
  protected void setSequenceAndIdentifier( ICMPEchoPacket requestPacket,byte[] requestData, int identifier, int seqCnt)
  {
    // The ICMPv6 header starts after the 20-byte IP area. Type and code take 2 bytes and the
    // checksum 2 more, so the identifier goes at offset 24 and the sequence number at 26, both as
    // big-endian 16-bit values.
    int startOffset = requestPacket.getIPHeaderByteLength() + 2;
    startOffset += 2;
    PingUtil.getInstance().intToOctets( identifier, requestData, startOffset );
    PingUtil.getInstance().intToOctets( seqCnt, requestData, startOffset + 2 );
  }
  
  @Override
  protected int getDataOffSetLength(ICMPEchoPacket sendPacket)
  {
     // The timestamp goes 8 bytes into the ICMPv6 header, at offset 28. This matches offset 8 in
     // getStartTimeFromICMPv6, since a reply arrives without an IP header.
     return  sendPacket.getIPHeaderByteLength()
     		+ 2 
            + 6; 
  }


  
	public class ICMPv6ChecksumCalculator extends IPPacket
	{
	    ICMPv6ChecksumCalculator()
	    {
	      super( 1 );
	    }
	    
	    /**
	     * Sums the pseudo-header as 16-bit words: both 16-byte addresses (8 words each), the upper
	     * and lower halves of the length and next-header 58. A length of 64 adds 0 and 64. Bytes
	     * are read in pairs, so address lengths must be even.
	     */
	    private int computeVirtualHeaderTotal(byte[] destination, byte[] source, int length)
	    {
	      int s = 0;
	      int i = 0;
	      while (i < source.length)
	      {
	        s += ((source[i++] & 0xFF) << 8 | source[i++] & 0xFF);
	      }
	      for(i = 0; i < destination.length;  )
	      {
	        s += ((destination[i++] & 0xFF) << 8 | destination[i++] & 0xFF);
	      }
	      s += (length >>> 16);
	      s += (length & 0xFFFF);
	      s += IPPROTO_ICMPV6;
	      return s;
	    }
	    
	    /**
	     * IPPacket's checksum routine works on this object's data, so the buffer is attached
	     * first. The checksum field is at startOffset+2, bytes 22 and 23, and the final true has
	     * the routine write the result there.
	     */
	    int computeChecksum(byte[] data, ICMPPacket packet, byte[] destination, byte[] source)
	    {
	      int startOffset = packet.getIPHeaderByteLength();
	      int checksumOffset = startOffset + 2;      
	      int ipLength = packet.getIPPacketLength();
	      int icmpLength = packet.getICMPPacketByteLength();
	      
	      this.setData( data );
	      return this._computeChecksum_( startOffset, 
	                                     checksumOffset, 
	                                     ipLength, 
	                                     this.computeVirtualHeaderTotal( destination, source, icmpLength ), 
	                                     true );
	    }	
	}	   

}
