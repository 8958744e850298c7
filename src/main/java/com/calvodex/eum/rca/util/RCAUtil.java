/*
 * Decides from a monitor's XML check result whether to start root-cause diagnostics and, if so,
 * launches an RCATask on a new timer. getResponsewithRCAScheduledCount is the entry point: it
 * trims the response to its XML declaration, parses it, fills the shared availability, error code,
 * location and trouble fields from Url, URLDETAILS or root elements, and calls checkAndScheduleRCA
 * for each. checkAndScheduleRCA picks the target domain and calls scheduleRCATask, which maps the
 * error code to actions, builds the task config and writes the new count into the response as an
 * rca attribute. Because these steps share instance fields, one instance serves one response, and
 * the check path schedules at most one task.
 */
package com.calvodex.eum.rca.util;

import com.adventnet.utilities.xml.dom.XMLDataReader;
import com.adventnet.utilities.xml.dom.XMLNode;
import com.calvodex.eum.rca.task.RCATask;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RCAUtil
{   
	private String monitorType = "";
	private long monitorId = 0;
	private long locationId = 0;
	private String collectionTime = "";
	private String apiKey = "";
	private String actions = "";
	private int availability = 0;
	private int errorcode = 0;
	private int respcode = 0;
	/**
	 * Count of RCA tasks already scheduled for this result; checks stop scheduling once it reaches
	 * 2, and the incremented value is what goes into the rca attribute.
	 */
	private int rcaScheduledLocCount = 0;
	private String response = "";
	private String nodeName = "";
	private int currentstatus = 0;
	private boolean isRemoteAgent = false;
	private HashMap urlMap = new HashMap();
	private String domainName = "";
	private String url = "";
	private String rcaFunctions = "";
	/**
	 * Set after the first schedule, so later Url children of the same response don't start another
	 * task.
	 */
	private boolean taskScheduled = false;
	private boolean isIPConnErrEnabled = false;
	private boolean troubleStatus =false;
	/**
	 * Computed only in getResponsewithRCAScheduledCount, so checkAndScheduleRCA called on its own
	 * never takes the problem-IP branch.
	 */
	private boolean isCurrentStatusAvailable = false;
	private String postUrl = "site24x7.com";
	/**
	 * Comma-separated entries of the form host#errorcode; only the first entry is read.
	 */
	String problemIps = "";
    private boolean useIPv6=false;

	/**
	 * Delegates with the default post URL and IP connection errors disabled.
	 */
	public
	RCAUtil(String monitorType, int currentstatus, HashMap urlMap, String apiKey, String collectionTime, int rcaScheduledLocCount, String response, String functions, boolean isRemoteAgent)
	{
		this(monitorType,currentstatus,urlMap,apiKey,collectionTime,rcaScheduledLocCount,response,functions,isRemoteAgent,"site24x7.com",false);
	}
	
	/**
	 * Delegates with the default post URL.
	 */
	public
	RCAUtil(String monitorType, int currentstatus, HashMap urlMap, String apiKey, String collectionTime, int rcaScheduledLocCount, String response, String functions, boolean isRemoteAgent,boolean isIPConnErr)
	{
		this(monitorType,currentstatus,urlMap,apiKey,collectionTime,rcaScheduledLocCount,response,functions,isRemoteAgent,"site24x7.com",isIPConnErr);			
	}
	
	public
	RCAUtil(String monitorType, int currentstatus, HashMap urlMap, String apiKey, String collectionTime, int rcaScheduledLocCount, String response, String functions, boolean isRemoteAgent, String postUrl,boolean isIPConnErr)
	{
		this.monitorType = monitorType;
		this.apiKey = apiKey;
		this.urlMap = urlMap;
		this.collectionTime = collectionTime;
		this.currentstatus = currentstatus;
		this.rcaScheduledLocCount = rcaScheduledLocCount;
		this.response = response;
		this.isRemoteAgent = isRemoteAgent;
		this.postUrl = postUrl;
		this.isIPConnErrEnabled = isIPConnErr;
		this.rcaFunctions =functions;
	}

    public void setUseIPv6(boolean useIPv6) {
        this.useIPv6 = useIPv6;
    }

    public boolean useIPv6() {
        return useIPv6;
    }

	public String getResponsewithRCAScheduledCount()
	{
		isCurrentStatusAvailable = currentstatus==1 ? true : false;
		if(!response.equals("")&&isCurrentStatusAvailable)
		{
			// Anything before the XML declaration is dropped; with no declaration the response is
			// returned unchanged and nothing is scheduled.
			int index = response.indexOf("<?xml");
			if(index!=-1)
			{
				try
				{
					response = response.substring(index);
					XMLDataReader xmlData = new XMLDataReader(new ByteArrayInputStream(response.getBytes()));
					XMLNode rootNode = xmlData.getRootNode();
					Vector childNodes = rootNode.getChildNodes();
					// A nonzero smtpId overrides the root mid as the monitor id sent to the task.
					monitorId = Util.parseLong(""+rootNode.getAttribute("mid"),0);
					long smtpId = Util.parseLong(""+rootNode.getAttribute("smtpId"), 0);
					if(smtpId!=0){
						monitorId = smtpId;
					}
					EUMLog.log("AGENT","RCA_Util : "+monitorId+"_"+collectionTime+" monitor_type is === >"+monitorType);
					nodeName = rootNode.getNodeName();
					// Multi-URL results are walked child by child; real browser results and
					// childless roots fall through to the root's own availability attribute.
					if(childNodes!=null&&childNodes.size()>0&&! monitorType.equalsIgnoreCase("REALBROWSER") ){

						long mid = -1;
						for(int i=0;i<childNodes.size();i++)
						{
							XMLNode subNode = (XMLNode)childNodes.get(i);
							// Each matching child overwrites the shared fields before its check,
							// so scheduleRCATask sees the values of the child that triggered it.
							if(subNode.getNodeName().equals("Url") && subNode.getAttribute("availability")!=null)
							{
								availability = Util.parseInt(""+subNode.getAttribute("availability"),0);
								errorcode = Util.parseInt(""+subNode.getAttribute("error_code"),0);
								troubleStatus = subNode.getAttribute("trouble_status")!=null ? Boolean.parseBoolean(""+subNode.getAttribute("trouble_status")) : false;
								problemIps = subNode.getAttribute("errIPs")!=null ? ((String)subNode.getAttribute("errIPs")) : "";
								// locid is preferred and location_Id is the fallback; a missing
								// value parses to 0.
								if(subNode.getAttribute("locid")!=null)
									locationId = Util.parseLong(""+subNode.getAttribute("locid"),0);
								else
									locationId = Util.parseLong(""+subNode.getAttribute("location_Id"),0);
								// This child mid only selects the URL from urlMap; the task config
								// still carries the root monitorId.
								mid = Util.parseLong(""+subNode.getAttribute("mid"),0);
								EUMLog.log("AGENT","RCA_Util : "+monitorId+"_"+collectionTime+" availability="+availability+", errorCode="+errorcode+", monitorid="+mid+", locationId="+locationId+", ipconnecterror="+isIPConnErrEnabled);
								checkAndScheduleRCA(mid);
							}else if(subNode.getNodeName().equals("URLDETAILS"))
							{ 
								// Availability here comes from the root's attributes: error_code 0
								// with rc 200 gives 1, while rc 503, rc 0 or any positive error
								// code gives 0.
								errorcode = Util.parseInt(""+rootNode.getAttribute("error_code"),0);//NO I18N
								respcode = Util.parseInt(""+rootNode.getAttribute("rc"),0);//NO I18N
								locationId = Util.parseLong(""+rootNode.getAttribute("locid"),0);//NO I18N
								mid = Util.parseLong(""+rootNode.getAttribute("mid"),0);//NO I18N
								if(errorcode>0){
									availability = 0;
								}else if(respcode>=400 || respcode==0){
									availability = 0;//NO I18N
								}else{
									availability = 1;//NO I18N
								}
								EUMLog.log("AGENT","RCA_Util : "+monitorId+"_"+collectionTime+"For Homepage Availability="+availability+", errorCode="+errorcode+", monitorid="+mid+", locationId="+locationId);

								checkAndScheduleRCA(mid);
							}
						}
					}else if(rootNode.getAttribute("availability")!=null){
						availability = Util.parseInt(""+rootNode.getAttribute("availability"),0);
						errorcode = Util.parseInt(""+rootNode.getAttribute("error_code"),0);
						troubleStatus = rootNode.getAttribute("trouble_status")!=null ? Boolean.parseBoolean(""+rootNode.getAttribute("trouble_status")) : false;
						problemIps = rootNode.getAttribute("errIPs")!=null ? ((String)rootNode.getAttribute("errIPs")) : "";
						if(rootNode.getAttribute("locid")!=null)
							locationId = Util.parseLong(""+rootNode.getAttribute("locid"),0);
						else
							locationId = Util.parseLong(""+rootNode.getAttribute("location_Id"),0);
						// Single-result roots look up their URL by the root monitor id.
						checkAndScheduleRCA(monitorId);
					}
				}
				catch(Exception e)
				{
					// Parse or scheduling failures are only logged; the possibly trimmed response
					// is still returned.
					EUMLog.log("AGENT","RCA_Util : "+monitorId+"_"+collectionTime+" : Exception while scheduling RCA Task :"+Util.getStackTrace(e));//NO I18N
				}
			}
		}
		return response;
	}
	public void checkAndScheduleRCA(long mid)
	{
		EUMLog.log("AGENT","RCAUtil : checkAndScheduleRCA : "+monitorId+"_"+collectionTime+" : Locid="+locationId+", ErrorCode="+errorcode+", "+"CStatus="+currentstatus+", Avail="+availability+", RCASchduleCount="+rcaScheduledLocCount+", isIPConnErrEnabled="+isIPConnErrEnabled+", troubleStatus="+troubleStatus+", taskScheduled="+taskScheduled);//NO I18N
		// Schedules only when currentstatus is 1, the check failed or passed with a trouble flag
		// while IP connection errors are enabled, fewer than two tasks have run, and this instance
		// hasn't scheduled yet.
		if(currentstatus==1&&(availability==0||(availability==1 && isIPConnErrEnabled && troubleStatus))&&rcaScheduledLocCount<2&&!taskScheduled)
		{

			if(isCurrentStatusAvailable && isIPConnErrEnabled && troubleStatus && problemIps.length()>0)
			{
				String[] ip = problemIps.split(",");
				if(ip[0].length()>0)
				{
					EUMLog.log("AGENT","RCA_Util : "+monitorId+"_"+collectionTime+" Problem ip with errorcode==========>"+ip[0]);
					int i = ip[0].indexOf("#");
					domainName = ip[0].substring(0,i);
					errorcode = ip[0].substring(i+1)!=null ? Integer.parseInt(ip[0].substring(i+1)):0;
				}
			}else
			{
				// The long mid is boxed to a Long for this lookup, so urlMap must be keyed by Long
				// values.
				url = (String)urlMap.get(mid);
				domainName = url;
			}
			try
			{
				// When url parses, its host replaces domainName; otherwise the value chosen above
				// is kept and the failure is logged.
				URL urlObj = new URL(url);
				domainName = urlObj.getHost();
			}
			catch (Exception e) {
				EUMLog.log("AGENT","RCAUtil : checkAndScheduleRCA : "+monitorId+"_"+collectionTime+" : Problem While getting DomainName : "+domainName);//NO I18N
			}
			EUMLog.log("AGENT","RCAUtil : checkAndScheduleRCA : "+monitorId+"_"+collectionTime+" : Going to Schedule RCA : "+"Domain="+domainName+", RCAScheduledCount="+rcaScheduledLocCount+", "+"currentstatus="+currentstatus+", ErrorCode="+errorcode);//NO I18N

			try
			{
				//functions schedule RCATask			
				scheduleRCATask();
			}
			catch(Exception e)
			{
				EUMLog.log("AGENT","RCAUtil : checkAndScheduleRCA : "+monitorId+"_"+collectionTime+" Exception in scheduling RCA : "+Util.getStackTrace(e));//NO I18N
			}

			EUMLog.log("AGENT","RCA_Util : checkAndScheduleRCA : "+monitorId+"_"+collectionTime+" : RCAScheduledCount="+rcaScheduledLocCount);//NO I18N
		}
	}
	public void scheduleRCATask()
	{
		// Only these error codes start a task; any other code is logged and the response and count
		// stay unchanged.
		if((errorcode > 5300 && errorcode < 5500) || errorcode==12501 || errorcode==12507 || errorcode==12512 || errorcode==12513  || errorcode==12515 ||errorcode==12525 ||errorcode==12526) {//No I18N
			// 5301 to 5400 request P, T, TA and D; 5407 to 5414 request J; the remaining codes in
			// range and the listed 125xx codes request D.
			if(errorcode < 5401)
			{
				actions = "P|T|TA|D";//NO I18N
			}
			else if(errorcode>=5407 && errorcode<=5414)
			{
				actions = "J";//NO I18N
			} else
			{
				actions = "D";//NO I18N        				           	
			}      		
			EUMLog.log("AGENT","RCAUtil : scheduleRCATask : "+monitorId+"_"+collectionTime+" Action="+actions);//NO I18N

			// Keeps the requested actions that also appear in rcaFunctions, in requested order
			// with a trailing separator: actions P|T|TA|D with functions T|D give T|D|.
			StringTokenizer actionTokeniser=new StringTokenizer(actions,"|");//NO I18N
			String newActions="";//NO I18N
			while(actionTokeniser.hasMoreElements())
			{
				String actionToken=actionTokeniser.nextToken();
				StringTokenizer rcaFnTokeniser= new StringTokenizer(rcaFunctions,"|");//NO I18N
				while(rcaFnTokeniser.hasMoreElements())
				{
					String rcaToken=rcaFnTokeniser.nextToken();
					if( actionToken.equals(rcaToken) )
						newActions+=actionToken+"|";//NO I18N
				}
			}

			EUMLog.log("AGENT","RCAUtil : scheduleRCATask : "+monitorId+"_"+collectionTime+" NewActions="+newActions);//NO I18N

			// The task gets its whole configuration through this table; url is added only when it
			// is nonempty.
			Hashtable configProps = new Hashtable();
			configProps.put("apikey",apiKey);//NO I18N 
			configProps.put("a",domainName);//NO I18N
			configProps.put("mid",String.valueOf(monitorId));//NO I18N
			configProps.put("locid",String.valueOf(locationId));//NO I18N
			configProps.put("probes","1");//NO I18N
			configProps.put("packetSize","40");//NO I18N
			configProps.put("t",30);//NO I18N
			configProps.put("actions",newActions);//NO I18N
			configProps.put("pc",3);//NO I18N 
			configProps.put("printlogs",Boolean.FALSE);//NO I18N
			configProps.put("pingid",monitorId);//NO I18N
			configProps.put("pcinterval",0.2);//NO I18N
			configProps.put("collectionTime",collectionTime);//NO I18N
			configProps.put("isRemoteAgent",String.valueOf(isRemoteAgent));//NO I18N
			configProps.put("postUrl",postUrl);//NO I18N
			configProps.put("use_ipv6",this.useIPv6);//NO I18N
			if( !url.equals("") ) configProps.put("url",url);//NO I18N
			TimerTask rcaTask = new RCATask(configProps);     			
			// Each schedule creates its own Timer and runs the task at once on that timer's
			// thread, so this call returns without waiting for the collection.
			Timer timer = new Timer();     			
			timer.schedule(rcaTask,0);
			rcaScheduledLocCount++;  

			String rcaAttr=" rca=\"" + rcaScheduledLocCount +"\"";//NO I18N

			StringBuffer responseBuffer = new StringBuffer();
			// Inserts the rca attribute right after the first occurrence of the node name and
			// skips the one character that followed it: <X a="1"/> with count 1 becomes <X rca="1"
			// a="1"/>.
			responseBuffer.append(response.substring(0,response.indexOf(nodeName)));
			responseBuffer.append(nodeName); 
			responseBuffer.append(rcaAttr);
			responseBuffer.append(" ");
			responseBuffer.append(response.substring(response.indexOf(nodeName)+nodeName.length()+1));
			response = responseBuffer.toString();
			// Blocks further scheduling from checkAndScheduleRCA on this instance.
			taskScheduled = true;
		}else
		{
			EUMLog.log("AGENT","RCAUtil : scheduleRCATask : "+monitorId+"_"+collectionTime+" RCA Not Scheduled : ErrorCode="+errorcode);//NO I18N
		}
	}
}
