/*
 * Sends ICMP echo requests to one host over a raw socket and turns the replies into sent,
 * received, loss and average round-trip figures. The constructor opens a PingProvider and
 * registers this object as its listener. executePing then schedules an EchoPacketSender that sends
 * one packet per second, numbered from a base sequence number, and records each number in
 * requestQueue. Replies are read either by the sender itself or by one EchoReplyReceiver thread
 * per packet, and every read reaches notifyPingResponse, which fills responseQueue. executePing
 * polls responseQueue until all replies arrive or the timeout passes, then builds the statistics
 * and closes the socket.
 */
package com.calvodex.nativeping.icmp;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import com.savarese.rocksaw.net.RawSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.savarese.vserv.tcpip.ICMPEchoPacket;
import org.savarese.vserv.tcpip.OctetConverter;

public class NativePing implements PingResponseListener{
	
	PingProvider provider = null;
	/**
	 * ICMP type that sendEchoRequest writes into each request; the constructor sets 8, the IPv4
	 * echo request type.
	 */
	int requestType;
	int responseType;
	
	/**
	 * Keyed by sequence number; each value holds the arrival nanoTime (a Long) at index 0 and the
	 * reply packet at index 1. Nothing here removes entries, so once a reply is recorded it stays
	 * counted.
	 */
	Map<Integer, List> responseQueue = new ConcurrentHashMap<Integer, List>();
	/**
	 * A synchronized set shared by the sender task, receiver threads and the listener callback.
	 */
	Set<Integer> requestQueue = Collections.synchronizedSet(new HashSet<Integer>());
	
	/**
	 * Read by the sender on every run and by the wait and statistics loops, so set it through
	 * setNumberOfPackets before calling ping.
	 */
	int count = 4; // By default 4 packets are sent
	int retries = 1; // By default only one try is made
	

	/**
	 * NativePing Constructor
	 * 
	 * @throws IOException
	 */
	public NativePing() throws IOException {
		// The socket is opened here, before any ping; a failure is logged and rethrown, so no
		// object without a socket is returned.
		try {
			 requestType = 8;
		     responseType = 0;
			 provider = new PingProvider();
			 provider.open(RawSocket.PF_INET, RawSocket.getProtocolByName("icmp"));
			 // Registering this object sends every packet the provider reads to
			 // notifyPingResponse.
			 provider.addPingResponseListener(this);
		} catch (IOException ioe) {
			EUMLog.log("DEBUG","Exception while creating NativePing object");
			EUMLog.log("DEBUG",Util.getStackTrace(ioe));
			throw ioe;
		}
	}

	/**
	 * 
	 * Executes the Ping Request for the given host
	 * 
	 * @param host
	 *            The IPAddress or Hostname of the Service Under Test
	 * @param syncSendAndReceive
	 *            - If true, sends the ICMP request and receives the packet one
	 *            by one. If false, each response is read on a separate
	 *            receiver thread
	 * @return the ping response properties
	 */
	private Map executePing(String host, boolean syncSendAndReceive) { 
	    EUMLog.log("DEBUG","Executing ping for host : "+host+" in "+(syncSendAndReceive?"synchronously":"asynchrously"));
		Map responseProps = new HashMap();
		boolean isEnabled = syncSendAndReceive;
		int sequenceNumber;
		try {
			// Resolves the host only to fail early: an UnknownHostException goes straight to the
			// catch and yields result false without being logged.
			InetAddress.getByName(host);
			// The latch is released when the sender's first packet goes out or its first attempt
			// fails. Once it reaches zero it stays there, so later retries do not wait on it.
			CountDownLatch latch = new CountDownLatch(1);
			for (int i=0; i<retries; i++) {
				sequenceNumber= sendRequestAndGetSequenceNumber(host, isEnabled, latch);
				// The timeout window in waitAndReceivePingResponse starts after this, so it is
				// measured from the first send.
				latch.await(); 
				boolean responseReceived = waitAndReceivePingResponse(count, sequenceNumber);
				// A retry happens only when no reply at all arrived in the window; a partial set
				// is reported with its loss.
				if( responseReceived ) {
					responseProps = calculateRespTimeAndPktLoss(count, sequenceNumber);
					return responseProps;
				}
			}
			responseProps.put("result", "false");
		} catch (Exception e) {
			if(e instanceof UnknownHostException ) {
				// Do nothing
			}
			else {
				EUMLog.log("DEBUG","Exception while executing ping for host: "+host+" in "+(syncSendAndReceive?"synchronously":"asynchrously"));
				EUMLog.log("DUBUG",Util.getStackTrace(e));
			}
			responseProps.put("result", "false");
		}
		finally {
			try {
				// The socket opened in the constructor is closed whatever the outcome, including
				// the early return from inside the try.
				provider.close();
            } catch (IOException e) {
	           e.printStackTrace();
            }
		}
		return responseProps;
	}

