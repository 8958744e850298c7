/*
 * Exercises the AWS account discovery and the EC2 and RDS data collectors from ObjectHolder
 * against an AwsStandIn HTTPS server. That server is started once per class with a freshly
 * generated self-signed PKCS12 key and the inventory file /aws/inventory.properties. config()
 * builds the Hashtable each monitor reads, and dc() parses the returned xmlResponse into its root
 * DC element; row() and rows() then pick out child elements by attribute. The tests compare the
 * reported attributes and error codes with fixed expected values for running, stopped, rebooting
 * and unknown resources, an unknown access key and a wrong secret.
 */
package com.calvodex.eum.aws;

import static com.calvodex.eum.TestSupport.readAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.calvodex.eum.agent.util.ObjectHolder;

import aws.AwsStandIn;

/**
 * The AWS account summary, EC2 instance and RDS instance monitors against the AWS stand-in
 * (stubs/aws), reached through the monitors' own proxy keys. The first AWS job of a JVM fixes the
 * proxy for all later ones, so every job here gets the same proxy keys.
 */
public class AwsMonitorsTest {

	private static final String KEY = "AKIASTANDIN000000001";
	private static File dir;
	private static AwsStandIn standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		// The SDK then accepts the stand-in's self-signed certificate.
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		dir = Files.createTempDirectory("aws-standin").toFile();
		File keystore = new File(dir, "standin.p12");
		// keytool writes a 2048-bit RSA key pair with a self-signed certificate valid for two
		// days, under alias standin, into a PKCS12 store with password changeit. If keytool exits
		// with a non-zero code, its merged output becomes the assertion message.
		Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool", "-genkeypair",
				"-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=standin", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
		assertEquals(new String(readAll(p.getInputStream())), 0, p.waitFor());
		// Turning the resource URI into a File requires the inventory to be an unpacked file on
		// the class path, not an entry inside a jar.
		File inventory = new File(AwsMonitorsTest.class.getResource("/aws/inventory.properties").toURI());
		// The port argument is 0, and config() reads the port actually used from getPort().
		standIn = new AwsStandIn(0, inventory, keystore, "changeit");
	}

	@AfterClass
	public static void stopStandIn() {
		if (standIn != null) {
			standIn.stop();
		}
		for (File f : dir.listFiles()) {
			f.delete();
		}
		dir.delete();
	}

	/**
	 * Every monitor gets the same proxy keys, pointing at the AwsStandIn port. resourceid and
	 * REGION are set only for per-resource monitors, so the account summary passes null for both.
	 */
	private static Hashtable config(String mt, String accessKey, String resourceId, String region) {
		Hashtable config = new Hashtable();
		config.put("accessKey", accessKey);
		config.put("password", "secret");
		config.put("mid", "700");
		config.put("mt", mt);
		config.put("ct", "1700000000000");
		config.put("isProxyRequired", "true");
		config.put("proxyHost", "127.0.0.1");
		config.put("proxyPort", String.valueOf(standIn.getPort()));
		if (resourceId != null) {
			config.put("resourceid", resourceId);
			config.put("REGION", region);
		}
		return config;
	}

	/**
	 * Fails with the whole result map as its message unless xmlResponse is present and contains
	 * <DC. Otherwise returns the parsed document element.
	 */
	private static Element dc(HashMap result) throws Exception {
		String xml = (String) result.get("xmlResponse");
		assertTrue(String.valueOf(result), xml != null && xml.contains("<DC"));
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	private static Element collect(String mt, String accessKey, String resourceId, String region) throws Exception {
		return dc(ObjectHolder.getDCInstance(mt).startDatacollection(config(mt, accessKey, resourceId, region)));
	}

	/** Attribute "key" to attribute "value" of every child element named tag. */
	private static Map<String, String> rows(Element dc, String tag, String key, String value) {
		// The TreeMap keeps keys sorted, so toString() gives the fixed order the assertions
		// compare against. A duplicate key keeps the last element, and a null value maps every key
		// to an empty string.
		Map<String, String> rows = new TreeMap<String, String>();
		NodeList list = dc.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			rows.put(e.getAttribute(key), value == null ? "" : e.getAttribute(value));
		}
		return rows;
	}

	/**
	 * getElementsByTagName searches all descendants. The first match of key against id wins, and
	 * the assertion error names both the tag and the id.
	 */
	private static Element row(Element dc, String tag, String key, String id) {
		NodeList list = dc.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			if (id.equals(((Element) list.item(i)).getAttribute(key))) {
				return (Element) list.item(i);
			}
		}
		throw new AssertionError("no " + tag + " " + id);
	}

	@Test
	public void accountSummaryCountsResourcesBucketsAndChildren() throws Exception {
		// Discovery returns the same xmlResponse shape as a data collection, so dc() can check it
		// before isDiscovery is read.
		Element dc = dc(ObjectHolder.getDiscoveryInstance("AWS").discover(config("AWS", KEY, null, null)));
		assertEquals("0", dc.getAttribute("error_code"));
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("true", dc.getAttribute("isDiscovery"));
		// i-0c1 and vol-0c1 live in sa-east-1, which is not among the swept regions
		assertEquals("3", dc.getAttribute("NumOfEc2Instances"));
		assertEquals("3", dc.getAttribute("NumOfEBSVolumes"));
		assertEquals("2", dc.getAttribute("NumOfRDSInstances"));
		assertEquals("2", dc.getAttribute("NumOfS3Buckets"));

		// logs-bucket lists 2 + 2 + 2 keys (two truncated pages); sizes are floored per object
		// (1.5 MiB + 0.9 MiB + 1 MiB + 3 MiB = 5) and two "_$folder$" keys add to the one folder counted
		Element logs = row(dc, "S3Buckets", "BucketName", "logs-bucket");
		assertEquals("6", logs.getAttribute("NumberofObjects"));
		assertEquals("5", logs.getAttribute("BucketSize"));
		assertEquals("3", logs.getAttribute("VirtualFolders"));
		assertEquals("US", logs.getAttribute("BucketLocation"));
		Element eu = row(dc, "S3Buckets", "BucketName", "eu-data");
		assertEquals("1", eu.getAttribute("NumberofObjects"));
		assertEquals("2", eu.getAttribute("BucketSize"));
		assertEquals("1", eu.getAttribute("VirtualFolders"));
		assertEquals("eu-west-1", eu.getAttribute("BucketLocation"));

		// Maps each EC2Instance child's ResourceName to its ArgumentREGION, sorted by name, so the
		// string must list every child instance and its region.
		assertEquals("{i-0a1=us-east-1, i-0a2=us-east-1, i-0b1=eu-west-1}", rows(dc, "EC2Instance", "ResourceName", "ArgumentREGION").toString());
		assertEquals("{db-eu=eu-west-1, db-main=us-east-1}", rows(dc, "RDSInstance", "ResourceName", "ArgumentREGION").toString());
	}

	@Test
	public void ec2InstanceAttributesMetricsAndVolumesAndStoppedInstance() throws Exception {
		// collect() uses mt both to choose the collector through getDCInstance and as the mt key
		// of the request.
		Element dc = collect("EC2", KEY, "i-0a1", "us-east-1");
		assertEquals("0", dc.getAttribute("error_code"));
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("i-0a1", dc.getAttribute("InstanceId"));
		assertEquals("t3.micro", dc.getAttribute("InstanceType"));
		assertEquals("running", dc.getAttribute("InstanceState"));
		assertEquals("us-east-1a", dc.getAttribute("AvailabilityZone"));
		assertEquals("198.51.100.11", dc.getAttribute("PublicIPAddress"));
		assertEquals("ops-key", dc.getAttribute("KeyPairName"));
		assertEquals("enabled", dc.getAttribute("MonitoringState"));
		assertEquals("web-1", dc.getAttribute("NameTag"));
		// CloudWatch values at the newest CPUUtilization datapoint
		assertEquals("42.5", dc.getAttribute("CPUUtilization"));
		assertEquals("5120.0", dc.getAttribute("NetworkIn"));
		assertEquals("2048.0", dc.getAttribute("NetworkOut"));
		assertEquals("3.0", dc.getAttribute("DiskReadOps"));
		assertEquals("7.0", dc.getAttribute("DiskWriteOps"));

		Element volume = row(dc, "VolumeDetails", "VolumeId", "vol-0a1");
		assertEquals("8", volume.getAttribute("Size"));
		assertEquals("snap-0a1", volume.getAttribute("SnapShotId"));
		assertEquals("attached", volume.getAttribute("Status"));
		assertEquals("true", volume.getAttribute("DeleteOnTermination"));
		assertEquals("50.0", volume.getAttribute("VolumeIdleTime"));
		assertEquals("0.5", volume.getAttribute("VolumeQueueLength"));
		assertEquals("4.0", volume.getAttribute("VolumeWriteLatency"));
		assertEquals("2.0", volume.getAttribute("VolumeReadLatency"));
		assertEquals("10.0", volume.getAttribute("VolumeReadBandwidth"));
		assertEquals("20.0", volume.getAttribute("VolumeWriteBandwidth"));
		assertEquals("3.0", volume.getAttribute("VolumeReadThroughput"));
		assertEquals("5.0", volume.getAttribute("VolumeWriteThroughput"));

		// The stopped instance i-0a2 still reports its state attribute, but it carries its own
		// error_code and availability 0.
		Element stopped = collect("EC2", KEY, "i-0a2", "us-east-1");
		assertEquals("stopped", stopped.getAttribute("InstanceState"));
		assertEquals("11105", stopped.getAttribute("error_code"));
		assertEquals("0", stopped.getAttribute("availability"));
	}

	@Test
	public void rdsInstanceAttributesMetricsAndErrorCodes() throws Exception {
		Element dc = collect("RDS", KEY, "db-main", "us-east-1");
		assertEquals("0", dc.getAttribute("error_code"));
		assertEquals("1", dc.getAttribute("availability"));
		assertEquals("db-main", dc.getAttribute("DBInstanceId"));
		assertEquals("db.t3.micro", dc.getAttribute("DBInstanceType"));
		assertEquals("mysql", dc.getAttribute("DBEngineName"));
		assertEquals("db-main.c1.us-east-1.rds.amazonaws.com", dc.getAttribute("EndpointAddress"));
		assertEquals("3306", dc.getAttribute("EndpointPort"));
		assertEquals("20", dc.getAttribute("AllocatedStorage"));
		assertEquals("false", dc.getAttribute("MultiA-ZDeployment"));
		assertEquals("03:00-03:30", dc.getAttribute("PreferredBackupWindow"));
		assertEquals("12.5", dc.getAttribute("CPUUtilization"));
		// 5 GiB free of 20 GiB allocated
		assertEquals("25.0", dc.getAttribute("FreeStorageSpace"));
		assertEquals("4.0", dc.getAttribute("DatabaseConnections"));
		assertEquals("2048.0", dc.getAttribute("WriteThroughput"));

		// A resource id that does not appear in the inventory gives a different error_code from
		// the rebooting case below.
		assertEquals("999999998", collect("RDS", KEY, "no-such-db", "us-east-1").getAttribute("error_code"));
		// db-eu (eu-west-1) is rebooting
		Element rebooting = collect("RDS", KEY, "db-eu", "eu-west-1");
		assertEquals("postgres", rebooting.getAttribute("DBEngineName"));
		assertEquals("11203", rebooting.getAttribute("error_code"));
		assertEquals("0", rebooting.getAttribute("availability"));
	}

	@Test
	public void unknownAccessKeyGivesEachMonitorsAuthCode() throws Exception {
		// getAttribute returns an empty string for an absent attribute, so the empty
		// NumOfEc2Instances shows that no count is reported after the authentication failure.
		Element account = collect("AWS", "AKIAUNKNOWN000000000", null, null);
		assertEquals("11001", account.getAttribute("error_code"));
		assertEquals("0", account.getAttribute("availability"));
		assertEquals("", account.getAttribute("NumOfEc2Instances"));
		Element ec2 = collect("EC2", "AKIAUNKNOWN000000000", "i-0a1", "us-east-1");
		assertEquals("11101", ec2.getAttribute("error_code"));
		assertEquals("0", ec2.getAttribute("availability"));
		Element rds = collect("RDS", "AKIAUNKNOWN000000000", "db-main", "us-east-1");
		assertEquals("11201", rds.getAttribute("error_code"));
		assertEquals("0", rds.getAttribute("availability"));
		// a known access key with a wrong secret key: the signature does not match
		Hashtable wrongSecret = config("AWS", KEY, null, null);
		wrongSecret.put("password", "not-the-secret");
		// Called through getDCInstance, not getDiscoveryInstance, the wrong secret must still give
		// the account monitor's own authentication code.
		assertEquals("11001", dc(ObjectHolder.getDCInstance("AWS").startDatacollection(wrongSecret)).getAttribute("error_code"));
	}
}
