/*
 * Runs one DNS monitor check. It reads the monitor's config table, resolves the configured server
 * name to an IP, and asks that server through dnsjava for the configured name and record type. The
 * result comes back as a map that holds an XML summary. startDatacollection drives the flow:
 * getRecords builds the resolver and lookup, setSearchPath adds domain suffixes taken from
 * canonical names, updateLookUpDetails turns the lookup result into availability and an error
 * code, and addSearchRecord with searchAttrValue match the returned values against the configured
 * search values. These steps pass data through instance fields rather than return values, so
 * setConfDetails must run before the lookup, and the lookup must fill searchRecords before
 * searchAttrValue reads it.
 */
package com.calvodex.eum.dns.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.ping.datacollection.PingDataCollector;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.CNAMERecord;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.NSRecord;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SOARecord;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * Implements the agent's DiscoveryInterface, so it is driven either through discover or directly
 * through startDatacollection; one instance holds one monitor's config and results in its fields.
 */
public class DNSDataCollector implements DiscoveryInterface {


    /**
     * Module name passed to EUMLog when the buffered log is flushed and when the server IP cannot
     * be resolved for the MO config.
     */
    String mod = "COMMONDC";
    private String targetAddress;
    private String lookupAddress;
    private String recordType;
    private String searchField;
    private String searchValue;
    /**
     * Reported as "Success", "Failed", or "-" when no search applies.
     */
    private String searchValueStatus;
    private String availRecords;
    /**
     * Optional IP from the "hostip" key; when it is set and no search field is chosen, it becomes
     * the value searched for under "Address".
     */
    private String hostIp = "";
    private String locationId;
    private String errmsg = "";
    /**
     * Stays "-" unless a lookup succeeds, in which case it holds the milliseconds as text.
     */
    private String responseTimeStr = "-";
    private StringBuilder resolvedips = new StringBuilder();
    /**
     * Set to the server's IP when the MO config is requested, then overwritten by searchAttrValue
     * with the matched field's values joined by ", "; it feeds the resolvedip attribute and the
     * UPDATE-MO-CONFIG block.
     */
    private String resolvedIp = "";
    private String monitorId;
    private long tempStartTime;
    private long tempEndTime;
    private long searchTime;
    private int timeOut;
    private int availability = 0;//0 - unavailable ,1 - available
    private int portNumber;
    private int responsecode = 0;
    /**
     * Starts at 1000; updateLookUpDetails sets 0 on success, and each failure path sets its own
     * code.
     */
    private int errorCode = 1000;
    private boolean ipCheckStatus = false;
    private boolean recordStatus = false;
    /**
     * Set once a TRY_AGAIN lookup result has triggered the single retry; while it is true,
     * startDatacollection skips setConfDetails and no second retry happens.
     */
    private boolean recheck = false;
    private boolean site24x7 = Boolean.FALSE;
    private HashMap<String, String> dnsOutputMap;
    /**
     * Config from the first pass, kept so the retry in updateLookUpDetails can rerun
     * startDatacollection with it.
     */
    private Hashtable cachedDnsConfig;
    private String collectionTime  = "";
    private boolean isDiscovery = false;
    /**
     * In-memory log buffer filled by setLogger and written out in startDatacollection's finally
     * block; it is never cleared, so each flush repeats earlier text from this instance.
     */
    private StringBuilder logs = new StringBuilder();
    /**
     * Milliseconds spent in setSearchPath, subtracted from the response time because that step
     * does its own host name resolution.
     */
    private long timeTosetSearchPath;
    private static Logger logger = Logger.getLogger("DNS");
    /**
     * Values seen in the returned records, keyed by search field name such as "Address" or
     * "Target", with each list kept free of duplicates when a value is added.
     */
    private Hashtable<String, ArrayList<String>> searchRecords = new Hashtable<String, ArrayList<String>>();
    /**
     * Comma-separated search values from config, trimmed; all of them must be found for the search
     * to succeed.
     */
    private ArrayList<String> searchValues = new ArrayList<String>();
    /**
     * Read from the "moConfig" key; when true, the server IP is resolved and the XML gains an
     * UPDATE-MO-CONFIG block.
     */
    private boolean isMOConfigNeeded = false;

    /**
     * Works like a normal collection except that the XML carries discovery="true"; isDiscovery
     * stays set for later calls on this instance.
     */
    public HashMap discover(Hashtable config) {
        isDiscovery = true;
        return startDatacollection(config);
    }

