/*
 * Boots the agent process. main adjusts the logging and home system properties, then start runs
 * one-time install setup, takes the single-instance lock, reads mail, network-check and port
 * settings, and launches each module class listed in conf/modules.conf on its own thread. Each
 * module is loaded through the shared URLClassLoader, registered in moduleObj and started through
 * ServerInterface, while the calling thread polls isStarted every two seconds until all registered
 * modules report started. The static maps moduleObj and moduleThreads are shared by the start
 * threads, the pollers, the tray thread and the shutdown paths. A failed module start and the JVM
 * shutdown hook both end in shutDownAllModule, which removes the lock file, stops modules and
 * sends one notification mail.
 */
package com.calvodex.eum.agent.startup;

import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.Site24x7StartupActions;
import com.calvodex.eum.realbrowser.task.RBMConsoleTask;
import com.calvodex.eum.realbrowser.util.RBMConsoleUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.LaunchWebConsole;
import com.calvodex.eum.util.NetworkSanityChecker;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.util.XMLParser;

import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import net.sf.json.JSONObject;

public class Starter {

    /**
     * Thread created for each module by startModules, keyed by the module's key in modules.conf;
     * the shutdown methods interrupt these threads.
     */
    private static HashMap<String, Thread> moduleThreads = new HashMap<String, Thread>();
    /**
     * Server instance per module key. The module's own thread puts it here before startServer
     * runs, so isStarted sees a module only once its class has loaded and been instantiated.
     * Pollers read this map while start threads write it, which is why loops over it catch
     * ConcurrentModificationException.
     */
    private static HashMap<String, ServerInterface> moduleObj = new HashMap<String, ServerInterface>();
    /**
     * Stays true until start replaces it with the detected OS; it gates the tray icon and the OS
     * info script.
     */
    private static boolean iswindows = true;
    private static boolean isService = false;
    private static boolean showSplash = true;
    public static Starter starter = null;
    public static boolean serverInitialized = false;
    private static HashMap moduleStatus = new HashMap();
    /**
     * Set by shutDownAllModule the first time it sends the shutdown mail, so the failure path and
     * the shutdown hook together send at most one.
     */
    public static boolean shutDownMail = false;
    static String module = "default";
    
    public static Starter getInstance() {
        if(starter == null)
            starter = new Starter();
        return starter;
    }
    
