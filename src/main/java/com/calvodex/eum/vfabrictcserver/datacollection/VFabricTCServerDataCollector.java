/*
 * Collects JMX metrics from a remote server into a DOM document and returns them as a map.
 * startDatacollection builds the document, opens the connection from the agent's properties and
 * runs getData. It turns any failure into availability and error attributes on rootNode and closes
 * the connection in a finally block. getData calls the collectors in a fixed order. Most of them
 * add a TABULAR element whose first Row holds column names and whose later Rows each hold one
 * MBean, while getCPUData and getThreadPoolData also set attributes on rootNode. Every loop reuses
 * the fields oname and ois, and grpData carries GlobalRequestProcessor attributes from getGRPData
 * to getThreadPoolData, matched by the quote-stripped name key.
 */
package com.calvodex.eum.vfabrictcserver.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.glassfish.datacollection.GFDataCollector;
import com.calvodex.eum.util.EUMLog;

import java.math.BigDecimal;
import java.rmi.ConnectException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.w3c.dom.Element;

/**
 * This class is used to get the Data for the Pivotal vFabric tcServer monitoring
 */
public class VFabricTCServerDataCollector extends GFDataCollector implements DataCollectorInterface {
    /**
     * Current MBean name in whichever collector loop is running; every loop overwrites it, so
     * after getData it holds the last MBean visited, not one per table.
     */
    protected ObjectName oname = null;
    /**
     * Instance returned by queryMBeans for the current loop step; it is overwritten the same way
     * as oname and is read only to obtain oname.
     */
    protected ObjectInstance ois = null;

    /**
     * Maps a GlobalRequestProcessor name, with surrounding quotes removed, to its GRP_ATTR values;
     * getGRPData replaces the whole map on each run and getThreadPoolData reads it, so a name seen
     * twice keeps only the last list.
     */
    private Hashtable<String, AttributeList> grpData = null;

    /**
     * Entry point for one collection run. An exception from createDocument, getConnection or
     * getData ends the run early, but the response is still built from whatever rootNode holds
     * plus the error attributes written below.
     */
    @Override
    public HashMap startDatacollection(@SuppressWarnings("rawtypes") Hashtable props) {
        new HashMap();
        try {
            createDocument();
            // The agent passes a Hashtable; getMBeanServerConnection needs Properties.
            Properties config = new Properties();
            config.putAll(props);
            getConnection(config);
            getData();
        } catch (ConnectException exc) {
            rootNode.setAttribute("script_availability", "1");
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message", exc.getMessage());
            rootNode.setAttribute("custom_dc_error_message",FormatUtil.getString("am.webclient.discovery.rmiservererror.message"));
            rootNode.setAttribute("custom_dc_error_code","error");
        } catch (Exception exc) {
            rootNode.setAttribute("script_responsetime", "-1");
            rootNode.setAttribute("script_message", exc.getMessage());
            // Only a message that begins with this exact stub-lookup text selects the JNDI error
            // with availability "0"; the same text further inside the message does not.
            if(exc.getMessage()!=null && exc.getMessage().startsWith("Failed to retrieve RMIServer stub: javax.naming.NameNotFoundException")){
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.jndierror.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            } else if (exc.getMessage() != null && (exc.getMessage().indexOf("LoginException") != -1 || exc.getMessage().indexOf("Authentication failed") != -1)) {
                rootNode.setAttribute("script_availability", "0");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.host.authentication.text"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            }else{
                rootNode.setAttribute("script_availability", "1");
                rootNode.setAttribute("custom_dc_error_message", FormatUtil.getString("am.webclient.discovery.agent.unabletoconnect.message"));
                rootNode.setAttribute("custom_dc_error_code", "error");
            }
        }
        finally{
            // Runs after success or failure; a failed close is only logged, so it cannot replace
            // the response or an exception already handled.
            if(jmxcon!=null){
                try {
                    jmxcon.close();
                } catch (Exception ex) {
                    EUMLog.log("DEBUG","vFabric tc Server : Error. " + ex.getMessage());
                }
            }
        }
        // The map comes from the inherited document state, so it carries both the collected tables
        // and any error attributes set in the catch blocks.
        return getReponseInMap();
    }

