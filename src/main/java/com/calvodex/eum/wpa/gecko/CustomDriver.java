/*
 * Keeps a process-wide pool of Firefox WebDriver instances, each identified by the string form of
 * the driver's hashCode. getInstance runs once to read pool size, JavaScript logging and blocked
 * domains from conf files and to build paths. instanceManager then serves handles: "GET" reuses a
 * free handle from browserQ or, while createdInstances is below wpaPoolSize, launches a new
 * browser through createInstance. "SET" returns a handle to the queue and counts a finished
 * request. decrementCreatedInstance frees a slot so GET can launch again, and getWebDriver and
 * getBrowserStartTime look handles up in the shared webDrivers map. All state is static.
 */
package com.calvodex.eum.wpa.gecko;

import com.calvodex.eum.util.EUMLog;
import com.calvodex.eum.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.firefox.FirefoxBinary;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.firefox.FirefoxProfile;
import org.openqa.selenium.remote.DesiredCapabilities;

public class CustomDriver {

    private static String server_dir = "";
    private static String wpa_file = "";
    private static String imagesPath = "";
    /**
     * Must stay above LOCALHOST_INDEXHTML: the static initializer calls resolvePath, which logs
     * with mod, and fields initialize in source order.
     */
    private static String mod = "wpa";

    /**
     * Local page each new browser loads once at startup; it is also written into the profile as
     * curr_url and s247.reload.page.
     */
    private final static String LOCALHOST_INDEXHTML = CustomDriver.resolvePath("file:///" + System.getProperty("eum.home") + File.separator + "agent" + File.separator + "html" + File.separator + "test.html");
    private static String block_domains = "";

    /**
     * Upper bound on launched browsers; 5 unless geckoprops.conf overrides it.
     */
    private static int wpaPoolSize = 5;

    private static boolean enableLogs = false;

    /**
     * Handle to browser entry, filled by createInstance; null until getInstance has run.
     */
    private static Map<String, WebDriverObject> webDrivers;

    /**
     * FIFO of handles that are idle and can be handed out by GET.
     */
    private static LinkedList<String> browserQ;

    /**
     * Count of launched or reserved browsers, changed only under the class lock.
     */
    private static int createdInstances = 0;
    private static boolean driverState = false;

    private static CustomDriver customDriver = null;

    /**
     * Synchronized so only the first caller runs the initialization; later calls just return the
     * stored instance.
     */
    public static synchronized CustomDriver getInstance() {
        if (driverState == false && customDriver == null) {
            EUMLog.log(mod, "[CustomDriver] :::::::: getInstance called");
            driverState = true;
            getGeckoProps();
            EUMLog.log(mod, "[CustomDriver] :::::::: There are no instances, so creating one, with wpaPoolsize " + wpaPoolSize);
            server_dir = System.getProperty("eum.home") + File.separator;
            wpa_file = server_dir + "RealBrowser" + File.separator + "extensions" + File.separator + "wpa.xpi";
            imagesPath = System.getProperty("eum.home") + File.separator + "screenshot" + File.separator + "screenshotImages" + File.separator;

            customDriver = new CustomDriver();
            browserQ = new LinkedList<>();
            webDrivers = Collections.synchronizedMap(new HashMap<>());
        }
        return customDriver;
    }

    public static String resolvePath(String url) {
        if (url != null && !url.isEmpty()) {
            String finalPath = "";
            String[] split = url.split("/\\.\\.", 2);
            if (split.length > 1) {
                for (int i = 0; i < split.length; i++) {
                    if (split[i] != null && !split[i].isEmpty()) {
                        String substring = split[i];
                        if (i < split.length - 1) {
                            int lastIndexOf = split[i].lastIndexOf("/");
                            substring = split[i].substring(0, lastIndexOf);
                        }
                        finalPath += substring;
                    }
                }
                String resolvePath = resolvePath(finalPath);
                EUMLog.log(mod, "[CustomDriver] :::::::: returning from if resolvePath " + resolvePath);
                return resolvePath;
            } else {
                EUMLog.log(mod, "[CustomDriver] :::::::: returning from else resolvePath " + url);
                return url;
            }
        }
        return "";
    }

