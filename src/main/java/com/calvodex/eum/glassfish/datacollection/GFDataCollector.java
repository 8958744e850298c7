/*
 * Collects metrics from a remote JMX MBean server over RMI and returns them as an XML string
 * inside a map. startDatacollection builds a DOM whose root element DC receives scalar attributes
 * (availability, response time, memory, thread counts) and TABULAR child elements for web-module
 * sessions and JDBC pools. It then opens the connection through JMXUtil, times one round trip and
 * runs the four collectors in order. The DOM, root element, connector and MBean server connection
 * are instance fields shared by every method, so createDocument must run before anything writes to
 * rootNode, and a connection must exist before getData. Failures become script_* and
 * custom_dc_error_* attributes, and the connector is closed before the DOM is serialized.
 */
package com.calvodex.eum.glassfish.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.vfabrictcserver.datacollection.VFabricConstants;

import java.io.StringWriter;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class GFDataCollector implements DataCollectorInterface {
    /**
     * DOM objects for the current collection; createDocument replaces all four on each run, and
     * rootNode is the DC element that every collector writes to.
     */
    protected DocumentBuilderFactory docFactory;
    protected DocumentBuilder docBuilder;
    protected Document doc;
    protected Element rootNode;
    
    /**
     * Map returned by getReponseInMap; its only key is xmlResponse, which is rewritten on every
     * run.
     */
    private HashMap<String, String> gfMap = new HashMap<String, String>();
	/**
	 * Connection shared by all collectors; getMBeanServerConnection fills both fields, and
	 * getConnection opens one only while server is null.
	 */
	public MBeanServerConnection server;
	public JMXConnector jmxcon;

	/* (non-Javadoc)
	 * @see com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface#startDatacollection(java.util.Hashtable)
	 */
	@Override
	public HashMap startDatacollection(Hashtable props) {
		HashMap<String, String> gfMap = new HashMap<String, String>();
    	try{
    		// The document must exist first, because every catch branch below writes to rootNode.
    		this.createDocument();
    		// The agent passes a Hashtable; getMBeanServerConnection needs Properties.
    		Properties config = new Properties();
    		config.putAll(props);
    		this.getConnection(config);
    		
    		this.getData();
    	} catch( ConnectException exc){
    		rootNode.setAttribute(
					"script_availability","1");
			rootNode.setAttribute(
					"script_responsetime","-1");
			rootNode.setAttribute(
					"script_message",exc.getMessage());
			rootNode.setAttribute(
					"custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
			rootNode.setAttribute(
					"custom_dc_error_code", "error");     		
    	} catch( Exception exc){
        	// Other failures are sorted by message text: a NameNotFoundException in the stub
        	// lookup, or a login or authentication failure, sets availability 0; anything else
        	// sets availability 1. Every branch sets response time -1 and error code error.
        	rootNode.setAttribute(
        			"script_responsetime","-1");
        	rootNode.setAttribute(
        			"script_message", 
        			exc.getMessage());
        	
        	if( exc.getMessage() != null &&
					exc.getMessage().startsWith(
							"Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")){
				rootNode.setAttribute(
						"script_availability","0");
				rootNode.setAttribute(
						"custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.jndierror.message"));
				rootNode.setAttribute(
						"custom_dc_error_code", "error"); 
			}else if( exc.getMessage() != null &&
					(exc.getMessage().indexOf("LoginException") != -1 ||
					 	exc.getMessage().indexOf("Authentication failed")!=-1)) {
				rootNode.setAttribute(
						"script_availability","0");
				rootNode.setAttribute(
						"custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
				rootNode.setAttribute(
						"custom_dc_error_code", "error");     
			}else{
				rootNode.setAttribute(
						"script_availability","1");
				rootNode.setAttribute(
						"custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
				rootNode.setAttribute(
						"custom_dc_error_code", "error");  
			}
    	}finally {
    		// Runs whether or not collection succeeded; a close error is only logged at DEBUG.
    		if (jmxcon != null) {
    			try {
    				jmxcon.close();
    			} catch (Exception ex) {
    				EUMLog.log("DEBUG", "GlassFish  DC Error. "+ex.getMessage());
    			}
    		}
    	}
    	// Serializes whatever the DOM holds, so partial metrics and error attributes are returned
    	// together.
    	return this.getReponseInMap();
	}

	/**
	 * Creates a fresh DOM with an empty DC root. On failure it prints the trace and leaves the
	 * fields as they were, which may be null on the first run.
	 */
	protected void createDocument(){
		try{
	         docFactory = DocumentBuilderFactory.newInstance();
	         docBuilder = docFactory.newDocumentBuilder();
	         doc = docBuilder.newDocument();
	         rootNode = doc.createElement("DC");
	         doc.appendChild(rootNode);
	      }catch(Exception e){
	         e.printStackTrace();
	      }
	}
	
	/**
	 * Connects only when no server is held, then times one getDefaultDomain round trip and records
	 * it in milliseconds as script_responsetime with availability 0. Any exception propagates to
	 * startDatacollection, and the return value is always null.
	 */
	protected String getConnection(Properties props)throws Exception {
    	long currTime=0;
    	long respTime=0;
    	if(server == null) {
    		this.getMBeanServerConnection(props);
    	}
		
		currTime = System.currentTimeMillis();
		server.getDefaultDomain();
		respTime = System.currentTimeMillis() - currTime;
		rootNode.setAttribute("script_availability","0");
		rootNode.setAttribute("script_responsetime",""+respTime);		
		
		return null;
	}
	
	/**
	 * Runs the collectors in a fixed order on the shared server. The web-app and JDBC collectors
	 * catch their own errors, but an exception from getJVMData or getThreadData skips the later
	 * ones and propagates after the connector is closed.
	 */
	public void getData(){
		try{
			this.getJVMData();
			this.getThreadData();
			this.getWebAppData();
			this.getJDBCConnectionPoolData();
		}finally{
			if( jmxcon != null){
				try{
					jmxcon.close();
				}catch(Exception exc){
					exc.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Copies the caller's keys (HostName, Port, JNDIPath, UserName, Password) into the upper-case
	 * keys that JMXUtil reads, then connects and stores the connector and server connection.
	 */
	public void getMBeanServerConnection(Properties props) throws Exception{
		HashMap hashmap = new HashMap();
		String hostName = (String) props.get("HostName");
		// IPv6 hosts are bracketed here; JMXUtil sees the leading bracket and does not add
		// another.
		if(isIPV6Address(hostName)){
			StringBuffer sb = new StringBuffer("[");
			sb.append(hostName);
			sb.append("]");
			hostName = sb.toString();
		}
		props.put("TARGETNAME", hostName);
		props.put("PORTNO", props.get("Port"));
        String JNDIPathstrg = (String) props.get("JNDIPath");
		// JNDIPath gets a leading slash, so jmxrmi becomes /jmxrmi, because JMXUtil appends it
		// straight after the port; the JNDIPath entry itself is rewritten too. A missing JNDIPath
		// throws NullPointerException here.
		if(JNDIPathstrg.startsWith("/")){
			props.put("JNDIPATH", props.get("JNDIPath"));
		}
		else{
			String str = "/"+JNDIPathstrg;
            props.setProperty("JNDIPath", str);
			props.put("JNDIPATH", props.get("JNDIPath"));
		}
		props.put("USERNAME", props.get("UserName"));
		props.put("PASSWORD", props.get("Password"));
		// The true flag selects the URL form without a separate RMI server host.
		jmxcon = JMXUtil.getConnector(props, true);
		server = jmxcon.getMBeanServerConnection();
    }
	
	/**
	 * Reads heap and non-heap usage from the memory MBean and writes MB totals and percentages to
	 * rootNode.
	 */
	protected void getJVMData(){
		String[] attrs = new String[] { 
        		"TotalPhysicalMemorySize", 
        		"FreePhysicalMemorySize" };
        Object [] values = this.getAttributes(server, VFabricConstants.os_oname, attrs);
        
        //Calculating the memory perc usage..
        long totalMemory = -1;
        long freeMemory  = -1;
        long usedmemory  = -1;
        if(values != null && values.length > 0){
            totalMemory = ((Long) values[0]).longValue(); 
            freeMemory = ((Long) values[1]).longValue();
            usedmemory = totalMemory - freeMemory;
        }
        
        if(values != null && values.length > 0){
            totalMemory = ((Long) values[0]).longValue(); 
            freeMemory = ((Long) values[1]).longValue();
            usedmemory = totalMemory - freeMemory;
        }
                 
        attrs = new String[] { "HeapMemoryUsage", "NonHeapMemoryUsage" };
		values = this.getAttributes(server, VFabricConstants.mem_oname,attrs);
		// A null result from getAttributes throws NullPointerException here, which ends getData
		// and is reported by startDatacollection.
		CompositeData heap = (CompositeData) values[0];
		CompositeData nonheap = (CompositeData) values[1];
		long usedheap = ((Long)heap.get("used")).longValue();
		// Byte counts are truncated to whole MB by integer division before any percentage is
		// taken.
		long usedheapmb = usedheap/(1024*1024);
		long usednonheap = ((Long)nonheap.get("used")).longValue();
		long nonusedheapmb = usednonheap/(1024*1024);
		long maxheap = ((Long)heap.get("max")).longValue();
		long maxnonheap = ((Long)nonheap.get("max")).longValue();
		long totalmax = maxheap + maxnonheap;
		long totalmaxmb = totalmax/(1024*1024);		
		// Example: 300 MB heap and 50 MB non-heap used against maxima of 1024 and 256 MB give
		// totalmaxmb 1280, usedmemperc 350*100/1280 = 27, freememperc 73 and freemem 930.
		long usedmemperc = (((usedheapmb+nonusedheapmb)*100)/totalmaxmb);
		long freememperc = 100 - usedmemperc;
		long freemem = totalmaxmb-usedheapmb-nonusedheapmb;
		rootNode.setAttribute("memusedperc",usedmemperc+"");
		// Negative free values are clamped to 0 in the output.
		rootNode.setAttribute("freememperc",(freememperc < 0 ? 0 : freememperc)+"");
		rootNode.setAttribute("usedheap",usedheapmb+"");
		rootNode.setAttribute("freemem",(freemem < 0 ? 0 : freemem)+"");
		rootNode.setAttribute("totalmemory",totalmaxmb+"");
	}

	
	/**
	 * Reads thread counts, sorts every listed thread by state and counts monitor-deadlocked
	 * threads. If the attributes can't be read, it returns without writing any thread attributes.
	 */
	protected void getThreadData(){
		String[] attrs = { "AllThreadIds", "ThreadCount", "DaemonThreadCount", "PeakThreadCount", "TotalStartedThreadCount" };
        Object[] values = this.getAttributes(server, VFabricConstants.thread_oname, attrs);
        if (values == null) {
			return;
		}

        // Casts follow the attrs order: ids as long[], three counts as Integer, and total started
        // as Long.
        long[] threads = (long[]) values[0];
        int threadCount = ((Integer)values[1]).intValue();
        int daemonint = ((Integer)values[2]).intValue();
        int peakint = ((Integer)values[3]).intValue();
        long totalStartedthreadCoutn = ((Long)values[4]).longValue();
        
        int running = 0; 
        int blocked = 0;
        int waiting = 0;
        int timedwaiting = 0;
        
        try{
            // All ids go in one long[] argument, so the signature array names the long[] class.
            CompositeData[] threadinfos = (CompositeData[])
            		server.invoke(VFabricConstants.thread_oname, "getThreadInfo", new Object[]{threads}, new String[]{long[].class.getName()});
            
            // If the invoke or any entry fails, the exception is swallowed and the counts reached
            // so far are kept.
            int len = threadinfos.length;
            for(int i=0; i<len; i++){
                CompositeData threadinfo = threadinfos[i];
                String state = (String)threadinfo.get("threadState");
                // Only these four states are counted; NEW and TERMINATED threads fall through.
                if ( state.equals( "RUNNABLE" ) ) {
					++running;
				} else if ( state.equals( "BLOCKED" ) ) {
					++blocked;
				} else if ( state.equals( "WAITING" ) ) {
					++waiting;
				} else if ( state.equals( "TIMED_WAITING" ) ) {
					++timedwaiting;
				}
            }
        }catch (Exception e) {}
        
        int deadcount = 0;
        try {
            long[] deadlocked = (long[])
            		server.invoke(VFabricConstants.thread_oname, "findMonitorDeadlockedThreads", new Object[]{}, new String[]{});
            // findMonitorDeadlockedThreads returns null when no thread is deadlocked, which leaves
            // the count at 0; a failed call also leaves 0.
            if (deadlocked != null) {
				deadcount = deadlocked.length;
			}
        } catch (Exception e) {}
       
      //Adding thread details..
        rootNode.setAttribute("threadcount",threadCount+"");
        rootNode.setAttribute("running",running+"");
        rootNode.setAttribute("blocking",blocked+"");
        rootNode.setAttribute("waiting",waiting+"");
        rootNode.setAttribute("timedwaiting",timedwaiting+"");
        rootNode.setAttribute("deadlocked",deadcount+"");
	}

	/**
	 * Appends a Webapp Monitoring table with a header row, then one row per web-module
	 * virtual-server monitor MBean in every domain, holding the three session counters.
	 */
	public void getWebAppData() {
		try{
			Element tabularNode = doc.createElement("TABULAR");
	        tabularNode.setAttribute("tableName","Webapp Monitoring");
	        rootNode.appendChild(tabularNode);
	        
	        Element row = doc.createElement("Row");
	        
	        addRowElement(row, "WebAppName");
	        addRowElement(row, "Session High Count");
	        addRowElement(row, "Session Current Count");
	        addRowElement(row, "Total Session Rejected");
	        
	        tabularNode.appendChild(row);
	        
	        String[] domains = server.getDomains();
	        int size = domains.length;
	        String[] attrlist = new String[]{"activesessionshigh-count", "activesessionscurrent-count", "rejectedsessionstotal-count"};
	        for(int i=0; i<size; i++){
	        	// Queried per domain with a wildcard pattern, so domains without such MBeans add
	        	// no rows.
	        	Set set = server.queryMBeans(new ObjectName(domains[i]+":type=webmodule-virtual-server,category=monitor,*"), null);
	        	Iterator it = set.iterator();
	        	ObjectName oname = null;
	        	ObjectInstance ois = null;
	        	while(it.hasNext()){
	        		 ois=(ObjectInstance)it.next();
			    	 oname = ois.getObjectName();
			    	 String webappname = "";
			    	 try {
			    		  // The name is the value of the first key ending in name, found by
			    		  // splitting the object name on commas and then on =. For
			    		  // d:type=webmodule-virtual-server,category=monitor,name=/shop it is
			    		  // /shop. A value holding a comma or = is cut at that character.
			    		  StringTokenizer onamekeypair = new StringTokenizer(oname.toString(), ",");
						  while (onamekeypair.hasMoreTokens()) {  
								String key = onamekeypair.nextToken();
								StringTokenizer onamekey = new StringTokenizer(key, "=");
								String webappkey = onamekey.nextToken();
								if (webappkey.endsWith("name")) {
									webappname = onamekey.nextToken();
									break;
								}
			    	 	 }
			    	 
			    	  AttributeList webappattr = server.getAttributes(oname, attrlist);
			    	  // Attributes are read by position, so the attrlist order fixes the columns.
			    	  // A missing or null attribute throws, and that MBean gets no row after its
			    	  // trace is printed.
			    	  String activeSessionHighStr = ((Attribute)webappattr.get(0)).getValue().toString();
			    	  String activeSessionCurrentStr = ((Attribute)webappattr.get(1)).getValue().toString();
			    	  String rejectedSessionCountStr = ((Attribute) webappattr.get(2)).getValue().toString();
			    	  
			    	  Element row1 = doc.createElement("Row");
				      addRowElement(row1, webappname);
				      addRowElement(row1, activeSessionHighStr);
				      addRowElement(row1, activeSessionCurrentStr);
				      addRowElement(row1, rejectedSessionCountStr);
				      tabularNode.appendChild(row1);
			    	  } catch (Exception exc) {
			    		  exc.printStackTrace();
			    		  webappname = oname.toString();
			    	 } 
	        	}
	        }
	     
		 }catch (Exception exc) {
			 // A failure outside the per-MBean loop, such as in getDomains, leaves the table with
			 // the rows already appended.
			 exc.printStackTrace();
		 }
	}
	
	
	/**
	 * Every table cell goes through here as a Value element appended to the row.
	 */
	protected void addRowElement(Element row, String text){
		Element value = doc.createElement("Value");
		Text col = doc.createTextNode(text);
		value.appendChild(col);
		row.appendChild(value);
	}

	/**
	 * Builds a JDBC Pool Monitoring table in two passes per domain. First it gathers each pool's
	 * configured maximum and runtime counters into maps keyed by pool name, then it emits one row
	 * per name.
	 */
	public void getJDBCConnectionPoolData() {
		try{
			Element tabularNode = doc.createElement("TABULAR");
	        tabularNode.setAttribute("tableName","JDBC Pool Monitoring");
	        rootNode.appendChild(tabularNode);
	        
	        Element row = doc.createElement("Row");
	        
	        addRowElement(row, "Jdbc Pool Name");
	        addRowElement(row, "Max Pool Size");
	        addRowElement(row, "Connections Currently in Use");
	        addRowElement(row, "Connections Used %");
	        addRowElement(row, "Free Connections");
	        addRowElement(row, "Potential Leaked Connections");
	        addRowElement(row, "Wait Queue Length");
	        addRowElement(row, "Connections Timed Out");
	        
	        tabularNode.appendChild(row);
	        
	        String[] domains = server.getDomains();
	        int size = domains.length;
	        
	        String[] attrlist1 = new String[] {"max-pool-size"};
	        String[] attrlist2 = new String[] {"numpotentialconnleak-count", "waitqueuelength-count", "numconnused-current", "numconnfree-current", "numconntimedout-count"};
	        for(int i=0; i<size; i++){
	        	Set set = server.queryMBeans(new ObjectName(domains[i]+":type=jdbc-connection-pool,*"), null);
	        	Iterator it = set.iterator();
	        	ObjectName oname = null;
	        	ObjectInstance ois = null;
	        	// Reset per domain; within one domain, a repeated pool name gives one row holding
	        	// the last values read.
	        	Map jdbcpoolconfig = new HashMap();
	        	Map jdbcpoolserver = new HashMap();
	        	HashSet jdbcpoolnames = new HashSet();
	        	while(it.hasNext()){
	        		 ois=(ObjectInstance)it.next();
			    	 oname = ois.getObjectName();
			    	 String jdbcconnectionpoolname = "";
			    	 try {
			    		  StringTokenizer onamekeypair = new StringTokenizer(oname.toString(), ",");
						  while (onamekeypair.hasMoreTokens()) {  
								String key = onamekeypair.nextToken();
								StringTokenizer onamekey = new StringTokenizer(key, "=");
								String jdbcpoolkey = onamekey.nextToken();
								if (jdbcpoolkey.endsWith("name")) {
									jdbcconnectionpoolname = onamekey.nextToken();
									// The name is recorded before any attribute read, so a pool
									// whose reads fail still gets a row filled with blanks and
									// dashes.
									jdbcpoolnames.add(jdbcconnectionpoolname);
									break;
								}
			    	 	 }
			    	 
			    	  AttributeList jdbcconfigattr = server.getAttributes(oname, attrlist1);
			    	  
			    	  if (jdbcconfigattr.size() > 0) {
			    		 Properties configProp = new Properties();
			    	     configProp.setProperty("maxPoolSize", ((Attribute)jdbcconfigattr.get(0)).getValue().toString());
			    	     jdbcpoolconfig.put(jdbcconnectionpoolname, configProp);
			    	  }
			    	  
			    	  AttributeList jdbcserverattr = server.getAttributes(oname, attrlist2);
			    	  
			    	  // Only emptiness is checked; a partial list makes a later get throw, and the
			    	  // catch skips this pool's counters.
			    	  if (jdbcserverattr.size() > 0) {
			    		  Properties serverProp = new Properties();
			    	      serverProp.setProperty("numPotentialConnLeak", ((Attribute)jdbcserverattr.get(0)).getValue().toString());
			    	      serverProp.setProperty("waitQueueLength", ((Attribute)jdbcserverattr.get(1)).getValue().toString());
			    	      serverProp.setProperty("numConnUsed", ((Attribute)jdbcserverattr.get(2)).getValue().toString());
			    	      serverProp.setProperty("numConnFree", ((Attribute)jdbcserverattr.get(3)).getValue().toString());
			    	      serverProp.setProperty("numConnTimedout", ((Attribute)jdbcserverattr.get(4)).getValue().toString());
			    	      jdbcpoolserver.put(jdbcconnectionpoolname, serverProp);
			    	  }
			    	 } catch (Exception exc) {
			    		  exc.printStackTrace();
			    		  jdbcconnectionpoolname = oname.toString();
			    	 } 
	        	}
	        	
	        	// Row order follows HashSet iteration, which is not fixed.
	        	Iterator ite = jdbcpoolnames.iterator();
	        	while(ite.hasNext()) {
	        		String poolname = (String)ite.next();
	        		HashMap temp = new HashMap();
	        		Properties tempPropServer = new Properties();
	        		Properties tempPropConfig = new Properties();
	        		tempPropServer = (Properties)jdbcpoolserver.get(poolname);
	        		tempPropConfig = (Properties)jdbcpoolconfig.get(poolname);
	        		
	        		
	        		Element row1 = doc.createElement("Row");
				    addRowElement(row1, poolname);
				    
				    if(tempPropConfig != null)
				       addRowElement(row1, tempPropConfig.getProperty("maxPoolSize"));
				    else
				    	addRowElement(row1, "");
				    
				    // Usage percent: 8 used of a maximum of 32 gives 25.0, a maximum of 0 reports
				    // the raw used count, and missing data leaves 0.0. A non-numeric value throws
				    // NumberFormatException, which ends the table at this pool.
				    double connUsedPer = 0.0;
				    
				    if(tempPropServer != null && tempPropConfig != null && tempPropServer.getProperty("numConnUsed") != null && tempPropConfig.getProperty("maxPoolSize") != null){
				    	double connUsed = Double.parseDouble(tempPropServer.getProperty("numConnUsed"));
				    	double maxPool = Double.parseDouble(tempPropConfig.getProperty("maxPoolSize"));
				    	if(maxPool != 0){
				    		connUsedPer = (connUsed/maxPool)*100;
				    	}
				    	else {
				    		connUsedPer = connUsed;
				    	}
				    }
				    
				    // Without runtime counters, the six remaining cells are dashes, which keeps
				    // eight cells per row to match the header.
				    if(tempPropServer != null){
					    addRowElement(row1, tempPropServer.getProperty("numConnUsed"));
					    addRowElement(row1, connUsedPer+"");
					    addRowElement(row1, tempPropServer.getProperty("numConnFree"));
					    addRowElement(row1, tempPropServer.getProperty("numPotentialConnLeak"));
					    addRowElement(row1, tempPropServer.getProperty("waitQueueLength"));
					    addRowElement(row1, tempPropServer.getProperty("numConnTimedout"));
				    }
				    else{
				    	addRowElement(row1, "-");
					    addRowElement(row1, "-");
					    addRowElement(row1, "-");
					    addRowElement(row1, "-");
					    addRowElement(row1, "-");
					    addRowElement(row1, "-");
				    }
				    
				    tabularNode.appendChild(row1);     
	        	}
	        }
	     
		 }catch (Exception exc) {
			 exc.printStackTrace();
		 }
	}
	
	/** This method retrieves a set of attributes for the specified MBean */
	protected Object[] getAttributes( MBeanServerConnection server,
			ObjectName o, String[] attrs){
		try {
            // Values come back in AttributeList order. Attributes the server couldn't read are
            // left out, so the array may be shorter than attrs. Any exception yields null.
            AttributeList list = server.getAttributes(o, attrs);
            Object[] values = new Object[list.size()];
            for (int i = 0, size = list.size(); i < size; i++) {
                Attribute a = (Attribute)list.get(i);
                values[i] = a.getValue();
            }
            return values;
        } catch( Exception e) {
        }
        return null;
	}

	/**
	 * True only when the address resolves to an Inet6Address. A hostname may trigger a DNS lookup,
	 * and any failure gives false.
	 */
	public boolean isIPV6Address(String address) {
		InetAddress inetAddr;
		try{
			inetAddr = InetAddress.getByName(address);
			return inetAddr instanceof Inet6Address;
		}catch (Exception exp){
			return false;
		}
	}
	public JMXConnector getJMXConnector() {
		return this.jmxcon;
	}
	
	public MBeanServerConnection getMBeanServer() {
		return this.server;
	}
	
	/**
	 * Standalone connection check. The args are host, port, JNDI path (appended as given, so it
	 * needs its own leading slash), user name and password. It connects with the same URL form as
	 * JMXUtil's glassfish branch and prints the trace on failure; fewer than five args throw
	 * before the try.
	 */
	public static void main(String[] args) {
		String namingHost = args[0];
		String namingPort = args[1];
		String jndiPath = args[2];
		String username = args[3];
		String password = args[4];
		String serverProtocol = "rmi";
		String serverHost = namingHost;
		String rmiport = System.getProperty("monitor.jmx.rmi.port");
		String rmiportid = rmiport != null && !rmiport.trim().equals("") ? ":" + rmiport : "";
		try{
			JMXServiceURL url = null;
			url = new JMXServiceURL("service:jmx:"+serverProtocol+":///jndi/rmi://"+namingHost+":"+namingPort+jndiPath);
				
			Map env = new HashMap();
	           env.put("java.naming.factory.initial",
	                   "com.sun.jndi.rmi.registry.RegistryContextFactory");
	           if(username != null && password != null){
	        	   String[] credentials = new String[]{username, password};
	        	   env.put("jmx.remote.credentials",credentials);
	           }
			JMXConnectorFactory.connect(url, env);
		}catch (Exception exc) {
			exc.printStackTrace();
		}
	}
    /**
     * Serializes the whole DOM with indentation. If the transform fails, the trace is printed and
     * whatever was written so far, possibly nothing, is returned.
     */
    protected String getReponseInXml(){
    	StringWriter sw = new StringWriter();
    	 try {
    		 TransformerFactory factory = TransformerFactory.newInstance();
	         Transformer transformer = factory.newTransformer();
	         transformer.setOutputProperty("indent", "yes");
	         StreamResult result = new StreamResult(sw);
	         
	         DOMSource source = new DOMSource(doc);
	         transformer.transform(source, result);
    	 }catch (Exception e) {
    		 e.printStackTrace();
    	 }
         return sw.toString();
    }
    
    protected HashMap<String, String> getReponseInMap(){
    	// Each call overwrites the single xmlResponse entry in the field map, and the same map
    	// object is returned every time.
    	gfMap.put("xmlResponse", this.getReponseInXml());
        return gfMap;
    }

}
