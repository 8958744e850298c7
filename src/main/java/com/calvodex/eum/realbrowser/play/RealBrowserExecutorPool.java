/*
 * Turns one Hashtable of monitor properties into a response map. When mt is REALBROWSER, it copies
 * the properties onto a new RealBrowserExecutor, registers that executor in a static map under a
 * script id, and runs it; any other mt goes to WPARequestHandler. An exception on either path is
 * logged, and the method then returns null. The main method builds a sample property table with
 * fixed local paths and passes it to execute.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.calvodex.eum.wpa.gecko.WPARequestHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.python.core.PySystemState;

public class RealBrowserExecutorPool {

	private static final Logger LOG = Constants.REALBROWSER_LOGS;
	   PySystemState pySystemState;	
	   /**
	    * Static registry keyed by script id and shared by every instance; getExecutorInstance
	    * returns null for an unknown id.
	    */
	   public static HashMap<String,RealBrowserExecutor> executorPool = new HashMap<String,RealBrowserExecutor>(); 
	   
	   public static void addToRBMExecutorPool(String scriptId,RealBrowserExecutor rbmExecutor){
		 executorPool.put(scriptId,rbmExecutor);
	   }
	   public static RealBrowserExecutor getExecutorInstance(String script_id){
		   if(executorPool.containsKey(script_id)){
			   return executorPool.get(script_id);
		   }
		return null;
	   }
	   
	public Map<String,String> execute(Hashtable<Object, Object> monitorProperties) {
		Map<String,String> responseMap = null;
		RealBrowserExecutor rbm = new RealBrowserExecutor();  
		try{
			// An absent mt concatenates to the string "null" and so takes the WPARequestHandler
			// branch.
			String type = monitorProperties.get("mt")+"";			

			if("REALBROWSER".equals(type)){
				LOG.log(Level.SEVERE,"Starting script execution with monitorProperties - "+monitorProperties);			
				String monitorId = monitorProperties.get("mid")+"";
				rbm.setMonitorId(monitorId);
				// bt, bv, pglt, jserr and isTestPlayBack are unboxed directly, so a missing value
				// throws NullPointerException and a value of another type throws
				// ClassCastException; both are caught below and yield a null response. tt and ct
				// must likewise be Long, not Integer.
				int browserType =(Integer) monitorProperties.get("bt");
				rbm.setBrowserType(browserType);
				int browserVersion =(Integer) monitorProperties.get("bv");
				rbm.setBrowserVersion(browserVersion);
				Long thinkTime = (Long) monitorProperties.get("tt");
				rbm.setThinkTime(thinkTime);
				int pageLoadTimeout = (Integer) monitorProperties.get("pglt");
				rbm.setPageLoadTimeout(pageLoadTimeout);
				boolean captureJSErrors = (Boolean) monitorProperties.get("jserr");
				rbm.captureJSErros(captureJSErrors);
				boolean isTestPlayBack = (Boolean) monitorProperties.get("isTestPlayBack");
				rbm.setTestPlayBack(isTestPlayBack);
				String locId = monitorProperties.get("locId")+"";
				rbm.setLocId(locId);
				Long collectionTime = (Long) monitorProperties.get("ct");
				rbm.setCollectionTime(collectionTime);
				// Combines monitor, location and collection time; for example, mid 10000, locId 3
				// and ct 12379234239 give 10000_3_12379234239.
				String scriptId = monitorId+"_"+locId+"_"+collectionTime;
				rbm.setScriptId(scriptId);
				String scriptFileName = (String)monitorProperties.get("sfn");
				rbm.setScriptFileName(scriptFileName);
				Boolean isScreenShotDC = (Boolean)monitorProperties.get("ssDc");
				rbm.setScreenShotDc(isScreenShotDC);
				if(monitorProperties.get("scriptUpdated") != null){
					Boolean isScriptUpdated = (Boolean)monitorProperties.get("scriptUpdated");
					rbm.setScriptUpdated(isScriptUpdated);
				}
				Boolean storeHTMLResponse = (Boolean)monitorProperties.get("storeHtmlResp");
				rbm.isHTMLResponseRequired(storeHTMLResponse);
				Boolean storeTroubleScreenShot = (Boolean)monitorProperties.get("storeTroubleScrnSht");
				rbm.isTroubleScreenShotRequired(storeTroubleScreenShot);
				// Without currStat, the executor is given status 0.
				if(monitorProperties.containsKey("currStat")){
					int currentStatus = (Integer)monitorProperties.get("currStat");
					rbm.setCurrentStatus(currentStatus);
				}else{
					rbm.setCurrentStatus(0);
				}
				if(monitorProperties.get("blockDomains") != null){
					String blockDomains = (String)monitorProperties.get("blockDomains");
					rbm.setBlockDomains(blockDomains);
				}
				if(monitorProperties.get("postUrl") != null){
					String postUrl = (String)monitorProperties.get("postUrl");
					rbm.setPostURL(postUrl);
				}
				String resolution = (String)monitorProperties.get("resolution");
				rbm.setResolution(resolution);
				// The local "true" is never passed on; setAcceptUntrustedCertificates is only
				// called when the key is present.
				String acceptUntrustedCertificates = "true";
				if(monitorProperties.get("acceptUntrustedCertificates") != null){
					acceptUntrustedCertificates = (String)monitorProperties.get("acceptUntrustedCertificates");
					rbm.setAcceptUntrustedCertificates(acceptUntrustedCertificates);
				}
				// Registered before execute so getExecutorInstance can find the executor by script
				// id while its script runs.
				addToRBMExecutorPool(scriptId,rbm);
				responseMap = rbm.execute();
			}else{
				WPARequestHandler handler = new WPARequestHandler();
				responseMap = handler.startDatacollection(monitorProperties);
			}
		} catch(Exception e) {
			LOG.log(Level.SEVERE,"Exception occured in main method : "+e);			
			e.printStackTrace();
		}			
		return responseMap;
	}
	

	/**
	 * Sets python.path and eum.home itself because it runs without the agent's main, which would
	 * otherwise set python.path.
	 */
	public static void main(String[] args) {

		System.setProperty(
				"python.path",
				"D:"+File.separator+"Site24x7"+File.separator+"build"+File.separator+"RBM"+File.separator+"AdventNet"+File.separator+"Sas"+File.separator+"RealBrowser"+File.separator+"scripts");
		
		System.setProperty("eum.home", "D:"+File.separator+"Site24x7"+File.separator+"build"+File.separator+"RBM"+File.separator+"AdventNet"+File.separator+"Sas");
				
		Hashtable<Object,Object> monitorProperties = new Hashtable<Object,Object>();
		monitorProperties.put("mid","10000");
		monitorProperties.put("bt",1);
		monitorProperties.put("tt",1000L);
		monitorProperties.put("pglt",Integer.valueOf(1000));
		monitorProperties.put("jserr",false);
		monitorProperties.put("isTestPlayBack",false);
		monitorProperties.put("locId","3");
		monitorProperties.put("ct",12379234239L);
		monitorProperties.put("sfn","D:/Site24x7/build/RBM/AdventNet/Sas/testrun.py");
		monitorProperties.put("ssDc",true);
		monitorProperties.put("currStat",1);
		
		RealBrowserExecutorPool pool = new RealBrowserExecutorPool();
		pool.execute(monitorProperties);
	}
}
