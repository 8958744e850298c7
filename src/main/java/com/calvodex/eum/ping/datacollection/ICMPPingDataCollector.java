/*
 * Checks whether one host answers ICMP echo by running the operating system's ping command and
 * cutting counts and round-trip times out of its text output, falling back to
 * InetAddress.isReachable when the command fails or shows no reply. startICMPPing reads options
 * from the config table, constructPingCmd picks an OS-specific command, executePingCmd captures
 * the output into stdout, getPingResultProps decides whether a reply came, and parsePingResult or
 * doInetPing fills the result fields and pingOutputMap. getReponseInMap then adds an XML rendering
 * of the fields and returns the map. Result fields and the map are instance state that is not
 * reset between calls, so an instance runs one ping at a time and may carry values from an earlier
 * run.
 */
package com.calvodex.eum.ping.datacollection;

import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class ICMPPingDataCollector
{
	public String className = ICMPPingDataCollector.class.getName();
	private String osname = System.getProperty("os.name");
	private String ping_cmd = "ping -n 1";
	private String num_try = "1";
	private StringBuilder stdout;
	private String cmd, hostNameToPing;
	private String[] cmdArray;
	/**
	 * Each result field starts as "-1" and keeps that value in the XML when the output lacks it;
	 * the Windows parser never sets rtt_minimum, rtt_maximum or rtt_max_deviation, so on Windows
	 * those stay "-1".
	 */
	private String rtt_minimum = "-1", rtt_maximum = "-1", rtt_average = "-1", rtt_max_deviation = "-1", packet_send = "-1", packet_received = "-1", packet_loss = "-1";
	private String resolvedip, locationId = "1", pingid, errmsg = "Exception while parsing the Ping Output";
	/**
	 * pingTimeOut is read in seconds, but constructPingCmd multiplies it by 1000 on Windows, so
	 * later code must check the OS to know its unit; errorcode stays 0 unless doInetPing sets it.
	 */
	private int availability = 0, pingTimeOut, packetcount, errorcode = 0;
	private long response_time = 0;
	private double packetsendinginterval;
	/**
	 * Filled by parsePingResult and doInetPing and returned by getReponseInMap as this same
	 * instance; it is never cleared, so keys put by an earlier call stay.
	 */
	private HashMap<String, String> pingOutputMap = new HashMap<String, String>();

	/**
	 * With a null or empty config no ping runs and only the XML of the current field values is
	 * added; otherwise the defaults are id "0", 3 packets, a 10 s timeout and a 0.2 s interval.
	 */
	public HashMap<String, String> startICMPPing(Hashtable config)
	{
		if (config != null && !config.isEmpty())
		{
			// stdout is created only here, so executePingCmd, which appends to it, can run only
			// after this point.
			stdout = new StringBuilder();
			pingid = Util.getProperty(config, "mid", "0");
			hostNameToPing = (String)config.get("a");
			packetcount = Integer.parseInt(Util.getProperty(config, "pc", "3"));
			pingTimeOut = Integer.parseInt(Util.getProperty(config, "t", "10"));
			packetsendinginterval = Double.parseDouble(Util.getProperty(config, "pcinterval", "0.2"));
			// A zero or negative timeout is replaced by 10 rather than passed to ping.
			if (pingTimeOut <= 0)
			{
				pingTimeOut = 10;
			}
			// Order matters: parsePingResult runs cmdArray, which only constructPingCmd builds.
			constructPingCmd();
			parsePingResult();
			return getReponseInMap();
		}
		return getReponseInMap();
	}

	/**
	 * Chooses the command by os.name prefix; only the Linux branch uses packetcount and
	 * packetsendinginterval, and a "pingcommand" system property replaces its options entirely.
	 * With defaults on Linux, ping_cmd is "/bin/ping -c 3 -w 10 -i 0.2".
	 */
	private void constructPingCmd()
	{

		if (osname.startsWith("SunOS") || osname.startsWith("Solaris"))
		{
			ping_cmd = "/usr/sbin/ping -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing + " " + num_try);
		}
		else if (osname.startsWith("Linux"))
		{
			if (System.getProperty("pingcommand") != null)
			{
				ping_cmd = System.getProperty("pingcommand");
			}
			else
			{
				ping_cmd = "/bin/ping -c " + packetcount + " -w " + pingTimeOut + " -i " + packetsendinginterval;
			}
			cmd = new String(ping_cmd + " " + hostNameToPing);
		}
		else if (osname.startsWith("FreeBSD"))
		{
			ping_cmd = "/sbin/ping -c 1" + " -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		}
		//Set the ping_cmd and cmd for Mac OS
		else if (osname.startsWith("Mac OS"))
		{
			ping_cmd = "/sbin/ping -c 1" + " -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		}
		else if (!osname.startsWith("Windows"))
		{
			ping_cmd = "ping -n " + 1 + " -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		}
		else
		{
			if (osname.startsWith("Windows"))
			{
				// Windows ping takes -w in milliseconds, so 10 becomes 10000.
				pingTimeOut = pingTimeOut * 1000;
				ping_cmd = "ping -n 1" + " -w " + pingTimeOut;
			}
			cmd = new String(ping_cmd + " " + hostNameToPing);
		}
		// Only Solaris gets num_try appended after the host, matching the host-then-count order
		// used for cmd above.
		cmdArray = (osname.startsWith("SunOS") || osname.startsWith("Solaris")) ? buildCommand(num_try) : buildCommand();
	}

	/**
	 * Splits ping_cmd on whitespace and appends the trimmed host and any trailing arguments, so
	 * the process receives separate arguments and no shell parses the host. For example "/bin/ping
	 * -c 3 -w 10" with host " a.example " gives ["/bin/ping", "-c", "3", "-w", "10", "a.example"].
	 */
	private String[] buildCommand(String... trailing)
	{
		List<String> args = new ArrayList<String>();
		StringTokenizer tokenizer = new StringTokenizer(ping_cmd);
		while (tokenizer.hasMoreTokens())
		{
			args.add(tokenizer.nextToken());
		}
		args.add(String.valueOf(hostNameToPing).trim());
		args.addAll(Arrays.asList(trailing));
		return args.toArray(new String[args.size()]);
	}

	/**
	 * When getPingResultProps reports a reply, values are cut from the flat output at fixed
	 * markers; otherwise doInetPing decides availability. resolvedip is stored after either path,
	 * and in the fallback it is null unless an earlier call set it.
	 */
	private void parsePingResult()
	{
		Properties result = getPingResultProps(cmd);

		if (result.getProperty("result").equals("true"))
		{
			try
			{
				String output = result.getProperty("output");
				String osname = System.getProperty("os.name");
				// Availability is recorded before parsing, so the map keeps "1" even if a later
				// substring throws.
				availability = 1;
				pingOutputMap.put("availability", availability + "");

				if (osname.startsWith("Windows") || osname.startsWith("windows"))
				{
					// The resolved address is the text between the first "[" and "]" of the
					// output; a numeric address is printed without brackets, so none is taken.
					if (output.indexOf("[") != -1)
					{
						resolvedip = output.substring(output.indexOf("[", 0) + 1, output.indexOf("]", 0));
					}
					if (output.indexOf("statistics") != -1)
					{
						String stats = output.substring(output.indexOf("statistics"));
						if (stats.indexOf("Sent") != -1)
						{
							// Offsets are fixed from each label: in "Sent = 4, Received = 4, Lost
							// = 0 (0% loss)" they give " 4", " 4" and " 0 ", and "Average = 1ms"
							// gives " 1"; all are trimmed when stored.
							packet_send = stats.substring(stats.indexOf("Sent") + 6, stats.indexOf("Sent") + 8);
							if (stats.indexOf("Received") != -1)
							{
								packet_received = stats.substring(stats.indexOf("Received") + 10, stats.indexOf("Received") + 12);

								if (stats.indexOf("Lost") != -1)
								{
									packet_loss = stats.substring(stats.indexOf("Lost") + 6, stats.indexOf("("));
									if (stats.indexOf("Average") != -1)
									{
										rtt_average = stats.substring(stats.indexOf("Average"));
										if (rtt_average.indexOf("=") != -1 && rtt_average.indexOf("ms") != -1)
										{
											rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1, rtt_average.indexOf("ms"));
											pingOutputMap.put("sent", packet_send.trim());
											pingOutputMap.put("recvd", packet_received.trim());
											pingOutputMap.put("loss", packet_loss.trim());
											pingOutputMap.put("rtt", rtt_average.trim());
										}
										else
										{
											pingOutputMap.put("errormsg", errmsg);
										}
									}
									else
									{
										pingOutputMap.put("errormsg", errmsg);
									}
								}
								else
								{
									pingOutputMap.put("errormsg", errmsg);
								}
							}
							else
							{
								pingOutputMap.put("errormsg", errmsg);
							}
						}
						else
						{
							// Each missing marker stores the parse error text but leaves
							// availability at "1".
							pingOutputMap.put("errormsg", errmsg);
						}
					}
					else
					{
						pingOutputMap.put("errormsg", errmsg);
					}
				}
				else
				{
					if (output.indexOf("statistics") != -1)
					{
						String stats = output.substring(output.indexOf("statistics"));
						if (stats.indexOf("packets") != -1)
						{
							resolvedip = output.substring(output.indexOf("(", 0) + 1, output.indexOf(")", 0));
							// The text between the "---" closing the statistics header and "packets"
							// holds the sent count, e.g. "10 packets transmitted" gives "10 ".
							packet_send = stats.substring(stats.indexOf("---") + 3, stats.indexOf("packets"));

							if (stats.indexOf("received") != -1)
							{
								// Takes the three characters before "received", " 3 " in the Linux
								// example, which parses as 3; when they are not a number, as in "3
								// packets received" giving "ts ", the catch looks before "packets
								// received" instead.
								packet_received = stats.substring(stats.indexOf("received") - 3, stats.indexOf("received"));
								try
								{
									packet_received = String.valueOf(Integer.parseInt(packet_received.trim()));
								}
								catch (NumberFormatException nfe)
								{
									//Output of the form "N packets received"
									packet_received = stats.substring(stats.indexOf("packets received") - 3, stats.indexOf("packets received"));
								}
								if (stats.indexOf("%") != -1)
								{
									// The number between the last space and the first "%" is kept,
									// e.g. "33.3333% packet loss" gives "33.3333".
									packet_loss = stats.substring(stats.lastIndexOf(" ", stats.indexOf("%")) + 1, stats.indexOf("%"));
									if (stats.indexOf("mdev") != -1)
									{
										//min/avg/max/mdev values, up to the "ms" after the "=", as the
										//total time ("time 2003ms") comes before it
										String val = stats.substring(stats.indexOf("=") + 1, stats.indexOf("ms", stats.indexOf("=")));
										val = val.trim();
										// With val "0.1/0.2/0.3/0.04" the cuts give 0.1, 0.2 and
										// 0.3 and leave "0.04"; that has no "/", so indexOf
										// returns -1, the last substring starts at 0 and the whole
										// of it becomes the deviation.
										rtt_minimum = val.substring(0, val.indexOf("/"));
										val = val.substring(val.indexOf("/") + 1);
										rtt_average = val.substring(0, val.indexOf("/"));
										val = val.substring(val.indexOf("/") + 1);
										rtt_maximum = val.substring(0, val.indexOf("/"));
										val = val.substring(val.indexOf("/") + 1);
										rtt_max_deviation = val.substring(val.indexOf("/") + 1);

										rtt_average = rtt_average.trim();
										packet_send = packet_send.trim();
										packet_received = packet_received.trim();
										packet_loss = packet_loss.trim();

										pingOutputMap.put("sent", packet_send);
										pingOutputMap.put("recvd", packet_received);
										pingOutputMap.put("loss", packet_loss);
										// Both the short and the long key names are written with
										// the same values.
										pingOutputMap.put("packet_send", packet_send);
										pingOutputMap.put("packet_received", packet_received);
										pingOutputMap.put("packet_loss", packet_loss);
										pingOutputMap.put("rtt", rtt_average);
										pingOutputMap.put("rtt_average", rtt_average);
										pingOutputMap.put("rtt_minimum", rtt_minimum.trim());
										pingOutputMap.put("rtt_maximum", rtt_maximum.trim());
										pingOutputMap.put("rtt_max_deviation", rtt_max_deviation.trim());
									}
									else
									{
										pingOutputMap.put("errormsg", errmsg);
									}
								}
								else
								{
									pingOutputMap.put("errormsg", errmsg);
								}
								if (stats.startsWith("time") || stats.endsWith("ms"))
								{
									// This parses the digits between "time" and the first "ms",
									// e.g. " 2003" for "time 2003ms", trimmed. The call is inside
									// the outer try, so a parse failure keeps the values already in
									// the map.
									response_time = Long.parseLong(stats.substring(stats.indexOf("time") + 4, stats.indexOf("ms")).trim());
								}
							}
							else
							{
								pingOutputMap.put("errormsg", errmsg);
							}
						}
						else
						{
							pingOutputMap.put("errormsg", errmsg);
						}
					}
					else
					{
						pingOutputMap.put("errormsg", errmsg);
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		else
		{
			doInetPing();
		}

		pingOutputMap.put("resolvedip", resolvedip);
	}

	/**
	 * Times resolution and isReachable together with the wall clock, so response_time includes the
	 * name lookup. Codes set here: 5305 no answer, 5401 unknown host, 5302 interrupted I/O, 5301
	 * connection error, 5101 any other exception.
	 */
	private void doInetPing()
	{
		boolean status;
		Long starttime, endtime;
		try
		{
			starttime = System.currentTimeMillis();
			InetAddress address = InetAddress.getByName(hostNameToPing);
			// isReachable takes milliseconds; only on Windows is pingTimeOut already scaled to them.
			status = address.isReachable(osname.startsWith("Windows") ? pingTimeOut : pingTimeOut * 1000);
			endtime = System.currentTimeMillis();
			if (status)
			{
				availability = 1;
				response_time = endtime - starttime;
			}
			else
			{
				availability = 0;
				errorcode = 5305;
			}
		}
		catch (UnknownHostException e)
		{
			errmsg = "am.webclient.hostdiscovery.invalidhost";
			errorcode = 5401;
			availability = 0;
		}
		catch (InterruptedIOException e)
		{
			errmsg = "am.webclient.hostdiscovery.interrupted";
			errorcode = 5302;
			availability = 0;
		}
		catch (ConnectException e)
		{
			errmsg = "am.webclient.hostdiscovery.connection.error";
			errorcode = 5301;
			availability = 0;
		}
		catch (Exception e)
		{
			errorcode = 5101;
			availability = 0;
		}
		// errormsg is written on every path, holding the default parse-error text when no
		// exception replaced it, even if the host answered.
		pingOutputMap.put("errormsg", errmsg);
		pingOutputMap.put("error_code", errorcode + "");
		pingOutputMap.put("availability", availability + "");
	}

	/**
	 * Returns true only when the process started, its output was read to the end and it exited
	 * with 0. A null host, or one starting with "-" that ping would read as an option, is refused
	 * before anything runs.
	 */
	private boolean executePingCmd()
	{
		Process pingProcess;
		if (hostNameToPing == null || hostNameToPing.trim().startsWith("-"))
		{
			return false;
		}
		try
		{
			pingProcess = Runtime.getRuntime().exec(cmdArray);
		}
		catch (Exception e)
		{
			// A failed start, such as a missing binary, returns false, which sends parsePingResult
			// to doInetPing.
			return false;
		}
		BufferedReader isReader = new BufferedReader(new InputStreamReader(pingProcess.getInputStream()));
		String strLine;
		boolean returnValue = false;
		try
		{
			while ((strLine = isReader.readLine()) != null)
			{
				// Lines are joined with no separator, so the parsers below search one flat string.
				stdout.append(strLine);
			}
		}
		catch (IOException e)
		{
			try
			{
				// On a read failure the reader is closed and the process destroyed here, and the
				// finally block repeats both before false is returned.
				returnValue = false;
				isReader.close();
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
			}
			pingProcess.destroy();
			return returnValue;
		}
		finally
		{
			try
			{
				isReader.close();
			}
			catch (IOException ie)
			{
				ie.printStackTrace();
			}
			pingProcess.destroy();
		}
		// The exit status is read once the process has ended.
		try
		{
			pingProcess.waitFor();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		if (pingProcess.exitValue() == 0)
		{
			returnValue = true;
		}
		return returnValue;
	}

	/**
	 * Replaces each placeholder with the XML-escaped field value, so the XML reflects the fields
	 * rather than the map, and quotes or angle brackets in a value cannot break the attribute
	 * syntax.
	 */
	public String getReponseInXml()
	{
		String xmlresponse = "<?xml version=\"1.0\" standalone=\"no\"?>\n<DC mid=\"URLID_VALUE\" availability=\"AVAILABILITY\" rtt_minimum=\"RTT_MINIMUM\" rtt_maximum=\"RTT_MAXIMUM\" rtt_avearage=\"RTT_AVERAAGE\" rtt_max_dev=\"RTT_MAX_DEVIATION\" pack_send=\"PACK_SEND\" pack_received=\"PACK_RECEIVED\" pack_loss=\"PACK_LOSS\" response_time=\"RESPONSETIME\" error_code=\"ERROR_CODE\" location_Id=\"LOCATION_ID\" resolved_ip=\"RESOLVED_IP\" >\n</DC>";
		xmlresponse = Util.findReplace(xmlresponse, "URLID_VALUE", Util.escapeXML(pingid));
		xmlresponse = Util.findReplace(xmlresponse, "AVAILABILITY", Util.escapeXML(String.valueOf(availability)));
		xmlresponse = Util.findReplace(xmlresponse, "RTT_MINIMUM", Util.escapeXML(rtt_minimum));
		xmlresponse = Util.findReplace(xmlresponse, "RTT_AVERAAGE", Util.escapeXML(rtt_average));
		xmlresponse = Util.findReplace(xmlresponse, "RTT_MAXIMUM", Util.escapeXML(rtt_maximum));
		xmlresponse = Util.findReplace(xmlresponse, "RTT_MAX_DEVIATION", Util.escapeXML(rtt_max_deviation));
		xmlresponse = Util.findReplace(xmlresponse, "PACK_SEND", Util.escapeXML(packet_send));
		xmlresponse = Util.findReplace(xmlresponse, "PACK_RECEIVED", Util.escapeXML(packet_received));
		xmlresponse = Util.findReplace(xmlresponse, "PACK_LOSS", Util.escapeXML(packet_loss));
		xmlresponse = Util.findReplace(xmlresponse, "RESPONSETIME", Util.escapeXML(String.valueOf(response_time)));
		xmlresponse = Util.findReplace(xmlresponse, "ERROR_CODE", Util.escapeXML(String.valueOf(errorcode)));
		xmlresponse = Util.findReplace(xmlresponse, "LOCATION_ID", Util.escapeXML(locationId));
		xmlresponse = Util.findReplace(xmlresponse, "RESOLVED_IP", Util.escapeXML(resolvedip));
		return xmlresponse;
	}

	/**
	 * Output is stored only when the command succeeded. For the localized lost-packet labels, the
	 * text from a fixed offset past the label up to the first "(" is compared with "100"; "perdus
	 * = " is 9 characters, so that offset lands on the count. Otherwise Windows needs "Reply from"
	 * and "bytes=", Linux, FreeBSD and Mac OS need "64 bytes from", and any other OS stays false,
	 * which leads to the InetAddress fallback.
	 */
	private Properties getPingResultProps(String cmd)
	{
		Properties prop = new Properties();
		boolean result = false;
		if (executePingCmd())
		{
			String reply = stdout.toString();
			prop.put("output", reply);
			if (reply.indexOf("perdus") != -1)
			{
				if (reply.substring(reply.indexOf("perdus") + 9, reply.indexOf("(")).trim().equals("100"))
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			else if (reply.indexOf("perdidos") != -1)
			{
				if (reply.substring(reply.indexOf("perdidos") + 10, reply.indexOf("(")).trim().equals("100"))
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			else if (reply.indexOf("Utracone") != -1)
			{
				if (reply.substring(reply.indexOf("Utracone") + 11, reply.indexOf("(")).trim().equals("100"))
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			else if (reply.indexOf("Verloren") != -1)
			{
				if (reply.substring(reply.indexOf("Verloren") + 10, reply.indexOf("(")).trim().equals("100"))
				{
					result = false;
				}
				else
				{
					result = true;
				}
			}
			else if (osname.startsWith("Windows"))
			{
				if (reply.indexOf("Reply from") != -1 && reply.indexOf("bytes=") != -1)
				{
					result = true;
				}
			}
			else if (osname.startsWith("Linux") || osname.startsWith("FreeBSD") || osname.startsWith("Mac OS"))
			{
				// "64 bytes from" is the reply line for the default 56-byte payload plus the
				// 8-byte ICMP header, so a pingcommand with another packet size would not match
				// here.
				if (reply.indexOf("64 bytes from") != -1)
				{
					result = true;
				}
				else
				{
					result = false;
				}
			}
		}

		prop.put("result", String.valueOf(result));
		return prop;
	}

	/**
	 * Adds the XML under "xmlResponse" and returns the shared map itself, so a later call on this
	 * instance changes what an earlier caller holds.
	 */
	public HashMap<String, String> getReponseInMap()
	{
		pingOutputMap.put("xmlResponse", getReponseInXml());
		return pingOutputMap;
	}
}