    private HashMap checkAvailability(Hashtable config) {
        HashMap toreturn = new PingDataCollector().discover(config);
        return toreturn;
    }

    /**
     * Runs the check and returns dnsOutputMap, whose "xmlResponse" entry holds the full XML.
     * Failures do not propagate: each step catches its exceptions and records an error code, and
     * the finally block flushes the log buffer on every return, including the early return for an
     * empty config.
     */
    @Override
    public HashMap startDatacollection(Hashtable dnsConfig) {
        try {
            // Only these result fields are reset per call; availability, errorCode, recordStatus,
            // ipCheckStatus and searchRecords keep whatever an earlier call on this instance left.
            searchValueStatus = "Failed";
            availRecords = "";
            tempStartTime = 0;
            tempEndTime = 0;
            searchTime = 0;
            int lookType = 0;
            try {
                site24x7 = ObjectHolder.isSite24x7();
                // When "ct" is absent, the collection time defaults to the current time in
                // milliseconds.
                collectionTime = Util.getProperty(dnsConfig, "ct", System.currentTimeMillis() + "");
                dnsOutputMap = new HashMap<String, String>();
                // With no config, the map holds only the XML built from the field defaults; on a
                // fresh instance that means unavailable with error code 1000.
                if (dnsConfig == null || dnsConfig.isEmpty()) {
                    return getReponseInMap();
                }

                // On the retry, the fields from the first pass are reused, so searchValues is not
                // filled a second time.
                if (!recheck) {
                    setConfDetails(dnsConfig);
                }
                recordType = Util.trim(recordType);
                // Record type resolution: a numeric string is used as it is, e.g. "15"; a
                // placeholder "-None-", "-" or "" means ANY; a name goes through Type.value, e.g.
                // "MX"; an exception falls back to A.
                try {
                    lookType = Integer.parseInt("" + recordType);
                } catch (Exception e) {
                    if (recordType.equals("-None-") || recordType.equals("-") || recordType.equals("")) {
                        lookType = Type.ANY;
                    } else {
                        try {
                            lookType = Type.value(recordType);
                        } catch (Exception e1) {
                            lookType = Type.A;
                        }
                    }
                }
                // Unknown type names resolve to -1
                if (lookType == -1) {
                    // E.g. "FOO" parses neither as a number nor as a type name, so it is queried
                    // as an A record.
                    lookType = Type.A;
                }
                Record[] records = null;
                String targetIP = "";
                try {
                    // The server name is resolved first so the resolver is built on an IP; if this
                    // throws, getRecords is never called and records stays null.
                    targetIP = InetAddress.getByName(targetAddress).getHostAddress();
                    // The start time is taken after the server name is resolved, so that delay is
                    // not counted; the time spent in setSearchPath is removed later.
                    tempStartTime = System.currentTimeMillis();
                    records = getRecords(targetIP, lookupAddress, lookType, timeOut);
                    tempEndTime = System.currentTimeMillis();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    setLogger(Level.INFO, "Exception in DNS DataCollection(getTargetIP) : " + e);
                    setLogger(Level.INFO, Util.getStackTrace(e));
                    // An unresolvable server name is reported as 5401 and any other failure as
                    // 5101; both leave availability at 0.
                    availability = 0;
                    errorCode = 5401;
                    errmsg = Util.getApmErrKey(errorCode);
                } catch (Exception e) {
                    e.printStackTrace();
                    setLogger(Level.INFO, "Exception in DNS DataCollection(getTargetIP) : " + e);
                    setLogger(Level.INFO, Util.getStackTrace(e));
                    availability = 0;
                    errorCode = 5101;
                    errmsg = Util.getApmErrKey(errorCode);
                }
                setLogger(Level.INFO, " DNS DC : LookUpType=" + lookType + ", TargetAddress=" + targetAddress + ", TargetIP=" + targetIP + ", LookupAddress=" + lookupAddress + ", Timeout=" + timeOut );
                // records is null after a failed lookup or an exception, in which case
                // recordStatus keeps its earlier value.
                if (records != null) {
                    recordStatus = true;
                    if (!searchField.equals("-None-") && !searchField.equals("-")) {
                        // searchAttrValue reads searchRecords, which updateLookUpDetails filled
                        // during getRecords, so it must run after the lookup. A miss sets
                        // ipCheckStatus and leaves the status at "Failed".
                        if (searchAttrValue()) {
                            searchValueStatus = "Success";
                        } else {
                            ipCheckStatus = Boolean.TRUE;
                        }
                    }
                    // Message text built from the record count and the lookup name.
                    availRecords = FormatUtil.getString("eum.dns.records", new String[]{records.length + "", lookupAddress});
                }
                if (availability == 1) {
                    // Worked example: start at 1000, now at 1250, with 80 ms spent building the
                    // search path, gives "170". Only a successful lookup updates responseTimeStr;
                    // otherwise it keeps its earlier value.
                    responseTimeStr = String.valueOf(System.currentTimeMillis() - tempStartTime - timeTosetSearchPath);
                }
                dnsOutputMap.put("script_responsetime", responseTimeStr);
                // With no search field chosen, all the search columns show "-".
                if (searchField.equals("-None-") || searchField.equals("-")) {
                    searchValue = "-";
                    searchValueStatus = "-";
                    dnsOutputMap.put("searchTime","-");
                }
                // A blank or literal "null" search value is shown as "Not Specified" with no
                // status.
                if (searchValue.equals("null") || searchValue.trim().equals("")) {
                    searchValue = "Not Specified";
                    searchValueStatus = "-";
                    dnsOutputMap.put("searchTime","-");
                }
            } catch (Exception exc) {
                setLogger(Level.INFO, "Exception in DNS DataCollection : " + exc);
                setLogger(Level.INFO, Util.getStackTrace(exc));
                // The script_availability set here is overwritten at the end from availability;
                // script_message is kept.
                dnsOutputMap.put("script_availability", "1");
                dnsOutputMap.put("script_message", exc.getMessage());
            }
            // Search time runs from the lookup start to now, so it includes the lookup itself. It
            // is recorded when a search field is set and the search value, as rewritten above, is
            // neither "null" nor blank.
            if (searchField != null && !searchField.equals("-None-") && !searchField.equals("-") && !(searchValue.equals("null") || searchValue.trim().equals(""))) {
                tempEndTime = System.currentTimeMillis();
                searchTime = tempEndTime - tempStartTime;
                dnsOutputMap.put("searchTime",String.valueOf(searchTime));
            }
            // The script flag inverts availability: "0" means the lookup succeeded and "1" means
            // it failed.
            dnsOutputMap.put("script_availability", ((availability == 1 ? "0" : "1")) + "");
            dnsOutputMap.put("script_responsetime", responseTimeStr);
            dnsOutputMap.put("recordType", recordType);
            dnsOutputMap.put("recordStatus", String.valueOf(recordStatus));
            dnsOutputMap.put("searchField", searchField);
            dnsOutputMap.put("searchValue", searchValue);
            dnsOutputMap.put("searchValueStatus", searchValueStatus);
            dnsOutputMap.put("availRecords", availRecords);
            if(ObjectHolder.isSite24x7()) {
                // When the check is unavailable with an error code from this list, a negative
                // network check replaces the code with 2104. For codes outside the list, including
                // 0 on success, the local service check runs, and a false result calls
                // notifyNetworkUp.
                if (availability == 0 && String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                    if (!NetworkSanityChecker.getInstance().isNetworkAvailable()) {
                        errorCode = 2104;
                    }
                } else if(!String.valueOf(errorCode).matches("5047|5048|5101|7012|7013|7014|7017|6000|5320|5301|5302|5303|5305|5306|5307|5309|5311|5312|5313|5314|5318|5319|5401|613|615")) {
                    if(!NetworkSanityChecker.getInstance().checkLocalService(targetAddress)) {
                        NetworkSanityChecker.getInstance().notifyNetworkUp();
                    }
                }
            }
            HashMap responseMap = getReponseInMap();
            return responseMap;
        }finally {
            // The whole buffer goes out as one entry prefixed by the monitor id: at SEVERE through
            // the DNS logger in one mode, and through EUMLog otherwise.
            if (ObjectHolder.isSite24x7()) {
                logger.log(Level.SEVERE, monitorId+" : "+logs.toString());
            } else {
                EUMLog.log(mod, monitorId+" : "+logs.toString());
            }
        }
    }

