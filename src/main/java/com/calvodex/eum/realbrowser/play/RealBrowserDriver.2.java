package com.calvodex.eum.realbrowser.play;

import com.calvodex.eum.realbrowser.util.RealBrowserUtil;
import com.calvodex.eum.util.Constants;
import com.calvodex.eum.wpa.gecko.LocalStorageJS;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jsourcerer.webdriver.jserrorcollector.JavaScriptError;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Keys;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.interactions.Actions;
import org.openqa.selenium.io.FileHandler;
import org.openqa.selenium.support.events.EventFiringWebDriver;

public class RealBrowserDriver {

	protected static final Logger LOG = Constants.REALBROWSER_LOGS;
	private static final String SCRENNSHOT_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "ScreenShots" + File.separator;
	private static final String HTML_DIRECTORY = RealBrowserDriver.SERVER_DIR + "RealBrowser" + File.separator + "HTMLContent" + File.separator;

	public static int noOfPlayBack = 0;
	public static int avgFireFoxTime = 0;
	public static int firefoxInstanceErrorCount = 0;
	public static long rbmProfileCreationTime = 0;
	public LocalStorageJS ls = null;
	//pageLoadRetry flag
	private boolean isWaitForPageToLoadRetry = true;

	public boolean isSkipStep = false;

	ScriptTimeoutChecker stc = null;

	private WebDriver webDriver;
	protected EventFiringWebDriver driver;
	private ScriptStatus scriptStatus = new ScriptStatus(this);

	protected String locId;

	public boolean pageLoadState = false;
	public boolean pageRenderStatus = false;
    
	/** The collection time. */
	protected Long collectionTime;
	private String scriptId;
	private String scriptFileName;
	public String monitorID = "0";

	private boolean isScreenShotDc;
	private boolean captureJSErros;

	private boolean isTestPlayBack;

	private int thinkTime = 1000;
	private long thinkStartTime = -1L;
	private boolean updateScriptFromIntelligentPlay = false;
	private ArrayList<Properties> updateScriptPropsList = new ArrayList<Properties>();
	private boolean updateScriptInScreenShotDc = false;

	private ArrayList<TransactionStep> transationSteps = new ArrayList<TransactionStep>();
	protected TransactionStep currentStep = null;
	protected boolean playOn = true;
	public boolean stopped = false;

	private String jsErrors = null;

	private rbmLock lockObject = new rbmLock();

	private Long contentCheckFailedStep = null;
	private String htmlContent = "";
	private String availabilityString = "";
	private String unAvailabilityString = "";

	public String previousAction = "";

