/*
 * Registers the agent with the WMS server, then keeps one background thread polling it for event
 * batches and hands each data message to a shared thread pool. initialize must run first, because
 * it creates the pool and the first registration. A reply with mtype 0 stores uid and sid, builds
 * the poll query and starts the worker, which loops get, parse and handleWmsEvent while its flag
 * is set. Negative mtypes and failed registrations go to handleReconnect, which stops the worker,
 * waits a minute and registers again. handleFailedWMSResponse feeds JSON tasks into the same pool
 * and skips request ids ObjectHolder already holds.
 */
package com.calvodex.eum.agent.commframework;

import com.adventnet.wms.common.HttpDataWraper;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.util.EUMLog;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection to WMS server.Registration, hand shake and adapter will be done here.
 */

public class WMSAdapter {
	/**
	 * Both start null and are set only by an mtype 0 reply; constructParams reads them, so polling
	 * needs a successful registration first.
	 */
	private static String uid=null;
	private static String sid=null;
	/**
	 * StopEvent clears this reference, so the next StartEvent creates a new thread instead of
	 * restarting a finished one.
	 */
	private static ZohoEvent wmsWorker;
	/**
	 * Created only in initialize; handleWmsEvent and handleFailedWMSResponse dereference it.
	 */
	private static ThreadPoolExecutor taskExec = null;
	/**
	 * Counts -2/-5 replies since the last initialize or successful StartEvent.
	 */
	private static int retryCount = 0;
	
	public static void initialize(){
		try {
			retryCount = 0;
	        
	        // With 4 core threads busy, new tasks wait in this 10-slot queue; extra threads up to
	        // 10 start only when it is full, and beyond that execute throws
	        // RejectedExecutionException, which handleWmsEvent passes on.
	        ArrayBlockingQueue msgQ=new ArrayBlockingQueue(10);
	        taskExec=new ThreadPoolExecutor(4, 10, 20, TimeUnit.SECONDS, msgQ);
			// Any failure here ends in the catch below and starts the one-minute reconnect cycle.
			registerWMS();
	        
	    
		} catch (Exception e) {
			e.printStackTrace();
			handleReconnect();
		}
	}
	public static void setWMSWorker(ZohoEvent worker){
		WMSAdapter.wmsWorker=worker;
	}
	/**
	 * WMS params used while in retrieving the monitor data.
	 * 
	 * @return params 
	 */
    private static String getParams() {
        final StringBuffer params = new StringBuffer(ServerAgentConstants.getWmsparams());
        // A millisecond timestamp appended to the stored query, so each poll carries a distinct a=
        // value after the prd, i and key pairs.
        params.append("a=").append(System.currentTimeMillis()).append("&");
        return params.toString();
    }
    
	/**
	 * WMS server first part of url to get the data.
	 * @return
	 */
    private static String getWMSServer() {
        return "https://" + ServerAgentConstants.getWmsServer() + "/wmsevent";
    }
    

    /**
	 * WMS Register parameters
	 * prd=prodcutid&
	 *  zuid=monagentid&
	 *   key=cusomerid_category_catid
	 * @return
	 */
    private static String getRegisterParams() {
    	// Each pair ends with "&"; the key is the customer ID, the literal _category_ and the
    	// category.
    	StringBuilder rparams=new StringBuilder("");
    	rparams.append("prd=").append(ServerAgentConstants.getProductId()).append("&");
    	rparams.append("zuid=").append(ServerAgentConstants.getMonAgentID()).append("&");
    	rparams.append("key=").append(ServerAgentConstants.getCustomerID()).append("_category_").append(ServerAgentConstants.getCategory()).append("&");
    	rparams.append("config=").append("16").append("&");
		return rparams.toString();
    }
    
    private static void constructParams(){
    	StringBuilder params=new StringBuilder("");
    	// The product ID and registration uid are joined with ":" in prd.
    	params.append("prd=").append(ServerAgentConstants.getProductId()).append(":").append(uid).append("&");
    	// sid is URL-encoded with the platform default charset before going into the query.
    	params.append("i=").append(URLEncoder.encode(sid)).append("&");    	
    	params.append("key=").append(ServerAgentConstants.getCustomerID()).append("_category_").append(ServerAgentConstants.getCategory()).append("&");    	
    	// Stored globally so getParams reads it on every poll; it must be set before StartEvent
    	// runs.
    	ServerAgentConstants.setWmsparams(params.toString());
    }
    
    public static void processReconnectRequest(String msg){
        EUMLog.log("SYSOUT","[WMS ] [ PROCESS RECONNECT ] [" + msg + " ]");
	handleReconnect();
    }

