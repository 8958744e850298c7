package com.calvodex.eum.aws.util;

/**
 * Same four default regions as EC2RequestsConstants, but the two arrays are separate objects.
 */
public class RDSRequestsConstants {
	/**
	 * Regions whose RDS instances are listed. Not final: the account collector replaces it when
	 * the region list is refreshed.
	 */
	public static String[] regions = {"us-east-1","us-west-1","eu-west-1","ap-southeast-1"};
}
