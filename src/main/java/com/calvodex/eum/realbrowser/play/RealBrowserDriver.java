package com.calvodex.eum.realbrowser.play;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.util.Encrypter;
import com.calvodex.eum.wpa.gecko.CustomDriver;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;
import com.thoughtworks.selenium.webdriven.WebDriverBackedSelenium;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jsourcerer.webdriver.jserrorcollector.JavaScriptError;
import org.openqa.selenium.InvalidSelectorException;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoAlertPresentException;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.NoSuchFrameException;
import org.openqa.selenium.NoSuchWindowException;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.StaleElementReferenceException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.UnhandledAlertException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {

    class rbmLock {
    }

    protected static final Logger LOG = Constants.REALBROWSER_LOGS;
    private static final String SERVER_DIR = System.getProperty("eum.home") + File.separator;
    private static final String SCRENNSHOT_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
    private static final String HTML_DIRECTORY = SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;
    long playStartTime = 0;
    long playTimeOut = 0;
    public static int fireFoxTime = 0;
    public static int noOfPlayBack = 0;
    public static int avgFireFoxTime = 0;
    public static int firefoxInstanceErrorCount = 0;
    public static long rbmProfileCreationTime = 0;
    public LocalStorageJS ls = null;
    private boolean isWaitForPageToLoadRetry = true;
    private boolean isSetPasswordByTypeKeys = false;
    HashMap<String, String> authDetails = new HashMap<String, String>();
    private Proxy proxy;
    private boolean isElementVisible = false;
    public boolean isSkipStep = false;
    ScriptTimeoutChecker stc = null;
    private WebDriver webDriver;
    protected EventFiringWebDriver driver;
    protected WebDriverBackedSelenium webDriverBackedSelenium;
    protected Actions actions;
    private ScriptStatus scriptStatus = new ScriptStatus(this);
    protected String locId;
    private boolean clickViaJs = false;
    public boolean pageLoadState = false;
    public boolean pageResponseState = false;
    public boolean pageRenderStatus = false;
    public HashMap ffData = null;
    protected Long collectionTime;
    private String scriptId;
    private String scriptFileName;
    public String monitorID = "0";
    private boolean isScreenShotDc;
    private boolean storeHTML;
    private long frameTimeOut = 10;
    private int browserVersion = 1401;
    protected boolean storeTroubleScreenShots;
    private boolean captureJSErros;
    private boolean isTestPlayBack;
    protected int currentStatus;
    private String browserType;
    private int thinkTime = 1000;
    private long thinkStartTime = -1;
    private int pageLoadTimeout = 30;
    private boolean isGeoLocationEnabled = false;
    private int windowLoadTimeout = 10;
    protected boolean ignorePageLoadTimeout = false;
    private Long elementVisibilityTimeout = 5L;
    private Long implicitWaitTimeOut = 15L;
    private Long miniWaitTimeOut = 3L;
    private String block_domains = "";
    private String blockDomains = "";
    private boolean updateScriptFromIntelligentPlay = false;
    private ArrayList<Properties> updateScriptPropsList = new ArrayList();
    private boolean updateScriptInScreenShotDc = false;
    private ArrayList<TransactionStep> transationSteps = new ArrayList();
    protected TransactionStep currentStep = null;
    protected boolean playOn = true;
    public boolean stopped = false;
    private boolean retryAction = false;
    private boolean isIntelligentPlay = false;
    private DesiredCapabilities desiredCapabilities = null;
    private boolean acceptNextAlert = true;
    private String textForNextPrompt = "";
    private String jsErrors = null;
    private String mainWindowHandle = "";
    private rbmLock lockObject = new rbmLock();
    private Long contentCheckFailedStep = null;
    private String htmlContent = "";
    private String availabilityString = "";
    private String unAvailabilityString = "";
    private boolean acceptUntrustedCertificates = true;
    int xResolution = 1024;
    int yResolution = 768;
    private Boolean isIpV6 = false;
    public String previousAction = "";
    private String windowIdentidentifiers = "";

    private class ScriptTimeoutChecker extends TimerTask {

        RealBrowserDriver driver = null;

        public ScriptTimeoutChecker(RealBrowserDriver d) {
            this.driver = d;
        }

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            if ((currentTime - driver.playStartTime) >= driver.playTimeOut) {

                LOG.log(Level.SEVERE, monitorID + "  Playback timed out for the monitor.");
                driver.scriptStatus.onException(new Exception("Script Play Timeout"), driver.webDriver);
            }
        }
    }
    public int moverseqno = 0;

    public void setSetPasswordByTypeKeys(String iSpbtk) {
        this.isSetPasswordByTypeKeys = Boolean.parseBoolean(iSpbtk);
    }

    public void setClickViaJs(String clickViaJs) {
        this.clickViaJs = Boolean.parseBoolean(clickViaJs);
    }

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

    public void setDriverMaxTimeOut() {
        driver.manage().timeouts().implicitlyWait(this.implicitWaitTimeOut, TimeUnit.SECONDS);
    }

    public void setDriverMiniTimeOut() {
        driver.manage().timeouts().implicitlyWait(this.miniWaitTimeOut, TimeUnit.SECONDS);
    }

    private void fetchBlockDomains() {
        if ((this.block_domains == null) || this.block_domains.isEmpty()) {
            CustomDriver.getInstance();
        }
        this.block_domains = CustomDriver.getBLOCK_DOMAINS();
    }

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

    public void useJavaScriptToExecuteCommand(String javaScriptCommand) {
        try {
            LOG.log(Level.SEVERE, monitorID + " Executing the JavaScript  " + javaScriptCommand);
            JavascriptExecutor js = ((JavascriptExecutor) driver);
            js.executeScript(javaScriptCommand);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + " Exceptionwhile Executing javacript  " + e.getMessage());
        }
    }

    public void updateIntelligentPlayCandidates(String status) {
        this.updateScriptInScreenShotDc = Boolean.parseBoolean(status);
    }

    public void setPlayOn(boolean playOn) {
        this.playOn = playOn;
    }

    public boolean getPlayOn() {
        return this.playOn;
    }

    public void setAcceptUntrustedCertificates(String acceptUntrustedCert) {
        this.acceptUntrustedCertificates = Boolean.parseBoolean(acceptUntrustedCert);
    }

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

    public void setResolution(String x, String y) {
        this.xResolution = Integer.parseInt(x);
        this.yResolution = Integer.parseInt(y);

    }

    public void setBrowser(String browser) {

        try {
            this.browserType = browser;
            webDriver = getWebDriver(browser, 0);

            if (webDriver == null) {
                return;
            }
            stc = new ScriptTimeoutChecker(this);
            Timer t = new Timer();
            playStartTime = System.currentTimeMillis();
            if (this.isTestPlayBack) {
                playTimeOut = 285 * 1000;
            } else {
                playTimeOut = 165 * 1000;
            }
            t.schedule(stc, playTimeOut);
        } catch (Exception e) {
            LOG.log(Level.SEVERE, monitorID + "  Exception while setBrowser " + getExceptionMessage(e));
            scriptStatus.onException(new Exception("Unable to create browser instance"), driver);
        }
    }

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

    public WebDriver setupFirefox() {
        WebDriver webDriver = null;

        desiredCapabilities = DesiredCapabilities.firefox();
        try {
            File authAddon = new File(SERVER_DIR + "RealBrowser" + File.separator + "extensions" + File.separator + "rbm.xpi");;
            long startTime = System.currentTimeMillis();
            FirefoxProfile profile = new FirefoxProfile();
            rbmProfileCreationTime = System.currentTimeMillis() - startTime;
            profile.addExtension(authAddon);
            String useProxy = System.getProperty("useProxy");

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

            if (acceptUntrustedCertificates) {
                profile.setAssumeUntrustedCertificateIssuer(false);
                profile.setAcceptUntrustedCertificates(true);
            } else {
                profile.setAcceptUntrustedCertificates(false);
            }
            profile.setPreference("app.update.auto", false);
            profile.setPreference("app.update.enabled", false);
            profile.setPreference("network.http.connection-timeout", 30);
            profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:35.247) Gecko/20100101 Firefox/38.247");

            if (isIpV6) {
                profile.setPreference("network.dns.disableIPv6", false);
            } else {
                profile.setPreference("network.dns.disableIPv6", true);
            }

            LOG.log(Level.SEVERE, monitorID + " check for geo location Enabled ==> " + isGeoLocationEnabled);
            if (!isGeoLocationEnabled) {
                profile.setPreference("geo.enabled", false);
            }

            desiredCapabilities.setCapability(FirefoxDriver.PROFILE, profile);
            desiredCapabilities.setCapability(CapabilityType.UNEXPECTED_ALERT_BEHAVIOUR, "ignore");

            if (!authDetails.isEmpty()) {
                Set domainSet = authDetails.keySet();
                Iterator it = domainSet.iterator();
                while (it.hasNext()) {
                    String domain = (String) it.next();
                    String userPass = authDetails.get(domain);
                    String user = userPass.substring(0, userPass.indexOf(":"));
                    String pass = userPass.substring(userPass.indexOf(":") + 1);

                    LOG.log(Level.SEVERE, " Creating new preferences for Site24x7 Auth : " + domain + " == " + user);
                    domain = domain.substring(0, domain.indexOf("."));

                    profile.setPreference("site24x7.rbm.auth." + domain + ".autofill", "true");
                    profile.setPreference("site24x7.rbm.auth." + domain + ".user", user);
                    profile.setPreference("site24x7.rbm.auth." + domain + ".pass", pass);
                }
            }

            LOG.log(Level.SEVERE, monitorID + "  Domains to be blocked " + blockDomains);
            if (blockDomains != null && blockDomains.trim().length() > 0) {
                profile.setPreference("site24x7.blockdomain.names", blockDomains);
            }

            if (this.proxy != null) {
                desiredCapabilities.setCapability(CapabilityType.PROXY, proxy);
            }
            if (captureJSErros) {
                JavaScriptError.addExtension(profile);
            }
            long beforeFireFoxStartTime = System.currentTimeMillis();
            FirefoxBinary fbp = new FirefoxBinary(new File(SERVER_DIR + "RealBrowser" + File.separator + "firefoxv38" + File.separator + "firefox" + File.separator + "firefox"));
            webDriver = new FirefoxDriver(fbp, profile, desiredCapabilities);

            LOG.log(Level.SEVERE, monitorID + "  Setup Firefox Browser version 38 - Success");
            long afterFireFoxStartTime = System.currentTimeMillis();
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

    public void setAuthDetails(String domain, String userName, String password) {
        Encrypter encrypter = new Encrypter("DES", "ENCRYPTION_KEY_PLACEHOLDER");
        password = encrypter.decrypt(password);
        authDetails.put(domain, userName + ":" + password);
    }

    public void selectMainWindows() {
        LOG.log(Level.SEVERE, monitorID + " going to select main window");
        if (mainWindowHandle.equals("")) {
            mainWindowHandle = this.driver.getWindowHandle();
        }
        this.driver.switchTo().window(mainWindowHandle);
    }

    public boolean isScriptTimedout() {
        long currentTime = System.currentTimeMillis();
        if ((currentTime - playStartTime) > playTimeOut) {
            return true;
        }
        return false;
    }

    public void takeScreenshotViaJs(String filename) {
        try {
            ls.setItemInLocalStorageRBM("storeScreenshot", "true");
            ls.setItemInLocalStorageRBM("imagePath", filename);
            Actions act = new Actions(driver);
            act.sendKeys(Keys.ARROW_DOWN).perform();   // JS will be executed because of key press event
            currentStep.setScreenShotPresence(true);
            currentStep.setStepURL(driver.getCurrentUrl());
            LOG.log(Level.SEVERE, this.monitorID + " Saving the screenshot taken by js " + filename);
            ls.clearLocalStorage();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, this.monitorID + " Exception While taking ScreenShot Via Js " + e.getMessage());
        }
    }
}
