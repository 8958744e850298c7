/*
 * Collects details of one EC2 instance, its latest CloudWatch metrics and its attached EBS volumes
 * into key=value text, then turns that text into XML through a text-to-XML converter. discover and
 * startDatacollection copy the input table into Properties and call fetchData. fetchData first
 * runs CheckAuthentication, then looks up the instance, appends its fields, and prepends the
 * volume table and instance metric lines. Error state lives in the errorCode and errorMessage
 * fields, which CheckAuthentication and fetchData both write and fetchData later prints. monitorId
 * and printlogs are also fields, so runs on the same object share all of this state.
 */
package com.calvodex.eum.aws.ec2.datacollection;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.EbsInstanceBlockDevice;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.ec2.model.Volume;
import com.calvodex.eum.agent.dcframework.dcinterfaces.DiscoveryInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.aws.comm.CloudWatchRequests;
import com.calvodex.eum.aws.comm.ServicesRequests;
import com.calvodex.eum.aws.ec2.comm.EC2Requests;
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

/**
 * One object keeps per-run state in instance fields, so concurrent runs on the same object would
 * overwrite each other's monitorId, printlogs and error values.
 */
public class EC2InstanceDataCollector implements DiscoveryInterface

{

	/**
	 * Looked up by the name "URL"; initLogger re-resolves it at the start of discover and
	 * startDatacollection.
	 */
	private static Logger logger = Logger.getLogger("URL");

	private String monitorId = "";

	/**
	 * Set to true only when the input "log" value is 1; nothing in this class sets it back to
	 * false, so it stays on for later runs on the same object.
	 */
	private boolean printlogs = Boolean.FALSE;

	// This will print only if the logging is enabled from poller end. If not
	// printlogs will be false and printing will not be done.
	private void logDebug(String log) {
		// Messages go out at SEVERE whatever their content, so whether they appear depends only on
		// printlogs.
		if (printlogs) {
			logger.log(Level.SEVERE, log);
		}

	}

	// This will print stack trace only if logging is enabled from poller side.
	// If not it will return back.
	private void logStackTrace(Throwable e) {
		// A null throwable is ignored rather than logged.
		if (e == null) {
			return;
		}
		StackTraceElement[] ste = e.getStackTrace();
		logDebug(monitorId + "EC2InstanceDataCollector : Exception Message : " + e.getMessage()+"\n");
		StringBuilder sb = new StringBuilder();
		sb.append("at EC2InstanceDataCollector \n");

		// Each frame becomes one line of the form monitorId:: class.file (method:line), all sent
		// as a single log message.
		for (StackTraceElement st : ste) {
			sb.append("\t" + monitorId + "::" + " " + st.getClassName() + "." + st.getFileName() + " (" + st.getMethodName() + ":" + st.getLineNumber() + ")" + "\n");
		}
		logDebug(sb.toString());

	}

	private void initLogger() {
		if (Logger.getLogger("URL") == null) {
			logger = EUMLog.getnewLogger("AGENT", "agentlog");
		}
		else {
			logger = Logger.getLogger("URL");
		}

	}

	/**
	 * Mutates the caller's table: the added isDiscovery=true entry flows through the Properties
	 * copy, and fetchData echoes it into the output text.
	 */
	@SuppressWarnings("rawtypes")
	public HashMap discover(
			@SuppressWarnings("rawtypes") Hashtable ht) 
	{
		initLogger();
		ht.put("isDiscovery", "true");// added a key value and calling the
										// startdatacollection
		return startDatacollection(ht);

	}

	/**
	 * Not cleared when a run starts; only the running-instance branch of fetchData resets them to
	 * 0 and "N/A", so other paths print whatever the last assignment left.
	 */
	int errorCode = 0;
	String errorMessage = null;