	public void shutDown() {
		if (!playOn) {
		}
		// Repeated calls return here once the browser has been quit successfully. If quit failed,
		// stopped stays false and a later call runs the whole sequence again.
		if (stopped) {
			return;
		}
		// Retry the page-load wait at most once per driver. The flag is cleared before the wait so
		// that a later shutDown call does not wait again. The wait is skipped when the step
		// already carries error code 9004.
		if (!pageLoadState && currentStep != null && currentStep.getErrorCode() != 9004 && isWaitForPageToLoadRetry) {
			isWaitForPageToLoadRetry = false;
			this.waitForPageLoad("");
		}
		LOG.log(Level.SEVERE, monitorID + "  Shut Down triggered");
		try {
			// Cancel the timeout task only while its scheduled time is still in the future.
			// Cancelling one that has already fired serves no purpose.
			if (stc != null && ((stc.scheduledExecutionTime() > System.currentTimeMillis()))) {
				boolean status = stc.cancel();
				LOG.log(Level.SEVERE, monitorID + " ScriptTimeOut check cancel status " + status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// Cleared before collecting results, so that beginStep, loadPage and
			// verifyPageLoadStatus return early from now on.
			playOn = false;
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
				if (isTestPlayBack && !currentStep.getAvailability()) {
					saveScreenShot();
				}
				currentStep.setFireFoxVal(avgFireFoxTime, noOfPlayBack);
				currentStep.setInstanceCreationError(firefoxInstanceErrorCount);
				currentStep.setRbmProfileCreationTime(rbmProfileCreationTime);

				/*
				 *  fetch network status and set it to current step
				 */
				try {
					getNetworkPerformance();
				} catch (Exception e) {
					LOG.log(Level.SEVERE, monitorID + "  handling the exception while getting the Network Status ");
				}

				// The last step is ended and appended only here. Steps appended earlier were
				// closed in beginStep, so the list handed to postResults holds every step in
				// order.
				currentStep.end();
				transationSteps.add(currentStep);
				//To capture JS errors
				try {
					LOG.log(Level.SEVERE, monitorID + "  captureJSErros=====>" + captureJSErros);
					if (captureJSErros) {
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
				// updateScriptInScreenShotDc becomes true only when both intelligent-play updates
				// and screenshot collection are on. postResults receives the AND of the two.
				if (updateScriptFromIntelligentPlay) {
					if (isScreenShotDc) {
						updateScriptInScreenShotDc = true;
					}
					RealBrowserUtil.updateRealBrowserScript(monitorID, scriptFileName, updateScriptPropsList, isScreenShotDc);
				}
				Properties contentCheckProps = new Properties();
				// status is true when a content-check failure was recorded for some step.
				contentCheckProps.put("status", contentCheckFailedStep!=null);
				contentCheckProps.put("htmlContent", htmlContent);
				contentCheckProps.put("accStr", availabilityString);
				contentCheckProps.put("uccStr", unAvailabilityString);

				RealBrowserExecutorPool.getExecutorInstance(scriptId).postResults(transationSteps, contentCheckProps, this.jsErrors, isScreenShotDc && updateScriptInScreenShotDc);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// quit runs even if result collection threw. stopped is set only after quit returns
			// without an exception.
			try {
				LOG.log(Level.SEVERE, monitorID + "  Closing the browser after playback. ");
				driver.quit();
				stopped = true;
			} catch (Exception e) {
				LOG.log(Level.SEVERE, monitorID + " Exception while closing the browser");
			}
		}
	}
	
	public void cleanUpProfileFolder(){
		 List<String> profileDirs = new ArrayList<String>();
		 profileDirs.add("anonymous*webdriver-profile");
		 profileDirs.add("userprofile*copy");
		 profileDirs.add("seleniumSslSupport*");
		 profileDirs.add("unzip*stream");
		 LOG.log(Level.SEVERE, "profile Dirs for deletion is " +profileDirs);
		 File tmpDir = new File(System.getProperty("java.io.tmpdir"));
		LOG.log(Level.SEVERE, " Temp Folder is " + tmpDir);
		 FilenameFilter profileDirsFilter = new WildcardFileFilter(profileDirs);
		 // Matches the webdriver temporary profile and unzip folders by wildcard in
		 // java.io.tmpdir.
		 for (File profileDir : tmpDir.listFiles(profileDirsFilter)) {
		    try {
		    	// skip profile directories that are still locked by a running browser
		    	File lock = new File(profileDir+File.separator+"lock");
		    	// A profile holding a lock file is left in place; only unlocked ones are removed.
		    	// A failed delete is logged and the loop continues.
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
	 * Any exception from shutDown is swallowed here, so callers never see it.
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
	 * A step must have been started by beginStep first, otherwise currentStep is null.
	 */
	public void addToStep(StepAction details) {
		currentStep.addAction(details);
		/*
		 * This is to identify the type of the current action being performed
		 * For example : clicking, keying etc
		 */
		scriptStatus.setCurrentAction(details);
	}

	public void removeFromStep(StepAction details) {
		currentStep.removeAction(details);
	}

	/**
	 * Ignored once playback is off, so no step can start after shutDown begins.
	 */
	public void beginStep(String stepId, String stepName, String capturedURL, String isSkipStep) {
		if (!playOn) {
			return;
		}
		this.isSkipStep = Boolean.parseBoolean(isSkipStep);
		LOG.log(Level.SEVERE, monitorID + " isSkipStep for the step is " + this.isSkipStep);
		//Added for thinkTime
		long curTime = System.currentTimeMillis();
		// thinkStartTime of -1 means no think period is pending. In that case diff is the current
		// time plus one, far above thinkTime, so there is no wait. Example: thinkTime 1000 and
		// diff 300 gives a wait of 700 ms.
		long diff = curTime - thinkStartTime;
		if (diff < thinkTime) {
			LOG.log(Level.SEVERE, monitorID + " Waiting for thinkTime " + diff);
			try {
				synchronized (lockObject) {
					lockObject.wait(thinkTime - diff);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Reset so that the next step only waits if a new think period has been started.
		thinkStartTime = -1L;
		pageLoadState = false;

		// For the first step, the previous URL is the step's own captured URL. After that, it is
		// the captured URL of the step being closed.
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

			currentStep.end();
			transationSteps.add(currentStep);
		}

		// stepId must be a decimal long. A non-numeric value throws NumberFormatException before
		// the new step exists, leaving currentStep set to the step that was just ended.
		currentStep = new TransactionStep(Long.parseLong(stepId), stepName, capturedURL, prevStepURL);
		currentStep.setScriptId(scriptId);
		currentStep.begin();
		scriptStatus.setCurrentStep(currentStep);
		LOG.log(Level.SEVERE, monitorID + "  new step started " + stepId);
		if (isTestPlayBack) {
			saveScreenShot();
		}
	}
	
	public void setPreviousAction(String action){
		this.previousAction = action;
	}

	public void loadPage(String url) {
		if (!playOn) {
			return;
		}
		try {
			initDriverObjects(url);

			// The action is recorded on the current step before navigation starts. A failing get
			// is therefore still attributed to a load_page action.
			StepAction action = new StepAction("load_page", url);
			addToStep(action);

			beginThinkTime();
			driver.get(url);
			LOG.log(Level.SEVERE, monitorID + " Load Page - " + url + " success");

			setPreviousAction("load_page");  
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while loadPage of " + url + " is - " + getExceptionMessage(e));
			scriptStatus.onException(e, driver);
			// previousAction is set to load_page whether or not the load succeeded.
			setPreviousAction("load_page");
		}
	}


	/**
	 * Returns an empty map when the script fails or the page listener data is absent. Callers must
	 * expect missing keys.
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

	public void getNetworkPerformance() {
		JavascriptExecutor js = (JavascriptExecutor) driver;
		Object data = js.executeScript("return window.performance.timing;");
		Map<String, ? extends Object> networkMap = null;
		try{
			if (data != null) {
				networkMap = (Map<String, ? extends Object>) data;

				// Each value is the difference of two epoch-millisecond timings, narrowed to int.
				// Example: navigationStart 1000 and loadEventEnd 3500 give a page load time of
				// 2500. The page load time is only logged; the network and DNS latencies are
				// stored on the step.
				int pglt = (int) ((long) Long.parseLong(networkMap.get("loadEventEnd").toString()) - Long.parseLong(networkMap.get("navigationStart").toString()));
				int ntl = (int) ((long) Long.parseLong(networkMap.get("responseStart").toString()) - Long.parseLong(networkMap.get("requestStart").toString()));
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
				String url = href == null ? "" : (String) href.toString();
				// Navigation metrics are stored only when the timing object was available.
				// Resource metrics do not depend on it.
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

	public void resetFirefoxExtData() {
		try{
			JavascriptExecutor js = (JavascriptExecutor) driver;
			js.executeScript("return window.PageListener_data ? window.PageListener_data.resetData() : []");
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	private HashMap getFirefoxElementProperties(String locator, String value) {
		HashMap fxElemProps = new HashMap();
		try {

			JavascriptExecutor js = (JavascriptExecutor) driver;
			// Double quotes are escaped before the value is placed in local storage.
			value = value.replace("\"", "\\\"");
			ls.setItemInLocalStorageRBM("identifier", locator);
			ls.setItemInLocalStorageRBM("value", value);

			Actions act = new Actions(driver);
			//Send keystroke to trigger search of element prop
			act.sendKeys(Keys.ARROW_DOWN).perform();
			String elemProps = ls.getItemFromLocalStorage("identifiers");
			// Identifiers are comma-separated and values newline-separated, and they are paired by
			// index. If there are fewer values than identifiers, the exception is caught, a partly
			// filled map is returned and local storage is not cleared.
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

	public void verifyPageLoadStatus() {
		if (!playOn) {
			return;
		}
		try {
			HashMap data = getFirefoxExtData();
			String pageStatus = "ok",pageURL = "";
			// A missing responseCode throws here. The exception is only logged, so no page error
			// is reported for that call.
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
			// A host is extracted only from URLs containing "http". Otherwise the connection, DNS
			// and network messages end with an empty domain.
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
			
			// An "ok" status, or any status not listed above, produces no exception.
			if (pageStatus.toLowerCase().equals("ok") || pageEx == null) {
				return;
			}

			scriptStatus.onException(pageEx, driver);
		} catch (Exception e) {
			LOG.log(Level.SEVERE, monitorID + " Exception notified while verifying page status - " + getExceptionMessage(e));
			e.printStackTrace();
		}
	}

}
