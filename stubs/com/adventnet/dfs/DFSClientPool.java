/*
 * Stand-in for the outside distributed file store client (com.adventnet.dfs), which no registry
 * serves: hands out DFSClients for a user of a service. The store is a local folder,
 * ${eum.home}/dfs/<service>/<user>/<block>/<path>.
 */
package com.adventnet.dfs;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DFSClientPool {

	/** Idle clients kept per service and user. */
	private static final int MAX_IDLE_PER_USER = 8;

	private static final Map<String, LinkedList<DFSClient>> idle = new HashMap<String, LinkedList<DFSClient>>();

	private DFSClientPool() {
	}

	/** A client working on the files of user within service; reused from the pool when one is idle. */
	public static DFSClient getDFSClient(String user, String service) throws DFSException {
		String userName = checkName(user, "user");
		String serviceName = checkName(service, "service");
		String key = serviceName + "/" + userName;
		synchronized (idle) {
			LinkedList<DFSClient> list = idle.get(key);
			if (list != null && !list.isEmpty()) {
				DFSClient client = list.removeFirst();
				client.reset();
				return client;
			}
		}
		File root = new File(System.getProperty("eum.home", "."), "dfs");
		File userDir = new File(new File(root, serviceName), userName);
		return new DFSClient(userDir, serviceName, userName);
	}

	/** Gives a client back for reuse; clients beyond the idle limit are dropped. */
	public static void returnDFSClient(DFSClient client) {
		if (client == null) {
			return;
		}
		String key = client.getServiceName() + "/" + client.getUserName();
		synchronized (idle) {
			LinkedList<DFSClient> list = idle.get(key);
			if (list == null) {
				list = new LinkedList<DFSClient>();
				idle.put(key, list);
			}
			if (!list.contains(client) && list.size() < MAX_IDLE_PER_USER) {
				list.addLast(client);
			}
		}
	}

	private static String checkName(String name, String what) throws DFSException {
		String n = name == null ? "" : name.trim();
		if (n.length() == 0 || n.equals(".") || n.equals("..") || n.indexOf('/') >= 0 || n.indexOf('\\') >= 0
				|| n.indexOf(File.pathSeparatorChar) >= 0) {
			throw new DFSException("Invalid DFS " + what + " name: " + name);
		}
		return n;
	}
}