    /**
     * Each table collector catches its own exceptions, so one failing MBean group leaves a
     * header-only or partial table and lets later groups run; getCPUData has no handler, so an
     * exception there skips every later call and reaches startDatacollection.
     */
    @Override
    public void getData() {
        getThreadData();
        getJVMData();
        getCPUData();
        getCacheData();
        getManagerData();
        getGCData();
        getExecutorData();
        // getGRPData must run before getThreadPoolData, which looks up grpData by connector name;
        // moving it later leaves the map null or stale.
        getGRPData();
        //This ordering is required since, the rootnode attributes is obtained from this method. 
        getThreadPoolData();
        getTransactionData();
    }

    /**
     * Reads ProcessCpuTime through the inherited getAttributes helper; when that returns null or
     * an empty array, cputime is written as -1, and cpurate and cpuusage are always "0".
     */
    private void getCPUData() {
        String[] attrs = {"ProcessCpuTime"};
        Object[] values = getAttributes(server, VFabricConstants.os_oname, attrs);
        long cpuTime = -1;
        if (values != null && values.length > 0) {
            // Unboxing assumes the attribute arrives as a Long; any other type throws
            // ClassCastException out of getData.
            cpuTime = (Long) values[0];
        }
        rootNode.setAttribute("cputime", cpuTime + "");
        rootNode.setAttribute("cpurate", "0");
        rootNode.setAttribute("cpuusage", "0");
    }

