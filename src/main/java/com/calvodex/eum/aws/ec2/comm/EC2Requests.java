/*
 * Wraps an AWS SDK EC2 client for a monitoring agent. It lists regions, instances and volumes,
 * turns detailed monitoring on and off, starts, stops and reboots instances, and fetches console
 * output. Each region-scoped call first points the passed-in client at that region's endpoint and
 * then sends its request, so the client stays on whatever region was used last, and callers
 * sharing one client must not interleave calls for different regions. getAllRegions fills the
 * inherited region-to-URL maps that getEC2Url reads, and the cross-region sweeps walk the
 * inherited regions array in its order. Only getInstanceDetailsOfInstance catches service errors,
 * recording them in instance fields that the public getters return.
 */
package com.calvodex.eum.aws.ec2.comm;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeRegionsRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.GetConsoleOutputRequest;
import com.amazonaws.services.ec2.model.GetConsoleOutputResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceMonitoring;
import com.amazonaws.services.ec2.model.InstanceStateChange;
import com.amazonaws.services.ec2.model.MonitorInstancesRequest;
import com.amazonaws.services.ec2.model.MonitorInstancesResult;
import com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StartInstancesResult;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesResult;
import com.amazonaws.services.ec2.model.UnmonitorInstancesRequest;
import com.amazonaws.services.ec2.model.UnmonitorInstancesResult;
import com.amazonaws.services.ec2.model.Volume;
import com.calvodex.eum.aws.util.EC2RequestsConstants;

import java.util.ArrayList;
import java.util.List;

public class EC2Requests extends EC2RequestsConstants
{

	//Error for Summary, instances, volumes
	private int statusCode = -1, errorCode = -1;
	private String errorMessage = "";

	public static String getEC2Url(AmazonEC2 service, String regionSelected)
			throws AmazonClientException {

		// A null name, an empty name and the literal text "null" in any case all fall back to
		// defaultRegion.
		if(regionSelected == null) {

			return regionsMap.get(defaultRegion);
		}
		else if((regionSelected.length() == 0) || regionSelected.equalsIgnoreCase("null")) {

			return regionsMap.get(defaultRegion);
		}
		// Any other name is looked up as given, with no trimming or case folding, so the result is
		// whatever regionsMap holds for that key; getAllRegions is what writes those entries.
		return regionsMap.get(regionSelected);
	}

	public static String getEC2Url(AmazonEC2 service)
			throws AmazonClientException {
		
		return regionsMap.get(defaultRegion);
	}

	/**
	 * Asks the client's current endpoint for every region, records two URLs per region in the
	 * inherited maps, and returns the SDK list unchanged.
	 */
	public static List<Region> getAllRegions(AmazonEC2 service) 
			throws AmazonClientException {

		DescribeRegionsRequest request = new DescribeRegionsRequest();
		List<Region> regionsList = service.describeRegions(request).getRegions();

		for (Region regionlist : regionsList) {

			regionsMap.put(regionlist.getRegionName(), "https://"+ regionlist.getEndpoint());
			cloudUrlMap.put(regionlist.getRegionName(),"https://monitoring."+regionlist.getRegionName()+".amazonaws.com");
		}
		return regionsList;
	}

	/**
	 * Concatenates the reservations of each entry of the regions array, in array order, into one
	 * new list.
	 */
	public static List<Reservation> getAllInstances(AmazonEC2 service)
			throws AmazonClientException, AmazonServiceException, Throwable
			{
		List<Reservation> finalList = new ArrayList<Reservation>();
		for(int regionNo=0; regionNo<regions.length; regionNo++) {
			List<Reservation> tempList = getInstancesInRegion(service, regions[regionNo]);

			// getInstancesInRegion throws on failure, so one bad region aborts the sweep
			// rather than yielding a partial list.
			if(tempList != null) {
				finalList.addAll(tempList);
			}
		}
		return finalList;
			}

