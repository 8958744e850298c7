package com.calvodex.eum.rabbitmq.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

/**
 * Debian's rabbitmq-server with the management plugin, run in the foreground with a private
 * HOME, data and log directories, its own epmd, and every listener on 127.0.0.1.
 */
public class RabbitMQAgentDCTest {

	static final String QUEUE = "eum.test";
	static Process broker;
	static File base;
	static int amqpPort;
	static int httpPort;
	static int epmdPort;
	static Connection amqp;

	@BeforeClass
	public static void startBroker() throws Exception {
		base = Files.createTempDirectory("rabbitmq").toFile();
		File plugins = new File(base, "enabled_plugins");
		Files.write(plugins.toPath(), "[rabbitmq_management].\n".getBytes("UTF-8"));
		amqpPort = freePort();
		httpPort = freePort();
		epmdPort = freePort();
		ProcessBuilder pb = new ProcessBuilder("/usr/lib/rabbitmq/bin/rabbitmq-server");
		Map<String, String> env = pb.environment();
		env.put("HOME", base.getPath());
		env.put("RABBITMQ_NODENAME", "rabbit@localhost");
		env.put("RABBITMQ_NODE_IP_ADDRESS", "127.0.0.1");
		env.put("RABBITMQ_NODE_PORT", "" + amqpPort);
		env.put("RABBITMQ_DIST_PORT", "" + freePort());
		env.put("ERL_EPMD_PORT", "" + epmdPort);
		env.put("ERL_EPMD_ADDRESS", "127.0.0.1");
		env.put("RABBITMQ_MNESIA_BASE", base.getPath() + "/mnesia");
		env.put("RABBITMQ_LOG_BASE", base.getPath() + "/log");
		env.put("RABBITMQ_ENABLED_PLUGINS_FILE", plugins.getPath());
		env.put("RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS", "-rabbitmq_management tcp_config [{ip,\"127.0.0.1\"},{port," + httpPort + "}]"
				+ " -rabbit collect_statistics_interval 500");
		broker = pb.directory(base).redirectErrorStream(true).redirectOutput(new File(base, "console.log")).start();
		waitFor("/api/overview", "\"management_version\"");

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		factory.setPort(amqpPort);
		amqp = factory.newConnection();
		Channel channel = amqp.createChannel();
		channel.queueDeclare(QUEUE, false, false, false, null);
		for (int i = 0; i < 3; i++) {
			channel.basicPublish("", QUEUE, null, ("message " + i).getBytes("UTF-8"));
		}
		// the management statistics come in a little later than the messages
		waitFor("/api/queues/%2F/" + QUEUE, "\"messages_ready\":3");
		waitFor("/api/nodes", "\"proc_total\"");
		waitFor("/api/connections", "\"recv_oct_details\"");
		waitFor("/api/overview", "\"publish_details\"");
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		try {
			if (amqp != null) {
				amqp.close();
			}
		} finally {
			if (broker != null) {
				// the start script answers TERM with an orderly stop of the node
				broker.destroy();
				broker.waitFor();
				new ProcessBuilder("epmd", "-port", "" + epmdPort, "-kill").redirectErrorStream(true)
						.redirectOutput(new File(base, "epmd-kill.log")).start().waitFor();
			}
			delete(base);
		}
	}

