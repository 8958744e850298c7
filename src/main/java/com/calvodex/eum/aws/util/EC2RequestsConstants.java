package com.calvodex.eum.aws.util;

import java.util.HashMap;
import java.util.Map;

public class EC2RequestsConstants {
	/**
	 * Regions that are queried; defaultRegion is the first of them. Not final: the account
	 * collector replaces it when the region list is refreshed.
	 */
	public static String[] regions = {"us-east-1","us-west-1","eu-west-1","ap-southeast-1"};
	public static String defaultRegion = "us-east-1";

	/**
	 * Region name to EC2 endpoint, and region name to CloudWatch endpoint. They start with the
	 * regions above; getAllRegions adds every region EC2 lists.
	 */
	public static Map<String, String> regionsMap = new HashMap<String, String>();
	public static Map<String, String> cloudUrlMap = new HashMap<String, String>();

	static {
		// Runs once at class load. An array assigned to regions later gets no entries here.
		for (String region : regions) {
			regionsMap.put(region, "https://ec2."+region+".amazonaws.com");
			cloudUrlMap.put(region, "https://monitoring."+region+".amazonaws.com");
		}
	}
}