	@Override
	public HashMap startDatacollection(
			@SuppressWarnings("rawtypes") final Hashtable ht) {
		initLogger();
		// Raw map that receives either the converter's output keys or the three failure keys.
		HashMap map = new HashMap();
		try {

			// Prefixed to every log line so runs of different monitors can be told apart; the
			// class name is used when "mid" is absent.
			if (ht.containsKey("mid")) {
				monitorId = ht.get("mid").toString();
			} else {
				monitorId = "EC2InstanceDataCollector";

			}

			// A value of 1 turns debug output on; any other value leaves printlogs as it already
			// was.
			int logging =Util.parseInt(Util.getProperty(ht, "log", "0"),0);

			if (logging == 1) {
				printlogs = Boolean.TRUE;
			}

			// Copied into Properties because fetchData and the converter take Properties rather
			// than a Hashtable.
			Properties p = new Properties();
			p.putAll(ht);
			// the secret access key is kept out of the log
			Properties logProps = new Properties();
			logProps.putAll(p);
			logProps.remove("password");
			logDebug(monitorId + "Input properties for startDataCollection : "+logProps);
			// Fetching happens before any converter setup, so a failure here skips conversion
			// entirely.
			String resultStringData = fetchData(p);

			DataFormatConvertor dfc = new TextToXMLParser();

			// input to convertData
			Properties argProp = p;
			// argProp is the same object as p, not a copy, so the format keys and SourceData are
			// added to the Properties that fetchData read.
			argProp.setProperty("SourceFormat", "text");
			argProp.setProperty("TargetFormat", "xml");
			if(p.containsKey("mid")){
				argProp.setProperty("mid",p.getProperty("mid"));
			}

			argProp.setProperty("SourceData", resultStringData);
			// The converter's output becomes the returned map; its keys depend on the key=value
			// lines fetchData wrote.
			Properties resultProp = dfc.convertData(argProp);

			map.putAll(resultProp);
		} catch (Exception e) {
			logStackTrace(e);
			// map is still empty here because putAll is the last step of the try, so a failed run
			// returns only these three keys.
			map.put("STATUS", "FAILED");
			map.put("ErrorMessage",e.getMessage());
			map.put("Exception",e)	;
		}

		return map;
	}

	// function for checking the authentication of user
	public Properties CheckAuthentication(Properties props) {
		// Returns Properties holding the single key "authentication", set to "passed" only when a
		// client built from accessKey and password lists at least one availability zone; every
		// failure leaves "failed" and records errorCode and errorMessage for fetchData.
		Properties authresult = new Properties();
		String authentication = "failed";
		try {
			String accessKey = props.getProperty("accessKey");
			String secretAccessKey = props.getProperty("password");
			// Proxy details are applied before the client is built, the same order fetchData
			// follows.
			ServicesRequests.setProxyConfigurationDetails(props);
			AWSCredentials credentials = new BasicAWSCredentials(accessKey,
					secretAccessKey);
			AmazonEC2 service = ServicesRequests.getEc2Service(credentials);
			
			if (!service.describeAvailabilityZones().getAvailabilityZones()
					.isEmpty()) {
				authentication = "passed";		}
		} catch (AmazonServiceException e) {
			// AmazonServiceException is a subclass of AmazonClientException, so it must be caught
			// first; it carries the HTTP status used below.
			logDebug(monitorId
					+ "EC2InstanceDataCollector CheckAuthentication :: AmazonServiceException : "
					+ e.getMessage() + " error_code : " + e.getStatusCode());
			e.printStackTrace();
			// Status mapping: 401 gives 11101, 403 gives 11102 and any other status gives
			// 999999999; errorMessage takes the service's error code string in all three cases.
			if(e.getStatusCode()==401){
				errorCode=11101;
				errorMessage=e.getErrorCode();
			}
			else if(e.getStatusCode()==403){
				errorCode=11102;
				errorMessage=e.getErrorCode();
			}
			else {
				errorCode=999999999;
				errorMessage=e.getErrorCode();
			}

		} catch (AmazonClientException e) {
			logDebug(monitorId
					+ "EC2InstanceDataCollector CheckAuthentication :: AmazonClientException : "
					+ e.getMessage());
			e.printStackTrace();
			// Only the code is set here; errorMessage keeps whatever an earlier run left in it.
			errorCode=999999999;
		} catch (IllegalArgumentException e) {
			logDebug(monitorId
					+ "EC2InstanceDataCollector CheckAuthentication :: IllegalArgumentException : "
					+ e.getMessage());
			e.printStackTrace();
			errorCode=999999999;
			errorMessage=e.getMessage();
		} catch (Exception e) {
			logDebug(monitorId
					+ "EC2InstanceDataCollector CheckAuthentication :: Exception : "
					+ e.getMessage());
			errorCode=999999999;
			errorMessage=e.getMessage();
			e.printStackTrace();
		}
		logDebug(monitorId
				+ "EC2InstanceDataCollector CheckAuthentication :: setting value of authentication : "
				+ authentication);
		authresult.setProperty("authentication", authentication);
		return authresult;
	}

