/*
 * Starts a private RabbitMQ broker once for the class and loads it with one queue, one exchange
 * and three messages. It waits until the management API reports the statistics the collector
 * reads, and tears everything down afterwards. The tests call the RABBITMQ collector on the
 * management HTTP port and check the overview attributes and the rows of each table. They also
 * check the error attributes returned for a wrong password and for a port with no listener.
 */
package com.calvodex.eum.rabbitmq.datacollection;

import static com.calvodex.eum.TestSupport.deleteTree;
import static com.calvodex.eum.TestSupport.freeWildcardPort;
import static com.calvodex.eum.TestSupport.parseXml;
import static com.calvodex.eum.TestSupport.readAll;
import static com.calvodex.eum.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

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

	/**
	 * The queue name doubles as the routing key of the binding to EXCHANGE.
	 */
	static final String QUEUE = "eum.test";
	static final String EXCHANGE = "eum.x";
	/**
	 * Shared by waitFor, which stops polling as soon as this process has ended.
	 */
	static Process broker;
	/**
	 * Temporary directory that holds HOME, the plugin file, mnesia, logs and console output; it is
	 * deleted in stopBroker.
	 */
	static File base;
	static int amqpPort;
	static int httpPort;
	/**
	 * Passed to the broker as ERL_EPMD_PORT and reused in stopBroker to stop that epmd.
	 */
	static int epmdPort;
	/**
	 * AMQP connection that stays open for the whole class, so the network and channel tables each
	 * have one row.
	 */
	static Connection amqp;

	@BeforeClass
	public static void startBroker() throws Exception {
		base = Files.createTempDirectory("rabbitmq").toFile();
		File plugins = new File(base, "enabled_plugins");
		// The enabled-plugins file is an Erlang term that lists only the management plugin.
		Files.write(plugins.toPath(), "[rabbitmq_management].\n".getBytes("UTF-8"));
		// Three separate free ports for AMQP, management HTTP and epmd; the distribution port is
		// taken the same way, inline.
		amqpPort = freeWildcardPort();
		httpPort = freeWildcardPort();
		epmdPort = freeWildcardPort();
		ProcessBuilder pb = new ProcessBuilder("/usr/lib/rabbitmq/bin/rabbitmq-server");
		Map<String, String> env = pb.environment();
		env.put("HOME", base.getPath());
		env.put("RABBITMQ_NODENAME", "rabbit@localhost");
		env.put("RABBITMQ_NODE_IP_ADDRESS", "127.0.0.1");
		env.put("RABBITMQ_NODE_PORT", "" + amqpPort);
		env.put("RABBITMQ_DIST_PORT", "" + freeWildcardPort());
		env.put("ERL_EPMD_PORT", "" + epmdPort);
		env.put("ERL_EPMD_ADDRESS", "127.0.0.1");
		env.put("RABBITMQ_MNESIA_BASE", base.getPath() + "/mnesia");
		env.put("RABBITMQ_LOG_BASE", base.getPath() + "/log");
		env.put("RABBITMQ_ENABLED_PLUGINS_FILE", plugins.getPath());
		env.put("RABBITMQ_SERVER_ADDITIONAL_ERL_ARGS", "-rabbitmq_management tcp_config [{ip,\"127.0.0.1\"},{port," + httpPort + "}]"
				+ " -rabbit collect_statistics_interval 500");
		broker = pb.directory(base).redirectErrorStream(true).redirectOutput(new File(base, "console.log")).start();
		// Blocks until the management API answers with its version, at most 90 seconds.
		waitFor("/api/overview", "\"management_version\"");

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("127.0.0.1");
		factory.setPort(amqpPort);
		amqp = factory.newConnection();
		Channel channel = amqp.createChannel();
		// A non-durable, non-exclusive, non-auto-delete queue with no arguments.
		channel.queueDeclare(QUEUE, false, false, false, null);
		// through an exchange of its own, which then has publish statistics in and out
		channel.exchangeDeclare(EXCHANGE, "direct");
		// Binds the queue to the direct exchange with the queue name as routing key, so the
		// publishes below land in QUEUE.
		channel.queueBind(QUEUE, EXCHANGE, QUEUE);
		for (int i = 0; i < 3; i++) {
			// Three messages, which later appear as ready 3 and total 3 in the overview and queue
			// row.
			channel.basicPublish(EXCHANGE, QUEUE, null, ("message " + i).getBytes("UTF-8"));
		}
		// the management statistics come in a little later than the messages
		waitFor("/api/queues/%2F/" + QUEUE, "\"messages_ready\":3");
		// Each wait below matches a field the test reads, so the collection does not run before
		// the statistics exist.
		waitFor("/api/nodes", "\"proc_total\"");
		waitFor("/api/connections", "\"recv_oct_details\"");
		waitFor("/api/overview", "\"publish_details\"");
		waitFor("/api/exchanges/%2F/" + EXCHANGE, "\"publish_out_details\"");
	}

	@AfterClass
	public static void stopBroker() throws Exception {
		try {
			if (amqp != null) {
				// The client connection is closed before the broker stops; the finally block still
				// stops the broker if this close throws.
				amqp.close();
			}
		} finally {
			if (broker != null) {
				// the start script answers TERM with an orderly stop of the node
				broker.destroy();
				broker.waitFor();
				// Stops the epmd that listens on epmdPort and writes its output to a log under
				// base.
				new ProcessBuilder("epmd", "-port", "" + epmdPort, "-kill").redirectErrorStream(true)
						.redirectOutput(new File(base, "epmd-kill.log")).start().waitFor();
			}
			// Runs even when the close or the stop fails, so the temporary tree is always removed.
			deleteTree(base);
		}
	}

	/**
	 * Port is the management HTTP port, not the AMQP port; the result is the parsed root element
	 * of the xmlResponse.
	 */
	static Element collect(String password, int port) throws Exception {
		Hashtable config = new Hashtable();
		config.put("HostName", "127.0.0.1");
		config.put("Port", "" + port);
		config.put("UserName", "guest");
		config.put("Password", password);
		config.put("mid", "1003");
		return parseXml((String) ObjectHolder.getDCInstance("RABBITMQ").startDatacollection(config).get("xmlResponse"));
	}

	@Test
	public void collectsOverviewAndTablesFromManagementApi() throws Exception {
		Element dc = collect("guest", httpPort);
		// script_availability 0 means the collection succeeded here; the script message is shown
		// if it does not.
		assertEquals(dc.getAttribute("script_message"), "0", dc.getAttribute("script_availability"));
		assertEquals("3", dc.getAttribute("ready"));
		assertEquals("0", dc.getAttribute("unack"));
		assertEquals("3", dc.getAttribute("total"));
		// Only checks that the rate is a number; its value depends on timing.
		Double.parseDouble(dc.getAttribute("publishrate"));

		List<List<String>> nodes = rows(dc, RabbitMQConstants.NODES_TABLENAME, 1);
		assertEquals(1, nodes.size());
		assertEquals("rabbit@localhost", nodes.get(0).get(0));
		// Column 4 of the node row must be a positive integer.
		assertTrue(Integer.parseInt(nodes.get(0).get(4)) > 0);
		// The row must have one cell per display name.
		assertEquals(RabbitMQConstants.NODES_DISPLAY_NAMES.length, nodes.get(0).size());

		List<List<String>> network = rows(dc, RabbitMQConstants.NETWORK_TABLENAME, 1);
		assertEquals(1, network.size());
		assertEquals("AMQP 0-9-1", network.get(0).get(1));
		assertEquals("running", network.get(0).get(4));

		List<List<String>> channels = rows(dc, RabbitMQConstants.CHANNEL_TABLENAME, 1);
		assertEquals(1, channels.size());
		assertEquals("guest", channels.get(0).get(1));
		assertEquals(RabbitMQConstants.CHANNEL_DISPLAY_NAMES.length, channels.get(0).size());

		List<String> exchangeNames = new ArrayList<String>();
		for (List<String> exchange : rows(dc, RabbitMQConstants.EXCHANGE_TABLENAME, 1)) {
			exchangeNames.add(exchange.get(0));
		}
		// The built-in default and amq.direct exchanges must be listed next to EXCHANGE.
		assertTrue(exchangeNames.toString(), exchangeNames.contains("AMQP default") && exchangeNames.contains("amq.direct"));
		// RabbitMQ 3.x answers the rates as message_stats.publish_in_details / publish_out_details; they are
		// mostly 0.0 a while after the publishing, so only their presence is checked
		List<String> exchange = rows(dc, RabbitMQConstants.EXCHANGE_TABLENAME, 1).get(exchangeNames.indexOf(EXCHANGE));
		Double.parseDouble(exchange.get(2));
		Double.parseDouble(exchange.get(3));

		List<List<String>> queues = rows(dc, RabbitMQConstants.QUEUE_TABLENAME, 1);
		assertEquals(1, queues.size());
		assertEquals(QUEUE, queues.get(0).get(0));
		// Columns 2 and 4 of the queue row are both expected to be 3, the number of messages
		// published.
		assertEquals("3", queues.get(0).get(2));
		assertEquals("3", queues.get(0).get(4));
	}

	@Test
	public void wrongPasswordAndClosedPortGiveErrors() throws Exception {
		Element dc = collect("wrong", httpPort);
		// Value 1 means down here; the response time is -1 and no TABULAR elements are written.
		assertEquals("1", dc.getAttribute("script_availability"));
		assertEquals("-1", dc.getAttribute("script_responsetime"));
		assertEquals(FormatUtil.getString("am.webclient.rabbitmq.notconnected"), dc.getAttribute("script_message"));
		assertEquals(0, dc.getElementsByTagName("TABULAR").getLength());

		// A fresh free port has no listener, so the connection fails instead of the login.
		dc = collect("guest", freeWildcardPort());
		assertEquals("1", dc.getAttribute("script_availability"));
		assertEquals("-1", dc.getAttribute("script_responsetime"));
		assertEquals("error", dc.getAttribute("custom_dc_error_code"));
		assertTrue(dc.getAttribute("script_message").length() > 0);
		assertEquals(0, dc.getElementsByTagName("TABULAR").getLength());
	}

	/** Polls the management API as guest until the body holds the text. */
	static void waitFor(String path, String text) throws Exception {
		// Deadline of 90 seconds from now, shared by every attempt of this call.
		long end = System.currentTimeMillis() + 90000;
		String body = null;
		while (System.currentTimeMillis() < end) {
			// Fails at once with a pointer to console.log when the broker process has ended.
			if (!broker.isAlive()) {
				throw new IllegalStateException("rabbitmq-server ended, see " + base + "/console.log");
			}
			try {
				HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + path).openConnection();
				// Basic authentication as guest:guest, Base64-encoded as the header requires.
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("guest:guest".getBytes("UTF-8")));
				InputStream in = con.getInputStream();
				body = new String(readAll(in), "UTF-8");
				in.close();
				if (body.contains(text)) {
					return;
				}
			} catch (Exception e) {
				// not up yet
			}
			Thread.sleep(250);
		}
		// body holds the last response read, or null if no request ever succeeded.
		throw new IllegalStateException("no " + text + " in " + path + ": " + body);
	}
}