	public static List<Reservation> getInstancesInRegion(AmazonEC2 service, String region)
			throws AmazonClientException, AmazonServiceException, Throwable
			{
		List<Reservation> reservationList = new ArrayList<Reservation>();
		try {
			// The URL is built from the region name rather than from regionsMap, so this works
			// before getAllRegions has filled the map.
			service.setEndpoint("https://ec2." + region + ".amazonaws.com");

			DescribeInstancesRequest request = new DescribeInstancesRequest();

			DescribeInstancesResult describeInstancesResult = service.describeInstances(request);

			// An unfiltered request describes every reservation in the region. The SDK list
			// replaces the empty placeholder above, so what comes back is the service's own list.
			reservationList = describeInstancesResult.getReservations();

		} catch (Exception ex) {
			// The trace is printed and the same exception is rethrown, so callers still see its
			// original type.
			ex.printStackTrace();
			throw ex;
		}
		return reservationList;
			}

	/**
	 * Returns the instance with this ID in this region. It returns null either when the response
	 * holds no instance or when the service rejected the request, and only the rejection fills the
	 * error fields behind the getters.
	 */
	public Instance getInstanceDetailsOfInstance(AmazonEC2 service, String region, String instanceId)
			throws AmazonClientException, AmazonServiceException, Throwable {

		Instance instance = null;
		// This call sits outside the try block, and only AmazonServiceException is caught, so
		// client-side failures propagate and leave the error fields untouched.
		service.setEndpoint("https://ec2." + region + ".amazonaws.com");
		try {
			DescribeInstancesRequest request = new DescribeInstancesRequest();
			request.withInstanceIds(new String[]{instanceId});

			DescribeInstancesResult describeInstancesResult = service.describeInstances(request);
			List<Reservation> reservationList = describeInstancesResult.getReservations();
			for (Reservation reservation : reservationList) {

				List<Instance> runningInstanceList = reservation.getInstances();
				for (Instance runningInstance : runningInstanceList) {

					// Each match overwrites the previous one, so if several instances come back,
					// the last instance of the last reservation wins.
					instance = runningInstance;
				}
			}
		} catch (AmazonServiceException ase) {
			ase.printStackTrace();
			// The HTTP status, the service's error code text and its numeric mapping are stored
			// together. For example, a Throttling error stores 11212 as the numeric code.
			statusCode=ase.getStatusCode();
			errorMessage= ase.getErrorCode();
			errorCode = getErrorCode(errorMessage);
			return null;
		}
		return instance;
	}


	/**
	 * Flattens the block device mappings of every instance in every returned reservation into one
	 * list, which is empty when the response has no reservations.
	 */
	public static List<InstanceBlockDeviceMapping> getVolumeDetailsForInstance(AmazonEC2 service, String region, String instanceSelected)
			throws AmazonClientException, AmazonServiceException, Throwable {

		service.setEndpoint("https://ec2." + region + ".amazonaws.com");
		List<InstanceBlockDeviceMapping> InsVolumesList = new ArrayList<InstanceBlockDeviceMapping>();

		DescribeInstancesRequest request = new DescribeInstancesRequest();
		request.withInstanceIds(new String[]{ instanceSelected });

		DescribeInstancesResult describeInstancesResult = service.describeInstances(request);
		List<Reservation> reservationList = describeInstancesResult.getReservations();

		for (Reservation reservation : reservationList) {

			List<Instance> instanceList = reservation.getInstances();

			for (Instance runningInstance : instanceList) {

				List<InstanceBlockDeviceMapping> blockDevicesList = runningInstance.getBlockDeviceMappings();
				InsVolumesList.addAll(blockDevicesList);
			}
		}
		return InsVolumesList;

	}
	public static List<Volume> getVolumeDetailsOfVolume(AmazonEC2 service, String region, String volumeSelected)
			throws AmazonClientException, AmazonServiceException, Throwable
			{
		service.setEndpoint("https://ec2." + region + ".amazonaws.com");
		DescribeVolumesRequest request = new DescribeVolumesRequest();

		// When the ID is null or empty, no ID filter is set, and the request then describes every
		// volume in the region.
		if(volumeSelected != null && !volumeSelected.equalsIgnoreCase(null) && !volumeSelected.equalsIgnoreCase("")) {

			request.withVolumeIds(new String[]{ volumeSelected });
		}

		DescribeVolumesResult describeVolumesResult = service.describeVolumes(request);
		List<Volume> volumeList = describeVolumesResult.getVolumes();

		return volumeList;
			}
	/**
	 * Describes every volume in the region with an unfiltered request and returns the SDK list as
	 * is.
	 */
	public static List<Volume> getVolumesInRegion(AmazonEC2 service, String region)
			throws AmazonClientException, AmazonServiceException, Throwable
			{

		service.setEndpoint("https://ec2." + region + ".amazonaws.com");
		DescribeVolumesRequest request = new DescribeVolumesRequest();

		DescribeVolumesResult describeVolumesResult = service.describeVolumes(request);
		List<Volume> volumeList = describeVolumesResult.getVolumes();

		return volumeList;
			}
	public static List<Volume> getAllVolumes(AmazonEC2 service)
			throws AmazonClientException, AmazonServiceException, Throwable
			{
		List<Volume> volumesList = new ArrayList<Volume>();
		for(int regionNo=0; regionNo<regions.length; regionNo++) {

			// An exception from any region ends the sweep, and no partial list is returned.
			volumesList.addAll(getVolumesInRegion(service, regions[regionNo]));
		}
		return volumesList;
			}

