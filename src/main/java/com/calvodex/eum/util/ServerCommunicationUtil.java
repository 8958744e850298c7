/*
 * Builds the request values that agent calls to the server carry: query strings in StringBuilders
 * and header or form arrays of NVPair, all filled from ServerAgentConstants. One shared instance
 * is reached through getInstance. Every getter except getDownloadRecorderParams builds its value
 * on the first call, keeps it in a field and returns that same object afterwards, so later changes
 * to the constants do not show up. Callers get the cached objects themselves, so appending to a
 * returned StringBuilder or replacing an array element changes what every later caller receives.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.NVPair;

/**
 * This is a utility class to keep commonly used request params.
 */
public class ServerCommunicationUtil {

    /**
     * Cache for getHeaders; stays null until that getter first runs.
     */
    private NVPair[] headersPair = null;
    private NVPair[] headersPairForRA = null;
    private NVPair[] headersPairForDR = null;
    private NVPair[] formPair = null;
    /**
     * Cached base query string; each key=value segment ends with "&" so callers can append more
     * pairs directly.
     */
    private StringBuilder params = null;
    private StringBuilder registerAgentparams = null;
    private StringBuilder configDataparams = null;
    private StringBuilder downloadRecorderParams = null;
    private StringBuilder statusUpdaterParams = null;
    /**
     * Public and static, so code can read or replace the shared instance without going through
     * getInstance.
     */
    public static ServerCommunicationUtil scu = null;

    /**
     * To return the single instance of this class
     * @return ServerCommunicationUtil object
     */
    public static ServerCommunicationUtil getInstance() {
        // Created only on the first call; every later call returns the same object.
        if (scu == null) {
            scu = new ServerCommunicationUtil();
        }
        return scu;
    }

    /**
     * To return the basic parameters used for various requests to server
     * @return StringBuilder
     */
    public StringBuilder getRequestParams() {
        if (null == params) {
            params = new StringBuilder();
            // The values are appended as returned, with no encoding here, giving for example
            // "custID=A&agentUniqueID=B&category=C&" with a trailing ampersand.
            params.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
            // The agent id here comes from getMonAgentID, while getFormPair,
            // getRegisterAgentParams and getConfigDataParams use getAgentUniqueID.
            params.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
            params.append("category=").append(ServerAgentConstants.getCategory()).append("&");
            EUMLog.log("UPLOAD", "==== REQUEST PARAMS ===== " + params.toString());
        }
        return params;
    }