	// function for fetching data from AWS
	public String fetchData(Properties props) 
	{
		// Lines collected here come last in the returned text, after the volume table and the
		// instance metric lines.
		StringBuffer toReturn = new StringBuffer();
		String volumeDetails = "";
		String performanceValues = "";
		String nameForInstance = null;
		// Stays 0 unless the instance is found and is in none of the four stopping or stopped
		// states checked below.
		int availability = 0;
		// Replaced by the elapsed milliseconds just before responseTime is written.
		long startTime = System.currentTimeMillis();

		logDebug(monitorId + " EC2InstanceDataCollector  Before Authentication");
		// authentication
		if (CheckAuthentication(props).getProperty("authentication").toString().equalsIgnoreCase("passed")) 
			{
			logDebug(monitorId + "EC2InstanceDataCollector  Successful Authentication ");
			String instanceId = props.getProperty("resourceid");
			try 
			{
				// The client built in CheckAuthentication is not returned, so a second one is
				// built from the same keys and proxy settings.
				String accessKey = props.getProperty("accessKey");
				String secretAccessKey = props.getProperty("password");
				ServicesRequests.setProxyConfigurationDetails(props);
				AWSCredentials credentials = new BasicAWSCredentials(accessKey,secretAccessKey);
				AmazonEC2 service = ServicesRequests.getEc2Service(credentials);

				// Reading the property : region
				String region = props.getProperty("REGION");
				logDebug(monitorId + "EC2InstanceDataCollector  Region :  "+ region);

				// A missing REGION property throws a NullPointerException here, which the catch
				// below turns into error_code 999999999.
				toReturn.append("Region=" + region.toString() + "\n");


				// finding details of the given instance
				logDebug(monitorId+ "EC2InstanceDataCollector  fetchData before EC2Requests.getInstanceDetailsOfInstance"+" region : "+region+" Instance ID : "+instanceId);

				EC2Requests ec2Request = new EC2Requests();

				Instance instanceDetails = ec2Request.getInstanceDetailsOfInstance(service, region,instanceId);
				logDebug(monitorId+ "EC2InstanceDataCollector  fetchData InstanceDetails : "+ instanceDetails);

				// A null result copies the request's error code only when it is positive, but
				// copies its error message in every case; an instance whose ID does not match
				// takes neither branch and leaves availability at 0.
				if(instanceDetails==null)
				{
					if(ec2Request.getErrorCode()>0)
						{
						errorCode=ec2Request.getErrorCode();
						}

					availability=0;
					errorMessage= ec2Request.getErrorMessage();					
				}
				else if (instanceDetails.getInstanceId().toString().equalsIgnoreCase(instanceId)) 
				{

					// validateValue replaces a null or empty string with "-", so each key is
					// written even when the instance lacks that field.
					toReturn.append("InstanceId="+ validateValue(instanceDetails.getInstanceId()).toString()+ "\n");


					toReturn.append("InstanceType="+ validateValue(instanceDetails.getInstanceType()).toString()+ "\n");


					// Launch time and launch index go through validateToString, which prints "-"
					// for null and the object's toString otherwise.
					toReturn.append("InstanceLaunchTime="+ validateToString(instanceDetails.getLaunchTime()).toString()+ "\n");

					toReturn.append("InstanceState="+FormatUtil.getString(validateValue(instanceDetails.getState().getName()).toString())+ "\n");

					toReturn.append("ImageId="+ validateValue(instanceDetails.getImageId()).toString()+ "\n");


					toReturn.append("AMILaunchIndex="+validateToString(instanceDetails.getAmiLaunchIndex()).toString()+ "\n");


					toReturn.append("PublicDNSName="+ validateValue(instanceDetails.getPublicDnsName()).toString()+ "\n");


					toReturn.append("PrivateDNSName="+ validateValue(instanceDetails.getPrivateDnsName()).toString()+ "\n");


					toReturn.append("PublicIPAddress="+validateValue(instanceDetails.getPublicIpAddress()).toString()+ "\n");

					toReturn.append("PrivateIPAddress="+ validateValue(instanceDetails.getPrivateIpAddress()).toString()+ "\n");

					toReturn.append("KeyPairName="+ validateValue(instanceDetails.getKeyName()).toString() + "\n");

					// Written as NA whatever the instance reports.
					toReturn.append("Platform=NA\n");


					toReturn.append("AvailabilityZone="+validateValue(instanceDetails.getPlacement().getAvailabilityZone()).toString()+ "\n");

					toReturn.append("Architecture="+ validateValue(instanceDetails.getArchitecture()).toString()+ "\n");


					toReturn.append("RamDiskId="+ validateValue(instanceDetails.getRamdiskId()).toString()+ "\n");


					toReturn.append("KernalId="+ validateValue(instanceDetails.getKernelId()).toString()+ "\n");


					toReturn.append("RootDeviceType="+validateValue(instanceDetails.getRootDeviceType()).toString()+ "\n");


					toReturn.append("RootDeviceName="+ validateValue(instanceDetails.getRootDeviceName()).toString()+ "\n");


					toReturn.append("MonitoringState="+ FormatUtil.getString(validateValue(instanceDetails.getMonitoring().getState()).toString()) + "\n");

					toReturn.append("InstanceState="+ validateValue(instanceDetails.getState().getName())+ "\n");

					logDebug(monitorId + "EC2InstanceDataCollector  fetchData InstanceDetails : After setting value of toReturn "+toReturn);


					// fetching Value of Tag Named Name
					List<Tag> tagList = instanceDetails.getTags();
					// Every tag whose key equals "Name" in any case writes its own NameTag line,
					// so two matching tags give two lines.
					for (Tag tag : tagList) 
					{
						logDebug(monitorId + "EC2InstanceDataCollector  fetchData InstanceDetails : getting Name ");
						if (tag.getKey().equalsIgnoreCase("Name")) 
						{
							nameForInstance = tag.getValue();
							logDebug(monitorId + "EC2InstanceDataCollector fetchData InstanceDetails : getting Name "+nameForInstance);
							toReturn.append("NameTag="+ validateValue(nameForInstance).toString() + "\n");

						}
					}
					// With no Name tag the instance ID stands in, so NameTag is present in all
					// outputs for a found instance.
					if (nameForInstance == null) {
						toReturn.append("NameTag="+ validateValue(instanceDetails.getInstanceId()).toString() + "\n");

					}

					// Metric failures are caught inside the callee, which then returns an empty
					// string, so they do not change availability.
					performanceValues = getPerformanceValuesOfInstance(
							credentials, validateValue(instanceDetails.getMonitoring().getState()), region,
							instanceId);

					// Only EBS-backed instances get a volume table; for other root device types
					// volumeDetails stays empty.
					if (validateValue(instanceDetails.getRootDeviceType()).toString()
							.equalsIgnoreCase("ebs")) {
						List<InstanceBlockDeviceMapping> blockDeviceMappingList = EC2Requests
								.getVolumeDetailsForInstance(service, region,
										instanceId);
						AmazonCloudWatch cloudService = ServicesRequests
								.getEc2MonitorService(credentials);
						// An empty mapping list leaves volumeDetails as the empty string, so not
						// even the table markers are written.
						if (!blockDeviceMappingList.isEmpty()) {
							volumeDetails = getTotalVolumesData(
									blockDeviceMappingList, cloudService,
									service, region);
							logDebug(monitorId + "EC2InstanceDataCollector  fetchData InstanceDetails : Volume Details : "+volumeDetails);
						}
					}

					String instancePowerStatus = instanceDetails.getState()
							.getName().toLowerCase();
					String monitoringState = instanceDetails.getMonitoring()
							.getState().toLowerCase();
					instancePowerStatus = instancePowerStatus.toLowerCase();

					logDebug(monitorId+ "EC2InstanceDataCollector  fetchData InstanceDetails : Instance Power Status : "+instancePowerStatus);
					logDebug(monitorId+ "EC2InstanceDataCollector  fetchData InstanceDetails : monitoring State : "+ monitoringState);


					// State mapping: shutting-down gives 11103, stopping 11104, stopped 11105,
					// terminated 11106; any other state, such as running or pending, counts as
					// available.
					if ("shutting-down".equals(instancePowerStatus)) 
					{
						logDebug(monitorId+ "EC2InstanceDataCollector  fetchData :: shutting-down ");
						errorCode=11103;
						availability = 0;
					} 
					else if ("stopping".equals(instancePowerStatus)) 
					{
						logDebug(monitorId+ "EC2InstanceDataCollector  fetchData :: stopping ");
						errorCode=11104;
						availability = 0;
					} 
					else if ("stopped".equals(instancePowerStatus)) 
					{
						logDebug(monitorId+ "EC2InstanceDataCollector  fetchData :: stopped ");
						errorCode=11105;
						availability = 0;
					} 
					else if ("terminated".equals(instancePowerStatus)) 
					{
						logDebug(monitorId+ "EC2InstanceDataCollector  fetchData :: terminated  ");
						errorCode=11106;
						availability = 0;
					} 
					else 
					{
						logDebug(monitorId+ "EC2InstanceDataCollector  fetchData error code = 0 and availability = 1 ");
						toReturn.append("error_code=0\n");
						errorCode=0;
						errorMessage="N/A";
						availability = 1;
					}

				}
			} catch (Exception ee) 
			{
				// Any failure after authentication, such as a missing REGION or a null placement,
				// lands here with availability 0; errorMessage keeps its previous value.
				logDebug(monitorId+ "EC2InstanceDataCollector  fetchData Exception : ee errorCode = 999999999 "+ ee.getMessage());
				ee.printStackTrace();
				availability = 0;
				errorCode=999999999;
				toReturn.append("error_code=999999999\n");
			} catch(Throwable e )
			{
				// Also catches Errors, so those are reported as code 999999999 instead of leaving
				// the method.
				logDebug(monitorId+ "EC2InstanceDataCollector  fetchData Throwable : ee errorCode = 999999999 "+ e.getMessage());
				e.printStackTrace();
				availability = 0;
				errorCode=999999999;
				toReturn.append("error_code=999999999\n");
			}
		} 
		else {
			logDebug(monitorId+ "EC2InstanceDataCollector  fetchData else availability=0 ");
			availability = 0;
			
			// On failed authentication the code is written both as custom_dc_error_message and as
			// error_code.
			toReturn.append("custom_dc_error_message="+ errorCode + "\n");
			toReturn.append("error_code="+errorCode+"\n");
			toReturn.append("error_message="+"\""+errorMessage+"\"\n");

		}
		
		// Unavailable results carry the stored code and the quoted message; available ones report
		// code 0.
		if(availability==0){
			
			toReturn.append("error_code="+errorCode+"\n");
			toReturn.append("error_message="+"\""+errorMessage+"\"\n");
		}
		else{
			toReturn.append("error_code="+0+"\n");
		}
		
		toReturn.append("availability=" + String.valueOf(availability) + "\n");

		toReturn.append("script_availability=" + availability + "\n");

		// script_responsetime is fixed at -1; responseTime is the elapsed milliseconds, so a start
		// at 1000 and an end at 1350 gives 350.
		toReturn.append("script_responsetime" + "=" + -1 + "\n");
		startTime = System.currentTimeMillis() - startTime;
		toReturn.append("responseTime" + "=" + startTime + "\n");
		
		
		
		// Identifier keys from the input are echoed so they survive into the converted output.
		if(props.containsKey("mid"))
		{
			toReturn.append("mid=" + props.getProperty("mid") + "\n");
		}
		
		if(props.containsKey("locid"))
		{
			toReturn.append("locid=" + props.getProperty("locid")+ "\n");
		}
		
		if(props.containsKey("ct"))
		{
			toReturn.append("ct=" + props.getProperty("ct")+ "\n");
		}
		
		if(props.containsKey("mt"))
		{
			toReturn.append("mt=" + props.getProperty("mt")+ "\n");
		}
		
		if(props.containsKey("isDiscovery"))
		{
			toReturn.append("isDiscovery=" + props.getProperty("isDiscovery")+ "\n");
		}
		
		if(props.containsKey("discovery"))
		{
			// This line has no trailing newline, which works here only because it is the last line
			// of the text.
			toReturn.append("discovery=" + props.getProperty("discovery"));
		}
		
		// Order of the result: volume table, instance metric lines, then the instance fields and
		// status lines.
		String stringRet = volumeDetails.toString() + performanceValues.toString() + toReturn.toString();

		logDebug(monitorId+ "EC2InstanceDataCollector EC2Instance String : " +stringRet );
		
		return stringRet;
		


	}

