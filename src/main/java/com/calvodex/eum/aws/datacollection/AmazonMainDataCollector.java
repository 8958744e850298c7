/*
 * Builds an inventory of one AWS account from credentials passed in a Hashtable and returns it as
 * the map produced by a text-to-XML converter. startDatacollection copies the input into
 * Properties and calls fetchData. fetchData first runs CheckAuthentication, then, only if that
 * passes, lists EC2 instances, RDS instances, EBS volumes and S3 buckets, and writes counts,
 * delimited tables and key=value lines into one text block. discover marks the request as a
 * discovery and then takes the same path. The fields monitorId and printlogs are set per call and
 * shape all logging, and the region arrays in EC2RequestsConstants and RDSRequestsConstants are
 * static and are overwritten whenever a region refresh is required.
 */
package com.calvodex.eum.aws.datacollection;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeRegionsResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Volume;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.aws.comm.ServicesRequests;
import com.calvodex.eum.aws.ec2.comm.EC2Requests;
import com.calvodex.eum.aws.rds.comm.RDSRequests;
import com.calvodex.eum.aws.util.EC2RequestsConstants;
import com.calvodex.eum.aws.util.RDSRequestsConstants;
import com.calvodex.eum.util.DataFormatConvertor;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.TextToXMLParser;
import com.calvodex.eum.util.Util;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AmazonMainDataCollector implements DiscoveryInterface {
	/**
	 * Shared by every instance; initLogger reassigns it at the start of each entry point.
	 */
	private static Logger logger=Logger.getLogger("URL");
	/**
	 * Prefixed to every log line; it keeps the value from the last startDatacollection call on
	 * this instance.
	 */
	private String monitorId="";
	/**
	 * Resolves the "URL" logger, falling back to the agent log only when that lookup yields null.
	 */
	private void initLogger(){
	    if (Logger.getLogger("URL")==null){
	      logger=EUMLog.getnewLogger("AGENT","agentlog");
	    }else{
	     logger=Logger.getLogger("URL");
	    }
	  }
	
	public HashMap discover(Hashtable ht) {
		initLogger();
		// This writes into the caller's table, so fetchData later echoes "isDiscovery=true" in the
		// output trailer.
		ht.put("isDiscovery","true");
		return startDatacollection(ht);
	}
	
	/**
	 * Only ever set to true (when an input has log=1), so once one call enables logging, later
	 * calls on the same instance keep logging.
	 */
	private boolean printlogs=Boolean.FALSE;
	/**
	 * Debug text is logged at SEVERE, and only while printlogs is set.
	 */
	private void logDebug(String args){
		if(printlogs){
			logger.log(Level.SEVERE,args);
		}
	}

	@Override
	public HashMap startDatacollection(Hashtable ht) {
		initLogger();
		HashMap map = new HashMap();
		try{
		if(ht.containsKey("mid")){
			monitorId = ht.get("mid").toString();
		}else{
			monitorId="AmazonMainDataCollector";
		}
		
		// A missing or unparseable "log" value becomes 0 and leaves printlogs unchanged.
		int logging=Util.parseInt(Util.getProperty(ht, "log", "0"), 0);
		if(logging==1){
			printlogs=Boolean.TRUE;
		}
		// The copy lets fetchData and CheckAuthentication add keys such as error_code without
		// changing the caller's Hashtable.
		Properties p = new Properties();
		p.putAll(ht);
		// Secret access key is left out of the log
		Properties logProps = new Properties();
		logProps.putAll(p);
		logProps.remove("password");
		logDebug(monitorId+"Input properties for startDataCollection : "+logProps);
		String resultStringData = fetchData(p);
		DataFormatConvertor dfc = new TextToXMLParser();
		// argProp is the same object as p, not a copy, so the converter settings and SourceData
		// are added to p itself.
		Properties argProp=p;
		 argProp.setProperty("SourceFormat", "text");
		 argProp.setProperty("TargetFormat","xml");
		 if(p.containsKey("mid")){
		 argProp.setProperty("mid", p.getProperty("mid"));
		 }
		argProp.setProperty("SourceData",resultStringData);
		Properties resultProp = null;	
		// The keys in the result come from TextToXMLParser, and the map receives all of them.
		resultProp = dfc.convertData(argProp);
		map.putAll(resultProp);
		}catch(Exception e){
			logStackTrace(e);
		 map.put("STATUS", "FAILED");
		 map.put("ErrorMessage", e.getMessage());
		 map.put("Exception", e);
		}
		return map;
	}
	/**
	 * Builds one line per stack frame, but the text reaches the log only when printlogs is set.
	 */
	private void logStackTrace(Throwable e) {
		if(e == null){
			return;
		}
		StackTraceElement[] ste = e.getStackTrace();
		logDebug(monitorId+"AmazonMainDataCollector : Exception Message : "+e.getMessage()+"\n");
		StringBuilder sb = new StringBuilder();
		sb.append("at AmazonMainDataCollector \n");
		for (StackTraceElement st : ste) {
			sb.append("\t"+monitorId+":: " + st.getClassName() +"."+st.getFileName()+" (" + st.getMethodName() + ":" + st.getLineNumber()+")\n");
		}
		logDebug(sb.toString());
	}

	/**
	 * The returned text is ordered as count lines, responseTime, the S3 table and error_code, then
	 * the EC2 and RDS sections, then the trailer of availability and echoed input keys.
	 */
	public String fetchData(Properties props){
		StringBuffer toReturn = new StringBuffer();
		StringBuffer s3Data=new StringBuffer();
		// Stays 1 unless authentication or any collection step fails.
		int availability=1;
		StringBuffer basicData = new StringBuffer();
		long startTime = System.currentTimeMillis();
		// CheckAuthentication makes its own EC2 client and call; when it fails, no inventory
		// request is made and only the trailer is produced, with availability=0.
		if (CheckAuthentication(props).getProperty("authentication").toString().equalsIgnoreCase("passed")) {
			try{
				String accessKey = props.getProperty("accessKey");
				String secretAccessKey = props.getProperty("password");
				// Proxy settings are applied before any client is built so that every client
				// created below uses them.
				ServicesRequests.setProxyConfigurationDetails(props);
					AWSCredentials credentials= new BasicAWSCredentials(accessKey,secretAccessKey);
					AmazonEC2 service= ServicesRequests.getEc2Service(credentials);
					// Refresh the known region list from EC2 when required
					boolean isRegionUpdateRequired = ServicesRequests.isRegionUpdateRequired();
					// Both helpers' static region arrays are replaced with the freshly listed
					// names before EC2Requests.getAllRegions runs.
					if (isRegionUpdateRequired) {

						DescribeRegionsResult drr = service.describeRegions();
						List<Region> regionList = drr.getRegions();
						ArrayList<String> allRegionList = new ArrayList<String>();

						for (Region r : regionList) {
							String regionName = r.getRegionName();
							logger.log(Level.SEVERE, monitorId+" Listed Region : " + regionName);
							allRegionList.add(regionName);
						}
						String[] newSetOfRegions = new String[allRegionList.size()];
						newSetOfRegions = allRegionList.toArray(newSetOfRegions);

						EC2RequestsConstants.regions = newSetOfRegions;
						RDSRequestsConstants.regions = newSetOfRegions;
						
						EC2Requests.getAllRegions(service);
						
					}

					List<Reservation> reservationsInstanceList=EC2Requests.getAllInstances(service);
					
					AmazonRDS rdsService=ServicesRequests.getRDSService(credentials);

					AmazonS3 s3Service=ServicesRequests.getS3Service(credentials);

					int ec2InstanceCount=0;
					logDebug(monitorId+" reservationsInstanceList.isEmpty() :: "+reservationsInstanceList.isEmpty());
					if(!reservationsInstanceList.isEmpty()){
						// Each section is framed by marker lines and has a header row, followed by
						// one "id|region" row per instance.
						toReturn.append("<--childresource EC2Instance starts-->\n");
						toReturn.append("Resource Name|@Argument-REGION\n");
						for (Reservation reservation : reservationsInstanceList) {
							List<Instance> instancesList=reservation.getInstances();
							logger.log(Level.SEVERE,monitorId+" fetchData instanceList Size : "+instancesList.size());

							for (Instance instance : instancesList) {
								String ZoneOfInstance=instance.getPlacement().getAvailabilityZone();
								logger.log(Level.SEVERE,monitorId+" fetchData : ZoneOfInstance : "+ZoneOfInstance);
								// Region name is the availability zone without its trailing letter
								String regionOfInstance=ZoneOfInstance.substring(0, ZoneOfInstance.length() - 1);
								logger.log(Level.SEVERE,monitorId+" fetchData : regionOfInstance : "+regionOfInstance);
								logger.log(Level.SEVERE,monitorId+" fetchData : instance Name : "+instance.getInstanceId());
								toReturn.append(instance.getInstanceId()+"|"+regionOfInstance+"\n");
								ec2InstanceCount++;
							}
						}
						logDebug(monitorId+" fetchData : NumOfEc2Instances : "+ec2InstanceCount);
						// The count line is written only when at least one instance was found; the
						// RDS and volume counts follow the same rule.
						basicData.append("NumOfEc2Instances="+ec2InstanceCount+"\n");
						toReturn.append("<--childresource EC2Instance ends-->\n");
					}
					
					List<com.amazonaws.services.rds.model.DBInstance> rdsInstancesList=RDSRequests.getRdsInstances(rdsService);
					if(!rdsInstancesList.isEmpty()){
						toReturn.append("<--childresource RDSInstance starts-->\n");
						toReturn.append("Resource Name|@Argument-REGION\n");
						for (com.amazonaws.services.rds.model.DBInstance dbInstance : rdsInstancesList) {
							String instanceID=dbInstance.getDBInstanceIdentifier();
							String ZoneOfInstance=dbInstance.getAvailabilityZone();
							// Same derivation as for EC2: the last character of the availability
							// zone is dropped to get the region.
							String regionOfInstance=ZoneOfInstance.substring(0, ZoneOfInstance.length() - 1);
							toReturn.append(instanceID+"|"+regionOfInstance+"\n");
						}
						int NumOfRDSInstances=rdsInstancesList.size();
						basicData.append("NumOfRDSInstances="+NumOfRDSInstances+"\n");
						toReturn.append("<--childresource RDSInstance ends-->\n");
					}

					List<Volume> volumesList=EC2Requests.getAllVolumes(service);
					if(!volumesList.isEmpty()){
						int NumOfEc2Volumes=volumesList.size();
						basicData.append("NumOfEBSVolumes="+NumOfEc2Volumes+"\n");
					}

					// Unlike the other counts, the S3 count is always written, as "-" when the
					// account has no buckets.
					String numOfS3Buckets="-";
					// The client is pointed at the global S3 endpoint before the account-wide
					// bucket listing.
					s3Service.setEndpoint("s3.amazonaws.com");
					List<Bucket> s3BucketList=s3Service.listBuckets();
					if(!s3BucketList.isEmpty()){
						s3Data.append(collectBucketsData(s3BucketList,s3Service));
						numOfS3Buckets=String.valueOf(s3BucketList.size());
					}
					basicData.append("NumOfS3Buckets="+numOfS3Buckets+"\n");

					// startTime is reused to hold the elapsed milliseconds covering authentication
					// and every listing above.
					startTime=System.currentTimeMillis() - startTime;
					basicData.append("responseTime="+startTime+"\n");
					
					basicData.append(s3Data);
					basicData.append("error_code=0\n");

			}catch(AmazonServiceException e){
				logStackTrace(e);
				e.printStackTrace();
				availability=0;
				basicData.append("error_code=999999999\n");
			}catch (FileNotFoundException e) {
				logStackTrace(e);
				e.printStackTrace();
				availability=0;
				basicData.append("error_code=999999999\n");
			}catch(IllegalArgumentException e){
				logStackTrace(e);
				e.printStackTrace();
				availability=0;
				basicData.append("error_code=999999999\n");
			}catch (AmazonClientException e) {
				logStackTrace(e);
				e.printStackTrace();
				availability=0;
				basicData.append("error_code=999999999\n");
			}catch(Exception e){
				logStackTrace(e);
				e.printStackTrace();
				availability=0;
				basicData.append("error_code=999999999\n");
			}
			catch(Throwable e){
				logStackTrace(e);
				e.printStackTrace();
				availability=0;
				basicData.append("error_code=999999999\n");
			}
		}
		else {
			// error_code in props is set here only if CheckAuthentication recorded one.
			logDebug(monitorId+"CheckAuthentication has failed");
			availability=0;
		}
		toReturn.append("script_availability="+availability+"\n");
		// Always -1; the measured time is reported only through responseTime.
		toReturn.append("script_responsetime=-1\n");
		toReturn.append("availability="+String.valueOf(availability)+"\n");
		if(props.containsKey("mid")){
			toReturn.append("mid="+props.getProperty("mid")+"\n");	
		}
		if(props.containsKey("locid")){
			toReturn.append("locid="+props.getProperty("locid")+"\n");	
		}
		if(props.containsKey("ct")){
			toReturn.append("ct="+props.getProperty("ct")+"\n");	
		}
		if(props.containsKey("mt")){
			toReturn.append("mt="+props.getProperty("mt")+"\n");	
		}
		if(props.containsKey("isDiscovery")){
			toReturn.append("isDiscovery="+props.getProperty("isDiscovery")+"\n");	
		}
		if(props.containsKey("discovery")){
			toReturn.append("discovery="+props.getProperty("discovery")+"\n");	
		}
		// Echoes the code that CheckAuthentication stored in props, written as the final line
		// without a trailing newline.
		if(props.containsKey("error_code")){
			toReturn.append("error_code="+props.getProperty("error_code"));	
		}
		// Counts and the S3 table come first, and the resource sections and trailer are appended
		// after them.
		basicData.append(toReturn);
		String stringRet=basicData.toString();
		logDebug(monitorId+"fetchData : "+stringRet);
		return stringRet;
	}

	/**
	 * Returns Properties whose "authentication" is "passed" or "failed", and as a side effect
	 * writes error_code into the caller's props, for example 401 AuthFailure gives 11001, 403
	 * SignatureDoesNotMatch gives 11002, 403 UnauthorizedOperation gives 11005, 503 gives 11003,
	 * and any other status gives 999999999.
	 */
	public Properties CheckAuthentication(Properties props) {
		Properties authresult=new Properties();
		logDebug(monitorId+"Inside check authentication");
		String authentication="failed";
		AmazonEC2 service = null;
		try{
			String accessKey = props.getProperty("accessKey");
			String secretAccessKey = props.getProperty("password");
			ServicesRequests.setProxyConfigurationDetails(props);
			AWSCredentials credentials= new BasicAWSCredentials(accessKey,secretAccessKey);
			service= ServicesRequests.getEc2Service(credentials);
			// Passes only when the account lists at least one availability zone; an empty list
			// returns "failed" without setting error_code.
			boolean availabilityStates=!(service.describeAvailabilityZones().getAvailabilityZones().isEmpty());
			if(availabilityStates){
				logDebug(monitorId+"CheckAuthentication :: Assigning authentication is passed ");
				authentication="passed";
				props.setProperty("error_code","0");
			}
		} catch (AmazonServiceException e) {
			logStackTrace(e);
			logDebug(monitorId+"CheckAuthentication :: AmazonServiceException : "+e.getMessage()+" error_code : "+e.getStatusCode()+" error : "+e.getErrorCode());
			authentication = "failed";
			e.printStackTrace();
			// A 401 or 403 carrying any other error code leaves error_code unset.
			if(e.getStatusCode() == 401){
				if(e.getErrorCode().equals("AuthFailure")){
					props.setProperty("error_code","11001");
				}
			}else if(e.getStatusCode() == 403){
				if(e.getErrorCode().equals("SignatureDoesNotMatch")){
					props.setProperty("error_code","11002");
				}else if(e.getErrorCode().equals("UnauthorizedOperation")){
					props.setProperty("error_code","11005");
				}

			}else if(e.getStatusCode() == 503){
				props.setProperty("error_code","11003");
			}else{
				props.setProperty("error_code","999999999");
			}
		} catch (AmazonClientException e) {
			logStackTrace(e);
			logDebug(monitorId+"CheckAuthentication :: AmazonClientException : "+e.getMessage());
			e.printStackTrace();
			authentication = "failed";
			props.setProperty("error_code","999999999");
		}catch(IllegalArgumentException e){
			logStackTrace(e);
			logDebug(monitorId+"CheckAuthentication :: IllegalArgumentException : "+e.getMessage());
			e.printStackTrace();
			authentication = "failed";
			props.setProperty("error_code","999999999");
		}catch(Exception e){
			logStackTrace(e);
			logDebug(monitorId+"CheckAuthentication :: Exception : "+e.getMessage());
			e.printStackTrace();
			authentication = "failed";
			props.setProperty("error_code","999999999");
		}
		logDebug(monitorId+"CheckAuthentication :: setting value of authentication : "+authentication);
		authresult.setProperty("authentication", authentication);
		return authresult;
	}

	/**
	 * Returns a table framed by start and end markers, with one tab-and-pipe row per bucket giving
	 * name, creation date, size in MB, location, folder count and object count.
	 */
	public StringBuffer collectBucketsData(List<Bucket> s3BucketList,AmazonS3 s3Service) {
		StringBuffer s3Data=new StringBuffer();
		logDebug(monitorId+"collectBucketsData ");
		s3Data.append("<--table S3 Buckets starts-->\n");
		try{
			if(!s3BucketList.isEmpty()){
				s3Data.append("BucketName\t|Creation Time\t|Bucket Size\t|Bucket Location\t|Virtual Folders\t|Number of Objects\n");
				logDebug(monitorId+"collectBucketsData : before appending bucket data");
				for(Bucket bucket:s3BucketList){

					ListObjectsRequest listreqiest= new ListObjectsRequest();
					ObjectListing objList=new ObjectListing();
					logDebug(monitorId+"collectBucketsData :: Retrieving details of bucket : "+bucket.getName());
					objList=s3Service.listObjects(listreqiest.withBucketName(bucket.getName()));
					List<S3ObjectSummary> list2 = objList.getObjectSummaries();

					long totalObjects = 0;
					long size = 0;
					// Starts at 1, so a bucket without any "_$folder$" keys reports 1; the keys
					// "a_$folder$" and "a/b.txt" give 2 folders and 2 objects.
					long virtualFolder = 1;
					for (S3ObjectSummary s3ob: list2) {
						totalObjects++;
						// Integer division truncates each object separately, so 5,242,880 bytes
						// adds 5, while three objects of 700 KiB each add 0.
						size = size + (s3ob.getSize()/(1024*1024));
						if (s3ob.getKey().endsWith("_$folder$")) {
							virtualFolder++;
						}
					}
					// Every further batch of a truncated listing is counted and sized.
					while(objList.isTruncated()){
						// The previous listing is passed in so S3 continues from where that page
						// stopped.
						objList = s3Service.listNextBatchOfObjects(objList);
						List<S3ObjectSummary> list3 = objList.getObjectSummaries();
						for (S3ObjectSummary s3truncatedob: list3) {
							totalObjects++;
							size = size + (s3truncatedob.getSize()/(1024*1024));
							if (s3truncatedob.getKey().endsWith("_$folder$")) {
								virtualFolder++;
							}
						}
					}
					// getBucketLocation makes one more request per bucket while the row is built.
					s3Data.append(bucket.getName()
							+"\t|"+bucket.getCreationDate()+"\t|"+size
							+"\t|"+s3Service.getBucketLocation(bucket.getName())
							+"\t|"+virtualFolder+"\t|"+totalObjects+"\n");
				}
				logDebug(monitorId+" collectBucketsData :: Retrieved buckets details is : "+s3Data.toString());
			}
		}catch(AmazonServiceException e){
			logStackTrace(e);
			logDebug(monitorId+" collectBucketsData :: AmazonServiceException "+e.getMessage());
			e.printStackTrace();
		}catch(AmazonClientException e){
			logStackTrace(e);
			logDebug(monitorId+" collectBucketsData :: AmazonClientException ::"+e.getMessage());
			e.printStackTrace();
		}catch(Throwable e){
			logStackTrace(e);
			logDebug(monitorId+" collectBucketsData :: Throwable ::"+e.getMessage());
			e.printStackTrace();
		}
		s3Data.append("<--table S3 Buckets ends-->\n");
	    return s3Data;
	  }

	/**
	 * Returns the day of the month in the default time zone of Calendar.getInstance, for example
	 * 15 for any instant falling on the 15th there.
	 */
	public int day(java.util.Date date)  
	{  
		java.util.Calendar cal = java.util.Calendar.getInstance();  
		cal.setTime(date);  
		return cal.get(java.util.Calendar.DAY_OF_MONTH);  
	}     

}