    /**
     * Returns a handle, or null when GET finds no free browser and the pool is full; SET always
     * returns null.
     */
    public static String instanceManager(String reqMethod, String handle, String monId) {
        int sizeWhileCheck = 0;
        // Makes sure browserQ and webDrivers exist before they are locked or read.
        if (!driverState) {
            getInstance();
        }

        if ("GET".equals(reqMethod)) {
            String freeBrowser = null;
            // The queue is read under its lock, and createdInstances is checked and incremented
            // under the class lock.
            synchronized (browserQ) {
                sizeWhileCheck = browserQ.size();
                if (browserQ.size() > 0) {
                    freeBrowser = browserQ.removeFirst();
                }
            }
            if (freeBrowser != null && !freeBrowser.isEmpty()) {
                EUMLog.log(mod, "[CustomDriver:" + monId + "] ::::::::returning new existing Instance " + freeBrowser + ", and the browserQ size is " + browserQ.size() + ", and createdInstances is " + createdInstances + " sizeWhileCheck is " + sizeWhileCheck);
                return freeBrowser;
            } else {
                boolean reserved = false;
                // The slot is reserved under the class lock, but the slow browser launch runs
                // outside it, so concurrent GETs cannot push the count past wpaPoolSize. If
                // createInstance throws, the count stays raised until decrementCreatedInstance is
                // called.
                synchronized (CustomDriver.class) {
                    if (createdInstances < wpaPoolSize) {
                        EUMLog.log(mod, "[CustomDriver:" + monId + "] :::::::: Creating new Instance as freeBrowser may be zero or less than heapSize? " + createdInstances + ", and the browserQ size is " + browserQ.size() + " sizeWhileCheck is " + sizeWhileCheck);
                        createdInstances++;
                        reserved = true;
                    }
                }
                if (reserved) {
                    return getInstance().createInstance(monId);
                }
            }
        } else if ("SET".equals(reqMethod)) {
            // The handle must be one created by createInstance, since its webDrivers entry is read
            // right after queueing.
            if (handle != null && !handle.isEmpty()) {
                synchronized (browserQ) {
                    browserQ.addLast(handle);
                }
                webDrivers.get(handle).incrementReqExecuted();
            }
        }
        EUMLog.log(mod, "[CustomDriver:" + monId + "] ::::::::returning null for " + reqMethod + " REASON TO ANALYS: browserQ:" + browserQ.size() + ", createdInstances:" + createdInstances + ", sizeWhileCheck:" + sizeWhileCheck);
        return null;
    }

    /**
     * Never goes below zero, so extra calls are harmless.
     */
    public static synchronized void decrementCreatedInstance() {
        if (createdInstances > 0) {
            createdInstances--;
            EUMLog.log(mod, "[CustomDriver] ::::::: createdInstances decremented to " + createdInstances);
        }
    }