	/**
	 * Builds a table between start and end markers, with tab-and-pipe separated columns: seven
	 * detail columns from EC2 and eight metric columns from CloudWatch per row.
	 */
	private String getTotalVolumesData(
			List<InstanceBlockDeviceMapping> blockDeviceMappingList,
			AmazonCloudWatch cloudService, AmazonEC2 service, String region) 
	{
		StringBuffer volumeDetails = new StringBuffer();
		volumeDetails.append("<--table Volume Details starts-->\n");
		volumeDetails
		.append("VolumeId\t|Size\t|SnapShotId\t|CreatedTime\t|Status\t|AttachedTime\t|DeleteOnTermination\t|VolumeIdleTime\t|VolumeQueueLength\t|VolumeWriteLatency\t|VolumeReadLatency\t|VolumeReadBandwidth\t|VolumeWriteBandwidth\t|VolumeReadThroughput\t|VolumeWriteThroughput\n");

		// for all the volume attached to the instance, fetching the details
		// and performace matrix
		try 
		{
			for (InstanceBlockDeviceMapping blockDevice : blockDeviceMappingList)
			{
				// A mapping without an EBS part makes ebs null; the next dereference throws and
				// ends the table early through the catches below.
				EbsInstanceBlockDevice ebs = blockDevice.getEbs();
				String volumeId;
				String size;
				String attachedTime;
				String createdTime;
				String snapShotId;
				String deleteOnTermination;
				String status;

				volumeId = ebs.getVolumeId();
				status = ebs.getStatus();
				attachedTime = ebs.getAttachTime().toString();
				deleteOnTermination = ebs.getDeleteOnTermination().toString();
				List<Volume> volumeList = EC2Requests.getVolumeDetailsOfVolume(
						service, region, volumeId);

				for (Volume volume : volumeList) 
				{
					logDebug(monitorId+ " EC2InstanceDataCollector :  volumeDetails"+ " ====================> "+volumeDetails+
							"");
					// The seven detail columns are written only for a returned volume whose ID
					// matches, while metric columns are appended for every returned volume.
					if (volume.getVolumeId().toString().equalsIgnoreCase(volumeId)) 
					{
						logDebug(monitorId+ " EC2InstanceDataCollector : <====== inside if cond"+" ====================> " 
								+"");
						volumeId = volume.getVolumeId().toString();
						size = volume.getSize().toString();
						createdTime = volume.getCreateTime().toString();
						snapShotId = volume.getSnapshotId().toString();
						volumeDetails.append(volumeId + "\t|" + size + "\t|"
								+ snapShotId + "\t|" + createdTime + "\t|"
								+ status + "\t|" + attachedTime + "\t|"
								+ deleteOnTermination + "\t|");
					}
					// Get the performance values
					String performanceValues = getPerformanceValuesOfVolume(
							cloudService, region, volumeId);
					volumeDetails.append(performanceValues);

				}
			}
		} 
		catch (AmazonServiceException e) 
		{
			e.printStackTrace();
		}
		catch (AmazonClientException e) 
		{
			e.printStackTrace();
		} 
		catch(Throwable e )
		{
			e.printStackTrace();
		}
		// Reached after success or any caught failure, so a failed lookup still yields a closed
		// table holding the rows written so far.
		volumeDetails.append("<--table Volume Details ends-->\n");
		logDebug(monitorId+ " EC2InstanceDataCollector  Volume Details before returning : "+volumeDetails.toString());

		return volumeDetails.toString();
	}

