/*
 * Runs one ping against a configured host, reads the ping output and turns it into availability,
 * packet counts, round-trip times and an error code, returned as XML under the key "xmlResponse".
 * startDatacollection checks the host, loads settings, then calls parsePingResult. That calls
 * getPingResultProps, which runs the ping through executePingCmd (a shell script via CmdExecutor,
 * or a built command via executeRuntime and constructPingCmd) and guesses the output language.
 * Parsing, error mapping and XML building all read and write the same instance fields, so one
 * instance should serve one collection at a time.
 */
package com.calvodex.eum.ping.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.EUMProcessExecutor;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.ArrayUtils;

/**
 * Both entry points, discover and startDatacollection, return the same map; discover only adds a
 * discovery marker to the XML.
 */
public class PingDataCollector implements DiscoveryInterface {

    /**
     * Used both as the java.util.logging logger name and as the EUMLog module key in printLog.
     */
    String module = "COMMONDC";

	// status variables
	private String osname = System.getProperty("os.name");
	/**
	 * When this system property is "true" on a non-Windows OS, executePingCmd runs the script
	 * path, and getReponseInXml adds the raw output whatever the OS.
	 */
	private String useJNI = System.getProperty("useJNI");

	private String ping_cmd = "ping -n 1";
	/**
	 * Appended as the trailing count argument only in the Solaris command.
	 */
	private String num_try = "1";
	/**
	 * Holds the raw ping text: the script path appends each line followed by "<BR>", while
	 * executeRuntime replaces it with the executor's own buffer.
	 */
	private StringBuilder stdout;
	private String cmd;
	// parameters info
	private String hostNameToPing;
	/**
	 * These defaults, and packet_loss "-", are what the XML reports for any figure the language
	 * parsers could not find.
	 */
	private String rtt_minimum = "0";
	private String rtt_maximum = "0";
	private String rtt_average = "0";
	private String rtt_max_deviation = "0";
	private String packet_send = "0";
	private String packet_received = "0";
	private String packet_loss = "-";
	private String resolvedip;
	private String locationId;
	private String pingid;
	private String errmsg = "";
	private boolean isDiscovery = false;
	private Logger logger = Logger.getLogger(module);

	/**
	 * 1 means the host answered, 0 means down; parsePingResult has the last word on it.
	 */
	private int availability = 0;
	private int pingTimeOut;
	private int packetcount;
	/**
	 * 0 means no error; any nonzero code set in setAvailabilityAndErrCode forces availability to 0
	 * and fills errmsg.
	 */
	private int errorCode = 0;
	private long collectionTime = 0;
	/**
	 * Milliseconds measured around the ping process; parseEnglish may overwrite it with the "time
	 * ...ms" figure from a non-Windows summary.
	 */
	private long response_time = 0;
	/**
	 * Seconds between packets, passed to Linux ping as -i and to the script as its third argument.
	 */
	private double packetsendinginterval;
	/**
	 * Reused across calls; getReponseInMap only ever puts the "xmlResponse" key.
	 */
	private HashMap<String, String> pingOutputMap = new HashMap<String, String>();

	/**
	 * Set from the host address in executeRuntime; useIPv6 below comes from config. Either one
	 * switches constructPingCmd to its IPv6 form.
	 */
	private boolean isIPV6 = false;
	/**
	 * lang stays ENGLISH unless getPingResultProps finds a marker word; POLISH has no case in
	 * langSpecificParsing, so no statistics are parsed for it.
	 */
	public enum Languages {
		FRENCH, SPANISH,POLISH,GERMAN,ENGLISH
	}
	Languages lang = Languages.ENGLISH;
	
	private boolean useIPv6 = false;
	private boolean isMOConfigNeeded = false;

	/**
	 * Sets isDiscovery before collecting, so the XML gets discovery="true"; the flag is never
	 * cleared on this instance.
	 */
	public HashMap discover(Hashtable config) {
		isDiscovery = true;
		return startDatacollection(config);
	}

	@Override
	public HashMap startDatacollection(Hashtable config) {
		// The "ct" config value, parsed as a long, becomes the collection time; if it is missing
		// or unparsable the current time is used.
		collectionTime = Util.parseLong(Util.getProperty(config, "ct", System.currentTimeMillis() + ""),
				System.currentTimeMillis());
		// A fresh buffer is needed even on the invalid-host path, because getReponseInXml reads
		// stdout when useJNI is set.
		stdout = new StringBuilder();
		// A null, empty or bad-host config skips the ping and still returns XML built from the
		// field defaults, with availability 0 and error_code 0.
		if (config == null || config.isEmpty() || !isValidHost(config)) {
			return getReponseInMap();
		} else {
			setConfDetails(config);
			parsePingResult();
			// Full-string regex matching is used, so errorCode 5313 matches "...|5313|..." but a
			// code such as 53130 would not. Example: a down result with 5305 while
			// isNetworkAvailable() is false becomes 2104. An error-free result whose
			// checkLocalService fails calls notifyNetworkUp. Codes 5114, 8001 and 8002 fall
			// outside the list.
			if (ObjectHolder.isSite24x7()) {
				//If Ping Fails with error codes and NetworkSanityChecker fails,
				//Then declare that there is no network from server.
				//Else if the error is not a network error and the local service check fails, notify NetworkSanityChecker that there is network from server.
				//Else ignore.
				if (availability == 0 && 
						String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") && 
							!NetworkSanityChecker.getInstance().isNetworkAvailable()) {
					// 2104 replaces the ping-specific error to show that the server side has no
					// network.
					errorCode = 2104;
				}else if(!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615") &&
						!NetworkSanityChecker.getInstance().checkLocalService(hostNameToPing)) {
					NetworkSanityChecker.getInstance().notifyNetworkUp();
				}
			}
		}
		return getReponseInMap();
	}

