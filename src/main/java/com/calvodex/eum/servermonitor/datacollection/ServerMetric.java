package com.calvodex.eum.servermonitor.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.agent.util.ServerProcessUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generic class to format the command output collected for
 * Operating system, Network, Disk and Process Elements
 * The output of various commands is given to this class, re-formatted
 * and written as elements and attributes into the server XML document
 */

public class ServerMetric{
	protected String osType = null;
	protected String category = null;
	protected List<String> unformattedCmdOutput = null;
	protected String formattedData = null;
	protected HostResourceCommandSet hrSet = HostResourceCommandSet.getInstance();
	private Document serverxml = null;
	private long monitorId;
	private String monitorKey = null;
	
	public ServerMetric(String category, String ostype, Document serverxml, long monitorId){
		this.osType = ostype;
		this.category = category;
		this.serverxml = serverxml;
		this.monitorId = monitorId;
		// This key selects this monitor's process configuration from ObjectHolder.
		this.monitorKey = "s24x7+_"+ServerAgentConstants.getAgentUniqueID()+"___SERVER_"+monitorId;
	}
	
	
	public void setCategory(String category){
		this.category = category;
	}
	
	public void setCommandOutput(List<String> output){
		this.unformattedCmdOutput = output;
	}
	
	/**
	 * Method to divide the output based on cetegory and invoke appropriate
	 * formatting methods
	 */
	
	public void parseOutput() {
		// Any failure inside a parser is only logged, so the document may be left partly filled.
		try{
				if(category.equalsIgnoreCase("DISK"))
					parseDiskOutput();
				
				else if(category.equalsIgnoreCase("CPU"))
					parseCPUOutput();
				
				else if(category.equalsIgnoreCase("MEMORY"))
					parseMemoryOutput();
				
				else if(category.equalsIgnoreCase("ASSET"))
					parseAssetOutput();
				
				else if(category.equalsIgnoreCase("NETWORK"))
					parseNetworkOutput();
				
				else if(category.equalsIgnoreCase("ProcessDiscovery"))
					parseProcessDiscovery();
				
				else if(category.equalsIgnoreCase("Process"))
					parseProcessDC();
		}catch(Exception exc){
			exc.printStackTrace();
		}
	}
	
