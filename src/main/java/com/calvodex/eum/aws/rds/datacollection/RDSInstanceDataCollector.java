/*
 * Collects status and performance data for one RDS instance and returns it as XML properties. Each
 * run first checks the credentials with an EC2 availability-zone call. It then reads the instance
 * with RDSRequests and its latest CloudWatch metrics, building newline-separated key=value text,
 * and converts that text with TextToXMLParser. discover only marks the request as discovery and
 * then runs the same path as startDatacollection. errorCode, errorMessage, monitorId and printlogs
 * are instance fields shared across these methods and across calls on the same object; the logger
 * is static.
 */
package com.calvodex.eum.aws.rds.datacollection;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.DBInstance;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.aws.comm.CloudWatchRequests;
import com.calvodex.eum.aws.comm.ServicesRequests;
import com.calvodex.eum.aws.rds.comm.RDSRequests;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RDSInstanceDataCollector implements DiscoveryInterface {

    /**
     * The put changes the caller's table, and fetchData later copies the flag into the output as
     * isDiscovery=true.
     */
    public HashMap discover(Hashtable ht) {
        initLogger();

        ht.put("isDiscovery", "true");

        return startDatacollection(ht);
    }
    /**
     * Set by CheckAuthentication and fetchData and written out by fetchData only when availability
     * is 0. fetchData does not reset it at the start, so paths that skip assigning it report
     * whatever an earlier step or call left.
     */
    int errorCode = 0;
    /**
     * Assigned only when an instance lookup returns nothing, but emitted only in the
     * authentication-failure branch of fetchData. The value shown there therefore comes from an
     * earlier fetchData call on this object, or is null.
     */
    String errorMessage = null;
    
    private String monitorId = "";
	/**
	 * Turned on when the "log" property equals 1 and never turned off in this class, so it stays
	 * on for later calls on the same object.
	 */
	private boolean printlogs = Boolean.FALSE;
	private void logDebug(String args) {
		if(printlogs){
			// Debug messages go out at SEVERE, so they appear even when the logger only passes
			// severe records.
			logger.log(Level.SEVERE, args);
		}
	}
    
    private static Logger logger = Logger.getLogger("URL");

    private void initLogger() {
        if (Logger.getLogger("URL") == null) {
            logger = EUMLog.getnewLogger("AGENT", "agentlog");
        } else {
            logger = Logger.getLogger("URL");
        }
    }

    /**
     * Authentication passes only if the EC2 call succeeds and returns at least one availability
     * zone. An empty list leaves "failed" without setting errorCode.
     */
    public Properties CheckAuthentication(Properties props) {
        Properties authresult = new Properties();
        logDebug(monitorId+" RDSInstanceDataCollector Check Authentication ");
                String authentication = "failed";
        try {
            String accessKey = props.getProperty("accessKey");
            String secretAccessKey = props.getProperty("password");
            ServicesRequests.setProxyConfigurationDetails(props);
            AWSCredentials credentials = new BasicAWSCredentials(accessKey,
                    secretAccessKey);
            AmazonEC2 service = ServicesRequests.getEc2Service(credentials);
            if (!service.describeAvailabilityZones().getAvailabilityZones()
                    .isEmpty()) {
                authentication = "passed";
            }
           logDebug(monitorId+":: RDSInstanceDataCollector======>Auth success");
        } catch (AmazonServiceException e) {
           e.printStackTrace();
            // HTTP 401 maps to 11201 and 403 to 11202; any other service status, and any other
            // exception type below, maps to 999999999.
            if (e.getStatusCode() == 401) {
                errorCode = 11201;
            } else if (e.getStatusCode() == 403) {
                errorCode = 11202;
            } else {
            	logDebug(monitorId+":: RDSInstanceDataCollector :: CheckAuthentication :: AmazonServiceException errorCode : 999999999 ");
                errorCode = 999999999;
            }
            logStackTrace(e);
        } catch (AmazonClientException e) {
        	logDebug(monitorId+":: RDSInstanceDataCollector :: CheckAuthentication :: AmazonClientException errorCode : 999999999 ");
            e.printStackTrace();
            errorCode = 999999999;
            logStackTrace(e);
        } catch (IllegalArgumentException e) {
        	logDebug(monitorId+":: RDSInstanceDataCollector :: CheckAuthentication :: IllegalArgumentException errorCode : 999999999 ");
        	e.printStackTrace();
            errorCode = 999999999;
            logStackTrace(e);
        } catch (Exception e) {
            logDebug(monitorId+":: RDSInstanceDataCollector :: CheckAuthentication :: Exception errorCode : 999999999 ");
           
        	errorCode = 999999999;
        	e.printStackTrace();
            logStackTrace(e);
        }
        logDebug(monitorId+":: RDSInstanceDataCollector :: CheckAuthentication :: returning authentication ::  "+authentication);
        authresult.setProperty("authentication", authentication);
        return authresult;
    }

    @Override
    public HashMap startDatacollection(Hashtable ht) {
        HashMap map = new HashMap();
        initLogger();
        try {
            Properties p = new Properties();
            // Copies the caller's Hashtable into Properties, so later setProperty calls do not
            // reach the caller's table.
            p.putAll(ht);
            if(ht.containsKey("mid")){
            	monitorId = ht.get("mid").toString();
            }
            else{
            	monitorId = "RDSInstanceDataCollector";
            }
               	// A missing or unparsable "log" value falls back to 0, which leaves debug logging
               	// as it was.
               	int logging = Util.parseInt(Util.getProperty(ht, "log", "0"), 0);
            	
        		if(logging ==1)
        		    printlogs = true;
            String resultStringData = fetchData(p);
            DataFormatConvertor dfc = new TextToXMLParser();
            // argProp is the same object as p, so the converter receives every request property
            // plus the three format keys. fetchData has already run, so they do not affect it.
            Properties argProp = p;
            argProp.setProperty("SourceFormat", "text");
            argProp.setProperty("TargetFormat", "xml");
            argProp.setProperty("SourceData", resultStringData);
            Properties resultProp = dfc.convertData(argProp);

            map.putAll(resultProp);
        } catch (Exception e) {
        	 logStackTrace(e);
        	 logDebug(monitorId + "::  RDSInstanceDataCollector :  startDatacollection :: Exception e "+e.getMessage());
            map.put("STATUS", "FAILED");
            map.put("ErrorMessage", e.getMessage());
            map.put("Exception", e);
        }
        return map;
    }

    /**
     * Builds the text that the parser turns into XML. The instance lines come first when the
     * lookup succeeds, then the status lines (error_code, availability, response time) and any
     * echoed request keys. Performance lines from CloudWatch are placed ahead of all of it at the
     * end.
     */
    public String fetchData(Properties props) {
        StringBuffer toReturn = new StringBuffer();
        String performanceValues="";
       int availability = 1;
        long startTime = System.currentTimeMillis();
        if (CheckAuthentication(props).getProperty("authentication")
                .toString().equalsIgnoreCase("passed")) {
            String instanceResourceID =  props.getProperty("resourceid");
            logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: instanceResourceID ====================> "+instanceResourceID);
           // The "resourceid" property is used directly as the RDS DB instance identifier.
           String instanceId  = instanceResourceID;
           
            try {
                String accessKey = props.getProperty("accessKey");
                String secretAccessKey = props.getProperty("password");
                ServicesRequests.setProxyConfigurationDetails(props);
                AWSCredentials credentials = new BasicAWSCredentials(accessKey,
                        secretAccessKey);
                AmazonRDS service = ServicesRequests.getRDSService(credentials);
                String region = props.getProperty("REGION");
                logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: region : "+region+" for instance : "+instanceId);
                // A missing REGION property throws here and lands in the catch below, giving
                // availability 0 and code 999999999.
                toReturn.append("Region=" + region.toString() + "\n");
                RDSRequests rdsRequest = new RDSRequests();

                DBInstance instanceDetails = rdsRequest.getDBInstance(service,
                        region, instanceId);
                logDebug(monitorId + ":: RDSInstanceDataCollector :  fetchData :: instanceDetails : "+instanceDetails);
                Integer allocatedSize= null;
                if (instanceDetails == null) {
                    // RDSRequests holds -1 when no service error occurred, for example when the
                    // instance list came back empty. In that case the code already in this
                    // collector's errorCode field is kept.
                    if (rdsRequest.getErrorCode() > 0) {
                        errorCode = rdsRequest.getErrorCode();
                    }
                    availability = 0;
                    errorMessage = rdsRequest.getErrorMessage();

                } else if (instanceDetails.getDBInstanceIdentifier().toString()
                        .equalsIgnoreCase(instanceId)) {

                	// A null status is treated as an empty string, so it matches neither
                	// "creating" nor "rebooting" and counts as available.
                	String dbInstanceStatus=instanceDetails.getDBInstanceStatus() !=null ? instanceDetails.getDBInstanceStatus() : "";
                	// An instance in "creating" gets no detail or metric lines. Every other
                	// status, including "rebooting", gets the full set first and is only marked
                	// down afterwards.
                	if(!dbInstanceStatus.equals("creating")){
                		toReturn.append("DBInstanceId="
                				+ validateToString(instanceDetails
                						.getDBInstanceIdentifier()) + "\n");
                		toReturn.append("DBInstanceType="
                				+ validateToString(instanceDetails
                						.getDBInstanceClass()) + "\n");

                		toReturn.append("DBInstanceCreatedTime="
                				+ validateToString(instanceDetails
                						.getInstanceCreateTime()) + "\n");
                		toReturn.append("DBInstanceState="
                				+ validateToString(instanceDetails.getDBInstanceStatus())
                				+ "\n");

                		toReturn.append("AvailbilityZone="
                				+ validateToString(instanceDetails.getAvailabilityZone())
                				+ "\n");

                		toReturn.append("DBEngineName="
                				+ validateToString(instanceDetails.getEngine()) + "\n");

                		toReturn.append("MasterUserName="
                				+ validateToString(instanceDetails.getMasterUsername())
                				+ "\n");

                		toReturn.append("DBName="
                				+ validateToString(instanceDetails.getDBName()) + "\n");

                		toReturn.append("EndpointAddress="
                				+ validateToString(instanceDetails.getEndpoint()
                						.getAddress()) + "\n");

                		toReturn.append("EndpointPort="
                				+ validateToString(instanceDetails.getEndpoint()
                						.getPort()) + "\n");

                		toReturn.append("AllocatedStorage="
                				+ validateToString(instanceDetails.getAllocatedStorage())
                				+ "\n");

                		toReturn.append("Multi(A-Z)Deployment="
                				+ validateToString(instanceDetails.getMultiAZ()) + "\n");

                		// The window strings go through the String overload of validateValue, so
                		// null or empty becomes "NA".
                		toReturn.append("PreferredBackupWindow="
                				+ validateValue(
                						instanceDetails.getPreferredBackupWindow())
                				.toString() + "\n");

                		toReturn.append("LatestRestorableTime="
                				+ validateToString(instanceDetails.getLatestRestorableTime())
                				+ "\n");

                		toReturn.append("BackupRetentionPeriod="
                				+ validateToString(instanceDetails.getBackupRetentionPeriod())
                				+ "\n");

                		toReturn.append("PreferredMaintenanceWindow="
                				+ validateValue(
                						instanceDetails
                						.getPreferredMaintenanceWindow())
                						.toString() + "\n");
                		logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: toReturn : "+toReturn);
                		
                		allocatedSize   = instanceDetails.getAllocatedStorage();
                		logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: allocatedSize : "+allocatedSize);
                		
                		// allocatedSize becomes the divisor that turns free bytes into a
                		// percentage in the performance method.
                		performanceValues  = getPerformanceValuesOfRDSInstance(credentials,region,instanceId ,allocatedSize).toString();
                		logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: performanceValue : "+performanceValues);
                		
                		errorCode = 0;
                		availability = 1;
                	}
                	// These checks run after the success values were set. A "rebooting" instance
                	// therefore keeps its detail and metric lines but ends with availability 0 and
                	// error code 11203, while "creating" gives 0 and 11204.
                	if(dbInstanceStatus.equals("creating")){
                		availability = 0;
                		errorCode  = 11204;
                	}else  if ("rebooting".equals(dbInstanceStatus)){
                		availability = 0;
                		errorCode = 11203;
                	}
                }
            } catch (Exception ee) {
            	logStackTrace(ee);
            	logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: Exception ee "+instanceId+" : "+ee.getMessage());
            	ee.printStackTrace();
                // Any failure after authentication, including one inside the RDS lookup itself,
                // ends up as availability 0 with the generic code 999999999.
                availability = 0;
                errorCode = 999999999;
            } catch (Throwable e) {
            	logStackTrace(e);
            	logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: Throwable e "+instanceId+" : "+e.getMessage());
            	e.printStackTrace();
                availability = 0;
                errorCode = 999999999;
            }

        } else {
        	logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: CheckAuthentication has failed ");
            availability = 0;
            // custom_dc_error_message echoes the request's own "error" property; a missing one
            // prints as "null" inside the quotes.
            toReturn.append("custom_dc_error_message=\""
                    + props.getProperty("error") + "\"\n");
            toReturn.append("error_message=\"" + errorMessage + "\"\n");
        }
        // The numeric code from the errorCode field is emitted only when the instance is down; an
        // available result always reports 0.
        if (availability == 0) {
        	logDebug(monitorId + "::  RDSInstanceDataCollector :  fetchData :: availability ==0 ");
            toReturn.append("error_code=" + errorCode + "\n");
        } else {
            toReturn.append("error_code=0\n");
        }
        toReturn.append("script_availability=" + availability + "\n");
        toReturn.append("script_responsetime=-1\n");

        // The elapsed time is measured from the start of fetchData, so it includes the EC2
        // authentication call, the RDS lookup and the CloudWatch query, in milliseconds.
        startTime = System.currentTimeMillis() - startTime;
        toReturn.append("responseTime=" + startTime + "\n");
        toReturn.append("availability=" + availability + "\n");

        if (props.containsKey("mid")) {
            toReturn.append("mid=" + props.getProperty("mid") + "\n");
        }
        if (props.containsKey("locid")) {
            toReturn.append("locid=" + props.getProperty("locid") + "\n");
        }

        if (props.containsKey("ct")) {
            toReturn.append("ct=" + props.getProperty("ct") + "\n");
        }
        if (props.containsKey("mt")) {
            toReturn.append("mt=" + props.getProperty("mt") + "\n");
        }
        if (props.containsKey("isDiscovery")) {
            toReturn.append("isDiscovery=" + props.getProperty("isDiscovery")
                    + "\n");
        }
        if (props.containsKey("discovery")) {

            // This line is written last and has no trailing newline.
            toReturn.append("discovery=" + props.getProperty("discovery"));
        }
        // The performance lines are prepended, so an empty metrics string simply leaves the rest
        // unchanged.
        String stringRet =performanceValues.toString()+ toReturn.toString() ;
        logDebug(monitorId+"RDSInstanceDataCollector :: fetchData values "+stringRet);
        return stringRet;
    }
    /**
     * Writes one log record per exception, with every stack frame joined into a single string
     * without separators.
     */
    private void logStackTrace(Throwable e){
    	
    	if(e==null)
    		return ;
    		
    	logDebug(monitorId+"RDSInstance DataCollector : Exception Message : "+e.getMessage());
    			
    	StackTraceElement[] ste = e.getStackTrace();
    	StringBuilder sb = new StringBuilder();
    		for (StackTraceElement st :  ste) {
    	   	   	sb.append(monitorId+" RDSInstanceDataCollector :: ste ClassName: "+st.getClassName()+" FileName : "+st.getFileName()+" MethodName: "+st.getMethodName()+" Line No : "+st.getLineNumber());
    		}
    	logDebug(sb.toString());
    }

    /**
     * Returns CPU, storage, connection, IOPS, latency and throughput lines for the newest
     * CPUUtilization timestamp. Every metric read happens before anything is appended, so a
     * failure while reading metrics returns an empty string instead of a partial block.
     */
    private String getPerformanceValuesOfRDSInstance(
    		AWSCredentials credentials, String region,
			String instanceId , int size) {

    	StringBuffer performanceValues = new StringBuffer();
         logDebug(monitorId+ "::  RDSInstanceDataCollector :  getPerformanceValuesOfRDSInstance :: inside ");
	try{
    	AmazonCloudWatch cloudService = ServicesRequests
                .getEc2MonitorService(credentials);
    	
    	HashMap<String, HashMap<Date, Double>> performanceMetrics = CloudWatchRequests.getAllRdsInstanceMetrics(cloudService, region, instanceId);
    	
		  // The latest CPUUtilization sample decides which timestamp every other metric is read
		  // at. An empty CPU series makes the get below throw, which the catches turn into an
		  // empty result.
		  Set<Date> dateStamp = performanceMetrics.get("CPUUtilization").keySet();
	        List<Date> timeStamp = new ArrayList<Date>();
	        timeStamp.addAll(dateStamp);
	        Collections.sort(timeStamp);
	        Double cpuUtilization = null;
	        Double freeStorageSpace = null;
             Double databaseConnections = null;
             Double readIOPS = null;
             Double writeIOPS = null;
             Double readLatency = null;
             Double writeLatency = null;
             Double readThroughput = null;
             Double writeThroughput = null;
     		Date date = timeStamp.get(timeStamp.size() - 1);
     		cpuUtilization = validateValue(performanceMetrics.get("CPUUtilization").get(date));
     		// free bytes as a percentage of the allocated storage (in GB)
     		freeStorageSpace = validateValue(performanceMetrics.get("FreeStorageSpace").get(date)) * 100.0
     				/ (size * 1024 * 1024 * 1024.0);
                     		
             		
     		// A metric with no sample at that timestamp gives null, which becomes -1.0 here and
     		// "NA" in the output.
     		databaseConnections = validateValue(performanceMetrics.get("DatabaseConnections").get(date));
     		readIOPS = validateValue(performanceMetrics.get("ReadIOPS").get(date));
     		writeIOPS = validateValue(performanceMetrics.get("WriteIOPS").get(date));
     		readLatency = validateValue(performanceMetrics.get("ReadLatency").get(date));
     		writeLatency = validateValue(performanceMetrics.get("WriteLatency").get(date));
     		readThroughput = validateValue(performanceMetrics.get("ReadThroughput").get(date));
     		writeThroughput = validateValue(performanceMetrics.get("WriteThroughput").get(date));
     		
     		
    	performanceValues
                .append("CPUUtilization="
                        + validateToString(cpuUtilization) + "\n");
        
    
    	performanceValues
        .append("FreeStorageSpace="
                + validateToString(freeStorageSpace) + "\n");
    	
		performanceValues.append("DatabaseConnections="
				+ validateToString(databaseConnections) + "\n");
    	
		performanceValues.append("ReadIOPS="
				+ validateToString(readIOPS) + "\n");
		performanceValues.append("WriteIOPS="
				+ validateToString(writeIOPS) + "\n");
		
		performanceValues.append("ReadLatency="
				+ validateToString(readLatency) + "\n");
		
		performanceValues.append("WriteLatency="
				+ validateToString(writeLatency) + "\n");
		
		performanceValues.append("ReadThroughput="
				+ validateToString(readThroughput) + "\n");
		
		performanceValues.append("WriteThroughput="
				+ validateToString(writeThroughput) + "\n");
    	
    	}catch(AmazonServiceException e){
			logDebug(monitorId+"::  RDSInstanceDataCollector :  getPerformanceValuesOfRDSInstance ::  AmazonServiceException : "+e.getMessage());
			logStackTrace(e);
			e.printStackTrace();
		}catch(AmazonClientException e){
			logDebug(monitorId+"::  RDSInstanceDataCollector :  getPerformanceValuesOfRDSInstance ::  AmazonClientException : "+e.getMessage());
			logStackTrace(e);
			e.printStackTrace();
    		
    	}catch(Exception e){
    		logDebug(monitorId+"::  RDSInstanceDataCollector :  getPerformanceValuesOfRDSInstance ::  Exception : "+e.getMessage());
			logStackTrace(e);
			e.printStackTrace();
    	}catch(Throwable e){
    		logDebug(monitorId+"::  RDSInstanceDataCollector :  getPerformanceValuesOfRDSInstance ::  Throwable : "+e.getMessage());
			logStackTrace(e);
			e.printStackTrace();
    	}
    	
    	logDebug(monitorId+"::  RDSInstanceDataCollector :  getPerformanceValuesOfRDSInstance :: "+performanceValues);
    	return  performanceValues.toString();
		}

    /**
     * -1.0 marks a missing metric; validateToString turns any negative Double into "NA".
     */
    private static Double validateValue(Double value) {
        if (value == null) {
            return -1.0;
        }
        return value;
    }

    /**
     * Returns "NA" for null, for a value whose string form is empty, and for a negative Double;
     * anything else, including a negative Integer, is printed as is.
     */
    private static String validateToString(Object value) {
        if (value == null) {
            return "NA";
        }

        if (value.toString().equalsIgnoreCase("")) {
            return "NA";
        }
        // The check is on the exact runtime class name, so only java.lang.Double values get the
        // negative-means-missing rule.
        if (value.getClass().getName().equalsIgnoreCase("java.lang.Double")) {
            if( (Double) value<0){
                return "NA";
            }
        }
        return value.toString();
    }

    /**
     * Used for the backup and maintenance window strings, where null or an empty string both
     * become "NA".
     */
    private String validateValue(String value) {

        if (value == null || value.equalsIgnoreCase("")) {
            return "NA";
        }
        return value;

    }
}