    /**
     * Reads the monitor's keys from the config table. A non-numeric "t" or "port" throws
     * NumberFormatException, which startDatacollection's inner catch turns into a script message.
     */
    private void setConfDetails(Hashtable dnsConfig) {
        cachedDnsConfig = dnsConfig;
        monitorId = Util.getProperty(dnsConfig, "mid", "0");
        locationId = Util.getProperty(dnsConfig, "locid", "0");
        // "a" is the name to look up and "server" is the DNS server to ask; neither has a default.
        lookupAddress = (String) dnsConfig.get("a");
        targetAddress = (String) dnsConfig.get("server");
        hostIp = Util.getProperty(dnsConfig, "hostip", null);
        timeOut = Integer.parseInt(Util.getProperty(dnsConfig, "t", "30")); // Default timeout is 30
        portNumber = Integer.parseInt(Util.getProperty(dnsConfig, "port", "53"));
        recordType = Util.getProperty(dnsConfig, "lookupt", "255");  // Default is Any
        searchField = Util.getProperty(dnsConfig, "Search_Field", "-");
        searchValue = Util.getProperty(dnsConfig, "Search_Value", "-");
        isMOConfigNeeded = Boolean.valueOf(Util.getProperty(dnsConfig, "moConfig",String.valueOf(Boolean.FALSE)));
        // With no search field set ("-" or "-None-"), search the addresses for the configured host IP.
        if (hostIp != null && hostIp.length() != 0 && (searchField.equals("-") || searchField.equals("-None-"))) {
            searchField = "Address";
            searchValue = hostIp;
        }

        if(!(searchValue.equals("-") || searchValue.length() == 0)){
            String[] searchVal = searchValue.split(",");
            for(int i = 0; i < searchVal.length; i++) {
                searchValues.add(searchVal[i].trim());
            }

        }
    }