    // Stops the worker and re-registers after a minute, on a separate thread.
    private static void handleReconnect(){
	// Reconnecting on a fresh thread lets the caller, which may be the worker itself, return at
	// once.
	Thread thread = new Thread(new Runnable(){
		public void run(){
			EUMLog.log("SYSOUT","[ WMS ] [ RECONNECT] [ STOP THE WMSWORKER ]");
			// Stopped before the wait so no polls run during the minute.
			StopEvent();
			try	{
				Thread.sleep(60000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			EUMLog.log("SYSOUT","[ WMS ] [ RECONNECT] [ WMSWORKER ] [STOPPED]");
			EUMLog.log("SYSOUT","[ WMS ] [ RE-REGISTER ]");
			try {
				registerWMS();
			} catch (Exception e) {
				EUMLog.log("SYSOUT","[ WMS ] [ RE-REGISTERATION FAILED ]");
				e.printStackTrace();
				// A failed re-registration starts another reconnect thread, so attempts repeat
				// every minute until one succeeds.
				handleReconnect();
			}
		}
	});
	thread.start();
    }
    
    private static boolean StopEvent(){
    	if(wmsWorker!=null){
        	// Only the flag is cleared; the thread is not interrupted and exits after its current
        	// poll returns.
        	wmsWorker.active=false;
        	setWMSWorker(null);
        }
    	return true;
    }
    private static boolean StartEvent(){
    	if(wmsWorker==null)
    		wmsWorker=new ZohoEvent();
    	wmsWorker.active=true;
    	EUMLog.log("SYSOUT","WMS THREAD STATE ====>>"+wmsWorker.isAlive());
    	// An already running thread is just reactivated; a new one is started only when not alive.
    	if(!wmsWorker.isAlive())
    		wmsWorker.start();
	// A successful registration clears the authentication retry count.
	retryCount = 0;
	EUMLog.log("SYSOUT","[ WMS ] [ WORKER ] [STARTED]");
	return true;
    }
    private static void registerWMS() throws Exception{
    	WMSCommunicationClient cli=new WMSCommunicationClient();
    	try {
    		String url="https://"+ServerAgentConstants.getWmsServer()+"/register";
    		byte[] response=cli.get(url, getRegisterParams());
    		// The reply has the same list-of-Hashtables format as poll replies; a null from a
    		// client timeout makes new String throw, which counts as a failed registration.
    		ArrayList resarr=(ArrayList)HttpDataWraper.getObject(new String(response));
    		handleWmsEvent(resarr);
		} catch (Exception ex) {
			throw ex;
		}
    	
    }
    
    public static void handleWmsEvent(ArrayList msgarr) throws Exception{
    	Hashtable msg;
    	Iterator it=msgarr.iterator();
    	while(it.hasNext()){
    		try{
    			msg=(Hashtable)it.next();
    			// String concatenation accepts an Integer or String mtype; a missing one gives
    			// "null" and NumberFormatException, which ends the loop and reaches the caller.
    			int mtype=Integer.parseInt(""+msg.get("mtype"));
    			if(mtype==0){
    				Hashtable<String, String> details=(Hashtable)msg.get("msg");
    				uid=details.get("uid");
    				details.get("zuid");
    				details.get("nname");
    				sid=details.get("sid");
    				EUMLog.log("SYSOUT","[WMS Register ] [Succcess] [Gng to Start Worker]");
    				// Order matters: the poll query must hold the new uid and sid before the
    				// worker's first request.
    				constructParams();
    				EUMLog.log("SYSOUT","[WMS Register ] [Succcess] [Start Event] ");
    				
    				StartEvent();
    				
    			}else if(mtype == -2 || mtype == -5) {
    				// -2 and -5 mean wrong authentication or unauthorized access; -1 means the session expired and the agent must re-register.
    				retryCount++;
    				EUMLog.log("SYSOUT","[WMS] [MTYPE : "+mtype+"] Wms Authentication failure/Unauthorized user. Retry : " + retryCount);
                    // Trace: failures 1 to 4 each reconnect; the fifth only logs, and since
                    // earlier reconnects stopped the worker, WMS stays stopped until initialize
                    // runs again.
                    if(retryCount < 5) {
	                	processReconnectRequest("Reconnect Due to WMS Response is -2 or -5 | Retrying : " + retryCount);
                    	
                    } else {
                    	EUMLog.log("SYSOUT","[WMS] [MTYPE : "+mtype+"] Wms Authentication failure/Unauthorized user. Retry : " + retryCount + ". All Retries Done. Going to Stop WMS.");
                    }
    			} else if(mtype == -1){
    				EUMLog.log("SYSOUT","[WMS] [MTYPE : "+mtype+"]. Re-Registering");
		    		// Unlike -2/-5, this path does not touch retryCount.
		    		processReconnectRequest("Reconnect Due to WMS Response is -1 | Re-Registering ");
    			}else{
					EUMLog.log("SYSOUT","Processing WMS Data ");
    				// Other mtypes carry their payload at msg, then data; the factory picks the
    				// processor and it runs on the shared pool.
    				Hashtable msgt=(Hashtable)msg.get("msg");
    				Hashtable datat=(Hashtable)msgt.get("data");
    				MessageProcessor msgProc;
    	  			msgProc=MessageProcessor.getMessageProcessor(datat);
    	  			taskExec.execute(msgProc);
    			}
    		}catch(Exception exp){
    			throw exp;
    		}
    	}
    }
    
    
	// Polls the WMS server for events until deactivated.
	static  class ZohoEvent extends Thread{
    	/**
    	 * Checked at the top of each loop pass; StopEvent clears it to end the loop.
    	 */
    	boolean active=false;
    	
    	public ZohoEvent(){
    		super("ZohoEvent");
    	}
    	public void run(){
    		while(active){
    			try{
    				WMSCommunicationClient cli=new WMSCommunicationClient();

    				byte[] res=cli.get(getWMSServer(),getParams());
    			    // A null reply (client socket timeout) or an empty body is skipped and the
    			    // next poll starts at once.
    			    if(res != null && res.length > 0)
    			    {
    			    	ArrayList response = (ArrayList)HttpDataWraper.getObject(new String(res));
    				WMSAdapter.handleWmsEvent(response);
    			    }
    			}catch(SocketTimeoutException se){
    				EUMLog.log("SYSOUT","[ WMS Connections socket timeout reconnect ]");
    				se.printStackTrace();
    			}catch(Exception ex){
    				try {
    					sleep(30000);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				EUMLog.log("SYSOUT","[WMS Connections "+ex+" reconnect]");
					ex.printStackTrace();
    			}
    		}
    		EUMLog.log("SYSOUT","[ WMS ] [ WORKER ] [STOPPED]");
    	}
    	
    }	
	
	/**
	 * Handler for WMSResponse that has failed entries
	 * @param data
	 */
	public static void handleFailedWMSResponse(String data)
	{
		try
		{
			// data is a JSON array of task objects; the id queue from ObjectHolder is shared
			// across calls, so it also catches repeats from earlier responses.
			JSONArray json = new JSONArray(data);
			Queue<Integer> reqIdQueue = ObjectHolder.getInstance().getRequestIds();
			
			for(int j = 0; j < json.length(); j++)
			{
				JSONObject taskObj = json.getJSONObject(j);
				
				EUMLog.log("UPLOAD","[==== TASK INFO ====]" 
															+ " [ monid : " + (taskObj.has("monid") ? taskObj.get("monid") : "-") +" , PROBEID : " + (taskObj.has("PROBEID") ? taskObj.get("PROBEID") : "-") +" , AGENT_REQUEST_ID : " + (taskObj.has("AGENT_REQUEST_ID") ? taskObj.get("AGENT_REQUEST_ID") : "-")  + " , mtype : " + (taskObj.has("mtype") ? taskObj.get("mtype") : "-") + " , REQUEST_TYPE : " + (taskObj.has("REQUEST_TYPE") ? taskObj.get("REQUEST_TYPE") : "-") + ""); 
				// getInt throws JSONException when the id is missing, which drops this and all
				// later tasks in the array.
				int reqId = taskObj.getInt("AGENT_REQUEST_ID");
				
				// Trace: an array holding id 7 twice dispatches the first, records 7, then logs
				// and skips the second.
				if(!reqIdQueue.contains(reqId))
				{
					if(taskObj != null)
					{
						
						   MessageProcessor msgProc ;
						    	
						    	msgProc= MessageProcessor.getMessageProcessor(taskObj);
						    	taskExec.execute(msgProc);
					} 
					
					// Recorded after dispatch, so a task rejected by the pool throws before its id
					// is stored.
					ObjectHolder.getInstance().addRequestIds(reqId);
				}
				else
					EUMLog.log("UPLOAD","====== Request Id already Present so ignoring this task ======="+reqId);
				
			}
		}
		catch(JSONException jexp)
		{
			// Failures are only printed; the remaining tasks are not retried.
			jexp.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
}