    /**
     * Gets the Cache Attributes
     */
    private void getCacheData() {
        // Builds the "Cache Details" table with one row per cache MBean holding the context value,
        // access count, hit count and a whole-number hit percentage.
        try {
            int cacheHitRatio = 0;
            Set set = server.queryMBeans(new ObjectName("Catalina:type=Cache,*"), null);
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Cache Details");

            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.CACHE_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);

            // The table joins rootNode before the query, so an exception in the loop keeps the
            // header and the rows already added.
            rootNode.appendChild(tabularNode);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();

                String contextName = "";

                // Parses the context value inline instead of calling getContextName, so
                // surrounding quotes are kept; the first key ending in "context" wins, and the
                // value stays empty when none matches.
                StringTokenizer onamekeypair = new StringTokenizer(oname.toString(), ",");
                while (onamekeypair.hasMoreTokens()) {
                    String key = onamekeypair.nextToken();
                    StringTokenizer onamekey = new StringTokenizer(key, "=");
                    String contextKey = onamekey.nextToken();
                    if (contextKey.endsWith("context")) {
                        contextName = onamekey.nextToken();
                        break;
                    }
                }

                // Positions 0 and 1 are taken as access and hit counts, which holds only while the
                // returned list follows CACHE_ATTR order with both values present.
                AttributeList cacheAttr = server.getAttributes(oname, VFabricConstants.CACHE_ATTR);
                long accessCount = (Long) ((Attribute) cacheAttr.get(0)).getValue();
                long hitsCount = (Long) ((Attribute) cacheAttr.get(1)).getValue();

                row = doc.createElement("Row");
                addRowElement(row, contextName + "");
                addRowElement(row, accessCount + "");
                addRowElement(row, hitsCount + "");
                // Integer percent, truncated: 150 hits of 200 accesses gives 15000 / 200 = 75, 2
                // of 3 gives 66, and zero accesses gives 0 instead of dividing by zero.
                addRowElement(row, ((accessCount != 0) ? ((100 * hitsCount) / accessCount) : 0) + "");

                tabularNode.appendChild(row);
            }
        } catch (Exception e) {
            e.printStackTrace(); 
        }
         
    }

    /**
     * Gets the Manager Attributes
     */
    private void getManagerData() {
        // Builds the "Web Modules" table from Manager MBeans, with one row per context holding
        // active sessions, session create rate and processing time as read from MANAGER_ATTR
        // positions 0 to 2.
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Web Modules");

            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.MANAGER_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);

            rootNode.appendChild(tabularNode);
            Set set = server.queryMBeans(new ObjectName("Catalina:type=Manager,*"), null);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();

                String contextName = getContextName(oname, "context");

                AttributeList manageAttr = server.getAttributes(oname, VFabricConstants.MANAGER_ATTR);
                // The first two values are cast to Integer and the third to Long; a different
                // attribute type throws and ends the loop through the catch.
                int activeSessions = (Integer) ((Attribute) manageAttr.get(0)).getValue();
                int sessionCreateRate = (Integer) ((Attribute) manageAttr.get(1)).getValue();
                long processingTime = (Long) ((Attribute) manageAttr.get(2)).getValue();

                row = doc.createElement("Row");
                addRowElement(row, contextName);
                addRowElement(row, activeSessions + "");
                addRowElement(row, sessionCreateRate + "");
                addRowElement(row, processingTime + "");

                tabularNode.appendChild(row);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Gets Garbage Collector Attributes
     */
    private void getGCData() {
        // Builds the "Garbage Collector" table from the platform GarbageCollector MBeans, keyed by
        // their name value; each row has the collection count and time followed by three columns
        // always set to "0".
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Garbage Collector");
            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.GC_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            Set set = server.queryMBeans(new ObjectName("java.lang:type=GarbageCollector,*"), null);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();
                String contextName = getContextName(oname, "name");
                AttributeList gcAttr = server.getAttributes(oname, VFabricConstants.GC_ATTR);

                long collectionCount = (Long) ((Attribute) gcAttr.get(0)).getValue();
                long collectionTime = (Long) ((Attribute) gcAttr.get(1)).getValue();

                row = doc.createElement("Row");
                addRowElement(row, contextName);
                addRowElement(row, collectionCount + "");
                addRowElement(row, collectionTime + "");
                addRowElement(row, "0");
                addRowElement(row, "0");
                addRowElement(row, "0");

                tabularNode.appendChild(row);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

     /**
     * Used to get Context Name.
     * @param oname - objectName
     * @param keyName - key
     * @return the value of the first key ending with keyName, without surrounding quotes
     */
    private String getContextName(ObjectName oname, String keyName) {
        // Splits the name string on commas and each pair on equals signs, taking the second token
        // as the value, so for a string containing name="http-nio-8080" and keyName "name" it
        // returns http-nio-8080. Matching uses endsWith, so any key ending in keyName counts, only
        // the first match is used, and with no match the result is empty.
        String contextName = "";
        StringTokenizer onamekeypair = new StringTokenizer(oname.toString(), ",");
        while (onamekeypair.hasMoreTokens()) {
            String key = onamekeypair.nextToken();
            StringTokenizer onamekey = new StringTokenizer(key, "=");
            String contextKey = onamekey.nextToken();
            if (contextKey.endsWith(keyName)) {
                contextName = onamekey.nextToken();
                break;
            }
        }
        return removeLeadOrTrailQuotes(contextName);
    }

    /**
     * Gets the Executor Attributes
     */
    private void getExecutorData() {
        // Builds the "Executor Details" table; the four values are converted with toString, so
        // their types do not matter, and they are written in EXECUTOR_ATTR order: active count,
        // max threads, pool size, queue size.
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Executor Details");
            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.EXECUTOR_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            Set set = server.queryMBeans(new ObjectName("Catalina:type=Executor,*"), null);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();
                String contextName = getContextName(oname, "name");
                AttributeList execAttr = server.getAttributes(oname, VFabricConstants.EXECUTOR_ATTR);

                String activeCount = ((Attribute) execAttr.get(0)).getValue().toString();
                String maxThreads = ((Attribute) execAttr.get(1)).getValue().toString();
                String poolSize = ((Attribute) execAttr.get(2)).getValue().toString();
                String queueSize = ((Attribute) execAttr.get(3)).getValue().toString();

                row = doc.createElement("Row");
                addRowElement(row, contextName);
                addRowElement(row, activeCount + "");
                addRowElement(row, maxThreads + "");
                addRowElement(row, poolSize + "");
                addRowElement(row, queueSize + "");

                tabularNode.appendChild(row);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Gets the Global Request Processor Attributes
     * 
     */
    private void getGRPData() {
        // Fills grpData only and adds nothing to the document; the map is created before the
        // query, so a failed query leaves it empty rather than null for getThreadPoolData.
        try {
            grpData = new Hashtable<String, AttributeList>();
            Set set = server.queryMBeans(new ObjectName("Catalina:type=GlobalRequestProcessor,*"), null);

            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();
                String contextName = getContextName(oname, "name");
                AttributeList grpAttr = server.getAttributes(oname, VFabricConstants.GRP_ATTR);
                grpData.put(contextName, grpAttr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Gets the Thread Pool Attributes
     */
    private Element getThreadPoolData() {
        // Builds the "Throughput" table by joining each ThreadPool MBean with the grpData entry of
        // the same name, and sums five GRP values across pools for the root attributes.
        double totalBytesReceived = 0;
        double totalBytesSent = 0;
        double totalErrorCount = 0;
        double totalProcessingTime = 0;
        double totalRequestCount = 0;
        Element tabularNode = doc.createElement("TABULAR");
        try {
            tabularNode.setAttribute("tableName", "Throughput");
            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.THREADPOOL_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            Set set = server.queryMBeans(new ObjectName("Catalina:type=ThreadPool,*"), null);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();
                String contextName = getContextName(oname, "name");
                AttributeList threadAttr = server.getAttributes(oname, VFabricConstants.THREADPOOL_ATTR);
                // A pool with no GRP entry of the same name gives null here, and the first get on
                // it throws, which ends the loop through the catch while the totals keep the pools
                // already summed.
                AttributeList grpAttr = grpData.get(contextName);
                int threadCount = (Integer) ((Attribute) threadAttr.get(0)).getValue();
                int threadsBusy = (Integer) ((Attribute) threadAttr.get(1)).getValue();
                long bytesReceived = (Long) ((Attribute) grpAttr.get(0)).getValue();
                long bytesSent = (Long) ((Attribute) grpAttr.get(1)).getValue();
                int errorCount = (Integer) ((Attribute) grpAttr.get(2)).getValue();
                long processingTime = (Long) ((Attribute) grpAttr.get(3)).getValue();
                int requestCount = (Integer) ((Attribute) grpAttr.get(4)).getValue();

                // Totals are doubles, so the root attributes print with a decimal part: pools with
                // 3 and 4 errors give totalErrorCount "7.0".
                totalBytesReceived = (totalBytesReceived + bytesReceived);
                totalBytesSent = (totalBytesSent + bytesSent);
                totalErrorCount = (totalErrorCount + errorCount);
                totalProcessingTime = (totalProcessingTime + processingTime);
                totalRequestCount = (totalRequestCount + requestCount);
                row = doc.createElement("Row");
                // Column order is name, the five GRP values, five columns set to "0", then thread
                // count and busy threads; the header from THREADPOOL_DISPLAY_NAMES must follow the
                // same order.
                addRowElement(row, contextName);
                addRowElement(row, bytesReceived + "");
                addRowElement(row, bytesSent + "");
                addRowElement(row, errorCount + "");
                addRowElement(row, processingTime + "");
                addRowElement(row, requestCount + "");
                addRowElement(row, "0");
                addRowElement(row, "0");
                addRowElement(row, "0");
                addRowElement(row, "0");
                addRowElement(row, "0");

                addRowElement(row, threadCount + "");
                addRowElement(row, threadsBusy + "");
                tabularNode.appendChild(row);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
        // These are set after the catch, so they are written even when the loop failed; brps,
        // bsps, ec, pt and trc are always "0".
        rootNode.setAttribute("totalBytesReceived", totalBytesReceived + "");
        rootNode.setAttribute("totalBytesSent", totalBytesSent + "");
        rootNode.setAttribute("totalErrorCount", totalErrorCount + "");
        rootNode.setAttribute("totalProcessingTime", totalProcessingTime + "");
        rootNode.setAttribute("totalRequestCount", totalRequestCount + "");
        rootNode.setAttribute("brps", "0");
        rootNode.setAttribute("bsps", "0");
        rootNode.setAttribute("ec", "0");
        rootNode.setAttribute("pt", "0");
        rootNode.setAttribute("trc", "0");
        // getData ignores the returned element; it is already attached to rootNode above.
        return tabularNode;
    }

    /**
     * Gets the Application Context Attributes
     * 
     */
    public void getApplicationContextData() {
        // Builds the "Application Context" table from spring.application ApplicationContext
        // MBeans; getData does not call it. Each row has three groups of average time, count,
        // failures and failure ratio, read from APPCONTEXT_ATTR positions 0 to 8 in that order.
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Application Context");
            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.APPCONTEXT_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            Set set = server.queryMBeans(new ObjectName("spring.application:type=ApplicationContext,*"), null);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();
                // The key-list overload concatenates every matching value and keeps quotes, unlike
                // the single-key overload.
                String contextName = getContextName(oname, VFabricConstants.APPCONTEXT_CONTEXT);
                AttributeList appAttr = server.getAttributes(oname, VFabricConstants.APPCONTEXT_ATTR);
                double getBeanAvgExec = (Double) ((Attribute) appAttr.get(0)).getValue();
                long getBeanExec = (Long) ((Attribute) appAttr.get(1)).getValue();
                long getBeanFailExec = (Long) ((Attribute) appAttr.get(2)).getValue();

                double getBeanTypeAvgExec = (Double) ((Attribute) appAttr.get(3)).getValue();
                long getBeanTypeExec = (Long) ((Attribute) appAttr.get(4)).getValue();
                long getBeanTypeFailExec = (Long) ((Attribute) appAttr.get(5)).getValue();

                double getBeanNameTypeAvgExec = (Double) ((Attribute) appAttr.get(6)).getValue();
                long getBeanNameTypeExec = (Long) ((Attribute) appAttr.get(7)).getValue();
                long getBeanNameTypeFailExec = (Long) ((Attribute) appAttr.get(8)).getValue();

                row = doc.createElement("Row");
                addRowElement(row, contextName);
                addRowElement(row, getRoundedValue(String.valueOf(getBeanAvgExec)) + "");
                addRowElement(row, getBeanExec + "");
                addRowElement(row, getBeanFailExec + "");
                // Failure ratio rounded to two places: 3 failures of 8 calls gives 0.375, written
                // as 0.38; a zero count writes the integer 0 as "0" instead of "0.00".
                addRowElement(row, ((getBeanExec != 0) ? getRoundedValue(String.valueOf((double) getBeanFailExec / getBeanExec)) : 0) + "");

                addRowElement(row, getRoundedValue(String.valueOf(getBeanTypeAvgExec)) + "");
                addRowElement(row, getBeanTypeExec + "");
                addRowElement(row, getBeanTypeFailExec + "");
                addRowElement(row, ((getBeanTypeExec != 0) ? getRoundedValue(String.valueOf((double) getBeanTypeFailExec / getBeanTypeExec)) : 0) + "");


                addRowElement(row, getRoundedValue(String.valueOf(getBeanNameTypeAvgExec)) + "");
                addRowElement(row, getBeanNameTypeExec + "");
                addRowElement(row, getBeanNameTypeFailExec + "");
                addRowElement(row, ((getBeanNameTypeExec != 0) ? getRoundedValue(String.valueOf((double) getBeanNameTypeFailExec / getBeanNameTypeExec)) : 0) + "");

                tabularNode.appendChild(row);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Gets the Beanfactory Attributes
     * 
     */
    public void getBeanFactoryData() {
        // Builds the "Bean Factory" table from spring.application BeanFactory MBeans; getData does
        // not call it. The two average creation times are rounded to two places and the two
        // creation counts are written as read.
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Bean Factory");
            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.BEANFACTORY_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            Set set = server.queryMBeans(new ObjectName("spring.application:type=BeanFactory,*"), null);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();
                String contextName = getContextName(oname, VFabricConstants.BEAN_FACTORY_CONTEXT);
                AttributeList beanAttr = server.getAttributes(oname, VFabricConstants.BEANFACTORY_ATTR);
                double avgETPerProtoBeanCreation = (Double) ((Attribute) beanAttr.get(0)).getValue();
                double avgETPerSingletonBeanCreation = (Double) ((Attribute) beanAttr.get(1)).getValue();
                long protoBeansCreated = (Long) ((Attribute) beanAttr.get(2)).getValue();
                long singletonBeansCreated = (Long) ((Attribute) beanAttr.get(3)).getValue();
                row = doc.createElement("Row");
                addRowElement(row, contextName);
                addRowElement(row, getRoundedValue(String.valueOf(avgETPerProtoBeanCreation)) + "");
                addRowElement(row, getRoundedValue(String.valueOf(avgETPerSingletonBeanCreation)) + "");
                addRowElement(row, protoBeansCreated + "");
                addRowElement(row, singletonBeansCreated + "");
                tabularNode.appendChild(row);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Gets the Transaction Attributes
     * 
     */
    public void getTransactionData() {
        // Builds the "Transaction Manager" table from PlatformTransactionManager MBeans whose name
        // key is transactionManager, labelling each row with its application value; the four
        // per-second rates are rounded to two places and the four failure counts are written as
        // read.
        try {
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", "Transaction Manager");
            Element row = doc.createElement("Row");
            for (String columnName : VFabricConstants.TRANSMANAGER_DISPLAY_NAMES) {
                addRowElement(row, columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            Set set = server.queryMBeans(new ObjectName("spring.application:type=PlatformTransactionManager,name=transactionManager,*"), null);
            for (Iterator it = set.iterator(); it.hasNext();) {
                ois = (ObjectInstance) it.next();
                oname = ois.getObjectName();
                String contextName = getContextName(oname, "application");

                AttributeList tmgrAttr = server.getAttributes(oname, VFabricConstants.TRANSMANAGER_ATTR);
                double commitsPerSec = (Double) ((Attribute) tmgrAttr.get(0)).getValue();
                long failedCommits = (Long) ((Attribute) tmgrAttr.get(1)).getValue();
                long failedResumes = (Long) ((Attribute) tmgrAttr.get(2)).getValue();
                long failedRollbacks = (Long) ((Attribute) tmgrAttr.get(3)).getValue();
                long failedSuspends = (Long) ((Attribute) tmgrAttr.get(4)).getValue();
                double resumesPerSec = (Double) ((Attribute) tmgrAttr.get(5)).getValue();
                double rollbacksPerSec = (Double) ((Attribute) tmgrAttr.get(6)).getValue();
                double suspendsPerSec = (Double) ((Attribute) tmgrAttr.get(7)).getValue();

                row = doc.createElement("Row");
                addRowElement(row, contextName);
                addRowElement(row, getRoundedValue(String.valueOf(commitsPerSec)) + "");
                addRowElement(row, failedCommits + "");
                addRowElement(row, failedResumes + "");
                addRowElement(row, failedRollbacks + "");
                addRowElement(row, failedSuspends + "");
                addRowElement(row, getRoundedValue(String.valueOf(resumesPerSec)) + "");
                addRowElement(row, getRoundedValue(String.valueOf(rollbacksPerSec)) + "");
                addRowElement(row, getRoundedValue(String.valueOf(suspendsPerSec)) + "");
                tabularNode.appendChild(row);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

       /**
     * Used to get Context Name.
     * @param oname - objectName
     * @param keyList - keys
     * @return the values of all keys ending with one of keyList, concatenated
     */
    public String getContextName(ObjectName oname, String[] keyList) {
        // Unlike the single-key overload, this walks every key: each key ending with any entry of
        // keyList adds its value in the order the keys appear, with no separator and quotes kept,
        // and with no match it returns an empty string.
        StringBuffer contextName = new StringBuffer();
        StringTokenizer onamekeypair = new StringTokenizer(oname.toString(), ",");
        while (onamekeypair.hasMoreTokens()) {
            String key = onamekeypair.nextToken();
            StringTokenizer onamekey = new StringTokenizer(key, "=");
            String contextKey = onamekey.nextToken();
            for (String keyName : keyList) {
                if (contextKey.endsWith(keyName)) {
                    contextName.append(onamekey.nextToken());
                    break;
                }
            }
        }
        return contextName.toString();
    }

    /**
     * Returns a rounded value of the String passed 
     * @return the value rounded half up to two decimal places
     */
    public BigDecimal getRoundedValue(String val) {
        // Parses the decimal text of a double and rounds half up to scale 2, so "0.375" gives 0.38
        // and "2.0" gives 2.00; the text of NaN or Infinity is not a valid BigDecimal and throws
        // NumberFormatException, which ends the caller's loop through its catch.
        BigDecimal roundedValue = new BigDecimal(val).setScale(2, BigDecimal.ROUND_HALF_UP);
        return roundedValue;
    }

     /** Removes leading or trailing quotes
     * @param text - string
     * @return the text without a leading or trailing quote
     */
    private String removeLeadOrTrailQuotes(String text) {
        // Removes at most one quote from each end: a quoted abc becomes abc, and a lone quote
        // becomes empty after the first step, so the second test does nothing.
        if (text.startsWith("\"")) {
            text = text.substring(1, text.length());
        }
        if (text.endsWith("\"")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }
}
