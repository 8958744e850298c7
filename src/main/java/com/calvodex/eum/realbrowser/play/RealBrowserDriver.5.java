package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.util.Constants;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Replays recorded browser steps through Selenium WebDriver. Every public action first returns at
 * once when playOn is false, then runs beginThinkTime, then records a StepAction with addToStep
 * before touching the browser. Failures are never thrown to the caller; each catch logs the error
 * and passes it to scriptStatus.onException together with the driver.
 */
public class RealBrowserDriver {

    protected static final Logger LOG = Constants.REALBROWSER_LOGS;

    private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    protected WebDriverBackedSelenium webDriverBackedSelenium;
    protected Actions actions;

    private ScriptStatus scriptStatus = new ScriptStatus(this);
    public String monitorID = "0";
    private boolean isScreenShotDc;
    private boolean isTestPlayBack;
    /**
     * Used as the wait timeout in waitForWindow.
     */
    private int windowLoadTimeout = 10;
    private boolean updateScriptInScreenShotDc = false;
    protected TransactionStep currentStep = null;

    protected boolean playOn = true;
    private boolean retryAction = false;
    private boolean isIntelligentPlay = false;
    /**
     * Holds "" until the first window or frame action stores the current handle. Later steps that
     * close or leave a popup switch back to this handle.
     */
    private String mainWindowHandle = "";

    public void showContextMenu(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;

        try {
            // In normal play a new action is built and recorded. During intelligent play the
            // action already set as current is reused, so the step is not recorded twice.
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "context_menu_test_play" : "showContextMenu";
                stepAction = new StepAction(actionName, identifier, value);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

                // In this mode the action is only recorded and handed to startIntelligentPlay. The
                // browser is not driven here.
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, identifier, value);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }

            By by = getIdentifier(identifier, value);
            stepAction.setBy(by);
            WebElement element = null;