    /**
     * A profile setup failure is only logged, and the browser starts with whatever preferences
     * were applied before it.
     */
    public String createInstance(String monId) {
        FirefoxProfile profile = new FirefoxProfile();
        long dcTime = System.currentTimeMillis();
        try {
            profile = setprofile(profile);
        } catch (IOException e) {
            EUMLog.log(mod, "[CustomDriver] ::::::: Exception while creating profile is useBrowser.createInstance : " + e.getLocalizedMessage());
        }
        // Profile setup time and browser launch time are measured separately and stored on the
        // entry.
        long profTime = System.currentTimeMillis() - dcTime;
        DesiredCapabilities desiredCapabilities = DesiredCapabilities.firefox();
        desiredCapabilities.setCapability(FirefoxDriver.PROFILE, profile);
        desiredCapabilities.setCapability("unexpectedAlertBehaviour", "ignore");

        FirefoxBinary fbp = new FirefoxBinary(new File(server_dir + "RealBrowser" + File.separator + "firefoxv38" + File.separator + "firefox" + File.separator + "firefox"));
        dcTime = System.currentTimeMillis();
        WebDriver driverRaw = new FirefoxDriver(fbp, profile, desiredCapabilities);
        long startTime = System.currentTimeMillis() - dcTime;
        try {
            // The 1-second load timeout makes the first page load return quickly; the timeout
            // exception this causes is expected and swallowed.
            driverRaw.manage().timeouts().pageLoadTimeout(1, TimeUnit.SECONDS);
            driverRaw.get(LOCALHOST_INDEXHTML);
        } catch (Exception e) {
            EUMLog.log(mod, "[CustomDriver] :::::::: expected timeout in customDriver");
        }
        EUMLog.log(mod, "[CustomDriver] :::::::: Instance created succesfully with handle " + driverRaw.hashCode());
        EUMLog.log(mod, "[CustomDriver] :::::::: added to browser obj");
        WebDriverObject wbo = new WebDriverObject();
        EUMLog.log(mod, "[CustomDriver] :::::::: wbo object created");
        wbo.setWebdriver(driverRaw);
        EUMLog.log(mod, "[CustomDriver] :::::::: druiver set in wbo");
        wbo.setHashCode(String.valueOf(driverRaw.hashCode()));
        wbo.setBrowserProfTime(profTime);
        wbo.setBrowserStartTime(startTime);
        EUMLog.log(mod, "[CustomDriver] :::::::: hashcode set in wbo");
        // The map key must match the string returned, since later calls find the browser by that
        // handle.
        webDrivers.put(String.valueOf(driverRaw.hashCode()), wbo);
        EUMLog.log(mod, "[CustomDriver] :::::::: addded to wbo object and rfeturning " + driverRaw.hashCode());
        return String.valueOf(driverRaw.hashCode());
    }

    /**
     * Returns null for an unknown handle or an entry without a driver.
     */
    public static WebDriver getWebDriver(String handle) {
        try {
            WebDriverObject webDriver = webDrivers.get(handle);
            if (webDriver != null && webDriver.getWebdriver() != null) {
                return webDriver.getWebdriver();
            }
            return null;
        } catch (Exception e) {
            EUMLog.log(mod, "[CustomDriver] :::::::: Exception while getting webDriver " + Util.getStackTrace(e));
            return null;
        }
    }

    /**
     * Returns 0 for an unknown handle, the same as a browser with no recorded start time.
     */
    public static long getBrowserStartTime(String handle) {
        try {
            WebDriverObject webDriver = webDrivers.get(handle);
            if (webDriver != null && webDriver.getWebdriver() != null) {
                return webDriver.getBrowserStartTime();
            }
            return 0;
        } catch (Exception e) {
            EUMLog.log(mod, "[CustomDriver] :::::::: Exception while getting webDriver " + Util.getStackTrace(e));
            return 0;
        }
    }

    /**
     * Uses wpa_file and imagesPath, which are set only by getInstance, so getInstance must run
     * first.
     */
    public FirefoxProfile setprofile(FirefoxProfile profile) throws IOException, MalformedURLException {
        profile.addExtension(new File(wpa_file));
        profile.setPreference("newBrowser", false);
        // When enabled, each profile gets its own timestamped JavaScript dump file under logs.
        if (enableLogs) {
            profile.setPreference("browser.dom.window.dump.enabled", true);
            profile.setPreference("browser.dom.window.dump.file", System.getProperty("eum.home") + File.separator + "logs" + File.separator + "jslogs_" + System.currentTimeMillis() + ".txt");
        }
        profile.setPreference("useragent", "Site24x7");
        profile.setPreference("maxLinksAllowed", String.valueOf(500));
        profile.setPreference("maxPageSizeAllowed", String.valueOf(5120));
        profile.setPreference("monitortype", "HOMEPAGE");
        profile.setPreference("sendheader", "true");
        profile.setPreference("folderpath", imagesPath);
        profile.setPreference("waittime", 90000);
        profile.setPreference("browser.search.geoip.url", "");
        profile.setPreference("browser.newtabpage.directory.ping", "");
        profile.setPreference("browser.newtabpage.directory.source", "");
        profile.setPreference("security.OCSP.enabled", 0);

        // The proxy type is given as the ordinal of Selenium's SYSTEM proxy type.
        profile.setPreference("network.proxy.type", Proxy.ProxyType.SYSTEM.ordinal());
        profile.setPreference("capability.policy.default.Window.QueryInterface", "allAccess");
        profile.setPreference("capability.policy.default.Window.frameElement.get", "allAccess");
        profile.setAssumeUntrustedCertificateIssuer(false);
        profile.setAcceptUntrustedCertificates(false);
        profile.setPreference("app.update.auto", false);
        profile.setPreference("app.update.enabled", false);

        profile.setPreference("network.http.connection-timeout", 30);
        profile.setPreference("network.http.connection-retry-timeout", 10);
        profile.setPreference("general.useragent.override", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:22.247) Gecko/20100101 Firefox/22.247");
        profile.setPreference("curr_url", LOCALHOST_INDEXHTML);
        profile.setPreference("browser.cache.disk.enable", false);
        profile.setPreference("browser.cache.memory.enable", false);
        profile.setPreference("browser.cache.offline.enable", false);
        profile.setPreference("network.http.use-cache", false);
        profile.setPreference("places.history.enabled", false);
        profile.setPreference("s247.reload.page", LOCALHOST_INDEXHTML);
        profile.setPreference("media.gmp-provider.enabled", false);
        profile.setPreference("media.gmp-manager.url", "");
        profile.setPreference("network.dns.disableIPv6", true);

        return profile;
    }

