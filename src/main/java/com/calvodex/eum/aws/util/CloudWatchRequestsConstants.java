/*
 * Holds the CloudWatch metric names for each resource kind, the regions to query with a default,
 * and the namespace for each kind.
 */
package com.calvodex.eum.aws.util;

public class CloudWatchRequestsConstants {
	public static String[] instanceStatList = {"CPUUtilization","NetworkIn","NetworkOut","DiskReadOps","DiskWriteOps"};
	public static String[] volumeStatList = {"VolumeWriteOps","VolumeReadOps","VolumeWriteBytes","VolumeReadBytes","VolumeTotalWriteTime","VolumeTotalReadTime","VolumeIdleTime","VolumeQueueLength"};
	public static String[] rdsStatList = { "CPUUtilization","FreeStorageSpace","DatabaseConnections","ReadIOPS", "WriteIOPS", "ReadLatency","WriteLatency", "ReadThroughput","WriteThroughput" };
	public static String[] regions = {"us-east-1","us-west-1","eu-west-1","ap-southeast-1"};
	/**
	 * Repeats the first entry of regions.
	 */
	public static String defaultRegion = "us-east-1";
	
	/**
	 * The standard CloudWatch namespaces in which the instance, volume and RDS metric names above
	 * are published.
	 */
	public static String ec2InstancesNameSpace = "AWS/EC2";
	public static String ec2VolumesNameSpace ="AWS/EBS";
	public static String ec2RdsNameSpace = "AWS/RDS";
}
