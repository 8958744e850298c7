/*
 * Builds a vSphere PropertyCollector filter spec that asks for chosen properties of virtual
 * machines, hosts, datastores, resource pools, clusters and datacenters found below one starting
 * object. Templates map an entity type name to its list of property names; each recognised
 * template both switches its type on and supplies the property paths. constructPropFilterSpec
 * emits one PropertySpec per enabled type and an ObjectSpec rooted at the reference given to
 * setObjectRef, whose traversal comes from constructTraversalSpec. That traversal is a tree of
 * specs that lead back to the recursive "folderToChild" spec, so the walk descends through nested
 * folders as well as the datacenter and compute-resource paths each enabled type needs.
 */
package com.calvodex.eum.vservers.util;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TraversalSpecBuilder {
    /**
     * These flags choose which entity types get a PropertySpec and which traversal branches are
     * added; they start false and are set by addTemplate or the enable setters.
     */
    boolean enableVM = false;
    boolean enableHostSystem = false;
    boolean enableDatastore = false;
    boolean enableRPool = false;
    boolean enableCluster = false;
    boolean enableDatacenter = false;
    /**
     * Template name to a List of property name strings; replaced wholesale by either constructor.
     */
    Map templateProps = new HashMap();
    /**
     * Property paths per type, filled by addTemplate; a type enabled through a setter without a
     * template keeps null here.
     */
    String[] vmProps = null;
    String[] hostProps = null;
    String[] datastoreProps = null;
    String[] rpProps = null;
    String[] clusterProps = null;
    String[] datacenterProps = null;

    /**
     * Starting object of the ObjectSpec; it must hold a ManagedObjectReference, since
     * constructPropFilterSpec casts it.
     */
    Object getObject = null;
    
    /**
     * The flag is not read; templates come from VMMonitorDBUtil.getEnityPropsForDiscovery and
     * every key is registered by init.
     */
    public TraversalSpecBuilder(boolean getInventory){
        templateProps = VMMonitorDBUtil.getEnityPropsForDiscovery();
        init();
    }
    
    /**
     * Uses the caller's map as is; each key must map to a List of strings.
     */
    public TraversalSpecBuilder(Map templateProps){
        this.templateProps = templateProps;
        init();
    }

    //registers every template found in templateProps
    private void init(){
        // Iteration order does not matter, since each template sets its own separate fields.
        Iterator items = templateProps.keySet().iterator();
        while(items.hasNext()){
            String templateName = (String)items.next();
            addTemplate(templateName);
        }
    }

    /**
     * Names other than the six listed are ignored; a name that is not a key of templateProps has
     * no List, and toArray then throws NullPointerException. Calling it again for the same type
     * replaces that type's paths.
     */
    public void addTemplate(String template){
        if(template==null)
            return;
        List propsList = (List)templateProps.get(template);
        String[]    propsArr = (String[])propsList.toArray(new String[propsList.size()]);

        if(template.equals("VirtualMachine")){
            enableVM = true;
            vmProps = propsArr;
        }else if(template.equals("HostSystem")){
            enableHostSystem = true;
            hostProps = propsArr;
        }else if(template.equals("Datastore")){
            enableDatastore = true;
            datastoreProps = propsArr;
        }else if(template.equals("ResourcePool")){
            enableRPool = true;
            rpProps = propsArr;
        }else if(template.equals("Cluster")){
            enableCluster = true;
            clusterProps = propsArr;
        }else if(template.equals("Datacenter")){
            enableDatacenter = true;
            datacenterProps = propsArr;
        }
    }

    /**
     * Must be called with a ManagedObjectReference before constructPropFilterSpec; a null value
     * passes into the ObjectSpec unchanged.
     */
    public void setObjectRef(Object obj){
        this.getObject = obj;
    }

    /**
     * These setters only flip a flag; turning a type on without a template leaves its property
     * array null in the spec.
     */
    public void enableVM(boolean enable){
        this.enableVM = enable;
    }

    public void enableHostSystem(boolean enable){
        this.enableHostSystem = enable;
    }

    public void enableDatastore(boolean enable){
        this.enableDatastore = enable;
    }

    public void enableRPool(boolean enable){
        this.enableRPool = enable;
    }

    /**
     * Datacenter has no matching setter; only a "Datacenter" template enables it.
     */
    public void enableCluster(boolean enable){
        this.enableCluster = enable;
    }

    /**
     * Constructs property filter spec
     * @return the property filter spec for the enabled entity types
     */
    public PropertyFilterSpec constructPropFilterSpec(){
        // Specs are added in a fixed order: VM, host, datastore, resource pool, cluster,
        // datacenter; with nothing enabled the array is empty.
        List propSpecList = new ArrayList(4);

        if(enableVM){
            PropertySpec propSpec = new PropertySpec();
            propSpec.setType("VirtualMachine");
            propSpec.setPathSet(vmProps);
            propSpecList.add(propSpec);
        }

        if(enableHostSystem){
            PropertySpec propSpec = new PropertySpec();
            propSpec.setType("HostSystem");
            propSpec.setPathSet(hostProps);
            propSpecList.add(propSpec);
        }



        if(enableDatastore)
        {
            PropertySpec propSpec = new PropertySpec();
            propSpec.setType("Datastore");
            propSpec.setPathSet(datastoreProps);
            propSpecList.add(propSpec);
        }
        
        if(enableRPool)
        {
            PropertySpec propSpec = new PropertySpec();
            propSpec.setType("ResourcePool");
            propSpec.setPathSet(rpProps);
            propSpecList.add(propSpec);
        }

        if(enableCluster)
        {
            PropertySpec propSpec = new PropertySpec();
            propSpec.setType("ClusterComputeResource");
            propSpec.setPathSet(clusterProps);
            propSpecList.add(propSpec);
        }

        if(enableDatacenter)
        {
            PropertySpec propSpec = new PropertySpec();
            propSpec.setType("Datacenter");
            propSpec.setPathSet(datacenterProps);
            propSpecList.add(propSpec);
        }

      PropertySpec[] propSpecArr = (PropertySpec[])propSpecList.toArray(new PropertySpec[propSpecList.size()]);

        // Create Object Spec
        ObjectSpec objSpec = new ObjectSpec();
        // The cast throws ClassCastException if setObjectRef was given anything else.
        objSpec.setObj((ManagedObjectReference)getObject);
        // The single select entry is the root folderToChild spec, which carries every other
        // traversal in its own select set.
        objSpec.setSelectSet(new SelectionSpec[] {constructTraversalSpec()});
        ObjectSpec[] objSpecArr = new ObjectSpec[] {objSpec};


        // Create PropertyFilterSpec using the ObjectSpec and PropertySpec
        PropertyFilterSpec propFilterSpec = new PropertyFilterSpec();
        propFilterSpec.setPropSet(propSpecArr);
        propFilterSpec.setObjectSet(objSpecArr);
        return propFilterSpec;
    }


    /**
     * The root spec walks Folder.childEntity under the name folderToChild; its select set holds a
     * SelectionSpec naming itself, so nested folders are walked recursively, plus the branches for
     * each enabled type. For example, with only VM enabled the set is [folderToChild,
     * Datacenter.vmFolder], so the walk goes folder by folder from the starting folder to each
     * datacenter, into its VM folder, and back into folder recursion.
     */
    public TraversalSpec constructTraversalSpec(){
        List traversalSpecList = new ArrayList(10);
        TraversalSpec folderTodatacenter = new TraversalSpec();
        folderTodatacenter.name = "folderToChild";
        folderTodatacenter.type = "Folder";
        folderTodatacenter.path = "childEntity";
        // This self reference makes the folder walk recursive; it is added first, so it is in the
        // set whatever else is enabled.
        SelectionSpec f2c2 = new SelectionSpec();
        f2c2.setName("folderToChild");
        traversalSpecList.add(f2c2);

        //add VM Selector
        if(enableVM) {
            TraversalSpec dcToVM = new TraversalSpec();
            dcToVM.type = "Datacenter";
            dcToVM.path = "vmFolder";
            
            SelectionSpec f2c1 = new SelectionSpec();
            f2c1.setName("folderToChild");
            // Inside the VM folder the walk continues through folderToChild to reach VMs in
            // subfolders.
            dcToVM.setSelectSet(new SelectionSpec[]{f2c1});
            traversalSpecList.add(dcToVM);
        }

        //add Host Selector
        if(enableHostSystem) {
            // Host discovery walks Datacenter.hostFolder through folders to compute resources,
            // then ComputeResource.host to the hosts; crToHost has no select set, so the walk ends
            // at the hosts.
            TraversalSpec dcToHost = new TraversalSpec();
            dcToHost.type = "Datacenter";
            dcToHost.path = "hostFolder";
            SelectionSpec f2C = new SelectionSpec();
            f2C.setName("folderToChild");
            dcToHost.setSelectSet(new SelectionSpec[]{f2C});
            
            //computeres to host
            TraversalSpec crToHost = new TraversalSpec();
            crToHost.type = "ComputeResource";
            crToHost.path = "host";
            
            // Datacenter - VM
            TraversalSpec dcToVM = new TraversalSpec();
            dcToVM.type = "Datacenter";
            dcToVM.path = "vmFolder";
            
            SelectionSpec f2c1 = new SelectionSpec();
            f2c1.setName("folderToChild");
            dcToVM.setSelectSet(new SelectionSpec[]{f2c1});

            traversalSpecList.add(dcToHost);
            traversalSpecList.add(crToHost);
        }

        //add Datastore Selector
        if(enableDatastore) {
             // Datacenter.datastore reaches datastores directly; its select entry names
             // folderToChild.
             TraversalSpec dcTods = new TraversalSpec();      //datacenter to datastore
            dcTods.type = "Datacenter";
            dcTods.path = "datastore";
            dcTods.setSelectSet(new SelectionSpec[]{new SelectionSpec()});
            dcTods.getSelectSet()[0].setName("folderToChild");

            traversalSpecList.add(dcTods);
            }

        //add Resource pool Selector
        if(enableRPool) {

            // ResourcePool children
            TraversalSpec rpToRp = createTraversalSpec(
                    "rpToRp", "ResourcePool", "resourcePool", new String[]{"rpToRp"}
            );

            // ResourcePool VMs
            createTraversalSpec(
                    "rpToVm", "ResourcePool", "vm", new SelectionSpec[] {}
            );

            // ComputeResource ResourcePool
            TraversalSpec crToRp = createTraversalSpec(
                    "crToRp", "ComputeResource", "resourcePool", new String[]{"rpToRp"}
            );

            // Datacenter hostFolder, reaching ComputeResource
            TraversalSpec dcToHf = createTraversalSpec(
                    "dcToHf", "Datacenter", "hostFolder", new String[]{"folderToChild"}
            );

            // rpToRp names itself, so nested resource pools are walked to any depth; crToRp enters
            // a compute resource's resource pool and hands off to rpToRp, and dcToHf leads through
            // the host folder to those compute resources.
            traversalSpecList.add(dcToHf);
            traversalSpecList.add(rpToRp);
            traversalSpecList.add(crToRp);
        }

        //add Datacenter Selector
        if(enableDatacenter) {
                 // Datacenters are reached as Folder.childEntity entries; this spec repeats the
                 // root's path and, like the root, selects folderToChild.
                 TraversalSpec datacenterSpec = new TraversalSpec();
                datacenterSpec.type = "Folder";
                datacenterSpec.path = "childEntity";
                datacenterSpec.setSelectSet(new SelectionSpec[]{new SelectionSpec()});
                datacenterSpec.getSelectSet()[0].setName("folderToChild");
                traversalSpecList.add(datacenterSpec);
           }
        
        //add Cluster Selector
        if(enableCluster) {
        	// Clusters sit under a datacenter's host folder, so the walk enters hostFolder and
        	// continues through Folder.childEntity with folderToChild.
        	TraversalSpec dcToHost = new TraversalSpec();
            dcToHost.type = "Datacenter";
            dcToHost.path = "hostFolder";
            SelectionSpec f2C = new SelectionSpec();
            f2C.setName("folderToChild");
            dcToHost.setSelectSet(new SelectionSpec[]{f2C});
            traversalSpecList.add(dcToHost);
            TraversalSpec clusterSpec = new TraversalSpec();
            clusterSpec.type = "Folder";
            clusterSpec.path = "childEntity";
            clusterSpec.setSelectSet(new SelectionSpec[]{new SelectionSpec()});
            clusterSpec.getSelectSet()[0].setName("folderToChild");
            traversalSpecList.add(clusterSpec);
        }
        
        
        
        int noOfTraversals = traversalSpecList.size();
        // Duplicate branches are all kept in the array; for example, two Datacenter.hostFolder
        // specs appear when both host and cluster are enabled.
        SelectionSpec[] selectionSpecArr = (SelectionSpec[])traversalSpecList.toArray(new SelectionSpec[noOfTraversals]);
        folderTodatacenter.setSelectSet(selectionSpecArr);
        return folderTodatacenter;
    }
    
    /**
     * Create TraversalSpec
     */
    public static TraversalSpec createTraversalSpec(String name, String type, String path, String[] selectSpecNames) {
        // Turns each name into a SelectionSpec that refers to a named TraversalSpec; for example,
        // {"rpToRp"} gives one SelectionSpec named rpToRp.
        return createTraversalSpec(name, type, path, createSelectionSpec(selectSpecNames));
    }
   
    /**
     * Create TraversalSpec
     */
    public static TraversalSpec createTraversalSpec(String name, String type, String path, SelectionSpec[] selectSet) {
        TraversalSpec ts = new TraversalSpec();
        ts.setName(name);
        ts.setType(type);
        ts.setPath(path);
        // The name lets SelectionSpecs point at this spec, and skip is set to FALSE explicitly
        // rather than left unset.
        ts.setSkip(Boolean.FALSE);
        ts.setSelectSet(selectSet);
        return ts;
    }
   
    /**
     * Create SelectionSpec[]
     */
    public static SelectionSpec[] createSelectionSpec(String[] names) {
        // One SelectionSpec per name, in the same order; an empty array gives an empty result, and
        // null names throws NullPointerException.
        SelectionSpec[] sss = new SelectionSpec[names.length];
        for(int i = 0; i < names.length; i++) {
            sss[i] = new SelectionSpec();
            sss[i].setName(names[i]);
        }
        return sss;
    }


}
