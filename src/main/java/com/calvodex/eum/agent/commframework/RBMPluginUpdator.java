/*
 * Reports the RBMPoller plugin status to the server. The constructor appends the plugin-update
 * path to the inherited base URL, and transferData posts a JSON body such as
 * {"RBMPoller":{"status":0,"prdcode":"RBMPoller"}} with the shared request headers.
 */
package com.calvodex.eum.agent.commframework;

import com.calvodex.eum.agent.util.ServerAgentConstants;
import com.calvodex.eum.url.httpclient.HttpConnection;
import com.calvodex.eum.url.httpclient.Response;
import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.ServerCommunicationUtil;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

class RBMPluginUpdator extends AbstractDataSender {

    boolean initialStart = Boolean.FALSE;

    /**
     * Sent as the plugin status. It stays 0 when the no-argument constructor is used.
     */
    int status = 0;

    RBMPluginUpdator() {
        this.url = this.url + ServerAgentConstants.pu_url;
    }

    public RBMPluginUpdator(int sts)
    {
        this.url = this.url + ServerAgentConstants.pu_url;
        this.status = sts;
    }

    @Override
    protected void transferData(HttpConnection conn) throws Exception {

        headersPair = ServerCommunicationUtil.getInstance().getHeaders();

        JSONObject plugins = new JSONObject();

        String pluginName = "RBMPoller";

        ArrayList<String> exchange = new ArrayList<>();

        try {

            JSONObject pluginInfo = new JSONObject();
            pluginInfo.put("status", status);
            pluginInfo.put("prdcode", pluginName);

            plugins.put("RBMPoller",pluginInfo);

            URL urlobj = new URL(this.url);
            EUMLog.log("default","<=====RBM Plugin Updater Initiated " + " RBM=====>  ");
            // Only the path part of the URL is passed. The response code is logged but not acted
            // on, and failures are only printed.
            Response rsp = conn.PostXml(urlobj.getFile(), plugins.toString() , headersPair);
            EUMLog.log("default","<=====RBM Response of Poller Plugin Update RBM ====>" + rsp.getStatusCode());

       }catch (Exception e)
       {
           e.printStackTrace();
       }
    }
}
