package com.calvodex.eum.wpa.gecko;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.WebDriver;

/**
 * Reads and writes window.localStorage of the page the driver shows, through JavascriptExecutor.
 * The browser extensions take their settings from these keys and leave their answers there.
 */
public class LocalStorageJS {

    private JavascriptExecutor js;

    public LocalStorageJS(WebDriver webDriver) {
        this.js = (JavascriptExecutor) webDriver;
    }

    public void setItemInLocalStorage(String item, String value) {
        js.executeScript("window.localStorage.setItem(arguments[0], arguments[1]);", item, value);
    }

    /**
     * The value is passed to the script as an argument; the escaping that callers apply to its
     * double quotes is undone before.
     */
    public void setItemInLocalStorageRBM(String item, String value) {
        js.executeScript("window.localStorage.setItem(arguments[0], arguments[1]);", item,
                String.valueOf(value).replace("\\\"", "\""));
    }

    public String getItemFromLocalStorage(String key) {
        return (String) js.executeScript("return window.localStorage.getItem(arguments[0]);", key);
    }

    public void clearLocalStorage() {
        js.executeScript("window.localStorage.clear();");
    }

    /**
     * Stops loading of the current page.
     */
    public void stopBrowser() {
        js.executeScript("window.stop();");
    }
}
