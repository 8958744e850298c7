package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.util.Util;
import com.calvodex.eum.wpa.gecko.CustomDriver;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jsourcerer.webdriver.jserrorcollector.JavaScriptError;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.openqa.selenium.Alert;
import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.Point;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.events.EventFiringWebDriver;
import org.openqa.selenium.support.ui.ExpectedCondition;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;

/**
 * Holds the state of one playback run; getInstance simply constructs a new object, and
 * configuration arrives through string setters that parse their argument. The static counters
 * below are shared by every instance in the JVM.
 */
public class RealBrowserDriver {

    /**
     * Empty class used only as the monitor object for the timed think-time wait in beginStep.
     */
    class rbmLock {
    }

    /*
     * Intializing loggers
     */
    protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    /**
     * Root folder taken from the eum.home system property; the screenshot, HTML, extension and
     * browser binary paths are all built under it, and as a static final it is fixed when the
     * class loads.
     */
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    // Screenshot directory
    private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
    /**
     * Page source of each finished step is written here as
     * hr_<stepId>_<locId>_<collectionTime>.html when screenshot data collection is on.
     */
    private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;
    /**
     * Set by setBrowser when the browser starts; ScriptTimeoutChecker and isScriptTimedout compare
     * the elapsed milliseconds since then against playTimeOut.
     */
    long playStartTime = 0;
    /**
     * Playback limit in milliseconds chosen by setBrowser: 285000 for test playback, 165000
     * otherwise.
     */
    long playTimeOut = 0;
    /**
     * Cumulative launch milliseconds of all successful launches in this JVM, held in an int;
     * setupFirefox adds each launch time and recomputes avgFireFoxTime as the integer mean, so
     * launches of 3000 and 5000 ms give 4000.
     */
    public static int fireFoxTime = 0;
    /**
     * Number of successful launches so far; it is the divisor for avgFireFoxTime and is copied
     * onto the final step by shutDown.
     */
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime = 0;
    /**
     * Raised by getWebDriver when an attempt to create a browser returns null; shutDown copies it
     * onto the last step as the instance creation error count.
     */
    public static int firefoxInstanceErrorCount = 0;
    /**
     * Milliseconds spent constructing the FirefoxProfile in the most recent setupFirefox, measured
     * before the extension and preferences are added.
     */
    public static long rbmProfileCreationTime = 0;
    /**
     * Local storage helper bound to the event-firing driver; null until initDriverObjects runs
     * from loadPage, so the JavaScript screenshot and element-property paths need a loaded page.
     */
    public LocalStorageJS ls = null;
    //pageLoadRetry flag
    private boolean isWaitForPageToLoadRetry = true;
    /**
     * One-shot switch for setPassword: when true the next password is typed through
     * WebDriverBackedSelenium.typeKeys and the switch is reset to false.
     */
    private boolean isSetPasswordByTypeKeys = false;
    /**
     * Domain to "user:password" pairs filled by setAuthDetails; setupFirefox writes them into
     * profile preferences, so they must be added before setBrowser.
     */
    HashMap<String, String> authDetails = new HashMap<String, String>();
    private Proxy proxy;
    /**
     * Result of the latest waitForElementVisibility call; clickElement reads it to choose between
     * a native click and a JavaScript click.
     */
    private boolean isElementVisible = false;
    /**
     * Parsed from the flag passed to beginStep for each step.
     */
    public boolean isSkipStep = false;
    /**
     * Timeout task created by setBrowser and cancelled by shutDown.
     */
    ScriptTimeoutChecker stc = null;
    /**
     * Unwrapped driver returned by getWebDriver. Screenshots and waitForWindow use it directly, so
     * those calls do not pass through the ScriptStatus listener registered on the event-firing
     * wrapper.
     */
    private WebDriver webDriver;
    /**
     * Handle to the web driver that automates real browser.
     */
    protected EventFiringWebDriver driver;
    /**
     * Selenium RC style API over the same browser, rebuilt by each loadPage; check, focus,
     * typeKeys, fireEvent, popup and window selection go through it with locator strings from
     * getLocator.
     */
    protected WebDriverBackedSelenium webDriverBackedSelenium;
    /**
     * Action builder bound to the current event-firing driver; doubleClickElement, mouseOver and
     * showContextMenu reuse it.
     */
    protected Actions actions;
    /**
     * ScriptStatus object handles writes the xmls of the screenshots and the
     * error message when any exception occurs during the transaction
     */
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    /**
     * LocationID of the location in which the player is currently running. It
     * is part of the screenshot file name.
     */
    protected String locId;
    /**
     * One-shot request to click through JavaScript; clickElement resets it to false after a
     * JavaScript click.
     */
    private boolean clickViaJs = false;
    /**
     * These three page flags are written by waitForPageLoad's wait condition from the extension's
     * page data; shutDown reads pageLoadState to decide whether to wait once more.
     */
    public boolean pageLoadState = false;
    public boolean pageResponseState = false;
    public boolean pageRenderStatus = false;
    /**
     * Snapshot of the extension data from the last poll of waitForPageLoad, kept so the timeout
     * handler can log the window logs.
     */
    public HashMap ffData = null;
    /**
     * Current collection time. Will be used to write the screenshot in the
     * results.
     */
    protected Long collectionTime;
    private String scriptId;
    private String scriptFileName;
    /**
     * MonitorID
     */
    public String monitorID = "0";
    /**
     * When true, each step end saves a screenshot and page source, and together with
     * updateScriptInScreenShotDc it turns element actions into intelligent-play runs.
     */
    private boolean isScreenShotDc;
    private boolean storeHTML;
    /**
     * Seconds of implicit wait used while collecting frame elements in assertText and
     * selectFrameInTestPlay.
     */
    private long frameTimeOut = 10;
    private int browserVersion = 1401;
    protected boolean storeTroubleScreenShots;
    private boolean captureJSErros;
    private boolean isTestPlayBack;
    protected int currentStatus;
    private String browserType;
    /**
     * Minimum gap in milliseconds between the first action of a step and the start of the next
     * step; setThinkTime converts seconds, so "3" becomes 3000.
     */
    private int thinkTime = 1000;
    /**
     * Time of the first action in the current step, or -1 when no action has started the clock;
     * beginThinkTime sets it and beginStep resets it.
     */
    private long thinkStartTime = -1;
    /**
     * Seconds; applied as the driver page-load timeout in initDriverObjects and used as the
     * default wait in waitForPageLoad.
     */
    private int pageLoadTimeout = 30; // page load timeout default is 30sec;
    private boolean isGeoLocationEnabled = false;
    /**
     * Seconds that waitForWindow polls before giving up on a window.
     */
    private int windowLoadTimeout = 10;
    protected boolean ignorePageLoadTimeout = false;
    /**
     * Timeout of the visibility and presence waits.
     */
    private Long elementVisibilityTimeout = 5L;
    private Long implicitWaitTimeOut = 15L; // implicit wait default is 15sec
    /**
     * Implicit wait in seconds used during intelligent play, so lookups of alternative locators
     * that do not match return quickly.
     */
    private Long miniWaitTimeOut = 3L;
    /**
     * Global block list read from CustomDriver; blockDomains holds this instance's list merged
     * with it, joined by "|".
     */
    private String block_domains = "";
    private String blockDomains = "";
    /**
     * Set when intelligent play queues at least one script change; shutDown then passes
     * updateScriptPropsList to RealBrowserUtil.updateRealBrowserScript.
     */
    private boolean updateScriptFromIntelligentPlay = false;
    /**
     * One Properties entry per action whose locator intelligent play replaced or re-collected, in
     * the order the actions ran.
     */
    private ArrayList<Properties> updateScriptPropsList = new ArrayList();
    /**
     * Together with isScreenShotDc, makes each element action skip its normal path and run
     * startIntelligentPlay so all working locators are gathered; shutDown forces it true when a
     * script update is pending in screenshot mode.
     */
    private boolean updateScriptInScreenShotDc = false;
    /**
     * Finished steps in playback order; beginStep and shutDown append to it, and shutDown posts
     * the whole list.
     */
    private ArrayList<TransactionStep> transationSteps = new ArrayList();
    /**
     * Current xml step
     */
    protected TransactionStep currentStep = null;
    /**
     * flag to indicate whether server has requested to stop playing the recorded
     * transaction
     */
    protected boolean playOn = true;
    /**
     * Set after the browser quits in shutDown; a second shutDown call then returns at once.
     */
    public boolean stopped = false;
    /**
     * Marks a retry pass in clearSelection and fireEvent so the repeated call reuses the current
     * StepAction instead of adding a new one; the retried call clears it again.
     */
    private boolean retryAction = false;
    /**
     * Flag to indicate the status of intelligent play
     */
    private boolean isIntelligentPlay = false;
    private DesiredCapabilities desiredCapabilities = null;
    /**
     * One-shot choice for the next assertConfirmation; it is reset to true afterwards whether that
     * assertion succeeds or fails.
     */
    private boolean acceptNextAlert = true;
    /**
     * Text typed into the next prompt by assertPrompt, which clears it afterwards.
     */
    private String textForNextPrompt = "";
    /**
     * JSON array text of the page's JavaScript errors collected at shutdown, each with msg, line
     * and file; stays null when none were read.
     */
    private String jsErrors = null;
    /**
     * Handle of the main window.
     * Holds "" until the first window or frame action stores the current handle. Later steps that
     * close or leave a popup switch back to this handle.
     */
    private String mainWindowHandle = "";
    /**
     * Monitor object for the think-time wait in beginStep.
     */
    private rbmLock lockObject = new rbmLock();
    /**
     * Step id of the first step whose content check failed; later failures do not replace it, and
     * shutDown reports whether it is set.
     */
    private Long contentCheckFailedStep = null;
    /**
     * HTML captured for the failed content check when storeHTML is on; the two strings below hold
     * that step's expected and unexpected text.
     */
    private String htmlContent = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    private boolean acceptUntrustedCertificates = true;
    /**
     * Browser window size in pixels applied by initDriverObjects; setResolution overrides it
     * before loadPage.
     */
    int xResolution = 1024; // default resolution
    int yResolution = 768;
    private Boolean isIpV6 = false;
    /**
     * Label of the last kind of action run, such as "load_page" or "otpl".
     */
    public String previousAction = "";
    // "#SEP#"-separated window candidates collected by WindowExpectation
    private String windowIdentidentifiers = "";

    /**
     * One-shot timer task scheduled by setBrowser for playTimeOut milliseconds later. It runs on
     * the Timer's own thread and reports a "Script Play Timeout" failure through ScriptStatus
     * while the playback thread may still be running an action.
     */
    private class ScriptTimeoutChecker extends TimerTask {

        RealBrowserDriver driver = null;

        public ScriptTimeoutChecker(RealBrowserDriver d) {
            this.driver = d;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            // Elapsed time is measured from playStartTime; because the task is scheduled for
            // exactly playTimeOut, the check normally holds when it fires, for example after
            // 165000 ms in a regular playback.
            if ((currentTime - driver.playStartTime) >= driver.playTimeOut) {

                LOG.log(Level.SEVERE, monitorID + "  Playback timed out for the monitor.");
                // Reports through ScriptStatus with the unwrapped driver field.
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }
        }
    }
    /**
     * Sequence number passed to the last mouseOverInTestPlay call.
     */
    public int moverseqno = 0;

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case; null or any other text
     * gives false. The other boolean setters follow the same rule, and the numeric setters throw
     * NumberFormatException on non-numeric text.
     */
    public void setSetPasswordByTypeKeys(String iSpbtk) {
        this.isSetPasswordByTypeKeys = Boolean.parseBoolean(iSpbtk);
    }

    public void setClickViaJs(String clickViaJs) {
        this.clickViaJs = Boolean.parseBoolean(clickViaJs);
    }

    /**
     * Needs the event-firing driver, so it can only be called after loadPage; the new implicit
     * wait stays until setDriverMaxTimeOut or setDriverMiniTimeOut replaces it.
     */
    public void setDriverTimeoutForFrame(Long frameTimeOut) {
        driver.manage().timeouts().implicitlyWait(frameTimeOut, TimeUnit.SECONDS);
    }

    public void setLocId(String locId) {
        this.locId = locId;
    }

    public void setCollectionTime(String collectionTime) {
        this.collectionTime = Long.parseLong(collectionTime);
    }

    /**
     * @param scriptId the scriptId to set
     */
    public void setScriptID(String scriptId) {
        this.scriptId = scriptId;
    }

    /**
     * @param scriptFileName the scriptFileName to set
     */
    public void setScriptFileName(String scriptFileName) {
        this.scriptFileName = scriptFileName;
    }

    /**
     * @param id the monitorID to set
     */
    public void setMonitorID(String id) {
        this.monitorID = id;
    }

    public void setScreenShotDc(String isScreenShotDc) {
        this.isScreenShotDc = Boolean.parseBoolean(isScreenShotDc);
    }

    /**
     * @param storeHTML the storeHTML to set
     */
    public void setHTMLContentRequiredStatus(String storeHTML) {
        this.storeHTML = Boolean.parseBoolean(storeHTML);
    }

    /**
     * @param frameTimeOut the frameTimeOut to set
     */
    public void setFrameTimeOut(String frameTimeOut) {
        this.frameTimeOut = Long.parseLong(frameTimeOut);
    }

