/*
 * Runs a dig-based shell script for one domain and turns its delimited text output into a
 * DNSReport covering root-server traversal, name servers, records, glue and reverse lookups.
 * doDNSTraversal is the entry point: executeDNSScript fills the section buffers through
 * parseDigOutput, parseGlueRecords builds the glue maps, and parseDNSDetails runs the per-section
 * parsers in a fixed order. Later parsers compare counts against report contents added by earlier
 * ones, so that order matters. Parsing failures are mostly logged and leave the report partly
 * filled instead of propagating.
 */
package com.calvodex.eum.dns.util;

import com.calvodex.eum.util.CMDProcess;
import com.calvodex.eum.util.CmdExecutor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class DNSUtil
{	    
	/**
	 * Space-separated root server names from the script output; parseTraversalDetails pairs each
	 * with one traversal block by position.
	 */
	String rootServer = null; 
	private final String moduleName = "DNSUTIL";
	public DNSReport dnsReport = null;
	String domain = null;
	long monid = 0;
	long locid = 0;
	/**
	 * Set true only when the script returned non-blank output; doDNSTraversal parses nothing
	 * unless it is set.
	 */
	boolean exists = false;
	
	public boolean isExists() {
		return exists;
	}

	/**
	 * Lines of "name ip" pairs from the script, searched by getIPAddress before it falls back to a
	 * live lookup.
	 */
	String ipAddress = null;
	StringBuffer recordsBuffer = null;//Records of the domain
	StringBuffer traversalDetailsBuffer = null;//Dig output of each root server
	StringBuffer nameServerDetailsBuffer = null;//Store all the name server details
	StringBuffer reverseLoookUpBuffer = null;
	StringBuffer cnameRecordsBuffer = null;
	StringBuffer glueRecordbuffer=null;
	StringBuffer availableNsBuffer=null;
	String rootServerUsed = null;
	StringBuffer nsDomainAnalysis = null;
	
	/**
	 * Name server to glue IP, filled by parseGlueRecords from the glue section.
	 */
	private Properties nsGlueProps = null;
	/**
	 * Name server to the "key value" pairs of its available-NS block; parseNameServerDetails
	 * copies an entry before removing keys from it.
	 */
	public HashMap<String,Properties> nsServers=null;
	
	public HashMap<String, Properties> getNsServers() {
		return nsServers;
	}

	public void setNsServers(HashMap<String, Properties> nsServers) {
		this.nsServers = nsServers;
	}

	String filePath = null;
	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public DNSUtil(String domain, long monid,long locid)
	{
        this.dnsReport=new DNSReport();
        this.monid = monid;			        
        this.locid=locid;
        this.domain = domain;
	}
	
	/**
	 * Leaves the domain null and the ids at zero, so setDomain is needed before doDNSTraversal.
	 */
	public DNSUtil()
	{
        this.dnsReport=new DNSReport();
    }
	
	public void setDomain(String host) {
		this.domain = host;
	}

	public String getDomain() {
		return domain;
	}
	
	public void setMonitorID(long id)
	{
		this.monid=id;
		
	}
	
	public long getMonitorID()
	{
		return monid;
		
	}
	
	/**
	 * Builds the script path under the eum.home system property and passes the query type NS, the
	 * domain and "monid-locid" as arguments; a failure to run the script is logged and leaves
	 * exists unchanged.
	 */
	public void executeDNSScript() 
	{
		try {			
			String scriptFile = System.getProperty("eum.home")+File.separator+"site24x7scripts"+File.separator+"dnsdig.sh";
			String []args = {scriptFile,"NS", domain, monid+"-"+locid};			
			CmdExecutor cmdExec = new CmdExecutor(args, true, monid);
			CMDProcess process = cmdExec.executeTask();	
			parseDigOutput(process);
		} catch (Exception e) {
			EUMLog.log(moduleName, Util.getStackTrace(e));
		}
	}
    public void parseDigOutput(CMDProcess process)throws Exception{
    	String digOutput = process.getFormattedOutput();
    	// The output must hold at least eleven sections split by the marker, or indexing throws.
    	// Section order: 0 traversal, 1 records, 2 name server answers, 3 reverse lookups, 4
    	// name/IP lines, 5 root server names, 6 CNAME lines, 7 root server used, 8 glue lines, 9
    	// available-NS blocks, 10 domain analysis.
    	if(digOutput != null && digOutput.trim().length() > 0) {
    		exists = true;
    		String[] parsedDetails = digOutput.split("XXXXXXXXXXXXXXXXXX");
    		traversalDetailsBuffer = new StringBuffer(parsedDetails[0]);
    		recordsBuffer = new StringBuffer(parsedDetails[1]);
    		nameServerDetailsBuffer = new StringBuffer(parsedDetails[2]);
    		reverseLoookUpBuffer = new StringBuffer(parsedDetails[3]);
    		ipAddress = parsedDetails[4];
    		rootServer = parsedDetails[5];
    		setRootServerUsed(parsedDetails[7]);
    		cnameRecordsBuffer = new StringBuffer(parsedDetails[6]);
    		glueRecordbuffer = new StringBuffer(parsedDetails[8]);
    		availableNsBuffer = new StringBuffer(parsedDetails[9]);
        	nsDomainAnalysis = new StringBuffer(parsedDetails[10]);//All records for the domain URL
    	}
    }


	public  String getRootServerUsed()
	{
		return rootServerUsed;
	}
	public  void setRootServerUsed(String rootServerUsed)
	{
		this.rootServerUsed=rootServerUsed;
		
	}
	
	/**
	 * Always returns the same report object; when the script produced nothing it comes back empty.
	 */
	public DNSReport doDNSTraversal()
	{
		try {
			executeDNSScript();  
			if(isExists()) {
				// Must run before parseDNSDetails, because parseNameServerDetails reads
				// nsGlueProps and nsServers.
				parseGlueRecords();//Split and store the corresponding hashmap
				parseDNSDetails();
			}
		}
		catch (Exception e) {
			EUMLog.log(moduleName, Util.getStackTrace(e));
		}
		return dnsReport;
	}
   /**
    * This will split the whole information and store it accordingly
    */
	public void parseDNSDetails() 
	{
		// The A records from parseRecordTypes set the count each name server is checked against,
		// and the name servers added by parseNameServerDetails set the count each root referral is
		// checked against. An exception from parseTraversalDetails skips reverseLookUp.
		try {
			parseRecordTypes();
			parseNameServerDetails();			
			parseTraversalDetails();
			reverseLookUp();
		} catch (Exception e) {
			EUMLog.log(moduleName, Util.getStackTrace(e));
		}
	}


	/**
	 * Cuts text into blocks at lines containing a run of equals signs; each separator emits the
	 * lines gathered since the previous one, each ending in a newline. Text after the last
	 * separator is dropped, and input with no separator yields an empty list. Example:
	 * "a\nb\n====\nc" gives the single block "a\nb\n".
	 */
	private static ArrayList splitRecords(StringBuffer parseString) throws Exception
	{
		  ArrayList queryValues = new ArrayList();
		  int flag_to_copy = 0;
		  String rootServerLines[] = parseString.toString().split("\n");
		  StringBuffer sb_lines = new StringBuffer();
		  for(int j = 0; j < rootServerLines.length; j++){
			  if(rootServerLines[j].contains("======================")){		
				  flag_to_copy = 1;				 			
			  }else{				  
				  sb_lines.append(rootServerLines[j]+"\n");
			  }
			  if(flag_to_copy == 1){			  			
				  queryValues.add(sb_lines.toString());				  
				  sb_lines = null;
				  sb_lines = new StringBuffer();
				  flag_to_copy = 0;
			  }
		  }
		  return queryValues;
	}
		
	public void parseRecordTypes() throws Exception {
		try{
			// Takes the second-to-last ";; " segment; with fewer than two segments the index is
			// negative and the exception is logged.
			String[] recordsLine = recordsBuffer.toString().split(";; ");
			// Tabs and runs of spaces collapse to single spaces, so columns index as 0 name, 1
			// TTL, 2 class, 3 type, 4 onward data.
			String[] record = recordsLine[recordsLine.length-2].trim().replaceAll("\t"," ").replaceAll(" +"," ").split("\n");
			l1:for(int i=0;i<record.length;i++){
				String recordsValue[] = record[i].split(" ");
				if(record[i].indexOf("IN A")>=0){
					ARecords aRecords = null;
					ArrayList<ARecords> records = dnsReport.getARecords();
					for(int j=0;j<records.size();j++){
						ARecords rec = records.get(j);
						String ipAdd = rec.getIp();
						if(ipAdd.equals(recordsValue[4])){
							// A repeated IP skips the whole line through the labelled continue, so
							// A records stay unique by IP.
							continue l1;
						}
					}
					aRecords = new ARecords();
					aRecords.setTtl(recordsValue[1]);
					aRecords.setIp(recordsValue[4]);
					aRecords.setStatus(getRecordStatus(recordsValue[1]));
					dnsReport.addARecords(aRecords);
				}
				if(record[i].indexOf("IN NS")>=0){
					NSRecords nsRecords = null;
					nsRecords = new NSRecords();
					nsRecords.setTtl(recordsValue[1]);
					nsRecords.setStatus(getRecordStatus(recordsValue[1]));
					nsRecords.setNameServerName(recordsValue[4]);
					nsRecords.setNameServerIp(getIPAddress(recordsValue[4]));
					dnsReport.addNSRecord(nsRecords);
				}
				if(record[i].indexOf("IN MX")>=0){
					MXRecords mxRecord = null;
					mxRecord = new MXRecords();
					// For MX the data is the priority at index 4 and the exchange host at 5.
					mxRecord.setMxServerIp(getIPAddress(recordsValue[5]));
					mxRecord.setMxServerName(recordsValue[5]);
					mxRecord.setPriority(recordsValue[4]);
					mxRecord.setStatus(getRecordStatus(recordsValue[1]));
					mxRecord.setTtl(recordsValue[1]);
					dnsReport.addMXRecord(mxRecord);
				}
				if(record[i].indexOf("IN SOA")>=0){
					SOARecords soaRecord = null;
					soaRecord = new SOARecords();
					// SOA data follows as 4 primary server, 5 mailbox, 6 serial, 7 refresh, 8
					// retry, 9 expire, 10 minimum; the status is judged from the retry value, not
					// the TTL.
					soaRecord.setExpire(recordsValue[9]);
					soaRecord.setMasterid(recordsValue[5]);
					soaRecord.setMinttl(recordsValue[10]);
					soaRecord.setNameserver(recordsValue[4]);
					soaRecord.setRefresh(recordsValue[7]);
					soaRecord.setRetry(recordsValue[8]);
					soaRecord.setSerial(recordsValue[6]);
					soaRecord.setStatus(getRecordStatus(recordsValue[8]));
					soaRecord.setTtl(recordsValue[1]);
					// Added only when the primary server field is longer than four characters.
					if(recordsValue[4].trim().length() > 4) {
						dnsReport.addSOARecord(soaRecord);
					}
				}
			}
		}catch(Exception exe){
			EUMLog.log(moduleName, Util.getStackTrace(exe));
		}
	}
	/**To Parse Individual Records of Domain Analysis retrieved from NS
	 * 
	 * @return
	 */
	public ArrayList parseAnalysisRecords()
	{
		ArrayList analysis=null;
      try {
		analysis =splitRecords(nsDomainAnalysis);
	} catch (Exception e) {
		EUMLog.log(moduleName, Util.getStackTrace(e));
	}
		
		return analysis;
		
	}

	
	/**
	 * To Parse Name server Records
	 */
	public void parseNameServerDetails() 
	{
		try{
			ArrayList alist=dnsReport.getARecords();
			ArrayList analysisRecords=parseAnalysisRecords();//Retrieve by authority server
			ArrayList namespace = splitRecords(nameServerDetailsBuffer);
			int i = 0;
			StringBuffer glueMismatch = new StringBuffer();
			// Each block is one name server's answer; the analysis block at the same index is
			// parsed with it, so there must be at least as many analysis blocks.
			for(i=0;i<namespace.size();i++){
				NameServer nsPerformance = new NameServer();
				String nsdetails = (String)namespace.get(i);
				String[] nsvalues = nsdetails.split("\n");
				StringBuffer nsbuff = new StringBuffer();
				String nsTime = "";
				String nameServer="";
				int count = 0;
				for(int k=0;k<nsvalues.length;k++){ 
					if(nsvalues[k].indexOf(" @")>=0){
						// The server is the text after "@" up to the next space, e.g. "...
						// @ns1.example.com example.com NS" gives "ns1.example.com".
						nameServer  = nsvalues[k].split("@")[1].split(" ")[0];						
					}
					else if (nsvalues[k].indexOf(";; ANSWER SECTION")>=0){
						count = 1;
					}
					else if(nsvalues[k].indexOf(";; Query time")>=0){
						count = 2;
						// From ";; Query time: 23 msec" the fourth space-separated token, "23",
						// becomes the response time; the loop stops there.
						nsTime = nsvalues[k].split(" ")[3];	
						break;
					}
					else if(count ==1)
					{	
						// Answer lines are gathered until the first blank line.
						if(nsvalues[k].trim().length()>0){
							nsbuff = nsbuff.append(nsvalues[k]+"\n");
						}
						else{
							count = 0;
						}
					}
				}
				String strValue = nsbuff.toString().replaceAll("\t"," ").replaceAll(" +"," ");
				String[] value = strValue.toString().split("\n");
				for(int j=0;j<value.length;j++){						
					if(value[j] != null && value[j].length()>1){
						String[] val= value[j].split(" ");
						// When the domain has CNAME lines, only the first answer's TTL is kept and
						// each CNAME line is added as "name ->target(TYPE)" in place of the answer
						// data; the break ignores further answers.
						if(cnameRecordsBuffer.toString().trim().length()!=0){
							nsPerformance.addTtlValues(val[1]);
							String[] cnameValues = cnameRecordsBuffer.toString().trim().split("\n");
							for(int k = 0;k<cnameValues.length;k++){
								String[] cnameValueLine = cnameValues[k].split(" ");
								if(cnameValueLine[1].equals("CNAME")){
									nsPerformance.addResolvedIps(cnameValueLine[0]+" ->"+cnameValueLine[2]+"("+cnameValueLine[1]+")");
								}
								else{
									nsPerformance.addResolvedIps(cnameValueLine[0]+" ->"+cnameValueLine[2]+"("+cnameValueLine[1]+") ");	
								}
							}
							break;
						}else{
							// Otherwise each answer contributes its data column and TTL.
							nsPerformance.addResolvedIps(val[4]);							
							nsPerformance.addTtlValues(val[1]);
						}
					}
				}
				int status = 0;
				// Status "1" when the server's answer count differs from the A records found by
				// parseRecordTypes, e.g. 2 A records and 3 answers; "0" otherwise.
				if(alist.size()!=nsPerformance.getResolvedIps().size()){
					status = 1;
				}
				nsPerformance.setNameServerName(nameServer);
				nsPerformance.setNameserverIp(getIPAddress(nameServer));
				StringBuffer recordSet = new StringBuffer(analysisRecords.get(i).toString());//Purely to get the records from which NS was obtained.
				parseRecords(recordSet,nameServer);
				String glueIp = null;
				if(nsGlueProps.get(nameServer)!=null){
					glueIp = nsGlueProps.get(nameServer).toString();
				}else {
					// Servers without a glue entry are gathered for the overall glue message.
					glueMismatch.append(nameServer+" ");
				}
				// A copy is taken so removing keys below leaves the shared nsServers entry intact.
				Properties nameDetails=new Properties();
				if(nsServers.get(nameServer)!=null)
					nameDetails.putAll(nsServers.get(nameServer));
				HashMap<String, String> glueStatus = null;
				if(nameDetails!=null && nameDetails.size() > 0)
				{	
					glueStatus = getNameServerStatus(nameDetails,glueRecordbuffer.toString(),nameServer);//To Check the glue status of the corresponding name server
					// Keys of nameDetails that received no status from the glue lines are reported
					// as not available in the root server.
					if(glueStatus.size() < nameDetails.size()) {
						Set keys = glueStatus.keySet();
						Iterator keySet =keys.iterator();
						while(keySet.hasNext()) {
							nameDetails.remove(keySet.next());
						}
						Enumeration<?> key = nameDetails.keys();
						while(key.hasMoreElements()) {
							glueStatus.put(key.nextElement().toString(), 
									"Record not available in root server");
						}
						
					}
				}
				
				nsPerformance.setGlueStatus(glueStatus);
				
				if(glueIp != null && glueIp.length() > 1){
					nsPerformance.setGlueIp(glueIp);
				}else{
					// Without a glue IP the address comes from the script's name/IP lines or a
					// live lookup.
					nsPerformance.setGlueIp(getIPAddress(nameServer));	
				}
				nsPerformance.setNameServerStatus(status+"");									
				nsPerformance.setResponseTime(nsTime);
				dnsReport.addNameServer(nsPerformance);
			}
			if(glueMismatch.toString().trim().length()>1)
			{
				// E.g. a missing ns3.example.com yields "Missing ns3.example.com in the root
				// server".
				dnsReport.setOverallGlueStatus("Missing "+glueMismatch.toString()+"in the root server");
			}
		}catch(Exception exe){
			EUMLog.log(moduleName, Util.getStackTrace(exe));
		}
	}
		
	/**To Parse each Records of single Name servers
	 * 
	 * @param records
	 * @param nameserver
	 */
	public void parseRecords(StringBuffer records,String nameserver)
	{
		NSRecordsList recordsList = new NSRecordsList();
		ArrayList<Records> arrayOfRecords = new ArrayList<Records>();
		recordsList.setNameservername(nameserver);
	    String check=records.toString();
		String[] temp=check.trim().split("\n");
		int i=0;
		// When any ";;" line exists, every line up to and including the first one is skipped;
		// otherwise only the first line is skipped, unless the block has just one line.
		if(check.contains(";; Truncated") || check.contains(";;"))
		{
			for(;!temp[i].contains(";;");i++);
		}
		Records record = null;
		for(int j=0;j<temp.length;j++){			
			if(j>i || temp.length<=1){
				String recordValues[]=temp[j].trim().replaceAll("\t"," ").replaceAll(" +"," ").split(" ");
				// Lines with fewer than four tokens are logged and skipped.
				if(recordValues.length < 4) {
					EUMLog.log(moduleName, "Individaul Domain Analysis Record Size<4, Val="+temp[j]);
				} else {
					record = new Records();
					record.setHostname(recordValues[0]);
					record.setTtlValue(recordValues[1]);
					record.setClassType(recordValues[2]);
					record.setRecordType(recordValues[3]);
					int count = 4;
					StringBuffer targetValue = new StringBuffer();
					int mxflag=0;
					while(count < recordValues.length){
						// For MX the first data token, the priority, is dropped; e.g.
						// "example.com. 300 IN MX 10 mail.example.com." gives target
						// "mail.example.com. ", with the trailing space every target carries.
						if(record.getRecordType().equals("MX") && mxflag==0){
							count++;
							mxflag=1;
						}
						else{
							targetValue.append(recordValues[count]+" ");
							count++;
						}
					}
					record.setTarget(targetValue.toString());
					arrayOfRecords.add(record);
				}
			}
		}
		recordsList.setRecordTypes(arrayOfRecords);
		dnsReport.addDomainAnalysis(recordsList);
	}

	public void parseTraversalDetails() throws Exception
	{
		int flag_split = 0;
		String nameSpacePortion;
		StringBuffer nameSpacePortionBuff;
		String querytime = null;
		String[] servers = rootServer.trim().split(" ");
		// Block j belongs to root server j, so there must be at least as many blocks as server
		// names.
		ArrayList queryValues=splitRecords(traversalDetailsBuffer);
	    for(int j=0;j<servers.length;j++){
	    	RootServer traversalDetails = new RootServer();
            nameSpacePortionBuff = new StringBuffer();
	    	flag_split = 0;
	        String rootServerPortion = (String)queryValues.get(j);
	        // Blocks without an authority section get only the server name and IP.
	        if(rootServerPortion.contains("AUTHORITY SECTION")){
	        	String[] splitRootPortion = rootServerPortion.split("\n");				
	        	for(int k=0;k<splitRootPortion.length;k++){
	        		// flag_split is 1 between the authority header and the query time line; that
	        		// line raises it to 2 so it is kept as querytime, then to 3 so nothing more is
	        		// collected.
	        		if(splitRootPortion[k].contains(";; AUTHORITY SECTION")){
	        			flag_split++;
	        		}else{
	        			if(splitRootPortion[k].contains(";; Query time")){
	        				flag_split++;
	        			}
	        			if(flag_split==1){
	        				nameSpacePortionBuff.append(splitRootPortion[k]+"\n");
	        			}	
	        			if(flag_split==2){
	        				querytime = splitRootPortion[k];
	        				flag_split++;
	        			}
	        		}
	        	}				
				nameSpacePortion=nameSpacePortionBuff.toString();
				String[] namespace = nameSpacePortion.split("\n");	
				Properties props=new Properties();
				// An SOA first line means no referral, so no name servers are recorded.
				if(!namespace[0].contains("SOA")){
					for(int i=0;i<namespace.length;i++){	
						if(namespace != null){							
							// All spaces are removed and the text after "NS" is the server, e.g.
							// "example.com. 172800 IN NS ns1.example.net." becomes
							// "example.com.172800INNSns1.example.net." and yields
							// "ns1.example.net.".
							String[] ns_position=namespace[i].replaceAll("\t"," ").replaceAll(" ","").split("NS");
							if(ns_position.length > 1){
								props.put(i, ns_position[1].trim());
								traversalDetails.setNameSpaceServers(ns_position[1].trim());
							}
						}
					}
				}
				
				int traversalStatus = 0;
				// Status 1 when the referral's server count differs from the name servers already
				// added by parseNameServerDetails.
				if(dnsReport!=null && dnsReport.getNameServer().size() != props.size()){
					traversalStatus = 1;
				}
				traversalDetails.setTraversalStatus(traversalStatus);
				// ";; Query time: 23 msec" yields "23": the text from two past the colon up to the
				// last five characters.
				String responsetime = querytime.substring(querytime.indexOf(":")+2,querytime.length()-5);
				traversalDetails.setResponseTime(responsetime);
	        }
	        
	        traversalDetails.setRootServerName(servers[j]);
	        traversalDetails.setRootServerIp(getIPAddress(servers[j]));
	        dnsReport.addRootServerRecords(traversalDetails);
	    }
	}
	
	public void reverseLookUp() throws Exception
	{
		// Each block is one reverse query; the last token of its first line is taken as the IP.
		ArrayList list=splitRecords(reverseLoookUpBuffer);
		ReverseLookUp reverseLookUpObject = null;
		String reverseLookUp;
		try{
			for(int i=0;i<list.size();i++){
            	reverseLookUpObject = new ReverseLookUp();
                reverseLookUp =(String)list.get(i);
                String[] reverseLookUpLines=reverseLookUp.trim().split("\n");
			    String ipAddressLine[] = reverseLookUpLines[0].split(" ");
			    reverseLookUpObject.setIpAddress(ipAddressLine[ipAddressLine.length-1]);
			    String reverseIp = null;
			    int flag = 0;
			    for(int j=0;j<reverseLookUpLines.length;j++){    	
			    	// Only the first line after the answer header is read.
			    	if(reverseLookUpLines[j].contains("ANSWER SECTION")){				    		
			    		flag = 1;
			    	}
			    	else if(flag == 1){				    		
			    		reverseIp = reverseLookUpLines[j];				    					    		
			    		flag = 2;
			    	}
			    }
			    if(reverseIp != null) {
				    // Tabs become spaces but runs are not collapsed, so fields are read by
				    // position: 0 reverse name, 1 TTL, 4 resolved name.
				    String[] reverseIpValues = reverseIp.replaceAll("\t"," ").split(" ");
				    reverseLookUpObject.setReverseLookUpAddress(reverseIpValues[0]);
				    reverseLookUpObject.setTtl(reverseIpValues[1]);
				    reverseLookUpObject.setResolvedLookUpName(reverseIpValues[4]);
			    }
			    dnsReport.addReverseLookUp(reverseLookUpObject);
			}
 		}catch(Exception e){
			// On failure the current, possibly partial, object is still added and the remaining
			// blocks are skipped.
			dnsReport.addReverseLookUp(reverseLookUpObject);
			EUMLog.log(moduleName, Util.getStackTrace(e));
		}		
	}
	
	/**
	 * 300 through 1800 inclusive is "OK" and anything else "NOTICE", e.g. 3600; non-numeric input
	 * throws NumberFormatException.
	 */
	private String getRecordStatus(String value){
		long  val = Long.parseLong(value);
		String status = "NOTICE";
		if(val >= 300 && val <= 1800){
			status = "OK";
		}
		return status;
	}
	private String getIPAddress(String domain){
		String ip = null;
		if(this.ipAddress.contains(domain)){
			String ipAddressLines[] = this.ipAddress.split("\n");
			for(int i=0;i<ipAddressLines.length;i++){
				if(ipAddressLines[i].contains(domain)){
					String ipAddress[] = ipAddressLines[i].split(" ");
					ip = ipAddress[1];
					break;
				}
			}
		}else{
			InetAddress inet = null;
			try {
				inet = InetAddress.getByName(domain);
				ip = inet.getHostAddress().toString();
			} catch (Exception ex) {
				ip = "IP not resolvable";
			}
		}
		return ip;		 
	}
	
	/**
	 * Glue lines are "name ip"; the name on line i also owns block i of the available-NS section,
	 * counting skipped lines. Lines whose first token is at most one character, as with an empty
	 * glue section, are skipped.
	 */
	private void parseGlueRecords()
    {
		try {
			nsGlueProps = new Properties();
			nsServers = new HashMap<String,Properties>();
			ArrayList nsrecordlist=splitRecords(availableNsBuffer);
			String[] glueRecords = glueRecordbuffer.toString().trim().split("\n");
			for(int i=0;i<glueRecords.length;i++){
				String[] glueValues = glueRecords[i].toString().split(" ");
				if(glueValues[0].length()>1){
					nsGlueProps.put(glueValues[0].toString(), glueValues[1].toString());
					String[] nsRecords=nsrecordlist.get(i).toString().trim().split("\n");
					Properties nsprops=new Properties();
					for(int j=0;j<nsRecords.length;j++)
					{
						String nsDetails=nsRecords[j].toString();
						// Blank lines and lines containing "no" are ignored; the rest give a key
						// and value from their first two tokens.
						if(!nsDetails.contains("no") && nsDetails.trim().length()!=0){
							String[] nsValues=nsDetails.split(" ");
							nsprops.put(nsValues[0].toString(), nsValues[1].toString());
						}
					}
					nsServers.put(glueValues[0].toString(), nsprops);		
				}
			}
		}
		catch (Exception ex) 
		{
			EUMLog.log(moduleName, Util.getStackTrace(ex));
		}
	}
    /**
     * Prefers the stored glue IP, falling back to getIPAddress when none is stored.
     */
    private String getGlueRecordsIp(String nsServer)
    {
    	if(nsGlueProps!=null && nsGlueProps.size()>0){
    		Object nsServerIp = nsGlueProps.get(nsServer);
    		if(nsServerIp!=null){
    			return nsServerIp.toString();
    		}else{
    			return getIPAddress(nsServer);
    		}    		
    	}else{
    		return getIPAddress(nsServer);
    	}
       
    }
	
	/**
	 * For each "name ip" line of compareIp, reports "OK" when nameserverCheck holds the same IP
	 * for that name, an inconsistency when it holds another, and a missing message when it holds
	 * none; a repeated name keeps its last status.
	 */
	public HashMap<String,String> getNameServerStatus(Properties nameserverCheck,String compareIp,String nameServer)
	{
		String status=null;
		HashMap<String,String> statusStrings=new HashMap<String,String>();
		String[] glues = compareIp.trim().split("\n");
		for(int i=0;i<glues.length;i++){
			String gluesLine = glues[i];
			String[] glueRecords= gluesLine.split(" ");
			if(nameserverCheck.get(glueRecords[0])!=null){
				String name=nameserverCheck.get(glueRecords[0]).toString();
				if(name.equals(glueRecords[1])){
					status = "OK";
				} else{
					status = "Inconsistent glue for "+glueRecords[0];
				}
			}
			else {
				status="The name servers "+glueRecords[0]+" is missing";
			}
			statusStrings.put(glueRecords[0], status);
		}
		return statusStrings;
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Domain=").append(domain);
		sb.append(", FileExists=").append(exists);
		return sb.toString();
	}

}