    private boolean searchAttribute(Record rec, String searchField, String searchValue) {
        boolean searchValueStatus = false;
        String tempstr = "";
        if (searchField.equals("Record Name")) {
            tempstr = rec.getName().toString();
            if (searchValue.trim().equals(tempstr)) {
                searchValueStatus = true;
            }
        } else if (rec instanceof ARecord) {
            ARecord aRec = (ARecord) rec;
            tempstr = aRec.getAddress().getHostAddress();
            if (searchValue.trim().equals(tempstr)) {
                searchValueStatus = true;
            }
        } else if (rec instanceof AAAARecord) {
            AAAARecord aaaaRec = (AAAARecord) rec;
            tempstr = aaaaRec.getAddress().getHostAddress();
            if (searchValue.trim().equals(tempstr)) {
                searchValueStatus = true;
            }
        } else if (rec instanceof MXRecord) {
            MXRecord mxRec = (MXRecord) rec;
            if (searchField.equals("Additional Name")) {
                tempstr = mxRec.getAdditionalName().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            } else if (searchField.equals("Target")) {
                tempstr = mxRec.getTarget().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            } else if (searchField.equals("Priority")) {
                tempstr = String.valueOf(mxRec.getPriority());
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }
        } else if (rec instanceof NSRecord) {
            NSRecord nsRec = (NSRecord) rec;
            if (searchField.equals("Additional Name")) {
                tempstr = nsRec.getAdditionalName().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            } else if (searchField.equals("Target")) {
                tempstr = nsRec.getTarget().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }
        } else if (rec instanceof SOARecord) {
            SOARecord soaRec = (SOARecord) rec;
            if (searchField.equals("Admin")) {
                tempstr = soaRec.getAdmin().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            } else if (searchField.equals("Host")) {
                tempstr = soaRec.getHost().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }
        } else if (rec instanceof CNAMERecord) {
            CNAMERecord cnameRec = (CNAMERecord) rec;
            if (searchField.equals("Alias")) {
                tempstr = cnameRec.getAlias().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            } else if (searchField.equals("Target")) {
                tempstr = cnameRec.getTarget().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }
        } else if (rec instanceof PTRRecord) {
            PTRRecord ptrRec = (PTRRecord) rec;
            if (searchField.equals("Target")) {
                tempstr = ptrRec.getTarget().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }
        } else if (rec instanceof SRVRecord) {
            SRVRecord srvRec = (SRVRecord) rec;
            if (searchField.equals("Additional Name")) {
                tempstr = srvRec.getAdditionalName().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }if (searchField.equals("Port")) {
                tempstr = String.valueOf(srvRec.getPort());
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }
            if (searchField.equals("Target")) {
                tempstr = srvRec.getTarget().toString();
                if (searchValue.trim().equals(tempstr)) {
                    searchValueStatus = true;
                }
            }
        }
        return searchValueStatus;
    }

