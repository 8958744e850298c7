/*
 * Static helpers that take a device name, fetch that server's ServiceContent from the shared
 * VMWareSessionHandler singleton, and read vSphere objects from it: the root folder, the
 * performance manager and the property collector. They also classify the server by its reported
 * API type and find named inventory entities through one property-collector query that chains the
 * root-folder and collector lookups. Almost every helper catches its own exceptions, prints the
 * stack trace and returns null, false or an empty map, so callers must check results.
 * getServiceInstance is the exception: it opens a connection directly, retries failed logins and
 * throws when every attempt fails.
 */
package com.calvodex.eum.vservers.util;

import com.calvodex.eum.vservers.poll.vmware.VMWareSessionHandler;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VMWareAPIUtil {

  private static Logger logger= Logger.getLogger("URL");
  /**
   * Upper bound on construction attempts in getServiceInstance; with 5, the logged attempt numbers
   * run from 0 to 4.
   */
  private static final int SERVICE_INST_INVALID_LOGIN_MAX_RETRY = 5;

  /**
   * Returns true for every device name; no server query is made.
   */
  public static boolean isESXHost(String deviceName){
    String apiType = "content.about.apiType";
    boolean connectionVal = true;
    return connectionVal;
  }

  /**
   * Any failure, including a null ServiceContent causing a NullPointerException inside the try, is
   * swallowed here, so the result is null rather than an exception.
   */
  public static ManagedObjectReference getRootFolderRef(String deviceName){
    VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
    ManagedObjectReference rootFolderRef = null;
    try{
      ServiceContent sc = sessionMgr.getServiceContent(deviceName);
      rootFolderRef = sc.getRootFolder();
    }catch (Exception e) {
      e.printStackTrace();
    }
    return rootFolderRef;
  }

  public static ManagedObjectReference getPerfMgr(String deviceName){
    VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
    ManagedObjectReference perfMgr = null;
    try{
      ServiceContent sc = sessionMgr.getServiceContent(deviceName);
      perfMgr = sc.perfManager;
    }catch (Exception e) {
      e.printStackTrace();
    }
    return perfMgr;
  }

  public static ManagedObjectReference getPropCollectorRef(String deviceName)
  {
    VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
    ManagedObjectReference pCollector = null;
    try{
      ServiceContent sc = sessionMgr.getServiceContent(deviceName);
      pCollector = sc.getPropertyCollector();
    }catch (Exception e) {
      e.printStackTrace();
    }
    return pCollector;
  }

  /**
   * Unlike the device-name overload, this asks the given port for a fresh ServiceContent using the
   * handler's service-instance reference, and logs the result at INFO even when it is null.
   */
  public static ManagedObjectReference getPropCollectorRef(VimPortType vimService)
  {
    ManagedObjectReference pCollector = null;
    try{
      ServiceContent sic = vimService.retrieveServiceContent(VMWareSessionHandler.SERVICE_INSTANCE_MOR);
      pCollector = sic.getPropertyCollector();
    }catch (Exception e) {
      e.printStackTrace();
    }
    logger.log(Level.INFO, " print pCollector >> "+pCollector);
    return pCollector;
  }

  /**
   * Builds a property filter from entityProps rooted at the inventory root folder and runs one
   * retrieveProperties call. It returns a map from entity name to that entity's properties, each
   * keyed "<lowercased type>.<property>" plus a "mor" entry holding its reference; for example a
   * HostSystem named esx1 yields key "hostsystem.name" with value esx1. If retrieval fails, the
   * empty map is returned.
   */
  public static Map getMORByName(String deviceName, List entityNames, Map entityProps){
    Map result = new HashMap(10);
    VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
    VimPortType vimService = sessionMgr.getVimService(deviceName);

    TraversalSpecBuilder tSpecBuilder = new TraversalSpecBuilder(entityProps);
    tSpecBuilder.setObjectRef(getRootFolderRef(deviceName));
    PropertyFilterSpec pfSpec = tSpecBuilder.constructPropFilterSpec();

    ManagedObjectReference propCollectorRef = getPropCollectorRef(deviceName);

    ObjectContent[] oc = null;
    try {
      oc = vimService.retrieveProperties(propCollectorRef, new PropertyFilterSpec[]{pfSpec});
    }catch (Exception e) {
      e.printStackTrace();
    }
    if(oc != null){
      int ocSize = oc.length;
      for(int i=0;i<ocSize;i++){
        ManagedObjectReference mor = oc[i].obj;
        Object[] propSet = oc[i].getPropSet();
        int len = propSet.length;
        String objectType = oc[i].getObj().getType();
        Map objectProps = new HashMap(30);
        // The lowercased type prefix keeps properties of different entity types apart when merged
        // into one map.
        String entityName = objectType.toLowerCase() + ".";
        String morName = "";
        for(int j=0;j<len;j++){
          String propName = oc[i].propSet[j].name;
          Object val = oc[i].propSet[j].val;
          String propNameWithType = entityName + propName;
          objectProps.put(propNameWithType, val);
          if(propName.equals("name")){
            // The cast assumes the name property arrives as a String.
            morName = (String)val;
          }
        }
        // Only names listed in entityNames are kept; a later object with the same name replaces
        // the earlier entry.
        if(morName != null && entityNames.contains(morName)){
          objectProps.put("mor", mor);
          result.put(morName, objectProps);
        }
      }
    }
    return result;
  }

  /**
   * True only when about.apiType equals "virtualcenter" ignoring case; false when the content is
   * missing or any call fails.
   */
  public static boolean isVCAPI(String deviceName){
    boolean retValue = false;
    VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
    try {
      ServiceContent sc = sessionMgr.getServiceContent(deviceName);
      if(sc != null){
        String apiType = sc.getAbout().getApiType();
        if(("virtualcenter").equalsIgnoreCase(apiType)){
          retValue = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retValue;
  }

  /**
   * Same test as isVCAPI but matching "hostagent".
   */
  public static boolean isESXAPI(String deviceName){
    boolean retValue = false;
    VMWareSessionHandler sessionMgr = VMWareSessionHandler.getInstance();
    try {
      ServiceContent sc = sessionMgr.getServiceContent(deviceName);
      if(sc != null){
        String apiType = sc.getAbout().getApiType();
        if(("hostagent").equalsIgnoreCase(apiType)){
          retValue = true;
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return retValue;
  }

  /**
   * To return an instance of com.vmware.vim25.mo.ServiceInstance
   * @param url
   * @param userName
   * @param password
   * @param ignoreCert
   * @return ServiceInstance
   * @throws InvalidLogin
   * @throws RemoteException
   * @throws MalformedURLException
   * @throws Exception
   */
  public static ServiceInstance getServiceInstance(URL url, String userName, String password,
                                                   boolean ignoreCert)
      throws InvalidLogin, RemoteException, MalformedURLException, Exception {
    // Holds the most recent login or general failure so it can be rethrown after the last attempt.
    Exception exception = null;

    // Retries happen immediately with no delay; only InvalidLogin and other non-remote exceptions
    // lead to another attempt.
    for(int i = 0; i < SERVICE_INST_INVALID_LOGIN_MAX_RETRY; i++) {
      try {
        return new ServiceInstance(url, userName, password, ignoreCert);

      } catch (InvalidLogin e) {
        logger.log(Level.WARNING, "VMWareAPI : getServiceInstance : InvalidLogin Exception thrown."
            + " Attempt : " + i);
        exception = e;

      } catch (RemoteException e) {
        // Remote and URL errors are not retried and reach the caller on the first occurrence.
        throw e;

      } catch (MalformedURLException e) {
        throw e;

      } catch (Exception e) {
        logger.log(Level.WARNING, "VMWareAPI : getServiceInstance : " + e.getMessage() + " "
            + e.getClass() + " Exception thrown. Attempt : " + i);
        exception = e;
      }
    }
    //All attempts failed; rethrow the last failure
    throw exception;
  }
}
