/*
 * Runs a standalone listener that accepts TCP connections and hands each one to a
 * URLSubAgentCollector on a cached thread pool. main first calls loadProps, which takes the port
 * and the sub-agent flag from conf/urlsubagent.conf under the eum.home directory, or writes that
 * file when it is missing or empty, and can also register the Bouncy Castle provider. Only then
 * does main build the single instance and call start with the resulting static port. The
 * constructor registers a shutdown hook that logs the monitor ids in
 * URLSubAgentCollector.inProgressMonitors, a list each collector adds to and removes from.
 */
package com.calvodex.eum.url.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.Security;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.BooleanUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

class URLSubAgent {
    /**
     * Default listening port; loadProps may replace it from the conf file or with the next port
     * Util.checkPort accepts, and main passes the final value to start.
     */
    private static  int port = 9999;
    /**
     * Read from the isSubagentRequired conf entry and handed to Constants.setSubagentRequired; it
     * starts as true, which is also what loadProps writes into a new conf file.
     */
    private static boolean isSubagentRequired = Boolean.TRUE;
    private static Logger logger = Logger.getLogger("URL");
    /**
     * Created lazily by getInstance and returned on every later call.
     */
    private static URLSubAgent urlSubAgent = null;
    /**
     * Runs one URLSubAgentCollector per accepted connection.
     */
    private ThreadPoolExecutor subAgent = null;
    private ServerSocket serverSocket = null;
    
    /**
     * Registers the shutdown hook before the pool exists; the cast works because
     * Executors.newCachedThreadPool returns a ThreadPoolExecutor.
     */
    public URLSubAgent () {
    	
        registerForShutDown();
        logger.log(Level.SEVERE, "URLSubAgent : newCachedThreadPool SubAgent Thread Pool created");
        
        
        subAgent = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        
        
    }
    
    /**
     * The null check is unsynchronized; main is the only caller shown.
     */
    public static URLSubAgent getInstance() {
        if (urlSubAgent == null) {
            urlSubAgent = new URLSubAgent();
        }
        return urlSubAgent;
    }
    
    public static int getPort () {
        return port;
    }
    
    /**
     * loadProps must run before start so that the port read or chosen there is the one bound; any
     * exception from start, including a failed bind, is logged and main returns.
     */
    public static void main(String[] args) {
        
        loadProps();
    	try {
            URLSubAgent agent = URLSubAgent.getInstance();
            agent.start(port);
        } catch(Exception e) {
            logger.log(Level.SEVERE, "URLSubAgent : Exception occured while starting URLSubAgent - "+e);
			logger.log(Level.SEVERE, Util.getStackTrace(e));
        }
    }
    
    /**
     * Three cases: a non-empty conf file supplies port and flag; otherwise, if Util.checkPort
     * rejects the current port, getAvailableFreePort picks one, it is written to a new conf file
     * with isSubagentRequired=true and passed to Constants.setSubAgentPort; if the current port
     * passes, it is written the same way but Constants.setSubAgentPort is not called.
     */
    public static void loadProps() {
    	String serverDir = System.getProperty("eum.home");
        Properties subagentProps = null;
        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        Properties writeProps = null;
        subagentProps =  new Properties();
        try {
            // If eum.home is unset, string concatenation turns the null into the text null at the
            // start of the path.
            file = new File(serverDir+File.separator+"conf"+File.separator+"urlsubagent.conf");
            // An existing but empty file is treated like a missing one and gets overwritten below.
            if(file.exists() && file.length() > 0) {
                fileInputStream = new FileInputStream(file);
                subagentProps.load(fileInputStream);
                // A missing key makes toString throw; the catch below logs it, the call to
                // Constants.setSubagentRequired is skipped, and port keeps the value it had.
                port = Util.parseInt(subagentProps.get("subagent.port").toString(), port);
                // BooleanUtils.toBoolean gives true for words such as true, yes or on in any case,
                // and false for any other text.
                isSubagentRequired = BooleanUtils.toBoolean(subagentProps.get("isSubagentRequired").toString());
                logger.log(Level.SEVERE, "URLSubAgent : urlsubagent.conf file exists - "+subagentProps);
            } else {
                boolean portCheck = Util.checkPort(port);
                if (!portCheck) {
                    // For example, if 9999 fails the check and 10000 passes, port becomes 10000,
                    // and that value is written to the file and given to Constants.
                    port = getAvailableFreePort(port);
                    logger.log(Level.SEVERE, "URLSubAgent : Available Free Port for URLSubAgent - "+port);
                    writeProps =  new Properties();
                    writeProps.put("subagent.port", port+"");
                    writeProps.put("isSubagentRequired",String.valueOf(Boolean.TRUE));
                    fileOutputStream = new FileOutputStream(file);
                    writeProps.store(fileOutputStream, null);
                    Constants.setSubAgentPort(port);
                } else {
                    writeProps =  new Properties();
                    writeProps.put("subagent.port", port+"");
                    writeProps.put("isSubagentRequired",String.valueOf(Boolean.TRUE));
                    fileOutputStream = new FileOutputStream(file);
                    writeProps.store(fileOutputStream, null);
                    logger.log(Level.SEVERE, "URLSubAgent : Available Free Port for URLSubAgent - "+port);
                    
                }
            }
            // Reached only when nothing above threw.
            Constants.setSubagentRequired(isSubagentRequired);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "URLSubAgent : Error while reading/processing urlsubagent.conf = "+Util.getStackTrace(ex));
        } finally {
            // Both streams are closed here whichever branch opened them; Properties.store and
            // Properties.load leave their streams open.
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // These system properties are checked after the conf handling whatever its outcome; only
        // the exact text true turns either option on.
        String site24x7 = System.getProperty("site24x7");
        String bouncyCastle = System.getProperty("enable.bouncy.castle");
        if(site24x7 != null && site24x7.equals("true")){
            ObjectHolder.setSite24x7(true);
        }
        if (bouncyCastle != null && bouncyCastle.equals("true")) {
            // insertProviderAt uses 1-based preference order, so Bouncy Castle becomes the third
            // provider consulted; if a provider named BC is already installed the call returns -1
            // and changes nothing.
            Security.insertProviderAt(new BouncyCastleProvider(), 3);
            logger.log(Level.INFO, "Setting Bouncy Castle at SubAgent Levelat port = 9999");
        }
        
    }
      
