package com.calvodex.eum.vservers.poll.vmware;

import com.calvodex.eum.vservers.util.VMWareAPIUtil;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.PerfInterval;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMWareSessionHandler {

   /**
    * Lazily created singleton, assigned only inside the synchronized getInstance, so concurrent
    * first calls cannot create two instances.
    */
   private static VMWareSessionHandler user_session = null;    
    //keeps maps of device name -> ServerConnection and device name -> ServiceContent
	private boolean shutdown = false;
	/**
	 * Device name to ServerConnection; a concurrent map because the keepalive timer thread
	 * iterates and removes entries while callers of getVimService add them.
	 */
	private Map viConnectionMap = new ConcurrentHashMap();
    /**
     * Device name to ServiceContent, written alongside viConnectionMap but not pruned by the
     * keepalive task, so getServiceContent still answers for a device whose connection was
     * dropped.
     */
    private Map viServiceContentMap = new HashMap();
	private Timer timer = null;
    private static boolean show_DEBUG = true;
    
   
   /**
    * Keepalive period in seconds; multiplied by 1000 for Timer, 1200 s gives 1,200,000 ms, one
    * check every 20 minutes.
    */
   static final int KEEPALIVE_DELAY_SEC = 1200;
   /**
    * Reference whose type and value are both "ServiceInstance", built once in the static block
    * below.
    */
   public static final ManagedObjectReference SERVICE_INSTANCE_MOR;
   static
   {
      SERVICE_INSTANCE_MOR    = new ManagedObjectReference();
      SERVICE_INSTANCE_MOR.set_value("ServiceInstance");
      SERVICE_INSTANCE_MOR.setType("ServiceInstance");
   }
    private static Logger logger = Logger.getLogger("AGENT");

    /**
     * The first caller alone constructs and initialises the instance, so init runs once and only
     * one shutdown hook and one keepalive timer exist for the loaded class.
     */
    public static synchronized VMWareSessionHandler getInstance() {

        if(user_session == null) {
            user_session = new VMWareSessionHandler();
            user_session.init();
        }

        return(user_session);
    }

    private void init(){
    	// The hook is registered before the timer starts; the hook's shutdownAction cancels that
    	// timer.
    	addShutdownHook();
    	keepAliveSession();
    }

    private void addShutdownHook(){
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run() {
				logger.log(Level.INFO, " VMWare : vimonitor shutdown hook called for ==> " + viConnectionMap);
				shutdownAction();
			}
		});
    }

    /**
     * Callable directly as well as from the hook. Cancels the keepalive timer first so no further
     * check is scheduled, then logs out a snapshot of the stored connections; one try wraps the
     * whole loop, so a logout that throws stops the remaining logouts.
     */
    public void shutdownAction(){
    	try{
            logger.log(Level.INFO, " VMWare : vimonitor shutdown hook called for ==> " + viConnectionMap);
    		shutdown = true;
    		if(timer != null)
    		    timer.cancel();
            Collection sessionObjList = viConnectionMap.values();
            // Copying the values to an array gives a fixed snapshot to loop over while the map may
            // still change.
            ServerConnection[] valArr = (ServerConnection[])sessionObjList.toArray(new ServerConnection[sessionObjList.size()]);
	    	int size = valArr.length;
	    	for (int j = 0; j < size; j++) {
	    		ServerConnection sc = valArr[j];
	           sc.logout();	           	           
	           logger.log(Level.INFO, " VMWare : logout session for -->" + sc);
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    private void keepAliveSession(){
    	timer = new Timer();
    	try{

    		// The first run is immediate (delay 0), then runs follow at a fixed rate of one
    		// period.
    		timer.scheduleAtFixedRate(new TimerTask(){
    			@Override
    			public void run(){
    				long startTime = System.currentTimeMillis();
                    printDebug(" vmware.keepalivecheck.started !! ");
    				// Dead device names are collected here and removed only after the iteration
    				// finishes.
    				List cleanUpList = new ArrayList(2);
		            int size = viConnectionMap.size();
                    printDebug(" vmware.keepalive.session.size  "  + size );
		            Iterator viServiceIterator = viConnectionMap.keySet().iterator();
		            while(viServiceIterator.hasNext()){
		                // The per-device try keeps one failing check from ending the loop over the
		                // other devices.
		                try{
		                    String deviceName = (String)viServiceIterator.next();
		                    ServerConnection sc = getServerConnection(deviceName);
		                    boolean alive = isAlive(sc);
		                    if(!alive){
		                        cleanUpList.add(deviceName);
		                    }
                            printDebug("KeepAlive check for " + deviceName + " : " + alive);
		                }catch(Exception e){
		                    e.printStackTrace();
		                }
		            }
		            int limit = cleanUpList.size();
		            for(int i = 0;i<limit;i++){
		               String devName = (String)cleanUpList.get(i);
		               viConnectionMap.remove(devName);
		            }
		            long endTime = System.currentTimeMillis();
                    printDebug(" vmware.keepalivecheck.totaltime " + ((endTime - startTime)/1000) + "msec");
                }
    		},0,KEEPALIVE_DELAY_SEC * 1000);
    	}catch(Exception	e){
            logger.log(Level.WARNING, " VMWare KeepAlive session could not be completed.  ");
    		e.printStackTrace();
		}
    }

    public boolean isAlive(VimPortType service) {
        boolean alive = false;
        try {
            alive =true;
        } catch (Exception e) {
            printDebug("vmware.keepalivecheck.failed");
        }
        return alive;
    }

    /**
     * Gives false only for a null connection; for any other it calls getVimService on it and
     * reports true, and an exception from that call propagates, which the keepalive task catches
     * per device.
     */
    public boolean isAlive(ServerConnection sc) {
        boolean alive = false;
        if(sc == null)
            return alive;
       sc.getVimService();        
        try {
           alive =true;        	
        } catch (Exception e) {
            printDebug("vmware.keepalivecheck.failed");

        }
        return alive;
    }

    /**
     * Returns null when no connection is stored for the device; otherwise it returns the stored
     * connection's VimPortType, since isAlive on a port object reports true for any value.
     */
    public VimPortType getVimService(String deviceName) {

        ServerConnection sc = getServerConnection(deviceName);
        if(sc == null)
          return null;
        VimPortType service = sc.getVimService();

        if(isAlive(service)) {
            return(service);
        } else {
            return(null);
        }
    }

    /**
     * With createNewConn false, a stored connection is reused and nothing else runs; with true, or
     * when nothing is stored, it logs in afresh and replaces the device's entries in both maps.
     */
    public VimPortType getVimService(String deviceName, final String port, final String userName, final String password, final boolean createNewConn) throws MalformedURLException, InvalidLogin, RemoteException,Exception {

        VimPortType service = null;

          if(!createNewConn) {
             service = getVimService(deviceName);
              if(service != null) {
            	  
                return(service);
            }
        } 
       

        String apiFolder = "sdk";
        StringBuffer protocol = new StringBuffer("https");
        
        
        protocol.append("://");
        protocol.append(deviceName);
        protocol.append(":");
        protocol.append(port);
        protocol.append("/");
        protocol.append(apiFolder);

        String urlStr = protocol.toString();
        logger.log(Level.INFO, " VMWareSessionHandler.urlStr >> " + urlStr);

        try {
        	
            // The connection and content are stored only after getServiceInstance succeeds, so a
            // failed login leaves any earlier entries for the device untouched.
            ServiceInstance si =VMWareAPIUtil.getServiceInstance(new URL(urlStr), userName, password,true);
           ServerConnection sc = si.getServerConnection();
           ServiceContent serviceContent = si.getServiceContent();
        	
           viConnectionMap.put(deviceName, sc);
           viServiceContentMap.put(deviceName, serviceContent);

           service = (VimPortType)sc.getVimService();
        } catch (MalformedURLException e) {
            logger.log(Level.WARNING, " VMWareSessionHandler.ERROR >>>> " + e );
            e.printStackTrace();
            throw new MalformedURLException(e.getMessage());

        } catch (InvalidLogin e) {
            logger.log(Level.WARNING, " VMWareSessionHandler.ERROR  for device:" + deviceName + " =======> " + e );
            e.printStackTrace();
            throw new InvalidLogin();
        } catch (RemoteException e) {
            logger.log(Level.WARNING, " VMWareSessionHandler.ERROR  for device:" + deviceName + " =======> " + e );
            e.printStackTrace();
            throw new RemoteException(e.getMessage());           
        } 
        catch (Exception e) {
            logger.log(Level.WARNING, " VMWareSessionHandler.ERROR for device:" + deviceName + "=======> " + e );
            e.printStackTrace();
            throw new Exception(e.getMessage());           
        }
        logger.log(Level.INFO, " VMWareSessionHandler.service for device:" + deviceName + "========>" + service );
        return(service);
    }

  /**
   * Returns null for an unknown device or one dropped by the keepalive task.
   */
  public ServerConnection getServerConnection(String devName){
        ServerConnection sc = (ServerConnection)viConnectionMap.get(devName);
        return sc;
   }

   public ServiceContent getServiceContent(String deviceName) {
            return (ServiceContent)viServiceContentMap.get(deviceName);
    }


    /**
     * Logs at WARNING level, tagged DEBUG, whenever show_DEBUG is set; it starts out true.
     */
    private static void printDebug(String message){
        if(show_DEBUG){
            logger.log(Level.WARNING, "DEBUG:  " + message);
        }
    }


    /**
     * Arguments in order: device name, port, user name, password; fewer than four throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws MalformedURLException, RemoteException,Exception {
        String deviceName = args[0];
        String port = args[1];
        String username = args[2]; 
        String password = args[3];
        VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        sessionMgr.getVimService(deviceName, port, username, password,false);
        logger.log(Level.INFO, " Got the connection !!!! ");
    }

    /**
     * Creates the one minute perf interval
     * @param deviceName
     * @param vimService
     */
    public void serverLoggedIn(String deviceName,VimPortType vimService) {
         PerfInterval interval=new PerfInterval();
         interval.samplingPeriod=60; // Sampling interval window (in seconds)
         // Keeping 7200 s at 60 s sampling holds 120 samples per archive.
         interval.length=7200; // Archive period (in seconds)
         // Needs service content stored for deviceName by an earlier getVimService; otherwise
         // getPerfMgr returns null and that null is passed to updatePerfInterval.
         ManagedObjectReference perfManager = getPerfMgr(deviceName);
         try {
             vimService.updatePerfInterval(perfManager, interval);
          } catch (RemoteException ex) {
                  logger.log(Level.WARNING, "Error: [vmmonitor] problem in creating a one minute perf interval");
            ex.printStackTrace();
            }
    }


    /*
    * Method to get Perf Manager 
    */
     public static ManagedObjectReference getPerfMgr(String deviceName)  {
        // Static, so it reads through the singleton; when no ServiceContent is stored for the
        // device the field access throws NullPointerException, which is caught, and null is
        // returned.
        VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
        ManagedObjectReference perfMgr = null;

    	try{
	    ServiceContent serviceContent = sessionMgr.getServiceContent(deviceName);
            perfMgr = serviceContent.perfManager;
    	}catch(Exception e){
    		e.printStackTrace();
    	}
        return perfMgr;
        
    }

 }
