/*
 * Turns agent request messages into handler objects and runs them, then posts the outcome back to
 * the server. A static table maps each REQUEST_TYPE to a class name, and the two
 * getMessageProcessor factories build that class by reflection, or a plain MessageProcessor when
 * there is no mapping or construction fails. run() collects the request id and type, calls
 * handleMessage() (which subclasses may override), merges the returned properties and sends them
 * through the inner MessageDataSender. handleResponse() is the hook that receives the server
 * reply. The base handleMessage() covers monitor suspend, activate and remove, module toggling,
 * agent updates, log upload and connectivity tests.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.startup.Starter;
import com.calvodex.eum.agent.util.ObjectHolder;
import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.NVPair;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageProcessor implements Runnable {
    protected String requestCmd = null;
    protected Document serverxml = null;
    protected JSONObject keyvaluemsg = null;
    /**
     * Filled once when the class loads and only read after that; keys are REQUEST_TYPE strings and
     * values are fully qualified class names that getMessageProcessor loads by reflection.
     */
    private static Map<Object, String> msgProcs = loadMessageProcessors();

    /**
     * Several request types share one handler class; the handler then branches on requestCmd
     * itself, so adding a type here also needs a matching branch in that class.
     */
    public static Map<Object, String> loadMessageProcessors() {
        Map<Object, String> msgProcs = new HashMap<Object, String>();
        msgProcs.put("HOST_DISCOVERY", "com.calvodex.eum.servermonitor.datacollection.HostDiscovery");
        msgProcs.put("DISCOVER_PROCESSES_AND_SERVICES", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
        msgProcs.put("UPDATE_SERVICE_AND_PROCESS_DETAILS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
        msgProcs.put("KILL_PROCESS", "com.calvodex.eum.servermonitor.wmsmessage.ServerMessageProcessor");
        msgProcs.put("DISCOVER", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("RESET", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("ADDMONITOR", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("POLL_NOW", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("RESTART", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("MODIFY_THREADPOOL", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("DISABLE_AGENT_SERVICE", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("MODIFY_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("CLEAR_FAILED_DATA_LIMIT", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("1800", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");
        msgProcs.put("1900", "com.calvodex.eum.agent.commframework.WMSMessageProcessor");

        msgProcs.put("ADDAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        msgProcs.put("REMOVEAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        msgProcs.put("MODAPP", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");
        msgProcs.put("MOD_TIMEZONE", "com.calvodex.eum.agent.commframework.AlarmMessageProcessor");

        // These classes sit in a separate network-probe package; if they are not on the classpath,
        // Class.forName fails and the factory falls back to the base processor.
        msgProcs.put("ADDCREDENTIAL", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDDEVICE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDNETWORK", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("UPDATESITE24X7ID", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("DELETEDEVICE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("UPDATEDEVICESTATUS", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("LISTPERFORMANCEMONITOR", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ADDPERFORMANCEMONITOR", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("DELETEPERFORMANCEMONITOR", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");

        msgProcs.put("ADDDEVICETEMPLATE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("ASSOCIATEDEVICETEMPLATE", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        msgProcs.put("BULKACTION", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        
        msgProcs.put("NEWNETWORKCALL", "com.site24x7.probe.network.datacollection.WMSNetworkMessageProcessor");
        
        return msgProcs;
    }

    /**
     * Expects message.get("content") to hold JSON whose RequestList array carries the request as
     * its first element; any further elements are ignored.
     */
    public static MessageProcessor getMessageProcessor(Hashtable message) {

        try {
            String content = message.get("content").toString();
            JSONObject jsonmsg = new JSONObject(content);
            JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");

            JSONObject keyvaluemsg = jsonarr.getJSONObject(0);
            String requestCmd = keyvaluemsg.getString("REQUEST_TYPE");

            EUMLog.log("SYSOUT", "WMS Req Type : " + requestCmd);

            String msgProcClz = msgProcs.get(requestCmd);
            
            // The id is registered with ObjectHolder before dispatch, so it is recorded even for
            // unmapped types; if AGENT_REQUEST_ID is missing or not numeric, getInt throws and
            // control jumps to the JSONException handler, which skips the reflective lookup.
            int reqid= keyvaluemsg.getInt("AGENT_REQUEST_ID");
            ObjectHolder.getInstance().addRequestIds(reqid);

            if (msgProcClz != null) {
                try {
                    Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz); // Looks out for the class, if not present throws ClassNotfoundException

                    // The mapped class must declare a constructor taking a Hashtable; if it lacks
                    // one, or the constructor throws, the exception is printed and the base
                    // processor below is returned.
                    Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(Hashtable.class);
                    MessageProcessor msgProc = msgCon.newInstance(message);

                    return msgProc;

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on every failure path as well as for unmapped types, so callers always get a
        // runnable processor and never null.
        return new MessageProcessor(message);
    }

    /**
     * Builds a processor straight from one request object rather than from a wrapped message; the
     * log labels these as failed requests, and mapped classes need a JSONObject constructor.
     */
    public static MessageProcessor getMessageProcessor(JSONObject js) {
        try {
            String requestCmd = js.getString("REQUEST_TYPE");
            EUMLog.log("UPLOAD", "====== Failed WMS Req Type ====== " + requestCmd);

            String msgProcClz = msgProcs.get(requestCmd);
            if (msgProcClz != null) {
                try {
                    
                  Class<MessageProcessor> msgClz = (Class<MessageProcessor>) Class.forName(msgProcClz); // Looks out for the class, if not present throws ClassNotfoundException

                    Constructor<MessageProcessor> msgCon = msgClz.getDeclaredConstructor(JSONObject.class);
                    MessageProcessor msgProc = msgCon.newInstance(js);

                    return msgProc;

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (Exception exc) {
                    exc.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new MessageProcessor(js);
    }

    /**
     * Parses the same content as the factory and also prepares an empty XML document with a
     * SERVER_MSG root in serverxml for subclasses to fill. A missing content entry throws outside
     * the try block, so the caller sees the error; a JSON or parser error only prints, leaving
     * requestCmd, keyvaluemsg or serverxml null.
     */
    protected MessageProcessor(Hashtable message) {

        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

        String content = message.get("content").toString();

        try {
            JSONObject jsonmsg = new JSONObject(content);
            JSONArray jsonarr = jsonmsg.getJSONArray("RequestList");

            keyvaluemsg = jsonarr.getJSONObject(0);
            requestCmd = keyvaluemsg.getString("REQUEST_TYPE");

            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            serverxml = docBuilder.newDocument();

            Element root = serverxml.createElement("SERVER_MSG");
            serverxml.appendChild(root);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Unlike the Hashtable constructor, this one never builds serverxml, so it stays null on this
     * path.
     */
    public MessageProcessor(JSONObject js) {
        try {
            keyvaluemsg = js;
            requestCmd = js.getString("REQUEST_TYPE");

        } catch (JSONException jexp) {
            jexp.printStackTrace();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the action by comparing requestCmd with each known type in turn; an unmatched type
     * does nothing and returns an empty Properties. If requestCmd is null, the first equals call
     * throws and the catch below handles it.
     */
    protected Properties handleMessage() {
        Properties response = new Properties();
        FileUploader uploader = null;
        try {
            if (requestCmd.equals("DISABLE_AGENT_SERVICE")) {
                suspendMonitor();
                // Disabling the agent service suspends collection first, then removes the OPM
                // module from the configuration and shuts it down.
                enableOrDisableModule("DISABLE_MODULE", "OPM", true);
            } else if (requestCmd.equals("5")) {
                suspendMonitor();
            } else if (requestCmd.equals("4")) {
                activateMonitor();
            } else if (requestCmd.equals("3")) {
                removeMonitor();
            } else if (requestCmd.equals("ENABLE_MODULE") || requestCmd.equals("DISABLE_MODULE")) {
                enableOrDisableModule(requestCmd);
            } else if (requestCmd.equals("INITIATE_AGENT_UPGRADE")) {
                ProbeUpdator.updateAgent("INITIATE_AGENT_UPGRADE");
            } else if (requestCmd.equals("VIEW_LOGS")) {
                String token = keyvaluemsg.get("DFS_KEY") != null ? (String) keyvaluemsg.get("DFS_KEY") : null;
                String nameOfFile = keyvaluemsg.has("FILE_NAME") ? (String) keyvaluemsg.get("FILE_NAME") : null;
                // With FILE_NAME present the uploader is given that file; without it the
                // single-argument constructor is used.
                uploader = (nameOfFile != null) ? new FileUploader(token, nameOfFile) : new FileUploader(token);
                uploader.remoteConnection();
            } else if (requestCmd.equals("DOWNLOAD_LOGS")) {
                ProbeUpdator.viewlogs(false, System.getProperty("eum.home"));
            } else if (requestCmd.equals("PATCH_UPDATE_PROBE")) {
                ProbeUpdator.updateAgent("PATCH_UPDATE_PROBE");
            } else if (requestCmd.equals("1500")) {
                // Enable the OPM module in the configuration without starting it, then update the agent
                enableOrDisableModule("ENABLE_MODULE", "OPM", false);
                ProbeUpdator.updateAgent("1500");
            } else if (requestCmd.equals("1600")) {
                ProbeUpdator.updateAgent("1600");
            } else if (requestCmd.equals("WMS_REINITIALIZE")) {
                EUMLog.log("Reinitializing WMS Connectivity");
                WMSAdapter.processReconnectRequest("WMS_REINITIALIZE");
            } else if (requestCmd.equals("TESTWMS")) {
                // Only this branch puts a value into the response; the others report just the id
                // and type that run() adds.
                response.setProperty("TEST", "SUCCESS");
            }
            
        } catch (Exception exc) {
            // Any error while handling the request above is reported as SUSPEND_FAILED
            response.setProperty("status", "SUSPEND_FAILED");
        }
        return response;
    }

    private void enableOrDisableModule(String requestCmd) {
        enableOrDisableModule(requestCmd, null, true);
    }

    /**
     * Resolves the module from the plugin code through the keys "<code>.moduleName" and
     * "<code>.moduleClass"; for example code OPM reads OPM.moduleName and OPM.moduleClass. When
     * action is false only the stored configuration changes and the module is neither started nor
     * stopped. Errors are logged and swallowed, so handleMessage never sees them.
     */
    private void enableOrDisableModule(String requestCmd, String pluginCode, boolean action) {
        String moduleClass = "";
        String moduleName = "";
        try {
            // A null pluginCode means the caller is serving a direct ENABLE_MODULE or
            // DISABLE_MODULE request, so the code comes from the request's PLUGIN_CODE.
            pluginCode = (pluginCode == null) ? keyvaluemsg.getString("PLUGIN_CODE") : pluginCode;
            moduleName = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleName");
            moduleClass = ObjectHolder.getpluginModules().getProperty(pluginCode + ".moduleClass");
            EUMLog.log(" [ENABLE - DISABLE Modle] moduleName : " + moduleName + ", class : " + moduleClass + ", action : " + action);
            Properties moduleProps = ObjectHolder.getModules();
            if (requestCmd.equals("ENABLE_MODULE")) {
                // An entry already present keeps its current class value and is not overwritten.
                if (!moduleProps.containsKey(moduleName)) {
                    moduleProps.put(moduleName, moduleClass);
                }
                ObjectHolder.setModules(moduleProps);
                if (action) {
                    Starter.startModules(moduleName);
                }
                ServerCommunicationService.initiatePluginsUpdater();
            } else if (requestCmd.equals("DISABLE_MODULE")) {
                if (moduleProps.containsKey(moduleName)) {
                    moduleProps.remove(moduleName);
                }
                ObjectHolder.setModules(moduleProps);
                if (action) {
                    Starter.shutdownModule(moduleName);
                }
                // To stop plugin_task from calling the plugins
                ScheduledFuture<?> sch = ObjectHolder.getInstance().getPluginTask();
                if (sch != null) {
                    // Passing false lets a run of the plugin task that is already in progress
                    // finish, but stops any further runs.
                    sch.cancel(false);
                }
            }
            EUMLog.log(" [ENABLE - DISABLE Modle] modules.conf updated successfully");
        } catch (Exception e) {
            EUMLog.log(" [ENABLE - DISABLE Modle] Some error occurred : " + moduleName);
            e.printStackTrace();
        }
    }

    // Suspends the probe's data collection or the task of a single monitor.
    private void suspendMonitor() throws Exception {
        // A monid that matches the tail of the agent's own unique ID means the request targets the
        // whole probe rather than one monitor; for example, ID ABC123 with monid 123 takes this
        // branch.
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ObjectHolder.getInstance().getMonitorConfDetails().suspendProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log(" SUSPEND MONITOR " + monitorkey);
            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    private void activateMonitor() throws Exception {
        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            ObjectHolder.getInstance().getMonitorConfDetails().activateProbeDC();
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log("SYSOUT", " ACTIVATE MONITOR " + monitorkey);

            // The new configuration is cached under the monitor key and marked wmsupdate=true
            // before activateTask, so the task is already activated with the updated settings.
            if (keyvaluemsg.has("configuration")) {
                JSONObject jsconf = keyvaluemsg.getJSONObject("configuration");
                Hashtable<String, Object> conf = WMSMessageProcessor.getUtilMap(jsconf);
                conf.put("wmsupdate", "true");
                ObjectHolder.getInstance().getMonitorConfDetails().getCacheConfiguration().put(monitorkey, conf);
            }
            ObjectHolder.getInstance().getMonitorConfDetails().activateTask(monitorkey);
        }
    }

    /**
     * For the probe itself this rewrites serveragent.config with fixed MONAGENTID and AGENTUID
     * values and exits the JVM, so run() never reaches MessageDataSender and no reply is posted.
     * For a single monitor it only suspends that monitor's task.
     */
    private void removeMonitor() throws Exception {

        if (ServerAgentConstants.getAgentUniqueID().endsWith(keyvaluemsg.getString("monid"))) {
            EUMLog.log("SYSOUT", "Delete Command from Server. So Going to Stop the Agent............. ");

            Properties prop = ServerAgentConstants.getAgentConfig();
            prop.put("MONAGENTID", "SITE24X7");
            prop.put("AGENTUID", "SITE24X7");
            Util.updatePropertyFile(
                    System.getProperty("eum.home") + File.separator + "conf" + File.separator + "serveragent.config",
                    prop);

            EUMLog.log("SYSOUT", "Delete Command from Server. So Going to Stop the Agent [ DONE ][Shutting Down......]");

            System.exit(0);
        } else {
            String monitorkey = getMonitorConfigKey();
            EUMLog.log("SYSOUT", "SUSPEND MONITOR " + monitorkey);

            ObjectHolder.getInstance().getMonitorConfDetails().suspendTask(monitorkey);
        }
    }

    /**
     * Default hook that receives the server reply; it has no effect here, and subclasses override
     * it to act on the response.
     */
    protected void handleResponse(Response resp) {
        resp.toString();
    }

    @Override
    public void run() {

        Properties dataprops = new Properties();
        try {
            // If reading these fields throws, handleMessage is skipped, but whatever was collected
            // is still posted below.
            dataprops.setProperty("AGENT_REQUEST_ID", keyvaluemsg.getString("AGENT_REQUEST_ID"));
            dataprops.setProperty("action", keyvaluemsg.getString("REQUEST_TYPE"));
            dataprops.setProperty("REQUEST_TYPE", requestCmd);
            Properties agentresponse = handleMessage();

            if (agentresponse != null) {
                // Merged after the fixed fields, so a handler may replace REQUEST_TYPE or action
                // by returning keys with the same names.
                dataprops.putAll(agentresponse);
            }
            
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MessageDataSender msgTransfer = new MessageDataSender(dataprops);
        // Invoked directly rather than on a new thread, so the reply is sent on the thread running
        // this processor.
        msgTransfer.run();
    }

    /**
     * Builds the cache and task key from the probe key, mtype and monid; AGENT_KEY in the request
     * takes precedence over the agent's own unique ID. Example: AGENT_KEY P, mtype M, monid 7
     * gives s24x7+_P___M_7. A missing mtype or monid throws JSONException.
     */
    protected String getMonitorConfigKey() throws JSONException {

        String probekey = "";
        if (keyvaluemsg.has("AGENT_KEY")) {
            probekey = keyvaluemsg.getString("AGENT_KEY");
        } else {
            probekey = ServerAgentConstants.getAgentUniqueID();
        }

        String mt = keyvaluemsg.getString("mtype");
        String monuid = keyvaluemsg.getString("monid");
        String key = "s24x7+_" + probekey + "___" + mt + "_" + monuid;

        return key;
    }

    /**
     * Builds a single VIEW_LOGS request, then runs it through the factory and run(), which
     * dispatches it and posts the result.
     */
    public static void main(String args[]) {

        String samplejson = "{\"RequestList\":[{\"AGENT_REQUEST_ID\":\"2\",\"ACTION_TO_CALL\":\"false\",\"AGENT_KEY\":\"YOUR_AGENT_KEY\",\"RESPONSE_NEEDED\":\"YES\",\"REQUEST_TYPE\":\"VIEW_LOGS\"}]}";

        Hashtable testdata = new Hashtable();
        testdata.put("content", samplejson);
        MessageProcessor msgTest = MessageProcessor.getMessageProcessor(testdata);
        msgTest.run();
    }

    /**
     * Inner class so that transferData can pass the reply to the enclosing processor's
     * handleResponse, letting subclasses receive it. The url and headersPair fields and run() come
     * from AbstractDataSender.
     */
    class MessageDataSender extends AbstractDataSender {
        private NVPair[] paramPair = null;

        public MessageDataSender(Properties postdata) {
            int defaultSize = 3;
            // The data endpoint path is appended to the url value inherited from the base sender.
            url = url + ServerAgentConstants.dah_url;
            // Sized for the three identity pairs plus one pair per property; for example, three
            // request fields and TEST give 3 + 4 = 7 slots.
            paramPair = new NVPair[defaultSize + postdata.size()];
            paramPair[0] = new NVPair("custID", ServerAgentConstants.getCustomerID());
            paramPair[1] = new NVPair("agentKey", ServerAgentConstants.getMonAgentID());
            paramPair[2] = new NVPair("category", String.valueOf(ServerAgentConstants.getCategory()));

            for (Map.Entry<Object, Object> entry : postdata.entrySet()) {
                // defaultSize doubles as the next free index, so properties fill the slots after
                // the three fixed pairs in entry-set order.
                paramPair[defaultSize++] = new NVPair(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }

        @Override
        public void transferData(HttpConnection conn) {
            try {
                URL urlobj = new URL(url);
                // Only the path part of the URL is posted, sent together with the form pairs and
                // the headers from the base sender; any failure is printed and handleResponse is
                // not called.
                Response resp = conn.Post(urlobj.getFile(), paramPair, headersPair);
                handleResponse(resp);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