    /**
     * Walks upward one port per recursive call until Util.checkPort accepts one, e.g. 9999
     * rejected, 10000 accepted returns 10000; each rejected port adds one call to the stack.
     */
    public static int getAvailableFreePort (int port) {
        boolean portCheck = Util.checkPort(port);
        if (portCheck) {
            return port;
        } else {
            port = port+1;
        }
        port = getAvailableFreePort(port);
        return port;
    }
    
    /**
     * Blocks for the life of the agent: it binds the port, then accepts connections and dispatches
     * each to the pool until accepting fails on a closed socket.
     */
    private void start(int port) throws Exception {
    	
        String hostName = "localhost";
        
        try {
            // The host name is used only for logging; if lookup fails the default localhost stays.
            hostName = InetAddress.getLocalHost().getHostName();
            logger.log(Level.INFO, "URLSubAgent : SubAgent running on Hostname = " + hostName);
        } catch(UnknownHostException e) {
            logger.log(Level.SEVERE, "URLSubAgent : Unknown Host Exception = "+e);
        }
        
        serverSocket = null;
        Socket s = null;
        // Binds on all local addresses; a bind failure propagates out of start to main.
        serverSocket = new ServerSocket(port);
        logger.log(Level.SEVERE, "URLSubAgent : URLSubAgent started on port "+port);
        
        
      // Accept failures are logged; the loop ends only if the server socket is closed and
      // otherwise keeps listening.
      while(true) {
          try {
              
              //on client request we accept the socket
              s = serverSocket.accept();
               
          } catch(Exception e) {
              
              logger.log(Level.SEVERE, "URLSubAgent : Exception occured in URLSubAgent serversocket - "+e);
  			  logger.log(Level.SEVERE, Util.getStackTrace(e));
  			  if (serverSocket.isClosed()) {
  				  break;
  			  }
  			  continue;
          }
          
          // Pauses 10 ms after each accepted connection before dispatching it.
          Thread.sleep(10);
          URLSubAgentCollector urlAgent = new URLSubAgentCollector();
          // setSocket must come before execute, because run does nothing when the collector has no
          // socket.
          urlAgent.setSocket(s);
          // The cached pool starts a new thread when none is idle, so connections are not queued
          // behind busy ones.
          subAgent.execute(urlAgent);
           
       }
     
    }
    
    public void registerForShutDown() {
    	
    	logger.log(Level.INFO, "URLSubAgent : Shutdown hook Registered for URLSubAgent");
    	
        // The hook runs when the JVM exits normally or is signalled to terminate, and it only
        // writes log lines.
        Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
            public void run() {
                
            	logger.log(Level.SEVERE, "URLSubAgent : Active Monitors in progress - "+URLSubAgentCollector.inProgressMonitors);
                logger.log(Level.SEVERE, "URLSubAgent : ShutDown Hook called");
                
            }
        });
        
       
    }
   
}