            // When the element never appears, no click is made and no exception is raised. The
            // step therefore still logs success.
            if (waitForElementPresence(by)) {
                element = driver.findElement(by);
                waitForElementVisibility(by);
                actions.contextClick(element);
                actions.perform();
            }
            LOG.log(Level.SEVERE, monitorID + " showContextMenu - " + identifier + " - " + value + " : Success");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while showContextMenu of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(ex));
            scriptStatus.onException(ex, driver);
        }
    }

    public void checkElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;
        try {
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "check_element_test_play" : "checkElement";
                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }
            // The locator is rewritten before building the By, so the By and the Selenium call
            // both use the converted form. The catch logs that converted value too.
            locator = getLocator(locatorType, locator);
            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.check(locator);
            LOG.log(Level.SEVERE, monitorID + " checkElement locatorType  = " + locator + " : Success");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while checkElement of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(ex));
            scriptStatus.onException(ex, driver);
        }
    }

    public void uncheckElement(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;
        try {
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "uncheck_element_test_play" : "uncheckElement";
                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }
            locator = getLocator(locatorType, locator);
            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.uncheck(locator);
            LOG.log(Level.SEVERE, monitorID + " uncheckElement locatorType  = " + locator + " : Success");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while unCheckElement of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(ex));
            scriptStatus.onException(ex, driver);
        }
    }

    public void focus(String locatorType, String locator, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;

        try {
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "focus_test_play" : "focus";
                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }

            locator = getLocator(locatorType, locator);
            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.focus(locator);
            LOG.log(Level.SEVERE, monitorID + " focus locatorType  = " + locator + " : Success");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while focus of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(ex));
            scriptStatus.onException(ex, driver);
        }
    }

    public void fireEvent(String locatorType, String locator, String event, String displayName) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;
        try {
            // fireEvent uses retryAction rather than isIntelligentPlay to decide whether to reuse
            // the current action. It also takes no intelligent-play candidates.
            if (!retryAction) {
                stepAction = new StepAction("fireEvent", locatorType, locator, event);
                stepAction.setDisplayName(displayName);
                addToStep(stepAction);
            } else {
                retryAction = false;
                stepAction = scriptStatus.getCurrentAction();
            }

            stepAction.setBy(getIdentifier(locatorType, locator));
            webDriverBackedSelenium.fireEvent(getLocator(locatorType, locator), event);
            LOG.log(Level.SEVERE, monitorID + " fireEvent locatorType  = " + locator + ", event = " + event + " : Success");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while fireEvent of " + event + "with " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(ex));
            scriptStatus.onException(ex, driver);
        } finally {
            // This check runs on success and on failure alike, so a retry can follow either
            // outcome. It relies on scriptStatus always having a current action, because a null
            // there would throw from inside finally.
            if (scriptStatus.getCurrentAction().isRetryRequired()) {
                retryAction = true;
                // Recursive retry. The flag set just above makes the next call reuse the current
                // action instead of adding a second copy to the step, and that call clears the
                // flag again. The recursion ends only once the current action no longer reports
                // isRetryRequired.
                fireEvent(locatorType, locator, event, displayName);
            }
        }
    }

    public void typeKeys(String locatorType, String locator, String values, String displayName, String intelligentPlayCandidates) {
        typeKeys(locatorType, locator, values, displayName, intelligentPlayCandidates, "false");
    }

    public void typeKeys(String locatorType, String locator, String values, String displayName, String intelligentPlayCandidates, String isUseType) {
        if (!playOn) {
            return;
        }
        // An empty isUseType keeps the typeKeys path. Any text other than "true" (case ignored)
        // also gives false, and a null value throws before the try block.
        boolean isUseTypeCheck = false;
        if (!isUseType.equals("")) {
            isUseTypeCheck = Boolean.parseBoolean(isUseType);
        }
        beginThinkTime();
        StepAction stepAction = null;
        try {
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "type_keys_test_play" : "typeKeys";
                stepAction = new StepAction(actionName, locatorType, locator);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);
                if (updateScriptInScreenShotDc && isScreenShotDc) {
                    startIntelligentPlay(actionName, locatorType, locator);
                    return;
                }
            } else {
                stepAction = scriptStatus.getCurrentAction();
            }
            stepAction.setBy(getIdentifier(locatorType, locator));
            // The element is looked up again on each use, and a missing element throws
            // NoSuchElementException into the catch. File inputs are skipped and logged rather
            // than typed into.
            if (!checkFileType(driver.findElement(getIdentifier(locatorType, locator)))) {
                // The literal "VK_ENTER" is sent as the Return key instead of being typed as text.
                if (values.equals("VK_ENTER")) {
                    driver.findElement(getIdentifier(locatorType, locator)).sendKeys(Keys.RETURN);
                } else {
                    if (isUseTypeCheck) {
                        webDriverBackedSelenium.type(getLocator(locatorType, locator), values);
                        LOG.log(Level.SEVERE, monitorID + " using type of webdriverbackedSelenium ");
                    } else {
                        webDriverBackedSelenium.typeKeys(getLocator(locatorType, locator), values);
                        LOG.log(Level.SEVERE, monitorID + " using typeKeys of webdriverbackedSelenium ");
                    }
                }
                LOG.log(Level.SEVERE, monitorID + " typeKeys locatorType  = " + locator + ", Values = " + values + " : Success");
            } else {

                LOG.log(Level.SEVERE, monitorID + " typeKeys locatorType  = " + locator + ", Values = " + values + " : its file type so cant enter the value");
            }
            // This is set only on success, including the file-input skip. A failure above leaves
            // the previous action as it was.
            setPreviousAction("otpl");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while typeKeys of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(ex));
            scriptStatus.onException(ex, driver);
        }
    }

    /**
     * Returns false on timeout or on any error, and never throws. The wait is bounded by
     * windowLoadTimeout, which is 10 by default. Only one of name, title or index is given, and
     * the other two are null.
     */
    public boolean waitForWindow(String name, String title, String index) {
        try {
            WebDriverWait wait = new WebDriverWait(webDriver, windowLoadTimeout);
            return wait.until(new WindowExpectation(name, title, index, webDriverBackedSelenium));
        } catch (Throwable error) {
            LOG.log(Level.SEVERE, monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Failed");
        }
        return false;
    }

    public void selectWindowByName(String name) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        try {
            StepAction action = new StepAction("select_window", "name", name);
            addToStep(action);

            // "mainwindow" and "content" are reserved names for the original window, so they
            // switch straight back by handle without waiting for a window.
            if (name.equals("mainwindow") || name.equals("content")) {
                this.driver.switchTo().window(mainWindowHandle);
                LOG.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
            } else {
                // A missing window is reported as NoSuchWindowException through scriptStatus
                // rather than thrown. The method then returns without switching.
                if (!waitForWindow(name, null, null)) {
                    LOG.log(Level.SEVERE, monitorID + " Window name=" + name + " not present.");
                    scriptStatus.onException(new NoSuchWindowException("Unable to locate window name=" + name), this.driver);
                    return;
                }
                // The handle is stored only after the target window is known to exist and before
                // switching to it, so it records the window that was focused before the popup.
                if (mainWindowHandle.equals("")) {
                    mainWindowHandle = this.driver.getWindowHandle();
                    LOG.log(Level.SEVERE, monitorID + " MainWindow Handle " + mainWindowHandle);
                }
                webDriverBackedSelenium.selectWindow("name=" + name);
                LOG.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectWindow with name=" + name + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void selectWindowByTitle(String title) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        try {
            StepAction action = new StepAction("select_window", "title", title);
            addToStep(action);
            if (!waitForWindow(null, title, null)) {
                LOG.log(Level.SEVERE, monitorID + " Window title=" + title + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window title=" + title), driver);
                return;
            }
            webDriverBackedSelenium.selectWindow("title=" + title);
            LOG.log(Level.SEVERE, monitorID + " Select Window with title=" + title + " - Success");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectWindow with title " + title + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, driver);
        }
    }

    public void selectWindowByIndex(String index) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        try {
            StepAction action = new StepAction("select_window", "index", index);
            addToStep(action);
            if (!waitForWindow(null, null, index)) {
                LOG.log(Level.SEVERE, monitorID + " Window index=" + index + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window index=" + index), this.driver);
                return;
            }
            Set<String> handleSet = this.driver.getWindowHandles();
            Iterator<String> it = handleSet.iterator();
            String handle;
            // The index is 1-based, counted in the iteration order of getWindowHandles. For
            // example, index "2" skips the first handle and switches to the second. An index of
            // zero or below selects the first handle, while one larger than the handle count
            // matches nothing and leaves the focus where it was. A non-numeric index throws here
            // and is handled by the catch below.
            int counter = Integer.parseInt(index);
            while (it.hasNext()) {
                handle = it.next();
                LOG.log(Level.SEVERE, monitorID + "Handle : " + handle);
                counter--;
                if (counter <= 0) {
                    this.driver.switchTo().window(handle);
                    LOG.log(Level.SEVERE, monitorID + " Select Window with index=" + index + " - Success");
                    break;
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectWindow with index=" + index + " is " + ex + " :::::: " + ex.getMessage());
            // When the switch fails, focus goes back to the main window before the error is
            // reported. If mainWindowHandle is still "" at this point, this switch can itself
            // throw from inside the catch.
            this.driver.switchTo().window(mainWindowHandle);
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void closeWindowByName(String name) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        try {
            StepAction action = new StepAction("close_window", "name", name);
            addToStep(action);
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = this.driver.getWindowHandle();
                LOG.log(Level.SEVERE, monitorID + " MainWindow Handle " + mainWindowHandle);
            }
            // Closing the main window under its reserved names does nothing. The handle above is
            // still stored first, so later steps have a window to return to.
            if (name.equals("mainwindow") || name.equals("content")) {
                return;
            }
            if (waitForWindow(name, null, null)) {
                webDriverBackedSelenium.selectWindow("name=" + name);
                // close() shuts the window that now has focus, and WebDriver then has no current
                // window. The switch that follows is needed before any further command can run.
                this.driver.close();
                this.driver.switchTo().window(mainWindowHandle);
                LOG.log(Level.SEVERE, monitorID + " Close Window with name=" + name + " - Success");
            } else {
                LOG.log(Level.SEVERE, monitorID + " Window name=" + name + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window name=" + name), this.driver);
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindow with name=" + name + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void closeWindowByTitle(String title) {
        if (!playOn) {
            return;
        }
        beginThinkTime();

        try {
            StepAction action = new StepAction("close_window", "title", title);
            addToStep(action);
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = this.driver.getWindowHandle();
                LOG.log(Level.SEVERE, monitorID + " MainWindow Handle " + mainWindowHandle);
            }
            if (!waitForWindow(null, title, null)) {
                LOG.log(Level.SEVERE, monitorID + " Window title=" + title + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window title=" + title), this.driver);
                return;
            }
            webDriverBackedSelenium.selectWindow("title=" + title);
            this.driver.close();
            this.driver.switchTo().window(mainWindowHandle);
            LOG.log(Level.SEVERE, monitorID + " Close Window with title=" + title + " - Success");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindow with title " + title + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void closeWindowByIndex(String index) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        try {
            StepAction action = new StepAction("close_window", "index", index);
            addToStep(action);
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = this.driver.getWindowHandle();
                LOG.log(Level.SEVERE, monitorID + " MainWindow Handle " + mainWindowHandle);
            }
            if (!waitForWindow(null, null, index)) {
                LOG.log(Level.SEVERE, monitorID + " Window index=" + index + " not present.");
                scriptStatus.onException(new NoSuchWindowException("Unable to locate window index=" + index), this.driver);
                return;
            }
            Set<String> handleSet = this.driver.getWindowHandles();
            Iterator<String> it = handleSet.iterator();
            String handle;
            int counter = Integer.parseInt(index);
            while (it.hasNext()) {
                handle = it.next();
                counter--;
                if (counter <= 0) {
                    this.driver.switchTo().window(handle);
                    this.driver.close();
                    this.driver.switchTo().window(mainWindowHandle);
                    LOG.log(Level.SEVERE, monitorID + " Close Window with index=" + index + " - Success");
                    break;
                }
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindow with index=" + index + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    public void selectFrame(String frameName) {
        selectFrame(frameName, "name");
    }

    public void selectFrame(String frameName, String identifier) {
        if (!playOn) {
            return;
        }
        beginThinkTime();

        try {
            LOG.log(Level.SEVERE, monitorID + " Looking for Window with Frame " + frameName);
            StepAction action = new StepAction("select_frame", identifier, frameName);
            addToStep(action);
            if (mainWindowHandle.equals("")) {
                mainWindowHandle = this.driver.getWindowHandle();
            }
            // "relative=up" goes back to the top-level document, not to the parent frame. Any
            // other value is treated as a frame name or id.
            if (frameName.equals("relative=up")) {
                // currentStep must be non-null here; it is assumed to be set by addToStep. The
                // candidate is replaced, and the intelligent-play candidates are cleared so that
                // frame steps are not re-resolved.
                currentStep.setCandidate("relative=up");
                currentStep.setIntelligentPlayCandidates("");
                this.driver.switchTo().defaultContent();
                LOG.log(Level.SEVERE, monitorID + " Setting content Frame Success");
            } else {
                currentStep.setCandidate("default=" + frameName);
                currentStep.setIntelligentPlayCandidates("");
                this.driver.switchTo().frame(frameName);
                LOG.log(Level.SEVERE, monitorID + " Setting " + frameName + " Frame Success");
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrame of " + frameName + " is " + ex + " :::::: " + ex.getMessage());
            scriptStatus.onException(ex, this.driver);
        }
    }

    /**
     * The argument is compiled as a case-insensitive regex and searched for anywhere in the page
     * source. Regex metacharacters in a frame name therefore change what matches, and an invalid
     * pattern throws PatternSyntaxException.
     */
    public boolean isIframePresent(String frame) {
        LOG.log(Level.SEVERE, monitorID + " in iframePresentmethode for " + frame);
        String htmlContent = webDriverBackedSelenium.getHtmlSource();
        Pattern pattern = Pattern.compile(frame, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(htmlContent);
        if (matcher.find()) {
            LOG.log(Level.SEVERE, monitorID + " returning true for " + frame);
            return true;
        }
        LOG.log(Level.SEVERE, monitorID + " returning false for " + frame);
        return false;
    }
}