    /**
     * Queries targetAddress, already an IP here, for lookupAddress with the given type. It returns
     * the array from Lookup.run, or null when the lookup fails or throws, and records any error in
     * the fields.
     */
    private Record[] getRecords(String targetAddress, String lookupAddress, int recordType,
                                int dnsTimeOut) {
        Record[] records = null;
        try {
            setLogger(Level.INFO, "DNSDataCollector.getRecords() : target=" + targetAddress + ", lookUp=" + lookupAddress + ", Port=" + portNumber + ", TimeOut=" + dnsTimeOut + ", LookUpType=" + recordType + ", HostIp=" + hostIp);
            SimpleResolver resolver = new SimpleResolver(targetAddress);
            // The configured port is applied only in these two modes; otherwise the resolver keeps
            // its default port.
            if(ObjectHolder.isSite24x7() || ObjectHolder.isProbe()){
               resolver.setPort(portNumber);
            }
            resolver.setTimeout(dnsTimeOut);
            Lookup lookup = new Lookup(lookupAddress, recordType);
            lookup.setResolver(resolver);
            lookup.setCache(null); // No cache, so every lookup queries the server
            // Timed on its own because setSearchPath resolves host names, and that time is
            // subtracted from the reported response time.
            Long searchpathStartTime = System.currentTimeMillis();
            setSearchPath(lookup);
            timeTosetSearchPath = System.currentTimeMillis() - searchpathStartTime;
            records = lookup.run();
            // Runs before returning, so availability, the error code and searchRecords are set, or
            // the single retry is made, before startDatacollection reads them.
            updateLookUpDetails(lookup, records);
        } catch (UnknownHostException e) {
            setLogger(Level.INFO, "Exception in DNS DataCollection(getRecords) : " + e);
            setLogger(Level.INFO, Util.getStackTrace(e));
            availability = 0;
            errorCode = 5401;
            errmsg = Util.getApmErrKey(errorCode);
        } catch (Exception e) {
            e.printStackTrace();
            setLogger(Level.INFO, "Exception in DNS DataCollection(getRecords) : " + e);
            setLogger(Level.INFO, Util.getStackTrace(e));
            availability = 0;
            errorCode = 5101;
            errmsg = Util.getApmErrKey(errorCode);
        }
        return records;
    }