	/**
	 * Reads all instance metrics and takes the newest CPUUtilization timestamp, then reads the
	 * other four metrics at that same time; a missing value prints as "null" because of string
	 * concatenation.
	 */
	private String getPerformanceValuesOfInstance(AWSCredentials credentials,
			String state, String region, String instanceId) {
		StringBuffer performanceValues = new StringBuffer();
		try {
			AmazonCloudWatch cloudService = ServicesRequests
					.getEc2MonitorService(credentials);
			HashMap<String, HashMap<Date, Double>> performanceMetrics = CloudWatchRequests
					.getAllInstanceMetrics(cloudService, region, instanceId);

			// A missing CPUUtilization key throws here and the method returns an empty string.
			Set<Date> dateStamp = performanceMetrics.get("CPUUtilization")
					.keySet();
			List<Date> timeStamp = new ArrayList<Date>();
			timeStamp.addAll(dateStamp);
			Collections.sort(timeStamp);

			Double cpuUtilization = null;
			Double networkIn = null;
			Double networkOut = null;
			Double diskReadOps = null;
			Double diskWriteOps = null;

			// With no data points nothing is appended, so no metric lines reach the output.
			if (timeStamp.size() > 0) {
				Date date = timeStamp.get(timeStamp.size() - 1);
				cpuUtilization = performanceMetrics.get(
						"CPUUtilization").get(date);
				networkIn = performanceMetrics.get("NetworkIn").get(
						date);
				networkOut = performanceMetrics.get("NetworkOut").get(
						date);
				diskReadOps = performanceMetrics.get("DiskReadOps")
						.get(date);
				diskWriteOps = performanceMetrics.get("DiskWriteOps")
						.get(date);
				// All lookups finish before any append, so a missing metric key throws first and
				// leaves the result empty rather than partial.
				performanceValues.append("CPUUtilization=" + cpuUtilization
						+ "\n");
				performanceValues.append("NetworkIn=" + networkIn + "\n");
				performanceValues.append("NetworkOut=" + networkOut + "\n");
				performanceValues.append("DiskReadOps=" + diskReadOps + "\n");
				performanceValues.append("DiskWriteOps=" + diskWriteOps + "\n");
			}
		} catch (AmazonServiceException e) {
			logStackTrace(e);
			e.printStackTrace();
		} catch (AmazonClientException e) {
			logStackTrace(e);
			e.printStackTrace();
		}
		catch(Exception e){
			logStackTrace(e);
			e.printStackTrace();
		}
		catch(Throwable e ){
			logStackTrace(e);
			e.printStackTrace();
		}
		logDebug(monitorId + "EC2InstanceDataCollector Performance Values of instance "+performanceValues.toString());

		return performanceValues.toString();

	}

