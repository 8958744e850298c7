/*
 * Collects Linux host metrics into an XML document with a root DC element and an ASSET child.
 * startDatacollection takes the Linux category-to-command table from HostResourceCommandSet, adds
 * a Process command and builds the document. It copies the configuration into connection
 * Properties whose password field depends on MODE. remoteExecute sends all commands to the Linux
 * protocol class in one doAndGetResult call and hands each category's output to a ServerMetric
 * bound to the same document; an ErrorMsg or any thrown error sets availability to 0 with a
 * reason. executeCommands runs commands through CommandExecutor instead, and main drives a sample
 * collection.
 */
package com.calvodex.eum.servermonitor.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.dcframework.dcinterfaces.PerformDataCollectionIfc;
import com.calvodex.eum.agent.util.DataConversionUtil;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class LinuxDatacollector implements DataCollectorInterface
{

    private HostResourceCommandSet hostCmd=null;
    /**
     * Computed by a field initializer for each instance, before the constructor body runs.
     */
    private String ipaddress = getLocalIpAddr();
    /**
     * Set from mid in startDatacollection and read by remoteExecute and executeCommands; it is 0
     * until then.
     */
    private long monitorId;

    public LinuxDatacollector()
    {
        hostCmd = HostResourceCommandSet.getInstance();
    }

    @Override
    public HashMap startDatacollection(Hashtable config)
    {
        hostCmd = HostResourceCommandSet.getInstance();
        HashMap dcresponse = new HashMap();
        // This is the singleton's stored table, so the Process entry added next stays in it for
        // all later callers. If no Linux block was loaded the table is null, and the next line
        // throws NullPointerException.
        Properties categoryVsCmd = hostCmd.getCategoryIdVsCmdForOs("Linux");
        // Replaces any Process command from the file on every call; the reverse command map in
        // HostResourceCommandSet gets no matching entry.
        categoryVsCmd.setProperty("Process", "/bin/ps -eo pid,fname,pcpu,pmem,thcount,command | grep memcache");
        Document serverxml = null;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = null;
        try
        {
            docBuilder = docFactory.newDocumentBuilder();
            serverxml = docBuilder.newDocument();
            Element root = serverxml.createElement("DC");
            // A non-numeric mid throws NumberFormatException, which the catch below does not
            // handle, so the exception leaves this method.
            monitorId = Long.parseLong(Util.getProperty(config, "mid", "0"));
            String locationId = Util.getProperty(config, "locid", "0");
            root.setAttribute("mid", String.valueOf(monitorId));
            root.setAttribute("locid", locationId);
            // ctime is the collection start in epoch milliseconds. availability and reason start
            // as up, and remoteExecute overwrites them on failure.
            root.setAttribute("ctime", String.valueOf(System.currentTimeMillis()));
            root.setAttribute("availability", "1");
            root.setAttribute("reason", "Server up");
            serverxml.appendChild(root);

            Element asset = serverxml.createElement("ASSET");
            asset.setAttribute("ID", "asset");
            // mid, ctime and hostname on ASSET are left empty; only ipaddress is filled in.
            asset.setAttribute("mid", "");
            asset.setAttribute("ctime", "");
            asset.setAttribute("hostname", "");
            asset.setAttribute("ipaddress", ipaddress);
            serverxml.getDocumentElement().appendChild(asset);
        }
        catch (ParserConfigurationException e)
        {
            // On this failure serverxml stays null; remoteExecute's handler checks for null before
            // writing to it.
            e.printStackTrace();
        }
        Properties cloneconfig = new Properties();
        // Working on a copy leaves the caller's table unchanged by the overrides below.
        cloneconfig.putAll(config);
        // MODE is required. A missing value becomes the text "null" through String.valueOf, and
        // parseInt then throws.
        int monmode = Integer.parseInt(String.valueOf(config.get("MODE")));
        if (monmode != 2)
        {
            // String.valueOf turns an absent password into the literal text "null".
            String pwd = String.valueOf(config.get("password"));
            cloneconfig.setProperty("password", pwd);
        }
        else
        {
            // In mode 2 the SSH private key is sent in the password field together with the
            // key-based flag; it comes from "sshkey", or from "password" where HostDiscovery and
            // main store it.
            cloneconfig.setProperty("sshPKAuthChecked", "keyBasedAuth");
            cloneconfig.setProperty("password", cloneconfig.getProperty("sshkey", cloneconfig.getProperty("password")));
        }

        // Rewritten from the parsed int, so a MODE of "02" is passed on as "2".
        cloneconfig.setProperty("MODE", String.valueOf(monmode));
        // The prompts and the session limit are fixed here and replace any values in config;
        // "prompt" itself is passed through from config unchanged.
        cloneconfig.setProperty("loginPrompt", ": ");
        cloneconfig.setProperty("passwordPrompt", ": ");
        cloneconfig.setProperty("maxSessions", "1");

        // remoteExecute writes its results and any failure into serverxml, so serialization must
        // come after it.
        remoteExecute(serverxml, cloneconfig, categoryVsCmd);
        String linuxxmldata = DataConversionUtil.xmlToString(serverxml);
        dcresponse.put("xmlResponse", linuxxmldata);
        // The same document is also passed to xmlToFile with the relative name servermetric.xml.
        DataConversionUtil.xmlToFile(serverxml, "servermetric.xml");
        return dcresponse;
    }

    public void remoteExecute(Document serverxml, Properties config, Properties catIdVsCmd)
    {
        try
        {
            // Request table for the protocol: each command maps to an empty Vector. Two categories
            // with the same command share one entry.
            Hashtable cmdVsOutputVector = new Hashtable();
            if (catIdVsCmd != null)
            {
                Enumeration en = catIdVsCmd.keys();
                while (en.hasMoreElements())
                {
                    String catId = (String) en.nextElement();
                    cmdVsOutputVector.put(catIdVsCmd.getProperty(catId), new Vector());
                }
            }
            PerformDataCollectionIfc pdc = hostCmd.getProtocolClass("Linux");
            // A null protocol class makes this throw, which the Throwable handler below records
            // as unavailability, leaving the document without metrics.
            Hashtable cmdOutput = pdc.doAndGetResult(config, cmdVsOutputVector);
            // A failed login or command comes back as "ErrorMsg" and is recorded as
            // unavailability.
            if (cmdOutput.get("ErrorMsg") != null)
            {
                serverxml.getDocumentElement().setAttribute("availability", "0");
                serverxml.getDocumentElement().setAttribute("reason", (String) cmdOutput.get("ErrorMsg"));
            }
            Enumeration en = catIdVsCmd.keys();
            while (en.hasMoreElements())
            {
                String catId = (String) en.nextElement();
                String cmd = catIdVsCmd.getProperty(catId);
                // Output is looked up by command text, so categories sharing a command parse the
                // same lines. A command missing from the result gives null output.
                List<String> output = (List) cmdOutput.get(cmd);
                // Each ServerMetric gets the shared document and the monitorId set by
                // startDatacollection. Parsing still runs for every category after an ErrorMsg.
                ServerMetric smetric = new ServerMetric(catId, "Linux", serverxml, monitorId);
                smetric.setCommandOutput(output);
                smetric.parseOutput();
            }

        }
        catch (Throwable th)
        {
            th.printStackTrace();
            if (serverxml != null && serverxml.getDocumentElement() != null)
            {
                serverxml.getDocumentElement().setAttribute("availability", "0");
                // Throwable.toString gives the class name and message, for example
                // java.lang.NullPointerException when no protocol class exists.
                serverxml.getDocumentElement().setAttribute("reason", String.valueOf(th));
            }
        }
    }

    /**
     * Runs each command locally through CommandExecutor rather than the protocol class, one
     * category at a time.
     */
    public void executeCommands(Document serverxml, Properties catVsCmdList)
    {
        Enumeration<?> catEnum = catVsCmdList.propertyNames();
        while (catEnum.hasMoreElements())
        {
            String category = (String) catEnum.nextElement();
            String cmd = catVsCmdList.getProperty(category);
            try
            {
                List<String> output = CommandExecutor.executeCommand(cmd);
                ServerMetric smetric = new ServerMetric(category, "Linux", serverxml, monitorId);
                smetric.setCommandOutput(output);
                smetric.parseOutput();
            }
            catch (Exception exc)
            {
                // The failure is printed and the loop moves on, so one failing command does not
                // stop the other categories.
                exc.printStackTrace();
            }
        }
        new ServerMetric("Process", "Linux", serverxml, monitorId);

    }

    /**
     * Takes addresses only from the interface named eth0. If it is absent,
     * NetworkInterface.getByName returns null; the resulting NullPointerException is caught and
     * "localhost" is returned.
     */
    public String getLocalIpAddr()
    {
        String localAddr = "localhost";
        try
        {
            NetworkInterface ni = NetworkInterface.getByName("eth0");
            Enumeration<InetAddress> inetAddresses = ni.getInetAddresses();
            while (inetAddresses.hasMoreElements())
            {
                InetAddress ia = inetAddresses.nextElement();
                // Link-local addresses, such as fe80:: ones, are skipped. The loop keeps the last
                // remaining address, which may be IPv4 or IPv6 depending on enumeration order.
                if (!ia.isLinkLocalAddress())
                {
                    localAddr = ia.getHostAddress();
                }
            }
        }
        catch (Exception exc)
        {
            exc.printStackTrace();
        }
        return localAddr;
    }

    public static void main(String[] args)
    {
        LinuxDatacollector ldc = new LinuxDatacollector();
        Properties config = new Properties();
        // Later setProperty calls for the same key win, so the second block's values (port 22,
        // MODE 2) replace the first block's (port 23, MODE 0).
        config.setProperty("targetAddress", "demo-host.example"); //cent os
        config.setProperty("userName", "demo-host.example");
        config.setProperty("maxSessions", "1");
        config.setProperty("MODE", "0");
        config.setProperty("port", "23");
        config.setProperty("password", "<password>");
        config.setProperty("targetAddress", "demo-host.example"); //cent os
        config.setProperty("loginPrompt", ": ");
        config.setProperty("passwordPrompt", ": ");
        config.setProperty("prompt", "$");
        config.setProperty("targetAddress", "centos-host.example"); //cent os ssh
        config.setProperty("userName", "test");
        config.setProperty("maxSessions", "1");
        config.setProperty("MODE", "2");
        config.setProperty("port", "22");
        config.setProperty("loginPrompt", ": ");
        config.setProperty("passwordPrompt", ": ");
        config.setProperty("prompt", "$");
        config.setProperty("sshPKAuthChecked", "keyBasedAuth");
        BufferedReader sshbr = null;
        try
        {
            // The key file is read line by line and rejoined with a newline after each line,
            // including the last.
            sshbr = new BufferedReader(new FileReader("sshfile.txt"));
            StringBuilder sb = new StringBuilder();
            String line = sshbr.readLine();
            while (line != null)
            {
                sb.append(line);
                sb.append("\n");
                line = sshbr.readLine();
            }
            String sshkey = sb.toString();
            config.setProperty("password", sshkey);
        }
        catch (Exception exc)
        {
            // If sshfile.txt cannot be read, password keeps the value set above; a null sshbr then
            // makes close throw, and the catch below handles that.
            exc.printStackTrace();
        }
        finally
        {
            try
            {
                sshbr.close();
            }
            catch (Exception exc)
            {
                exc.printStackTrace();
            }
        }
        ldc.startDatacollection(config);
    }
}
