/*
 * Stand-in for the AWS endpoints (EC2, RDS, CloudWatch, S3) that the aws/ collectors call; not AWS
 * code. The collectors' endpoints are fixed AWS host names, so this is an HTTP proxy on 127.0.0.1,
 * reached through the program's own proxy settings (isProxyRequired/proxyHost/proxyPort): it
 * accepts "CONNECT host:443", speaks TLS inside the tunnel with the key of a given PKCS12 keystore
 * (the client must skip the certificate check: -Dcom.amazonaws.sdk.disableCertChecking=true) and
 * answers, from an inventory properties file, the Query API calls (EC2 DescribeAvailabilityZones,
 * DescribeInstances, DescribeVolumes; RDS DescribeDBInstances; CloudWatch GetMetricStatistics) and
 * the S3 REST calls (ListBuckets, HEAD bucket, ListObjects, GetBucketLocation). The region comes from
 * the Host name. Every request must carry an AWS Signature Version 4 Authorization header made with
 * the secret of its access key; an unknown key or a wrong signature gets the service's error (EC2
 * 401 AuthFailure; RDS/CloudWatch 403 InvalidClientTokenId / SignatureDoesNotMatch; S3 403
 * InvalidAccessKeyId / SignatureDoesNotMatch). Inventory keys:
 *   key.ACCESSKEY=SECRET                 accepted access keys and their secret keys
 *   zones.REGION=us-east-1a,us-east-1b   availability zones of a region
 *   instance.ID.FIELD=value              EC2 instance; FIELD is the EC2 XML element name, a dotted
 *                                        FIELD nests (placement.availabilityZone gives the region),
 *                                        tag.KEY=value, blockDevice.DEVICE=VOLUMEID, reservationId
 *   volume.ID.FIELD=value                EBS volume (availabilityZone, attachmentSet.item.*, ...)
 *   db.ID.FIELD=value                    RDS instance; FIELD is the RDS XML element name
 *   metric.DIMENSIONVALUE.METRIC=v1,v2   CloudWatch values, the newest period-aligned datapoint
 *                                        gets the last value, older ones the ones before it
 *   bucket.NAME.created=date, bucket.NAME.region=REGION, object.BUCKET/KEY=size in bytes
 *   s3.maxKeys=N                         page size of ListObjects (default 1000)
 * Run alone: java aws.AwsStandIn PORT INVENTORY KEYSTORE.p12 STOREPASS
 */