	/**
	 * Dumps the nested metric map through logDebug, one line per key and per timestamp.
	 */
	private void printValues(
			HashMap<String, HashMap<Date, Double>> perfMetrics) {

		// Like every logDebug call, these lines appear only when printlogs is on.
		logDebug("EC2InstanceDataCollector printValues 1 : "+perfMetrics);

		Set<String> keySet = perfMetrics.keySet();

		for (String str : keySet) {
			logDebug("EC2InstanceDataCollector printValues 2 String key : "+str);
			HashMap<Date, Double> dateDoubleMap = perfMetrics.get(str);
			logDebug("EC2InstanceDataCollector printValues 3 dateDoubleMap : "+dateDoubleMap.toString());
			Set<Date> dateSet = dateDoubleMap.keySet();
			for (Date dt : dateSet) {
				logDebug("EC2InstanceDataCollector printValues 4 Date : "+dt.toString());
				logDebug("EC2InstanceDataCollector printValues 5 dateDoubleMap.get(date) : "+dateDoubleMap.get(dt));
			}
		}

	}

	/**
	 * Produces the eight metric columns of one volume row, ending the row with a newline.
	 */
	private String getPerformanceValuesOfVolume(AmazonCloudWatch cloudService,
			String region, String volumeId) {
		StringBuffer performanceValues = new StringBuffer();
		try {

			HashMap<String, HashMap<Date, Double>> performanceMetrics = CloudWatchRequests
					.getAllVolumeMetrics(cloudService, region, volumeId);

			printValues(performanceMetrics);

			// VolumeIdleTime's timestamps drive the loop, and each other metric is read at those
			// same times.
			Set<Date> dateStamp = performanceMetrics.get("VolumeIdleTime")
					.keySet();
			List<Date> timeStamp = new ArrayList<Date>();
			timeStamp.addAll(dateStamp);

			Collections.sort(timeStamp);

			Double volumeIdleTime = null;
			Double volumeQueueLength = null;
			Double volumeWriteLatency = null;
			Double volumeReadLatency = null;
			Double volumeReadBandwidth = null;
			Double volumeWriteBandwidth = null;
			Double volumeWriteThroughput = null;
			Double volumeReadThroughput = null;

			// Each pass overwrites every variable, so after the loop they hold the newest
			// timestamp's values; with no timestamps they stay null and print as "-".
			for (Date date : timeStamp) {

				// Worked numbers: an idle value of 150 gives 150 * 100 / 300 = 50.0; a missing
				// value becomes -1.0, then -0.33 after truncation, which validateToString prints
				// as "-1.0".
				volumeIdleTime = (truncate(((validateValue(performanceMetrics.get("VolumeIdleTime").get(date)) * 100) / 300)));
				volumeQueueLength = (truncate(validateValue(performanceMetrics.get("VolumeQueueLength").get(date))));
				// A latency of 0.5 becomes 500.0 after the multiplication by 1000.
				volumeWriteLatency = (truncate(validateValue(performanceMetrics.get("VolumeTotalWriteTime").get(date)) * 1000));
				volumeReadLatency = (truncate(validateValue(performanceMetrics.get("VolumeTotalReadTime").get(date)) * 1000));
				// A read byte value of 3000 becomes 10.0 after division by 300.
				volumeReadBandwidth = (truncate(validateValue(performanceMetrics.get("VolumeReadBytes").get(date)) / 300));
				volumeWriteBandwidth = (truncate(validateValue(performanceMetrics.get("VolumeWriteBytes").get(date)) / 300));
				volumeReadThroughput = (truncate(validateValue(performanceMetrics.get("VolumeReadOps").get(date)) / 300));
				volumeWriteThroughput = (truncate(validateValue(performanceMetrics.get("VolumeWriteOps").get(date)) / 300));
			}
			performanceValues
			.append(validateToString(volumeIdleTime) + "\t|");
			performanceValues.append(validateToString(volumeQueueLength)
					+ "\t|");
			performanceValues.append(validateToString(volumeWriteLatency)
					+ "\t|");
			performanceValues.append(validateToString(volumeReadLatency) + "\t|");
			performanceValues.append(validateToString(volumeReadBandwidth)
					+ "\t|");
			performanceValues.append(validateToString(volumeWriteBandwidth)
					+ "\t|");
			performanceValues.append(validateToString(volumeReadThroughput)
					+ "\t|");
			performanceValues
			.append(validateToString(volumeWriteThroughput) + "\n");

		} catch (AmazonServiceException e) {
			logStackTrace(e);
			e.printStackTrace();
		} catch (AmazonClientException e) {
			logStackTrace(e);
			e.printStackTrace();
		}
		catch(Exception e ){
			logStackTrace(e);
			e.printStackTrace();
		}
		catch(Throwable e ){
			logStackTrace(e);
			e.printStackTrace();
		}
		// Covers an exception that left the buffer empty, keeping the row at eight dash columns so
		// the table stays aligned with its header.
		if (performanceValues.length() == 0) {
			performanceValues.append("-\t|-\t|-\t|-\t|-\t|-\t|-\t|-\n");
		}
		logDebug(monitorId + "EC2InstanceDataCollector :: getPerformanceValuesOfVolume" +performanceValues );
		
		return performanceValues.toString();
	}

