/*
 * Runs one scripted browser playback and turns its outcome into a result map. startDatacollection
 * stores the script files, writes a one-script sequence file and a regression details file, ends
 * running browser processes, launches a command-line test runner on a background thread, then
 * polls once a minute until updatePlaybackCompletion is called. The static fields are the only
 * link between that polling thread and the static update methods invoked elsewhere: updateReports
 * supplies the result, and updateTimeoutReports substitutes a fixed failure XML when setup fails
 * or nothing arrives before the deadline.
 */
package com.calvodex.eum.rbm.datacollection;

import com.adventnet.testtools.common.util.XMLDataWriter;
import com.adventnet.testtools.common.util.XMLNode;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

public class RBMDataCollector implements DataCollectorInterface { 

    /**
     * Shared by every instance; holds the configuration of the latest run so the static timeout
     * helpers can read mid and locid.
     */
    public static Hashtable config  = null;
    Process p = null;
    /**
     * Result table for the current run, set by updateReports or updateTimeoutReports and copied
     * into the returned map.
     */
    public static Hashtable reports = null;
    /**
     * Non-null once playback has finished; the wait loop in startDatacollection polls this field
     * to know when to stop.
     */
    public static Hashtable playbackEndNotifier = null;
    public static String mod = "RBM";
        