	static Element collect(String password, int port) throws Exception {
		Hashtable config = new Hashtable();
		config.put("HostName", "127.0.0.1");
		config.put("Port", "" + port);
		config.put("UserName", "guest");
		config.put("Password", password);
		config.put("mid", "1003");
		HashMap result = ObjectHolder.getDCInstance("RABBITMQ").startDatacollection(config);
		String xml = (String) result.get("xmlResponse");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	/** The data rows of the table (header row left out), each a list of its cell texts. */
	static List<List<String>> rows(Element dc, String name) {
		List<List<String>> rows = new ArrayList<List<String>>();
		NodeList tables = dc.getElementsByTagName("TABULAR");
		for (int i = 0; i < tables.getLength(); i++) {
			Element t = (Element) tables.item(i);
			if (name.equals(t.getAttribute("tableName"))) {
				NodeList rowNodes = t.getElementsByTagName("Row");
				for (int r = 1; r < rowNodes.getLength(); r++) {
					NodeList values = ((Element) rowNodes.item(r)).getElementsByTagName("Value");
					List<String> row = new ArrayList<String>();
					for (int v = 0; v < values.getLength(); v++) {
						row.add(values.item(v).getTextContent());
					}
					rows.add(row);
				}
			}
		}
		return rows;
	}

	@Test
	public void collectsOverviewAndTablesFromManagementApi() throws Exception {
		Element dc = collect("guest", httpPort);
		assertEquals(dc.getAttribute("script_message"), "0", dc.getAttribute("script_availability"));
		assertEquals("3", dc.getAttribute("ready"));
		assertEquals("0", dc.getAttribute("unack"));
		assertEquals("3", dc.getAttribute("total"));
		Double.parseDouble(dc.getAttribute("publishrate"));

		List<List<String>> nodes = rows(dc, RabbitMQConstants.NODES_TABLENAME);
		assertEquals(1, nodes.size());
		assertEquals("rabbit@localhost", nodes.get(0).get(0));
		assertTrue(Integer.parseInt(nodes.get(0).get(4)) > 0);
		assertEquals(RabbitMQConstants.NODES_DISPLAY_NAMES.length, nodes.get(0).size());

		List<List<String>> network = rows(dc, RabbitMQConstants.NETWORK_TABLENAME);
		assertEquals(1, network.size());
		assertEquals("AMQP 0-9-1", network.get(0).get(1));
		assertEquals("running", network.get(0).get(4));

		List<List<String>> channels = rows(dc, RabbitMQConstants.CHANNEL_TABLENAME);
		assertEquals(1, channels.size());
		assertEquals("guest", channels.get(0).get(1));
		assertEquals(RabbitMQConstants.CHANNEL_DISPLAY_NAMES.length, channels.get(0).size());

		List<String> exchangeNames = new ArrayList<String>();
		for (List<String> exchange : rows(dc, RabbitMQConstants.EXCHANGE_TABLENAME)) {
			exchangeNames.add(exchange.get(0));
		}
		assertTrue(exchangeNames.toString(), exchangeNames.contains("AMQP default") && exchangeNames.contains("amq.direct"));

		List<List<String>> queues = rows(dc, RabbitMQConstants.QUEUE_TABLENAME);
		assertEquals(1, queues.size());
		assertEquals(QUEUE, queues.get(0).get(0));
		assertEquals("3", queues.get(0).get(2));
		assertEquals("3", queues.get(0).get(4));
	}

	@Test
	public void wrongPasswordAndClosedPortGiveErrors() throws Exception {
		Element dc = collect("wrong", httpPort);
		assertEquals("1", dc.getAttribute("script_availability"));
		assertEquals("-1", dc.getAttribute("script_responsetime"));
		assertEquals(FormatUtil.getString("am.webclient.rabbitmq.notconnected"), dc.getAttribute("script_message"));
		assertEquals(0, dc.getElementsByTagName("TABULAR").getLength());

		dc = collect("guest", freePort());
		assertEquals("1", dc.getAttribute("script_availability"));
		assertEquals("-1", dc.getAttribute("script_responsetime"));
		assertEquals("error", dc.getAttribute("custom_dc_error_code"));
		assertTrue(dc.getAttribute("script_message").length() > 0);
		assertEquals(0, dc.getElementsByTagName("TABULAR").getLength());
	}

	/** Polls the management API as guest until the body holds the text. */
	static void waitFor(String path, String text) throws Exception {
		long end = System.currentTimeMillis() + 90000;
		String body = null;
		while (System.currentTimeMillis() < end) {
			if (!broker.isAlive()) {
				throw new IllegalStateException("rabbitmq-server ended, see " + base + "/console.log");
			}
			try {
				HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes("UTF-8")));
				InputStream in = con.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				in.close();
				body = out.toString("UTF-8");
				if (body.contains(text)) {
					return;
				}
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(250);
		}
		throw new IllegalStateException("no " + text + " in " + path + ": " + body);
	}

	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int p = s.getLocalPort();
		s.close();
		return p;
	}

	static void delete(File f) {
		if (f == null) {
			return;
		}
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}
}