	/**
	 * Null becomes the sentinel -1.0 so the arithmetic on metrics cannot unbox a null.
	 */
	private static Double validateValue(Double value) {
		if (value == null) {
			value = -1.0;
		}
		return value;
	}
	/**
	 * Null or empty text gives "-", any negative Double gives "-1.0" and other values give their
	 * toString; for example -0.33 prints "-1.0" and 12.5 prints "12.5".
	 */
	private static String validateToString(Object value){
		if(value==null){
			
			return "-";
			}
		else if(value.toString().equalsIgnoreCase("")){
			return "-";
		}
		else{
			if(value.getClass().getName().equalsIgnoreCase("java.lang.Double"))
			{
				if((Double)value<0){
					return "-1.0";
				}
			}
		  
			return value.toString();
		}
	  
	}

	/**
	 * String counterpart used for instance fields: null or empty becomes "-".
	 */
	private String validateValue(String value) {
		if (value == null || value.equalsIgnoreCase("")) {
			value = "-";
		}

		return value;
	}

	/**
	 * Keeps two decimals, rounding toward zero: 3.14159 gives floor(314.159) / 100 = 3.14, and
	 * -0.3333 gives ceil(-33.33) / 100 = -0.33.
	 */
	private double truncate(double value) {
		if (value > 0)
			return Math.floor(value * 100) / 100;
		return Math.ceil(value * 100) / 100;
	}

}