    /**
     * The order of steps matters. Logging must exist before anything logs, and initialActions
     * takes the lock file and applies first-run settings such as launch.browser before they are
     * read. Mail settings load before checkAndChangePorts may send a mail, and the exception
     * handler and shutdown hook are installed before any module thread starts. Any exception skips
     * the remaining steps and is only printed.
     */
    public void start() {
        try{
            EUMLog.initializeLog();
            iswindows = Util.isWindows();
            EUMLog.log(FormatUtil.getString(FormatUtil.getString("product.name")+" Agent Starts in "+(iswindows? "Windows":"Linux")));
            initialActions();
            if(iswindows){
            	Trayicon tray = new Trayicon();
                tray.start();
                getOSInfo();
            }
            Util.updateMailServerProps();
            loadPollerNetworkCheckData();
            Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandler());
            addShutdownHook();
            String site24x7 = System.getProperty("site24x7");
            // In this mode the agent reports a restart (agentRestart = 1) to the servlet, marks
            // the shared holder and loads proxy details before ports and modules are handled.
            if(site24x7 != null && site24x7.equals("true")){
            	JSONObject finalData = new JSONObject();
            	finalData.put("agentRestart", 1);
            	RBMConsoleUtil.sendDataToServlet(finalData,false);
            	ObjectHolder.setSite24x7(true);
                Site24x7StartupActions.init();
                NetworkSanityChecker.getInstance().readAndSetProxyDetails();
            }
            else{
            	ObjectHolder.setSite24x7(false);
            }
            String portCheck = System.getProperty("port.check");
            // Port checking runs only when port.check is exactly true; it may rewrite
            // eumPorts.conf or end the process.
            if(portCheck != null && portCheck.equals("true")){
                checkAndChangePorts();    
            }
            EUMLog.consolePrintln("     [ "+FormatUtil.getString("product.name")+" ]");
            // Modules start on a separate thread so this thread can poll; startModules returns
            // once each module thread is launched, not once the modules are up.
            Thread startModulesThread = new Thread(){
                public void run(){
                    startModules();
                }
            };
            startModulesThread.start();
            // Blocks until every registered module reports started. If no module ever registers,
            // moduleObj stays empty, isStarted stays false and this loop does not end.
            while(!isStarted()){
                Thread.currentThread();
                Thread.sleep(2000);
            }
            EUMLog.consolePrintln("     [ "+FormatUtil.getString("product.name")+" ][ Started Successfully ] ");
            // The description is printed only when the lookup returns something other than the key
            // itself, which is how an unset resource shows up here.
            if(!FormatUtil.getString("product.startup.description").equals("product.startup.description")){
                EUMLog.consolePrintln("     [ "+FormatUtil.getString("product.startup.description")+" ] ");
            }
            String brow_launch = System.getProperty("launch.browser","false");
            if(brow_launch != null && brow_launch.equals("true")){
                Thread launchBrowserThread = new Thread() {
                    public void run() {
                        LaunchWebConsole.launchEumWeb();
                        LaunchWebConsole.launchEumBestPractices();
                    }
                };
                launchBrowserThread.start();
            }
            // RBMConsoleTask runs at once and then every 5*60*1000 = 300000 ms, that is every five
            // minutes, on the Timer's own non-daemon thread.
            if(site24x7 != null && site24x7.equals("true")){
                TimerTask rbmConsoleTask = new RBMConsoleTask();
                Timer timer = new Timer();
                int period = 5*60*1000;
                timer.schedule(rbmConsoleTask,0, period);
                EUMLog.log("RBMTask scheduled for period :: "+period);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }
    
    
    /**
     * For each entry of conf/eumPorts.conf, picks the port to use, sets it as a system property
     * and collects it into a new property set that then replaces the file. Example with
     * port.autocheck true: eum.http.port=8080 is occupied, so getAvailablePort(8080) tests 8081
     * upward, and the first free port, say 8081, goes both to the file and to the eum.http.port
     * system property.
     */
    private void checkAndChangePorts(){
    	String tomcatPortcheck = System.getProperty("port.autocheck", "false").toLowerCase();
        String portsFileStr = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"eumPorts.conf";
        Properties portProps = new Properties();
        if(new File(portsFileStr).exists()){
            portProps = ObjectHolder.readProperties(portsFileStr);
            OutputStream fos = null;
            try{
                Properties newPortProps = new Properties();
                for(Enumeration e = portProps.keys();e.hasMoreElements();){
                    String key = (String)e.nextElement();
                    String value = portProps.getProperty(key);
                    String site24x7 = System.getProperty("site24x7");
                    // In site24x7 mode, a non-blank site24x7.https.port or site24x7.http.port
                    // overrides the file's value for eum.https.port or eum.http.port, and the
                    // override is what gets tested and saved.
                    if(site24x7 != null && site24x7.equals("true")){
                    	String site24x7_https_port = System.getProperty("site24x7.https.port");
                    	if(site24x7_https_port != null && key != null && site24x7_https_port.trim().length() > 0 && key.trim().equals("eum.https.port")){
                    		value = site24x7_https_port.trim();
                    	}
                    	String site24x7_http_port = System.getProperty("site24x7.http.port");
                    	if(site24x7_http_port != null && key != null && site24x7_http_port.trim().length() > 0 && key.trim().equals("eum.http.port")){
                    		value = site24x7_http_port.trim();
                    	}
                    }
                    // An empty value aborts the whole loop through the outer catch before the file
                    // is opened, so eumPorts.conf stays unchanged and later keys get no system
                    // property.
                    if (value.equals(""))
                            throw new IllegalArgumentException("Value not Specified For key ["+key+"] in eumPorts.conf.");
                    try{
                        if(isPortOccupied(Integer.parseInt(value))) {
                            // Unless port.autocheck is true, an occupied port is fatal: a
                            // notification mail is sent and the process exits with status 26,
                            // which also runs the shutdown hook.
                            if(tomcatPortcheck.equals("true")){
                                int availablePort = getAvailablePort(Integer.parseInt(value));
                                newPortProps.setProperty(key,""+availablePort);
                                System.setProperty(key,""+availablePort);
                            }
                            else{
                                System.setProperty(key,value);
                                Util.sendShutDownNotificationMail(FormatUtil.getString("eum.notification.header"), FormatUtil.getString("eum.portoccupied.text",new String[]{value}),
	                                FormatUtil.getString("eum.shutdown.portocc.text",new String[]{value}), FormatUtil.getString("eum.shutdown.notify"));
                                System.exit(26);
                            }
                        }
                        else{
                            newPortProps.setProperty(key, value);
                            System.setProperty(key, value);
                        }
                    }
                    catch(NumberFormatException nfe){
                        // A non-numeric value is not tested as a port; it is kept as it is in both
                        // the file and the system properties.
                        newPortProps.setProperty(key, value);
                        System.setProperty(key, value);
                    }
                }
                // Properties.store writes a comment line and a timestamp line ahead of the
                // entries, so the rewritten file's layout can differ from the original even when
                // no port changed.
                fos = new FileOutputStream(new File(portsFileStr));
                newPortProps.store(fos,"EUM Ports");

            }catch(Exception e){
                e.printStackTrace();
            }finally{
            	if(fos != null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        else{
            // Without eumPorts.conf the agent cannot choose its ports, so it mails a notice and
            // exits with status 0.
            Logger.getLogger((Starter.class).getName()).info("[Property file eumPorts.conf does not exist ]");
            Util.sendShutDownNotificationMail(FormatUtil.getString("eum.notification.header"), FormatUtil.getString("eum.eumPortsfile.notify"),
			    "", FormatUtil.getString("eum.shutdown.notify"));
            System.exit(0);
        }
    }
    
    
    /**
     * Tests a port by binding a ServerSocket to it on all local addresses. A successful bind means
     * free, and the socket is closed again at once. Any IOException, including a bind refused for
     * lack of permission, counts as occupied.
     */
    public static boolean isPortOccupied(int port){
        ServerSocket ss = null;
        boolean occupied = false;
        try{
            ss = new ServerSocket(port);
            ss.setSoTimeout(10);
            EUMLog.log("[ PORT  :: "+port+" available]");
            ss.close();
            occupied = false;
        }
        catch(IOException e){
            occupied = true;
            EUMLog.log("[ PORT  :: "+port+" not available]");
        }
        finally{
            try{
                if (ss != null) {
                    if (!occupied) {
                        ss.close();
                    }
                }
            }
            catch (IOException ie) { }
        }
        return occupied;
    }

    /**
     * Returns the first free port strictly above the given one, because the increment happens
     * before the first test. A port of zero or below starts the search at 1024, so 1025 is the
     * first candidate.
     */
    public static int getAvailablePort(int port){
        port = port > 0 ? port : 1024;
        do{
            port++;

        }while(isPortOccupied(port));

        return port;
    }

    public static boolean startModules() {
        return startModules(null);
    }
    /**
     * Reads conf/modules.conf, where each key maps to a module class and an optional key_args
     * entry holds its arguments split on single spaces; for example, rbm=com.example.Server with
     * rbm_args=-a 1 starts rbm with ["-a", "1"]. With a name given, only that key is considered.
     * Properties enumeration follows hash order, so start order does not follow the file. The
     * result is always true; failures are only printed.
     */
    public static boolean startModules(String moduleName) {
        try {
            ObjectHolder.getInstance();
            Properties prop = ObjectHolder.readProperties(System.getProperty("eum.home")+File.separator+"conf"+File.separator+"modules.conf");
            Enumeration en = prop.keys();
            while(en.hasMoreElements()) {
                String key = (String) en.nextElement();
                if(moduleName != null && !moduleName.equals(key)) {
                    continue;
                }
                String mod = prop.getProperty(key);
                if(key.endsWith("_args"))
                    continue;
                String[] arg = null;
                if(prop.containsKey(key + "_args")) {
                    String args = (String) prop.get(key + "_args");
                    arg = args.split(" ");
                }
                else {
                    arg = new String[0];
                }

                // A module with no registered server, or with one that does not report started, is
                // launched again, and its new thread replaces the old entry in moduleThreads.
                boolean isStarted = moduleObj.containsKey(key) ? moduleObj.get(key).isStarted(): false;
                if(!isStarted) {
                    Thread t = startModule(key, mod, arg);
                    moduleThreads.put(key, t);
                }

            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Returns the started thread at once, or null if creating it failed; loading and starting the
     * module happen later on that thread.
     */
    public static Thread startModule(String name, String className, String[] args) {
        Thread t = null;
        try{
            final String modName = name;
            final String modClass = className;
            final String[] arg =args;
            t = new Thread() {
                public void run() {
                    try {
                        ObjectHolder.getInstance();
                        URLClassLoader ucl = ObjectHolder.getUrlClassLoader();
                        // The module runs with the shared URLClassLoader as its context loader, so
                        // class lookups through the thread context resolve against that loader.
                        setContextClassLoader(ucl);
                        Class serverClass = ucl.loadClass(modClass);
                        // The class needs a public no-argument constructor and must implement
                        // ServerInterface. A failure here, or any exception from startServer,
                        // takes down all modules.
                        ServerInterface server = (ServerInterface) serverClass.newInstance(); 
                        // Registering before startServer makes the module visible to isStarted,
                        // which keeps the startup wait going until this server reports started.
                        moduleObj.put(modName, server);
                        server.startServer(arg);
                        EUMLog.log(module, "[ Starter ] [ " + modName + " ] [ STARTED ]");     
                    }
                    catch (Exception apExp) {
                        EUMLog.log(module, "[ Starter ] Exception Found while starting the module : " + modName + " - "+ apExp.getMessage());
                        EUMLog.log(module, "[ Starter ] Going to Shutdown the Agent");
                        apExp.printStackTrace();
                        shutDownAllModule();
                        // An interrupt is shutdownModule stopping this module, not a failed start.
                        if (!(apExp instanceof InterruptedException)) {
                            System.exit(1);
                        }
                        
                    }
                }
            };
            t.start();
            
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * Stops one module by name and interrupts its thread; its entries stay in both maps. An
     * unknown name raises an exception that is logged here.
     */
    public static void shutdownModule(String name) {
        EUMLog.log("AGENT", "[ Starter ] Shutting Down the Module : "+name);
        try{
            ServerInterface server = moduleObj.get(name);
            if(server.isStarted())
                server.shutDown();
            EUMLog.log("AGENT", "[ Starter ] Shutting Down the Module Completed : "+name);
            Thread t = moduleThreads.get(name);
            t.interrupt();
            t=null;
        }
        catch (Exception e) {
            EUMLog.log("AGENT", "[ Starter ] Error occurred while Shutting Down the Module : " + name);
            e.printStackTrace();
        }
    }

    /**
     * Runs from a module thread whose start failed and again from the JVM shutdown hook that the
     * following System.exit triggers, so it can run twice; only the mail part is guarded against
     * repeating.
     */
    public static void shutDownAllModule() {
        try {
            EUMLog.log("AGENT", "[ Starter ] Shutting Down the Modules");
            try{
                // Removing the lock file first lets a new instance start even if a later step
                // fails; the path is relative to the working directory, the same as in
                // initialActions.
                File lckFile = new File("eum.lck");
                if(lckFile.exists()){
                    lckFile.delete();
                }
            }
            catch(Exception e){
            }
            EUMLog.log("AGENT", "ShutDown ::: "+moduleObj);
            for (Iterator<Map.Entry<String, ServerInterface>> it = moduleObj.entrySet().iterator(); it.hasNext();) {
                try {
                    Map.Entry<String, ServerInterface> mod= it.next();
                    EUMLog.log("AGENT", "Shut Down the Module : "+mod.getKey());
                    ServerInterface server = mod.getValue();
                    server.shutDown();
                }
                catch (ConcurrentModificationException cme) {
                    // A concurrent change to the map ends the server loop early; the thread
                    // interrupts and the mail still follow.
                    break;
                }
                catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
            Set set = moduleThreads.keySet();
            Iterator itr = set.iterator();
            while(itr.hasNext()) {
                Thread t = moduleThreads.get((String) itr.next());
                t.interrupt();
                t=null;
            }
            // Prints the current call stack to standard error, showing which path triggered the
            // shutdown.
            Thread.dumpStack();
        }
        catch (Exception e) {
         
    
            e.printStackTrace();
        }
        //sends mail notification for normal shutdown.
        try{
            if(!shutDownMail){
                shutDownMail = true;
                EUMLog.log("Shut Down Mail Notification ");
                Util.sendShutDownNotificationMail(FormatUtil.getString("eum.notification.header"), FormatUtil.getString("eum.normal.shutdown"),
				    "", FormatUtil.getString("eum.shutdown.notify"));
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True only when moduleObj is non-empty and each server in it reports started. A concurrent
     * change to the map counts as not started, so the caller simply polls again. An exception from
     * a single server is printed without changing the result.
     */
    public static boolean isStarted() {
        boolean started = true;
        for (Iterator<Map.Entry<String, ServerInterface>> it = moduleObj.entrySet().iterator(); it.hasNext();) {
            try {
                ServerInterface server = it.next().getValue();
                if(!server.isStarted()){
                    started = false;
                }
            }
            catch (ConcurrentModificationException cme) {
                started = false;
                break;
            }
            catch (Exception exp) {
                exp.printStackTrace();
            }
        }
        if(moduleObj.size() == 0) {
            started = false;
        }
        return started;
    }

    /**
     * The hook thread runs shutDownAllModule when the JVM ends normally, through System.exit or on
     * a termination signal. The exits in checkAndChangePorts come after this point; those in
     * initialActions happen before the hook is added.
     */
    public void addShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try{
                    EUMLog.log(module, "[ Starter ] Shutdown Hook Started");
                    Starter.shutDownAllModule();
                }
                catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        boolean updated = false;

        public UncaughtExceptionHandler() {
        }

        public void uncaughtException(Thread th, Throwable ex) {
            // An OutOfMemoryError is matched by its text. The first one ends the JVM with status
            // 104, and the updated flag stops later ones, which may arrive while shutdown runs,
            // from calling exit again. Other throwables are only logged, and the thread ends.
            if(ex.toString().indexOf("java.lang.OutOfMemoryError")>=0){
                EUMLog.log(module, "[ Starter ] [ Out Of Memory exception Caught ] ");
                if (updated) {
                    EUMLog.log(module, "[ Starter ] [ Out of Memory Error already Updated ]");
                }
                else{
                    updated = true;
                    Runtime.getRuntime().exit(104);
                }
            }
            else {
                EUMLog.log(module, "[ Starter ] You crashed thread " + th.getName());
                EUMLog.log(module, "[ Starter ] Exception was: "+ ex.toString());
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Shows the tray icon, then polls isStarted every two seconds and tells the tray once the
     * modules are up. Any exception, including an interrupt, silently ends the thread.
     */
    public static class Trayicon extends Thread{
        public void run(){
            try{
                String[] args = new String[5];
                AMUtilsTrayIcon.main(args);
                while(!isStarted()) {
                    Thread.currentThread();
                    Thread.sleep(2000);
                }
                AMUtilsTrayIcon.serverStarted();
            }catch(Exception e){ }  
      }  
    }
    
    /**
     * Expects a locale such as en_US: characters 0-1 give the language (en) and everything after
     * index 2 gives the country (US). A trimmed string shorter than three characters throws before
     * the try, into the caller's catch.
     */
    private static void updateLocale(String locale){
        String language = locale.trim().substring(0, 2);
        String country = locale.trim().substring(3);
        FileOutputStream fos =null;
        try{
            File eumServerProp = new File("."+File.separator+"conf"+File.separator+"EUMServer.properties");
            StringBuffer buffer = new StringBuffer();
            if(eumServerProp != null) {
                BufferedReader envreader = new BufferedReader(new FileReader(eumServerProp));
                String line = null;
                while((line = envreader.readLine()) != null) {
                    // Any line that contains the key text, including a commented-out one, is
                    // replaced in full by key=value; all other lines are kept, and each line is
                    // written back ending in \n.
                    if(line.indexOf("eum.server.language") != -1) {
                        line = "eum.server.language="+language;
                    }
                    else if(line.indexOf("eum.server.country") != -1) {
                        line = "eum.server.country="+country;
                    }
                    buffer.append(line+"\n");
                }
                envreader.close();
                byte[] b = buffer.toString().getBytes();
                fos = new FileOutputStream(eumServerProp);
                fos.write(b);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
        	try{
        		fos.close();
        	}catch (Exception e){
        		EUMLog.log("FileOutputStream not closed properly :"+e.getMessage());
        	}
        }
    }
    
    /**
     * Runs before any module starts. When the .eum marker file is missing, it performs first-run
     * setup from conf/install.txt; it then applies probe settings and takes the single-instance
     * lock.
     */
    private static void initialActions() {
        try {
            File f = new File(".eum");
            // The .eum marker is created only if XMLParser.updateAPPServer succeeds, so a failed
            // setup is repeated on the next start.
            if(!f.exists()) {
                EUMLog.log("First Time Agent Startup");
                String installFileLoc = "."+File.separator+"conf"+File.separator+"install.txt";
                Properties prop = Util.getFileAsProperties(installFileLoc);
                if(prop != null) {
                	String isProbe = System.getProperty("agent.probe");
            		// In probe mode, the install key and the proxy values from install.txt are
            		// copied into conf/serveragent.config, with PROXY_USER and PROXY_PASS stored
            		// as PROXY_USERNAME and PROXY_PASSWORD. The defaults are false, an empty host,
            		// port 80 and empty credentials.
            		if(isProbe != null && isProbe.equalsIgnoreCase("true")) {
            			Properties probeProp = Util.getFileAsProperties("."+File.separator+"conf"+File.separator+"serveragent.config");
            			if(prop.containsKey("S24X7KEY") && prop.get("S24X7KEY") != null) {
            				probeProp.setProperty("CUSTOMERID", ""+prop.get("S24X7KEY"));
            				probeProp.setProperty("PROXY", Util.getProperty(prop,"PROXY", "false"));
            				probeProp.setProperty("PROXY_HOST", Util.getProperty(prop,"PROXY_HOST", ""));
            				probeProp.setProperty("PROXY_PORT", Util.getProperty(prop,"PROXY_PORT", "80"));
            				probeProp.setProperty("PROXY_USERNAME", Util.getProperty(prop,"PROXY_USER", ""));
            				probeProp.setProperty("PROXY_PASSWORD", Util.getProperty(prop,"PROXY_PASS", ""));
            				Util.updatePropertyFile("."+File.separator+"conf"+File.separator+"serveragent.config", probeProp);
            			}
            		}
            		String app_host = Util.getProperty(prop, "APM_HOSTNAME", "");
                    String app_port = Util.getProperty(prop, "APM_PORTNUMBER", "");
                    String app_user = Util.getProperty(prop, "APM_USERNAME", "");
                    String app_pass = Util.getProperty(prop, "APM_PASSWORD", "");
                    String locale = "";
                    // The locale is written to EUMServer.properties before FormatUtil.loadProps
                    // reloads the resources, so later messages use the new language.
                    if(prop.getProperty("APM_LANGUAGE") != null) {
                        System.setProperty("locale",prop.getProperty("APM_LANGUAGE"));
                        locale = prop.getProperty("APM_LANGUAGE");
                        EUMLog.log("locale :"+locale);
                        updateLocale(locale);
                        FormatUtil.loadProps();
                    }
                    // Any INSTALL_MODE other than SILENT, including an absent one, which defaults
                    // to NORMAL, sets launch.browser to true for the check in start.
                    System.setProperty("launch.browser", prop.getProperty("INSTALL_MODE","NORMAL").equals("SILENT")?"false":"true");
                    Hashtable props = new Hashtable();
                    props.put("host", app_host);
                    props.put("port", app_port);
                    props.put("username", app_user);
                    props.put("password", app_pass);
                    ArrayList list = new ArrayList();
                    list.add(props);

                    // The host, port, user and password from install.txt are passed as a one-entry
                    // list holding a Hashtable with the keys host, port, username and password.
                    if(XMLParser.updateAPPServer(list)) {
                        f.createNewFile();
                    }
                }
            }
            String isProbe = System.getProperty("agent.probe");
            // Must come before the lock check: in probe mode run as a service, a lock left by an
            // earlier run is deleted, so the check below does not stop the agent.
            if(isProbe != null && isProbe.equals("true")){
                // Runs here so that modules.conf is corrected before startModules reads it.
                pollerBugFixOnBuild1300();
                ObjectHolder.setProbe(true);
                String serviceStart = System.getProperty("services");
                if(serviceStart != null && serviceStart.equals("true")){
                    EUMLog.log("default","----------------- Starting as a Service --------------");
                    File file = new File("eum.lck");
                    if(file.exists()){
                        EUMLog.log("default","---------- Lock File not removed So deleting  ------------");
                        file.delete();
                    }
                }
            }
            // the lock file marks a running agent instance
            File lckFile = new File("eum.lck");
            // An existing lock means another instance is running or one ended without removing it;
            // the agent reports this and exits with status 0 before any shutdown hook is
            // registered.
            if(lckFile.exists()){
                // A headless JVM has no dialog; the text goes to the console.
                if(GraphicsEnvironment.isHeadless())
                    EUMLog.consolePrintln(FormatUtil.getString("product.name")+" already running.");
                else
                    JOptionPane.showMessageDialog(null, FormatUtil.getString("product.name")+" already running.");
                System.exit(0);
            }
            else{
                lckFile.createNewFile();
                // deleteOnExit removes the lock when the JVM ends normally; shutDownAllModule also
                // removes it.
                lckFile.deleteOnExit();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
   
    
    public static boolean checkServerRunning(){
        try{
            File lckFile = new File("eum.lck");
            if(!lckFile.exists()){
                return false;
            }
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Normalizes system properties before start. The logging manager setting is dropped unless the
     * log flag checked alongside it is exactly true, the logging config class is always dropped,
     * and eum.home defaults to the working directory.
     */
    public static void main(String[] args) {
        Starter starter = getInstance();
        Properties prop = System.getProperties();
        if((prop.getProperty("useZohoLogs") == null || !prop.getProperty("useZohoLogs").equals("true")) && prop.containsKey("java.util.logging.manager")) {
            prop.remove("java.util.logging.manager");
        }
        if(prop.containsKey("java.util.logging.config.class")) {
            prop.remove("java.util.logging.config.class");
        }
        if(!prop.containsKey("eum.home")){
            prop.put("eum.home", ".");
        }
        System.setProperties(prop);
        starter.start();  
    }
    
    /**
     * Called only on Windows. Runs osinfo.vbs with cscript from the working directory, saves its
     * standard output as conf/osinfo.properties and then loads that file. The output is read to
     * the end before waitFor, so the script cannot block on a full pipe.
     */
    private void getOSInfo(){
        EUMLog.log(module,"----------------- Getting OS INFO - Begins --------------");
        String commandOutput = "";
        Process p = null;
        OutputStream out = null;
        try{
            String scriptExecute = "cscript -nologo osinfo.vbs";
            p = Runtime.getRuntime().exec(scriptExecute);
            String filename = new File(".")+ File.separator+"conf"+File.separator+"osinfo.properties";
            out = new FileOutputStream(new File(filename));
            int read = 0;
            byte[] bytes = new byte[1024];
            while ((read = p.getInputStream().read(bytes)) != -1) {
                out.write(bytes, 0, read);
            }
            out.flush();
            out.close();
            p.waitFor();
            loadWindowsOSInfo();
            EUMLog.log(module,"----------------- Getting OS INFO - Begins --------------"+commandOutput);
        }
        catch(IOException ioe){
            ioe.printStackTrace();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
        	try{
                if(p != null){
                	p.getInputStream().close();
                	p.getOutputStream().close();
                	p.getErrorStream().close();
                	p.destroy();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Copies os.name, os.version and cpu.cores from conf/osinfo.properties into Constants; a
     * missing key leaves null.
     */
    public static void loadWindowsOSInfo(){
        FileInputStream confis=null;
        try{
            confis=new FileInputStream("conf"+File.separator+"osinfo.properties");
            Properties tmpagentConfig = new Properties();
            tmpagentConfig.load(confis);
            
            if(tmpagentConfig!=null){
            	Constants.windows_os=(String)tmpagentConfig.get("os.name");
            	Constants.windows_os_version=(String)tmpagentConfig.get("os.version");
            	Constants.windows_cpu_cores=(String)tmpagentConfig.get("cpu.cores");
            }
        }
        catch(Exception exc){
            exc.printStackTrace();
        }
        finally{
            try{
                confis.close();
            }
            catch(Exception exc){
                exc.printStackTrace();
            }
        }
    }
    
    /**
     * Reads url1 to url4 from conf/networkcheck.properties in that order, skipping missing or
     * empty ones. The holder's URL list is replaced only when at least one URL is found, so an
     * empty file keeps whatever was set before. A missing file is only logged.
     */
    public static void loadPollerNetworkCheckData(){
        FileInputStream confis=null;
        String filename = "conf"+File.separator+"networkcheck.properties";
        try{
            confis=new FileInputStream("conf"+File.separator+"networkcheck.properties");
            Properties tmpagentConfig = new Properties();
            tmpagentConfig.load(confis);
            ArrayList<String> data = new ArrayList<String>();
            if(tmpagentConfig!=null && tmpagentConfig.size()>0){
                if(tmpagentConfig.get("url1") != null && !((String)tmpagentConfig.get("url1")).isEmpty())
                    data.add((String)tmpagentConfig.get("url1"));
                if(tmpagentConfig.get("url2") != null && !((String)tmpagentConfig.get("url2")).isEmpty())
                    data.add((String)tmpagentConfig.get("url2"));
                if(tmpagentConfig.get("url3") != null && !((String)tmpagentConfig.get("url3")).isEmpty())
                    data.add((String)tmpagentConfig.get("url3"));
                if(tmpagentConfig.get("url4") != null && !((String)tmpagentConfig.get("url4")).isEmpty())
                    data.add((String)tmpagentConfig.get("url4"));
            }
            if(!data.isEmpty()){
                ObjectHolder.setPollernetworkcheckurls(data.toArray(new String[data.size()]));
            }
            String[] nUrls = ObjectHolder.getPollernetworkcheckurls();
            if(nUrls != null && nUrls.length > 0)
                EUMLog.log("Networkcheck urls loaded successfully: "+ObjectHolder.getPollernetworkcheckurls().toString());
            else
                EUMLog.log("No Networkcheck urls Configured. Configure Urls in conf/networkcheck.properties to check the network availability. ");
        }
        catch(FileNotFoundException e){
            EUMLog.log("agent", "File "+filename+" Not found. file present only for on-premise poller agents only");
        }
        catch(Exception exc){
            EUMLog.log("Networkcheck urls loading failed");
            exc.printStackTrace();
        }finally{
            try{
                if(confis != null)
                    confis.close();
            }catch(Exception exc){
                exc.printStackTrace();
            }
        }
    }
    
    /**
     * Reads OPM.moduleName and OPM.moduleClass from PluginModules.conf. If modules.conf lists that
     * module under a different class, the entry is rewritten to the plugin class; a module absent
     * from modules.conf is not added.
     */
    private static void pollerBugFixOnBuild1300(){
        try{
            String moduleFile = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"modules.conf";
            Properties moduleProps = Util.getFileAsProperties(moduleFile);
            
            String pluginFile = System.getProperty("eum.home")+File.separator+"conf"+File.separator+"PluginModules.conf";
            Properties pluginModProps = Util.getFileAsProperties(pluginFile);
            String pluginName = pluginModProps.getProperty("OPM.moduleName");
            String pluginClass = pluginModProps.getProperty("OPM.moduleClass");
            if(moduleProps.containsKey(pluginName) && !moduleProps.getProperty(pluginName).equals(pluginClass)){
                moduleProps.setProperty(pluginName,pluginClass);
                Util.updatePropertyFile(moduleFile,moduleProps);
                EUMLog.log(module, "pollerBugFixOnBuild1300 modules.conf updated.");
            }
        }catch(Exception e){
            EUMLog.log(module, "pollerBugFixOnBuild1300 unable to update modules.conf. Exception: "+e.getMessage());
            e.printStackTrace();
        }
    }
}
