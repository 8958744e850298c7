/*
 * Fetches CloudWatch statistics for EC2 instances, EBS volumes and RDS instances and returns them
 * as per-metric time series. Each public getAll method points the given client at the regional
 * monitoring endpoint, then calls a private helper once per metric name from the inherited stat
 * list. The helper builds a GetMetricStatisticsRequest over the time window from AWSUtil, filtered
 * by one identity dimension, and folds the returned datapoints into a timestamp-to-value map. The
 * outer map is keyed by metric name. The helpers never set an endpoint, so they query whichever
 * one the client already has.
 */
package com.calvodex.eum.aws.comm;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.model.Datapoint;
import com.amazonaws.services.cloudwatch.model.Dimension;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsRequest;
import com.amazonaws.services.cloudwatch.model.GetMetricStatisticsResult;
import com.calvodex.eum.aws.util.AWSUtil;
import com.calvodex.eum.aws.util.CloudWatchRequestsConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CloudWatchRequests extends CloudWatchRequestsConstants {
	
	/**
	 * Falls back to defaultRegion when the argument is null, empty or the literal text "null" in
	 * any case; "us-west-2" gives "monitoring.us-west-2.amazonaws.com". It returns a bare host
	 * with no scheme, unlike the endpoints the getAll methods set.
	 */
	public String getCluodWatchURL(String regionSelected){
		String region =null;
		if(regionSelected == null)	
			region = defaultRegion;
		else if(regionSelected.length() == 0 || regionSelected.equalsIgnoreCase("null"))
			region = defaultRegion;
		else 
			region = regionSelected;
		return "monitoring."+region+".amazonaws.com";
	}
	/**
	 * Builds the same host pattern from defaultRegion alone.
	 */
	public String getEC2Url(){
		return "monitoring."+defaultRegion+".amazonaws.com";
	}
	
	/**
	 * Asks for only the Average statistic, so each map value is one datapoint's average. A
	 * datapoint whose timestamp is already in the map replaces the earlier value, and an empty
	 * datapoint list gives an empty map.
	 */
	private static HashMap<Date, Double> getInstanceMetric(AmazonCloudWatch cloudService, String statName, String instanceId) 
			throws AmazonClientException, AmazonServiceException {

		GetMetricStatisticsRequest request = null;
		GetMetricStatisticsResult getMetricStatisticsResult = null;
		List<Datapoint> datapointsList = null;
		HashMap<Date, Double> map = new HashMap<Date, Double>();
			request = new GetMetricStatisticsRequest();
			ArrayList<String> stats = new ArrayList<String>();
			stats.add("Average");
			AWSUtil awsUtil = new AWSUtil();
			request.setStartTime(awsUtil.getStartTime());
			request.setEndTime(awsUtil.getEndTime());
			// The period is in seconds, so 360 gives one datapoint per six minutes of the window.
			request.setPeriod(360);
			request.setMetricName(statName);
			request.setNamespace(ec2InstancesNameSpace);
			request.setStatistics(stats);
			request.withDimensions(new Dimension().withName("InstanceId").withValue(instanceId));
			getMetricStatisticsResult = cloudService.getMetricStatistics(request);
			datapointsList = getMetricStatisticsResult.getDatapoints();
			for (Datapoint datapoints : datapointsList) {
				map.put(datapoints.getTimestamp(), datapoints.getAverage());
			}
			return map;
		
	}
	
	

	/**
	 * Changes the caller's client endpoint, so later calls on the same client also go to this
	 * region. It runs one CloudWatch request per entry of instanceStatList, in order. Any
	 * exception from a request propagates and the partially filled map is discarded.
	 */
	public static HashMap<String	, HashMap<Date, Double>>	getAllInstanceMetrics  (AmazonCloudWatch	cloudService, String region, String instanceId) 
			throws Exception, AmazonClientException, AmazonServiceException, Throwable{
		cloudService.setEndpoint("https://monitoring."+region+".amazonaws.com");
		HashMap<String, HashMap<Date, Double>> map = new	 HashMap<String	, HashMap<Date, Double>>();
		
		for( int i=0; i<instanceStatList.length; i++){
			HashMap<Date, Double> stats		 = 	getInstanceMetric(cloudService, instanceStatList[i], instanceId);
			map.put(instanceStatList[i], stats);
		}
		return map;
	}
	
	/**
	 * Requests both Average and Sum in one call, so the loop below can pick whichever fits the
	 * metric without a second request.
	 */
	private static HashMap<Date, Double> getVolumeMetrics(
			AmazonCloudWatch cloudService, String statName, String volumeId)
			throws AmazonClientException, AmazonServiceException {
		HashMap<Date, Double> map = new HashMap<Date, Double>();
		GetMetricStatisticsRequest request = new GetMetricStatisticsRequest();
		ArrayList<String> stats = new ArrayList<String>();
		stats.add("Average");
		stats.add("Sum");
		AWSUtil awsUtil = new AWSUtil();
		request.setStartTime(awsUtil.getStartTime());
		request.setEndTime(awsUtil.getEndTime());
		request.setPeriod(60);
		request.setMetricName(statName);
		request.setNamespace(ec2VolumesNameSpace);
		request.setStatistics(stats);
		List<Dimension> dimensions = new ArrayList<Dimension>();
		Dimension dimension = new Dimension();
		dimensions.add(dimension.withName("VolumeId").withValue(volumeId));
		request.setDimensions(dimensions);
		GetMetricStatisticsResult getMetricStatisticsResult = cloudService
				.getMetricStatistics(request);
		List<Datapoint> datapointsList = getMetricStatisticsResult.getDatapoints();
		// Byte and operation counters are reported as sums, the rest as averages
		for (Datapoint datapoints : datapointsList) {
			// Names are compared ignoring case, so "volumereadbytes" also takes the Sum path. Any
			// name outside these four stores the average.
			if (statName.equalsIgnoreCase("VolumeReadBytes")	||	
					statName.equalsIgnoreCase("VolumeWriteBytes")	||	
						statName.equalsIgnoreCase("VolumeReadOps")	||	
							statName.equalsIgnoreCase("VolumeWriteOps")		) 
				map.put(datapoints.getTimestamp(), datapoints.getSum());
			else
				map.put(datapoints.getTimestamp(), datapoints.getAverage());}
		return map;
	}
	

	

	
	/**
	 * Follows the same pattern as the instance variant, using volumeStatList and 60-second
	 * buckets. The endpoint change stays on the caller's client after the method returns.
	 */
	public static HashMap<String, HashMap<Date, Double>> getAllVolumeMetrics(	AmazonCloudWatch	cloudService, String	region	,	String	volumeId)
			throws AmazonClientException, AmazonServiceException, Exception, Throwable {
		cloudService.setEndpoint("https://monitoring." + region + ".amazonaws.com");
		HashMap<String, HashMap<Date, Double>> map = new HashMap<String, HashMap<Date, Double>>();

		for (int i = 0; i < volumeStatList.length; i++) {
			HashMap<Date, Double> stats = getVolumeMetrics(cloudService,
					volumeStatList[i], volumeId);
			map.put(volumeStatList[i], stats);
		}
		return map;
	}
	
	
	/**
	 * Returns the raw datapoints with only Average requested, not keyed by timestamp and in the
	 * order the service returned them.
	 */
	public static List<Datapoint>	getVolumeMetricsAsList(AmazonCloudWatch	cloudService	,	String	region	,	String	statName	,	String	volumeId)
			throws AmazonClientException, AmazonServiceException, Throwable {
		List<Datapoint> datapointsList = null;
		GetMetricStatisticsRequest request = null;
		GetMetricStatisticsResult getMetricStatisticsResult = null;
		request = new GetMetricStatisticsRequest();
		ArrayList<String> stats = new ArrayList<String>();
		stats.add("Average");
		AWSUtil awsUtil = new AWSUtil();
		request.setStartTime(awsUtil.getStartTime());
		request.setEndTime(awsUtil.getEndTime());
		request.setPeriod(60);
		request.setMetricName(statName);
		request.setNamespace(ec2VolumesNameSpace);
		request.setStatistics(stats);
		List<Dimension> dimensions = new ArrayList<Dimension>();
		Dimension dimension = new Dimension();
		dimensions.add(dimension.withName("VolumeId").withValue(volumeId));
		request.setDimensions(dimensions);
		getMetricStatisticsResult = cloudService
				.getMetricStatistics(request);
		datapointsList = getMetricStatisticsResult
				.getDatapoints();
		return datapointsList;
	}
	
	
	
	
	 
	/**
	 * Filters by DBInstanceIdentifier in ec2RdsNameSpace with 60-second Average buckets, keyed by
	 * timestamp like the other helpers.
	 */
	private static HashMap<Date, Double> getRdsInstanceMetrics(AmazonCloudWatch cloudService, String statName, String rdsInstanceId) throws AmazonClientException, AmazonServiceException {
		HashMap<Date, Double> map = new HashMap<Date, Double>();
		GetMetricStatisticsRequest request =  new GetMetricStatisticsRequest ();
		ArrayList<String> stats  = new ArrayList<String>();
		stats.add("Average");
		AWSUtil awsUtil = new AWSUtil();
		request.setStartTime( awsUtil.getStartTime() );
		request.setEndTime (awsUtil.getEndTime()	);
		request.setPeriod( 60);
		request.setMetricName(statName);
		request.setNamespace( ec2RdsNameSpace );
		request.setStatistics(stats);
		
		List<Dimension> dimensions  = new ArrayList<Dimension>();
		Dimension dimension  = new Dimension();
	    dimensions.add(dimension.withName("DBInstanceIdentifier").withValue(rdsInstanceId));
	    request.setDimensions(dimensions); 
	    
	    GetMetricStatisticsResult getMetricStatisticsResult = cloudService.getMetricStatistics(request); 
	    List<Datapoint> datapointsList = getMetricStatisticsResult.getDatapoints();
	    for( Datapoint datapoints : datapointsList){
	    	map.put(datapoints.getTimestamp(), datapoints.getAverage());
	    }
	  return map;
	}
	
	/**
	 * Iterates rdsStatList; as with the other collectors, one failed metric request aborts the
	 * whole collection.
	 */
	public static HashMap<String	, HashMap<Date, Double>>	getAllRdsInstanceMetrics  (AmazonCloudWatch	cloudService, String	region	,	String	rdsInstanceId) 
			throws AmazonClientException, AmazonServiceException, Exception, Throwable{
		cloudService.setEndpoint("https://monitoring."+region+".amazonaws.com");
		HashMap<String, HashMap<Date, Double>>	map	= new	HashMap<String, HashMap<Date, Double>>();
		for(int i=0; i<rdsStatList.length; i++){
			HashMap<Date, Double> stats		 = 	getRdsInstanceMetrics(cloudService, rdsStatList[i], rdsInstanceId);
			map.put(rdsStatList[i], stats);
		}
		return map;
	}

}