    /**
     * Reads geckoprops.conf only if it exists and is not empty, but always calls getBlockDomains
     * afterwards.
     */
    private static void getGeckoProps() {

        Properties props = new Properties();
        FileInputStream fi = null;

        try {
            File f = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "geckoprops.conf");
            if (f.exists() && f.length() > 0) {
                fi = new FileInputStream(f);
                props.load(fi);
                String str = props.getProperty("wpaMaxInstance");
                if (str != null && !str.isEmpty()) {
                    EUMLog.log(mod, "property read from wpaMaxInstance:" + str);
                    // wpaMaxInstance is used as-is and takes precedence over wpaPoolSize.
                    wpaPoolSize = Integer.parseInt(str);
                } else {
                    str = props.getProperty("wpaPoolSize");
                    if (str != null) {
                        EUMLog.log(mod, "property read from wpaPoolSize:" + str);
                        // Integer division then plus 3, e.g. wpaPoolSize=10 gives 10/2+3 = 8 and 5
                        // gives 2+3 = 5. A non-numeric value throws, which skips the remaining
                        // settings, including the blocked domains.
                        wpaPoolSize = Integer.parseInt(str) / 2;
                        wpaPoolSize += 3;
                    }
                }
                str = props.getProperty("enableLogs");
                if (str != null && !str.isEmpty()) {
                    enableLogs = Boolean.parseBoolean(str);
                }
            }
            block_domains = getBlockDomains(props, fi);
            EUMLog.log(mod, "getGeckoProps values >>> wpaPoolSize : " + wpaPoolSize + ", enableLogs:" + enableLogs + ", BLOCK_DOMAINS:" + block_domains);
        } catch (Exception e) {
            EUMLog.log(mod, "CustomManager Exception occured while getting the port from the conf file : " + Util.getStackTrace(e));
        } finally {
            try {
                if (fi != null) {
                    fi.close();
                }
            } catch (IOException e) {
                EUMLog.log(mod, Util.getStackTrace(e));
            }
        }

    }

    /**
     * Loads block.domains into the same Properties object used for geckoprops.conf; if the file is
     * missing or blockdomains is empty, the current value is kept.
     */
    private static String getBlockDomains(Properties props, FileInputStream fi) throws FileNotFoundException, IOException {
        try {
            File f = new File(System.getProperty("eum.home") + File.separator + "conf" + File.separator + "block.domains");
            if (f.exists() && f.length() > 0) {
                fi = new FileInputStream(f);
                props.load(fi);
                String str = props.getProperty("blockdomains");
                if (str != null && !str.isEmpty()) {
                    block_domains = str;
                }
            }
        } catch (Exception e) {
            EUMLog.log(mod, "CustomManager Exception occured while getting the block.domains : " + Util.getStackTrace(e));
        }

        return block_domains;
    }

    /**
     * Returns the live synchronized map, not a copy.
     */
    public static Map<String, WebDriverObject> getWebDrivers() {
        return webDrivers;
    }

    public static String getBLOCK_DOMAINS() {
        return block_domains;
    }

}