	private void parseProcessDC(){
		Map<String,Map<String,String>> processList = ServerProcessUtil.parseVector(unformattedCmdOutput);
		Map<String,String[]> configuredProcess = ObjectHolder.getInstance().getMonitorConfDetails().getProcessConfig(monitorKey);
		if(null != configuredProcess){
			// The copy keeps, after the loop, only the configured processes that were not found in
			// the output. Those are then reported as not running.
			Map<String,String[]> configProcessClone = new HashMap<String,String[]>(configuredProcess);
			for(Map.Entry<String, String[]> process : configuredProcess.entrySet()){
				String pnamecmd = process.getKey();
				String[] configpcmd = process.getValue();
				if(processList.containsKey(pnamecmd)){
					Map<String,String> processmap = processList.get(pnamecmd);
					String proccmd = processmap.get("pcmd");
					// The pid is taken out of the attributes and written into slot 2 of the
					// configured entry, which changes the shared configuration array.
					configpcmd[2] = processmap.remove("pid");
					Element processEle = serverxml.createElement("PROCESS");
					processmap.put("Id","0");
					processmap.put("processInstance","0");
					processmap.put("processHandleCnt","0");
					processmap.put("processStatus","1");
					setAttributesFromMap(processmap,processEle);
					serverxml.getDocumentElement().appendChild(processEle);
					configProcessClone.remove(pnamecmd);
				}
			}
			if(!configProcessClone.isEmpty()){
				for(Map.Entry<String, String[]> process : configProcessClone.entrySet()){
						String pnamecmd = process.getKey();
						String[] configpcmd = process.getValue();
						Map<String,String> processmap = new HashMap<String,String>();
						String procname = configpcmd[0];
						String proccmd = configpcmd[1];
						Element processEle = serverxml.createElement("PROCESS");
						processmap.put("pname",procname);
						processmap.put("pcmd",proccmd);
						processmap.put("Id","0");
						processmap.put("processInstance","0");
						processmap.put("processHandleCnt","0");
						processmap.put("processCPU","0");
						processmap.put("processMemory","0");
						processmap.put("processThreadCnt","0");
						processmap.put("processStatus","0");//0 means not running
						setAttributesFromMap(processmap,processEle);
						serverxml.getDocumentElement().appendChild(processEle);
					}
				}
			}
	}
	
	
	/**
	 * Method to parse the Process Discovery List
	 */
	private void parseProcessDiscovery(){
		Map<String,Map<String,String>> processList = ServerProcessUtil.parseVector(unformattedCmdOutput);
		Collection<Map<String,String>> procdetails = processList.values();
		Iterator<Map<String,String>> procItr = procdetails.iterator();
		while(procItr.hasNext()){
			Element processEle = serverxml.createElement("PROCESS");
			Map<String,String> processmap = procItr.next();
			// The key is always present, so the attribute exists even when the process is not
			// selected.
			processmap.put("selected","");
			String pname = processmap.get("pname");
			String pcmd = processmap.get("pcmd");
			StringBuilder processkey = new StringBuilder(pname).append("_").append(pcmd);
			// The configuration is looked up again for each process. A process is marked checked
			// when its name_command key matches a configured entry.
			Map<String,String[]> configuredProcess = ObjectHolder.getInstance().getMonitorConfDetails().getProcessConfig(monitorKey);
			String processkeyStr = processkey.toString();
			if(null != configuredProcess && configuredProcess.containsKey(processkeyStr)){
				processmap.put("selected","checked");
			}
			setAttributesFromMap(processmap,processEle);
			serverxml.getDocumentElement().appendChild(processEle);
		}
	}
	
	
	/**
	 * Method to format the Disk Data
	 */
	
	private void parseDiskOutput(){
		// Only the first entity gives the number of header lines to skip. Each remaining line
		// becomes one DISK element.
		EntityObject eo = hrSet.getEntitiyObjectsForOsAndCategory(osType,category).get(0);
		long totused = 0,totfree = 0;
		
		for(int linenum = eo.getLinesToSkip();linenum < unformattedCmdOutput.size();linenum++){
			try{
				Element diskelement = serverxml.createElement("DISK");
				String outputline = unformattedCmdOutput.get(linenum);
				Map<String,String> cpucoreMap = parseSingleLine(outputline,linenum);
				cpucoreMap.put("Id", "-1");
				String overallcpuload = cpucoreMap.get("all");
				setAttributesFromMap(cpucoreMap, diskelement);
				totused += Long.parseLong(cpucoreMap.get("dused"));
				totfree += Long.parseLong(cpucoreMap.get("dfree"));
				serverxml.getDocumentElement().appendChild(diskelement);
			}catch(Exception exc){
				exc.printStackTrace();
			}
		}
		// Both shares use integer division, so they round down and may sum to less than 100, e.g.
		// 1 used and 2 free give 33 and 66. If no line parsed, the divisor is zero and the
		// ArithmeticException leaves this method.
		long diskpercent = 100L*totused/(totused + totfree);
		long diskfpercent = 100L*totfree/(totused + totfree);
		serverxml.getDocumentElement().setAttribute("diskpercent", String.valueOf(diskpercent));
		serverxml.getDocumentElement().setAttribute("diskfpercent", String.valueOf(diskfpercent));
	}
	
	
	/**
	 * Method to format the Memory Data
	 */
	
