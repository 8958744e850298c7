/*
 * Callback for each packet read, with arrival time, identifier and sequence number.
 */
package com.calvodex.nativeping.icmp;

import org.savarese.vserv.tcpip.ICMPEchoPacket;

public interface PingResponseListener {
	
	void notifyPingResponse(ICMPEchoPacket responsrPckt, long receivedTime,int idCnt,int seqCnt);

}
