/*
 * Walks a vCenter inventory with InventoryNavigator searches and flattens it into Hashtable
 * records with NAME, TYPE, PARENT, PARENTTYPE and UUID keys. Each helper returns strings of the
 * form "<id>#@@#<name>", which the callers split back apart. The id is the managed-object value,
 * except for hosts, which use the hardware system UUID. fetchInventory and getDCClusterDetails
 * each open their own ServiceInstance from the fields with certificate checks ignored, pass its
 * root folder to the helpers and log out. The helpers find parents again by name, so when names
 * repeat, whichever entity the search returns first is used.
 */
package com.calvodex.eum.vservers.vcenter.datacollection;

import com.calvodex.eum.agent.util.ObjectHolder;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

public class VCenterDataCollector {

  String hostname = null;
  String port = "443";
  String username = "administrator";
  String password = "password";

  public VCenterDataCollector(String hostname,String port,String username,String password)
  {
    this.hostname=hostname;
    this.port=port;
    this.username=username;
    this.password=password;
  }

  /**
   * Returns every datacenter below rootFolder, searched recursively; on failure the list is empty
   * or holds the entries gathered so far.
   */
  public ArrayList getDatacentersInInventory(Folder rootFolder)
  {

    ArrayList retList=new ArrayList();

    try
    {
      ManagedEntity[] dcs;
      dcs = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"Datacenter","name"}},true);
      for(int i=0;i<dcs.length;i++)
      {
        String uuid=dcs[i].getMOR().getVal();
        retList.add(uuid+"#@@#"+dcs[i].getName());
      }
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return retList;
  }
  /**
   * Finds the datacenter by name, then every cluster beneath it; an unknown name gives an empty
   * list.
   */
  public ArrayList getClusterInDC(String dcName,Folder rootFolder)
  {
    ArrayList retList=new ArrayList();
    try
    {
      ManagedEntity[] dcs;
      ManagedEntity meDC= new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", dcName);
      if(meDC!=null)
      {
        dcs = new InventoryNavigator(meDC).searchManagedEntities(new String[][] { {"ClusterComputeResource", "name" }, }, true);
        for(int i=0;i<dcs.length;i++)
        {
          String uuid=dcs[i].getMOR().getVal();
          retList.add(uuid+"#@@#"+dcs[i].getName());
        }
      }
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return retList;
  }

  /**
   * Host ids here come from the hardware system UUID, not the managed-object value, so they differ
   * from the ids used for other entity types.
   */
  public ArrayList getHostsInCluster(String clusterName,Folder rootFolder)
  {
    ArrayList retList=new ArrayList();
    try
    {
      ManagedEntity cluster;
      cluster= new InventoryNavigator(rootFolder).searchManagedEntity("ClusterComputeResource", clusterName);
      if(cluster!=null)
      {
        ManagedEntity[] hosts;
        hosts = new InventoryNavigator(cluster).searchManagedEntities(new String[][] { {"HostSystem", "name" }, }, true);
        for(int i=0;i<hosts.length;i++)
        {
          String uuid=((HostSystem)hosts[i]).getHardware().getSystemInfo().getUuid();
          retList.add(uuid+"#@@#"+hosts[i].getName());
        }
      }
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return retList;
  }
  /**
   * Searches all hosts under the named datacenter, then keeps only those described by the comment
   * below.
   */
  public ArrayList getHostInDC(String dcName,Folder rootFolder)
  {
    ArrayList retList=new ArrayList();
    try
    {
      ManagedEntity meDC= new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", dcName);
      if(meDC!=null)
      {
        ManagedEntity[] hosts;
        hosts = new InventoryNavigator(meDC).searchManagedEntities(new String[][] { {"HostSystem", "name" }, }, true);
        for(int i=0;i<hosts.length;i++)
        {
          // A null parent or missing hardware data throws, and the catch returns only the hosts
          // collected before that point.
          String parentName=hosts[i].getParent().getName();
          String uuid=((HostSystem)hosts[i]).getHardware().getSystemInfo().getUuid();
          //keeps only standalone hosts, whose parent carries the host's own name
          if(parentName!=null && parentName.equalsIgnoreCase(hosts[i].getName()))
            retList.add(uuid+"#@@#"+hosts[i].getName());
        }
      }
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return retList;

  }
  /**
   * Records are appended in this order for each datacenter: the datacenter itself, then for each
   * cluster the cluster, its hosts, and each top-level pool followed by its child pools, then any
   * standalone hosts. Unlike the helpers, this method rethrows failures after printing them.
   */
  public ArrayList fetchInventory() throws Exception
  {
    ArrayList inventoryList=new ArrayList();
    try
    {
      ServiceInstance si = new ServiceInstance(new URL("https://"+hostname+":"+port+"/sdk"), username, password, true) ;
      Folder rootFolder=si.getRootFolder();
      ManagedEntity[] dcs;
      dcs = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"Datacenter","name"}},true);
      //here iterate dc list and retreive details. construct as a hashtable. and put all in a arraylist.
      for(int i=0;i<dcs.length;i++)
      {
        // Holds the raw "<id>#@@#<name>" strings of clustered hosts for the current datacenter, so
        // the standalone pass does not record them a second time.
        ArrayList hostsUnderClusters = new ArrayList();
        String dcName=dcs[i].getName();
        ObjectHolder.getInstance().getLogger("VM").info("Datacenter["+ i + "] of inventory=" + dcName);
        Hashtable dcDetailsHash=new Hashtable();
        dcDetailsHash.put("NAME",dcName);
        dcDetailsHash.put("TYPE","Datacenter");
        // "-1" marks a top-level record with no parent.
        dcDetailsHash.put("PARENT","-1");
        dcDetailsHash.put("PARENTTYPE","-1");
        dcDetailsHash.put("UUID",dcs[i].getMOR().getVal());
        inventoryList.add(dcDetailsHash);
        //add cluster details and host under cluster details
        ArrayList clusterList = getClusterInDC(dcName, rootFolder);
        for(int j=0;j<clusterList.size();j++)
        {
          String clusterName=(String)clusterList.get(j);
          //tokenizing will split the uuid and name.
          String[] clusternameUUID=clusterName.split("#@@#");
          ArrayList hostInCluster=getHostsInCluster(clusternameUUID[1],rootFolder);
          Hashtable clusterDetailsHash=new Hashtable();
          clusterDetailsHash.put("NAME",clusternameUUID[1]);
          clusterDetailsHash.put("TYPE","ClusterComputeResource");
          clusterDetailsHash.put("PARENT",dcs[i].getMOR().getVal());
          clusterDetailsHash.put("PARENTTYPE","Datacenter");
          clusterDetailsHash.put("UUID",clusternameUUID[0]);
          inventoryList.add(clusterDetailsHash);
          for(int n=0;n<hostInCluster.size();n++)
          {
            String hostName=(String)hostInCluster.get(n);
            String[] hostnameUUID=hostName.split("#@@#");
            Hashtable hostDetailsHash=new Hashtable();
            hostDetailsHash.put("NAME",hostnameUUID[1]);
            hostDetailsHash.put("TYPE","HostSystem");
            // PARENT links to the cluster's managed-object value, while the host's own UUID is its
            // hardware UUID.
            hostDetailsHash.put("PARENT",clusternameUUID[0]);
            hostDetailsHash.put("PARENTTYPE","ClusterComputeResource");
            hostDetailsHash.put("UUID",hostnameUUID[0]);
            inventoryList.add(hostDetailsHash);
            hostsUnderClusters.add(hostName);
          }
          //Resource pool logic
          ArrayList resourcePoolInCluster=getResourcePoolInCluster(clusternameUUID[1],rootFolder);
          for(int n=0;n<resourcePoolInCluster.size();n++)
          {
            String resourcePoolName=(String)resourcePoolInCluster.get(n);
            String[] resourcePoolUUID=resourcePoolName.split("#@@#");
            Hashtable resourcePoolDetailsHash=new Hashtable();
            resourcePoolDetailsHash.put("NAME",resourcePoolUUID[1]);
            resourcePoolDetailsHash.put("TYPE","ResourcePool");
            resourcePoolDetailsHash.put("PARENT",clusternameUUID[0]);
            resourcePoolDetailsHash.put("PARENTTYPE","ClusterComputeResource");
            resourcePoolDetailsHash.put("UUID",resourcePoolUUID[0]);
            inventoryList.add(resourcePoolDetailsHash);
            //retreiving the resouce pool under the resource pool.
            ArrayList resourcePoolInRP=getResourcePoolInRP(resourcePoolUUID[1],rootFolder);
            for(int k=0;k<resourcePoolInRP.size();k++)
            {
              String childRPName=(String)resourcePoolInRP.get(k);
              String childRPUUID[]=childRPName.split("#@@#");

              Hashtable childRPDetailsHash=new Hashtable();
              childRPDetailsHash.put("NAME",childRPUUID[1]);
              childRPDetailsHash.put("TYPE","ResourcePool");
              childRPDetailsHash.put("PARENT",resourcePoolUUID[0]);
              childRPDetailsHash.put("PARENTTYPE","ResourcePool");
              childRPDetailsHash.put("UUID",childRPUUID[0]);
              inventoryList.add(childRPDetailsHash);
            }
          }
        }
        ArrayList hostInDC=getHostInDC(dcName,rootFolder);
        for(int p=0;p<hostInDC.size();p++)
        {
          String hostName=(String)hostInDC.get(p);
          String[] hostnameUUID=hostName.split("#@@#");
          // hostsUnderClusters is never null at this point, so the test reduces to skipping hosts
          // already recorded under a cluster.
          if((hostsUnderClusters!=null && !hostsUnderClusters.contains(hostName)) || hostsUnderClusters==null)
          {
            Hashtable hostDetailsHash=new Hashtable();
            hostDetailsHash.put("NAME",hostnameUUID[1]);
            hostDetailsHash.put("TYPE","HostSystem");
            hostDetailsHash.put("PARENT",dcs[i].getMOR().getVal());
            hostDetailsHash.put("PARENTTYPE","Datacenter");
            hostDetailsHash.put("UUID",hostnameUUID[0]);
            inventoryList.add(hostDetailsHash);
          }
        }
      }
      // The session is closed only after the whole walk has succeeded.
      si.getServerConnection().logout();
      return inventoryList;
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
      throw ee;
    }
  }
  /**
   * this method will return  DCList vs its clusterLIst - is a hash table object
   **/
  public Hashtable getDCClusterDetails()
  {
    Hashtable dcChildHash=new Hashtable();
    try
    {
      ServiceInstance si = new ServiceInstance(new URL("https://"+hostname+":"+port+"/sdk"), username, password, true) ;
      Folder rootFolder=si.getRootFolder();
      ManagedEntity[] dcs;
      dcs = new InventoryNavigator(rootFolder).searchManagedEntities(new String[][]{{"Datacenter","name"}},true);
      //map each datacenter name to its clusters
      for(int i=0;i<dcs.length;i++)
      {
        ArrayList clusterList=new ArrayList();
        String dcName=dcs[i].getName();
        ArrayList clusterInDC=getClusterInDC(dcName,rootFolder);
        dcChildHash.put(dcName,clusterInDC);
      }
      si.getServerConnection().logout();
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return dcChildHash;
  }
  /**
   * Lists "<id>#@@#<name>" entries for every ComputeResource found under the named datacenter; an
   * unknown name gives an empty list.
   */
  public ArrayList getComputeResourceInDC(String dcName,Folder rootFolder)
  {
    ArrayList retList=new ArrayList();
    try
    {
      ManagedEntity meDC= new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", dcName);
      if(meDC!=null)
      {
        ManagedEntity[] clusters = new InventoryNavigator(meDC).searchManagedEntities(new String[][] { {"ComputeResource", "name" }, }, true);
        for(int i=0;i<clusters.length;i++)
        {
          String uuid=clusters[i].getMOR().getVal();
          retList.add(uuid+"#@@#"+clusters[i].getName());
        }
      }
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return retList;
  }
  /**
   * For example, with pools Resources > Prod > Web, only Prod is kept. Resources itself is dropped
   * because its parent is the cluster, and Web is dropped because its parent is Prod.
   */
  public ArrayList getResourcePoolInCluster(String clusterName,Folder rootFolder)
  {
    ArrayList retList=new ArrayList();
    try
    {
      ManagedEntity cluster;
      cluster= new InventoryNavigator(rootFolder).searchManagedEntity("ClusterComputeResource", clusterName);
      if(cluster!=null)
      {
        ManagedEntity[] resourcePool = new InventoryNavigator(cluster).searchManagedEntities(new String[][] { {"ResourcePool", "name" }, }, true);
        //considering only the top level resource pools
        for(int i=0;i<resourcePool.length;i++)
        {
          //Parent, Resources are only needed and its Parent type should be ResourcePool only
          if("ResourcePool".equals(((ResourcePool)resourcePool[i]).getParent().getMOR().getType()))
          {
            if("Resources".equals(((ResourcePool)resourcePool[i]).getParent().getName()))
            {
              String uuid=resourcePool[i].getMOR().getVal();
              retList.add(uuid+"#@@#"+resourcePool[i].getName());
            }
          }
        }
      }
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return retList;
  }
  /**
   * Returns the direct child pools of the first pool found with this name, using getResourcePools
   * rather than a recursive search.
   */
  public ArrayList getResourcePoolInRP(String parentRPName,Folder rootFolder)
  {
    ArrayList retList=new ArrayList();
    try
    {
      ResourcePool parentRP= (ResourcePool)new InventoryNavigator(rootFolder).searchManagedEntity("ResourcePool", parentRPName);
      if(parentRP!=null)
      {
        ResourcePool[] resourcePools=parentRP.getResourcePools();
        for(int i=0;i<resourcePools.length;i++)
        {
          if("ResourcePool".equals(resourcePools[i].getParent().getMOR().getType()))
          {
            String uuid=resourcePools[i].getMOR().getVal();
            retList.add(uuid+"#@@#"+resourcePools[i].getName());
          }
        }
      }
    }
    catch(Exception ee)
    {
      ee.printStackTrace();
    }
    return retList;
  }
}