	//Enables a monitoring on a single instance
	public static List<InstanceMonitoring> enableMonitoring(AmazonEC2 service, String region, String instanceId)
			throws AmazonClientException, AmazonServiceException, Throwable, IllegalArgumentException, Exception {
		
			service.setEndpoint("https://ec2."+region + ".amazonaws.com");
			MonitorInstancesRequest request = new MonitorInstancesRequest();

			request.withInstanceIds(new String[]{ instanceId });

			MonitorInstancesResult monitorInstancesResult = service.monitorInstances(request);
			// count caps the resends at three, so at most four requests go out, back to back with
			// no pause. For example, if the state reads pending every time, count goes 0, 1, 2, 3,
			// and the fourth check breaks. Only the first monitoring entry is checked, and an
			// empty list from the service would make get(0) throw.
			int count = 0;
			while (!monitorInstancesResult.getInstanceMonitorings().get(0).getMonitoring().getState().toString().equalsIgnoreCase("enabled")) {

				if (count < 3) {
					count = count + 1;
					monitorInstancesResult = service.monitorInstances(request);
				}

				else {
					break;
				}
			}
			// Reaching this line does not mean monitoring is enabled; the caller must read the
			// state in the returned list.
			return monitorInstancesResult.getInstanceMonitorings();
	}

	//Enables a monitoring on a multiple instance
	public static List<InstanceMonitoring> enableMonitoring(AmazonEC2 service, String region, List<String> instanceIds)
			throws AmazonClientException, AmazonServiceException, Throwable, IllegalArgumentException, Exception 
			{

			// Unlike the single-instance overload, this sends every ID in one request and never
			// resends.
			service.setEndpoint("ec2." + region + ".amazonaws.com");

			MonitorInstancesRequest request = new MonitorInstancesRequest();

			request.withInstanceIds(instanceIds);

			MonitorInstancesResult monitorInstancesResult = service.monitorInstances(request);
			List<InstanceMonitoring> instanceMonitoringList = monitorInstancesResult.getInstanceMonitorings();

			int count = 0;
			for (InstanceMonitoring instanceMonitoring : instanceMonitoringList) {

				if (instanceMonitoring.getMonitoring().getState().equalsIgnoreCase("enabled")) {

					count++;
				}
			}
			// The list is returned as the service reported it, so the caller decides which
			// instances need another attempt.
			return instanceMonitoringList;
			}

	//Disable a monitoring on a single instance