	private void parseMemoryOutput(){
		Vector<EntityObject> entityObjList = hrSet.getEntitiyObjectsForOsAndCategory(osType,category);	
		Element memoryxml =  serverxml.createElement("MEMORY");		
		for(EntityObject eo : entityObjList){	
			for(int linenum = eo.getLinesToSkip();linenum < unformattedCmdOutput.size();linenum++){
				String outputline = unformattedCmdOutput.get(linenum);
				// Line numbers are matched here as 1 based, while the disk, network and asset
				// parsers pass the 0 based index.
				Map<String,String> memoryMap = parseSingleLine(outputline,linenum+1);
				if(memoryMap.get("tvism") != null){
					long tvism = Long.parseLong(memoryMap.get("tvism"));
					// Used memory is total minus free. A total of zero makes the percentage
					// division throw.
					long uvism = tvism-Long.parseLong(memoryMap.get("fvism"));
					long usedpercent = 100L*uvism/tvism;
					serverxml.getDocumentElement().setAttribute("mempercent", String.valueOf(usedpercent));
					// The ASSET element must already exist in the document, or this throws a
					// NullPointerException.
					Element assetElement = (Element)serverxml.getElementsByTagName("ASSET").item(0);
					assetElement.setAttribute("ramsize",memoryMap.get("tvism"));
				}
				// Every line writes onto the same MEMORY element, so a later line overwrites
				// attributes of the same name.
				setAttributesFromMap(memoryMap, memoryxml);				
			}
		}
		serverxml.getDocumentElement().appendChild(memoryxml);
	}
	
	
	/**
	 * Method to format the Processor Data
	 */
	
	private void parseCPUOutput(){
		EntityObject eo = hrSet.getEntitiyObjectsForOsAndCategory(osType,category).get(0);
		String[] cpucoreAttributes = {"ccore","cload"};
		int fieldIdx[] = new int[cpucoreAttributes.length];
		int noOfMatch=0;
		int noOfCores=0;
		for(int linenum = eo.getLinesToSkip();linenum < unformattedCmdOutput.size();linenum++){
			Element cpuxml = serverxml.createElement("CPU");	
			String outputline = unformattedCmdOutput.get(linenum);
			// A line holding both CPU and %idle is a header, and its column positions are reused
			// for the data lines that follow it. Data lines before the first header are ignored,
			// and reading stops at the first data line after a second header.
			if(outputline.indexOf("CPU")!=-1 && outputline.indexOf("%idle")!=-1){
				String fields[] = {"CPU","%idle"};
				fieldIdx = getIndex(outputline,fields); 
				noOfMatch++;
			}else if(noOfMatch!=0){
				if(noOfMatch>1)
					break;
				else{
					Map<String,String> cpucoreMap = parseSingleLine(outputline, fieldIdx, cpucoreAttributes);
					// The "all" row sets the overall load on the root element. Every other row
					// becomes its own CPU element.
					if("all".equals(cpucoreMap.get("ccore"))){
						String overallcpuload = cpucoreMap.get("cload");
						serverxml.getDocumentElement().setAttribute("cpupercent", overallcpuload);
					}else{
						setAttributesFromMap(cpucoreMap, cpuxml);
						serverxml.getDocumentElement().appendChild(cpuxml);
						noOfCores++;
					}
				}
			}
		}
		Element assetelement = (Element)serverxml.getElementsByTagName("ASSET").item(0);
		// The core count is the number of CPU elements written. It needs an ASSET element to exist
		// already, so asset parsing must run before this.
		assetelement.setAttribute("numcpucore",String.valueOf(noOfCores));
	}
	
	
	/**
	 * Method to parse the Network
	 */
	
	private void parseNetworkOutput(){
		EntityObject eo = hrSet.getEntitiyObjectsForOsAndCategory(osType,category).get(0);
		long totused = 0,totfree = 0;
		Map<String,String> nicbw = getNetworkMTU();
		for(int linenum = eo.getLinesToSkip();linenum < unformattedCmdOutput.size();linenum++){
			Element netelement = serverxml.createElement("NETWORK");	
			String outputline = unformattedCmdOutput.get(linenum);
			Map<String,String> networkMap = parseSingleLine(outputline,linenum);
			long errorpkt = Long.parseLong(networkMap.remove("errorpktsent")) + Long.parseLong(networkMap.remove("errorpktrec"));
			long discardpkt = Long.parseLong(networkMap.remove("discardpktsent")) + Long.parseLong(networkMap.remove("discardpktrec"));
			networkMap.put("discardpkts", String.valueOf(discardpkt));
			networkMap.put("errorpkts", String.valueOf(errorpkt));			
			String bwStr = nicbw.get(networkMap.get("nicname"));
			// The lookup key must carry the trailing colon that getNetworkMTU appends to each
			// interface name. The value is read as a count of megabits and scaled to bits, e.g.
			// 1000 becomes 1000000000. A missing interface gives null here and Long.parseLong
			// throws.
			bwStr = String.valueOf(Long.parseLong(bwStr)*1000*1000);
			networkMap.put("bandwidth", String.valueOf(bwStr));
			networkMap.put("status", "true");
			networkMap.put("frequency", "5");
			networkMap.put("Id","-1");
			setAttributesFromMap(networkMap, netelement);			
			serverxml.getDocumentElement().appendChild(netelement);
		}
	}
	
