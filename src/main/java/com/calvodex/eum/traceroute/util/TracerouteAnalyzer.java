/*
 * Turns raw traceroute text into a report: first a Status line with a success or failure reason,
 * then the hop lines, with failed hops prefixed by "ERR ". When asked, the last normal hop before
 * a failure gets its AS number and name appended. These come from a plain TCP whois query to
 * whois.cymru.com (getASNDetails), whose pipe-separated reply is parsed by processASNDetails and
 * placed by getTracewithASNDetails. The static monitorid holds the caller's id for log prefixes
 * and is shared by all instances.
 */
package com.calvodex.eum.traceroute.util;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;
import java.util.Hashtable;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TracerouteAnalyzer {

	private static final String WHOIS_ADDRESS = "whois.cymru.com";

	private static final int WHOIS_PORT = 43;

	private static final int TIMEOUT = 30000;// 30 seconds

	/**
	 * Set by every analyzeTraceroute call and used only to prefix log lines; being static, it
	 * holds the id of the most recent call.
	 */
	private static long monitorid = 0;

	/*
	 * Traceroute output is analyzed here. Hops with a timeout or an ICMP error are marked with "ERR ".
	 * The status is a failure when the trace ends with timed out or failed hops, otherwise success.
	 */
	public String analyzeTraceroute(long urlid, String trace, boolean isASNNeeded) {
		boolean timeout = false, errors = false;
		String reason = "";
		StringBuffer result = new StringBuffer();
		// Hop position of the current failure, -1 while the trace is healthy; a normal hop resets
		// it, so only a failure that lasts to the end of the trace is reported.
		int failedHopID = -1;
		monitorid = urlid;
		// Input that does not start with the traceroute header gets the bare string ERROR instead
		// of a Status report.
		if(trace==null || trace.trim().length() == 0 || !trace.trim().startsWith("traceroute to")){
			return "ERROR";
		}
		String[] hops = trace.split("\n");
		EUMLog.log("AGENT", monitorid+"hop length:- "+hops.length);
		// cnt numbers the non-blank lines after the header from 1, so blank lines do not shift hop
		// numbers; prevLine keeps the last normal hop for the AS lookup.
		int cnt = 1; String prevLine = null;
		for (int i = 0; i < hops.length ; i++ ) {
			String line = hops[i];
			if (!line.trim().equals("")) {
				// The header line and lines containing "Internal" are copied as they are; a masked
				// hop still counts as a hop.
				if (line.trim().startsWith("traceroute") || line.indexOf("Internal") != -1) {
					result.append(line);
					result.append("\n");
					if (!line.trim().startsWith("traceroute"))
						cnt++;
					continue;
				}
			    else if (line.indexOf("*") != -1) {
					timeout = true;
					errors = false;
					// Only the first timed-out hop of a run is recorded and looked up: in main's
					// sample, hop 9 is normal and hops 10 to 30 are '*', so failedHopID stays 10
					// and hop 9's line is tagged once.
					if (failedHopID == -1) {
						failedHopID = cnt;
						if(isASNNeeded){
							// Must run before "ERR " is appended, because the tag goes before the
							// last newline, which at this point ends the previous hop's line.
							result = getTracewithASNDetails(prevLine, result);
						}
					}
					result.append("ERR ");
					result.append(line);
				}
				else if (getTracerouteErrors(line).length() > 0) {
					if(isASNNeeded){
						result = getTracewithASNDetails(prevLine, result);
					}
					reason = getTracerouteErrors(line);
					result.append("ERR ");
					result.append(line);
					timeout = false;
					errors = true;
					failedHopID = cnt;
				}
				else{
					prevLine = line;
					result.append(line);
					timeout = false;
					errors = false;
					failedHopID = -1;
				}
				result.append("\n");
				cnt++;
			}
			
		}

		// Only the state after the last hop matters, so a trace that times out midway but reaches
		// later hops reports success.
		String status = "Success;Reason=Server Reachable";

		if (timeout) {
			status = "Failure;Reason=Server Unreachable due to timeout in Hop "+failedHopID;
		} else if (errors) {
			if(reason.length()>0){
			status = "Failure;Reason=Failed in Hop " + failedHopID + ". " + reason;
			}
		}

		result.insert(0, "Status=" + status + "\n");
		return result.toString();
	}

	/*
	 * Maps the ICMP error code shown in a hop line to a readable reason.
	 */
	private static String getTracerouteErrors(String hop) {
		String reason = "";
		// Codes are tested in this order and the first match wins, so a line showing both !H and
		// !N gives Host Unreachable; no code gives an empty string, which the caller reads as no
		// error.
		if (hop.contains("!H")) {
			reason = "Host Unreachable";
		}

		else if (hop.contains("!N")) {
			reason = "Network Unreachable";
		}

		else if (hop.contains("!P")) {
			reason = "Protocol Unreachable";
		}

		else if (hop.contains("!S")) {
			reason = "Source route not permitted";
		}

		else if (hop.contains("!F")) {
			reason = "Fragmentation needed. This indicates that the router is misconfigured";
		}

		else if (hop.contains("!X")) {
			reason = "Communication administratively prohibited";
		}
		return reason;
	}

	/*
	 * Looks up the AS details of the address in the hop line at the whois service.
	 */
	@SuppressWarnings("resource")
	private Hashtable getASNDetails(String traceLine){
		String asnResult = "";
		Socket socket = null;
		try{
			if(traceLine == null || traceLine.trim().equals("")||traceLine.trim().equals("*")){
				return null;
			}
			EUMLog.log("AGENT", monitorid+"[  TracerouteAnalyzer traceline ]" + traceLine);
			String address = traceLine.substring(traceLine.indexOf("(") + 1, traceLine.indexOf(")"));
			InetAddress inetAddress = InetAddress.getByName(address);
			socket = new Socket();
			socket.connect(new InetSocketAddress(WHOIS_ADDRESS, WHOIS_PORT), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			OutputStream os = socket.getOutputStream();
			String command = "-n " + inetAddress.getHostAddress() + "\r\n";
			os.write(command.getBytes());
			os.flush();
			InputStream is = socket.getInputStream();
			byte[] buffer = new byte[1024];
			// Reads until end of stream, so the reply is complete only once the server closes the
			// connection; a read stalled past TIMEOUT throws, and any failure returns null.
			while(true)
			{
				int len;
				len = is.read(buffer);
				if (len > 0){
					asnResult += new String(buffer, 0, len);
				}else
					break;
			}
		}catch(Exception e){
			EUMLog.log("AGENT", monitorid+"Exception in getASNDetails:- "+Util.getStackTrace(e));
			return null;
		}finally{
			if(socket != null){
				try{
					socket.close();
				}catch(Exception ignored){
				}
			}
		}
		return processASNDetails(asnResult);
	}

	/**
	 * Adds the AS tag for prevLine to the end of the last line in result and returns the same
	 * buffer; a missing table, an NA or non-numeric AS leaves it unchanged.
	 */
	private StringBuffer getTracewithASNDetails(String prevLine, StringBuffer result){
		Hashtable asntable = getASNDetails(prevLine);
		if(asntable == null || asntable.isEmpty() || asntable.get("as") == null || asntable.get("as").equals("NA")){
			return result;
		}
		String ASName = null;int number;
		try{
			number = Integer.parseInt((String) asntable.get("as"));
			ASName = (asntable.get("as name") != null ? (String) asntable.get("as name") : null);
			if(ASName != null){
				// E.g. as=64500 and as name=EXAMPLE-NET turn "hop text\n" into "hop
				// text#AS64500#ASNAME#EXAMPLE-NET\n".
				result.insert(result.lastIndexOf("\n"), "#AS"+number+"#ASNAME#"+ASName);
			}else{
				result.insert(result.lastIndexOf("\n"), "#AS"+number);
			}
		}catch(Exception e){
			EUMLog.log("AGENT", monitorid+"Exception in getTracewithASNDetails :-"+Util.getStackTrace(e));
		}
		return result;
	}

	/*
	 * The whois reply has the column names in its first line and the values in the second,
	 * both separated by '|'.
	 */
	private Hashtable processASNDetails(String result){
		Hashtable asTbl = new Hashtable();
		try{
			StringTokenizer lines = new StringTokenizer(result, "\n");
			int line_number = 0;
			List keywords = new ArrayList();
			while(lines.hasMoreTokens())
			{
				String line = lines.nextToken().trim();
				++line_number;
				if(line_number>2)
					break;

				// StringTokenizer yields no token between adjacent '|', so an empty field shifts
				// later values onto earlier keys.
				StringTokenizer tok = new StringTokenizer(line, "|");
				int token_number = 0;
				while(tok.hasMoreTokens()){
					String token = tok.nextToken().trim();
					if(line_number == 1){
						keywords.add(token.toLowerCase());
					}else{
						if(token_number >= keywords.size())
							break;
						String kw = (String)keywords.get(token_number);
						if(kw != null && token != null){
							asTbl.put(kw, token);
						}
					}
					token_number++;
				}
			}
			EUMLog.log("AGENT", monitorid+"[  TracerouteAnalyzer ASN output table]" + asTbl);
		}catch(Exception e){
			EUMLog.log("AGENT", monitorid+"[  TracerouteAnalyzer Exception in processASNDetails ]" +Util.getStackTrace(e) );
		}
		return asTbl;
	}

	public static void main(String args[]) {
		String traceroute = "traceroute to target.example (203.0.113.9), 30 hops max, 40 byte packets\n "
								+ "1  203.0.113.1 (203.0.113.1)  0.045 ms\n\n "
								+ "2  *\n "
								+ "3  203.0.113.3 (203.0.113.3)  1.040 ms\n "
								+ "4  router-4.example (203.0.113.4)  2.408 ms\n "
								+ "5  203.0.113.5 (203.0.113.5)  264.953 ms\n"
								+ " 6  *\n "
								+ "7  *\n "
								+ "8  host-8.example (203.0.113.8)  275.613 ms\n "
								+ "9  host-9.example (203.0.113.9)  277.894 ms\n"
								+ "10  *\n"
								+ "11  *\n"
								+ "12  *\n"
								+ "13  *\n"
								+ "14  *\n"
								+ "15  *\n"
								+ "16  *\n"
								+ "17  *\n"
								+ "18  *\n"
								+ "19  *\n"
								+ "20  *\n"
								+ "21  *\n"
								+ "\n22  *\n"
								+ "\n23  *\n"
								+ "24  *\n"
								+ "25  *\n"
								+ "26  *\n"
								+ "27  *\n"
								+ "28  *\n"
								+ "29  *\n"
								+ "30  *\n";
		String status = "Status=Failed;Reason= - Timed out in Hop 13";
		TracerouteAnalyzer t = new TracerouteAnalyzer();
		String result = t.analyzeTraceroute(0, traceroute, true);
		status = result.substring(result.indexOf(":AS") + 1);
	}
}