    /**
     * Maps the Lookup result onto availability, responsecode and errorCode. Result 0 is success
     * and collects search values from every record. Any other result is classified first by words
     * in the error string, tested in order so the first match wins, and then by the result code.
     */
    private void updateLookUpDetails(Lookup lookup, Record[] records) {
        int resultcode = 0;
        String errorstring = null;
        resultcode = lookup.getResult();
        errorstring = Util.trim(lookup.getErrorString());
        try {
            // The server's IP is needed only for the UPDATE-MO-CONFIG block in the XML.
            if (isMOConfigNeeded) {
                try {
                    resolvedIp = InetAddress.getByName(targetAddress).getHostAddress();
                } catch (Exception e) {
                    e.printStackTrace();
                    EUMLog.log(mod, monitorId+" : Exception in DNS DataCollection while getting resolvedIP : " + Util.getStackTrace(e));
                }
            }
            setLogger(Level.INFO, "updateLookUpDetails : ResultCode=" + resultcode + ", ErrorString=" + errorstring);
            if (resultcode == 0) {
                // Collecting the record values for the search
                for (Record rec : records) {
                    addSearchRecord(rec);
                }
                setLogger(Level.INFO, "SearchField" + searchField + ", SearchValue" + searchValue + ", SearchRecords " + searchRecords);
                availability = 1;
                responsecode = 200;
            } else {
                setLogger(Level.INFO, "DNSDataCollector.updateLookUpDetails : Lookup failed for lookupAddress " + lookupAddress + " and targetAddress " + targetAddress);
                setLogger(Level.INFO, "DNSDataCollector.updateLookUpDetails : going to resolve  lookupAddress " + lookupAddress);
                String lookupHost = "";
                try {
                    // Resolved only for the log; a failure here changes nothing.
                    lookupHost = InetAddress.getByName(lookupAddress).getHostAddress();
                    setLogger(Level.INFO, "lookupHost : " + lookupHost);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Result 2 is dnsjava's TRY_AGAIN. The whole collection reruns once from the
                // cached config. The nested call fills the shared fields and replaces
                // dnsOutputMap, and the outer call then finishes with what the retry left, because
                // this return also skips the final code adjustments below.
                if (resultcode == 2 && !recheck) {
                    recheck = true;
                    setLogger(Level.INFO, "UpdateLookUpDetails : ResultCode=" + resultcode + " Retry Started...");
                    startDatacollection(cachedDnsConfig);
                    return;
                } else if (errorstring.contains("timed")) {
                    availability = 0;
                    errorCode = 5308;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("network error")) {
                    availability = 0;
                    errorCode = 5314;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("FORMERR")) {
                    availability = 0;
                    errorCode = 5604;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("SERVFAIL")) {
                    availability = 0;
                    errorCode = 5605;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("NXDOMAIN")) {
                    availability = 0;
                    errorCode = 5606;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("NOTIMP")) {
                    availability = 0;
                    errorCode = 5607;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("REFUSED")) {
                    availability = 0;
                    errorCode = 5608;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("YXDOMAIN")) {
                    availability = 0;
                    errorCode = 5609;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("YXRRSET")) {
                    availability = 0;
                    errorCode = 5610;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("NXRRSET")) {
                    availability = 0;
                    errorCode = 5611;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("NOTAUTH")) {
                    availability = 0;
                    errorCode = 5612;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (errorstring.contains("NOTZONE")) {
                    availability = 0;
                    errorCode = 5613;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (resultcode == Lookup.HOST_NOT_FOUND) {
                    availability = 0;
                    errorCode = 5305;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (resultcode == Lookup.TYPE_NOT_FOUND) {
                    availability = 0;
                    errorCode = 5601;
                    errmsg = Util.getApmErrKey(errorCode);
                } else if (resultcode == Lookup.UNRECOVERABLE) {
                    availability = 0;
                    errorCode = 5602;
                    errmsg = Util.getApmErrKey(errorCode);
                }
            }
        } catch (Exception e) {
            setLogger(Level.INFO, "UpdateLookUpDetails : Exception in DNS DataCollection : " + e);
            setLogger(Level.INFO, Util.getStackTrace(e));
            availability = 0;
            errorCode = 5101;
            errmsg = Util.getApmErrKey(errorCode);
        }
        // A successful lookup always clears the error code.
        if(availability == 1){
            errorCode = 0;
        }
        // Catches a failure that matched no branch while errorCode still held 0 from an earlier
        // successful call on this instance; e.g. a success followed by an unmatched failure gives
        // 5306.
        if (errorCode <= 0 && availability == 0) {
            errorCode = 5306;
            errmsg = Util.getApmErrKey(errorCode);
        }
    }

    /**
     * Builds the XML summary from the fields. availability is written as 1 for available, while
     * the script_* attributes, written only outside the one mode, use the inverse. Strings taken
     * from config or records go through Util.escapeXML.
     */
    private String getResponseInXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
        sb.append("\n<DC");
        // String.valueOf writes "null" when no config set the monitor id.
        sb.append(" mid=\"").append(String.valueOf(monitorId)).append("\"");
        sb.append(" availability=\"").append(String.valueOf(availability)).append("\"");
        sb.append(" response_time=\"").append(responseTimeStr).append("\"");
        sb.append(" error_code=\"").append(String.valueOf(errorCode)).append("\"");
        sb.append(" ipcheck=\"").append(String.valueOf(ipCheckStatus)).append("\"");
        sb.append(" responsecode=\"").append(String.valueOf(responsecode)).append("\"");
        sb.append(" locid=\"").append(String.valueOf(locationId)).append("\"");
        sb.append(" resolvedip=\"").append(Util.escapeXML(resolvedIp)).append("\"");
        sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
        if(isDiscovery){
            sb.append(" discovery=\"true\"");
        }
        sb.append(" dcstatus=\"1\"");
        if(!site24x7) {
            int script_availability = ((availability == 1 ? 0 : 1));
            sb.append(" script_responsetime=\"").append(String.valueOf(responseTimeStr)).append("\"");
            sb.append(" script_availability=\"").append(String.valueOf(script_availability)).append("\"");
            sb.append(" recordType=\"").append(Util.escapeXML(recordType)).append("\"");
            sb.append(" recordStatus=\"").append(String.valueOf(recordStatus)).append("\"");
            sb.append(" searchField=\"").append(Util.escapeXML(searchField)).append("\"");
            sb.append(" searchValue=\"").append(Util.escapeXML(searchValue)).append("\"");
            sb.append(" searchValueStatus=\"").append(Util.escapeXML(searchValueStatus)).append("\"");
            sb.append(" availRecords=\"").append(Util.escapeXML(availRecords)).append("\"");
            sb.append(" searchTime=\"").append(String.valueOf(searchTime)).append("\"");
            sb.append(" script_message=\"").append(Util.escapeXML(errmsg)).append("\"");
        }
        sb.append(">");
        if(isMOConfigNeeded) {
            Properties ips = Util.getIPvTypes(resolvedIp);
            sb.append("\n<UPDATE-MO-CONFIG>");
            sb.append("\n<PARENT-MO");
            sb.append(" IPv4_ADDRESS=\"").append((ArrayList) ips.get("ip4")).append("\"");
            sb.append(" IPv6_ADDRESS=\"").append((ArrayList) ips.get("ip6")).append("\"");
            sb.append("/>");
            sb.append("\n<CHILD-MO");
            sb.append("/>\n</UPDATE-MO-CONFIG>");
        }
        sb.append("\n</DC>");
        return sb.toString();
    }

    /**
     * Stores the XML under "xmlResponse" and returns the shared dnsOutputMap itself, not a copy.
     */
    private HashMap<String, String> getReponseInMap() {
        dnsOutputMap.put("xmlResponse", getResponseInXml());
        setLogger(Level.INFO, " The dnsOutputMap map is : " + dnsOutputMap);
        return dnsOutputMap;
    }

    /**
     * Gives the Lookup a search path built from the canonical names of every address of both the
     * server and the lookup name. Literal addresses are kept whole, while host names lose their
     * first label; a name with no dot stays whole because indexOf returns -1 and substring(0)
     * keeps everything. The set drops duplicates. If either name cannot be resolved, the outer
     * catch skips setting the path and the Lookup keeps its default.
     */
    private void setSearchPath(Lookup lookup) {
        Set<String> searchPathList = new HashSet<String>();
        try {
            InetAddress inetAddressArray[] = InetAddress.getAllByName(targetAddress);
            setLogger(Level.INFO, "DNSMonitorDataCollector.setSearchPath(): targetAddress " + targetAddress + " and lookupAddress " + lookupAddress);
            for (int i = 0; i < inetAddressArray.length; i++) {
                try {
                    String canName = inetAddressArray[i].getCanonicalHostName();
                    setLogger(Level.INFO, "TargetAdd canName is " + canName);
                    if (Util.isValidAddressFormat(canName)) {
                        searchPathList.add(canName);
                    } else {
                        //Remove the first part of the Host Name , as it is not needed for setSearchPath
                        // for eg : host1.example.com would be obtained as example.com and then added to search path list
                        searchPathList.add(canName.substring(canName.indexOf(".") + 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            inetAddressArray = InetAddress.getAllByName(lookupAddress);
            for (int i = 0; i < inetAddressArray.length; i++) {
                try {
                    String canName = inetAddressArray[i].getCanonicalHostName();
                    setLogger(Level.INFO,"LOOK Up canName is " + canName);
                    if (Util.isValidAddressFormat(canName)) {
                        searchPathList.add(canName);
                    } else {
                        //Remove the first part of the Host Name , as it is not needed for setSearchPath
                        // for eg : host1.example.com would be obtained as example.com and then added to search path list
                        searchPathList.add(canName.substring(canName.indexOf(".") + 1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            setLogger(Level.INFO, "searchPathList :: " + searchPathList);
            // An empty list leaves the Lookup's default search path in place.
            if (!searchPathList.isEmpty()) {
                String[] searchPath = searchPathList.toArray(new String[0]);
                lookup.setSearchPath(searchPath);
            }

        } catch (Exception e2) {
            e2.printStackTrace();

        }
    }

    /**
     * The level argument is ignored; each message is appended to the buffer on its own line and is
     * written out only by startDatacollection's finally block.
     */
    private void setLogger(Level level, String msg) {
        logs.append("\n" + msg);
    }

    /**
     * Records the values of one record under field-name keys in searchRecords, adding a value only
     * if that key's list lacks it. When the search field is "Record Name", only owner names are
     * collected, for every record type. Otherwise the keys depend on the record type, and types
     * not listed here add nothing.
     */
    private void addSearchRecord(Record rec) {
        ArrayList<String> recordValues = new ArrayList<String>();
        String tempstr = "";
        if(searchField.equals("Record Name")){
            if(searchRecords.containsKey("Record Name")) {
                recordValues = searchRecords.get("Record Name");
            }
            tempstr = rec.getName().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                searchRecords.put("Record Name", recordValues);
            }
        }else if (rec instanceof ARecord) {
               ARecord aRec = (ARecord) rec;
            if(searchRecords.containsKey("Address")) {
                recordValues = searchRecords.get("Address");
            }
            tempstr = aRec.getAddress().getHostAddress();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                searchRecords.put("Address", recordValues);
            }
        } else if (rec instanceof AAAARecord) {
               AAAARecord aaaaRec = (AAAARecord) rec;
            if(searchRecords.containsKey("Address")) {
                recordValues = searchRecords.get("Address");
            }
            tempstr = aaaaRec.getAddress().getHostAddress();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                searchRecords.put("Address", recordValues);
            }
        } else if (rec instanceof MXRecord) {
               MXRecord mxRec = (MXRecord) rec;
            if(searchRecords.containsKey("Additional Name")) {
                recordValues = searchRecords.get("Additional Name");
            }
            tempstr = mxRec.getAdditionalName().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Additional Name", newRecordValues);
            }recordValues.clear();
            if(searchRecords.containsKey("Target")) {
                recordValues = searchRecords.get("Target");
            }
            tempstr = mxRec.getTarget().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Target", newRecordValues);
            }recordValues.clear();
            if(searchRecords.containsKey("Priority")) {
                recordValues = searchRecords.get("Priority");
            }
            tempstr = String.valueOf(mxRec.getPriority());
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Priority", newRecordValues);
            }
        } else if (rec instanceof NSRecord) {
               NSRecord nsRec = (NSRecord) rec;
            if(searchRecords.containsKey("Additional Name")) {
                recordValues = searchRecords.get("Additional Name");
            }
            tempstr = nsRec.getAdditionalName().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Additional Name", newRecordValues);
            }recordValues.clear();
            if(searchRecords.containsKey("Target")) {
                recordValues = searchRecords.get("Target");
            }
            tempstr = nsRec.getTarget().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Target", newRecordValues);
            }
        } else if (rec instanceof SOARecord) {
               SOARecord soaRec = (SOARecord) rec;
            if(searchRecords.containsKey("Admin")) {
                recordValues = searchRecords.get("Admin");
            }
            tempstr = soaRec.getAdmin().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Admin", newRecordValues);
            }recordValues.clear();
            if(searchRecords.containsKey("Host")) {
                recordValues = searchRecords.get("Host");
            }
            tempstr = soaRec.getHost().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Host", newRecordValues);
            }
        } else if (rec instanceof CNAMERecord) {
            CNAMERecord cnameRec = (CNAMERecord) rec;
            if(searchRecords.containsKey("Alias")) {
                recordValues = searchRecords.get("Alias");
            }
            tempstr = cnameRec.getAlias().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Alias", newRecordValues);
            }recordValues.clear();
            if(searchRecords.containsKey("Target")) {
                recordValues = searchRecords.get("Target");
            }
            tempstr = cnameRec.getTarget().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Target", newRecordValues);
            }
        } else if (rec instanceof PTRRecord) {
            PTRRecord ptrRec = (PTRRecord) rec;
            if(searchRecords.containsKey("Target")) {
                recordValues = searchRecords.get("Target");
            }
            tempstr = ptrRec.getTarget().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                searchRecords.put("Target", recordValues);
            }
        } else if (rec instanceof SRVRecord) {
               SRVRecord srvRec = (SRVRecord) rec;
            if(searchRecords.containsKey("Additional Name")) {
                recordValues = searchRecords.get("Additional Name");
            }
            tempstr = srvRec.getAdditionalName().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Additional Name", newRecordValues);
            }recordValues.clear();
            if(searchRecords.containsKey("Port")) {
                recordValues = new ArrayList<String>(searchRecords.get("Port"));
            }
            tempstr = String.valueOf(srvRec.getPort());
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Port", newRecordValues);
            }recordValues.clear();
            if(searchRecords.containsKey("Target")) {
                recordValues = searchRecords.get("Target");
            }
            tempstr = srvRec.getTarget().toString();
            if (!recordValues.contains(tempstr)) {
                recordValues.add(tempstr);
                ArrayList<String> newRecordValues =  new ArrayList<String>();
                newRecordValues.addAll(recordValues);
                searchRecords.put("Target", newRecordValues);
            }
        }
    }

    private Boolean searchAttrValue(){

        ArrayList<String> rcdValues = searchRecords.get(searchField);
        if(rcdValues != null) {
            String tempStr = rcdValues.toString();
            resolvedIp = tempStr.substring(1, tempStr.length() - 1);
            if (!searchValues.isEmpty()) {
                for (String searchVal : searchValues) {
                    // One missing value fails the whole search; extra collected values do not
                    // matter.
                    if (!rcdValues.contains(searchVal)) {
                        return false;
                    }
                }return true;
            }
        }return false;
    }

}
