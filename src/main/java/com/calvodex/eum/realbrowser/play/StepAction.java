/*
 * Holds one recorded browser action to replay: the action name, an optional element locator given
 * as a type and value, an optional input value, and a Selenium By that is set after creation.
 * Timing comes from calling start() and then end(), and getStepTime() returns the difference
 * between them. setIntelligentPlayCandidates turns a joined locator string into a JSON map of
 * alternative locators and switches intelligent play on. Retry, removal, sequence and availability
 * flags are plain state set by callers, and toString renders the action with its availability and
 * time.
 */
package com.calvodex.eum.realbrowser.play;

import net.sf.json.JSONObject;

import org.openqa.selenium.By;

public class StepAction {

    /**
     * These fields start as empty strings, so toString can call length() on the locator parts and
     * value even when a constructor leaves them unset.
     */
    private String action = "";
    private String elementIdentifierType = "";
    private String elementIdentifierValue = "";
    private String value = "";
    /**
     * Stays null until setBy is called, because no constructor builds it from the identifier type
     * and value.
     */
    private By by = null;
    /**
     * retryAction sets retry to true and counts each call, and nothing in this class resets either
     * field.
     */
    private boolean retry = false;
    private int retryCount = 0;

    public StepAction(String action, String actionValue) {
        this.action = action;
        this.value = actionValue;
    }

    public StepAction(String action) {
        this.action = action;
    }

    public void setActionValue(String actionValue) {
        this.value = actionValue;
    }

    public StepAction(String action, String elementIdentifierType, String elementIdentifierValue) {
        this.action = action;
        this.elementIdentifierType = elementIdentifierType;
        this.elementIdentifierValue = elementIdentifierValue;
    }

    public StepAction(String action, String elementIdentifierType, String elementIdentifierValue, String actionValue) {
        this.action = action;
        this.elementIdentifierType = elementIdentifierType;
        this.elementIdentifierValue = elementIdentifierValue;
        this.value = actionValue;
    }

    public void setBy(By by) {
        this.by = by;
    }

    public By getBy() {
        return by;
    }

    /**
     * Defaults to true, and TransactionStep sets it to false on whichever action was current when
     * the step failed.
     */
    private boolean availability = true;

    public void setAvailability(boolean action) {
        this.availability = action;
    }

    private Long startTime = 0l;

    public void start() {
        this.startTime = System.currentTimeMillis();
    }
    private long endTime = 0l;

    public void end() {
        this.endTime = System.currentTimeMillis();
    }

    /**
     * The result only makes sense after start() and end() have both run. If end() was never
     * called, endTime is still 0 and the result is negative.
     */
    public long getStepTime() {
        return (endTime - startTime);
    }

    public String getElementIdentifierType() {
        return elementIdentifierType;
    }

    public String getElementIdentifierValue() {
        return elementIdentifierValue;
    }

    public String getValue() {
        return value;
    }

    public String getAction() {
        return action;
    }
    private boolean removeFlag = Boolean.FALSE;

    public void setRemoveFlag(boolean removeFlag) {
        this.removeFlag = removeFlag;
    }

    public boolean getRemoveFlag() {
        return this.removeFlag;
    }
    private int seqNumber = 0;
    private String displayName;

    public void setSeqNumber(int seqNumber) {
        this.seqNumber = seqNumber;
    }

    public int getSeqNumber() {
        return this.seqNumber;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public boolean isRetryRequired() {
        return retry;
    }

    public void retryAction() {
        retryCount++;
        retry = true;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public boolean intelligentPlayOn = false;

    private void setIntelligentPlayOn() {
        intelligentPlayOn = true;
    }
    public boolean intelligentPlayInProgress = false;

    public void setIntelligentPlayProgress(boolean flag) {
        this.intelligentPlayInProgress = flag;
    }
    private JSONObject intelligentPlayCandidates = null;

    /**
     * Splits the locator on #SEP# and, for each known prefix, keeps the text after the first '='.
     * For example, "id=login#SEP#xpath=//div" gives id "login" and xpath "#XPATH#//div", and the
     * other five keys stay empty. A later part with the same prefix overwrites an earlier one, and
     * blank parts or unknown prefixes are ignored.
     */
    public void setIntelligentPlayCandidates(String locator) {
        // Each call starts from a new object with all seven keys empty, so candidates from an
        // earlier call never carry over.
        this.intelligentPlayCandidates = new JSONObject();
        this.intelligentPlayCandidates.put("id", "");
        this.intelligentPlayCandidates.put("name", "");
        this.intelligentPlayCandidates.put("css", "");
        this.intelligentPlayCandidates.put("xpath", "");
        this.intelligentPlayCandidates.put("link", "");
        this.intelligentPlayCandidates.put("default", "");
        this.intelligentPlayCandidates.put("src", "");
        String[] locators = locator.split("#SEP#");
        for (String loc : locators) {
            if (loc.trim().length() > 0) {
                if (loc.startsWith("id=")) {
                    this.intelligentPlayCandidates.put("id", loc.substring(loc.indexOf("=") + 1));
                } else if (loc.startsWith("name=")) {
                    this.intelligentPlayCandidates.put("name", loc.substring(loc.indexOf("=") + 1));
                } else if (loc.startsWith("css=")) {
                    this.intelligentPlayCandidates.put("css", loc.substring(loc.indexOf("=") + 1));
                } else if (loc.startsWith("xpath=")) {
                    // Only the XPath value is stored with the #XPATH# marker in front of the
                    // expression.
                    this.intelligentPlayCandidates.put("xpath", "#XPATH#" + loc.substring(loc.indexOf("=") + 1));
                } else if (loc.startsWith("link=") || loc.startsWith("linktext=")) {
                    this.intelligentPlayCandidates.put("link", loc.substring(loc.indexOf("=") + 1));
                } else if (loc.startsWith("default=")) {
                    this.intelligentPlayCandidates.put("default", loc.substring(loc.indexOf("=") + 1));
                } else if (loc.startsWith("src=")) {
                    this.intelligentPlayCandidates.put("src", loc.substring(loc.indexOf("=") + 1));
                }
            }
        }
        // This method is the only way intelligent play gets turned on, because
        // setIntelligentPlayOn is private.
        setIntelligentPlayOn();
    }

    public JSONObject getIntelligentPlayCandidates() {
        // Returns the map built by setIntelligentPlayCandidates, or null when that map holds no
        // entries.
        return this.intelligentPlayCandidates.size() > 0 ? intelligentPlayCandidates : null;
    }

    @Override
    public String toString() {
        // Chooses the description by which fields are non-empty. For example, action "type",
        // locator id "user", value "bob" and 120 ms give "type - id = user ,Value : bob - true -
        // in 120 ms". Without both locator parts, only the value is shown.
        String act = "";
        if (elementIdentifierType.length() > 0 && elementIdentifierValue.length() > 0 && value.length() > 0) {
            act = elementIdentifierType + " = " + elementIdentifierValue + " ,Value : " + value;
        } else if (elementIdentifierType.length() > 0 && elementIdentifierValue.length() > 0) {
            act = elementIdentifierType + " = " + elementIdentifierValue;
        } else {
            act = value;
        }
        return action + " - " + act + " - " + availability + " - in " + getStepTime() + " ms";
    }
}
