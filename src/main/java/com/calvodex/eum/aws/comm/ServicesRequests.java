/*
 * Creates AWS service clients for EC2, RDS, CloudWatch and S3 that share a proxy setup read from a
 * Properties object, and tracks when region data was last refreshed. Each factory rebuilds the
 * static ClientConfiguration from proxyProps just before building its client. Because of that,
 * setProxyConfigurationDetails must run first, or clients are built without a proxy. All state is
 * static and shared by every caller.
 */
package com.calvodex.eum.aws.comm;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.cloudwatch.AmazonCloudWatch;
import com.amazonaws.services.cloudwatch.AmazonCloudWatchClient;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2Client;
import com.amazonaws.services.rds.AmazonRDS;
import com.amazonaws.services.rds.AmazonRDSClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.util.Date;
import java.util.Properties;

public class ServicesRequests {
	
	private static ClientConfiguration clientConfiguration = null;
	private static Properties proxyProps = null;
	private static Date lastRegionUpdate = null;
	
	/**
	 * The first call only records the current time and returns false. A later call returns true
	 * and restarts the clock once more than 86,400,000 ms (24 × 60 × 60 × 1000, one day) have
	 * passed since the recorded time; otherwise it returns false.
	 */
	public static boolean isRegionUpdateRequired() {
		boolean updateRequired = false;
		if (lastRegionUpdate == null) {
			lastRegionUpdate = new Date();
			updateRequired = false;
		} else {
			Date currDate = new Date();
			
			if((currDate.getTime() - lastRegionUpdate.getTime()) > (24*60*60*1000)){ // Difference is more than 1 day.
				lastRegionUpdate = currDate;
				updateRequired = true;
			}
		}
		return updateRequired;
	}
	
	public static AmazonEC2 getEc2Service(AWSCredentials credentials) {
		setProxyConfig();
		return new AmazonEC2Client(credentials, clientConfiguration);
	}

	public static AmazonRDS getRDSService(AWSCredentials credentials) {
		setProxyConfig();
		return new AmazonRDSClient(credentials, clientConfiguration);
	}

	public static AmazonCloudWatch getEc2MonitorService(AWSCredentials credentials) {
		setProxyConfig();
		return new AmazonCloudWatchClient(credentials, clientConfiguration);
	}
	
	public static AmazonS3 getS3Service(AWSCredentials credentials){
		setProxyConfig();
		return new AmazonS3Client(credentials, clientConfiguration);
	}
	
	/**
	 * Keeps only the first Properties passed; later calls are ignored, even with different values.
	 */
	public static void setProxyConfigurationDetails(Properties p) {
		if (proxyProps == null) {
			proxyProps = p;
		}
	}
	
	/**
	 * Replaces the shared configuration with a fresh default on every call, and changes it only
	 * when isProxyRequired equals "true" ignoring case. A missing or non-numeric proxyPort throws
	 * inside the try after the host is set, leaving port, protocol and credentials unset. The
	 * exception is printed and the client is still built. Username and password are applied only
	 * when non-blank.
	 */
	private static void setProxyConfig(){
		clientConfiguration = new ClientConfiguration();
		if(proxyProps != null &&  proxyProps.containsKey("isProxyRequired") && proxyProps.getProperty("isProxyRequired")
				.equalsIgnoreCase("true")){
			try{ 
				clientConfiguration.setProxyHost(proxyProps.getProperty("proxyHost"));
				clientConfiguration.setProxyPort(Integer.parseInt(proxyProps.getProperty("proxyPort")));
				clientConfiguration.setProtocol(Protocol.HTTPS);
				if(proxyProps.containsKey("proxyUsername") && proxyProps.getProperty("proxyUsername").trim().length() > 0){
					clientConfiguration.setProxyUsername(proxyProps.getProperty("proxyUsername"));
				}
				if(proxyProps.containsKey("proxyPassword") && proxyProps.getProperty("proxyPassword").trim().length() > 0){
					clientConfiguration.setProxyPassword(proxyProps.getProperty("proxyPassword"));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
