/*
 * Collects what happened during one replayed step of a transaction: its ordered StepActions,
 * pass/fail state, timing, and page and resource performance data. addAction records each action
 * and remembers it as current, so the availability and text-check setters can mark that action as
 * the failed one. setPerformanceMetrics must run before setResourceMetrics, which reads
 * navigationStart and loadEventEnd from the page metrics and may raise loadEventEnd.
 * getStepResponseTime uses those page metrics when the isAPM system property is true. Otherwise it
 * uses begin()/end() wall time minus the accumulated assertion and intelligent play time.
 */
package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.sf.json.JSONArray;

public class TransactionStep {

    private Long stepId;
    private String stepName;
    private String capturedURL;
    private String prevStepURL;

    /**
     * Package-private, so only classes in this package can create steps.
     */
    TransactionStep(Long steppId, String stepName, String capturedURL, String prevStepURL) {
        this.stepId = steppId;
        this.stepName = stepName;
        this.capturedURL = capturedURL;
        this.prevStepURL = prevStepURL;
    }

    public Long getStepId() {
        return stepId;
    }

    public String getStepName() {
        return stepName;
    }

    public String getCapturedURL() {
        return capturedURL;
    }

    public String getPrevStepURL() {
        return prevStepURL;
    }
    private org.json.JSONArray resourceMetrics = null;
    private HashMap performanceMetrics = null;
    /**
     * Both latencies stay at -1 until setNetworkPerFormance supplies values.
     */
    int ntl = -1;
    int dnsl = -1;
    private Long stepStartTime;
    private Long stepEndTime;

    public void setNetworkPerFormance(int ntl, int dnsl) {
        this.ntl = ntl;
        this.dnsl = dnsl;
    }

