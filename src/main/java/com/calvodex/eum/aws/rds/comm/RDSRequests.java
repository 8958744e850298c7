/*
 * Looks up RDS DB instances through an AmazonRDS client. Before each describe call it points the
 * client's endpoint at a region-specific URL. The static methods list every instance in one region
 * or across the inherited regions array, and they let failures propagate. The instance method
 * fetches one instance by identifier. On a service error it returns null and records the HTTP
 * status, the AWS error code string and a numeric code mapped from that string, all read back
 * through the getters.
 */
package com.calvodex.eum.aws.rds.comm;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.model.DBInstance;
import com.amazonaws.services.rds.model.DescribeDBInstancesRequest;
import com.amazonaws.services.rds.model.DescribeDBInstancesResult;
import com.calvodex.eum.aws.util.RDSRequestsConstants;

import java.util.ArrayList;
import java.util.List;

public class RDSRequests extends RDSRequestsConstants {
	/**
	 * These three are written only when getDBInstance catches an AmazonServiceException, and
	 * nothing resets them. After a failed lookup they keep that failure's values through later
	 * successful calls on the same object.
	 */
	private int statusCode = -1;
	private int errorCode = -1;
	private String errorMessage = "";

	public static List<DBInstance> getRdsInstances(AmazonRDS service,
			String region) throws AmazonClientException,
			AmazonServiceException {

		List<DBInstance> dbInstancesList = null;
		try {

			// The endpoint change stays on the client passed in, so any caller reusing that client
			// afterwards talks to this region.
			service.setEndpoint("https://rds." + region + ".amazonaws.com");
			DescribeDBInstancesResult describeDBInstancesResult = service
					.describeDBInstances();

			dbInstancesList = describeDBInstancesResult.getDBInstances();

		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}

		// A failure is printed and thrown, so one bad region aborts the sweep rather than
		// yielding a partial list.
		if (dbInstancesList == null) {
			return new ArrayList<DBInstance>();
		}

		return dbInstancesList;
	}

	/**
	 * Calls the single-region overload once per entry of the inherited regions array, in order, so
	 * the client's endpoint is left on the last region.
	 */
	public static List<DBInstance> getRdsInstances(AmazonRDS service) {
		List<DBInstance> dbInstancesList = new ArrayList<DBInstance>();
		for (int regionNo = 0; regionNo < regions.length; regionNo++) {
			dbInstancesList.addAll(getRdsInstances(service, regions[regionNo]));
		}
		return dbInstancesList;
	}
	public DBInstance getDBInstance(AmazonRDS service,String region,String instanceId) {
		// The endpoint is set outside the try, and only AmazonServiceException is caught, so
		// client-side failures reach the caller.
		service.setEndpoint("https://rds." + region + ".amazonaws.com");
		try {
			DescribeDBInstancesRequest describeDBInstancesRequest = new DescribeDBInstancesRequest();
			describeDBInstancesRequest.setDBInstanceIdentifier(instanceId);
			DescribeDBInstancesResult describeDBInstancesResult = service
					.describeDBInstances(describeDBInstancesRequest);

			List<DBInstance> dbInstancesList = describeDBInstancesResult
					.getDBInstances();

			if (dbInstancesList == null) {
				return null;
			}
			// A null or empty result returns null without touching the error fields, so
			// getErrorCode() keeps its earlier value (-1 if no service error has happened).
			if (dbInstancesList.size() == 0) {
				return null;
			}

			return dbInstancesList.get(0);
		} catch (AmazonServiceException ase) {
			ase.printStackTrace();
			statusCode = ase.getStatusCode();
			errorMessage = ase.getErrorCode();
			errorCode=getErrorCode(errorMessage);
			
			
		}
		return null;
		
	}
	public int getErrorCode() {
		return errorCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
	private int getErrorCode(String errMsg){
		// Any string not listed keeps this generic value. For example, "Throttling" maps to 11212
		// and "DBInstanceNotFound" to 999999998.
		int errorCode=999999999;//Generic Error Code
		if(errMsg.equals("DBInstanceNotFound")){
			errorCode=999999998;
		}
		else if(errMsg.equals("IncompleteSignature")){
				errorCode=11205;
			}
			else if(errMsg.equals("InvalidAction")){
				errorCode=11206;
			}
			else if(errMsg.equals("Blocked")){
				errorCode=11207;
			}
			else if(errMsg.equals("InvalidParameter")){
				errorCode=11208;
			}
			else if(errMsg.equals("PendingVerification")){
				errorCode=11209;
			}
			else if(errMsg.equals("MissingAction")){
				errorCode=11210;
			}
			else if(errMsg.equals("ValidationError")){
				errorCode=11211;
			}
			else if(errMsg.equals("Throttling")){
				errorCode=11212;
			}
			else if(errMsg.equals("AuthFailure")){
				errorCode=11213;
			}
			else if(errMsg.equals("InvalidClientTokenId")){
				errorCode=11214;
			}
			else if(errMsg.equals("UnauthorizedOperation")){
				errorCode=11215;
			}
			else if(errMsg.equals("ServiceUnavailable")){
				errorCode=11216;
			}
			else if(errMsg.equals("InternalError")){
				errorCode=11217;
			}
			else if(errMsg.equals("Unavailable")){
				errorCode=11218;
			}
			else if(errMsg.equals("HttpTimeoutException")){
				errorCode=11219;
			}
		
		return errorCode;
	}

}