package aws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class AwsStandIn {

	private static final String EC2_NS = "http://ec2.amazonaws.com/doc/2016-11-15/";
	private static final String RDS_NS = "http://rds.amazonaws.com/doc/2014-10-31/";
	private static final String CW_NS = "http://monitoring.amazonaws.com/doc/2010-08-01/";
	private static final String S3_NS = "http://s3.amazonaws.com/doc/2006-03-01/";

	private final Properties inv = new Properties();
	private final SSLSocketFactory tls;
	private final ServerSocket server;
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());

	public AwsStandIn(int port, File inventory, File keystore, String storePass) throws Exception {
		InputStream in = new FileInputStream(inventory);
		try {
			inv.load(in);
		} finally {
			in.close();
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		in = new FileInputStream(keystore);
		try {
			ks.load(in, storePass.toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, storePass.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		tls = ctx.getSocketFactory();
		server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "AwsStandIn");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
		}
		synchronized (open) {
			for (Socket s : open) {
				try {
					s.close();
				} catch (IOException e) {
				}
			}
		}
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			final Socket s;
			try {
				s = server.accept();
			} catch (IOException e) {
				return;
			}
			open.add(s);
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(s);
				}
			}, "AwsStandIn-conn");
			t.setDaemon(true);
			t.start();
		}
	}

	// ------------------------------------------------------------------ proxy and HTTP

	private void serve(Socket raw) {
		try {
			InputStream in = raw.getInputStream();
			String requestLine = readLine(in);
			readHeaders(in);
			if (requestLine == null || !requestLine.startsWith("CONNECT ")) {
				raw.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			raw.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("ISO-8859-1"));
			raw.getOutputStream().flush();
			SSLSocket s = (SSLSocket) tls.createSocket(raw, raw.getInetAddress().getHostAddress(), raw.getPort(), true);
			s.setUseClientMode(false);
			InputStream sin = new BufferedInputStream(s.getInputStream());
			OutputStream sout = new BufferedOutputStream(s.getOutputStream());
			String line;
			while ((line = readLine(sin)) != null) {
				if (line.length() == 0) {
					continue;
				}
				String[] parts = line.split(" ");
				Map<String, String> headers = readHeaders(sin);
				int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length").trim()) : 0;
				byte[] body = new byte[length];
				for (int off = 0; off < length;) {
					int n = sin.read(body, off, length - off);
					if (n < 0) {
						throw new IOException("body ended early");
					}
					off += n;
				}
				Answer a;
				try {
					a = handle(parts[0], parts[1], headers, body);
				} catch (Exception e) {
					a = new Answer(400, "<Response><Errors><Error><Code>InvalidParameterValue</Code><Message>" + esc(String.valueOf(e)) + "</Message></Error></Errors></Response>");
				}
				byte[] out = "HEAD".equals(parts[0]) || a.body == null ? new byte[0] : a.body.getBytes("UTF-8");
				StringBuilder h = new StringBuilder();
				h.append("HTTP/1.1 ").append(a.status).append(a.status < 300 ? " OK" : " Error").append("\r\n");
				h.append("Date: ").append(httpDate()).append("\r\n");
				h.append("x-amz-request-id: ").append(UUID.randomUUID()).append("\r\n");
				if (a.body != null) {
					h.append("Content-Type: text/xml;charset=UTF-8\r\n");
				}
				for (Map.Entry<String, String> e : a.headers.entrySet()) {
					h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
				}
				h.append("Content-Length: ").append(out.length).append("\r\n\r\n");
				sout.write(h.toString().getBytes("ISO-8859-1"));
				sout.write(out);
				sout.flush();
				if ("close".equalsIgnoreCase(headers.get("connection"))) {
					break;
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				raw.close();
			} catch (IOException e) {
			}
			open.remove(raw);
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') {
				b.write(c);
			}
		}
		if (c == -1 && b.size() == 0) {
			return null;
		}
		return b.toString("ISO-8859-1");
	}

	private static Map<String, String> readHeaders(InputStream in) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String line;
		while ((line = readLine(in)) != null && line.length() > 0) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private static class Answer {
		final int status;
		final String body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Answer(int status, String body) {
			this.status = status;
			this.body = body;
		}
	}

	private Answer handle(String method, String target, Map<String, String> headers, byte[] body) throws Exception {
		String host = headers.get("host");
		if (host == null) {
			host = "";
		}
		host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (q >= 0) {
			parseForm(target.substring(q + 1), params);
		}
		if ("POST".equals(method)) {
			parseForm(new String(body, "UTF-8"), params);
		}
		String[] labels = host.split("\\.");
		String service = labels[0];
		String region = labels.length > 3 ? labels[1] : "us-east-1";
		String authorization = headers.get("authorization");
		String secret = accessKey(authorization) == null ? null : inv.getProperty("key." + accessKey(authorization));
		boolean known = secret != null;
		// Only the computed signature is compared: the age of x-amz-date is not checked, and the
		// credential scope's region and service are not matched against the Host. A stale or
		// mis-scoped request with a correct signature therefore passes here, unlike AWS, which
		// rejects requests whose timestamp is too far from its clock or whose scope does not fit
		// the endpoint.
		boolean signed = known && signatureMatches(method, target, headers, body, secret);
		String mismatch = "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method. Consult the service documentation for details.";

		if ("ec2".equals(service)) {
			return signed ? ec2(params, region) : new Answer(401, ec2Error("AuthFailure", "AWS was not able to validate the provided access credentials"));
		} else if ("rds".equals(service)) {
			return signed ? rds(params, region) : !known ? new Answer(403, queryError(RDS_NS, "InvalidClientTokenId", "The security token included in the request is invalid."))
					: new Answer(403, queryError(RDS_NS, "SignatureDoesNotMatch", mismatch));
		} else if ("monitoring".equals(service)) {
			return signed ? cloudWatch(params, region) : !known ? new Answer(403, queryError(CW_NS, "InvalidClientTokenId", "The security token included in the request is invalid."))
					: new Answer(403, queryError(CW_NS, "SignatureDoesNotMatch", mismatch));
		} else if (host.matches("(.+\\.)?s3[.-].*amazonaws\\.com")) {
			if (!known) {
				return new Answer(403, s3Error("InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records."));
			}
			if (!signed) {
				return new Answer(403, s3Error("SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided. Check your key and signing method."));
			}
			String bucket;
			if (host.startsWith("s3.") || host.startsWith("s3-")) {
				String p = path.replaceFirst("^/", "");
				bucket = p.length() == 0 ? null : p.split("/", 2)[0];
			} else {
				bucket = host.substring(0, host.lastIndexOf(".s3"));
			}
			return s3(method, bucket, params);
		}
		return new Answer(400, ec2Error("InvalidAction", "Unknown service host " + host));
	}

	private static void parseForm(String s, Map<String, String> into) throws Exception {
		for (String pair : s.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			into.put(k, v);
		}
	}

	/** The access key id of "AWS4-HMAC-SHA256 Credential=AK/date/region/service/aws4_request, ...". */
	private static String accessKey(String authorization) {
		if (authorization == null) {
			return null;
		}
		int i = authorization.indexOf("Credential=");
		if (i >= 0) {
			String c = authorization.substring(i + "Credential=".length());
			return c.substring(0, c.indexOf('/'));
		}
		// signature version 2 style "AWS AK:signature"
		if (authorization.startsWith("AWS ") && authorization.indexOf(':') > 0) {
			return authorization.substring(4, authorization.indexOf(':')).trim();
		}
		return null;
	}

	/**
	 * Checks an "AWS4-HMAC-SHA256 Credential=AK/DATE/REGION/SERVICE/aws4_request, SignedHeaders=a;b,
	 * Signature=HEX" header as the Signature Version 4 specification says: canonical request (method,
	 * URI, sorted query, signed headers, payload hash), string to sign, key derived from the secret.
	 */
	private static boolean signatureMatches(String method, String target, Map<String, String> headers, byte[] body, String secret) throws Exception {
		String authorization = headers.get("authorization");
		if (!authorization.startsWith("AWS4-HMAC-SHA256 ")) {
			return false;
		}
		Map<String, String> auth = new HashMap<String, String>();
		for (String part : authorization.substring("AWS4-HMAC-SHA256 ".length()).split(",")) {
			String[] kv = part.trim().split("=", 2);
			auth.put(kv[0], kv.length > 1 ? kv[1] : "");
		}
		String[] scope = auth.get("Credential").split("/", 2);
		String[] signedHeaders = auth.containsKey("SignedHeaders") ? auth.get("SignedHeaders").split(";") : new String[0];
		String date = headers.get("x-amz-date");
		if (scope.length < 2 || date == null || auth.get("Signature") == null) {
			return false;
		}
		String[] s = scope[1].split("/");
		if (s.length != 4) {
			return false;
		}
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		if (path.length() == 0) {
			path = "/";
		}
		// S3 signs the path as sent; the other services encode it once more.
		String uri = "s3".equals(s[2]) ? path : uriEncode(path, false);
		// Query parameters sorted by encoded name, then by encoded value.
		Map<String, List<String>> query = new TreeMap<String, List<String>>();
		if (q >= 0) {
			for (String pair : target.substring(q + 1).split("&")) {
				if (pair.length() > 0) {
					int eq = pair.indexOf('=');
					String name = uriEncode(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), true);
					if (!query.containsKey(name)) {
						query.put(name, new ArrayList<String>());
					}
					query.get(name).add(uriEncode(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"), true));
				}
			}
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, List<String>> e : query.entrySet()) {
			Collections.sort(e.getValue());
			for (String v : e.getValue()) {
				pairs.add(e.getKey() + "=" + v);
			}
		}
		StringBuilder canonical = new StringBuilder(method).append('\n').append(uri).append('\n').append(String.join("&", pairs)).append('\n');
		for (String h : signedHeaders) {
			String v = headers.get(h);
			canonical.append(h).append(':').append(v == null ? "" : v.trim().replaceAll("\\s+", " ")).append('\n');
		}
		String contentSha = headers.get("x-amz-content-sha256");
		canonical.append('\n').append(auth.get("SignedHeaders")).append('\n')
				.append("UNSIGNED-PAYLOAD".equals(contentSha) ? contentSha : hex(MessageDigest.getInstance("SHA-256").digest(body)));
		String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope[1] + "\n"
				+ hex(MessageDigest.getInstance("SHA-256").digest(canonical.toString().getBytes("UTF-8")));
		byte[] key = ("AWS4" + secret).getBytes("UTF-8");
		for (String part : s) {
			key = hmac(key, part);
		}
		return hex(hmac(key, toSign)).equals(auth.get("Signature"));
	}

	/** Percent-encodes all but A-Z a-z 0-9 - _ . ~ (and "/" unless slash is true). */
	private static String uriEncode(String s, boolean slash) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte c : s.getBytes("UTF-8")) {
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~'
					|| (c == '/' && !slash)) {
				b.append((char) c);
			} else {
				b.append('%').append(String.format("%02X", c & 0xff));
			}
		}
		return b.toString();
	}

	private static byte[] hmac(byte[] key, String data) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		return mac.doFinal(data.getBytes("UTF-8"));
	}

	private static String hex(byte[] bytes) {
		StringBuilder b = new StringBuilder();
		for (byte x : bytes) {
			b.append(String.format("%02x", x & 0xff));
		}
		return b.toString();
	}

	// ------------------------------------------------------------------ inventory

	/** Ids of the entities "kind.ID.FIELD", in order. */
	private List<String> ids(String kind) {
		Set<String> ids = new java.util.TreeSet<String>();
		for (String k : inv.stringPropertyNames()) {
			if (k.startsWith(kind + ".")) {
				String rest = k.substring(kind.length() + 1);
				if (rest.indexOf('.') > 0) {
					ids.add(rest.substring(0, rest.indexOf('.')));
				}
			}
		}
		return new ArrayList<String>(ids);
	}

	/** Fields of "prefix FIELD=value", sorted by field. */
	private SortedMap<String, String> fields(String prefix) {
		SortedMap<String, String> f = new TreeMap<String, String>();
		for (String k : inv.stringPropertyNames()) {
			if (k.startsWith(prefix)) {
				f.put(k.substring(prefix.length()), inv.getProperty(k));
			}
		}
		return f;
	}

	private static String regionOfZone(String zone) {
		return zone == null || zone.length() == 0 ? "" : zone.substring(0, zone.length() - 1);
	}

	private String regionOf(String kind, String id) {
		if ("instance".equals(kind)) {
			return regionOfZone(inv.getProperty("instance." + id + ".placement.availabilityZone"));
		} else if ("volume".equals(kind)) {
			return regionOfZone(inv.getProperty("volume." + id + ".availabilityZone"));
		}
		return regionOfZone(inv.getProperty("db." + id + ".AvailabilityZone"));
	}

	private List<String> idsIn(String kind, String region) {
		List<String> list = new ArrayList<String>();
		for (String id : ids(kind)) {
			if (regionOf(kind, id).equals(region)) {
				list.add(id);
			}
		}
		return list;
	}

	/** The values of "Name.1", "Name.2", ... */
	private static List<String> numbered(Map<String, String> params, String name) {
		List<String> list = new ArrayList<String>();
		for (int i = 1; params.containsKey(name + "." + i); i++) {
			list.add(params.get(name + "." + i));
		}
		return list;
	}

	// ------------------------------------------------------------------ EC2

	private Answer ec2(Map<String, String> p, String region) {
		String action = p.get("Action");
		String rid = UUID.randomUUID().toString();
		StringBuilder x = new StringBuilder();
		if ("DescribeAvailabilityZones".equals(action)) {
			x.append("<availabilityZoneInfo>");
			for (String zone : inv.getProperty("zones." + region, "").split("\\s*,\\s*")) {
				if (zone.length() > 0) {
					x.append("<item><zoneName>").append(esc(zone)).append("</zoneName><zoneState>available</zoneState><regionName>")
							.append(region).append("</regionName><messageSet/></item>");
				}
			}
			x.append("</availabilityZoneInfo>");
		} else if ("DescribeInstances".equals(action)) {
			// Filter.N, MaxResults and NextToken parameters are ignored, so every inventory
			// instance of the region, or exactly the listed InstanceId.N values, comes back in one
			// unpaged answer, unlike EC2, which applies filters and pages the result.
			List<String> ids = idsIn("instance", region);
			List<String> wanted = numbered(p, "InstanceId");
			for (String id : wanted) {
				if (!ids.contains(id)) {
					return new Answer(400, ec2Error("InvalidInstanceID.NotFound", "The instance ID '" + id + "' does not exist"));
				}
			}
			if (!wanted.isEmpty()) {
				ids = wanted;
			}
			Map<String, StringBuilder> reservations = new LinkedHashMap<String, StringBuilder>();
			for (String id : ids) {
				String r = inv.getProperty("instance." + id + ".reservationId", "r-" + id);
				if (!reservations.containsKey(r)) {
					reservations.put(r, new StringBuilder());
				}
				reservations.get(r).append(instanceXml(id));
			}
			x.append("<reservationSet>");
			for (Map.Entry<String, StringBuilder> r : reservations.entrySet()) {
				x.append("<item><reservationId>").append(esc(r.getKey())).append("</reservationId><groupSet/><instancesSet>")
						.append(r.getValue()).append("</instancesSet></item>");
			}
			x.append("</reservationSet>");
		} else if ("DescribeVolumes".equals(action)) {
			List<String> ids = idsIn("volume", region);
			List<String> wanted = numbered(p, "VolumeId");
			for (String id : wanted) {
				if (!ids.contains(id)) {
					return new Answer(400, ec2Error("InvalidVolume.NotFound", "The volume '" + id + "' does not exist."));
				}
			}
			if (!wanted.isEmpty()) {
				ids = wanted;
			}
			x.append("<volumeSet>");
			for (String id : ids) {
				x.append("<item><volumeId>").append(esc(id)).append("</volumeId>");
				tree(x, fields("volume." + id + "."));
				x.append("</item>");
			}
			x.append("</volumeSet>");
		} else {
			return new Answer(400, ec2Error("InvalidAction", "The action " + action + " is not valid for this web service."));
		}
		return new Answer(200, "<" + action + "Response xmlns=\"" + EC2_NS + "\"><requestId>" + rid + "</requestId>" + x + "</" + action + "Response>");
	}

	private String instanceXml(String id) {
		StringBuilder x = new StringBuilder("<item><instanceId>").append(esc(id)).append("</instanceId>");
		SortedMap<String, String> plain = new TreeMap<String, String>();
		StringBuilder devices = new StringBuilder();
		StringBuilder tags = new StringBuilder();
		for (Map.Entry<String, String> f : fields("instance." + id + ".").entrySet()) {
			String k = f.getKey();
			if (k.startsWith("tag.")) {
				tags.append("<item><key>").append(esc(k.substring(4))).append("</key><value>").append(esc(f.getValue())).append("</value></item>");
			} else if (k.startsWith("blockDevice.")) {
				String vol = f.getValue();
				SortedMap<String, String> a = fields("volume." + vol + ".attachmentSet.item.");
				devices.append("<item><deviceName>").append(esc(k.substring("blockDevice.".length()))).append("</deviceName><ebs><volumeId>")
						.append(esc(vol)).append("</volumeId>");
				for (String n : new String[] {"status", "attachTime", "deleteOnTermination"}) {
					if (a.containsKey(n)) {
						devices.append(el(n, a.get(n)));
					}
				}
				devices.append("</ebs></item>");
			} else if (!k.equals("reservationId")) {
				plain.put(k, f.getValue());
			}
		}
		tree(x, plain);
		x.append("<blockDeviceMapping>").append(devices).append("</blockDeviceMapping>");
		x.append("<tagSet>").append(tags).append("</tagSet></item>");
		return x.toString();
	}

	private static String ec2Error(String code, String message) {
		return "<Response><Errors><Error><Code>" + esc(code) + "</Code><Message>" + esc(message) + "</Message></Error></Errors><RequestID>"
				+ UUID.randomUUID() + "</RequestID></Response>";
	}

	// ------------------------------------------------------------------ RDS

	private Answer rds(Map<String, String> p, String region) {
		String action = p.get("Action");
		if (!"DescribeDBInstances".equals(action)) {
			return new Answer(400, queryError(RDS_NS, "InvalidAction", "Could not find operation " + action));
		}
		// Filters, Marker and MaxRecords are ignored and no Marker is ever returned, unlike RDS,
		// which filters and pages DescribeDBInstances.
		List<String> ids = idsIn("db", region);
		String wanted = p.get("DBInstanceIdentifier");
		if (wanted != null) {
			if (!ids.contains(wanted)) {
				return new Answer(404, queryError(RDS_NS, "DBInstanceNotFound", "DBInstance " + wanted + " not found."));
			}
			ids = Collections.singletonList(wanted);
		}
		StringBuilder x = new StringBuilder("<DescribeDBInstancesResponse xmlns=\"" + RDS_NS + "\"><DescribeDBInstancesResult><DBInstances>");
		for (String id : ids) {
			x.append("<DBInstance><DBInstanceIdentifier>").append(esc(id)).append("</DBInstanceIdentifier>");
			tree(x, fields("db." + id + "."));
			x.append("</DBInstance>");
		}
		x.append("</DBInstances></DescribeDBInstancesResult><ResponseMetadata><RequestId>").append(UUID.randomUUID())
				.append("</RequestId></ResponseMetadata></DescribeDBInstancesResponse>");
		return new Answer(200, x.toString());
	}

	private static String queryError(String ns, String code, String message) {
		return "<ErrorResponse xmlns=\"" + ns + "\"><Error><Type>Sender</Type><Code>" + esc(code) + "</Code><Message>" + esc(message)
				+ "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
	}

	// ------------------------------------------------------------------ CloudWatch

	private static final Map<String, String[]> DIMENSIONS = new HashMap<String, String[]>();
	static {
		DIMENSIONS.put("InstanceId", new String[] {"AWS/EC2", "instance"});
		DIMENSIONS.put("VolumeId", new String[] {"AWS/EBS", "volume"});
		DIMENSIONS.put("DBInstanceIdentifier", new String[] {"AWS/RDS", "db"});
	}

	private Answer cloudWatch(Map<String, String> p, String region) throws Exception {
		String action = p.get("Action");
		if (!"GetMetricStatistics".equals(action)) {
			return new Answer(400, queryError(CW_NS, "InvalidAction", "Could not find operation " + action));
		}
		String ns = p.get("Namespace");
		String metric = p.get("MetricName");
		if (ns == null || metric == null || !p.containsKey("StartTime") || !p.containsKey("EndTime") || !p.containsKey("Period")) {
			return new Answer(400, queryError(CW_NS, "MissingParameter", "Namespace, MetricName, StartTime, EndTime and Period are required"));
		}
		// Repeated identical dimensions count once.
		Set<String> dims = new LinkedHashSet<String>();
		for (int i = 1; p.containsKey("Dimensions.member." + i + ".Name"); i++) {
			dims.add(p.get("Dimensions.member." + i + ".Name") + "=" + p.get("Dimensions.member." + i + ".Value"));
		}
		String[] values = new String[0];
		if (dims.size() == 1) {
			String[] d = dims.iterator().next().split("=", 2);
			String[] entity = DIMENSIONS.get(d[0]);
			if (entity != null && entity[0].equals(ns) && regionOf(entity[1], d[1]).equals(region)) {
				values = inv.getProperty("metric." + d[1] + "." + metric, "").split("\\s*,\\s*");
			}
		}
		long start = isoDate(p.get("StartTime"));
		long end = isoDate(p.get("EndTime"));
		long period = Long.parseLong(p.get("Period")) * 1000L;
		List<String> stats = numbered(p, "Statistics.member");
		List<Long> times = new ArrayList<Long>();
		if (values.length > 0 && values[0].length() > 0) {
			for (long t = (start + period - 1) / period * period; t < end; t += period) {
				times.add(t);
			}
		}
		StringBuilder x = new StringBuilder("<GetMetricStatisticsResponse xmlns=\"" + CW_NS + "\"><GetMetricStatisticsResult><Datapoints>");
		for (int i = 0; i < times.size(); i++) {
			int age = times.size() - 1 - i;
			// Every requested statistic gets the same inventory value, and SampleCount is always
			// 1.0; Unit and ExtendedStatistics are ignored. CloudWatch instead computes each
			// statistic from the samples that fall in each period.
			double v = Double.parseDouble(values[Math.max(0, values.length - 1 - age)]);
			x.append("<member><Timestamp>").append(isoDate(times.get(i))).append("</Timestamp>");
			for (String s : stats) {
				x.append(el(s, String.valueOf("SampleCount".equals(s) ? 1.0 : v)));
			}
			x.append("</member>");
		}
		x.append("</Datapoints><Label>").append(esc(metric)).append("</Label></GetMetricStatisticsResult><ResponseMetadata><RequestId>")
				.append(UUID.randomUUID()).append("</RequestId></ResponseMetadata></GetMetricStatisticsResponse>");
		return new Answer(200, x.toString());
	}

	// ------------------------------------------------------------------ S3

	private Answer s3(String method, String bucket, Map<String, String> p) throws Exception {
		List<String> buckets = new ArrayList<String>();
		for (String k : inv.stringPropertyNames()) {
			if (k.startsWith("bucket.") && k.endsWith(".created")) {
				buckets.add(k.substring("bucket.".length(), k.length() - ".created".length()));
			}
		}
		Collections.sort(buckets);
		if (bucket == null) {
			StringBuilder x = new StringBuilder("<ListAllMyBucketsResult xmlns=\"" + S3_NS + "\"><Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner><Buckets>");
			for (String b : buckets) {
				x.append("<Bucket><Name>").append(esc(b)).append("</Name><CreationDate>").append(esc(inv.getProperty("bucket." + b + ".created")))
						.append("</CreationDate></Bucket>");
			}
			return new Answer(200, x.append("</Buckets></ListAllMyBucketsResult>").toString());
		}
		if (!buckets.contains(bucket)) {
			return new Answer(404, "HEAD".equals(method) ? null : s3Error("NoSuchBucket", "The specified bucket does not exist"));
		}
		String region = inv.getProperty("bucket." + bucket + ".region", "us-east-1");
		if ("HEAD".equals(method)) {
			Answer a = new Answer(200, null);
			a.headers.put("x-amz-bucket-region", region);
			return a;
		}
		if (p.containsKey("location")) {
			return new Answer(200, "<LocationConstraint xmlns=\"" + S3_NS + "\">" + ("us-east-1".equals(region) ? "" : esc(region)) + "</LocationConstraint>");
		}
		// ListObjects (version 1): keys in order after "marker", at most max-keys and s3.maxKeys.
		SortedMap<String, String> objects = fields("object." + bucket + "/");
		String marker = p.containsKey("marker") ? p.get("marker") : "";
		int max = Math.min(p.containsKey("max-keys") ? Integer.parseInt(p.get("max-keys")) : 1000, Integer.parseInt(inv.getProperty("s3.maxKeys", "1000")));
		boolean url = "url".equals(p.get("encoding-type"));
		List<String> page = new ArrayList<String>();
		boolean truncated = false;
		for (String key : objects.keySet()) {
			if (key.compareTo(marker) > 0) {
				if (page.size() == max) {
					truncated = true;
					break;
				}
				page.add(key);
			}
		}
		StringBuilder x = new StringBuilder("<ListBucketResult xmlns=\"" + S3_NS + "\"><Name>").append(esc(bucket)).append("</Name><Prefix></Prefix><Marker>")
				.append(esc(enc(marker, url))).append("</Marker><MaxKeys>").append(max).append("</MaxKeys>");
		if (url) {
			x.append("<EncodingType>url</EncodingType>");
		}
		x.append("<IsTruncated>").append(truncated).append("</IsTruncated>");
		if (truncated) {
			x.append("<NextMarker>").append(esc(enc(page.get(page.size() - 1), url))).append("</NextMarker>");
		}
		for (String key : page) {
			// The ETag is a hash of the key name and LastModified is the bucket's creation date,
			// unlike S3, where each object has its own modification time and a single-part
			// upload's ETag is the MD5 of its content.
			x.append("<Contents><Key>").append(esc(enc(key, url))).append("</Key><LastModified>")
					.append(esc(inv.getProperty("bucket." + bucket + ".created"))).append("</LastModified><ETag>\"")
					.append(Integer.toHexString(key.hashCode())).append("\"</ETag><Size>").append(Long.parseLong(objects.get(key).trim()))
					.append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
		}
		return new Answer(200, x.append("</ListBucketResult>").toString());
	}

	private static String enc(String key, boolean url) throws Exception {
		return url ? URLEncoder.encode(key, "UTF-8").replace("+", "%20") : key;
	}

	private static String s3Error(String code, String message) {
		return "<Error><Code>" + esc(code) + "</Code><Message>" + esc(message) + "</Message><RequestId>" + UUID.randomUUID() + "</RequestId></Error>";
	}

	// ------------------------------------------------------------------ XML and dates

	/** Writes "a=1", "b.c=2" as <a>1</a><b><c>2</c></b>. */
	private static void tree(StringBuilder x, SortedMap<String, String> fields) {
		Map<String, SortedMap<String, String>> groups = new LinkedHashMap<String, SortedMap<String, String>>();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			int dot = e.getKey().indexOf('.');
			if (dot < 0) {
				x.append(el(e.getKey(), e.getValue()));
			} else {
				String name = e.getKey().substring(0, dot);
				if (!groups.containsKey(name)) {
					groups.put(name, new TreeMap<String, String>());
				}
				groups.get(name).put(e.getKey().substring(dot + 1), e.getValue());
			}
		}
		for (Map.Entry<String, SortedMap<String, String>> g : groups.entrySet()) {
			x.append('<').append(g.getKey()).append('>');
			tree(x, g.getValue());
			x.append("</").append(g.getKey()).append('>');
		}
	}

	private static String el(String name, String value) {
		return "<" + name + ">" + esc(value) + "</" + name + ">";
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static SimpleDateFormat iso() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	private static long isoDate(String s) {
		return java.time.Instant.parse(s).toEpochMilli();
	}

	private static String isoDate(long t) {
		return iso().format(new Date(t));
	}

	private static String httpDate() {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date());
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: java aws.AwsStandIn PORT INVENTORY KEYSTORE.p12 STOREPASS");
			System.exit(2);
		}
		AwsStandIn s = new AwsStandIn(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3]);
		System.out.println("AWS stand-in proxy on 127.0.0.1:" + s.getPort());
		Thread.currentThread().join();
	}
}
