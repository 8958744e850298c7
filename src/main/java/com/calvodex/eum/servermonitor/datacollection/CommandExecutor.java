package com.calvodex.eum.servermonitor.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.PerformDataCollectionIfc;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;

/**
 * <code>CommandExecutor</code> gets the output of command
 * executed on the respective operating system.
 */
public class CommandExecutor {
	
	/**
	 * Runs the command through bash, so pipes and other shell syntax in cmd work, and waits for
	 * the process after its whole output has been read.
	 */
	public static List<String> executeCommand(String cmd) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c", cmd);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		InputStream in = process.getInputStream();
		byte bytes[] = new byte[1024];
		int len;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Reads until end of stream before calling waitFor, so the process never blocks on a full
		// output pipe while this thread waits for it to exit.
		while ((len = in.read(bytes)) > 0) {
			baos.write(bytes, 0, len);
		}
		process.waitFor();
		// Only one leading CRLF is removed; later blank lines are dropped by the tokenizer in
		// convertToVector.
		String cmdOutput = removeNewLine(baos.toString());
		return convertToVector(cmdOutput);
	}

	/**
	 * Executes command on remote machine and gets the command output,
	 * then parses the command output for each category.
	 * 
	 * @param serverxml
	 *            of type org.w3c.dom.Document
	 * @param config
	 *            of type java.util.Properties
	 * @param catIdVsCmd
	 *            the Properties which contains category id as Key and hrsmi as value
	 */
	public static void remoteExecute(
			Document serverxml,
			Properties config,
			Properties catIdVsCmd) {
		// Outputs are keyed by command text, so categories that share a command all read the same
		// output list.
		Hashtable cmdOutput = remoteExecute(config, catIdVsCmd);
		// A missing "mid" gives monitor id 0; a non-numeric value throws NumberFormatException.
		long monid = Long.parseLong(Util.getProperty(config, "mid", "0"));
		Enumeration en = catIdVsCmd.keys();
		while (en.hasMoreElements()) {
			String catId = (String) en.nextElement();
			String cmd = catIdVsCmd.getProperty(catId);
			List<String> output = (List) cmdOutput.get(cmd);
			ServerMetric smetric = new ServerMetric(catId, "Linux", serverxml,monid);
			smetric.setCommandOutput(output);
			smetric.parseOutput();
		}
	}
	/**
	 * Executes command on remote machine and gets the command output
	 * @param config
	 * @param catIdVsCmd
	 * @return cmdOutput the Hashtable which contains hrsmi as key and command output as value
	 */
	public static Hashtable remoteExecute(
			Properties config,
			Properties catIdVsCmd) {
		// Each distinct command gets one empty Vector, so duplicate commands across categories are
		// run once.
		Hashtable cmdVsOutputVector = new Hashtable();
		if (catIdVsCmd != null) {
			Enumeration en = catIdVsCmd.keys();
			while (en.hasMoreElements()) {
				String catId = (String) en.nextElement();
				cmdVsOutputVector.put(catIdVsCmd.getProperty(catId), new Vector());
			}
		}
		PerformDataCollectionIfc pdc = HostResourceCommandSet.getInstance().getProtocolClass("Linux");
		Hashtable cmdOutput = pdc.doAndGetResult(config, cmdVsOutputVector);
		return cmdOutput;
	}

	/**
	 * This method removes a leading '\r\n' from the string.
	 * 
	 * @param str
	 *            of type java.lang.String
	 * @return String
	 */
	public static String removeNewLine(String str) {
		if (str.startsWith("\r\n")) {
			str = str.substring(2);
		}
		return str;
	}

	/**
	 * Splits the output into lines, dropping a trailing '\r' from each line.
	 * 
	 * @param str
	 *            of type java.lang.String
	 * @return List
	 */
	public static List<String> convertToVector(String str) {
		// StringTokenizer skips empty tokens, so blank lines never appear and each token has at
		// least one character for the charAt check.
		StringTokenizer st = new StringTokenizer(str, "\n");
		List<String> outputVector = new ArrayList();
		while (st.hasMoreTokens()) {
			String lineFromOutput = st.nextToken();
			// Removes the CR from CRLF endings, e.g. "up 3 days\r" becomes "up 3 days".
			if (lineFromOutput.charAt(lineFromOutput.length() - 1) == '\r') {
				lineFromOutput = lineFromOutput.substring(0, lineFromOutput.length() - 1);
			}
			// A blank line of CRLF output is a lone "\r" token; it is dropped like the empty ones.
			if (lineFromOutput.length() > 0) {
				outputVector.add(lineFromOutput);
			}
		}
		return outputVector;
	}

	public static void main(String[] args) {
		String command = "/bin/ps -eo fname,pid,pcpu,pmem,thcount,command";
	}
}
