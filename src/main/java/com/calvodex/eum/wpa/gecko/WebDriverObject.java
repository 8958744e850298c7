/*
 * Holds one pooled browser and its bookkeeping: the handle string, the WebDriver, its creation
 * time, how long profile setup and launch took, and counters for requests, loads and errors.
 * CustomDriver.createInstance fills in the handle, driver and timings, and instanceManager's SET
 * path increments reqExecuted each time the browser is returned to the free queue.
 */
package com.calvodex.eum.wpa.gecko;

import org.openqa.selenium.WebDriver;

public class WebDriverObject {

    private String hashCode;
    private int loadCounter;
    private WebDriver webdriver;
    private long createdTime;
    private long browserProfTime;
    private long browserStartTime;
    private int reqExecuted;
    private long lastExecution;
    private int errorCount;

    /**
     * Package-private, so only code in this package can create entries; createdTime ends up as the
     * construction time, not 0.
     */
    WebDriverObject() {
        hashCode = null;
        loadCounter = 0;
        webdriver = null;
        createdTime = 0;
        browserProfTime = 0;
        browserStartTime = 0;
        reqExecuted = 0;
        createdTime = System.currentTimeMillis();
    }

    public String getHashCode() {
        return hashCode;
    }

    public void setHashCode(String hashCode) {
        this.hashCode = hashCode;
    }

    public int getLoadCounter() {
        return loadCounter;
    }

    public void setLoadCounter(int loadCounter) {
        this.loadCounter = loadCounter;
    }

    public WebDriver getWebdriver() {
        return webdriver;
    }

    public void setWebdriver(WebDriver webdriver) {
        this.webdriver = webdriver;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public int getReqExecuted() {
        return reqExecuted;
    }

    public void setReqExecuted(int reqExecuted) {
        this.reqExecuted = reqExecuted;
    }

    /**
     * A plain increment with no synchronization of its own.
     */
    public void incrementReqExecuted() {
        this.reqExecuted++;
    }

    public long getLastExecution() {
        return lastExecution;
    }

    public void setLastExecution(long lastExecution) {
        this.lastExecution = lastExecution;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public long getBrowserProfTime() {
        return browserProfTime;
    }

    public void setBrowserProfTime(long browserProfTime) {
        this.browserProfTime = browserProfTime;
    }

    public long getBrowserStartTime() {
        return browserStartTime;
    }

    public void setBrowserStartTime(long browserStartTime) {
        this.browserStartTime = browserStartTime;
    }

}
