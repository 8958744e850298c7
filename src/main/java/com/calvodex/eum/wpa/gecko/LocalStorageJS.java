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
     * The value is placed in the script as a double-quoted string literal; callers escape its
     * double quotes before.
     */
    public void setItemInLocalStorageRBM(String item, String value) {
        js.executeScript("window.localStorage.setItem(arguments[0], \"" + value + "\");", item);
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