	/**
	 * Each call builds its own executor and sender and takes one base sequence number and one
	 * identifier from the PingUtil singleton. Packets use base, base+1, up to base+count-1, and
	 * the returned base is what the wait and statistics loops look up.
	 */
	private int sendRequestAndGetSequenceNumber(String host, boolean isEnabled, CountDownLatch latch) throws InterruptedException, UnknownHostException {
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2);
		EchoPacketSender sender = new EchoPacketSender(latch,executor,isEnabled);
		sender.sequenceNumber = PingUtil.getInstance().getSequenceNumber();
		sender.identifier = PingUtil.getInstance().getIdentifier();
		sender.requestData = new byte[PingProvider.RECEIVED_PACKET_SIZE];
		sender.requestPacket = createEchoPacket(sender.requestData);
		sender.srcAddr = InetAddress.getByName(host);
		// Runs the sender now and then every second. Runs of one fixed-rate task never overlap, so
		// the shared buffer is rewritten by one thread at a time. The sender shuts the executor
		// down itself after count packets.
		executor.scheduleAtFixedRate(sender, 0, 1, TimeUnit.SECONDS);
		return sender.sequenceNumber;
	}
	
	
	public Map syncPing(String host) {
		return executePing(host, true);
	}

	public Map ping(String host) {
		return executePing(host, false);
	}

	/**
	 * Reads responseQueue for sequence numbers base to base+packetCnt-1; a missing entry counts as
	 * a timeout with RTT 0, so it adds nothing to the total. executePing calls this only after at
	 * least one reply was recorded, so packetReceived is at least 1.
	 */
	private Map calculateRespTimeAndPktLoss(int packetCnt, int sequenceNumber) throws IOException {
		int timeOutReq = 0;
		long receivedTime=0;
		long startTime=0;

		double[] rtt = new double[packetCnt];
		int i = 0;
		while (i < packetCnt) {
			List resDetails = responseQueue.get(i+sequenceNumber);
			if(resDetails != null) {
				receivedTime = ((Long)resDetails.get(0)).longValue();
				ICMPEchoPacket responsePckt = (ICMPEchoPacket)resDetails.get(1);
				byte[] receivedData = new byte[PingProvider.RECEIVED_PACKET_SIZE]; 
				responsePckt.getData( receivedData );  
			    // A first byte of 129 is an ICMPv6 echo reply. The IPv6 socket delivers no IP
			    // header, so the timestamp is at a fixed offset instead of after an IPv4 header.
			    if (receivedData[0] == (byte) 129)
			    {
			      startTime = getStartTimeFromICMPv6(responsePckt,receivedData);
			    }
			    else
			    {
			      startTime = getStartTime(responsePckt,receivedData);
			    }
			    // Both times are System.nanoTime values, so dividing by 1e6 gives milliseconds: a
			    // difference of 12,345,678 ns yields 12.345678.
			    rtt[i] = ((receivedTime - startTime)/1000000.00);
			}
			else {
				rtt[i]=0;
				timeOutReq++;
			}
			i++;
		}
		int packetSend = packetCnt;
		int packetReceived = packetSend - timeOutReq;
		// Example: 4 sent and 1 timed out gives 3 received and a loss of (1 - 0.75) * 100 = 25.0.
		float packetLoss = (1f - (float) packetReceived / packetSend) * 100f;
		double totalRtt = 0;
		for (int j = 0; j < rtt.length; j++) {
			totalRtt = totalRtt + rtt[j];
		}

		String avgRtt = (totalRtt / packetReceived) + "";
		// Counts the digits after the point; the average is then cut, not rounded, to two
		// decimals, so 12.345678 becomes "12.34" while "12.5" is kept as is.
		int index = avgRtt.substring(avgRtt.indexOf(".") + 1, avgRtt.length()).length();
		String avgRttStr = avgRtt;
		if (index > 2) {
			avgRttStr = avgRtt.substring(0, avgRtt.indexOf(".") + 3);
		}
		Map responseProps = new HashMap();
		// result is false only when every packet timed out.
		if (packetCnt == timeOutReq) {
			responseProps.put("result", "false");
		} else {
			responseProps.put("result", "true");
		}
		responseProps.put("pack_send",  (packetSend + ""));
		responseProps.put("pack_received", (packetReceived + ""));
		responseProps.put("rtt_average", avgRttStr);
		responseProps.put("pack_loss", (packetLoss + ""));
		
		return responseProps;
	}

	
	/**
	 * Reads the 8-byte start timestamp that sendEchoRequest wrote right after the IPv4 and ICMP
	 * headers; an echo reply carries its data back unchanged.
	 */
	protected long getStartTime(ICMPEchoPacket responsePckt, byte[] receivedData)
    {
      int offset = responsePckt.getIPHeaderByteLength();
      int dataOffset = offset + responsePckt.getICMPHeaderByteLength();
      return OctetConverter.octetsToLong(receivedData, dataOffset);
    }
  
	protected long getStartTimeFromICMPv6(ICMPEchoPacket responsePckt, byte[] receivedData)
	{
	  // Skipping the first 8 bytes which has type, code, checksum, identifier and sequence number
	  int dataOffset = 8;
	  return OctetConverter.octetsToLong(receivedData, dataOffset);
	}
	
	/**
	 * Polls responseQueue without sleeping for up to PingProvider.timeout milliseconds (10000 by
	 * default) and stops early once all packetCnt replies are present. Returns true when the last
	 * pass found at least one reply.
	 */
	private boolean waitAndReceivePingResponse(int packetCnt,int sequenceNumber) {
		int respRev = 0;
		int i = 0;
		long currentTimeMillis = System.currentTimeMillis();
		long timeExpire = currentTimeMillis + PingProvider.timeout;
		while (System.currentTimeMillis() < timeExpire) {
			// Counts every reply that has arrived for base .. base+count-1, in any order.
			respRev = 0;
			for (i = 0; i < packetCnt; i++) {
				if (responseQueue.containsKey(sequenceNumber+i)) {
					respRev++;
				}
			}

			if (respRev == packetCnt) {
				break;
			}
		}
		
		if(respRev>0) {
			return true;
		}
		else {
			return false;
		}
	}
	

	/**
	 * The packet wraps the caller's buffer, so header fields and the timestamp are written
	 * straight into requestData, which is what provider.send transmits. A 20-byte IP area, the
	 * 8-byte ICMP header and 56 data bytes fill the 84-byte buffer.
	 */
	public ICMPEchoPacket createEchoPacket(byte[] requestData) {
		ICMPEchoPacket sendPacket = new ICMPEchoPacket(1);
		sendPacket.setData(requestData);
		sendPacket.setIPHeaderLength( PingProvider.IP_HEADER );
		sendPacket.setICMPDataByteLength( PingProvider.ICMP_DATA_LENGTH );  
		return sendPacket;
	}

	/**
	 * Fills in type, code, identifier, sequence number, timestamp and checksum, in that order. It
	 * then sends from the end of the IP area for the ICMP packet length, so only the ICMP message
	 * goes to the socket.
	 */
	public void sendEchoRequest(int sequenceNumber, int identifier, InetAddress hostAddr, ICMPEchoPacket requestPacket, byte[] requestData,CountDownLatch latch) throws IOException {
		requestPacket.setType(requestType);  
		requestPacket.setCode(0);
		setSequenceAndIdentifier(requestPacket,  requestData, identifier, sequenceNumber);
		int offset = requestPacket.getIPHeaderByteLength();
		int dataOffset = getDataOffSetLength(requestPacket);
		int length = requestPacket.getICMPPacketByteLength();
		// The timestamp must be in place before the checksum is computed, because the checksum
		// covers the data.
		OctetConverter.longToOctets(System.nanoTime(), requestData, dataOffset);
		computeSendChecksum(hostAddr, requestPacket, requestData);
		// The sender passes null here and counts its latch down itself.
		if(latch!=null) {
			latch.countDown();
		}
		provider.send(hostAddr, requestData, offset, length);
	}

	protected int getDataOffSetLength(ICMPEchoPacket requestPacket) {
	    return requestPacket.getIPHeaderByteLength()+requestPacket.getICMPHeaderByteLength();
    }

	/**
	 * The IPv4 ICMP checksum covers only the ICMP message; NativePing6 overrides this to include
	 * address data.
	 */
	protected void computeSendChecksum(InetAddress host,
            ICMPEchoPacket requestPacket, byte[] data) throws IOException {
		requestPacket.computeICMPChecksum();
    }

	/**
	 * One thread per packet, each blocking in a single provider read.
	 */
	public void startReceiverThread(int sequenceNumber) {
		EchoReplyReceiver receiver = new EchoReplyReceiver();
		receiver.sequenceNumber = sequenceNumber;
		receiver.start();
    }

	protected void setSequenceAndIdentifier(
            ICMPEchoPacket requestPacket, byte[] requestData, int identifier,
            int sequenceNumber) {
	    requestPacket.setIdentifier(identifier);
		requestPacket.setSequenceNumber(sequenceNumber);
    }

	/**
	 * Blocks in provider.read until a packet arrives or the receive timeout passes. The packet
	 * read may carry any sequence number, since the argument is only logged. Replies are recorded
	 * through the listener callback inside read, not through the return value.
	 */
	public ICMPEchoPacket receiveEchoReply(int sequenceNumber) throws IOException {
		EUMLog.log("DEBUG","Reading ICMP Response packet whose sequence number for the request is :" + sequenceNumber);
		ICMPEchoPacket packet = provider.read();
		return packet;
	}

	public void notifyPingResponse(ICMPEchoPacket responsePckt, long receivedTime, int identifier, int sequenceNumber) {
		EUMLog.log("DEBUG","Got Ping Response in notifyPingResponse with sequenceNumber :"+sequenceNumber + " and identifier :"+identifier);
		// Stores only the first reply for a number, and only while that number is still in
		// requestQueue; the identifier is not compared. A duplicate reply, or one that arrives
		// after its number left requestQueue, is dropped.
		if(!responseQueue.containsKey(sequenceNumber) && requestQueue.contains(sequenceNumber)) {
			List responseDetails = new ArrayList();
			responseDetails.add(System.nanoTime()); // Time of arrival, used for the round trip time
			responseDetails.add(responsePckt);
			responseQueue.put(sequenceNumber, responseDetails);
		}
	}
	

	/**
	 * Two lower-case hex digits and a space per byte, with the two characters backslash and n
	 * after every 20 bytes; length is clamped to the array size. Example: {0x08, (byte)0xFF} with
	 * length 2 gives "08 ff ".
	 */
	public static String printOctets(byte[] data, int length) {
		StringBuffer s = new StringBuffer();
		int j = 0;
		int line = 20;
		if (data.length < length) {
			length = data.length;
		}
		for (int i = 0; i < length; i++) {
			if (j++ > (line - 1)) {
				j = 1;
				s.append("\\n");
			}
			String bs = Integer.toString(byteToInt(data[i]), 16);
			if (bs.length() < 2) {
				bs = "0" + bs;
			}
			s.append(bs + " ");
		}
		return s.toString();
	}

	/**
	 * Unsigned value of a byte: (byte)0xFF gives 255 rather than -1.
	 */
	static int byteToInt(byte b) {
		return b & 0xFF;
	}
	
	
	/**
	 * Removes its sequence number from requestQueue once its read ends or fails, so
	 * notifyPingResponse ignores later replies for that number.
	 */
	public class EchoReplyReceiver extends Thread {
		int sequenceNumber = 0;
		public void run() { 
			try {                
                receiveEchoReply(sequenceNumber);
					
            } catch (Exception e) {
	          e.printStackTrace();
            }
			finally{
				requestQueue.remove(sequenceNumber);
			}
		}
	}
	
	/**
	 * Run once per second by the executor, with counter holding the number of packets already
	 * sent. The first run after count sends shuts the executor down. In sync mode each run also
	 * blocks in a read, which can delay the next send by up to the receive timeout.
	 */
	class EchoPacketSender implements Runnable{
		int counter = 0;
		boolean syncSendAndReceive = false;
		ICMPEchoPacket requestPacket  = null;
		int sequenceNumber  = 0;
		int identifier  = 0;
		byte[] requestData  = null;
		InetAddress srcAddr = null;
		CountDownLatch latch = null;
		ScheduledThreadPoolExecutor executor = null;

		EchoPacketSender(CountDownLatch cnLatch,ScheduledThreadPoolExecutor exec,boolean isEnabled ) {
			latch = cnLatch;
			executor  = exec;
			syncSendAndReceive = isEnabled;
		}

		public void run() {
			try {
				if (counter < count) {
					EUMLog.log("DEBUG","Sending Native Ping request for host : "+srcAddr.getHostAddress() +" with Sequence Number :" +(sequenceNumber+counter));
					sendEchoRequest(sequenceNumber+counter, identifier, srcAddr, requestPacket, requestData,null);
					requestQueue.add(sequenceNumber+counter);
					// Releases executePing after the first packet; later sends go on in the
					// background while it polls.
					if (counter == 0) {
						latch.countDown();
					}
					if(!syncSendAndReceive) {
						startReceiverThread(sequenceNumber+counter);
					}
					else {
						receiveEchoReply(sequenceNumber+counter);
						// In sync mode the number is dropped as soon as its single read returns.
						requestQueue.remove(sequenceNumber+counter);
					}
					counter++;
				} else {
					executor.shutdown();
				}
			}
			catch (Exception e) {
				EUMLog.log("DEBUG", "Exception while sending ping request for the host : "+srcAddr.getHostAddress());
				EUMLog.log("DEBUG", Util.getStackTrace(e));
				// A packet that cannot be sent (or, in sync mode, gets no reply) counts as sent and
				// lost, so the sender still stops after count packets and executePing's wait ends.
				counter++;
				latch.countDown();
			}
			
		}
		
	}

	public int getRetries() {
	    return retries;
    }

	public int getNumberOfPackets() {
		return count;
	}

	public void setNumberOfPackets(int cnt) {
		count = cnt;
    }

	public void setRetries(int retry) {
	    this.retries = retry;
	}

}
