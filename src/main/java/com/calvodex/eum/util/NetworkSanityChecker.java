/*
 * Decides whether outbound connectivity is up, combining pushed up-signals from notifyNetworkUp
 * with HEAD probes against URL lists that rotate round-robin. isNetworkAvailable first returns
 * false inside a flap window, then waits up to five seconds on lockObject for an up-signal, and
 * only then asks checkExternalConnectivity, which probes an agent or poller URL and, if that
 * fails, a public one. Counters and timestamps carry state between these calls, and the two
 * synchronized methods change it under the instance monitor. readAndSetProxyDetails needs to run
 * before probing for probes to use the configured proxy.
 */
package com.calvodex.eum.util;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NetworkSanityChecker {
    
    /**
     * Single shared instance, created on the first getInstance call.
     */
    static NetworkSanityChecker nsc=null;
    
    /**
     * Time of the last external probe; checkExternalConnectivity probes again only once
     * checkInterval has passed since it.
     */
    long lastNetworkCheckedTime = 0;
    boolean networkStatus = true;
    
    /**
     * Set on a down-to-up change; isNetworkAvailable returns false for any call that began before
     * networkDownToUpTime.
     */
    boolean downToUp=false;
    long networkDownToUpTime=0;
    
    
    /**
     * Set by checkFlapping; while it is set and less than flapDuration (15 minutes) has passed
     * since lastNetworkDownTime, isNetworkAvailable returns false without probing.
     */
    boolean networkFlap=false;
    long flapDuration=15*60*1000;
    
    long lastNetworkDownTime=0;
    long lastUpTimeNotified=0;
    /**
     * currentUpCount rises on each up-signal or successful probe, so a waiter that took a snapshot
     * sees a signal as a larger value; currentDownCount counts isNetworkAvailable calls in
     * progress, and more than 10 while up forces a probe.
     */
    long currentUpCount=0;
    long currentDownCount=0;
    /**
     * 30 seconds while probes succeed, 15 seconds after a failed probe.
     */
    int checkInterval = 30*1000;
    boolean isProduction=Boolean.getBoolean("production");
    
    String proxyServer="";
    int proxyPort=0;
    String proxyUser="";
    String proxyPass="";
    boolean useProxy = false;
    String[] publicWebsites=
    {
        "http://www.google.com", 
        "http://www.bing.com/",
	"http://www.facebook.com",
	"http://www.yahoo.com",
	"http://www.twitter.com",
	"http://www.apple.com",
	"http://www.aol.com",
	"http://www.vendor.example",
	"http://www.microsoft.com",
	"http://www.wikipedia.org",
    };
    
    String [] agentURLs={
      "https://sg1.agent.example:8080",
      "https://ir1.agent.example:8080",
      "https://jp2.agent.example:8080",
      "https://us-e3.agent.example:8080",
      "https://us-c3.agent.example:8080"
    };
    
    String []pollersite24x7URLs={"http://www.monitor.example", "http://wms.vendor.example", "http://plus.monitor.example"};
    
    /**
     * Round-robin cursors, one per URL list.
     */
    int pwIndex=0;
    int auIndex=0;
    int pollerIndex=0;
    int pollersite24x7Index=0;
    
    NVPair[] headers = new NVPair[]{
               new NVPair("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 ( .NET CLR 3.5.30729)")};
    private static Logger networklogs=Logger.getLogger("DEBUG");
    
    public static NetworkSanityChecker getInstance(){
        if(nsc==null)
            nsc=new NetworkSanityChecker();
        return nsc;
    }
    
    /**
     * Empty class whose instance is only a monitor for wait/notify between the up-signal paths and
     * checkForAnyUpNotification.
     */
    class  theLock{
        
    }
    

    //Implementation for notifying UP Triggers
    private theLock lockObject=new theLock();
    
    /**
     * Reads conf/serveragent.config under the eum.home system property, or under "." when it is
     * unset, and applies the proxy only when PROXY equals "true" in any case; the port falls back
     * to 80.
     */
    public void readAndSetProxyDetails(){
        String serverHome=System.getProperty("eum.home");
        if(serverHome==null)
            serverHome=".";
        Properties proxyProps=Util.getFileAsProperties(serverHome+File.separator+"conf"+File.separator+"serveragent.config");
        if(proxyProps.containsKey("PROXY") && proxyProps.getProperty("PROXY").equalsIgnoreCase("true")){
            try{
                String proxyHost=Util.getProperty(proxyProps, "PROXY_HOST", "");
                int proxyPort=Util.parseInt(Util.getProperty(proxyProps, "PROXY_PORT", "80"), 80);
                String proxyUserName=Util.getProperty(proxyProps, "PROXY_USERNAME", "");
                String proxyPassWord=Util.getProperty(proxyProps, "PROXY_PASSWORD", "");
                setProxyDetails(proxyHost, proxyPort, proxyUserName, proxyPassWord);
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    
    
    /**
     * Turns the proxy on for all later probes even when host is empty.
     */
    public void setProxyDetails(String host,int port,String user,String password){
        this.useProxy=true;
        this.proxyServer=host;
        this.proxyPort=port;
        this.proxyUser=user;
        this.proxyPass=password;
        networklogs.log(Level.INFO,"NETWORKSTATUS::: Proxy Set is "+proxyServer+":"+proxyPort+" // "+proxyUser+":****");
    }
    
    /**
     * Counts every signal, even while already up, but records the recovery time only on a
     * down-to-up change; notify wakes at most one thread waiting in checkForAnyUpNotification.
     */
    public synchronized void notifyNetworkUp(){
        currentUpCount++;
        if(!networkStatus)
        {
            networkStatus=true;
            downToUp=true;
            lastUpTimeNotified=System.currentTimeMillis();
            this.networkDownToUpTime=this.lastUpTimeNotified;
        }
        synchronized(lockObject){
            networklogs.log(Level.INFO," Up Notification received... breaking the waiting thread....");
            lockObject.notify();
        }
    }
    
    private String getlocalAgentURL(){
        if(ObjectHolder.isProbe())
            return getPollerURL();
        else
            return getAgentURL();
    }
    
    private String getlocalAgentPublicURL(){
        if(ObjectHolder.isProbe())
            return getPollerSite24x7URL();
        else
            return getPublicURL();
    }
    
    /**
     * Wraps before reading, so with 5 URLs a cursor at 5 resets to 0, returns entry 0 and moves to
     * 1.
     */
    private String getAgentURL(){
        if(auIndex==agentURLs.length)
            auIndex=0;
        return agentURLs[auIndex++];
    }
    
    private String getPublicURL(){
        if(pwIndex==publicWebsites.length)
            pwIndex=0;
        return publicWebsites[pwIndex++];
    }
    
    /**
     * Reads the poller list anew on each call; null is returned when none is set, and checkWebsite
     * counts a null URL as reachable.
     */
    private String getPollerURL(){
        if(ObjectHolder.getPollernetworkcheckurls()!=null){
            if(pollerIndex==ObjectHolder.getPollernetworkcheckurls().length)
                pollerIndex=0;
            return ObjectHolder.getPollernetworkcheckurls()[pollerIndex++];
        }
        else
            return null;
    }
    
    private String getPollerSite24x7URL(){
        if(pollersite24x7Index==pollersite24x7URLs.length)
            pollersite24x7Index=0;
        return pollersite24x7URLs[pollersite24x7Index++];
    }
    
    public boolean isNetworkAvailable(){
        long time=System.currentTimeMillis();
        currentDownCount++;
        
        // Example: flap set and last down 10 minutes ago gives 10 < 15, so false; at 20 minutes
        // the flag is cleared, and at exactly 15 minutes neither branch runs.
        if(networkFlap && (time-lastNetworkDownTime<flapDuration)){
                networklogs.log(Level.INFO," Network is flapping. Hence returning network status as false to avoid false alerts.");
                currentDownCount--;
                return false;  
        }
        else if(time-lastNetworkDownTime>flapDuration)
            networkFlap=false;
        
        // Snapshot taken before waiting so that an up-signal arriving during the wait shows as a
        // larger currentUpCount.
        long upcount=currentUpCount;
        boolean status=checkForAnyUpNotification(upcount,time);
        if(!status){
            networklogs.log(Level.INFO," No Up Notification received. Hence proceed to check external connectivity.");
            status=checkExternalConnectivity();
        }
        currentDownCount--;
        // time was taken on entry, so if recovery was recorded during this call's wait or probe
        // the call still returns false.
        if(downToUp && time<this.networkDownToUpTime){
            
            networklogs.log(Level.INFO,"Network is detected up only after the isNetworkAvailable is called. Hence return false, to avoid false alerts to those monitor.");
            return false;
        }
        return status;
    }
    
    /**
     * Returns true at once if an up-signal was recorded after the caller started. Because && binds
     * tighter than ||, it waits when the network is marked up, or when both time is at or past the
     * last down time and checkInterval has passed since the last probe. With no wait, or no new
     * signal within 5 seconds, it returns false.
     */
    private boolean checkForAnyUpNotification(long count,long time){
        boolean status=false;
        if(lastUpTimeNotified>time)
            return true;
        if(networkStatus || time>=this.lastNetworkDownTime && time-this.lastNetworkCheckedTime>=this.checkInterval){
            synchronized(lockObject){
                try{
                    networklogs.log(Level.INFO," Going to wait for 5000 ms..");
                    lockObject.wait(5*1000);
                }
                catch(Exception ex){
                    ex.printStackTrace();
                    
                }
            }
            if(currentUpCount>count){
                networklogs.log(Level.INFO," Object.wait break after up notification received...");
                this.lastUpTimeNotified=System.currentTimeMillis();
                return true;
            }
            else{
                status=false;
                networklogs.log(Level.INFO," There is no up notification received in 5 secs...");
            }
        }
        return status;
    }
    
    
    /**
     * Synchronized, so only one probe runs at a time and notifyNetworkUp blocks until it ends. The
     * agent or poller URL is tried first and the public URL only if that fails; a change in
     * currentUpCount during the probes also counts as success, even though networkStatus may then
     * stay false. On an up-to-down change, checkFlapping runs before lastNetworkDownTime is
     * overwritten, so it measures the gap since the previous outage.
     */
    private synchronized boolean checkExternalConnectivity(){
        long upcount=currentUpCount;
        long curTime=System.currentTimeMillis();
        networklogs.log(Level.INFO," Time Diff >> "+(curTime-lastNetworkCheckedTime));
        if(curTime-lastNetworkCheckedTime>=checkInterval || (networkStatus && currentDownCount>10)){
            networklogs.log(Level.INFO," NETWORKSTATUS::  Check for external connectivity from the server "+currentDownCount);
            boolean lastNetworkStatus=networkStatus;
            if((networkStatus=checkWebsite(getlocalAgentURL())) || (networkStatus=checkWebsite(getlocalAgentPublicURL())) || upcount!=currentUpCount){
                networklogs.log(Level.INFO," NETWORKSTATUS::  External connectivity is proper ");
                checkInterval = 30*1000;
                if(networkStatus && !lastNetworkStatus){
                    networklogs.log(Level.INFO,"NETWORKSTATUS:: Network problem rectified");
                    this.downToUp=true;
                    this.networkDownToUpTime=System.currentTimeMillis();
                }
                currentUpCount++;
                synchronized(lockObject){
                    networklogs.log(Level.INFO," External connectivity Success... breaking the waiting thread....");
                    lockObject.notify();
                }

            }
            else {
                networklogs.log(Level.INFO,"NETWORKSTATUS:: Detected Network Problem");
                checkInterval = 15*1000;
                synchronized(lockObject){
                    networklogs.log(Level.INFO," External connectivity Failed... breaking the waiting thread....");
                    lockObject.notify();
                }
                if(lastNetworkStatus){
                    checkFlapping();
                    this.lastNetworkDownTime=System.currentTimeMillis();
                    networklogs.log(Level.INFO,"NETWORKSTATUS:: Notifying NOC about the problem");
                    notifyNOC();
                }
            }
            // Updated after success and failure alike, so both restart the interval.
            this.lastNetworkCheckedTime=System.currentTimeMillis();
        }
        networklogs.log(Level.INFO,"NetworkSanityChecker  Status  :: "+networkStatus);
        return networkStatus;
        
    }
    
    /**
     * Example: a previous outage 20 minutes ago is under 30 minutes, so the flag is set; on the
     * first outage lastNetworkDownTime is 0 and the gap is far larger, so it is not.
     */
    private void checkFlapping(){
        long currentTime=System.currentTimeMillis();
        if(currentTime-lastNetworkDownTime<30*60*1000){
            networklogs.log(Level.INFO," Network is down with in a span of "+((currentTime-lastNetworkDownTime)/1000/60)+" minutes. Hence setting networkFlap true.");
            networkFlap=true;
        }
    }
    
    /**
     * Sends one HEAD request with the fixed User-Agent header and the proxy when enabled. A null
     * URL counts as reachable, and any exception counts as unreachable.
     */
    private boolean checkWebsite(String url) {
        long startTime=System.currentTimeMillis();
    	int statusCode;
        try {
            if(url==null){
                networklogs.log(Level.INFO,"NETWORKSTATUS:: URL is null. No url is configured for NetworkSanityCheck for Poller. Hence returning true");
                return true;
            }
            HttpConnection con=new HttpConnection(url);
        	con.setSOTimeOut(15);
        	con.setContext("default");
            con.setTimeout(10000L);
            if(useProxy)
                con.setProxyDetails(proxyServer, proxyPort, proxyUser, proxyPass);
        	Response  rsp = con.Head(url,"", headers); 
        	statusCode=rsp.getStatusCode();
            long endTime=System.currentTimeMillis();
            
            networklogs.log(Level.INFO,"NETWORKSTATUS::: Status code for url "+url+" is "+statusCode);
            		
            // only status codes strictly between 5300 and 5500 count as a failure
            if(statusCode<=5300 || statusCode>=5500)
                return true;
            else {
                networklogs.log(Level.INFO,"NETWORKSTATUS:: Problem while accessing the URL "+url+",  SC: "+statusCode);
            	return false;
            }
        }
    	catch (Exception e) {    
            networklogs.log(Level.INFO,"NETWORKSTATUS:: Problem while accessing the URL "+url+",  Exception: "+e.getMessage());
            e.printStackTrace();    
            return false;
        }
    } 
    
    /**
     * Returns true when service contains any of four fixed substrings; a null service makes
     * contains throw, and the catch then returns true.
     */
    public boolean checkLocalService(String service){
        try{
            if(service.contains("zoho") || service.contains("site24x7") || service.contains("calvodex") || service.contains("charmtracker"))
                return true;
            else
                return false;
        }catch(Exception ex){
            return true;
        }
    }
    
    private void notifyNOC(){
        
    }

    /**
     * Only creates the shared instance.
     */
    public static void main(String[] args) throws Exception {
        getInstance();
    }
    
}