    @SuppressWarnings("unchecked")
    @Override
	public HashMap<String, String> startDatacollection(Hashtable configuration) {
    	// Both shared fields are cleared first so a notification or report left over from an
    	// earlier run cannot end this run's wait at once.
    	playbackEndNotifier = null;
    	reports = null;
    	long rbmStartTime = System.currentTimeMillis();
    	EUMLog.log(mod, "[ "+configuration.get("mid")+" ][ RBMDatacollector ] [ Start ] -  "+rbmStartTime+" ==> "+(new Date(rbmStartTime)));
		config = configuration;
		// String concatenation turns a missing "script" key into the text "null", which is then
		// used as the folder and file name.
		String script = ""+config.get("script");
		if (config.containsKey("scriptcontent")) saveFile(script, "wcs", ""+config.get("scriptcontent"));
		if (config.containsKey("scriptmapcontent")) saveFile(script, "map", ""+config.get("scriptmapcontent"));
		String resourceId = ""+config.get("mid");
        long timeout=0;
        // dctimeout is in milliseconds; the default is 1000*60*5 = 300000, five minutes.
        if(config.containsKey("dctimeout")){
            timeout = Long.parseLong(""+config.get("dctimeout"));
        }else{
            timeout=1000*60*5;
        }
        boolean startExecution = true;
        if (!updateQESequenceFile(resourceId, script)) {
        	EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Before Start ] [ Problem in Creating Sequence file for script "+script+" ]");
        	// On setup failure a timeout-style report is stored instead, so the code after the
        	// wait still finds a reports table to copy.
        	updateTimeoutReports(config);
        	startExecution = false;
        }
        if (startExecution) {
        	if (!createRegressionFile()) {
        		EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Before Start ] [ Problem in Creating Sequence file for script "+script+" ]");
        		updateTimeoutReports(config);
        		startExecution = false;
        	} else startExecution = true;
        }
        if (startExecution) {
        	EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Before Start ] [ Clearing All IE Instances ]");
        	callTerminateBrowserProcess();
        	EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Before Start ] [ Cleared All IE Instances ]");
        	try{
        		EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Before Start ] [ Waiting for 20 seconds ]");
        		// A fixed 20-second pause follows the browser termination script before the new
        		// run is launched.
        		Thread.sleep(20000);
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Regression Starting ]");
        	startRegression();
        	EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Regression Started ]");        
        	long curTime=System.currentTimeMillis();
        	long startTime=curTime;

        	EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Wait for report  Start ]");
        	
        	// Polls once per 60 seconds. With the default timeout the limit is 310000 ms; checks
        	// at 0, 60000, and so on up to 300000 ms stay under it, so the timeout branch first
        	// runs at about 360000 ms.
        	while(playbackEndNotifier == null){
        		curTime=System.currentTimeMillis();
        		EUMLog.log(mod, "[ "+resourceId+" ] [ RBMDatacollector ] [ Waiting for Reports from QE Server ] "+"[ "+(curTime-startTime)+" > "+(timeout+10000)+"]");
        		if(curTime-startTime>(timeout+10000)){
        			EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ][ Timeout occured : Clear the Browser instances ]  ");
        			callTerminateBrowserProcess();
        			int i=0;
        			try{
        				// Grace period after the timeout: i runs 0 to 5, so up to six checks with
        				// a 60-second sleep after each, leaving early as soon as playback
        				// completion is reported.
        				while(i<=5){
        					EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ][ Timeout occured :Waiting for Clearing the Browser instances - "+i+" ]  ");
        					if(playbackEndNotifier != null) break;
        					Thread.sleep(60000);
        					i++;
        				}
        			}catch(Exception e){
        				e.printStackTrace();
        			}
        			// A report that arrived during the grace period is kept; the timeout XML is
        			// stored only when nothing came.
        			if (reports == null) {
        				EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ][ Timeout occured : Timeout Response Updated ]  ");
        				updateTimeoutReports(config);
        			} else {
        				EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ][ Timeout occured : Already Reports Updated ]  ");
        			}
        			break;
        		}
        		else{
        			try{
        				Thread.sleep(60000);

        			}catch(Exception e){
        				e.printStackTrace();
        			}
        		}
        	}
        	EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ Wait for Report End ]");
        }
        // The copied report entries come first, so mid, resourceid and type written after them
        // replace any same-named keys from the report.
        HashMap temp = new HashMap();
        temp.putAll((Hashtable)reports.clone());
        temp.put("mid", ""+resourceId);
        temp.put("resourceid", ""+resourceId);
        temp.put("type", "RBM");
        long rbmendTime = System.currentTimeMillis();
        // Integer division rounds down to whole minutes, e.g. 390000 ms is logged as 6.
        EUMLog.log(mod, "[ "+resourceId+" ][ RBMDatacollector ] [ END ] - End Time : "+(new Date(rbmendTime))+" :: Total Time : "+((rbmendTime-rbmStartTime)/60000)+" minutes");
        return temp;
    }

    public void startRegression() {
        try{
        	executeRegressionTestInLocalHost();
        }catch(Exception e){
        	e.printStackTrace();
        }        	
    }

    /**
     * The runner arguments must agree with the generated files: ".\\regression" matches cmdhome
     * and "rbm" and "WFT" match the regression name and testtype in createRegressionFile. A
     * missing QE_PORT property is passed as the text "null".
     */
    public void executeRegressionTestInLocalHost() {
        String serverPort=System.getProperty("QE_PORT");
    	String command = "";
        String[] cmdArr = null;
    	String filePath = ".\\regression";
        String fileName = "."+File.separator+"regression"+File.separator+"CommandLineWebTest.bat";
        int index=fileName.indexOf("CommandLineWebTest");
        command = fileName;
        cmdArr = new String[]{command,filePath,"localhost", serverPort+"", "IE","6","rbm","WFT"};   
        final String[] args=cmdArr;
        EUMLog.log(mod, "Command for test execution is "+Arrays.asList(args));
        try{
        // The process runs on its own thread, so this method returns at once and
        // startDatacollection moves on to its polling loop.
        Thread temp = new Thread(new Runnable() {
			public void run() {
				Process p=null;
				try {
					p = Runtime.getRuntime().exec(args);
					readRegressionOutput(p);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
        temp.start();
        }catch(Exception e){
        	e.printStackTrace();
        }        
    }

    /**
     * Reads stdout line by line until the stream ends, logging each line, so the calling thread
     * lives as long as the runner's output stays open.
     */
    public void readRegressionOutput(Process p) {
        try{
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String str = null;
        String output = null;
        while ((output = br.readLine()) != null) {
        	EUMLog.log(mod, "OutPut From Regression Client is " + output);
        }
        }catch(Exception c){
        	c.printStackTrace();
        	EUMLog.log(mod, "Exception in RunTime Exec" + Util.getStackTrace(c));
        }
    }

    /**
     * Unlike the runner launch, this runs on the caller's thread and reads the script's output to
     * the end before returning, so the caller waits for the termination script to finish its
     * output.
     */
    public void callTerminateBrowserProcess(){
        Process p=null;
        EUMLog.log(mod, "Terminate process called on regression id ");
        String hostName="localhost";
        String regBrowser="IE";
        String[] cmdArr = null;
        cmdArr = new String[4];
        cmdArr[0] = "cscript";
        cmdArr[1] = "."+File.separator+"conf"+ File.separator + "terminate_process.vbs";
        cmdArr[2] = hostName;
        cmdArr[3] = regBrowser;        
        try{
        EUMLog.log(mod, "Command Array==>>"+Arrays.asList(cmdArr));
        p=Runtime.getRuntime().exec(cmdArr);
        }catch(Exception ex){
        	ex.printStackTrace();
        	return;
        }        
        try{
        BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String str = null;
        String output = null;
        while ((output = br.readLine()) != null) {
			// Lines containing "Error" are read but not logged; the rest are logged and split on
			// tabs.
			if(output.indexOf("Error")<0){
				EUMLog.log(mod, "Runtime Exec Output === " + output);
				String[] values = output.split("\t");
				EUMLog.log(mod, "Values After Runtime Exec === " + values);
			}
        }
        }catch(Exception c){
        	EUMLog.log(mod, "Exception in RunTime Exec" + Util.getStackTrace(c));
        	c.printStackTrace();
        }

    }
    
	/**
	 * Writes eum.home/projects/rbmsuite/webscripts/<scr>/<scr>.<ext>, replacing any existing file.
	 * The content arrives URL-encoded and is decoded before writing.
	 */
	public void saveFile(String scr, String ext, String contents) {
	    FileOutputStream fop = null;
		try {
			File baseDir = new File(System.getProperty("eum.home")+File.separator+"projects"+File.separator+"rbmsuite"+File.separator+"webscripts");
			File f = new File(baseDir, scr+File.separator+scr+"."+ext);
			String basePath = baseDir.getCanonicalPath() + File.separator;
			// A script name whose canonical path leaves the webscripts folder, e.g. one containing
			// "..", is logged and nothing is written.
			if (!f.getCanonicalPath().startsWith(basePath)) {
				EUMLog.log(mod, "[ RBMDatacollector ] [ Script file " + scr + "." + ext + " is outside the webscripts folder, not saved ]");
				return;
			}
			if (f.exists()) {
				f.delete();
			}
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			fop = new FileOutputStream(f);
			// Both the one-argument URLDecoder.decode and getBytes use the platform default
			// charset.
			fop.write(URLDecoder.decode(contents).getBytes());
			fop.flush();
			fop.close();
			fop = null;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fop != null) {
					fop.close();
					fop = null;
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}

    /**
     * Stores the table supplied by the caller as the report for the current run.
     */
    public static void updateReports(Hashtable rep) {
		reports = rep;
		EUMLog.log(mod, "Report Recevied from QE Server for "+reports.get("resourceid")+" == "+reports.get("scriptname"));
    }

	public static void updatePlaybackCompletion(Hashtable pe) {
		try {
			playbackEndNotifier = pe;
			EUMLog.log(mod, "Complete Playback  End Notification = > " + playbackEndNotifier);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The argument is not read; the response is built from the static config of the current run.
	 */
	public static void updateTimeoutReports(Hashtable test) {
		reports = new Hashtable();
		reports.put("xmlResponse", getTimeoutResponse(config));
	}
	
	/**
	 * Builds a DC element with availability and response_time of 0 and error code 5308; mid,
	 * resourceid and locid come from Util.getProperty with "1" as the fallback argument.
	 */
	public static String getTimeoutResponse(Hashtable config) {
		String xmlresponse = "<?xml version=\"1.0\" standalone=\"no\"?>" + "\n"
				+ "<DC mid=\"" + Util.getProperty(config, "mid", "1") + "\" "
				+ "resourceid=\"" + Util.getProperty(config, "mid", "1") + "\" "
				+ "availability=\"0\" "
				+ "response_time=\"0\" "
				+ "error_code=\"" + 5308
				+ "\" " + "locid=\"" + Util.getProperty(config, "locid", "1")
				+ "\" " + ">" + "\n" 
				+ "</DC>";
		return xmlresponse;
	}
	
	/**
	 * Returns the static config of the latest run; the argument is ignored.
	 */
	public static Hashtable getConfiguration(Hashtable rep) {
		 return config;
    }
	
	/**
	 * The sequence path is relative to the working directory, not eum.home. The file name RBMSEQ
	 * matches the sequencename set in createRegressionFile.
	 */
	public boolean updateQESequenceFile(String res, String scriptName) {
		try {
			EUMLog.log(mod, "[ "+res+" ] [Creating Sequence for Script : " + scriptName);
			XMLNode rootNode = null;
			String templateSeqFileName = "RBMSEQ";
			String projectName = "rbmsuite";
			String testDir = ".";
			String seqFileName = "";
			if (templateSeqFileName != null && !templateSeqFileName.equals("")) {
				seqFileName = testDir + File.separator + "projects"+ File.separator + projectName + File.separator + "conf"
						+ File.separator + "Sequence" + File.separator + "template" + File.separator + "wfsequencefiles" + File.separator
						+ templateSeqFileName + ".xml";
			}
			File f = new File(seqFileName);			
			File newfile = f.getParentFile();
			if (!f.exists()) {				
				if(!newfile.exists()){
					newfile.mkdirs();
				}
				f.createNewFile();
			}
			rootNode = getNewElementNode("WEBSCRIPT-SEQUENCE");
			rootNode.setAttribute("RunScriptIndex", "All");
			XMLNode scriptNode = getNewElementNode("Script");
			scriptNode.setAttribute("index", "1");
			scriptNode.setAttribute("name", scriptName);
			// The path uses the $PROJECTHOME placeholder and the same <script>/<script>.wcs layout
			// that saveFile writes to.
			scriptNode.setAttribute("path","$PROJECTHOME/webscripts/"+ scriptName + "/"+scriptName+".wcs");
			rootNode.addChildNode(scriptNode);
			// Constructing the writer with the file name and root node is the last step; the
			// returned object is not kept.
			XMLDataWriter data = new XMLDataWriter(seqFileName, rootNode);
			EUMLog.log(mod, "[ "+res+" ] [Creating Sequence for Script : " + scriptName + "] [SUCCESS ]");
			return true;
		} catch (Exception e) {
			EUMLog.log(mod, "[ "+res+" ] [Creating Sequence for Script : " + scriptName + " ] [ ERROR ]");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns true without changes when the file exists, so edits to the attributes below only
	 * reach a new installation or one where the file was removed.
	 */
	public boolean createRegressionFile(){
		try{
			EUMLog.log(mod, "[ Regression File Creation ]");
			XMLNode rootNode=null;
			String regFile = "."+File.separator+"conf"+File.separator+"regressiondetails.xml";
			File f = new File(regFile);
			if(f.exists()){
				EUMLog.log(mod,  "[ Regression File Creation ] [ Already Exists ]");
				return true;
			}
			EUMLog.log(mod, "[ Regression File Creation ] [ Not exists Creating New File ]");
			f.createNewFile();
			rootNode = getNewElementNode("regressiondetails");
			XMLNode regressNode=getNewElementNode("regression");
			regressNode.setAttribute("browser","IE");
			regressNode.setAttribute("browserversion","8");
			regressNode.setAttribute("email","noreply@mail.example");
			regressNode.setAttribute("filter","None Selected");
			regressNode.setAttribute("hostport","None Selected");
			regressNode.setAttribute("name","rbm");
			regressNode.setAttribute("sendsummary","false");
			// These values tie the run together: sequencename points at the sequence file and
			// suitename at the project folder used by updateQESequenceFile.
			regressNode.setAttribute("sequencename","RBMSEQ");
			regressNode.setAttribute("sequencetype","manual");
			regressNode.setAttribute("suitename","rbmsuite");
			regressNode.setAttribute("testtype","WFT");

			XMLNode cliNode=getNewElementNode("clientdetails");
			cliNode.setAttribute("clientos","Windows");
			cliNode.setAttribute("cmdhome",".\\regression");
			cliNode.setAttribute("connectiontype","DIRECT");
			cliNode.setAttribute("hostdescription","");
			cliNode.setAttribute("hostname","localhost");
			cliNode.setAttribute("password","");
			cliNode.setAttribute("protocoltype","");
			cliNode.setAttribute("proxy-host","");
			cliNode.setAttribute("proxy-password","");
			cliNode.setAttribute("proxy-port","");
			cliNode.setAttribute("proxy-username","");
			cliNode.setAttribute("schedulehost","localhost");
			cliNode.setAttribute("username","");

			XMLNode schNode=getNewElementNode("scheduledetails");
			schNode.setAttribute("frequency","");
			schNode.setAttribute("lastrun","Not Yet Started");
			schNode.setAttribute("month","");
			schNode.setAttribute("nextrun","-------");
			schNode.setAttribute("schedule-type","Once Only");
			schNode.setAttribute("scheduleid","0");
			schNode.setAttribute("start-date","09/22/2011");
			schNode.setAttribute("start-hour","12");
			schNode.setAttribute("start-min","22");
			schNode.setAttribute("weekday","");

			regressNode.addChildNode(cliNode);
			regressNode.addChildNode(schNode);
			rootNode.addChildNode(regressNode);
			XMLDataWriter data = new XMLDataWriter(regFile,rootNode);
			return true;
		}catch(Exception e){
			EUMLog.log(mod, "[ Regression File Creation ] [ Error in Creating QE Regression Files ] ");
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Node type 1 is passed for every element built in this class.
	 */
	private XMLNode getNewElementNode(String nodeName) {
		XMLNode node = new XMLNode();
		node.setNodeName(nodeName);
		node.setNodeType(1);
		return node;
    }

}
