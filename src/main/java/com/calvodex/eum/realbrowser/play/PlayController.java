/*
 * Serves one agent connection: it reads a single serialized Hashtable of monitor properties, runs
 * it through a RealBrowserExecutorPool, writes the resulting map back, and closes the connection.
 * Deserialization only resolves classes whose package is exactly java.lang or java.util. The
 * static inProgressMonitors list records the monitor id from the moment the request is read until
 * the reply is written or the run fails.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.agent.RealBrowserAgent;
import com.calvodex.eum.util.Constants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlayController implements Runnable {
	private static final Logger LOG = Constants.REALBROWSER_LOGS;					
	/**
	 * Shared across all worker threads; Vector's synchronized methods let concurrent controllers
	 * add and remove ids.
	 */
	public static Vector<String> inProgressMonitors = new Vector<String>();
		
	Socket clientSocket = null;
	Hashtable<Object,Object> monitorProperties = null;
	Map responseMap = null;
	RealBrowserAgent agent = null;
	ObjectOutputStream objectOutputStream = null;
	ObjectInputStream objectInputStream = null;
	int timeout = 130000;
	
	public PlayController() {
		
	}
	public PlayController(RealBrowserAgent agent){
		this.agent = agent;
	}
	
	public void setMonitorProperties(Properties monProps){
		this.monitorProperties = monProps;
	}
			
	@Override
	public void run(){
		String mid = null;
		// Set before sendResponse, which removes the id and closes the connection itself, so the
		// finally block only does that cleanup when no reply was attempted.
		boolean sent = false;
		try {
			if (clientSocket != null) {
				// The ObjectInputStream constructor reads the client's stream header, so this
				// blocks until the client starts writing.
				objectInputStream = new ObjectInputStream(new BufferedInputStream(clientSocket.getInputStream())) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isPermittedClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "Unexpected class in monitor properties");
						}
						return super.resolveClass(desc);
					}
				};
				objectOutputStream = new ObjectOutputStream(new BufferedOutputStream(clientSocket.getOutputStream()));
				monitorProperties = (Hashtable) objectInputStream.readObject();
				// A missing mid becomes the string "null", which is still added to and later
				// removed from inProgressMonitors.
				mid = monitorProperties.get("mid")+"";
				inProgressMonitors.add(mid);
				LOG.log(Level.SEVERE,"RBM PlayContrller : Receieved properties - "+monitorProperties);
				if(monitorProperties != null){
					RealBrowserExecutorPool executorPool = new RealBrowserExecutorPool();
					responseMap = executorPool.execute(monitorProperties);
					sent = true;
					sendResponse();
					// The reply is sent before shutdown so the client receives it before the
					// process exits.
					if(monitorProperties.containsKey("shutdown")){
						agent.shutDown();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (!sent) {
				if (mid != null) {
					inProgressMonitors.remove(mid);
				}
				closeConnection();
			}
		}
	}
	
	public void setSocket(Socket socket) {
		clientSocket = socket;
	}
	
	/**
	 * Strips any leading array brackets, accepts primitive arrays such as "[I" outright, and
	 * unwraps object arrays such as "[Ljava.lang.String;" to java.lang.String. Only classes
	 * directly in java.lang or java.util pass; java.util.concurrent classes and classes without a
	 * package are refused.
	 */
	private static boolean isPermittedClass(String className) {
		String name = className;
		if (name.startsWith("[")) {
			while (name.startsWith("[")) {
				name = name.substring(1);
			}
			if (name.length() == 1) {
				return true;
			}
			if (name.startsWith("L") && name.endsWith(";")) {
				name = name.substring(1, name.length() - 1);
			}
		}
		int idx = name.lastIndexOf('.');
		String pkg = idx < 0 ? "" : name.substring(0, idx);
		return "java.lang".equals(pkg) || "java.util".equals(pkg);
	}
	
	public void sendResponse() {
		try {
			if(objectOutputStream != null){
				// responseMap is null when execution failed, and in that case a null object is
				// written.
				objectOutputStream.writeObject(responseMap);
				objectOutputStream.flush();
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE,"RBM PlayContrller : Exception occured while waiting/sending response - "+e);
			e.printStackTrace();
		} finally{
			if (objectOutputStream != null && monitorProperties != null) {
				inProgressMonitors.remove(monitorProperties.get("mid")+"");
			}
			closeConnection();
		}
	}

	private void closeConnection() {
		try {
			if (objectInputStream != null) {
				objectInputStream.close();
			}
			if (objectOutputStream != null) {
				objectOutputStream.close();
			}
			if (clientSocket != null) {
				clientSocket.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Map<Object, Object> getResponse() {
		return responseMap;
	}
}
