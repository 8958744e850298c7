/*
 * Runs a multi-step URL check and returns its results as XML. startDatacollection first reads a
 * config Hashtable into fields and into a shared commonprops table, loads the step list and
 * gathers $-prefixed dynamic parameters. doDataCollection then runs each step in order through its
 * own URLDataCollector, giving it the common settings and the current dynamic parameters, and
 * keeps each step's result map in seqResponseDetails. A failing critical step ends the run early.
 * getResponseInXml joins each step's XML fragment inside one RESULTS element, stored in
 * responseprops under "xmlResponse". Screenshot flags, or a 615 failure under certain ObjectHolder
 * conditions, hand the work to GeckoDataCollector.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.datacollection.GeckoDataCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

 public class URLSequenceDataCollector implements DiscoveryInterface
 {
   private static Logger logger = Logger.getLogger("URL");
   /**
    * Compared with each step's parsed "availability" result; a missing or unparsable value counts
    * as UNAVAILABLE.
    */
   public static final int AVAILABLE = 1;
   public static final int UNAVAILABLE = 0;
   boolean remoteAgent = Boolean.FALSE;
   /**
    * Replaced in setProperties by an https URL built from the "postUrl" setting.
    */
   private String idcLocUrl = "http://www.site24x7.com/receivemultipartdata";
   private String postUrl = "www.site24x7.com";
   private String userid = "";
   private String headernames = "";
   private String headervalues = "";
   private String useragent = "Site24x7";
   private boolean isProxyRequired = Boolean.FALSE;
   private String proxyHost = "";
   private int proxyPort = 80;
   private String proxyUsername = "";
   private String proxyPassword = "";
   private String basicAuthUsername = "";
   private String basicAuthPassword = "";
   private String context = "urlsequence";
   private String monitorid = "-1";
   private long lastUpdatedTime = -1L;
   private String locid = "-1";
   private String userroles = "FREEUSER";
   private boolean printlogs = Boolean.FALSE;
   private boolean retry = Boolean.FALSE;
   private int retryDelay = 5;
   private String clientToUse = "4";
   private String headersDelimitter = "_sep_";
   private String collectionTime = "";

   private String xmlresponse = "";
   private String monitortype = "URL-SEQ";

   /**
    * Stays null until setProperties sees at least one step. The same map is handed to each step,
    * and after a step it is replaced by that step collector's dynamic props when they are
    * non-null.
    */
   private HashMap<String, String> dynamicparams = null;
   /**
    * Copied into every step's table by doDataCollection, overwriting any step keys of the same
    * name.
    */
   private java.util.Hashtable<String, String> commonprops = new Hashtable();

   /**
    * One Hashtable of request settings per step, run in list order.
    */
   private ArrayList seqRequestDetails = new ArrayList();
   private int currentstatus = AVAILABLE;
   private HashMap responseprops = new HashMap();
   /**
    * Result maps in run order; a step's map is added before its checks, so a step that ends the
    * sequence still appears in the XML.
    */
   private ArrayList seqResponseDetails = new ArrayList();
   private boolean storeHtmlResp = Boolean.FALSE;
   private boolean screenshotDC = Boolean.FALSE;
   private boolean recheckScreenShotDC = Boolean.FALSE;
   private boolean isDiscovery = false;
   /**
    * Set by doDataCollection and read by startDatacollection right after it, to decide on the
    * screenshot retry.
    */
   private boolean isSSLScreenshotRecheck = Boolean.FALSE;
   public URLSequenceDataCollector()
   {
   }

   
   /**
    * Call after doDataCollection so the XML includes every step that ran.
    */
   public void getResponseProps()
   {
      getResponseInXml();
      responseprops.put("xmlResponse", xmlresponse);
   }

   /**
    * Only steps with a "UrlXmlresponse" entry contribute, in run order. Example: mid 12, locid 3,
    * ct 1000 gives <RESULTS mid="12" locid="3" ct="1000">, then the fragments, then the closing
    * tag.
    */
   public void getResponseInXml()
   {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" standalone=\"no\"?>");
      sb.append("\n<RESULTS");
      sb.append(" mid=\"").append(String.valueOf(monitorid)).append("\"");
      sb.append(" locid=\"").append(String.valueOf(locid)).append("\"");
      sb.append(" ct=\"").append(String.valueOf(collectionTime)).append("\"");
      if (isDiscovery){
          sb.append(" discovery=\"true\"");
      }
      sb.append(">");
      int respSize = seqResponseDetails.size();
      for(int i = 0; i < respSize; i++)
      {
        HashMap stepResponseMap = (HashMap)seqResponseDetails.get(i);
        if(stepResponseMap.get("UrlXmlresponse") != null)
        {
           String stepResponse = (String)stepResponseMap.get("UrlXmlresponse");
           sb.append(stepResponse);
        }
     }
     sb.append("\n</RESULTS>");
     xmlresponse = sb.toString();
   }

     /**
      * setProperties must run first, because both the screenshot decision and the sequence depend
      * on the fields it fills. With either screenshot flag set, the whole config goes to
      * GeckoDataCollector and no steps run here.
      */
     @Override
     public HashMap startDatacollection(Hashtable config)
   {
     setProperties(config);
     logger.log(Level.INFO, monitorid + " URLSequenceDataCollector: screenshotDC=" + screenshotDC + ", recheckScreenShot=" + recheckScreenShotDC);
     if (screenshotDC || recheckScreenShotDC) {
         com.calvodex.eum.wpa.datacollection.GeckoDataCollector dc = new GeckoDataCollector();
         return dc.startDatacollection(config);
     }

     doDataCollection();
     // A critical step failed with code 615 under the ObjectHolder conditions, so the same config
     // is tried once through the screenshot collector.
     if(isSSLScreenshotRecheck) {
         try {
             logger.log(Level.INFO, monitorid+ "Retrying using Screenshot in URLSequenceDataCollector(615 Error)");
             com.calvodex.eum.wpa.datacollection.GeckoDataCollector dc = new GeckoDataCollector();
             HashMap screenshotResponse = dc.startDatacollection(config);
             String screenshotXmlResp = (String)screenshotResponse.get("xmlResponse");
             
             // The screenshot result is used only if it holds at least one Url element; otherwise
             // this collector's own step results are returned.
             if(screenshotXmlResp.contains("<Url")) {
                // replaceAll reads its pattern as a regex, but these tag prefixes have no special
                // characters. The ct attribute goes into every matching tag, e.g. <Url id becomes
                // <Url ct="1000" id.
                screenshotXmlResp = screenshotXmlResp.replaceAll("<RESULTS" , "<RESULTS ct=\"" + collectionTime + "\"");
                screenshotXmlResp = screenshotXmlResp.replaceAll("<Url" , "<Url ct=\"" + collectionTime + "\"");
                screenshotResponse.put("xmlResponse", screenshotXmlResp);
                logger.log(Level.INFO, monitorid + "RESPONSE FROM SCREENSHOT DC - URLSeq" + screenshotResponse);
                return screenshotResponse;
             }
             else {
                 logger.log(Level.INFO, monitorid + "Empty Response Received in Screenshot DC");
                 getResponseProps();
                 return responseprops;
             }
         }
         catch(Exception ex) {
                logger.log(Level.INFO, monitorid + "Exception occured in Screenshot DC");
                getResponseProps();
                return responseprops;
            }
     }
     getResponseProps();
     return responseprops;
   }

   /**
    * Each key is read with a default, so a missing key keeps the field's current value. proxyPort,
    * retryDelay, ut and currentstatus go through Integer or Long parsing, which throws on
    * non-numeric text and aborts startDatacollection.
    */
   public void setProperties(Hashtable config)
   {
     this.monitorid = Util.getProperty(config, "mid", "" + this.monitorid);
     this.remoteAgent = Boolean.valueOf(Util.getProperty(config, "isRemoteAgent", String.valueOf(Boolean.FALSE)));
     String reqHostIP = Util.getProperty(config, "reqHostIP", null);
     // Fixed at "80" and only logged; the config is never consulted for it.
     String reqHostPort = "80";
     logger.log(Level.INFO, this.monitorid + " :Request from  IDC_IP= " + reqHostIP + ", IDC_PORT=" + reqHostPort);
     this.isProxyRequired = Boolean.valueOf(Util.getProperty(config, "isProxyRequired", String.valueOf(Boolean.FALSE)));
     this.idcLocUrl = "https://" + Util.getProperty(config, "postUrl", this.postUrl) + "/receivemultipartdata";
     this.userid = Util.getProperty(config, "uid", "");




     this.collectionTime = Util.getProperty(config, "ct", System.currentTimeMillis() + "");


     this.locid = Util.getProperty(config, "locid", "" + this.locid);
     // Default context is mid_locid_millis, e.g. 12_3_<millis>. An explicit "context" setting read
     // below replaces it.
     this.context = String.valueOf(this.monitorid) + "_" + String.valueOf(this.locid) + "_" + System.currentTimeMillis();
     // Without a proxy these fields keep their defaults ("" and 80), which are still copied into
     // commonprops.
     if (this.isProxyRequired) {
       this.proxyHost = Util.getProperty(config, "proxyHost", this.proxyHost);
       this.proxyPort = Integer.parseInt(Util.getProperty(config, "proxyPort", "" + this.proxyPort));
       this.proxyUsername = Util.getProperty(config, "proxyUsername", this.proxyUsername);
       this.proxyPassword = Util.getProperty(config, "proxyPassword", this.proxyPassword);
     }

     this.monitortype = Util.getProperty(config, "mt", this.monitortype);
     this.context = Util.getProperty(config, "context", this.context);

     // Only a parsed value of exactly 1 turns on the detailed dynamic-parameter logging.
     int logging = Util.parseInt(Util.getProperty(config, "log", "0"), 0);
     if (logging == 1) {
       this.printlogs = true;
     }
     this.retry = Boolean.valueOf(Util.getProperty(config, "retry", String.valueOf(Boolean.FALSE)));
     this.retryDelay = Integer.parseInt(Util.getProperty(config, "retryDelay", "" + this.retryDelay));

     this.lastUpdatedTime = Long.parseLong(Util.getProperty(config, "ut", "" + this.lastUpdatedTime));
     this.currentstatus = Integer.parseInt(Util.getProperty(config, "currentstatus", "" + this.currentstatus));

     this.userroles = Util.getProperty(config, "userroles", this.userroles);

     this.storeHtmlResp = Boolean.valueOf(Util.getProperty(config, "storeHtmlResp", String.valueOf(Boolean.FALSE)));
     this.screenshotDC = Boolean.valueOf(Util.getProperty(config, "screenshotDC", String.valueOf(Boolean.FALSE)));
     this.recheckScreenShotDC = Boolean.valueOf(Util.getProperty(config, "recheckScreenShotDC", String.valueOf(Boolean.FALSE)));


     // These entries reach every step through doDataCollection; the key names are the ones the
     // step collector reads.
     this.commonprops.put("context", this.context);
     this.commonprops.put("isProxyRequired", String.valueOf(this.isProxyRequired));
     this.commonprops.put("idcLocUrl", String.valueOf(this.idcLocUrl));
     this.commonprops.put("postUrl", String.valueOf(Util.getProperty(config, "postUrl", this.postUrl)));
     this.commonprops.put("isRemoteAgent", String.valueOf(this.remoteAgent));
     this.commonprops.put("storeHtmlResp", String.valueOf(this.storeHtmlResp));
     if (reqHostIP != null) {
       this.commonprops.put("reqHostIP", String.valueOf(reqHostIP));
     }
     this.commonprops.put("proxyHost", this.proxyHost);
             this.commonprops.put("ct", this.collectionTime);
     this.commonprops.put("proxyPort", String.valueOf(this.proxyPort));
     this.commonprops.put("proxyUsername", this.proxyUsername);
     this.commonprops.put("proxyPassword", this.proxyPassword);
     this.commonprops.put("mt", this.monitortype);
     this.commonprops.put("log", String.valueOf(logging));
     this.commonprops.put("http", this.clientToUse);
     this.commonprops.put("retry", String.valueOf(this.retry));
     this.commonprops.put("retryDelay", String.valueOf(this.retryDelay));
     this.commonprops.put("locid", String.valueOf(this.locid));
     this.commonprops.put("ut", String.valueOf(this.lastUpdatedTime));
     this.commonprops.put("currentstatus", String.valueOf(this.currentstatus));
     this.commonprops.put("userroles", this.userroles);
     this.commonprops.put("uid", this.userid+"");

     // The step list may arrive as a String, decoded by Util.getObject, or as an ArrayList. Any
     // other type leaves the previous list, which starts empty.
     if(config.get("sequence") instanceof String)
     {
     this.seqRequestDetails = (ArrayList)Util.getObject((String)config.get("sequence"));
     }
     else if(config.get("sequence") instanceof ArrayList)
     {
    	 this.seqRequestDetails = (ArrayList)config.get("sequence");
     }
     // Gathers $ parameters from each step's URL query and its "PD" data, URL query first.
     // Example: URL h/p?$a=1 with PD $b=2 gives $a=1&$b=2, hence {a=1, b=2}. A later step's
     // parameter replaces an earlier one of the same name.
     int stepsCount = this.seqRequestDetails.size();
     for (int j = 0; j < stepsCount; j++) {
       Hashtable configprops = (Hashtable)this.seqRequestDetails.get(j);
       String queryString = Util.getProperty(configprops, "PD", "");
       String url = Util.getProperty(configprops, "a", "");
       if (url.indexOf('?') != -1) {
         queryString = url.substring(url.indexOf('?') + 1) + "&" + queryString;
       }
       if (this.dynamicparams == null) {
         this.dynamicparams = new HashMap();
       }
       this.dynamicparams.putAll(getDynamicParams(queryString));
     }
   }

   /**
    * A null input causes an exception that is caught here, so null becomes "" and callers can
    * check length without a null test.
    */
   private static String trim(String str)
   {
     try
     {
       str = str.trim();
     }
     catch (Exception e)
     {
       str = "";
     }
     return str;
   }

   /**
    * Trims, then parses. Any failure, including the text "null" built from a missing map entry,
    * returns the default.
    */
   private int parseInt(String value, int defaultvalue)
   {
     try {
       value = value.trim();
       int val = Integer.parseInt(value);
       return val; } catch (Exception e) {
     }
     return defaultvalue;
   }

   /**
    * Each step gets a fresh URLDataCollector. Any exception is logged and swallowed, so steps
    * already added to seqResponseDetails still reach the XML.
    */
   public void doDataCollection()
   {
     URLDataCollector urldc = null;
     try {
       int stepscount = this.seqRequestDetails.size();
       if (stepscount > 0) {
         for (int i = 0; i < stepscount; i++) {
           urldc = new URLDataCollector();
           Hashtable steprequestprops = (Hashtable)this.seqRequestDetails.get(i);
           // This changes the caller's step table in place. dynamicparams is non-null here,
           // because setProperties created it for a non-empty list, and Hashtable rejects null
           // values.
           steprequestprops.putAll(this.commonprops);
           steprequestprops.put("dynamicparams", this.dynamicparams);
           
           
           
           
           
           
           // urlid only labels log lines; a missing or unparsable "mid" leaves -1.
           Long urlid = -1L;
           if(steprequestprops.get("mid") != null)
           {
        	   urlid = Util.parseLong((String)steprequestprops.get("mid"), -1L);
           }
          // Normalised to 0 for critical or 1 for non-critical: any other parsed value, e.g. "2",
          // becomes 1.
          int urlSeverity = 0;
           if(steprequestprops.get("urlSeverity") != null)
           {
        	   urlSeverity = Util.parseInt((String)steprequestprops.get("urlSeverity"), 0);
        	   if(urlSeverity != 0)
        	   {
        		   urlSeverity = 1;
        	   }
           }
           // Non-critical steps never store the HTML body, whatever the common setting says.
           if(urlSeverity == 1)
           {
        	   logger.log(Level.INFO, this.monitorid + "("+urlid+") : As URLSeverity Non-Critical : storeHtmlResp made as False");
        	   steprequestprops.put("storeHtmlResp", String.valueOf(Boolean.FALSE));      
           }
           // The result map is stored before any check, so the step that stops the sequence is
           // still reported.
           HashMap stepresponseprops = urldc.startDatacollection(steprequestprops);
           this.seqResponseDetails.add(stepresponseprops);
           int stepAvailability = parseInt(""+stepresponseprops.get("availability"), UNAVAILABLE);
           
           logger.log(Level.INFO, this.monitorid + "("+urlid+") : StepAvailability="+stepAvailability + ", UrlSeverity=" +urlSeverity);
           // An unavailable critical step ends the run; an unavailable non-critical step only logs
           // and continues.
           if ((stepAvailability == UNAVAILABLE)) {
        	   if(urlSeverity == 0)
        	   {
                   // A missing response code parses to -1, so it never triggers the recheck.
                   int stepResponseCode = parseInt("" + stepresponseprops.get("responsecode"), -1);
                   if (com.calvodex.eum.agent.util.ObjectHolder.isSite24x7() && !com.calvodex.eum.agent.util.ObjectHolder.isProbe() && stepResponseCode == 615) {
                       isSSLScreenshotRecheck = Boolean.TRUE;
                   }
                   logger.log(Level.INFO, this.monitorid + " : Stop sequence as Availability Fails");
                   return;
        	   }
        	   else
        	   {
        		   logger.log(Level.INFO, this.monitorid + " : Sequence Continues after Availability Failed");
        	   }
          }

           // An available step still fails on a non-empty availability string, a non-empty
           // unavailability string, or a regExStatus of "true". Each check stops the run only for
           // a critical step.
           if(stepAvailability == AVAILABLE){
        	   if(stepresponseprops.get("availableFailedString") != null)  {       
                   String availFailedString = trim((String) stepresponseprops.get("availableFailedString"));

                   if(availFailedString.length() > 0)    {
                	   if(urlSeverity == 0)
                       {
                		   logger.log(Level.INFO, this.monitorid + " : Stop sequence as AvailabilityString Check Fails");
                		   return;
                       }
                       else
                       {
                    	   logger.log(Level.INFO, this.monitorid + " : Continue sequence after AvailabilityString Check Failed");
                       }
           	 
              }
        	   }
			if(stepresponseprops.get("unAvailableFailedString") != null)  {       
                   String unAvailFailedString = trim((String) stepresponseprops.get("unAvailableFailedString"));

                   if(unAvailFailedString.length() > 0) {
                	   if(urlSeverity == 0)
                	   {
                		     logger.log(Level.INFO, this.monitorid + " : Stop sequence as UnAvailabilityString Check Fails");
                	   return;
                	   }
                	   else
                       {
                    	   logger.log(Level.INFO, this.monitorid + " : Continue sequence after UnAvailabilityString Check Failed");
                       }
                   }
       	  }    // Handling Regex Condition
				if(stepresponseprops.get("regExStatus") != null)  {       
                     String regExStatus_val = (String) stepresponseprops.get("regExStatus");
                     String regExStatus = trim(regExStatus_val);
                     // Only the exact text "true", after trimming, is treated as a failed regex
                     // check.
                     if(regExStatus.equals("true")) {
                         if(urlSeverity == 0)
                         {
                             logger.log(Level.INFO, this.monitorid + " : Stop sequence as Regular Expression Check Fails");
                             return;
                         }
                         else
                         {
                             logger.log(Level.INFO, this.monitorid + " : Continue sequence after Regular Expression Check Failed");
                         }
                     }
         	  }
           }


           // The step's dynamic props replace the shared map as a whole for the next step; null
           // keeps the previous map.
           if (urldc.getDynamicProps() != null) {
             this.dynamicparams = urldc.getDynamicProps();
           }
      }
     }
   }
     catch (Exception e) {
       logger.log(Level.INFO, this.monitorid + " : Exception in SEQ DoDataCollection : " + e);
       logger.log(Level.INFO, Util.getStackTrace(e));
     } finally {
       // urldc is set only when the list had at least one step, so an empty sequence skips
       // shutdown. Shutdown runs once per run, keyed by context, even after an early return.
       if (urldc != null)
         URLDataCollector.shutdown(this.context);
     }
   }

   /**
    * Splits on &; StringTokenizer skips empty tokens, and only tokens starting with $ are kept.
    * "$name=value" maps the name to the URL-decoded value, and "$name" maps to "". Example:
    * "$tok=a%20b&x=1&$flag" gives {tok="a b", flag=""}. A repeated name keeps its last value.
    */
   public Map<String, String> getDynamicParams(String querystring)
   {
     StringTokenizer tokens = new StringTokenizer(querystring, "&");
     Map list = new Hashtable();
     while (tokens.hasMoreTokens())
     {
       String s = tokens.nextToken();
       if (s.startsWith("$")) {
         int i = s.indexOf('=');
         String paramValue;
         if (i != -1)
         {

           String paramName = s.substring( 1, i );

           paramValue = s.substring(i + 1);

           String tempParamValue = s.substring(i + 1);
           try
           {
             // The single-argument decode uses the platform default charset and turns '+' into a
             // space. If decoding fails, the raw value is kept.
             paramValue = URLDecoder.decode(paramValue);
           }
           catch (Exception e)
           {
             logger.log(Level.INFO, this.monitorid + " : DYNAMICPARAM DETAILS : Exception while decode(" + tempParamValue + ") is : " + e);
             paramValue = tempParamValue;
           }
           if (this.printlogs) {
             logger.log(Level.INFO, this.monitorid + " : DYNAMICPARAM DETAILS : Name=" + paramName + ", Value=" + paramValue);
           }

           list.put(paramName, paramValue);
         }
         else {
           String paramName = s.substring(1);
           if (this.printlogs) {
             logger.log(Level.INFO, this.monitorid + " : DYNAMICPARAM DETAILS : Name=" + paramName + ", Value=(Empty)");
           }
           list.put(paramName, "");
         }
       }
     }
     return list;
   }

 /**
  * The flag stays set on this instance, so every later XML from it carries discovery="true".
  */
 public HashMap discover(Hashtable config){
	 this.isDiscovery = true;
	 return startDatacollection(config);
 } 
   /**
    * null or blank input gives "" without decrypting; any other input is trimmed and decrypted
    * with a DES Encrypter.
    */
   public static String getDecryptedPassword(String encPassword)
   {
     encPassword = trim(encPassword);
     if (!encPassword.isEmpty()) {
       Encrypter encrypter = new Encrypter("DES", "<ENCRYPTION_KEY>");
       return encrypter.decrypt(encPassword);
     }
     return "";
   }

   /**
    * Expects two arguments: a text file of monitor ids, and a serialized ArrayList of Properties,
    * one per monitor. Each monitor whose URLID is in the id file is converted to step keys and run
    * through a fresh collector; results are built but not printed.
    */
   public static void main(String[] args)
   {
     Long seqid = 1000000158801L;
     Hashtable config = new Hashtable();
     config.put("mid", String.valueOf(seqid));
     config.put("isRemoteAgent", String.valueOf(Boolean.FALSE));
     config.put("reqHostIP", "devhost.example");
     Boolean isProxyRequired = Boolean.FALSE;
     config.put("isProxyRequired", String.valueOf(isProxyRequired));
     if (isProxyRequired) {
       config.put("proxyHost", "proxy.example");
       config.put("proxyPort", String.valueOf(80));
       config.put("proxyUsername", "devhost.example");
       config.put("proxyPassword", "<PROXY_PASSWORD>");
     }
     config.put("postUrl", "devhost.example:8443");
     config.put("uid", "1000000000289");


     config.put("ct", String.valueOf(System.currentTimeMillis()));
     config.put("mt", "URL-SEQ");
     config.put("context", String.valueOf(seqid));
     config.put("log", "1");
     config.put("retry", String.valueOf(Boolean.FALSE));
     config.put("retryDelay", "5");
     config.put("locid", "1");
     config.put("ut", String.valueOf(System.currentTimeMillis()));
     config.put("currentstatus", String.valueOf(1));
     config.put("userroles", "ENTUSER");

     config.put("storeHtmlResp", String.valueOf(Boolean.FALSE));
     config.put("screenshotDC", String.valueOf(Boolean.FALSE));
     config.put("recheckScreenShotDC", String.valueOf(Boolean.FALSE));

     if (args.length == 2) {
       try {
         ArrayList failedMonitors = new ArrayList();
         Scanner s = null;
         try
         {
           s = new Scanner(new File(args[0]));
           // Reading stops at the first token that is not a long.
           while (s.hasNextLong()) {
             failedMonitors.add(Long.valueOf(s.nextLong()));
           }
         } finally {
           s.close();
         }

         ArrayList allMonitors = new ArrayList();
         ObjectInputStream ois2 = null;
         FileInputStream fin2 = null;
         try
         {
           fin2 = new FileInputStream(args[1]);
           ois2 = new ObjectInputStream(fin2);

           allMonitors = (ArrayList)ois2.readObject();
         } finally {
           fin2.close();
           ois2.close();
         }

         logger.log(Level.INFO, "FFFFFF=" + failedMonitors.size());
         logger.log(Level.INFO, "AAAAAA=" + allMonitors.size());

         int j = 0; int f = failedMonitors.size(); int nowFailedCount = 0;
         for (int i = 0; i < allMonitors.size(); i++) {
           try {
             Properties props = (Properties)allMonitors.get(i);
                  // contains compares with equals, so URLID must be stored as a Long for a monitor
                  // to match.
                  if(failedMonitors.contains((Long)props.get("URLID")) )
             {
               j++;
               logger.log(Level.INFO, "===============================================================================================");
               Long urlid = (Long)props.get("URLID");

               Long userid = (Long)props.get("USER_ID");
               // config is shared across iterations, so these values and "sequence" are
               // overwritten for each matched monitor.
               config.put("uid", userid);

               config.put("mid", urlid);
                        
               ArrayList<Properties> sequence = (ArrayList<Properties>)props.get("sequence");

               for (Properties props1 : sequence)
               {
                 // Maps the stored column names to the short step keys. Each key first gets a
                 // default and is then replaced when its column is present, e.g. no METHOD gives
                 // "G".
                 props1.put("a", props1.get("URL"));
                 props1.put("mid", (props1.get("URLID") + ""));
                 props1.put("ua", "Site24x7");
                 if (props1.get("USER_AGENT") != null) {
                   props1.put("ua", props1.get("USER_AGENT"));
                 }
                 props1.put("un", "");
                 if (props1.get("USERID") != null) {
                   props1.put("un", (props1.get("USERID")));
                 }
                 props1.put("ps", "");
                 if (props1.get("ENC_PASSWORD") != null) {
                   String encAuthPassword = trim((String)props1.get("ENC_PASSWORD"));
                   String authPassword = getDecryptedPassword(encAuthPassword);
                   props1.put("ps", authPassword);
                 }
                 props1.put("PD", "");
                 if (props1.get("QUERYSTRING") != null) {
                   props1.put("PD", props1.get("QUERYSTRING"));
                 }
                 props1.put("m", "G");
                 if (props1.get("METHOD") != null) {
                   props1.put("m", props1.get("METHOD"));
                 }
                 props1.put("hn", "");
                 if (props1.get("HEADER_NAME") != null) {
                   props1.put("hn", props1.get("HEADER_NAME"));
                 }
                 props1.put("hv", "");
                 if (props1.get("HEADER_VALUE") != null) {
                   props1.put("hv", props1.get("HEADER_VALUE"));
                 }
                 props1.put("customDomainResolver", "");
                 if (props1.get("DOMAIN_SERVER") != null) {
                   props1.put("customDomainResolver", props1.get("DOMAIN_SERVER"));
                 }
               }
               logger.log(Level.INFO, "AFTER SEQQQQQ=" + sequence);
               config.put("sequence", (ArrayList)props.get("sequence"));
               // A new collector per monitor keeps step lists, results and dynamic parameters from
               // carrying over between monitors.
               URLSequenceDataCollector f1 = new URLSequenceDataCollector();
               f1.startDatacollection(config);
               // Rebuilds the XML from the finished run; the result stays in the instance and is
               // not used further.
               f1.getResponseInXml();
             }
           } catch (Exception e) {
             logger.log(Level.INFO, "Exception in DC LOOP=" + e);
             e.printStackTrace();
          }
         }

       }
       catch (Exception e) {
         logger.log(Level.INFO, "Exception in DC=" + e);
         e.printStackTrace();
       }
     } else {
       logger.log(Level.INFO, "Invalid num of argsssss");
     }
   }
 }
