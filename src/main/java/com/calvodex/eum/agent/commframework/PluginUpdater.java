/*
 * Reports the version and status of each plugin to the server as a JSON object posted to the
 * plugin-update URL. The three constructors append the same path to the inherited url and differ
 * only in whether they record an initial-start flag or a fixed status. transferData builds one
 * entry per plugin from getVersion and getStatus, keyed by plugin name, and posts it with the
 * shared headers. The plugin list holds only OPM.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class PluginUpdater extends AbstractDataSender {
	/**
	 * Set only by the boolean constructor; it makes getStatus report 2 once the architecture and
	 * module checks pass.
	 */
	boolean initialStart = Boolean.FALSE;
	/**
	 * Set only by the int constructor.
	 */
	int status = 0;

	PluginUpdater() {
		super();
		url = url + ServerAgentConstants.pu_url;
	}

	public PluginUpdater(boolean initial) {
		super();
		url = url + ServerAgentConstants.pu_url;
		initialStart = initial;
	}

	public PluginUpdater(int sts) {
		super();
		url = url + ServerAgentConstants.pu_url;
		status = sts;
	}

	@Override
	protected void transferData(HttpConnection conn) throws Exception {
		headersPair = ServerCommunicationUtil.getInstance().getHeaders();
		JSONObject plugins = new JSONObject();
		ArrayList<String> pluginList = getPluginList();
		for (int pl = 0; pl < pluginList.size(); pl++) {
			String pluginName = pluginList.get(pl);
			JSONObject pluginInfo = new JSONObject();
			pluginInfo.put("version", getVersion(pluginName));
			// A requested status of 5 is reported as is; otherwise the computed status is sent.
			if (status == 5) {
				pluginInfo.put("status", status);
			} else {
				pluginInfo.put("status", getStatus(pluginName, initialStart));
			}
			pluginInfo.put("prdcode", pluginName);
			plugins.put(pluginName, pluginInfo);
		}
		try {
			URL urlobj = new URL(url);
			EUMLog.log("default", "<===== Plugin Updater Initiated =====>  "); // No I18N
			// Only the path part of the URL is passed to the connection; failures are printed and
			// not rethrown.
			Response rsp = conn.PostXml(urlobj.getFile(), plugins.toString(), headersPair);
			EUMLog.log("default", "<===== Response of Poller Plugin Update ====>" + rsp.getStatusCode()); // No I18N
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns - when the version cannot be read, including for OPM on a JVM whose data model is
	 * not 64-bit.
	 */
	private String getVersion(String pluginName) {
		DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
		String version = "-";
		try {
			if (pluginName.equals("OPM")
					&& !System.getProperty("sun.arch.data.model").equals("64"))
				return version;
			XPath xPath = XPathFactory.newInstance().newXPath();
			// do not resolve external entities from the parsed file
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setExpandEntityReferences(false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document opmXML;
			// Reads update_conf.xml under eum.home and the OPM.homeDir path for whatever plugin
			// name is given, then takes the value attribute of the property named ProductVersion.
			try (FileInputStream in = new FileInputStream(System.getProperty("eum.home") + File.separator
					+ ObjectHolder.getpluginModules().getProperty("OPM.homeDir")
					+ File.separator + "conf" + File.separator + "update_conf.xml")) {
				opmXML = builder.parse(in);
			}

			Node versionNode = (Node) xPath.evaluate("//property[@name=\"ProductVersion\"]", opmXML,
					XPathConstants.NODE);
			version = versionNode.getAttributes().getNamedItem("value").getNodeValue();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable th) {
			th.getMessage();
			EUMLog.log("default", th.getMessage());
		}
		return version;
	}

	/**
	 * Checks in order: a non-64-bit JVM gives 9, an unloaded plugin module gives 6, and an initial
	 * start gives 2. Otherwise the result is 1 when pollerStatus marks OPM as true, and 0 in every
	 * other case.
	 */
	private Integer getStatus(String pluginName, boolean initialStart) {
		int status = 0;
		if (!System.getProperty("sun.arch.data.model").equals("64"))
			return 9;
		else if (!ObjectHolder.getModules()
				.containsKey(ObjectHolder.getpluginModules().getProperty(pluginName + ".moduleName")))
			return 6;
		else if (initialStart) {
			return 2;
		} else {
			if (ObjectHolder.pollerStatus != null && ObjectHolder.pollerStatus.containsKey("OPM")) {
				if (ObjectHolder.pollerStatus.get("OPM").equals("true")) {
					status = 1;
				}
			} else {
				EUMLog.log("default",
						"[Server Communication Service ] : OPM is still not started.So not sending status");
			}
		}
		return status;
	}

	private ArrayList<String> getPluginList() {
		ArrayList<String> list = new ArrayList<String>();
		 list.add("OPM");
		return list;
	}
}