	/**
	 * The host comes from key "a"; the literal string "null" counts as missing, as does an empty
	 * string.
	 */
	private boolean isValidHost(Hashtable config) {
		return config.get("a") != null && !config.get("a").equals("") && !config.get("a").equals("null")
				&& config.get("a") instanceof String && isValidHostName((String) config.get("a"));
	}

	/**
	 * A leading '-' is rejected so the host can never be read as a ping option. Only letters,
	 * digits and the characters . - _ : % [ ] are allowed, so "fe80::1%eth0" passes while "a b" or
	 * "a;b" fails. Character.isLetterOrDigit also accepts non-ASCII letters.
	 */
	private boolean isValidHostName(String host) {
		if (host.startsWith("-")) {
			return false;
		}
		for (char c : host.toCharArray()) {
			if (!Character.isLetterOrDigit(c) && ".-_:%[]".indexOf(c) == -1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Defaults: mid "0", locid "0", pc 3 packets, t 10 seconds, pcinterval 0.2 seconds. A
	 * non-numeric pc, t or pcinterval throws NumberFormatException, which nothing catches on the
	 * way out of startDatacollection. Called before each ping, so pingTimeOut is restored from
	 * config even after the Windows branch of constructPingCmd scales it.
	 */
	private void setConfDetails(Hashtable config) {
		pingid = Util.getProperty(config, "mid", "0");
		locationId = Util.getProperty(config, "locid", "0");
		hostNameToPing = (String) config.get("a");
		packetcount = Integer.parseInt(Util.getProperty(config, "pc", "3"));
		pingTimeOut = Integer.parseInt(Util.getProperty(config, "t", "10"));
		packetsendinginterval = Double.parseDouble(Util.getProperty(config, "pcinterval", "0.2"));
		isMOConfigNeeded = Boolean.valueOf(Util.getProperty(config, "moConfig", String.valueOf(Boolean.FALSE)));
		// Only the timeout is clamped; a zero or negative packet count is passed through as given.
		if (pingTimeOut <= 0) { // pingTimeOut comes in seconds
			pingTimeOut = 10;
		}
		useIPv6 = Boolean.valueOf(Util.getProperty(config, "use_ipv6", String.valueOf(Boolean.FALSE)));
	}

	/**
	 * Builds cmd from the OS name, host and settings; executeRuntime calls it once per run, after
	 * isIPV6 is set. On Windows it multiplies pingTimeOut by 1000, and executeRuntime then uses
	 * that value as its wait bound.
	 */
	private void constructPingCmd() {
		printLog(pingid + " : inside constructPingCmd isIPV6=" + isIPV6);
		String intfName = null;
		// The interface name is looked up only for IPv6, and only the Linux ping6 command uses it.
		if(isIPV6 || useIPv6){
			intfName = Util.getNetworkInterfaceName();
		}
		if (osname.startsWith("SunOS") || osname.startsWith("Solaris")) {
			ping_cmd = "/usr/sbin/ping -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing + " " + num_try);
		} else if (osname.startsWith("Linux")) {
			if(isIPV6 || useIPv6){
				ping_cmd = "/usr/bin/ping6 -c " + packetcount + " -w " + pingTimeOut;
				if(intfName!=null){
					ping_cmd = ping_cmd + " -I " + intfName;
				}
			}else{
				// The "pingcommand" system property replaces the whole option string for Linux
				// IPv4; only the host is appended to it.
				if (System.getProperty("pingcommand") != null) {
					ping_cmd = System.getProperty("pingcommand");
				} else {
					// Example: pc 3, t 10 and interval 0.2 give "/bin/ping -c 3 -w 10 -i 0.2
					// host".
					ping_cmd = "/bin/ping -c " + packetcount + " -w " + pingTimeOut + " -i " + packetsendinginterval;
				}
			}
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else if (osname.startsWith("FreeBSD")) {
			// FreeBSD and Mac send one packet whatever packetcount says, so their counts come out
			// as 1.
			ping_cmd = "/sbin/ping -c 1 -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else if(osname.startsWith("Mac OS")) {
			ping_cmd = "/sbin/ping -c 1 -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else if (!osname.startsWith("Windows")) {
			ping_cmd = "ping -n 1 -w " + pingTimeOut;
			cmd = new String(ping_cmd + " " + hostNameToPing);
		} else {
			// Windows -w takes milliseconds, so a 10-second timeout becomes "-w 10000".
			if (osname.startsWith("Windows")) {
				pingTimeOut = pingTimeOut * 1000;
				ping_cmd = "ping -n " + packetcount + " -w " + pingTimeOut;
			}
			cmd = new String(ping_cmd + " " + hostNameToPing);
		}
		printLog(pingid + " : PING COMMAND IS : " + cmd);
	}

	/**
	 * Runs the ping, then derives the result. Language parsing sets counts and times,
	 * setAvailabilityAndErrCode classifies errors, and the success flag from getPingResultProps
	 * sets availability to 1 only if no error code was found. If executePingCmd failed, stdout is
	 * still the empty builder, which lands in the 5114 branch.
	 */
	private void parsePingResult() {
		Properties result = getPingResultProps();
		printLog(pingid + " : AFTER EXECUTING PING COMMAND IS " + result);
		String output = result.getProperty("output");
		if (result.isEmpty() || output == null || output.trim().length() == 0) {
			printLog(pingid + " : Output is Empty. Hence return. HostName=" + hostNameToPing + ", TimeOut=" + pingTimeOut);
			availability = 0;
			errorCode = 5114;
		} else {
			output = Util.trim(output);
			// A parse failure is only logged so that error classification below still runs on the
			// same output.
			try {
				langSpecificParsing(output);
			} catch (Exception ex) {
				printLog(pingid + " : Exception in reading the Ping Output");
				printLog(Util.getStackTrace(ex));
			}
			setAvailabilityAndErrCode(output);
			if (result.getProperty("result").equals("true") && errorCode == 0) {
				availability = 1;
			}
			// Partial loss overrides any error: packet_loss "33" gives availability 1 even if
			// errorCode stays nonzero. "0", "100" or an unparsable value leave availability as it
			// was.
			if (Util.parseInt(packet_loss, -1) > 0 && Util.parseInt(packet_loss, -1) < 100) {
				printLog(pingid + "The packet loss is " + packet_loss + " but it is not 100%. So we are making it up");
				availability = 1;
			}
		}
	}

	/**
	 * Returns true when output was captured into stdout. On the useJNI path the script runs once;
	 * if its output is null or empty it waits 10 seconds and retries once, then falls back to
	 * executeRuntime with a new start time. response_time spans only the last attempt. A
	 * non-numeric pingid makes Long.parseLong throw; the exception is logged, sb stays null and
	 * false is returned.
	 */
	private boolean executePingCmd() {
		Long starttime = System.currentTimeMillis();		
		if (useJNI != null && useJNI.equalsIgnoreCase("true") && !osname.toLowerCase().startsWith("windows")) {
			BufferedReader isReader = null;
			String sb = null;
			try {
				// The script lives under "eum.home" in isSite24x7 mode and under "webnms.rootdir"
				// otherwise, in a "site24x7scripts" folder.
				String scriptPath = new StringBuilder(
						ObjectHolder.isSite24x7() ? System.getProperty("eum.home") : System.getProperty("webnms.rootdir"))
								.append(File.separator).append("site24x7scripts")
								.append(File.separator).append("executePing.sh").toString();
				String[] parameters = { scriptPath, String.valueOf(packetcount), String.valueOf(pingTimeOut),
						String.valueOf(packetsendinginterval), hostNameToPing };
				if(useIPv6){
					// The optional flag goes last, after the host, as a fifth argument.
					parameters = (String[]) ArrayUtils.add(parameters, "use_ipv6");
				}
				CmdExecutor cmdExe = new CmdExecutor(parameters, true,
						Long.valueOf(Long.parseLong(Util.trim(pingid))));
				CMDProcess cmdProcess = cmdExe.executeTask();
				sb = cmdProcess.getFormattedOutput();
				if ((sb == null) || (sb != null && sb.equals(""))) {
					printLog(pingid + " : Received Sb failed - " + sb + " . Retry after 10secs");
					// Blocks the calling thread for the full 10 seconds before the retry.
					Thread.sleep(10 * 1000);				
					starttime = System.currentTimeMillis();
					cmdExe = new CmdExecutor(parameters, true,
							Long.valueOf(Long.parseLong(Util.trim(pingid))));
					cmdProcess = cmdExe.executeTask();
					sb = cmdProcess.getFormattedOutput();
					if ((sb == null) || (sb != null && sb.equals(""))) {
						printLog(pingid + " : Retry also failed. Going for Runtime process executor");
						starttime = System.currentTimeMillis();
						// A nonzero start time is passed on so executeRuntime keeps it instead of
						// restarting the clock.
						return executeRuntime(starttime);
					}
				}
				Long endtime = System.currentTimeMillis();
				response_time = (endtime - starttime);
				
			} catch (Exception e) {
				printLog(Util.getStackTrace(e));
			}
			if (sb != null) {
				isReader = new BufferedReader(new StringReader(sb));
			} else {
				return false;
			}				
				String strLine;
				try {
					// Lines are joined with "<BR>", which parseEnglish later strips from the sent
					// count.
					while ((strLine = isReader.readLine()) != null) {
						stdout.append(strLine);
						stdout.append("<BR>");
					}
					return true;
				} catch (IOException e) {
					printLog(Util.getStackTrace(e));
					return false;
				}
		} else {
			// 0 tells executeRuntime to start its own clock.
			return executeRuntime(0);
		}
	}

	/**
	 * Builds a single DC element whose attributes carry every result field; text values are
	 * trimmed and escaped. script_availability is the inverse of availability (1 gives 0, 0 gives
	 * 1). script_responsetime is the raw rtt_average text, with no trimming or escaping.
	 */
	private String getReponseInXml() {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
		sb.append("\n<DC ");
		sb.append(" mid=\"").append(String.valueOf(pingid)).append("\"");
		sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
		sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
		sb.append(" rtt_minimum=\"").append(Util.escapeXML(rtt_minimum.trim())).append("\"");
		sb.append(" rtt_maximum=\"").append(Util.escapeXML(rtt_maximum.trim())).append("\"");
		sb.append(" rtt_avearage=\"").append(Util.escapeXML(rtt_average.trim())).append("\"");
		sb.append(" rtt_max_dev=\"").append(Util.escapeXML(rtt_max_deviation.trim())).append("\"");
		sb.append(" pack_send=\"").append(Util.escapeXML(packet_send.trim())).append("\"");
		sb.append(" pack_received=\"").append(Util.escapeXML(packet_received.trim())).append("\"");
		sb.append(" pack_loss=\"").append(Util.escapeXML(packet_loss.trim())).append("\"");
		sb.append(" response_time=\"").append(String.valueOf(response_time)).append("\"");
		sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
		sb.append(" location_Id=\"").append(String.valueOf(locationId)).append("\"");
		sb.append(" resolved_ip=\"").append(Util.escapeXML(resolvedip)).append("\"");
		sb.append(" script_responsetime=\"").append(String.valueOf(rtt_average)).append("\"");
		sb.append(" script_availability=\"").append(String.valueOf(availability == 1 ? 0 : 1)).append("\"");
		sb.append(" script_message=\"").append(Util.escapeXML(errmsg)).append("\"");
		sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
		sb.append(" dcstatus=\"1\"");
		if (isDiscovery) {
			sb.append(" discovery=\"true\"");
		}
		// This checks only the property, so the raw output is included on Windows too, where the
		// runtime path filled stdout.
		if (useJNI != null && useJNI.equalsIgnoreCase("true")) {
			sb.append(" output=\"").append(Util.escapeXML(stdout.toString())).append("\"");
		}
		sb.append(">");
		if (isMOConfigNeeded) {
			Properties ips = Util.getIPvTypes(resolvedip);
			sb.append("\n<UPDATE-MO-CONFIG>");
			sb.append("\n<PARENT-MO");
			sb.append(" IPv4_ADDRESS=\"").append((ArrayList<String>)ips.get("ip4")).append("\"");
			sb.append(" IPv6_ADDRESS=\"").append((ArrayList<String>)ips.get("ip6")).append("\"");
			sb.append("/>");
			sb.append("\n<CHILD-MO");
			sb.append("/>\n</UPDATE-MO-CONFIG>");
		}
		sb.append("\n</DC>");
		return sb.toString();
	}

	/**
	 * Returns "output" (stdout) and "result" ("true" or "false"). Marker words choose the language
	 * and the success test. French: the lost count after "perdus" equals packetcount means
	 * failure. Spanish: the text between the first "(" and the first "%" being "100" means
	 * failure. Polish and German read fixed offsets after their marker, and set lang only on
	 * success. Windows English looks for "Reply from" with "bytes", else a "0" loss. Linux,
	 * FreeBSD and Mac need "64 bytes from". Any other OS stays false. Parse exceptions here are
	 * not caught.
	 */
	private Properties getPingResultProps() {
		Properties prop = new Properties();
		boolean result = false;
		if (executePingCmd()) {
			String reply = stdout.toString();
			if (reply.indexOf("perdus") != -1) {
				lang = Languages.FRENCH;
				// "perdus" + 9 up to the first "(" is taken as the lost-packet count; for example,
				// 3 lost out of packetcount 3 gives false.
				if (Integer.parseInt(reply.substring(reply.indexOf("perdus") + 9, reply.indexOf("(")).trim()) == packetcount) {
					result = false;
				} else {
					result = true;
				}
			} else if (reply.indexOf("perdidos") != -1) {
				lang=Languages.SPANISH;
				if (reply.substring(reply.indexOf("(") + 1, reply.indexOf("%")).trim().equals("100")) {
					// If 100 packet loss was there, then availability variable is
					// made to 0;
					result = false;
				} else {
					result = true;
				}
			} else if (reply.indexOf("Utracone") != -1) {
				if (reply.substring(reply.indexOf("Utracone") + 11, reply.indexOf("(")).trim().equals("100")) {
					// If 100 packet loss was there, then availability variable is
					// made to 0;
					result = false;
				} else {
					result = true;
					lang=Languages.POLISH;
				}
			} else if (reply.indexOf("Verloren") != -1) {
				if (reply.substring(reply.indexOf("Verloren") + 10, reply.indexOf("(")).trim().equals("100")) {
					// If 100 packet loss was there, then availability variable is
					// made to 0;
					result = false;
				} else {
					result = true;
					lang=Languages.GERMAN;
				}
			} else if (osname.startsWith("Windows")) {
				if ((reply.indexOf("Reply from") != -1) && (reply.indexOf("bytes") != -1)) {
					result = true;
				} else {
					int startIndex = 0;
					int endIndex = -1;
					// Falls back to the text between the first "(" and the last "%"; only "0" (no
					// loss) counts as success.
					if (((startIndex = (reply.indexOf("(") + 1)) != -1) && ((endIndex = (reply.lastIndexOf("%"))) != -1)
							&& (reply.substring(startIndex, endIndex).trim().equals("0"))) {
						result = true;
					}
				}
			} else if (osname.startsWith("Linux") || osname.startsWith("FreeBSD") || osname.startsWith("Mac OS")) {
				// Success needs this exact reply text, so replies of another size or wording count
				// as failure here.
				if (reply.indexOf("64 bytes from") != -1) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		prop.put("output", stdout.toString());
		prop.put("result", String.valueOf(result));
		return prop;
	}

	/**
	 * Rebuilds the XML on each call and stores it in the shared map, replacing the previous
	 * response.
	 */
	private HashMap<String, String> getReponseInMap() {
		pingOutputMap.put("xmlResponse", getReponseInXml());
		return pingOutputMap;
	}

	/**
	 * Starts the ping command in an EUMProcessExecutor thread and polls its finished flag every
	 * 100 ms. The limit is pingTimeOut + 100 ticks: a 10-second Linux timeout gives 110 ticks,
	 * about 11 seconds. On timeout it stops the command, interrupts the thread if it is still
	 * alive, drops the reference and returns false, leaving stdout empty.
	 */
	private boolean executeRuntime(long starttime) {
		isIPV6 = Util.isIPV6Address(hostNameToPing);
		constructPingCmd();

		EUMProcessExecutor prsExecutor = new EUMProcessExecutor(cmd);
		// A start time of 0 means the clock starts here; the script fallback passes its own.
		starttime = (new Long(starttime).longValue() == 0) ? System.currentTimeMillis() : starttime;
		prsExecutor.start();
		int tempCount = 1;
		long tempTimout = pingTimeOut + 100;
		// prsExecutor is set to null once the wait exceeds the timeout
		while (prsExecutor != null && !prsExecutor.finished && tempCount < tempTimout) {
			try {
				Thread.sleep(100);
				tempCount++;
			} catch (Exception e) {
				printLog(Util.getStackTrace(e));
			} finally {
				// This runs in finally, so the timeout still fires when sleep is interrupted and
				// throws.
				if (tempCount >= tempTimout) {
					printLog(pingid+" : Waiting period exceeds the given timeout. Hence abruptly stops the datacollection and returns.");
					try {
						prsExecutor.stopCommand();
						if (prsExecutor.isAlive()) {
							prsExecutor.interrupt();
						}
						if (prsExecutor.isAlive()) {
							prsExecutor.interrupt();
						}
					} catch (Exception e) {
						printLog(Util.getStackTrace(e));
					} finally {
						prsExecutor = null;
					}
				}
			}
		}
		if (prsExecutor == null) {
			return false;
		} else {
			response_time = System.currentTimeMillis()- starttime;
			// stdout now points at the executor's buffer instead of a copy, and later steps read
			// it as the ping output.
			stdout = prsExecutor.stdout;
			// Debian's ping tells of a failed name lookup only on stderr
			if (stdout.length() == 0 && isLookupFailure(prsExecutor.stderr.toString())) {
				stdout = prsExecutor.stderr;
			}
		}
		return true;
	}

	/**
	 * The first matching test wins, and the order matters. Lookup failures and Windows "could not
	 * find host" give 5401. Unreachable host in English, Spanish, French or German gives 5305. Net
	 * unreachable gives 5311, timeout 5313, filtering 8001, and 100% loss with no earlier code
	 * 5320. "expired in transit" gives 8002 only if none of the earlier tests matched. Example:
	 * "Request timed out." gives 5313, availability 0 and errmsg from Util.getApmErrKey(5313).
	 */
	private void setAvailabilityAndErrCode(String output) {
		String outputToCheck = output.toLowerCase();
		if (isLookupFailure(output)) {
			errorCode = 5401;
		} else if (output.contains("Ping request could not find host")) {
			errorCode = 5401;
		} else if (outputToCheck.contains("destination host unreachable") || outputToCheck.contains("host de destino inaccesible") || outputToCheck.contains("impossible de joindre") || outputToCheck.contains("zielhost nicht erreichbar")) {
			errorCode = 5305;
		} else if (outputToCheck.contains("destination net unreachable")) {
			errorCode = 5311;
		} else if (outputToCheck.contains("request timed out")) {
			errorCode = 5313;
		} else if (outputToCheck.contains("packet filtered")) {
			errorCode = 8001;
		} else if (Util.parseInt(packet_loss, -1) == 100 && errorCode == 0) {
			errorCode = 5320;
		} else if (outputToCheck.contains("expired in transit")) {
			errorCode = 8002;
		}
		if (errorCode != 0) {
			availability = 0;
			errmsg = Util.getApmErrKey(errorCode);
		}
	}

	// older ping said "unknown host" for each of the resolver's failures that Debian's ping names
	private boolean isLookupFailure(String output) {
		// Lowercased first, so the match ignores case; the same check runs on stderr in
		// executeRuntime and on the output here.
		String outputToCheck = output.toLowerCase();
		return outputToCheck.contains("unknown host") || outputToCheck.contains("name or service not known")
				|| outputToCheck.contains("temporary failure in name resolution")
				|| outputToCheck.contains("no address associated with hostname")
				|| outputToCheck.contains("address family for hostname not supported");
	}

	private void langSpecificParsing(String output) {
		// ENGLISH has no break but falls into default, which only breaks. POLISH reaches default
		// and leaves every field at its default.
		switch (lang) {
		case SPANISH:
			parseSpanish(output);
			break;
		case FRENCH:
			parseFrench(output);
			break;
		case GERMAN:
			parseGerman(output);
			break;
		case ENGLISH:
			parseEnglish(output);
		default:
			break;
		}
	}
	
	/**
	 * Two layouts are handled once "Statistiques" is present. With the sent marker, sent and
	 * received are two-character slices at fixed offsets. Without it, loss is the text between
	 * "perte" + 5 and the first "%". The sent count is taken from packetcount, and received is
	 * packetcount minus the count between "perdus" + 8 and the first "(". Example: packetcount 3
	 * with 1 lost gives received "2". The average is the text between the first "=" and the first
	 * "ms" after "Moyenne".
	 */
	private void parseFrench(String output) {
		printLog(pingid+" Parsing for FRENCH");
		try
	    {
        if ((output.indexOf("Statistiques") != -1)) {
          if ((output.indexOf("envoy\\u00E7s") != -1)) {
        	  printLog(pingid+"Able to find envoy");
            this.packet_send = output.substring(output.indexOf("envoy\\u00E7s") + 9, 
              output.indexOf("envoy\\u00E7s") + 11);
            if ((output.indexOf("re\\u00E7us") != -1)) {
            	printLog(pingid+"Able to find re\\u00E7us");
              this.packet_received = output.substring(output.indexOf("re\\u00E7us") + 7, 
                output.indexOf("re\\u00E7us") + 9);
              if ((output.indexOf("perdus") != -1))
              {
            	  printLog(pingid+"Able to find perdus");
                this.packet_loss = output.substring(output.indexOf("perte") + 8, 
                  output.indexOf("("));
                if ((output.indexOf("Moyenne") != -1)) {
                  this.rtt_average = output.substring(output.indexOf("Moyenne"));
                  if ((this.rtt_average.indexOf("=") != -1) && 
                    (this.rtt_average.indexOf("ms") != -1)) {
                    this.rtt_average = 
                      this.rtt_average.substring(this.rtt_average.indexOf("=") + 1, 
                      this.rtt_average.indexOf("ms"));
                  } else {
                    printLog(pingid + " : unable to find the words '=' 'ms' in the ping output:" + output);
                  }
                } else {
                  printLog(pingid + " : unable to find the word 'Moyenne' in the ping output:" + output);
                }
              }
              else
              {
                printLog(pingid + " : Unable to find the word 'perdus' in the ping output:" + output); }
            } else {
              printLog(pingid + " : unable to find the word 're\\u00E7us' in the ping output:" + output); }
          } else {
            printLog(pingid + " : unable to find the word 'envoy\\u00E7s(Sent)' in the ping output:" + output);
            if ((output.indexOf("perdus") != -1))
            {
          	  printLog(pingid+"Able to find perdus");
              this.packet_loss = output.substring(output.indexOf("perte") + 5, 
                output.indexOf("%"));
              this.packet_loss = this.packet_loss.trim();
              String packLossCount = output.substring(output.indexOf("perdus") + 8, 
                output.indexOf("("));
              this.packet_send = ""+this.packetcount;
              this.packet_received = ""+(this.packetcount - Integer.parseInt(packLossCount.trim()));
              if ((output.indexOf("Moyenne") != -1)) {
                this.rtt_average = output.substring(output.indexOf("Moyenne"));
                if ((this.rtt_average.indexOf("=") != -1) && 
                  (this.rtt_average.indexOf("ms") != -1)) {
                  this.rtt_average = 
                    this.rtt_average.substring(this.rtt_average.indexOf("=") + 1, 
                    this.rtt_average.indexOf("ms"));
                } else {
                  printLog(pingid + " : unable to find the words '=' 'ms' in the ping output:" + output);
                }
              } else {
                printLog(pingid + " : unable to find the word 'Moyenne' in the ping output:" + output);
              }
            }
            else
            {
              printLog(pingid + " : unable to find the word 'perdus' in the ping output:" + output); }
          }
        } else {
          printLog(pingid + " : unable to find the word 'Statistiques' in the ping output"); }
      } catch (Exception e) { 
        printLog(Util.getStackTrace(e));
      }
	}

	/**
	 * Works on the text from "Statistik " with its trailing space; if only "Statistik" appears,
	 * substring(-1) throws and is logged below. Counts are two characters at fixed offsets, so
	 * "Gesendet = 4" yields " 4", which the XML trims. Loss is the text between the first "(" and
	 * the last "%". A missing Minimum, Maximum or Mittelwert sets availability 0, but
	 * parsePingResult can still set it back to 1.
	 */
	private void parseGerman(String output) {
		printLog(pingid + " Parsing for GERMAN");
		try {
			if (output.indexOf("Statistik") != -1) {
				String stats = output.substring(output.indexOf("Statistik "));
				if (stats.indexOf("Gesendet") != -1) {
					packet_send = stats.substring(stats.indexOf("Gesendet") + 10, stats.indexOf("Gesendet") + 12);
					if (stats.indexOf("Empfangen") != -1) {
						packet_received = stats.substring(stats.indexOf("Empfangen") + 11, stats.indexOf("Empfangen") + 13);
						if (stats.indexOf("Verloren") != -1) {
							int startIndex = stats.indexOf("(");
							int endIndex = stats.lastIndexOf("%");
							if ((startIndex != -1) && (endIndex != -1)) {
								startIndex += 1;
								packet_loss = stats.substring(startIndex, endIndex).trim();
							}
							if (stats.indexOf("Minimum") != -1) {
								rtt_minimum = stats.substring(stats.indexOf("Minimum"));
								if ((rtt_minimum.indexOf("=") != -1) && (rtt_minimum.indexOf("ms") != -1)) {
									rtt_minimum = rtt_minimum.substring(rtt_minimum.indexOf("=") + 1,
											rtt_minimum.indexOf("ms"));
								} else {
									printLog(pingid + " : unable to find the words '=' 'ms' in the ping output:" + stats);
								}
							} else {
								availability = 0;
								printLog(pingid + " : unable to find the word 'Minimum' in the ping output:" + stats);
							}
							if (stats.indexOf("Maximum") != -1) {
								rtt_maximum = stats.substring(stats.indexOf("Maximum"));
								if ((rtt_maximum.indexOf("=") != -1) && (rtt_maximum.indexOf("ms") != -1)) {
									rtt_maximum = rtt_maximum.substring(rtt_maximum.indexOf("=") + 1,
											rtt_maximum.indexOf("ms"));
								} else {
								printLog(pingid + " : unable to find the words '=' 'ms' in the ping output:" + stats);
								}
							} else {
								availability = 0;
								printLog(pingid + " : unable to find the word 'Maximum' in the ping output:" + stats);
							}
							if (stats.indexOf("Mittelwert") != -1) {
								rtt_average = stats.substring(stats.indexOf("Mittelwert"));
								if ((rtt_average.indexOf("=") != -1) && (rtt_average.indexOf("ms") != -1)) {
									rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1,
											rtt_average.indexOf("ms"));
								} else {
								printLog(pingid + " : unable to find the words '=' 'ms' in the ping output:" + stats);
								}
							} else {
								availability = 0;
								printLog(pingid + " : unable to find the word 'Mittelwert' in the ping output:" + stats);
							}
						} else {
							printLog(pingid + " : Unable to find the word 'Lost' in the ping output:" + stats);
						}
					} else {
						printLog(pingid + " : unable to find the word 'Received' in the ping output:" + stats);
					}
				} else {
					printLog(pingid + " : unable to find the word 'Sent' in the ping output:" + stats);
				}
			} else {
				printLog(pingid + " : unable to find the word 'Packets' in the ping output");
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * Starts from "Paquetes: ". "enviados = 4" gives " 4" at offsets +10 to +12, and "recibidos"
	 * works the same way at +11. packet_loss is whatever lies between "perdidos" + 10 and the
	 * first "(". The average is taken between "=" and "ms" after "Media", and a missing average
	 * sets availability 0.
	 */
	private void parseSpanish(String output) {
		printLog(pingid + " Parsing for SPANISH");
		try {
			if (output.indexOf("Paquetes:") != -1) {
				String stats = output.substring(output.indexOf("Paquetes: "));
				if (stats.indexOf("enviados") != -1) {
					packet_send = stats.substring(stats.indexOf("enviados") + 10, stats.indexOf("enviados") + 12);
					if (stats.indexOf("recibidos") != -1) {
						packet_received = stats.substring(stats.indexOf("recibidos") + 11, stats.indexOf("recibidos") + 13);
						if (stats.indexOf("perdidos") != -1) {
							packet_loss = stats.substring(stats.indexOf("perdidos") + 10, stats.indexOf("("));
							if (stats.indexOf("Media") != -1) {
								rtt_average = stats.substring(stats.indexOf("Media"));
								if ((rtt_average.indexOf("=") != -1) && (rtt_average.indexOf("ms") != -1)) {
									rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1,
											rtt_average.indexOf("ms"));
								} else {
									availability = 0;
								printLog(pingid + " : unable to find the words '=' 'ms' in the ping output:" + stats);
								}
							} else {
								availability = 0;
								printLog(pingid + " : unable to find the word 'Average' in the ping output:" + stats);
							}
						} else {
							printLog(pingid + " : Unable to find the word 'Lost' in the ping output:" + stats);
						}
					} else {
						printLog(pingid + " : unable to find the word 'Received' in the ping output:" + stats);
					}
				} else {
					printLog(pingid + " : unable to find the word 'Sent' in the ping output:" + stats);
				}
			} else {
				printLog(pingid + " : unable to find the word 'Packets' in the ping output");
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * Windows: the resolved IP lies between the first "[" and "]" of a "Pinging " line. "Sent = 4"
	 * gives " 4", and loss is the text between the first "(" and the last "%". Other systems read
	 * the "statistics" block, or fall back to a comma-separated "packets transmitted" line. Any
	 * exception is logged and keeps the fields set so far.
	 */
	private void parseEnglish(String output) {
		try {
			if (osname.toLowerCase().startsWith("windows")) {
				if ((output.startsWith("Pinging ")) && (output.contains("[")) && (output.contains("]"))) {
					resolvedip = output
							.substring(output.indexOf("[", 0) + 1, output.indexOf("]", 0));
				}
				if (output.indexOf("statistics") != -1) {
					String stats = output.substring(output.indexOf("statistics"));
					if (stats.indexOf("Sent") != -1) {
						packet_send = stats.substring(stats.indexOf("Sent") + 6, stats.indexOf("Sent") + 8);
						if (stats.indexOf("Received") != -1) {
							packet_received = stats.substring(stats.indexOf("Received") + 10,
									stats.indexOf("Received") + 12);
							if (stats.indexOf("Lost") != -1) {
								int startIndex = stats.indexOf("(");
								int endIndex = stats.lastIndexOf("%");
								if ((startIndex != -1) && (endIndex != -1)) {
									startIndex += 1;
									packet_loss = stats.substring(startIndex, endIndex).trim();
								}
								if (stats.indexOf("Average") != -1) {
									rtt_average = stats.substring(stats.indexOf("Average"));
									if ((rtt_average.indexOf("=") == -1) || (rtt_average.indexOf("ms") == -1)) {
										printLog(pingid + " : unable to find the words '=' 'ms' in the ping output:"
												+ stats);

									} else {
										rtt_average = rtt_average.substring(rtt_average.indexOf("=") + 1,
												rtt_average.indexOf("ms"));
									}
								} else {
									printLog(pingid + " : unable to find the word 'Average' in the ping output:"
											+ stats);
								}
							} else {
								printLog(pingid + " : Unable to find the word 'Lost' in the ping output:" + stats);
							}
						} else {
							printLog(pingid + " : unable to find the word 'Received' in the ping output:" + stats);
						}
					} else {
						printLog(pingid + " : unable to find the word 'Sent' in the ping output:" + stats);
					}
				} else {
					printLog(pingid + " : Error in reading the output:" + output);
				}
			} else {
				if (output.indexOf("statistics") != -1) {
					String stats = output.substring(output.indexOf("statistics"));
					if (stats.indexOf("packets") != -1) {
						try {
							if (output.startsWith("PING ")) {
								// The resolved IP is the text between the first "(" and ")" of the
								// "PING " header line.
								resolvedip = output.substring(output.indexOf("(", 0) + 1,
										output.indexOf(")", 0));
							}
						} catch (Exception e) {
							printLog(Util.getStackTrace(e));
						}
						// The sent count is the text between the "---" that ends the statistics
						// header and "packets", less the "<BR>" of the script path.
						packet_send = stats.substring(stats.indexOf("---") + 3, stats.indexOf("packets")).replace("<BR>", "");// packetSend
						if (stats.indexOf("received") != -1) {
							// Takes the three characters before "received"; if they are not a
							// number, the form "N packets received" is tried instead.
							packet_received = stats.substring(stats.indexOf("received") - 3, stats.indexOf("received"));

							try {
								packet_received = String.valueOf(Integer.parseInt(packet_received.trim()));
							} catch (NumberFormatException nfe) {
								packet_received = stats.substring(stats.indexOf("packets received") - 3,
										stats.indexOf("packets received"));
							}
							if (stats.indexOf("%") != -1) {
								// "3 received, 0% packet loss" gives " 0": the slice starts 9
								// characters after "received", skipping ", ".
								packet_loss = stats.substring(stats.indexOf("received") + 9, stats.indexOf("%"));
								if ((stats.indexOf("mdev") != -1) || (stats.startsWith("rtt"))) {
									// Splits "min/avg/max/mdev = 0.1/0.2/0.3/0.05 ms": val
									// "0.1/0.2/0.3/0.05" yields min 0.1, avg 0.2, max 0.3. The
									// last slash-free piece "0.05" is kept whole, because
									// indexOf("/") returns -1 and substring(0) returns the whole
									// string.
									String val = stats.substring(stats.indexOf("=") + 1,
											stats.indexOf("ms", stats.indexOf("=")));
									val = val.trim();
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
								} else {
									printLog(pingid + " : Exception in reading 'mdev' in the line:" + stats);
								}
							} else {
								printLog(pingid + " : Exception in reading '%' in the line:" + stats);
							}
							// When the block ends in "ms", response_time becomes the number
							// between the first "time" and the first "ms", such as 2003 from "time
							// 2003ms"; a non-number throws and is logged below.
							if ((stats.startsWith("time")) || (stats.endsWith("ms"))) {
								response_time = Long.parseLong(
										stats.substring(stats.indexOf("time") + 4, stats.indexOf("ms")).trim());
							}
						} else {
							printLog(pingid + " : Exception in reading 'received' in the line:" + stats);
						}
					} else {
						printLog(pingid + " : Exception in reading 'packets' in the line:" + stats);
					}

				} else if (output.contains("packets transmitted")) {
					// For example, "3 packets transmitted, 3 received, 0% packet loss, time
					// 2003ms" gives sent "3 ", received "3 ", loss "0" and response_time 2003; an
					// unparsable time becomes 0.
					StringTokenizer tkn = new StringTokenizer(output, ",");
					while (tkn.hasMoreElements()) {
						String terms_val = tkn.nextToken();
						terms_val = terms_val.trim();
						if (terms_val.contains("packets transmitted")) {
							packet_send = terms_val.substring(0, terms_val.indexOf("packets transmitted"));
						} else if (terms_val.contains("received")) {
							packet_received = terms_val.substring(0, terms_val.indexOf("received"));
						} else if (terms_val.contains("% packet loss")) {
							packet_loss = terms_val.substring(0, terms_val.indexOf("% packet loss"));
						} else if ((terms_val.startsWith("time")) || (terms_val.endsWith("ms"))) {
							String responsetime = terms_val.substring(terms_val.indexOf("time") + 4,
									terms_val.indexOf("ms"));
							response_time = Util.parseLong(responsetime, 0);
						}
					}
				} else {
					printLog(pingid + " : Exception in reading the output:" + output);
				}
			}
		} catch (Exception e) {
			printLog(Util.getStackTrace(e));
		}
	}

	/**
	 * In isSite24x7 mode messages go to java.util.logging at INFO under the module logger;
	 * otherwise they go to EUMLog.
	 */
	private void printLog(String message) {
		if(ObjectHolder.isSite24x7()) {
			logger.log(Level.INFO, message);
		} else {
		    EUMLog.log(module, message);
		}
	}
}