    /**
     * @param browserVersion the browserVersion to set
     */
    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = Integer.parseInt(browserVersion);
    }

    /**
     * @param storeTroubleScreenShots the storeTroubleScreenShots to set
     */
    public void setTroubleScreenshotRequiredStatus(String storeTroubleScreenShots) {
        this.storeTroubleScreenShots = Boolean.parseBoolean(storeTroubleScreenShots);
    }

    /**
     * @param captureJSErros the captureJSErros to set
     */
    public void captureJSErrors(String captureJSErros) {
        this.captureJSErros = Boolean.parseBoolean(captureJSErros);
    }

    /**
     * @param isTestPlayBack the isTestPlayBack to set
     */
    public void isTestPlayBack(String isTestPlayBack) {
        this.isTestPlayBack = Boolean.parseBoolean(isTestPlayBack);
    }

    /**
     * @param currentStatus the currentStatus to set
     */
    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = Integer.parseInt(currentStatus);
    }

    /**
     * @param thinkTime the thinkTime to set
     */
    public void setThinkTime(String thinkTime) {
        // Seconds to milliseconds, e.g. "2" becomes 2000.
        this.thinkTime = Integer.parseInt(thinkTime) * 1000;
    }

    /**
     * @param pageLoadTimeout the pageLoadTimeout to set
     */
    public void setPageLoadTimeout(String pageLoadTimeout) {
        this.pageLoadTimeout = Integer.parseInt(pageLoadTimeout);
    }

    public void setGeoLocation(String isGeoLocationEnabled) {
        this.isGeoLocationEnabled = Boolean.parseBoolean(isGeoLocationEnabled);
    }

    /**
     * @param windowLoadTimeout the windowLoadTimeout to set
     */
    public void setWindowLoadTimeout(String windowLoadTimeout) {
        this.windowLoadTimeout = Integer.parseInt(windowLoadTimeout);
    }

    public void setIgnorePageLoadTimeout(String ignorePageLoadTimeout) {
        this.ignorePageLoadTimeout = Boolean.parseBoolean(ignorePageLoadTimeout);
    }

    /**
     * Example: "10" gives a 10 s visibility wait and a 15 s implicit wait; the implicit value
     * takes effect at the next initDriverObjects or setDriverMaxTimeOut.
     */
    public void setElementTimeOut(String elementVisibilityTimeout) {
        this.elementVisibilityTimeout = Long.parseLong(elementVisibilityTimeout);
        this.implicitWaitTimeOut = this.elementVisibilityTimeout + 5L;
        LOG.log(Level.SEVERE, monitorID + " Over ridden elementVisibilityTimeout is " + this.elementVisibilityTimeout + "  and  implicitWaitTimeOut is " + implicitWaitTimeOut);
    }

    public long getElementTimeOut() {
        return this.elementVisibilityTimeout;
    }

    public void setDriverMinimumTimeOut(String miniWaitTimeOut) {
        this.miniWaitTimeOut = Long.parseLong(miniWaitTimeOut);
    }

    /**
     * Restores the full implicit wait after frame scans and intelligent play have lowered it.
     */
    public void setDriverMaxTimeOut() {
        driver.manage().timeouts().implicitlyWait(this.implicitWaitTimeOut, TimeUnit.SECONDS);
    }

    /**
     * Shortens the implicit wait for intelligent play so that locators which do not match fail
     * fast.
     */
    public void setDriverMiniTimeOut() {
        driver.manage().timeouts().implicitlyWait(this.miniWaitTimeOut, TimeUnit.SECONDS);
    }

    /**
     * When nothing is cached, CustomDriver.getInstance() is called before the static list is read;
     * the field is then overwritten with whatever getBLOCK_DOMAINS returns.
     */
    private void fetchBlockDomains() {
        if ((this.block_domains == null) || this.block_domains.isEmpty()) {
            CustomDriver.getInstance();
        }
        this.block_domains = CustomDriver.getBLOCK_DOMAINS();
    }

    /**
     * Merges the per-monitor list with the global one: "a.test" and "b.test" give "a.test|b.test",
     * an empty own list takes the global list, and two empty lists leave "". The argument must not
     * be null since isEmpty is called on it, and this must run before setBrowser because
     * setupFirefox writes blockDomains into the profile.
     */
    public void setBlockDomains(String blockDomains) {
        this.blockDomains = blockDomains;
        fetchBlockDomains();
        if (!blockDomains.isEmpty()) {
            if (!block_domains.isEmpty()) {
                this.blockDomains += "|" + this.block_domains;
            }
        } else if (!this.block_domains.isEmpty()) {
            this.blockDomains = this.block_domains;
        }
    }

    /**
     * Runs an arbitrary script in the current page; failures are only logged, so a failing command
     * neither stops playback nor marks the step.
     */
    public void useJavaScriptToExecuteCommand(String javaScriptCommand) {
        try {
            LOG.log(Level.SEVERE, monitorID + " Executing the JavaScript  " + javaScriptCommand);
            JavascriptExecutor js = ((JavascriptExecutor) driver);
            js.executeScript(javaScriptCommand);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exceptionwhile Executing javacript  " + e.getMessage());
        }
    }

    /**
     * Turns on locator collection in screenshot mode; see updateScriptInScreenShotDc.
     */
    public void updateIntelligentPlayCandidates(String status) {
        this.updateScriptInScreenShotDc = Boolean.parseBoolean(status);
    }

    public void setPlayOn(boolean playOn) {
        this.playOn = playOn;
    }

    public boolean getPlayOn() {
        return this.playOn;
    }

    /**
     * Read by setupFirefox, so it has to be set before setBrowser.
     */
    public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
        this.acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
    }

    /**
     * Returns a new object on each call; there is no shared instance.
     */
    public static RealBrowserDriver getInstance() {
        RealBrowserDriver realBrowserDriver = new RealBrowserDriver();
        return realBrowserDriver;
    }

    /**
     * Only logs the start message; no proxy server is started here.
     */
    public void startProxy(int port) {
        try {
            LOG.log(Level.SEVERE, monitorID + "  Starting Proxy Server");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applied in initDriverObjects, so the size must be set before loadPage; non-numeric values
     * throw NumberFormatException.
     */
    public void setResolution(String x, String y) {
        this.xResolution = Integer.parseInt(x);
        this.yResolution = Integer.parseInt(y);

    }

    /**
     * Launches the browser and starts the playback clock, so every profile setting (certificates,
     * IPv6, geolocation, auth details, block domains) and the test-playback flag must be set
     * before this call. The clock starts here, not at the first loadPage.
     */
    public void setBrowser(String browser) {

        try {
            this.browserType = browser;
            webDriver = getWebDriver(browser, 0);

            // A null driver has already been reported by getWebDriver, so no timeout task is
            // started.
            if (webDriver == null) {
                return;
            }
            stc = new ScriptTimeoutChecker(this);
            Timer t = new Timer();
            playStartTime = System.currentTimeMillis();
            // Test playback gets 285 s, regular playback 165 s.
            if (this.isTestPlayBack) {
                playTimeOut = 285 * 1000;
            } else {
                playTimeOut = 165 * 1000;
            }
            // Scheduled once; there is no repeated check.
            t.schedule(stc, playTimeOut);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "  Exception while setBrowser " + getExceptionMessage(e));
            scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
        }
    }

    /**
     * Turns an exception into the short text used in logs. The first matching branch wins, so
     * every TimeoutException is handled by the visibility check and yields "Element not visible"
     * when its message mentions visibility, otherwise the empty string. For example a
     * NoSuchFrameException gives "Unable to locate frame".
     */
    public String getExceptionMessage(Exception e) {
        String msg = "";
        if (e instanceof InvalidSelectorException) {
            msg = "InvalidSelectorError";
        } else if (e instanceof NoSuchElementException) {
            msg = "Unable to locate element";
        } else if (e instanceof TimeoutException) {
            if (e.getMessage().indexOf("Element is not currently visible") != -1 || e.getMessage().indexOf("waiting for visibility") != -1) {
                msg = "Element not visible";
            }
        } else if (e instanceof NoSuchFrameException) {
            msg = "Unable to locate frame";
        } else if (e instanceof NullPointerException) {
            msg = "Null";
        } else if (e.getMessage().indexOf("Timed out waiting for page load") != -1) {
            msg = "Page Loading timed out";
        } else if (e instanceof UnhandledAlertException) {
            msg = "Modal dialog present";
        } else if (e instanceof TimeoutException) {
            msg = "Timed out waiting for element presence";
        } else if (e instanceof NoAlertPresentException) {
            msg = "Alert not present";
        } else if (e instanceof StaleElementReferenceException) {
            msg = "Stale element reference";
        } else if (e instanceof NoSuchWindowException) {
            msg = "No such window";
        } else if (e.getMessage().indexOf("Element must be user-editable") != -1) {
            msg = "Unable to setText on element";
        } else {
            msg = e.getMessage();
        }
        return msg;
    }

    public void setIpV6(String isSetIpV6) {
        this.isIpV6 = Boolean.parseBoolean(isSetIpV6);
    }

    /**
     * Builds a Firefox profile with the bundled extension and playback preferences, then launches
     * the browser binary stored under SERVER_DIR. Returns null when creation fails: the two error
     * catches return null explicitly, and for other exceptions the local stays null. Launch
     * statistics are updated only after a successful launch.
     */
    public WebDriver setupFirefox() {
        WebDriver webDriver = null;

        desiredCapabilities = DesiredCapabilities.firefox();
        try {
            File authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm.xpi");;
            long startTime = System.currentTimeMillis();
            // Profile construction is timed separately and stored in rbmProfileCreationTime.
            FirefoxProfile profile = new FirefoxProfile();
            rbmProfileCreationTime = System.currentTimeMillis() - startTime;
            profile.addExtension(authAddon);
            String useProxy = System.getProperty("useProxy");

            // Boolean.getBoolean reads the isAPM system property; only when it and useProxy are
            // "true" is the proxyHost:proxyPort pair set for HTTP, FTP, SSL and SOCKS, otherwise
            // the profile is given proxy type AUTODETECT by its enum ordinal.
            if (Boolean.getBoolean("isAPM") && useProxy != null && useProxy.equalsIgnoreCase("true")) {
                String PROXY = System.getProperty("proxyHost") + ":" + System.getProperty("proxyPort");
                Proxy proxy = new Proxy();
                proxy.setHttpProxy(PROXY).setFtpProxy(PROXY).setSslProxy(PROXY).setSocksProxy(PROXY);
                desiredCapabilities.setCapability(CapabilityType.PROXY, proxy);
            } else {
                profile.setPreference("network.proxy.type", Proxy.ProxyType.AUTODETECT.ordinal());
            }

            profile.setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
            profile.setPreference("capability.policy.default.Window.frameElement.get", "allAccess");

            // With acceptance on, untrusted certificates are accepted and issuers are not assumed
            // untrusted; otherwise the profile refuses them.
            if (acceptUntrustedCertificates) {
                profile.setAssumeUntrustedCertificateIssuer(false);
                profile.setAcceptUntrustedCertificates(true);
            } else {
                profile.setAcceptUntrustedCertificates(false);
            }
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);
            // HTTP connection timeout preference in seconds.
            profile.setPreference("network.http.connection-timeout", 30);
            profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:35.247) Gecko/20100101 Firefox/38.247");

            // IPv6 DNS stays disabled unless setIpV6 turned it on.
            if (isIpV6) {
                profile.setPreference("network.dns.disableIPv6", false);
            } else {
                profile.setPreference("network.dns.disableIPv6", true);
            }

            LOG.log(Level.SEVERE, monitorID + " check for geo location Enabled ==> " + isGeoLocationEnabled);
            // Geolocation is switched off unless setGeoLocation enabled it.
            if (!isGeoLocationEnabled) {
                profile.setPreference("geo.enabled", false);
            }

            desiredCapabilities.setCapability(FirefoxDriver.PROFILE, profile);
            // "ignore" leaves unexpected alerts for the script's own alert steps (assertAlert,
            // assertConfirmation, assertPrompt) to handle.
            desiredCapabilities.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, "ignore");

            // Each stored pair is split at its first colon, so the user name cannot contain a
            // colon while the password can; setAuthDetails stores every entry in this form.
            if (!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();
                Iterator it = domainSet.iterator();
                while (it.hasNext()) {
                    String domain = (String) it.next();
                    String userPass = authDetails.get(domain);
                    String user = userPass.substring(0, userPass.indexOf(":"));
                    String pass = userPass.substring(userPass.indexOf(":") + 1);

                    LOG.log(Level.SEVERE, " Creating new preferences for Site24x7 Auth : " + domain + " == " + user);
                    // The preference key uses only the text before the first dot, e.g.
                    // "login.example.com" becomes "login"; two domains sharing that first label
                    // write the same preference keys.
                    if (domain.indexOf(".") != -1) {
                        domain = domain.substring(0, domain.indexOf("."));
                    }

                    profile.setPreference("site24x7.rbm.auth." + domain + ".autofill", "true");
                    profile.setPreference("site24x7.rbm.auth." + domain + ".user", user);
                    profile.setPreference("site24x7.rbm.auth." + domain + ".pass", pass);
                }
            }

            LOG.log(Level.SEVERE, monitorID + "  Domains to be blocked " + blockDomains);
            // A blank list is not written to the profile.
            if (blockDomains != null && blockDomains.trim().length() > 0) {
                profile.setPreference("site24x7.blockdomain.names", blockDomains);
            }

            // A proxy set on the instance replaces any proxy capability chosen above.
            if (this.proxy != null) {
                desiredCapabilities.setCapability(CapabilityType.PROXY, proxy);
            }
            // Adds the JavaScript error collector extension so that shutDown can read the page's
            // errors.
            if (captureJSErros) {
                JavaScriptError.addExtension(profile);
            }
            long beforeFireFoxStartTime = System.currentTimeMillis();
            FirefoxBinary fbp = new FirefoxBinary(new File(SERVER_DIR + "RealBrowser" + File.separator + "firefoxv38" + File.separator + "firefox" + File.separator + "firefox"));
            // The measured launch time covers only this constructor call, from starting the binary
            // to a usable driver.
            webDriver = new FirefoxDriver(fbp, profile, desiredCapabilities);

            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser version 38 - Success");
            long afterFireFoxStartTime = System.currentTimeMillis();
            // Counting only here keeps failed launches out of the average.
            noOfPlayBack++;
            fireFoxTime = (int) (fireFoxTime + (afterFireFoxStartTime - beforeFireFoxStartTime));
            avgFireFoxTime = fireFoxTime / noOfPlayBack;
            LOG.log(Level.SEVERE, monitorID + " average time taken by firefox  ==>  " + avgFireFoxTime + " no of play back so far ===> " + noOfPlayBack + " time taken to open current firefox ===>" + (afterFireFoxStartTime - beforeFireFoxStartTime));
        } catch (ExceptionInInitializerError exceptionInInitializerError) {
            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser - Failed - " + exceptionInInitializerError.getMessage());
            return null;
        } catch (NoClassDefFoundError noClassDefFoundError) {
            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser - Failed - " + noClassDefFoundError.getMessage());
            return null;
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser - Failed - " + getExceptionMessage(ex));
        }
        return webDriver;
    }

    /**
     * Launches Chrome with default capabilities plus the optional proxy; none of the Firefox
     * profile settings, extensions or launch statistics apply, and failures are printed and
     * returned as null.
     */
    public WebDriver setupChrome() {
        ChromeDriver driver = null;
        try {
            DesiredCapabilities capabilities = DesiredCapabilities.chrome();
            if (proxy != null) {
                capabilities.setCapability(CapabilityType.PROXY, proxy);
            }
            driver = new ChromeDriver(capabilities);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return driver;
    }

    /**
     * The password arrives encrypted and is decrypted with Encrypter here, then stored as
     * "user:password" for setupFirefox; a later call for the same domain replaces the earlier
     * entry.
     */
    public void setAuthDetails(String domain, String userName, String password) {
        Encrypter encrypter = new Encrypter("DES", "ENCRYPTION_KEY_PLACEHOLDER");
        password = encrypter.decrypt(password);
        authDetails.put(domain, userName + ":" + password);
    }

    /**
     * Captures the current handle as the main window if none is stored yet, then switches to it;
     * requires loadPage to have created the event-firing driver.
     */
    public void selectMainWindows() {
        LOG.log(Level.SEVERE, monitorID + " going to select main window");
        if (mainWindowHandle.equals("")) {
            mainWindowHandle = this.driver.getWindowHandle();
        }
        this.driver.switchTo().window(mainWindowHandle);
    }

    /**
     * Uses a strict greater-than, so at exactly playTimeOut elapsed this returns false while the
     * timer task's check already holds.
     */
    public boolean isScriptTimedout() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - playStartTime) > playTimeOut) {
            return true;
        }
        return false;
    }

    /**
     * Fallback screenshot: stores the request and target path in local storage and presses
     * ARROW_DOWN so the page-side script saves the image. The step is marked as having a
     * screenshot once the key press returns, without checking that the file exists; errors are
     * only logged.
     */
    public void takeScreenshotViaJs(String filename) {
        try {
            ls.setItemInLocalStorageRBM("storeScreenshot", "true");
            ls.setItemInLocalStorageRBM("imagePath", filename);
            Actions act = new Actions(driver);
            act.sendKeys(Keys.ARROW_DOWN).perform();   // JS will be executed because of key press event
            currentStep.setScreenShotPresence(true);
            currentStep.setStepURL(driver.getCurrentUrl());
            LOG.log(Level.SEVERE, this.monitorID + " Saving the screenshot taken by js " + filename);
            // Local storage is cleared so a later key press does not trigger another capture.
            ls.clearLocalStorage();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, this.monitorID + " Exception While taking ScreenShot Via Js " + e.getMessage());
        }
    }

	/**
	 * Ends playback: it may wait once more for the page, cancels the timeout task, closes the
	 * current step with screenshot, network and JavaScript-error data, triggers any queued script
	 * rewrite, posts all steps with the content-check data and quits the browser. Assertion
	 * failures inside this class also call it.
	 */
	public void shutDown() {
		if (!playOn) {
		}
		// Once the browser has quit, later calls return here; stopped is set only after quit
		// succeeds.
		if (stopped) {
			return;
		}
		// If the current step never saw its page finish loading and its error code is not 9004,
		// the page gets one last waitForPageLoad. The flag is cleared first so this happens once,
		// and it runs before playOn is set false because waitForPageLoad returns at once when
		// playOn is false.
		if (!pageLoadState && currentStep != null && currentStep.getErrorCode() != 9004 && isWaitForPageToLoadRetry) {
			isWaitForPageToLoadRetry = false;
			this.waitForPageLoad("");
		}
		LOG.log(Level.SEVERE, monitorID + "  Shut Down triggered");
		try {
			// Cancellation is attempted only when the task's scheduled time is still ahead of the
			// clock; the result of cancel is logged.
			if (stc != null && ((stc.scheduledExecutionTime() > System.currentTimeMillis()))) {
				boolean status = stc.cancel();
				LOG.log(Level.SEVERE, monitorID + " ScriptTimeOut check cancel status " + status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Cleared before step data is gathered, so any action method reached from now on,
			// including later script calls, returns at once.
			playOn = false;
			if (currentStep != null) {
				// if screen shot data collection is on, get the screen shot
				// and the page source for the end of step

				if (isScreenShotDc) {
					try {
						String pageSource = driver.getPageSource();
						File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
						// Example: step 3 at location 7 with collection time 1000 gives
						// ss_3_7_1000.png.
						File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
						FileHandler.copy(scrFile, destFile);
						FileHandler.delete(scrFile);
						currentStep.setScreenShotPresence(true);
						LOG.log(Level.SEVERE, monitorID + "  Screen shot saved in " + destFile.getAbsolutePath());

						// store current URL for the end step

						currentStep.setStepURL(driver.getCurrentUrl());

						// write page source to file

						String destFileName = HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".html";
						// The writer is closed in finally so a failed write does not leave the
						// file open.
						FileWriter fileWriter = null;
						try {
							fileWriter = new FileWriter(destFileName);
							fileWriter.write(pageSource);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (fileWriter != null) {
								try {
									fileWriter.close();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						LOG.log(Level.SEVERE, monitorID + "  HTML file saved in " + destFileName);
					} catch (WebDriverException e) {
						LOG.log(Level.SEVERE, monitorID + " Specialized exception " + e);
						e.printStackTrace();
						takeScreenshotViaJs(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// In test playback an unavailable final step gets an extra screenshot in the tp
				// folder.
				if (isTestPlayBack && !currentStep.getAvailability()) {
					saveScreenShot();
				}
				// Copies the JVM-wide launch statistics onto the final step.
				currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
				currentStep.setInstanceCreationError(firefoxInstanceErrorCount);
				currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);

				/*
				 *  fetch network status and set it to current step
				 */
				try {
					// Network timings have to be on the step before end() closes it; failures here
					// are logged and do not stop result posting.
					getNetworkPerformance();
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + "  handling the exception while getting the Network Status ");
				}

				currentStep.end();
				// The final step is appended after the others, keeping transationSteps in playback
				// order.
				transationSteps.add(currentStep);
				//To capture JS errors
				try {
					LOG.log(Level.SEVERE, monitorID + "  captureJSErros=====>" + captureJSErros);
					if (captureJSErros) {
						// Reads the errors gathered by the extension added in setupFirefox and
						// turns each into a JSON object; jsErrors stays null when the list is
						// empty.
						List<JavaScriptError> jsErrors = JavaScriptError.readErrors(driver);
						if (jsErrors.size() > 0) {
							JSONArray jsErrorArray = new JSONArray();
							for (int i = 0; i < jsErrors.size(); i++) {
								JSONObject jObj = new JSONObject();
								JavaScriptError jsError = jsErrors.get(i);
								jObj.put("msg", jsError.getErrorMessage());
								jObj.put("line", jsError.getLineNumber());
								jObj.put("file", jsError.getSourceName());
								jsErrorArray.add(jObj);
							}
							this.jsErrors = jsErrorArray.toString();
						}
						LOG.log(Level.SEVERE, monitorID + "  Js Error Captured =====>" + jsErrors);
					}

				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + "  Exception occured while capturing JSErrors =====>" + e);
					e.printStackTrace();
				}
				LOG.log(Level.SEVERE, monitorID + "  Transaction steps for this execution is " + transationSteps);
				// A pending script rewrite is applied with the collected entries; in screenshot
				// mode updateScriptInScreenShotDc is forced true so the posted results flag the
				// update.
				if (updateScriptFromIntelligentPlay) {
					if (isScreenShotDc) {
						updateScriptInScreenShotDc = true;
					}
					RealBrowserUtil.updateRealBrowserScript(monitorID, scriptFileName, updateScriptPropsList, isScreenShotDc);
				}
				Properties contentCheckProps = new Properties();
				// status is true when some step failed a content check; htmlContent and the two
				// strings stay empty unless assertText filled them.
				contentCheckProps.put("status", contentCheckFailedStep!=null);
				contentCheckProps.put("htmlContent", htmlContent);
				contentCheckProps.put("accStr", availabilityString);
				contentCheckProps.put("uccStr", unAvailabilityString);

				// The last argument is true only in screenshot mode with locator collection on.
				RealBrowserExecutorPool.getExecutorInstance(scriptId).postResults(transationSteps, contentCheckProps, this.jsErrors, isScreenShotDc && updateScriptInScreenShotDc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Quit runs in finally so the browser closes even when posting results throws; a
			// failed quit leaves stopped false.
			try {
				LOG.log(Level.SEVERE, monitorID + "  Closing the browser after playback. ");
				driver.quit();
				stopped = true;
			} catch (Exception e) {
				LOG.log(Level.SEVERE, monitorID + " Exception while closing the browser");
			}
		}
	}

	
	/**
	 * Deletes leftover WebDriver profile and temporary folders in java.io.tmpdir whose names match
	 * the four wildcard patterns, skipping folders that still hold a lock file. Deletion errors
	 * are logged per folder and the loop carries on.
	 */
	public void cleanUpProfileFolder(){
		 List<String> profileDirs = new ArrayList<String>();
		 profileDirs.add("anonymous*webdriver-profile");
		 profileDirs.add("userprofile*copy");
		 profileDirs.add("seleniumSslSupport*");
		 profileDirs.add("unzip*stream");
		 LOG.log(Level.SEVERE, "profile Dirs for deletion is " +profileDirs);
		 File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		LOG.log(Level.SEVERE, " Temp Folder is " + tmpDir);
		 // WildcardFileFilter accepts a name that matches any of the patterns, e.g.
		 // "anonymous123webdriver-profile" matches the first one.
		 FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
		 for (File profileDir : tmpDir.listFiles(profileDirsFilter)) {
		    try {
		    	// skip profile directories that are still locked by a running browser
		    	File lock = new File(profileDir+File.separator+"lock");
		    	if(!lock.exists()){
		    	  LOG.log(Level.SEVERE, "Cleaning up tmp profile directory: " + profileDir.getAbsolutePath());
			      FileUtils.deleteDirectory(profileDir);
		    	}
		    } catch (IOException e) {
		    	LOG.log(Level.SEVERE, "Failed to delete tmp profile directory: " + profileDir.getAbsolutePath(),e);
		    }
		  }
	}

	/**
	 * Same as shutDown but swallows any exception it throws, for use from failure paths such as
	 * close.
	 */
	public void emergencyShutDown() {
		LOG.log(Level.SEVERE, monitorID + "  emergencyShutDown called.........");
		try {
			shutDown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires beginStep to have created currentStep. Handing the action to ScriptStatus makes it
	 * the target of later onException reports and of getCurrentAction, which intelligent play and
	 * the retry paths read.
	 */
	public void addToStep(StepAction details) {
		currentStep.addAction(details);
		/*
		 * This is to identify the type of the current action being performed
		 * For example : clicking, keying etc
		 */
		scriptStatus.setCurrentAction(details);
	}

	/**
	 * Removes an action from the current step.
	 */
	public void removeFromStep(StepAction details) {
		currentStep.removeAction(details);
	}

	/**
	 * Starts a new step: waits out the remaining think time, ends the previous step with its
	 * screenshot, page source and network timings, then opens a TransactionStep for the new id.
	 * stepId must parse as a long.
	 */
	public void beginStep(String stepId, String stepName, String capturedURL, String isSkipStep) {
		if (!playOn) {
			return;
		}
		this.isSkipStep = Boolean.parseBoolean(isSkipStep);
		LOG.log(Level.SEVERE, monitorID + " isSkipStep for the step is " + this.isSkipStep);
		//Added for thinkTime
		long curTime = System.currentTimeMillis();
		// Example: thinkTime 3000 ms and the previous step's first action at 10000 ms; beginStep
		// at 11200 ms gives diff 1200 and waits 1800 ms. When no action started the clock,
		// thinkStartTime is -1, diff exceeds any think time and there is no wait.
		long diff = curTime - thinkStartTime;
		if (diff < thinkTime) {
			LOG.log(Level.SEVERE, monitorID + " Waiting for thinkTime " + diff);
			try {
				// Object.wait needs the monitor held; it pauses for the remaining milliseconds,
				// and an interruption is printed and ignored.
				synchronized (lockObject) {
					lockObject.wait(thinkTime - diff);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		thinkStartTime = -1L;
		// The new step starts with pageLoadState false until waitForPageLoad sees its page load.
		pageLoadState = false;

		// For the first step the previous URL is the captured URL itself; later steps use the
		// previous step's captured URL.
		String prevStepURL = capturedURL;

		// end the previous step if exists

		if (currentStep != null) {
			// if screen shot data collection is on, get the screen shot
			// and the page source for the end of step

			if (isScreenShotDc) {
				try {
					String pageSource = driver.getPageSource();
					File scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
					File destFile = new File(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
					FileHandler.copy(scrFile, destFile);
					FileHandler.delete(scrFile);
					currentStep.setScreenShotPresence(true);
					LOG.log(Level.SEVERE, monitorID + "  Screen shot saved in " + destFile.getAbsolutePath());

					// store current URL for the end step

					currentStep.setStepURL(driver.getCurrentUrl());

					// write page source to file

					String destFileName = HTML_DIRECTORY + "hr_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".html";
					FileWriter fileWriter = null;
					try {
						fileWriter = new FileWriter(destFileName);
						fileWriter.write(pageSource);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fileWriter != null) {
							try {
								fileWriter.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					LOG.log(Level.SEVERE, monitorID + "  HTML file saved in " + destFileName);
				} catch (WebDriverException e) {
					LOG.log(Level.SEVERE, monitorID + " Specialized exception " + e);
					e.printStackTrace();
					takeScreenshotViaJs(SCRENNSHOT_DIRECTORY + "ss_" + currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			prevStepURL = currentStep.getCapturedURL();

			//fetch network status and set it to current step
			try {
				getNetworkPerformance();
			} catch (Exception e) {
				LOG.log(Level.SEVERE, monitorID + "  handling the exception while getting the Network Status ");
			}

			// end() closes the step's timing before it joins the list, so the network data must
			// already be on it.
			currentStep.end();
			transationSteps.add(currentStep);
		}

		currentStep = new TransactionStep(Long.parseLong(stepId), stepName, capturedURL, prevStepURL);
		currentStep.setScriptId(scriptId);
		currentStep.begin();
		// ScriptStatus now charges failures to the new step.
		scriptStatus.setCurrentStep(currentStep);
		LOG.log(Level.SEVERE, monitorID + "  new step started " + stepId);
		// Test playback captures a screenshot as each step begins.
		if (isTestPlayBack) {
			saveScreenShot();
		}
	}

	
	public void setPreviousAction(String action){
		this.previousAction = action;
	}

	/**
	 * Every loadPage rebuilds the wrappers around the same browser through initDriverObjects, so
	 * it must run before any other page action. The think-time clock starts before navigation, so
	 * the load counts toward the step's interval.
	 */
	public void loadPage(String url) {
		if (!playOn) {
			return;
		}
		try {
			initDriverObjects(url);

			StepAction action = new StepAction("load_page", url);
			addToStep(action);

			beginThinkTime();
			// Waits up to pageLoadTimeout seconds; a timeout reaches the catch and is reported as
			// a failure.
			driver.get(url);
			LOG.log(Level.SEVERE, monitorID + " Load Page - " + url + " success");

			setPreviousAction("load_page");  
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while loadPage of " + url + " is - " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
			// The action label is recorded on failure too.
			setPreviousAction("load_page");
		}
	}

	/**
	 * Reads window.PageListener_data, which the browser extension maintains, and copies six of its
	 * fields under lower-case keys. When the page has no listener data the script returns an empty
	 * array, the Map cast fails, and an empty map comes back, so callers treat missing keys as
	 * unknown.
	 */
	public HashMap getFirefoxExtData() {
		HashMap fData = new HashMap();
		try{
			JavascriptExecutor js = (JavascriptExecutor) driver;
			Object data = js.executeScript("return window.PageListener_data ? window.PageListener_data : []");
			Map<String, ? extends Object> networkMap = (Map) data;
			if (networkMap != null) {
				fData.put("loadstatus",networkMap.get("loadState"));
				fData.put("responsestatus",networkMap.get("pageStatus"));
				fData.put("responseCode",networkMap.get("pageRespCode"));
				fData.put("pageurl",networkMap.get("pageURL"));
				fData.put("pagerender", networkMap.get("pageRender"));
				fData.put("windowlogs", networkMap.get("windowlogs"));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return fData;
	}

	/**
	 * Derives timings from window.performance.timing. Example: navigationStart 1000, requestStart
	 * 1200, responseStart 1350, domainLookupStart 1050, domainLookupEnd 1080 and loadEventEnd 2500
	 * give page load 1500 (only logged), network latency 150 and DNS latency 30, and the last two
	 * are stored on the step. The first script call sits outside the try, so its errors reach the
	 * caller.
	 */
	public void getNetworkPerformance() {
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Object data = js.executeScript("return window.performance.timing;");
		Map<String, ? extends Object> networkMap = null;
		try{
			if (data != null) {
				networkMap = (Map<String, ? extends Object>) data;

				int pglt = (int) (Long.parseLong(networkMap.get("loadEventEnd").toString()) - Long.parseLong(networkMap.get("navigationStart").toString()));
				int ntl = (int) (Long.parseLong(networkMap.get("responseStart").toString()) - Long.parseLong(networkMap.get("requestStart").toString()));
				int dnsLatency = (int) (Long.parseLong(networkMap.get("domainLookupEnd").toString()) - Long.parseLong(networkMap.get("domainLookupStart").toString()));

				LOG.log(Level.SEVERE, monitorID + " page load time " + pglt + "network latency " + ntl + " dns latency " + dnsLatency);

				currentStep.setNetworkPerFormance(ntl, dnsLatency);
			}
			//start-added for APM
			if (Boolean.getBoolean("isAPM")) {
				Object href = js.executeScript("return window.location.href");
				Object res_data = js.executeScript("return performance.getEntriesByType(\"resource\")");
				Object size_data = js.executeScript("return window.PageListener_data ? window.PageListener_data.getReqMap() : []");
				Map sizeMap = null;
				if (size_data != null) {
					sizeMap = (Map) size_data;
				}
				String url = href == null ? "" : href.toString();
				if (networkMap != null) {
					currentStep.setPerformanceMetrics(networkMap, url, sizeMap);
				}
				if (res_data != null) {
					ArrayList resourceMap = (ArrayList) res_data;
					currentStep.setResourceMetrics(resourceMap, sizeMap);
				}
			}
			//end-added for APM
		}catch(Exception e){
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting the network performance :  " + getExceptionMessage(e));
		}
	}

	/**
	 * Clears the extension's collected page data, when the page has it.
	 */
	public void resetFirefoxExtData() {
		try{
			JavascriptExecutor js = (JavascriptExecutor) driver;
			js.executeScript("return window.PageListener_data ? window.PageListener_data.resetData() : []");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Asks the extension for the element's current locators: locator and value go into local
	 * storage, an ARROW_DOWN key press triggers the page-side lookup, and the results come back as
	 * comma-separated identifier names and newline-separated values paired by position. Example:
	 * "id,css" with "q\ninput.s" gives {id=q, css=input.s}. Errors are printed and the pairs
	 * gathered so far are returned.
	 */
	private HashMap getFirefoxElementProperties(String locator, String value) {
		HashMap fxElemProps = new HashMap();
		try {

			JavascriptExecutor js = (JavascriptExecutor) driver;
			value = value.replace("\"", "\\\"");
			ls.setItemInLocalStorageRBM("identifier", locator);
			ls.setItemInLocalStorageRBM("value", value);

			Actions act = new Actions(driver);
			//Send keystroke to trigger search of element prop
			act.sendKeys(Keys.ARROW_DOWN).perform();
			String elemProps = ls.getItemFromLocalStorage("identifiers");
			String[] identifiers = elemProps.split(",");
			String[] values = ls.getItemFromLocalStorage("values").split("\n");
			for (int i = 0; i < identifiers.length; i++) {
				fxElemProps.put(identifiers[i].trim(), values[i].trim());
			}
			ls.clearLocalStorage();

			LOG.log(Level.SEVERE, monitorID + " Element Props " + fxElemProps);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fxElemProps;
	}

	/**
	 * Turns the extension's page status into a failure for known error statuses. The response code
	 * must be present and numeric; otherwise the parse throws and the catch only logs, so nothing
	 * is reported.
	 */
	public void verifyPageLoadStatus() {
		if (!playOn) {
			return;
		}
		try {
			HashMap data = getFirefoxExtData();
			String pageStatus = "ok",pageURL = "";
			int respCode = Integer.parseInt(data.get("responseCode").toString());
			String pageTitle = "";
			String pageRenderStatus = "false";
			LOG.log(Level.SEVERE, monitorID + " responsecode is " + respCode);

			if (data.containsKey("responsestatus")) {
				pageStatus = data.get("responsestatus").toString();
			}
			
			if (data.containsKey("pageurl")) {
				pageURL = data.get("pageurl").toString();
			}

			if (data.containsKey("pagetitle")) {
				pageTitle = data.get("pagetitle").toString();
			}
			
			if (data.containsKey("pagerender")) {
				pageRenderStatus = data.get("pagerender").toString();
			}
			
			String domain = "";
			if(!pageURL.equals("") && pageURL.indexOf("http")!=-1){
			 URL u = new URL(pageURL);
			  domain = u.getHost();
			}
			Exception pageEx = null;

			if (pageStatus.toLowerCase().equals("unauthorized")) {
				pageEx = new Exception("Access is denied due to invalid credentials");
			} else if (pageStatus.toLowerCase().equals("not found") && respCode == 404) {
				pageEx = new Exception("Page not found");
			} else if (pageStatus.toLowerCase().equals("internal server error")) {
				pageEx = new Exception("Internal Server Error");
			} else if (pageStatus.toLowerCase().equals("connection error")) {
				pageEx = new Exception("Unable to connect "+domain);
			} else if (pageStatus.toLowerCase().equals("dns error")) {
				pageEx = new Exception("Unable to resolve "+domain);
			} else if (pageStatus.toLowerCase().equals("network error")) {
				pageEx = new Exception("Unreachable host "+domain);
			} else if (pageStatus.toLowerCase().equals("bad request")) {
				pageEx = new Exception("Bad Request");
			} else if (pageStatus.toLowerCase().equals("service unavailable")) {
				pageEx = new Exception("Service Unavailable");
			}
			
			// Unrecognised statuses leave pageEx null and return without a failure.
			if (pageStatus.toLowerCase().equals("ok") || pageEx == null) {
				return;
			}

			scriptStatus.onException(pageEx, driver);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while verifying page status - " + getExceptionMessage(e));
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the raw driver for the given start URL: a WebDriverBackedSelenium around webDriver,
	 * then an EventFiringWebDriver around its wrapped driver, with the window at 0,0 sized to the
	 * resolution, implicit and page-load timeouts applied, ScriptStatus registered as listener,
	 * and fresh Actions and local-storage helpers. Each loadPage calls it, so these fields are
	 * replaced every time.
	 */
	private void initDriverObjects(String url) {
		LOG.log(Level.SEVERE, monitorID + " implicitWaitTimeOut is "
				+ implicitWaitTimeOut);
		webDriverBackedSelenium = new WebDriverBackedSelenium(webDriver, url);
		driver = new EventFiringWebDriver(
				webDriverBackedSelenium.getWrappedDriver());
		driver.manage().window().setPosition(new Point(0, 0));
		driver.manage().window()
				.setSize(new Dimension(xResolution, yResolution));
		driver.manage().timeouts()
				.implicitlyWait(implicitWaitTimeOut, TimeUnit.SECONDS);
		driver.manage().timeouts()
				.pageLoadTimeout(pageLoadTimeout, TimeUnit.SECONDS);
		this.driver.register(scriptStatus);
		actions = new Actions(driver);
		ls = new LocalStorageJS(driver);

	}

	/**
	 * Closes the current window; a failure triggers a full emergency shutdown rather than a single
	 * report.
	 */
	public void close() {
		if (!playOn) {
			return;
		}
		try {
			driver.close();
		} catch (Exception e) {
			e.printStackTrace();
			emergencyShutDown();
		}
	}

	/**
	 * Sleeps for timeOut milliseconds as its own timed action. Non-numeric input throws after
	 * start(), which is only printed, and the action is left without an end.
	 */
	public void pause(String timeOut) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID + " temp blocking of wait ");
			StepAction stepAction = new StepAction("pause", timeOut);
			addToStep(stepAction);
			stepAction.start();
			Thread.sleep(Integer.parseInt(timeOut));
			stepAction.end();
			LOG.log(Level.SEVERE, monitorID + " pause - " + timeOut
					+ " : Success");

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Delegates to WebDriverBackedSelenium.selectPopUp without recording a StepAction.
	 */
	public void selectPopUp(String popUpId) {
		if (!playOn) {
			return;
		}
		try {
			webDriverBackedSelenium.selectPopUp(popUpId);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while selectPopup of " + popUpId
					+ " is - " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	/**
	 * Polls the extension data until the page reports loaded, for ErrorWarningThreshold seconds
	 * when given or pageLoadTimeout otherwise. A timeout is never reported as a failure: if the
	 * response status was OK the page counts as loaded, else the wait is only logged.
	 */
	public void waitForPageLoad(String ErrorWarningThreshold) {
		if (!playOn) {
			return;
		}
		try {
			LOG.log(Level.SEVERE, monitorID
					+ " Waiting for the page to load completely Timeout : "
					+ pageLoadTimeout);
			ExpectedCondition<Boolean> pageLoad = new ExpectedCondition<Boolean>() {
				public Boolean apply(WebDriver driver) {
					String loadStatus = "false";
					String statusCode = "false";
					String renderStatus = "false";
					HashMap passArrlist = getFirefoxExtData();// extension data
					// Kept so the timeout handler can log the last window logs.
					ffData = passArrlist;
					if (passArrlist.containsKey("loadstatus")) {
						loadStatus = passArrlist.get("loadstatus").toString();
					}
					if (passArrlist.containsKey("responsestatus")) {
						statusCode = passArrlist.get("responsestatus")
								.toString();
					}
					if (passArrlist.containsKey("pagerender")) {
						renderStatus = passArrlist.get("pagerender").toString();
					}
					pageLoadState = loadStatus.equals("true");
					// Case-sensitive comparison with "OK".
					pageResponseState = statusCode.equals("OK");
					pageRenderStatus = renderStatus.equals("true");
					// Loaded with an OK response yet not rendered: the window logs are logged for
					// diagnosis.
					if (pageLoadState && pageResponseState
							&& !pageRenderStatus) {
						LOG.log(Level.SEVERE, monitorID + " window log is - "
								+ ffData.get("windowlogs").toString());
					}
					LOG.log(Level.SEVERE, monitorID + " PageLoadState="
							+ pageLoadState + ",  PageResponseState="
							+ pageResponseState + ", PageRenderStatus="
							+ pageRenderStatus);
					// Only the load flag ends the wait; response and render states are recorded
					// but do not.
					return pageLoadState;
				}
			};
			int waitTimeOut = pageLoadTimeout;
			// Example: "45" waits 45 s whatever pageLoadTimeout is; non-numeric text throws and is
			// only logged by the outer catch.
			if ((ErrorWarningThreshold != null)
					&& !ErrorWarningThreshold.isEmpty()) {
				waitTimeOut = Integer.parseInt(ErrorWarningThreshold);
				LOG.log(Level.SEVERE, monitorID + " setting the wait extra time "
						+ waitTimeOut);
			}
			WebDriverWait wait = new WebDriverWait(driver, waitTimeOut);
			try {
				wait.until(pageLoad);
			} catch (Throwable error) {
				if (!pageResponseState) {
					LOG.log(Level.SEVERE, monitorID + " window logs is  - "
							+ ffData.get("windowlogs").toString());
					LOG.log(Level.SEVERE, monitorID
							+ " Timeout waiting for Page Load Request to complete."
							+ error.getMessage());
					error.printStackTrace();
				} else {
					// Response OK but load not confirmed within the wait: treated as loaded, so
					// shutDown will not wait again.
					pageLoadState = true;
				}
			}
			LOG.log(Level.SEVERE, monitorID + " waitForPageLoad timeout  = "
					+ pageLoadTimeout + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " waitForPageLoad timeout "
					+ pageLoadTimeout + " : Failed");
		}

	}

	/**
	 * Delegates to WebDriverBackedSelenium with the timeout passed through as text; failures are
	 * only logged.
	 */
	public void waitForFrameLoad(String frameAdderss, String timeOut) {
		if (!playOn) {
			return;
		}
		try {
			webDriverBackedSelenium.waitForFrameToLoad(frameAdderss, timeOut);
			LOG.log(Level.SEVERE, monitorID + " waitForFrameLoad timeout  = "
					+ timeOut + " : Success");
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " waitForFrameLoad timeout "
					+ timeOut + " : Failed");
		}

	}

	/**
	 * Exact, case-sensitive title comparison. On mismatch it records the URL and the expected and
	 * found titles, marks the step unavailable with code 9001 and shuts playback down; exceptions
	 * are only logged.
	 */
	public void assertTitle(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertTitle = new StepAction("Assert Title", param);
			addToStep(assertTitle);
			assertTitle.start();
			String CurrentPageTitle = webDriverBackedSelenium.getTitle();
			if (!CurrentPageTitle.equals(param)) {
				assertTitle.end();
				currentStep.setStepURL(webDriver.getCurrentUrl());
				HashMap<String, String> errorVariables = new HashMap<String, String>();
				errorVariables.put("stepUrl", driver.getCurrentUrl());
				errorVariables.put("assert_title", param);
				errorVariables.put("title_found", CurrentPageTitle);
				currentStep.setErrorVariables(errorVariables);
				currentStep.setAvailability(false, 9001);
				LOG.log(Level.SEVERE, monitorID
						+ " Title Assertion Failed, Asserted Title = " + param
						+ " : CurrentTitle - " + CurrentPageTitle);
				shutDown();
			}
			assertTitle.end();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertTitle of " + param
					+ " is :::::: " + getExceptionMessage(e));
		}

	}

	/**
	 * Both wrappers parse continueOnFailure with parseBoolean, so any text but "true" stops
	 * playback on failure.
	 */
	public void assertTextPresent(String value, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(value, true, Boolean.parseBoolean(continueOnFailure));

	}

	public void assertTextNotPresent(String value, String continueOnFailure) {
		if (!playOn) {
			return;
		}
		assertText(value, false, Boolean.parseBoolean(continueOnFailure));
	}

	/**
	 * With option true, passes when any token of value appears in the page or one of its frames;
	 * with option false, passes when none does. Tokens come from getStrings, and each is used as a
	 * case-insensitive regular expression. A failure with continueOnFailure records status 2 and
	 * continues; without it records status 0 and shuts playback down.
	 */
	public void assertText(String value, boolean option,
			boolean continueOnFailure) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertText;
			if (option) {
				assertText = new StepAction("Assert text present", value);
			} else {
				assertText = new StepAction("Assert text not present", value);
			}

			addToStep(assertText);
			assertText.start();
			// Example: the value login "sign out" gives the tokens login and sign out.
			ArrayList<String> textCollection = getStrings(value);
			boolean contentStatus = false;
			String htmlText = webDriverBackedSelenium.getHtmlSource();
			String matchedContent = "";
			Boolean copyFrameList = false;
			List<WebElement> frameList = null;
			for (String text : textCollection) {
				LOG.log(Level.SEVERE, monitorID
						+ " string going for content match is " + text);
				// The token is a regular expression, so metacharacters keep their meaning: "a.b"
				// also matches "axb", and an invalid pattern throws and is only logged.
				Pattern pt = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
				Matcher mt = pt.matcher(htmlText);
				// Holds the last token tried; the storeHTML re-check below searches only this one.
				matchedContent = text;
				if (mt.find()) {
					contentStatus = true;
					break;
				}
				/*********** to capture all frames **********/
				if (!copyFrameList) {
					// Frames are collected once per call under the shorter frame implicit wait;
					// setDriverMaxTimeOut restores the wait at the end.
					setDriverTimeoutForFrame(frameTimeOut);
					frameList = driver.findElements(By.xpath("//iframe"));
					frameList.addAll(driver.findElements(By.xpath("//frame")));
					copyFrameList = true;
				}
				/**************** to iterate over frames **************/
				if (!contentStatus) {
					// Each frame is entered and left through defaultContent, so after the scan the
					// driver is on the top-level document even if it started inside a frame.
					for (WebElement e : frameList) {
						driver.switchTo().frame(e);
						String frameText = webDriverBackedSelenium
								.getHtmlSource();
						driver.switchTo().defaultContent();
						pt = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
						mt = pt.matcher(frameText);
						if (mt.find()) {
							contentStatus = true;
							break;
						}
					}
				}
				if (contentStatus) {
					break;
				}
			}
			// For "not present", finding any token is a failure: token "error" found gives
			// contentStatus true, inverted to false.
			if (!option) {
				contentStatus = !contentStatus;
			}

			if (!option) {
				currentStep.setUnAvailabileTextStatus(contentStatus, value);
			}
			LOG.log(Level.SEVERE, monitorID
					+ " get UnAvailable text status "
					+ currentStep.getAvailableTextStatus());

			// to check availability text
			if (!contentStatus) {
				// Only the first failing content check in the playback records its step and HTML;
				// later failures skip this block.
				if (contentCheckFailedStep == null) {
					// With storeHTML the full page source is kept for the report and, for a
					// presence check, searched again for the last token; a match there turns the
					// failure into a pass.
					if (storeHTML) {
						htmlContent = driver.getPageSource();
						// re-check the text against the full page source
						if (option) {
							Pattern pattern = Pattern.compile(matchedContent,
									Pattern.CASE_INSENSITIVE);
							Matcher match = pattern.matcher(htmlContent);
							if (match.find()) {
								contentStatus = true;
							}
							currentStep.setAvailabileTextStatus(contentStatus,
									value);
						}
					}

					if (!contentStatus) {
						contentCheckFailedStep = currentStep.getStepId();
						LOG.log(Level.SEVERE, monitorID
								+ " content check failed step "
								+ contentCheckFailedStep);
					}

				}
				if (option) {
					currentStep.setAvailabileTextStatus(contentStatus, value);
				}
				// The expected and unexpected strings are saved only while the recorded failing
				// step is the current one.
				if (contentCheckFailedStep != null
						&& (contentCheckFailedStep
								.equals(currentStep.getStepId()))) {// the current step is the failed step
					LOG.log(Level.SEVERE, monitorID + "Entering in if block");
					if (!(currentStep.getAvailableText() == null)) {
						availabilityString = currentStep.getAvailableText();
					}
					if (!(currentStep.getUnavailableText() == null)) {
						unAvailabilityString = currentStep.getUnavailableText();
					}

				}
			}

			// Restores the implicit wait lowered for the frame scan.
			setDriverMaxTimeOut();
			assertText.end();
			// Added after end(), so the assertion time includes the frame scan.
			currentStep.addAssertionTime(assertText.getStepTime());
			if (!contentStatus) {
				// With continueOnFailure, status 2 is recorded and the method returns without
				// shutDown; otherwise status 0 precedes the shutdown.
				if (continueOnFailure) {
					if (option) {
						currentStep.setTextToBepresentStatus(2);
					} else {
						currentStep.setTextNotToBepresentStatus(2);
					}
					return;
				} else {
					if (option) {
						currentStep.setTextToBepresentStatus(0);
					} else {
						currentStep.setTextNotToBepresentStatus(0);
					}
				}
				LOG.log(Level.SEVERE, monitorID
						+ "  Assert Text Failed ... stopping the playback");
				shutDown();
			}
		} catch (Exception e) {
			// Restores the implicit wait after an exception; the assertion itself is not reported
			// as failed.
			setDriverMaxTimeOut();
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertText " + option + "="
					+ value + " is :::::: " + getExceptionMessage(e)
					+ "  exception class is ====>" + e.getClass());

		}

	}

	/**
	 * Applies only to the next assertConfirmation.
	 */
	public void acceptNextAlert(String param) {
		if (!playOn) {
			return;
		}
		LOG.log(Level.SEVERE, monitorID + " acceptNextAlert : status =====> "
				+ param);
		acceptNextAlert = Boolean.parseBoolean(param);
	}

	/**
	 * Accepts or dismisses the alert only when its trimmed text equals param; with different text
	 * the alert stays open and nothing is reported. A missing alert throws and is reported.
	 */
	public void assertConfirmation(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertAlert = new StepAction("assertConfirmation", param,
					"");
			addToStep(assertAlert);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			LOG.log(Level.SEVERE, monitorID
					+ " assertConfirmation : query ==> " + param
					+ " ,alert text ==> " + alertText);
			if (param.trim().equals(alertText.trim())) {
				if (acceptNextAlert) {
					alert.accept();
					LOG.log(Level.SEVERE, monitorID
							+ " assertConfirmation : alertAccepted");
				} else {
					alert.dismiss();
					LOG.log(Level.SEVERE, monitorID
							+ " assertConfirmation : alertDismissed");
				}
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertConfirmation " + param
					+ " is :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
			return;
		} finally {
			// Reset in every case, so a dismiss choice never carries over to a later confirmation.
			acceptNextAlert = true;
		}

	}

	/**
	 * Accepts the alert when its trimmed text equals param; a mismatch leaves it open without a
	 * report.
	 */
	public void assertAlert(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertAlert = new StepAction("assertAlert", param, "");
			addToStep(assertAlert);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			LOG.log(Level.SEVERE, monitorID + " assertAlert : query ==> "
					+ param + " ,alert text ==> " + alertText);
			if (param.trim().equals(alertText.trim())) {
				alert.accept();
				LOG.log(Level.SEVERE, monitorID + " assertAlert : alertAccepted");
			}
		} catch (Exception e) {

			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertAlert " + param
					+ " is  :::::: " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
		}

	}

	public void setTextForNextPrompt(String param) {
		textForNextPrompt = param;
	}

	/**
	 * Returns the current alert's text and accepts it; with no alert the catch leaves "" as the
	 * result. No StepAction is recorded.
	 */
	public String getAlert() {
		String m = "";
		try {
			m = driver.switchTo().alert().getText();
			LOG.log(Level.SEVERE, monitorID + " in get alert methode i got the alert"+m);
			driver.switchTo().alert().accept();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " in get alert catch block");
		}
		return m;
	}

	/**
	 * Types textForNextPrompt into a prompt whose trimmed text matches and accepts it; the prompt
	 * text is cleared in finally either way.
	 */
	public void assertPrompt(String param) {
		if (!playOn) {
			return;
		}
		try {
			StepAction assertAlert = new StepAction("assertPrompt", param, "");
			addToStep(assertAlert);
			Alert alert = driver.switchTo().alert();
			String alertText = alert.getText();
			LOG.log(Level.SEVERE, monitorID + " assertPrompt : query ==> "
					+ param + " ,alert text ==> " + alertText);
			if (param.trim().equals(alertText.trim())) {
				alert.sendKeys(textForNextPrompt);
				alert.accept();
				LOG.log(Level.SEVERE, monitorID + " assertPrompt : Message \""
						+ textForNextPrompt + "\" sent");
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while assertPrompt " + param
					+ " is :::::: " + getExceptionMessage(e));
			e.printStackTrace();
			scriptStatus.onException(e, driver);
			return;
		} finally {
			textForNextPrompt = "";
		}

	}

	/***************** utilities starts here ********************/

	public void beginThinkTime() {
		// Only the first action of a step sets the clock; later actions keep that start until
		// beginStep resets it to -1.
		if (thinkStartTime == -1) {
			thinkStartTime = System.currentTimeMillis();
		}
	}

	/**
	 * Maps a locator type to a By; names are case-sensitive and an unknown type gives null.
	 * Returns null as well once playback has stopped.
	 */
	public By getIdentifier(String locatorType, String value) {
		if (!playOn) {
			return null;
		}
		try {
			By elementAndroid = null;
			if (locatorType.equals("id")) {
				elementAndroid = By.id(value);

			} else if (locatorType.equals("name")) {
				elementAndroid = By.name(value);
			} else if (locatorType.equals("css")) {
				elementAndroid = By.cssSelector(value);
			} else if (locatorType.equals("linktext")) {
				elementAndroid = By.linkText(value);
			} else if (locatorType.equals("partiallinktext")) {
				elementAndroid = By.partialLinkText(value);
			} else if (locatorType.equals("xpath")) {
				elementAndroid = By.xpath(value);
			}
			return elementAndroid;
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while getIdentifier " + locatorType
					+ "=" + value + " is  :::::: " + getExceptionMessage(e));
			return null;
		}
	}

	/**
	 * Builds a Selenium RC locator string: ("css", "div.a") gives "css=div.a" and "linktext"
	 * becomes "link=". Types without a prefix, such as "partiallinktext", come back unchanged.
	 */
	public String getLocator(String locatorType, String value) {
		try {
			if (locatorType.equals("id")) {
				value = "id=" + value;
			} else if (locatorType.equals("name")) {
				value = "name=" + value;
			} else if (locatorType.equals("linktext")) {
				value = "link=" + value;
			} else if (locatorType.equals("css")) {
				value = "css=" + value;
			} else if (locatorType.equals("xpath")) {
				value = "xpath=" + value;
			}
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID
					+ " Exception notified while getLocator " + locatorType
					+ "=" + value + " is  :::::: " + getExceptionMessage(e));
		}

		return value;
	}

	/**
	 * Flashes the element red three times, restoring its original background after each, with a 20
	 * ms pause per change (about 120 ms in all).
	 */
	public static void flash(WebElement element, WebDriver driver) {
		JavascriptExecutor js = (JavascriptExecutor) driver;
		String bgcolor = element.getCssValue("backgroundColor");
		for (int i = 0; i < 3; i++) {
			changeColor("rgb(200,0,0)", element, js);
			changeColor(bgcolor, element, js);
		}
	}

	public static void changeColor(String color, WebElement element,
			JavascriptExecutor js) {
		// The colour is inserted into the script text, so it must be a CSS colour string without
		// quotes.
		js.executeScript(
				"arguments[0].style.backgroundColor = '" + color + "'",
				element);

		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
		}
	}

    /**
     * Recovers a failed element action. It lowers the implicit wait, reads the alternative
     * locators recorded on the current StepAction and lets findValidCandidate pick the first
     * visible one in the order id, name, link text, css, xpath. If one is found and differs from
     * the failed locator, or screenshot-mode collection is on, a script-update entry is queued.
     * The action then reruns with the chosen locator, or with the failed one when nothing better
     * was found.
     */
    public void startIntelligentPlay(String action,String failedIdentifierType,String failedIdentifierValue) {
		LOG.log(Level.SEVERE, monitorID+" Intelligent play took over for action \""+action+"\" for failed Identifier - \""+failedIdentifierType+"\" and failed identifier Value - \""+failedIdentifierValue+"\"");
		setDriverMiniTimeOut();
		Long intelligentPlayStartTime = System.currentTimeMillis();
		// While set, the action method called below reuses the current StepAction instead of
		// adding a new one, and findValidCandidate stops at the first visible match.
		isIntelligentPlay = true;
    	String identifier = failedIdentifierType,value = failedIdentifierValue;
    	try {
	    	StepAction currentAction = scriptStatus.getCurrentAction();
	    	currentAction.setIntelligentPlayProgress(true);
	    	JSONObject availableCandidates = currentAction.getIntelligentPlayCandidates();
		    if(availableCandidates != null){
				// The candidate JSON must carry all five keys: id, name, css, xpath and link.
				Properties validCandidates = findValidCandidate(action,availableCandidates.getString("id"),availableCandidates.getString("name"),availableCandidates.getString("css"),availableCandidates.getString("xpath"),availableCandidates.getString("link"));
				// A result without a webelement entry counts as no candidate here.
				if(validCandidates != null && validCandidates.get("webelement") != null ){
					identifier = validCandidates.getProperty("identifier");
					value = validCandidates.getProperty("value");
					LOG.log(Level.SEVERE, monitorID+" New candidates found in intelligent play - "+identifier+" - "+value);
					// Entry for the script rewrite: step id, failed action and failed locator,
					// plus the new identifier as key with its value, e.g. css=button.go.
					Properties updateScriptProps = new Properties();
					updateScriptProps.put("stepId",(currentStep.getStepId()).toString());
					updateScriptProps.put("failedAction",action);
					updateScriptProps.put("failedIdentifierType", failedIdentifierType);
					updateScriptProps.put("failedIdentifierValue", failedIdentifierValue);
					updateScriptProps.put(identifier, value);
					// In screenshot mode the element found with the new locator is asked for its
					// current locators; the visible ones become the stored candidate list, and
					// when none validate the recorded candidates are stored instead.
					if(isScreenShotDc && updateScriptInScreenShotDc){
						HashMap scriptIdentifiedCandidates =  getFirefoxElementProperties(identifier, value);
						String newId = scriptIdentifiedCandidates.get("id")!=null?((String)scriptIdentifiedCandidates.get("id")).replaceAll("\n", ""):"";
						String newName = scriptIdentifiedCandidates.get("name")!=null?((String)scriptIdentifiedCandidates.get("name")).replaceAll("\n", ""):"";
						String newLinkText = scriptIdentifiedCandidates.get("linktext")!=null?((String)scriptIdentifiedCandidates.get("linktext")).replaceAll("\n", ""):"";
						String newCSS = scriptIdentifiedCandidates.get("css")!=null?((String)scriptIdentifiedCandidates.get("css")).replaceAll("\n", ""):"";
						String newXpath = scriptIdentifiedCandidates.get("xpath")!=null?((String)scriptIdentifiedCandidates.get("xpath")).replaceAll("\n", ""):"";
						// Passing true makes findValidCandidate check every locator type and build
						// the full "#SEP#" list instead of returning on the first hit.
						Properties validCandidateProps = findValidCandidate(action, newId, newName, newCSS, newXpath, newLinkText, updateScriptInScreenShotDc);
						if(validCandidateProps != null && validCandidateProps.get("intelligentPlayCandidates") != null && !validCandidateProps.getProperty("intelligentPlayCandidates").isEmpty()){
							String validScriptCandidates = (String) validCandidateProps.get("intelligentPlayCandidates");
							updateScriptProps.put("intelligentPlayCandidates", validScriptCandidates);
						}else{
							newId = availableCandidates.getString("id");
							newName = availableCandidates.getString("name");
							newLinkText = availableCandidates.getString("link");
							newCSS = availableCandidates.getString("css");
							newXpath = availableCandidates.getString("xpath");
							String intelligentPlayCandidates = getFormattedIntelliPlayCandidates(newId , newName , newCSS , newXpath , newLinkText, null, null);
							updateScriptProps.put("intelligentPlayCandidates", intelligentPlayCandidates);
						}
					}
					
					// Queued when collecting in screenshot mode or when the identifier or value
					// changed; an identical locator is only logged.
					if((isScreenShotDc && updateScriptInScreenShotDc)  || !identifier.equals(failedIdentifierType) || !value.equals(failedIdentifierValue)){
						updateScriptPropsList.add(updateScriptProps);
						updateScriptFromIntelligentPlay = true; 
					}else if(identifier.equals(failedIdentifierType) && value.equals(failedIdentifierValue)){
						LOG.log(Level.SEVERE, monitorID+" Intelligent play : failed Candidates and new candidates are same. No updation required.");
					}
				}
		    }
			String displayName = currentAction.getDisplayName();
			// Time spent choosing a candidate is added before the action runs, so the action's own
			// duration is not included.
			currentStep.addIntelligentPlayTime(System.currentTimeMillis()-intelligentPlayStartTime);
			// Dispatch matches these exact action names; any other name falls through without a
			// browser action.
			if(action.equals("click_element")){
		    	clickElement(identifier, value, displayName, "");
		    }else if(action.equals("double_click")){
		    	doubleClickElement(identifier, value, displayName, "");
		    }else if(action.equals("mouseOver")){
		    	mouseOver(identifier, value, displayName, "");
		    }else if(action.equals("showContextMenu")){
		    	showContextMenu(identifier, value, displayName, "");
		    }else if(action.equals("checkElement")){
		    	checkElement(identifier, value, displayName, "");
		    }else if(action.equals("uncheckElement")){
		    	uncheckElement(identifier, value, displayName, "");
			}else if (action.equals("focus")){
				focus(identifier, value, displayName, "");
			}else if(action.equals("set_text")){
				setText(identifier, value, currentAction.getValue(), displayName, "");
			}else if(action.equals("set_password")){
				setPassword(identifier, value, currentAction.getValue(), displayName, "");
			}
		    
    	} catch (Exception e) {
    		LOG.log(Level.SEVERE, monitorID+" Exception notified in intelligent play - "+e);
    		LOG.log(Level.SEVERE, monitorID+Util.getStackTrace(e));
    		scriptStatus.onException(e, driver);
		}
    	finally{
    		// Runs even when the rerun fails, so later actions start with the normal implicit wait
    		// and record their own StepActions.
    		isIntelligentPlay = false;
    		setDriverMaxTimeOut();
    	}
	}

    /**
     * Waits up to a fixed 5 s for the element to become invisible or absent; a timeout is only
     * logged and playback continues.
     */
    public void waitForElementToDisappear(String identifier, String value) { 
        By by = null;
        try {
            LOG.log(Level.SEVERE, monitorID+" WaitForElementToDisappear of " + identifier + "=" + value);
            if (!playOn) {
                return;
            }
            beginThinkTime();
            by = getIdentifier(identifier, value);
            StepAction action = new StepAction("waitForElementToDisappear", identifier, value);
            addToStep(action);
            action.setBy(by);
            WebDriverWait wait = new WebDriverWait(driver, 5);
            wait.until(ExpectedConditions.invisibilityOfElementLocated(by));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while waitForElementToDisappear of " + by.toString()+ " " + identifier + "=" + value + " is  :::::: " + e.getMessage());
        }              
    }

    /**
     * Records the click, then waits for presence and visibility and clicks. A visible element gets
     * a native click unless clickViaJs was requested; an invisible one gets a JavaScript click
     * unless the action asks for a retry. When the element never appears no click happens and this
     * method raises no failure itself.
     */
    public void clickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }

        beginThinkTime();
        StepAction action = null;
        By by = null;
        try {			
        	// During intelligent play the recorded action is reused, so the rerun does not add a
        	// second entry to the step.
        	if(!isIntelligentPlay){
        	    String actionName =  isTestPlayBack?"click_element_test_play":"click_element";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    // In screenshot collection mode the normal click is replaced by an
        	    // intelligent-play run, which gathers every working locator and then clicks.
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName,identifier,value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {                
                element = driver.findElement(by);
                waitForElementVisibility(by);
                if(!clickViaJs && (isElementVisible || action.isRetryRequired())){
                	element.click(); 
                	LOG.log(Level.SEVERE, monitorID+" clickElement - " + identifier + " - " + value + " : Success"); 
                }else{               	
                    JavascriptExecutor executor = driver;
                    executor.executeScript("arguments[0].click();", element);
                    LOG.log(Level.SEVERE, monitorID+" proceeding click with JavaScript - " + identifier + " - " + value + " : Success "+" clickViaJs "+clickViaJs+" isElement Visible "+isElementVisible); 
                    // Both flags return to their defaults after a JavaScript click, so the next
                    // click is native unless asked otherwise.
                    clickViaJs = false;
                    isElementVisible = true;
                }
            } 
            setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while clickElement of " + by.toString()+ " " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));            
            scriptStatus.onException(e, driver);
        }
    }

    //Check whether the element is a file input
    public boolean checkFileType(WebElement element){
        // The type attribute is compiled as a regular expression and searched for in the word
        // "file", so "file" and "FILE" match while "text" does not.
        String elementType = element.getAttribute("type");
        Pattern pattern = Pattern.compile(elementType , Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher("file");
        if(matcher.find()){
            return true;
        }
        return false;
    }

    /**
     * Fills a text field: under isAPM the text first passes through RealBrowserUtil.checkFunction;
     * then the field is cleared, select-all is sent so leftover text is replaced, the text is
     * typed, TAB moves focus away and a change event is fired. File inputs are skipped with a log
     * entry.
     */
    public void setText(String identifier, String value, String text, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();

		if(Boolean.getBoolean("isAPM")) {
            LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text);
            text = RealBrowserUtil.checkFunction(text);
            LOG.log(Level.SEVERE, monitorID + " setText - " + identifier + " - " + text + " : Success");
        }
             StepAction action = null;
        try {
        	if(!isIntelligentPlay){
        		String actionName = isTestPlayBack?"set_text_test_play":"set_text";
                action = new StepAction(actionName, identifier, value, text);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName, identifier, value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	By by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {
                element = driver.findElement(by);
                waitForElementVisibility(by);
                if(!checkFileType(element)){
                    element.clear();
                    element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                    element.sendKeys(text);
                    element.sendKeys(Keys.TAB);
                    // fireEvent records its own StepAction, which becomes ScriptStatus's current
                    // action from here on.
                    fireEvent(identifier, value, "change", displayName);
                    LOG.log(Level.SEVERE, monitorID+" setText - " + identifier + " - " + value + " : Success");
                }else{
                    LOG.log(Level.SEVERE, monitorID+" setText - " + identifier + " - " + value + " : its file type so cant enter the value");	
                }
            }
            setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while setText of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Like setText but decrypts the recorded password just before typing. When
     * isSetPasswordByTypeKeys is on, it types through WebDriverBackedSelenium.typeKeys without the
     * visibility wait and resets the switch, so only this field uses that path.
     */
    public void setPassword(String identifier, String value, String password, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction action = null;      
        try {        	
            if(!isIntelligentPlay){
            	String actionName = isTestPlayBack?"set_password_test_play":"set_password";
                action = new StepAction(actionName, identifier, value, password);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName, identifier, value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	 By by = getIdentifier(identifier, value);
             action.setBy(by);           
            final Encrypter encrypter = new Encrypter("DES","ENCRYPTION_KEY");
            WebElement element = null;
            if (waitForElementPresence(by)) {
                if (!isSetPasswordByTypeKeys) {                  
                	element = driver.findElement(by);
                	waitForElementVisibility(by);
                	element.clear();
                    element.sendKeys(Keys.chord(Keys.CONTROL, "a"));
                	element.sendKeys(encrypter.decrypt(password)); 
                	element.sendKeys(Keys.TAB);
                	fireEvent(identifier, value, "change", displayName);
                    LOG.log(Level.SEVERE, monitorID+" setText - " + identifier + " - " + value + " : Success");
            } else {
                    webDriverBackedSelenium.typeKeys(getLocator(identifier, value), encrypter.decrypt(password));
                    LOG.log(Level.SEVERE, monitorID+" using typeKeys for password field ");
                    isSetPasswordByTypeKeys = false;	
            }
           }    
            setPreviousAction("otpl");
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while setPassword of " + identifier+ "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Chooses an option by "index" (Select.selectByIndex, counted from 0), "value" or visible
     * "text"; any other type selects nothing and raises no failure.
     */
    public void selectItem(String identifier, String value, String type, String typeVal, String displayName, String intelligentPlayCandidates) {        
        if (!playOn) {
            return;
        }     
        beginThinkTime();
        StepAction action = null;
        try {
        	if(!isIntelligentPlay){
        		String actionName = isTestPlayBack?"select_item_test_play":"select_item";
                action = new StepAction(actionName, identifier, value);
                action.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    action.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(action);
        	    if(updateScriptInScreenShotDc && isScreenShotDc){
        	        startIntelligentPlay(actionName,identifier, value);
        	        return;
        	    }
        	}else{
        		action = scriptStatus.getCurrentAction();
        	}
        	By by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) { 
                element = driver.findElement(by);
                waitForElementVisibility(by);
                if(type.equals("index"))
                {
                    int index = Integer.parseInt(typeVal);
                    new Select(element).selectByIndex(index);  
                }
                else if(type.equals("value"))
                {
                    new Select(element).selectByValue(typeVal);
                }
                else if (type.equals("text"))
                {
                    new Select(element).selectByVisibleText(typeVal);
                }                 
            }            
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while selectItem of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }
    }

    /**
     * Deselects all options through Select.deselectAll, which throws for a single-choice list; the
     * failure is reported and the retry check in finally still runs.
     */
    public void clearSelection(String identifier, String value, String displayName) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction action = null;       
        try {
        	// Not tied to isIntelligentPlay: the retry flag alone decides whether a new action is
        	// recorded.
        	if(!retryAction){
                action = new StepAction("clear_selection", identifier, value);
                action.setDisplayName(displayName);
                addToStep(action);
            }else{
            	retryAction = false; 
        		action = scriptStatus.getCurrentAction(); 
            }
            By by = getIdentifier(identifier, value);
            action.setBy(by);
            WebElement element = null;
            if (waitForElementPresence(by)) {
			    element = driver.findElement(by);
			    waitForElementVisibility(by);
			    new Select(element).deselectAll();   
			}         
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while clearSelection of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }finally{
        	// After each attempt ScriptStatus decides whether the current action needs a retry; if
        	// so the method calls itself with retryAction set so the retry reuses that action, and
        	// this repeats while the retry flag stays set.
        	if(scriptStatus.getCurrentAction().isRetryRequired()){
        		retryAction = true;
        		clearSelection(identifier, value, displayName);
        	}
        }
    }

    
    /**
     * Double-clicks through the shared Actions builder after the presence and visibility waits;
     * the success line is logged even when the element never appeared.
     */
    public void doubleClickElement(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;
        try{ 
        	if(!isIntelligentPlay){
        	    String actionName = isTestPlayBack?"doubleClick_element_test_play":"double_click";
            	stepAction = new StepAction(actionName, identifier, value);
            	stepAction.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
	            addToStep(stepAction);
	            if(updateScriptInScreenShotDc && isScreenShotDc){
	                startIntelligentPlay(actionName,identifier, value);
	                return;
	            }
        	}else{
        		stepAction = scriptStatus.getCurrentAction();
        	}
        	By by = getIdentifier(identifier, value);
        	stepAction.setBy(by);
        	WebElement element = null;
            if (waitForElementPresence(by)) { 
                element = driver.findElement(by);
                waitForElementVisibility(by);
                this.actions.doubleClick(element);
                this.actions.perform();
            }
            LOG.log(Level.SEVERE, monitorID+" doubleClickElement - " + identifier + " - " + value + " : Success");
      
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID+" Exception notified while doubleClick of " + identifier + "=" + value + " is  :::::: " + getExceptionMessage(e));
            scriptStatus.onException(e, driver);
        }  
    }

     
    /**
     * Hovers through Actions; any exception is swallowed without a log or report, so a failed
     * hover does not end playback.
     */
    public void mouseOver(String identifier, String value, String displayName, String intelligentPlayCandidates){
		if (!playOn) {
		    return;
		}
		beginThinkTime();
        StepAction stepAction = null;
		try{ 
			if(!isIntelligentPlay){
			    String actionName = isTestPlayBack?"mouse_over_test_play":"mouseOver";
	        	stepAction = new StepAction(actionName, identifier, value);
	        	stepAction.setDisplayName(displayName);
                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
	        	addToStep(stepAction);
	            if(updateScriptInScreenShotDc && isScreenShotDc){
	                startIntelligentPlay(actionName,identifier, value);
	                return;
	            }
			}else{
				stepAction = scriptStatus.getCurrentAction();
			}
			By by = getIdentifier(identifier, value);
        	stepAction.setBy(by);
	        WebElement element = null;
	        if (waitForElementPresence(by)) { 
	            element = driver.findElement(by);
	            waitForElementVisibility(by);
	            actions.moveToElement(element).build().perform();
	          } 
	        LOG.log(Level.SEVERE, monitorID+" mouseOver - " + identifier + " - " + value + " : Success");
		  }catch (Exception e) {
		} 
	}

    /**
     * Right-clicks through Actions after the same presence and visibility waits as
     * doubleClickElement.
     */
    public void showContextMenu(String identifier, String value, String displayName, String intelligentPlayCandidates) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;

        try {
            if (!isIntelligentPlay) {
                String actionName = isTestPlayBack ? "context_menu_test_play" : "showContextMenu";
                stepAction = new StepAction(actionName, identifier, value);
                stepAction.setDisplayName(displayName);

                if (intelligentPlayCandidates != null && !intelligentPlayCandidates.isEmpty()) {
                    stepAction.setIntelligentPlayCandidates(intelligentPlayCandidates);
                }
                addToStep(stepAction);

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

    /**
     * Uses WebDriverBackedSelenium.check with a Selenium RC locator; there is no explicit presence
     * wait, so only the implicit wait governs the lookup.
     */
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
            // From here on locator carries its prefix, e.g. "id=agree".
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

    /**
     * Fires a DOM event such as "change" through WebDriverBackedSelenium, then retries in finally
     * like clearSelection while ScriptStatus reports that a retry is needed.
     */
    public void fireEvent(String locatorType, String locator, String event, String displayName) {
        if (!playOn) {
            return;
        }
        beginThinkTime();
        StepAction stepAction = null;
        try {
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
            if (scriptStatus.getCurrentAction().isRetryRequired()) {
                retryAction = true;
                fireEvent(locatorType, locator, event, displayName);
            }
        }
    }

    /**
     * Defaults to key events through typeKeys rather than type.
     */
    public void typeKeys(String locatorType, String locator, String values, String displayName, String intelligentPlayCandidates) {
        typeKeys(locatorType, locator, values, displayName, intelligentPlayCandidates, "false");
    }

    /**
     * "VK_ENTER" is sent as a RETURN key; other text goes through WebDriverBackedSelenium.type
     * (sets the value) when isUseType is "true", or typeKeys (key events) otherwise, and an empty
     * isUseType means false. The element is found with the implicit wait only, and file inputs are
     * skipped.
     */
    public void typeKeys(String locatorType, String locator, String values, String displayName, String intelligentPlayCandidates, String isUseType) {
        if (!playOn) {
            return;
        }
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
            if (!checkFileType(driver.findElement(getIdentifier(locatorType, locator)))) {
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
            setPreviousAction("otpl");
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, monitorID + " Exception notified while typeKeys of " + locatorType + "=" + locator + " is  :::::: " + getExceptionMessage(ex));
            scriptStatus.onException(ex, driver);
        }
    }

    /**
     * Polls WindowExpectation with the raw driver for windowLoadTimeout seconds. Returns true as
     * soon as a window matches by title, name or index and false on timeout; each poll also
     * rewrites windowIdentidentifiers.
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

            // "mainwindow" and "content" mean the stored main window, which is selected without
            // waiting.
            if (name.equals("mainwindow") || name.equals("content")) {
                this.driver.switchTo().window(mainWindowHandle);
                LOG.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
            } else {
                if (!waitForWindow(name, null, null)) {
                    LOG.log(Level.SEVERE, monitorID + " Window name=" + name + " not present.");
                    scriptStatus.onException(new NoSuchWindowException("Unable to locate window name=" + name), this.driver);
                    return;
                }
                // The main handle is captured before switching away so later close and select
                // steps can return to it.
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

    /**
     * Waits for a window with the exact title and selects it through WebDriverBackedSelenium; a
     * missing window is reported as NoSuchWindowException.
     */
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

    /**
     * Selects the window at a 1-based position in the handle set's iteration order: "2" picks the
     * second handle, and "0" or a negative number picks the first. On any error the driver returns
     * to the main window before the failure is reported.
     */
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
            this.driver.switchTo().window(mainWindowHandle);
            scriptStatus.onException(ex, this.driver);
        }
    }

    /**
     * Closes the named window and returns to the main one; names for the main window are recorded
     * but close nothing.
     */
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
            if (name.equals("mainwindow") || name.equals("content")) {
                return;
            }
            if (waitForWindow(name, null, null)) {
                webDriverBackedSelenium.selectWindow("name=" + name);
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

    /**
     * Closes the window at a 1-based position in the handle set, then switches back to the main
     * window.
     */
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

    /**
     * The argument is taken as a frame name.
     */
    public void selectFrame(String frameName) {
        selectFrame(frameName, "name");
    }

    /**
     * "relative=up" goes to the top-level document through defaultContent, not just one level up;
     * any other value is handed to switchTo().frame as a name or id. The step records the chosen
     * frame as its candidate with an empty candidate list, and identifier only labels the
     * StepAction.
     */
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
            if (frameName.equals("relative=up")) {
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
     * Case-insensitive regular-expression search of the page HTML: "iframe" matches the word
     * anywhere, in tags or text, while "<frame" matches frame and frameset tags but not iframe
     * tags.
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

	/**
	 * Finds a frame or iframe whose id equals frameId and switches into it. When the page has
	 * neither kind of frame, the list stays null and the loop throws a NullPointerException whose
	 * null message leads to the generic "unable to locate frame" report. If frames exist but none
	 * match, nothing is switched or reported.
	 */
	public void selectFrameById(String frameId) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID + " Looking for iframe with id " + frameId);
			StepAction action = new StepAction("select_frame", "id", frameId);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = this.driver.getWindowHandle();
			}
			List<WebElement> iframes =null;
			if(isIframePresent("iframe"))
			 {
				 iframes = this.driver.
						 findElements(By.xpath("//iframe"));
			 }
			if(isIframePresent("<frame"))
			 {
				  if(iframes!=null){
			        	iframes.addAll(this.driver.
									findElements(By.xpath("//frame")));
						 }
				     else
				     {
				    	 iframes = this.driver.
									findElements(By.xpath("//frame"));
				     }
			    } 
			for (WebElement iframe : iframes) {
				String iframeId = iframe.getAttribute("id");
				if (iframeId != null && iframeId.equals(frameId)) {
					this.driver.switchTo().frame(iframe);
					LOG.log(Level.SEVERE, monitorID + " Setting " + iframeId + " Frame Success");
					break;
				}

			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameById of " + frameId + " is " + ex
					+ " :::::: " + ex.getMessage());
			if (ex.getMessage() != null)
				this.scriptStatus.onException(ex, driver);
			else
				this.scriptStatus.onException(new Exception("unable to locate frame"), driver);
		}
	}

	/**
	 * selectFrameByName
	 * 
	 * @param frameName
	 */
	public void selectFrameByName(String frameName) {
		// Same search as selectFrameById, matching the name attribute instead.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID + " Looking for iframe with name " + frameName);
			StepAction action = new StepAction("select_frame", "name", frameName);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = this.driver.getWindowHandle();
			}
			List<WebElement> iframes =null;
			if(isIframePresent("iframe"))
			 {
				 iframes = this.driver.
						 findElements(By.xpath("//iframe"));
			 }
			if(isIframePresent("<frame"))
			 {
				 
				 if(iframes!=null){
			        	iframes.addAll(this.driver.
									findElements(By.xpath("//frame")));
						 }
				     else
				     {
				    	 iframes = this.driver.
									findElements(By.xpath("//frame"));
				     }
				 
				 
			    } 

			for (WebElement iframe : iframes) {
				String name = iframe.getAttribute("name");
				if (name != null && name.equals(frameName)) {
					this.driver.switchTo().frame(iframe);
					LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
					break;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameByName of " + frameName + " is "
					+ ex + " :::::: " + ex.getMessage());
			if (ex.getMessage() != null)
				this.scriptStatus.onException(ex, driver);
			else
				this.scriptStatus.onException(new Exception("unable to locate frame"), driver);
		}
	}

	/**
	 * selectFrameBySrc
	 * 
	 * @param frameSrc
	 */
	public void selectFrameBySrc(String frameSrc) {
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			LOG.log(Level.SEVERE, monitorID + " Looking for iframe with src " + frameSrc);
			StepAction action = new StepAction("select_frame", "src", frameSrc);
			addToStep(action);
			if (mainWindowHandle.equals("")) {
				mainWindowHandle = this.driver.getWindowHandle();
			}
			
			List<WebElement> iframes =null;
			if(isIframePresent("iframe"))
			 {
				 iframes = this.driver.
						 findElements(By.xpath("//iframe"));
			 }
			if(isIframePresent("<frame"))
			 {
				 
				 if(iframes!=null){
			        	iframes.addAll(this.driver.
									findElements(By.xpath("//frame")));
						 }
				     else
				     {
				    	 iframes = this.driver.
									findElements(By.xpath("//frame"));
				     }
				 
				 
			    } 
			
			for (WebElement iframe : iframes) {
				String frameSource = iframe.getAttribute("src");
				if (frameSource != null && frameSource.endsWith(frameSrc)) {
					this.driver.switchTo().frame(iframe);
					LOG.log(Level.SEVERE, monitorID + " Setting " + frameSource + " Frame Success");
					break;
				}
			}
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameBySrc of " + frameSrc + " is "
					+ ex + " :::::: " + ex.getMessage());
			if (ex.getMessage() != null)
				this.scriptStatus.onException(ex, driver);
			else
				this.scriptStatus.onException(new Exception("unable to locate frame"), driver);
		}
	}

	/**
	 * closeWindow
	 * 
	 */
	public void closeWindow() {
		// Closes a popup: from the main window it closes the last handle in the set when that is
		// not the main one; from any other window it closes the current one. The closed window's
		// title becomes the step's candidate, and the driver then switches to the main window.
		if (!playOn) {
			return;
		}
		beginThinkTime();
		try {
			StepAction action = new StepAction("close_window", "", "");
			addToStep(action);
			String current_handle = this.driver.getWindowHandle();
			if (current_handle.equals(mainWindowHandle)) {
				Set<String> handleSet = this.driver.getWindowHandles();
				Iterator<String> it = handleSet.iterator();
				// only the last handle is closed, and only if it is not the main window
				while (it.hasNext()) {
					String handle = it.next();
					if (!handle.equals(mainWindowHandle) && !it.hasNext()) {
						this.driver.switchTo().window(handle);
						LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + this.driver.getTitle());
						this.currentStep.setCandidate("title="+this.driver.getTitle());
						this.currentStep.setIntelligentPlayCandidates("");
						this.driver.close();
						break;
					}
				}
			} else {
				LOG.log(Level.SEVERE, monitorID + " Closing window with title -->  " + this.driver.getTitle());
				this.currentStep.setCandidate("title="+this.driver.getTitle());
				this.currentStep.setIntelligentPlayCandidates("");
				this.driver.close();
			}
			this.driver.switchTo().window(mainWindowHandle);
		} catch (Exception ex) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindow is " + ex + " :::::: "
					+ ex.getMessage());
			this.scriptStatus.onException(ex, driver);
		}
	}

	

	/**
	 * Creates the browser with up to three attempts (retry 0, 1 and 2) for "firefox" or "chrome";
	 * any other type yields null on every attempt. Failed attempts raise
	 * firefoxInstanceErrorCount, and the first window of a new browser becomes the main window
	 * handle.
	 */
	private WebDriver getWebDriver(String browserType, int webDriverRetry) {
		WebDriver webDriver = null;
		try {
			if (browserType.equals("firefox")) {
				webDriver = setupFirefox();
			} else if (browserType.equals("chrome")) {
				webDriver = setupChrome();
			}
			// The recursion depth bounds the number of retries.
			if (webDriver == null && webDriverRetry<2) {
				LOG.log(Level.SEVERE, monitorID + " Unable to create WebDriver instance. Retrying the getWebDriver.....");
				firefoxInstanceErrorCount++;
				webDriver = getWebDriver(browserType, (webDriverRetry + 1));
			}

			if (webDriver == null) {
				LOG.log(Level.SEVERE, monitorID + "  Unable to create WebDriver instance even after retry");
				scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
				firefoxInstanceErrorCount++;
				return null;
			}
			
			mainWindowHandle = webDriver.getWindowHandle();
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while getWebDriver :::::: " + getExceptionMessage(e));
			scriptStatus.onException(new Exception("Unable to create browser instance"), this.driver);
		}
		return webDriver;
	}

	/**
	 * Check for the presence of an element.
	 * 
	 * @return Element of by if it is present in the dom. Else it returns null;
	 * 
	 */
	public WebElement checkForElementPresence(By by) {
		if (!playOn) {
			return null;
		}
		WebElement webElement = null;
		// Two lookups: findElements avoids an exception when the element is absent, then
		// findElement returns the first match. Both honour the implicit wait, so an absent element
		// costs the full implicit wait.
		if (doesElementExist(by)) {
			webElement = driver.findElement(by);
		} else {
			webElement = null;
		}
		return webElement;
	}

	/**
	 * Wait for visibility of element. Timeout is stored in
	 * elementVisibilityTimeout.
	 * 
	 * @throws Exception
	 */
	public void waitForElementVisibility(By locator) throws Exception {
		if (!playOn) {
		}
		try {
			// Explicit wait of elementVisibilityTimeout seconds; its timeout is caught so callers
			// read isElementVisible instead of handling an exception.
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			wait.until(ExpectedConditions.visibilityOfElementLocated(locator));
			isElementVisible = true;
		} catch (Exception e) {
			isElementVisible = false;
			LOG.log(Level.SEVERE, monitorID + " Exception notified while WaitForElementVisibility of element " + locator
					+ " is  :::::: " + getExceptionMessage(e));

		}
	}

	public boolean waitForElementVisibility(WebElement element) throws Exception {
		if (!playOn) {
		}
		// an element that does not become visible in time is reported as not visible
		boolean visibilityStatus = false;
		try {
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			// Waits on an element already found, so a page change that detaches it ends in an
			// exception counted as not visible.
			wait.until(ExpectedConditions.visibilityOf(element));
			isElementVisible = true;
			visibilityStatus = true;

		} catch (Exception e) {
			isElementVisible = false;
			LOG.log(Level.SEVERE,
					(monitorID + " Exception notified while WaitForElementVisibility of element " + element
							+ " is  :::::: " + getExceptionMessage(e)));
		}
		return visibilityStatus;
	}

	/**
	 * 
	 * Waiting for the element to be present in document.
	 */

	public boolean waitForElementPresence(By by) throws Exception {
		if (!playOn) {
		}
		boolean visibilityStatus;
		try {
			// Presence in the DOM only, visible or not; a timeout returns false after logging.
			WebDriverWait wait = new WebDriverWait(driver, elementVisibilityTimeout);
			wait.until(ExpectedConditions.presenceOfElementLocated(by));
			visibilityStatus = true;
		} catch (Exception e) {
			visibilityStatus = false;
			LOG.log(Level.SEVERE,
					monitorID + " Exception notified while waitForElementPresence of element " + by
							+ " is  :::::: " + getExceptionMessage(e));
		}
		return visibilityStatus;
	}

	/**
	 * Take screenShot for error scenario
	 * 
	 * @return void
	 */
	public void saveScreenShot() {
		// Saves to SCRENNSHOT_DIRECTORY/tp/<monitorID>/ss_<stepId>_<locId>_<collectionTime>.png,
		// creating missing folders; a failed capture falls back to takeScreenshotViaJs with the
		// same path.
		try {
			LOG.log(Level.SEVERE, monitorID + " Taking screen shot for error scenario ");
			String fileName = monitorID + File.separator + "ss_" + currentStep.getStepId() + "_"
					+ locId + "_" + collectionTime + ".png";
			File scrFile;
			scrFile = ((TakesScreenshot) webDriver).getScreenshotAs(OutputType.FILE);
			File destFile = new File(SCRENNSHOT_DIRECTORY + "tp" + File.separator + fileName);
			destFile.getParentFile().mkdirs();
			FileHandler.copy(scrFile, destFile);
			LOG.log(Level.SEVERE, monitorID + " Screenshot stored in file " + destFile.getName());
			FileHandler.delete(scrFile);
			currentStep.setScreenShotPresence(true);
		} catch (Exception e) {

			LOG.log(Level.SEVERE, monitorID + " Exception occurred while taking screenshot" + getExceptionMessage(e));
			takeScreenshotViaJs(SCRENNSHOT_DIRECTORY + "tp" + File.separator + monitorID + File.separator + "ss_"
					+ currentStep.getStepId() + "_" + locId + "_" + collectionTime + ".png");

		}

	}

	/**
	 * Webelement existence check
	 * 
	 * @param by
	 * @return true if element is present in document false if element is not
	 *         present in document
	 */

	public boolean doesElementExist(By by) {
		if (!playOn) {
		}
		// True when at least one element matches; with no match the lookup waits the full implicit
		// wait first.
		return driver.findElements(by).size() != 0;
	}

	/**
	 * Splits assertion text into search tokens: spaces separate tokens outside double quotes,
	 * quoted text stays one token, and a backslash-escaped quote adds a literal quote. Example:
	 * foo "bar baz" qux gives foo, bar baz and qux.
	 */
	private static ArrayList<String> getStrings(String string) {
		char[] arr = string.toCharArray();
		// True means the scan is outside a quoted section.
		boolean opendoublequotes = Boolean.TRUE;
		String temp = "";
		ArrayList<String> list = new ArrayList<String>();
		for (int k = 0; k < arr.length; k++) {
			char c = arr[k];
			// escape case
			if (c == '\\' && k + 1 < arr.length) {
				// A backslash followed by a quote adds the quote and skips both characters; a
				// backslash before anything else is kept as ordinary text.
				char tempchar = arr[k + 1];
				if (tempchar == '"') {
					temp = temp + String.valueOf(tempchar);
					k++;
					continue;
				}
			}
			if (c != '"' && c != ' ') {
				temp = temp + String.valueOf(c);
			}
			// An opening quote flushes the text collected so far as a token: ab"cd" gives ab and
			// cd.
			if (c == '"') {
				if (opendoublequotes) {
					opendoublequotes = false;
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				} else {
					opendoublequotes = true;
				}
			} else if (c == ' ') {
				// Outside quotes a space ends the current token; inside quotes it stays in the
				// token. The space is appended in both cases and trimmed away when the token is
				// added.
				if (opendoublequotes) {
					if (!temp.trim().equals("")) {
						list.add(temp.trim());
						temp = "";
					}
				}
				temp = temp + String.valueOf(c);
			}
		}
		// Flushes the last token. Blank tokens are never added, so an empty or all-space value
		// gives an empty list, and assertText then fails a presence check and passes an absence
		// check.
		if (!temp.trim().equals("")) {
			list.add(temp.trim());
			temp = "";
		}
		return list;
	}

	
	/*
	 * 
	 * For Intelligent Play
	 */

	/**
	 * Find a valid candidate for the recorded element. <br>
	 * 
	 * intelligentPlayCandidates :<br>
	 * Identifiers and values will be stored as identifier=value. Each
	 * identifier-value pair will be seperated by candidate seperator. </br>
	 * Example: </br> id=defect#SEP#linktext=Defects#SEP#xpath=//a[contains(text()
	 * ,'Defects ')]
	 * 
	 * @param id
	 *            Recorded ID
	 * @param name
	 *            Recorded NAME
	 * @param link
	 *            Recorded LINK TEXT
	 * @param css
	 *            Recorded CSS
	 * @param xpath
	 *            Recorded XPATH
	 * @return Properties object of the valid element with the following
	 *         information.<br>
	 *         <b>identifier</b> : Type of identifier used to find the element.
	 *         Any one of (id, linktext, xpath, css, name)<br>
	 *         <b>value</b> : Value of identifier which is used to find the
	 *         element<br>
	 *         <b>webelement</b> : WebElement object that is found for the
	 *         identifer & its value mentioned in the <br/>
	 *         <b>intelligentPlayCandidates</b> : See the description above.
	 **/
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link) {
		// Delegates with collection off: during intelligent play the first visible candidate
		// returns at once, while outside it every locator is still checked because the early
		// returns also require isIntelligentPlay.
		return findValidCandidate(action, id, name, css, xpath, link, false);
	}

	/**
	 * Find a valid candidate for the recorded element. <br>
	 * 
	 * intelligentPlayCandidates :<br>
	 * Identifiers and values will be stored as identifier=value. Each
	 * identifier-value pair will be seperated by candidate seperator. </br>
	 * Example: </br> id=defect#SEP#linktext=Defects#SEP#xpath=//a[contains(text()
	 * ,'Defects ')]
	 * 
	 * @param id
	 *            Recorded ID
	 * @param name
	 *            Recorded NAME
	 * @param link
	 *            Recorded LINK TEXT
	 * @param css
	 *            Recorded CSS
	 * @param xpath
	 *            Recorded XPATH
	 * @return Properties object of the valid element with the following
	 *         information.<br>
	 *         <b>identifier</b> : Type of identifier used to find the element.
	 *         Any one of (id, linktext, xpath, css, name)<br>
	 *         <b>value</b> : Value of identifier which is used to find the
	 *         element<br>
	 *         <b>webelement</b> : WebElement object that is found for the
	 *         identifer & its value mentioned in the <br/>
	 *         <b>intelligentPlayCandidates</b> : See the description above.
	 * @param updateScriptInScreenShotDc flag to keep collecting all candidates
	 *        instead of returning the first one during intelligent play.
	 **/
	private Properties findValidCandidate(String action, String id, String name, String css, String xpath, String link,
			boolean updateScriptInScreenShotDc) {
		// Tries the recorded locators in the order id, name, link text, css, then each xpath part.
		// The first visible element becomes the candidate; during intelligent play without
		// collection it returns at once, otherwise each visible locator is appended to a "#SEP#"
		// list stored under intelligentPlayCandidates, e.g. "#SEP#id=q#SEP#css=input.s#SEP#".
		// Returns null when nothing visible was found; an empty string skips a type, and a null
		// argument ends in the outer catch with null.
		try {
			Properties candidateProps = new Properties();
			// Once true, later locator types are still checked for visibility but cannot replace
			// the chosen candidate.
			boolean smartPlayCandidatePicked = false; 
			/*
			 * It is set to true as soon as a valid candidate is found.
			 */
			StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

			// Try find by id
			if (id.length() > 0) {
				try {
					By by = getIdentifier("id", id);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - " + "id" + " - " + id
								+ " : failed");
					} else {
						// Each visibility check can wait up to elementVisibilityTimeout, so
						// collecting all locators may take several such waits.
						if (waitForElementVisibility(webElement)) {
							smartPlayCandidatePicked = true;
							candidateProps.put("identifier", "id");
							candidateProps.put("value", id);
							candidateProps.put("webelement", webElement);
							if (isIntelligentPlay && !updateScriptInScreenShotDc) {
								return candidateProps;
							}
							intelligentPlayCandidates.append("id=").append(id)
									.append("#SEP#");
						}

					}
				}

				catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate" + "(" + "id"
							+ "=" + "\"" + id + "\"" + ")" + e);
				}
			}
			// Try find by name
			if (name.length() > 0) {
				try {
					By by = getIdentifier("name", name);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - " + "name" + " - " + name
								+ " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						// Handling case where for a given property only one
						// element is obtained the visibility is checked only in
						// the first property
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "name");
								candidateProps.put("value", name);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc) {
									return candidateProps;
								}

							} else if (driver.findElements(by).size() > 1) {
								// For name and link text an invisible element with several matches
								// is only logged; the xpath branch is the one that follows such
								// cases up.
								LOG.log(Level.SEVERE, monitorID + " Handle multiple elements identified for " + by);
							}

						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("name").append("=").append(name)
									.append("#SEP#");
						}
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
							+ "(" + "name" + "=" + "\"" + name + "\"" + ")" + e);
				}
			}
			// Try find by link text
			if (link.length() > 0) {
				try {
					By by = getIdentifier("linktext", link);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : " + action + " - " + "linktext" + " - "
								+ link + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "linktext");
								candidateProps.put("value", link);
								candidateProps.put("webelement", webElement);
								if (isIntelligentPlay && !updateScriptInScreenShotDc) {
									return candidateProps;
								}
							} else if (driver.findElements(by).size() > 1) {
								LOG.log(Level.SEVERE, monitorID + "Handle multiple elements for " + by);
							}
						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("linktext").append("=").append(link)
									.append("#SEP#");
						}
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
							+ "(link=\"" + link + "\")" + e);
				}
			}
			// Try find by css
			if (css.length() > 0) {
				try {
					By by = getIdentifier("css", css);
					WebElement webElement = checkForElementPresence(by);
					if (webElement == null) {
						LOG.log(Level.SEVERE,
								monitorID + " SmartPlayBack : " + action + " - " + "css" + " - " + css + " : failed");
					} else {
						boolean VisiblityStatus = waitForElementVisibility(webElement);
						if (!smartPlayCandidatePicked) {
							if (VisiblityStatus) {
								smartPlayCandidatePicked = true;
								candidateProps.put("identifier", "css");
								candidateProps.put("value", css);
								candidateProps.put("webelement", webElement);
							}
							if (isIntelligentPlay && !updateScriptInScreenShotDc) {
								return candidateProps;
							}
						}
						if (VisiblityStatus) {
							intelligentPlayCandidates.append("css=").append(css)
									.append("#SEP#");
						}
					}
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
							+ "(" + "css" + "=" + "\"" + css + "\"" + ")" + e);
				}
			}
			// Try find by xpath
			if (xpath.length() > 0) {
				// Several recorded xpaths are joined by "#XPATH#", and each part may carry a
				// prefix: everything up to and including "xpath=" is dropped, so "xpath=//a[1]"
				// becomes "//a[1]".
				String[] xpaths = xpath.split("#XPATH#");
				StringBuffer intelligentXPath = new StringBuffer();
				HashMap<String, Integer> preciseXpaths = new HashMap<String, Integer>();
				for (String xPath : xpaths) {
					if (xPath.length() > 0) {
						if (xPath.indexOf("xpath=") != -1) {
							xPath = xPath.substring(xPath.indexOf("xpath=") + 6);
						}
						try {
							By by = getIdentifier("xpath", xPath);
							WebElement webElement = checkForElementPresence(by);
							if (webElement == null) {
								LOG.log(Level.SEVERE,
										monitorID + " SmartPlayBack : " + action + " - " + "xpath" + " - " + xPath
												+ " : failed");
							} else {
								boolean VisiblityStatus = waitForElementVisibility(webElement);
								if (!smartPlayCandidatePicked) {
									if (VisiblityStatus) {
										smartPlayCandidatePicked = true;
										candidateProps.put("identifier", "xpath");
										candidateProps.put("value", xPath);
										candidateProps.put("webelement", webElement);
										if (isIntelligentPlay && !updateScriptInScreenShotDc) {
											return candidateProps;
										}
									} else if (driver.findElements(by).size() > 1) {
										LOG.log(Level.SEVERE, monitorID
												+ " Element Visibility False. Check for precise XPATH as there are more than one element matching the XPATH ");
										// Remembers the match count so findPreciseXPath can try
										// indexed variants of this xpath.
										preciseXpaths.put(xPath, driver.findElements(by).size());
									}
								}
								if (VisiblityStatus) {
									intelligentXPath.append(xPath).append("#XPATH#");
								}
							}
						} catch (Exception e) {
							LOG.log(Level.SEVERE, monitorID + " SmartPlayBack : Exception while finding valid candidate"
									+ "(" + "xPath" + "=" + "\"" + xPath + "\"" + ")" + e);
						}
					}
				}
				// Ambiguous xpaths are narrowed with indexes only when no locator at all was
				// visible.
				if (!smartPlayCandidatePicked && preciseXpaths.size() > 0) {
					candidateProps = findPreciseXPath(preciseXpaths);
					if (candidateProps.containsKey("webelement")) {
						smartPlayCandidatePicked = true;
						if (candidateProps.containsKey("intelligentXPath")) {
							intelligentXPath.append(candidateProps.getProperty("intelligentXPath"));
							candidateProps.remove("intelligentXPath");
						}
						if (isIntelligentPlay && !updateScriptInScreenShotDc) {
							return candidateProps;
						}
					}
				}
				// Visible xpaths form one candidate entry joined by "#XPATH#", e.g.
				// "xpath=//a#XPATH#//b#XPATH#".
				if (intelligentXPath.toString().length() > 0) {
					intelligentPlayCandidates.append("xpath=").append(intelligentXPath)
							.append("#SEP#");
				}
			}
			if (!smartPlayCandidatePicked) {
				return null;
			}
			candidateProps.put("intelligentPlayCandidates", intelligentPlayCandidates.toString());
			return candidateProps;

		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while finding valid candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));
			return null;
		}
	}

	/**
	 * Formats recorded locators as a candidate string in the order id, name, link text, css,
	 * xpath, title, index, skipping null or empty ones: id "q" and css "input.s" give
	 * "#SEP#id=q#SEP#css=input.s#SEP#", and with nothing set the result is "#SEP#".
	 */
	private String getFormattedIntelliPlayCandidates(String id, String name, String css, String xpath, String link,
													 String title, String index) {

		StringBuffer intelligentPlayCandidates = new StringBuffer("#SEP#");

		try {

			if (id != null && !id.isEmpty()) {
				intelligentPlayCandidates.append("id=").append(id).append("#SEP#");
			}

			if (name != null && !name.isEmpty()) {
				intelligentPlayCandidates.append("name=").append(name).append("#SEP#");
			}

			if (link != null && !link.isEmpty()) {
				intelligentPlayCandidates.append("linktext=").append(link).append("#SEP#");
			}

			if (css != null && !css.isEmpty()) {
				intelligentPlayCandidates.append("css=").append(css).append("#SEP#");
			}

			if (xpath != null && !xpath.isEmpty()) {
				intelligentPlayCandidates.append("xpath=").append(xpath).append("#SEP#");
			}

			if (title != null && !title.isEmpty()) {
				intelligentPlayCandidates.append("title=").append(title).append("#SEP#");
			}

			if (index != null && !index.isEmpty()) {
				intelligentPlayCandidates.append("index=").append(index).append("#SEP#");
			}

		} catch (Exception e) {

			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting formatted IntelliPlay candidates  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));

		}

		return intelligentPlayCandidates.toString();

	}

	// For each xpath, tries indexed variants [2]..[size] and keeps the first displayed match
	private Properties findPreciseXPath(HashMap<String,Integer> xpaths) {
		// Appending [k] uses XPath's positional predicate on the last step, so "//li" with 3
		// matches tries "//li[2]" and "//li[3]", meaning an li that is the k-th li child of its
		// parent rather than the k-th match overall.
		Properties candidateProps = new Properties();
		
		StringBuffer intelligentXPath = new StringBuffer();
		
		Set<String> set = xpaths.keySet();

	    // HashMap iteration order is unspecified, so with several ambiguous xpaths the chosen
	    // candidate does not follow the recorded order.
	    Iterator<String> it = set.iterator();
	    while(it.hasNext())
	    {	
			String xpath = it.next().toString();
			LOG.log(Level.SEVERE,monitorID + " Find Precise XPATH for " + xpath);
			int size =xpaths.get(xpath);
		
			for (int i = 1; i < size; i++) {
				String newXPath = xpath+ "["+(i+1)+"]";
				By by = getIdentifier("xpath",newXPath);
				WebElement webElement = checkForElementPresence(by);
				if(webElement==null)
				{
					LOG.log(Level.SEVERE,monitorID + " SmartPlayBack : findPreciseXPath - xpath - " + newXPath + " : failed");
					continue;
				}
				// Uses isDisplayed directly instead of waiting for visibility.
				if(webElement.isDisplayed())
				{	
					// The first displayed variant becomes the candidate; later ones only extend
					// intelligentXPath.
					if(!candidateProps.containsKey("webelement")) {
							candidateProps.put("identifier","xpath");
							candidateProps.put("value", newXPath);
							candidateProps.put("webelement", webElement);
					}
						intelligentXPath.append(newXPath).append("#XPATH#");
					break;
				}
			}
		
		}
		// This extra key is merged into the xpath entry and removed again by findValidCandidate.
		if(intelligentXPath.length()>0)
		candidateProps.put("intelligentXPath",intelligentXPath.toString());
		return candidateProps;
	}

	
	/**
	 * Picks a locator to report when none could be validated, by priority id, name, css, link
	 * text, title, index, then the first non-blank xpath part. Unlike findValidCandidate, css
	 * ranks before link text and xpath comes last. With every input blank the result is empty, and
	 * callers read null identifier and value.
	 */
	private Properties getFirstAvailableCandidate(String id, String name, String css, String xpath, String link,
														 String title, String index) {

		try{

			Properties firstAvailableCandidate = new Properties();

			if (id != null && id.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "id");
				firstAvailableCandidate.put("value", id);
			} else if (name != null && name.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "name");
				firstAvailableCandidate.put("value", name);
			} else if (css != null && css.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "css");
				firstAvailableCandidate.put("value", css);
			} else if (link != null && link.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "linktext");
				firstAvailableCandidate.put("value", link);
			} else if (title != null && title.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "title");
				firstAvailableCandidate.put("value", title);
			} else if (index != null && index.trim().length() > 0) {
				firstAvailableCandidate.put("identifier", "index");
				firstAvailableCandidate.put("value", index);
			} else if (xpath != null && xpath.trim().length() > 0) {

				String[] xpaths = xpath.split("#XPATH#");

				for (String availableXpath : xpaths) {
					if(availableXpath.trim().length() > 0) {
						firstAvailableCandidate.put("identifier","xpath");
						firstAvailableCandidate.put("value",availableXpath);
						break;
					}
				}

			}

			return firstAvailableCandidate;

		} catch (Exception e){

			LOG.log(Level.SEVERE, monitorID + " Exception notified while getting first available candidate is  :::::: " + e);
			LOG.log(Level.SEVERE, Util.getStackTrace(e));

		}

		return null;

	}

	/**
	 * Records an action on the current step without touching the page, so a failed test-play
	 * lookup still shows which locator was tried.
	 */
	public void setActionInTestPlay(String actionName, String displayName, String identifier, String value) {
			
		StepAction action = null;

		action = new StepAction(actionName, identifier, value);
		action.setDisplayName(displayName);

		addToStep(action);
	}

	/**
	 * Test-play click: validates all recorded locators up front. When one is visible the step
	 * records it and the full candidate list, and clickElement runs with it; otherwise the first
	 * non-blank locator and the formatted candidates are recorded and a NoSuchElementException is
	 * reported.
	 */
	public void clickElementInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {
		
		if(!playOn)
			return;
		
		StepAction action = null;

		try {

			// Runs outside intelligent play, so the whole candidate list is collected.
			Properties candidateProps = findValidCandidate("click_element", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for clickElement test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				clickElement(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("click_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  clickElement in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow as clickElementInTestPlay for a double click.
	 */
	public void doubleClickInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("double_click", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for doubleClick test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				doubleClickElement(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("click_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Double click in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow for a hover; seqNo is kept in moverseqno.
	 */
	public void mouseOverInTestPlay(String id, String name, String css, String xpath, String link,int seqNo, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;
		moverseqno = seqNo;
		try {

			Properties candidateProps = findValidCandidate("mouse_over", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for mouseOver test playback");

				mouseOver(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("mouse_over_test_play", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Mouse over in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		} finally {

			removeFromStep(action);

		}

	}

	/**
	 * Same flow for a right click.
	 */
	public void contextMenuInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("context_menu", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for context menu test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				showContextMenu(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("context_menu", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Context menu in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow for ticking a checkbox through checkElement.
	 */
	public void checkInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("check_element", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for check element test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				checkElement(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("check_element", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Check in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow for unticking; in the fallback the failure is reported without recording an action
	 * first.
	 */
	public void uncheckInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("uncheck_element", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for uncheck test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				uncheckElement(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));

				LOG.log(Level.SEVERE, monitorID + "  UnCheck in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow for focus; the fallback also reports without recording an action.
	 */
	public void focusInTestPlay(String id, String name, String css, String xpath, String link, String displayName) {

		if(!playOn)
			return;

		try {

			Properties candidateProps = findValidCandidate("focus", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for focus test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				focus(identifier, value, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));

				LOG.log(Level.SEVERE, monitorID + "  Focus in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow for a select list; type and typeVal pass straight to selectItem.
	 */
	public void selectItemInTestPlay(String id, String name, String css, String xpath, String link, String type,
			String typeVal, String displayName) {

		if(!playOn)
			return;

		StepAction action = null;

		try {

			Properties candidateProps = findValidCandidate("select_item", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for selectItem test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				selectItem(identifier, value, type, typeVal, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("select_item", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  SelectItem in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow for text entry through setText.
	 */
	public void setTextInTestPlay(String id, String name, String css, String xpath, String link, String text, String displayName) {

		if(!playOn)
			return;

		try {

			Properties candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setText test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				setText(identifier, value, text, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("set_text", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  SetText in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	/**
	 * Same flow for typeKeys through its five-argument overload, so key events are used rather
	 * than type.
	 */
	public void typeKeysInTestPlay(String id, String name, String css, String xpath, String link, String keys,
			String displayName) {

		if(!playOn)
			return;

		try {

			Properties candidateProps = findValidCandidate("type_keys", id, name, css, xpath, link);

			if (candidateProps != null) {

				String identifier = (String) candidateProps.get("identifier");
				String value = (String) candidateProps.get("value");

				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for typeKeys test playback");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));

				typeKeys(identifier, value, keys, displayName, "");

			} else {

				Properties firstAvailableCandidate = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);

				String identifier = (String) firstAvailableCandidate.get("identifier");
				String value = (String) firstAvailableCandidate.get("value");

				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("type_keys", displayName, identifier, value);

				LOG.log(Level.SEVERE, monitorID + "  Type keys in TestPlay failed for " + identifier + "=" + value);

				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value),
						driver);

			}

		} catch (Exception e) {

			scriptStatus.onException(e, driver);

		}

	}

	
	/**
	 * Same flow for a password field; candidates are searched and recorded under the "set_text"
	 * label, and the password is passed on still encrypted for setPassword to decrypt.
	 */
	public void setPasswordInTestPlay(String id, String name, String css, String xpath, String link, String password, String displayName) {
		if(!playOn) return;
		String identifier = null;
		String value = null;
		StepAction action = null;
		Properties candidateProps = null;
		try {
			
			candidateProps = findValidCandidate("set_text", id, name, css, xpath, link);
			if(candidateProps != null) {
				identifier = (String) candidateProps.get("identifier");
				value = (String) candidateProps.get("value");
				LOG.log(Level.SEVERE, monitorID + "  Using " + identifier + "=" + value + " for setPassword test playback");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(candidateProps.getProperty("intelligentPlayCandidates"));
				setPassword(identifier, value, password, displayName, "");
			} else {
				candidateProps = getFirstAvailableCandidate(id, name, css, xpath, link, null, null);
				identifier = (String) candidateProps.get("identifier");
				value = (String) candidateProps.get("value");
				currentStep.setCandidate(identifier + "=" + value);
				currentStep.setIntelligentPlayCandidates(getFormattedIntelliPlayCandidates(id, name, css, xpath, link, null, null));
				setActionInTestPlay("set_text", displayName, identifier, value);
				LOG.log(Level.SEVERE, monitorID + "  Set Password in TestPlay failed for " + identifier + "=" + value);
				scriptStatus.onException(new NoSuchElementException("unable to locate element " + identifier + "=" + value), driver);
			}
		} catch (Exception e) {		
			scriptStatus.onException(e, driver);	
		}
	}

	
	/**
	 * Test-play frame selection: collects all iframe and frame elements under the frame implicit
	 * wait, then tries id, then name, then a src ending, switching into the first match and
	 * recording it. When none match it falls back to selectFrame by id or name, which reports a
	 * failed switch; with only a src given, nothing is selected or reported.
	 */
	public void selectFrameInTestPlay(String id, String name, String src) {
		if(!playOn) return;
		StepAction action = null;
		try	{
			if(mainWindowHandle.equals("")) mainWindowHandle = driver.getWindowHandle();
			// Lowered implicit wait for the frame scan; restored at the end of the try.
			setDriverTimeoutForFrame(frameTimeOut);
			boolean frameSelected = false;
			List<WebElement> iframes = driver.findElements(By.xpath("//iframe"));
			iframes.addAll(driver.findElements(By.xpath("//frame")));
			String iframeId, iframeName, iframeSrc;	
			
			if(id!=null && !id.isEmpty())	{			
				LOG.log(Level.SEVERE, monitorID + " Going to test iframe id - " + id);
				for(WebElement el: iframes)	{
					iframeId = el.getAttribute("id");
					LOG.log(Level.SEVERE, monitorID + " IframeId from loop ====> " + iframeId );
					if(iframeId != null && iframeId .equals(id)) {
						action = new StepAction("set_frame_test_play", "id", id);
						addToStep(action);
						currentStep.setCandidate("id=" + id);
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(el);
						LOG.log(Level.SEVERE, monitorID + " Setting " + id + " Frame Success");
						break;
					}
				}
			}
			// Name and then src are tried only when the earlier attribute did not match.
			if(!frameSelected && name!=null && !name.isEmpty())	{
				LOG.log(Level.SEVERE, monitorID + " Going to test iframe name - " + name);
				for(WebElement el: iframes)	{
					iframeName = el.getAttribute("name");
					LOG.log(Level.SEVERE, monitorID + " IframeName from loop ====> " + iframeName);
					if(iframeName != null && iframeName.equals(name)) {
						action = new StepAction("set_frame_test_play", "name", name);
						addToStep(action);
						currentStep.setCandidate("name=" + name);
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(el);
						LOG.log(Level.SEVERE, monitorID + " Setting " + name + " Frame Success");
						break;
					}
				}
			}
			if(!frameSelected && src!=null && !src.isEmpty())	{
				LOG.log(Level.SEVERE, monitorID + " Going to test iframe src - " + src);
				for(WebElement el: iframes)	{
					iframeSrc = el.getAttribute("src");
					LOG.log(Level.SEVERE, monitorID + " IframeSrc from loop ====> " + iframeSrc);
					if(iframeSrc !=null && iframeSrc.endsWith(src)) {
						action = new StepAction("set_frame_test_play", "src", src);
						addToStep(action);
						currentStep.setCandidate("src=" + src );
						currentStep.setIntelligentPlayCandidates("");
						frameSelected = true;
						driver.switchTo().frame(el);
						LOG.log(Level.SEVERE, monitorID + " Setting " + src + " Frame Success");
						break;
					}
				}
			}
			if(!frameSelected) {
				if(id!=null && !id.isEmpty()){
					action = new StepAction("set_frame_test_play", "id", id);
					addToStep(action);
					currentStep.setCandidate("id=" + id);
					// selectFrame records its own StepAction as well.
					selectFrame(id,"id");
				}else if(name!=null && !name.isEmpty()){
					action = new StepAction("set_frame_test_play", "name", name);
					addToStep(action);
					currentStep.setCandidate("name=" + name);
					selectFrame(name,"name");
				}
			}
			setDriverMaxTimeOut();			
		}
		catch(Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectFrameInTestPlay (" + id + ", " + name + ", " + src + ") is " + e + " :::::: " + e.getMessage());
			scriptStatus.onException(e, driver);
		}
	}

	
	/**
	 * Test-play window selection: main-window names switch back directly. Otherwise it waits for a
	 * window matching title, name or index, then selects by title, then name, then 1-based index,
	 * storing windowIdentidentifiers from the last poll as the step's candidates. A window that
	 * never appears is reported under the first non-blank of name, title and index.
	 */
	public void selectWindowInTestPlay(String name, String title, String index){
		if(!playOn) return;
		StepAction action = null;
		Properties identifierProps = null;
		try	{
			if((name != null && !name.isEmpty()) && 
					(name.equals("mainwindow") || name.equals("content"))){
					action = new StepAction("select_window_test_play", "name", name);
					addToStep(action);
					currentStep.setCandidate("name=" + name );
					currentStep.setIntelligentPlayCandidates("");
					driver.switchTo().window(mainWindowHandle);
					LOG.log(Level.SEVERE, monitorID + " Setting content Window Success");
					return;
			}		
			
			// waitForWindow also fills windowIdentidentifiers for the candidate lists below.
			if(!waitForWindow(name, title, index)) {
				identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
				action = new StepAction("select_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
				addToStep(action);
				currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
				currentStep.setIntelligentPlayCandidates("");
				LOG.log(Level.SEVERE, monitorID + " Window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " not present.");
				scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
				return;
			}
			LOG.log(Level.SEVERE, monitorID + " Wait for Window with name=" + name + " ,title=" + title + ", index=" + index + " - Success");
			if(mainWindowHandle.equals("")) {
				mainWindowHandle = driver.getWindowHandle();
				LOG.log(Level.SEVERE, monitorID + " Setting MainWindow Handle " + mainWindowHandle );
			}
			// Titles and names are read again after the wait; a window that vanished in between
			// drops through to the index branch.
			if(title!=null && !title.isEmpty() && 
				Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)){
				action = new StepAction("select_window_test_play", "title", title);
				addToStep(action);
				currentStep.setCandidate("title=" + title);
				currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
				webDriverBackedSelenium.selectWindow("title=" + title);
				LOG.log(Level.SEVERE, monitorID + " Select Window with title=" + title + " - Success");
				return;
			}
			else if(name!=null && !name.isEmpty() && 
					Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)){
					action = new StepAction("select_window_test_play", "name", name);
					addToStep(action);
					currentStep.setCandidate("name=" + name );
					currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
					webDriverBackedSelenium.selectWindow("name=" + name);
					LOG.log(Level.SEVERE, monitorID + " Select Window with name=" + name + " - Success");
					return;
			}
			if(index!=null && !index.isEmpty()) {
				LOG.log(Level.SEVERE, monitorID + " Checking the Window index " + index);
			    Set<String> handleSet= driver.getWindowHandles();			
			    Iterator<String> it=handleSet.iterator();
			    // the index is 1-based over the window handles
			    int counter = Integer.parseInt(index);
			    while(it.hasNext())	{
			        String handle = it.next();			      
			        counter--;			
			        if(counter <= 0) {
						action = new StepAction("select_window_test_play", "index", index);
						addToStep(action);
						currentStep.setCandidate("index=" + index);
						currentStep.setIntelligentPlayCandidates(windowIdentidentifiers);
						driver.switchTo().window(handle);	
						LOG.log(Level.SEVERE, monitorID + " Select Window with index=" + index + " - Success");
						break;
					}
		        }
			}
		} catch(Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while selectWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
			scriptStatus.onException(e, driver);
		}
	}

	
	/**
	 * Test-play close: checks the current windows once, without waiting, trying title, then
	 * 1-based index, then name (main-window names excluded). The matched window is closed and the
	 * driver returns to the main window; with no match the failure is reported under the first
	 * non-blank of name, title and index.
	 */
	public void closeWindowInTestPlay(String name, String title, String index){
		if(!playOn) return;
		StepAction action = null;
		Properties identifierProps = null;
		try	{
			if(title!=null && !title.isEmpty() && 
				Arrays.asList(webDriverBackedSelenium.getAllWindowTitles()).contains(title)){
				currentStep.setCandidate("title=" + title);
				currentStep.setIntelligentPlayCandidates("");
				action = new StepAction("close_window_test_play", "title", title);
				addToStep(action);
				webDriverBackedSelenium.selectWindow("title=" + title);
				driver.close();
				driver.switchTo().window(mainWindowHandle);
				LOG.log(Level.SEVERE, monitorID + " Close Window with title=" + title + " - Success");
				return;
			}
			if(index!=null && !index.isEmpty()) {
			    Set<String> handleSet= driver.getWindowHandles();			
			    Iterator<String> it=handleSet.iterator();
			    // the index is 1-based over the window handles
			    int counter = Integer.parseInt(index);
			    while(it.hasNext())	{
			        String handle = it.next();			      
			        counter--;			
			        if(counter <= 0) {
						action = new StepAction("close_window_test_play", "index", index);
						addToStep(action);
						currentStep.setCandidate("index=" + index);
						currentStep.setIntelligentPlayCandidates("");
						driver.switchTo().window(handle);
						driver.close();
						driver.switchTo().window(mainWindowHandle);
						LOG.log(Level.SEVERE, monitorID + " Close Window with index=" + index + " - Success");
						return;
					}
		        }
			}
			if(name!=null && !name.isEmpty() && !name.equals("mainwindow") && !name.equals("content") && 
					Arrays.asList(webDriverBackedSelenium.getAllWindowNames()).contains(name)){
				action = new StepAction("close_window_test_play", "name", name);
				addToStep(action);
				currentStep.setCandidate("name=" + name);
				currentStep.setIntelligentPlayCandidates("");
				webDriverBackedSelenium.selectWindow("name=" + name);
				driver.close();
				driver.switchTo().window(mainWindowHandle);
				LOG.log(Level.SEVERE, monitorID + " Close Window with name=" + name + " - Success");
				return;
			}
			identifierProps = getFirstAvailableCandidate(null, name, null, null, null, title, index);
			action = new StepAction("close_window_test_play", identifierProps.getProperty("identifier"), identifierProps.getProperty("value"));
			addToStep(action);
			currentStep.setCandidate(identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value"));
			currentStep.setIntelligentPlayCandidates("");
			LOG.log(Level.SEVERE, monitorID + " Close Window with " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value") + " - Failed");
			scriptStatus.onException(new NoSuchWindowException("Unable to locate window " + identifierProps.getProperty("identifier") + "=" + identifierProps.getProperty("value")), driver);
		} catch(Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while closeWindowInTestPlay (" + name + ", " + title + ", " + index + ") is " + e + " :::::: " + e.getMessage());
			scriptStatus.onException(e, driver);
		}
	}

	
	/**
	 * Wait condition used by waitForWindow. Each poll lists window names and titles through
	 * WebDriverBackedSelenium and succeeds on the first of title, name or index that matches,
	 * writing the matching identifier into the enclosing driver's windowIdentidentifiers.
	 */
	class WindowExpectation implements ExpectedCondition<Boolean>{
		private String name;
		private String title;
		/**
		 * Integer.MAX_VALUE stands for no index requested.
		 */
		private int index = Integer.MAX_VALUE;
		private WebDriverBackedSelenium webDriverBackedSelenium;
		
		public WindowExpectation(String name, String title, String index, WebDriverBackedSelenium webDriverBackedSelenium) {
			this.name = name;
			this.title = title;
			// A non-numeric index throws NumberFormatException here, which waitForWindow catches
			// and treats as no window found.
			if(index!=null && !index.isEmpty()) this.index = Integer.parseInt(index);
			this.webDriverBackedSelenium = webDriverBackedSelenium;
		}
		
		@Override
	    public Boolean apply(WebDriver driver) {	
			boolean windowAvailable = false;
			// Reset on each poll so identifiers from an earlier poll do not remain.
			windowIdentidentifiers = "";
			try {				
				List<String> windowNames = Arrays.asList(webDriverBackedSelenium.getAllWindowNames());
				List<String> windowTitles = Arrays.asList(webDriverBackedSelenium.getAllWindowTitles());
				// Exact, case-sensitive title match.
				if(title!=null && !title.isEmpty() && windowTitles.contains(title)){
					LOG.log(Level.SEVERE, monitorID + " Wait for window with title = " + title + " - Success");
					windowIdentidentifiers = "#SEP#title="+title;
					windowAvailable = true;
				}
				// A success stops the later branches, so the string holds one identifier, e.g.
				// "#SEP#name=popup", which becomes "#SEP#name=popup#SEP#" below.
				if(!windowAvailable && name!=null && !name.isEmpty() && windowNames.contains(name)){
					LOG.log(Level.SEVERE, monitorID + " Wait for window with name = " + name + " - Success");
					windowIdentidentifiers += "#SEP#name="+name;
					windowAvailable = true;
				}
				// The index test passes when either list has at least index windows; an absent or
				// empty index leaves it at Integer.MAX_VALUE, so this branch then never succeeds.
				if(!windowAvailable && (windowNames.size()>=index || windowTitles.size()>=index)){
					LOG.log(Level.SEVERE, monitorID + " Wait for window with index = " + index + " - Success");
					windowIdentidentifiers += "#SEP#index="+index;
					windowAvailable = true;
				}				
				// The trailing separator completes the "#SEP#" format used for candidate lists.
				if(!windowIdentidentifiers.isEmpty()) {
					LOG.log(Level.SEVERE, monitorID + " window identifiers are  = " + windowIdentidentifiers);				
					windowIdentidentifiers += "#SEP#";
				}
			} catch(Exception e) {			
				LOG.log(Level.SEVERE, monitorID + " Exception while waiting for windows - " + e + "\n" + Util.getStackTrace(e));
			}
			// Exceptions count as no window for this poll, so WebDriverWait keeps polling until
			// windowLoadTimeout.
			return windowAvailable;
	    }
	};
}
