/*
 * Opens a JMX connector over RMI from a map of connection settings. It builds the service URL from
 * host, port and JNDI path, and sends credentials only when both are given.
 */
package com.calvodex.eum.glassfish.datacollection;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMXUtil {

	/**
	 * Defaults to the URL form that also names the RMI server host.
	 */
	public static JMXConnector getConnector(Map agentInfo)throws Exception {
		return getConnector(agentInfo, false);
	}
	
	public static JMXConnector getConnector(Map agentInfo, 
			boolean glassfish)throws Exception {
		JMXConnector connector = null;
		
		String namingHost = (String)agentInfo.get( "TARGETNAME" );
		// PORTNO must be a numeric string; anything else throws NumberFormatException.
		int namingPort = Integer.parseInt((String )agentInfo.get( "PORTNO" ));
		String jndiPath = (String)agentInfo.get( "JNDIPATH" );
		String username = (String)agentInfo.get( "USERNAME" ) ;
		String password = (String)agentInfo.get( "PASSWORD" );
		
		// A host containing an underscore is replaced by its resolved IP address before the URL is
		// built.
		if (namingHost.indexOf("_") != -1) {
			InetAddress address = InetAddress.getByName(namingHost);
			namingHost = address.getHostAddress();
		}
		
		String serverProtocol = "rmi";
		String serverHost = namingHost;
		String rmiport = System.getProperty("monitor.jmx.rmi.port");
		String rmiportid = rmiport != null && !rmiport.trim().equals("") ? ":" + rmiport : "";
		JMXServiceURL url = null;
		// IPv6 literals need brackets in the URL, unless the caller already added them
		namingHost = serverHost = (namingHost.indexOf(":") != -1 && !namingHost.startsWith("[") ? ("[" + namingHost + "]") : namingHost);
		if(glassfish) {
			url = new JMXServiceURL( "service:jmx:"+serverProtocol+":///jndi/rmi://"+namingHost+":"+namingPort+jndiPath);
		} else {
			url = new JMXServiceURL("service:jmx:"+serverProtocol+"://"+serverHost+rmiportid+"/jndi/rmi://"+namingHost+":"+namingPort+jndiPath );
		}
		Map env = new HashMap();
        env.put("java.naming.factory.initial",
               "com.sun.jndi.rmi.registry.RegistryContextFactory");
        
        // A null user name or password means no credentials entry at all.
        if(username != null && password != null){
        	String[] credentials = new String[]{username, password};
        	env.put("jmx.remote.credentials",credentials);
        }
      
		connector = JMXConnectorFactory.connect(url, env);
		
		return connector;
	
}
}