	/**
	 * Method to get the MTU to form the Bandwidth of the Network card
	 */
	
	private Map<String,String> getNetworkMTU(){
		Map<String,String> allnicMTU = new HashMap<String,String>();
		EntityObject eo = hrSet.getEntitiyObjectsForOsAndCategory(osType,"NETWORK_SPEED").get(0);
		List<String> output;
		try {
			output = CommandExecutor.executeCommand("ifconfig -s | awk '{print $1  \" \" $2 }'");
			for(int linenum = eo.getLinesToSkip();linenum < output.size();linenum++){
				String outputline = output.get(linenum);
				Map<String,String> networkMap= parseSingleLine(outputline,linenum,"NETWORK_SPEED");
				if(networkMap!=null)
					allnicMTU.put(networkMap.get("nicname")+":",networkMap.get("nicmtu"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
		return allnicMTU;
	}
	
	/**
	 * Method to populate the Asset Data in the XML
	 */
	
	private void parseAssetOutput(){
		Vector<EntityObject> entityObjList = hrSet.getEntitiyObjectsForOsAndCategory(osType,category);
		Element assetxml = (Element)serverxml.getDocumentElement().getElementsByTagName("ASSET").item(0);
		for(EntityObject eo : entityObjList){				
			for(int linenum = eo.getLinesToSkip();linenum < unformattedCmdOutput.size();linenum++){
				String outputline = unformattedCmdOutput.get(linenum);
				Map<String,String> assetMap = parseSingleLine(outputline, linenum);
				String osarch = assetMap.get("osArch");
				// The architecture value must contain an underscore. The part after the first one
				// is kept, and a value without one throws.
				osarch = osarch.split("_")[1];
				assetMap.put("osArch", osarch);
				setAttributesFromMap(assetMap, assetxml);
			}
		}
	}
	
	/**
	 * Method to format a single line of output based on the Category
	 * @param outputline 		The command output string
	 * @param outputlinenum 	The line number of the output to be formatted
	 * @return 					Map of attribute names to their values
	 */
	private Map<String,String> parseSingleLine(String outputline,int outputlinenum){
		return parseSingleLine(outputline, outputlinenum,this.category);
	}
	
	/**
	 * Method to format a single line of output based on the corresponding field indexes
	 * @param outputline 		The command output string
	 * @param tokens 			Zero based field indexes of the values in the output line
	 * @param attributes 		The key to be associated with the value
	 * @return 					Map of attribute names to their values
	 */
	private Map<String,String> parseSingleLine(String outputline,int [] tokens,String [] attributes){
		Map<String,String> attrNVpairMap = new HashMap<String,String>();
		
		int i = 0;
		for(String attrname : attributes){
			try{
				// The stored indexes are zero based, while getMetricValue counts positions from 1,
				// hence the +1. An index of -1 from getIndex becomes position 0, which returns the
				// first token.
				String attributevalue = getMetricValue(null, tokens[i++]+1,outputline);
				attrNVpairMap.put(attrname, attributevalue);
			}catch(InvalidDataException exc){
				exc.printStackTrace();
			}
			
		}
		return attrNVpairMap;
	}
	
	/**
	 * Method to format a single line of output for the specific category
	 * @param outputline 		The command output string
	 * @param outputlinenum 	The line number of the output to be formatted 
	 * @param category 			The category for which the data is collected
	 * @return 					Map of attribute names to their values
	 */
	private Map<String,String> parseSingleLine(String outputline,int outputlinenum,String category){
		// An entity applies to a line when its configured line is -1, meaning any line, or equals
		// the given line number. Tokens that are missing are logged and left out of the map.
		Vector<EntityObject> eolist = hrSet.getEntitiyObjectsForOsAndCategory(osType, category);
		Map<String,String> attrNVpairMap = new HashMap<String,String>();
		for(EntityObject eo : eolist){
		try{
					String attributename = eo.getEntityId();
					int token = eo.getToken(0);
					int configlinenum = eo.getLine(0);	
					if(configlinenum==-1 || configlinenum==outputlinenum){
						String attributevalue = getMetricValue(eo, token,outputline);
						attrNVpairMap.put(attributename, attributevalue);
					}
				}catch(InvalidDataException exc){
					exc.printStackTrace();
				}
			
		}
		return attrNVpairMap;
	}
	
	
	/**
	 * Method to return the exact token value from the output based on the position 
	 * and type of the option 
	 * @param eo 			EntityObject holding the option information
	 * @param token 		Field position of the value to be returned
	 * @param cmdOutput 	The output which contains the value
	 * @return 				The formatted string value
	 * @throws InvalidDataException
	 */
	
	private String getMetricValue(EntityObject eo,int token,String cmdOutput)throws InvalidDataException{
		StringTokenizer outTok = new StringTokenizer(cmdOutput);
		String attributevalue;
		// Token positions are 1 based: position 3 skips two tokens and returns the third. Position
		// 0 or less skips nothing and also returns the first token.
		if(outTok.countTokens() >= token){
			for (int j = 0; j < (token-1); j++) {
		        outTok.nextToken();
		    }
			attributevalue = outTok.nextToken();
		}else{
			throw new InvalidDataException("Token position "+token+" not found in output "+cmdOutput);
		}
		// The value is converted by OptionParser only when the entity has an option registered
		// under its own id. Calls with a null entity always get the raw token.
		if(eo!=null && eo.doesOptionExist(eo.getEntityId()))
			attributevalue = OptionParser.parseOptionForString(eo,attributevalue);
		return attributevalue;
	}
	
	
	/**
	 * Method to associate the key and value to an XML Element
	 * @param map 		Map which is holding the key and value pair
	 * @param element 	XML Element which holds the key and value as attributes to it
	 */
	
	private void setAttributesFromMap(Map<String,String> map,Element element){
		Set<String> attrNameSet = map.keySet();
		for(String attributename : attrNameSet){
			element.setAttribute(attributename,map.get(attributename));
		}
		// The mid and dctime attributes are written after the map, so they replace any map entries
		// with the same names.
		element.setAttribute("mid", String.valueOf(this.monitorId));
		element.setAttribute("dctime", "1");
	}
	
	/**
	 * Method returns the index of fields required from a output line 
	 * @param line - output string of command
	 * @param fields - names of fields required
	 * @return index of fields at which they resides in the output line 
	 */
	private static int[] getIndex(String line, String[] fields){
		// Fields not found in the line keep index -1.
		int[] fieldsIdx = new int[fields.length];
		try{
			for(int i=0; i<fieldsIdx.length; i++)
				fieldsIdx[i] = -1;
			ArrayList al = convertIntoList(line);
			if(al==null || al.size()==0)
				return fieldsIdx;
			
			for(int i=0; i<fields.length; i++)
			{
				int idx = al.indexOf(fields[i]);
				if(idx !=-1)
					fieldsIdx[i] = idx;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}	
		return fieldsIdx;
	}
	
	private static ArrayList<String> convertIntoList(String line){
		StringTokenizer token = null;
		ArrayList<String> returnList = new ArrayList<String>();
		try{
			token = new StringTokenizer(line);
			while(token.hasMoreTokens()){
				String tok = token.nextToken().trim();
				if(tok.length()==0)
					continue;
				returnList.add(tok);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return returnList;
	}
}
