/*
 * Collects RabbitMQ metrics over its HTTP management API and returns them as one XML string in a
 * map. startDatacollection opens the connection through getConnection, which probes /api/overview
 * and records availability and response time. Only on a 2xx status does getData call the fetchers
 * in a fixed order; each issues its own GET and writes into the shared DOM. The constructor builds
 * that DOM once, so every call on one instance appends to the same DC root. Failures inside a
 * fetcher are only logged; only a connection failure or a non-2xx status sets the error
 * attributes.
 */
package com.calvodex.eum.rabbitmq.datacollection;

import com.calvodex.eum.agent.dcframework.dcinterfaces.DataCollectorInterface;
import com.calvodex.eum.agent.util.FormatUtil;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.HTTPUtil;
import com.calvodex.eum.util.Util;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class RabbitMQAgentDC implements DataCollectorInterface{
    
    protected DocumentBuilderFactory docFactory;
    protected DocumentBuilder docBuilder;
    protected Document doc;
    /**
     * Root DC element; status attributes go on it directly and each table is appended to it as a
     * TABULAR child, so its content is the whole result.
     */
    protected org.w3c.dom.Element rootNode;
    
    /**
     * Set by getConnection and reused by every fetcher in getData; it stays null until
     * getConnection has run.
     */
    public HttpConnection con;
    /**
     * Returned as is by getReponseInMap, so callers get the same map instance each time, with its
     * xmlResponse entry replaced.
     */
    private HashMap<String, String> rabmqMap = new HashMap<>();

    /**
     * If createDocument fails, rootNode stays null and the first setAttribute call throws a
     * NullPointerException.
     */
    public RabbitMQAgentDC() {
        createDocument();
    }

    @Override
    public HashMap startDatacollection(Hashtable props) {
        try {
            // The agent passes a Hashtable; HTTPUtil.getHTTPConnection needs Properties.
            Properties config = new Properties();
            // putAll copies every entry of props; a Hashtable cannot hold null keys or values, so
            // none reach the Properties.
            config.putAll(props);
            // Also sets availability "0" and the measured response time on the root before the
            // status is checked.
            int statuscode = getConnection(config);
            // A non-2xx status (for example a 401 for rejected credentials) stops collection here,
            // and only the error attributes are returned.
            if (statuscode < 200 || statuscode >= 300) {
                // Replaces the availability "0" and the response time that getConnection set with
                // "1" and "-1"; the same localized text fills both message attributes.
                setErrorMsg("1","-1",FormatUtil.getString("am.webclient.rabbitmq.notconnected"),FormatUtil.getString("am.webclient.rabbitmq.notconnected"),"error");
                return getReponseInMap();
            }
            
            // Runs only when the status is 2xx.
            getData();
        } catch (Exception e) {
            // Reached for failures in opening or querying the connection, such as an unknown host,
            // since getData catches its own errors; the exception message becomes script_message.
            setErrorMsg("1","-1",e.getMessage(),FormatUtil.getString("am.webclient.rabbitmq.notconnected"),"error");
        }
        // On success the XML holds the overview attributes and five TABULAR tables.
        return getReponseInMap();
    }

    
    /**
     * Writes the five status attributes together so each error path reports a consistent set; a
     * later call replaces any values already on the root.
     */
    private void setErrorMsg (String scriptAvailability, String responseTime, String scriptMsg, String customeErrmsg, String errorCode) {
        rootNode.setAttribute("script_availability",scriptAvailability);
        rootNode.setAttribute("script_responsetime",responseTime);                        
        rootNode.setAttribute("script_message",scriptMsg);
        rootNode.setAttribute("custom_dc_error_message",customeErrmsg);
        rootNode.setAttribute("custom_dc_error_code",errorCode);
    }
    
    protected void createDocument() {
        try {
            docFactory = DocumentBuilderFactory.newInstance();
            docBuilder = docFactory.newDocumentBuilder();
            // root elements
            doc = docBuilder.newDocument();
            // Every attribute and table the collector produces hangs under this single DC element.
            rootNode = doc.createElement("DC");
            doc.appendChild(rootNode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Times one GET of /api/overview; the clock starts after the connection object is created, so
     * only the request itself is measured.
     */
    public Integer getConnection(Properties props) throws ConnectException, UnknownHostException, Exception{
        con = HTTPUtil.getHTTPConnection(props);
        long currTime = System.currentTimeMillis();
        // The body is not used here; getOverview fetches the same path again to parse it.
        Response rsp = con.Get("/api/overview","",HTTPUtil.HEADERS);
        int statuscode= rsp.getStatusCode();
        long respTime = System.currentTimeMillis() - currTime;
        // Availability is set to "0" on any response; the caller overrides it for a non-2xx
        // status.
        rootNode.setAttribute("script_availability","0");
        rootNode.setAttribute("script_responsetime",respTime+"");
        return statuscode;
    }
    
    /**
     * The call order fixes the order of TABULAR elements in the XML: Nodes, Network, Channels,
     * Exchanges, Queues. Each fetcher catches its own errors, so one failing section does not stop
     * the next.
     */
    private void getData(){
        try{
            getOverview(con);
            getNodes(con);
            getConnections(con);
            getChannels(con);
            getExchanges(con);
            getQueues(con);
        }catch(Exception e){
            EUMLog.log("DEBUG", "RabbitMQ : DC Error. " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads queue_totals and message_stats from the overview JSON. The attributes are set only
     * after all parsing, so any failure, such as a missing queue_totals, leaves all six unset. A
     * rate is blank when its details object is absent, and the text "null" when the details have
     * no rate key.
     */
    private void getOverview(HttpConnection con) {
        try{
            Response rsp = con.Get("/api/overview","",HTTPUtil.HEADERS);
            Hashtable jsonObj = (Hashtable)Util.getObject(new String(rsp.getData()));
            Hashtable queueTotal = (Hashtable)jsonObj.get("queue_totals");
            Object messageStatsobj = jsonObj.get("message_stats");
            String deliverRate="",ackRate="",publishRate="";
            // When message_stats is missing or not an object, all three rates stay blank.
            if(messageStatsobj instanceof Hashtable){
               Hashtable messageStats = (Hashtable)messageStatsobj;
               Hashtable deliverDetails = (Hashtable)messageStats.get("deliver_details");
               Hashtable publishDetails = (Hashtable)messageStats.get("publish_details");
               Hashtable ackDetails     = (Hashtable)messageStats.get("ack_details");
               if(deliverDetails!=null){
                   deliverRate = deliverDetails.get("rate")+"";
               }
               if(ackDetails!=null){
                    ackRate = ackDetails.get("rate")+"";
               }
               if(publishDetails!=null){
                   publishRate = publishDetails.get("rate")+"";
               }
            }

           rootNode.setAttribute("ready", queueTotal.get("messages_ready")+"");
           rootNode.setAttribute("unack", queueTotal.get("messages_unacknowledged")+"");
           rootNode.setAttribute("total", queueTotal.get("messages")+"");
           rootNode.setAttribute("deliverrate", deliverRate);
           rootNode.setAttribute("ackrate", ackRate);
           rootNode.setAttribute("publishrate", publishRate);
        }catch(Exception e){
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Overview." + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * The first Row holds the column headers; the values for each node must be added in the same
     * order as NODES_DISPLAY_NAMES.
     */
    private void getNodes(HttpConnection con) {
        try{
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", RabbitMQConstants.NODES_TABLENAME);
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.NODES_DISPLAY_NAMES) {
                addRowElement(row,columnName);
            }
            tabularNode.appendChild(row);
            // The table is attached before the request, so a later failure still leaves the header
            // row and any rows already added.
            rootNode.appendChild(tabularNode);
            Response rsp = con.Get("/api/nodes","",HTTPUtil.HEADERS);
            ArrayList<Hashtable> jsonArr = (ArrayList)Util.getObject(new String(rsp.getData()));
            for(Hashtable node:jsonArr){
               // The casts need Integer values; any other type throws, which ends the table at
               // this node.
               int sockUsed = (int)node.get("sockets_used");
               int sockTotal = (int)node.get("sockets_total");
               int sockAvail = sockTotal-sockUsed;
               // Utilization is a percentage, e.g. 30 used of 1000 gives 970 available and 3.0,
               // written as 3.00. A total of 0 makes the division give infinity or NaN, which
               // BigDecimal rejects, ending the table.
               double sockUtil = (sockUsed*100.0)/sockTotal;
               int procUsed = (int)node.get("proc_used");
               int procTotal = (int)node.get("proc_total");
               int procAvail = procTotal-procUsed;
               double procUtil = (procUsed*100.0)/procTotal;
               Element row1 = doc.createElement("Row");
            addRowElement(row1,node.get("name")+"");
            addRowElement(row1,sockUsed+"");
            addRowElement(row1,sockAvail+"");
            addRowElement(row1,getRoundedValue(sockUtil+"")+"");
            addRowElement(row1,procUsed+"");
            addRowElement(row1,procAvail+"");
            addRowElement(row1,getRoundedValue(procUtil+"")+"");
            tabularNode.appendChild(row1);
            }
        }catch(Exception e){
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Nodes." + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the Network table with one row per client connection from /api/connections, in
     * NETWORK_DISPLAY_NAMES order.
     */
    private void getConnections(HttpConnection con) {
        try{
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", RabbitMQConstants.NETWORK_TABLENAME);
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.NETWORK_DISPLAY_NAMES) {
                addRowElement(row,columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            Response rsp = con.Get("/api/connections","",HTTPUtil.HEADERS);
            ArrayList<Hashtable> jsonArr = (ArrayList)Util.getObject(new String(rsp.getData()));
            for(Hashtable network:jsonArr){
                String peerAddress = network.get("name")+"";
                String protocol = network.get("protocol")+"";
                // A connection without recv_oct_details or send_oct_details throws at the rate
                // lookup and ends the table at that row.
                Hashtable receive = (Hashtable)network.get("recv_oct_details");
                Hashtable send = (Hashtable)network.get("send_oct_details");
                double receiveKbps=0,sendKbps=0; 
                // Each octet rate is divided by 1000, e.g. a rate of 2500 becomes 2.5 and is
                // written as 2.50.
                receiveKbps = Double.parseDouble(receive.get("rate")+"")/1000;
                sendKbps = Double.parseDouble(send.get("rate")+"")/1000;
                String state = network.get("state")+"";
               Element row1 = doc.createElement("Row");
               addRowElement(row1,peerAddress);
               addRowElement(row1,protocol);
               addRowElement(row1,getRoundedValue(receiveKbps+"")+"");
               addRowElement(row1,getRoundedValue(sendKbps+"")+"");
               addRowElement(row1,state);
               tabularNode.appendChild(row1);
            }
        }catch(Exception e){
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Connections." + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the Channels table from /api/channels, one row of eight values matching
     * CHANNEL_DISPLAY_NAMES.
     */
    private void getChannels(HttpConnection con){
        try{
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", RabbitMQConstants.CHANNEL_TABLENAME);
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.CHANNEL_DISPLAY_NAMES) {
                addRowElement(row,columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            
            Response rsp = con.Get("/api/channels","",HTTPUtil.HEADERS);
            ArrayList<Hashtable> jsonArr = (ArrayList)Util.getObject(new String(rsp.getData()));
            for(Hashtable channel:jsonArr){
                 Hashtable messageStatsobj = (Hashtable)channel.get("message_stats");
                    // idle channels carry no message stats; their rates stay "0"
                    if(messageStatsobj==null)
                         messageStatsobj = new Hashtable();
                    Hashtable publishDetails = (Hashtable)messageStatsobj.get("publish_details");
                    Hashtable delivergetDetails = (Hashtable)messageStatsobj.get("deliver_get_details");
                    Hashtable ackDetails = (Hashtable)messageStatsobj.get("ack_details");
                    String publishRate="0";
                    String delivergetRate="0";
                    String ackRate="0";
                    // Rates that are present are rounded to two places; absent ones keep the
                    // default "0".
                    if(publishDetails!=null)
                         publishRate=getRoundedValue(publishDetails.get("rate")+"")+"";
                    if(delivergetDetails!=null)
                         delivergetRate=getRoundedValue(delivergetDetails.get("rate")+"")+"";
                    if(ackDetails!=null)
                         ackRate=getRoundedValue(ackDetails.get("rate")+"")+"";
                    String name = channel.get("name")+"";
                    Element row1 = doc.createElement("Row");
                    // Fields missing from the JSON appear as the text "null", since each value is
                    // concatenated with an empty string.
                    addRowElement(row1,channel.get("name")+"");
                    addRowElement(row1,channel.get("user")+"");
                    addRowElement(row1,channel.get("prefetch_count")+"");
                    addRowElement(row1,channel.get("messages_unacknowledged")+"");
                    addRowElement(row1,channel.get("messages_unconfirmed")+"");
                    addRowElement(row1,publishRate);
                    addRowElement(row1,delivergetRate);
                    addRowElement(row1,ackRate);
                    tabularNode.appendChild(row1); 
            }
        }catch(Exception e){
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Channels." + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the Exchanges table; every row gets exactly four values, name, type, incoming and
     * outgoing rate, with each branch below adding one.
     */
    private void getExchanges(HttpConnection con){
        try{
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", RabbitMQConstants.EXCHANGE_TABLENAME);
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.EXCHANGE_DISPLAY_NAMES) {
                addRowElement(row,columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            
            Response rsp = con.Get("/api/exchanges","",HTTPUtil.HEADERS);
            ArrayList<Hashtable> jsonArr = (ArrayList)Util.getObject(new String(rsp.getData()));
            for(Hashtable exchange:jsonArr){
                    String name = exchange.get("name")+"";
                    Element row1 = doc.createElement("Row");
                    // An exchange with an empty name is shown as "AMQP default"; a missing name
                    // has already become the text "null" and is kept.
                    if (name != null && !name.equals("")) {
                        addRowElement(row1,name);
                    } else {
                        addRowElement(row1,"AMQP default");
                    }
                    addRowElement(row1,exchange.get("type")+"");
                    Object message_stats_out = exchange.get("message_stats_out");
                    Object message_stats_in = exchange.get("message_stats_in");
                    Hashtable message_statsi,message_statso;
                    Hashtable message_stats = (Hashtable) exchange.get("message_stats");
                    // The incoming rate comes from message_stats_in when present, otherwise from
                    // publish_in_details inside message_stats, otherwise it is left blank.
                    if(message_stats_in!=null){
                        message_statsi=(Hashtable) message_stats_in;
                        Hashtable publishDetails = (Hashtable)message_statsi.get("publish_details");
                        if(publishDetails != null)
                            addRowElement(row1,getRoundedValue(publishDetails.get("rate")+"")+"");
                        else
                            addRowElement(row1,"");
                    }else if(message_stats!=null && message_stats.get("publish_in_details")!=null){
                        addRowElement(row1,getRoundedValue(((Hashtable)message_stats.get("publish_in_details")).get("rate")+"")+"");
                    }else{
                        addRowElement(row1,"");
                    }
                    // The outgoing rate follows the same three-step fallback using
                    // message_stats_out and publish_out_details.
                    if(message_stats_out!=null){
                        message_statso=(Hashtable) message_stats_out;
                        Hashtable publishDetails = (Hashtable)message_statso.get("publish_details");
                        if(publishDetails != null)
                            addRowElement(row1,getRoundedValue(publishDetails.get("rate")+"")+"");
                        else
                            addRowElement(row1,"");
                    }else if(message_stats!=null && message_stats.get("publish_out_details")!=null){
                        addRowElement(row1,getRoundedValue(((Hashtable)message_stats.get("publish_out_details")).get("rate")+"")+"");
                    }else{
                        addRowElement(row1,"");
                    }
                    tabularNode.appendChild(row1); 
            }
        }catch(Exception e){
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Exchanges." + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Builds the Queues table from /api/queues with eight values per row in QUEUE_DISPLAY_NAMES
     * order.
     */
    private void getQueues(HttpConnection con){
        try{
            Element tabularNode = doc.createElement("TABULAR");
            tabularNode.setAttribute("tableName", RabbitMQConstants.QUEUE_TABLENAME);
            Element row = doc.createElement("Row");
            for (String columnName : RabbitMQConstants.QUEUE_DISPLAY_NAMES) {
                addRowElement(row,columnName);
            }
            tabularNode.appendChild(row);
            rootNode.appendChild(tabularNode);
            
            Response rsp = con.Get("/api/queues","",HTTPUtil.HEADERS);
            ArrayList<Hashtable> jsonArr = (ArrayList)Util.getObject(new String(rsp.getData()));
            for(Hashtable queue:jsonArr){
                    Element row1 = doc.createElement("Row");
                     addRowElement(row1,queue.get("name")+"");
                    // The Exclusive column holds the string form of the owner details object when
                    // the queue has one, and is blank otherwise.
                    Object owner_pid_obj = queue.get("owner_pid_details");
                    if(owner_pid_obj != null){
                        Hashtable owner_pid = (Hashtable)owner_pid_obj;
                        addRowElement(row1,owner_pid_obj+"");
                    }else{
                        addRowElement(row1,"");
                    }
                    String msgReady = queue.get("messages_ready")+"";
                    String msgUnack = queue.get("messages_unacknowledged")+"";
                    addRowElement(row1,msgReady);
                    addRowElement(row1,msgUnack);
                    // Total is computed rather than read, e.g. 5 ready and 2 unacked give 7; a
                    // missing or non-integer count throws and ends the table at this queue.
                    addRowElement(row1,(Integer.parseInt(msgUnack)+Integer.parseInt(msgReady))+"");
                    String incoming="",deliverget="",ack="";
                // Without message_stats all three rates stay blank.
                Object message_stats_obj = (Hashtable) queue.get("message_stats");
                if(message_stats_obj!=null){
                    Hashtable message_stats = (Hashtable)message_stats_obj;
                    Hashtable ackDetails = (Hashtable)message_stats.get("ack_details");
                    Hashtable delivergetDetails = (Hashtable)message_stats.get("deliver_get_details");
                    Hashtable publishDetails = (Hashtable)message_stats.get("publish_details");
                    if(publishDetails!=null)
                       incoming = getRoundedValue(publishDetails.get("rate")+"")+"";
                    if(delivergetDetails!=null)
                      deliverget = getRoundedValue(delivergetDetails.get("rate")+"")+"";
                    if(ackDetails!=null)
                       ack = getRoundedValue(ackDetails.get("rate")+"")+"";
                }
                addRowElement(row1,incoming);
                addRowElement(row1,deliverget);
                addRowElement(row1,ack);
                    tabularNode.appendChild(row1);
            }
        }catch(Exception e){
            EUMLog.log("DEBUG", "RabbitMQ : DC Error in Queues." + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Serializes the document as it stands, so it serves both the early error returns and the full
     * result.
     */
    protected HashMap<String, String> getReponseInMap(){
        rabmqMap.put("xmlResponse", getReponseInXml());     
        return rabmqMap;
    }
    
    /**
     * Renders the whole DOM as indented XML; on a transform error it returns whatever was written
     * so far, possibly an empty string.
     */
    protected String getReponseInXml() {
         StringWriter sw = new StringWriter();
        try {
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            transformer.transform(source, result);
            return sw.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return sw.toString();
        }
    }
    
    /**
     * Adds one Value element holding the text to row; every table cell, header or data, goes
     * through here.
     */
    protected void addRowElement(org.w3c.dom.Element row,String text) {
        org.w3c.dom.Element value = doc.createElement("Value");
        org.w3c.dom.Text col = doc.createTextNode(text);
        value.appendChild(col);
        row.appendChild(value);
    }
    
    /**
     * Parses the decimal text and rounds it half up to two places, e.g. "12.345" gives 12.35 and
     * "3.0" gives 3.00. Text such as "null", "Infinity" or "NaN" throws NumberFormatException,
     * which the calling fetcher catches.
     */
    public BigDecimal getRoundedValue(String val){
        BigDecimal roundedValue = new BigDecimal(val);
        roundedValue = roundedValue.setScale(2, BigDecimal.ROUND_HALF_UP);
        return roundedValue;
    }
}