	public static List<InstanceMonitoring> disableMonitoring(AmazonEC2 service, String region, String instanceId)
			throws IllegalArgumentException, Exception, AmazonClientException, AmazonServiceException, Throwable {

			service.setEndpoint("ec2." + region + ".amazonaws.com");
			UnmonitorInstancesRequest request = new UnmonitorInstancesRequest();

			request.withInstanceIds(new String[]{ instanceId });

			UnmonitorInstancesResult unMonitorInstancesResult = service.unmonitorInstances(request);

			int count = 0;
			// Mirrors the single-instance enableMonitoring: up to four unmonitor requests until
			// the first entry reads disabled, with the same get(0) behaviour on an empty list.
			while (!unMonitorInstancesResult.getInstanceMonitorings().get(0).getMonitoring().getState().toString().equalsIgnoreCase("disabled")) {

				if (count < 3) {
					count = count + 1;
					unMonitorInstancesResult = service.unmonitorInstances(request);
				}
				else {
					break;
				}
			}
			// The state in the returned list may still differ from disabled if all four attempts
			// were used.
			return unMonitorInstancesResult.getInstanceMonitorings();
	}

	//Disable a monitoring on a multiple instance
	public static List<InstanceMonitoring> disableMonitoring(AmazonEC2 service, String region, List<String> instanceIds)
			throws AmazonClientException, AmazonServiceException, Throwable, IllegalArgumentException, Exception {

			// Sends every ID in one unmonitor request, with no resend.
			service.setEndpoint("ec2." + region + ".amazonaws.com");
			UnmonitorInstancesRequest request = new UnmonitorInstancesRequest();

			request.withInstanceIds(instanceIds);

			UnmonitorInstancesResult unMonitorInstancesResult = service.unmonitorInstances(request);
			List<InstanceMonitoring> instanceMonitoringList = unMonitorInstancesResult.getInstanceMonitorings();

			int count = 0;
			for (InstanceMonitoring instanceMonitoring : instanceMonitoringList) {

				if (instanceMonitoring.getMonitoring().getState().equalsIgnoreCase("disabled")) {

					count++;
				}
			}
			return instanceMonitoringList;
	}

	//Validate Region ID
	public static String validateRegion(String region)
			throws Exception, Throwable {

		// A null or blank name skips the search and goes straight to the exception.
		if (region != null && region.trim().length() != 0 && !region.equalsIgnoreCase("")) {

			// Matching ignores case but returns the spelling stored in the regions array. For
			// example, "US-EAST-1" comes back as "us-east-1" if the array holds it that way.
			for(int regionNo=0; regionNo<regions.length; regionNo++) {

				if(region.equalsIgnoreCase(regions[regionNo])) {

					return regions[regionNo];
				}
			}
		}
		// Names that match no array entry also end here, and the message carries the rejected
		// value.
		throw new Exception("region name is incorrect : " + region);
	}
	/**
	 * Starts all listed instances in one request and returns the per-instance transitions the
	 * service reported, each with its previous and current state.
	 */
	public static List<InstanceStateChange> startInstances(AmazonEC2 service, String region, List<String> instanceIds)
			throws IllegalArgumentException, Exception, AmazonClientException, AmazonServiceException, Throwable
			{
					service.setEndpoint("https://ec2." + region + ".amazonaws.com");

					StartInstancesRequest startInstancesRequest = new StartInstancesRequest();
					startInstancesRequest.setInstanceIds(instanceIds);

					StartInstancesResult startInstancesResult = service.startInstances(startInstancesRequest);
					List<InstanceStateChange> instanceStateChangeList = startInstancesResult.getStartingInstances();

					for (InstanceStateChange instanceStateChange : instanceStateChangeList) {

						instanceStateChange.getCurrentState().equals("starting");
					}
					return instanceStateChangeList;
			}
	/**
	 * Stops all listed instances in one request and returns the service's per-instance
	 * transitions, like startInstances.
	 */
	public static List<InstanceStateChange> stopInstances(AmazonEC2 service, String region, List<String> instanceIds)
			throws IllegalArgumentException, Exception, AmazonClientException, AmazonServiceException, Throwable
			{
					service.setEndpoint("https://ec2." + region + ".amazonaws.com");

					StopInstancesRequest stopInstancesRequest = new StopInstancesRequest();
					stopInstancesRequest.setInstanceIds(instanceIds);

					StopInstancesResult stopInstancesResult = service.stopInstances(stopInstancesRequest);
					List<InstanceStateChange> instanceStateChangeList = stopInstancesResult.getStoppingInstances();

					for (InstanceStateChange instanceStateChange : instanceStateChangeList) {

						instanceStateChange.getCurrentState().equals("stopping");
					}
					return instanceStateChangeList;
			}