    /**
     * To return the header pair used for zip file upload
     * @return NVPair array
     */
    public NVPair[] getHeaders() {
        if (null == headersPair) {
            // The length matches the seven slots filled below; adding a header needs a larger
            // array, or the extra assignment throws ArrayIndexOutOfBoundsException.
            headersPair = new NVPair[7];
            headersPair[0] = new NVPair("Pragma", "no-cache");
            headersPair[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
            headersPair[2] = new NVPair("Connection", "Keep-Alive");
            headersPair[3] = new NVPair("Accept-Language", "en-us");
            headersPair[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            headersPair[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
            // Concatenating with "" turns the category into a String whatever its type, and a null
            // becomes "null".
            headersPair[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());
            // An array's toString gives its type and hash code, so this log line does not show the
            // header values.
            EUMLog.log("UPLOAD", "==== HEADERS ===== " + headersPair.toString());
        }
        return headersPair;
    }

    /**
     * To return the NVPair which are used as a form parameters used for zip file upload
     * @return NVPair
     */
    public NVPair[] getFormPair() {
        if (null == formPair) {
            formPair = new NVPair[5];
            formPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            formPair[1] = new NVPair("action", "DATA_COLLECTION_ZIP");
            formPair[2] = new NVPair("category", "" + ServerAgentConstants.getCategory());
            // Unlike the header arrays, the form uses getAgentUniqueID for the agent id.
            formPair[3] = new NVPair("agentUniqueID", "" + ServerAgentConstants.getAgentUniqueID());
            // The build number is whatever Util.getBuildNo derives from the agent version string.
            formPair[4] = new NVPair("bno", Util.getBuildNo(ServerAgentConstants.getAgentVersion()));
            EUMLog.log("UPLOAD", "==== FORM PAIR ===== " + formPair.toString());
        }
        return formPair;
    }

    /**
     * To return the request parameters used for downloading files,
     * with the request type chosen by the given action
     * @return StringBuilder
     */
    public StringBuilder getDownloadRecorderParams(String action) {
        // Rebuilt on every call because the content depends on action; the field only holds the
        // most recently built value.
        downloadRecorderParams = new StringBuilder();
        downloadRecorderParams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
        downloadRecorderParams.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
        downloadRecorderParams.append("platform=").append(ServerAgentConstants.getAgentPlatform()).append("&");
        // On HotSpot-style JVMs this property is "32" or "64"; where it is absent, StringBuilder
        // appends the text "null".
        downloadRecorderParams.append("bitsize=").append(System.getProperty("sun.arch.data.model")).append("&");
        downloadRecorderParams.append("jreversion=").append(System.getProperty("java.version")).append("&");
        // A null action throws NullPointerException here. Matching is exact and case-sensitive,
        // and any action not listed, including a misspelt one, falls to the jreupdate branch. For
        // example, "1500" ends the string with "t=updateprobe&networkpollerupgrade=true&".
        if (action.equals("PATCH_UPDATE_PROBE")) {
            downloadRecorderParams.append("t=patchupdateprobe").append("&");
        } else if (action.equals("1500")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
            downloadRecorderParams.append("networkpollerupgrade=true").append("&");
        } else if (action.equals("1600")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
            downloadRecorderParams.append("rbmpollerupgrade=true").append("&");
        } else if (action.equals("INITIATE_AGENT_UPGRADE")) {
            downloadRecorderParams.append("t=updateprobe").append("&");
        } else if (action.equals("INSTALL_SERVER_MONITOR")) {
            downloadRecorderParams.append("t=installservermon").append("&");
        } else {
            downloadRecorderParams.append("t=jreupdate").append("&");
        }
        return downloadRecorderParams;
    }

    /**
     * To return the request parameters used for registering agent
     * @return StringBuilder
     */
    public StringBuilder getRegisterAgentParams() {
        if (null == registerAgentparams) {
            // Starts with the same custID and category pairs as getRequestParams, then adds host,
            // IP, OS details, agent version and JRE version.
            registerAgentparams = new StringBuilder("");
            registerAgentparams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
            registerAgentparams.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
            registerAgentparams.append("category=").append(ServerAgentConstants.getCategory()).append("&");
            registerAgentparams.append("monagentDNS=").append(ServerAgentConstants.getHostName()).append("&");
            registerAgentparams.append("IpAddress=").append(ServerAgentConstants.getLocalIpAddr()).append("&");
            registerAgentparams.append("agentdetails=").append(ServerAgentConstants.getAgentOSDetails()).append("&");
            registerAgentparams.append("agentVersion=").append(ServerAgentConstants.getAgentVersion()).append("&");
            registerAgentparams.append("jreversion=").append(System.getProperty("java.version")).append("&");
            EUMLog.log("AGENT", "==== RA Params ===== " + registerAgentparams.toString());
        }
        return registerAgentparams;
    }

    /**
     * To return the request parameters used for config data requests
     * @return StringBuilder
     */
    public StringBuilder getConfigDataParams() {
        if (null == configDataparams) {
            configDataparams = new StringBuilder("");
            configDataparams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
            configDataparams.append("agentUniqueID=").append(ServerAgentConstants.getAgentUniqueID()).append("&");
            configDataparams.append("category=").append(ServerAgentConstants.getCategory()).append("&");
            configDataparams.append("monagentDNS=").append(ServerAgentConstants.getHostName()).append("&");
            configDataparams.append("IpAddress=").append(ServerAgentConstants.getLocalIpAddr()).append("&");
            configDataparams.append("agentdetails=").append(ServerAgentConstants.getAgentOSDetails()).append("&");
            configDataparams.append("agentVersion=").append(ServerAgentConstants.getAgentVersion()).append("&");
            configDataparams.append("jreversion=").append(System.getProperty("java.version")).append("&");
            // This build-number pair is the only one that getRegisterAgentParams does not send.
            configDataparams.append("bno=").append(Util.getBuildNo(ServerAgentConstants.getAgentVersion())).append("&");
            EUMLog.log("AGENT", "==== Config Data Params ===== " + configDataparams.toString());
        }
        return configDataparams;
    }

    /**
     * To return the request parameters used for StatusUpdater requests
     * @return StringBuilder
     */
    public StringBuilder getStatusUpdaterParams() {
        if (null == statusUpdaterParams) {
            statusUpdaterParams = new StringBuilder();
            // Only two pairs, with agentUniqueID first, taken from getMonAgentID.
            statusUpdaterParams.append("agentUniqueID=").append(ServerAgentConstants.getMonAgentID()).append("&");
            statusUpdaterParams.append("custID=").append(ServerAgentConstants.getCustomerID()).append("&");
            EUMLog.log("STATUS", "==== SU Params ===== " + statusUpdaterParams.toString());
        }
        return statusUpdaterParams;
    }

    /**
     * To return the header pair used for registering agent
     * @return NVPair array
     */
    public NVPair[] getHeadersForRegisterAgent() {
        if (null == headersPairForRA) {
            // Ten slots: the four common HTTP headers, the three identity values, and host, IP and
            // OS details.
            headersPairForRA = new NVPair[10];
            headersPairForRA[0] = new NVPair("Pragma", "no-cache");
            headersPairForRA[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            headersPairForRA[2] = new NVPair("Connection", "Keep-Alive");
            headersPairForRA[3] = new NVPair("Accept-Language", "en-us");
            headersPairForRA[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            headersPairForRA[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
            headersPairForRA[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());
            headersPairForRA[7] = new NVPair("monagentDNS", ServerAgentConstants.getHostName());
            headersPairForRA[8] = new NVPair("IpAddress", ServerAgentConstants.getLocalIpAddr());
            // OS details are turned into a String the same way the category is, so null becomes
            // "null".
            headersPairForRA[9] = new NVPair("agentdetails", "" + ServerAgentConstants.getAgentOSDetails());
        }
        return headersPairForRA;
    }

    /**
     * To return the header pair used for downloading files
     * @return NVPair array
     */
    public NVPair[] getDownloadRecorderHeaders() {
        if (null == headersPairForDR) {
            // Same content as getHeaders, but kept in its own array, so replacing an element in
            // one leaves the other as it was.
            headersPairForDR = new NVPair[7];
            headersPairForDR[0] = new NVPair("Pragma", "no-cache");
            headersPairForDR[1] = new NVPair("Accept", "text/html,application/xhtml+xml,application/xml,application/zip;q=0.9,*/*;q=0.8");
            headersPairForDR[2] = new NVPair("Connection", "Keep-Alive");
            headersPairForDR[3] = new NVPair("Accept-Language", "en-us");
            headersPairForDR[4] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            headersPairForDR[5] = new NVPair("agentUniqueID", ServerAgentConstants.getMonAgentID());
            headersPairForDR[6] = new NVPair("category", "" + ServerAgentConstants.getCategory());
        }
        return headersPairForDR;
    }
}