    /**
     * Copies the page timing map, adds the page name, then fills in content type, length, status
     * and text from resMap. An entry under exactly pageName wins. Otherwise the first key that
     * shares pageName's first 20 characters, or the empty key, is used, provided its content type
     * contains "html".
     */
    public void setPerformanceMetrics(Map data, String pageName, Map resMap) {
        this.performanceMetrics = new HashMap(data);
        performanceMetrics.put("name", pageName);
        Map tempDet = resMap != null ? (Map) resMap.get(pageName) : null;
        if (tempDet != null) {
            this.performanceMetrics.put("contentType", tempDet.get("contentType").toString());
            // A contentLength of -1 falls back to the size entry: contentLength "-1" with size
            // "5120" stores 5120, while contentLength "2048" stores 2048.
            int contentLength = Integer.parseInt(tempDet.get("contentLength").toString()) == -1 ? Integer.parseInt(tempDet.get("size").toString()) : Integer.parseInt(tempDet.get("contentLength").toString());
            this.performanceMetrics.put("contentLength", contentLength);
            this.performanceMetrics.put("responseStatus", Integer.parseInt(tempDet.get("responseStatus").toString()));
            this.performanceMetrics.put("responseText", tempDet.get("responseText").toString());
        } else {
            // Any exception in this fallback search is printed and leaves the extra fields unset.
            // This includes a null resMap, a pageName shorter than 20 characters, or one where
            // "//" is missing or falls after position 20.
            try {
                for (Object k : resMap.keySet()) {
                    // The third test compares the slice of pageName from its first "//" up to
                    // position 20.
                    if (k.toString().startsWith(pageName.substring(0, 20)) || k.toString().contains(pageName.substring(0, 20)) || k.toString().contains(pageName.substring(pageName.indexOf("//"), 20)) || k.equals("")) {
                        tempDet = (Map) resMap.get(k);
                        if (tempDet != null && tempDet.get("contentType").toString().contains("html")) {
                            this.performanceMetrics.put("contentType", tempDet.get("contentType").toString());
                            int contentLength = Integer.parseInt(tempDet.get("contentLength").toString()) == -1 ? Integer.parseInt(tempDet.get("size").toString()) : Integer.parseInt(tempDet.get("contentLength").toString());
                            this.performanceMetrics.put("contentLength", contentLength);
                            this.performanceMetrics.put("responseStatus", Integer.parseInt(tempDet.get("responseStatus").toString()));
                            this.performanceMetrics.put("responseText", tempDet.get("responseText").toString());
                            // Stops at the first HTML match, so later matching keys cannot
                            // overwrite it.
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    public HashMap getPerformanceMetrics() {
        return this.performanceMetrics;
    }

    /**
     * Builds the step's resource list from browser resource timing entries, keeping only entries
     * whose escaped name has details in resMap and enriching them the way page metrics are
     * enriched. Because it reads and updates performanceMetrics, setPerformanceMetrics must have
     * been called first.
     */
    public void setResourceMetrics(ArrayList data, Map resMap) {
        this.resourceMetrics = new org.json.JSONArray();
        HashMap resDet = new HashMap();
        HashMap timeDet = new HashMap();
        long maxResTime = -1;
        long nextResTime = -1;
        for (int i = 0; i < data.size(); i++) {
            Map temp = (Map) data.get(i);
            Properties p = new Properties();
            p.putAll(temp);
            // Names are XML-escaped before the lookup, so resMap keys must use the same escaped
            // form to match.
            String name = Util.escapeXML(temp.get("name").toString());
            Map tempDet = resMap != null ? (Map) resMap.get(name) : null;
            if (tempDet != null) {
                p.put("contentType", tempDet.get("contentType").toString());
                int contentLength = Integer.parseInt(tempDet.get("contentLength").toString()) == -1 ? Integer.parseInt(tempDet.get("size").toString()) : Integer.parseInt(tempDet.get("contentLength").toString());
                p.put("contentLength", contentLength);
                p.put("responseStatus", Integer.parseInt(tempDet.get("responseStatus").toString()));
                p.put("responseText", tempDet.get("responseText").toString());
                resDet.put(name, p);
                // Entries are keyed by startTime for ordering. Two resources with an equal
                // startTime leave only the later one in the output.
                timeDet.put(p.get("startTime"), name);

                // Computes the end offset of this resource: startTime 120.4 plus duration 300.2
                // rounds to 421. maxResTime keeps the largest end seen so far.
                nextResTime = Math.round(Double.parseDouble(p.get("startTime").toString()) + Double.parseDouble(p.get("duration").toString()));
                maxResTime = (maxResTime > nextResTime) ? maxResTime : nextResTime;
            }
        }
        // Resource offsets are relative to navigationStart, so adding it makes them comparable
        // with loadEventEnd. For example, navigationStart 1000 and a latest end of 421 give 1421,
        // and a loadEventEnd of 1350 is raised to 1421 so the page load covers the last resource.
        maxResTime = maxResTime + Long.parseLong(this.performanceMetrics.get("navigationStart").toString());
        long loadTime = Long.parseLong(this.performanceMetrics.get("loadEventEnd").toString());
        loadTime = loadTime > maxResTime ? loadTime : maxResTime;
        this.performanceMetrics.put("loadEventEnd", loadTime);
        // The TreeMap orders the startTime keys by the natural order of their type, so resources
        // are emitted in start-time order.
        Map hs = new TreeMap(timeDet);
        Iterator it = hs.keySet().iterator();
        while (it.hasNext()) {
            this.resourceMetrics.put(resDet.get(hs.get(it.next())));
        }
    }

    public org.json.JSONArray getResourceMetrics() {
        return this.resourceMetrics;
    }

    public int getnetworkLatancy() {
        return this.ntl;
    }

    public int getDnsLatancy() {
        return this.dnsl;
    }

    public void begin() {
        stepStartTime = System.currentTimeMillis();
    }

    public void end() {
        stepEndTime = System.currentTimeMillis();
    }
    /**
     * Assertion and intelligent play times add up across calls and are both subtracted in
     * getStepResponseTime.
     */
    private Long assertionTime = 0l;

    public void addAssertionTime(long assertion) {
        this.assertionTime += assertion;
    }

    private Long intelligentPlayTime = 0l;
    private String scriptId;

    public void addIntelligentPlayTime(long intelligentPlayTime) {
        this.intelligentPlayTime += intelligentPlayTime;
    }

    public void setScriptId(String scriptId) {
        this.scriptId = scriptId;
    }

    public String getScriptId() {
        return this.scriptId;
    }
    /**
     * ttps and tntps stay at 1 until a text check sets another status.
     */
    private int ttps = 1;

    public void setTextToBepresentStatus(int status) {
        this.ttps = status;
    }

    public int getTextToBepresentStatus() {
        return this.ttps;
    }
    private int tntps = 1;
    private StepAction failedAction;

    public void setTextNotToBepresentStatus(int status) {
        this.tntps = status;
    }

    public int getTextNotToBepresentStatus() {
        return this.tntps;
    }

    public StepAction getFailedAction() {
        return this.failedAction;
    }
    /**
     * Actions are kept in the order added. currentAction points at the last one added, and
     * removeAction does not change it.
     */
    private ArrayList<StepAction> actions = new ArrayList<StepAction>();
    private StepAction currentAction;

    public void addAction(StepAction action) {
        currentAction = action;
        actions.add(action);
    }

    public void removeAction(StepAction action) {
        actions.remove(action);
    }

    public ArrayList<StepAction> getActions() {
        return actions;
    }
    private boolean availability = true;
    private int errorCode = 0;
    private int avgFireFox = 0;
    private int noOfPlayBack = 0;
    private int instanceCreationError = 0;
    private long rbmProfileCreationTime=0;

    public long getRbmProfileCreationTime() {
        return rbmProfileCreationTime;
    }

    public void setRbmProfileCreationTime(long rbmProfileCreationTime) {
        this.rbmProfileCreationTime = rbmProfileCreationTime;
    }

    public int getInstanceCreationError() {
        return instanceCreationError;
    }

    public void setInstanceCreationError(int instanceCreationError) {
        this.instanceCreationError = instanceCreationError;
    }

    public void setFireFoxVal(int fireFoxAvgVal, int noOfPlayBack) {
        this.avgFireFox = fireFoxAvgVal;
        this.noOfPlayBack = noOfPlayBack;
    }

    public int getFireFoxAvgVal() {
        return this.avgFireFox;
    }

    public int getNoOfPlayBack() {
        return this.noOfPlayBack;
    }

    /**
     * Passing false also marks the current action unavailable and records it as failedAction, so
     * addAction must have run before a failure is reported. Passing true only updates the flag and
     * code.
     */
    public void setAvailability(boolean action, int code) {
        this.availability = action;
        this.errorCode = code;
        if (!availability) {
            currentAction.setAvailability(false);
            failedAction = currentAction;
        }
    }

    public boolean getAvailability() {
        return this.availability;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
    private String failedReason = "";

    public void setReason(String message) {
        this.failedReason = message;
    }

    public String getFailureReason() {
        return this.failedReason;
    }
    private HashMap<String, String> errorVariables = null;

    public void setErrorVariables(HashMap<String, String> errorVariables) {
        this.errorVariables = errorVariables;
    }

    public HashMap<String, String> getErrorVariables() {
        return this.errorVariables;
    }
    private boolean availableTextStatus = true;
    private String availableText;

    /**
     * On failure, stores the missing keyword, sets failedReason to text such as Keyword "Login"
     * Not found., and marks the current action as failed.
     */
    public void setAvailabileTextStatus(boolean status, String expVal) {
        this.availableTextStatus = status;
        if (!this.availableTextStatus) {
            this.availableText = expVal;
            this.failedReason = "Keyword \"" + expVal + "\" Not found.";
            currentAction.setAvailability(false);
            failedAction = currentAction;
        }
    }

    public boolean getAvailableTextStatus() {
        return this.availableTextStatus;
    }

    public String getAvailableText() {
        return this.availableText;
    }
    private boolean unAvailableTextStatus = true;
    private String unAvailableText;

    /**
     * Works like the check above, but for text that must be absent, so a failure means the keyword
     * was found.
     */
    public void setUnAvailabileTextStatus(boolean status, String expVal) {
        this.unAvailableTextStatus = status;
        if (!this.unAvailableTextStatus) {
            this.unAvailableText = expVal;
            this.failedReason = "Keyword \"" + expVal + "\" found.";
            currentAction.setAvailability(false);
            failedAction = currentAction;
        }
    }

    public boolean getUnAvailableTextStatus() {
        return this.unAvailableTextStatus;
    }

    public String getUnavailableText() {
        return this.unAvailableText;
    }
    private boolean screenShotPresence = false;
    private String stepURL;

    public void setScreenShotPresence(boolean flag) {
        this.screenShotPresence = flag;
    }

    public boolean isScreenShotPresent() {
        return this.screenShotPresence;
    }

    public void setStepURL(String url) {
        this.stepURL = url;
    }

    public String getStepUrl() {
        return this.stepURL;
    }

    /**
     * When the isAPM system property is true, returns loadEventEnd minus navigationStart.
     * Otherwise returns the time between begin() and end() minus assertion and intelligent play
     * time. For example, begin at 0 and end at 5000, with 800 of assertion and 200 of intelligent
     * play, gives 4000.
     */
    public long getStepResponseTime() {
        if (Boolean.getBoolean("isAPM")) {
            long responseTime = Long.parseLong(performanceMetrics.get("loadEventEnd").toString()) - Long.parseLong(performanceMetrics.get("navigationStart").toString());
            return responseTime;
        }
        return (stepEndTime - stepStartTime) - (this.assertionTime + this.intelligentPlayTime);
    }
    /**
     * This array and intelligentPlayCandidates below only grow through their setters, and their
     * getters return the JSON text.
     */
    private JSONArray candidate = new JSONArray();

    public void setCandidate(String cadiates) {
        this.candidate.add(cadiates);
    }

    public String getCandidate() {
        return this.candidate.toString();
    }
    private JSONArray intelligentPlayCandidates = new JSONArray();

    public void setIntelligentPlayCandidates(String cadiates) {
        this.intelligentPlayCandidates.add(cadiates);
    }

    public String getIntelligentPlayCandidates() {
        return this.intelligentPlayCandidates.toString();
    }

    @Override
    public String toString() {
        // Starts with a newline and puts each action's toString on its own line.
        String actionStr = "\n";
        for (int i = 0; i < actions.size(); i++) {
            actionStr += actions.get(i).toString() + "\n";
        }
        return actionStr;
    }
}