	/**
	 * Sends one reboot request for all listed instances. The result carries no per-instance state,
	 * so success means only that no exception was thrown.
	 */
	public static void rebootInstances(AmazonEC2 service, String region, List<String> instanceIds)
			throws IllegalArgumentException, Exception, AmazonClientException, AmazonServiceException, Throwable {

			service.setEndpoint("https://ec2." + region + ".amazonaws.com");
			RebootInstancesRequest rebootInstancesRequest = new RebootInstancesRequest();

			rebootInstancesRequest.setInstanceIds(instanceIds);
			service.rebootInstances(rebootInstancesRequest);
	}

	/**
	 * Returns the SDK result for one instance's console output without unpacking or decoding it.
	 */
	public static GetConsoleOutputResult getConsoleOutput(AmazonEC2 service, String region, String instanceId)
			throws IllegalArgumentException, Exception, AmazonClientException, AmazonServiceException, Throwable
			{
			service.setEndpoint("https://ec2." + region + ".amazonaws.com");
		
			GetConsoleOutputRequest getConsoleOutputRequest = new GetConsoleOutputRequest();
			getConsoleOutputRequest.withInstanceId(instanceId);

			GetConsoleOutputResult getConsoleOutputResult = service.getConsoleOutput(getConsoleOutputRequest);
			return getConsoleOutputResult;
			}

	//Returning error code for agent server
	public int getErrorCode() {

		// -1 means no service error has been caught on this object yet.
		return this.errorCode;
	}

	//Returning status code for agent server
	public int getStatusCode() {

		return this.statusCode;
	}

	//Returning error messages for agent server
	public String getErrorMessage() {

		return this.errorMessage;
	}

	//Validating error messages for agent server
	private int getErrorCode(String errMsg) {

		// Any name not listed below maps to this default, including codes from other services.
		int errorCode=999999999;
		// Matches are exact and case-sensitive, so "throttling" gets the default. A null errMsg
		// throws a NullPointerException at this first comparison.
		if(errMsg.equals("DBInstanceNotFound")) {

			errorCode=999999998;
		}
		//IncompleteSignature
		else if(errMsg.equals("IncompleteSignature")) {

			errorCode =11205;
		}
		//InvalidAction
		else if(errMsg.equals("InvalidAction")) {

			errorCode =11206;
		}
		//Blocked
		else if(errMsg.equals("Blocked")) {

			errorCode =11207;
		}
		//InvalidParameter
		else if(errMsg.equals("InvalidParameter")) {

			errorCode =11208;
		}
		//PendingVerification
		else if(errMsg.equals("PendingVerification")) {

			errorCode =11209;
		}
		//MissingAction
		else if(errMsg.equals("MissingAction")) {

			errorCode =11210;
		}
		//ValidationError
		else if(errMsg.equals("ValidationError")) {

			errorCode =11211;
		}
		//Throttling
		else if(errMsg.equals("Throttling")) {

			errorCode =11212;
		}
		//AuthFailure
		else if(errMsg.equals("AuthFailure")) {

			errorCode =11213;
		}
		//InvalidClientTokenId
		else if(errMsg.equals("InvalidClientTokenId")) {
			errorCode =11214;
		}
		//UnauthorizedOperation
		else if(errMsg.equals("UnauthorizedOperation")) {

			errorCode =11215;
		}
		//ServiceUnavailable
		else if(errMsg.equals("ServiceUnavailable")) {

			errorCode =11216;
		}
		//InternalError
		else if(errMsg.equals("InternalError")) {

			errorCode =11217;
		}
		//Unavailable
		else if(errMsg.equals("Unavailable")) {

			errorCode =11218;
		}
		//HttpTimeoutException
		else if(errMsg.equals("HttpTimeoutException")) {

			errorCode =11219;
		}
		// Codes 11205 through 11219 are given out one per name, in branch order, so a new name
		// needs an unused value to stay distinct.
		return errorCode;
	}
}
