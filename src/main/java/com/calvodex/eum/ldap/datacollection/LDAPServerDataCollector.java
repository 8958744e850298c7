/*
 * Collects one availability and timing sample from an LDAP server for a monitor.
 * startDatacollection records the monitor ID, location ID and a timestamp. callMain then logs in
 * through getInitialContext, times a subtree search through searchAttributes, optionally runs a
 * second search that compares an attribute value, and closes the context. Results are held in
 * instance fields that getReponseHashMap and getReponseInXml read afterwards, so callMain must
 * finish before the response is built. The directory context in ctx is shared by these methods and
 * is closed and set to null at the end of each run.
 */
package com.calvodex.eum.ldap.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPServerDataCollector implements DataCollectorInterface {


    /**
     * Module tag passed to EUMLog for the log lines this class writes.
     */
    String mod = "LDAP";

    /**
     * Set by getInitialContext through callMain, searched by searchAttributes, then closed and
     * reset to null at the end of callMain; it stays null when the login failed.
     */
    private DirContext ctx = null; // Context

    /* LDAP connection Properties */
    private String initCTX = "com.sun.jndi.ldap.LdapCtxFactory";
    /**
     * These are defaults only: each login in getInitialContext overwrites providerURL, userCN,
     * userPW and ldapPort from the configuration, and ldapTimeOut only when a Timeout is given.
     */
    private String providerURL = "ldap://localhost:389";
    private String userCN = "root";
    private String userPW = "public";
    private String ldapTimeOut = "1000";
    private String authType = "Simple";
    private int ldapPort = 389;

    /* Final output values which need to be sent to server */
    private String logintime = "";
    /**
     * The result fields are kept as strings for the XML response and live on the instance;
     * startDatacollection does not reset them, so a value stays from an earlier run unless
     * callMain writes it again.
     */
    private String script_availability = "0";
    private String availability = "1";
    private String script_message = "";
    private String searchtime = "";
    private String responsetime = "";
    private String script_responsetime = "";
    private String searchmatching = "";
    private String searchrowcount = "";
    /**
     * Stays 1000 when login throws a non-naming exception, becomes 0 after a successful login and
     * 5201 when login throws NamingException; script_message is looked up from this code through
     * Util.getApmErrKey.
     */
    private int errorCode = 1000;
    private String mid = "";
    private String locationId = "0";
    /**
     * Epoch milliseconds taken when startDatacollection starts, written out as the ct attribute.
     */
    private long collectionTime = 0;


    @Override
    public HashMap startDatacollection(Hashtable config) {
        // Values are turned into strings by concatenation, so any object type is accepted; an
        // absent key keeps the previous mid or locationId.
        if (config.containsKey("mid")) {
            mid = "" + config.get("mid");
        }
        if (config.containsKey("locid")) {
            locationId = "" + config.get("locid");
        }
        collectionTime = System.currentTimeMillis();
        callMain(config);
        // callMain handles login and search failures itself, so a response is built even when the
        // server cannot be reached.
        HashMap res = getReponseHashMap();
        return res;
    }


    /**
     * Logs in to the LDAP server, runs the configured search and records the
     * login time, search time, total response time, the search matching result
     * and the number of rows found.
     *
     * @param props the monitor configuration, e.g. LDAP_Server, LDAP_Server_Port,
     *              Is_Secured, UserName, Password, Timeout, Matching_Attribute,
     *              Filter_Condition, Search_Result, Search_Base, Search_Filter
     */

    public void callMain(Hashtable props) {

        EUMLog.log(mod, "[LDAP DC] Configuration : " + props.keys());

        try {
            long firstTime = 0l;
            long afterLogin = 0l;
            long afterSearch = 0l;
            // All times are wall-clock milliseconds. For example, a 120 ms login and a 30 ms
            // search give logintime "120", searchtime "30" and totalresponsetime "150".
            firstTime = System.currentTimeMillis();
            try {
                ctx = getInitialContext(props);
                // Reached only when the context was created, so errorCode 0 marks a successful
                // bind.
                errorCode = 0;
            } catch (NamingException ex) {
                ex.printStackTrace();
                afterLogin = System.currentTimeMillis();
                long loginMS = afterLogin - firstTime;
                logintime = "" + loginMS;
                script_availability = "1";
                availability = "0";
                // NamingException is caught before the general Exception so that naming failures
                // get their own code.
                errorCode = 5201;
                script_message = Util.getApmErrKey(errorCode);
            } catch (Exception ex) {
                ex.printStackTrace();
                afterLogin = System.currentTimeMillis();
                long loginMS = afterLogin - firstTime;
                logintime = "" + loginMS;
                script_availability = "1";
                availability = "0";
                errorCode = 1000;
                script_message = Util.getApmErrKey(errorCode);
            }

            // Runs even after a failed login, replacing the login time taken in the catch blocks;
            // the search then runs on a null ctx.
            afterLogin = System.currentTimeMillis();
            long loginMS = afterLogin - firstTime;
            logintime = "" + loginMS;

            try {
                // With the false flag, searchAttributes runs the search and closes the results
                // unread, so this call only measures search time; its boolean result is ignored.
                searchAttributes(props, false);

            } catch (Exception ex) {
                EUMLog.log("LDAP", "Exception while searching the Attribute");
                ex.printStackTrace();
                afterSearch = System.currentTimeMillis();
                long timeForSearch = afterSearch - afterLogin;
                searchtime = "" + timeForSearch;
            }

            // Recomputed after the catch as well, so searchtime reflects this timestamp whether or
            // not the search threw.
            afterSearch = System.currentTimeMillis();
            long timeForSearch = afterSearch - afterLogin;
            searchtime = "" + timeForSearch;

            long totalResponseTime = loginMS + timeForSearch;
            responsetime = "" + totalResponseTime;

            // script_responsetime reports only the login portion, not the search.
            script_responsetime = "" + loginMS;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        script_availability = "0";

        /* Checks whether the Matching_Attribute values of the entries found under
         * Search_Base satisfy the Filter_Condition against the Search_Result value.
         * Skipped when no Search_Result is configured.
         */

        try {
            // Only an empty or whitespace-only Search_Result value yields "-".
            if (("" + props.get("Search_Result")).trim().equals("")) {
                searchmatching = "-";
            } else {
                // searchAttributes returns false when a value met the condition, so false maps to
                // "success" here.
                boolean searchMatch = searchAttributes(props, true);
                if (searchMatch == false) {
                    searchmatching = "success";
                } else {
                    searchmatching = "Failed - LDAP Server does not have any matching value";
                }
            }
        } catch (Exception ex) {
            EUMLog.log("LDAP", "Exception while searching the Server");
            // A NamingException rethrown by searchAttributes lands here; the row count it recorded
            // before rethrowing is still reported.
            searchmatching = "Failed - we faced problem while searching in LDAP Server";
        }
        // The context is closed here rather than after each search, so both searchAttributes calls
        // reuse one connection; setting it to null keeps the next run from using a stale context.
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ex) {
                ex.printStackTrace();
            }
            ctx = null;
        }
    }

    /**
     * Public method to login to the LDAP server
     *
     * @param propValues the monitor configuration
     * @return the connected directory context
     * @throws Exception if the login fails or the configuration is invalid
     */

    public DirContext getInitialContext(Hashtable propValues) throws Exception {
        // Builds the JNDI environment from the monitor configuration; creating the
        // InitialDirContext at the end connects and binds, so login failures surface as exceptions
        // from that last line.
        Properties props = new Properties();
        // Resolved against the process working directory, and used only for ldaps when no trust
        // store is already configured for the JVM.
        String trustStoreFile = new File(".").getAbsolutePath() + File.separator + "conf/Truststore.truststore";
        String hostName = "" + propValues.get("LDAP_Server");
        // A missing or non-numeric port throws NumberFormatException, which callMain records as
        // error code 1000.
        ldapPort = Integer.parseInt("" + propValues.get("LDAP_Server_Port"));
        userCN = "" + propValues.get("UserName");
        userPW = "" + propValues.get("Password");
        String SSL = "" + propValues.get("Is_Secured");
        // Only the exact lowercase value "yes" selects ldaps.
        boolean isSSL = SSL.equals("yes");
        if (propValues.get("Timeout") != null && !("" + propValues.get("Timeout")).equals("")) {
            int timeout = Integer.parseInt("" + propValues.get("Timeout"));
            // Timeout is given in seconds and becomes the connect timeout in milliseconds, e.g.
            // "5" becomes "5000"; a blank or absent Timeout keeps the current ldapTimeOut.
            ldapTimeOut = new Integer(timeout * 1000).toString();
        }
        if (isSSL) {
            providerURL = new StringBuffer("ldaps://").append(hostName).append(":").append(ldapPort)
                    .toString();
            props.put("java.naming.security.protocol", "ssl");
            if (System.getProperty("javax.net.ssl.trustStore") == null) {
                // This is a JVM-wide system property, so it also applies to other TLS connections
                // in the process that use the default trust store.
                System.setProperty("javax.net.ssl.trustStore", trustStoreFile);
            }
        } else {
            providerURL = new StringBuffer("ldap://").append(hostName).append(":").append(ldapPort)
                    .toString();
        }
        props.put("java.naming.factory.initial", initCTX);
        props.put("java.naming.provider.url", providerURL);
        props.put("java.naming.security.authentication", authType);
        props.put("com.sun.jndi.ldap.connect.timeout", ldapTimeOut);
        // When the user name is empty, no principal or credentials are added to the environment.
        if (userCN != null && !userCN.equals("")) {
            props.put("java.naming.security.principal", userCN);
            props.put("java.naming.security.credentials", userPW == null ? "" : userPW);
        }
        return new InitialDirContext(props);
    }

    /**
     * Do the search operation in LDAP Server and give the return value.
     *
     * @param prop        -  Entire Properties
     * @param checkResult - whether to compare the returned Matching_Attribute
     *                      values with the Search_Result value
     * @return false if a returned value satisfied the filter condition,
     * true otherwise
     */

    public boolean searchAttributes(Hashtable prop, boolean checkResult) throws NamingException {
        // toReturn starts true, meaning no match yet, and turns false on the first value that
        // meets the condition; the if (toReturn) guard then ignores later values, so the first
        // match decides.
        boolean toReturn = true;

        String mySearchBase = "" + prop.get("Search_Base");
        String myfilter = "" + prop.get("Search_Filter");
        String filterCondition = "" + prop.get("Filter_Condition");
        // Counts the entries returned by the comparison search; it is copied to searchrowcount on
        // normal return and in both catch blocks.
        int numofrow = 0;
        // An empty Search_Filter falls back to matching every entry.
        if (myfilter == null || myfilter.equals(""))
            myfilter = "objectclass=*";
        SearchControls constraints = new SearchControls();
        NamingEnumeration results = null;
        // SUBTREE_SCOPE covers the base entry and everything below it.
        constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
        try {
            if (checkResult == false) {
                // The early return skips the row count update at the end, so searchrowcount is
                // written only by the comparison path or by a failure.
                results = ctx.search(mySearchBase, myfilter, constraints);
                results.close();
                return true;
            } else {
                String matchingAttr = "" + prop.get("Matching_Attribute");
                String matchingValue = "" + prop.get("Search_Result");
                String[] attrIDs = {matchingAttr};
                // Only the Matching_Attribute is requested, so each result carries at most that
                // one attribute.
                constraints.setReturningAttributes(attrIDs);
                results = ctx.search(mySearchBase, myfilter, constraints);
                while ((results != null) && results.hasMoreElements()) {
                    numofrow++;
                    SearchResult sr = (SearchResult) results.nextElement();
                    Attributes attr = sr.getAttributes();
                    for (NamingEnumeration ne = attr.getAll(); ne.hasMore();) {
                        Attribute att = (Attribute) ne.next();
                        Enumeration vals = att.getAll();
                        while (vals.hasMoreElements()) {
                            String attrValue = (String) vals.nextElement();
                            if (toReturn) {
                                // Every value of the attribute is tested. For example, with
                                // equals, Search_Result "Admin" and values "user" then "ADMIN",
                                // "user" leaves true and "ADMIN" matches ignoring case, which sets
                                // false. With notequals, the first value that differs sets false.
                                // contains is case-sensitive, and an unknown Filter_Condition
                                // leaves true, which callMain reports as failed.
                                if (filterCondition.equals("equals")) {
                                    toReturn = (attrValue.equalsIgnoreCase(matchingValue) ? false : true);
                                } else if (filterCondition.equals("notequals")) {
                                    toReturn = (attrValue.equalsIgnoreCase(matchingValue) ? true : false);
                                } else if (filterCondition.equals("contains")) {
                                    toReturn = (attrValue.contains(matchingValue) ? false : true);
                                }
                            }
                        }
                    }
                }
            }
        } catch (NamingException ee) {
            // Naming failures are rethrown after the rows seen so far are recorded, so the catch
            // in callMain decides the matching result.
            EUMLog.log(mod, "[LDAP DC ] Exception in SearchAttribute : " + ee.getMessage());
            ee.printStackTrace();
            searchrowcount = "" + numofrow;
            throw ee;
        } catch (Exception ex) {
            // Other exceptions are logged and not rethrown, and the method returns whatever
            // toReturn held at that point.
            EUMLog.log(mod, "[LDAP DC] Exception in SearchAttribute : " + ex.getMessage());
            ex.printStackTrace();
            searchrowcount = "" + numofrow;
        }
        searchrowcount = "" + numofrow;
        return toReturn;
    }

    private String getReponseInXml() {
        // Builds one empty DC element that carries every result field as an attribute, plus ct
        // from collectionTime.
        String xmlresponse = new StringBuilder()
                .append("<?xml version=\"1.0\" standalone=\"no\"?>\n")
                .append("<DC mid=\"").append(mid).append("\" ")
                .append("availability=\"").append(availability).append("\" ")
                .append("logintime=\"").append(logintime).append("\" ")
                .append("script_availability=\"").append(script_availability).append("\" ")
                .append("script_responsetime=\"").append(script_responsetime).append("\" ")
                .append("error_code=\"").append(errorCode).append("\" ")
                .append("script_message=\"").append(script_message).append("\" ")
                .append("searchtime=\"").append(searchtime).append("\" ")
                .append("totalresponsetime=\"").append(responsetime).append("\" ")
                .append("location_Id=\"").append(locationId).append("\" ")
                .append("searchmatching=\"").append(searchmatching).append("\" ")
                .append("searchrowcount=\"").append(searchrowcount).append("\" ")
                .append("ct=\"").append(collectionTime).append("\" ")
                .append(">").append("\n")
                .append("</DC>").toString();
        return xmlresponse;
    }


    private HashMap<String, String> getReponseHashMap() {
        HashMap<String, String> result = new HashMap<String, String>();
        // The map holds the monitor ID and the XML under "xmlResponse", and is logged in full
        // before it is returned.
        result.put("mid", mid);
        result.put("xmlResponse", getReponseInXml());
        EUMLog.log(mod, "Output : " + result);
        return result;
    }

    public static void main(String[] arr) {
    }


}
